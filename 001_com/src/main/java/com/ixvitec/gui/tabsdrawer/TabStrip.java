package com.ixvitec.gui.tabsdrawer;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.plugins.DrawerPanelContent;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * This class is in charge of implementing the tabs that are always present for displaying
 * context-specific controls.  For example, after selecting a photo, the tab would display
 * tools applicable to editing photos.
 *
 */
public class TabStrip extends JComponent implements DragGestureListener, DropTargetListener {
   private static final Logger logger = Log.getLogger();

   private String borderLayoutLocation;  	// only East is supported
   private TabDrawerPanel tabDrawerPanel;
   /**
    * Package-visible so TabDrawerPanel can walk the tabs directly.
    */
   List<Tab> tabList = new ArrayList<Tab>();
   private Image headerImage;

   public List<Tab> getTabList() {return tabList;}

   public TabStrip(TabDrawerPanel tabDrawerPanel, String borderLayoutLocation) {
      // Layout and size code below assume tabs stacked down an east-side strip.
      assert borderLayoutLocation == BorderLayout.EAST;

      this.tabDrawerPanel = tabDrawerPanel;
      this.borderLayoutLocation = borderLayoutLocation;

      setOpaque(false);

      addMouseMotionListener(new MouseMotionAdapter() {
         @Override
         public void mouseMoved(MouseEvent mouseEvent) {
            // Every tab receives every event. Enter and exit are also passed as mouseMoved below.
            for (Tab tab : tabList) {
               tab.mouseMoved(mouseEvent);
            }
          }
      });
      addMouseListener(new MouseAdapter() {
          // hovering over the tab makes the tab highlight
          @Override
          public void mouseEntered(MouseEvent mouseEvent) {
             for (Tab tab : tabList) {
                tab.mouseMoved(mouseEvent);
             }
          }

          // unhilight the tab when the mouse is moved away from the tab
          @Override
          public void mouseExited(MouseEvent mouseEvent) {
             for (Tab tab : tabList) {
                tab.mouseMoved(mouseEvent);
             }
          }

          // when the mouse is subsequently clicked, detect if it was over the tab
          @Override
          public void mouseClicked(MouseEvent mouseEvent) {
             for (Tab tab : tabList) {
                tab.mouseClicked(mouseEvent);
             }
          }
      });

      headerImage = Application.getImageResource("tiroir_deco_entete", "png");

      // create a default drag gesture recognizer which essentially creates a "drag gesture"-style
      // drag and drop thing when the user presses the left mouse button and drags the pointer around.
      DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this,
              DnDConstants.ACTION_COPY_OR_MOVE,
              this);

      // this basically allows me to drop stuff on the tab
      DropTarget dropTarget = new DropTarget(this, this);
      setDropTarget(dropTarget);
   }


   /**
    * Add a tab to the panel on the right.
    * @param name      Internal Name used for layout
    * @param contentPanel JPanel with all corresponding button and actions
    * @return the new Tab that was created for the tabbed panel
    */
   public Tab addTab(String name, DrawerPanelContent contentPanel) {
      // The builder is cast to DrawerPanelContentBuilder to read the tab text. A builder of any
      // other type fails here.
      String text = ((DrawerPanelContent.DrawerPanelContentBuilder) contentPanel.getBuiltBy()).getTabText();

      // compute the y-position of the tab based on how many tabs are added...
      int offsetX = 0;
      for (Tab tab : tabList) {
         // Tabs are stacked, so each starts after the summed widths of earlier ones: widths 80 and
         // 100 place the third at 180.
         offsetX += tab.getWidth();
      }

      Tab tab = new Tab(this, name, text, offsetX, contentPanel);
      tab.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent changeEvent) {repaint();}
      });
      tab.addTabEventListener(new Tab.TabEventListener() {
         public void clicked(Tab.TabEvent evt) {
            // toggle the drawer open/closed...
            if (tabDrawerPanel.isOpen()) {
               tabDrawerPanel.closeDrawer(true);
            }
            else {
               tabDrawerPanel.openDrawer(evt, true);
            }
         }
      });
      tabList.add(tab);

      return tab;
   }


   /**
    * Compute first tab offset so that all tabs are well positioned
    */
   protected int firstTabOffset() {
      int width = 0;

      for (Tab tab : tabList) {
          width += tab.getWidth();
      }

      // Centers the header image plus the tab block in the drawer height. Header 40, height 400,
      // tabs 270 give (40 + 400 - 270) / 2 = 85.
      return (int)((headerImage.getHeight(null)+tabDrawerPanel.getPreferredSize().getHeight()-width)/2.);
   }


   /**
    * Hides all tabs but the active one, which is shown and marked selected.
    */
   public void openingDrawer(Tab activeTab) {

      // Highlights are cleared on every tab so none stays lit while the drawer is open.
      for (Tab t : tabList) {
         t.setVisible(false);
         t.setHighlighted(false);
      }
      activeTab.setVisible(true);
      activeTab.setSelected(true);
   }

   public void drawerClosed() {
      for (Tab tab : tabList) {
         tab.setVisible(true);
         tab.setSelected(false);
      }
   }


   // When I override this getPreferredSize, I get the tabs to stack like this:
   //    +---------------+
   //    |     tab       |
   //    +---------------+
   //    |     tab       |
   //    +---------------+
   //
   // As tabs are added, the width gets larger; the height is that of the selected tab, or the tallest tab.
   @Override
   public Dimension getPreferredSize() {
      int width = 0;
      int height = 0;

      int maxHeight = 0;

      for (Tab tab : tabList) {
         width += tab.getWidth();
         maxHeight = Math.max(maxHeight, tab.getHeight());

         // if the tab was selected, that's the one we want to match drawer length
         if (tab.isSelected()) {
            height = tab.getHeight();
         }
      }
      if (height == 0) {
         height = maxHeight;
      }

      assert borderLayoutLocation == BorderLayout.EAST;
      // Tabs run down the strip, so the summed tab widths give the strip's height and a tab's
      // height gives its width. Widths 80, 100 and 90 with height 30 give 31 x 271.
      return new Dimension(height+1, width+1);
   }


   @Override
   protected void paintComponent(Graphics g) {

      super.paintComponent(g);

      Graphics2D g2d = (Graphics2D)g;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      if (!tabDrawerPanel.isOpen()){
         // Draw the title image inside the tabs list...
         g2d.drawImage(headerImage, 0, firstTabOffset()-headerImage.getHeight(null) , null);
      }

      // Draw the components on the drawer.
      for (Tab tab : tabList) {
         tab.draw(g2d);
      }

      // Draw separator rectangle between opened drawer and tab bar
      g2d.setColor(new Color(210, 210, 210));
      if (tabDrawerPanel.isOpen()){
          // Line on the strip's left edge, where the open content pane meets it, in the border's
          // grey.
          g2d.drawLine(0, 0, 0, getHeight());
      }
   }

   /*
    * Drag and drop listener methods
    */
	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
   }

	@Override
	public void dragEnter(DropTargetDragEvent e) {

		// get the type of object being transferred and see if we can handle it.
		if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			// accept the drag as a copy or move action
			e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			// Only file lists get cursor and highlight feedback; other drags are left as they are.
			TabStrip.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			highlightAll(true);
			repaint();
		}
   }

	public void dragOver(DropTargetDragEvent dtde) {
   }

	@Override
	public void dropActionChanged(DropTargetDragEvent e) {
   }

	@Override
	public void dragExit(DropTargetEvent dte) {
		TabStrip.this.setCursor(Application.DEFAULT_CURSOR);
		highlightAll(false);
		repaint();
   }

	/**
	 * Adds the files dropped on the tab strip as dynamic cliparts.
	 *
	 * @param e {@link DropTargetDropEvent}
	 */
	public void drop(DropTargetDropEvent e) {
		// Cleared before the design-mode check, so the highlight goes off even when the drop is
		// ignored.
		highlightAll(false);
		TabStrip.this.setCursor(Application.DEFAULT_CURSOR);

		if (Application.DESIGN_MODE)
			;//continue
		else
			return;

		if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			// get the transferable object from the drop event and try to get the list of files out
			Transferable t = e.getTransferable();
			boolean completed = false;

			try
			{
				List files = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
				for(File file : (List<File>)files) {
					CommandFactory.execute(EnumCommand.ADD_PNG_TO_DYNAMIC_CLIPARTS, new Object[] {file, Boolean.TRUE});
				}
				// also open the cliparts drawer
				EventBusService.instance().publishLaterToSwing(new Event(
						Event.EventTypes.openDecoratorDrawer,
							"ClipartsDrawerPanelContent"));
				completed = true;

			}
			catch (UnsupportedFlavorException ex)
			{
				logger.error("", ex);
			}
			catch (IOException ex)
			{
				logger.error("", ex);
			}

			// let the OS know whether we have completed the transfer
			e.dropComplete(completed);
		} else {
			e.rejectDrop();
		}
   }


	private void highlightAll(boolean value){
		for (Tab tab : tabList) {
			tab.setHighlighted(value);
		}
		repaint();
	}
}
