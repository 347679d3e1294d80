/*
 * Runs reads and writes on the job table for DatabaseHelper and tells content observers of
 * changes. Most methods log errors and return null or zero instead of throwing, while bulkInsert
 * upserts by guid inside one transaction.
 */
package evtetra.android.hireadroid.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import evtetra.android.hireadroid.dao.JobDao;

public class JobQueryHelper extends QueryHelper {

  /**
   * Match code that QueryHelperFactory.Matcher assigns to job and job/# URIs.
   */
  public static final int ID = 1;
  private static final String TAG = JobQueryHelper.class.getSimpleName();

  public JobQueryHelper(Context context, DatabaseHelper dbHelper) {
    super(context, dbHelper);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int rows = 0;
    try {
      rows = db.delete(JobDao.TABLE, selection, selectionArgs);
      // Listeners on JobDao.URI hear of the delete even when no row matched.
      context.getContentResolver().notifyChange(JobDao.URI, null);
    }
    catch (Exception e) {
      Log.e(TAG, "Failed to insert", e);
    }
    return rows;
  }

  @Override
  public String getType() {
    return "vnd.android.cursor.item/" + DatabaseHelper.JOBRIO_DB;
  }

  @Override
  public Uri insert(ContentValues values) {
    Uri uri = null;
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      long rowId = db.insert(JobDao.TABLE, null, values);
      // db.insert returns -1 on failure; then no notice is sent and null is returned.
      if (rowId != -1) {
        context.getContentResolver().notifyChange(JobDao.URI, null);
        uri = ContentUris.withAppendedId(JobDao.URI, rowId);
      }
    }
    catch (Exception e) {
      Log.e(TAG, "Failed to insert", e);
    }
    return uri;
  }

  @Override
  public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor c = null;
    try {
      c = db.query(JobDao.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
      // Cursors watch JobDao.URI, so notices from this helper's writes can refresh them; a failed
      // query returns null.
      c.setNotificationUri(context.getContentResolver(), JobDao.URI);
    }
    catch (Exception e) {
      Log.e(TAG, "Failed to query", e);
    }
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int rows = 0;
    try {
      rows = db.update(JobDao.TABLE, values, selection, selectionArgs);
      if (rows > 0) {
        // notify all listeners
        context.getContentResolver().notifyChange(uri, null);
      }
    }
    catch (Exception e) {
      Log.e(TAG, "Failed to update", e);
    }
    return rows;
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int added = 0;
    int updated = 0;
    db.beginTransaction();
    try {
      for (ContentValues cv : values) {
        String guid = cv.getAsString(JobDao.Columns.GUID);
        // Setting notified 1 on the update path flags a job already stored as notified, while a
        // new guid is inserted with notified 0; the caller's ContentValues are changed in place.
        cv.put(JobDao.Columns.NOTIFIED, 1);
        int affected = db.update(JobDao.TABLE, cv, JobDao.Columns.GUID + "=?", new String[] { guid });
        if (affected == 0) {
          cv.put(JobDao.Columns.NOTIFIED, 0);
          long id = db.insert(JobDao.TABLE, null, cv);
          if (id > 0) {
            added++;
          }
        }
        else {
          updated += affected;
        }
      }
      db.setTransactionSuccessful();
    }
    catch (SQLException e) {
      // Other exception types skip this block and propagate; endTransaction still runs and,
      // without setTransactionSuccessful, rolls back.
      Log.e(TAG, "Failed to bulk insert", e);
      // Nothing of the rolled back batch is kept.
      added = 0;
      updated = 0;
    }
    finally {
      db.endTransaction();
    }
    if (added > 0 || updated > 0) {
      // notify all listeners
      context.getContentResolver().notifyChange(uri, null);
    }
    // Only new rows count: three values of which two match stored guids return 1, yet the notice
    // still fires for the two updates.
    return added;
  }

}
