/*
 * A grid cell for an all-pages overview. It stacks a two-page preview above a caption label, and
 * while highlighted it shows delete and insert buttons beside that label. The buttons run
 * INSERT_TWO_PAGES or REMOVE_TWO_PAGES commands keyed by the left page number the preview
 * currently shows. A caller binds the cell to a spread with set, which loads the page later on the
 * event thread. Hover and selection borders are switched with highlight and selected, and a
 * selection border takes precedence over the hover border.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class PageCell extends JComponent {
    /**
     * Height given to the label strip under the preview. It is public and not final, and it is
     * read only in the constructor, so a change affects only cells built afterwards.
     */
    public static int LABEL_HEIGHT = 20;
    public static int BUTTON_WIDTH = 33;

    protected JPanel labelPanel;

    protected JLabel textLabel;

    protected JButton deleteButton;

    protected JButton insertButton;

    protected TwoPageView twoPagesPane;

    protected Book book;

    /**
     * Only stored and returned; nothing in this class reads it to change painting.
     */
    protected boolean cellHasFocus = false;

    protected AllPagesView allPagesView;

    protected float progress = 0f;

    /**
     * highlighted tracks whether the buttons are in labelPanel, so highlight adds or removes them
     * only on a real change. selected lets a selection border survive highlight(false).
     */
    protected boolean highlighted;

    protected boolean selected;

    /**
     * Inserts two pages at the left page's number, or at 0 when the pane shows no page; for left
     * page 4 the log reads "Pages 4-5 inserted".
     */
    private void insertPages() {
        int leftPageNo = 0;
        Page page = twoPagesPane.leftPagePane.getPage();
        if (page != null) {
            leftPageNo = page.getPageNumber();
        }
        CommandFactory.execute(EnumCommand.INSERT_TWO_PAGES, new Object[]{leftPageNo});
        Utilities.print("[PAGES] Pages "+leftPageNo + "-"+(leftPageNo+1)+" inserted");
    }

    /**
     * When the left pane shows no page, page number 0 is passed to REMOVE_TWO_PAGES.
     */
    private void deletePages() {
        int leftPageNo = 0;
        Page page = twoPagesPane.leftPagePane.getPage();
        if (page != null) {
            leftPageNo = page.getPageNumber();
        }
        CommandFactory.execute(EnumCommand.REMOVE_TWO_PAGES, new Object[]{leftPageNo});
        Utilities.print("[PAGES] Pages "+leftPageNo + "-"+(leftPageNo+1)+" removed");
    }

    /**
     * Builds the preview sized to the cell, the two buttons and the label panel. The buttons are
     * created here but are placed in labelPanel only by highlight(true).
     */
    public PageCell(AllPagesView allPagesView, Book book, CoverInfo coverInfo, Jacket.Part jacketpart, CustomCover.Part customCoverPart, int cellWidth, int cellHeight) {
        this.allPagesView = allPagesView;
        this.book = book;

        twoPagesPane = new TwoPageViewAllPages();
        twoPagesPane.setSize(cellWidth, cellHeight);
        twoPagesPane.setPreferredSize(new Dimension(cellWidth, cellHeight));
        twoPagesPane.setOpaque(false);
        twoPagesPane.setBookColor(coverInfo, jacketpart, customCoverPart);

        // Each button gets three icon images, a localized string from the bundle and a listener
        // that runs the matching page command.
        deleteButton = UI.createFlatButton(new ImageIcon(Application.getImageResource("20_deltwo", "png")),
                new ImageIcon(Application.getImageResource("20_deltwo_roll", "png")),
                new ImageIcon(Application.getImageResource("20_deltwo_click", "png")),
                Resource.BUNDLE.getString("ALL_PAGES_VIEW_DELETE_BUTTON"),
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        deletePages();
                    }
                }
        );

        insertButton =  UI.createFlatButton(new ImageIcon(Application.getImageResource("20_addtwo", "png")),
                new ImageIcon(Application.getImageResource("20_addtwo_roll", "png")),
                new ImageIcon(Application.getImageResource("20_addtwo_click", "png")),
                Resource.BUNDLE.getString("ALL_PAGES_VIEW_INSERT_BUTTON"),
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        insertPages();
                    }
                }
        );

        textLabel = new JLabel();
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        textLabel.setVerticalAlignment(SwingConstants.TOP);
        textLabel.setLabelFor(twoPagesPane);
        // Placeholder text until setText is called.
        textLabel.setText("pages");
        textLabel.setOpaque(false);

        labelPanel = new JPanel(new BorderLayout());
        labelPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        labelPanel.setPreferredSize(new Dimension(cellWidth, LABEL_HEIGHT));
        labelPanel.setOpaque(false);
        labelPanel.add(textLabel, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(twoPagesPane, BorderLayout.CENTER);
        add(labelPanel, BorderLayout.SOUTH);
        setOpaque(false);
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The label font is taken from the owning view on every paint, so it overrides whatever
        // setFont gave the label.
        textLabel.setFont(allPagesView.getFont());

        Insets insets = getInsets();
        int x = insets.left;
        int y = insets.top;
        int w = getWidth() - (insets.left + insets.right);
        int h = getHeight() - (insets.top + insets.bottom);
    }

    public void highlight(boolean flag) {
        // Adding or removing the buttons only on a state change keeps repeated hover calls from
        // re-laying out the panel. validate lays out the new WEST and EAST children.
        if (flag != highlighted) {
            if (flag) {
                labelPanel.add(deleteButton, BorderLayout.WEST);
                labelPanel.add(insertButton, BorderLayout.EAST);
            } else {
                labelPanel.remove(deleteButton);
                labelPanel.remove(insertButton);
            }

            validate();
        }
        highlighted = flag;
        // While the cell is selected the etched border stays, so unhighlighting a selected cell
        // leaves it marked.
        if (!selected)
        twoPagesPane.setBorder(flag ? BorderFactory.createEtchedBorder() : null);
    }

    /**
     * Sets or clears the border directly, even if the cell is still highlighted.
     */
    public void selected(boolean flag) {
        selected = flag;
        twoPagesPane.setBorder(flag ? BorderFactory.createEtchedBorder() : null);
    }

    public void setText(String text) {
        textLabel.setText(text);
    }

    public String getText() {
        return textLabel.getText();
    }

    public TwoPageView getPageView() {
        return twoPagesPane;
    }

    /**
     * The book is set now, but showPage runs later via invokeLater, after pending events. Border
     * and label visibility change right away. Adding labelPanel to SOUTH again moves it rather
     * than duplicating it.
     */
    public void set(final int leftPageNo, boolean showBorder, boolean showLabel) {
        twoPagesPane.setBook(book);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                twoPagesPane.showPage(leftPageNo);
            }
        });

        if (showBorder)
            twoPagesPane.setBorder(BorderFactory.createEtchedBorder());
        else
            twoPagesPane.setBorder(null);

        if (showLabel)
            add(labelPanel, BorderLayout.SOUTH);
        else
            remove(labelPanel);
    }

    /**
     * Redraws both halves of the spread: the left page number the pane reports and the page after
     * it, e.g. pages 6 and 7.
     */
    public void refresh() {
        int leftpageno = twoPagesPane.getCurrentPageNo();
        twoPagesPane.updatePage(leftpageno);
        twoPagesPane.updatePage(leftpageno+1);
    }

    /**
     * Returns the same pane as getPageView.
     */
    public TwoPageView getImage() {
        return twoPagesPane;
    }

    /**
     * Keeps the label in step with the cell font until the next paint resets it from allPagesView.
     */
    public void setFont(Font font) {
        super.setFont(font);
        textLabel.setFont(font);
    }

    public void setCellHasFocus(boolean cellHasFocus) {
        this.cellHasFocus = cellHasFocus;
    }

    public boolean isCellHasFocus() {
        return cellHasFocus;
    }

}
