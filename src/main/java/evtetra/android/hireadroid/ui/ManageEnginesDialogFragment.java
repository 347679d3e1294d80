/*
 * The adapter is created in onAttach, filled with the saved engines in their saved order.
 * onCreateView appends any engine from the resource list that is missing and checks the ones
 * already saved. A drop moves the item and its check state together. On dismissal, the checked
 * items are collected top to bottom and saved through CacheManager. onAttach must therefore run
 * before onCreateView, which uses mAdapter.
 */
package evtetra.android.hireadroid.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Toast;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.utils.CacheManager;

import com.mobeta.android.dslv.DragSortListView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lets the user reorder and check engines, with the top engine pinned. Dismissing saves the
 * checked engines in list order and finishes the host activity, but for a configuration change.
 */
public class ManageEnginesDialogFragment extends DialogFragment {

  private DragSortListView mList;
  private Adapter mAdapter;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final Dialog dlg = getDialog();
    // A window feature must be requested before the dialog's content is set, which has not yet
    // happened when onCreateView runs.
    dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    final View view = inflater.inflate(R.layout.manage_engines_dialog, container);
    mList = (DragSortListView) view.findViewById(android.R.id.list);
    mList.setAdapter(mAdapter);
    addInactiveEnginesAndMarkChecked(getActivity());

    mList.setDropListener(new DragSortListView.DropListener() {
      @Override
      public void drop(final int from, final int to) {
        onItemDrop(from, to);
      }
    });

    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final SparseBooleanArray checked = mList.getCheckedItemPositions();
        int c = 0;
        for (c = 0; c < checked.size(); c++) {
          if (checked.get(c)) {
            break;
          }
        }
      }
    });
    return view;
  }

  private void addInactiveEnginesAndMarkChecked(final Context context) {
    // Example: saved engines [A, B] and resource engines [A, B, C] give rows A and B checked, then
    // C unchecked.
    final String[] allEngines = context.getResources().getStringArray(R.array.engines);
    for (final String engine : allEngines) {
      // getPosition returns -1 for an engine not yet in the adapter.
      final int position = mAdapter.getPosition(engine);
      if (position > -1) {
        mList.setItemChecked(position, true);
      } else {
        mAdapter.add(engine);
      }
    }
  }

  protected void onItemDrop(final int from, final int to) {
    // The top item can't be dragged or moved, nor can anything be moved onto it
    if (from == 0 || to == 0) {
      final FragmentActivity activity = getActivity();
      if (activity != null && !activity.isFinishing()) {
        Toast.makeText(activity, R.string.err_cannot_move_engine, Toast.LENGTH_LONG).show();
      }
    } else {
      // After the item is removed, the insert index refers to the shortened list, so the item
      // lands at row to. Example: moving row 3 to row 1 shifts rows 1 and 2 down by one.
      final String item = mAdapter.getItem(from);
      mAdapter.remove(item);
      mAdapter.insert(item, to);
      // The check states are moved as well so that they stay with their engines.
      mList.moveCheckState(from, to);
    }
  }

  @Override
  public void onDismiss(final DialogInterface dialog) {
    super.onDismiss(dialog);
    // The dismissal that follows the view's destruction, as on a configuration change, comes when
    // the fragment has left its activity: the host stays, and its restored dialog goes on.
    if (getActivity() == null) {
      return;
    }
    final SparseBooleanArray checked = mList.getCheckedItemPositions();
    // LinkedHashSet keeps the list order and drops duplicate names.
    final Set<String> engines = new LinkedHashSet<String>();
    for (int i = 0; i < mAdapter.getCount(); i++) {
      if (checked.get(i)) {
        engines.add(mAdapter.getItem(i));
      }
    }
    CacheManager.instanceOf(getActivity()).setEngines(engines.toArray(new String[0]));
    // Closing the host activity makes the dialog the whole screen's purpose.
    getActivity().finish();
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    // A new adapter is built on every attach, so a recreated dialog starts again from the saved
    // engines.
    mAdapter = new Adapter(activity, R.layout.list_item_checkable, R.id.text);
  }

  protected static class Adapter extends ArrayAdapter<String> {

    public Adapter(final Context context, final int resource, final int listItemTextField) {
      super(context, resource, listItemTextField);
      // The saved engines fill the adapter first, which puts them at the top in saved order.
      final String[] engines = CacheManager.instanceOf(context).getEngines();
      for (final String engine : engines) {
        add(engine);
      }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      convertView = super.getView(position, convertView, parent);
      // The CheckedTextView is cached in the row's tag so later calls skip the lookup.
      CheckedTextView txt = (CheckedTextView) convertView.getTag();
      if (txt == null) {
        txt = (CheckedTextView) convertView.findViewById(R.id.text);
        convertView.setTag(txt);
      }
      // Rows are recycled, so the touch listener is set on every call to match the row's current
      // position. The first row consumes all touches on its text.
      if (position == 0) {
        txt.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(final View v, final MotionEvent event) {
            return true; // No handling for first engine
          }
        });
      } else {
        txt.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(final View v, final MotionEvent event) {
            return false;
          }
        });
      }
      return convertView;
    }

  }
}
