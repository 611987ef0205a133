/*
 * Callback receiving one status code after a group of images uploads.
 */
package com.pelredor.neo.interfaces;

public interface OnUploadGroupImages {
	void afterUploadAllImage(int statusCode);
}
