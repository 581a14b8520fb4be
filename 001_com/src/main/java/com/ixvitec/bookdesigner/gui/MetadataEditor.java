/*
 * Edits a caller's String-to-String metadata map through a modal key/value table, and draws
 * design-mode markers on pages from page or element metadata. open fills the table from a sorted
 * copy of the map. On OK it ends any cell edit, then apply builds a new sorted map from the rows
 * and replaces the caller's map contents only when no key repeats, so the map passed to the
 * constructor changes in place. The static drawing methods each work on a copy of the Graphics2D,
 * so the caller's colour, font and clip stay as they were. They share the label font and the
 * grouping colours, and the page labels share the ellipsis helper fit.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.util.Log;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * Design mode: a dialog editing a metadata map (key/value table) in place, plus the markers that
 * show page and element metadata on the pages.
 */
public class MetadataEditor {

    private static Logger logger = Log.getLogger();

    /** One outline color per grouping id 1..10. */
    private static final Color[] GROUP_COLORS = {
        new Color(230, 25, 75), new Color(60, 180, 75), new Color(0, 130, 200), new Color(245, 130, 48),
        new Color(145, 30, 180), new Color(70, 200, 200), new Color(240, 50, 230), new Color(128, 128, 0),
        new Color(0, 0, 128), new Color(128, 0, 0)
    };
    /**
     * Pale yellow with alpha 220 of 255, so the outline and the element show faintly through the
     * label box.
     */
    private static final Color LABEL_BACKGROUND = new Color(255, 255, 224, 220);
    private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

    /**
     * Kept by reference: apply clears and refills this same instance, so every holder of the map
     * sees the edit; a null value means the key is present without a value.
     */
    private final Map<String, String> metadata;

    public MetadataEditor(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    /**
     * Shows the modal editor. OK writes the table back into the map: rows with an empty key are
     * dropped and an empty value is stored as null (key present, no value). Cancel changes nothing.
     */
    public void open(Component parent) {
        // With a null parent the dialog has no owner, and setLocationRelativeTo(null) later
        // centres it on the screen.
        Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        final JDialog dialog = new JDialog(owner, "Edit Metadata", JDialog.ModalityType.APPLICATION_MODAL);

        final DefaultTableModel model = new DefaultTableModel(new Object[]{"Key", "Value"}, 0);
        // The TreeMap copy lists rows sorted by key; null values show as empty cells, and apply
        // turns empty cells back into null.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(metadata).entrySet())
            model.addRow(new Object[]{entry.getKey(), entry.getValue() != null ? entry.getValue() : ""});
        final JTable table = new JTable(model);
        // Ends a cell edit when focus leaves the table, for example on a button click, so typed
        // text reaches the model.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        JButton addButton = new JButton("Add");
        addButton.addActionListener(e -> {
            // A new row that is left with an empty key is dropped by apply, so adding a row and
            // abandoning it leaves the map unchanged.
            model.addRow(new Object[]{"", ""});
            int row = model.getRowCount() - 1;
            table.changeSelection(row, 0, false, false);
            table.editCellAt(row, 0);
        });
        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> {
            // Commits any open cell edit before rows are removed, so the editor is not left on a
            // row that no longer exists.
            stopEditing(table);
            int[] rows = table.getSelectedRows();
            // Removing from the highest selected index down keeps the lower indices valid:
            // selection {1, 3} removes row 3, then row 1, while ascending order would remove row 1
            // and then the former row 4.
            for (int i = rows.length - 1; i >= 0; i--)
                model.removeRow(rows[i]);
        });
        JButton helpButton = new JButton("Help");
        helpButton.addActionListener(e -> {
            JTextArea text = new JTextArea(Application.META_DATA_KEYS_HELP_STRING);
            text.setEditable(false);
            text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            JOptionPane.showMessageDialog(dialog, new JScrollPane(text), "Metadata keys", JOptionPane.INFORMATION_MESSAGE);
        });
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            // OK can fire from the Enter key while a cell is still being edited; stopping the edit
            // first puts the typed text into the model before apply reads it.
            stopEditing(table);
            // On a duplicate key apply shows its warning and returns false, and the dialog stays
            // open with the table as typed.
            if (apply(model, dialog)) {
                dialog.dispose();
                // Repainting the parent lets markers drawn from this metadata show the new values.
                if (parent != null)
                    parent.repaint();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dialog.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(helpButton);
        buttons.add(okButton);
        buttons.add(cancelButton);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(480, 260));
        dialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    private static void stopEditing(JTable table) {
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();
    }

    /**
     * Copies the table into the map; refuses (with a message) when a key appears twice.
     */
    private boolean apply(DefaultTableModel model, Component dialog) {
        Map<String, String> edited = new TreeMap<String, String>();
        for (int row = 0; row < model.getRowCount(); row++) {
            // Keys are trimmed, so " title " and "title" are the same key, and a row whose key is
            // blank is skipped.
            String key = String.valueOf(model.getValueAt(row, 0)).trim();
            if (key.isEmpty())
                continue;
            Object value = model.getValueAt(row, 1);
            String text = value != null ? value.toString() : "";
            // The duplicate check works on trimmed keys: rows "a" and " a" both give "a" and stop
            // the whole apply before anything is written.
            if (edited.containsKey(key)) {
                JOptionPane.showMessageDialog(dialog, "The key \"" + key + "\" is used twice.", "Edit Metadata",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // Values are not trimmed; only an entirely empty cell becomes null, so a single space
            // is stored as " ".
            edited.put(key, text.isEmpty() ? null : text);
        }
        // The map is cleared and refilled only after every row has passed, so a refused edit
        // leaves it untouched.
        metadata.clear();
        metadata.putAll(edited);
        logger.debug("Metadata edited: " + edited);
        return true;
    }

    /**
     * Marks a page flagged as multi-layouts favorite with a star and a label at (x, y).
     */
    public static void drawDesignModePageIsFavorite(Map<String, String> pageMetadata, Graphics2D g, int x, int y, int w) {
        // Only the presence of the key matters; its value, even null, is never read.
        if (pageMetadata == null || !pageMetadata.containsKey(Application.METADATA_KEY_MULTI_LAYOUTS_FAVORITE_PAGE))
            return;
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int size = 12;
        Polygon star = new Polygon();
        // Ten points alternate between an outer radius of size/2 = 6 and an inner radius of size/5
        // = 2.4, 36 degrees apart. They start straight up at -90 degrees and circle the centre
        // (x+6, y+6) of a 12-pixel square.
        for (int i = 0; i < 10; i++) {
            double radius = i % 2 == 0 ? size / 2.0 : size / 5.0;
            double angle = Math.PI / 5 * i - Math.PI / 2;
            star.addPoint((int) Math.round(x + size / 2.0 + radius * Math.cos(angle)),
                    (int) Math.round(y + size / 2.0 + radius * Math.sin(angle)));
        }
        g2d.setColor(new Color(255, 190, 0));
        g2d.fillPolygon(star);
        g2d.setColor(Color.DARK_GRAY);
        g2d.drawPolygon(star);
        g2d.setFont(LABEL_FONT);
        FontMetrics fm = g2d.getFontMetrics();
        // The label starts 4 pixels right of the star and is cut to the remaining width w - 16;
        // its baseline centres the text ascent on the star's height.
        g2d.drawString(fit("Multi-layouts favorite", fm, w - size - 4), x + size + 4, y + (size + fm.getAscent()) / 2 - 1);
        g2d.dispose();
    }

    /**
     * Writes the page category and title just below (x, y), within width w. A page without a
     * title is marked in red.
     */
    public static void drawDesignModePageTitle(Map<String, String> pageMetadata, Graphics2D g, int x, int y, int w) {
        if (pageMetadata == null)
            return;
        String title = pageMetadata.get(Application.METADATA_KEY_PAGE_TITLE);
        String category = pageMetadata.get(Application.METADATA_KEY_PAGE_CATEGORY);
        // A title of only whitespace counts as missing and draws "(no title)" in red.
        boolean hasTitle = title != null && !title.trim().isEmpty();
        String text = (category != null && !category.trim().isEmpty() ? "[" + category + "] " : "")
                + (hasTitle ? title : "(no title)");
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setFont(LABEL_FONT);
        g2d.setColor(hasTitle ? Color.DARK_GRAY : Color.RED);
        FontMetrics fm = g2d.getFontMetrics();
        // The favorite marker starts a third of the way along, so the title keeps to the left part.
        g2d.drawString(fit(text, fm, w / 3 - 4), x + 2, y + 5 + fm.getAscent());
        g2d.dispose();
    }

    /**
     * Outlines a photo or caption (in its own coordinates, bounds giving the size) and labels it
     * with its id and the design metadata that matter to the mobile app form editor.
     */
    public static void drawDesignModeHighlights(Map<String, String> elementMetadata, Map<String, String> pageMetadata,
            PageLayout pageLayout, Integer elementId, Graphics2D g, Rectangle bounds,
            boolean canBackgroundBeModifiedByMobileApp) {
        List<String> lines = new ArrayList<String>();
        String idLine = "#" + elementId;
        // The suffix appears only when both a layout and an id are given and the layout has no
        // place holder for that id.
        if (pageLayout != null && elementId != null && pageLayout.getPlaceHolder(elementId) == null)
            idLine += " (not in layout)";
        lines.add(idLine);
        addMetadataLines(elementMetadata, lines);
        if (canBackgroundBeModifiedByMobileApp)
            lines.add("mobile app may change background");
        drawHighlight(g, bounds, groupColor(elementMetadata, Color.GRAY), lines);
    }

    /**
     * Same as drawDesignModeHighlights for a clipart element.
     */
    public static void drawDesignModeHighlightsForClipart(Map<String, String> elementMetadata, PageLayout pageLayout,
            Integer elementId, Graphics2D g, Rectangle bounds) {
        List<String> lines = new ArrayList<String>();
        String idLine = "clipart #" + elementId;
        if (pageLayout != null && elementId != null && pageLayout.getPlaceHolder(elementId) == null)
            idLine += " (not in layout)";
        lines.add(idLine);
        addMetadataLines(elementMetadata, lines);
        drawHighlight(g, bounds, groupColor(elementMetadata, Color.MAGENTA), lines);
    }

    private static void addMetadataLines(Map<String, String> elementMetadata, List<String> lines) {
        if (elementMetadata == null)
            return;
        Set<String> shown = new HashSet<String>();
        String group = elementMetadata.get(Application.METADATA_KEY_GROUPING_ID);
        if (group != null)
            lines.add("group " + group);
        // The three known keys are marked as shown whether or not they are present, so the generic
        // loop below never lists them again, even raw.
        shown.add(Application.METADATA_KEY_GROUPING_ID);
        if (elementMetadata.containsKey(Application.METADATA_KEY_DEFAULT_TEXT))
            lines.add("default text");
        shown.add(Application.METADATA_KEY_DEFAULT_TEXT);
        if (elementMetadata.containsKey(Application.METADATA_KEY_PHOTO_IS_MANDATORY))
            lines.add("mandatory");
        shown.add(Application.METADATA_KEY_PHOTO_IS_MANDATORY);
        // Any other key is listed as key=value.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(elementMetadata).entrySet()) {
            if (!shown.contains(entry.getKey()))
                lines.add(entry.getKey() + (entry.getValue() != null ? "=" + entry.getValue() : ""));
        }
    }

    private static Color groupColor(Map<String, String> elementMetadata, Color noGroupColor) {
        String group = elementMetadata != null ? elementMetadata.get(Application.METADATA_KEY_GROUPING_ID) : null;
        if (group == null)
            return noGroupColor;
        try {
            int id = Integer.parseInt(group.trim());
            // floorMod wraps any id onto the ten colours: 1 gives the first, 10 the last, 11 the
            // first again, 0 the last and -1 the ninth.
            return GROUP_COLORS[Math.floorMod(id - 1, GROUP_COLORS.length)];
        } catch (NumberFormatException e) {
            // A grouping id that is not an integer gets a black outline, unlike an absent id,
            // which gets the caller's colour.
            return Color.BLACK;
        }
    }

    private static void drawHighlight(Graphics2D g, Rectangle bounds, Color color, List<String> lines) {
        int w = (int) bounds.getWidth();
        int h = (int) bounds.getHeight();
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Stroke dashed = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{6f, 4f}, 0f);
        g2d.setStroke(dashed);
        g2d.setColor(color);
        // Inset by one pixel and shrunk by 3, so the 2-pixel dashed stroke stays inside the
        // element's bounds.
        g2d.drawRect(1, 1, w - 3, h - 3);

        g2d.setFont(LABEL_FONT);
        FontMetrics fm = g2d.getFontMetrics();
        int lineHeight = fm.getHeight();
        int labelWidth = 0;
        for (String line : lines)
            labelWidth = Math.max(labelWidth, fm.stringWidth(line));
        // The box is the widest line plus 6 pixels of padding, capped at w - 4; Math.max(0, ...)
        // keeps a tiny element from giving a negative size. For example, a widest line of 80 in an
        // element of w = 50 gives 46.
        labelWidth = Math.min(labelWidth + 6, Math.max(0, w - 4));
        // For example, three lines of height 13 give 43, capped at h - 4.
        int labelHeight = Math.min(lines.size() * lineHeight + 4, Math.max(0, h - 4));
        g2d.setColor(LABEL_BACKGROUND);
        g2d.fillRect(2, 2, labelWidth, labelHeight);
        g2d.setColor(Color.BLACK);
        // The clip cuts lines that do not fit at the edge of the label box, so they do not run
        // over the element.
        g2d.clipRect(2, 2, labelWidth, labelHeight);
        int y = 4 + fm.getAscent();
        for (String line : lines) {
            g2d.drawString(line, 5, y);
            y += lineHeight;
        }
        g2d.dispose();
    }

    /**
     * Cuts text with "..." to fit maxWidth pixels.
     */
    private static String fit(String text, FontMetrics fm, int maxWidth) {
        if (fm.stringWidth(text) <= maxWidth)
            return text;
        String ellipsis = "...";
        int end = text.length();
        // Drops one character at a time from the end until the prefix plus "..." fits, measuring
        // the width again at each step.
        while (end > 0 && fm.stringWidth(text.substring(0, end) + ellipsis) > maxWidth)
            end--;
        // When even "..." alone is too wide, as with a negative maxWidth from a narrow page, the
        // result is an empty string.
        return end > 0 ? text.substring(0, end) + ellipsis : "";
    }
}
