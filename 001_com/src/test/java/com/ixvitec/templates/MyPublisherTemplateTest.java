/*
 * Writes a small template file in the converter's input format and runs MyPublisherTemplate.main
 * on it. The output is then parsed with SmallXMLParser and BookFactory.parsePageLayoutsNode to
 * check which template pages became page layouts and where their photo and caption holders sit. A
 * second test feeds an absent file and an XML file of another kind, and expects no output file to
 * appear.
 */
package com.ixvitec.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.room4me.xml.SmallXMLParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P3: the template converter's output read back by the program's page-layout reader. */
class MyPublisherTemplateTest
{
	/** The first theme's first template: two page layouts, and a page whose name is not a layout's. */
	private static final String MYPUBLISHER = """
			<mercury>
			<templates>
			<Theme.00000000>
			<Template.00000000>
			<TemplatePage.00000000>
			<name>PageLayout_one_landscape</name>
			<imageContainers>
			<i.00000000><left>96.5</left><right>696.9</right><top>81</top><bottom>531</bottom></i.00000000>
			</imageContainers>
			<textContainers>
			<i.00000000><left>96</left><right>696</right><top>545</top><bottom>585</bottom></i.00000000>
			</textContainers>
			</TemplatePage.00000000>
			<TemplatePage.00000001>
			<name>Cover</name>
			<imageContainers></imageContainers>
			<textContainers></textContainers>
			</TemplatePage.00000001>
			<TemplatePage.00000002>
			<name>PageLayout_two_portraits</name>
			<imageContainers>
			<i.00000000><left>36</left><right>336</right><top>66</top><bottom>466</bottom></i.00000000>
			<i.00000001><left>456</left><right>756</right><top>66</top><bottom>466</bottom></i.00000001>
			</imageContainers>
			<textContainers></textContainers>
			</TemplatePage.00000002>
			</Template.00000000>
			</Theme.00000000>
			</templates>
			</mercury>
			""";

	@TempDir
	File dir;

	@Test
	void convertedTemplatesParseAsTheProgramsPageLayouts() throws Exception
	{
		File in = new File(dir, "mypublisher.xml");
		File out = new File(dir, "pinp.xml");
		Files.writeString(in.toPath(), MYPUBLISHER);
		MyPublisherTemplate.main(new String[] { in.getPath(), out.getPath() });

		// 792 and 612 are the page width and height handed to the layout reader; the holder boxes
		// below are checked in the same point units.
		PageLayout[] layouts = BookFactory.parsePageLayoutsNode(new SmallXMLParser(Files.readString(out.toPath())).getRootNode(), 792, 612);
		assertEquals(2, layouts.length, "the page not named PageLayout_ is left out");
		PageLayout one = layouts[0];
		// Ids start at 100 and rise by one per kept page in input order, so the skipped Cover page
		// does not use a number and the next layout is 101.
		assertEquals(100, one.getId());
		assertEquals(2, one.getPlaceHolderCount());
		// photos first, then captions, numbered on from 1; edges truncated to whole points
		PhotoHolder photo = (PhotoHolder) one.getPlaceHolder(1);
		assertFalse(photo.isPortrait());
		// Left 96.5 truncates to 96 and right 696.9 to 696, giving a width of 600; top 81 and
		// bottom 531 give a height of 450, and wider than tall means landscape.
		assertBox(96, 81, 600, 450, photo.getBoundingBox());
		assertTrue(one.haveText());
		// The caption holder comes after the photo, as number 2: 696 minus 96 is 600 wide, and 585
		// minus 545 is 40 tall.
		assertBox(96, 545, 600, 40, ((CaptionHolder) one.getPlaceHolder(2)).getBoundingBox());
		PageLayout two = layouts[1];
		assertEquals(101, two.getId());
		assertEquals(2, two.getPortraitPhotoCount());
		// Holder 2 is the second image container: 756 minus 456 is 300 wide and 466 minus 66 is
		// 400 tall, taller than wide, which is why both photos count as portrait.
		assertBox(456, 66, 300, 400, ((PhotoHolder) two.getPlaceHolder(2)).getBoundingBox());
	}

	@Test
	void aMissingOrForeignInputWritesNothing() throws Exception
	{
		File out = new File(dir, "pinp.xml");
		File other = new File(dir, "book.xml");
		Files.writeString(other.toPath(), "<Book></Book>");
		// Both inputs target the same out path, so a file written for either one fails the single
		// check below.
		for (File in : new File[] { new File(dir, "missing.xml"), other })
			MyPublisherTemplate.main(new String[] { in.getPath(), out.getPath() });
		assertFalse(out.exists());
	}

	private static void assertBox(double x, double y, double width, double height, BoundingBox box)
	{
		// Comparing one joined string reports all four values in a single failure message; both
		// sides print the doubles the same way, for example 96.0.
		assertEquals(x + " " + y + " " + width + " " + height, box.getX() + " " + box.getY() + " " + box.getWidth() + " " + box.getHeight());
	}
}
