/*
 * Converts a template XML file into a PageLayouts XML listing. convert parses the input with
 * readXmlFile and walks to the Theme.00000000/Template.00000000 node. getPageLayouts then turns
 * each qualifying template page into one PL block through getPageLayout, which calls
 * getBoundingBox for every image and text container. The assembled text is printed to standard
 * output and then written to the output file by write. The pageLayoutId field is shared instance
 * state, so layout ids keep rising across repeated convert calls on the same object.
 */
package com.ixvitec.templates;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.XmlParseException;
import com.ixvitec.bookdesigner.util.Utilities;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ListIterator;

public class MyPublisherTemplate
{
	private static final String ROOT_NODE = "mercury";
	private static final String TEMPLATES_NODE = "templates";
	private static final String THEME_0_NODE = "Theme.00000000";
	private static final String THEME_1_NODE = "Theme.00000001";
	private static final String THEME_2_NODE = "Theme.00000002";
	private static final String THEME_3_NODE = "Theme.00000003";
	private static final String THEME_4_NODE = "Theme.00000004";
	private static final String TEMPLATE_0_NODE = "Template.00000000";
	private static final String TEMPLATE_PAGE_NODE = "TemplatePage";
	private static final String TEXT_CONTAINERS_NODE = "textContainers";
	private static final String IMAGE_CONTAINERS_NODE = "imageContainers";
	private static final String NAME_NODE = "name";
	private static final String ELEMENT_NODE = "i";

	private static final String LEFT_NODE = "left";
	private static final String RIGHT_NODE = "right";
	private static final String TOP_NODE = "top";
	private static final String BOTTOM_NODE = "bottom";

	private static final String TEMPLATE_NAME_PREFIX = "PageLayout_";

	/**
	 * Collects layouts in child order. A child is used only when its element name starts with
	 * TemplatePage and the text of its name child starts with PageLayout_; other pages produce no
	 * output, and a theme with none gives an empty string.
	 */
	private String getPageLayouts(Node themeNode)
	{
		StringBuffer layoutListBuf = new StringBuffer(5 * 1024);

		ListIterator it = themeNode.getChildNodesList().listIterator();

		while (it.hasNext())
		{
			Node node = (Node) it.next();
			if (node.getName().startsWith(TEMPLATE_PAGE_NODE))
			{
				String templatePageName = node.getNode(NAME_NODE).getText();
				if (!templatePageName.startsWith(TEMPLATE_NAME_PREFIX))
					continue;
				layoutListBuf.append(getPageLayout(node, templatePageName));
			}
		}

		return layoutListBuf.toString();
	}

	/**
	 * Emits one PL element numbered from pageLayoutId, then one PH per image container, then one
	 * CaptionHolder per text container. elementId restarts at 1 for each layout and is shared by
	 * both loops, so two images and one text box give PH ids 1 and 2 and CaptionHolder id 3.
	 */
	private String getPageLayout(Node templatePageNode, String templatePageName)
	{
		StringBuffer buf = new StringBuffer(300);
		int elementId = 1;

		// Post-increment: the first layout of a new instance gets id 100, the next one 101.
		buf.append("<PL id=").append('"').append(pageLayoutId++).append('"').append('>').append('\n');
		buf.append("<!-- MyPublisher's ").append(templatePageName).append(" -->").append('\n');

		//
		// Include PhotoHolders
		//
		Node imageContainerNode = templatePageNode.getNode(IMAGE_CONTAINERS_NODE);

		Node textContainerNode = templatePageNode.getNode(TEXT_CONTAINERS_NODE);

		ListIterator it = imageContainerNode.getChildNodesList().listIterator();

		while (it.hasNext())
		{
			Node node = (Node) it.next();
			if (node.getName().startsWith(ELEMENT_NODE))
			{
				BoundingBox bbox = getBoundingBox(node);
				buf.append("<PH id=").append('"').append(elementId++).append('"');
				buf.append(" o=").append('"');
				// Only a strictly wider box is landscape (L). A square box counts as portrait (P).
				buf.append(bbox.getWidth() > bbox.getHeight() ? "L" : "P").append('"').append('>').append('\n');
				buf.append("<BB x=").append('"').append(bbox.getX()).append('"');
				buf.append(" y=").append('"').append(bbox.getY()).append('"');
				buf.append(" w=").append('"').append(bbox.getWidth()).append('"');
				buf.append(" h=").append('"').append(bbox.getHeight()).append('"');
				buf.append(" />").append('\n');
				buf.append("</PH>").append('\n');
			}
		}

		//
		// include CaptionHolder
		//
		ListIterator it1 = textContainerNode.getChildNodesList().listIterator();

		while (it1.hasNext())
		{
			Node node = (Node) it1.next();
			if (node.getName().startsWith(ELEMENT_NODE))
			{
				BoundingBox bbox = getBoundingBox(node);
				buf.append("<CaptionHolder id=").append('"').append(elementId++).append('"');
				buf.append('>').append('\n');
				buf.append("<BB x=").append('"').append(bbox.getX()).append('"');
				buf.append(" y=").append('"').append(bbox.getY()).append('"');
				buf.append(" w=").append('"').append(bbox.getWidth()).append('"');
				buf.append(" h=").append('"').append(bbox.getHeight()).append('"');
				buf.append(" />").append('\n');
				buf.append("</CaptionHolder>").append('\n');
			}
		}

		buf.append("</PL>").append('\n');

		return buf.toString();
	}

	/**
	 * Each edge is parsed as a double. x and y truncate left and top toward zero, while width and
	 * height truncate the difference of the unrounded values, so left 10.7 and right 50.2 give x
	 * 10 and w 39. Text that is not a number raises NumberFormatException, which nothing in this
	 * class catches.
	 */
	private BoundingBox getBoundingBox(Node node)
	{
		double left = Double.valueOf(node.getNode(LEFT_NODE).getText());
		double right = Double.valueOf(node.getNode(RIGHT_NODE).getText());
		double top = Double.valueOf(node.getNode(TOP_NODE).getText());
		double bottom = Double.valueOf(node.getNode(BOTTOM_NODE).getText());
		return new BoundingBox((int) left, (int) top, (int) (right - left), (int) (bottom - top));
	}

	/**
	 * Read and parse errors are printed to standard error, not thrown, and give null.
	 */
	private Node readXmlFile(String xmlFilename)
	{
		Node root = null;

		//Read the book file to a string
		try
		{
			File file = new File(xmlFilename);
			// The file length only sizes the buffers. The loop below keeps reading until read
			// returns no more characters, and an empty file gives an empty string because a
			// zero-length read returns 0.
			int filesize = (int) file.length();

			BufferedReader reader = new BufferedReader(new FileReader(xmlFilename));
			char[] fileCharArray = new char[filesize];
			StringBuffer xmlBuf = new StringBuffer(filesize);
			try
			{
				int count;
				while ((count = reader.read(fileCharArray, 0, filesize)) > 0)
					xmlBuf.append(fileCharArray, 0, count);
			}
			finally
			{
				reader.close();
			}

			String xmlstring = xmlBuf.toString();

			//Create the root-level nodes from the book string
			try
			{
				SmallXMLParser XMLParser = new SmallXMLParser(xmlstring);
				root = XMLParser.getRootNode();
				// Only a document whose root element is named mercury is accepted. The exception
				// is caught just below, so the caller gets null.
				if (!root.getName().equals(ROOT_NODE))
					throw new XmlParseException("Invalid xml string: can't find <Book> node at root level");

				XMLParser = null;
			}
			catch (Exception e)
			{
				System.err.println("Problem parsing book XML string:");
				System.err.println(e.toString());
				root = null;
			}
		} catch (Exception e)
		{
			// Reaching here means reading failed, for example on a missing file, and root is still
			// null.
			System.err.println("Problem parsing book XML file:");
			System.err.println(e.toString());
		}

		return root;
	}

	/**
	 * A failure is printed as a stack trace and not passed on. Any existing content of the file is
	 * replaced by the text.
	 */
	private void write(String xmlFilename, String text)
	{
		try
		{
			System.out.println("writing <" + xmlFilename + ">");
			BufferedWriter writer = new BufferedWriter(new FileWriter(xmlFilename));
			writer.write(text);
			writer.close();
			System.out.println("done");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Next PL id. It starts at 100 and is never reset, so it carries over between convert calls on
	 * one instance.
	 */
	private int pageLayoutId = 100;

	/**
	 * Returns without writing anything when the input could not be read or parsed. The output
	 * holds only the PageLayouts element and its children, with no XML declaration.
	 */
	public void convert(String mypublisherXmlFilename, String pinpXmlFilename)
	{
		//read from mypublisher xml file
		Node root = readXmlFile(mypublisherXmlFilename);
		if (root == null)
			return;

		// All three lookups use fixed names, so the input must contain templates, then
		// Theme.00000000, then Template.00000000.
		Node themeTraditionnal = root.getNode(TEMPLATES_NODE).getNode(THEME_0_NODE).getNode(TEMPLATE_0_NODE);

		// generate pagelayout listing
		StringBuffer pinpLayoutBuf = new StringBuffer(5 * 1024);
		pinpLayoutBuf.append("<PageLayouts>").append('\n');
		pinpLayoutBuf.append(getPageLayouts(themeTraditionnal));  // you can change this by one of the theme constants above
		pinpLayoutBuf.append("</PageLayouts>").append('\n');

		String pageLayouts = pinpLayoutBuf.toString();
		System.out.println(pageLayouts);

		//write to outputfile
		write(pinpXmlFilename, pageLayouts);
	}

	/**
	 * Takes the input path, then the output path. With fewer than two arguments it only prints the
	 * usage line.
	 */
	public static void main(String[] args)
	{
		if (args.length >= 2)
		{
			MyPublisherTemplate tool = new MyPublisherTemplate();
			tool.convert(args[0], args[1]);
		}
		else
			Utilities.print("usage: MyPublisherTemplate mypublisher.xml pinp.xml");
	}
}
