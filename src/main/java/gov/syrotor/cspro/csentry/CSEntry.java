package gov.syrotor.cspro.csentry;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for classes that have none of their own, such as SyncFile.
 */
public class CSEntry extends Application {

	/**
	 * Null until onCreate runs; Util.getCSEntryDataDirectory reads it.
	 */
	private static Context s_context = null;

	@Override
	public void onCreate() {
		super.onCreate();
		s_context = getApplicationContext();
	}

	public static Context getContext() {
		return s_context;
	}
}
