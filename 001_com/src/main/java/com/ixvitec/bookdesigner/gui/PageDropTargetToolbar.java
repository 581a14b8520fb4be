/*
 * A fixed toolbar of photo drop targets for one page pane. A photo dropped on its single button
 * becomes the background image of that pane's page. The button reports each drop back through
 * onPhotoDropped, together with the DropAction it was built with.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;

import javax.swing.ImageIcon;
import javax.swing.JToolBar;

public class PageDropTargetToolbar extends JToolBar implements PhotoDropTargetButton.DropListener {

    enum DropAction {
        SET_AS_BACKGROUND
    }

    private PagePane pagepane;

    /**
     * Sets the background by the dropped file's name only. It then runs REPLACE_PHOTO on the
     * dropped photo, using a transferable rebuilt from that photo's source page and element id.
     */
    private void setAsBackground(int pageno, DTPhoto droppedPhoto) {
        CommandFactory.execute(EnumCommand.CHANGE_PAGE_BACKGROUND_IMAGE, new Object[]{pageno, droppedPhoto.getFile().getName(), Page.ImageBackgroundType.USER_IMAGE});
        int droppedPhotoFromPageNo = droppedPhoto.getPageNumber();
        DTPhoto dropin = new DTPhotoTransferable(droppedPhotoFromPageNo, droppedPhoto.getElementId());
        CommandFactory.execute(EnumCommand.REPLACE_PHOTO, new Object[]{droppedPhoto, dropin, false, false});
    }

    private void addButtons() {
        PhotoDropTargetButton setAsBackgroundTarget =
                new PhotoDropTargetButton(
                        DropAction.SET_AS_BACKGROUND,
                        new ImageIcon(Application.getImageResource("dropbackoff", "png", true)),
                        new ImageIcon(Application.getImageResource("dropbackon", "png", true)),
                        this
                );
        add(setAsBackgroundTarget);
    }

    /**
     * The pane is stored before the null check, but a null pane still throws before any button is
     * added.
     */
    public PageDropTargetToolbar(PagePane pagepane) {
        this.pagepane = pagepane;
        if (pagepane == null)
            throw new IllegalArgumentException("PagePane can't be null");
        setFloatable(false);
        setRollover(false);
        addButtons();
    }

    public void onPhotoDropped(Object action, DTPhoto droppedPhoto) {
        // The action is the DropAction handed to the button in addButtons; any other type fails
        // this cast.
        final DropAction act = (DropAction) action;
        switch (act) {
            case SET_AS_BACKGROUND:
                setAsBackground(this.pagepane.getPage().getPageNumber(), droppedPhoto);
                break;
        }

        System.out.println(((DropAction)action).toString());
    }
}
