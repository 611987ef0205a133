/*
 * Stand-in for the unserved library svg-android (com.larvalabs.svgandroid): parses an SVG raw
 * resource with the served AndroidSVG (com.caverock.androidsvg).
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

public class SVGParser {

    /** The SVG in a raw resource; an unreadable one throws IllegalArgumentException. */
    public static SVG getSVGFromResource(Resources resources, int resId) {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId));
        } catch (SVGParseException e) {
            throw new IllegalArgumentException("cannot parse SVG resource " + resId, e);
        }
    }
}
