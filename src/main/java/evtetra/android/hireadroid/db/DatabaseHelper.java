/*
 * Opens the jobrio.db database and routes provider calls to the per-table helper that
 * QueryHelperFactory picks from the URI. delete, query and update narrow a row URI to its _id
 * before handing on, while insert and bulkInsert pass their values unchanged. Schema creation and
 * upgrades go through the two DAOs.
 */
package evtetra.android.hireadroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import evtetra.android.hireadroid.JobrioSingletons;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;

public class DatabaseHelper extends SQLiteOpenHelper {

  public static final String JOBRIO_DB = "jobrio.db";

  /**
   * Raising this runs onUpgrade, whose branches are written for a target of 3.
   */
  private static final int VERSION = 3;

  JobDao jobDao = new JobDao();
  SearchDao searchDao = new SearchDao();
  QueryHelperFactory qhf;

  public DatabaseHelper(Context context) {
    super(context, JOBRIO_DB, null, VERSION);
    // Passing this lets both query helpers open the same database through this open helper.
    qhf = new QueryHelperFactory(context, this);
  }

  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return qhf.instanceOf(uri).delete(uri, QueryHelperFactory.selection(uri, selection),
        QueryHelperFactory.selectionArgs(uri, selectionArgs));
  }

  public String getType(Uri uri) {
    return qhf.instanceOf(uri).getType();
  }

  public Uri insert(Uri uri, ContentValues values) {
    QueryHelper helper = qhf.instanceOf(uri);
    return helper.insert(values);
  }

  public void onCreate(SQLiteDatabase db) {
    searchDao.createTable(db);
    jobDao.createTable(db);
  }

  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // From 1, both v2 columns are added, then craigs_url; from 2, only craigs_url. Any other
    // target drops both tables and recreates them empty, losing stored jobs and searches.
    if (newVersion == 3) {
      if (oldVersion == 1) {
        searchDao.upgradeToV2(db);
        jobDao.upgradeToV2(db);
      }
      searchDao.upgradeToV3(db);
    }
    else {
      db.execSQL("DROP TABLE IF EXISTS " + JobDao.TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + SearchDao.TABLE);
      onCreate(db);
    }
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return qhf.instanceOf(uri).query(projection, QueryHelperFactory.selection(uri, selection),
        QueryHelperFactory.selectionArgs(uri, selectionArgs), sortOrder);
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return qhf.instanceOf(uri).update(uri, values, QueryHelperFactory.selection(uri, selection),
        QueryHelperFactory.selectionArgs(uri, selectionArgs));
  }

  public int bulkInsert(Uri uri, ContentValues[] values) {
    return qhf.instanceOf(uri).bulkInsert(uri, values);
  }

  /**
   * Requires the application context to be a JobrioSingletons, which holds the single shared
   * helper.
   */
  public static DatabaseHelper instanceOf(Context context) {
    return ((JobrioSingletons)context.getApplicationContext()).getDatabaseHelper();
  }


}
