/*
 * Maps the search table between SQLite rows and Search objects. DatabaseHelper uses createTable,
 * upgradeToV2 and upgradeToV3 to shape the schema as it creates or upgrades the database.
 * createFromCursor turns a row read through URI into a Search, going by the names in Columns and
 * PROJECTION.
 */
package evtetra.android.hireadroid.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.db.DatabaseProvider;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;

import java.util.Date;

public class SearchDao extends AbsDao {

  public static final String TABLE = "search";

  /**
   * Columns read by createFromCursor; a cursor passed to it needs all of them except _id, which it
   * does not read.
   */
  public static String[] PROJECTION = {
      "_id",
      Columns.GUID,
      Columns.KEYWORDS,
      Columns.LAST_EXEC,
      Columns.NUM_EXECS,
      Columns.HIDE,
      "address",
      "postal",
      "country",
      "latitude",
      "longtitude",
      "radius",
      Columns.NOTIFY,
      Columns.CRAIGS_URL,
  };

  public static Uri URI = Uri.parse(DatabaseProvider.CONTENT + DatabaseProvider.AUTHORITY + "/" + TABLE);

  public interface Columns extends Location.Columns {
    public static final String GUID = "guid";
    public static final String KEYWORDS = "keywords";
    public static final String NUM_EXECS = "execs";
    public static final String LAST_EXEC = "last_exec";
    public static final String HIDE = "hide";
    public static final String NOTIFY = "notify";
    public static final String CRAIGS_URL = "craigs_url";
  }

  @Override
  public void createTable(SQLiteDatabase db) {
    // The sqlite_master check makes createTable do nothing when the table already exists.
    Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { SearchDao.TABLE });
    try {
      if (c.getCount() == 0) {
        // guid is unique; notify defaults to 0 and craigs_url has no default, matching what the
        // two upgrades add to older tables.
        db.execSQL("CREATE TABLE " + TABLE + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Columns.GUID + " TEXT NOT NULL UNIQUE, " +
            Columns.KEYWORDS + " TEXT, " +
            Columns.NUM_EXECS + " INT, " +
            Columns.LAST_EXEC + " TIMESTAMP, " +
            Columns.HIDE + " INT, " +
            "address TEXT, " +
            "postal TEXT, " +
            "country TEXT, " +
            "longtitude LONG, " +
            "latitude LONG, " +
            "radius INT, " +
            Columns.NOTIFY + " INT DEFAULT 0, " +
            Columns.CRAIGS_URL + " TEXT" +
            ")"
        );
      }
    }
    finally {
      c.close();
    }
  }

  public static Search createFromCursor(Cursor c) {
    Search search = new Search();
    search.guid = c.getString(c.getColumnIndex(Columns.GUID));
    search.keywords = c.getString(c.getColumnIndex(Columns.KEYWORDS));
    search.numExecs = c.getInt(c.getColumnIndex(Columns.NUM_EXECS));
    // lastExec has no null check, so a stored 0 gives a Date at the epoch.
    search.lastExec = new Date(c.getLong(c.getColumnIndex(Columns.LAST_EXEC)));
    // Only a stored 1 counts as true for hide and notify; any other value reads as false.
    search.hide = c.getInt(c.getColumnIndex(Columns.HIDE)) == 1;
    search.notify = c.getInt(c.getColumnIndex(Columns.NOTIFY)) == 1;
    search.craigsUrl = c.getString(c.getColumnIndex(Columns.CRAIGS_URL));
    search.location.postal = c.getString(c.getColumnIndex("postal"));
    search.location.address = c.getString(c.getColumnIndex("address"));
    // Unlike JobDao there is no fallback here: the stored country text goes straight to
    // Country.valueOf.
    search.location.country = Country.valueOf(c.getString(c.getColumnIndex("country")));
    search.location.longtitude = c.getDouble(c.getColumnIndex("longtitude"));
    search.location.latitude = c.getDouble(c.getColumnIndex("latitude"));
    search.location.radius = c.getInt(c.getColumnIndex("radius"));
    return search;
  }

  /**
   * Run by DatabaseHelper.onUpgrade for a version 1 database, before upgradeToV3.
   */
  public void upgradeToV2(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + Columns.NOTIFY + " INT DEFAULT 0");
  }

  /**
   * Run for any upgrade to version 3; existing rows get a null craigs_url.
   */
  public void upgradeToV3(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + Columns.CRAIGS_URL + " TEXT");
  }

}
