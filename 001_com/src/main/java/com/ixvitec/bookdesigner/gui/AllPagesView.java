/*
 * Displays every spread of one book as a flowing grid of PageCell thumbnails, one per entry of an
 * AllPagesViewModel, and keeps the grid in step with that model's list data events. The cells list
 * holds the cells in model order, and selection indexes from the ListSelectionModel refer to it.
 * Mouse and arrow keys select cells, and a double press asks the application to go to that spread.
 * Dragging a pressed cell moves an insert bar label among the children, and releasing the mouse
 * sends a MOVE_PAGES command. The preferred size is recomputed from the visible width so the grid
 * wraps and scrolls only vertically.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumGoToPage;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import kiyut.swing.dnd.CustomDragGestureRecognizer;
import kiyut.swing.dnd.CustomDropTargetListener;
import kiyut.swing.shell.shelllistview.ShellListViewModel;
import kiyut.swing.shell.shelllistview.ShellListViewSelectionModel;
import kiyut.swing.shell.shelllistview.ViewComponent;

/**
 * Shows all pages of one book. 
 * It implements Scrollable for scrollable ability in ShellListView 
 * It also implements ViewComponent for ShellListView. 
 * Drag and drop are supported in this class. 
 */
public class AllPagesView extends JComponent implements Scrollable, ViewComponent {
	public static final Color GRADIENT_START_COLOR = new Color(146,186,228);
	public static final Color GRADIENT_END_COLOR = new Color(50,69,109);

	/**
	 * Starting cell size used by the constructor; setPageCellDimension replaces it for cells
	 * created later.
	 */
	private static final int DEFAULT_PAGE_CELL_WIDTH = 375;
	private static final int DEFAULT_PAGE_CELL_HEIGHT = 145;

	private PropertyChangeListener propertyChangeListener;
	protected AllPagesViewFlowLayout flowLayout;

	/**
	 * Stays -1 until calculatePreferredSize first finds at least one column; the up and down arrow
	 * keys step the selection by this many cells.
	 */
	private int columnCount = -1;

	// resources
	protected ListSelectionModel selectionModel;
	protected AllPagesViewModel dataModel;
	protected Book book;
	
	/**
	 * Parallel to the model's indexes and to the child components, apart from insertbarLabel,
	 * which is a child but never in this list.
	 */
	protected List<PageCell> cells;
	protected int editingIndex = -1;
	protected Color background;
	protected Color selectionBackground;
	protected Color selectionForeground;
	protected boolean dragEnabled = false;
	/**
	 * Cell under the mouse, shown highlighted; moving over empty space keeps the last one.
	 */
	protected PageCell highlightedCell;
	/**
	 * Cell last pressed, tracked apart from the selection model; a drag can only start from it.
	 */
	protected PageCell selectedCell;
	/**
	 * Source and current target of a page-move drag; both are null whenever no drag is in
	 * progress.
	 */
	protected PageCell draggedCellStart, draggedCellEnd;

	/**
	 * Drop marker that is added among the children while dragging; the layout is given it in the
	 * constructor.
	 */
	protected JLabel insertbarLabel;
	
	// properties
	protected int pageCellWidth;
	protected int pageCellHeight;
	
	/**
	 * Cover settings passed into every cell built by createCell; they are changed through
	 * setBookColor.
	 */
	private CoverInfo coverInfo;
	private Jacket.Part jacketpart;
	private CustomCover.Part customCoverPart;
	/**
	 * Drop target that already has a ThumbnailViewDropTargetListener, so setTransferHandler adds
	 * only one per target.
	 */
	private java.awt.dnd.DropTarget listenedDropTarget;
	


	/**
	 * Returns null after logging if the cell cannot be built, and every caller skips a null cell.
	 * Every cell except page 0 gets the move cursor on its page view, and movingPages checks for
	 * exactly that cursor, so the page 0 cell cannot start a drag.
	 */
	protected PageCell createCell(int pageno) {
		PageCell cell = null;
		
		try {
			cell = new PageCell(this, book, coverInfo, jacketpart, customCoverPart, pageCellWidth, pageCellHeight);

			setCell(cell, pageno);
			
			if(pageno != 0) {
				TwoPageView pageView = cell.getPageView();
				pageView.setCursor(Application.MOVE_CURSOR);
				pageView.leftPagePane.setCursor(Application.DEFAULT_CURSOR);
				pageView.rightPagePane.setCursor(Application.DEFAULT_CURSOR);
			}
		}
		catch(Exception e) {
			Utilities.print("*** Problem creating page cell #" + pageno + " *** : " + e.toString());
		}

		return cell;
	}

	/**
	 * Labels a cell by the page numbers it shows. Page 0 is labelled as the single page 1, a page
	 * number equal to the book's page count is labelled alone, and any other number n gets a pair,
	 * so 4 gives "4-5".
	 */
	protected void setCell(PageCell cell, int pageno) {
		if (pageno == 0) {
			cell.setText(
					new StringBuffer(Resource.BUNDLE.getString("NAV_TOOLBAR_PAGE")).append(" 1").toString()
			);
		}
		else if (pageno == book.getPageCount())
			cell.setText(
					new StringBuffer(Resource.BUNDLE.getString("NAV_TOOLBAR_PAGE")).append(' ').append(pageno).toString()
			);
		else {
			cell.setText(
					new StringBuffer(Resource.BUNDLE.getString("NAV_TOOLBAR_PAGES")).append(' ').append(pageno).
					append('-').append(pageno + 1).toString()
			);
		}
		cell.set(pageno, false, true);
	}


	/**
	 * Release all swing components in current view
	 */
	public void releasePageSwingComponents() {
		// Drops all children and drag and selection state but leaves the model alone, so the view
		// stays empty until refresh rebuilds it.
		removeAll();
		cells.clear();
		selectionModel.clearSelection();
		highlightedCell = null;
		selectedCell = null;
		draggedCellStart = null;
		draggedCellEnd = null;
	}


	public void refresh() {
		// The wait cursor set here is reset by paint(), which runs after the repaint requested at
		// the end.
		setEditBookWaitCursor();
		
		removeAll();
		repaint();

		// The selection is cleared because its indexes refer to the cells about to be discarded.
		selectionModel.clearSelection();

		cells.clear();

		for(int i = 0; i < dataModel.getSize(); i++) {
			Integer pageno = dataModel.getLeftPageNo(i);
			PageCell cell = createCell(pageno);

			if (cell != null) {
				cells.add(cell);
				add(cell);
			}
		}

		calculatePreferredSize();
		revalidate();
		repaint();
	}

	/**
	 * If width/height is changed, dims will also be updated
	 */
	protected void calculatePreferredSize() {
		// Returns early when there are no cells, the view is hidden, or the viewport is narrower
		// than one cell, and in each case the previous preferred size is kept. For example, a 1200
		// wide view with 375 wide cells and hgap 5 gives 1200/380 = 3 columns. Ten cells then give
		// 10/3+1 = 4 rows, and with height 145 and vgap 24 the height is 4*169 = 676. The row
		// count always adds one, so 9 cells also give 4 rows. The width stays the visible width so
		// the layout wraps instead of growing sideways.
		if (cells.size() <= 0)
			return;

		if (!isVisible())
			return;

		// calculate the size needed: for all the components added

		PageCell cell = (PageCell)cells.get(0);
		double w = getVisibleRect().getWidth();
		double h = getVisibleRect().getHeight();

		columnCount = (int)(w / ((double)cell.getPreferredSize().getWidth() + flowLayout.getHgap()));

		if (columnCount <= 0)
			return;

		int row = (int)(cells.size() / columnCount) + 1;

		h = (double)row * (cell.getPreferredSize().getHeight() + flowLayout.getVgap());

		if (h < getVisibleRect().getHeight())
			h = getVisibleRect().getHeight();

		Dimension dim = new Dimension((int)w, (int)h);

		setPreferredSize(dim);
	}

	/**
	 * A cell without a left page goes to page 0.
	 */
	private void switchTwoPagesView(PageCell pageCell) {
		Page leftPage = pageCell.getPageView().leftPagePane.getPage();
		Integer clickedLeftPageNo = (leftPage != null) ? leftPage.getPageNumber() : 0;
		CommandFactory.execute(EnumCommand.GO_TO_PAGE,
				new Object[] {EnumGoToPage.AT, clickedLeftPageNo});
	}

	protected void onMousePressed(MouseEvent e) {
		// Pressing a cell makes it selectedCell and, on a double press, switches to that spread.
		pageCellSelection(e.getX(),e.getY(),e.getClickCount());
	}

	protected void onMouseReleased(MouseEvent evt) {
		// A release ends a page move only if movingPages has started one.
		if (draggedCellStart != null) 
			movingPagesDropped();
	}

	protected void onMouseMoved(int x,int y) {
		highlightCell(x,y);
	}

	protected void onMouseDragged(MouseEvent e) {
		movingPages(e.getX(),e.getY());
	}


	/**
	 * Acts only when the pointer enters a different PageCell. getComponentAt returns this
	 * component over gaps, and that is filtered out.
	 */
	private void highlightCell(int x, int y) {
		Component comp = getComponentAt(x, y);


		if (comp != this && comp != highlightedCell && comp instanceof PageCell) {
			if (highlightedCell != null)
				highlightedCell.highlight(false);

			highlightedCell = (PageCell)comp;
			highlightedCell.highlight(true);

			hideEmptyCaptionAllPages();
		}
	}

	private void hideEmptyCaptionAllPages() {
		int count = getComponentCount();
		for(int i = 0; i < count; i++) {
			Component component = getComponent(i);
			if(component instanceof PageCell) {
				PageCell pageCell = (PageCell)component;
				TwoPageView pageView = pageCell.getPageView();
				if(pageView != null) {
					pageView.showEmptyCaption(false);
				}
			}
		}
	}


	/**
	 * The first drag event records the source and places the insert bar before it. Later events
	 * move the bar next to the nearest cell, and only when that cell changes. A drag needs a
	 * pressed cell whose page view shows the move cursor.
	 */
	private void movingPages(int x, int y) {

		if(selectedCell == null || selectedCell.getPageView().getCursor() != Application.MOVE_CURSOR) {
			return;
		}

		if (draggedCellStart == null)
		{
			// With no insert bar present, child 0 is the first cell.
			if(selectedCell == getComponent(0)) //forward cover page cannot be moved
			{
				return;
			}

			draggedCellStart = selectedCell;

			int i = getIndexForInsertBar(draggedCellStart, insertbarLabel);
			if (i != -1)
				addInsertBar(i);
		}
		else
		{
			Component comp = getNearestComponent(x,y);

			// getNearestComponent can return null past the last child or the insert bar itself,
			// and neither becomes a drop target.
			if (comp != draggedCellEnd && comp instanceof PageCell) {
				draggedCellEnd = (PageCell)comp;

				int i = getIndexForInsertBar(draggedCellEnd, insertbarLabel);
				Utilities.print("dragging over pages:" + i);
				if (i != -1)
					addInsertBar(i);
			}
		}
	}

	private void addInsertBar(int index) {
		// Container.add removes a component from its current parent first, so this moves the one
		// bar rather than adding a second. validate lays it out at once so it shows while
		// dragging.
		add(insertbarLabel,index);
		validate();
	}

	//handle dropping of thumbnails
	private void movingPagesDropped() {
		setEditBookWaitCursor();
		remove(insertbarLabel);
		validate();

		if (draggedCellStart == null || draggedCellEnd == null) {
			draggedCellStart = null;
			draggedCellEnd = null;
			return;
		}

		int pagenoFrom = draggedCellStart.getPageView().leftPagePane.getPage().getPageNumber();
		Page pageto = draggedCellEnd.getPageView().leftPagePane.getPage();
		// A target cell with no left page is taken as page 2.
		int pagenoTo = (pageto != null) ? pageto.getPageNumber() : 2;

		// moving pages from page # to page #

		Utilities.print("drag completed - moving pages " + pagenoFrom + "-" + (pagenoFrom + 1) + " to " + pagenoTo + "-" + (pagenoTo + 1));


		// Sends the source and target left page numbers with the constant 2 to the MOVE_PAGES
		// command, and the resulting model events rebuild the cells.
		CommandFactory.execute(EnumCommand.MOVE_PAGES, new Object[] {pagenoFrom, pagenoTo, 2});


		draggedCellStart = null;
		draggedCellEnd = null;
	}


	/**
	 * Gives the child index at which adding the bar leaves it just before cell. If the bar already
	 * sits earlier, its removal shifts the cell down one. For example, with children [c0, bar, c1,
	 * c2] and cell c2 at 3, the result is 2, which gives [c0, c1, bar, c2]. Index 0 is raised to 1
	 * so the bar never precedes the first child. The result is -1 when the cell is not a child.
	 */
	private int getIndexForInsertBar(PageCell cell, Component insertbar) {
		int insertbarIndex = 0;
		int count = getComponentCount();
		Component component;
		for (int i = 0; i < count; i++) {
			component = getComponent(i);
			if (component == cell) {
				i = i - insertbarIndex;
				if (i == 0) i = 1;
				return i;
			}
			else if (component == insertbar)
				insertbarIndex = 1;
		}

		return -1;
	}


	private void pageCellSelection(int x,int y,int clickCount) {
		Component comp = getComponentAt(x,y);

		if (comp != null && comp instanceof PageCell) {
			if (selectedCell != null)
				selectedCell.selected(false);
			selectedCell = (PageCell)comp;
			selectedCell.selected(true);
			if (clickCount > 1) switchTwoPagesView(selectedCell);
		}
	}

	/**
	 * When the point is not on a cell, scans the children from last to first for the first one
	 * whose rows cover y and which starts left of x. It returns the child after that one, or null
	 * past the end, and lets the layout put the bar at the end of that row. Otherwise it turns
	 * that option off and returns whatever is under the point.
	 */
	private Component getNearestComponent(int x, int y) {
		Component comp = getComponentAt(x, y);

		if (comp == null || !(comp instanceof PageCell))
		{
			int c = getComponentCount();

			for (int i = c; --i >= 0; ) {
				Component m = getComponent(i);
				int y1, y2;
				y1 = m.getY();
				y2 = y1 + (int)m.getHeight();
				if (y >= y1 && y <= y2) {
					// within height
					if (m.getX() < x) {
						// get next component
						flowLayout.enableInsertBarAtEndOfRow(true);
						return (i+1 < c ? getComponent(i+1) : null);
					}
				}
			}
		}

		flowLayout.enableInsertBarAtEndOfRow(false);
		return comp;
	}

	protected void onKeyPressed(KeyEvent evt) {
		// With nothing selected the max index is -1, so Right selects the first cell. Targets
		// outside the cells list are ignored.
		int index = getSelectionModel().getMaxSelectionIndex();
		int key = evt.getKeyCode();
		if      (key == KeyEvent.VK_RIGHT) { index = index + 1; }
		else if (key == KeyEvent.VK_LEFT)  { index = index - 1; }
		else if (key == KeyEvent.VK_UP)    { index = index - columnCount; }
		else if (key == KeyEvent.VK_DOWN)  { index = index + columnCount; }
		else return; 

		if (index >= 0 && index < cells.size()) {
			Component cell = (Component)cells.get(index);

			// select the new thumbnail
			MouseEvent me = new MouseEvent(this,
					MouseEvent.MOUSE_CLICKED,
					evt.getWhen(),
					evt.getModifiers(),
					cell.getX(),cell.getY(),
					1, // click count
					false,
					MouseEvent.BUTTON1
			);
			onMouseClicked(me);
		}
	}



	private void onContentsChanged(ListDataEvent e) {

		// An event with both indexes -1 means the whole model changed and calls for a full
		// rebuild. A real range only refreshes the cells in it, in place.
		if (e.getIndex0() == -1 && e.getIndex1() == -1) {
			refresh();
			return;
		}

		for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
			PageCell cell = (PageCell)cells.get(i);
			cell.refresh();
		}
	}


	/**
	 * Each new cell goes in at the same index in both the children and the cells list so the two
	 * stay parallel.
	 */
	protected void onIntervalAdded(ListDataEvent e) {
		for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
			Integer pageno = dataModel.getLeftPageNo(i);
			PageCell cell = createCell(pageno);
			if (cell != null) {
				add(cell, i);
				cells.add(i, cell);
			}
		}


		calculatePreferredSize();
		revalidate();
		repaint();
	}

	private void onIntervalRemoved(ListDataEvent e) {
		for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
			// following cells shift down after each removal
			PageCell cell = (PageCell)cells.remove(e.getIndex0());
			remove(cell);
		}

		calculatePreferredSize();
		revalidate();
		repaint();
	}


	private void onListSelectionChanged(ListSelectionEvent e) {
		// Scrolls the highest selected cell into view, then marks every cell's focus state from
		// the selection model.
		if (!selectionModel.isSelectionEmpty()) {
			Component comp = (Component)cells.get(selectionModel.getMaxSelectionIndex());
			scrollRectToVisible(comp.getBounds());
		}

		PageCell cell;
		for (int i = 0; i < cells.size(); i++) {
			cell = (PageCell)cells.get(i);

			if (selectionModel.isSelectedIndex(i))
				cell.setCellHasFocus(true);
			else
				cell.setCellHasFocus(false);

			cell.repaint();
		}
	}

	/**
	 * Only stores the values, so existing cells keep their look until createCell builds new ones,
	 * for example in refresh.
	 */
	public void setBookColor(CoverInfo coverInfo, Jacket.Part jacketpart, CustomCover.Part customCoverPart) {
		this.coverInfo = coverInfo;
		this.jacketpart = jacketpart;
		this.customCoverPart = customCoverPart;
	}
	
	// property change listener
	private class PropertyChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();

			if (name.equals("selectionBackground") || name.equals("selectionForeground"))
				repaint();
		}
	}

	protected class ThumbnailViewDragGestureRecognizer extends CustomDragGestureRecognizer 
	{
		public ThumbnailViewDragGestureRecognizer() {
			super();
		}
		/**
		 * A drag starts only when dragEnabled is set and the press lands on a cell that is already
		 * selected. With dragEnabled false, its starting value, no drag begins.
		 */
		protected boolean isDragPossible(MouseEvent evt) {
			if(super.isDragPossible(evt)) {

				AllPagesView comp = (AllPagesView)evt.getSource();
				if (comp.getDragEnabled()) {
					Component c = AllPagesView.this.getComponentAt(evt.getX(), evt.getY());

					int index = cells.indexOf(c);

					if (index != -1) {
						if (comp.isSelectedIndex(index)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Saves the selected indices and restores them through the superclass hooks, and moves the
	 * selection to the cell under the pointer as the insertion cue. Both hooks cast the selection
	 * model to ShellListViewSelectionModel.
	 */
	protected class ThumbnailViewDropTargetListener extends CustomDropTargetListener {
		private int[] selectedIndices;

		public ThumbnailViewDropTargetListener() {
		}

		protected void saveComponentState(JComponent comp) {
			AllPagesView viewComp = (AllPagesView) comp;
			ShellListViewSelectionModel sm = (ShellListViewSelectionModel)viewComp.getSelectionModel();
			selectedIndices = sm.getSelectedIndices();
		}

		protected void restoreComponentState(JComponent comp) {
			AllPagesView viewComp = (AllPagesView) comp;
			ShellListViewSelectionModel sm = (ShellListViewSelectionModel)viewComp.getSelectionModel();
			sm.setSelectedIndices(selectedIndices);
		}


		/**
		 * Updates the drop target component insertion location visual cue
		 */
		protected void updateInsertionLocation(JComponent comp, Point p) {
			AllPagesView viewComp = (AllPagesView) comp;
			Component c = AllPagesView.this.getComponentAt((int) p.getX(), (int) p.getY());
			int index = cells.indexOf(c);

			if (index != -1) {
				viewComp.getSelectionModel().setSelectionInterval(index, index);
			}
		}
								
	
	}

	/**
	 * Constructs a view of all pages of the given book
	 */
	public AllPagesView(Book book) {
		// The data model must exist before the selection model, which is built from it. cells must
		// exist before the listeners that index into it are added.
		super();

		this.book = book;

		dataModel = new AllPagesViewModel(book);
		pageCellWidth = DEFAULT_PAGE_CELL_WIDTH;
		pageCellHeight = DEFAULT_PAGE_CELL_HEIGHT;

		setSelectionModel(new AllPagesViewSelectionModel(dataModel));

		cells = new ArrayList<PageCell>();

		dataModel.addListDataListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent evt) {
				onContentsChanged(evt);
			}

			public void intervalAdded(ListDataEvent evt) {
				onIntervalAdded(evt);
			}

			public void intervalRemoved(ListDataEvent evt) {
				onIntervalRemoved(evt);
			}

		});

		// Setting a non-null handler makes Swing install a drop target, which the override below
		// then gives its listener.
		setTransferHandler(new TransferHandler(""));

		ThumbnailViewDragGestureRecognizer dragRecognizer = new ThumbnailViewDragGestureRecognizer();
		addMouseListener(dragRecognizer);
		addMouseMotionListener(dragRecognizer);

		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				calculatePreferredSize();
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				onMouseClicked(evt);
			}

			public void mousePressed(MouseEvent e) {
				onMousePressed(e);
			}

			public void mouseReleased(MouseEvent evt) {
				onMouseReleased(evt);
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				onMouseMoved(e.getX(),e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				onMouseDragged(e);
			}
		});

		addKeyListener(new KeyAdapter()  {
			public void keyPressed(KeyEvent evt) {
				onKeyPressed(evt);
			}
		});

		propertyChangeListener = new PropertyChangeHandler();
		addPropertyChangeListener(propertyChangeListener);

		insertbarLabel = new JLabel(new ImageIcon(Application.INSERT_BAR_ICON));

		// Horizontal gap 5 and vertical gap 24, which calculatePreferredSize adds to each cell's
		// size.
		flowLayout = new AllPagesViewFlowLayout(insertbarLabel,FlowLayout.LEFT, 5, 24);
		flowLayout.setAlignment(FlowLayout.LEFT);

		setPreferredSize(new Dimension(pageCellWidth, pageCellHeight));
		setLayout(flowLayout);

		setFont(UIManager.getFont("Table.font"));
		setSelectionBackground(UIManager.getColor("List.selectionBackground"));
		setSelectionForeground(UIManager.getColor("List.selectionForeground"));

		// paintComponent fills the whole area itself with a gradient.
		setOpaque(false);
	}

	/**
	 * Set the page cell dimension.  Any change to the page cell dimension will
	 * cause the layout to be recalculated.  For the most efficient way of setting the page cell dimension
	 * this method will not fire any property change notification
	 *
	 * @param cellWidth the page cell width
	 * @param cellHeight the page cell height
	 */
	public void setPageCellDimension(int cellWidth,int cellHeight) {
		// Acts only on a real change, and asks the model to refresh so cells are rebuilt at the
		// new size.
		if (pageCellWidth != cellWidth || pageCellHeight != cellHeight) {
			pageCellWidth  = cellWidth;
			pageCellHeight = cellHeight;
			bookStructureChanged();
		}
	}

	/**
	 * Set the new transfer handler for this thumbnail
	 * This method will also set the new thumbnail drop target
	 */
	public void setTransferHandler(TransferHandler newHandler) {
		super.setTransferHandler(newHandler);
		try {
			// One drop listener per drop target, however often this is called. A
			// TooManyListenersException is ignored, so the handler is still set without the
			// listener.
			if (getDropTarget() != null && getDropTarget() != listenedDropTarget) {
				getDropTarget().addDropTargetListener(new ThumbnailViewDropTargetListener());
				listenedDropTarget = getDropTarget();
			}
		}
		catch (TooManyListenersException tmle) {
			// nothing we can do
		}
	}


	/**
	 * Both delegate to the model, whose list data events drive the handlers above.
	 */
	public void updatePage(Integer pageno) {
		dataModel.updatePage(pageno);
	}
	
	public void bookStructureChanged() {
		dataModel.refresh();
	}
	

	/**
	 * Paints the view, then restores the edit book cursor. 
	 */
	public void paint(Graphics g) {
		// The finally block resets the cursor even if painting throws, ending the wait cursor set
		// by refresh and by a drop.
		try  {
			super.paint(g);
		} finally  {
			resetEditBookCursor();
		}
	}

	private void setEditBookWaitCursor() {
		try {
			// Assumes the EditBookView is the third ancestor. Any failure, including a missing
			// parent, is swallowed and leaves the cursor unchanged.
			Container editbook = getParent().getParent().getParent();
			if(editbook != null && editbook instanceof EditBookView) {
				((EditBookView)editbook).setWaitCursor();
			}
		} catch (Exception e) {
		}
	}

	private void resetEditBookCursor() {
		try {
			Container editbook = getParent().getParent().getParent();
			if(editbook != null && editbook instanceof EditBookView) {
				((EditBookView)editbook).resetCursor();
			}
		} catch (Exception e) {
		}
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		// Does not call super, so the gradient is the whole background.
		Drawing.fillGradientBackground(g2d, 0, 0, getWidth(), getHeight());
	}


	/**
	 * Return the Color used for the background of selected items.
	 */
	public Color getSelectionBackground() {
		return selectionBackground;
	}

	/**
	 * Sets the background color to use for selected items.
	 */
	public void setSelectionBackground(Color selectionBackground) {
		Color oldValue = this.selectionBackground;
		this.selectionBackground = selectionBackground;
		firePropertyChange("selectionBackground", oldValue, selectionBackground);
	}

	/**
	 * Return the Color used for the foreground of selected items.
	 */
	public Color getSelectionForeground() {
		return selectionForeground;
	}

	/**
	 * Sets the foreground color to use for selected items.
	 */
	public void setSelectionForeground(Color selectionForeground) {
		Color oldValue = this.selectionForeground;
		this.selectionForeground = selectionForeground;
		firePropertyChange("selectionForeground",oldValue,selectionForeground);
	}

	/**
	 * Sets the <code>dragEnabled</code> property,
	 * which must be <code>true</code> to enable 
	 * automatic drag handling (the first part of drag and drop)
	 * on this component.  
	 * <p>
	 * The <code>transferHandler</code> property needs to be set
	 * to a non-<code>null</code> value for the drag to do
	 * anything.  The default value of the <code>dragEnabled</code>.
	 * property
	 * is <code>false</code>. 
	 *
	 * @param b the value to set the <code>dragEnabled</code> property to
	 * @exception HeadlessException if
	 *            <code>b</code> is <code>true</code> and
	 *            <code>GraphicsEnvironment.isHeadless()</code>
	 *            returns <code>true</code>
	 * @see java.awt.GraphicsEnvironment#isHeadless
	 *
	 */
	public void setDragEnabled(boolean b) {
		// Turning drag on in a headless environment throws, while turning it off always succeeds.
		if (b && GraphicsEnvironment.isHeadless()) {
			throw new HeadlessException();
		}
		dragEnabled = b;
	}

	/**
	 * Returns true if automatic drag handling is enabled.
	 *
	 * @see #setDragEnabled
	 *
	 * @return the value of the <code>dragEnabled</code> property
	 */
	public boolean getDragEnabled() {
		return dragEnabled;
	}

	public ShellListViewModel getViewModel() {
		return null;
	}

	/**
	 * Every change in the new model reaches onListSelectionChanged.
	 */
	public void setSelectionModel(ListSelectionModel selectionModel) {
		if (selectionModel == null)
			throw new IllegalArgumentException("selectionModel must be non null");

		this.selectionModel = selectionModel;

		this.selectionModel.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				onListSelectionChanged(e);
			}
		});
	}

	public ListSelectionModel getSelectionModel() { return selectionModel; }


	public boolean isSelectedIndex(int index) {
		return getSelectionModel().isSelectedIndex(index);
	}

	public boolean isEditing() {
		return false;
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,int orientation,int direction)  {
		// Fixed 64-pixel steps for both orientations; the unit increment reuses this value.
		return 64;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	/**
	 * Width follows the viewport while height does not, so the grid wraps horizontally and scrolls
	 * vertically, as calculatePreferredSize expects.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,int orientation,int direction) {
		return getScrollableBlockIncrement(visibleRect,orientation,direction);
	}

	private void onMouseClicked(MouseEvent evt) {
		if (!isEnabled()) return;

		// Focus is requested so that arrow keys reach onKeyPressed.
		requestFocusInWindow();

		// Double clicks are left to pageCellSelection, which switches spreads on a press.
		if (evt.getClickCount() > 1) return;

		Component c = getComponentAt(evt.getX(), evt.getY());

		if (evt.getClickCount() == 1 && c != null) {
			int index = cells.indexOf(c);

			//create multiple selection if shift or ctrl key is pressed down
			if (evt.isShiftDown()) //extend selection
				selectionModel.addSelectionInterval(selectionModel.getLeadSelectionIndex(), index);
			else if (evt.isControlDown()) //append to selection
				selectionModel.addSelectionInterval(index, index);
			else
				selectionModel.setSelectionInterval(index, index);
		}
	}
}
