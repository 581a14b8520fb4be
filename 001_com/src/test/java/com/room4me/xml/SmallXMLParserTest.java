package com.room4me.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The stand-in XML parser on what BookFactory writes unescaped into project files. */
class SmallXMLParserTest
{
	@Test
	void readsRawTextCommentsWithDashesCdataAndIgnoresTrailingNuls() throws Exception
	{
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Project name=\"Tom &amp; Jerry\" version=\"900\">\n"
				+ "<Metadata>\n<Key key=\"note\">Rock & roll &#233;t&eacute; I <3 you</Key>\n</Metadata>\n"
				+ "<!-- Decorator: \"frame\", data: {\"a\":\"--b--\"} -->\n"
				+ "<PL id=\"7\"><PH id=\"1\"><Decorator name=\"frame\">\n<![CDATA[{\"x\":\"<y>\"}]]>\n</Decorator></PH></PL>\n"
				+ "</Project>\n\u0000\u0000\u0000";
		Node root = new SmallXMLParser(xml).getRootNode();
		assertEquals("Project", root.getName());
		assertEquals("Tom & Jerry", root.getAttributeValue("name"));
		assertNull(root.getAttributeValue("missing"));
		assertEquals("Rock & roll \u00e9t&eacute; I <3 you", root.getNode("Metadata").getNodeValue("Key"));
		assertEquals(2, root.getChildNodesList().size(), "the comment is no node");
		Node decorator = root.getNode("PL").getNode("PH").getNode("Decorator");
		assertEquals("{\"x\":\"<y>\"}", decorator.getChildNodes(32L).get(0).getText());
	}

	@Test
	void textWithoutACompleteRootIsMalformed()
	{
		assertThrows(MalformedXMLException.class, () -> new SmallXMLParser("<Project name=\"a\"><Pages>"));
		assertThrows(MalformedXMLException.class, () -> new SmallXMLParser("\u0000\u0000"));
	}
}
