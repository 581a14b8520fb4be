/*
 * The kinds of value a decorator can expose, stored in DecoratorUserValue.type.
 */
package com.ixvitec.bookdesigner.plugins;

public enum DecoratorUserValueTypes {
    hue,
    color,
    text,
    scalableTextLine,
    fixedSizeTextLine,
    position,
    choice,
    horizontalFlip
}
