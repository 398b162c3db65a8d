// Stand-in written for this project for the outside kankan wheel library.
package kankan.wheel.widget;

/**
 * Told when a wheel's current item changes, by touch or by setCurrentItem.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
