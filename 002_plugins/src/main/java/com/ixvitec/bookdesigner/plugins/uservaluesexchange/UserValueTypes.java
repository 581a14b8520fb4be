/*
 * Lists the kinds of user value, from hue and colour through text lines to position, choice and
 * horizontal flip.
 */
package com.ixvitec.bookdesigner.plugins.uservaluesexchange;

public enum UserValueTypes {
    hue,
    color,
    text,
    scalableTextLine,
    fixedSizeTextLine,
    position,
    choice,
    horizontalFlip
}
