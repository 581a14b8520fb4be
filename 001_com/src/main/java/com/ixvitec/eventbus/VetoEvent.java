/*
 * EventObject subtype that carries only its source and adds no state.
 */
package com.ixvitec.eventbus;

import java.util.EventObject;

public class VetoEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public VetoEvent(Object source) {
        super(source);
    }

}
