package com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard;

import javax.swing.JPanel;

/**
 * Transparent placeholder of the preview area. ChoosePageLayoutStep replaces it with the large
 * thumbnail once a shared layout is selected.
 */
class PreviewPanel extends JPanel {

    public PreviewPanel() {
        setOpaque(false);
    }
}
