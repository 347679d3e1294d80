/*
 * Maps provider URIs to the job or search helper and turns a row URI into an extra _id condition.
 * One helper of each kind is made per factory and reused for every call.
 */
package evtetra.android.hireadroid.db;

import android.content.Context;
import android.content.UriMatcher;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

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

  public QueryHelper instanceOf(Uri uri) {
    int code = matcher.match(uri);
    // An unmatched URI gives null, so DatabaseHelper's calls on it then fail with a
    // NullPointerException.
    return code == JobQueryHelper.ID ? jobHelper : (code == SearchQueryHelper.ID ? searchHelper : null);
  }

  /**
   * A row URI (table/#) narrows the selection to that row's _id.
   */
  public static String selection(Uri uri, String selection) {
    // For job/5 with selection guid=?, the result is (guid=?) AND (_id=?), and selectionArgs adds
    // "5" after the caller's arguments, keeping placeholders and values in step.
    return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?") : selection;
  }

  public static String[] selectionArgs(Uri uri, String[] selectionArgs) {
    return uri.getPathSegments().size() > 1 ?
        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }) : selectionArgs;
  }

  /**
   * Registers all four patterns in its constructor, so a new instance is ready to match; unknown
   * paths give NO_MATCH.
   */
  public static class Matcher extends UriMatcher {


    public Matcher() {
      super(UriMatcher.NO_MATCH);
      init();
    }

    /**
     * Each table URI and its /# form map to the same code. DatabaseHelper applies the row id of
     * the /# form through selection and selectionArgs.
     */
    private void init() {
      addURI(DatabaseProvider.AUTHORITY, JobDao.TABLE, JobQueryHelper.ID);
      addURI(DatabaseProvider.AUTHORITY, SearchDao.TABLE, SearchQueryHelper.ID);
      addURI(DatabaseProvider.AUTHORITY, JobDao.TABLE + "/#", JobQueryHelper.ID);
      addURI(DatabaseProvider.AUTHORITY, SearchDao.TABLE + "/#", SearchQueryHelper.ID);
    }

  }




}
