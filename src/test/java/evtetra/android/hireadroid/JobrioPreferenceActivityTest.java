/*
 * Exercises JobrioPreferenceActivity by calling its preferences' click and change listeners
 * directly, then checks what lands in the provider, the cache, started intents, dialogs, toasts
 * and broadcasts. The clear test stores four jobs marked in different ways and runs each clear
 * action in turn, so each step's expected rows follow from the previous step. The engine test
 * passes through the manage screen, into the search result tabs and back to the reset preference.
 * Background work is drained after each test.
 */
package evtetra.android.hireadroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;

import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.engine.model.GitHubJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.ui.ManageEnginesDialogFragment;
import evtetra.android.hireadroid.utils.CacheManager;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings: clearing stored data after confirming, managing and resetting the engines, and
 * the notification settings.
 */
@RunWith(RobolectricTestRunner.class)
public class JobrioPreferenceActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void finishBackgroundWork() {
        Waits.backgroundTasksDone();
    }

    @Test
    public void eachClearRemovesJustTheRowsItNamesAfterConfirming() {
        // One saved search owns the four jobs; clearing searches later must hide this row, not
        // delete it.
        Search search = new Search("java", new Location());
        app.getContentResolver().insert(SearchDao.URI, search.toContentValues());
        // fresh has no marks. The other three each carry a read time plus their own column (see
        // storeJob), so clearing recent jobs must still keep the rated and noted ones.
        storeJob(search, "fresh", null, null);
        storeJob(search, "viewed", "lastReadOn", 1L);
        storeJob(search, "rated", "rating", 4L);
        storeJob(search, "noted", "note", "call them");
        JobrioPreferenceActivity settings = Robolectric.buildActivity(JobrioPreferenceActivity.class).setup().get();

        // Cancel runs first and must remove nothing. titles() sorts by title, so the full list
        // reads fresh, noted, rated, viewed.
        click(settings, "cache_clear_recent", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel keeps everything", Arrays.asList("fresh", "noted", "rated", "viewed"), titles());
        // Confirming removes only the job that is read but neither rated nor noted.
        click(settings, "cache_clear_recent", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("fresh", "noted", "rated"), titles());
        // Clearing favourites removes the rated job and keeps the noted one.
        click(settings, "cache_clear_favs", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("fresh", "noted"), titles());
        // Clearing searches sets hide=1 on the one search row and leaves both remaining jobs in
        // place.
        click(settings, "cache_clear_searches", DialogInterface.BUTTON_POSITIVE);
        assertEquals("searches are hidden, jobs stay", 1, count(SearchDao.URI, "hide=1"));
        assertEquals(2, titles().size());
        // Clearing all removes every job and search row and sets NO_SEARCHES in the cache.
        click(settings, "cache_clear_all", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, titles().size());
        assertEquals(0, count(SearchDao.URI, null));
        assertTrue("the next start counts the searches again", CacheManager.instanceOf(app).getBoolean("NO_SEARCHES"));
    }

    @Test
    public void managedEnginesSetTheResultTabsAndResetBringsTheDefaultBack() {
        JobrioPreferenceActivity settings = Robolectric.buildActivity(JobrioPreferenceActivity.class).setup().get();
        // Calls the preference's click listener directly; the listener starts the activity that
        // hosts the engine dialog.
        Preference manage = settings.findPreference("manage_engines");
        manage.getOnPreferenceClickListener().onPreferenceClick(manage);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        // setup() brings the host to resumed, so its dialog fragment is showing before the
        // recreate.
        ActivityController<ManageEnginesFragmentActivity> hostCtl = Robolectric.buildActivity(ManageEnginesFragmentActivity.class, opened).setup();
        // a turned screen keeps the host and brings back one dialog
        hostCtl.recreate();
        // Gives the recreated dialog time to show before the dialogs are counted.
        Waits.settle(50);
        // recreate() swaps in a new activity instance, so the host is fetched only after it.
        ManageEnginesFragmentActivity host = hostCtl.get();
        assertFalse(host.isFinishing());
        // ShadowDialog keeps every dialog ever shown, including the one from before the recreate,
        // so only dialogs still showing are counted.
        Set<Dialog> showing = new HashSet<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                showing.add(d);
            }
        }
        assertEquals(1, showing.size());
        ManageEnginesDialogFragment dialog = (ManageEnginesDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(ManageEnginesDialogFragment.class.getSimpleName());
        // The engine list is the dialog's android.R.id.list, a DragSortListView whose moves and
        // clicks the test drives directly.
        DragSortListView list = (DragSortListView) dialog.getDialog().findViewById(android.R.id.list);
        assertEquals("every engine starts checked", 8, list.getCheckedItemCount());

        // Moving the top row is refused with a toast, and the order stays as it was.
        list.moveItem(0, 2);
        assertEquals("the top engine stays put", app.getString(R.string.err_cannot_move_engine), ShadowToast.getTextOfLatestToast());
        // Moves the row at position 4 up to position 1, then taps row 5 to uncheck it, so one of
        // the eight engines drops out.
        list.moveItem(4, 1);
        list.performItemClick(null, 5, 0);
        // Dismissing saves the checked engines in list order and finishes the host; both effects
        // are checked after the settle.
        dialog.dismiss();
        Waits.settle(50);

        // Seven names: the eight engines less the unchecked one, in the order left after the move.
        List<String> expected = Arrays.asList("GitHub", "LinkedIn", "Indeed", "JobServe", "LinkUp", "NrdGov", "SimplyHired");
        assertEquals(expected, Arrays.asList(CacheManager.instanceOf(app).getEngines()));
        assertTrue(host.isFinishing());
        // A search result screen built afterwards gets one action bar tab per saved engine, tagged
        // with the engine name and in the same order.
        Intent results = new Intent(app, SearchResultActivity.class).putExtra("SEARCH", new Search("java", new Location()));
        SearchResultActivity tabs = Robolectric.buildActivity(SearchResultActivity.class, results).setup().get();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getSupportActionBar().getTabCount(); i++) {
            titles.add((String) tabs.getSupportActionBar().getTabAt(i).getTag());
        }
        assertEquals(expected, titles);

        // The reset preference writes back the engines array from resources, in its order, and
        // confirms with a toast.
        Preference reset = settings.findPreference("reset_engines");
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        assertArrayEquals(app.getResources().getStringArray(R.array.engines), CacheManager.instanceOf(app).getEngines());
        assertEquals(app.getString(R.string.msg_reset_engines), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingTheNotificationSettingsKicksTheAlarm() {
        JobrioPreferenceActivity settings = Robolectric.buildActivity(JobrioPreferenceActivity.class).setup().get();
        // Both keys get the same check. The broadcast list is cleared each round, so get(0) is the
        // intent this change sent.
        for (String key : new String[] { "notify_enabled", "notify_list" }) {
            shadowOf(app).clearBroadcastIntents();
            Preference p = settings.findPreference(key);
            // The listener must accept the new value by returning true; the list preference takes
            // a string value and the switch a Boolean.
            assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, "notify_list".equals(key) ? "HOURLY" : Boolean.FALSE));
            assertEquals(key, "evtetra.android.hireadroid.onstartup", shadowOf(app).getBroadcastIntents().get(0).getAction());
        }
    }

    /**
     * Taps the preference, then the given button of the latest alert dialog, which is the one this
     * click opened, and then settles for the background write.
     */
    private static void click(JobrioPreferenceActivity settings, String key, int button) {
        Preference p = settings.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        Waits.settle(20);
    }

    /**
     * Inserts a GitHub job keyed and titled by title. When a column is given, the row also gets
     * lastReadOn 1 whatever that column is, so every marked job counts as read; the value goes in
     * as a String or a Long.
     */
    private void storeJob(Search search, String title, String column, Object value) {
        Job job = new GitHubJob(search);
        job.guid = title;
        job.title = title;
        ContentValues values = job.toContentValues();
        if (column != null) {
            values.put("lastReadOn", 1L);
            if (value instanceof String) {
                values.put(column, (String) value);
            } else {
                values.put(column, (Long) value);
            }
        }
        app.getContentResolver().insert(JobDao.URI, values);
    }

    /**
     * Titles of all stored jobs in title order; the list is empty when no job is left.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(JobDao.URI, new String[] { "title" }, null, null, "title");
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    /**
     * Counts rows matching the where clause; a null where counts every row.
     */
    private int count(android.net.Uri uri, String where) {
        Cursor c = app.getContentResolver().query(uri, new String[] { "_id" }, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
