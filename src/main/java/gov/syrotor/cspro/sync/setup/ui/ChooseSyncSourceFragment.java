/*
 * Shows a prompt and one button per source string, both read from the fragment arguments, and
 * passes the tapped button's string to the hosting activity. The activity is bound as listener in
 * onAttach and dropped in onDetach, so a click reaches it only while the fragment is attached.
 */
package gov.syrotor.cspro.sync.setup.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.syrotor.cspro.csentry.R;

/**
 * A {@link Fragment} that asks where to sync from (or to): a prompt and a button per choice.
 */
public class ChooseSyncSourceFragment extends Fragment implements View.OnClickListener {

	// Activities that use this fragment must implement this interface
	public interface ChooseSyncSourceListener {
		/**
		 * Receives exactly the string of the tapped button, as it was given in the sources array.
		 */
		public void onSyncSourceSelected(String source);
	}

	private static final String ARG_PROMPT = "prompt";
	private static final String ARG_SOURCES = "sources";

	private ChooseSyncSourceListener m_listener = null;

	/**
	 * The prompt and sources live in the arguments bundle, which the framework keeps when it
	 * re-creates the fragment, so onCreateView can always rebuild the buttons.
	 */
	public static ChooseSyncSourceFragment newInstance(String prompt, String[] sources) {
		ChooseSyncSourceFragment fragment = new ChooseSyncSourceFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PROMPT, prompt);
		args.putStringArray(ARG_SOURCES, sources);
		fragment.setArguments(args);
		return fragment;
	}

	public ChooseSyncSourceFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_choose_sync_source, container, false);
		((TextView) view.findViewById(R.id.text_view_prompt)).setText(getArguments().getString(ARG_PROMPT));
		LinearLayout sources = (LinearLayout) view.findViewById(R.id.layout_sources);
		for (String source : getArguments().getStringArray(ARG_SOURCES)) {
			Button button = new Button(getActivity());
			button.setText(source);
			// The tag carries the source string, and onClick casts it back, so no lookup table is
			// needed.
			button.setTag(source);
			button.setOnClickListener(this);
			sources.addView(button);
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host activity that does not implement the listener fails here, at attach time,
			// with a message that names it.
			m_listener = (ChooseSyncSourceListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ChooseSyncSourceListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clicks that arrive after detach are ignored.
		m_listener = null;
	}

	@Override
	public void onClick(View v) {
		if (m_listener != null)
			m_listener.onSyncSourceSelected((String) v.getTag());
	}
}
