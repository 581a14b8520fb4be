/*
 * Tests whether a guide is close enough to snap to, and measures its distance.
 */
package com.ixvitec.bookdesigner.freestyleeditor.snapping;

import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;

public interface SnappingHint {
	public boolean wouldSnap(Guide candidate);

	public double distance(Guide guide);
}
