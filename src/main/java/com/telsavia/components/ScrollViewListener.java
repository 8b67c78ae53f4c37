package com.telsavia.components;

/**
 * A callback to notify scroll changes of the custom ScrollView.
 * 
 */
public interface ScrollViewListener {
	/**
	 * Receives the new position first, then the previous one.
	 */
	void onScrollChanged(MyScrollView scrollView, int x, int y, int oldX, int oldY);
}
