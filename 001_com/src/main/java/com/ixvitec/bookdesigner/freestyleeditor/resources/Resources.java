/*
 * Loads the resource bundle once, when the class is first initialised, using this class's fully
 * qualified name as the base name.
 */
package com.ixvitec.bookdesigner.freestyleeditor.resources;

import java.util.ResourceBundle;

public class Resources {
	public static final ResourceBundle bundle = ResourceBundle.getBundle(Resources.class
			.getCanonicalName());
}
