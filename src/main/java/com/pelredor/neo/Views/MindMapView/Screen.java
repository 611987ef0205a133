/*
 * Screen width and height, shared statically by Painter for centring.
 */
package com.pelredor.neo.Views.MindMapView;

public class Screen {
    public static int width;
    public static int height;
}
