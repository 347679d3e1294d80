package evtetra.android.hireadroid.db;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;

public class QueryHelperFactory {


  UriMatcher matcher = new Matcher();
  JobQueryHelper jobHelper;
  SearchQueryHelper searchHelper;

  public QueryHelperFactory(Context context, DatabaseHelper dbHelper) {
    jobHelper = new JobQueryHelper(context, dbHelper);
    searchHelper = new SearchQueryHelper(context, dbHelper);
  }

  /**
   * Returns the helper for the URI's table. A URI that matches neither table gives null.
   */
  public QueryHelper instanceOf(Uri uri) {
    int code = matcher.match(uri);
    return code == JobQueryHelper.ID ? jobHelper : (code == SearchQueryHelper.ID ? searchHelper : null);
  }

  public static class Matcher extends UriMatcher {


    public Matcher() {
      super(UriMatcher.NO_MATCH);
      init();
    }

    /**
     * Each table URI and its /# form map to the same code. The helpers act only on selection, so a
     * row id in the path is not applied.
     */
    private void init() {
      addURI(DatabaseProvider.AUTHORITY, JobDao.TABLE, JobQueryHelper.ID);
      addURI(DatabaseProvider.AUTHORITY, SearchDao.TABLE, SearchQueryHelper.ID);
      addURI(DatabaseProvider.AUTHORITY, JobDao.TABLE + "/#", JobQueryHelper.ID);
      addURI(DatabaseProvider.AUTHORITY, SearchDao.TABLE + "/#", SearchQueryHelper.ID);
    }

  }




}
