/*
 * Holds a decorator's user values keyed by name; fromJson builds it through JsonSerializer,
 * passing this class and the DecoratorUserValueTypes enum class.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.util.JsonSerializer;

import java.util.HashMap;

public class DecoratorUserValues {
    
    HashMap<String, DecoratorUserValue> userValues = new HashMap<String, DecoratorUserValue>();

    // ------------------- Json Serialization ---------------------
    public static DecoratorUserValues fromJson(String json) {
        return (DecoratorUserValues) JsonSerializer.fromJSON(json,DecoratorUserValues.class,DecoratorUserValueTypes.class);
    }

    /**
     * Returns the stored map itself, so changes made by callers go straight into this object.
     */
    public HashMap<String, DecoratorUserValue> getUserValues() {
        return userValues;
    }
}
