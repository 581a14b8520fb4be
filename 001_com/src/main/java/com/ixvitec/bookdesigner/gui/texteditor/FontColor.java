/*
 * A fixed palette of named text colours, built as static constants of a class whose only
 * constructor is private, so these constants are the only instances that can exist. Each constant
 * pairs a name string with an AWT Color. get(String) turns a stored name back into the shared
 * constant, and toString and getName give back that same name. Because of this, a colour saved by
 * its name comes back from get as the identical object and can be compared with ==.
 */
package com.ixvitec.bookdesigner.gui.texteditor;

import java.awt.Color;

/**
 * Works like an enum: no code outside the class can create instances, so the set of colours is
 * exactly the constants declared below.
 */
public class FontColor {

	/**
	 * Color.white is RGB 255,255,255. Constants are created in declaration order when the class
	 * loads.
	 */
	public static final FontColor BLANC = new FontColor( "BLANC", Color.white );
	/**
	 * Color(int,int,int) takes red, green and blue channels from 0 to 255, so this is a mid grey
	 * with all three channels at 127.
	 */
	public static final FontColor GRIS_50 = new FontColor( "GRIS_50", new Color(127, 127, 127));

	public static final FontColor BLACK = new FontColor( "BLACK", Color.black );
	public static final FontColor CREME = new FontColor( "CREME", new Color( 241,226, 194 ) );

	public static final FontColor ROSE_PALE = new FontColor( "ROSE_PALE", new Color( 243, 214, 212 ) );
	public static final FontColor BLEU_PALE = new FontColor( "BLEU_PALE", new Color( 183, 208, 215 ) );
	public static final FontColor VERT_CLAIR = new FontColor( "VERT_CLAIR", new Color( 204, 225, 172 ) );
	public static final FontColor JAUNE_FONCE = new FontColor( "JAUNE_FONCE", new Color( 248, 195, 0 ) );
	public static final FontColor CORAIL = new FontColor( "CORAIL", new Color( 238, 154, 133 ) );
	public static final FontColor BLEU_DUR = new FontColor( "BLEU_DUR", new Color( 102, 153, 255 ) );
	public static final FontColor VERT = new FontColor( "VERT", new Color( 191, 205, 117 ) );
	public static final FontColor ORANGE = new FontColor( "ORANGE", new Color( 231, 120, 23 ) );
	public static final FontColor ROSE_TROPICAL = new FontColor( "ROSE_TROPICAL", new Color( 231, 120, 95 ) );
	public static final FontColor BLEU_ELECT = new FontColor( "BLEU_ELECT", new Color( 102, 102, 255 ) );
	public static final FontColor VERT_AVOCAT = new FontColor( "VERT_AVOCAT", new Color( 102, 153, 51 ) );
	public static final FontColor ROUGE = new FontColor( "ROUGE", new Color( 218, 37, 29 ) );
	public static final FontColor ROUGE_RUBIS = new FontColor( "ROUGE_RUBIS", new Color( 143, 84, 68 ) );
	public static final FontColor BLEU_FONCE = new FontColor( "BLEU_FONCE", new Color( 51, 0, 204 ) );
	public static final FontColor VERT_FONCE = new FontColor( "VERT_FONCE", new Color( 0, 102, 51 ) );
	public static final FontColor MARRON_FONCE = new FontColor( "MARRON_FONCE", new Color( 113, 98, 91 ) );
	public static final FontColor LILAS = new FontColor( "LILAS", new Color( 186, 143, 186 ) );
	public static final FontColor TURQUOISE = new FontColor( "TURQUOISE", new Color( 0, 255, 255 ) );
	public static final FontColor ROSE_VIF = new FontColor( "ROSE_VIF", new Color( 254, 4, 122 ) );
	public static final FontColor VERT_LIME = new FontColor( "VERT_LIME", new Color( 211, 219, 5 ) );
	public static final FontColor BLEU_VERT = new FontColor( "BLEU_VERT", new Color( 15, 130, 120 ) );
	public static final FontColor ROUGE_CLASSIQUE = new FontColor( "ROUGE_CLASSIQUE", new Color( 138, 31, 36 ) );
	public static final FontColor VERT_OLIVE = new FontColor( "VERT_OLIVE", new Color( 75, 82, 0 ) );
	public static final FontColor BLEU_SARCELLE = new FontColor( "BLEU_SARCELLE", new Color( 0, 71, 82 ) );
	public static final FontColor ROUGE_BRIQUE = new FontColor( "ROUGE_BRIQUE", new Color( 95, 16, 0 ) );
	public static final FontColor BLEU_OCEAN = new FontColor( "BLEU_OCEAN", new Color( 16, 36, 76 ) );

	/**
	 * Key that get compares against. It must match the constant's field name, because get matches
	 * the exact string and is case-sensitive.
	 */
	private final String enum_name;
	private final Color color;

	/**
	 * Private, so the palette cannot be extended from outside the class. Name and colour are
	 * stored as given, without checks.
	 */
	private FontColor( String name, Color color ) {

		enum_name = name;
		this.color = color;
	}

	/**
	 * Returns the same key that get accepts, so a value shown or saved through toString looks up
	 * back to this constant.
	 */
	public String toString() {

		return enum_name;
	}

	public String getName() {

		return enum_name;
	}

	public Color getColor() {

		return color;
	}

	/**
	 * Scans the constants one by one in the same order as their declarations, using case-sensitive
	 * equals. For example, "BLACK" returns BLACK, but "black" or "Black" returns null. A null
	 * argument throws NullPointerException at the first equals call. A new constant needs its own
	 * branch here too; otherwise get returns null for its name.
	 */
	public static FontColor get( String name ) {

		if( name.equals( FontColor.BLANC.enum_name ) ) {
			return FontColor.BLANC;
		}
		if( name.equals( FontColor.GRIS_50.enum_name ) ) {
			return FontColor.GRIS_50;
		}

		if( name.equals( FontColor.BLACK.enum_name ) ) {
			return FontColor.BLACK;
		}
		if( name.equals( FontColor.CREME.enum_name ) ) {
			return FontColor.CREME;
		}

		if( name.equals( FontColor.ROSE_PALE.enum_name ) ) {
			return FontColor.ROSE_PALE;
		}
		if( name.equals( FontColor.BLEU_PALE.enum_name ) ) {
			return FontColor.BLEU_PALE;
		}
		if( name.equals( FontColor.VERT_CLAIR.enum_name ) ) {
			return FontColor.VERT_CLAIR;
		}
		if( name.equals( FontColor.JAUNE_FONCE.enum_name ) ) {
			return FontColor.JAUNE_FONCE;
		}
		if( name.equals( FontColor.CORAIL.enum_name ) ) {
			return FontColor.CORAIL;
		}
		if( name.equals( FontColor.BLEU_DUR.enum_name ) ) {
			return FontColor.BLEU_DUR;
		}
		if( name.equals( FontColor.VERT.enum_name ) ) {
			return FontColor.VERT;
		}
		if( name.equals( FontColor.ORANGE.enum_name ) ) {
			return FontColor.ORANGE;
		}
		if( name.equals( FontColor.ROSE_TROPICAL.enum_name ) ) {
			return FontColor.ROSE_TROPICAL;
		}
		if( name.equals( FontColor.BLEU_ELECT.enum_name ) ) {
			return FontColor.BLEU_ELECT;
		}
		if( name.equals( FontColor.VERT_AVOCAT.enum_name ) ) {
			return FontColor.VERT_AVOCAT;
		}
		if( name.equals( FontColor.ROUGE.enum_name ) ) {
			return FontColor.ROUGE;
		}
		if( name.equals( FontColor.ROUGE_RUBIS.enum_name ) ) {
			return FontColor.ROUGE_RUBIS;
		}
		if( name.equals( FontColor.BLEU_FONCE.enum_name ) ) {
			return FontColor.BLEU_FONCE;
		}
		if( name.equals( FontColor.VERT_FONCE.enum_name ) ) {
			return FontColor.VERT_FONCE;
		}
		if( name.equals( FontColor.MARRON_FONCE.enum_name ) ) {
			return FontColor.MARRON_FONCE;
		}
		if( name.equals( FontColor.LILAS.enum_name ) ) {
			return FontColor.LILAS;
		}
		if( name.equals( FontColor.TURQUOISE.enum_name ) ) {
			return FontColor.TURQUOISE;
		}
		if( name.equals( FontColor.ROSE_VIF.enum_name ) ) {
			return FontColor.ROSE_VIF;
		}
		if( name.equals( FontColor.VERT_LIME.enum_name ) ) {
			return FontColor.VERT_LIME;
		}
		if( name.equals( FontColor.BLEU_VERT.enum_name ) ) {
			return FontColor.BLEU_VERT;
		}
		if( name.equals( FontColor.ROUGE_CLASSIQUE.enum_name ) ) {
			return FontColor.ROUGE_CLASSIQUE;
		}
		if( name.equals( FontColor.VERT_OLIVE.enum_name ) ) {
			return FontColor.VERT_OLIVE;
		}
		if( name.equals( FontColor.BLEU_SARCELLE.enum_name ) ) {
			return FontColor.BLEU_SARCELLE;
		}
		if( name.equals( FontColor.ROUGE_BRIQUE.enum_name ) ) {
			return FontColor.ROUGE_BRIQUE;
		}
		if( name.equals( FontColor.BLEU_OCEAN.enum_name ) ) {
			return FontColor.BLEU_OCEAN;
		}
		// Reached when no constant's name matches. Callers must handle the null result, for
		// example an unknown or misspelled colour name.
		return null;
	}
}
