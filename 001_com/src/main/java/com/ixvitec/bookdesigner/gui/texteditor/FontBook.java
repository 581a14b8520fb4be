package com.ixvitec.bookdesigner.gui.texteditor;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.util.Log;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * The fonts available in the text editor, with the adjustments needed to
 * match their width in a pdf file.
 */
public class FontBook {

	static private final Logger logger = Log.getLogger();

	/**
	 * Deprecated entries still resolve through get and are still loaded by initFonts. Each shares
	 * its ratio and space sizes with the entry that follows it.
	 */
	@Deprecated
	public static final FontBook ARIAL = new FontBook(
			"Arial",
			":/windows/fonts/arial.ttf",
			0.9951742388862943,
			new double[] { 2.775, 3.0069999999999997, 3.96, 5.095 });
	public static final FontBook LIBERATION_SANS = new FontBook(
			"Liberation Sans",
			":/windows/fonts/LiberationSans-Regular.ttf",
			0.9951742388862943,
			new double[] { 2.775, 3.0069999999999997, 3.96, 5.095 });

	@Deprecated
	public static final FontBook TIMES = new FontBook(
			"Times",
			":/windows/fonts/times.ttf",
			1.0057837391217055,
			new double[] { 2.980, 3.020, 3.960, 4.920 });
	public static final FontBook LIBERATION_SERIF = new FontBook(
			"Liberation Serif",
			":/windows/fonts/LiberationSerif-Regular.ttf",
			1.0057837391217055,
			new double[] { 2.980, 3.020, 3.960, 4.920 });

	@Deprecated
	public static final FontBook COMIC = new FontBook(
			"Comic",
			":/windows/fonts/comic.ttf",
			0.9858657243816255,
			new double[] { 3.990, 4.120, 3.990, 5.040 });

	@Deprecated
	public static final FontBook PALATINO = new FontBook( "Palatino", ":/windows/fonts/pala.ttf", 1.005607476635514, new double[] { 2.68, 2.78, 3.96, 5.00 } );

	public static final FontBook ALLEGRO = new FontBook( "Allegro", ":/windows/fonts/AllegroSc.ttf", 0.9870317002881844, new double[] { 2.93, 3.08, 4.14, 4.9 } );
	public static final FontBook ASCOT = new FontBook( "Ascot", ":/windows/fonts/AscotSc.ttf", 0.9886792452830189, new double[] { 2.03, 3.06, 3.10, 4.00 } );
	public static final FontBook JENNY = new FontBook( "Jenny", ":/windows/fonts/JennySc.ttf", 0.9877488514548239, new double[] { 8.7, 10.02, 11.98, 15.04 } );

	/**
	 * From here on every font shares JENNY's ratio and ASCOT's space sizes.
	 */
	public static final FontBook DOSIS = new FontBook( "Dosis", ":/windows/fonts/Dosis-Regular.ttf", 0.9877488514548239, new double[] { 2.03, 3.06, 3.10, 4.00 } );
	public static final FontBook SACRAMENTO = new FontBook( "Sacramento", ":/windows/fonts/Sacramento-Regular.ttf", 0.9877488514548239, new double[] { 2.03, 3.06, 3.10, 4.00 } );
	public static final FontBook DANCING_SCRIPT = new FontBook( "Dancing Script", ":/windows/fonts/DancingScript-Regular.ttf", 0.9877488514548239, new double[] { 2.03, 3.06, 3.10, 4.00 } );
	public static final FontBook HANDLEE = new FontBook( "Handlee", ":/windows/fonts/Handlee-Regular.ttf", 0.9877488514548239, new double[] { 2.03, 3.06, 3.10, 4.00 } );
	public static final FontBook JOSEFIN_SANS = new FontBook( "Josefin Sans", ":/windows/fonts/JosefinSans-Regular.ttf", 0.9877488514548239, new double[] { 2.03, 3.06, 3.10, 4.00 } );
	public static final FontBook OPEN_SANS = new FontBook( "Open Sans", ":/windows/fonts/OpenSans-CondLight.ttf", 0.9877488514548239, new double[] { 2.03, 3.06, 3.10, 4.00 } );
	public static final FontBook AMATIC_SC_SANS = new FontBook( "Amatic SC", ":/windows/fonts/AmaticSC-Regular.ttf", 0.9877488514548239, new double[] { 2.03, 3.06, 3.10, 4.00 } );
	public static final FontBook AMATIC_SC_SANS_BOLD = new FontBook( "Amatic SC Bold", ":/windows/fonts/AmaticSC-Bold.ttf", 0.9877488514548239, new double[] { 2.03, 3.06, 3.10, 4.00 } );

	// The font size in the pdf is defined as 12.
	public static final int FONT_SIZE_RATIO = 12;

	// name of the font, displayed in text editor
	private final String enum_name;
	// the file name of the font.
	private final String filename;
	// the adjustment ratio to be applied to each character to get the correct
	// width for the font in a pdf file.
	private double ratio;
	/**
	 * Width of a space per font size range, indexed by getSpaceSize, so it needs at least four
	 * entries.
	 */
	private double[] spaceSize;

	private static String[] envfonts = null;

	/**
	 * The font caches: at most 20 fonts are kept cached.
	 */
	private static HashMap<String, Font> fontCache = new HashMap<String, Font>();
	/**
	 * keep track of the history of which font is newly cached for purge when
	 * there is too much fonts cached.
	 */
	private static LinkedList<String> fontCacheHistory = new LinkedList<String>();

	/**
	 * Counts font creations, including failed ones. It starts at 0, so System.gc runs on the 1st,
	 * 21st, 41st, and so on.
	 */
	private static int workaround_jdk_bug_id_7074159_gc_counter = 0;
	private static final int WORKAROUND_JDK_BUG_ID_7074159_GC_FREQUENCY = 20;

	/**
	 * Create a {@link FontBook} instance.
	 * 
	 * @param name
	 *            name of the font
	 * @param filename
	 *            file name of the font.
	 * @param ratio
	 *            the adjustment ratio to be applied to each character to get
	 *            the correct width for the font in a pdf file
	 * @param spaceSize
	 *            the width of a space for the font size ranges used by
	 *            {@link #getSpaceSize(int)}
	 */
	private FontBook( String name, String filename, double ratio, double[] spaceSize) {

		enum_name = name;
		this.ratio = ratio;
		this.spaceSize = spaceSize;

		// On OS X the fonts are looked up by system font name or in the user's font folder
		if( Application.isMacOSX() ) {
			
			// Only the presence of this property matters; any value keeps the path given to the
			// constructor.
			if( System.getProperty( "LOCAL_TOMCAT_DEV" ) != null ) {
	
				this.filename = filename;

			} else {
			
				// Each known name maps either to a file under the user's ~/Library/Fonts or to a
				// bare family name without ".ttf". getFont opens a bare family name with new Font
				// instead of loading a file.
				if ( name.equals("Liberation Sans") ) {
						this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/LiberationSans-Regular.ttf").toString();

				} else if( name.equals("Liberation Serif") ) {
						this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/LiberationSerif-Regular.ttf").toString();

				} else if( name.equals("Arial") ) {
					this.filename = "Helvetica";
				} else if( name.equals("Times") ) {
					this.filename = "Times";
				} else if( name.equals("Comic") ) {
					this.filename = "Comic Sans MS";
				} else if( name.equals("Palatino") ) {
					this.filename = "Palatino";

				} else if( name.equals("Allegro") ) {
					this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/AllegroSc.ttf").toString();
				} else if( name.equals("Ascot") ) {
					this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/AscotSc.ttf").toString();
				} else if( name.equals("Jenny") ) {
					this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/JennySc.ttf").toString();

				} else if( name.equals("Dosis") ) {
					this.filename = "Dosis";
				} else if( name.equals("Sacramento") ) {
					this.filename = "Sacramento";
				} else if( name.equals("Dancing Script") ) {
					this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/DancingScript-Regular.ttf").toString();
				} else if( name.equals("Handlee") ) {
					this.filename = "Handlee";
				} else if( name.equals("Josefin Sans") ) {
					this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/JosefinSans-Regular.ttf").toString();
				} else if( name.equals("Open Sans") ) {
					this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/OpenSans-CondLight.ttf").toString();
				} else if( name.equals("Amatic SC") ) {
					this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/AmaticSC-Regular.ttf").toString();
				} else if( name.equals("Amatic SC Bold") ) {
					this.filename = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Fonts/AmaticSC-Bold.ttf").toString();

				} else {
					// Names not listed here keep the given path.
					this.filename = filename;
				}
			}

		} else {
			this.filename = filename;
		}	
	}

	public String toString() {

		return enum_name;
	}

	public String getName() {

		return enum_name;
	}

	/**
	 * A name with the ":/windows/fonts/" prefix is resolved against Application.fontsFolder. For
	 * example ":/windows/fonts/pala.ttf" gives fontsFolder/pala.ttf. OS X paths and family names
	 * are returned unchanged.
	 */
	public String getFilename() {

		if(filename.startsWith(":/windows/fonts/")) {
			return new File( Application.fontsFolder, filename.substring(":/windows/fonts/".length() ) ).getAbsolutePath();
		} else {
			return filename;
		}

	}

	/**
	 * Get the possible new filename for this font according to the new fontpath
	 * @param fontpath the folder to look for the font in, or null for the default
	 * @return the absolute path of the font file
	 */
	public String getFilename( String fontpath ) {
		
		if (fontpath==null) return getFilename();
		
		// Only the last path element is kept. A family name such as "Helvetica" therefore becomes
		// fontpath/Helvetica.
		String nameNoPath = (new File( getFilename() )).getName();

		File newFilename = new File( fontpath, nameNoPath );

		return newFilename.getAbsolutePath();
	}

	public double getRatio() {

		return ratio;
	}

	/**
	 * Sizes below 12 use index 0, 12 to 13 use 1, 14 to 17 use 2, and 18 and above use 3. For
	 * example, size 13 gives spaceSize[1].
	 */
	public double getSpaceSize( int fontsize ) {

		int index = 0;
		if (fontsize>=18) index = 3;
		else if (fontsize>=14) index = 2;
		else if (fontsize>=12) index = 1;

		return spaceSize[index];

	}

	/**
	 * Initialize all fonts.
	 */
	public static void initFonts() {
		
		// Loads all 17 fonts at size 12, plain style. The cache holds 20, so all of them stay
		// cached until three more entries are added.
		getFont(ARIAL.enum_name,FONT_SIZE_RATIO);
		getFont(LIBERATION_SANS.enum_name,FONT_SIZE_RATIO);
		getFont(TIMES.enum_name,FONT_SIZE_RATIO);
		getFont(LIBERATION_SERIF.enum_name,FONT_SIZE_RATIO);
		getFont(COMIC.enum_name,FONT_SIZE_RATIO);
		getFont(PALATINO.enum_name,FONT_SIZE_RATIO);
		
		getFont(ALLEGRO.enum_name,FONT_SIZE_RATIO);
		getFont(ASCOT.enum_name,FONT_SIZE_RATIO);
		getFont(JENNY.enum_name,FONT_SIZE_RATIO);

		getFont(DOSIS.enum_name,FONT_SIZE_RATIO);
		getFont(SACRAMENTO.enum_name,FONT_SIZE_RATIO);
		getFont(DANCING_SCRIPT.enum_name,FONT_SIZE_RATIO);
		getFont(HANDLEE.enum_name,FONT_SIZE_RATIO);
		getFont(JOSEFIN_SANS.enum_name,FONT_SIZE_RATIO);
		getFont(OPEN_SANS.enum_name,FONT_SIZE_RATIO);
		getFont(AMATIC_SC_SANS.enum_name,FONT_SIZE_RATIO);
		getFont(AMATIC_SC_SANS_BOLD.enum_name,FONT_SIZE_RATIO);
	}
		
	/**
	 * Get a font with its font name and font size
	 * 
	 * @param fontname
	 * @param fontsize
	 * @return the font, or null if it could not be created
	 */
	public static Font getFont( String fontname, int fontsize ) {

		// An unknown name makes get return null, and getFont then throws NullPointerException at
		// fontbook.getName().
		FontBook fontbook = FontBook.get(fontname);
		return getFont( fontbook, fontsize );
	}
	
	/**
	 * Get a font with its font name and font size.
	 * 
	 * @param fontbook
	 * @param fontsize
	 * @return the font, or null if it could not be created
	 */
	public static Font getFont( FontBook fontbook, int fontsize ) {

		return getFont(fontbook,Font.PLAIN,fontsize);
	}
	
	/**
	 * Get a font with its font name and font size.
	 * 
	 * @param fontbook
	 * @param style
	 * @param fontsize
	 * @return the font, or null if it could not be created
	 */
	public static Font getFont( FontBook fontbook, int style, int fontsize ) {
		
		// The key is name, size and style, for example "Liberation Sans_12_0" for plain style. The
		// same font in another size or style is a separate entry.
		StringBuffer key = new StringBuffer(fontbook.getName());
		key.append("_").append(fontsize);
		key.append("_").append(style);
		
		Font font = fontCache.get( key.toString() );
		if( font==null ) {
			try {
				// Files are loaded at the default size and then derived to the requested style and
				// size.
				if (fontbook.getFilename().endsWith(".ttf")) {
					font = Font.createFont(Font.TRUETYPE_FONT, new File(fontbook.getFilename()));
					font = font.deriveFont( style, fontsize );
				} else {
					// Only a family name reaches this point. The AWT Font constructor does not
					// fail for an unknown family; it falls back to a default font.
					font = new Font(fontbook.getFilename(), style, fontsize);
				}
				// Only fonts created without an exception are cached.
				fontCache.put( key.toString(), font );
				fontCacheHistory.addLast(key.toString());
				
				logger.info( "Creating font: " + key.toString() );

				// Eviction is in insertion order, not by use. A cache hit does not protect an
				// entry, and the oldest entry is dropped when a 21st is added.
				if( fontCache.size() > 20) {
					
					fontCache.remove(fontCacheHistory.getFirst());
					fontCacheHistory.removeFirst();
				}

				if( workaround_jdk_bug_id_7074159_gc_counter++ % WORKAROUND_JDK_BUG_ID_7074159_GC_FREQUENCY == 0 ) {

					System.gc();
				}

			} catch ( Exception e ) {
				
				// On failure null is returned and nothing is cached, so the next call tries again.
				logger.error("Error creating font: " + key.toString(), e);
				e.printStackTrace();
			}

		}

		return font;
	}
	
	public static void dumpCacheInfo() {

		for (String s : fontCache.keySet()) {
			logger.debug(s);
		}
	}

	/**
	 * Get the FontBook object with the specific font name. So far only widely
	 * used standard fonts are supported. It should be enough for adjusting font
	 * width this way.
	 * 
	 * @param fontname the name of the font.
	 * @return the {@link FontBook} of the font name.
	 */
	public static FontBook get( String fontname ) {

		// The match is exact and case-sensitive on the display name. A null name throws
		// NullPointerException, and an unknown name returns null.
		if( fontname.equals( ARIAL.enum_name ) ) {
			return ARIAL;
		}
		if( fontname.equals( LIBERATION_SANS.enum_name ) ) {
			return LIBERATION_SANS;
		}
		if( fontname.equals( LIBERATION_SERIF.enum_name ) ) {
			return LIBERATION_SERIF;
		}

		if( fontname.equals( TIMES.enum_name ) ) {
			return TIMES;
		}
		if( fontname.equals( PALATINO.enum_name ) ) {
			return PALATINO;
		}

		if( fontname.equals( COMIC.enum_name ) ) {
			return COMIC;
		}

		if( fontname.equals( ALLEGRO.enum_name ) ) {
			return ALLEGRO;
		}
		if( fontname.equals( ASCOT.enum_name ) ) {
			return ASCOT;
		}
		if( fontname.equals( JENNY.enum_name ) ) {
			return JENNY;
		}

		if( fontname.equals( DOSIS.enum_name ) ) {
			return DOSIS;
		}
		if( fontname.equals( SACRAMENTO.enum_name ) ) {
			return SACRAMENTO;
		}
		if( fontname.equals( DANCING_SCRIPT.enum_name ) ) {
			return DANCING_SCRIPT;
		}
		if( fontname.equals( HANDLEE.enum_name ) ) {
			return HANDLEE;
		}
		if( fontname.equals( JOSEFIN_SANS.enum_name ) ) {
			return JOSEFIN_SANS;
		}
		if( fontname.equals( OPEN_SANS.enum_name ) ) {
			return OPEN_SANS;
		}
		if( fontname.equals( AMATIC_SC_SANS.enum_name ) ) {
			return AMATIC_SC_SANS;
		}
		if( fontname.equals( AMATIC_SC_SANS_BOLD.enum_name ) ) {
			return AMATIC_SC_SANS_BOLD;
		}

		return null;
	}

	public static void main( String[] args ) {

		try {
			// This is a standalone loop. It reloads LiberationSans-Regular.ttf from the working
			// directory each time and draws with it at three scaled transforms.
			for( int i = 0; i < 50000; i++ ) {
				Font afont = Font.createFont( Font.TRUETYPE_FONT, new File( "LiberationSans-Regular.ttf" ) );
				BufferedImage bimg = new BufferedImage( 100, 200, BufferedImage.TYPE_INT_ARGB );
				Graphics2D gs = bimg.createGraphics();
				gs.setFont( afont.deriveFont( Font.PLAIN, new AffineTransform(10f, 0f, 0f, 10f, 10f, 10f) ) );
				gs.drawString( "This is font load test", 0, 0 );
				gs.setFont( afont.deriveFont( Font.PLAIN, new AffineTransform(12f, 0f, 0f, 12f, 10f, 10f) ) );
				gs.drawString( "$%^**&()^^%$#^&***)(", 0, 0 );
				gs.setFont( afont.deriveFont( Font.PLAIN, new AffineTransform(14f, 0f, 0f, 14f, 10f, 10f) ) );
				gs.drawString( "F%^.wqiwexhuam,ox,251719280-+", 0, 0 );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
