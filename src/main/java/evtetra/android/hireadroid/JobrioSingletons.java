/*
 * Declares accessors for shared application-wide objects: search engines stored and fetched by id,
 * plus the cache manager, HTTP manager and database helper.
 */
package evtetra.android.hireadroid;

import android.content.Context;

import evtetra.android.hireadroid.db.DatabaseHelper;
import evtetra.android.hireadroid.engine.SearchEngine;
import evtetra.android.hireadroid.net.HttpManager;
import evtetra.android.hireadroid.utils.CacheManager;

public interface JobrioSingletons extends JobrioConstants {
	
	SearchEngine getEngine(String engineId);
	void putEngine (String engineId, SearchEngine engine);
	CacheManager getCacheManager(Context context);
	HttpManager getHttpManager();
	DatabaseHelper getDatabaseHelper();
}
