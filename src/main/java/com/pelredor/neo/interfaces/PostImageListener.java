/*
 * Image post callbacks: final result with id or error, plus progress.
 */
package com.pelredor.neo.interfaces;

public interface PostImageListener {
	void onComplete(boolean isRaw, String imgid, String errmsg);
	void progress(double percent);
}
