/*
 * Turns off the options menu after the base fragment's setup, so engine tabs of this kind show no
 * sort choices.
 */
package evtetra.android.hireadroid.engine.fragments;

import android.os.Bundle;

/**
 * An engine tab whose engine takes no sort order, so it has no sort menu.
 */
public abstract class AbsNonSortableEngineSearchFragment extends AbsEngineSearchFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
}
