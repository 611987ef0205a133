/*
 * Plain data for one mind-map node, shared by Layout's force simulation and the view's touch
 * handling, together with the tuning constants for the forces; those classes change positions,
 * forces and drag flags in place.
 */
package com.pelredor.neo.Views.MindMapView;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;

public class Node {

    // Force layout
    public static final int EDGE_WEIGHT = 100;
    public static final int BOUNDARY_SIZE =40;
    public static final int BASE_MASS = 12;
    public static final int GRAVITY = 20;
    public static final int MAX_REPULSIVE_FORCE = 1200;
    public static final int MAX_REPULSIVE_FORCE_DISTANCE = 1800;
    public static final int SPEED =12;
    public int id;
    public int level;
    public TagInfo tag_info;
    public int mass;
    public int color;
    public int group;
    public int parent_id;
    public int weight;
    /**
     * Maps a neighbour id to the edge weight, which Layout uses as the base length of the spring.
     */
    public HashMap<Integer, Integer> edges = new HashMap<>();
    public Point position = new Point();
    public int neighbors_count;
    public Rect range = new Rect();
    public boolean is_dragged;
    public Force force = new Force();
    /**
     * Null means the node is unbounded; the root gets a zero-size bound that pins it.
     */
    public Rect bound;
    public boolean is_idle;
    /**
     * Starts far off-screen so that a node is not marked idle after its first move.
     */
    public Point last_position = new Point(-10000, -10000);
    public int radius;
    public ArrayList<Integer> children_ids = new ArrayList<>();

    public static class TagInfo {
        public String name;
        public String display_name;
        public boolean is_common;

        public TagInfo(String name, String display_name, boolean is_common) {
            this.name = name;
            this.display_name = display_name;
            this.is_common = is_common;
        }
    }

    public static class Force{
        public float x, y;
    }

    public interface OnNodeClick {
        void onNodeClick(String nodestr, int id);
    }
}
