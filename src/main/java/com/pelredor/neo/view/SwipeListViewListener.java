/*
 * Callbacks a swipeable list reports to its owner: items opening, closing and moving, clicks on
 * the front or back view, choice-mode changes, reaching the first or last item, and dismissals.
 */
package com.pelredor.neo.view;

public interface SwipeListViewListener {
	
	void onOpened(int position, boolean toTheRight);
	
	void onClosed(int position, boolean fromLeft);
	
	void onListChanged();
	
	void onMove(int position, float x);
	
	void onStartOpen(int position, int action, boolean right);
	
	void onStartClose(int position, boolean right);
	
	void onClickFrontView(int position);
	
	void onClickBackView(int position);
	
	int onChangeSwipeMode(int position);
	
	void onChoiceChanged(int position, boolean selected);
	
	void onChoiceStarted();
	
	void onChoiceEnded();
	
	void onFirstListItem();
	
	void onLastListItem();
	
	void onDismiss(int[] reverseSortedPositions);
	
}
