/*
 * Routes each EnumCommand value with an untyped argument array to the constructor of the matching
 * command class, casting positional arguments to the types each constructor expects. The static
 * project and main window are shared by every dispatch: book-based commands take the current book
 * from the project, and UI commands receive the window. The constructor must run before execute so
 * the window is set, and setProject must run so book-based commands get a non-null book. Commands
 * such as CropZoomPhotoCmd call back into execute to start nested commands like photo replacement
 * and page refreshes. Argument and command errors go to Utilities.printStack with the command name
 * instead of propagating to the caller.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.covers.RemoteCoversList;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.gui.DTPhoto;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.ProgressBarMonitor;

import java.awt.Color;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so every instance and every static call share one project and one window;
 * creating a second instance replaces the window for all callers.
 */
public class CommandFactory {
	/**
	 * Source of the current book; it is null until setProject is called, and then getCurrentBook
	 * yields null, which is handed on to book-based commands.
	 */
	private static Project currentProject;
	/**
	 * Written only by the constructor; commands dispatched before any instance exists receive null
	 * here.
	 */
	private static MainWindow mainWindow;

	/**
	 * Package-private, so only classes in the commands package can switch the project that later
	 * dispatches read.
	 */
	static void setProject(Project project) {
		currentProject = project;
	}

	/**
	 * Looked up at each dispatch rather than cached, so each command gets whatever book the
	 * project reports at that moment.
	 */
	private static Book getCurrentBook() {
		if (currentProject != null)
			return currentProject.getCurrentBook();
		else
			return null;
	}

	/**
	 * Stores the window in the static field, not an instance field; the instance itself holds
	 * nothing.
	 */
	public CommandFactory(MainWindow mainWindow) {
		CommandFactory.mainWindow = mainWindow;
	}

	/**
	 * Arguments are positional, and their order and types must match the branch for commandname;
	 * trailing optional arguments are detected through cmdparams.length and fall back to defaults.
	 * Nothing is returned, so results reach callers only through the command's side effects.
	 */
	public static void execute(EnumCommand commandname, Object... cmdparams) {
		// Each branch constructs one command and drops the reference; in the command classes
		// shown, the constructor itself hands the command to the manager, so construction is
		// execution. An enum value without a branch does nothing. The two merge branches build the
		// same command with the external book and the current book in swapped positions, which
		// sets the direction of the merge.
		try {
			/** This block basically selects amongst the objects cmdparams,
			 *  taking the neccessary params according to the commandname parameter
			 */
			// Workspace commands
			if (commandname == EnumCommand.LOAD_BOOK)
				new LoadBookCmd(mainWindow, (String) cmdparams[0]); // cmdparams[0] is path of file
			else if (commandname == EnumCommand.SAVEAS_PROJECT)
				new SaveAsProjectCmd(mainWindow, (String) cmdparams[0], (String) cmdparams[1]); // cmdparams[0] is path of file without extension
			else if (commandname == EnumCommand.GO_TO_PAGE)
				new GoToPageCmd(mainWindow,
								(EnumGoToPage) cmdparams[0], (Integer) cmdparams[1]);
			else if (commandname == EnumCommand.REMOVE_ONE_PAGE)
				new DeleteOnePageCmd(mainWindow, getCurrentBook(),
									 (Integer) cmdparams[0]);
			else if (commandname == EnumCommand.REMOVE_TWO_PAGES)
				new DeleteTwoPagesCmd(mainWindow, getCurrentBook(),
									  (Integer) cmdparams[0]);
			else if (commandname == EnumCommand.INSERT_TWO_PAGES)
				new InsertTwoPagesCmd(mainWindow, getCurrentBook(),
									  (Integer) cmdparams[0]);
			else if (commandname == EnumCommand.MOVE_PAGES)
				new MovePagesCmd(mainWindow, getCurrentBook(),
								 (Integer) cmdparams[0],
								 (Integer) cmdparams[1],
								 (Integer) cmdparams[2]);
			else if (commandname == EnumCommand.CROP_ZOOM_PHOTO)
				new CropZoomPhotoCmd(getCurrentBook(),
									 (Integer) cmdparams[0],
									 (Integer) cmdparams[1],
									 (Double) cmdparams[2],
									 (Double) cmdparams[3],
									 (Double) cmdparams[4],
									 (Double) cmdparams[5],
									 (Double) cmdparams[6],
									 (Boolean) cmdparams[7]);
			else if (commandname == EnumCommand.SET_PHOTO) {
				// The page and element ids name the target slot; they are wrapped in the same
				// DTPhotoTransferable type that REPLACE_PHOTO takes as its first argument, with
				// cmdparams[2] as the new photo.
				Integer pageid = (Integer) cmdparams[0];
				Integer elementid = (Integer) cmdparams[1];
				new ReplacePhotoCmd(getCurrentBook(),
									new DTPhotoTransferable(pageid, elementid),
									 (DTPhoto) cmdparams[2],
									 						// calls the ReplacePhoto command with two new params
									 true,	// remove place holder on null
									 false  // do not reenter
				);
			}
			else if (commandname == EnumCommand.FLIP_PHOTO) {
				// Both flags are optional; a two-argument call such as execute(FLIP_PHOTO, 3, 1)
				// leaves both false.
				boolean userBackground = false;
				if (cmdparams.length >= 3) userBackground = (Boolean) cmdparams[2];
				boolean reenteringCall = false;
				if (cmdparams.length >= 4) reenteringCall = (Boolean) cmdparams[3];
				new FlipPhotoCmd(getCurrentBook(),
								 (Integer) cmdparams[0],
								 (Integer) cmdparams[1],
								 userBackground,
								 reenteringCall);
			}
			else if (commandname == EnumCommand.ROTATE_PHOTO)
				new RotatePhotoCmd(mainWindow, getCurrentBook(),
								   (File) cmdparams[0],
								   (Boolean) cmdparams[1]);
			else if (commandname == EnumCommand.REPLACE_PHOTO) {
				// Positions here differ from the constructor order: cmdparams[2] is the reentering
				// flag and cmdparams[3] the placeholder flag, while the constructor takes the
				// placeholder flag first. CropZoomPhotoCmd passes only two arguments, so it gets
				// reentering false and placeholder removal true.
				boolean reenteringCall = false;
				if (cmdparams.length >= 3) reenteringCall = (Boolean) cmdparams[2];
				
				boolean removePlaceHolderOnNull = true;
				if (cmdparams.length >= 4) removePlaceHolderOnNull = (Boolean) cmdparams[3];
					
				new ReplacePhotoCmd(getCurrentBook(),
									(DTPhoto) cmdparams[0],
									(DTPhoto) cmdparams[1],
									removePlaceHolderOnNull,
									reenteringCall);
			} else if (commandname == EnumCommand.REPLACE_CAPTION) {
				// Lines and metadata are optional; a five-argument call supplies lines but leaves
				// metadata null, and a four-argument call leaves both null.
				CaptionLine[] lines = null;
				if (cmdparams.length >= 5)
					lines = (CaptionLine[])(CaptionLine[]) cmdparams[4];
						
				// The generic cast is unchecked because of erasure, so a map with wrong key or
				// value types is not caught here and fails only where its entries are read.
				Map <String, String> metadata = null;
				if (cmdparams.length >= 6)
					metadata = (Map <String, String>) cmdparams[5];
					
				new ReplaceCaptionCmd(getCurrentBook(),
									  (Integer) cmdparams[0],
									  (Integer) cmdparams[1],
									  (String) cmdparams[2],
									  (TextAttr) cmdparams[3],
									  lines,
									  metadata);
			} else if (commandname == EnumCommand.REMOVE_CAPTION)
				new RemoveCaptionCmd(getCurrentBook(),
									 (Integer) cmdparams[0],
									 (Integer) cmdparams[1]);
			else if (commandname == EnumCommand.SWAP_CAPTION)
				new SwapCaptionCmd(getCurrentBook(),
								   (Integer) cmdparams[0],
								   (Integer) cmdparams[1],
								   (Integer) cmdparams[2],
								   (Integer) cmdparams[3]);
			else if (commandname == EnumCommand.SET_PAGE_PHOTO_CORNERS)
				new SetPageCornerCmd(getCurrentBook(),
									 (Integer) cmdparams[0],
									 (EnumBorder) cmdparams[1]);
			else if (commandname == EnumCommand.SET_PAGE_PHOTO_DECORATOR)
				new SetPagePhotoDecoratorCmd(getCurrentBook(),
											 (Page) cmdparams[0],
											 (PhotoDecorator) cmdparams[1]);
			else if (commandname == EnumCommand.SET_PAGE_SHADOW)
				new SetPageShadowCmd(getCurrentBook(),
									 (Integer) cmdparams[0],
									 (EnumPageShadow) cmdparams[1]);
			else if (commandname == EnumCommand.SET_PHOTO_DECORATOR)
				new SetPhotoDecoratorCmd(getCurrentBook(),
										 (Photo) cmdparams[0],
										 (PhotoDecorator) cmdparams[1],
										 (Boolean) cmdparams[2]);
			else if (commandname == EnumCommand.SET_PHOTO_TITLE_DECORATOR)
				new SetPhotoTitleDecoratorCmd(getCurrentBook(),
											  (Photo) cmdparams[0],
											  (PhotoTitleDecorator) cmdparams[1],
											  (Boolean) cmdparams[2]);
			else if (commandname == EnumCommand.SET_CAPTION_DECORATOR)
				new SetCaptionDecoratorCmd(getCurrentBook(),
										   (BasicCaption) cmdparams[0],
										   (CaptionDecorator) cmdparams[1]);
			else if (commandname == EnumCommand.SET_PHOTO_SHADOW)
				new SetPhotoShadowCmd((Photo) cmdparams[0],
									  (EnumPageShadow) cmdparams[1]);
			else if (commandname == EnumCommand.UPDATE_UI)
				new UpdateUICmd(mainWindow);
			else if (commandname == EnumCommand.UPDATE_UI_PAGE_CONTENT) {
				// Defaults to animating; a false second argument turns the transition off.
				boolean animateTransition = true;
				if (cmdparams.length >= 2) animateTransition = (Boolean) cmdparams[1];
				new UpdateUIPageContentCmd(mainWindow,
										   (Integer) cmdparams[0], animateTransition);
			}
			else if (commandname == EnumCommand.ADD_TO_PHOTO_TRAY)
				new AddToPhotoTrayCmd(mainWindow, getCurrentBook(),
									  (File) cmdparams[0]);
			else if (commandname == EnumCommand.ADD_PNG_TO_DYNAMIC_CLIPARTS)
				new AddPngToDynamicClipartsCmd(mainWindow, getCurrentBook(),
									  (File) cmdparams[0], (Boolean) cmdparams[1]);
			else if (commandname == EnumCommand.ADD_TO_BOOK_PHOTO_TRAY)
				new AddToPhotoTrayCmd(mainWindow, (Book) cmdparams[0],
									  (File) cmdparams[1]);
			else if (commandname == EnumCommand.REMOVE_FROM_PHOTO_TRAY)
				new RemoveFromPhotoTrayCmd(mainWindow, getCurrentBook(),
										   (File) cmdparams[0]);
			else if (commandname == EnumCommand.LOAD_PHOTO_TRAY)
				new LoadPhotoTrayCmd(mainWindow, (File[]) (File[]) cmdparams[0], (String) cmdparams[1]);
			else if (commandname == EnumCommand.CHANGE_PAGE_COLOR)
				new ChangePageColorCmd(getCurrentBook(),
									   (Integer) cmdparams[0],
									   (Color) cmdparams[1]);
			else if (commandname == EnumCommand.CHANGE_PAGE_BACKGROUND_IMAGE)
				new ChangePageBackgroundImageCmd(getCurrentBook(),
											   (Integer) cmdparams[0], (String) cmdparams[1],
											   	(Page.ImageBackgroundType) cmdparams[2]);
			else if (commandname == EnumCommand.CHANGE_PAGE_LAYOUT) {
				// Each optional argument is tested by length, so a caller must supply all earlier
				// ones to reach a later one; for example, overriding the book at index 5 also
				// requires the three flags at indexes 2 to 4.
				boolean updateCrossPagePhotos = true;
				if (cmdparams.length >= 3) 
					updateCrossPagePhotos = (Boolean) cmdparams[2];
				
				boolean animateTransition = true;
				if (cmdparams.length >= 4) 
					animateTransition = (Boolean) cmdparams[3];
				
				boolean useDistancesAndHistoryToAssignPlaceHoldersContent = true;
				if (cmdparams.length >= 5)
					useDistancesAndHistoryToAssignPlaceHoldersContent = (Boolean) cmdparams[4];
				
				// With six arguments the layout change applies to the given book instead of the
				// project's current book.
				Book book = getCurrentBook();
				if (cmdparams.length >= 6) book = (Book) cmdparams[5];
				
				new ChangePageLayoutCmd(book,
										(Integer) cmdparams[0],
										(Integer) cmdparams[1],
										updateCrossPagePhotos,
										animateTransition,
										useDistancesAndHistoryToAssignPlaceHoldersContent);
			} else if (commandname == EnumCommand.ADD_PHOTO_TO_PAGE) {
				// Drop position as a fraction of the page; omitted coordinates default to 0.0 on
				// both axes.
				double mouseRatioRelativeToPageX = 0.0;
				if (cmdparams.length >= 3)
					mouseRatioRelativeToPageX = (Double)cmdparams[2];
				
				double mouseRatioRelativeToPageY = 0.0;
				if (cmdparams.length >= 4)
					mouseRatioRelativeToPageY = (Double)cmdparams[3];
				
				// The decoration size stays null, not zero, when omitted, so the command receives
				// null rather than a numeric default.
				Double decoWidth = null;
				if (cmdparams.length >= 5) decoWidth = (Double) cmdparams[4];
				
				Double decoHeight = null;
				if (cmdparams.length >= 6) decoHeight = (Double) cmdparams[5];
				
				new AddPhotoToPageCmd(getCurrentBook(), (DTPhoto) cmdparams[0],
						(Integer) cmdparams[1], mouseRatioRelativeToPageX, mouseRatioRelativeToPageY, decoWidth, decoHeight);
			} else if (commandname == EnumCommand.ADD_CAPTION_TO_PAGE) {
				// Unlike photo placement, position and size are mandatory here; only the angle at
				// index 5 is optional and defaults to 0.0.
				double mouseRatioRelativeToPageX = (Double)cmdparams[1];
				double mouseRatioRelativeToPageY = (Double)cmdparams[2];
				int widthInPoints = (Integer)cmdparams[3];
				int heightInPoints = (Integer)cmdparams[4];
				double angle = 0.0;
				if (cmdparams.length >= 6)
					angle= (Double)cmdparams[5];
				
				new AddCaptionToPageCmd(getCurrentBook(),
										(Integer) cmdparams[0],
												mouseRatioRelativeToPageX, mouseRatioRelativeToPageY,
												widthInPoints, heightInPoints, angle);
			}
			else if (commandname == EnumCommand.DISABLE_QUALITY_RENDER)
				new DisableQualityRenderCmd();
			else if (commandname == EnumCommand.RESTORE_QUALITY_RENDER)
				new RestoreQualityRenderCmd(mainWindow);
			else if (commandname == EnumCommand.CHANGE_BOOK_COLOR)
				new ChangeBookColorCmd(mainWindow, getCurrentBook(),(CoverInfo) cmdparams[0]);
			else if (commandname == EnumCommand.SET_JACKET_STATUS)
				new SetJacketStatusCmd(mainWindow, getCurrentBook(), (Jacket.Part) cmdparams[0], (CustomCover.Part) cmdparams[1]);
			else if (commandname == EnumCommand.SET_JACKET_STATUS_TO_BOOK)
				new SetJacketStatusCmd(mainWindow, (Book) cmdparams[0], (Jacket.Part) cmdparams[1], (CustomCover.Part) cmdparams[2]);
			else if (commandname == EnumCommand.ADD_PAGE_LAYOUT)
				new AddPageLayoutCmd(getCurrentBook(), (PageLayout) cmdparams[0]);
			else if (commandname == EnumCommand.ADD_PAGE_LAYOUT_TO_BOOK)
				new AddPageLayoutCmd((Book) cmdparams[0], (PageLayout) cmdparams[1]);
			else if (commandname == EnumCommand.REMOVE_PAGE_LAYOUT)
				new RemovePageLayoutCmd(getCurrentBook(), (Integer) cmdparams[0]);
			else if (commandname == EnumCommand.REPLACE_PAGE_LAYOUT)
				new ReplacePageLayoutCmd(getCurrentBook(),
										 (Integer) cmdparams[0],
										 (PageLayout) cmdparams[1]);
			else if (commandname == EnumCommand.MERGE_PAGES_FROM_EXTERNAL_BOOK)
				new MergePagesFromExternalBookCmd (
						mainWindow,
						getCurrentBook(),
						(Book) cmdparams[0],		// external book
						(Collection<Page>) cmdparams[1],
						(Collection<File>) cmdparams[2],
						true,
						(Collection<Integer>) cmdparams[3],
						(ProgressBarMonitor) cmdparams[4]);
			else if (commandname == EnumCommand.MERGE_PAGES_TO_EXTERNAL_BOOK)
				new MergePagesFromExternalBookCmd (
						mainWindow,
						(Book) cmdparams[0],		// external book
						getCurrentBook(),
						(Collection<Page>) cmdparams[1],
						(Collection<File>) cmdparams[2],
						true,
						(Collection<Integer>) cmdparams[3],
						(ProgressBarMonitor) cmdparams[4]);
			else if (commandname == EnumCommand.SET_BOOK_PAGINATION)
				new SetBookPaginationCmd(mainWindow,
					getCurrentBook(),
					(Book.Pagination) cmdparams[0]);
			else if (commandname == EnumCommand.CLEAR_UNDO_HISTORY)
				new ClearUndoCmd();
			else if (commandname == EnumCommand.UNDO)
				new UndoCmd();
			else if (commandname == EnumCommand.REDO)
				new RedoCmd();
			else if (commandname == EnumCommand.ADD_BOOK_CUSTOMIZATION)
				new AddBookCustomizationCmd(mainWindow, currentProject, (String) cmdparams[0]);
			else if (commandname == EnumCommand.REMOVE_BOOK_CUSTOMIZATION)
				new RemoveBookCustomizationCmd(mainWindow, currentProject, (String) cmdparams[0]);
			else if (commandname == EnumCommand.RENAME_BOOK_CUSTOMIZATION)
				new RenameBookCustomizationCmd(mainWindow, currentProject, (String) cmdparams[0]);
			else if (commandname == EnumCommand.APPLY_REMOTE_COVER)
				new ApplyRemoteCoverCmd(mainWindow, currentProject, (RemoteCoversList.RemoteCoverInfo) cmdparams[0]);
			else if (commandname == EnumCommand.APPLY_STOCK_BLANK_COVER)
				new ApplyStockBlankCoverCmd(mainWindow, currentProject);
			else if (commandname == EnumCommand.SHOW_PREVIEW_TAB)
				new ShowPreviewTabCmd(mainWindow, currentProject);
			else if (commandname == EnumCommand.SHOW_IMPORT_CALENDAR_EVENTS_WIZARD)
				new ShowImportCalendarEventsWizardCmd(mainWindow, currentProject);
			else if (commandname == EnumCommand.IMPORT_CALENDAR_EVENTS) {
				// The List<Calendar> cast is unchecked and is not verified element by element.
				new ImportCalendarEventsCmd(
					mainWindow, currentProject,
					(CalendarProject) cmdparams[0],
					(File) cmdparams[1],
					(List<java.util.Calendar>) cmdparams[2],
					(ProgressBarMonitor) cmdparams[3]);
			}
		} catch (ArrayIndexOutOfBoundsException oute) {
			// Raised when a caller passes fewer arguments than the branch reads. Because commands
			// run inside their constructors, an index error thrown while a command executes also
			// lands here and is reported as bad parameters.
			Utilities.printStack(oute,
								 ("[CommandFactory] bad params for command" +
								  " <" + commandname.toString() + "> : "));
		} catch (ClassCastException caste) {
			// A wrong argument type at any position ends up here, as does a ClassCastException
			// thrown while the command runs.
			Utilities.printStack(caste,
								 ("[CommandFactory] bad params for command" +
								  " <" + commandname.toString() + "> : "));
		} catch (Exception e) {
			// Any other exception from building or running the command is logged here, so no
			// Exception subclass escapes execute.
			Utilities.printStack(e,
								 "[CommandFactory] problem creating command <" + commandname.toString() + ">");
		}
	}

	/**
	 * Public view of the same lookup; it returns null when no project is set.
	 */
	public static Book getBook() {
		return getCurrentBook();
	}

	/**
	 * Exposes the static window set by the constructor; it is null before any CommandFactory is
	 * created.
	 */
	public static MainWindow getMainWindowHack() {
		return mainWindow;
	}
}
