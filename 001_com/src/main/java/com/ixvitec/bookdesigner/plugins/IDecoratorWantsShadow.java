package com.ixvitec.bookdesigner.plugins;

/*
 * Implemented by decorators which want the basic Java2D shadow
 */
public interface IDecoratorWantsShadow {
	
	/**
	 * Tells whatever or not the decorator implementing this interface wants a shadow of the graphic element
	 * the Decorator is attached to, to be applied on rendering.
	 * @return {@code true} if a shadow should be applied.
	 */
	public boolean wantsShadow();
}
