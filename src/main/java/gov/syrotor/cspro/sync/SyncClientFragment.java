package gov.syrotor.cspro.sync;

import android.app.Fragment;
import android.os.Bundle;

/**
 * A fragment without a view that keeps the SyncClient, and so its connection, while its activity
 * is recreated.
 */
public class SyncClientFragment extends Fragment {

	public SyncClient syncClient = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment then outlives a configuration change of its activity, and so does
		// syncClient.
		setRetainInstance(true);
	}
}
