/*
 * Exercises the notification flow under Robolectric. The startup broadcast, given the preferences
 * and a shadowed active network, schedules or cancels the repeating alarm; firing the alarm's
 * PendingIntent starts NotificationService, which the test then runs itself. The service searches
 * the notify-flagged saved searches, stores the new jobs through the content provider and posts
 * one notification, all read back through the SearchDao and JobDao URIs. network() has to be
 * called before startup(), because the receiver checks the active network when the broadcast
 * arrives.
 */
package evtetra.android.hireadroid.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.JobrioPreferenceActivity;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.Waits;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.engine.fragments.LinkedInLoginTest;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The notifications: the start-up broadcast schedules the alarm by the chosen interval; each run
 * searches the notify-flagged searches on every engine, stores the new jobs and posts one
 * notification with their titles.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @After
    public void finishBackgroundWork() {
        // Lets background searches end after every test, so they cannot write into the next one.
        Waits.backgroundTasksDone();
    }

    @Test
    public void startupBroadcastSchedulesTheAlarmOnlyWhenNotificationsMayRun() {
        // THREE_HOURS must show up below as an interval of 3 * INTERVAL_HOUR.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notify_list", "THREE_HOURS").commit();
        network(ConnectivityManager.TYPE_MOBILE);
        startup();
        // With no other preference set, a mobile network alone leaves nothing scheduled.
        assertNull("Wi-Fi only, and no Wi-Fi", shadowOf(alarms).peekNextScheduledAlarm());

        network(ConnectivityManager.TYPE_WIFI);
        startup();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // The alarm's PendingIntent targets NotificationAlarmReceiver, which the next test fires.
        assertEquals(NotificationAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // With notify_enabled false the same broadcast removes the alarm the previous call
        // scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify_enabled", false).commit();
        startup();
        assertNull("notifications off cancel the alarm", shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void theAlarmRunsTheFlaggedSearchesStoresNewJobsAndNotifiesTheirTitles() throws Exception {
        // Only this search has notify set; quiet keeps the default and must not produce jobs.
        Search flagged = new Search("java", new Location());
        flagged.location.address = "Boston";
        flagged.notify = true;
        app.getContentResolver().insert(SearchDao.URI, flagged.toContentValues());
        Search quiet = new Search("nurse", new Location());
        app.getContentResolver().insert(SearchDao.URI, quiet.toContentValues());
        network(ConnectivityManager.TYPE_WIFI);
        startup();

        // Sending the operation reaches NotificationAlarmReceiver, which starts the service;
        // Robolectric only records that start, so the service is built and its intent handled
        // explicitly.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        Waits.settle(20);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationService.class, service).create().handleIntent();

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Work goes on in the background after handleIntent returns, so the test polls for the
        // notification.
        Waits.until("the notification", () -> shadowOf(nm).size() == 1);

        List<String> stored = new ArrayList<String>();
        // notified=0 picks the jobs this run stored; ascending postedDate is the order the
        // notification lines are compared in.
        Cursor c = app.getContentResolver().query(JobDao.URI, new String[] { "title", "searchGuid" }, "notified=0", null, "postedDate ASC");
        while (c.moveToNext()) {
            // Every stored job must carry the flagged search's guid.
            assertEquals("only the flagged search ran", flagged.getGuid(), c.getString(1));
            stored.add(c.getString(0));
        }
        c.close();
        assertTrue(stored.size() > 0);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // number counts all the new jobs, while the text lines show at most the first ten of them.
        assertEquals(stored.size(), notification.number);
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        List<String> shown = new ArrayList<String>();
        for (CharSequence line : lines) {
            shown.add(line.toString());
        }
        assertEquals(stored.subList(0, Math.min(10, stored.size())), shown);
    }

    @Test
    public void aRunSignedIntoLinkedInStoresLinkedInsFirstPage() throws Exception {
        // The settings screen must exist for writing linkedin_login to open the login dialog.
        Robolectric.buildActivity(JobrioPreferenceActivity.class).setup();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("linkedin_login", true).commit();
        // Reuses the sign-in steps from LinkedInLoginTest on the dialog the preference write
        // opened.
        LinkedInLoginTest.signIn((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.browser));
        Waits.until("the sign-in", () -> "You have been authorized into LinkedIn".equals(ShadowToast.getTextOfLatestToast()));
        Search search = new Search("kubernetes", new Location(Country.US));
        search.notify = true;
        app.getContentResolver().insert(SearchDao.URI, search.toContentValues());

        // JobServe, which runs before LinkedIn, sets the shared Search's page to its own start
        Robolectric.buildIntentService(NotificationService.class, new Intent(app, NotificationService.class)).create().handleIntent();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Waits.until("the notification", () -> shadowOf(nm).size() == 1);
        // Selects only the rows stored for the LinkedIn engine.
        Cursor c = app.getContentResolver().query(JobDao.URI, new String[] { "title" }, "engine=?", new String[] { "LinkedIn" }, null);
        List<String> linkedIn = new ArrayList<String>();
        while (c.moveToNext()) {
            linkedIn.add(c.getString(0));
        }
        c.close();
        // A single title shows that the LinkedIn engine fetched its own first page.
        assertEquals(Arrays.asList("DevOps Engineer"), linkedIn);
    }

    private void startup() {
        // The action the startup receiver answers; the settle gives its work time to run.
        app.sendBroadcast(new Intent("evtetra.android.hireadroid.onstartup"));
        Waits.settle(20);
    }

    private void network(int type) {
        // Builds a connected NetworkInfo of the given type.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // the receiver tells Wi-Fi by the type's name, which the shadow leaves unset
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // Makes it the active network that the receiver reads on the next broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }
}
