/*
 * Gates both touch paths of ViewPager on one flag. While swiping is off, the pager neither
 * intercepts nor consumes touches, so its child views get them.
 */
package evtetra.android.hireadroid.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; while off it ignores touches, which then go to its
 * pages.
 */
public class ControlledSwipeViewPager extends ViewPager {

	private boolean swipeEnabled = true;

	public ControlledSwipeViewPager(Context context) {
		super(context);
	}

	public ControlledSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Short-circuit evaluation means that with swiping off the superclass never sees the
		// event, so no drag can start.
		return swipeEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipeEnabled && super.onTouchEvent(ev);
	}
}
