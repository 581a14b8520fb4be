package com.ixvitec.bookdesigner.plugins;

/**
 * Implemented by the {@link Decorator} implementation that are used on plugins that are not anymore existing (have been deleted,
 * do exists anymore in this PiP installation).
 * The only way to make the builderPlugin disappear from PiP UI is to implement this interface.
 */
public interface IMissingDecorator {
}
