/*
 * Contract for indicators that follow a ViewFlow's scrolling and page switches.
 */
package com.pelredor.neo.view;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	public void onScrolled(int h, int v, int oldh, int oldv);

	/**
	 * Sets the {@link ViewFlow}.
	 */
	public void setViewFlow(ViewFlow view);
}
