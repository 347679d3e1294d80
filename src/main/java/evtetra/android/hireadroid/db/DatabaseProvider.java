/*
 * Content provider that hands every call to the app-wide DatabaseHelper, which picks the table
 * from the URI. DAOs build their URIs as CONTENT + AUTHORITY + "/" + table.
 */
package evtetra.android.hireadroid.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class DatabaseProvider extends ContentProvider {

  public static final String CONTENT = "content://";

  public static final String AUTHORITY = DatabaseProvider.class.getName();

  DatabaseHelper helper;

  public boolean onCreate() {
    // Reuses the helper held by the application instead of opening a second one.
    helper = DatabaseHelper.instanceOf(getContext());
    return true;
  }

  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return helper.delete(uri, selection, selectionArgs);
  }

  public String getType(Uri uri) {
    return helper.getType(uri);
  }

  public Uri insert(Uri uri, ContentValues values) {
    return helper.insert(uri, values);
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return helper.query(uri, projection, selection, selectionArgs, sortOrder);
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return helper.update(uri, values, selection, selectionArgs);
  }

  public int bulkInsert(Uri uri, ContentValues[] values) {
    return helper.bulkInsert(uri, values);
  }

}
