/*
 * Builds a Swing side panel that shows a book's table of contents as a two-level tree, with
 * sections as top rows and template pages under the section whose title matches. Selecting a page
 * row registers it in the project's my-pages map, initially unselected, and publishes a
 * PageSelectedEvent synchronously on the event bus. A single click in the icon strip of a
 * non-cover page flips its unselected flag. A custom renderer draws each row from the
 * "page_item_layout" and "category_item_layout" entries of the TOCProject and caches scaled icons.
 * A top label counts checked non-cover pages; it is refreshed after toggles and on
 * TOCProjectChangedEvent, which the panel receives once it subscribes at the end of construction.
 */
package com.ixvitec.bookdesigner.gui.tocbook;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.tocbook.TOCProject;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.text.View;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.imgscalr.Scalr;

public class TOCPanel extends JPanel {
    private static final Logger logger = Log.getLogger();

    /**
     * Instance field despite its constant-style name; the same background is applied to the count
     * label, the tree and the renderer panel so rows blend into the panel.
     */
    Color FUNKY_BABY_BACKGROUND_COLOR = Color.decode("#b4aa9e");

    private final Project project;
    private final TOCProject tocProject;
    private JTree tree;
    private final CellRenderer cellRenderer;
    private final DefaultTreeModel treeModel;
    private final JScrollPane scroll;
    private final JLabel pageCountIndicatorLabel;


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
    }

    /**
     * Sections are added before pages because each page finds its parent node by section title
     * through sectionNodes. If two sections share a title, the later put replaces the earlier
     * entry, so all matching pages go under the later node and the earlier one stays empty.
     */
    public TOCPanel(Project project, TOCProject tocProject) {
        this.project = project;
        this.tocProject = tocProject;

        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        HashMap<String, DefaultMutableTreeNode> sectionNodes = new HashMap<>();
        for (TOCProject.Section section : tocProject.getSection_list()) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(section);
            sectionNodes.put(section.getTitle(), node);
            root.add(node);

        }

        // A page whose section title matches no section is logged and left out of the tree
        // entirely, so it can never be selected or toggled here.
        for (Map.Entry<Integer, TOCProject.Page> entry : tocProject.getTemplates().entrySet()) {
            TOCProject.Page page = entry.getValue();
            String sectionName = page.getSection();
            DefaultMutableTreeNode node = sectionNodes.get(sectionName);
            if (node != null) {
                DefaultMutableTreeNode pageNode = new DefaultMutableTreeNode(page);
                node.add(pageNode);
            } else {
                logger.error(String.format("Page with section that does not exist. Page id:%s, title:'%s', page section:'%s'", page.getId(), page.getTitle(), page.getSection()));
            }
        }

        treeModel = new DefaultTreeModel(root);
        tree = new JTree(treeModel);

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // With the root hidden, sections appear as the top-level rows.
        tree.setRootVisible(false);

        // The cast requires the look and feel's tree UI to extend BasicTreeUI. Zero indents keep
        // page rows flush with section rows, so all horizontal offsets come from the layout
        // margins the renderer applies.
        BasicTreeUI ui = (BasicTreeUI) tree.getUI();
        ui.setLeftChildIndent(0);
        ui.setRightChildIndent(0);
        tree.setRowHeight(0); // 0: each row's height is taken from the renderer's preferred size

        // Only page nodes react; section selections are ignored. The page id is parsed as an int,
        // so a non-numeric id throws NumberFormatException here.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
                TreePath treePath = treeSelectionEvent.getNewLeadSelectionPath();
                Object lastPathComponent = treePath.getLastPathComponent();
                if (lastPathComponent != null && lastPathComponent instanceof DefaultMutableTreeNode) {

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) lastPathComponent;
                    if (node.getUserObject() instanceof TOCProject.Page) {
                        // only notify about selected page node
                        TOCProject.Page page = (TOCProject.Page) node.getUserObject();
                        int pageNumber = Integer.parseInt(page.getId());

                        //Mypages: selected page initialization
                        if (tocProject.getMy_pages().get(pageNumber) == null) {
                            // The first selection adds the page as unselected, so viewing a page
                            // does not add it to the count. Later selections keep whatever flag
                            // the page already has.
                            tocProject.getMy_pages().put(pageNumber, page);
                            page.setUnselected(true);
                        }

                        // Synchronous publishing means every subscriber has handled the event
                        // before valueChanged returns.
                        EventBusService.instance().publishSynchronously(new PageSelectedEvent(TOCPanel.this, pageNumber));
                    }
                }
            }
        });

        tree.addMouseListener(new MouseAdapter() {
                                  public void mouseClicked(MouseEvent e) {
                                      // Returning on click counts above one keeps a double click
                                      // from toggling twice, but the first click of a double click
                                      // has a count of one and still acts.
                                      if (e.getClickCount() > 1) {
                                          return;
                                      }

                                      int row = tree.getRowForLocation(e.getX(), e.getY());
                                      TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                                      // A null path means the click landed below or beside all
                                      // rows.
                                      if (path == null) {
                                          return;
                                      }
                                      Object lastPathComponent = path.getLastPathComponent();

                                      DefaultMutableTreeNode node;
                                      if (lastPathComponent != null && lastPathComponent instanceof DefaultMutableTreeNode) {
                                          node = (DefaultMutableTreeNode) lastPathComponent;
                                          if (node.getUserObject() instanceof TOCProject.Page) {
                                              TOCProject.Page page = (TOCProject.Page) node.getUserObject();
                                              Rectangle rowBounds = tree.getRowBounds(row);
                                              // adjust event coordinates by current tree row bounds
                                              Point rowLocalPoint = e.getPoint();
                                              // Row-local coordinates let the click x be compared
                                              // directly with the icon width, whatever the row's
                                              // position in the scrolled tree.
                                              rowLocalPoint.translate(-rowBounds.x, -rowBounds.y);

                                              TOCProject.SectionUILayout itemLayout = tocProject.getSections().get("page_item_layout");
                                              TOCProject.IconLayout iconLayout = itemLayout.getIcon();
                                              // compute check icon bounds within the current row
                                              int checkIconWidth = iconLayout.getWidth();
                                              // The hit region is the first iconWidth pixels from
                                              // the row's left edge, measured without the icon's
                                              // left offset or the item margin. For example, with
                                              // an icon width of 24, a click at row-local x 20
                                              // toggles the page and a click at x 30 does nothing.
                                              if (rowLocalPoint.getX() < checkIconWidth && !page.isIs_cover_front() && !page.isIs_cover_back()) {
                                                  // mouse click happened in check box region
                                                  // dont check/uncheck cover front/back page

                                                  int pageNumber = Integer.parseInt(page.getId());

	                                              // toggle the selection state of a page already in my pages
	                                              TOCProject.Page pageInMyPages = tocProject.getMy_pages().get(pageNumber);
	                                              // A page missing from my pages counts as unselected,
	                                              // but only existing entries are flipped; an absent
	                                              // page is left as it is.
	                                              boolean unselected = (pageInMyPages == null) || pageInMyPages.getUnselected();

	                                              if (pageInMyPages != null) {
		                                              pageInMyPages.setUnselected(!unselected);
	                                              }

                                                  // nodeChanged makes the tree re-render this row, so
                                                  // its icon switches between check_icon and
                                                  // check_icon_disabled.
                                                  treeModel.nodeChanged(node);
	
	                                              updatePageCountIndicatorLabel();
                                              }
                                              // Page rows return here and never reach the
                                              // expand/collapse toggle below.
                                              return;
                                          }
                                      }

                                      // Clicks on section rows expand or collapse them on a single
                                      // click instead of needing the tree's default double click.
                                      if (tree.isCollapsed(row)) {
                                          tree.expandRow(row);
                                      } else {
                                          tree.collapseRow(row);
                                      }
                                      tree.invalidate();
                                  }
                              }
        );

        cellRenderer = new CellRenderer();
        tree.setCellRenderer(cellRenderer);
        setLayout(new BorderLayout());

        pageCountIndicatorLabel = new JLabel();
        pageCountIndicatorLabel.setBackground(FUNKY_BABY_BACKGROUND_COLOR);
        pageCountIndicatorLabel.setForeground(Color.WHITE);
        pageCountIndicatorLabel.setOpaque(true);
        pageCountIndicatorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        pageCountIndicatorLabel.setBorder(new EmptyBorder(0, 0, 2, 0));
        add(pageCountIndicatorLabel, BorderLayout.NORTH);

        scroll = new JScrollPane(tree);
        // The vertical scrollbar is always shown and the horizontal one never, because renderer
        // rows have a fixed width of 350.
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(8);

        scroll.setBorder(new EmptyBorder(0, 0, 0, 0));

        add(scroll, BorderLayout.CENTER);

        tree.setBorder(new EmptyBorder(0, 0, 10, 0));
        tree.setBackground(FUNKY_BABY_BACKGROUND_COLOR);

        // The initial text reflects whatever my-pages entries the project already holds.
        updatePageCountIndicatorLabel();

	    // Subscribing last means change events can only arrive after every field above has been
	    // assigned.
	    EventBusService.instance().subscribe(this);
    }

	/**
	 * Counts my-pages entries that are not unselected and are not front or back covers, then picks
	 * one of three bundle messages. For example, with three checked entries where one is the front
	 * cover, plus one unselected entry, the count is 2 and the "more_than_1" pattern is formatted
	 * with 2. The bundle is looked up on every call.
	 */
	private void updatePageCountIndicatorLabel() {
		int count = 0;
		for (TOCProject.Page myPage : tocProject.getMy_pages().values()) {
			if (!myPage.getUnselected() && !myPage.isIs_cover_front() && !myPage.isIs_cover_back()) {
				count++;
			}
		}
		final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

		String msg = "";
		if (count == 0) {
			msg = BUNDLE.getString("toc_panel_page_count_label_empty");
		} else if (count == 1) {
			msg = BUNDLE.getString("toc_panel_page_count_label_1");
		} else if (count > 1) {
			msg = String.format(BUNDLE.getString("toc_panel_page_count_label_more_than_1"), count);
		}
		pageCountIndicatorLabel.setText(msg);
	}

	/**
	 * Walks the tree depth-first and marks only the first page node whose parsed id equals the
	 * event's page number as changed, then stops. The count label is refreshed even when no node
	 * matched.
	 */
	@EventHandler
	public void handleTocProjectChangedEvent (TOCProject.TOCProjectChangedEvent e) {

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		Enumeration enumeration = root.depthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
			Object userObject = node.getUserObject();

			if (!(userObject instanceof TOCProject.Page)) {
				continue;
			}

			Integer pageNumber = Integer.parseInt(((TOCProject.Page) userObject).getId());
			if (pageNumber == e.getPageNumber()) {
				treeModel.nodeChanged(node);
				break;
			}
		}

		updatePageCountIndicatorLabel();
	}

    /**
     * ImagePanel is a JPanel which can have a background image.
     */
    private static class ImagePanel extends JPanel {
        /**
         * When image is null, nothing is drawn, which the back-cover case uses to leave a blank
         * slot of icon size.
         */
        public BufferedImage image;

        private ImagePanel () {
            setOpaque(false);
        }

        @Override
        protected void paintComponent (Graphics g) {
            super.paintComponent(g);
            // Drawing on a copy keeps the full-quality rendering hints from leaking into the
            // Graphics object shared with the rest of the paint; the copy is disposed afterwards.
            Graphics2D scratchG = (Graphics2D) g.create();
            Drawing.setFullQualityRenderingHints(scratchG);
            // Scales the image to the panel's current size. Cached images are already resized to
            // the icon dimensions, so normally this draws them 1:1.
            scratchG.drawImage(image, 0, 0, getWidth(), getHeight(), null);
            scratchG.dispose();
        }

        public void setImage (BufferedImage image) {
            this.image = image;
        }
    }

    /**
     * One panel is reused as a rubber stamp for every row. Each call removes the previous children
     * and rebuilds them, and the null layout means the inner container is placed only by the
     * explicit setBounds calls.
     */
    private class CellRenderer extends JPanel implements TreeCellRenderer {

    	/**
    	 * Fixed row width used for the preferred size and the container bounds; SOME_PADDING is
    	 * subtracted from the title's wrap width together with the icon width.
    	 */
    	private final static int CONTAINER_WIDTH = 350;
    	private final static int SOME_PADDING = 30;

        /**
         * Keyed by resource name for check icons and by the section's icon string for section
         * icons. It lives as long as the renderer and is never cleared.
         */
        HashMap<String, BufferedImage> imagesCache = new HashMap<>();

        private CellRenderer () {
            setLayout(null);
            setBackground(FUNKY_BABY_BACKGROUND_COLOR);
        }

        public Component getTreeCellRendererComponent (JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            // Configure the component with the specified value
            removeAll();

            JPanel container = new JPanel();
            // The row is laid out left to right as: a strut of the icon's left offset, the icon, a
            // strut filling up to the title's left offset, then the title. For example, with icon
            // left 10, icon width 24 and title left 50, the second strut is 16 and the title
            // starts at x 50 inside the container.
            container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));

            final JLabel label = new JLabel();
            label.setVerticalAlignment(SwingConstants.TOP);

            final ImagePanel imageLabel = new ImagePanel();

            add(container);

            imageLabel.setVisible (false);
            // Leaf rows use the page layout. A section with no pages is also a leaf, but since its
            // user object is not a Page, page stays null and no text, bounds or size are set for
            // it here.
            if (leaf) {
                label.setText("");
                imageLabel.setVisible (false);

                TOCProject.SectionUILayout itemLayout = tocProject.getSections().get("page_item_layout");
                TOCProject.TitleLayout titleLayout = itemLayout.getTitle();
                TOCProject.IconLayout iconLayout = itemLayout.getIcon();

                container.add(Box.createHorizontalStrut(iconLayout.getLeft()));
                container.add(imageLabel);
                container.add(Box.createHorizontalStrut(titleLayout.getLeft() - iconLayout.getWidth() - iconLayout.getLeft()));
                container.add(label);


                // use right object in order to display...
                TOCProject.Page page = null;

                if (value != null) {
                    if (value instanceof DefaultMutableTreeNode) {
                        Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
                        if(userObject instanceof TOCProject.Page)  {
                            page = (TOCProject.Page) ((DefaultMutableTreeNode)value).getUserObject();
                        }
                    }
                } else if (value instanceof TOCProject.Page) {
                    page = (TOCProject.Page) value;
                }

                if (page != null) {
	                // For example, left and right margins of 10 give a container width of 330.
	                int containerWidth = CONTAINER_WIDTH - itemLayout.getLeft_margin() - itemLayout.getRight_margin();
	                int containerHeight = itemLayout.getHeight();

	                // Because the tree's row height is 0, this preferred height sets the row
	                // height. For example, a height of 60 with top and bottom margins of 5 gives a
	                // 70-pixel row.
	                setPreferredSize(new Dimension(CONTAINER_WIDTH, itemLayout.getHeight() + itemLayout.getTop_margin() + itemLayout.getBottom_margin()));
	                // Page containers sit one pixel below the top margin, while section containers
	                // use the margin as is.
	                container.setBounds(itemLayout.getLeft_margin(), itemLayout.getTop_margin() + 1, containerWidth, containerHeight);
	                container.setBackground(decodeTitaniumColor(itemLayout.getBackground_color()));

	                final Dimension imageLabelDim = new Dimension (iconLayout.getWidth(),iconLayout.getHeight());

	                // The front cover always shows the checked icon and cannot be toggled; it is
	                // also excluded from the count.
	                if (page.isIs_cover_front()) {
                        imageLabel.setVisible (true);
                        imageLabel.setPreferredSize(imageLabelDim);
                        imageLabel.setMinimumSize  (imageLabelDim);
                        imageLabel.setMaximumSize (imageLabelDim);

			            String iconResourceName = "check_icon";
			            BufferedImage image = imagesCache.get(iconResourceName);
			            if (image == null) {
				            image = Application.getBufferedImageResource(iconResourceName, "png");
				            image = Scalr.resize (image, Scalr.Method.QUALITY, imageLabelDim.width, imageLabelDim.height);
				            imagesCache.put(iconResourceName, image);
			            }
			            imageLabel.setImage(image);
                    }
                    else if (page.isIs_cover_back()) {
                        // The back cover keeps an icon-sized slot with no image so its title lines
                        // up with the other pages.
                        imageLabel.setVisible (true);
                        //EMPTY SPACE
                        imageLabel.setImage(null);
                        imageLabel.setPreferredSize(imageLabelDim);
                        imageLabel.setMinimumSize  (imageLabelDim);
                        imageLabel.setMaximumSize (imageLabelDim);
                    }
                    else {
                        // Other pages show check_icon only when they are in my pages and not
                        // unselected; pages absent from my pages render as unchecked.
                        imageLabel.setVisible (true);
                        imageLabel.setPreferredSize(imageLabelDim);
                        imageLabel.setMinimumSize  (imageLabelDim);
                        imageLabel.setMaximumSize (imageLabelDim);

			            int pageNumber = Integer.parseInt(page.getId());

	                    TOCProject.Page pageInMyPages = tocProject.getMy_pages().get(pageNumber);
	                    boolean unselected = (pageInMyPages == null) || pageInMyPages.getUnselected();

	                    String iconResourceName = unselected? "check_icon_disabled" : "check_icon";
			            BufferedImage image = imagesCache.get(iconResourceName);
			            if (image == null) {
				            image = Application.getBufferedImageResource(iconResourceName, "png");
				            image = Scalr.resize (image, Scalr.Method.QUALITY, imageLabelDim.width, imageLabelDim.height);
				            imagesCache.put(iconResourceName, image);
			            }
			            imageLabel.setImage(image);
                    }

                    // The HTML wrapper makes the JLabel render through its HTML view, which wraps
                    // long titles and is what setLabelWrappingPreferredSize measures.
                    label.setText("<html>" + page.getTitle() + "</html>");
	                label.setFont(FontBook.getFont(FontBook.DOSIS, titleLayout.getFont_size()));
	                label.setForeground(decodeTitaniumColor(titleLayout.getColor()));

                    // For example, with an icon width of 24, the title wraps at 350 - 24 - 30 =
                    // 296 pixels.
                    setLabelWrappingPreferredSize(label, CONTAINER_WIDTH - imageLabelDim.width - SOME_PADDING);
                }

            }
            else {
                // Non-leaf rows are sections that have pages, drawn with the category layout.
                label.setText("<html></html>");
                imageLabel.setVisible (false);

                TOCProject.SectionUILayout itemLayout = tocProject.getSections().get("category_item_layout");
                TOCProject.TitleLayout titleLayout = itemLayout.getTitle();
                TOCProject.IconLayout iconLayout = itemLayout.getIcon();

                container.add(Box.createHorizontalStrut(iconLayout.getLeft()));
                container.add(imageLabel);
                container.add(Box.createHorizontalStrut(titleLayout.getLeft() - iconLayout.getWidth() - iconLayout.getLeft()));
                container.add(label);

                setPreferredSize(new Dimension(CONTAINER_WIDTH, itemLayout.getHeight() + itemLayout.getTop_margin() + itemLayout.getBottom_margin()));

                TOCProject.Section section = null;
                if (value != null && value instanceof DefaultMutableTreeNode) {
                    // The cast requires every non-leaf node's user object to be a Section.
                    section = (TOCProject.Section) ((DefaultMutableTreeNode)value).getUserObject();
                } else if (value != null && value instanceof TOCProject.Section) {
                    section = (TOCProject.Section) value;
                }

                if (section != null) {
	                int containerWidth = CONTAINER_WIDTH - itemLayout.getLeft_margin() - itemLayout.getRight_margin();
	                int containerHeight = itemLayout.getHeight();

	                container.setBounds(itemLayout.getLeft_margin(), itemLayout.getTop_margin(), containerWidth, containerHeight);
	                container.setBackground(decodeTitaniumColor(itemLayout.getBackground_color()));

                    imageLabel.setVisible(true);
                    Dimension imageLabelDim = new Dimension (iconLayout.getWidth(), iconLayout.getHeight());
                    imageLabel.setPreferredSize(imageLabelDim);
                    imageLabel.setMinimumSize(imageLabelDim);
                    imageLabel.setMaximumSize(imageLabelDim);

                    label.setText("<html>" + section.getTitle() + "</html>");
                    label.setFont(FontBook.getFont(FontBook.DOSIS, titleLayout.getFont_size()));
                    label.setForeground (decodeTitaniumColor(titleLayout.getColor()));

                    setLabelWrappingPreferredSize (label, CONTAINER_WIDTH - imageLabelDim.width - SOME_PADDING);
                    // The icon file is looked up in the project's TOC resource directory by its
                    // bare file name, because getName drops any directories. The scaled image is
                    // cached under the full icon string. On an IOException the failure is logged
                    // and the icon slot stays empty.
                    try {
                        BufferedImage image = imagesCache.get(section.getIcon());
                        if (image == null) {
                            File dir = new File(Utilities.getProjectTocResources(project.getName()));
                            image = ImageIO.read(new File(dir, FilenameUtils.getName(section.getIcon())));
                            image = Scalr.resize(image, Scalr.Method.QUALITY, imageLabelDim.width, imageLabelDim.height);
                            imagesCache.put(section.getIcon(), image);
                        }
                        imageLabel.setImage(image);
                    }
                    catch (IOException e) {
                        logger.error("Cannot load section icon: "+section.getIcon());
                    }
                }
            }
            // The JTree paints this same panel for each row, so every property must be set again
            // on each call, as above.
            return this;
        }
    }

    /**
     * Measures wrapped HTML text by copying the font and text onto a shared hidden label. The
     * label's HTML view is then given the target width and a zero height, so it reports the height
     * needed after wrapping. The text must start with "<html>", or the "html" client property is
     * null. Setting preferred, minimum and maximum to the same size stops BoxLayout from
     * stretching or shrinking the label. Because the resizer is one static label, calls must not
     * overlap.
     */
    public static void setLabelWrappingPreferredSize (JLabel label, int prefWidth) {
        resizer.setFont(label.getFont());
        resizer.setText(label.getText());

        View view = (View) resizer.getClientProperty ("html");
        view.setSize(prefWidth,0.0f);

        float w = view.getPreferredSpan(View.X_AXIS);
        float h = view.getPreferredSpan(View.Y_AXIS);

        // Spans are rounded up so the last wrapped line is not clipped.
        Dimension dim = new Dimension((int) Math.ceil(w),	(int) Math.ceil(h));
        label.setPreferredSize(dim);
        label.setMinimumSize(dim);
        label.setMaximumSize(dim);
    }

    private static final JLabel resizer = new JLabel();

	/**
	 * Tries Color.decode first, which accepts forms such as "#RRGGBB". If that fails, it accepts
	 * "white" or "black" in any letter case; any other value is logged and falls back to black, so
	 * "White" gives white and "red" gives black.
	 */
	private static Color decodeTitaniumColor (String colorString) {
		try {
			return Color.decode(colorString);
		} catch (NumberFormatException e) {
			if ("white".equalsIgnoreCase(colorString)) {
				return Color.WHITE;
			} else if ("black".equalsIgnoreCase(colorString)) {
				return Color.BLACK;
			}
			logger.error(String.format("Unsupported Titanium color name '%s'. Defaulting to black. ", colorString));
			return Color.BLACK;
		}
	}

    /**
     * Published when a page row is selected. It carries the panel as source and the page's id
     * parsed as an int.
     */
    public static class PageSelectedEvent extends EventObject {
        private int pageNumber;

        public PageSelectedEvent(Object o, int pageNumber) {
            super(o);
            this.pageNumber = pageNumber;
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }
}
