/*
 * Builds and draws the three panels of a book's custom cover: back, spine and front.
 * createEmptyCustomCover narrows the page layouts to custom-cover-friendly ones, picks a default
 * layout per panel by name, and sizes each panel from the book page with fixed ratios. The Part
 * ordinals serve as indices into the returned page array, so the enum order back, spine, front
 * must stay as it is. drawDecoration draws a simple 3D hint around a panel rectangle, with a shape
 * chosen per part.
 */
package com.ixvitec.bookdesigner.book;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

public class CustomCover
{
	public static enum Part
	{
		back, 	// 0
		spine,	// 1
		front;	// 2
		
		/**
		 * The label comes from a comma-separated list in the guiform resource bundle, indexed by
		 * ordinal; if the list is too short, the enum constant name is used instead.
		 */
		public String toString() 
		{
			int ord = this.ordinal();
			String[] names = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("custom_cover_parts_names").split(",");
			if (ord >= 0 && ord < names.length)
				return names[ord];
			else
				return super.toString();
		}

		/**
		 * Same lookup as toString, but from the short-names list.
		 */
		public String toShortString() 
		{
			int ord = this.ordinal();
			String[] names = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("custom_cover_parts_names_short").split(",");
			if (ord >= 0 && ord < names.length)
				return names[ord];
			else
				return super.toString();
		}

	}
	
	/**
	 * A layout name may hold several comma-separated aliases; the first layout in array order with
	 * a matching alias is returned, or null if none matches.
	 */
	private static PageLayout getNamedLayout(PageLayout[] layoutList, String name) 
	{
		for (PageLayout layout : layoutList)
		{
			String layoutName = layout.getName();
			if (layoutName != null)
			{
				String[] names = layoutName.split(",");
				for (String n : names)
				{
					if (n != null && n.equals(name))
						return layout;
				}
			}
		}
		return null;
	}

	/**
	 * Will create an empty custom cover, using the default custom cover layouts
	 * 
	 * @param book - The book for which we create an empty cover
	 * @param allPageLayouts - All page layouts, from which the default custom cover layouts are taken
	 * @return - The cover page triplet
	 */
	public static CustomCoverPage[] createEmptyCustomCover(Book book, Collection<PageLayout> allPageLayouts)
	{
		// This overload keeps hidden layouts, so a default can be found even when it is not
		// offered to the user; a default that is not found is passed as null into the page
		// constructor.
		PageLayout[] customCoverLayouts = extractLayouts(allPageLayouts);
		PageLayout frontDefault = getNamedLayout(customCoverLayouts, "default_custom_cover_front");
		PageLayout backDefault = getNamedLayout(customCoverLayouts, "default_custom_cover_back");
		PageLayout spineDefault = getNamedLayout(customCoverLayouts, "default_custom_cover_spine");
		int bookWidth = book.getDimension().getWidth();
		int bookHeight = book.getDimension().getHeight();
		CustomCoverPage[] pages = new CustomCoverPage[3];
		pages[Part.back.ordinal()] = new CustomCoverPage(book, backDefault, getFrontBackWidth(bookWidth), getFrontBackHeight(bookHeight), Part.back, null);
		// The spine takes the same height as the front and back panels.
		pages[Part.spine.ordinal()] = new CustomCoverPage(book, spineDefault, getSpineWidth(bookWidth), getFrontBackHeight(bookHeight), Part.spine, null);
		pages[Part.front.ordinal()] = new CustomCoverPage(book, frontDefault, getFrontBackWidth(bookWidth), getFrontBackHeight(bookHeight), Part.front, null);
		return pages;
	}

	
	public static int getFrontBackWidth(int bookpagewidth)
	{
		// ratio of the front/back cover width to the book page width, for a 'classic book'
		double classicBookWidthRatio = 1.0378787878787878;
		// Example: a page 264 wide gives a panel 274 wide, since 264 × 1.03787... rounds to 274.
		return (int) Math.round(bookpagewidth * classicBookWidthRatio);
	}

	public static int getFrontBackHeight(int bookpageheight)
	{
		// ratio of the front/back cover height to the book page height, for a 'classic book'
		double classicBookHeightRatio = 1.0441176470588236;
		// Example: a page 340 high gives 340 × 1.04411... = 355.
		return (int) Math.round(bookpageheight * classicBookHeightRatio);
	}

	/**
	 * Divides by 24.75 and rounds, so a page 495 wide gives a spine of 20, and pages narrower than
	 * 12.375 give 0.
	 */
	public static int getSpineWidth(int bookpagewidth)
	{
		// For 'classic book'. Spine is 1cm wide for 24.75cm book
		return (int) Math.round(bookpagewidth / 24.75);
	}

	public static PageLayout[] extractLayouts(Collection<PageLayout> allPageLayouts)
	{
		ArrayList<PageLayout> customCoverLayoutList = new ArrayList<PageLayout>(allPageLayouts.size());
		for (PageLayout layout : allPageLayouts)
		{
			// Unlike the two-argument overload, hidden layouts are kept and location is ignored.
			if (layout.isCustomCoverFriendly())
				customCoverLayoutList.add(layout);
		}
		return customCoverLayoutList.toArray(new PageLayout[customCoverLayoutList.size()]);
	}

	/**
	 * @param allPageLayouts	- All page layouts
	 * @param coverLocation	- Front, back, spine
	 * @return	- Array of visible custom cover layouts suited to that location.
	 */
	public static PageLayout[] extractLayouts(Collection<PageLayout> allPageLayouts, Part coverLocation)
	{
		ArrayList<PageLayout> customCoverLayoutList = new ArrayList<PageLayout>(allPageLayouts.size());
		for (PageLayout layout : allPageLayouts)
		{
			if (!layout.isHidden() && layout.isCustomCoverFriendly() && layout.isCorrectForLocation(coverLocation))
				customCoverLayoutList.add(layout);
		}
		return customCoverLayoutList.toArray(new PageLayout[customCoverLayoutList.size()]);
	}

	
	/**
	 * The antialiasing hint stays switched on in the caller's graphics after this returns; a null
	 * part draws the front decoration.
	 */
	public static void drawDecoration(Graphics2D g2d, Rectangle rb, Part part)
	{
		//-----Drawing the decoration track--------
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON ); 
		// front decoration is also drawn when no part is given
		if (part == null || part == Part.front)
		{
			drawDecorationFront(g2d, rb);
		}
		else if (part == Part.back)
		{
			drawDecorationBack(g2d, rb);
		}
		else if (part == Part.spine)
		{
			drawDecorationSpine(g2d, rb);
		}
	}
	
	private static void drawDecorationBack(Graphics2D g2d, Rectangle rb)
	{
		//====Drawing the top side==========	
		int unit  = (int) (rb.width * 0.02);
		int width3= (int) (rb.width * 0.35);
		// unit is 2% of the panel width, truncated, e.g. 4 for a width of 200. The top strip runs
		// from one unit past the right edge to 2 units in from the left, rising to 3 units above
		// the rectangle there.
		Polygon p3 = new Polygon();
		p3.addPoint( rb.x + rb.width             ,rb.y            );
		p3.addPoint( rb.x + rb.width     + unit  ,rb.y -     unit );
	 	p3.addPoint( rb.x + 2*unit               ,rb.y -   3*unit );
		p3.addPoint( rb.x + 2*unit		     	   ,rb.y  		      );
		// Each polygon is filled before its outline is drawn, so the dark gray edge stays on top.
		g2d.setPaint(Color.lightGray.darker());			
		g2d.fillPolygon(p3);
		g2d.setPaint(Color.darkGray);
 		g2d.drawPolygon(p3);

		//===Drawing the `spine' on the right side===========	
		Polygon p1 = new Polygon();
		p1.addPoint( rb.x + rb.width             ,rb.y                                   );
		p1.addPoint( rb.x + rb.width     + unit  ,rb.y -     unit                        );
	 	p1.addPoint( rb.x + rb.width     + unit  ,rb.y +     rb.height         - unit - 2);
		p1.addPoint( rb.x + rb.width             ,rb.y +     rb.height                - 2);
		g2d.setPaint(Color.lightGray);			
		g2d.fillPolygon(p1);
		g2d.setPaint(Color.darkGray);
 		g2d.drawPolygon(p1);
	}

	private static void drawDecorationFront(Graphics2D g2d, Rectangle rb)
	{
		//====Drawing the top side==========	
		int unit= (int) ( rb.width * 0.02);
		int width3=(int) (rb.width * 0.35);
		// Mirror image of the back decoration: the top strip starts at the left edge and rises
		// toward the right, and the side strip lies one unit left of the rectangle, ending 2
		// pixels above its bottom.
		Polygon p3 = new Polygon();
		p3.addPoint( rb.x              ,rb.y                      );
		p3.addPoint( rb.x     - unit   ,rb.y -     unit           );
	 	p3.addPoint( rb.x + rb.width   -   2*unit      ,rb.y -   3*unit );
		p3.addPoint( rb.x + rb.width   -   2*unit    	 ,rb.y  	              );
		g2d.setPaint(Color.lightGray.darker());			
		g2d.fillPolygon(p3);
		g2d.setPaint(Color.darkGray);
 		g2d.drawPolygon(p3);

		//===Drawing the `spine' on the left side===========	
		Polygon p1 = new Polygon();
		p1.addPoint( rb.x            ,rb.y                                     );
		p1.addPoint( rb.x    - unit  ,rb.y -     unit                          );
	 	p1.addPoint( rb.x    - unit  ,rb.y +     rb.height        - 2 - unit   );
		p1.addPoint( rb.x            ,rb.y +     rb.height               - 2    );
		g2d.setPaint(Color.lightGray);			
		g2d.fillPolygon(p1);
		g2d.setPaint(Color.darkGray);
 		g2d.drawPolygon(p1);

	}

	private static void drawDecorationSpine(Graphics2D g2d, Rectangle rb)
	{
		// content body
		int yunit= (int) (rb.width * 0.5);
		// Each side panel is 24 spine widths wide, close to the 24.75 ratio in getSpineWidth. Its
		// outer edge is raised by half a spine width to suggest perspective.
		int frontwidth = rb.width * 24;
		int flapwidth = rb.width * 4;
		// Front cover
		Polygon p1 = new Polygon();
		p1.addPoint( rb.x + rb.width                , rb.y                                     );
		p1.addPoint( rb.x + rb.width     + frontwidth  , rb.y -     yunit                       );
	 	p1.addPoint( rb.x + rb.width     + frontwidth  , rb.y -     yunit +rb.height                        );
		p1.addPoint( rb.x + rb.width                , rb.y        + rb.height                        );
		g2d.setPaint(Color.lightGray.darker());			
		g2d.fillPolygon(p1);
		g2d.setPaint(Color.darkGray);
 		g2d.drawPolygon(p1);
		// Back cover
		Polygon p3 = new Polygon();
		// The back panel mirrors the front one on the left of the spine, in the same colours.
		p3.addPoint( rb.x               , rb.y                                     );
		p3.addPoint( rb.x      - frontwidth  , rb.y -     yunit                       );
	 	p3.addPoint( rb.x      - frontwidth  , rb.y -     yunit +rb.height                        );
		p3.addPoint( rb.x               , rb.y        + rb.height                        );
		g2d.setPaint(Color.lightGray.darker());			
		g2d.fillPolygon(p3);
		g2d.setPaint(Color.darkGray);
 		g2d.drawPolygon(p3);
	}
	
}
