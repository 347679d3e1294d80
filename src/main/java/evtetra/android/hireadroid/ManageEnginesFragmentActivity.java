/*
 * Shows ManageEnginesDialogFragment as the activity's only content, creating it on first launch
 * only.
 */
package evtetra.android.hireadroid;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import evtetra.android.hireadroid.ui.ManageEnginesDialogFragment;

public class ManageEnginesFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle args) {
		super.onCreate(args);
		// A recreated activity gets its dialog back from the fragment manager.
		if (args == null) {
			FragmentManager fm = getSupportFragmentManager();
			ManageEnginesDialogFragment dlg = new ManageEnginesDialogFragment();
			dlg.show(fm, ManageEnginesDialogFragment.class.getSimpleName());
		}
	}

}
