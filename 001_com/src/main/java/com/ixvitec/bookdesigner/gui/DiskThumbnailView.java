/*
 * Empty panel whose only behaviour is giving itself a fixed component name.
 */
package com.ixvitec.bookdesigner.gui;

import javax.swing.JPanel;

public class DiskThumbnailView extends JPanel {
	
	public DiskThumbnailView() {
		super.setName("DiskThumbnailView");
	}

}
