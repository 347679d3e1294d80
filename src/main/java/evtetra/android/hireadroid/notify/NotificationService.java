package evtetra.android.hireadroid.notify;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import evtetra.android.hireadroid.MainActivity;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.engine.SearchEngine;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.search.SearchCallback;
import evtetra.android.hireadroid.utils.CacheManager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass that runs the notifying searches and
 * issues a notification about newly found jobs.
 */
public class NotificationService extends IntentService {
    private static final String NOTIFY_LAST = "notify_last_update";
    /**
     * One key names two values: the list name in default preferences and the derived interval in
     * ms in CacheManager.
     */
    public static final String NOTIFY_INTERVAL = "notify_list";
    private static final String TAG = NotificationService.class.getSimpleName();

    public NotificationService() {
        super("Notification Service");
    }

    /**
     * Stores search results and counts down the latch once per search-engine run.
     */
    public static class Callback implements SearchCallback {

        private final Context mContext;
        private final CountDownLatch mLatch;

        public Callback(Context context, CountDownLatch latch) {
            mContext = context;
            mLatch = latch;
        }

        @Override
        public void onSearchFailed(Throwable error) {
            // A failed search still counts down, or the waiting task would block until its
            // timeout.
            mLatch.countDown();
            Log.e(TAG, "Failed to obtain search results", error);
        }

        @Override
        public void onSearchSuccesful(ArrayList<Job> jobs) {
            // Every path through this method counts down exactly once, including empty results and
            // failed inserts. Otherwise the wait in onHandleIntent cannot reach zero.
            if (jobs.size() < 1) {
                mLatch.countDown();
                return;
            }
            ContentValues[] values = new ContentValues[jobs.size()];
            int i = 0;
            for (Job job : jobs) {
                values[i++] = job.toContentValues();
            }
            try {
                // The notification is later built from the provider, not from this list, so jobs
                // whose insert fails are never included.
                mContext.getContentResolver().bulkInsert(JobDao.URI, values);
            } catch (Exception e) {
                Log.e(TAG, "Failed to insert jobs for " + jobs, e);
            } finally {
                mLatch.countDown();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Received request to update notifications");
        CacheManager cm = CacheManager.instanceOf(this);
        // This interval is written by NotificationBootReceiver. It is six hours if it was never
        // stored.
        long notifyInterval = cm.getLong(NOTIFY_INTERVAL, AlarmManager.INTERVAL_HOUR * 6);
        long lastNotifyTime = cm.getLong(NOTIFY_LAST, 0);
        // wait till the update period is over, if last update happened less than
        // NOTIFY_INTERVAL ago, skip
        if (lastNotifyTime > 0) {
            Date now = new Date();
            // Skips when less than one interval has passed. E.g. with a 3,600,000 ms interval and
            // a last run 20 minutes ago, now minus one hour is still before the last run. A stored
            // 0 means no notification was ever issued.
            if (now.getTime() - notifyInterval < lastNotifyTime) {
                return;
            }
        }
        new AsyncTask<Void, Void, List<Job>>() {
            @Override
            @SuppressLint("NewApi")
            protected List<Job> doInBackground(Void... params) {
                Cursor c = null;
                try {
                    c = getContentResolver().query(SearchDao.URI, SearchDao.PROJECTION, "notify==1", null, null);
                    int searchCount = c.getCount();
                    String[] engineNames = CacheManager.instanceOf(NotificationService.this).getEngines();
                    if (searchCount < 1 || engineNames.length < 1) {
                        // nothing to search for
                        return null;
                    }
                    // One count per search and engine pair, e.g. 3 notify searches with 2 engines
                    // give 6. An engine name for which SearchEngine.instanceOf returns null starts
                    // no search, and its count is taken at once.
                    CountDownLatch latch = new CountDownLatch(searchCount * engineNames.length);
                    onExecuteUpdate(c, engineNames, latch);
                    try {
                        // API 9 and up wait at most two minutes and then go on with whatever was
                        // stored so far. Older devices wait for every count.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                            latch.await(2, TimeUnit.MINUTES);
                        } else {
                            latch.await();
                        }
                        // Reads back from the provider, so unnotified jobs stored by earlier runs
                        // are listed too.
                        // wait till all results have come back and executed
                        return onUpdateComplete();
                    } catch (InterruptedException e) {
                        // interrupted, do not notify
                        Log.e(TAG, "Latch interrupted - do not notify");
                        return null;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Update failed - will not notify", e);
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Job> notifyList) {
                // Null covers no searches, no engines, interruption, errors and no unnotified
                // jobs.
                if (notifyList == null || notifyList.isEmpty()) {
                    // nothing new to notify about
                    return;
                }
                onUpdateNotify(notifyList);

            }
            // On the pool, not the serial executor that the engines' searches queue on, or they
            // would wait behind this task while it waits for them.
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Issues actual Android notifications
     * 
     * @param notifyList
     */
    protected void onUpdateNotify(List<Job> notifyList) {

        // The fixed id 0 in notify() makes each update replace the previous notification instead
        // of adding another.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notification).setContentTitle("Jobrio updates").setContentText("New jobs have been posted")
                .setNumber(notifyList.size()).setAutoCancel(true);
        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // add Jellybean expandable style with job list
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            String title = "New jobs received:";
            inboxStyle.setBigContentTitle(title);
            // At most 10 titles are listed while setNumber keeps the full count, e.g. 25 jobs show
            // 10 lines and the number 25.
            int lines = 10;
            for (int i = 0; i < lines && i < notifyList.size(); i++) {
                Job job = notifyList.get(i);
                inboxStyle.addLine(job.title);
            }
            mBuilder.setStyle(inboxStyle);
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
        // Written only when a notification is issued, so runs that find nothing do not push back
        // the next check.
        // persist last update time
        CacheManager.instanceOf(this).putLong(NOTIFY_LAST, new Date().getTime());
    }

    protected List<Job> onUpdateComplete() {
        Cursor c = null;
        try {
            // Nothing in this class sets notified, so the same jobs come back on every run until
            // onMarkAllAsRead in CursorSearchFragment marks them.
            c = getContentResolver().query(JobDao.URI, JobDao.PROJECTION, "notified=0", null, "postedDate ASC");
            if (c.moveToFirst()) {
                // build a list of all job records that need to be notified
                // about
                List<Job> list = new ArrayList<Job>();
                do {
                    Job job = JobDao.createFromCursor(c);
                    list.add(job);
                } while (c.moveToNext());
                return list;
            } else {
                // A query or cursor error also ends in null, the same as nothing to notify.
                return null; // all job records have been notified
            }
        } catch (Exception e) {
            // failed to read jobs, nothing to notify about
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Walks every notify-enabled search. The caller owns and closes the cursor.
     */
    protected void onExecuteUpdate(Cursor c, String[] engineNames, CountDownLatch latch) {
        if (c.moveToFirst()) {
            do {
                Search search = SearchDao.createFromCursor(c);
                onSearchUpdate(search, engineNames, latch);

            } while (c.moveToNext());
        }
    }

    /**
     * Each pair must count down once: through the callback, or here when the URL is malformed or
     * the name gives no engine.
     */
    private void onSearchUpdate(Search search, String[] engineNames, CountDownLatch latch) {
        for (String name : engineNames) {
            SearchEngine engine = SearchEngine.instanceOf(this, name);
            if (engine != null) {
                try {
                    engine.runSearch(search, new Callback(this, latch));
                } catch (MalformedURLException e) {
                    Log.d(TAG, "Failed to run search on engine " + name, e);
                    latch.countDown();
                }
            } else {
                latch.countDown();
            }
        }
    }
}
