/*
 * Draws a single-color frame over a photo placeholder as an overlay layer, and builds a Swing
 * panel for choosing the frame's thickness and color. getOverlay paints concentric one-pixel
 * rectangles inward from the layer's edge, filling a band of borderWidth times the pixel-per-point
 * scale. getLayersMarginsInPixels reserves half that width on every side. The panel's radio
 * buttons and color chooser write borderWidth and currentColor and then call fireChangedEvent.
 * Recent swatch colors are loaded from Settings when the panel is built and written back after
 * each pick. The nested Builder exposes the decorator as a plugin with a serialization name, a
 * thumbnail and a category.
 */
package com.ixvitec.bookdesigner.plugins.PagePhotoBorders.SimpleColorFrame;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanelAdapter;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

/**
 * PhotoDecorator that draws a simple rectangle around the image.
 */
public class SimpleColorFrame extends PhotoDecorator {
    
    private static final Logger logger = Log.getLogger();
    
    protected String id;
    
    /**
     * Stores the value without checking it; the lower bound is applied only when getBorderWidth is
     * read.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }
    
    /**
     * Raises any stored width of 2 or less to 3 and writes it back, so reading has a side effect:
     * after setBorderWidth(0), this returns 3 and the field holds 3. The margin, the overlay loop
     * and the radio preselection all read the width through here.
     */
    public int getBorderWidth() {
        if (borderWidth <= 2) {
            borderWidth = 3;
        }
        return borderWidth;
    }
    
    public Color getCurrentColor() {
        return currentColor;
    }
    
    public void setCurrentColor(Color currentColor) {
        this.currentColor = currentColor;
    }
    
    /**
     * Width in points: getOverlay multiplies it by pixelPerPointScale to get pixels, and the radio
     * buttons set it to 3, 5 or 8.
     */
    private int borderWidth = 3;
    
    /**
     * Color used by getOverlay for every ring; it is replaced by the chooser or by the design-mode
     * dialog.
     */
    private Color currentColor = Color.WHITE;
    
    /**
     * The target is ignored because the frame depends only on the bounding box and scale passed to
     * each layer call.
     */
    @Override
    public void setDecorationTarget(PageElement target) {
    }
    
    /**
     * Half the border width, e.g. 2.5 for a width of 5.
     */
    private double getMargin() {
        return getBorderWidth() / 2.0;
    }
    
    @Override
    public Insets getLayersMarginsInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {
        // translate lines to the middle of the line :)
        double margin = getMargin();
        // Each side gets the same inset, truncated to whole pixels: width 5 at scale 2.0 gives 2.5
        // × 2.0 = 5 pixels, and width 3 at scale 1.5 gives 2.25, so 2 pixels.
        return new Insets((int) (margin * pixelPerPointScale), (int) (margin * pixelPerPointScale),
                (int) (margin * pixelPerPointScale), (int) (margin * pixelPerPointScale));
    }
    
    /**
     * The frame exists only as an overlay, so the underlay is reported absent and getUnderlay
     * returns null.
     */
    @Override
    public boolean hasUnderlay() {
        return false;
    }
    
    @Override
    public BufferedImage getUnderlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return null;
    }
    
    @Override
    public boolean hasOverlay() {
        return true;
    }
    
    @Override
    public BufferedImage getOverlay(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        BufferedImage layerImage = createLayerImage(placeHolderBB, pixelPerPointScale);
        Graphics2D g = Drawing.createFullQualityGraphics(layerImage);
        int w = layerImage.getWidth();
        int h = layerImage.getHeight();
        // All rings share one color; the graphics come from the full-quality factory.
        g.setColor(currentColor);
        // Draw the border px * scale
        int i = 0;
        // A do-while always draws at least the outermost ring, even when scale × width is below 1.
        // Otherwise it draws ceil(scale × width) rings, each one pixel further in. Scale 2.0 and
        // width 3 give i = 0 to 5, six rings. Scale 1.5 and width 5 give 7.5, so i = 0 to 7, eight
        // rings.
        do {
            // drawRect covers width+1 pixels, so the -1 keeps ring i on columns i and w-1-i and
            // rows i and h-1-i, inside the image.
            g.drawRect(i, i, (w - (2 * i)) - 1, (h - (2 * i)) - 1);
            i++;
        } while (i < (pixelPerPointScale * getBorderWidth()));
        // The graphics context is released before the image is handed back.
        g.dispose();
        return layerImage;
    }
    
    /**
     * No mask is produced; getMask returns null to match.
     */
    @Override
    public boolean hasMask() {
        return false;
    }
    
    @Override
    public BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale, boolean fullQuality) {
        return null;
    }
    
    /**
     * The frame has no handles: getMovablePoint returns null and setMovablePoint does nothing.
     */
    @Override
    public int wantMovablePoints() {
        return 0;
    }
    
    @Override
    public Point2D getMovablePoint(int index, BoundingBox placeHolderBB) {
        return null;
    }
    
    @Override
    public void setMovablePoint(int index, Point2D newPoint) {
    }
    
    /**
     * The placeholder box is passed through unchanged and no aspect ratio is imposed.
     */
    @Override
    public BoundingBox constrainBoundingBox(BoundingBox placeHolderBB) {
        return placeHolderBB;
    }
    
    @Override
    public boolean constrainsBoundingBoxToFixedRatio() {
        return false;
    }
    
    /**
     * Builds a new panel on every call, so each call creates its own chooser and restores the
     * saved recent colors again.
     */
    @Override
    public DecoratorUIPanel getUI() {
        return new DecoratorUIPanelAdapter(getUIPanel());
    }
    
    /**
     * Static helper for a borderless button with separate rollover and pressed icons on an opaque
     * yellow background; the listener is attached only when it is not null.
     */
    public static JButton createFlatButton(ImageIcon icon, ImageIcon RolloverIcon, ImageIcon pressedIcon,
            String toolTipText, ActionListener actionListener) {
        JButton button = new JButton(icon);
        button.setBorder(new EmptyBorder(0, 0, 0, 0));
        button.setRolloverIcon(RolloverIcon);
        button.setPressedIcon(pressedIcon);
        button.setOpaque(true);
        button.setBackground(Color.YELLOW);
        button.setToolTipText(toolTipText);
        if (actionListener != null) {
            button.addActionListener(actionListener);
        }
        return button;
    }
    
    /**
     * A horizontal row holds a vertical column of radio buttons next to the chooser's swatch
     * panel, all inside a BorderLayout center.
     */
    protected JPanel getUIPanel() {
        final JPanel contentPanel = new JPanel(new BorderLayout());
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
        buttonsPanel.setOpaque(true);
        contentPanel.add(buttonsPanel, BorderLayout.CENTER);
        
        final JPanel radioButtonsPanel = new JPanel();
        radioButtonsPanel.setLayout(new BoxLayout(radioButtonsPanel, BoxLayout.PAGE_AXIS));
        buttonsPanel.add(radioButtonsPanel);
        
        JRadioButton r1 = new JRadioButton(Application.isLanguageFrench() ? "Étroit" : "Small");
        JRadioButton r2 = new JRadioButton(Application.isLanguageFrench() ? "Moyen" : "Medium");
        JRadioButton r3 = new JRadioButton(Application.isLanguageFrench() ? "Large" : "Large");
        // The three choices map to 3, 5 and 8 points; each sets the width and then fires the
        // change.
        r1.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                setBorderWidth(3);
                fireChangedEvent();
            }
        });
        r2.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                setBorderWidth(5);
                fireChangedEvent();
            }
        });
        r3.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                setBorderWidth(8);
                fireChangedEvent();
            }
        });
        radioButtonsPanel.add(Box.createVerticalGlue());
        radioButtonsPanel.add(r1);
        radioButtonsPanel.add(r2);
        radioButtonsPanel.add(r3);
        radioButtonsPanel.add(Box.createVerticalGlue());
        // The group makes the three sizes mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(r1);
        bg.add(r2);
        bg.add(r3);
        
        // Preselects the button matching the current width: 3 or less is Small, 4 to 5 is Medium,
        // above 5 is Large. A width of 4, which no button sets, shows Medium. Since getBorderWidth
        // never returns less than 3, Small covers exactly 3.
        int currentBorderWidth = getBorderWidth();
        if (currentBorderWidth <= 3) {
            r1.setSelected(true);
        } else if (currentBorderWidth <= 5) {
            r2.setSelected(true);
        } else if (currentBorderWidth > 5) {
            r3.setSelected(true);
        }
        
        final JColorChooser colorChooser = new JColorChooser();
        // Only the swatch panel of the chooser is shown. It is located by its class name, and
        // findPanel returns null if no panel has that name.
        final AbstractColorChooserPanel swatchPanel = findPanel(colorChooser,
                "javax.swing.colorchooser.DefaultSwatchChooserPanel");
        // create and add selection listener
        colorChooser.getSelectionModel().addChangeListener(
                new ChangeListener() {
                    // A selection updates the frame at once. Reading and saving the swatch panel's
                    // recent colors is queued with invokeLater, so it runs after the current event
                    // has finished.
                    public void stateChanged(ChangeEvent e) {
                        setCurrentColor(colorChooser.getSelectionModel().getSelectedColor());
                        fireChangedEvent();
                        // To enable auto-save of recent colors
                        SwingUtilities.invokeLater(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Color[] recentColors = getRecentColors(swatchPanel);
                                        Settings.instance().setRecentColors(recentColors);
                                    }
                                });
                    }
                }
        );
        
        // Restore last recent colors
        Color[] recentColorsFromSettings = Settings.instance().getRecentColors();
        // No saved colors means the swatch panel keeps its default recent list.
        if (recentColorsFromSettings != null) {
            Component recentSwatchPanel = getRecentSwatchPanel(swatchPanel);
            // Walks the saved array from last to first. If each setMostRecentColor call puts its
            // color in front, the saved array's first entry ends up in front again.
            for (int i = recentColorsFromSettings.length - 1; i >= 0; i--) {
                Color c = recentColorsFromSettings[i];
                // The recent-swatch panel's method is called by name through
                // Utilities.invokeMethod, because it is reached by reflection rather than a typed
                // reference.
                Utilities.invokeMethod(recentSwatchPanel, "setMostRecentColor", new Class[]{Color.class}, new Object[]{c});
            }
        }
        
        buttonsPanel.add(swatchPanel);
        // Pins the minimum size to the preferred size so the layout cannot squeeze the radio
        // column and swatches.
        buttonsPanel.setMinimumSize(buttonsPanel.getPreferredSize());
        // Design mode adds a button that accepts a typed color instead of a swatch pick.
        if (Application.DESIGN_MODE) {
            
            // Hexa button
            JButton designModeColorButton = new JButton("Design Mode...");
            radioButtonsPanel.add(designModeColorButton);
            designModeColorButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    String result = JOptionPane.showInputDialog(null);
                    // null if the user cancelled
                    if (result == null) {
                        return;
                    }
                    // The first alternative takes three decimal numbers separated by an optional
                    // underscore, space or comma. The second takes three hex numbers, each
                    // optionally prefixed by 0x and/or #, case-insensitive. find() accepts a match
                    // anywhere in the input. "ff aa 22" cannot start the decimal alternative and
                    // falls to the hex one, while "22 33 44" is read as decimal.
                    Pattern regex = Pattern.compile("(\\d+)[_ ,]?(\\d+)[_ ,]?(\\d+)|(?:0x)?(?:\\#)?([0-9a-f]+)[_ ,]?(?:0x)?(?:\\#)?([0-9a-f]+)[_ ,]?(?:0x)?(?:\\#)?([0-9a-f]+)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = regex.matcher(result);
                    Color newColor;
                    boolean showMessage = false;
                    if (matcher.find()) {
                        try {
                            // Groups 1 to 3 are set only when the decimal alternative matched.
                            if (matcher.group(1) != null && matcher.group(2) != null && matcher.group(3) != null) {
                                int r = Integer.parseInt(matcher.group(1));
                                int g = Integer.parseInt(matcher.group(2));
                                int b = Integer.parseInt(matcher.group(3));
                                // Format rgb: 123_123_123
                                newColor = new Color(r, g, b);
                                setCurrentColor(newColor);
                                fireChangedEvent();
                                // To enable auto-save of current color to "recents"
                                Component recentSwatchPanel = getRecentSwatchPanel(swatchPanel);
                                // The typed color is pushed into the recent swatches by hand,
                                // since it does not go through the chooser's selection model.
                                Utilities.invokeMethod(recentSwatchPanel, "setMostRecentColor", new Class[]{Color.class}, new Object[]{newColor});
                                // To enable auto-save of recent colors
                                SwingUtilities.invokeLater(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Color[] recentColors = getRecentColors(swatchPanel);
                                                Settings.instance().setRecentColors(recentColors);
                                            }
                                        });
                                
                            } else {
                                if (matcher.group(4) != null && matcher.group(5) != null && matcher.group(6) != null) {
                                    // Hex parsing with radix 16: "ff" gives 255, while "fff" gives
                                    // 4095 and is rejected by Color.
                                    int r = Integer.parseInt(matcher.group(4), 16);
                                    int g = Integer.parseInt(matcher.group(5), 16);
                                    int b = Integer.parseInt(matcher.group(6), 16);
                                    // Format hex: ff_aa_22
                                    newColor = new Color(r, g, b);
                                    setCurrentColor(newColor);
                                    fireChangedEvent();
                                    // To enable auto-save of current color to "recents"
                                    Component recentSwatchPanel = getRecentSwatchPanel(swatchPanel);
                                    Utilities.invokeMethod(recentSwatchPanel, "setMostRecentColor", new Class[]{Color.class}, new Object[]{newColor});
                                    // To enable auto-save of recent colors
                                    SwingUtilities.invokeLater(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Color[] recentColors = getRecentColors(swatchPanel);
                                                    Settings.instance().setRecentColors(recentColors);
                                                }
                                            });
                                }
                            }
                        } catch (IllegalArgumentException e1) {
                            // A bad value leaves the current color unchanged and shows the list of
                            // accepted formats instead.
                            showMessage = true;
                        }
                    } else {
                        showMessage = true;
                    }
                    // The help dialog appears both when nothing matches and when a matched value
                    // fails to parse or is out of range.
                    if (showMessage) {
                        JOptionPane.showMessageDialog(contentPanel, "Exemples de formats acceptés: \n" +
                                "\t123,123,123\n" +
                                "\t123_123_123\n" +
                                "\t123 123 123\n" +
                                "\tff aa 22\n" +
                                "\tFF AA 22\n" +
                                "\t#FF,#AA,#22\n" +
                                "\t0xFF,0xAA,0x22\n");
                    }
                }
            });
        }
        return contentPanel;
    }
    
    /**
     * Depth-first search of the component tree by exact class name; returns the first match, or
     * null if the subtree has none.
     */
    private Component getRecentSwatchPanel(Container swatchPanel) {
        Component retVal = null;
        for (Component child : swatchPanel.getComponents()) {
            if (child.getClass().getName().equals("javax.swing.colorchooser.RecentSwatchPanel")) {
                return child;
            }
            if (child instanceof Container) {
                retVal = getRecentSwatchPanel((Container) child);
                if (retVal != null) {
                    return retVal;
                }
            }
        }
        return retVal;
    }
    
    private Color[] getRecentColors(Container swatchPanel) {
        Object recent = getRecentSwatchPanel(swatchPanel);
        try {
            // The colors array is a field declared on the recent panel's superclass and is read
            // reflectively; the array the field holds is returned as is.
            Field colorsField = recent.getClass().getSuperclass().getDeclaredField("colors");
            colorsField.setAccessible(true);
            return (Color[]) colorsField.get(recent);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        // Settings.setRecentColors receives this null when reflection fails.
        return null;
    }
    
    /**
     * Linear scan of the chooser's panels comparing fully qualified class names; null when none
     * matches.
     */
    public AbstractColorChooserPanel findPanel(JColorChooser chooser, String name) {
        AbstractColorChooserPanel[] panels = chooser.getChooserPanels();
        for (int i = 0, n = panels.length; i < n; i++) {
            String clsName = panels[i].getClass().getName();
            if (clsName.equals(name)) {
                return panels[i];
            }
        }
        return null;
    }
    
    /**
     * Registers the builder as a plugin, versioned 5, that produces SimpleColorFrame instances.
     */
    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends Buildable.BuilderPluginImpl implements PhotoDecorator.Builder {
        
        private static final Class<? extends Buildable> PRODUCT_CLASS = SimpleColorFrame.class;
        
        @Override
        public String getSerializationName() {
            // A fixed string equal to the product class's fully qualified name; it also prefixes
            // the thumbnail cache key.
            return "com.ixvitec.bookdesigner.plugins.PagePhotoBorders.SimpleColorFrame.SimpleColorFrame";
        }
        
        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return PRODUCT_CLASS;
        }
        
        @Override
        public BufferedImage getThumbnail() {
            String cacheKey = getSerializationName() + "-thumbnail";
            // The thumbnail is cached under the serialization name plus "-thumbnail" and loaded
            // from assets/thumbnail.png relative to the product class.
            return Decorator.staticImageCache.getImage(cacheKey, PRODUCT_CLASS, "assets/thumbnail.png");
        }
        
        @Override
        public String[] categories() {
            // Lists the decorator under the page-photo-borders category.
            return new String[]{"page-photo-borders"};
        }
    }
}
