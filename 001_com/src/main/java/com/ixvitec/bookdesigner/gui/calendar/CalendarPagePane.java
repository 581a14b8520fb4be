/*
 * Shows one month of a calendar project as a single rendered image and lets photos be dropped onto
 * its days. Setting the project derives the photo proxy folder and re-renders, and setting a
 * bottom page maps its page number to a month index and re-renders. Rendering replaces all
 * children with one label holding the month image drawn at the pane's current size. A drop is
 * mapped through the renderer to a date, the photo's file name is stored for that date, and the
 * page is redrawn before the day editor opens. setCalendarProject must come before setPage,
 * because setPage reads the project for bottom pages.
 */
package com.ixvitec.bookdesigner.gui.calendar;

import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.calendar.CalendarRenderer;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.gui.DTPhoto;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public class CalendarPagePane extends PagePane {

    private static final Logger logger = Log.getLogger();
    
    private CalendarProject calendarProject;
    
    private boolean glassPaneMode;
    
    private CalendarPageView calendarPageView;

    /**
     * Passed to every renderer this pane creates and set only in setCalendarProject.
     */
    private File projectPhotoProxyFolder;
    
    public void setCalendarProject(CalendarProject project) {
        this.calendarProject = project;
        this.projectPhotoProxyFolder = new File(Utilities.getProjectProxyDir(project.getProject().getName()));
        refresh();
    }

    /**
     * Month offset from the project's start date, used both for rendering and for mapping points
     * to days; it is 0 until a bottom page is set.
     */
    int currentMonthIndex;
    
    public CalendarPagePane(CalendarPageView calendarPageView) {
        super(Color.GREEN, true);
        this.calendarPageView = calendarPageView;
        CalendarPageAddPhotoTransferHandler cap = new CalendarPageAddPhotoTransferHandler();
        setTransferHandler(cap);
    }
	
    @Override
    public void setPage(Page page) {
        super.setPage(page);
        // Only bottom pages change the month, so other pages keep the previous currentMonthIndex.
        if (CalendarProject.isBottomPage(page.getPageNumber())) {
            int monthIndex = calendarProject.getMonthIndexFromPageNumber(page.getPageNumber());
            setBottomPage(monthIndex);
        }
    }

    @Override
    public void setPage(Page page, DecorationTypes decorateAs) {
        super.setPage(page, decorateAs);
        if (CalendarProject.isBottomPage(page.getPageNumber())) {
            int monthIndex = calendarProject.getMonthIndexFromPageNumber(page.getPageNumber());
            setBottomPage(monthIndex);
        }
    }

    public void setBottomPage(int monthIndex) {        
        currentMonthIndex = monthIndex;
        refresh();
    }
    
    private void refresh() {
        Dimension pageSize = getSize();
        // Before layout the size is 0 by 0, so nothing is drawn until a later refresh after the
        // pane has been sized.
        if (pageSize.width > 0 && pageSize.height > 0) {
            // Clears the previous month's label so labels do not pile up on each refresh.
            removeAll();
            CalendarRenderer renderer = new CalendarRenderer(calendarProject, projectPhotoProxyFolder);
            CalendarRenderer.Result result = renderer.renderMonth(currentMonthIndex, pageSize.width, pageSize.height);
            ImageIcon imageIcon = new ImageIcon(result.image);
            JLabel label = new JLabel(imageIcon);
            label.setLocation(0, 0);
            // The label takes the image's size and sits at the top-left corner, covering the page
            // at the size it was rendered for.
            label.setSize(label.getPreferredSize());
            this.add(label);
        }
    }

    public Calendar getDayFromCoordinates(int x, int y) {
        CalendarRenderer renderer = new CalendarRenderer(calendarProject, projectPhotoProxyFolder);
        Calendar startDate = calendarProject.getStartDate();
        // Moves the start date forward by the month index; for example, a January start with index
        // 2 gives March, the month whose grid is hit-tested.
        startDate.add(Calendar.MONTH, currentMonthIndex);
        Dimension pageSize = getSize();
        Calendar date = renderer.getDayAtCoordinate(startDate, x, y, pageSize.width, pageSize.height);
        return date;
    }
    
    public void setGlassPaneMode(boolean b) {
        this.glassPaneMode = b;
    }

    public boolean isGlassPaneMode() {
        return this.glassPaneMode;
    }
    
    /**
     * Handles photos dropped on the calendar page by assigning the photo
     * to the day under the drop point.
     */
    private class CalendarPageAddPhotoTransferHandler extends TransferHandler {
        
        @Override
        public boolean importData(TransferSupport support) {
            // Drops carrying any other flavor are refused before any date lookup.
            if (!support.isDataFlavorSupported(DTPhotoTransferable.pinpImageFlavor)) {
                return false;
            }
            DropLocation locn = support.getDropLocation();
            Point p = locn.getDropPoint();
            int x = (int) p.getX();
            int y = (int) p.getY();
            CalendarRenderer renderer = new CalendarRenderer(calendarProject, projectPhotoProxyFolder);
            Calendar startDate = calendarProject.getStartDate();
            startDate.add(Calendar.MONTH, currentMonthIndex);
            Dimension pageSize = getSize();
            Calendar date = renderer.getDayAtCoordinate(startDate, x, y, pageSize.width, pageSize.height);
            // A null date means the drop point is not on a day, so the drop is refused.
            if (date == null) {
                return false;
            }
            try {
                Transferable transferable = support.getTransferable();
                DTPhoto image = (DTPhoto) transferable.getTransferData(DTPhotoTransferable.pinpImageFlavor);
                // Only the file name is stored for the date, not the full path.
                calendarProject.setPhotoFilenameForDate(date, image.getFile().getName());
                refresh();
                if (calendarPageView != null) {
                    calendarPageView.openDayEventEditorGlassPane(date);
                }
                return true;
            } catch (UnsupportedFlavorException ufe) {
                logger.error("importData: unsupported data flavor", ufe);
            } catch (Exception e) {
                logger.error("importData: exception", e);
                return false;
            } finally {
                // Runs after every path through the try block, including a successful return, but
                // not after the early returns above it.
                SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
            }
            return false;
        }
        
        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            // Drops are refused while glass pane mode is on or the pane is hidden.
            if (isGlassPaneMode()) {
                return false;
            }
            if (!isVisible()) {
                return false;
            }
            // A calendar pane with no page accepts no drop.
            if (comp instanceof CalendarPagePane) {
                Page page = ((CalendarPagePane) comp).getPage();
                if (page == null) {
                    return false;
                }
            }
            for (int i = 0; i < transferFlavors.length; i++) {
                if (DTPhotoTransferable.pinpImageFlavor.equals(transferFlavors[i])) {
                    // Repaints the target when an accepted flavor is found.
                    comp.repaint();
                    return true;
                }
            }
            return false;
        }
    }    
}
