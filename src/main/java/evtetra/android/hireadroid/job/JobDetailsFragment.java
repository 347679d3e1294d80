/*
 * Shows one job's full details as a pager page and lets the user edit its note or preview its web
 * page. Actions reach the fragment as Job.UpdateAction events on the shared event bus. Each
 * fragment handles only events whose position matches its "position" argument, and only while
 * resumed. Editing and previewing run inside action modes started through the hosting activity.
 * While a mode is open, the fragment posts a Boolean on the bus to hide the gallery and
 * JobDetailsEvent values to show or hide the browser. Saved notes are written back to the JobDao
 * content URI by guid.
 */
package evtetra.android.hireadroid.job;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.search.SearchItemHolder;
import evtetra.android.hireadroid.ui.ActionModeSupport;
import evtetra.android.hireadroid.utils.CacheManager;
import evtetra.android.hireadroid.utils.Utils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

public class JobDetailsFragment extends SherlockFragment implements JobrioConstants {

	protected static final String TAG = JobDetailsFragment.class.getSimpleName();

	private Holder holder;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The job comes from the "job" argument, so arguments must be set before attach; a job
		// without a short URL gets one requested on every attach.
		final Job job = getCurrentJob();
		if (Utils.isEmpty(job.shortUrl)) {
			JobDao.shortenUrl(job, getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.job_details_plain, container, false);
		holder = new Holder(this, view);
		final Bundle args = getArguments();
		// The position is stored in the holder so that its details click can post an UpdateAction
		// addressed to this page.
		holder.reset((Job) args.getSerializable("job"), args.getInt("position"));
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Registering in onResume and unregistering here keeps only resumed fragments subscribed,
		// so off-screen pages ignore bus events.
		CacheManager.instanceOf(getActivity()).getBus().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		CacheManager.instanceOf(getActivity()).getBus().register(this);
	}

	private boolean onClickEditNoteMenu(final ActionModeSupport support) {

		// The editor is shown before the mode starts; onDestroyActionMode hides it again however
		// the mode ends.
		holder.showEdit(true);

		support.startActionMode(new ActionMode.Callback() {

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean rval = false;
				// Only the save item persists the note; any other item returns false and leaves
				// the mode open.
				if (item.getItemId() == R.id.menuSaveNote && holder != null) {
					final FragmentActivity activity = getActivity();
					if (activity != null) {
						holder.onClickSave(activity.getContentResolver());
					}
					// Finishing triggers onDestroyActionMode, which re-enables swiping, hides the
					// keyboard and brings the gallery back.
					mode.finish();
					rval = true;
				}
				return rval;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.job_details_context_menu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				support.setSwipeEnabled(true);
				showKeyboard(false);
				holder.showEdit(false);
				hideGallery(false);
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Swiping is disabled so the user cannot page away while the note is being edited.
				// Returning false reports that the menu was not changed.
				support.setSwipeEnabled(false);
				mode.setTitle("Job note");
				showKeyboard(true);
				hideGallery(true);
				return false;
			}
		});
		return true;
	}

	private boolean onClickShowWebViewMenu(final ActionModeSupport support) {

		support.startActionMode(new ActionMode.Callback() {

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Every item finishes the mode, but only the browser item opens the job URL in an
				// external activity.
				if (item.getItemId() == R.id.menuBrowser) {

					final Job job = getCurrentJob();
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(job.url));
					startActivity(browserIntent);

				}
				mode.finish();
				return true;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.job_details_webview_menu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				hideGallery(false);
				FragmentActivity activity = getActivity();
				if (activity != null) {
					CacheManager.instanceOf(activity).getBus().post(
							new JobDetailsEvent(JobDetailsEvent.HIDE_BROWSER, null));
				}
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// The mode title is the job's engine field, and the posted SHOW_BROWSER event
				// carries job.url for whichever subscriber displays it.
				hideGallery(true);
				final Job job = getCurrentJob();
				mode.setTitle(job.engine);
				FragmentActivity activity = getActivity();
				if (activity != null) {
					CacheManager.instanceOf(activity).getBus().post(
							new JobDetailsEvent(JobDetailsEvent.SHOW_BROWSER, job.url));
				}
				return false;
			}
		});

		return true;
	}

	@Subscribe
	public void onJobUpdateAction(Job.UpdateAction op) {
		final Bundle args = getArguments();
		if (args != null && op != null) {
			final int myPosition = args.getInt("position");
			// Every resumed page receives each UpdateAction, so the position check limits handling
			// to the page that the action addresses.
			if (holder != null && myPosition == op.position) {
				final Job job = (Job) args.getSerializable("job");
				FragmentActivity activity = getActivity();
				// 100: job updated, 101: edit note, 102: view details
				if (op.action == 100) {
					// The holder is refreshed with the result of job.read(), and that job's values
					// are then written to the row whose guid matches.
					holder.reset(job.read());
					if (activity != null) {
						activity.getContentResolver().update(JobDao.URI,
								job.toContentValues(), "guid=?", new String[] { job.guid });
					}
				} else if (op.action == 101) {
					// The hosting activity must implement ActionModeSupport for codes 101 and 102,
					// or the cast throws ClassCastException.
					onClickEditNoteMenu((ActionModeSupport) activity);
				} else if (op.action == 102) {
					onClickShowWebViewMenu((ActionModeSupport) activity);
				}
			}
		}
	}

	protected void hideGallery(boolean hide) {
		FragmentActivity activity = getActivity();
		if (activity != null && isAdded()) {
			// The Boolean is autoboxed, so subscribers are chosen by the Boolean type: true hides
			// the gallery and false shows it again.
			CacheManager.instanceOf(activity).getBus().post(hide);
		}
	}

	protected void showKeyboard(boolean show) {
		// getActivity() must be non-null here; the action-mode callbacks call this only while the
		// mode is active.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (show) {
			// The note editor takes focus first so that the soft keyboard has a focused view to
			// attach to.
			holder.editNote.requestFocus();
			imm.showSoftInput(holder.editNote, 0);
		} else {
			imm.hideSoftInputFromWindow(holder.editNote.getApplicationWindowToken(),
					0);
		}
	}

	protected Job getCurrentJob() {
		// The job is read from the arguments again on each call instead of being held in a field.
		return (Job) getArguments().getSerializable("job");
	}

	/**
	 * View holder for the details layout that adds the note editor and the position used for bus
	 * events.
	 */
	public static class Holder extends SearchItemHolder {

		protected EditText editNote;
		int position;

		public Holder(JobDetailsFragment fragment, View view) {
			super(fragment.getActivity(), view);
		}

		@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
		@Override
		public void init(final Context ctx, View view) {
			super.init(ctx, view);

			editNote = (EditText) view.findViewById(R.id.editNote);
			final View details = view.findViewById(R.id.view_details);
			// A tap on the details view posts action 102 for this position, which comes back to
			// onJobUpdateAction and opens the web view mode.
			details.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CacheManager.instanceOf(ctx)
							.getBus()
							.post(new Job.UpdateAction(position, 102));
				}
			});
			
			Utils.setDefaultTypeface(ctx, editNote, details);

			// The snippet is capped at ten lines and scrolls, the title is shown in full, and the
			// note is shown as five scrollable lines.
			snippet.setMaxLines(10);
			snippet.setMovementMethod(new ScrollingMovementMethod());

			title.setMaxLines(Integer.MAX_VALUE);
			title.setEllipsize(null);

			editNote.setLines(5);

			note.setLines(5);
			note.setEllipsize(null);
			note.setMovementMethod(new ScrollingMovementMethod());

		}

		protected void reset(final Job job, int position) {
			// The position is set before delegating so that later clicks post the right page.
			this.position = position;
			reset(job);
		}

		@Override
		public void reset(final Job job) {
			// A null job is ignored, so the views keep their previous contents.
			if (job != null) {
				super.reset(job);
				editNote.setText(job.note);
				showEdit(false);
			}
		}

		public void showEdit(boolean show) {
			if (show) {
				editNote.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the note's space in the layout while the editor covers it.
				note.setVisibility(View.INVISIBLE);
				noteWrapper.setVisibility(View.VISIBLE);
			} else {
				editNote.setVisibility(View.INVISIBLE);
				// When leaving edit mode, the wrapper is collapsed (GONE) if the displayed note is
				// empty.
				if (!TextUtils.isEmpty(note.getText())) {
					note.setVisibility(View.VISIBLE);
					noteWrapper.setVisibility(View.VISIBLE);
				} else {
					noteWrapper.setVisibility(View.GONE);
				}
			}
		}

		protected void onClickSave(ContentResolver resolver) {
			String txt = editNote.getText().toString();
			// Input is trimmed, so "  hello " is stored as "hello" and whitespace-only input
			// becomes "".
			if (txt != null && !TextUtils.isEmpty(txt)) {
				txt = txt.trim();
			} else {
				txt = "";
			}
			showEdit(false);
			// Nothing is written when the note is unchanged. A null job.note compared with ""
			// counts as changed, so the note is saved as "".
			if (!TextUtils.equals(txt, job.note)) {
				job.note = txt;
				// The job is marked dirty, given a short URL, and its row is updated by guid.
				job.dirty = true;
				note.setText(txt);
				JobDao.shortenUrl(job, context);
				resolver.update(JobDao.URI, job.toContentValues(), "guid=?",
						new String[] { job.guid });
			}
		}
	}
}
