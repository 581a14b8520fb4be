/*
 * A Swing text pane shows a page element's caption on a scaled page view. It lays out and paints
 * its text offscreen at page-unit size, then stretches that image into its smaller on-screen
 * bounds. Setting updateText makes the next paint() resize the pane to image size, split the text
 * into CaptionLine records for the BasicCaption model, flag overflow, render into editorImage and
 * restore the screen size. paintComponent runs inside that offscreen pass: it draws the matching
 * slice of any background photo and shifts the text vertically. Pressing and dragging starts drag
 * and drop through the nested handler, which swaps captions or moves photos through the command
 * factory.
 */
package com.ixvitec.bookdesigner.gui.texteditor;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.ReplaceCaptionCmd;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.BackgroundPhotoUI;
import com.ixvitec.bookdesigner.gui.ClickListener;
import com.ixvitec.bookdesigner.gui.DTCaptionTransferable;
import com.ixvitec.bookdesigner.gui.DTPhoto;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.TextPageElementUI;
import com.ixvitec.bookdesigner.gui.TwoPageView;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/***********************************************************************
 * 	This is a base functionality class for all captionUI and headlineUI text pane, integrated in the photobook
 * 
 ***********************************************************************
 */
public abstract class CaptionUI extends JTextPane implements MouseListener, TextPageElementUI 
{
	/**
	 * Placeholder text shown when the caption is empty; any text containing it counts as empty in
	 * isTextFieldEmpty.
	 */
	protected static final String CLICK_HERE_TO_ENTER_TEXT_ONLY = Resource.BUNDLE.getString("CAPTION_DROPIN_CAPTION");
	protected static final Color  EMPTY_TEXT_BORDER_COLOR       = new Color(192,192,192);
	/**
	 * Hover border colour when the text fits; RED_BORDER_COLOR replaces it once the last laid-out
	 * line runs below the image height.
	 */
	protected static final Color  MOUSE_OVER_BORDER_COLOR       = new Color(224,224,224);
	protected static final Color  RED_BORDER_COLOR       	   = new Color(255,0,0);

   private static final boolean ENABLE_BORDER_SHOW_HIDE_ON_MOUSE_MOVE = false;
	

	/**
	 * Model element: supplies position and size in page units and, when it is a BasicCaption,
	 * receives the extracted lines, the overflow flag and the vertical alignment.
	 */
	protected final PageElement pageElement;

	/**
	 * On-screen size in pixels, equal to element size times scale; paint() temporarily swaps it
	 * for the image size while re-rendering.
	 */
	protected int width             = 0;
	protected int height            = 0;
	/**
	 * Default vertical alignment used when the caption model supplies none.
	 */
	protected final boolean alignOnTop;
	protected Color pageColor;

	/**
	 * Offscreen render at page-unit resolution, reallocated by getEditorImage only when its size
	 * changes.
	 */
	protected BufferedImage editorImage;
	/**
	 * Cached scaled copy of editorImage, cleared on each re-render so the next paint rescales it.
	 */
	protected Image  currentRenderedImage;
	/**
	 * True only during paint()'s recursive call into editorImage, so that call goes straight to
	 * Swing's painting.
	 */
	protected boolean paintingImage;
	/**
	 * Re-render request flag, consumed by the next paint().
	 */
	protected boolean updateText;
	protected ClickListener clickListener;
	private boolean mouseOver;
	/**
	 * When non-null the pane is non-opaque and paints the part of this photo that lies under the
	 * caption.
	 */
	private BufferedImage backgroundImage;
	/**
	 * A null border colour means no border is drawn.
	 */
	protected Color borderColor;
	protected Color mouseOverBorderColor;

	/**
	 * When true, setBorderColor ignores every change, so no border is ever set.
	 */
	private boolean neverDisplayBorder;

	/**
	 * Only compared by identity against RenderingHints.VALUE_TEXT_ANTIALIAS_ON in paintComponent.
	 */
	private Object renderingHints;

	/**
	 * Press event kept until release or until a drag is exported; it also marks that a press is in
	 * progress.
	 */
	private MouseEvent firstMouseEvent;

	/**
	 * Inverse of the view scale, converting screen pixels to page units; with scale 0.5 it is 2.0,
	 * so a 200 pixel wide pane renders at 400.
	 */
	protected double pointOverPixelRatio;

	/**
	 * Page width used to flip x in mirror mode; -1 means not mirrored.
	 */
	protected int mirrorWidth;

	private int verticalAlignmentDY;

	protected FontBook currentFont;

	/**
	 * Initial font size, horizontal and vertical alignment and text colour, captured once in the
	 * constructor from the BasicCaption or from ReplaceCaptionCmd defaults.
	 */
	protected final int initFontsize;

	protected final int initAlignment;

	protected final EnumVertAlignment initAlignmentV;

	protected final Color initTextColor;

	/**
	 * Logical visibility; over a background image the component stays shown while this flag alone
	 * decides whether text is drawn.
	 */
	private boolean visibility;


	/**
	 * True while the placeholder is displayed; the first click replaces it with the subclass's
	 * style text.
	 */
	private boolean noUserDefineTextEntered;
	
	
	/**
	 * Image size is the screen size times pointOverPixelRatio, e.g. 150x40 pixels at scale 0.5
	 * gives 300x80; the existing image is reused when the size matches.
	 */
	protected BufferedImage getEditorImage()
	{
		int width  = (int)(pointOverPixelRatio*this.width);
		int height = (int)(pointOverPixelRatio*this.height);
		if( editorImage == null 
		 || width  != editorImage.getWidth()
		 || height != editorImage.getHeight() )
		{
			editorImage  = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		}
		return editorImage;
	}

	/**
	 * Scales the image once with SCALE_SMOOTH and reuses that copy until paint() clears it;
	 * drawImage still stretches the cached copy to the current area.
	 */
	protected void scaleAndDrawPreRenderedImage(Graphics g, BufferedImage image)
   {
      if( image == null )
      {
         return ;
      }

      Graphics2D g2 = ((Graphics2D)g);
      int areaWidth  = getWidth();
      int areaHeight = getHeight();

      if( currentRenderedImage == null )
      {
         currentRenderedImage = image.getScaledInstance( areaWidth, areaHeight, Image.SCALE_SMOOTH );
      }      
      g2.drawImage( currentRenderedImage, 0, 0, areaWidth, areaHeight, this );
   }

	/**
	 * Border changes are dropped entirely when neverDisplayBorder is set.
	 */
	protected void setBorderColor(Color color)
	{
		if(!neverDisplayBorder)
		{
			borderColor = color;
		}
	}
	
	/**
	 * Compares by reference, so passing the same Color object is a no-op; the foreground is white
	 * on black pages and black otherwise.
	 */
	protected void setPageColor(Color pageColor)
	{
		if( this.pageColor != pageColor )
		{
			this.pageColor = pageColor;
			setBackground(pageColor);
			setForeground(pageColor.equals(Color.black) ? Color.white : Color.black);
		}
	}
	
	/**
	 * Returns the free space below the last character in image units, or across the width when
	 * verticalText is set; e.g. image height 300 with last character at y 100, height 20 gives
	 * 180. A BadLocationException yields 1.
	 */
	protected int getFloorDY(boolean verticalText)
	{
		try
		{
			Rectangle end = modelToView( getDocument().getLength()-1 );
			return (verticalText ? getImageWidth() : getImageHeight()) - (end.y  + end.height);
		}
		catch( BadLocationException e )
		{
			return 1;
		}
	}
	
	/**
	 * Walks the document one character at a time and starts a new line whenever a character's
	 * modelToView y differs from the current line's y. Line breaks are skipped when comparing but
	 * stay in the extracted text until getTextNoCRLF strips them; empty lines are dropped. For
	 * "ab\ncd" wrapping after the newline, 'c' at index 3 closes "ab", and the tail "cd" is added
	 * after the loop.
	 */
	protected CaptionLine[] getTextLines()
	{
		ArrayList<CaptionLine> textLineList = new ArrayList<CaptionLine>(); // array to hold the CaptionLine objects 
		Rectangle bounds  = null;
		int currentY      = 0;
		int startIndex    = 0;
		int i             = 0;
		Document document = getDocument();
		int characterCount = document.getLength();
		
		try
      {
			// Step through the document a character at a time 
			// extracting the bounding box of each character
			for (i = 0; i < characterCount; i++ ) 
			{
				String c = document.getText(i, 1); // Get the current text character
				if (!c.equals("\n") && !c.equals("\r"))
				{
					// Get its bounding rectangle, and compare the new y with 
					// the stored one. If the character is on a different line, 
					// extract the substring from the start of the line to the character 
					// preceding this one, and record the bounds of the line created
				
					bounds = modelToView( i );
					
					// currentY is seeded from the first character only when position 0 is not a
					// line break; otherwise it starts at 0.
					if( i == 0 )
						currentY = bounds.y;

					// A closed line records its own top y but the height of the character that
					// started the next line.
					if( currentY != bounds.y)
					{
						String lineText = document.getText( startIndex, i - startIndex );
						lineText = getTextNoCRLF( lineText, 0, lineText.length(), '\r');
						lineText = getTextNoCRLF( lineText, 0, lineText.length(), '\n');
						if( lineText != null && !lineText.equals( "" )) // Do not add empty text
						{
							textLineList.add( new CaptionLine( lineText, currentY, bounds.height ) );
						}

						startIndex = i;
					   currentY = bounds.y;
					}
				}
			}
			
			// The last line - the same as above for the last line
			if ( startIndex != i)
			{
				String lineText = document.getText( startIndex, i - startIndex );
				lineText = getTextNoCRLF( lineText, 0, lineText.length(), '\r');
				lineText = getTextNoCRLF( lineText, 0, lineText.length(), '\n');
				if( lineText != null && !lineText.equals( "" )) // Do not add empty text
				{
					textLineList.add( new CaptionLine( lineText, bounds.y, bounds.height ) );
				}
			}
		}
		catch (BadLocationException ble)
		{
			// could not extract bounds from the document 

			Utilities.print("CaptionUI::getTextLines() - BadLocationException");
		}
		
		// Creates and return the array
		return (CaptionLine[])textLineList.toArray( new CaptionLine[textLineList.size()] ); 		
	}
	
	/**
	 * Cuts the substring, then removes every occurrence of eolChar. It scans backwards so removals
	 * never shift the indices still to be visited; null input returns null.
	 */
	private String getTextNoCRLF(String originalText, int startIndex, int index, char eolChar)
	{
		if( originalText  == null )
		{
			return null;
		}
		String text = originalText.substring(startIndex,index);
		for( int i=text.length(); --i >=0; )
		{
			char c = text.charAt(i);
			if( c==eolChar )		
			{
				String newtext = text.substring(0,i);
				int length = text.length();
				if( i+1 < length )				
				{
					newtext+= text.substring(i+1, length);
				}
				text = newtext;
			}
		}
		return text;
	}

	
	/**
	 * The page colour is set before the text colour is validated against it, and opacity is off
	 * whenever a background image must show through.
	 */
	public CaptionUI(ClickListener clickListener,PageElement pageElement, double scale, Color pageColor, 
	                 boolean alignOnTop, int mirrorWidth, boolean neverDisplayBorder,BufferedImage backgroundImage)
	{
		this.backgroundImage = backgroundImage; 
		this.clickListener = clickListener;
		this.pageElement = pageElement;
		this.alignOnTop = alignOnTop;
		this.neverDisplayBorder =neverDisplayBorder;
		
		setPageColor(pageColor);
		setOpaque( backgroundImage==null);
		visibility  = true;

		// translate the coordinates in order to account for the inversion of the x axis in mirror mode
		//
		double xpoint = pageElement.getX();
		// Mirrors x across the page, e.g. mirrorWidth 1000, x 100, width 200 gives 700.
		if (mirrorWidth != -1)
			xpoint = mirrorWidth - xpoint - pageElement.getWidth();

		// Page units to screen pixels; at scale 0.5 an element at (100, 50) sized 300x80 lands at
		// (50, 25) sized 150x40.
		int x = (int)(xpoint * scale);
		int y = (int)(pageElement.getY() * scale);

		width  = (int)(pageElement.getWidth() * scale);
		height = (int)(pageElement.getHeight() * scale);
         
        // Only stores the hint; paintComponent applies it.
        if( Settings.instance().isHighQualityRendering() )
        {
            setRenderingHints(RenderingHints.VALUE_TEXT_ANTIALIAS_ON);            
        }
        
        // Captions take font, size, alignments and colour from their model; other elements fall
        // back to the current ReplaceCaptionCmd settings and BasicCaption defaults.
        if( pageElement instanceof BasicCaption ) 
        {
            BasicCaption basicCaption = (BasicCaption)pageElement;
    		String fontname = basicCaption.getFontName();
    		currentFont = FontBook.get( fontname );

    		initFontsize = basicCaption.getFontSize();
    		initAlignment = basicCaption.getAlignment();
    		initAlignmentV = basicCaption.getVertAlignment();
            // Over a photo the stored colour is kept as is; on a plain page it is checked against
            // the page colour.
            initTextColor = isOverImageBackground() ? basicCaption.getColor() :BasicCaption.validateTextColor(basicCaption.getColor(),pageColor);
    		Font font = FontBook.getFont( currentFont, initFontsize);
    		setFont( font );
            // A caption already marked as overflowing starts with the red hover border.
            mouseOverBorderColor =  basicCaption.isOverflow() ? RED_BORDER_COLOR:MOUSE_OVER_BORDER_COLOR;
        }
        else
        {
            currentFont = FontBook.get(ReplaceCaptionCmd.currentFontname);
            initFontsize =ReplaceCaptionCmd.currentFontsize;
            initAlignment = ReplaceCaptionCmd.currentAlignment;
            initAlignmentV = BasicCaption.DEFAULT_TEXT_ALIGNMENTV;
            initTextColor = isOverImageBackground() ?BasicCaption.DEFAULT_TEXT_COLOR:BasicCaption.validateTextColor(BasicCaption.DEFAULT_TEXT_COLOR,pageColor);
            mouseOverBorderColor = MOUSE_OVER_BORDER_COLOR;
           
        }
		
		setLocation(x,y);
		setSize(width,height);
		
		// Alignment and colour go to the whole document as paragraph attributes; vertical
		// alignment is written into the model.
		setTextAlignment( this, initAlignment );
		setTextVertAlignment( initAlignmentV );
		setTextColor( this, initTextColor);

		this.mirrorWidth = mirrorWidth;
		// Stored here because getImageWidth, getImageHeight and paintComponent all divide out the
		// scale through it.
		pointOverPixelRatio = 1.0/scale;

		// define & initialize the transfer handler for this text pane  
		// for the Drag & Drop process
		//
		setEditable(false);
		setDoubleBuffered(false);
		setTransferHandler( new CaptionUITransferHandler()  );
		
		// Register a mouse listener & mouse motion listener for the drag & drop process
		addMouseListener(this);
		// A drag export starts only after a press and a move of more than 2 pixels on either axis;
		// Ctrl selects COPY, otherwise MOVE. Clearing firstMouseEvent limits each press to one
		// export.
		addMouseMotionListener(new MouseMotionAdapter() 
		{
			 public void mouseDragged(MouseEvent e) 
			 {				
				if(firstMouseEvent!=null)
				{
					e.consume();
					
					int ctrlMask = InputEvent.CTRL_DOWN_MASK;					
					int action = ((e.getModifiersEx() & ctrlMask) == ctrlMask) 
					           ? TransferHandler.COPY
					           : TransferHandler.MOVE;
					int dx = Math.abs(e.getX() - firstMouseEvent.getX());
					int dy = Math.abs(e.getY() - firstMouseEvent.getY());
					
					//Determine whether this was a drag or a click
					//If the mouse moved more than 2 pixels, start the drag
					if(dx > 2 || dy > 2) 
					{
						JComponent c = (JComponent)e.getSource();
						TransferHandler handler = c.getTransferHandler();
						handler.exportAsDrag(c, firstMouseEvent, action);
						firstMouseEvent = null;
					}
				}
			 }				 
			 
			 // Mouse motion is forwarded only when the pane sits in a PagePane inside a
			 // TwoPageView.
			 public void mouseMoved( MouseEvent e) 
			 {
				 Container parent = getParent();
				 if(parent instanceof PagePane &&  parent.getParent() instanceof TwoPageView )
				 {
				 	((TwoPageView)parent.getParent()).mouseMovedOverPhoto(e);
				 }
			 }
		});
	}
	
	/**
	 * Keeps the logical visibility flag in step with Swing visibility.
	 */
	public void setVisible( boolean aFlag)
	{
		super.setVisible( aFlag );
		visibility  = aFlag;
	}	

	/**
	 * With a background image the component stays shown so the photo slice keeps painting; only
	 * the flag changes, and paintComponent then skips the text.
	 */
	public void setVisibleBackgroundAware( boolean visible )
	{
		if( backgroundImage==null)
		{
			setVisible( visible );
		}
		else
		{
			super.setVisible( true );
		}
		visibility = visible;
	}
	
	public boolean isRealtimeUpdate()
	{
	    return true;
	}
	
	public boolean isOverImageBackground()
	{
	   return backgroundImage!= null;
	}
    /**
     * Only flags the request; the layout and rendering happen in the next paint().
     */
    public void updateText() 
	{
		updateText=true;
	}

	/**
	 * Empty input is replaced by the placeholder in 12pt Arial. The text is stored only when it
	 * differs from the current text, and the comparison happens before trailing CR and LF are
	 * trimmed.
	 */
	public void setText(String text)
	{		
		noUserDefineTextEntered = false; 
		if(isTextFieldEmpty( text ))
		{
			text = getClickHereToEnterText();
			setFont(FontBook.getFont("Arial",12));
			noUserDefineTextEntered = true;
		}
		
		if(!text.equals(getText()))
		{
			text = removeTrailingCRLF(text);		// Trim line delimiters from the end of the text line (they are not relavent)
			super.setText(text);
			updateText();
		}		
	}
	
	/**
	 * Drops trailing '\n' and '\r' but never the first character, so "abc\n\n" becomes "abc" while
	 * "\n" stays "\n". It skips the string only when it is the placeholder instance itself.
	 */
	private String removeTrailingCRLF(String text)
	{
	    String result = text;
	    try
	    {
	        int i;
	        if(result != null && result != CaptionUI.CLICK_HERE_TO_ENTER_TEXT_ONLY)
	        {
	            for(i=result.length()-1; i > 0 
	                && (result.charAt(i) == '\n' || result.charAt(i) == '\r'); i--)
                {
	                result = result.substring(0,i);
                }
	        }
	    }
	    catch(Exception e)
	    {
	        Utilities.print("CaptionUI::removeTrailingCRLF : " + e.toString());
	    }
	    return result;
	}

	/**
	 * Subclasses supply the placeholder text and the text that replaces it on the first click.
	 */
	protected abstract String getClickHereToEnterText();
	protected abstract String getTextStyle();

	
	public boolean isTextFieldEmpty()
	{	
		return isTextFieldEmpty( getText() );
	}
	
	/**
	 * Null, whitespace-only, or any text containing the placeholder all count as empty.
	 */
	public static boolean isTextFieldEmpty( String text)
	{
		if( text == null )
		{
			return true;
		}
		
		if( text.trim().equals("") )
		{
			return true;
		}
		
		if( text.contains(CaptionUI.CLICK_HERE_TO_ENTER_TEXT_ONLY) )
		{
			return true;
		}

		
		return false;
	}
	
	/**
	 * Screen size converted back to page units, the size at which text is laid out and rendered.
	 */
	public int getImageWidth()
	{
		return (int)(pointOverPixelRatio * width);
	}
	public int getImageHeight()
	{
		return (int)(pointOverPixelRatio*height);
	}
	
	public double getElementWidth()
	{
		return pageElement.getWidth();
	}
	
	public double getElementHeight()
	{
		return pageElement.getHeight();
	}
	
	public int getPageNumber()
	{
		return pageElement.getPageNumber();
	}
	
	public int getElementId()
	{
		return pageElement.getElementId();
	}

	public boolean isEmpty()
	{
		return pageElement.isEmpty();
	}
	
	/**
	 * Changes only the recorded FontBook; the Swing font set on the pane is left as is.
	 */
	public void setFont(FontBook font)
	{
		currentFont = font;		
	}
	
	public FontBook getCurrentFont()
	{
		return currentFont;
	}
	
	public double getFontRatio()
	{
	    return currentFont.getRatio();
	}
	
	public int getInitFontsize()
	{
		return initFontsize;
	}
	
	public int getInitAlignment()
	{
		return initAlignment;
	}
	
	public EnumVertAlignment getInitVertAlignment() 
	{
		return initAlignmentV;
	}
	
	public Color getInitTextColor()
	{
		return initTextColor;
	}
	
	/**
	 * Selects everything so the paragraph attributes cover the whole text, merges them without
	 * replacing others, then collapses the selection to 0.
	 */
	public static void setTextAlignment( JTextPane editor, int alignment )
	{
		editor.selectAll();
		SimpleAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setAlignment(attr, alignment );
		editor.setParagraphAttributes( attr, false );
		editor.select( 0, 0 );
		editor.repaint();
	}
	
	/**
	 * Only a BasicCaption stores vertical alignment; other elements ignore it.
	 */
	public void setTextVertAlignment( EnumVertAlignment alignmentv )
	{
		if( pageElement instanceof BasicCaption )
		{
			((BasicCaption)pageElement).setVertAlignment( alignmentv );
		}
	}
	
	/**
	 * Same select-all, apply and deselect pattern as setTextAlignment, applied to the foreground
	 * colour.
	 */
	public static void setTextColor( JTextPane editor, Color color)
	{
		editor.selectAll(); 
		SimpleAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setForeground(attr, color );
		editor.setParagraphAttributes( attr, false );
		editor.select( 0, 0 );
		editor.repaint();
	}
	
	public void setForeground(Color color)
   {      
		super.setForeground( color );
	}
	
	/**
	 * An empty caption is reset so the placeholder shows again.
	 */
	public void editorClosed()
	{
		if( isTextFieldEmpty() )
		{
			setText(null);
		}
	}
	
	/**
	 * On a pending update the pane is resized to image size so text wraps at page-unit width, the
	 * lines go to the model, and the pane paints itself into editorImage. paintingImage routes
	 * that inner call to super.paint, then the screen size is restored. Every call ends by drawing
	 * the scaled image and any border.
	 */
	public void paint(Graphics g)
	{			
		if( paintingImage )
		{
			super.paint(g);
			return ;				
		}
		
		if( updateText )
		{		
		   updateText = false;
		   currentRenderedImage = null;
		   setSize(getImageWidth(),getImageHeight());

		   if( pageElement instanceof BasicCaption )
         {
            BasicCaption basicCaption = (BasicCaption)pageElement;
            CaptionLine[] textLine = getTextLines();
            basicCaption.setLines( textLine );          
            // Overflow is checked only with more than one line, so a single long line never turns
            // the border red.
            if(textLine!=null && textLine.length > 1)
            {
               // Bottom of the last line; e.g. tops 0, 20, 40 with height 20 give 60, which
               // overflows a 50 unit high image.
               float textheight = textLine[textLine.length-1].y + textLine[textLine.length-1].height;
               if( textheight > getImageHeight() )
               {
                  mouseOverBorderColor = RED_BORDER_COLOR;
                  basicCaption.setOverflow( true );
                  setBorderColor(mouseOverBorderColor);
               }
               else 
               {
                  mouseOverBorderColor = MOUSE_OVER_BORDER_COLOR;
                  basicCaption.setOverflow( false );
               }                  
            }
            else 
            {
               mouseOverBorderColor = MOUSE_OVER_BORDER_COLOR;
               basicCaption.setOverflow( false );
            }                  
         }
         
	      // Recursive paint into the offscreen image; the flag must be reset before the pane
	      // returns to screen size.
	      Graphics2D big = getEditorImage().createGraphics(); 
	      paintingImage = true;
	      paint(big);
	      paintingImage = false;
	      big.dispose(); 		   
		   setSize(width,height);      
		}
				
		scaleAndDrawPreRenderedImage( g, editorImage );
		
		// The border is drawn in screen pixels, after the scaled image.
		if(borderColor != null)
		{
			g.setColor( borderColor );
			g.drawRect(0, 0, width-1, height-1 );			
		}
		
		setPageColor(pageColor);
	}
	
	/**
	 * Runs only inside the offscreen render, so all coordinates are in image units. The photo's
	 * page bounding box is scaled to fill, offset relative to this pane and multiplied by
	 * pointOverPixelRatio to line up with the photo beneath.
	 */
	public void paintComponent(Graphics g)
	{		
		if( backgroundImage!=null )
		{			
			BoundingBox imageBB = BackgroundPhotoUI.getImageBoundingBox( 1.0/pointOverPixelRatio, mirrorWidth ,pageElement.getPage().isCustomCoverPage(), pageElement.getPage().getPageNumber() );
			Dimension imageDim  = new Dimension( backgroundImage.getWidth(null),backgroundImage.getHeight(null) ) ;
			double scale = Utilities.scaleToFill( imageDim, new Dimension((int)imageBB.getWidth(), (int)imageBB.getHeight())  );
					
			int x = (int)((imageBB.getX() - getX())*pointOverPixelRatio); // The coordinates are set to display the image
			int y = (int)((imageBB.getY() - getY())*pointOverPixelRatio); // at the photo location on the page with the zoom factor

			int width =  (int)(imageDim.getWidth()*scale*pointOverPixelRatio);
			int height =  (int)(imageDim.getHeight()*scale*pointOverPixelRatio);			
			g.drawImage( backgroundImage, x, y, width, height, this );
			
			// While logically hidden, only the photo slice is drawn.
			if(!visibility)
			{
				return;
			}
		}
		
		boolean verticalText = false;
		// Default is TOP when alignOnTop is set or the caption overflows, else BOTTOM; a non-null
		// alignment on the caption model overrides both.
		EnumVertAlignment alignment = alignOnTop || mouseOverBorderColor== RED_BORDER_COLOR
		                            ? EnumVertAlignment.TOP :EnumVertAlignment.BOTTOM;
		if( pageElement instanceof BasicCaption )		
		{
			EnumVertAlignment useralignment = ((BasicCaption)pageElement).getVertAlignment();
			if( useralignment != null )
			{
				alignment = useralignment;
			}
		}
		int dy = 0;
		// The free space dy is filled with page colour when there is no photo. BOTTOM shifts the
		// text down by dy, any other non-TOP alignment by half; e.g. dy 180 becomes 90.
		if( alignment != EnumVertAlignment.TOP )
		{
			dy = getFloorDY( verticalText );			
		   if( backgroundImage == null ) 
		   {
			   g.setColor( pageColor );
			   g.fillRect( 0, 0, getImageWidth() , dy );		   
		   }
			if( alignment ==  EnumVertAlignment.BOTTOM )
			{
				g.translate( 0, dy );
			}
			else 
			{
				dy/=2;
				g.translate( 0, dy );
			}
		}
	
		
		if( renderingHints == RenderingHints.VALUE_TEXT_ANTIALIAS_ON )
        {
           Graphics2D g2 = ((Graphics2D)g);
           g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);           
           g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                               RenderingHints.VALUE_RENDER_QUALITY);
           super.paintComponent(g2);            
        }
        else
        {
           super.paintComponent(g);                           
        }
		
		// Undoes the translation so the caller's Graphics is left as it was received.
		if( alignment != EnumVertAlignment.TOP )
		{
			if( alignment ==  EnumVertAlignment.BOTTOM )
			{
				g.translate( 0, -dy );
			}
			else 
			{
				g.translate( 0, - dy );
			}
		}	
	}
	
    public void setRenderingHints(Object renderingHints)
    {        
        this.renderingHints = renderingHints;        
    }
	
	/**
	 * The first click on a placeholder swaps in the style text through super.setText, bypassing
	 * the placeholder handling and the re-render flag; the listener is notified on every click.
	 */
	public void mouseClicked(MouseEvent e)
	{
      if(noUserDefineTextEntered)
      {
         noUserDefineTextEntered = false;
         super.setText(getTextStyle());
      }
      
	   clickListener.componentClicked( this );
	}

	/**
	 * The press is stored for drag detection in mouseDragged; release discards it.
	 */
	public void mousePressed(MouseEvent e){firstMouseEvent = e;}
	public void mouseReleased(MouseEvent e){firstMouseEvent = null;}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}

	
	/**
	 * Forces a re-render in every case. Showing makes the pane visible with the hover border;
	 * hiding removes the border and, for empty captions, also hides the text.
	 */
	public void showMouseOverPageBorder(boolean show)
	{
	   updateText = true;
		if( show )
		{
			setVisible(true);
			setBorderColor(mouseOverBorderColor);
		}
		else if( isTextFieldEmpty() )
		{
			setBorderColor( null );
			setVisibleBackgroundAware(false);
		}
		else 
		{			
			setBorderColor(null);
		}
		
		repaint();
	}

	public class CaptionUITransferHandler extends TransferHandler
	{
		protected Transferable createTransferable(JComponent comp)
		{			
			// The dragged payload wraps this pane itself.
			return new DTCaptionTransferable((CaptionUI)comp);
		}
		
		protected void exportDone(JComponent source, Transferable data, int action)
		{
		   // nothing to clean up
		}
		

		/**
		 * A photo dropped from this same page is ignored; otherwise it is added to this page and
		 * its origin slot is replaced with a DTPhotoTransferable built from the origin page and
		 * element id.
		 */
		private boolean importPhoto(DTPhoto dndOrigin)
		{
			int droppedPhotoFromPageNo = dndOrigin.getPageNumber();
			int pageno = getPageNumber();
					
			if( droppedPhotoFromPageNo == pageno )    // op on its own page
			{
				Utilities.print("Caption - Photo drop on its own page.. do nothing");
				return false;												
			}

			// add the photo to the page
			CommandFactory.execute( EnumCommand.ADD_PHOTO_TO_PAGE, new Object[]{dndOrigin,pageno} );

			// delete the photo from its origin
			DTPhoto dropin =  new DTPhotoTransferable(droppedPhotoFromPageNo, dndOrigin.getElementId());
			CommandFactory.execute( EnumCommand.REPLACE_PHOTO, new Object[]{dndOrigin, dropin} );
			
			return true;
		}


		/**
		 * Dropping a caption on itself, with the same page and element id, does nothing; any other
		 * pair is swapped through SWAP_CAPTION using both page numbers and element ids.
		 */
		private boolean importCaption(DTCaptionTransferable source, CaptionUI destCaption)
		{
			// 1) Do not swap identical caption elements - no need 
			if(source.getPageNumber() == destCaption.getPageNumber() &&
				source.getElementId() == destCaption.getElementId())
			{
				Utilities.print("Caption - swapping same caption  --  do nothing");							
				return false;
			}
			
			Utilities.print("Caption - swapping text:");			
			Utilities.print("   src <"+source.getText()+">");			
			if(destCaption != null)
			{
				Utilities.print("  dest <"+destCaption.getText()+">");							
			}
			
			// 2) Execute caption Swapping command 
			CommandFactory.execute( EnumCommand.SWAP_CAPTION, new Object[]{
						source.getPageNumber(), 
						source.getElementId(), 
						destCaption.getPageNumber(), 
						destCaption.getElementId()} );
			
			return true;
		}
	   
		/**
		 * Tries the string flavor first, expecting a DTCaptionTransferable object, then the photo
		 * flavor. STOP_DND runs only on paths that reach the second attempt, since a caption
		 * import returns before it.
		 */
		public boolean importData(JComponent comp, Transferable t)
		{				
			// 1) Import data from a dragged caption  
			try 
			{
				Object data = t.getTransferData(DataFlavor.stringFlavor);
				
				if(data != null && data instanceof DTCaptionTransferable)
				{
					return importCaption((DTCaptionTransferable)data, (CaptionUI)comp);
				}
			} 
			catch (UnsupportedFlavorException ufe) 
			{   Utilities.print("Caption - importData (string): unsupported data flavor - "+ufe.toString());
			}
			catch (Exception e) 
			{	Utilities.printStack(e,"Caption - importData (string) exception");
			}


			// 2) Import data from image DTPhoto  
			try 
			{
				Object data = t.getTransferData(DTPhotoTransferable.pinpImageFlavor);
							
				if( data != null && data instanceof DTPhoto)
				{
					return importPhoto((DTPhoto)data);
				}
			} 
			catch (UnsupportedFlavorException ufe) 
			{   Utilities.print("Caption - importData (image): unsupported data flavor - "+ufe.toString());
			}
			catch (Exception e) 
			{	Utilities.printStack(e,"Caption - importData (image) exception");
			}
			finally
			{
				SystemCommandFactory.execute( EnumSystemCommand.STOP_DND, null );
			}
			return false;
		}
	   				
		/**
		 * Drags may copy or move; mouseDragged chooses between them from the Ctrl key.
		 */
		public int getSourceActions(JComponent comp)
		{
			return COPY_OR_MOVE;
		}
		
		/**
		 * Accepts a drop when any offered flavor is the photo flavor or the string flavor.
		 */
		public boolean canImport(JComponent comp, DataFlavor[] flavors) 
		{
			for (int i = 0; i < flavors.length; i++) 
			{
				if (DTPhotoTransferable.pinpImageFlavor.equals(flavors[i]) || DataFlavor.stringFlavor.equals(flavors[i])) 
				{
					return true;
				}
			}
			return false;
		}		
		   
	}

	/**
	 * Returns the lines stored by the last re-render, or null for elements that are not captions.
	 */
	public CaptionLine[] getLines()
	{
		if( pageElement instanceof BasicCaption )
		{
			return ((BasicCaption)pageElement).getLines();
		}
		return null;
	}
	
	
}
