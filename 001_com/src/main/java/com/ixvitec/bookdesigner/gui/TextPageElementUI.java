package com.ixvitec.bookdesigner.gui;

/**
 * The UI of a text element of a page (a caption); PagePane handles it as any PageElementUI.
 */
public interface TextPageElementUI extends PageElementUI {
}
