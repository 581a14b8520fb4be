/*
 * Draws a rotation indicator for a placeholder: a circle, a short handle segment and the absolute
 * angle in whole degrees, all inside the placeholder's rotated bounding box. The constructor and
 * draw share one mirroring rule. When mirroredWidth is 0 or more, the stored angle is negated and
 * the box is flipped with that width before drawing. equals and getAngle see the stored, possibly
 * negated, angle. Two guides are equal when they name the same placeholder instance and their
 * angles differ by at most Guide.EPSILON.
 */
package com.ixvitec.bookdesigner.freestyleeditor.guides;

import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.freestyleeditor.manipulators.RotationManipulator;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.Geometry;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class AngleGuide implements Guide {
	private PlaceHolder placeHolder;
	private double angle;
	/**
	 * Colour of the angle label passed to drawAngleString; the circle and handle use green or
	 * black depending on the highlight state.
	 */
	private static Color DARK_GREEN = new Color(0, 192, 0);
	
	// if >= 0 then drawing of this guide should be mirrored
	// around this value
	private double mirroredWidth = -1;

	/**
	 * With mirroring the angle is negated before it is stored, so 30 becomes -30; every later
	 * comparison and getAngle use that negated value.
	 */
	public AngleGuide(PlaceHolder placeHolder, double angle, double mirroredWidth) {
		this.placeHolder = placeHolder;
		this.mirroredWidth = mirroredWidth;
		if (mirroredWidth >= 0) {
			this.angle = -angle;
		} else {
			this.angle = angle;
		}
	}

	public AngleGuide(PlaceHolder placeHolder, double angle) {
		// Passing -1 turns mirroring off, because every branch tests mirroredWidth >= 0.
		this(placeHolder, angle, -1);
	}

	@Override
	public PlaceHolder getAssociatedPlaceHolder() {
		return placeHolder;
	}

	@Override
	public void draw(Graphics2D g2d, HighlightState highlightState) {
		BoundingBox bb = placeHolder.getBoundingBox();
		// The box comes from RotationManipulator and is then passed through BoundingBox.flip with
		// the same mirroredWidth that decided the angle's sign.
		bb = BoundingBox.flip(RotationManipulator.createBoundingBox(bb), mirroredWidth);
		if (highlightState == HighlightState.highlighted) {
			g2d.setColor(Color.GREEN);
		} else {
			g2d.setColor(Color.BLACK);
		}
		// The caller's transform is saved and restored at the end; without the restore, later
		// drawing would stay in the box's coordinate space.
		AffineTransform graphicsTransform = g2d.getTransform();
		g2d.setTransform(bb.affineTransform(graphicsTransform));
		g2d.drawOval(0, 0, (int) bb.getWidth(), (int) bb.getWidth());
		Point2D bottomOfHandle = new Point2D.Double(bb.getWidth() / 2.0,
				bb.getWidth());
		g2d.drawLine((int) (bb.getWidth() / 2.0), (int) (bb.getHeight()),
				(int) bottomOfHandle.getX(), (int) bottomOfHandle.getY());
		drawAngleString(g2d, bb, DARK_GREEN);
		g2d.setTransform(graphicsTransform);
	}

	/**
	 * The label is the absolute angle in degrees, rounded to a whole number, so -0.5236 rad gives
	 * "30°". The font size is the box width divided by 2.5 and truncated, so a width of 100 gives
	 * 40. The text is centred horizontally by subtracting half its measured width. Font and colour
	 * are restored afterwards, but the transform is not.
	 */
	public static void drawAngleString(Graphics2D g2d, BoundingBox bb, Color color) {
		Point2D bbCenter = bb.localCenter();
		String text = String.format("%.0f°",
				Math.abs(Geometry.radToDeg(bb.getAngle())));
		Font oldFont = g2d.getFont();
		g2d.setFont(FontBook.getFont(FontBook.LIBERATION_SANS,
				(int) (bb.getWidth() / 2.5)));
		Color oldColor = g2d.getColor();
		g2d.setColor(color);
		Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(text, g2d);
		g2d.drawString(text, (float) (bbCenter.getX() - bounds.getWidth() / 2),
				(float) (bbCenter.getX() + bounds.getHeight() / 3));
		g2d.setColor(oldColor);
		g2d.setFont(oldFont);
	}

	/**
	 * Uses the instance identity of the placeholder, not placeholder.equals, together with the
	 * epsilon angle test.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AngleGuide))
			return false;
		AngleGuide other = (AngleGuide) obj;
		return placeHolder == other.placeHolder
				&& Geometry.equalsWithEpsilon(angle, other.angle, Guide.EPSILON);
	}

	private volatile int hashCode;

	@Override
	public int hashCode() {
		// The hash is computed lazily and cached in a volatile field; 0 means not yet computed, so
		// a result of exactly 0 is recomputed on each call. The angle contributes only its int
		// truncation, so 30.7 counts as 30.
		int result = hashCode;
		if (result == 0) {
			result = 17;
			result = 31 * result
					+ (placeHolder == null ? 0 : placeHolder.hashCode());
			result = 31 * result + (int) angle;
			hashCode = result;
		}
		return result;
	}

	public double getAngle() {
		return angle;
	}
}
