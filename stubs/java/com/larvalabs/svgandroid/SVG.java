/*
 * Stand-in for the unserved library svg-android (com.larvalabs.svgandroid): a parsed SVG, drawn
 * by the served AndroidSVG (com.caverock.androidsvg) into a Picture.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {

    private final Picture picture;

    SVG(com.caverock.androidsvg.SVG svg) {
        this.picture = svg.renderToPicture();
    }

    /** A drawable of the SVG at its document size. */
    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(picture);
    }
}
