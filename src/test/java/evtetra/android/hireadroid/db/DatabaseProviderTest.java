/*
 * Exercises the jobs and searches provider through the content resolver: insert, query, update,
 * delete and bulk insert on table URIs and on a single row's URI. The upgrade test builds version
 * 1 and version 2 databases by hand with raw SQL, then opens them through DatabaseHelper and
 * checks the columns added on upgrade and the rows kept. job builds rows for the engine tagged
 * GitHub, and count reads row totals back through the provider.
 */
package evtetra.android.hireadroid.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.engine.model.GitHubJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs and searches kept in jobrio.db through the provider; the schema made at version 3 and
 * upgraded from versions 1 and 2.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void storesSearchesAndJobsThroughTheProvider() {
        Search search = new Search("java", new Location());
        search.location.address = "Boston";
        resolver.insert(SearchDao.URI, search.toContentValues());
        // The job is tied to the search by the search's guid, which is what the searchGuid query
        // below uses.
        Job job = job("g1", "Java developer", search);
        resolver.insert(JobDao.URI, job.toContentValues());

        Cursor c = resolver.query(SearchDao.URI, SearchDao.PROJECTION, "guid=?", new String[] { search.getGuid() }, null);
        assertTrue(c.moveToFirst());
        // createFromCursor reads the current row, so the cursor is first moved onto it.
        Search stored = SearchDao.createFromCursor(c);
        c.close();
        assertEquals("java", stored.keywords);
        assertEquals("Boston", stored.location.address);

        c = resolver.query(JobDao.URI, JobDao.PROJECTION, "searchGuid=?", new String[] { search.getGuid() }, null);
        assertTrue(c.moveToFirst());
        Job read = JobDao.createFromCursor(c);
        c.close();
        assertEquals("Java developer", read.title);
        // The engine name comes from the job's class, GitHubJob, and is never set here.
        assertEquals("GitHub", read.engine);
        assertNull("an unread job has no read time", read.lastReadOn);

        ContentValues hide = new ContentValues();
        hide.put("hide", 1);
        // update and delete return the number of rows changed: one each here, after which no job
        // is left.
        assertEquals(1, resolver.update(SearchDao.URI, hide, "guid=?", new String[] { search.getGuid() }));
        assertEquals(1, resolver.delete(JobDao.URI, "guid=?", new String[] { "g1" }));
        assertEquals(0, count(JobDao.URI, null));
    }

    @Test
    public void aRowUriUpdatesAndDeletesThatRowAlone() {
        Search search = new Search("java", new Location());
        // insert returns the new row's URI; with no selection, update and delete on it touch that
        // row only, so job "b" keeps its place.
        Uri first = resolver.insert(JobDao.URI, job("a", "A", search).toContentValues());
        resolver.insert(JobDao.URI, job("b", "B", search).toContentValues());
        ContentValues rated = new ContentValues();
        rated.put("rating", 4);
        assertEquals(1, resolver.update(first, rated, null, null));
        assertEquals(1, count(JobDao.URI, "rating=4 AND guid='a'"));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, count(JobDao.URI, "guid='b'"));
        assertEquals(1, count(JobDao.URI, null));
    }

    @Test
    public void bulkInsertAddsNewJobsAsUnnotifiedAndUpdatesKnownOnes() {
        Search search = new Search("java", new Location());
        ContentValues[] first = { job("a", "A", search).toContentValues(), job("b", "B", search).toContentValues() };
        // Both rows are new, so both count and both are stored with notified=0.
        assertEquals(2, resolver.bulkInsert(JobDao.URI, first));
        assertEquals(2, count(JobDao.URI, "notified=0"));

        ContentValues[] second = { job("b", "B again", search).toContentValues(), job("c", "C", search).toContentValues() };
        // "b" is known, so its row is updated to "B again" and marked notified=1 without counting,
        // and only "c" is added: 3 rows in all, with "a" and "c" still at notified=0.
        assertEquals("only the new row counts", 1, resolver.bulkInsert(JobDao.URI, second));
        assertEquals(3, count(JobDao.URI, null));
        assertEquals("a job found again is no longer new", 1, count(JobDao.URI, "notified=1 AND guid='b' AND title='B again'"));
        assertEquals(2, count(JobDao.URI, "notified=0"));
    }

    @Test
    public void upgradesVersion1And2DatabasesKeepingTheirRows() {
        for (int version = 1; version <= 2; version++) {
            // Each pass starts without the database left by earlier tests or by the previous pass.
            context.deleteDatabase(DatabaseHelper.JOBRIO_DB);
            SQLiteDatabase db = context.openOrCreateDatabase(DatabaseHelper.JOBRIO_DB, 0, null);
            db.execSQL("CREATE TABLE search (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT NOT NULL UNIQUE, keywords TEXT, execs INT, last_exec TIMESTAMP, hide INT, address TEXT, postal TEXT, country TEXT, longtitude LONG, latitude LONG, radius INT"
                    + (version == 2 ? ", notify INT DEFAULT 0" : "") + ")");
            db.execSQL("CREATE TABLE job (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT NOT NULL UNIQUE, company TEXT, postedDate TIMESTAMP, engine TEXT, rating REAL, lastReadOn TIMESTAMP, note TEXT, preferred INT, searchGuid TEXT NOT NULL, shortUrl TEXT, snippet TEXT, source TEXT, title TEXT, url TEXT,address TEXT, postal TEXT, country TEXT, longtitude DOUBLE, latitude DOUBLE, sortIdx INT"
                    + (version == 2 ? ", notified INT DEFAULT 0" : "") + ")");
            db.execSQL("INSERT INTO search (guid, keywords, country) VALUES ('old', 'cobol', 'US')");
            db.execSQL("INSERT INTO job (guid, searchGuid, engine, title) VALUES ('j', 'old', 'GitHub', 'Old job')");
            // SQLiteOpenHelper compares this stored version with its own when the database is
            // opened, and upgrades it when it is lower.
            db.setVersion(version);
            db.close();

            SQLiteDatabase upgraded = new DatabaseHelper(context).getReadableDatabase();
            // craigs_url is selected only to show the column exists after the upgrade; notify must
            // read 0 for the old row whether it was added or already there.
            Cursor c = upgraded.rawQuery("SELECT notify, craigs_url FROM search WHERE guid='old'", null);
            assertTrue("from version " + version, c.moveToFirst());
            assertEquals(0, c.getInt(0));
            c.close();
            c = upgraded.rawQuery("SELECT notified FROM job WHERE guid='j'", null);
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            c.close();
            // Both old versions end at 3.
            assertEquals(3, upgraded.getVersion());
            upgraded.close();
        }
    }

    private static Job job(String guid, String title, Search search) {
        Job job = new GitHubJob(search);
        job.guid = guid;
        job.title = title;
        return job;
    }

    /**
     * where is raw SQL; null counts every row.
     */
    private int count(android.net.Uri uri, String where) {
        Cursor c = resolver.query(uri, new String[] { "_id" }, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
