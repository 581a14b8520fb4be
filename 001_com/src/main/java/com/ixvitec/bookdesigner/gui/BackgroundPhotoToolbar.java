/*
 * Builds the floating toolbar shown over a page's background photo and handles its buttons.
 * createPhotoToolbar adds remove and flip buttons only for an editable layout, plus, in design
 * mode, a button that opens a popup for the photo under the cursor. The remove and flip handlers
 * turn presses into commands on the page number taken from cursorOverPhotoUI, so they rely on it
 * being set when a button fires. The static popup builder edits the page's metadata map in place,
 * renumbers the photo's element id together with its placeholder, and opens a metadata editor on
 * the same map.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class BackgroundPhotoToolbar extends PhotoToolbar {
    public BackgroundPhotoToolbar(final boolean editableLayout) {
        super(editableLayout);
    }

    @Override
    protected RotatedCustomToolbar createPhotoToolbar() {
        // Held in a final local so the design-mode listener below can pass this same toolbar as
        // the popup's parent component.
        final RotatedCustomToolbar _photoToolbar = new RotatedCustomToolbar();

        if (isEditableLayout()) {
            RotatedCustomToolbar.FakeButton btn = _photoToolbar.addButton(Application.getBufferedImageResource("20_remove", "png"),
                    Application.getBufferedImageResource("20_remove_roll", "png"),
                    Application.getBufferedImageResource("20_remove_click", "png"),
                    Resource.BUNDLE.getString("PHOTO_TOOLBAR_REMOVE_BUTTON"), 2, 2);

            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent ev) {
                    onRemovePhotoPressed();
                }
            });
            // Inside this branch isEditableLayout() is already true, so the conditional always
            // yields 8 for this argument.
            btn = _photoToolbar.addButton(Application.getBufferedImageResource("20_flip", "png"),
                    Application.getBufferedImageResource("20_flip_roll", "png"),
                    Application.getBufferedImageResource("20_flip_click", "png"),
                    Resource.BUNDLE.getString("PHOTO_TOOLBAR_FLIP_BUTTON"), isEditableLayout() ? 8 : 2, 2);
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent ev) {
                    onFlipPhotoPressed();
                }
            });
        }

        if (Application.DESIGN_MODE) {
            RotatedCustomToolbar.FakeButton btn = _photoToolbar.addButton("DM", null, 2, 2);
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent ev) {
                    // With no photo under the cursor the press does nothing, since the popup needs
                    // that photo.
                    if (cursorOverPhotoUI != null) {
                        createDesignModeBackgroundPhotoPopupMenu(_photoToolbar,
                                cursorOverPhotoUI.getPhoto());
                    }
                }
            });
        }

        // White with alpha 102 out of 255, so the toolbar is roughly 40% opaque over the photo.
        _photoToolbar.setBackground(new Color(255, 255, 255, 102));
        _photoToolbar.setVisible(false);

        // Sized only after every button has been added, so the preferred size covers all of them;
        // the toolbar starts hidden and is sized here once.
        _photoToolbar.setSize(_photoToolbar.getPreferredSize());

        return _photoToolbar;
    }


    /**
     * Creates the popupmenu for a background photo in DesignMode.
     *
     * @param parent the parent Swing component
     */
    public static void createDesignModeBackgroundPhotoPopupMenu(final JComponent parent,
                                                                final Photo photo) {
        final JPopupMenu backgroundPhotoMenu = new JPopupMenu();

        if (photo != null) {
            // main properties
            final Map<String, String> metadata = photo.getPage().getMetadata();
            final String can_be_modified_by_mobile_app_string = metadata.get("can_be_modified_by_mobile_app");
            // A missing key or any value other than "true", ignoring case, counts as false, so
            // "TRUE" enables the box and "yes" does not.
            final boolean can_be_modified_by_mobile_app = can_be_modified_by_mobile_app_string != null && can_be_modified_by_mobile_app_string.equalsIgnoreCase("true");

            final JCheckBoxMenuItem allowedFromMobileApp =
                    new JCheckBoxMenuItem("Can be modified by mobile App", can_be_modified_by_mobile_app);
            backgroundPhotoMenu.add(allowedFromMobileApp);
            allowedFromMobileApp.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    // Writes into the map obtained from the page, so the page's metadata changes
                    // at once; unticking stores "false" rather than removing the key.
                    metadata.put("can_be_modified_by_mobile_app",
                            allowedFromMobileApp.isSelected() ? "true" : "false");
                }
            });

            backgroundPhotoMenu.addSeparator();

            // change element id
            JMenuItem setIDMenuItem = new JMenuItem("Change ID...");
            backgroundPhotoMenu.add(setIDMenuItem);
            setIDMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent ev) {
                    final PageLayout pageLayout = photo.getPage().getPageLayout();
                    final Integer old_id = photo.getElementId();

                    // Starts at 99 and keeps the largest placeholder id, so after the
                    // pre-increment below the suggestion is never under 100. Example: ids 3 and
                    // 120 give 121; ids 3 and 7 give 100.
                    int smallestFakeID = 99;
                    for (PlaceHolder placeHolder : pageLayout.getPlaceHolders()) {
                        smallestFakeID = Math.max(placeHolder.getElementId(), smallestFakeID);
                    }

                    String res = JOptionPane.showInputDialog(parent,
                            String.format("Le ID actuel est %d \n" +
                                            "(La valeur suggérée est la prochaine valeur libre >= 100)" +
                                            "\n\nEntrer la nouvelle valeur:\n",
                                    old_id),
                            ++smallestFakeID);

                    if (res != null) {
                        try {
                            // Non-numeric input throws NumberFormatException, which the catch
                            // below reports without changing anything.
                            Integer new_id = Integer.parseInt(res);

                            boolean newIDIsOK = true;
                            // Any id already held by a placeholder on this page is refused,
                            // including the photo's current id, so re-entering the same value is
                            // reported as taken.
                            for (PlaceHolder placeHolder : pageLayout.getPlaceHolders()) {
                                if (placeHolder.getElementId().equals(new_id)) {
                                    newIDIsOK = false;
                                    break;
                                }
                            }

                            if (newIDIsOK) {
                                // new value is valid
                                for (PlaceHolder placeHolder : pageLayout.getPlaceHolders()) {
                                    if (placeHolder.getElementId().equals(old_id)) {
                                        Utilities.setPrivateField(PlaceHolder.class, "elementId", placeHolder, new_id);
                                        Utilities.setPrivateField(BasicCaption.class, "elementId", photo, new_id);
                                        break;
                                    }
                                }
                            } else {
                                // new value has already been taken!
                                JOptionPane.showMessageDialog(null,
                                        String.format("Le ID %d existe déjà sur cette page...", new_id));
                            }


                        } catch (NumberFormatException nfe) {
                            JOptionPane.showMessageDialog(null,
                                    String.format("Erreur: %s n'est pas un nombre...", res));
                        }
                    }
                }
            });

            backgroundPhotoMenu.addSeparator();

            JMenuItem editMetaDataMenuItem = new JMenuItem("Edit Metadata...");
            backgroundPhotoMenu.add(editMetaDataMenuItem);
            editMetaDataMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The editor receives the live metadata map, the same one the checkbox
                    // listener writes to.
                    final MetadataEditor metadataEditor = new MetadataEditor(metadata);
                    metadataEditor.open(parent);
                }
            });
        }

        // position menu and make it visible
        backgroundPhotoMenu.show(parent, 0, parent.getHeight());
    }

    @Override
    public void onRemovePhotoPressed() {
        // Clears the background image of the page under the cursor by passing its page number
        // followed by two null arguments.
        CommandFactory.execute(EnumCommand.CHANGE_PAGE_BACKGROUND_IMAGE,
                new Object[]{cursorOverPhotoUI.getPageNumber(),
                        null, null});
        Utilities.print("Removed background image from photo icon");
    }

    @Override
    public void onFlipPhotoPressed() {
        // The message is printed before the command runs, so it appears even if the command fails.
        Utilities.print("[ENHANCE] flip photo");
        CommandFactory.execute(EnumCommand.FLIP_PHOTO,
                new Object[]{cursorOverPhotoUI.getPageNumber(), 0, true});
    }
}
