/*
 * Stores the values a user has set, keyed by string id, in one map per kind: hues, colors, texts,
 * text random seeds, positions, choice indices and booleans. Each map is created on the first set
 * call for its kind. Until then, and for ids never set, the getters return null. The exception is
 * getTextsRandomSeed, which falls back to 0. A hue entry holds a hue value together with
 * black-and-white, original-colour and flat-colour settings, and the short setHue keeps the stored
 * flat-colour state. The random field is left out of JSON serialization.
 */
package com.ixvitec.bookdesigner.plugins.uservaluesexchange;

import com.ixvitec.util.JsonSerializer;

import java.awt.Color;
import java.awt.Point;
import java.util.HashMap;
import java.util.Random;

public class UserData
{
    /**
     * Holds the hue settings for one id; setHue replaces the whole object rather than changing
     * fields.
     */
    public static class Hue
    {
        private float hueValue;
        private boolean blackAndWhite;
        private boolean originalColor;
        private boolean flatColorMode;
        private Color flatColor = null;

        public Hue(float hueValue, boolean blackAndWhite, boolean originalColor, boolean flatColorMode, Color flatColor) {
            this.hueValue = hueValue;
            this.blackAndWhite = blackAndWhite;
            this.originalColor = originalColor;
            this.flatColorMode = flatColorMode;
            this.flatColor = flatColor;
        }

        public float getHueValue() {
            return hueValue;
        }

        public boolean isBlackAndWhite() {
            return blackAndWhite;
        }

        public boolean isOriginalColor() {
            return originalColor;
        }

        public boolean isFlatColorMode() {
            return flatColorMode;
        }

        public Color getFlatColor() {
            return flatColor;
        }
    }

    HashMap<String, Hue> hues;
    HashMap<String, java.awt.Color> colors;
    HashMap<String, String> texts;
    HashMap<String, Long> textsRandomSeeds;
    HashMap<String, Point> positions;
    HashMap<String, Integer[]> choices;
    HashMap<String, Boolean> booleans;

    @JsonSerializer.Exclude
    private Random random;

    /**
     * Returns null both when no hue map exists yet and when this id has no entry.
     */
    public Float getHue(String id) {
        if (hues == null) return null;
        Hue hue = hues.get(id);
        return (hue == null) ? null : hue.getHueValue();
    }

    public Boolean getHueIsBlackAndWhite(String id) {
        if (hues == null) return null;
        Hue hue = hues.get(id);
        return (hue == null) ? null : hue.isBlackAndWhite();
    }

    public Boolean getHueIsOriginalColor(String id) {
        if (hues == null) return null;
        Hue hue = hues.get(id);
        return (hue == null) ? null : hue.isOriginalColor();
    }

    public Boolean getHueIsFlatColorMode(String id) {
        if (hues == null) return null;
        Hue hue = hues.get(id);
        return (hue == null) ? null : hue.isFlatColorMode();
    }

    public Color getHueFlatColor(String id) {
        if (hues == null) return null;
        Hue hue = hues.get(id);
        return (hue == null) ? null : hue.getFlatColor();
    }

    public void setHue(String id, float hue, boolean blackAndWhite, boolean originalColor) {
        // Reads the stored flat-colour mode and colour so this overload does not reset them; with
        // no prior entry the mode becomes false and the colour null.
        Boolean currentHueIsFlatColorMode = getHueIsFlatColorMode(id);
        Color currentHueFlatColor = getHueFlatColor(id);
        setHue(id, hue, blackAndWhite, originalColor,
                (currentHueIsFlatColorMode != null) ? currentHueIsFlatColorMode : false, currentHueFlatColor);
    }

    public void setHue(String id, float hue, boolean blackAndWhite, boolean originalColor,
                       boolean flatColorMode, Color flatColor) {
        if (hues == null) hues = new HashMap<>();
        // A negative hue keeps the previously stored hue value, if any
        if(hue < 0.0) {
            // Without a stored entry the hue falls back to 0: hue -1 on a new id stores 0.0, while
            // on an id that already holds 0.4 it stores 0.4.
            hue = 0.0f;
            Hue h = hues.get(id);
            if (h != null) {
                hue = h.getHueValue();
            }
        }
        // Always stores a new Hue object, replacing any earlier entry for the id.
        hues.put(id, new Hue(hue, blackAndWhite, originalColor, flatColorMode, flatColor));
    }

    public java.awt.Color getColor(String id) {
        return (colors != null) ? colors.get(id) : null;
    }

    public void setColor(String id, java.awt.Color color) {
        if (colors == null) colors = new HashMap<>();
        colors.put(id, color);
    }

    public String getText(String id) {
        return (texts != null) ? texts.get(id) : null;
    }

    public void setText(String id, String text) {
        if (texts == null) texts = new HashMap<>();
        texts.put(id, text);
    }

    public void setTextsRandomSeed(String id, Long seed) {
        if(textsRandomSeeds == null) textsRandomSeeds = new HashMap<>();
        textsRandomSeeds.put(id, seed);
    }

    public Long getTextsRandomSeed(String id) {
        if(textsRandomSeeds != null) {
            Long value = textsRandomSeeds.get(id);
            if(value != null) {
                return value;
            }
        }

        // Missing seeds read as 0 rather than null, unlike the other getters.
        return 0L;
    }

    public Point getPosition(String id) {
        return (positions != null) ? positions.get(id) : null;
    }

    public void setPosition(String id, Point position) {
        if (positions == null) positions = new HashMap<>();
        positions.put(id, position);
    }

    public Integer[] getChoices(String id) {
        return (choices != null) ? choices.get(id) : null;
    }

    public void setChoices(String id, Integer[] selectedIndices) {
        if (choices == null) choices = new HashMap<>();
        // Stores the array reference as given.
        choices.put(id, selectedIndices);
    }

    public Boolean getBoolean(String id) {
        return (booleans != null) ? booleans .get(id) : null;
    }

    public void setBoolean(String id, boolean value) {
        if(booleans == null) booleans = new HashMap<>();
        booleans.put(id, value);
    }
}
