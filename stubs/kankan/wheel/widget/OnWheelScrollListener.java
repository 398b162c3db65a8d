// Stand-in written for this project for the outside kankan wheel library.
package kankan.wheel.widget;

/**
 * Told when a touch scroll (drag, fling and settle) starts and ends, on the touched wheel and on
 * the wheels it moves through addOtherScroller.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
