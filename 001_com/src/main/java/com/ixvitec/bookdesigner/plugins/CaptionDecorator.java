/*
 * Caption decorators never supply a mask, and each one sorts itself into a kind by the prefix of
 * its builder's serialization name.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.book.BoundingBox;

import java.awt.image.BufferedImage;

public abstract class CaptionDecorator extends Decorator implements ICaptionDecorator {
	public static interface Builder extends Decorator.Builder {}

	public enum Kind {
		alphabet, bubble, decoration
	}

	@Override
	public boolean hasMask() {
		return false;
	}

	@Override
	public final BufferedImage getMask(BoundingBox placeHolderBB, double pixelPerPointScale,
			boolean fullQuality) {
		return null;
	}

	public Kind kind() {
		return kind(getBuilderSerializationName());
	}
	
	/**
	 * For example "ca_b_round" gives bubble, while null, or the "UNKNOWN_BUILDER_" name used when
	 * no builder is set, gives decoration.
	 */
	public static Kind kind(String name) {
		if (name != null) {
			if (name.startsWith("ca_a_")) {
				return Kind.alphabet;
			} else if (name.startsWith("ca_b_")) {
				return Kind.bubble;
			}
		}
		return Kind.decoration;
	}
}
