/*
 * Callback interface taking progress values and a completion result made of a success flag, post
 * URL and message.
 */
package com.pelredor.neo.utils;

public interface PostImageListener {
    void progress(double progress);
    
    void onComplete(boolean success, String postUrl, String message);
}
