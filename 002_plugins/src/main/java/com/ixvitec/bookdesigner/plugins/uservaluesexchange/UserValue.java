/*
 * Describes one user-editable value: its type, UI strings, display order, settings keyed by
 * SettingsKeys, and named choice lists. Settings are kept as strings and converted on each read by
 * typed getters. These return null for a missing key, and log an error and return null when a
 * number does not parse. sortUserValues orders a map of these values by uiOrder and then by key.
 */
package com.ixvitec.bookdesigner.plugins.uservaluesexchange;

import com.ixvitec.util.Log;

import java.util.Comparator;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class UserValue {
    private static final Logger logger = Log.getLogger();

    /**
     * Keys allowed in the settings map; each value is stored as text and parsed by the typed
     * getters.
     */
    public enum SettingsKeys {
        allowBlackAndWhite,
        allowOriginalColor,
        defaultHue,
        defaultsToBlackAndWhite,
        defaultsToOriginalColor,
        flatColorMode,
        defaultSelection,
        exclusive,
        defaultHorizontalFlip
    }

    UserValueTypes type;
    HashMap<String, String> uiStrings;
    int uiOrder;
    HashMap<SettingsKeys, String> settings;
    HashMap<String, String[]> choices;

    /**
     * Maps start empty and uiOrder starts at 0; this constructor does not set type.
     */
    public UserValue() {
        uiStrings = new HashMap<>();
        uiOrder = 0;
        settings = new HashMap<>();
        choices = new HashMap<>();
    }

    public UserValueTypes getType() {
        return type;
    }

    public HashMap<String, String> getUiStrings() {
        return uiStrings;
    }

    public int getUiOrder() {
        return uiOrder;
    }

    public HashMap<SettingsKeys, String> getSettings() {
        return settings;
    }

    public HashMap<String, String[]> getChoices() {
        return choices;
    }

    public Float getFloatSetting(SettingsKeys key) {
        String str = settings.get(key);
        if (str == null)
            return null;
        try {
            return Float.parseFloat(str);
        }
        catch (NumberFormatException e) {
            String msg = String.format("UserValue setting '%s' must be a floating point number.", key.name());
            logger.error(msg);
            return null;
        }
    }

    public Boolean getBooleanSetting(SettingsKeys key) {
        String str = settings.get(key);
        if (str == null)
            return null;
        // Gives true only for "true" in any letter case; any other text, such as "yes", gives
        // false and logs nothing.
        return Boolean.parseBoolean(str);
    }

    public Integer getIntegerSetting(SettingsKeys key) {
        String str = settings.get(key);
        if (str == null)
            return null;
        try {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            String msg = String.format("UserValue setting '%s' must be a number.", key.name());
            logger.error(msg);
            return null;
        }
    }

    public Integer[] getIntegerArraySetting(SettingsKeys key) {
        String str = settings.get(key);
        if (str == null)
            return null;
        // Entries are not trimmed, so "1,2,x" and "1, 2" both leave a null slot for the bad entry,
        // after logging it, while the valid numbers are kept.
        String[] splittedVals = str.split(",");
        Integer[] array = new Integer[splittedVals.length];
        for (int i =0; i < splittedVals.length; i++) {
            String s = splittedVals[i];
            try {
                array[i] = Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
                logger.error("Error parsing integer array values", e);
            }
        }
        return array;
    }

    public static SortedMap<String, UserValue> sortUserValues(final HashMap<String, UserValue> userValues) {
        // The comparator looks keys up in the given map, so only that map's keys can be inserted.
        // Orders 2 and 1 put the key with 1 first. Equal orders fall back to string order, for
        // example "a" before "b", so distinct keys never compare equal and putAll drops none.
        SortedMap<String, UserValue> uvMap =
                new TreeMap<String, UserValue>(
                        new Comparator<String>() {
                            public int compare(String o1, String o2) {
                                int v1 = userValues.get(o1).getUiOrder();
                                int v2 = userValues.get(o2).getUiOrder();

                                if (v1 == v2) return o1.compareTo(o2);

                                return (v1 < v2) ? -1 : (v1 == v2) ? 0 : 1;
                            }
                        });
        uvMap.putAll(userValues);
        return uvMap;
    }

}
