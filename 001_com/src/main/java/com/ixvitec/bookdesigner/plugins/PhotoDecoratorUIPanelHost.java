/*
 * Callbacks a settings form uses to commit, drop or discard a decorator edit.
 */
package com.ixvitec.bookdesigner.plugins;

public interface PhotoDecoratorUIPanelHost {
    public void apply();
    public void remove();
    public void cancel();
}
