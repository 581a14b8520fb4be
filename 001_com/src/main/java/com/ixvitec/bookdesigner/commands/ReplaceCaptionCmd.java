/*
 * Sets a page caption's text, style, lines and, optionally, metadata, with undo. The constructor
 * stores its arguments and passes itself to the command manager. doIt normalizes the text, sets it
 * to null if it has characters outside ISO-8859-1, and calls updateBook. updateBook swaps the
 * command's stored values with the caption's, so undoIt calling it again restores the earlier
 * state. The static current* fields keep the last style applied.
 */
package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BookChangedEvent;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Replace the caption of a page
 */
public
class ReplaceCaptionCmd extends AbstractCommand {
	/**
	 * Shared ISO-8859-1 encoder used only for canEncode checks; text that needs a character
	 * outside that set is reported as unsupported.
	 */
	static CharsetEncoder latin1Encoder = Charset.forName("ISO-8859-1").newEncoder();

	/**
	 * Style of the last caption text set by this command. Captions that are still empty start
	 * from it (CaptionUI, TextEditor).
	 */
	public static String currentFontname = Application.DEFAULT_FONTNAME;
	public static int currentFontsize = Application.DEFAULT_FONTSIZE;
	public static int currentAlignment = Application.DEFAULT_TEXT_ALIGNMENT;
	public static Color currentColor = Application.DEFAULT_TEXT_COLOR;

	private Book book;
	/**
	 * Filled by updateBook with the caption's text just before it is overwritten; undoIt writes it
	 * back.
	 */
	private String oldText;
	private String newText;
	private TextAttr oldTextAttr;
	private TextAttr newTextAttr;
	private int pageNumber;
	private int elementId;
	/**
	 * Lines to apply on the next updateBook call. After each call this holds the caption's
	 * previous lines instead, ready for the reverse call.
	 */
	private CaptionLine[] lines;
	/**
	 * Metadata to copy into the caption. When null, updateBook leaves the caption's metadata
	 * alone, both on do and on undo.
	 */
	private Map<String,String> metadata;

	/**
	 * Captures the caption's current text and attributes into oldText/oldTextAttr, and its lines
	 * into lines, before overwriting them. Each call therefore swaps the stored values: do saves
	 * the original for undo, and undo saves the new value again.
	 */
	private void updateBook(String text, TextAttr textAttr) {
		Page page = book.getPage(pageNumber);
		BasicCaption c = (BasicCaption) page.getPageElement(elementId);

		oldText = c.getText();
		oldTextAttr = new TextAttr(c);
		// Take the lines to apply before this field is overwritten with the caption's current
		// ones.
		CaptionLine[] textLines = lines;
		lines = c.getLines(true);

		if(metadata != null) {
			// Make sure that we keep the same metadata map object.

			Map<String,String> metadataCopy = new HashMap<String,String>(metadata);

			Map<String,String> targetMetadata = c.getMetadata();
			// Save the caption's current entries for the reverse call before clearing them.
			// metadataCopy was taken above because metadata is reassigned here.
			metadata = new HashMap<String,String>(targetMetadata);
			targetMetadata.clear();

			for(Map.Entry<String, String> entry : metadataCopy.entrySet()) {
				targetMetadata.put(entry.getKey(), entry.getValue());
			}
		}

		// The new values are written only after every old value has been captured. doIt passes
		// null text when the input failed the character check.
		c.setText(text);
		c.setTextAttr(textAttr);
		c.setLines(textLines);

		// Passes the before and after text, the page, its layout id and the element to the book's
		// text history, then raises a CAPTION_CHANGED hint for this page.
		book.updateTextHistory(oldText, text, textAttr, pageNumber, page.getPageLayoutId(), elementId);
		book.bookChanged(new BookChangedEvent.Hint(pageNumber, BookChangedEvent.Kind.CAPTION_CHANGED));
	}

	public static
	boolean isSupportedCharacters(String text) {
		try {
			// Null or empty text counts as supported. Otherwise the text first goes through
			// replaceSupportedCharacters, and only the result of that replacement must be
			// encodable in ISO-8859-1.
			return (text == null || text.length() == 0) || latin1Encoder.canEncode(BasicCaption.replaceSupportedCharacters(text));
		} catch(Exception e) {
			// Any exception during the check is logged together with the text, and the text is
			// then accepted.
			Utilities.print("isSupportedCharacters -- "+e.toString()+"\n"+text);
			return true;
		}
	}

	public ReplaceCaptionCmd(Book
		book,
		Integer pageNumber,
		Integer elementId,
		String newtext,
		TextAttr newTextAttr,
		CaptionLine[] lines,
		Map<String,String> metadata
		)
	{
		this.book = book;
		// Unboxing throws NullPointerException for a null page number or element id. Every field
		// is assigned before invokeCommand receives this half-built command.
		this.pageNumber = pageNumber.intValue();
		this.elementId = elementId.intValue();
		this.newText = newtext;
		this.newTextAttr = newTextAttr;
		this.lines = lines;
		this.metadata = metadata;
		manager.invokeCommand(this);
	}

	public
	EnumUndoHistoryCmd doIt() {
		// Normalize the text first, so characters that replaceCuteCharacters rewrites are judged
		// in their replaced form.
		newText = BasicCaption.replaceCuteCharacters(newText);

		if(!isSupportedCharacters(newText)) {
			// The warning is queued on the Swing event thread and does not block. The command goes
			// on and applies null text to the caption.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("UNSUPPORTED_CHARACTER_SET"));
				}
			});
			newText=null;
		}

		updateBook(newText, newTextAttr);
		// Only a non-null style updates the shared current style; a change with no style keeps the
		// previous values.
		if (newTextAttr != null) {
			currentFontname = newTextAttr.fontname;
			currentFontsize = newTextAttr.fontsize;
			currentAlignment = newTextAttr.alignment;
			currentColor = newTextAttr.fontcolor;
		}
		return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
	}

	public
	boolean undoIt() {
		// Same swap as doIt: the values doIt saved go back on the caption, and the values being
		// replaced are saved again.
		updateBook(oldText, oldTextAttr);
		// Unlike doIt, undo also asks for a UI refresh of this page's content.
		CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[] { new Integer(pageNumber) });
		return true;
	}

	public static
	void main(String[] args) {
		// Standalone check. It normalizes a sample text and, if the whole text fails, tests each
		// character on its own and prints every one that is rejected.
		String str = "Walter's Mother was born at Eastbay.  Walter Hartley moved to Millbrook Cottage in April 9th, 1861, to the service of Lord Northtown of Highfield Abbey, probably as a gate keeper.  Most of the traffic to the Abbey would be through one or other of the three gates on the main or Harbour Road.  Moving Feb 28th, 1863 to the Front Lodge, he likely became a fisherman then, a job we know he held from records in his diary and his son Peter Thomas told us in 1955 and also mentioned that Alpine Cottage was torn down a few weeks before we (Oliver Hartley and Harry Fenwick) got there in 1955.  The family also lived at Alpine Cottage for years. P.T. told us Rupert was born at Westpool which we visited.\n \n"+
			"Walter and Edith were both interred at Greenvale Churchyard.  Walter died at 12 Example Terrace, Northtown.\n"+
			"1861 - April 9, he moved to Millbrook Cottage to the service of Lord Northtown of Highfield Abbey- he probably was a gate keeper. (Most of the traffic to the Abbey would be through one or the other of the three gates on the Main or Harbour Road).\n"+
			"1863 - Feb 28, Walter moved to Front Lodge.  His family lived at Alpine Cottage for years.  (Alpine Cottage was torn down in 1955 and was rebuilt.)  He worked for the County Transport for years.  He worked for 1 \u00a3 a week.\n"+
			"1869 - Jan 18, Walter left Highfield Abbey and went to Mr. Pryce' Cottage to live.\n"+
			"1869 - Oct 7, Walter went to Mr. Lawson's Cottage, rent to be 7 \u00a3 10 s per year.\n"+
			"1875 - Oct 19, Walter took possession of Mr. E. Pryce' home.\n"+
			"1880 - April 16, Walter was V. President of Juvenile Branch of the O.I. of O.F. - Castle Lodge.\n"+
			"1889 - Oct 14, removed from Pool Cottage - moved to 12 Example Terrace, Northtown.\n"+
			"1901 - Oct 27, Clara Jane (Hartley) Fenwick to Rupert---\"Mother (Edith Marlow) weighs 13 stones - 11 pounds--\"\n"+
			"1901 or 1902, (Letter from Walter Hartley to son Rupert Hartley and wife Nellie).\n"+
			"- Don't you ever talk of coming home to see us?  Then that you are married now-- it is different.\"\n"+
			" \n"+
			"IN EVER LOVING MEMORY OF WALTER HARTLEY,\n"+
			"WHO DIED MAY 2ND, 1909, AGED 66 YEARS. \n"+
			"INTERRED AT GREENVALE CHURCHYARD.\n"+
			"A light is from the household gone, a voice we loved is stilled,\n"+
			"A place is vacant in our home, which never can be filled.\n"+
			" \n"+
			"Edith Marlow - Edith's mother was from Eastbay.  She kept company with a man named Ashby who was a son of a well-known family of Eastbay.  He went to sea and wanted to marry, but the Marlow family would not allow it.  She died after Edith's birth.  The Ashby man vowed to support Edith.  He died a single man.\" - Mabel Pryce - granddaughter to Edith.\n"+
			"From a letter from Dora Pryce, daughter of Mabel Pryce in 1998.  My mother was sleeping with her Grandmother Edith (Marlow) Hartley and she woke up one morning to find her Gran dead beside her.  That would have been in 1915.";

		str = BasicCaption.replaceCuteCharacters(str);
		if(!isSupportedCharacters(str)) {
			System.out.println("Here is the list of unsupported characters:");
			for(int i=0;i<str.length();i++) {
				String testedStr = str.substring(i,i+1);
				if(!isSupportedCharacters(testedStr))
					System.out.println("<"+testedStr+">");
			}
		} else
			System.out.println("all characters of the given text are supported");
	}
}
