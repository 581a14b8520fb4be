/*
 * Runs an in-place free-form editor for one page's layout. The constructor copies the page's
 * layout under a reserved temporary id, registers that copy with the book, and places an editing
 * panel and a toolbar over the page pane on this glass pane. Each controller edit, and each add or
 * mirror action, goes through onModelChanged, which rebuilds a preview page from the temporary
 * layout and refreshes the panel. Applying compares the temporary layout with the original. If
 * nothing differs and cancel is allowed, it cancels; otherwise it either adds the edit as a new
 * user layout or overwrites the original layout for every page using it. close leaves free-style
 * mode and removes the temporary layout, and both cancel and a completed apply end there.
 */
package com.ixvitec.bookdesigner.freestyleeditor;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CustomCoverPage;
import com.ixvitec.bookdesigner.book.JacketPage;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.freestyleeditor.resources.Resources;
import com.ixvitec.bookdesigner.gui.GlassPane;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.TwoPageView;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FreeStyleGlassPane extends GlassPane
{
	private Book book;
	private Page originalPage;
	private PagePane pagePane;
	/**
	 * Rectangle of the page pane in root-pane coordinates. paintComponent cuts it out of the
	 * dimming, and AddButtons places the toolbar and checkbox relative to it.
	 */
	private Area freeStylePanelArea;
	private FreeStyleController freeStyleController;
	private PageLayout temporaryPageLayout;
	private PageLayout originalPageLayout;
	private FreeStylePanel freeStylePanel;
	/**
	 * Re-entrancy guard: paintComponent returns at once while it is already painting.
	 */
	private boolean painting = false;
	/**
	 * When true the mirrored flag of the layout can be edited through the checkbox. When false the
	 * copy is always edited unmirrored.
	 */
	private boolean allowIsMirrorEditing;
	private boolean shouldSwitchMirrorAttribute;
	private JButton snappingButton;
	private boolean allowCancel;
	
	public FreeStyleGlassPane(MainWindow mainWindow, Book book, Page page, PagePane pagePane, boolean allowIsMirrorEditing, boolean allowCancel)
	{
		super(mainWindow);

		this.book = book;
		this.originalPage = page;
		this.pagePane = pagePane;
		this.allowIsMirrorEditing = allowIsMirrorEditing;
		this.allowCancel = allowCancel;
		
		pagePane.hidePageToolBar();
		
		// The screen position is converted into root-pane coordinates so the panel and the
		// undimmed hole line up with the page pane underneath.
		Point location = pagePane.getLocationOnScreen();
		SwingUtilities.convertPointFromScreen(location, pagePane.getRootPane());
		
		freeStylePanelArea = new Area(new Rectangle2D.Double(location.getX(), location.getY(), pagePane.getWidth(), pagePane.getHeight()));

		Integer originalPageLayoutID = page.getPageLayoutId();
		originalPageLayout = book.getPageLayout(originalPageLayoutID);
		
		// True when the original layout is mirrored for this page and mirror editing is off. In
		// that case onApply flips each temporary holder across the layout width before comparing
		// it with the original holder.
		shouldSwitchMirrorAttribute = page.isMirrorLayout(originalPageLayoutID) && !allowIsMirrorEditing;
		
		// 2147483646 is the id of the temporary layout being edited
		temporaryPageLayout = PageLayout.createScaledCopyWithNewID(originalPageLayout, 2147483646, shouldSwitchMirrorAttribute, false);
		// With mirror editing off, the mirrored flag of the copy is cleared so it is edited as a
		// plain layout.
		if (!allowIsMirrorEditing)
			temporaryPageLayout.setMirrored(false);
		
		// Registers the copy under the reserved id so preview pages built from it can be resolved
		// by the book. removeTemporaryPageLayoutFromBook removes it with the same id.
		CommandFactory.execute(EnumCommand.REPLACE_PAGE_LAYOUT, 2147483646, temporaryPageLayout);
		
		freeStylePanel = new FreeStylePanel();
		add(freeStylePanel);
		freeStylePanel.setLocation(location);
		freeStylePanel.setSize(pagePane.getSize());
		
		int widthInPoints = originalPage.getWidth();
		int heightInPoints = originalPage.getHeight();
		
		// The scale is pane pixels per page point. For example, a 600-pixel-wide pane over a
		// 400-point-wide page gives 1.5.
		freeStyleController = new FreeStyleController(pagePane, freeStylePanel, originalPage, temporaryPageLayout,
				(double) pagePane.getWidth() / (double) widthInPoints, allowIsMirrorEditing);
		// Routes every change reported by the controller to onModelChanged, so the preview and the
		// panel stay in step with the temporary layout.
		freeStyleController.addModelChangedListener(new FreeStyleController.ModelChangedEventListener() {
			@Override
			public void changed() {
				onModelChanged();
	        }});

		freeStylePanel.edit(freeStyleController, widthInPoints, heightInPoints);
		
		AddButtons();
		
		// First render of the preview from the temporary layout, before any edit has been made.
		onModelChanged();
		
		// A press that reaches the glass pane itself, on the dimmed area outside the panel and
		// toolbar, applies the edit.
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				onClicked();
			}
		});		
	}

	private void onModelChanged()
	{
		refreshPagePane();
		freeStylePanel.refresh();
	}
	
	private void AddButtons()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(null);
		panel.setOpaque(false);
		
		panel.setBackground( new Color(0, 0, 0, 0) );
		
		JPanel toolbar = new JPanel(new FlowLayout());
		toolbar.setOpaque(false);
		
		JButton button;

		// Only a language of "fr" selects the French images; any other language, including null,
		// uses the "_en" images.
		boolean fr = Application.getLanguage() != null && Application.getLanguage().equals("fr");
		String languageSuffix = fr ? "_fr" : "_en";
		
		button = UI.createFlatButton(
				new ImageIcon(Application.getImageResource("24_fs_apply" + languageSuffix, "png")),
				new ImageIcon(Application.getImageResource("24_fs_apply_roll" + languageSuffix, "png")),
				new ImageIcon(Application.getImageResource("24_fs_apply_click" + languageSuffix, "png")),
				Resource.BUNDLE.getString("FREESTYLE_TOOLBAR_APPLY_TOOLTIP"),
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						FreeStyleGlassPane.this.onApply();
					}
				});
		toolbar.add(button);
		
		button = UI.createFlatButton(
				new ImageIcon(Application.getImageResource("24_fs_cancel" + languageSuffix, "png")),
				new ImageIcon(Application.getImageResource("24_fs_cancel_roll" + languageSuffix, "png")),
				new ImageIcon(Application.getImageResource("24_fs_cancel_click" + languageSuffix, "png")),
				Resource.BUNDLE.getString("FREESTYLE_TOOLBAR_CANCEL_TOOLTIP"),
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						FreeStyleGlassPane.this.onCancel();
					}
				});
    	// With cancel disabled, onApply also never treats an unchanged layout as a cancel, so the
    	// layout is always saved.
    	button.setEnabled(allowCancel);
		toolbar.add(button);
		
		JComponent spacer = new JPanel();
		spacer.setOpaque(false);
		spacer.setPreferredSize(new Dimension(12, 5));
		toolbar.add(spacer);

		button = UI.createFlatButton(
				new ImageIcon(Application.getImageResource("24_fs_add_photo" + languageSuffix, "png")),
				new ImageIcon(Application.getImageResource("24_fs_add_photo_roll" + languageSuffix, "png")),
				new ImageIcon(Application.getImageResource("24_fs_add_photo_click" + languageSuffix, "png")),
				Resource.BUNDLE.getString("FREESTYLE_TOOLBAR_ADD_PHOTO_TOOLTIP"),
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						FreeStyleGlassPane.this.onAddPhoto();
					}
				});
		toolbar.add(button);
		
		button = UI.createFlatButton(
				new ImageIcon(Application.getImageResource("24_fs_add_text" + languageSuffix, "png")),
				new ImageIcon(Application.getImageResource("24_fs_add_text_roll" + languageSuffix, "png")),
				new ImageIcon(Application.getImageResource("24_fs_add_text_click" + languageSuffix, "png")),
				Resource.BUNDLE.getString("FREESTYLE_TOOLBAR_ADD_TEXT_TOOLTIP"),
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						FreeStyleGlassPane.this.onAddText();
					}
				});
		toolbar.add(button);

		spacer = new JPanel();
		spacer.setOpaque(false);
		spacer.setPreferredSize(new Dimension(12, 5));
		toolbar.add(spacer);

        final ImageIcon snappingIcon = new ImageIcon(Application.getImageResource("24_snapping", "png"));
        final ImageIcon snappingIconRoll = new ImageIcon(Application.getImageResource("24_snapping_roll", "png"));
        final ImageIcon snappingIconClick = new ImageIcon(Application.getImageResource("24_snapping_click", "png"));
        
        final ImageIcon snappingIconSelected = new ImageIcon(Application.getImageResource("24_snapping_selected", "png"));
        final ImageIcon snappingIconSelectedRoll = new ImageIcon(Application.getImageResource("24_snapping_selected_roll", "png"));
        final ImageIcon snappingIconSelectedClick = new ImageIcon(Application.getImageResource("24_snapping_selected_click", "png"));
		
		// The handler flips the selection by hand, swaps the icon set to match, and hands the new
		// state to the controller. The controller holds the snapping state, which is where the
		// initial selection below is read from.
		snappingButton = UI.createFlatButton(
				snappingIcon,
				snappingIconRoll,
				snappingIconClick,
				Resource.BUNDLE.getString("FREESTYLE_TOOLBAR_SNAPPING_TOOLTIP"),
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						snappingButton.setSelected(!snappingButton.isSelected());
						if (snappingButton.isSelected())
						{
	        				snappingButton.setIcon(snappingIcon);
	        				snappingButton.setRolloverIcon(snappingIconRoll);
	        				snappingButton.setPressedIcon(snappingIconClick);
						}
						else
						{
	        				snappingButton.setIcon(snappingIconSelected);
	        				snappingButton.setRolloverIcon(snappingIconSelectedRoll);
	        				snappingButton.setPressedIcon(snappingIconSelectedClick);
						}
						freeStyleController.setSnappingEnabled(snappingButton.isSelected());
					}
				});
		snappingButton.setSelected(freeStyleController.isSnappingEnabled());
		toolbar.add(snappingButton);
		
		// The toolbar is aligned east for odd pages and west for all others.
		panel.add(toolbar, originalPage.isOddPage() ? BorderLayout.EAST : BorderLayout.WEST);
		panel.validate();

    	Rectangle area = freeStylePanelArea.getBounds();
    	// Border width for this pane width. The checkbox and toolbar panel are widened by it and,
    	// on even pages, shifted left by it.
    	int bw = TwoPageView.borderWidth(pagePane.getWidth());

		if (allowIsMirrorEditing)
		{
			JCheckBox cb = new JCheckBox("Is Mirrored Layout (Expert mode, for Acme Album staff only!)", freeStyleController.getPageLayout().isMirror());
			cb.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		          onChangeIsMirroredLayout(((JCheckBox)e.getSource()).isSelected());
		      }
		    }); 
			cb.setBackground(new Color(255, 255, 255, 64));
			cb.setForeground(Color.RED);
	        cb.setOpaque(true);
	        cb.setVisible(true);
	        cb.setSize(area.width+bw, (int)cb.getPreferredSize().getHeight());
	        // The checkbox sits below the page, 2*bw under its bottom edge, with the same
	        // even-page left shift as the toolbar.
	        cb.setLocation(area.x-(originalPage.isOddPage() ? 0 : bw), (int)(area.y+area.getHeight()+2*bw));
	        add(cb);
		}

		if (Application.DESIGN_MODE)
		{
			JLabel label = new JLabel(" CTRL cache les boutons, SHIFT ajoute des options");
			panel.add(label, BorderLayout.NORTH);
		}
		
		panel.invalidate();

		// The panel is bw wider than its preferred width. Its x starts at the page's left edge,
		// moved left by bw on even pages. On odd pages it is also moved left by any excess of the
		// preferred width over the page width. Example: page 400 wide, preferred 460, odd page
		// gives x = area.x - 60, so the right edge is still area.x + 400 + bw. y puts the panel 6
		// pixels above the page top.
		panel.setSize((int)(panel.getPreferredSize().getWidth()+bw), (int)panel.getPreferredSize().getHeight());
		panel.setLocation(
				(int)(area.x-(originalPage.isOddPage() ? 0 : bw)-(originalPage.isOddPage() && panel.getPreferredSize().getWidth() > area.getWidth() ? (panel.getPreferredSize().getWidth()-area.getWidth()) : 0)),
				area.y-panel.getHeight()-6);

        add(panel);
		panel.setVisible(true);
	}
	
	/**
	 * Clicking outside the page counts as apply, not cancel.
	 */
	private void onClicked()
	{
		onApply();
	}
	
	protected void onApply()
	{
		temporaryPageLayout.countPhotos();

		// Each attribute comparison accepts null: two nulls match, one null against a value does
		// not.
		boolean areEqual = (originalPageLayout.getName() == null ? temporaryPageLayout.getName() == null : originalPageLayout.getName().equals(temporaryPageLayout.getName())) 
				&& (originalPageLayout.getSide() == null ? temporaryPageLayout.getSide() == null : originalPageLayout.getSide().equals(temporaryPageLayout.getSide()))
				&& (originalPageLayout.getPairLayoutId() == null ? temporaryPageLayout.getPairLayoutId() == null : originalPageLayout.getPairLayoutId().equals(temporaryPageLayout.getPairLayoutId()))
				&& (originalPageLayout.getWidth() == temporaryPageLayout.getWidth()) 
				&& (originalPageLayout.getHeight() == temporaryPageLayout.getHeight())
				&& (originalPageLayout.isHidden() == temporaryPageLayout.isHidden());

		// Holders are matched by index only. Holder i of the original is compared with a copy of
		// holder i of the temporary layout, so reordering holders counts as a change. For example,
		// original [A, B] against temporary [B, A] is unequal.
		if (areEqual)
		{
			if (originalPageLayout.getPlaceHolders() == null)
				areEqual = areEqual && temporaryPageLayout.getPlaceHolders() == null; 
			else
			{
				List<PlaceHolder> origHolders = originalPageLayout.getPlaceHolders();
				List<PlaceHolder> tempHolders = temporaryPageLayout.getPlaceHolders();
				areEqual = areEqual && origHolders.size() == tempHolders.size();
				if (areEqual)
				{
					for (int i = 0 ; i < origHolders.size() ; ++i)
					{
						boolean found = false;
						PlaceHolder origHolder = origHolders.get(i);
						if (i < tempHolders.size()) // Should find a match with same index
						{
							PlaceHolder tempPlaceHolder = tempHolders.get(i);
							// A copy is used so the flip below does not alter the temporary layout
							// being edited.
							PlaceHolder p = tempPlaceHolder.getScaledCopy(1.0);
							
							if (shouldSwitchMirrorAttribute)
								p.setBoundingBox(BoundingBox.flip(p.getBoundingBox(), temporaryPageLayout.getWidth()));

							// Geometry is compared with a tolerance. Decorator and title decorator
							// init data are compared only when both sides have one; if only one
							// side has a decorator, the holder still counts as matched.
							if (origHolder.isEqualWithEpsilon(p))
							{
								found = true;
								Decorator origDeco = origHolder.getDecorator();
								Decorator tempDeco = p.getDecorator();
								if (origDeco != null && tempDeco != null)
								{
									final String origInitData = origDeco.getInitData();
									final String tempInitData = tempDeco.getInitData();
									found &= origInitData == null && tempInitData == null || (origInitData != null && origInitData.equals(tempInitData));
								}
								
								PhotoTitleDecorator origTitleDecorator = null;
								PhotoTitleDecorator tempTitleDecorator = null;
								if (origHolder instanceof PhotoHolder) origTitleDecorator = ((PhotoHolder) origHolder).getTitleDecorator();
								if ((p instanceof PhotoHolder)) tempTitleDecorator = ((PhotoHolder) p).getTitleDecorator();
								if (origTitleDecorator != null && tempTitleDecorator != null)
								{
									final String origInitData = origTitleDecorator.getInitData();
									final String tempInitData = tempTitleDecorator.getInitData();
									found &= origInitData == null && tempInitData == null || (origInitData != null && origInitData.equals(tempInitData));
								}
							}
						}
						// A single unmatched holder keeps areEqual false for the rest of the loop.
						areEqual = areEqual && found;    					
					}
				}
			}
		}

		// Unchanged and cancellable: the original page is restored and no layout command is issued
		// besides removing the temporary layout.
		if (areEqual && allowCancel)
		{
			onCancel();
		}
		else
		{
			boolean shouldAddLayout = false;
			
			int originalPageLayoutId = originalPage.getPageLayoutId();

			// Predefined layouts, and every layout in a calendar project, are copied into a new
			// user layout so the original stays untouched.
			if (!originalPageLayout.isUserLayout() || book.getProject().isCalendarProjectType()) // Don't ask duplication, always duplicate
			{
				// Predefined layout, needs duplication
				shouldAddLayout = true;
			}
			else // Check if layout is used in other pages
			{
				List<Page> pagesUsingLayout = book.getProject().pagesUsingLayout(originalPageLayoutId);
				// A user layout shared by several pages needs the user's choice. A layout used by
				// this page alone is overwritten in place without asking.
				if (pagesUsingLayout.size() > 1) // Only ask if it used in more than one page
				{
					String title = Resources.bundle.getString("layouts_overwrite_other_pages_title");
					
					StringBuilder pagesString = new StringBuilder();
					int numberInEnumeration = 1;
					// Lists at most three pages. Each is prefixed by the book's customization name
					// when it has one; jacket and cover pages are shown by their part, and content
					// pages by number. On the fourth page it appends a count of the rest and
					// stops. Example: five pages give "1, 2, 3 and 2 others".
					for (Page page : pagesUsingLayout)
					{
						if (numberInEnumeration++ <= 3)
						{
							if (pagesString.length() > 0) pagesString.append(", ");
							if (page.isJacketPage())
							{
								JacketPage jacketPage = ((JacketPage) page);
								String name = page.getBook().getCustomizationName();
								if (name != null) pagesString.append(name).append(":").append(jacketPage.getPart().toString());
								else pagesString.append(jacketPage.getPart().toString());
							}
							else if (page.isCustomCoverPage())
							{
								CustomCoverPage coverPage = ((CustomCoverPage) page);
								String name = page.getBook().getCustomizationName();
								if (name != null) pagesString.append(name).append(":").append(coverPage.getPart().toString());
								else pagesString.append(coverPage.getPart().toString());
							}
							else // This is a content page
							{
								String name = page.getBook().getCustomizationName();
								if (name != null) pagesString.append(name).append(":").append(page.getPageNumber());
								else pagesString.append(page.getPageNumber());
							}
						}
						else
						{
							int others = (pagesUsingLayout.size() - 3);
							if (Application.isLanguageFrench())
							{
								pagesString.append(String.format(" et %d autre%s", others, (others > 1 ? "s" : "")));
							}
							else
							{
								pagesString.append(String.format(" and %d other%s", others, (others > 1 ? "s" : "")));
							}
							break;
						}
					}
					
					String msg = String.format(Resources.bundle.getString("layouts_overwrite_other_pages_message"), pagesString.toString());
					String option1 = Resources.bundle.getString("layouts_overwrite_other_pages_option1");
					String option2 = Resources.bundle.getString("layouts_overwrite_other_pages_option2");
					
			        // The options are passed as {option2, option1}. YES_OPTION (index 0) is
			        // option2 and adds a new layout; NO_OPTION (index 1) is option1 and
			        // overwrites. Closing the dialog returns with the editor still open and
			        // nothing saved.
			        int result = JOptionPane.showOptionDialog(this, msg, title, 
			        		JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
			        		null,
			        		(Object[]) new String[] { option2, option1 },
			        		option2);
			        switch (result)
			        {
			        case JOptionPane.CLOSED_OPTION:
			            // Nothing to change, return
			        	return;
			        case JOptionPane.YES_OPTION:
			        	shouldAddLayout = true;
			        	break;				        	
			        case JOptionPane.NO_OPTION:
			        	shouldAddLayout = false;
			        	break;
			        }
				}
				else
				{
					shouldAddLayout = false;
				}
			}

			if (shouldAddLayout)
			{
				// The new layout is added before the page is switched to it, so the page change
				// can resolve the new id.
				int newPageLayoutID = book.nextUserPageLayoutId();
				addPageLayoutFromTemporaryPageLayout(newPageLayoutID);
				applyPageLayoutToOriginalPage(newPageLayoutID);
			}
			else
			{
				originalPage.getPageNumber();
				
				// The original id is overwritten with the edit, then each other page using that id
				// is given the layout again. Each page's own book is passed, and the original page
				// is switched last.
				replacePageLayoutFromTemporaryPageLayout(originalPageLayoutId);
	
				List<Page> pages = book.getProject().getPagesIncludingJacketAndCover();
				for (Page page : pages)
				{
					if (page.getPageLayoutId() == originalPageLayoutId && page != originalPage)
						CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT,
							page.getPageNumber(),
							originalPageLayoutId,
							false,
							false,
							false,
							page.getBook() /* Can be different if the layout is from cover or from jacket */);
				}
	
				applyPageLayoutToOriginalPage(originalPageLayoutId);
			}
			
			// Reached by both save branches; it removes the temporary layout after the saving
			// commands have run.
			close();
		}
	}

	/**
	 * Shows the original page again with interactive decoration, in place of the passive preview
	 * used while editing.
	 */
	protected void onCancel()
	{
		pagePane.setPage(originalPage, PagePane.DecorationTypes.BorderAndEmptyInvitesInteractive);
		close();
	}
	
	private void onAddPhoto()
	{
		int			w, h, newW, newH;
		
		w = originalPage.getWidth();
		h = originalPage.getHeight();
		
		// A fixed 216 x 144 point box, centred. Example: a 600 x 400 page places it at (192, 128).
		newW = 216;
		newH = 144;
		
		freeStyleController.addPhotoPlaceHolder(new BoundingBox((w-newW)/2.0, (h-newH)/2.0, newW, newH));
		onModelChanged();
	}
	
	private void onAddText()
	{
		int			w, h;
		double width, height; // total width and height of the caption
		
		w = originalPage.getWidth();
		h = originalPage.getHeight();
		// The default caption is two thirds of the page width and one sixth of that tall. Example:
		// a 600-point page gives 400 x 66.7, centred.
		width = ((double)w)/1.5;
		height = width / 6.0;
		
		// In design mode the project metadata can override the size as "width, height". A value
		// with a wrong number of parts shows a message and keeps the defaults. A part that is not
		// an integer makes parseInt throw NumberFormatException.
		if (Application.DESIGN_MODE && book != null)
		{
			if (book.getProject().getMetadata() != null)
			{
				final Map<String, String> metadata = book.getProject().getMetadata();
				if (metadata != null)
				{
			    	final String captionDimensionString = metadata.get("page_caption_initial_dimension");
			    	if (captionDimensionString != null)
			    	{
			    		final String[] split = captionDimensionString.split(",");
			    		if (split.length == 2)
			    		{
			    			width = Integer.parseInt(split[0].trim());
			    			height = Integer.parseInt(split[1].trim());
			    		}
			    		else
			    		{
							JOptionPane.showMessageDialog(null, "Malformed metadata page_caption_initial_dimension\n"
									+ "Current value: " + captionDimensionString + "\n\nShould be like: 123, 123");
			    		}
			    	}
				}
			}
		}
		
		freeStyleController.addCaptionPlaceHolder(new BoundingBox((w-width)/2.0, (h-height)/2.0, width, height));
		onModelChanged();
	}
	
	/**
	 * Only reachable from the checkbox shown when mirror editing is allowed.
	 */
	private void onChangeIsMirroredLayout(boolean isMirrored)
	{
		freeStyleController.setIsMirrored(isMirrored);
		onModelChanged();
	}
	
	/**
	 * Builds a fresh preview page from the temporary layout. It is based on the page the pane
	 * currently shows, so each refresh starts from the previous preview; the original page is used
	 * only when the pane shows none. The false flag is passed as the distance-based assignment of
	 * holder content.
	 */
	private void refreshPagePane()
	{
		Page newPage = null;
		
		boolean USE_DISTANCES_TO_ASSIGN_PLACE_HOLDERS_CONTENT = false;

		if (pagePane.getPage() != null)
			newPage = book.createPageWithNewLayout(temporaryPageLayout, pagePane.getPage(), USE_DISTANCES_TO_ASSIGN_PLACE_HOLDERS_CONTENT);
		else
			newPage = book.createPageWithNewLayout(temporaryPageLayout, originalPage, USE_DISTANCES_TO_ASSIGN_PLACE_HOLDERS_CONTENT);

		newPage.setBook(this.book);

		// Gives the preview the original page's number so it is shown as that page.
		newPage.setFakePageNumber(originalPage.getPageNumber());
		
		pagePane.setPage(newPage, PagePane.DecorationTypes.BorderAndEmptyInvitesPassive);
		pagePane.showEmptyCaption(true);
		pagePane.setFreeStyleMode(true);
		pagePane.repaint();

	}
	
	/**
	 * Free-style mode is turned off and the glass pane closed before the temporary layout is
	 * removed from the book.
	 */
	public void close()
	{
		pagePane.setFreeStyleMode(false);
		super.close();
		removeTemporaryPageLayoutFromBook();
	}

	private void addPageLayoutFromTemporaryPageLayout(int newPageLayoutID)
	{
		PageLayout userPageLayout = PageLayout.createScaledCopyWithNewID(temporaryPageLayout, newPageLayoutID, false, false);
		CommandFactory.execute(EnumCommand.ADD_PAGE_LAYOUT, userPageLayout);
	}

	private void replacePageLayoutFromTemporaryPageLayout(Integer pageLayoutIdToReplace)
	{
		PageLayout userPageLayout = PageLayout.createScaledCopyWithNewID(temporaryPageLayout, pageLayoutIdToReplace, false, false);
		CommandFactory.execute(EnumCommand.REPLACE_PAGE_LAYOUT, pageLayoutIdToReplace, userPageLayout);
	}

	private void applyPageLayoutToOriginalPage(int newPageLayoutID)
	{
		CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT,
				originalPage.getPageNumber(),
				newPageLayoutID,
				false,
				false,
				false);	
	}

	/**
	 * Static and free of instance state; it only issues the removal command for the reserved
	 * temporary id.
	 */
	public static void removeTemporaryPageLayoutFromBook()
	{
		CommandFactory.execute(EnumCommand.REMOVE_PAGE_LAYOUT, 2147483646);		
	}
	
	/**
	 * Dims everything outside the page pane with 50% black. The clip is reduced by subtracting
	 * freeStylePanelArea, so the fill leaves a hole over the page. The painting flag stops
	 * re-entrant calls.
	 */
	protected void paintComponent(Graphics g)
	{
		if (painting)
			return;
		
		painting = true;

		Graphics2D	g2d;
		// A copy of the graphics is used and disposed, so the composite and clip set here do not
		// leak into the caller's graphics.
		g2d = (Graphics2D)g.create();
		
		AlphaComposite	alpha;
		alpha = AlphaComposite.SrcOver.derive(0.5f);
		
		g2d.setComposite(alpha);
		g2d.setColor(Color.BLACK);
		
		Rectangle clip = g2d.getClipBounds();
		Area area = new Area(clip);
		area.subtract(freeStylePanelArea);
		
		g2d.setClip(area);
		
		g2d.fillRect(0, 0, getWidth(), getHeight());
		
		g2d.dispose();
		
		painting = false;
	}	
}
