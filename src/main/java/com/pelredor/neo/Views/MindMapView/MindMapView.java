/*
 * Custom view that draws a mind map through Painter and animates it with Layout. A background
 * thread, started on construction, calls postInvalidate every 50 ms and, while refresh is on, runs
 * one applyForce pass inside a lock on the layout. Touch handling takes the same lock, so a force
 * pass and a touch update never run at the same time. setData rebuilds the layout and picks graph
 * or message content, and onStart, onStop and onDestroy toggle the loop flags. Touches become
 * pans, node drags, pinch zoom, taps and double taps, with screen points converted to layout
 * coordinates through the painter's offset and scale.
 */
package com.pelredor.neo.Views.MindMapView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelredor.neo.Models.MindMap;
import com.pelredor.neo.R;
import com.pelredor.neo.utils.Utils;

import java.util.ArrayList;

public class MindMapView extends View {
    /**
     * Id reported to the click listener, with an empty name, when checkClick runs while the
     * content type is 3.
     */
    public final static int MSG_CLICK = -1000;
    public static final int ONE_LEVEL_TAGS = 1;
    public static final int TWO_LEVELS_TAGS = 2;
    /**
     * This is the pinch distance change needed before zooming, and ten times it is the tap
     * tolerance in pixels.
     */
    private static final int MOVING_THRESHOLD = 1;

    private Painter painter;
    private Layout layout;
    private Thread thread;
    /**
     * The animation loop runs while this is true; once the loop has exited, setting it again does
     * not start a new thread.
     */
    private boolean is_thread_on = true;
    /**
     * Gates only the force simulation; redraws keep running while it is false.
     */
    private boolean is_layout_refresh;
    private Node.OnNodeClick onNodeClick;
    private int last_position[] = new int[2];
    /**
     * Time in milliseconds of the last ACTION_DOWN that was not taken as a double tap.
     */
    private double last_click_time;
    /**
     * Time of the last two-finger move; single-finger panning is ignored for 500 ms after it.
     */
    private double last_scale_time;
    /**
     * Id of the node under the finger, or -1 when the gesture pans the whole canvas.
     */
    private int dragged_id;
    private int down_offset[] = new int[2];
    /**
     * Finger distance at the start of a pinch, divided by the scale; 0 means no pinch is in
     * progress.
     */
    private float touching_base_value;
    private float touching_ratio = 1;
    private int graph_levels_count;
    private int last_pointers_count;
    private boolean is_my_mindmap;
    /**
     * Ensures setOnCanvasReady runs only once, on the first draw where the view has a positive
     * size.
     */
    private boolean is_canvas_params_set;

    public MindMapView(Context context) {
        super(context);
        initView(context);
    }

    public MindMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }



    public void setOnNodeClick(Node.OnNodeClick _clicked) {
        onNodeClick = _clicked;
    }

    private void initView(Context context) {
        // Density falls back to 1 when the context is not an Activity.
        float density = 1;
        if (context instanceof Activity) {
            density = Utils.getDensity((Activity) context);
        }
        painter = new Painter(context, density);
        painter.setContentType(Painter.DRAW_LOADING);
        layout = new Layout();
        if (thread == null) {
            thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    while (is_thread_on) {
                        postInvalidate();
                        if (is_layout_refresh) {
                            // This is the same monitor as onTouchEvent, so a force pass never
                            // overlaps a drag or a hit test.
                            synchronized (layout) {
                                layout.applyForce();
                            }
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            thread.start();
        }
    }

    public void showLoading() {
        if (painter != null) {
            painter.setContentType(Painter.DRAW_LOADING);
        }
    }

    public void onStop() {
        is_layout_refresh = false;
    }
    public void onStart() {
        is_thread_on = true;
        is_layout_refresh = true;
    }
    public void onDestroy() {
        is_thread_on = false;
        is_layout_refresh = false;
    }

    /**
     * The layout is locked and refresh paused while the nodes are rebuilt, and both are re-enabled
     * at the end. A map with no child tags shows a message instead, whose string is chosen by
     * is_my_mindmap.
     */
    public void setData(MindMap.MindMapBean mindmap_bean, int graph_levels_count, boolean is_my_mindmap) {
        this.graph_levels_count = graph_levels_count;
        // Only the one-level case is passed on to the painter.
        if (graph_levels_count == ONE_LEVEL_TAGS) {
            painter.setGraphLevelsCount(ONE_LEVEL_TAGS);
        }
        this.is_my_mindmap = is_my_mindmap;
        layout.setLock(true);
        is_layout_refresh = false;
        layout.clearData();
        layout.updateData(mindmap_bean, graph_levels_count);
        if (mindmap_bean != null && mindmap_bean.tags != null && mindmap_bean.tags.size() != 0) {
            painter.setContentType(Painter.DRAW_GRAPH);
        } else {
            painter.setContentType(Painter.DRAW_MESSAGE);
            if (is_my_mindmap) {
                painter.msg_text = getContext().getString(R.string.no_mindmap_this_month);
            } else {
                painter.msg_text = getContext().getString(R.string.no_mindmap);
            }
        }
        is_layout_refresh = true;
        layout.setLock(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCont(canvas);
    }

    private void drawCont(Canvas canvas) {
        // getRight and getBottom are 0 before layout, so canvas setup waits for the first draw
        // with a real size.
        if (getRight() > 0 && getBottom() > 0 && !is_canvas_params_set) {
            setOnCanvasReady();
            is_canvas_params_set = true;
        }
        switch (painter.getContent_type()) {
            case Painter.DRAW_LOADING:
                painter.paintLoading(canvas);
                break;
            case Painter.DRAW_GRAPH:
                painter.paintGraph(canvas, layout);
                break;
            case Painter.DRAW_MESSAGE:
                painter.painMessage(canvas);
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Screen keeps the size in static fields, which checkClick and checkDrag use to find the
        // view centre.
        Screen.width = getWidth();
        Screen.height = getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        synchronized (layout) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                last_pointers_count = 1;
                // A down within 500 ms of the previous recorded down is a double tap and skips the
                // drag hit test.
                if (System.currentTimeMillis() - last_click_time < 500) {
                    onDoubleClick();
                } else {
                    last_click_time = System.currentTimeMillis();
                    last_position[0] = (int) event.getX();
                    last_position[1] = (int) event.getY();
                    down_offset[0] = (int) event.getX();
                    down_offset[1] = (int) event.getY();
                    dragged_id = checkDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
                touching_base_value = 0;
                // Taps and drags are judged only for single-finger gestures; a finger that stayed
                // within 10 px of its down point counts as a click.
                if (last_pointers_count < 2) {
                    if (Math.abs(event.getX() - down_offset[0]) < MOVING_THRESHOLD * 10
                            && Math.abs(event.getY() - down_offset[1]) < MOVING_THRESHOLD * 10) {
                        checkClick();
                    } else {
                        dragged_id = checkDrag();
                    }
                }
                last_position[0] = (int) event.getX();
                last_position[1] = (int) event.getY();
                // Every up releases all dragged nodes and returns to panning.
                clearDrag();
                dragged_id = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Move and zoom
                if (event.getPointerCount() == 1) {
                    // Panning waits until 500 ms after the last pinch move.
                    if (System.currentTimeMillis() - last_scale_time > 500) {
                        int dist[] = new int[]{
                                (int) (event.getX() - last_position[0]),
                                (int) (event.getY() - last_position[1])
                        };
                        movePos(dist);
                    }
                    last_position[0] = (int) event.getX();
                    last_position[1] = (int) event.getY();
                    last_pointers_count = 1;
                } else {
                    last_pointers_count = 2;
                    last_scale_time = System.currentTimeMillis();
                    float sX = event.getX(0) - event.getX(1);
                    float sY = event.getY(0) - event.getY(1);
                    float dist = (float) Math.sqrt(sX * sX + sY * sY) / painter.total_ratio;
                    if (touching_base_value == 0) {
                        touching_base_value = dist;
                    } else {
                        if (Math.abs(touching_base_value - dist) > MOVING_THRESHOLD) {
                            // The base is never updated during a pinch, so the ratio is always
                            // against the first sample and each move event scales by at most 2%.
                            // For example, a base of 200 and a distance of 220 give 1.1, which is
                            // clamped to 1.02 and applied again on every further event.
                            touching_ratio = dist / touching_base_value;
                            if (touching_ratio < 0.98) {
                                touching_ratio = 0.98f;
                            }
                            if (touching_ratio > 1.02) {
                                touching_ratio = 1.02f;
                            }
                            painter.total_ratio *= touching_ratio;
                            // Zoom is capped at 1 and floored at min_scale_ratio.
                            if (painter.total_ratio > 1) {
                                painter.total_ratio = 1;
                                break;
                            }
                            if (painter.total_ratio < Painter.min_scale_ratio) {
                                painter.total_ratio = Painter.min_scale_ratio;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touching_base_value = 0;
                last_position[0] = (int) event.getX();
                last_position[1] = (int) event.getY();
                dragged_id = -1;
                break;
        }
        }
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    /**
     * Finger deltas are doubled, so the canvas or the node moves twice as far as the finger.
     */
    private void movePos(int dist[]) {
        if (dragged_id == -1) {
            painter.total_offset[0] += dist[0]<<1;
            painter.total_offset[1] += dist[1]<<1;
        } else {
            dragNode(dist[0]<<1, dist[1]<<1);
        }
    }

    private void checkClick() {
        if (painter.getContent_type() != 3) {
            // Converts the touch point to layout coordinates by subtracting the pan offset and
            // half the screen, then dividing by the scale. With offset 0, a 1080-wide screen and
            // ratio 0.5, x = 740 maps to (740-540)/0.5 = 400.
            int x = (int) ((last_position[0] - painter.total_offset[0] - (Screen.width >> 1)) / painter.total_ratio);
            int y = (int) ((last_position[1] - painter.total_offset[1] - (Screen.height >> 1)) / painter.total_ratio);

            int len = layout.nodes.size();
            for (int i = 0; i < len; i++) {
                Node node = layout.nodes.get(i);
                int node_x = node.position.x;
                int node_y = node.position.y;
                // Hit boxes are refreshed from the current position as a square of side
                // 2*BOUNDARY_SIZE, and the first node in list order that contains the point wins.
                node.range.set(node_x - Node.BOUNDARY_SIZE,
                        node_y - Node.BOUNDARY_SIZE,
                        node_x + Node.BOUNDARY_SIZE,
                        node_y + Node.BOUNDARY_SIZE);
                if (node.range.contains(x, y)) {
                    String nodestr = node.tag_info.name;
                    if (onNodeClick != null) {
                        onNodeClick.onNodeClick(nodestr, node.id);
                    }
                    break;
                }
            }
        } else if (onNodeClick != null) {
            onNodeClick.onNodeClick("", MSG_CLICK);
        }
    }

    /**
     * Returns the id of the first node under the last touch point and marks it and its direct
     * children as dragged, so applyForce leaves them alone; returns -1 when no node is hit. Nodes
     * before the hit have their flag cleared, while later ones keep theirs.
     */
    private int checkDrag() {
        int x = (int) ((last_position[0] - painter.total_offset[0] - (Screen.width >> 1)) / painter.total_ratio);
        int y = (int) ((last_position[1] - painter.total_offset[1] - (Screen.height >> 1)) / painter.total_ratio);

        int len = layout.nodes.size();
        for (int i = 0; i < len; i++) {
            Node node = layout.nodes.get(i);
            int node_x = node.position.x;
            int node_y = node.position.y;
            node.range.set(node_x -Node.BOUNDARY_SIZE,
                    node_y -Node.BOUNDARY_SIZE,
                    node_x +Node.BOUNDARY_SIZE,
                    node_y +Node.BOUNDARY_SIZE);

            if (node.range.contains(x, y)) {
                node.is_dragged = true;
                ArrayList<Node> children = layout.findChildrenById(node.id);
                for (Node child: children) {
                    child.is_dragged = true;
                }
                return node.id;
            } else {
                node.is_dragged = false;
            }
        }
        return -1;
    }

    private void clearDrag() {
        int len = layout.nodes.size();
        for (int i = 0; i < len; i++) {
            Node node = layout.nodes.get(i);
            node.is_dragged = false;
        }
    }

    /**
     * Moves the dragged node by the full delta and its direct children by half of it; dragged_id
     * must name an existing node.
     */
    private void dragNode(int moveX, int moveY) {
        Node n = layout.findNodeById(dragged_id);
        n.position.x+= moveX;
        n.position.y+= moveY;
        ArrayList<Node> children = layout.findChildrenById(dragged_id);
        for (Node c: children) {
            c.position.x+= moveX >>1;
            c.position.y+= moveY >>1;
        }
    }

    /**
     * Cycles the scale from min to middle to 1 and back to min. Any other scale, such as one
     * reached by pinching, jumps to min, and the view is recentred after each step.
     */
    private void onDoubleClick() {
        if (painter.total_ratio == Painter.min_scale_ratio) {
            painter.total_ratio = Painter.middle_scale_ratio;
        } else if (painter.total_ratio == Painter.middle_scale_ratio) {
            painter.total_ratio = 1;
        } else {
            painter.total_ratio = Painter.min_scale_ratio;
        }
        painter.backToCenter();
    }

    /**
     * Screens narrower than 800 px get lower min and middle scales of 0.2 and 0.4; in both cases
     * the scale starts at the middle value.
     */
    public void setOnCanvasReady() {
        Screen.width = getWidth();
        Screen.height = getHeight();
        if (Screen.width < 800) {
            Painter.min_scale_ratio = 0.2f;
            painter.total_ratio = Painter.middle_scale_ratio = 0.4f;
        } else {
            painter.total_ratio = Painter.middle_scale_ratio;
        }
        painter.setParamsWidthCanvasSize();
        painter.backToCenter();
    }
}
