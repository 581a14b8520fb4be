package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;

public class AddCaptionToPageCmd extends AbstractCommand {
	// 5.5 x 0.7
	private final static int DEFAULT_WIDTH = 396;
	private final static int DEFAULT_HEIGHT = 50;
	private Book book;
	private int pageno;
	private double mouseRatioRelativeToPageX;
	private double mouseRatioRelativeToPageY;

	private final int widthInPoints;
	private final int heightInPoints;
	private final double angle;

	/**
	 * Add caption to page command
	 *
	 * @param book the current book
	 * @param pageno page number
	 * @param mouseRatioRelativeToPageX mouse X ratio relative to page width
	 *                                  (not yet zoomed)
	 * @param mouseRatioRelativeToPageY mouse Y ratio relative to page height
	 *                                  (not yet zoomed)
	 * @param widthInPoints     caption width (default if -1)
	 * @param heightInPoints    caption height (default if -1)
	 * @param angle             angle of the caption
	 */
	public AddCaptionToPageCmd(Book book, Integer pageno, Double mouseRatioRelativeToPageX, Double mouseRatioRelativeToPageY,
			int widthInPoints, int heightInPoints, double angle) {
		this.book = book;
		this.pageno = pageno;
		this.mouseRatioRelativeToPageX = mouseRatioRelativeToPageX;
		this.mouseRatioRelativeToPageY = mouseRatioRelativeToPageY;
		this.widthInPoints = widthInPoints;
		this.heightInPoints = heightInPoints;
		this.angle = angle;
		manager.invokeCommand(this);
	}

	@Override
	public EnumUndoHistoryCmd doIt() {
		PageLayout pageLayout;
		Page page = book.getPage(pageno);

		pageLayout = page.getPageLayout();
		if (pageLayout != null) {
			// Built-in and hidden layouts are not edited in place. A scaled copy with a new user
			// layout ID is registered and assigned to the page. The page is then read again so
			// that page and pageLayout refer to the copy.
			if (!pageLayout.isUserLayout() || pageLayout.isHidden()) {
				int newPageLayoutID = book.nextUserPageLayoutId();

				pageLayout = PageLayout.createScaledCopyWithNewID(pageLayout, newPageLayoutID, false, false);
				CommandFactory.execute(EnumCommand.ADD_PAGE_LAYOUT, new Object[] { pageLayout });

				int pageNumber = page.getPageNumber();
				CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] {pageNumber, newPageLayoutID, false, false, false});
				page = book.getPage(pageNumber);
				pageLayout = page.getPageLayout();
			}
		}

		if (pageLayout == null) {
			return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
		}

		// -1 selects the default, 396 x 50 points, which is 5.5 inches wide at 72 points per inch.
		int w = (widthInPoints != -1) ? widthInPoints : DEFAULT_WIDTH;
		int h = (heightInPoints != -1) ? heightInPoints : DEFAULT_HEIGHT;
		double x = mouseRatioRelativeToPageX * pageLayout.getWidth();
		// Shifts the caption left so its right edge stays inside the layout. For example, width
		// 612, ratio 0.9 and w 396 give x 550.8, an overflow of 334.8, so x becomes 216.
		x -= Math.max(0, x + w - pageLayout.getWidth());
		// Mirrored pages reflect x about the page width.
		if (page.isMirrorLayout()) {
			x = page.getWidth() - x - w;
		}

		double y = mouseRatioRelativeToPageY * pageLayout.getHeight();
		// Keeps twice the caption height free below the caption. For example, height 792, ratio
		// 0.95 and h 50 give y 752.4, an overflow of 60.4, so y becomes 692.
		y -= Math.max(0, y + h * 2 - pageLayout.getHeight());

		BoundingBox bb = new BoundingBox(x, y, w, h, angle);

		// create caption place holder at this position of the current page
		pageLayout.addCaptionPlaceHolder(bb);
		// Assigns the edited layout to the page again so the new placeholder appears.
		CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[] {page.getPageNumber(), pageLayout.getId(), false, false, false});
		return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
	}

	@Override
	public boolean undoIt() {
		return false;
	}
}
