package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * One laid-out line of caption text, with its vertical position and its height. The fields are
 * public and mutable.
 */
public class CaptionLine
{
	private static final Logger logger = Log.getLogger();

	public String text;
	public float y;
	public float height;
	
	public CaptionLine(String text, float y, float height)
	{
		this.text = text;
		this.y = y;
		this.height = height;
	}

	/**
	 * Copy constructor. The text string is shared, which is harmless because Java strings are
	 * immutable.
	 */
	public CaptionLine(CaptionLine other)
	{
		this(other.text, other.y, other.height);
	}

	//--------------------------------------------------------------------------

	private static double pointsPerInch = 72.0;
	
	
	/**
	 * This function computes a word wrap, and fills the caption's internal lines array<br>
	 * <p>
	 * Since this function uses a text pane to compute the word wrapping, and the function to create a text pane is slow, you may pass down an existing tp to accelerate the code
	 * @param tp - optional
	 */
	public static void wordWrap(BasicCaption caption, JTextPane tp)
	{
		// Tomcat mode wraps by font metrics instead of a text pane. Both paths end by storing the
		// lines on the caption.
		if (Application.isTomcatMode())
		{
			Font f = FontBook.getFont(caption.getFontName(), caption.getFontSize());
			CaptionLine[] captionLines = WordWrapFontMetric.wordWrap(caption.getText(), caption.getWidth(), f);
			caption.setLines(captionLines);
		}
		else
			wordWrapJTextPane(caption, tp);
	}

	private static void wordWrapJTextPane(BasicCaption caption, JTextPane tp)
	{
		// A pane is created only when none is passed. A passed pane has its font, text and size
		// overwritten.
		if (tp == null)
			tp = new JTextPane();
		Font font = FontBook.getFont(caption.getFontName(), caption.getFontSize());
		tp.setFont(font);
		tp.setText(caption.getText());
		// using JTextPane scaling, in order to compute line height
		// using 72 dpi, we convert the caption width in points (e.g. 720 for a 10 inch wide page) into screen pixels.
		double pixelPerInch = 72;
		// Leave a safety margin of fontsize/8 at the right end of the line.
		double safetyZone = (double) font.getSize() / 8;
		// Worked example: width 720 pt with a 16 pt font gives a margin of 2, so the pane is (720
		// - 2) * 72 / 72 = 718 pixels wide. The width sets where lines wrap.
		tp.setSize((int) ((caption.getWidth() - safetyZone) * pixelPerInch / pointsPerInch), 100);
		ArrayList<CaptionLine> textLineList = new ArrayList<CaptionLine>();
		Rectangle view = null;
		int prevY = 0;
		int startCut = 0;
		int i = 0;
		Document doc = tp.getDocument();
		int docLength = doc.getLength();
		try
		{
			if (docLength > 0)
			{
				// Scans one character at a time. A new visual line starts wherever modelToView
				// reports a different y than before, and the text from startCut up to i is then
				// emitted as one line.
				for (i = 0; i < docLength; i++)
				{
					String c = doc.getText(i, 1);
					// ignore '\n' and '\r' (carriage return)
					if (c.equals("\n") || c.equals("\r"))
					{
						continue;
					}
					else
						view = tp.modelToView(i);
					// The first character seeds prevY, so it never starts a line by itself.
					if (i == 0)
					{
						prevY = (int) view.y;
					}
					if (prevY != view.y)
					{
						// The emitted line keeps the previous y but takes its height from the
						// current character's view.
						String txt = doc.getText(startCut, i - startCut);
						txt = getTextNoCRLF(txt, 0, txt.length(), '\r');
						txt = getTextNoCRLF(txt, 0, txt.length(), '\n');
						if (txt != null && !txt.equals(""))
							textLineList.add(new CaptionLine(txt, prevY, view.height));
						startCut = i;
						prevY = (int) view.y;
					}
				}
				// After the loop i equals docLength, so the text after the last y change becomes
				// the final line, placed at the last view's y.
				if (startCut != i)
				{
					String txt = doc.getText(startCut, i - startCut);
					txt = getTextNoCRLF(txt, 0, txt.length(), '\r');
					txt = getTextNoCRLF(txt, 0, txt.length(), '\n');
					if (txt != null && !txt.equals(""))
						textLineList.add(new CaptionLine(txt, view.y, view.height));
				}					
			}
		}
		catch (BadLocationException e)
		{
			// Lines collected before the bad offset are still stored on the caption.
			Utilities.print("CaptionUI::getTextLines() - BadLocationException");
		}
		// When no non-empty line was found, the caption gets null rather than an empty array.
		CaptionLine[] captionLines = textLineList.size() > 0 ? textLineList.toArray(new CaptionLine[textLineList.size()]) : null;
		caption.setLines(captionLines);
	}


	/**
	 * Returns t.substring(i1, i2) with every c removed. Scanning backwards keeps the remaining
	 * indices valid after each removal. Example: "a\nb\n" with '\n' gives "ab". Null in gives null
	 * out.
	 */
	private static String getTextNoCRLF(String t, int i1, int i2, char c)
	{
		if (t == null)
			return null;
		String txt = t.substring(i1, i2);
		int i = txt.length();
		while (--i >= 0)
		{
			char currc = txt.charAt(i);
			if (currc == c)
			{
				String newtxt = txt.substring(0, i);
				int l = txt.length();
				if (i+1 < l)
					newtxt += txt.substring(i+1, l); 
				txt = newtxt;
			}
		}
		return txt;
	}



	/**
	 * This static class is an alternative (purely Java) word wrapping algorithm based on font metrics, that does not use the JTextPane object. <br>
	 * It is used in Tomcat mode instead of the JTextPane algorithm.<br>
	 */
	public static class WordWrapFontMetric
	{
		private static double OPENJDK_FONT_METRICS_FUDGE_FACTOR;
		private static double OPENJDK_FONT_METRICS_FUDGE_FACTOR_ASCOT;
		private static boolean firstTime = true;

		static {
			// Chosen once per JVM. On OpenJDK the caption width is scaled by 1.17, or by 1.05 for
			// AscotSc; elsewhere the factor is 1.0.
			String javaVmName = System.getProperty("java.vm.name");
			if (javaVmName.contains("OpenJDK"))
			{
				OPENJDK_FONT_METRICS_FUDGE_FACTOR = 1.17;
				OPENJDK_FONT_METRICS_FUDGE_FACTOR_ASCOT = 1.05;
			}
			else
			{
				OPENJDK_FONT_METRICS_FUDGE_FACTOR = 1.0;
				OPENJDK_FONT_METRICS_FUDGE_FACTOR_ASCOT = 1.00;
			}
			logFudgeFactorWarningMessage();
		}
		
		/**
		 * Logs at most once, and only on OpenJDK.
		 */
		public static void logFudgeFactorWarningMessage()
		{
			if (firstTime && System.getProperty("java.vm.name").contains("OpenJDK"))
			{
				logger.info("Note: Using OPENJDK_FONT_METRICS_FUDGE_FACTOR = " + OPENJDK_FONT_METRICS_FUDGE_FACTOR);
				logger.info("Note: Using OPENJDK_FONT_METRICS_FUDGE_FACTOR_ASCOT = " + OPENJDK_FONT_METRICS_FUDGE_FACTOR_ASCOT);
				logger.info("    Under OpenJDK <= 1.7.0_45, the Font metrics reports erroneous TrueType font sizes, which fools our WordWrapFontMetric");
				logger.info("    We use a scaling factor here, that works only on the Baby book from Sample Studio....");
				logger.info("    The OpenJDK 1.7.0_60 __may__ have a fix for this. See http://bugs.debian.org/cgi-bin/bugreport.cgi?bug=657854");
				firstTime = false;
			}		
		}

		public static CaptionLine[] wordWrap(String caption_text, double caption_width, Font f)
		{
			// Parse the text, to separate each of the lines
			// We get rid of leading blanks (spaces and tabs) but not trailing blanks (everything up to the eol char is kept)
			if (caption_text == null)
				return null;
			// Example: a 300 pt caption on OpenJDK is treated as 351 pt, or 315 pt for AscotSc.
			if (f.getFamily().equals("AscotSc"))
				caption_width *= OPENJDK_FONT_METRICS_FUDGE_FACTOR_ASCOT;
			else
				caption_width *= OPENJDK_FONT_METRICS_FUDGE_FACTOR;
			ArrayList<CaptionLine> textLineList = new ArrayList<CaptionLine>();
	    // Type 5 is BufferedImage.TYPE_3BYTE_BGR. The 1x1 image exists only to obtain a Graphics2D
	    // for measuring.
	    BufferedImage _bufferedImage = new BufferedImage(1, 1, 5 );
	    Graphics2D fontGraphics = _bufferedImage.createGraphics();
	    fontGraphics.setFont(f);
	    FontRenderContext frc =  fontGraphics.getFontRenderContext();	
	    FontMetrics fm = fontGraphics.getFontMetrics();
	    int line_height = fm.getHeight(); 
	    double SAFETY_FACTOR = 1.0;
	    double MARGIN_RIGHT = 7; // pts 
	    caption_width = (double) Math.floor(caption_width);
			int y_position = 0;
			int end_of_word = 0;
			int start_of_word = 0;
			int start_of_line_pos = 0;
			int i = 0;
	    // Empty text gives one empty line at y 0, unlike null text, which returns null.
	    if (caption_text.isEmpty())
	    {
	    	// return an array with a single empty line, to ensure that the cursor can move there
	    	return new CaptionLine[] { new CaptionLine("", y_position, line_height) };
	    }
	    // CRLF and LFCR each collapse to one newline, so a pair counts as one break. A lone '\r'
	    // is stripped later.
	    caption_text = caption_text.replace("\r\n", "\n");
	    caption_text = caption_text.replace("\n\r", "\n");
	    do
	    {
		    // If only blanks remain, the last index is returned, so charAt stays in range.
		    start_of_word = getNextStartOfWord(caption_text, i);
		    char whitespacex = caption_text.charAt(start_of_word);
		    // A newline closes the line. y advances even for an empty line, so blank lines keep
		    // their vertical space but are not listed.
		    if (whitespacex == '\n') // check if any word left on this line
		    {
		    	String line_text = caption_text.substring(start_of_line_pos, start_of_word);
		    	line_text = line_text.replace("\r", ""); // remove carriage return 
		    	line_text = line_text.replace("\n", ""); // remove leftover \n
		    	if (!line_text.isEmpty())
		    		textLineList.add(new CaptionLine(line_text, y_position, line_height));
		    	y_position += line_height;
		    	i = start_of_word + 1;
		    	start_of_line_pos = i;
		    	continue;
		    }
		    end_of_word = getNextEndOfWord(caption_text, start_of_word);
    		i = end_of_word + 1;
		    // The candidate runs from the start of the line through this word, including the
		    // blanks between words.
		    String line_candidate = caption_text.substring(start_of_line_pos, end_of_word + 1);
    		Rectangle2D r2D = f.getStringBounds(line_candidate, frc);
    		// check if too long for caption width
    		// must subtract a margin, otherwise the last letter of the string may be outside the caption bounds         		
	    	if (!(r2D.getWidth() * SAFETY_FACTOR < caption_width - MARGIN_RIGHT))
	    	{
	    		// A word that overflows alone is emitted alone, so the loop always advances.
	    		// Otherwise the line ends before the word and i is rewound so the word starts the
	    		// next line.
	    		if (start_of_line_pos == start_of_word) // word was already too long on its own
	    			start_of_word = Math.min(end_of_word+1, caption_text.length()); // we add the trailing space, otherwise reading wrapped text is awkward!
	    		String line_text = caption_text.substring(start_of_line_pos, start_of_word);
	    		line_text = line_text.replace("\n", ""); // remove leftover \n
	    		if (!line_text.isEmpty())
	    			textLineList.add(new CaptionLine(line_text, y_position, line_height));
	    		start_of_line_pos = start_of_word;		    		
	    		// we did not add the word to the line
	    		// b/c the word may be broken on two lines ..
	    		i = start_of_line_pos;
	    		y_position += line_height;
        	continue;
	    	}
	    } while (i < caption_text.length()-1);
	    // Go until the last caret in the text (which is the character just before the last character)
	    // when last word left in the pipe
	    if (start_of_line_pos<=caption_text.length()-1)
	    {
	    	String line_text = caption_text.substring(start_of_line_pos, caption_text.length());
	    	line_text = line_text.replace("\r", ""); // remove carriage return 
	    	line_text = line_text.replace("\n", ""); // remove leftover \n
	    	if (!line_text.isEmpty())
	    		textLineList.add(new CaptionLine(line_text, y_position, line_height));
	    }
	    // Null when no non-empty line was found, for example text made only of newlines.
	    CaptionLine[] captionLines = textLineList.size() > 0 ? textLineList.toArray(new CaptionLine[textLineList.size()]) : null;				    
	    return captionLines;
		}

		/**
		 * Index of the first character at or after i that is not a space or tab. A newline counts
		 * as a non-blank so the caller can see it. If none is found, the last index is returned.
		 */
		private static int getNextStartOfWord(String s, int i)
		{
			for (; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c!=' ' && c!='\t')
				{
					return i;
				}
			}
			return s.length()-1;
		}

		/**
		 * Index of the last character before the next space, tab or newline, or the last index if
		 * there is none.
		 */
		private static int getNextEndOfWord(String s, int i)
		{
			for (; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c==' ' || c=='\t' || c=='\n')
				{
					return i-1;
				}
			}
			return s.length()-1;
		}

	}

}
