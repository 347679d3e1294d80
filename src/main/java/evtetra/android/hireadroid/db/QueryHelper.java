/*
 * Base for the per-table helpers that QueryHelperFactory hands to DatabaseHelper; context reaches
 * the content resolver for change notices and dbHelper opens the database.
 */
package evtetra.android.hireadroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class QueryHelper  {
  protected Context context;
  protected SQLiteOpenHelper dbHelper;

  public QueryHelper(Context context, SQLiteOpenHelper dbHelper) {
    this.context = context;
    this.dbHelper = dbHelper;
  }

  public abstract int delete(Uri uri, String selection, String[] selectionArgs);

  public abstract int bulkInsert(Uri uri, ContentValues[] values);

  public abstract String getType();

  /**
   * insert and query take no URI: a row id reaches query only through DatabaseHelper's selection,
   * and insert ignores it.
   */
  public abstract Uri insert(ContentValues values);

  public abstract Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder);

  public abstract int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

}
