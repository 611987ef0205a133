/*
 * Single no-argument callback, raised once a page has finished.
 */
package com.pelredor.neo.interfaces;

public interface OnPageFinishedListener {
	void onPageFinished();
}
