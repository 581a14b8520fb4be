/*
 * Describes one value a decorator lets the user adjust: its type, labels and choice lists keyed by
 * language code, a display order, and a map of settings stored as strings. The typed getters parse
 * a setting when it is asked for and return null when the key is missing; the numeric getters also
 * return null, after logging, when parsing fails. sortUserValues orders a DecoratorUserValues map
 * by uiOrder and then by name, and main prints a sample value as JSON.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.util.Comparator;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class DecoratorUserValue {

    private static final Logger logger = Log.getLogger();

    DecoratorUserValueTypes type;

    // language code, string
    HashMap<String, String> uiStrings = new HashMap<>();

    // language code, string array
    // Localized choice labels
    //      choices:
    //      en: "Value For English users"
    //      fr: "Value For French users"
    //      es: "Value For Spanish users"
    HashMap<String, String[]> choices = new HashMap<>();
    int uiOrder = 0; // All items have the same order 0, meaning that they will be sorted by keys

    // --------- Support for different types of UserValue ------------
    public static enum SettingsKeys {

        allowBlackAndWhite,
        allowOriginalColor,
        defaultHue,
        defaultsToBlackAndWhite,
        defaultsToOriginalColor,
        flatColorMode,
        defaultSelection,
        exclusive
    }

    /**
     * Values are kept as raw strings and converted only by the typed getters below.
     */
    HashMap<SettingsKeys, String> settings = new HashMap<SettingsKeys, String>();
    String name;

    // ------------------------------
    // Getters
    // ------------------------------
    public DecoratorUserValueTypes getType() {
        return type;
    }

    public HashMap<String, String> getUiStrings() {
        return uiStrings;
    }

    public int getUiOrder() {
        return uiOrder;
    }

    public HashMap<String, String[]> getChoices() {
        return choices;
    }

    /**
     * For example "2.5" gives 2.5f, while "abc" is logged and gives null.
     */
    public Float getFloatSetting(SettingsKeys key) {
        String value = settings.get(key);
        if (null == value) {
            return null;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            final String s = String.format("UserValue setting '%s' must be a floating point number.", key.name());
            logger.error(s);
            return null;
        }
    }

    public Boolean getBooleanSetting(SettingsKeys key) {
        String value = settings.get(key);
        if (null == value) {
            return null;
        }
        // Once a key is present the result is never null: any text other than "true", in any case,
        // gives false.
        return Boolean.parseBoolean(value);
    }

    public Integer getIntegerSetting(SettingsKeys key) {
        String value = settings.get(key);
        if (null == value) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            final String s = String.format("UserValue setting '%s' must be a number.", key.name());
            logger.error(s);

            return null;
        }
    }

    /**
     * Splits on commas without trimming, and an entry that fails to parse stays null in its slot:
     * "1,x,3" gives [1, null, 3], and "1, 2" gives [1, null] because " 2" does not parse.
     */
    public Integer[] getIntegerArraySetting(SettingsKeys key) {
        String arrayString = settings.get(key);
        if (null == arrayString) {
            return null;
        }

        String[] split = arrayString.split(",");
        Integer[] result = new Integer[split.length];
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            try {
                int number = Integer.parseInt(s);
                result[i] = number;
            } catch (NumberFormatException e) {
                logger.error("Error parsing integer array values", e);
            }
        }

        return result;
    }

    /**
     * The comparator reads uiOrder from the source map, so only keys from that map can be sorted;
     * equal orders fall back to key order, so {b:0, a:0, c:-1} gives c, a, b and distinct keys
     * never collapse into one entry.
     */
    public static SortedMap<String, DecoratorUserValue> sortUserValues(DecoratorUserValues values) {
        final HashMap<String, DecoratorUserValue> userValues = values.getUserValues();

        SortedMap<String, DecoratorUserValue> sortedMap = new TreeMap<String, DecoratorUserValue>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int v1 = userValues.get(o1).getUiOrder();
                int v2 = userValues.get(o2).getUiOrder();

                if (v1 == v2) {
                    return o1.compareTo(o2);
                } else {
                    return ((v1 < v2) ? -1 : ((v1 == v2) ? 0 : 1));
                }
            }
        });
        sortedMap.putAll(userValues);

        return sortedMap;
    }

    /**
     * Builds a hue value with English and French labels to show the JSON form produced by
     * JsonSerializer.
     */
    public static void main(String[] args) {
        DecoratorUserValue v = new DecoratorUserValue();
        v.type = DecoratorUserValueTypes.hue;
        v.uiStrings.put("en", "My Hue");
        v.uiStrings.put("fr", "Ma Teinte");

        System.out.println(JsonSerializer.toJSONPrettyPrint(v));
    }
}
