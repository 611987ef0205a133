/*
 * Adapts an array to the wheel: the item count is the array length, and each item's text is its
 * element's toString.
 */
package com.pelredor.neo.wheel.adapters;

import android.content.Context;

/**
 * The items of an array, shown by their toString.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length)
			return null;
		T item = items[index];
		// A null element shows as empty text, not as an error.
		return item == null ? "" : item.toString();
	}
}
