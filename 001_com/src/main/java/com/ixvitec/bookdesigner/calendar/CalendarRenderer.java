/*
 * Renders a calendar project's pages into images: a full month page with background, per-day
 * photos, grid, titles, date numbers, event labels and two neighbouring mini months, or a single
 * day cell on its own. Layout values are stored in points and turned into pixels by dividing the
 * image width by 792, so every position scales with the requested image width. computeCoordinates
 * is the shared step. It maps each real day of a month to its cell rectangle in a Sunday-first
 * grid, and the photo, number and event helpers, the returned Result and getDayAtCoordinate all
 * walk that map. Each render uses one Graphics2D, and the text and grid helpers set their own font
 * and color before drawing. The static helpers derive row count, first and last weekday and cell
 * size from the month alone, and truncateHolidayString measures event names at the fixed print
 * resolution.
 */
package com.ixvitec.bookdesigner.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CalendarRenderer {
	
	private static final Logger logger = Log.getLogger();
    
	private static final boolean DEBUG_DISPLAY = false;
	
	/**
	 * Upper bound on event labels stacked in one day cell by drawHolidays; events whose name is
	 * null or empty do not count toward it.
	 */
	public static final int MAX_EVENTS_PER_CELL = 3;
	
	/**
	 * truncateHolidayString divides PRINT_WIDTH by 792 to get about 4.17 pixels per point, so
	 * names are measured at this width whatever size is being rendered.
	 */
	public static int PRINT_WIDTH = 3300;
	public static int PRINT_HEIGHT = 2550;

	/**
	 * Fractions of a cell's width used as horizontal and vertical margins for event labels; both
	 * are multiplied by the width, so a 400-pixel-wide cell gets a 20-pixel x margin and a 4-pixel
	 * y margin.
	 */
	public static double CELL_TEXT_X_MARGIN_FACTOR = 0.05;
	public static double CELL_TEXT_Y_MARGIN_FACTOR = 0.01;
	
	private CalendarProject calendarProject;
	private File projectPhotoProxyFolder;
	/**
	 * Locale for month and weekday names, fixed once in the constructor.
	 */
	private Locale locale;

	public CalendarRenderer(CalendarProject calendarProject, File projectPhotoProxyFolder) {
		
		this.calendarProject = calendarProject;
		this.projectPhotoProxyFolder = projectPhotoProxyFolder;
		
		// LocaleUtils.toLocale parses strings such as "fr_FR" and throws IllegalArgumentException
		// on a malformed one; a null string falls back to the JVM default locale.
		String calendarLocaleString = calendarProject.locale;
		if (calendarLocaleString != null) {
			locale = LocaleUtils.toLocale(calendarLocaleString);
		}
		else {
			locale = Locale.getDefault();
		}
	}

	/**
	 * Hit-tests a point in an image of the given width against the month's day cells, rebuilding
	 * the same cell map that renderMonth returns for that width.
	 */
	public Calendar getDayAtCoordinate(Calendar month, int x, int y, int imageWidth, int imageHeight) {
		
		int monthNumber = month.get(Calendar.MONTH);
		
		// Same scale as renderMonth: points times imageWidth/792, so a 1584-pixel image gives 2
		// pixels per point and a 36-point left edge lands at x = 72.
		double pixelsPerPoints = imageWidth/792.0;
		
		double monthX = this.calendarProject.layout.getLeft_in_points(monthNumber)*pixelsPerPoints;
		double monthY = this.calendarProject.layout.getTop_in_points(monthNumber)*pixelsPerPoints;
		double monthWidth = this.calendarProject.layout.getWidth_in_points(monthNumber)*pixelsPerPoints;
		double monthHeight = this.calendarProject.layout.getHeight_in_points(monthNumber)*pixelsPerPoints;
		
		HashMap<Calendar,Rectangle2D> map = computeCoordinates(month, monthX, monthY, monthWidth, monthHeight);
		
		// The map holds only the month's real days, one entry each, so a point in a blank leading
		// or trailing cell or outside the grid matches nothing and the method returns null.
		for (Map.Entry<Calendar,Rectangle2D> entry : map.entrySet()) {
			
			Rectangle2D rect = entry.getValue();
			if (rect.contains(x, y)) {
				return entry.getKey();
			}
		}
		
		return null;
	}

	/**
	 * Pairs a rendered month image with the day-to-cell map used to draw it, so callers can map
	 * clicks back to days without recomputing the layout; the constructor stores both references
	 * as given.
	 */
	public static class Result {
		public final BufferedImage image;
		public final HashMap<Calendar,Rectangle2D> coordinatesMap;
		
		public Result(BufferedImage image, HashMap<Calendar,Rectangle2D> coordinatesMap) {
			this.image = image;
			this.coordinatesMap = coordinatesMap;
		}		
	}
	
	/**
	 * Renders a month day cell.
	 */
	public BufferedImage renderMonthDayCell(Calendar day, double pixelsPerPoints, int imageWidth, int imageHeight, boolean drawOnlyPhoto) {
		// Delegates with truncation warnings turned off.
		return renderMonthDayCell(day, pixelsPerPoints, imageWidth, imageHeight, drawOnlyPhoto, false);
	}
	
	/**
	 * Renders one day as its own image. The whole image is treated as the day's cell, and the same
	 * photo, number and event helpers as renderMonth run on a one-entry map.
	 */
	public BufferedImage renderMonthDayCell(Calendar day, double pixelsPerPoints, int imageWidth, int imageHeight, boolean drawOnlyPhoto, boolean showTruncatedTextWarnings) {
		
		int monthNumber = day.get(Calendar.MONTH);
		
		double monthWidth = this.calendarProject.layout.getWidth_in_points(monthNumber)*pixelsPerPoints;
		double monthHeight = this.calendarProject.layout.getHeight_in_points(monthNumber)*pixelsPerPoints;
		
		Rectangle2D cellDimension = CalendarRenderer.getCellDimension(day, monthWidth, monthHeight);
		
		double scale = imageWidth/cellDimension.getWidth();
		// This works out to 7*imageWidth/792 whatever pixelsPerPoints and the month width are,
		// since both cancel; e.g. an imageWidth of 300 gives about 2.65 pixels per point.
		pixelsPerPoints = scale*monthWidth/792.0;
		
		HashMap<Calendar,Rectangle2D> fakeCoordinatesMap = new HashMap<Calendar,Rectangle2D>();
		// The single entry places the day at the origin, filling the whole image. The key is a
		// clone, so later changes to the caller's Calendar do not affect it.
		fakeCoordinatesMap.put((Calendar)day.clone(), new Rectangle(0,0,imageWidth,imageHeight));
		
		// create the image
		BufferedImage image = GraphicsUtil.createCompatibleImage(imageWidth,imageHeight, Transparency.TRANSLUCENT);
		Graphics2D g = Drawing.createFullQualityGraphics(image);
		
		try {
		
			// fill the background
			g.fillRect(0, 0, imageWidth, imageHeight);
			
			// draw the photo (if available)
			drawPhotoEvents(g, fakeCoordinatesMap);
			
			// With drawOnlyPhoto the image holds only the background fill and any photo, with no
			// date number or event labels.
			if (!drawOnlyPhoto) {
				// draw the date number
				drawDateNumbers(g,day,this.calendarProject,pixelsPerPoints,fakeCoordinatesMap,false /*centered*/);

				// draw the holidays
				drawHolidays(g,day,this.calendarProject,pixelsPerPoints,fakeCoordinatesMap,showTruncatedTextWarnings);
			}
		}
		finally {
			g.dispose();
		}
		
		return image;
	}
	 
	/**
	 * Renders the full page for a project month index at the given pixel size and returns it with
	 * the day-to-cell map. The project resolves the index both to a Calendar for the month and to
	 * the number that selects the per-month layout settings.
	 */
	public Result renderMonth(int effectiveMonthIndex, int imageWidth, int imageHeight) {
		
		// retrieve a bunch of parameters
		Calendar month = this.calendarProject.getDateFromMonthIndex(effectiveMonthIndex);
		int monthNumber = this.calendarProject.getMonthNumberFromMonthIndex(effectiveMonthIndex);
		
		// Null when the month has no background image; the white fill then shows through.
		String backgroundImageFilename = this.calendarProject.getBottomPageBackground(monthNumber);
		
		double pixelsPerPoints = imageWidth/792.0;
		
		double monthX = this.calendarProject.layout.getLeft_in_points(monthNumber)*pixelsPerPoints;
		double monthY = this.calendarProject.layout.getTop_in_points(monthNumber)*pixelsPerPoints;
		double monthWidth = this.calendarProject.layout.getWidth_in_points(monthNumber)*pixelsPerPoints;
		double monthHeight = this.calendarProject.layout.getHeight_in_points(monthNumber)*pixelsPerPoints;
		Color cellBackgroundColor = this.calendarProject.layout.getCell_background_color(monthNumber);
		Color cellLinesColor = this.calendarProject.layout.getCell_lines_color(monthNumber);
		 
		// create the image
		BufferedImage image = GraphicsUtil.createCompatibleImage(imageWidth,imageHeight, Transparency.TRANSLUCENT);
		Graphics2D g = Drawing.createFullQualityGraphics(image);
		
		// Layers are painted in this order: white fill, background photo, cell fills, day photos,
		// grid lines, title, weekday names, date numbers, event labels, mini months. Each later
		// layer covers the earlier ones, so day photos hide the cell fill but stay under the grid
		// lines and text.
		try {
			// draw a white background
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, imageWidth, imageHeight);
			 
			// draw the background photo, if available
			if (backgroundImageFilename != null) {
				// The background filename is resolved relative to the photo proxy folder.
				File file = new File(this.projectPhotoProxyFolder, backgroundImageFilename);
				BufferedImage backgroundImage = null;
				// When Application.isTomcatMode() is true, a variant is picked by output width: up
				// to 825 pixels the "_4" name, up to 1650 the "_2" name, wider the original. The
				// name getOptimizedImageFilenameIfExists returns then replaces the file.
				if(Application.isTomcatMode()) {
					if (imageWidth<=825) { 
						backgroundImageFilename = CalendarProject.getOptimizedImageFilenameIfExists(file.getAbsolutePath(), "_4");
						file = new File(backgroundImageFilename);
					}
					else if (imageWidth<=1650) {
						backgroundImageFilename = CalendarProject.getOptimizedImageFilenameIfExists(file.getAbsolutePath(), "_2");
						file = new File(backgroundImageFilename);
					}
					backgroundImage = JPEGManipulation.readBufferedImage(file);
				}
				else {
					// Outside that mode the size tiers are 200 and 1200 pixels: the small cached
					// image, then the medium thumbnail (loaded now if not cached), then the
					// full-resolution file.
					if (imageWidth<=200) {
						
						// try to use a pre-loaded small version, if possible
						try {
							backgroundImage = ImageManager.getSmallImage(file);
						}
						catch (IOException e) {
							logger.error("Cannot load small image " + " file : "+file.getAbsolutePath(), e);
							
							// leave backgroundImage as null
						}
					}
					else if (imageWidth<=1200) {
						
						// try to use a pre-loaded medium version, if possible
						// otherwise, load it right now
						backgroundImage = (ImageManager.isMediumImageLoaded(file) ?
								ImageManager.getMediumBufferedImage(file) :
								ImageManager.loadMediumImage(file, file.getAbsoluteFile().getParentFile(), null, ImageManager.MEDIUM_THUMBNAIL_WIDTH, ImageManager.MEDIUM_THUMBNAIL_HEIGHT));
						
					}
					else {
						
						// we need the full-resolution version
						backgroundImage = JPEGManipulation.readBufferedImage(file);
					}
				}
				 
				// Stretched to the full image size, without keeping its aspect ratio.
				g.drawImage(backgroundImage, 0, 0, imageWidth, imageHeight, null);
			}
			
			// compute the coordinates for each days
			HashMap<Calendar,Rectangle2D> coordinatesMap = computeCoordinates(month, monthX, monthY, monthWidth, monthHeight);
			
			// draw the cell backgrounds
			drawCellBackgrounds(g,month,monthX,monthY,monthWidth,monthHeight,cellBackgroundColor);
			
			// draw the event photos
			drawPhotoEvents(g,coordinatesMap);
			
			// draw each cell border
			drawCellBorders(g,month,monthX,monthY,monthWidth,monthHeight,cellLinesColor);
			
			// draw the month name
			drawMonthAndYear(g,this.calendarProject,pixelsPerPoints,month);
	            
			// draw the week day names
			drawWeekDayNames(g,this.calendarProject,pixelsPerPoints,month);
			 
			// draw the date number
			drawDateNumbers(g,month,this.calendarProject,pixelsPerPoints,coordinatesMap,false /*centered*/);
			
			// draw the holidays
			drawHolidays(g,month,this.calendarProject,pixelsPerPoints,coordinatesMap,false);
			
			// draw the min-month names and dates
			drawMiniMonths(g,this.calendarProject,pixelsPerPoints,month);
	           
			// The Result carries the same map that placed the photos, numbers and labels.
			return new Result(image, coordinatesMap);
		}
		finally {
			g.dispose();
		}
	}
	 
	/**
	 * Draws each mapped day's photo, if the project has one for that date, over the day's cell.
	 * Photos come from the in-memory image store or from medium thumbnails of files in the proxy
	 * folder; a day whose photo yields no image is left as it is.
	 */
	private void drawPhotoEvents(Graphics2D g, HashMap<Calendar,Rectangle2D> coordinatesMap) {
		for (Map.Entry<Calendar, Rectangle2D> entry : coordinatesMap.entrySet()) {
			 
			Calendar calendar = entry.getKey();
			 
			// check if there is a photo for this date
			String photoFilename = this.calendarProject.getPhotoFilenameForDate(calendar);
			
			if (photoFilename!=null) {
				
				BufferedImage image = null;
				if(Application.isSavingFilesToMemoryMap()) {
					// In memory-map mode the filename is a key into the in-memory image bytes
					// rather than a path.
					byte[] bytes = (byte[])Application.getInMemoryFiles().getImages().get(photoFilename);
					try {
						image = JPEGManipulation.readBufferedImage(bytes);
					}
					catch (IOException e) {
						// The failure is logged and image stays null, so this day is skipped.
						logger.error("Cannot find the file : " + photoFilename + " in Application.getInMemoryFiles().getImages()");
					}
				}
				else {
					// Here only the medium thumbnail is used, whatever the render size.
					File file = new File(this.projectPhotoProxyFolder, photoFilename);
					
					// try to use a pre-loaded medium version, if possible
					// otherwise, load it right now
					image = (ImageManager.isMediumImageLoaded(file)?
							ImageManager.getMediumBufferedImage(file) :
							ImageManager.loadMediumImage(file, file.getAbsoluteFile().getParentFile(), null, ImageManager.MEDIUM_THUMBNAIL_WIDTH, ImageManager.MEDIUM_THUMBNAIL_HEIGHT));
				}
				
				if(image!=null) {
					
					Rectangle2D cellRect = entry.getValue();
					
					Rectangle2D imageDimension = new Rectangle2D.Double(0,0,image.getWidth(),image.getHeight());
					Rectangle2D cellDimension = new Rectangle2D.Double(
							cellRect.getX(),
							cellRect.getY(),
							cellRect.getWidth(),
							cellRect.getHeight()
							);
					// The fitted rectangle is used below as the source region in the photo's own
					// pixel coordinates, so it selects which part of the photo is scaled onto the
					// cell.
					Rectangle2D fittedRectangle = Geometry.fitRectangleKeepRatio(cellDimension, imageDimension);
					
					// Destination corners reach one pixel past the cell on the right and bottom,
					// so truncated cell sizes leave no gap before the next cell.
					g.drawImage(image,
							(int)cellRect.getX(),
							(int)cellRect.getY(),
							(int)(cellRect.getX()+cellRect.getWidth()+1),
							(int)(cellRect.getY()+cellRect.getHeight()+1),
							(int)fittedRectangle.getX(),
							(int)fittedRectangle.getY(),
							(int)(fittedRectangle.getX()+fittedRectangle.getWidth()),
							(int)(fittedRectangle.getY()+fittedRectangle.getHeight()),
							null);
				}
			}
		}
	}
	
	/**
	 * Draws the previous and next months as small grids inside two cells of the current month's
	 * grid, each with its name on top. Placement and cell size come from the current month, while
	 * each small grid gets its own day map from computeCoordinates within the cell's inner area.
	 */
	private void drawMiniMonths(Graphics2D g, CalendarProject calendarProject, double pixelsPerPoints, Calendar month) {
		 
		int monthNumber = month.get(Calendar.MONTH);
		double monthX = calendarProject.layout.getLeft_in_points(monthNumber)*pixelsPerPoints;
		double monthY = calendarProject.layout.getTop_in_points(monthNumber)*pixelsPerPoints;
		double monthWidth = calendarProject.layout.getWidth_in_points(monthNumber)*pixelsPerPoints;
		double monthHeight = calendarProject.layout.getHeight_in_points(monthNumber)*pixelsPerPoints;

		Rectangle2D[] monthCells = new Rectangle2D[2];
		Rectangle2D cellDimension = CalendarRenderer.getCellDimension(month, monthWidth, monthHeight);
		
		// Weekday of the month's last day, from 0 for Sunday to 6 for Saturday.
		int lastWeekDayZeroBased = CalendarRenderer.getLastWeekDayZeroBased(month);
		
		// place the mini-months in the first two cells when the last row is too full, otherwise in the last two cells
		if (lastWeekDayZeroBased>4) {
			// A last day on Friday or Saturday (5 or 6) takes at least one of the bottom row's
			// last two columns, so the mini months go to the first two cells of the top row
			// instead.
			monthCells[0] = new Rectangle2D.Double(monthX,monthY,cellDimension.getWidth(),cellDimension.getHeight());
			monthCells[1] = new Rectangle2D.Double(monthX+cellDimension.getWidth(),monthY,cellDimension.getWidth(),cellDimension.getHeight());
		}
		else {
			// Otherwise columns 5 and 6 of the bottom row hold no dates, and the mini months are
			// measured back from the grid's right and bottom edges into them.
			monthCells[0] = new Rectangle2D.Double(monthX+monthWidth-2*cellDimension.getWidth(),monthY+monthHeight-cellDimension.getHeight(),cellDimension.getWidth(),cellDimension.getHeight());
			monthCells[1] = new Rectangle2D.Double(monthX+monthWidth-1*cellDimension.getWidth(),monthY+monthHeight-cellDimension.getHeight(),cellDimension.getWidth(),cellDimension.getHeight());
		}
		
		Calendar[] months = new Calendar[2];
		Calendar previousMonthCal = (Calendar)month.clone();
		// Calendar.add rolls the year over, so January's previous month is December of the prior
		// year and December's next month is January of the following year.
		previousMonthCal.add(Calendar.MONTH, -1);
		months[0] = previousMonthCal;
		Calendar nextMonthCal = (Calendar)month.clone();
		nextMonthCal.add(Calendar.MONTH, 1);
		months[1] = nextMonthCal;
		
		// The title font size is points times pixelsPerPoints, truncated to an int; its line
		// height is reserved above each small grid.
		Font titleFont = FontBook.getFont(calendarProject.layout.getMini_month_title_font_name(monthNumber),(int)(calendarProject.layout.getMini_month_title_font_size(monthNumber)*pixelsPerPoints));
        	
		int titleHeight = g.getFontMetrics(titleFont).getHeight();

		for (int i=0; i<monthCells.length; i++) {
			
			Rectangle2D monthCell = monthCells[i];
			
			// All margins are fractions of the cell width. A 200-pixel cell gets 7.5 pixels per
			// side, 5 at the top and 10 at the bottom, and the bottom margin is subtracted twice
			// from the grid height.
			double marginX = monthCell.getWidth()*0.0375;
			double marginYTop = monthCell.getWidth()*0.025;
			double marginYBottom = monthCell.getWidth()*0.05;
			
			// Each small grid is split by its own month's row count, so a 4-row and a 6-row month
			// fill the same area. The date numbers take their font and color from the current
			// month's layout, since month is what is passed for styling while the map holds the
			// neighbouring month's days.
			HashMap<Calendar,Rectangle2D> map = computeCoordinates(months[i],
					monthCell.getX()+marginX,
					monthCell.getY()+titleHeight+marginYTop,
					monthCell.getWidth()-(marginX*2),
					monthCell.getHeight()-titleHeight-marginYTop-marginYBottom*2);
				
			// draw the date number
			drawMiniMonthsDateNumbers(g,month,calendarProject,pixelsPerPoints,map,true /*centered*/);
			
			// draw the month name
			drawMiniMonthName(g,calendarProject,pixelsPerPoints,months[i],monthCell.getX(),monthCell.getY()+marginYTop,monthCell.getWidth());
		}
	}
	
	/**
	 * Draws the localized "month year" title in the layout's title box, centered, right-aligned or
	 * left-aligned, and optionally upper-cased.
	 */
	private void drawMonthAndYear(Graphics2D g, CalendarProject calendarProject, double pixelsPerPoints, Calendar month) {
		 
		int monthNumber = month.get(Calendar.MONTH);
		
		// draw the month name
		Font font = FontBook.getFont(calendarProject.layout.getTitle_font_name(monthNumber),(int)(calendarProject.layout.getTitle_font_size(monthNumber)*pixelsPerPoints));
        g.setFont(font);
        g.setColor(calendarProject.layout.getTitle_font_color(monthNumber));
        
        // build the string "MONTH YEAR"
        String title = StringUtils.capitalize((new SimpleDateFormat("MMMM yyyy",this.locale)).format(month.getTime()));
        
        // toUpperCase() with no argument applies the JVM default locale's case rules, after
        // StringUtils.capitalize has already raised the first letter.
        if(calendarProject.layout.getTitle_all_caps(monthNumber)) {
        	title = title.toUpperCase();
        }
        
        FontMetrics fontMetrics = g.getFontMetrics(font);
        int titleStringWidth = fontMetrics.stringWidth(title);
        int maxDescent = fontMetrics.getMaxDescent();
        
        // compute the position we want to display the title at
        int x;
        // Centered: x is the box's left edge plus half the spare width, so a box at 100 pixels
        // that is 400 wide with a 300-wide title gives x = 150. Centering wins over right
        // alignment when both are set.
        if(calendarProject.layout.getTitle_centered(monthNumber)) {
        	x = (int)(calendarProject.layout.getTitle_x(monthNumber)*pixelsPerPoints + (calendarProject.layout.getTitle_width(monthNumber)*pixelsPerPoints-titleStringWidth)/2.0);
        }
        else {
        	if(calendarProject.layout.getTitle_align_right(monthNumber)) {
        		x = (int)(calendarProject.layout.getTitle_x(monthNumber)*pixelsPerPoints + (calendarProject.layout.getTitle_width(monthNumber)*pixelsPerPoints-titleStringWidth));
        	}
        	else {
        		x = (int)(calendarProject.layout.getTitle_x(monthNumber)*pixelsPerPoints);
        	}
        }
        // The baseline is the title's y setting plus the font's maximum descent, so the glyphs
        // rise above title_y by their ascent.
        float y = (float)(calendarProject.layout.getTitle_y(monthNumber)*pixelsPerPoints+maxDescent);

        g.drawString(title,x,y);
	}
	
	/**
	 * Centers the localized, capitalized month name across the given cell width, with its baseline
	 * one maximum ascent below cellY so the tallest glyphs start near cellY.
	 */
	private void drawMiniMonthName(Graphics2D g, CalendarProject calendarProject, double pixelsPerPoints, Calendar month, double cellX, double cellY, double cellWidth) {
		 
		int monthNumber = month.get(Calendar.MONTH);
		
		// draw the month name
		Font font = FontBook.getFont(calendarProject.layout.getMini_month_title_font_name(monthNumber),(int)(calendarProject.layout.getMini_month_title_font_size(monthNumber)*pixelsPerPoints));
        g.setFont(font);
        g.setColor(calendarProject.layout.getMini_month_title_font_color(monthNumber));
        
        // draw the month name centered
        String monthName = StringUtils.capitalize((new SimpleDateFormat("MMMM",this.locale)).format(month.getTime()));
        
        FontMetrics fontMetrics = g.getFontMetrics(font);
        int width = fontMetrics.stringWidth(monthName);
        int maxAscent = fontMetrics.getMaxAscent();
        
        // compute the position we want to display the title at
        int x = (int)(cellX + (cellWidth-width)/2.0);

        g.drawString(monthName,x,(float)cellY+maxAscent);
	}
	
	/**
	 * Writes each weekday name centered over its column, just above the grid's top edge.
	 */
	private void drawWeekDayNames(Graphics2D g, CalendarProject calendarProject, double pixelsPerPoints, Calendar month) {
		 
		int monthNumber = month.get(Calendar.MONTH);
		double monthX = calendarProject.layout.getLeft_in_points(monthNumber)*pixelsPerPoints;
		double monthY = calendarProject.layout.getTop_in_points(monthNumber)*pixelsPerPoints;
		double monthWidth = calendarProject.layout.getWidth_in_points(monthNumber)*pixelsPerPoints;
		double monthHeight = calendarProject.layout.getHeight_in_points(monthNumber)*pixelsPerPoints;
	
		Rectangle2D cellDimension = CalendarRenderer.getCellDimension(month, monthWidth, monthHeight);
		  
		Font font = FontBook.getFont(calendarProject.layout.getWeekdays_font_name(monthNumber),(int)(calendarProject.layout.getWeekdays_font_size(monthNumber)*pixelsPerPoints));
        
        g.setFont(font);
        g.setColor(calendarProject.layout.getWeekdays_font_color(monthNumber));
        
        DateFormatSymbols symbols = new DateFormatSymbols (this.locale );
        // getWeekdays() is indexed by Calendar.SUNDAY (1) through SATURDAY (7) with an unused slot
        // 0. The loop therefore starts at 1, and column i-1 puts Sunday first, matching the
        // Sunday-first grid of computeCoordinates.
        String[] weekdays = symbols.getWeekdays();
        for(int i=1; i<weekdays.length; i++) {
        	
        	String weekdayName = weekdays[i];
        	
	        // draw the weekday name centered above its column
	        FontMetrics fontMetrics = g.getFontMetrics(font);
	        int width = fontMetrics.stringWidth(weekdayName);
	        int maxDescent = fontMetrics.getMaxDescent();
	        
	        // With a cell 100 wide, a 60-wide name and i = 2, this gives x = monthX + 100 + 20.
	        int x = (int)(monthX + cellDimension.getWidth()*(i-1) + (cellDimension.getWidth() - width)/2.0);
	        // The baseline sits one maximum descent above the grid top, so descenders stop at the
	        // top border.
	        int y = (int)(monthY - maxDescent);
	
	        g.drawString(weekdayName,x,y);
        }
	}

	/**
	 * Builds the day-to-cell map for a month within a pixel area. Position i runs from the first
	 * weekday on, with column i%7 and row i/7. A 31-day month starting on Wednesday (3) runs i
	 * from 3 to 33, putting day 1 at column 3, row 0 and day 31 at column 5, row 4.
	 */
	private static HashMap<Calendar,Rectangle2D> computeCoordinates(Calendar month, double monthX, double monthY, double monthWidth, double monthHeight) {
		
		HashMap<Calendar,Rectangle2D> result = new HashMap<Calendar,Rectangle2D>();
		
		// retrieve the first week day in the month (0: Sunday, 1: Monday)
		int firstWeekDayZeroBased = CalendarRenderer.getFirstWeekDayZeroBased(month);
		
		// retrieve the number of days in the month
		int daysInMonth = getDaysInMonth(month);
		
		Rectangle2D cellDimension = CalendarRenderer.getCellDimension(month, monthWidth, monthHeight);
		
		// Keys start at midnight of day 1 in a new GregorianCalendar in the default time zone,
		// whatever the time fields of month hold. Each stored key is a clone, so advancing
		// calendar leaves earlier keys unchanged.
		Calendar calendar = new GregorianCalendar(month.get(Calendar.YEAR),month.get(Calendar.MONTH),1);
		for (int i=firstWeekDayZeroBased; i<daysInMonth+firstWeekDayZeroBased; i++) {
			
			// Positions are rounded from the exact fractional grid while width and height are
			// truncated, so rounding does not accumulate across a row.
			int x = (int)Math.round(monthX + (i%7)*cellDimension.getWidth());
			int y = (int)Math.round(monthY + (i/7)*cellDimension.getHeight());
			
			result.put((Calendar)calendar.clone(), new Rectangle(x,y,(int)cellDimension.getWidth(),(int)cellDimension.getHeight()));
			
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		return result;
	}
	
	/**
	 * Fills every cell of the 7 by rows grid, blank cells included, with the layout's cell color.
	 */
	private static void drawCellBackgrounds(Graphics2D g, Calendar month, double monthX, double monthY, double monthWidth, double monthHeight, Color fillColor) {
		
		g.setColor(fillColor);
		
		// compute the cell dimension
		Rectangle2D cellDimension = CalendarRenderer.getCellDimension(month, monthWidth, monthHeight);
		
		double width = cellDimension.getWidth();
		double height = cellDimension.getHeight();

		// number of week rows needed for the month
		int numberOfRows = getNumberOfRows(month);

		// Draw the calendar grid
		for(int i=0; i<7; i++) {
			for(int j=0; j<numberOfRows; j++) {
				int x = (int)(monthX + i*width);
				int y = (int)(monthY + j*height);
				// Each fill is one pixel wider and taller than the truncated cell size, so
				// neighbouring fills overlap rather than leave hairline gaps.
				g.fillRect(x, y, (int)width+1, (int)height+1);
			}
		}		
	}

	/**
	 * Draws 8 vertical lines and rows+1 horizontal lines, outlining every cell whether or not it
	 * holds a date; vertical lines span the full monthHeight.
	 */
	private static void drawCellBorders(Graphics2D g, Calendar month, double monthX, double monthY, double monthWidth, double monthHeight, Color lineColor) {
		// number of week rows needed for the month
		int numberOfRows = getNumberOfRows(month);

		g.setColor(lineColor);

		// compute the cell dimension
		Rectangle2D cellDimension = CalendarRenderer.getCellDimension(month, monthWidth, monthHeight);

		// Draw the vertical grid lines (there are 8)
		for(int i=0; i<=7; i++) {
			int x1 = (int)(monthX + i*cellDimension.getWidth());
			int y1 = (int)monthY;
			int x2 = x1;
			int y2 = (int)(monthY + monthHeight);
			g.drawLine(x1,y1,x2,y2);
		}

		// Draw the horizontal grid lines
		for(int i=0; i<=numberOfRows; i++) {
			int x1 = (int)monthX;
			int y1 = (int)(monthY + i*cellDimension.getHeight());
			int x2 = (int)(monthX+monthWidth);
			int y2 = y1;
			g.drawLine(x1,y1,x2,y2);
		}
	}
	
	/**
	 * Writes each mapped day's number in its cell at the layout's date offsets plus a margin. The
	 * baseline is the cell top plus the font's maximum ascent plus dates_y, and the margin adds
	 * its full value to x but only half, by integer division, to y (a margin of 5 adds 2).
	 */
	private static void drawDateNumbers(Graphics2D g, Calendar month, CalendarProject calendarProject, double pixelsPerPoints, HashMap<Calendar,Rectangle2D> coordinatesMap, boolean centered) {
		 
		int monthNumber = month.get(Calendar.MONTH);
		
		Font font = FontBook.getFont(calendarProject.layout.getDates_font_name(monthNumber),(int)(calendarProject.layout.getDates_font_size(monthNumber)*pixelsPerPoints));
        g.setFont(font);
        g.setColor(calendarProject.layout.getDates_font_color(monthNumber));
        
        FontMetrics fontMetrics = g.getFontMetrics();
        
        int maxAscent = fontMetrics.getMaxAscent();
        
		for (Map.Entry<Calendar, Rectangle2D> entry : coordinatesMap.entrySet()) {
			
			Calendar calendar = entry.getKey();
			Rectangle2D rect = entry.getValue();
			
			int margin = (int)(calendarProject.layout.getDates_margin_in_points(monthNumber)*pixelsPerPoints);
			int x = (int)(rect.getX()+calendarProject.layout.getDates_x_in_points(monthNumber)*pixelsPerPoints);
			int y = (int)(rect.getY()+maxAscent+calendarProject.layout.getDates_y_in_points(monthNumber)*pixelsPerPoints);
			
			String dateText = String.format("%d",calendar.get(Calendar.DAY_OF_MONTH));
			
			if(centered) {
				double width = fontMetrics.getStringBounds(dateText, g).getWidth();
				// When centered, the number goes in the middle of the cell width less both
				// margins: a 100-wide cell, margin 10 and a 20-wide number move x by 30 before the
				// margin is added.
				x = (int)(x + (rect.getWidth()-2*margin-width)/2.0);
			}
			 
			g.drawString(dateText, x + margin, y+margin/2);
		}
	}
	
	/**
	 * Places numbers like drawDateNumbers but without layout offsets or margin, using the
	 * mini-month date font; each number's baseline sits one maximum ascent below its cell's top.
	 */
	private static void drawMiniMonthsDateNumbers(Graphics2D g, Calendar month, CalendarProject calendarProject, double pixelsPerPoints, HashMap<Calendar,Rectangle2D> coordinatesMap, boolean centered) {
		 
		int monthNumber = month.get(Calendar.MONTH);
		
		Font font = FontBook.getFont(calendarProject.layout.getMini_month_dates_font_name(monthNumber),(int)(calendarProject.layout.getMini_month_dates_font_size(monthNumber)*pixelsPerPoints));
        g.setFont(font);
        g.setColor(calendarProject.layout.getMini_month_dates_font_color(monthNumber));
        
        FontMetrics fontMetrics = g.getFontMetrics();
        
        int maxAscent = fontMetrics.getMaxAscent();
        
		for (Map.Entry<Calendar, Rectangle2D> entry : coordinatesMap.entrySet()) {
			
			Calendar calendar = entry.getKey();
			Rectangle2D rect = entry.getValue();
			
			int x = (int)(rect.getX());
			int y = (int)(rect.getY()+maxAscent);
			
			String dateText = String.format("%d",calendar.get(Calendar.DAY_OF_MONTH));
			
			if(centered) {
				double width = fontMetrics.getStringBounds(dateText, g).getWidth();
				// A 30-wide cell and a 12-wide number shift x by 9.
				x = (int)(x + (rect.getWidth()-width)/2.0);
			}
			 
			g.drawString(dateText, x, y);
		}
	}
	
	/**
	 * Draws up to MAX_EVENTS_PER_CELL event names per day, stacked upward from the cell bottom
	 * over a half-transparent white band. Names are shortened by truncateHolidayString. When
	 * warnings are on and at least one shown name was cut, each row gets its own band, red for cut
	 * names.
	 */
	private void drawHolidays(
			Graphics2D g,
			Calendar month,
			CalendarProject calendarProject,
			double pixelsPerPoints,
			HashMap<Calendar,Rectangle2D> coordinatesMap,
			boolean showTruncatedTextWarnings) {
		 
		int monthNumber = month.get(Calendar.MONTH);
		
		// The size is rounded up with Math.ceil, as truncateHolidayString does, whereas the other
		// text fonts truncate their size.
		Font font = FontBook.getFont(calendarProject.layout.getEvents_font_name(monthNumber),
				(int)Math.ceil(calendarProject.layout.getEvents_font_size(monthNumber)*pixelsPerPoints));
	    g.setFont(font);
        g.setColor(calendarProject.layout.getEvents_font_color(monthNumber));
        
        FontMetrics fontMetrics = g.getFontMetrics();
        
        int maxDescent = fontMetrics.getMaxDescent();
        int fontHeight = fontMetrics.getHeight();
        
		for (Map.Entry<Calendar, Rectangle2D> entry : coordinatesMap.entrySet()) {
			
			Calendar calendar = entry.getKey();
			Rectangle2D rect = entry.getValue();
			
			// Both margins scale with the cell width, the vertical one too.
			int xMargin = (int)(rect.getWidth()*CELL_TEXT_X_MARGIN_FACTOR);
			int yMargin = (int)(rect.getWidth()*CELL_TEXT_Y_MARGIN_FACTOR);

			int x = (int)rect.getX();
			int textX = x + xMargin;
			// Baseline of the bottom row: cell bottom minus maximum descent and yMargin; row i is
			// drawn fontHeight*i higher.
			int textY = (int)(rect.getY()+rect.getHeight()-maxDescent-yMargin);
			
			// The band is white at alpha 127, about half transparent; event text is drawn in
			// black.
			Color backgroundColor = new Color(255,255,255,127);
			Color textColor = Color.BLACK;
			
			// Collections.reverse below reorders the returned list in place, so index 0 becomes
			// the last selected event, which goes in the bottom row.
			List<CalendarProject.Event> allSelectedEventsList = calendarProject.getAllSelectedEventsForDate(calendar);
			// events are drawn from the bottom of the cell upwards
			Collections.reverse(allSelectedEventsList);
			
			ArrayList<String> eventsToDisplayList = new ArrayList<String>();
			ArrayList<Boolean> eventHasTruncatedTextList = new ArrayList<Boolean>();
			
			int displayedEventCount = 0;
			// Stops after MAX_EVENTS_PER_CELL shown names. Events with null or empty names are
			// skipped without counting, so a later event can take their place.
			for(int eventIndex = 0; eventIndex < allSelectedEventsList.size() && displayedEventCount < MAX_EVENTS_PER_CELL; eventIndex++) {
				CalendarProject.Event event = allSelectedEventsList.get(eventIndex);

				if(event.display_name != null && event.display_name.length() > 0) {
					// The name is trimmed before truncation, so only a real cut, not removed
					// spaces, makes the lengths compared below differ.
					String originalText = event.display_name.trim();
					String truncatedText = truncateHolidayString(calendarProject, month, originalText);
					
					eventsToDisplayList.add(truncatedText);
					eventHasTruncatedTextList.add(originalText.length() == truncatedText.length() ? false : true);
					
					displayedEventCount++;
				}
			}
			
			// Warning mode applies only if some shown name was cut; otherwise the single shared
			// band below is used.
			if(showTruncatedTextWarnings && eventHasTruncatedTextList.contains(true)) {
				Color backgroundColorTruncatedWarning = new Color(255,0,0,255);
				for(int i=0; i < eventHasTruncatedTextList.size(); i++) {
					Boolean eventHasTruncatedText = eventHasTruncatedTextList.get(i);
					
					if(eventHasTruncatedText) {
						g.setColor(backgroundColorTruncatedWarning);
					}
					else {
						g.setColor(backgroundColor);
					}
					
					// Row i's band starts fontHeight*(i+1) above the cell bottom less yMargin and
					// is inset by one pixel on its left and top.
					int yTransparentBackground = (int)(rect.getY()+rect.getHeight()-(fontHeight*(i+1))-yMargin);
					g.fillRect(x+1, yTransparentBackground + 1, (int)rect.getWidth() - 1, (fontHeight) + (yMargin) - 1);
				}
			}
			else {

				// With fontHeight 20, two events and yMargin 4, the band is 20*2+4-1 = 43 pixels
				// high; with no events it is yMargin-1 high.
				int yTransparentBackground = (int)(rect.getY()+rect.getHeight()-(fontHeight*displayedEventCount)-yMargin);
				g.setColor(backgroundColor);
				g.fillRect(x+1, yTransparentBackground + 1, (int)rect.getWidth() - 1, (fontHeight * displayedEventCount) + (yMargin) - 1);
			}
			
			for(int i=0; i < eventsToDisplayList.size(); i++) {
				String text = eventsToDisplayList.get(i);

				double width = rect.getWidth() - (2 * xMargin);
				Rectangle2D stringBounds = fontMetrics.getStringBounds(text, g);
				// The offset centers the text within the width between the two x margins, measured
				// from textX; a name wider than that gets a negative offset.
				int centeredX = (int)((width - stringBounds.getWidth())/2);

				g.setColor(textColor);
				g.drawString(text,textX+centeredX,textY-(i*fontHeight));
			}
		}
	}
	
	// static helper functions
	
	static int getNumberOfRows(Calendar month) {
		// retrieve the first week day in the month (0: Sunday, 1: Monday)
		int firstWeekdayZeroBased = CalendarRenderer.getFirstWeekDayZeroBased(month);

		// retrieve the number of days in the month
		int daysInMonth = getDaysInMonth(month);
		
		// Leading blank cells plus days, divided by 7 and rounded up: 28 days starting on Sunday
		// give 4 rows, and 31 days starting on Saturday give ceil(37/7) = 6.
		double rowCount = (double)(daysInMonth + firstWeekdayZeroBased) / (double)7;

		return (int)Math.ceil(rowCount);
	}
	
	/**
	 *  returns the first week day for the given month, 0 being sunday and 6 saturday (to avoid conversions)
	 */
	static int getFirstWeekDayZeroBased(Calendar month) {
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the 0 to 6
		// index; only the year and month of the argument are read.
		return new GregorianCalendar(month.get(Calendar.YEAR),month.get(Calendar.MONTH),1).get(Calendar.DAY_OF_WEEK)-1;
	}
	
	/**
	 *  returns the last week day for the given month, 0 being sunday and 6 saturday (to avoid conversions)
	 */
	static int getLastWeekDayZeroBased(Calendar month) {
		int daysInMonth = getDaysInMonth(month);
		// Same lookup for the month's last day, whose number comes from getDaysInMonth.
		return new GregorianCalendar(month.get(Calendar.YEAR),month.get(Calendar.MONTH),daysInMonth).get(Calendar.DAY_OF_WEEK)-1;
	}
	
	private static int getDaysInMonth(Calendar month) {
		// The actual length of that month, so February gives 28 or 29 according to the year held
		// by month.
		return month.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
		
	/**
	 * Splits the month area into 7 equal columns and as many rows as the month needs; only the
	 * width and height of the result matter. A 700 by 500 pixel area gives 100 by 100 cells with 5
	 * rows, or about 83.3-pixel-high cells with 6 rows.
	 */
	public static Rectangle2D getCellDimension(Calendar month, double monthWidth, double monthHeight) {
		int numberOfRows = CalendarRenderer.getNumberOfRows(month);
		
		double cellWidth = monthWidth / 7.0f;
		double cellHeight = monthHeight / (double)numberOfRows;
		return new Rectangle2D.Double(0, 0, cellWidth, cellHeight);
	}
	
	/**
	 * Shortens the given text so that it fits in the width of a day cell at print resolution.
	 */
	public static String truncateHolidayString(CalendarProject calendarProject, Calendar month, String text) {
			// Returns the text unchanged if it fits, otherwise the longest prefix narrower than
			// the cell width less two x margins. Everything is measured at print resolution, so
			// the result does not depend on the size being rendered.
			String result = text;
			
	    	Graphics2D g = null;
	    	
			try {
				int monthNumber = month.get(Calendar.MONTH);
				
				// 3300/792 is about 4.17 pixels per point. A 700-point month width then gives
				// about 2917 pixels, 5 rows give cells about 417 wide, and xMargin is 20, leaving
				// maxWidth at about 377.
				double pixelsPerPoints = (double)PRINT_WIDTH/792.0f;
				double monthWidth = calendarProject.layout.getWidth_in_points(monthNumber)*pixelsPerPoints;
				double monthHeight = calendarProject.layout.getHeight_in_points(monthNumber)*pixelsPerPoints;
				Rectangle2D cellDimension = getCellDimension(month, monthWidth, monthHeight);
				
				int xMargin = (int)(cellDimension.getWidth()*CELL_TEXT_X_MARGIN_FACTOR);
				double maxWidth = cellDimension.getWidth() - (2 * xMargin);
			
				Font font = FontBook.getFont(
						calendarProject.layout.getEvents_font_name(monthNumber),
						(int)Math.ceil(calendarProject.layout.getEvents_font_size(monthNumber)*pixelsPerPoints));		
				// The 1x1 image only supplies a Graphics2D whose font metrics and render context
				// measure the strings.
				BufferedImage image = GraphicsUtil.createCompatibleImage(1,1, Transparency.TRANSLUCENT);
				g = Drawing.createFullQualityGraphics(image);
				FontMetrics fontMetrics = g.getFontMetrics(font);
				
				Rectangle2D stringBounds = fontMetrics.getStringBounds(text, g);
				double textWidth = stringBounds.getWidth();
	
				// The fit test is textWidth > maxWidth, while the loop needs strictly less, so
				// text exactly maxWidth wide is kept whole, but a prefix must be narrower.
				if(textWidth > maxWidth) {
					
					// Drops one trailing character at a time down to a one-character prefix, which
					// is what result holds if nothing fits; empty text never reaches the loop
					// because its width is 0.
					for(int i = text.length()-1; i > 0; i--) {
						result = text.substring(0, i);
						
						stringBounds = fontMetrics.getStringBounds(result, g);
						textWidth = stringBounds.getWidth();
						
						if(textWidth < maxWidth) {
							return result;
						}
					}
				}
			}
	    	finally {
	    		// Disposes the measuring graphics on every exit, including the early return inside
	    		// the loop.
	    		if(g != null) {
	    			g.dispose();
	    			g = null;
	    		}
			}
			
			return result;
		}
}
