/*
 * Runs reads and writes on the search table for DatabaseHelper, logging failures and returning
 * null or zero instead of throwing. Writes notify observers of SearchDao.URI.
 */
package evtetra.android.hireadroid.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import evtetra.android.hireadroid.dao.SearchDao;

public class SearchQueryHelper extends QueryHelper {

  /**
   * Match code given to search and search/# URIs by QueryHelperFactory.Matcher.
   */
  public static final int ID = 2;
  private static final String TAG = SearchQueryHelper.class.getSimpleName();

  public SearchQueryHelper(Context context, DatabaseHelper dbHelper) {
    super(context, dbHelper);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int rows = 0;
    try {
      rows = db.delete(SearchDao.TABLE, selection, selectionArgs);
      // Sent even when no row was deleted.
      context.getContentResolver().notifyChange(SearchDao.URI, null);
    }
    catch (Exception e) {
      Log.e(TAG, "Failed to insert", e);
    }
    return rows;
  }

  @Override
  public String getType() {
    // Same type string as JobQueryHelper, whether the URI names a table or one row.
    return "vnd.android.cursor.item/" + DatabaseHelper.JOBRIO_DB;
  }

  @Override
  public Uri insert(ContentValues values) {
    Uri uri = null;
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      long rowId = db.insert(SearchDao.TABLE, null, values);
      // -1 from insert means the row was not added; then null is returned and no notice is sent.
      if (rowId != -1) {
        context.getContentResolver().notifyChange(SearchDao.URI, null);
        uri = ContentUris.withAppendedId(SearchDao.URI, rowId);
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
      // Unlike JobQueryHelper, no notification URI is set on this cursor, so it is not refreshed
      // by later change notices.
      c = db.query(SearchDao.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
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
      rows = db.update(SearchDao.TABLE, values, selection, selectionArgs);
      // The notice goes to SearchDao.URI whatever URI the caller passed, row URIs included.
      if (rows > 0) {
        // notify all listeners
        context.getContentResolver().notifyChange(SearchDao.URI, null);
      }
    }
    catch (Exception e) {
      Log.e(TAG, "Failed to update", e);
    }
    return rows;
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    throw new IllegalArgumentException("Method is not yet implemented");
  }

}
