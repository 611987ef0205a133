/*
 * Returns a display title for an item by its position index.
 */
package com.pelredor.neo.view;

public interface TitleProvider {
    String getTitle(int position);
}
