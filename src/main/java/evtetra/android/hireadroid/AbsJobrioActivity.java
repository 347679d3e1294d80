/*
 * Gives the app's activities one shared lifecycle. onCreate keeps the support action bar in
 * actionBar for subclasses, which must call super.onCreate before using it. onResume registers the
 * activity on the CacheManager bus and onPause unregisters it, so subclass methods marked
 * @Subscribe get events only while the screen is in front. onStart and onStop report the visible
 * span to EasyTracker.
 */
package evtetra.android.hireadroid;

import android.os.Bundle;

import evtetra.android.hireadroid.utils.CacheManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Base of the app's screens: keeps the action bar at hand, receives bus events while resumed and
 * reports its start and stop to analytics.
 */
public abstract class AbsJobrioActivity extends SherlockFragmentActivity implements JobrioConstants {

	protected ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CacheManager.instanceOf(this).getBus().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CacheManager.instanceOf(this).getBus().unregister(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
