// Stand-in written for this project for the outside kankan wheel library.
package kankan.wheel.widget;

/**
 * Told when an item of a wheel is tapped; itemIndex is the adapter index of the tapped row.
 */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
