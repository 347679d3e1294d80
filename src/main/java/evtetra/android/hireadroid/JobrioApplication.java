/*
 * Keeps one instance of each shared service for the process, reached by casting the application
 * context to JobrioSingletons. The managers are built lazily in synchronized getters, so callers
 * on different threads always receive the same object. Engines sit in a concurrent map that
 * SearchEngine.instanceOf fills by tag.
 */
package evtetra.android.hireadroid;

import android.app.Application;
import android.content.Context;

import evtetra.android.hireadroid.db.DatabaseHelper;
import evtetra.android.hireadroid.engine.SearchEngine;
import evtetra.android.hireadroid.net.HttpManager;
import evtetra.android.hireadroid.utils.CacheManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the app-wide singletons: one CacheManager, HttpManager and DatabaseHelper, and the engines
 * by tag. Each is made on first use, since the provider asks for the database before onCreate.
 */
public class JobrioApplication extends Application implements JobrioSingletons {

	private final Map<String, SearchEngine> engines = new ConcurrentHashMap<String, SearchEngine>();
	private CacheManager cacheManager;
	private HttpManager httpManager;
	private DatabaseHelper databaseHelper;

	@Override
	public SearchEngine getEngine(String engineId) {
		return engines.get(engineId);
	}

	@Override
	public void putEngine(String engineId, SearchEngine engine) {
		// put replaces any engine already stored under the tag. If two engines are built at once
		// for one tag, the one put last is kept.
		engines.put(engineId, engine);
	}

	@Override
	public synchronized CacheManager getCacheManager(Context context) {
		if (cacheManager == null) {
			cacheManager = new CacheManager(this);
		}
		return cacheManager;
	}

	@Override
	public synchronized HttpManager getHttpManager() {
		if (httpManager == null) {
			httpManager = new HttpManager();
		}
		return httpManager;
	}

	@Override
	public synchronized DatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(this);
		}
		return databaseHelper;
	}
}
