// Stand-in written for this project for the outside kankan wheel library.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

/**
 * Moves one WheelView: finger drags, flings, the settle onto a whole item, and the animation of
 * setCurrentItem(index, true). A drag, fling or settle that starts on this wheel (a touch scroll)
 * also moves every wheel added with WheelView.addOtherScroller by the same number of items; those
 * wheels report scrolling started and finished together with this one. Programmatic moves are not
 * passed on.
 */
public class WheelScroller {
	private static final int NONE = 0;
	private static final int FLING = 1;
	private static final int SETTLE = 2;
	private static final int ANIMATE = 3;
	private static final int SETTLE_DURATION = 250;

	private final WheelView wheel;
	private final Scroller scroller;
	private final List<WheelScroller> others = new ArrayList<WheelScroller>();
	private final int touchSlop;
	private final int minFling;
	private final int maxFling;

	private VelocityTracker tracker;
	private int mode = NONE;
	private int lastScrollerY;
	private float downY;
	private float lastY;
	private boolean touching;
	private boolean dragging;
	/** This wheel leads a touch scroll that is not finished yet. */
	private boolean leading;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			animationStep();
		}
	};

	WheelScroller(WheelView wheel) {
		this.wheel = wheel;
		this.scroller = new Scroller(wheel.getContext());
		ViewConfiguration vc = ViewConfiguration.get(wheel.getContext());
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
		maxFling = vc.getScaledMaximumFlingVelocity();
	}

	void addOther(WheelScroller other) {
		if (other != null && other != this && !others.contains(other)) {
			others.add(other);
		}
	}

	boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			if (!wheel.isEnabled() || wheel.itemsCount() == 0) {
				return false;
			}
			stop();
			touching = true;
			// Touching a wheel that is still moving catches it: no tap, the finger drags on.
			dragging = leading;
			downY = lastY = event.getY();
		}
		if (!touching) {
			return false;
		}
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		} else if (action == MotionEvent.ACTION_DOWN) {
			tracker.clear();
		}
		tracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
				lastY = y;
				begin();
				ViewParent parent = wheel.getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
			if (dragging) {
				int delta = (int) (y - lastY);
				if (delta != 0) {
					move(delta);
					lastY += delta;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			if (dragging) {
				tracker.computeCurrentVelocity(1000, maxFling);
				float velocity = tracker.getYVelocity();
				if (action == MotionEvent.ACTION_UP && Math.abs(velocity) > minFling) {
					fling((int) velocity);
				} else {
					settle();
				}
			} else if (action == MotionEvent.ACTION_UP) {
				int index = wheel.itemAt(event.getY());
				if (index >= 0) {
					wheel.notifyClicked(index);
				}
			}
			dragging = false;
			tracker.recycle();
			tracker = null;
			break;
		}
		return true;
	}

	/** Stops any motion where it is; a setCurrentItem animation jumps to its target. */
	void stop() {
		if (mode == ANIMATE) {
			wheel.shiftOffset(-wheel.offset);
		}
		mode = NONE;
		scroller.forceFinished(true);
		wheel.removeCallbacks(step);
	}

	/** After stop() for a programmatic jump: ends an interrupted fling or settle as finished. */
	void interrupted() {
		if (leading && !touching) {
			finish();
		}
	}

	/** Animates the wheel's offset (set by setCurrentItem) back to zero, moving nothing else. */
	void animateOffset() {
		int distance = wheel.offset;
		if (distance == 0) {
			return;
		}
		int items = Math.abs(distance) / Math.max(1, wheel.itemHeight());
		start(ANIMATE);
		scroller.startScroll(0, 0, 0, -distance, Math.min(600, 200 + 40 * items));
	}

	private void begin() {
		if (leading) {
			return;
		}
		leading = true;
		wheel.beginScrolling();
		for (WheelScroller other : others) {
			other.follow();
		}
	}

	/** Called when another wheel starts leading a touch scroll that moves this one. */
	private void follow() {
		stop();
		// Any scroll this wheel was leading is taken over (and later finished) by the new leader.
		leading = false;
		wheel.beginScrolling();
	}

	/** Moves this wheel by delta pixels and the linked wheels by the same number of items. */
	private int move(int delta) {
		int applied = wheel.scrollBy(delta);
		if (applied != 0) {
			float items = applied / (float) wheel.itemHeight();
			for (WheelScroller other : others) {
				other.wheel.scrollBy(Math.round(items * other.wheel.itemHeight()));
			}
		}
		return applied;
	}

	private void fling(int velocity) {
		start(FLING);
		scroller.fling(0, 0, 0, velocity, 0, 0, -1000000, 1000000);
	}

	private void settle() {
		int distance = wheel.offset;
		if (distance == 0) {
			finish();
			return;
		}
		start(SETTLE);
		scroller.startScroll(0, 0, 0, -distance, SETTLE_DURATION);
	}

	private void start(int newMode) {
		scroller.forceFinished(true);
		wheel.removeCallbacks(step);
		mode = newMode;
		lastScrollerY = 0;
		wheel.postOnAnimation(step);
	}

	private void animationStep() {
		if (mode == NONE) {
			return;
		}
		boolean more = scroller.computeScrollOffset();
		int y = scroller.getCurrY();
		int delta = y - lastScrollerY;
		lastScrollerY = y;
		if (mode == ANIMATE) {
			wheel.shiftOffset(delta);
			if (more) {
				wheel.postOnAnimation(step);
			} else {
				wheel.shiftOffset(-wheel.offset);
				mode = NONE;
			}
			return;
		}
		if (delta != 0 && move(delta) != delta && mode == FLING) {
			more = false; // ran into the first or last item
		}
		if (more) {
			wheel.postOnAnimation(step);
			return;
		}
		scroller.forceFinished(true);
		if (mode == FLING) {
			settle();
		} else {
			finish();
		}
	}

	private void finish() {
		mode = NONE;
		if (!leading) {
			return;
		}
		leading = false;
		for (WheelScroller other : others) {
			other.wheel.settle();
		}
		wheel.endScrolling();
		for (WheelScroller other : others) {
			other.wheel.endScrolling();
		}
	}
}
