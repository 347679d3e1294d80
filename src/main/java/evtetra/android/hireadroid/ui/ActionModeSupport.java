/*
 * Lets a host screen start an action mode and turn page swiping on or off.
 */
package evtetra.android.hireadroid.ui;

import com.actionbarsherlock.view.ActionMode;

public interface ActionModeSupport {
    public ActionMode startActionMode(ActionMode.Callback callback);
    public void setSwipeEnabled(boolean enabled);
}
