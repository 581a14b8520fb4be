/*
 * Renders a page layout as a small thumbnail label. Photo and caption placeholders appear as
 * coloured boxes over a background, mirrored when the layout is used on a right page. Drawing
 * happens at twice the icon size, and the result is then scaled down smoothly. setPageLayout must
 * set isMirror before rendering, because the renderer reads that field.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.ListIterator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class PageLayoutIcon extends JLabel {

    private PageLayout pageLayout;
    private boolean isMirror;

    /**
     * Size fixed at construction; the two-argument setPageLayout always renders at this size.
     */
    private final int width;
    private final int height;

    /**
     * With no layout, only the background is filled. The background uses the application colour
     * for a visible user layout and the texture average colour otherwise.
     */
    public Image createEmptyPhotoIcon(PageLayout pageLayout, int iconWidth, int iconHeight) {
        int w = 2*iconWidth;
        int h = 2*iconHeight;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);

        Graphics2D g = image.createGraphics();
        if(pageLayout != null  && !pageLayout.isHidden() && pageLayout.isUserLayout()) {
            g.setColor(Application.COLOR_APPLICATION_BACKGROUND);
        } else {
            g.setColor(Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR);
        }
        g.fillRect(0, 0, w, h);

        if(pageLayout != null) {
            {
                int drawWidth = w;
                int drawHeight = h;
                int lwidth = pageLayout.getWidth();
                int lheight = pageLayout.getHeight();
                // Layouts with an aspect ratio below 0.75 are scaled to fill the doubled height;
                // others keep the full doubled width. Either way iconLayoutRatio maps layout units
                // to pixels; e.g. a 1000-wide layout on a 100-pixel icon gives 200/1000 = 0.2.
                if(Utilities.getAspectRatio(lwidth, lheight) < 0.75) {
                    double scaling = (double) h / lheight;
                    drawWidth = (int) (lwidth * scaling);
                    drawHeight = (int) (lheight * scaling);
                }
                // BoundingBox.flip gets -1 unless this icon is mirrored, in which case it gets the
                // layout width.
                double mirroredWidth = -1.0d;
                if(isMirror)
                    mirroredWidth = pageLayout.getWidth();
                double iconLayoutRatio = (double) drawWidth / lwidth;

                // draw in reverse order so the first place holder ends up on top
                List<PlaceHolder> placeHolders = pageLayout.getPlaceHolders();
                for(ListIterator<PlaceHolder> listIterator = placeHolders.listIterator(placeHolders.size()); listIterator.hasPrevious();) {
                    PlaceHolder placeHolder = listIterator.previous();
                    if(placeHolder instanceof PhotoHolder) {
                        drawPhoto(g, placeHolder, mirroredWidth, iconLayoutRatio);
                    } else if(placeHolder instanceof CaptionHolder) {
                        drawCaption(g, placeHolder, mirroredWidth, iconLayoutRatio);
                    }
                }
            }
        }
        g.dispose();

        return image.getScaledInstance(iconWidth, iconHeight, Image.SCALE_SMOOTH);
    }

    private void drawPhoto(Graphics2D g, PlaceHolder placeHolder, double mirroredWidth, double iconLayoutRatio) {
        // Antialiasing is on only for the photo box; the previous hint is put back afterwards.
        Object oldAASetting = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        drawPlaceHolderBounds(g, Application.DEFAULT_PHOTO_ELEMENT_BORDER_COLOR_ICONS,
                Application.DEFAULT_PHOTO_ELEMENT_DECORATION_BACKGROUND_ICONS, placeHolder, mirroredWidth, iconLayoutRatio);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAASetting);
    }

    /**
     * Draws caption boxes with the text element border and fill colours.
     */
    private void drawCaption(Graphics2D g, PlaceHolder placeHolder, double mirroredWidth, double iconLayoutRatio) {
        drawPlaceHolderBounds(g, Application.DEFAULT_TEXT_ELEMENT_BORDER_COLOR_ICONS,
                Application.DEFAULT_TEXT_ELEMENT_DECORATION_BACKGROUND_ICONS, placeHolder, mirroredWidth, iconLayoutRatio);

        BoundingBox bbox = BoundingBox.flip(placeHolder.getBoundingBox(), mirroredWidth);

        g.setColor(Application.DEFAULT_SILHOUETTE_COLOR);
        AffineTransform oldTransform = g.getTransform();
        AffineTransform tr = new AffineTransform();
        tr.concatenate(oldTransform);
        tr.scale(iconLayoutRatio, iconLayoutRatio);
        AffineTransform tx = bbox.affineTransform(tr);
        g.setTransform(tx);

        // restore transform
        g.setTransform(oldTransform);
    }

    /**
     * Each box is drawn in its own coordinate space: the current transform, scaled by
     * iconLayoutRatio, then the box transform. The rectangle therefore starts at 0,0 and has the
     * box size in layout units.
     */
    private void drawPlaceHolderBounds(Graphics2D g, Color border, Color fill, PlaceHolder placeHolder, double mirrorWidth, double iconLayoutRatio) {

        BoundingBox bbox = BoundingBox.flip(placeHolder.getBoundingBox(), mirrorWidth);

        AffineTransform oldTransform = g.getTransform();
        AffineTransform tr = new AffineTransform();
        tr.concatenate(oldTransform);
        tr.scale(iconLayoutRatio, iconLayoutRatio);
        AffineTransform tx = bbox.affineTransform(tr);
        g.setTransform(tx);

        if (fill != null) {
            g.setColor(fill);
            g.fillRect(0,0,(int)bbox.getWidth(), (int)bbox.getHeight());
        }

        if (border != null) {
            g.setColor(border);
            // The 10-unit stroke is in layout units, so at ratio 0.2 it is 2 pixels on the
            // double-size image and about 1 pixel after scaling down.
            g.setStroke(new BasicStroke(10f));
            g.drawRect(0,0,(int) bbox.getWidth(), (int) bbox.getHeight());
        }

        // restore transform
        g.setTransform(oldTransform);
    }

    /**
     * The border starts as the thin black, non-highlighted one.
     */
    public PageLayoutIcon(PageLayout pageLayout, int width, int height, boolean forRightPage) {
        super();
        this.width = width;
        this.height = height;
        setPageLayout(pageLayout, forRightPage, width, height);
        highlight(false);
        setSize(width, height);
        setPreferredSize(new Dimension(width, height));
    }

    public void setPageLayout(PageLayout pageLayout, boolean forRightPage) {
        setPageLayout(pageLayout, forRightPage, width, height);
    }

    /**
     * The width and height here only size the rendered image; the stored size and the preferred
     * size stay as set in the constructor.
     */
    public void setPageLayout(PageLayout pageLayout, boolean forRightPage, int width, int height) {
        this.isMirror = forRightPage && pageLayout != null && pageLayout.isMirror();
        this.pageLayout = pageLayout;
        setIcon(new ImageIcon(createEmptyPhotoIcon(pageLayout, width, height)));
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    /**
     * Highlighted icons get a 2-pixel blue border, others a 1-pixel black one.
     */
    public void highlight(boolean on) {
        if (on) {
            setBorder(new LineBorder(Color.BLUE, 2));
        } else {
            setBorder(new LineBorder(Color.BLACK, 1));
        }

    }
}
