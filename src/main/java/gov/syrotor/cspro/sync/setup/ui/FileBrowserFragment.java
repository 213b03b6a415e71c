/*
 * Shows one server folder from a listing passed in the arguments and turns taps into calls on the
 * hosting activity: a folder or ".." asks to browse to a new path, a file is reported only in
 * MODE_SELECT_FILE, and the button reports the current folder only in MODE_SELECT_FOLDER.
 * onCreateView builds m_entries, the adapter renders that same list, and onItemClick reads it by
 * position, so all three depend on one list and one order.
 */
package gov.syrotor.cspro.sync.setup.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.util.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A {@link Fragment} that shows one server folder: its parent (".."), its folders and files. Mode
 * 0 picks a file; mode 1 picks the folder shown.
 */
public class FileBrowserFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	// Activities that use this fragment must implement this interface
	public interface FileBrowserListener {
		public void onBrowseTo(String directory);

		public void onFileSelected(String filename);

		public void onCurrentFolderSelected();
	}

	/**
	 * Values stored under ARG_MODE; any other value hides the folder button and ignores taps on
	 * files.
	 */
	public static final int MODE_SELECT_FILE = 0;
	public static final int MODE_SELECT_FOLDER = 1;

	/**
	 * Name of the synthetic row that leads up one level; it is recognised by name, so a listed
	 * entry called ".." behaves the same way.
	 */
	private static final String PARENT_FOLDER = "..";
	private static final String ARG_MODE = "mode";
	private static final String ARG_PATH = "path";
	private static final String ARG_ICON = "icon";
	private static final String ARG_NAMES = "names";
	private static final String ARG_IS_DIRECTORY = "isDirectory";
	private static final String ARG_ICONS_BY_EXTENSION = "iconsByExtension";

	private FileBrowserListener m_listener = null;
	/**
	 * Rebuilt in onCreateView and handed to the adapter as its backing list, so an adapter
	 * position is an index into this list.
	 */
	private final List<FileInfo> m_entries = new ArrayList<FileInfo>();

	public static FileBrowserFragment newInstance(int mode, String path, int icon, List<FileInfo> files,
			HashMap<String, Integer> iconsByExtension) {
		FileBrowserFragment fragment = new FileBrowserFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_MODE, mode);
		args.putString(ARG_PATH, path);
		args.putInt(ARG_ICON, icon);
		// The listing goes into the bundle as two parallel arrays of equal length; index i of
		// names and isDirectory describe the same entry, which getFiles relies on.
		String[] names = new String[files.size()];
		boolean[] isDirectory = new boolean[files.size()];
		for (int i = 0; i < files.size(); i++) {
			names[i] = files.get(i).getName();
			isDirectory[i] = files.get(i).getIsDirectory();
		}
		args.putStringArray(ARG_NAMES, names);
		args.putBooleanArray(ARG_IS_DIRECTORY, isDirectory);
		args.putSerializable(ARG_ICONS_BY_EXTENSION, iconsByExtension);
		fragment.setArguments(args);
		return fragment;
	}

	public FileBrowserFragment() {
	}

	public String getPath() {
		return getArguments().getString(ARG_PATH);
	}

	/**
	 * Builds new FileInfo objects from the parallel arrays on every call, in the order given to
	 * newInstance.
	 */
	public List<FileInfo> getFiles() {
		String[] names = getArguments().getStringArray(ARG_NAMES);
		boolean[] isDirectory = getArguments().getBooleanArray(ARG_IS_DIRECTORY);
		List<FileInfo> files = new ArrayList<FileInfo>();
		for (int i = 0; i < names.length; i++)
			files.add(new FileInfo(names[i], isDirectory[i]));
		return files;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_file_browser, container, false);
		TextView pathView = (TextView) view.findViewById(R.id.text_view_path);
		pathView.setText(getPath());
		pathView.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt(ARG_ICON), 0, 0, 0);

		// Folders first, then files, each in the order the server listed them
		m_entries.clear();
		// The root "/" gets no parent row.
		if (!"/".equals(getPath()))
			m_entries.add(new FileInfo(PARENT_FOLDER, true));
		// Two passes put folders first and files after, each in listing order; for example [a.pff,
		// data, b.csv] below a non-root path shows as "..", data, a.pff, b.csv.
		for (FileInfo file : getFiles())
			if (file.getIsDirectory())
				m_entries.add(file);
		for (FileInfo file : getFiles())
			if (!file.getIsDirectory())
				m_entries.add(file);

		ListView listView = (ListView) view.findViewById(R.id.list_view_files);
		listView.setAdapter(new FileAdapter());
		listView.setOnItemClickListener(this);

		Button selectFolderButton = (Button) view.findViewById(R.id.button_select_folder);
		// The select-folder button exists only in MODE_SELECT_FOLDER.
		selectFolderButton.setVisibility(getArguments().getInt(ARG_MODE) == MODE_SELECT_FOLDER ? View.VISIBLE : View.GONE);
		selectFolderButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			m_listener = (FileBrowserListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FileBrowserListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		m_listener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (m_listener == null)
			return;
		FileInfo entry = m_entries.get(position);
		if (entry.getName().equals(PARENT_FOLDER)) {
			// Drops the last path segment: "/surveys/2020" becomes "/surveys", and "/surveys"
			// becomes the empty string, which is sent as "/".
			String path = getPath().substring(0, getPath().lastIndexOf('/'));
			m_listener.onBrowseTo(path.isEmpty() ? "/" : path);
		} else if (entry.getIsDirectory()) {
			m_listener.onBrowseTo(Util.combinePath(getPath(), entry.getName()));
		} else if (getArguments().getInt(ARG_MODE) == MODE_SELECT_FILE) {
			m_listener.onFileSelected(entry.getName());
		}
	}

	@Override
	public void onClick(View v) {
		if (m_listener != null)
			m_listener.onCurrentFolderSelected();
	}

	private final class FileAdapter extends ArrayAdapter<FileInfo> {
		FileAdapter() {
			super(getActivity(), android.R.layout.simple_list_item_1, m_entries);
		}

		@Override
		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			FileInfo entry = getItem(position);
			// A trailing "/" marks folders in the row text.
			view.setText(entry.getIsDirectory() ? entry.getName() + "/" : entry.getName());
			HashMap<String, Integer> icons = (HashMap<String, Integer>) getArguments().getSerializable(ARG_ICONS_BY_EXTENSION);
			String name = entry.getName().toLowerCase(Locale.ENGLISH);
			// The extension is everything after the last dot, lowercased; with no dot lastIndexOf
			// gives -1, so the whole name is used and "README" looks up "readme". Map keys must be
			// lowercase to match.
			String extension = name.substring(name.lastIndexOf('.') + 1);
			// Folders, a missing map and unknown extensions all get resource 0, which shows no
			// icon.
			Integer icon = entry.getIsDirectory() || icons == null ? null : icons.get(extension);
			view.setCompoundDrawablesWithIntrinsicBounds(icon == null ? 0 : icon, 0, 0, 0);
			return view;
		}
	}
}
