package com.dordavia.sling.ui.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads typefaces from the app's assets. Each one is created once and kept for later calls.
 */
public class FontLoader {

    /**
     * Asset paths of the fonts the typeface attribute of the custom views chooses, indexed by
     * its value: 0 regular, 1 bold.
     */
    private static final String[] STYLE_FONTS = {"fonts/Roboto-Regular.ttf", "fonts/Roboto-Bold.ttf"};

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * Returns the typeface of the font asset at path, for example "fonts/Roboto-Bold.ttf", or
     * null when there is no such asset.
     */
    public static synchronized Typeface loadTypeface(AssetManager assets, String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(assets, path);
            } catch (RuntimeException e) {
                return null;
            }
            typefaces.put(path, typeface);
        }
        return typeface;
    }

    /**
     * Returns the typeface for a value of the typeface attribute, or null for -1 (attribute not
     * set) and any other value without a font, so the view keeps its default.
     */
    public static Typeface loadTypefaceForStyle(AssetManager assets, int style) {
        if (style < 0 || style >= STYLE_FONTS.length) {
            return null;
        }
        return loadTypeface(assets, STYLE_FONTS[style]);
    }
}
