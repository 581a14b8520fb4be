package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.util.Utilities;

/**
 * Class defining a command that changes a page layout
 *
 */
public class ChangePageLayoutCmd extends AbstractCommand {

    private Book book;
    private Integer pageno;
    private Integer oldLayoutId;
    private Integer newLayoutId;
    private boolean updateCrossPagePhotos;
    private boolean animateTransition;
    private boolean useDistancesAndHistoryToAssignPlaceHoldersContent;

    /**
     * return true if the chosen layout content is valid according
     * to the page side
     *
     * @param newLayout
     * @return true if the layout is valid for the specified page side
     */
    private boolean validatePageSide(PageLayout newLayout) {
        PageLayout.Side side = newLayout.getSide();
        // layout is restricted to a single side (ONLY left or ONLY right)
        if (side != PageLayout.Side.BOTH) {
            // Even page numbers are left pages and odd ones right. For example, page 4 is left and
            // page 5 is right.
            boolean leftPage = pageno % 2 == 0;
            if (!((leftPage && side == PageLayout.Side.LEFT)
                    || (!leftPage && side == PageLayout.Side.RIGHT))) {
                Utilities.print("CHANGE LAYOUT: can't assign this layout [ID=" + this.newLayoutId + "] to this side [" + side + "]");
                return false;
            }
        }
        return true;
    }

    /**
     *
     * @param page the page we want to update
     * @param pairpageno pair page number
     */
    private void updateCrossPagePhotos(Page page, int pairpageno) {
        // Only crosspage photos that have a file are pushed to the pair page. Empty crosspage
        // frames are left alone.
        PageElement[] elements = page.getPageElements();
        int i = elements.length;
        while (--i >= 0) {
            if (elements[i] instanceof Photo) {
                Photo crosspagePhoto = (Photo) elements[i];
                if (crosspagePhoto.isCrosspage() && crosspagePhoto.getFile() != null) {
                    // set crosspage photo to the pair page
                    CommandFactory.execute(EnumCommand.SET_PHOTO,
                        new Object[]{pairpageno, crosspagePhoto.getElementId(),
                                new DTPhotoTransferable(crosspagePhoto)});
                }
            }
        }
    }

    /**
     * checks that every page element refers to the page that contains it
     */
    private void DEBUGcheckReference() {
        Page[] pages = book.getPages();
        for (int i = 0; i < pages.length; i++) {
            Page page = pages[i];
            int pageNumber = page.getPageNumber();
            PageElement[] elements = page.getPageElements();
            for (int e = 0; e < elements.length; e++) {
                if (elements[e].getPageNumber().intValue() != pageNumber) {
                    // Throws on the first element whose page number differs from the page holding
                    // it.
                    throw new NullPointerException("*** ERROR *** problem with change page layout cmd");
                }
            }
        }
    }


    /**
     * Note that constructing the command hands it to the manager, so every field is assigned
     * first.
     */
    public ChangePageLayoutCmd(Book book, Integer pageno, Integer newLayoutId, boolean updateCrossPagePhotos, boolean animateTransition, boolean useDistancesAndHistoryToAssignPlaceHoldersContent) {
        this.book = book;
        this.pageno = pageno;
        this.newLayoutId = newLayoutId;
        this.updateCrossPagePhotos = updateCrossPagePhotos;
        this.animateTransition = animateTransition;
        this.useDistancesAndHistoryToAssignPlaceHoldersContent = useDistancesAndHistoryToAssignPlaceHoldersContent;
        manager.invokeCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumUndoHistoryCmd doIt() {
        Page page = book.getPage(this.pageno);
        if (page == null) {
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }
        // Saved before validation. undoIt restores it for this page only.
        this.oldLayoutId = page.getPageLayoutId();

        PageLayout newLayout = book.getPageLayout(this.newLayoutId);

        // validate the page against which side it is printed
        if (!this.validatePageSide(newLayout)) {
            return EnumUndoHistoryCmd.DO_NOT_ADD_TO_UNDO_HISTORY;
        }

        // apply the new layout to the page
        Page newPage = book.changeLayout(this.pageno, this.newLayoutId, this.useDistancesAndHistoryToAssignPlaceHoldersContent);

        // In Tomcat mode only the book model changes: no repaint and no pair or facing page
        // handling.
        if (!Application.isTomcatMode()) {
            CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{this.pageno, this.animateTransition});

            // Jacket and custom cover pages never get pair layouts and never touch a facing page.
            if (!newPage.isJacketPage() && !newPage.isCustomCoverPage()) {
                // check if new layout has a pair layout
                Integer pairLayoutId = newLayout.getPairLayoutId();

                // if the new layout has a pair set the pair layout to the right or left page
                if (pairLayoutId != -1) {
                    // Pair page: even becomes +1 and odd becomes -1. For example, 6 pairs with 7
                    // and 7 with 6.
                    int pairPageNo = (this.pageno % 2) == 0 ? this.pageno + 1 : this.pageno - 1;
                    // The pair page is changed as a separate command with crosspage updating
                    // turned off. This keeps it from pushing photos back to this page.
                    CommandFactory.execute(EnumCommand.CHANGE_PAGE_LAYOUT, new Object[]{pairPageNo, pairLayoutId, false});

                    if (this.updateCrossPagePhotos) {
                        // computed and set crosspage photos
                        updateCrossPagePhotos(newPage, pairPageNo);
                    }
                } else {
                    // recompute facing page layout
                    int facingPageNo = (this.pageno % 2) == 0 ? this.pageno + 1 : this.pageno - 1;
                    Page facingPage = book.getPage(facingPageNo);

                    // get the current facing page layout
                    if (facingPage != null) {
                        int layoutId = facingPage.getPageLayoutId();
                        // A pair id of -1 means the layout has no pair.
                        Integer pairId = book.getPageLayout(layoutId).getPairLayoutId();

                        // if the facing page uses a pair layout
                        if (pairId != -1) {
                            // revert the facing page (force single page layout)
                            book.revertPage(facingPageNo);
                            // force page content redraw
                            CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{facingPageNo});
                        }
                    }
                }
            }
        }
        
        // add the element to the undo history cmd
        return EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean undoIt() {
        // Only this page goes back. A pair or facing page changed by doIt keeps its new layout.
        book.changeLayout(this.pageno, this.oldLayoutId, this.useDistancesAndHistoryToAssignPlaceHoldersContent);
        CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{this.pageno});
        return true;
    }
    
}
