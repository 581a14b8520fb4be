/*
 * Loads a catalogue of book covers from an XML string and answers lookups against it.
 * readCoverList checks that the root is a CoverList node. It then walks each material child and
 * each cover inside it, building one CoverInfo per cover with the material type copied from its
 * parent, and the finished array replaces the static COVER_LIST in one assignment. Every static
 * lookup scans COVER_LIST from end to start, so the last matching entry in document order wins.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;

import java.awt.Color;
import java.util.ArrayList;

public class CoverInfo
{
	public static final String MATERIAL_CUSTOM_COVER = "custom";
	public static final String MATERIAL_SUEDE = "suede";
	public static final String MATERIAL_SUEDE_PLAIN = "suede-plain";
	public static final String MATERIAL_LEATHER = "leather";
	
	// strings for cover list xml parser
	private static final String COVER_LIST_NODE = "CoverList";
	private static final String MATERIAL_NODE = "Material";
	private static final String COVER_NODE = "Cover";
	private static final String NAME_NODE = "Name";
	private static final String FILENAME_UI_NODE = "FilenameUI";
	private static final String TEXTURE_NODE = "Texture";
	private static final String ID_ATTR = "id";
	private static final String TYPE_ATTR = "type";
	private static final String CODE_ATTR = "code";

	/**
	 * Null until readCoverList first succeeds, and any lookup before then dereferences null. A
	 * parse that fails partway leaves the previous array in place, because it is only assigned
	 * after every cover is built.
	 */
	public static CoverInfo[] COVER_LIST;

	public final String id;
	public final LanguageString name;
	public final String material; // material type of the cover
	public final boolean diecut; // false if suede-plain or custom, true otherwise
	public final Color colorIcon;
	public final String coverImage; // cover image file name used by the UI
	public final String texture; // cover texture file name

	/**
	 * Every child of the root is treated as a material node, whatever its element name.
	 */
	private static void parseCoverListNode(Node nodeCoverList) 
	{
		ArrayList<CoverInfo> coverList = new ArrayList<CoverInfo>();
		ArrayList<Node> materialNodes = nodeCoverList.getChildNodesList();
		for (Node materialNode : materialNodes)	
		{
			parseMaterialNode(materialNode, coverList);
		}
		COVER_LIST = coverList.toArray(new CoverInfo[coverList.size()]);
	}

	/**
	 * The material comes from the type attribute and is shared by every child, each of which is
	 * parsed as a cover regardless of its element name.
	 */
	private static void parseMaterialNode(Node nodeMaterial, ArrayList<CoverInfo> coverList) 
	{
		String material = nodeMaterial.getAttributeValue(TYPE_ATTR);
		ArrayList<Node> coverNodes = nodeMaterial.getChildNodesList();
		for (Node coverNode : coverNodes)
		{
			coverList.add(parseCoverNode(coverNode, material));
		}
	}

	public CoverInfo(String id, LanguageString name, String material, Color colorIcon, String coverImage, String texture)
	{
		this.id = id;
		this.name = name;
		this.material = material;
		// Only suede-plain and custom covers are non-diecut; leather, suede and any other material
		// string count as diecut.
		this.diecut = !material.equals(MATERIAL_SUEDE_PLAIN) && !material.equals(MATERIAL_CUSTOM_COVER);
		this.colorIcon = colorIcon;
		this.coverImage = coverImage;
		this.texture = texture;
	}

	public String getName()
	{
		String language_code = Application.getLanguage();
		if (language_code == "fr")
			return name.fr;
		else
			return name.en;
	}

	public boolean isLeather()
	{
		return material.equals(MATERIAL_LEATHER);
	}
	
	public boolean isCustomCover()
	{
		return material.equals(MATERIAL_CUSTOM_COVER);
	}

	public String getId()
	{
		return id;  
	}

  
	/**
	 * Get the equivalent plain cover, assuming we are currently using a diecut cover 
	 */
	public static CoverInfo getPlainCoverSameColor(CoverInfo diecutCover) 
	{
		// Non-diecut covers come back unchanged. For leather, the last suede-plain cover in the
		// list is returned whatever its colour; otherwise the colour icon must also match. If no
		// suede-plain cover qualifies, the input cover itself is returned.
		if (!diecutCover.diecut)
			return diecutCover;
		if (diecutCover.material.equals(MATERIAL_LEATHER))
		{
			// get any plain cover
			for (int i = COVER_LIST.length; --i >= 0; )
				if (COVER_LIST[i].material.equals(MATERIAL_SUEDE_PLAIN))
					return COVER_LIST[i];
		}
		for (int i = COVER_LIST.length; --i >= 0; )
		{
			if (COVER_LIST[i].material.equals(MATERIAL_SUEDE_PLAIN) && COVER_LIST[i].colorIcon.equals(diecutCover.colorIcon))
				return COVER_LIST[i];
		}
		return diecutCover;
	}

	public static CoverInfo getCoverForId(String coverId)
	{
		// The id must be a decimal integer or parseInt throws. Example: "65" is looked up as "20",
		// while "70" is looked up as itself; null is returned when nothing matches.
		int coverInteger = Integer.parseInt(coverId);
		// ids 60-69 and 80-89 are mapped to cover 20
		if (
			(coverInteger >= 60 && coverInteger < 70)
			||
			(coverInteger >= 80 && coverInteger < 90)
			)
			coverId = "20";
		int i = COVER_LIST.length;
		while (--i >= 0)
			if (COVER_LIST[i].id.equals(coverId))
				return COVER_LIST[i];
		return null;
	}

	public static CoverInfo getCoverForMaterial(String coverMaterialName)
	{
		int i = COVER_LIST.length;
		while (--i >= 0)
			if (COVER_LIST[i].material.equals(coverMaterialName))
				return COVER_LIST[i];
		return null;
	}

	public static CoverInfo getCover(String coverColorName)
	{
		int i = COVER_LIST.length;
		// Matches either the English or the French name through LanguageString.equals, which calls
		// equals on both fields, so each scanned cover needs both names set.
		while (--i >= 0)
			if (COVER_LIST[i].name.equals(coverColorName))
				return COVER_LIST[i];
		return null;
	}

	
	public static class LanguageString
	{
		public String en;
		public String fr;
		
		/**
		 * An overload taking a String rather than an override of Object.equals, so it is only
		 * chosen when the argument's static type is String.
		 */
		public boolean equals(String coverColorName)
		{
			return en.equals(coverColorName) || fr.equals(coverColorName);
		}

		public String toString()
		{
			return en;
		}
	}
	
	public static boolean readCoverList(String xmlstring)
	{
		// Any failure, including a root other than CoverList, is printed to standard error and
		// reported only as false.
		boolean success = false;
    try
    {
    	SmallXMLParser XMLParser = new SmallXMLParser(xmlstring);
      Node coverListNode = XMLParser.getRootNode();
    	if (!coverListNode.getName().equals(COVER_LIST_NODE))
    		throw new XmlParseException("Invalid cover list xml string: can't find <" + COVER_LIST_NODE + "> node at root level");
    	parseCoverListNode(coverListNode);
    	success = true;
      XMLParser = null;
    }
		catch (Exception e)
		{
			System.err.println("Problem parsing cover list XML string:");
			System.err.println(e.toString());
		}
		return success;
	}

	public static CoverInfo parseCoverNode(Node nodeCover, String material)
	{
		// parse cover first attribute
		String coverId = nodeCover.getAttributeValue(ID_ATTR);
		// parse child nodes
		Color color = BookFactory.parseColor(nodeCover.getNode("Color"));
		// Color, FilenameUI and Texture are read as single named children; Name children are
		// gathered separately below.
		String filenameUI = nodeCover.getNode(FILENAME_UI_NODE).getText();
		String texture = nodeCover.getNode(TEXTURE_NODE).getText();		
		LanguageString name = new LanguageString();
		ArrayList<Node> childNodes = nodeCover.getChildNodesList();
		for (Node childNode : childNodes)
		{
			// Only the en and fr codes are kept; a later Name with the same code overwrites an
			// earlier one, and a missing language leaves that field null.
			if (childNode.getName().equals(NAME_NODE))
			{
				String code = childNode.getAttributeValue(CODE_ATTR);
				if (code.equals("en"))
					name.en = childNode.getText();					
				else if (code.equals("fr"))
					name.fr = childNode.getText();
			}
		}						
		return new CoverInfo(coverId, name, material, color, filenameUI, texture);
	}
	
	
	
}
