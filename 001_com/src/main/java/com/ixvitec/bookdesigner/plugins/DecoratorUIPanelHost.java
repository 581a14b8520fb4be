/*
 * Callbacks a decorator settings panel makes to apply, cancel or remove decorators;
 * DecoratorOptionsGlassPane implements them.
 */
package com.ixvitec.bookdesigner.plugins;

public interface DecoratorUIPanelHost {

    public void apply();

    public void removeCaptionDecorator();

    public void removePhotoDecorator();

    public void removePhotoTitleDecorator();

    public void cancel();

}
