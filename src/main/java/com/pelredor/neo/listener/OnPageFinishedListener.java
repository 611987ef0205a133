/*
 * Single-method callback interface with no arguments, so implementers receive only the
 * notification itself.
 */
package com.pelredor.neo.listener;

public interface OnPageFinishedListener {
    void onPageFinished();
}
