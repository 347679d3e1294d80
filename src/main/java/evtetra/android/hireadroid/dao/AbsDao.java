/*
 * Base type for DAOs that each create their own SQLite table.
 */
package evtetra.android.hireadroid.dao;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbsDao {

  public abstract void createTable(SQLiteDatabase db);

}
