/*
 * Draws one of three screens onto an Android Canvas: a spinning loading logo, a green message bar,
 * or a mind-map graph of circles, labels and edges taken from a Layout. The constructor parses the
 * colour palette, builds the Paints and decodes the bitmaps. The bitmaps are static, so only the
 * first Painter decodes them and later instances share them. Callers choose which paint method to
 * run, and content_type is only stored and returned here. paintGraph centres on Screen plus
 * total_offset and scales by total_ratio. At exactly min_scale_ratio it hides deeper levels,
 * doubles radii and enlarges text.
 */
package com.pelredor.neo.Views.MindMapView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.pelredor.neo.R;

import java.util.HashMap;
import java.util.Set;

public class Painter {

    // content types to draw
    public static final int DRAW_NOTHING = 0;
    public static final int DRAW_LOADING = 1;
    public static final int DRAW_GRAPH = 2;
    public static final int DRAW_MESSAGE = 3;

    /**
     * Unscaled text size; initPaints multiplies it by density and truncates, e.g. 15 at density
     * 1.5 gives 22.
     */
    public static int BASE_TEXT_SIZE = 15;
    public static int BASE_NODE_RADIUS = 40;

    /**
     * paintGraph tests total_ratio against this with exact float equality, so zoomed-out mode
     * applies only when the ratio equals this value exactly.
     */
    public static  float min_scale_ratio = 0.35f;
    public static float middle_scale_ratio = 0.7f;

    /**
     * Ten light hex colours, parsed into colors by initColors.
     */
    private static String colors_hex[] = {
            "#b3e5fc", "#b2ebf2", "#b2dfdb", "#c8e6c9", "#dcedc8",
            "#f0f4c3", "#fff9c4", "#ffecb3", "#ffe0b2", "#ffccbc"
    };
    /**
     * Static and refilled by every constructor; paintGraph indexes it by group modulo its length,
     * so group 12 picks colors[2].
     */
    public static int colors[]; // all colors for draw node

    // paints for the mind map
    private Paint text_paint;
    private Paint stroke_paint;
    private Paint line_paint;
    private Paint fill_paint;
    private Paint halo_paint;

    private Paint msg_bg_paint;
    private Paint msg_text_paint;
    private Paint loading_paint;

    public Rect msg_rect;
    public String msg_text;

    public float total_ratio = 1.0f;
    /**
     * Pan offset in pixels, x then y, added to the screen centre before scaling; backToCenter
     * zeroes both.
     */
    public int total_offset[] = new int[2]; // create delta while moving

    /**
     * cen_bitmap also decides the label colour chosen in setPaintsForMsg.
     */
    private static Bitmap cen_bitmap;
    private static Bitmap cen_enlarged_bitmap;
    private static Bitmap loading_logo_bitmap;

    /**
     * Static and overwritten by each constructor, so the latest density applies to later text
     * sizes and bitmap enlargement.
     */
    private static float screen_density = 1.0f;

    public int text_size;

    private Context ctx;
    private Matrix matrix = new Matrix();

    /**
     * Loading logo rotation in degrees, advanced 20 on each paintLoading call.
     */
    private int rotate_angle = 10; // move an angle
    /**
     * Graph depth; below 2, paintGraph draws labels at triple size.
     */
    private int levels_count = 2;
    private int content_type;

    /**
     * Order matters: initPaints needs ctx and density, and setPaintsForMsg edits text_paint, so it
     * must follow initPaints. Because setPaintsForMsg runs before initBitmap, the first Painter
     * sees a null cen_bitmap and gets the lighter grey label colour, while later instances get the
     * darker one.
     */
    public Painter(Context context, float density) {
        ctx = context;
        screen_density = density;
        initColors();
        initPaints();
        setPaintsForMsg(false);
        initBitmap();
        this.content_type = DRAW_NOTHING;

    }

    // initialize colors array (int)
    private void initColors() {
        colors = new int[colors_hex.length];
        int count = 0;
        for (String h : colors_hex) {
            colors[count] = Color.parseColor(h);
            count++;
        }
    }


    // initialize paints for mindmap
    private void initPaints() {

        // The int cast truncates, e.g. 15 × 2.75 = 41.25 becomes 41.
        text_size =(int)( BASE_TEXT_SIZE * screen_density);

        text_paint = new Paint();
        text_paint.setAntiAlias(true);
        text_paint.setColor(Color.BLACK);
        text_paint.setTextAlign(Paint.Align.CENTER);
        text_paint.setTextSize(text_size);

        stroke_paint = new Paint();
        stroke_paint.setAntiAlias(true);
        stroke_paint.setColor(Color.argb(64, 106, 106, 106));
        stroke_paint.setStyle(Paint.Style.STROKE);
        stroke_paint.setStrokeWidth(3);

        line_paint = new Paint();
        line_paint.setAntiAlias(true);
        // Edges use this grey at alpha 30 of 255, fainter than the stroke paint's 64.
        line_paint.setColor(Color.argb(30, 106, 106, 106));
        line_paint.setStyle(Paint.Style.STROKE);
        line_paint.setStrokeWidth(3);

        // Colour is left unset here; paintGraph sets it per node from the palette.
        fill_paint = new Paint();
        fill_paint.setAntiAlias(true);
        fill_paint.setStrokeWidth(2);
        fill_paint.setStyle(Paint.Style.FILL_AND_STROKE);

        msg_bg_paint = new Paint();
        msg_bg_paint.setAntiAlias(true);
        msg_bg_paint.setStyle(Paint.Style.FILL);
        msg_bg_paint.setColor(ctx.getResources().getColor(R.color.green_lighten_1));

        msg_text_paint = new Paint();
        msg_text_paint.setAntiAlias(true);
        msg_text_paint.setColor(Color.WHITE);
        msg_text_paint.setTextSize(text_size);
        msg_text_paint.setTextAlign(Paint.Align.CENTER);

        halo_paint = new Paint();
        halo_paint.setAntiAlias(true);

        loading_paint = new Paint();
        loading_paint.setAntiAlias(true);
        loading_paint.setTextAlign(Paint.Align.CENTER);
        loading_paint.setColor(ctx.getResources().getColor(R.color.colorPrimary2));

    }

    // try to cut text when draw
    private String cutText(String t) {
        // More than ten characters are cut to the first ten plus "...". A null name would throw.
        if (t.length() > 10) {
            t = t.substring(0, 10) + "...";
        }
        return t;
    }

    // reset paints for message board
    private void setPaintsForMsg(boolean is_error) {
        // The error branch sets BASE_TEXT_SIZE without density scaling and aligns text left; the
        // constructor passes false.
        if (is_error) {
            text_paint.setColor(Color.WHITE);
            text_paint.setTextAlign(Paint.Align.LEFT);
            text_paint.setTextSize(BASE_TEXT_SIZE);
        } else {
            if (cen_bitmap == null) {
                text_paint.setColor(Color.argb(255, 92, 99, 126));
            }else{
                text_paint.setColor(Color.argb(255, 72, 79, 106));
            }

            text_paint.setTextAlign(Paint.Align.CENTER);

        }
    }

    // set default content type while start draw mindmap
    public void setContentType(int type){
        this.content_type = type;
    }

    public int getContent_type(){
        return this.content_type;
    }

    // set levels count of graph
    public void setGraphLevelsCount(int count){
        this.levels_count = count;
    }

    // clear canvas
    private void refreshCanvas(Canvas canvas){
        // Every paint method starts here, so each frame fully replaces the previous one.
        canvas.drawColor(Color.parseColor("#fefefe"));
    }

    // paint loading circle
    public void paintLoading(Canvas canvas) {
        int w, h;

        refreshCanvas(canvas);

        // Halving the screen size moves the origin to the screen centre, where the logo is drawn.
        canvas.translate(Screen.width >> 1, Screen.height >> 1);
        canvas.scale(1f, 1f);

        // move loading logo
        w = loading_logo_bitmap.getWidth();
        h = loading_logo_bitmap.getHeight();
        // Wraps at 360, e.g. 350 becomes 10.
        rotate_angle = (rotate_angle + 20) % 360;
        matrix.reset();
        // Centres the bitmap on the origin so the rotation turns it about its middle.
        matrix.postTranslate(-w >> 1, -h >> 1);// translate to center
        matrix.postRotate(rotate_angle, 0, 0); // rotate
        canvas.drawBitmap(loading_logo_bitmap, matrix, loading_paint);

    }

    // paint message
    public void painMessage(Canvas canvas) {
        // msg_rect and msg_text must be set first. The baseline is the rect's vertical centre plus
        // half the text size, so the glyphs sit roughly centred.
        refreshCanvas(canvas);
        canvas.drawRect(msg_rect, msg_bg_paint);
        canvas.drawText(msg_text, Screen.width >> 1, msg_rect.centerY() + (text_size >> 1), msg_text_paint);
    }

    // paint graph
    public void paintGraph(Canvas canvas, Layout layout) {

        refreshCanvas(canvas);
        // Translate before scale, so the offset is in screen pixels and is not multiplied by the
        // zoom.
        canvas.translate((Screen.width >> 1) + total_offset[0], (Screen.height >> 1) + total_offset[1]);
        canvas.scale(total_ratio, total_ratio);

        boolean is_hide_sub = (total_ratio == min_scale_ratio);
        // Radius multiplier, doubled in zoomed-out mode.
        int draw_scale = is_hide_sub ? 2 : 1;

        // text size depends on zoom and graph depth
         if (!is_hide_sub && levels_count >= 2) {
            text_paint.setTextSize(text_size);
        } else {
            text_paint.setTextSize(text_size * 3);
        }

        // draw lines
        int len = layout.nodes.size();
        for (int j = 0; j < len; j++) {
            Node node = layout.nodes.get(j);
            if (is_hide_sub && node.level > 0) {// only root-level lines when zoomed out
                continue;
            }
            if (node.children_ids.size() == 0) {
                continue; // no children, no lines
            }

            // Edge keys are used as indices into layout.nodes, so each key must be a valid list
            // position; the map values are not read here.
            HashMap<Integer, Integer> hm = node.edges;
            int lenedges = hm.size();
            Set<Integer> hmset = hm.keySet();
            Object[] targetids = hmset.toArray();
            for (int k = 0; k < lenedges; k++) {
                int target = (int) (targetids[k]);
                if (node.children_ids.size() == 0) {
                    continue; // no children, do not drow lines
                }
                canvas.drawLine(layout.nodes.get(target).position.x, layout.nodes.get(target).position.y, node.position.x, node.position.y, line_paint);
            }
        }

        // draw balls and text
        int len1 = layout.nodes.size();
        for (int i = 0; i < len1; i++) {
            Node node = layout.nodes.get(i);

            if (is_hide_sub && node.level > 1) { // hide nodes deeper than level 1
                continue;

            }
            int x = node.position.x;
            int y = node.position.y;
            // A negative group leaves fill_paint with the previous node's colour.
            if (node.group >= 0) {
                fill_paint.setColor(colors[node.group % colors.length]);
            }
            // Nodes with id above 0 get a palette circle and a label cut to ten characters; any
            // other id is drawn as the centre bitmap with its full name.
            if (node.id > 0) {
                canvas.drawCircle(x, y, node.radius * draw_scale, fill_paint);// large circle
                canvas.drawText(cutText(node.tag_info.display_name), x, y, text_paint);// text
            } else { // draw the center ball
                // The enlarged bitmap is shown under the same exact-equality test as is_hide_sub.
                if (total_ratio == min_scale_ratio) {
                    canvas.drawBitmap(cen_enlarged_bitmap, x - (cen_enlarged_bitmap.getWidth() >> 1), y - (cen_enlarged_bitmap.getHeight() >> 1), fill_paint);
                } else {
                    canvas.drawBitmap(cen_bitmap, x - (cen_bitmap.getWidth() >> 1), y - (cen_bitmap.getHeight() >> 1), fill_paint);
                }

                canvas.drawText(node.tag_info.display_name, x, y, text_paint);
            }
        }

    }

    // initialize logo and icons
    private void initBitmap(){
        if (cen_bitmap == null) {
            // For example, density 2 gives 2.4.
            float enlargeRatio = 1.2f * screen_density;
            // The decoded image is scaled to 800 by 800 whatever its source size, then copied at
            // enlargeRatio, e.g. 1920 by 1920 at density 2.
            cen_bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ballcenter);
            // resize center logo
            cen_bitmap = resizeBitmap(cen_bitmap, 800.0f / cen_bitmap.getWidth(), 800.0f / cen_bitmap.getHeight());
            // enlarge center logo
            cen_enlarged_bitmap = resizeBitmap(cen_bitmap, enlargeRatio, enlargeRatio);
            // The SVG is parsed and rendered once into a bitmap, so paintLoading only rotates a
            // ready image.
            SVG svg = SVGParser.getSVGFromResource(ctx.getResources(), R.raw.loading_logo);
            Drawable d = svg.createPictureDrawable();
            loading_logo_bitmap = drawableToBitamp(d);
        }
    }

    // render a drawable into a bitmap
    private Bitmap drawableToBitamp(Drawable drawable) {
        // Uses the drawable's intrinsic size. ARGB_8888 keeps alpha for non-opaque drawables, and
        // opaque ones use the smaller RGB_565.
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    // resize bitmap
    private Bitmap resizeBitmap(Bitmap bitmap, float scale_x, float scale_y) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postScale(scale_x, scale_y);

        // The matrix scales the full source area, and filtering smooths the result; on a null
        // result the source bitmap is returned unchanged.
        Bitmap resizedBmp = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);
        if (resizedBmp == null) {
            resizedBmp = bitmap;
        }
        return resizedBmp;
    }

    public void backToCenter(){
        total_offset[1] = total_offset[0] = 0;
    }

    public void setParamsWidthCanvasSize() {
        // A full-width band from y 300 to 420 in raw pixels, not density-scaled. Screen.width must
        // be set before this call, and this call must come before painMessage.
        msg_rect = new Rect(0, 300, Screen.width, 420);
    }

}
