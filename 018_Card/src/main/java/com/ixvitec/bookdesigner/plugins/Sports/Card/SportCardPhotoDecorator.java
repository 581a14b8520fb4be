/*
 * Draws player details onto three sports-card layouts, each registered as an image set with its
 * own overlay art, click zones and text lines measured in that card's pixel grid. The constructor
 * builds all three layouts, and getOverlay paints the text for whichever set is active on top of
 * the image the superclass produces. Each setter stores a value and fires a change event, so the
 * next overlay request redraws with it. Team and overlay hue are also kept in static fields, and
 * every later instance starts with them. getTextLine exposes the line each property uses on the
 * active card, which TextInputManager uses to limit typed input.
 */
package com.ixvitec.bookdesigner.plugins.Sports.Card;

import com.jhlabs.image.PinPHueFilter;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

public class SportCardPhotoDecorator extends FixedRatioHueAssetPhotoDecorator implements TextInputManager.TextLineProvider
{
	public static final Logger logger = Log.getLogger();
	
	/**
	 * Returned by getOverlayHue and also used in getOverlay to tint the card2 name colour.
	 */
	private float overlayHue;
	/**
	 * These four start as "" because getPositionAndTeamText and getNumberAndPosition call trim()
	 * and length() on them directly, so they must stay non-null.
	 */
	private String name = "";
	private String number = "";
	private String position = "";
	private String team = "";
	
	//Text position and size is set for one image 
	// when moving between images, all line data must be scaled
	@JsonSerializer.Exclude final public TextLine card1Name;
	@JsonSerializer.Exclude final public TextLine card1Number;	
	@JsonSerializer.Exclude final public TextLine card1PositionAndTeam;
	
	@JsonSerializer.Exclude final public TextLine card2Name;
	@JsonSerializer.Exclude final public TextLine card2NameOnly;
	@JsonSerializer.Exclude final public TextLine card2NumberAndPosition;
	@JsonSerializer.Exclude final public TextLine card2Team;
	
	@JsonSerializer.Exclude final public TextLine card3Name;
	@JsonSerializer.Exclude final public TextLine card3NameOnly;
	@JsonSerializer.Exclude final public TextLine card3Number;
	@JsonSerializer.Exclude final public TextLine card3Team;
	@JsonSerializer.Exclude final public TextLine card3Position;
	
	public static final String CARD1 = "card1";
	public static final String CARD2 = "card2";
	public static final String CARD3 = "card3";

	/**
	 * Static, so they are shared by every instance in the JVM; the constructor copies them into
	 * each new decorator, and setTeam and setOverlayHue refresh them.
	 */
	private static String lastTeam = null;
	private static Float lastOverlayHue = null;
	
	/**
	 * use abs destination for all of the positioning. 
	 */
	public SportCardPhotoDecorator()
	{
		super();
		
		// The first size pair here (1829 x 2557) is the same coordinate system given to the card1
		// TextLines below.
		addImageSetWithPhotoSize(
				CARD1,
				null, 
				"assets/card1_overlay.png",
				"assets/card1_overlay_hue.png",
				null,
				null,
				Utilities.getResourceString(this.getClass(), "resources", "card1_button_tooltip"),
				"assets/card1_thumbnail.png",
				1829, 2557,
				1765, 2168,
				39,35);
				
		// CARD2 supplies only a hue overlay file and no plain overlay.
		addImageSetWithPhotoSize(
				CARD2,
				null, 
				null,
				"assets/card2_overlay_hue.png",
				null,
				null,
				Utilities.getResourceString(this.getClass(), "resources", "card2_button_tooltip"),
				"assets/card2_thumbnail.png",
				1829, 2557,
				1829, 2230,
				0,0);
		
		// CARD3 uses a 1855 x 2570 grid, and its TextLines below are built in that same grid; it
		// supplies no hue overlay file.
		addImageSetWithPhotoSize(
				CARD3,
				null, 
				"assets/card3_overlay.png",
				null,
				null,
				null,
				Utilities.getResourceString(this.getClass(), "resources", "card3_button_tooltip"),
				"assets/card3_thumbnail.png",
				1855, 2570,
				1768, 2154,
				33,37 );
		
		// CARD1 is the layout shown until another set is activated.
		setActiveImageSet(CARD1);
		
		addUIHotZone(CARD1, 60,2220, 1780 ,2485);
		addUIHotZone(CARD2, 0,2215, 1829 ,2557);
		addUIHotZone(CARD3, 62,2170, 1775 ,2515);
		// A set may have several hot zones; CARD3 gets a second, tall narrow region on its right
		// edge as well as the bottom band.
		addUIHotZone(CARD3, 1610,75, 1775 ,2170);
		
		card1Name = new TextLine(
				445, 2175,//position
				1155,//width
				0,//angle 
				1829, 2557,//coordinate system
				.07f,
				FontBook.LIBERATION_SANS.getName(),
				Font.PLAIN,
				Color.WHITE,
				false,
				2,
				true);
		
		card1Number = new TextLine(
				124, 2160,//position
				300,//width
				0,//angle 
				1829, 2557,//coordinate system
				.09f,
				FontBook.LIBERATION_SANS.getName(),
				Font.BOLD,
				Color.WHITE,
				false,
				0,
				false);
		
		card1PositionAndTeam = new TextLine(
				445, 2380,
				1335,
				0,
				1829, 2557,
				.05f,
				FontBook.LIBERATION_SANS.getName(),
				Font.PLAIN,
				Color.LIGHT_GRAY,
				false,
				2,
				false);
		
		
		card2Team = new TextLine(
				100,2210,
				1629,
				0,
				1829, 2557,
				.05f,
				FontBook.LIBERATION_SANS.getName(),
				Font.PLAIN,
				Color.WHITE,
				false,
				0,
				true);
		
		card2NumberAndPosition = new TextLine(
				100,2325,
				1629,
				0,
				1829, 2557,
				.04f,
				FontBook.LIBERATION_SANS.getName(),
				Font.PLAIN,
				Color.GRAY,
				false,
				0,
				false);
		
		// card2Name and card2NameOnly differ only in y (2390 against 2355); getOverlay uses the
		// higher one when the number/position line above it is empty.
		card2Name = new TextLine(
				100,2390,
				1629,
				0,
				1829, 2557,
				.07f,
				FontBook.LIBERATION_SANS.getName(),
				Font.BOLD,
				Color.BLUE,
				true,
				0,
				true);
		
		card2NameOnly = new TextLine(
				100,2355,
				1629,
				0,
				1829, 2557,
				.07f,
				FontBook.LIBERATION_SANS.getName(),
				Font.BOLD,
				Color.BLUE,
				true,
				0,
				true);
		
		card3Number = new TextLine(
				80,2165,
				350,
				0,
				1855, 2570,
				.17f,
				FontBook.LIBERATION_SANS.getName(),
				Font.PLAIN,
				Color.WHITE,
				true,
				0,
				false);
		
		card3Name = new TextLine(
				485,2200,
				1270,
				0,
				1855, 2570,
				.07f,
				FontBook.LIBERATION_SANS.getName(),
				Font.BOLD,
				Color.WHITE,
				true,
				2,
				true);
		
		// Same as card3Name but 70 units lower, used when there is no position line under it.
		card3NameOnly = new TextLine(
				485,2270,
				1270,
				0,
				1855, 2570,
				.07f,
				FontBook.LIBERATION_SANS.getName(),
				Font.BOLD,
				Color.WHITE,
				true,
				2,
				true);

		card3Position = new TextLine(
				485,2370,
				1290,
				0,
				1855, 2570,
				.05f,
				FontBook.LIBERATION_SANS.getName(),
				Font.PLAIN,
				Color.GRAY,
				false,
				2,
				true);
		
		// Rotated -90 degrees with a 2030-unit width, so the team name runs vertically up the
		// card.
		card3Team = new TextLine(
				675,1015,
				2030,
				-90,
				1855, 2570,
				.07f,
				FontBook.LIBERATION_SANS.getName(),
				Font.PLAIN,
				Color.WHITE,
				false,
				0,
				true);
		
		/** Save the last values that they used so we don't have to always re-register these */
		if( lastTeam != null ) team = lastTeam;
		if( lastOverlayHue != null ) overlayHue = lastOverlayHue; 
			
	}
	
	/**
	 * This is used to override the default implementation
	 * PhotoDecorator returns a button panel 
	 * and DecoratorUIPanel wraps a possibly mega panel so it can communicate back to application.
	 */
	@Override
	public DecoratorUIPanel getUI()
	{
		final JComponent buttonsPanel = super.getUIPanel();
		buttonsPanel.setBackground(Color.WHITE);
		
		// This decorator is passed as the TextLineProvider, so the panel's input fields can be
		// limited to what fits on the active card.
		return new UIPanel(this, buttonsPanel);
	}
	
	public void setDecorationTarget(PageElement target)
	{
		// Don't need to use this, so ... don't save it.
	}

	@Override
	public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality)
	{
		// Text is painted straight onto the image returned by the superclass, and that same image
		// is returned.
		final BufferedImage overlay = super.getOverlay(placeHolderBB, pixelPerPointScale, fullQuality);
		
		/* Get our top most overlay image */
		final ImageSetData activeSet = getActiveImageSet();
		// A set with neither overlay file gets no text; getTextLine returns null in the same case,
		// so typed input is then not limited either.
		if( activeSet.overlayFilename == null && activeSet.overlayHueFilename == null ) return overlay;

		final Graphics2D offScreen = createOffscreenGraphics(overlay, fullQuality);
		
		//Dimensions of the drawing region from the top most layer
		final BoundingBox layersDimension = getLayersDimensionInPixels(placeHolderBB, pixelPerPointScale); 

		try
		{
			/* Draw each of the text portions for the layer we are on. */
			if( activeSet.name.equals(CARD1))
			{
				card1Name.draw(offScreen, name, layersDimension, fullQuality);
				card1Number.draw(offScreen,number, layersDimension,fullQuality);
				card1PositionAndTeam.draw(offScreen,getPositionAndTeamText(), layersDimension,fullQuality);
			}
			else if( activeSet.name.equals(CARD2))
			{
				card2NumberAndPosition.draw(offScreen, getNumberAndPosition(), layersDimension,fullQuality);
				card2Team.draw(offScreen, team, layersDimension,fullQuality);

				// Pick some values that help to get this looking cleaner.
				final PinPHueFilter filter = new PinPHueFilter(overlayHue);
				// A fixed RGB value is run through a hue filter built from overlayHue, so the name
				// colour shifts together with the hued overlay.
				final Color newColor = new Color(filter.filterRGB(0,0,11011847));

				// Uses card2Name when the number/position line will have text, and card2NameOnly
				// otherwise.
				if( (position != null && position.length() != 0) || (number != null && number.length() != 0)) 
					card2Name.draw(offScreen,name, newColor, layersDimension, fullQuality);
				else
					card2NameOnly.draw(offScreen,name, newColor, layersDimension, fullQuality);
			}
			else if( activeSet.name.equals(CARD3))
			{
				// Without a position line the name is drawn on its own line position.
				if( position != null && position.length() != 0)
					card3Name.draw(offScreen,name, layersDimension, fullQuality);
				else
					card3NameOnly.draw(offScreen,name,layersDimension, fullQuality);
				
				card3Number.draw(offScreen,number,layersDimension, fullQuality);
				card3Position.draw(offScreen,position,layersDimension, fullQuality);
				card3Team.draw(offScreen,team, layersDimension,fullQuality);
			}
		}
		catch (Exception ex)
		{
			Utilities.printStack(ex);
			// On any drawing error the stack is printed and null is returned instead of a partly
			// drawn overlay; the finally block disposes the graphics in every case.
			return null;
		}
		finally
		{
			offScreen.dispose();
		}
		
		return overlay;
	}

	@Override
	public float getOverlayHue()
	{
		return overlayHue;
	}
	
	/**
	 * Fires the change event at once, whereas the text setters use delayedFireChangedEvent.
	 */
	public void setOverlayHue(float hue)
	{
		this.overlayHue = hue;
		lastOverlayHue = hue;
		fireChangedEvent();
	}

	@Override
	protected float getUnderlayHue()
	{
		return 0;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
		delayedFireChangedEvent();
	}

	public String getNumber()
	{
		return number;
	}
	
	public void setNumber(String number)
	{
		this.number = number;
		delayedFireChangedEvent();
	}
	
	public String getTeam()
	{
		return team;
	}
	
	public void setTeam(String team)
	{
		this.team = team;
		lastTeam = team;
		delayedFireChangedEvent();
	}
	
	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = position;
		delayedFireChangedEvent();
	}

	/**
	 * Joins with " - " only when both untrimmed values are non-empty, e.g. position "Guard" and
	 * team "Lions" give "Guard - Lions", while position "" gives just "Lions".
	 */
	private String getPositionAndTeamText()
	{
		return String.format("%s%s%s",
				position.trim(),
				position.length() > 0 && team.length() > 0 ? " - " : "",
				team.trim());
	}
	
	/**
	 * Same join for card2, e.g. number "23" and position "Forward" give "23 - Forward", and an
	 * empty position gives "23".
	 */
	private String getNumberAndPosition()
	{
		return String.format("%s%s%s",
				number.trim(),
				number.length() > 0 && position.length() > 0 ? " - " : "",
				position.trim());
	}
	
	//Returns the text line used to draw this property on the active card
	@Override
	public TextLine getTextLine(String propertyName)
	{
		/* Get our top most overlay image */
		final ImageSetData activeSet = getActiveImageSet();
		// Null means no limit: no overlay files, a property with no line, or an unknown set. Card1
		// shares one line for position and team, card2 one line for number and position, and
		// "name" gets the full-layout name line, not the NameOnly variant.
		if( activeSet.overlayFilename == null && activeSet.overlayHueFilename == null ) return null;
		
		if( activeSet.name.equals(CARD1) )
		{
			if( propertyName.equals("name") ) return card1Name;
			if( propertyName.equals("number")) return card1Number;
			if( propertyName.equals("position") || propertyName.equals("team"))
				return card1PositionAndTeam;
		}
		else if( activeSet.name.equals(CARD2) )
		{
			if( propertyName.equals("name") ) return card2Name;
			if( propertyName.equals("number") || propertyName.equals("position"))
				return card2NumberAndPosition;
			if( propertyName.equals("team") ) return card2Team;
		}
		else if( activeSet.name.equals(CARD3) )
		{
			if( propertyName.equals("name")) return card3Name;
			if( propertyName.equals("number")) return card3Number; 
			if( propertyName.equals("position")) return card3Position;
			if( propertyName.equals("team")) return  card3Team;
		}
		return null;
	}

	/**
	 * Plugin entry that tells the host which class to build; getSerializationName returns this
	 * decorator's fully qualified class name.
	 */
	@PluginImplementation
	@Version(version=5)
	public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder
	{
		private static final Class<? extends Buildable> PRODUCT_CLASS = SportCardPhotoDecorator.class;

		public String getSerializationName()
		{
			return "com.ixvitec.bookdesigner.plugins.Sports.Card.SportCardPhotoDecorator";
		}

		public Class<? extends Buildable> getBuildableClass()
		{
			return PRODUCT_CLASS;
		}
	}
}
