/*
 * Common view contract for page elements: page number, element id and toggling interactive
 * decorations.
 */
package com.ixvitec.bookdesigner.gui;

public interface PageElementUI {
    int getPageNumber();
    int getElementId();
    void showInteractiveDecorations(boolean show);
}
