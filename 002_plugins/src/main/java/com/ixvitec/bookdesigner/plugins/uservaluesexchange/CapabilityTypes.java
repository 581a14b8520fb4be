/*
 * Names two capabilities: horizontal alignment and vertical alignment.
 */
package com.ixvitec.bookdesigner.plugins.uservaluesexchange;

public enum CapabilityTypes {
    canAlignHorizontally,
    canAlignVertically
}
