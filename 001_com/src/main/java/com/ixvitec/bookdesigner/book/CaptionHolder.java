/*
 * Describes a placeholder for a caption on top of the id and bounding box that PlaceHolder keeps.
 * It records whether the caption aligns on top, whether it sits on the jacket spine, and an
 * attached CaptionDecorator. getScaledCopy goes through the scaling constructor, which rebuilds
 * the decorator rather than reusing the same reference.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.Decorator;

public class CaptionHolder extends PlaceHolder {

    private final boolean alignOnTop;
    private final boolean onJacketSpine;
    private CaptionDecorator decorator;

    public CaptionHolder(int id, BoundingBox bbox, boolean alignOnTop, boolean onJacketSpine, Decorator captionDecorator) {
        super(id, bbox);
        this.alignOnTop = alignOnTop;
        this.onJacketSpine = onJacketSpine;
        // Any non-null Decorator that is not a CaptionDecorator throws ClassCastException here;
        // null passes and leaves the holder without a decorator.
        setDecorator((CaptionDecorator) captionDecorator);
    }

    public CaptionHolder(CaptionHolder srcHolder, double scale) {
        super(srcHolder, scale);
        this.alignOnTop = srcHolder.alignOnTop;
        this.onJacketSpine = srcHolder.onJacketSpine;

        // The copy's decorator is built by the source decorator's builder from its init data
        // instead of copying the reference; a source without a decorator yields a copy without
        // one.
        if (srcHolder.decorator != null) {
            String initData = srcHolder.decorator.getInitData();
            Buildable newDeco = srcHolder.decorator.getBuiltBy().build(initData);
            this.decorator = (CaptionDecorator) newDeco;
        }
    }

    public boolean isAlignOnTop() {
        return alignOnTop;
    }

    public boolean isOnJacketSpine() {
        return onJacketSpine;
    }

    @Override
    public PlaceHolder getScaledCopy(double scale) {
        return new CaptionHolder(this, scale);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CaptionHolder))
            return false;
        CaptionHolder other = (CaptionHolder) obj;
        // Decorators are not compared, so holders differing only in their decorator are equal.
        return super.equals(other) &&
                this.alignOnTop == other.alignOnTop &&
                this.onJacketSpine == other.onJacketSpine;
    }

    @Override
    public Decorator getDecorator() {
        return decorator;
    }

    public void setDecorator(CaptionDecorator decorator) {
        this.decorator = decorator;
    }
}
