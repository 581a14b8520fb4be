/*
 * Enumerates two decorator capability flags: horizontal and vertical alignment.
 */
package com.ixvitec.bookdesigner.plugins;

public enum DecoratorCapabilityTypes {
    canAlignHorizontally,
    canAlignVertically
}
