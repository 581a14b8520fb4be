/*
 * Holds the JSON-backed state of a calendar tied to a Book Designer project: the date range,
 * public and user events, photos keyed by date, layout styling and per-month page backgrounds.
 * Static setup methods open the project file, rotate the base book's pages so the chosen start
 * month comes first, save it, then fill in dates, backgrounds and holidays in the calendar JSON
 * and save that. Pages follow one scheme throughout: page 1 is the cover, and month index i (0 =
 * start month) has its top page at 2 + 2i and its bottom page at 3 + 2i. Per-month arrays such as
 * bottom_pages, top_pages and Layout.month_overrides are keyed by calendar month number
 * (Calendar.MONTH), not by month index, so callers convert through getMonthNumberFromMonthIndex,
 * which needs start_date to be set. Layout resolves each style value per month by checking a month
 * override and falling back to the base value.
 */
package com.ixvitec.bookdesigner.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoTray;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.threeten.bp.LocalDate;

/**
 * Public fields are the JSON shape read by createFromJson and written by toJson and save; only
 * fields marked Exclude stay out of the JSON.
 */
public class CalendarProject {

    @JsonSerializer.Exclude
    private static final Logger logger = Log.getLogger();

    //The first date on the calendar, of the form yyyy-MM-dd
    public String start_date;

    //The last date on the calendar, of the form yyyy-MM-dd
    public String end_date;

    public String locale;

    /**
     * Shared styling for every month; setUseMonthOriginalBackgroundImage writes per-month color
     * overrides into it by calendar month number.
     */
    public Layout layout;

    //Stores public holiday events in JSON. These are initialized from the RemoteCalendarList.
    public ArrayList<Event> public_event_list = new ArrayList<Event>();

    //Stores user entered events in JSON
    public ArrayList<Event> user_event_list = new ArrayList<Event>();

    //Stores photos that are associated to a date.
    public HashMap<String, String> photo_event_map = new HashMap<String, String>();

    /**
     * Read by applyCalendarValuesToBookDesignerPage at index calendar month number plus one, so
     * slot 0 is reached when the month number is -1; each map gives a page layout ID under the key
     * "1H" or "1V".
     */
    public ArrayList<HashMap<String, Integer>> page_layouts;

    //The 12 bottom pages (backgrond images) of this calendar.
    public ArrayList<CalendarPage> bottom_pages;

    //The 13 top pages (backgrond images) of this calendar.
    //The first one is the "Book Cover". It is only here to avoid the need
    //for dealing with an index offset of 1 in all this class's code.
    public ArrayList<CalendarPage> top_pages;

    /**
     * Not serialized, so after createFromJson it must be set through setProject before save, copy
     * or initializePageBackgrounds can use it.
     */
    @JsonSerializer.Exclude
    private Project project;


    /**
     * Implements the raw Comparable, so compareTo casts its argument to Event and orders events by
     * their date string.
     */
    public static class Event implements Comparable {

        //The date on which this event occurs. This date is of the form yyyy-MM-dd,
        //(ie it does not contain the time of day) and should be interpreted accordingly.
        public String date = null;

        //The title of the event. This can be modified by the user.
        public String display_name = "";

        //For public events only. The country code (e.g. "canada" or "usa")
        public String where = null;

        //Only selected events will get rendered in the calendar.
        public boolean selected = false;

        //The person this event is related to.
        public String relationship = null;

        //True if this event is a birthday
        public boolean is_birthday = false;

        //True if this event repeats every year
        public boolean repeats_yearly = false;


        //This constructor by default marks the event as selected because this constructor will be called
        //only by events entered manually by the user.
        public Event(Calendar date)
        {
            setDate(date);

            selected = true;
        }


        public Calendar getDate()
        {
            // Returns a new Calendar at midnight of the stored day, or null when the date is null
            // or cannot be parsed.
            return CalendarProject.convertStringToCalendar(this.date);
        }


        public void setDate(Calendar date)
        {
            // Keeps only year, month and day, so any time of day on the passed Calendar is
            // dropped.
            this.date = CalendarProject.getYearMonthDayDateString(date);
        }


        public boolean isBirthday()
        {
            return is_birthday;
        }


        @Override
        public int compareTo(Object o)
        {
            // Comparing zero-padded yyyy-MM-dd strings gives chronological order, e.g.
            // "2024-02-09" sorts before "2024-10-01" because '0' < '1' at the sixth character.
            Event other = (Event) o;
            return this.date.compareTo(other.date);
        }
    }


    //This is a page in a JSON calendar. This is not a Book Designer page.
    public static class CalendarPage {

        //The filename of the image used as the background, or blank if no image
        public String background;

        //Can be either blank or is some image filename.
        public String original_background;
    }


    //Layout values read from the JSON file.
    //Each value can be overridden per month through the 12-element month_overrides array.
    public static class Layout {

        private String comment;


        //These are the default options that can be overriden with the 12-element month_overrides object.
        private Integer left_in_points;
        private Integer top_in_points;
        private Integer width_in_points;
        private Integer height_in_points;
        private Color cell_background_color;
        private Color cell_lines_color;
        private String dates_font_name;
        private Integer dates_font_size;
        private Color dates_font_color;
        private Integer dates_margin_in_points;
        private Integer dates_x_in_points;
        private Integer dates_y_in_points;
        private String events_font_name;
        private Integer events_font_size;
        private Color events_font_color;
        private String weekdays_font_name;
        private Integer weekdays_font_size;
        private Color weekdays_font_color;

        private String title_font_name;
        private Integer title_font_size;
        private Color title_font_color;
        private Boolean title_centered;
        private Boolean title_align_right;
        private Boolean title_all_caps;
        private Integer title_x;
        private Integer title_y;
        private Integer title_width;

        private String mini_month_dates_font_name;
        private Integer mini_month_dates_font_size;
        private Color mini_month_dates_font_color;

        private String mini_month_title_font_name;
        private Integer mini_month_title_font_size;
        private Color mini_month_title_font_color;


        /**
         * Each entry is a partial Layout whose non-null fields replace the base values for one
         * month; the setters here receive a calendar month number as the index. Entries may be
         * null, and an entry's own month_overrides array is never consulted.
         */
        private Layout[] month_overrides;



        //Returns true if this override exists
        private boolean overrideExists(int monthlyIndex)
        {
            // Guards both a missing array (as when the JSON has no month_overrides) and a null
            // slot; an index outside the array still throws.
            return (this.month_overrides != null && this.month_overrides[monthlyIndex] != null);
        }

        /**
         * Every getter below follows the same lookup: a non-null field in the month's override
         * wins, otherwise the base field is returned. For int getters the base value must be
         * present, since unboxing a null Integer throws NullPointerException.
         */
        public int getLeft_in_points(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].left_in_points != null) {
                    return this.month_overrides[monthIndex].left_in_points;
                }
            }
            return this.left_in_points;
        }

        public int getTop_in_points(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].top_in_points != null) {
                    return this.month_overrides[monthIndex].top_in_points;
                }
            }
            return this.top_in_points;
        }


        public int getWidth_in_points(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].width_in_points != null) {
                    return this.month_overrides[monthIndex].width_in_points;
                }
            }
            return this.width_in_points;
        }


        public int getHeight_in_points(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].height_in_points != null) {
                    return this.month_overrides[monthIndex].height_in_points;
                }
            }
            return this.height_in_points;
        }


        /**
         * Color and String getters return null when neither the override nor the base value is
         * set, so callers must handle null.
         */
        public Color getCell_background_color(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].cell_background_color != null) {
                    return this.month_overrides[monthIndex].cell_background_color;
                }
            }
            return this.cell_background_color;
        }


        public Color getCell_lines_color(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].cell_lines_color != null) {
                    return this.month_overrides[monthIndex].cell_lines_color;
                }
            }
            return this.cell_lines_color;
        }


        public String getDates_font_name(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].dates_font_name != null) {
                    return this.month_overrides[monthIndex].dates_font_name;
                }
            }
            return this.dates_font_name;
        }


        public int getDates_font_size(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].dates_font_size != null) {
                    return this.month_overrides[monthIndex].dates_font_size;
                }
            }
            return this.dates_font_size;
        }


        public Color getDates_font_color(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].dates_font_color != null) {
                    return this.month_overrides[monthIndex].dates_font_color;
                }
            }
            return this.dates_font_color;
        }


        public int getDates_margin_in_points(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].dates_margin_in_points != null) {
                    return this.month_overrides[monthIndex].dates_margin_in_points;
                }
            }
            return this.dates_margin_in_points;
        }


        public int getDates_x_in_points(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].dates_x_in_points != null) {
                    return this.month_overrides[monthIndex].dates_x_in_points;
                }
            }
            return this.dates_x_in_points;
        }


        public int getDates_y_in_points(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].dates_y_in_points != null) {
                    return this.month_overrides[monthIndex].dates_y_in_points;
                }
            }
            return this.dates_y_in_points;
        }


        public String getEvents_font_name(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].events_font_name != null) {
                    return this.month_overrides[monthIndex].events_font_name;
                }
            }
            return this.events_font_name;
        }


        public int getEvents_font_size(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].events_font_size != null) {
                    return this.month_overrides[monthIndex].events_font_size;
                }
            }
            return this.events_font_size;
        }


        public Color getEvents_font_color(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].events_font_color != null) {
                    return this.month_overrides[monthIndex].events_font_color;
                }
            }
            return this.events_font_color;
        }


        public String getWeekdays_font_name(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].weekdays_font_name != null) {
                    return this.month_overrides[monthIndex].weekdays_font_name;
                }
            }
            return this.weekdays_font_name;
        }


        public int getWeekdays_font_size(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].weekdays_font_size != null) {
                    return this.month_overrides[monthIndex].weekdays_font_size;
                }
            }
            return this.weekdays_font_size;
        }


        public Color getWeekdays_font_color(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].weekdays_font_color != null) {
                    return this.month_overrides[monthIndex].weekdays_font_color;
                }
            }
            return this.weekdays_font_color;
        }


        public String getTitle_font_name(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].title_font_name != null) {
                    return this.month_overrides[monthIndex].title_font_name;
                }
            }

            return this.title_font_name;
        }


        public int getTitle_font_size(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].title_font_size != null) {
                    return this.month_overrides[monthIndex].title_font_size;
                }
            }
            return this.title_font_size;
        }


        public Color getTitle_font_color(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].title_font_color != null) {
                    return this.month_overrides[monthIndex].title_font_color;
                }
            }
            return this.title_font_color;
        }


        /**
         * Boolean getters treat a missing base value as false, so a JSON file may leave these
         * flags out entirely.
         */
        public boolean getTitle_centered(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].title_centered != null) {
                    return this.month_overrides[monthIndex].title_centered;
                }
            }
            return (this.title_centered != null && this.title_centered);
        }


        public boolean getTitle_align_right(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].title_align_right != null) {
                    return this.month_overrides[monthIndex].title_align_right;
                }
            }
            return (this.title_align_right != null && this.title_align_right);
        }


        public boolean getTitle_all_caps(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].title_all_caps != null) {
                    return this.month_overrides[monthIndex].title_all_caps;
                }
            }
            return (this.title_all_caps != null && this.title_all_caps);
        }


        public int getTitle_x(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].title_x != null) {
                    return this.month_overrides[monthIndex].title_x;
                }
            }
            return this.title_x;
        }


        public int getTitle_y(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].title_y != null) {
                    return this.month_overrides[monthIndex].title_y;
                }
            }
            return this.title_y;
        }


        public int getTitle_width(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].title_width != null) {
                    return this.month_overrides[monthIndex].title_width;
                }
            }
            return this.title_width;
        }


        public String getMini_month_dates_font_name(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].mini_month_dates_font_name != null) {
                    return this.month_overrides[monthIndex].mini_month_dates_font_name;
                }
            }
            return this.mini_month_dates_font_name;
        }


        public int getMini_month_dates_font_size(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].mini_month_dates_font_size != null) {
                    return this.month_overrides[monthIndex].mini_month_dates_font_size;
                }
            }
            return this.mini_month_dates_font_size;
        }


        public Color getMini_month_dates_font_color(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].mini_month_dates_font_color != null) {
                    return this.month_overrides[monthIndex].mini_month_dates_font_color;
                }
            }
            return this.mini_month_dates_font_color;
        }


        public String getMini_month_title_font_name(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].mini_month_title_font_name != null) {
                    return this.month_overrides[monthIndex].mini_month_title_font_name;
                }
            }
            return this.mini_month_title_font_name;
        }


        public int getMini_month_title_font_size(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].mini_month_title_font_size != null) {
                    return this.month_overrides[monthIndex].mini_month_title_font_size;
                }
            }
            return this.mini_month_title_font_size;
        }


        public Color getMini_month_title_font_color(int monthIndex)
        {
            if (overrideExists(monthIndex)) {
                if (this.month_overrides[monthIndex].mini_month_title_font_color != null) {
                    return this.month_overrides[monthIndex].mini_month_title_font_color;
                }
            }
            return this.mini_month_title_font_color;
        }


        /**
         * Fills all 12 slots with empty Layouts so every override setter can write directly; it
         * replaces the whole array, which is why the setters only call it when the array is null.
         */
        private void initMonthOverrides()
        {
            this.month_overrides = new Layout[12];
            for (int i = 0; i < 12; i++) {
                this.month_overrides[i] = new Layout();
            }
        }


        /**
         * Passing null clears this month's override, making the getter fall back to the base
         * color; an index outside 0 to 11 throws.
         */
        public void setCell_background_color_override(int monthIndex, Color cell_background_color)
        {
            if (this.month_overrides == null) {
                initMonthOverrides();
            }
            this.month_overrides[monthIndex].cell_background_color = cell_background_color;
        }


        public void setCell_lines_color_override(int monthIndex, Color cell_lines_color)
        {
            if (this.month_overrides == null) {
                initMonthOverrides();
            }
            this.month_overrides[monthIndex].cell_lines_color = cell_lines_color;
        }



        public void setDates_font_color_override(int monthIndex, Color dates_font_color)
        {
            if (this.month_overrides == null) {
                initMonthOverrides();
            }
            this.month_overrides[monthIndex].dates_font_color = dates_font_color;
        }


        public void setEvents_font_color_override(int monthIndex, Color events_font_color)
        {
            if (this.month_overrides == null) {
                initMonthOverrides();
            }
            this.month_overrides[monthIndex].events_font_color = events_font_color;
        }


        public void setWeekdays_font_color_override(int monthIndex, Color weekdays_font_color)
        {
            if (this.month_overrides == null) {
                initMonthOverrides();
            }
            this.month_overrides[monthIndex].weekdays_font_color = weekdays_font_color;
        }


        public void setTitle_font_color_override(int monthIndex, Color title_font_color)
        {
            if (this.month_overrides == null) {
                initMonthOverrides();
            }
            this.month_overrides[monthIndex].title_font_color = title_font_color;
        }


        public void setMini_month_dates_font_color_override(int monthIndex, Color mini_month_dates_font_color)
        {
            if (this.month_overrides == null) {
                initMonthOverrides();
            }
            this.month_overrides[monthIndex].mini_month_dates_font_color = mini_month_dates_font_color;
        }


        public void setMini_month_title_font_color_override(int monthIndex, Color mini_month_title_font_color)
        {
            if (this.month_overrides == null) {
                initMonthOverrides();
            }
            this.month_overrides[monthIndex].mini_month_title_font_color = mini_month_title_font_color;
        }
    }



    /**
     * Deserializes the JSON and, when a project is given, registers the new object with that
     * project through setCalendarProject.
     */
    public static CalendarProject createFromJson(String json, Project bookDesignerProject)
    {
        CalendarProject calendarProject = (CalendarProject) JsonSerializer.fromJSON(json, CalendarProject.class);
        if (bookDesignerProject != null) {
            bookDesignerProject.setCalendarProject(calendarProject);
        }
        return calendarProject;
    }


    public String toJson()
    {
        // Unlike save, this output keeps null fields; copy relies on it to round-trip every field.
        return JsonSerializer.toJSONPrettyPrint(this);
    }


    /**
     * Returns true whenever it returns: a null project or any error while writing shows a dialog
     * and ends the whole process through System.exit(-1).
     */
    public boolean save()
    {
        Project project = getProject();
        if (project == null) {
            logger.error(Resource.BUNDLE.getString("CALENDAR_PROJECT_IS_NULL_WHILE_SAVING"));
            JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("CALENDAR_PROJECT_IS_NULL_WHILE_SAVING"));
            System.exit(-1);
        }
        try {
            String projectName = project.getName();
            // The JSON file path comes from the project name, so the project must already be
            // named.
            File calendarProjectFile = new File(Utilities.getCalendarProjectFile(projectName));
            // Null fields are left out of the saved JSON, so they come back as the defaults of the
            // field declarations on the next load.
            String jsonString = JsonSerializer.toJSONPrettyPrintSkipNulls(this);
            FileUtils.writeStringToFile(calendarProjectFile, jsonString, "UTF-8");
        } catch (Exception e) {
            logger.error("Error writing CalendarProject json to file:", e);
            logger.error(Resource.BUNDLE.getString("CALENDAR_EXCEPTION_WHILE_SAVING"));
            JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("CALENDAR_EXCEPTION_WHILE_SAVING"));
            System.exit(-1);
        }
        return true;
    }


    public CalendarProject copy()
    {
        // Deep copy by JSON round-trip; because the current project is passed in, createFromJson
        // also hands the copy to that project's setCalendarProject.
        CalendarProject clonedCalendarProject = CalendarProject.createFromJson(this.toJson(), this.getProject());
        return clonedCalendarProject;
    }


    public void setProject(Project project)
    {
        this.project = project;
    }


    public Project getProject()
    {
        return project;
    }


    //Gets the corresponding CalendarPage index. This method does not necessarily require the book/project
    //to be loaded.
    public int getMonthIndexFromPageNumber(int pageNumber)
    {
        // Inverse of getPageNumberFromMonthIndex: pages 2 and 3 give 0, pages 24 and 25 give 11;
        // the cover (page 1) and anything lower give -1.
        if (pageNumber > 1) {
            return (pageNumber / 2) - 1;
        }

        return -1;
    }


    public int getPageNumberFromMonthIndex(int monthIndex, boolean isViewingBottomPage)
    {
        // Any negative index, as returned for the cover by getMonthIndexFromPageNumber, maps to
        // page 1.
        if (monthIndex < 0) {
            //Cover page
            return 1;
        }

        // Month index 0 gives page 3 for the bottom view and page 2 for the top view; month index
        // 11 gives 25 and 24.
        if (isViewingBottomPage) {
            //Viewing bottom page
            return 3 + (2 * monthIndex);
        } else {
            //Viewing top(main) page
            return 2 + (2 * monthIndex);
        }
    }


    public static boolean isBottomPage(int pageNumber)
    {
        // Bottom pages are the odd pages after the cover, e.g. 3, 5, ..., 25; page 1 is odd but
        // excluded.
        return (pageNumber > 1 && pageNumber % 2 == 1);
    }


    //If day is doesn't have 'count' user-entered events, they are created
    //and added to the 'day' day.
    public void createUserEventsUpTo(Calendar day, int count)
    {
        // Counts only selected user events on that day, and the loop bound uses the size of this
        // separate list, which does not grow; asking for 3 with 1 existing adds 2 new selected
        // events.
        List<Event> userEventsForDate = getUserEventsForDate(day);
        for (int i = 0; i < count - userEventsForDate.size(); i++) {
            this.user_event_list.add(new Event(day));
        }
    }


    public void addUserEvent(Event userEvent)
    {
        this.user_event_list.add(userEvent);
    }


    public void cleanUpUserEvents(Calendar day)
    {
        // Iterates a separate filtered list, so removing from user_event_list inside the loop does
        // not disturb the iteration.
        List<Event> userEventsForDate = getUserEventsForDate(day);
        for (Event event : userEventsForDate) {

            // Drops an event unless it is selected and has a non-empty name; kept events that are
            // not birthdays lose their relationship value.
            if (!(event.selected && event.display_name != null && !event.display_name.isEmpty())) {
                this.user_event_list.remove(event);
            } else {
                if (!event.isBirthday()) {
                    event.relationship = null;
                }
                //Change the display_name if needed to fit on a single date cell box
                event.display_name = CalendarRenderer.truncateHolidayString(this, day, event.display_name);
            }
        }
    }


    /**
     * Order matters: the book project is reordered and saved first, then the calendar JSON is
     * filled; any exception logs and returns false, but a failure inside calendarProject.save()
     * ends the process instead.
     */
    public static boolean initializeProject(String projectName, Calendar startMonth)
    {
        boolean success = true;
        try {
            File projectFile = new File(Utilities.getProjectFile(projectName));
            String projectXml = FileUtils.readFileToString(projectFile, "UTF-8");

            Project bookDesignerProject = BookFactory.createProjectFromString(projectXml);

            initializeBookDesignerProject(bookDesignerProject, startMonth);
            BookFactory.saveProject(bookDesignerProject);

            success = initializeCalendarProjectFile(bookDesignerProject, startMonth);

        } catch (Exception ex) {
            logger.error("Error initializing calendar project.", ex);
            success = false;
        }
        return success;
    }


    /**
     * The calendar JSON file must already exist; this method only fills it in and never creates
     * it.
     */
    private static boolean initializeCalendarProjectFile(Project bookDesignerProject, Calendar startMonth)
    {
        File calendarProjectFile = new File(Utilities.getCalendarProjectFile(bookDesignerProject.getName()));
        if (!calendarProjectFile.exists()) {
            logger.error("Error initializing new calendar project. The calendar project file does not exist: " + calendarProjectFile);
            return false;
        }

        try {
            String calendarProjectJSON = FileUtils.readFileToString(calendarProjectFile, "UTF-8");

            CalendarProject calendarProject = CalendarProject.createFromJson(calendarProjectJSON, bookDesignerProject);

            // Calendar.MONTH is zero-based while LocalDate months are 1-based, hence the +1 here
            // and the -1 below.
            LocalDate date = LocalDate.of(startMonth.get(Calendar.YEAR), startMonth.get(Calendar.MONTH) + 1, startMonth.get(Calendar.DATE));
            // The range runs from the first day of the start month to the last day of the month 11
            // months later; a start in March ends on the last day of February of the next year, 28
            // or 29 days as lengthOfMonth decides.
            LocalDate start = date.withDayOfMonth(1);
            LocalDate endMonth = date.plusMonths(11);
            LocalDate end = endMonth.withDayOfMonth(endMonth.lengthOfMonth());

            calendarProject.start_date = CalendarProject.getYearMonthDayDateString(new GregorianCalendar(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth()));
            calendarProject.end_date = CalendarProject.getYearMonthDayDateString(new GregorianCalendar(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth()));

            // Must follow the start_date assignment, since mapping page numbers to month numbers
            // inside initializePageBackgrounds reads the start date.
            CalendarProject.initializePageBackgrounds(calendarProject, bookDesignerProject);
            CalendarProject.initializePublicEventList(calendarProject);

            calendarProject.save();

            return true;
        } catch (IOException e) {
            logger.error("Error initializing calendar file: " + calendarProjectFile, e);
            return false;
        }
    }


    private static void initializePageBackgrounds(CalendarProject calendarProject, Project bookDesignerProject)
    {
        // Only runs when top_pages is absent, so a file that already has top pages keeps them; the
        // 13 slots are the cover at index 0 plus one per calendar month.
        if (calendarProject != null && calendarProject.top_pages == null) {

            Book baseBook = bookDesignerProject.getBaseBook();

            calendarProject.top_pages = new ArrayList<CalendarProject.CalendarPage>(13);
            for (int i = -1; i < 12; i++) {
                CalendarProject.CalendarPage cp = new CalendarProject.CalendarPage();
                cp.original_background = null;
                calendarProject.top_pages.add(cp);
            }

            // For i = -1 this visits page 1 and stores into slot 0; for i = 0 it visits page 2 and
            // stores into the slot of the start month's calendar month number plus one, so slots
            // follow calendar order, not page order.
            for (int i = -1; i < 12; i++) {
                int pageNumber = calendarProject.getPageNumberFromMonthIndex(i, false);
                int monthIndex = calendarProject.getMonthIndexFromPageNumber(pageNumber);
                int monthNumber = calendarProject.getMonthNumberFromMonthIndex(monthIndex);

                Page bookDesignerPage = baseBook.getPage(pageNumber);
                if (bookDesignerPage.getBackgroundType() == Page.ImageBackgroundType.USER_IMAGE) {
                    String backgroundFilename = bookDesignerPage.getBackground();
                    // Uses the calendar project's own project reference, which must be set by this
                    // point; the original background is only recorded when the file exists in the
                    // project's proxy directory.
                    File backgroundFile = new File(Utilities.getProjectProxyDir(calendarProject.getProject().getName()), backgroundFilename);
                    if (backgroundFile.exists()) {
                        calendarProject.setTopPageOriginalBackgroundImage(monthNumber, backgroundFilename);
                    }
                }
            }
        }

        //Remember each bottom page's current background as its original background
        if (calendarProject != null && calendarProject.bottom_pages != null) {
            // Records each bottom page's current background so setUseMonthOriginalBackgroundImage
            // can later restore it.
            for (Iterator<CalendarProject.CalendarPage> iterator = calendarProject.bottom_pages.iterator(); iterator.hasNext();) {
                CalendarProject.CalendarPage bottom_page = iterator.next();
                bottom_page.original_background = bottom_page.background;
            }
        }
    }


    private static void initializePublicEventList(CalendarProject calendarProject)
    {
        // Only fills the list when it is empty or missing and the remote holiday list is
        // available; an existing list from the JSON is left untouched.
        if ((calendarProject.public_event_list == null || calendarProject.public_event_list.size() == 0)
                && RemoteCalendarsList.instance() != null
                && RemoteCalendarsList.instance().getPublicHolidaysList() != null) {
            // Copies the remote list into a new ArrayList so the filtering below does not change
            // the remote list itself.
            calendarProject.public_event_list = new ArrayList<Event>(RemoteCalendarsList.instance().getPublicHolidaysList());

            String countryISOCode = Settings.instance().getCountryISOCode();
            // A missing country setting is treated as "CA".
            if (countryISOCode == null) {
                countryISOCode = "CA";
            }

            // Any country other than "US" maps to "canada".
            String whereCountryCode = "canada";
            if (countryISOCode.equals("US")) {
                whereCountryCode = "usa";
            }
            final String finalWhereCountryCode = whereCountryCode;

            Predicate pred = new Predicate() {
                @Override
                public boolean evaluate(Object object)
                {
                    Event event = (Event) object;
                    // Keeps events with no country as well as events for the chosen country; the
                    // filter removes everything else in place.
                    return (event.where == null || event.where.equals(finalWhereCountryCode));
                }
            };

            CollectionUtils.filter(calendarProject.public_event_list, pred);
        }
    }


    /**
     * Calls movePage(2, pageCount + 1, 1) twice for each month before the start month, matching
     * the top and bottom page every month occupies from page 2 on; a start in April
     * (Calendar.MONTH 3) makes six calls and a start in January makes none.
     */
    public static void initializeBookDesignerProject(Project bookDesignerProject, Calendar startMonth)
    {
        Book baseBook = bookDesignerProject.getBaseBook();
        int startMonthNumber = startMonth.get(Calendar.MONTH);
        int pageCount = baseBook.getPageCount();

        for (int i = 0; i < startMonthNumber; i++) {
            baseBook.movePage(2, pageCount + 1, 1);
            baseBook.movePage(2, pageCount + 1, 1);
        }
    }




    /**
     * Each call parses the string again and returns a new Calendar, so callers may change the
     * result without touching the stored date.
     */
    public Calendar getStartDate()
    {
        return CalendarProject.convertStringToCalendar(this.start_date);
    }


    public Calendar getEndDate()
    {
        return CalendarProject.convertStringToCalendar(this.end_date);
    }


    //Gets the corresponding calendar month number (Calendar.MONTH).
    public int getMonthNumberFromMonthIndex(int monthIndex)
    {
        // Returns the Calendar.MONTH value; with a start in November, month index 3 gives
        // February, i.e. 1. Negative indexes, used for the cover, give -1.
        if (monthIndex >= 0) {
            Calendar calendar = getDateFromMonthIndex(monthIndex);
            return calendar.get(Calendar.MONTH);
        }

        return -1;
    }


    public Calendar getDateFromMonthIndex(int monthIndex)
    {
        // Safe to mutate because getStartDate returns a fresh object; a null start_date makes this
        // throw.
        Calendar calendar = getStartDate();
        calendar.add(Calendar.MONTH, monthIndex);
        return calendar;
    }


    public static Calendar convertStringToCalendar(String dateString)
    {
        if (dateString != null) {
            // SimpleDateFormat parses leniently by default, so an out-of-range field rolls into
            // the next month instead of failing.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = df.parse(dateString);
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                return calendar;
            } catch (ParseException e) {
                logger.error("Error parsing date", e);
            }
        }
        return null;
    }


    public static String getYearMonthDayDateString(Calendar calendar)
    {
        // The result is the string form used as the key for event dates and photo_event_map.
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }


    public static String getMonthAndDayDateString(Calendar pageCalendar)
    {
        String dateString;
        SimpleDateFormat df;
        // The French pattern puts the day first and capitalizes only the first character of the
        // formatted text.
        if (Application.isLanguageFrench()) {
            df = new SimpleDateFormat("d MMM");
            dateString = df.format(pageCalendar.getTime());
            dateString = StringUtils.capitalize(dateString);
        } else {
            df = new SimpleDateFormat("MMM d");
            dateString = df.format(pageCalendar.getTime());
        }
        return dateString;
    }


    public static String getYearMonthAndDayDatePrettyString(Calendar dateCalendar)
    {
        String dateString;
        SimpleDateFormat df;
        if (Application.isLanguageFrench()) {
            df = new SimpleDateFormat("d MMM yyyy");
            dateString = df.format(dateCalendar.getTime());
            dateString = StringUtils.capitalize(dateString);
        } else {
            df = new SimpleDateFormat("MMM d, yyyy");
            dateString = df.format(dateCalendar.getTime());
        }
        return dateString;
    }


    public static String getMonthDateString(Calendar pageCalendar)
    {
        String dateString;
        SimpleDateFormat df;

        // Both branches use the same pattern; the French one only adds capitalization of the first
        // letter.
        if (Application.isLanguageFrench()) {
            df = new SimpleDateFormat("MMMM");
            dateString = df.format(pageCalendar.getTime());
            dateString = StringUtils.capitalize(dateString);
        } else {
            df = new SimpleDateFormat("MMMM");
            dateString = df.format(pageCalendar.getTime());
        }
        return dateString;
    }


    public static String getYearAndMonthDateString(Calendar pageCalendar)
    {
        String dateString;
        SimpleDateFormat df;

        // Same as getMonthDateString but with the four-digit year appended.
        if (Application.isLanguageFrench()) {
            df = new SimpleDateFormat("MMMM yyyy");
            dateString = df.format(pageCalendar.getTime());
            dateString = StringUtils.capitalize(dateString);
        } else {
            df = new SimpleDateFormat("MMMM yyyy");
            dateString = df.format(pageCalendar.getTime());
        }
        return dateString;
    }


    public List<Event> getPublicEventsForDate(Calendar calendar, boolean selected)
    {
        String date = CalendarProject.getYearMonthDayDateString(calendar);
        EventPredicate predicate = new EventPredicate(date, selected);
        // The select returns a new collection, so changing the returned list does not change
        // public_event_list, though the Event objects are shared.
        List<Event> eventsForDate = (List<Event>) CollectionUtils.select(public_event_list, predicate);

        return eventsForDate;
    }


    public List<Event> getUserEventsForDate(Calendar calendar)
    {
        String date = CalendarProject.getYearMonthDayDateString(calendar);
        // Always filters on selected, so unselected user events are never returned by this method
        // or by the callers built on it.
        EventPredicate predicate = new EventPredicate(date, true);
        List<Event> eventsForDate = (List<Event>) CollectionUtils.select(user_event_list, predicate);

        return eventsForDate;
    }


    public List<Event> getAllSelectedEventsForDate(Calendar calendar)
    {
        List<Event> publicEventsForDate = getPublicEventsForDate(calendar, true);
        List<Event> userEventsForDate = getUserEventsForDate(calendar);

        // Public events come first, then user events, each in their list order; the result is not
        // sorted by compareTo.
        ArrayList<Event> allEvents = new ArrayList<Event>(publicEventsForDate);
        allEvents.addAll(userEventsForDate);

        return allEvents;
    }




    //Matches events on a given date, optionally only the selected ones.
    private static class EventPredicate implements Predicate {

        private String date;
        private boolean returnOnlySelected;


        public EventPredicate(String date, boolean returnOnlySelected)
        {
            this.date = date;
            this.returnOnlySelected = returnOnlySelected;
        }


        @Override
        public boolean evaluate(Object object)
        {
            Event event = (Event) object;
            // Matching is exact string equality on yyyy-MM-dd, so both sides must come from the
            // same formatting.
            if (returnOnlySelected) {
                return (event.selected && event.date.equals(this.date));
            } else {
                return event.date.equals(this.date);
            }
        }
    }


    public String getPhotoFilenameForDate(Calendar calendar)
    {
        // Returns null when no photo is linked to that day.
        return photo_event_map.get(CalendarProject.getYearMonthDayDateString(calendar));
    }


    public String setPhotoFilenameForDate(Calendar calendar, String filename)
    {
        // Returns the filename previously linked to that day, or null, as HashMap.put does.
        return photo_event_map.put(CalendarProject.getYearMonthDayDateString(calendar), filename);
    }


    public String removePhotoFromDate(Calendar calendar)
    {
        return photo_event_map.remove(CalendarProject.getYearMonthDayDateString(calendar));
    }







    public void applyCalendarValuesToBookDesignerPage(int monthIndex, Page bookDesignerPage, String emptyDrawingsPath, int renderDPI)
    {

        // Prepares a book page for rendering: points its first non-clipart photo at a per-page
        // image file, swaps the background for a local or scaled file, then switches the page
        // layout to match that photo's shape.
        int pageNumber = bookDesignerPage.getPageNumber();

        Dimension photoDim = null;
        for (PageElement pageElement : bookDesignerPage.getPageElements()) {
            if (pageElement instanceof Photo) {
                Photo photo = (Photo) pageElement;
                if (!photo.isClipartMode()) {

                    // The ID is fixed at 1, so page 5 gets "page5-1.jpg"; the break means only the
                    // first non-clipart photo on the page is handled.
                    int bookdesignerID = 1;
                    String filename = String.format("page%d-%s.jpg", pageNumber, bookdesignerID);
                    photo.setFile(new File(filename));
                    // Without exported images the size comes from Application's photo dimension
                    // map for that filename; otherwise it is read from the image file.
                    if (Application.isExportingWithoutImages()) {
                        photoDim = (Dimension) Application.getPhotoDimensionMap().get(filename);
                    } else {
                        photoDim = JPEGManipulation.getImageDim(filename);
                    }

                    break;
                }
            }
        }

        if (bookDesignerPage.getBackgroundType() == Page.ImageBackgroundType.USER_IMAGE) {

            String backgroundImageFilename = bookDesignerPage.getBackground();

            String filename = String.format("page%d-b.jpg", pageNumber);

            // The in-memory name "page<N>-b.jpg" is used as is when it exists; otherwise the file
            // with the same base name is looked up in emptyDrawingsPath.
            if (Application.getInMemoryFiles().getImages().get(filename) == null) {
                File f = new File(emptyDrawingsPath, FilenameUtils.getName(backgroundImageFilename));

                if (f.exists()) {
                    filename = f.getAbsolutePath();
                }

                //Use pre-scaled images for lower resolution renders
                if (renderDPI <= 75) {
                    filename = getOptimizedImageFilenameIfExists(f.getAbsolutePath(), "_4");
                } else if (renderDPI <= 150) {
                    filename = getOptimizedImageFilenameIfExists(f.getAbsolutePath(), "_2");
                }
            }
            bookDesignerPage.setBackground(filename, Page.ImageBackgroundType.USER_IMAGE);
        }

        if (photoDim != null) {
            // A photo taller than wide selects "1V"; a square or wider photo selects "1H".
            String orientation = "1H";
            if (photoDim.getWidth() < photoDim.getHeight()) {
                orientation = "1V";
            }
            int monthNumber = getMonthNumberFromMonthIndex(monthIndex);
            // Shifted by one so a month number of -1 reads slot 0; e.g. March (Calendar.MONTH 2)
            // reads slot 3.
            int layoutIndex = monthNumber + 1;
            Integer pageLayoutID = this.page_layouts.get(layoutIndex).get(orientation);
            // With no layout ID for that orientation the page layout is left unchanged.
            if (pageLayoutID != null) {
                //Use this photo size to calculate the 1H or 1V
                CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[]{pageNumber, pageLayoutID, false, false, false, bookDesignerPage.getBook()});
            }
        }
    }


    public static String getOptimizedImageFilenameIfExists(String filename, String scaleFilenameSuffix)
    {

        // For "/x/bg.jpg" with suffix "_2" this looks for "/x/bg_2.jpg" and returns its absolute
        // path when it exists; otherwise the input is returned unchanged.
        String path = FilenameUtils.getFullPath(filename);
        String baseFilename = FilenameUtils.getBaseName(filename);
        String extension = FilenameUtils.getExtension(filename);
        String optimizedFilename = baseFilename + scaleFilenameSuffix + "." + extension;

        File optimizedFile = new File(path, optimizedFilename);
        if (optimizedFile.exists()) {
            filename = optimizedFile.getAbsolutePath();
            logger.debug("Using scaled down image: " + filename);
        }

        return filename;
    }


    public boolean isDateInMyCalendar(Calendar date)
    {
        // The start bound is midnight of the start day, and the end bound is moved one day forward
        // so that before() includes the whole end day. A time exactly at midnight after the end
        // day is excluded.
        Calendar startDay = getStartDate();

        Calendar dayAfterEnd = getEndDate();
        dayAfterEnd.add(Calendar.DATE, 1);

        // Both bounds are midnight Calendars parsed from the stored strings, so a date at any time
        // on end_date is inside the range.
        return (!date.before(startDay) && date.before(dayAfterEnd));
    }


    public static boolean isEmptyPage(Page page)
    {
        try {
            // Apart from bottom pages, a page counts as empty unless it has a user-image
            // background that is not hidden in the photo tray, or a photo that is neither empty
            // nor clipart.
            if (CalendarProject.isBottomPage(page.getPageNumber())) {
                //Bottom pages are never considered empty
                return false;
            }
            if (page.getBackgroundType() == Page.ImageBackgroundType.USER_IMAGE) {
                File backgroundFile = page.getBackgroundFile();
                if (backgroundFile != null) {
                    PhotoTray photoTray = page.getBook().getPhotoTray();
                    Integer backgroundImageTrayId = photoTray.getImageFileId(backgroundFile);
                    boolean isHidden = photoTray.isImageHidden(backgroundImageTrayId);
                    if (!isHidden) {
                        return false;
                    }
                }
            }

            for (PageElement pageElement : page.getPageElements()) {
                if (pageElement instanceof Photo) {
                    Photo photo = (Photo) pageElement;
                    if (!photo.isEmpty() && !photo.isClipartMode()) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while checking is logged and the page is treated as not empty.
            logger.error("", ex);
            return false;
        }

        return true;
    }


    public static String[] getExistingCalendarProjectList()
    {
        String[] allProjectNamesList = Utilities.getExistingProjectList();
        List<String> calendarProjectNamesList = new ArrayList<>();

        //Matches <Type name="..."> in the project xml
        Pattern p1 = Pattern.compile(".*<Type\\sname=\"(\\w+)\".*");

        for (String projectName : allProjectNamesList) {
            File projectFile = new File(Utilities.getProjectFile(projectName));
            // Project files that are missing are skipped, and an error reading one file is logged
            // without stopping the scan of the others.
            if (projectFile.exists()) {
                try {
                    LineIterator lineIterator = FileUtils.lineIterator(projectFile);
                    try {
                        while (lineIterator.hasNext()) {
                            String line = lineIterator.nextLine();
                            Matcher matcher = p1.matcher(line);
                            if (matcher.matches()) {
                                if (matcher.groupCount() == 1) {
                                    // Scanning of a file stops at the first match naming the
                                    // calendar type; other Type lines are passed over and the scan
                                    // goes on.
                                    if (matcher.group(1).equals(Project.Type.TypeNames.calendar.toString())) {
                                        calendarProjectNamesList.add(projectName);
                                        break;
                                    }
                                }
                            }
                        }
                    } finally {
                        // Closed in finally so the file handle is released even when a line fails
                        // to match or an exception escapes.
                        lineIterator.close();
                    }
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
        }
        return calendarProjectNamesList.toArray(new String[calendarProjectNamesList.size()]);
    }


    public String getBottomPageBackground(int monthNumber)
    {
        // Takes a calendar month number, not a month index; -1 for the cover returns null.
        if (monthNumber >= 0) {
            CalendarProject.CalendarPage bottomPage = this.bottom_pages.get(monthNumber);
            if (bottomPage != null) {
                return bottomPage.background;
            }
        }
        return null;
    }


    public String getTopPageOriginalBackgroundImage(int monthNumber)
    {
        // The + 1 skips the cover slot: month number -1 reads slot 0 and December (11) reads slot
        // 12; values outside that range give null.
        if (this.top_pages != null && monthNumber >= -1 && monthNumber + 1 < this.top_pages.size()) {
            CalendarProject.CalendarPage topPage = this.top_pages.get(monthNumber + 1);
            return topPage.original_background;
        }
        return null;
    }


    public void setTopPageOriginalBackgroundImage(int monthNumber, String value)
    {
        // Out-of-range month numbers or a missing list are ignored silently.
        if (this.top_pages != null && monthNumber >= -1 && monthNumber + 1 < this.top_pages.size()) {
            CalendarProject.CalendarPage topPage = this.top_pages.get(monthNumber + 1);
            topPage.original_background = value;
        }
    }


    public boolean isUsingMonthOriginalBackgroundImage(int monthIndex)
    {
        // Converts the month index first because bottom_pages is keyed by calendar month number;
        // true means the month currently has any background filename set.
        int monthNumber = getMonthNumberFromMonthIndex(monthIndex);
        if (monthNumber >= 0) {
            CalendarProject.CalendarPage bottomPage = this.bottom_pages.get(monthNumber);
            if (bottomPage != null) {
                return (bottomPage.background != null);
            }
        }
        return false;
    }


    public void setUseMonthOriginalBackgroundImage(int monthIndex, boolean useBottomPageOriginalImage)
    {
        // With useBottomPageOriginalImage true the saved original returns and all eight overrides
        // are set to null, so the layout defaults apply again.
        int monthNumber = getMonthNumberFromMonthIndex(monthIndex);
        if (monthNumber >= 0) {
            CalendarProject.CalendarPage bottomPage = this.bottom_pages.get(monthNumber);
            if (bottomPage != null) {

                Color overrideCellBackgroundColor = null;
                Color overrideColors = null;

                if (useBottomPageOriginalImage) {
                    //Restore the original background image
                    bottomPage.background = bottomPage.original_background;
                } else {
                    //Set background image as none
                    bottomPage.background = null;

                    //If no background image, then use and override with these values
                    overrideCellBackgroundColor = Color.WHITE;
                    // Without a background image the month gets white cells and the RGB color 50,
                    // 50, 50 for lines and every font.
                    overrideColors = new Color(50, 50, 50);
                }

                //Add overrides per month. Value of "null" will return parent settings
                layout.setCell_background_color_override(monthNumber, overrideCellBackgroundColor);
                layout.setCell_lines_color_override(monthNumber, overrideColors);
                layout.setDates_font_color_override(monthNumber, overrideColors);
                layout.setEvents_font_color_override(monthNumber, overrideColors);
                layout.setWeekdays_font_color_override(monthNumber, overrideColors);
                layout.setTitle_font_color_override(monthNumber, overrideColors);
                layout.setMini_month_dates_font_color_override(monthNumber, overrideColors);
                layout.setMini_month_title_font_color_override(monthNumber, overrideColors);
            }
        }
    }
}
