/*
 * Maps the job table between SQLite rows and Job objects. DatabaseHelper calls createTable and
 * upgradeToV2 to build the schema. Readers turn rows fetched through URI into jobs with
 * createFromCursor or updateFromCursor, going by the names in Columns and PROJECTION. shortenUrl
 * fetches a short link on a background thread and writes it back through the content resolver,
 * matched by guid.
 */
package evtetra.android.hireadroid.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.db.DatabaseProvider;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.net.HttpManager;
import evtetra.android.hireadroid.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

public class JobDao extends AbsDao {

  /**
   * Also the path segment of URI that QueryHelperFactory.Matcher maps to JobQueryHelper.
   */
  public static final String TABLE = "job";

  /**
   * Sent as the key field of every shortening request.
   */
  private static final String URL_API_KEY = "YOUR_API_KEY";

  /**
   * Holds every column of the job table, which updateFromCursor reads by name; sortIdx is needed
   * only when withIdx is set.
   */
  public static final String[] PROJECTION = {
      "_id",
      Columns.COMPANY,
      Columns.POSTED_DATE,
      Columns.ENGINE,
      Columns.RATING,
      Columns.GUID,
      Columns.LAST_READ_ON,
      Columns.NOTE,
      Columns.PREFERRED,
      Columns.NOTIFIED,
      Columns.SEARCH_GUID,
      Columns.SHORT_URL,
      Columns.SNIPPET,
      Columns.SOURCE,
      Columns.TITLE,
      Columns.URL,
      "address",
      "postal",
      "country",
      "latitude",
      "longtitude",
      Columns.SORT_IDX,
  };

  private static final String TAG = JobDao.class.getSimpleName();

  public static Uri URI = Uri.parse(DatabaseProvider.CONTENT + DatabaseProvider.AUTHORITY + "/" + TABLE);

  public interface Columns extends Location.Columns {
    public static final String COMPANY = "company";
    public static final String ENGINE = "engine";
    public static final String GUID = "guid";
    public static final String LAST_READ_ON = "lastReadOn";
    public static final String NOTE = "note";
    public static final String NOTIFIED = "notified";
    public static final String POSTED_DATE = "postedDate";
    public static final String PREFERRED = "preferred";
    public static final String RATING = "rating";
    public static final String SEARCH_GUID = "searchGuid";
    public static final String SHORT_URL = "shortUrl";
    public static final String SNIPPET = "snippet";
    public static final String SORT_IDX = "sortIdx";
    public static final String SOURCE = "source";
    public static final String TITLE = "title";
    public static final String URL = "url";
  }

  @Override
  public void createTable(SQLiteDatabase db) {
    // Checking sqlite_master first lets createTable run on a database that already has the table.
    Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { JobDao.TABLE });
    try {
      if (c.getCount() == 0) {
        // The unique guid lets JobQueryHelper.bulkInsert find a stored job; notified defaults to
        // 0.
        db.execSQL("CREATE TABLE " + TABLE + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Columns.GUID + " TEXT NOT NULL UNIQUE, " +
            Columns.COMPANY + " TEXT, " +
            Columns.POSTED_DATE + " TIMESTAMP, " +
            Columns.ENGINE + " TEXT, " +
            Columns.RATING + " REAL, " +
            Columns.LAST_READ_ON + " TIMESTAMP, " +
            Columns.NOTE + " TEXT, " +
            Columns.PREFERRED + " INT, " +
            Columns.SEARCH_GUID + " TEXT NOT NULL, " +
            Columns.SHORT_URL + " TEXT, " +
            Columns.SNIPPET + " TEXT, " +
            Columns.SOURCE + " TEXT, " +
            Columns.TITLE + " TEXT, " +
            Columns.URL + " TEXT," +
            "address TEXT, " +
            "postal TEXT, " +
            "country TEXT, " +
            "longtitude DOUBLE, " +
            "latitude DOUBLE, " +
            Columns.SORT_IDX + " INT, " +
            Columns.NOTIFIED + " INT DEFAULT 0);"
        );
      }
    }
    finally {
      c.close();
    }
  }

  /**
   * The engine column picks the Job subtype through Job.instanceOf before every field, sortIdx
   * included, is copied in.
   */
  public static Job createFromCursor(Cursor c) {
    String tag = c.getString(c.getColumnIndex(Columns.ENGINE));
    Job job = Job.instanceOf(tag);
    updateFromCursor(job, c, true);
    return job;
  }

  public static void updateFromCursor(Job job, Cursor c, boolean withIdx) {
    job._id = c.getInt(c.getColumnIndex("_id"));
    // A stored 0 becomes a null lastReadOn, meaning never read; postedDate has no such check, so 0
    // there gives the epoch.
    long t = c.getLong(c.getColumnIndex(Columns.LAST_READ_ON));
    job.lastReadOn = t == 0 ? null : new Date(t);
    job.guid = c.getString(c.getColumnIndex(Columns.GUID));
    job.company = c.getString(c.getColumnIndex(Columns.COMPANY));
    job.engine = c.getString(c.getColumnIndex(Columns.ENGINE));
    job.setRating(c.getInt(c.getColumnIndex(Columns.RATING)));
    job.note = c.getString(c.getColumnIndex(Columns.NOTE));
    job.postDate = new Date(c.getLong(c.getColumnIndex(Columns.POSTED_DATE)));
    job.notified = c.getInt(c.getColumnIndex(Columns.NOTIFIED)) > 0;
    job.preferred = c.getInt(c.getColumnIndex(Columns.PREFERRED)) > 0;
    job.shortUrl = c.getString(c.getColumnIndex(Columns.SHORT_URL));
    job.snippet = c.getString(c.getColumnIndex(Columns.SNIPPET));
    job.source = c.getString(c.getColumnIndex(Columns.SOURCE));
    job.title = c.getString(c.getColumnIndex(Columns.TITLE));
    job.url = c.getString(c.getColumnIndex(Columns.URL));
    // Only the guid of job.search is set here.
    job.search.guid = c.getString(c.getColumnIndex(Columns.SEARCH_GUID));
    job.location.address = c.getString(c.getColumnIndex("address"));
    job.location.postal = c.getString(c.getColumnIndex("postal"));
    String iso = c.getString(c.getColumnIndex("country"));
    // A null country falls back to Country.US; any other text goes to Country.valueOf.
    job.location.country = iso == null ? Country.US : Country.valueOf(iso);
    job.location.latitude = c.getDouble(c.getColumnIndex("latitude"));
    job.location.longtitude = c.getDouble(c.getColumnIndex("longtitude"));
    // With false, the job keeps its current sortIdx.
    if (withIdx) {
      job.sortIdx = c.getInt(c.getColumnIndex(Columns.SORT_IDX));
    }
  }

  public static void shortenUrl(final Job job, final Context context) {
    // A job that already has a short URL needs no request.
    if (Utils.isNotEmpty(job.shortUrl)) {
      return;
    }
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... args) {
        JSONObject load = new JSONObject();
        try {
          load.put("longUrl", job.url);
          load.put("key", URL_API_KEY);
          JSONObject response = HttpManager.instanceOf(context).postJson("https://www.googleapis.com/urlshortener/v1/url", load);
          // The response's id field is the short link; setting it first makes toContentValues
          // carry it into the row with this guid.
          job.shortUrl = response.getString("id");
          context.getContentResolver().update(JobDao.URI, job.toContentValues(), Columns.GUID + "=?", new String[] { job.guid });
        } catch (Exception e) {
          Log.e(TAG, "Failed to shorten URL", e);
        }
        return null;
      }
    }.execute();
  }

  /**
   * DatabaseHelper.onUpgrade runs this only from version 1; existing rows take notified 0 from the
   * default.
   */
  public void upgradeToV2(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + Columns.NOTIFIED + " INT DEFAULT 0");
  }
}
