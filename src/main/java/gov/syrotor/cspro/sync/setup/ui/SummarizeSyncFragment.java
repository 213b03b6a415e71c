/*
 * Shows a read-only summary of a sync that is about to run and reports the user's OK to the
 * hosting activity. newInstance walks the SyncFile's instructions once, tracking the current
 * client and server directories, turns each Get into a download and each Put into an upload, and
 * puts these lists with the app name, scheme and server description into the fragment's arguments.
 * onCreate reads the arguments back into fields, and onViewCreated builds a fully expanded list
 * with a name group, a server group, and upload and download groups only when those are non-empty.
 * TransferInstruction is Parcelable so the lists can travel inside the arguments bundle.
 */
package gov.syrotor.cspro.sync.setup.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.SyncFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Fragment} subclass that provides a summarized view of what is going to happen
 * in a sync that is about to take place.
 */
public class SummarizeSyncFragment extends Fragment implements View.OnClickListener {

	/**
	 * The hosting activity must implement this; onAttach enforces it with a cast.
	 */
	interface SummarizeSyncListener {
		public void onSyncConfirmed();
	}

	/**
	 * Keys of the arguments bundle, written in newInstance and read in onCreate.
	 */
	private static final String STATE_NAME = "m_name";
	private static final String STATE_SCHEME = "m_scheme";
	private static final String STATE_SERVER_DETAILS = "m_serverDetails";
	private static final String STATE_UPLOADS = "m_uploads";
	private static final String STATE_DOWNLOADS = "m_downloads";

	private String m_name;
	private String m_scheme;
	private String m_serverDetails;
	private ArrayList<TransferInstruction> m_uploads;
	private ArrayList<TransferInstruction> m_downloads;
	private SummarizeSyncListener m_listener;

	/**
	 * Everything the fragment shows goes into the arguments bundle, which the platform keeps when
	 * it recreates the fragment; an instance made with the bare constructor has no arguments and
	 * its fields stay null.
	 */
	public static SummarizeSyncFragment newInstance(SyncFile syncFile) {
		SummarizeSyncFragment fragment = new SummarizeSyncFragment();
		Bundle args = new Bundle();
		args.putString( STATE_NAME, syncFile.getAppName() );
		args.putString( STATE_SCHEME, syncFile.getScheme() );
		args.putString( STATE_SERVER_DETAILS, syncFile.describeServer() );

		ArrayList<TransferInstruction> uploads = new ArrayList<TransferInstruction>();
		ArrayList<TransferInstruction> downloads = new ArrayList<TransferInstruction>();
		getUploadsAndDownloads( syncFile, uploads, downloads );

		args.putParcelableArrayList( STATE_UPLOADS, uploads );
		args.putParcelableArrayList( STATE_DOWNLOADS, downloads );
		fragment.setArguments( args );
		return fragment;
	}

	/**
	 * Paths start at "/" and apply only to instructions that follow them. For example
	 * "ClientPath=/sdcard/app" then "Put=a.csdb" yields one upload of a.csdb from /sdcard/app to
	 * /. Function names other than the four matched below are skipped.
	 */
	private static void getUploadsAndDownloads(SyncFile syncFile, ArrayList<TransferInstruction> uploads, ArrayList<TransferInstruction> downloads) {
		String clientPath = "/";
		String serverPath = "/";

		for( String instruction : syncFile.getInstructions() ) {

			// Substitute the wildcards that are not date/time related, then split into function and parameter
			String[] parts = syncFile.replaceNonDateTimeWildcards( instruction ).split( "=", 2 );

			// Function names are compared below without regard to case, so "get" and "GET" both
			// count as Get.
			String function = parts[ 0 ].trim();
			// Backslashes become forward slashes, so a parameter such as "\data" is treated as the
			// absolute path "/data".
			String param = parts[ 1 ].trim().replace( '\\', '/' );

			if( function.compareToIgnoreCase( "ClientPath" ) == 0 ) {
				// A leading '/' replaces the current client path; anything else is joined onto it
				// with Util.combinePath.
				if( param.charAt( 0 ) == '/' ) {
					clientPath = param;
				}
				else {
					clientPath = Util.combinePath( clientPath, param );
				}
			}
			else if( function.compareToIgnoreCase( "ServerPath" ) == 0 ) {
				// Same rule as ClientPath, applied to the server side.
				if( param.charAt( 0 ) == '/' ) {
					serverPath = param;
				}
				else {
					serverPath = Util.combinePath( serverPath, param );
				}
			}

			else if( function.compareToIgnoreCase( "Get" ) == 0 ) {
				// Get instructions result in downloads from the server to the client.
				downloads.add( new TransferInstruction( param, serverPath, clientPath ) );
			}
			else if( function.compareToIgnoreCase( "Put" ) == 0 ) {
				// ... and "Put" instructions result in uploads from the client to the server.
				uploads.add( new TransferInstruction( param, clientPath, serverPath  ) );
			}
		}
	}

	/**
	 * Left empty for the platform's reflective creation; fields are filled from the arguments in
	 * onCreate.
	 */
	public SummarizeSyncFragment() {
    }
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		Bundle args = getArguments();
		// Without arguments every field stays null.
		if( args != null ) {
			m_name = args.getString( STATE_NAME );
			m_scheme = args.getString( STATE_SCHEME );
			m_serverDetails = args.getString( STATE_SERVER_DETAILS );
			m_uploads = args.getParcelableArrayList( STATE_UPLOADS );
			m_downloads = args.getParcelableArrayList( STATE_DOWNLOADS );
		}
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_summarize_sync_layout, container, false );
		return view;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {

		ExpandableListView listView = (ExpandableListView)view.findViewById( R.id.expandable_list_view );
		// describeServer reads m_scheme, so this relies on the arguments having been read in
		// onCreate.
		ExpandableListAdapter listAdapter = new ExpandableListAdapter( getActivity(), m_name, describeServer(), m_uploads, m_downloads );
		listView.setAdapter( listAdapter );

		// Auto expand all the groups!
		for( int i = 0; i < listAdapter.getGroupCount(); i++ ) {
			// The adapter has between two and four groups, and every one is expanded.
			listView.expandGroup( i );
		}

		// Hide the group indicator since all groups are expanded
		listView.setGroupIndicator( null );

		// The OK button is the only control; its click goes to onClick.
		Button okButton = (Button)view.findViewById( R.id.button_ok );
		okButton.setOnClickListener( this );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		try {
			m_listener = (SummarizeSyncListener)activity;
		}
		catch ( ClassCastException e ) {
			throw new ClassCastException( activity.toString() + " must implement SummarizeSyncListener" );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		m_listener = null;
	}

	/**
	 * For ftp the server details are returned as they are; the two Bluetooth schemes wrap them in
	 * a format string resource; any other scheme shows "Unknown".
	 */
	private String describeServer() {
		if( m_scheme.equalsIgnoreCase( "ftp" ) ) {
			// The server URI is shown as it is; a '%' in it is no format specifier.
			return m_serverDetails;
		}
		else if( m_scheme.equalsIgnoreCase( "bluetooth" ) ) {
			return String.format( (String) getText( R.string.summarize_sync_server_description_bluetooth ), m_serverDetails );
		}
		else if( m_scheme.equalsIgnoreCase( "bluetoothserver" ) ) {
			return String.format( (String) getText( R.string.summarize_sync_server_description_bluetooth_server ), m_serverDetails );
		}
		else {
			return "Unknown";
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick( View v ) {
		// The listener is null after onDetach, and then the click is ignored.
		if( m_listener != null ) {
			m_listener.onSyncConfirmed();
		}
	}

	/**
	 * Holds one file transfer, with from and to being the directories built by
	 * getUploadsAndDownloads.
	 */
	private static final class TransferInstruction implements Parcelable {
		private String m_filename;
		private String m_from;
		private String m_to;

		public TransferInstruction(String filename, String from, String to) {
			m_filename = filename;
			m_from = from;
			m_to = to;
		}

		public final String getFilename() {
			return m_filename;
		}

		public final String getFrom() {
			return m_from;
		}

		public final String getTo() {
			return m_to;
		}

		/** Parcel Methods **/

		protected TransferInstruction(Parcel in) {
			// Fields are read back in the same order writeToParcel writes them: filename, from,
			// to.
			m_filename = in.readString();
			m_from = in.readString();
			m_to = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel( Parcel dest, int flags ) {
			dest.writeString( m_filename );
			dest.writeString( m_from );
			dest.writeString( m_to );
		}

		/**
		 * The platform uses this to rebuild the list entries when the arguments bundle is read
		 * back.
		 */
		public static final Parcelable.Creator<TransferInstruction> CREATOR = new Parcelable.Creator<TransferInstruction>() {
			@Override
			public TransferInstruction createFromParcel( Parcel in ) {
				return new TransferInstruction( in );
			}

			@Override
			public TransferInstruction[] newArray( int size ) {
				return new TransferInstruction[ size ];
			}
		};
	}

	/**
	 * Builds the groups once in the constructor; group positions index both m_groupNames and
	 * m_groupChildren, which stay the same length.
	 */
	private static final class ExpandableListAdapter extends BaseExpandableListAdapter {
		private final List<String> m_groupNames = new ArrayList<String>();
		private final List<List<TransferInstruction>> m_groupChildren = new ArrayList<List<TransferInstruction>>();
		private final Context m_context;

		/**
		 * For example with three uploads and no downloads there are three groups: name, server and
		 * uploads, with the uploads group holding three children.
		 */
		public ExpandableListAdapter(Context context, String name, String server, List<TransferInstruction> uploads, List<TransferInstruction> downloads) {
			m_context = context;

			// Group 1 is the app name
			m_groupNames.add( String.format( context.getString( R.string.sync_name ), name ) );
			// The name and server groups are headers only; their empty child lists make
			// getChildrenCount return 0.
			m_groupChildren.add( new ArrayList<TransferInstruction>() );

			// Group 2 is the server host name
			m_groupNames.add( String.format( context.getString( R.string.sync_server ), server ) );
			m_groupChildren.add( new ArrayList<TransferInstruction>() );

			// Group 3 is uploads (if there are any)
			if( uploads != null && uploads.size() > 0 ) {
				m_groupNames.add( context.getString( R.string.sync_uploads ) );
				// The given list is used directly as the group's children.
				m_groupChildren.add( uploads );
			}

			// Group 4 is downloads (if there are any)
			if( downloads != null && downloads.size() > 0 ) {
				m_groupNames.add( context.getString( R.string.sync_downloads ) );
				m_groupChildren.add( downloads );
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			return m_groupChildren.get( groupPosition).get( childPosititon );
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain child positions, consistent with hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView( int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent ) {
			// A recycled row is reused as is, and a new row is inflated only when none is offered.
			if( convertView == null ) {
				LayoutInflater infalInflater = (LayoutInflater)m_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				convertView = infalInflater.inflate(R.layout.sync_summary_transfer_list_item, null);
			}

			// Every child row shows a TransferInstruction, because only the upload and download
			// groups have children.
			TransferInstruction instruction = (TransferInstruction) getChild( groupPosition, childPosition );
			TextView filenameTextView = (TextView) convertView.findViewById( R.id.text_view_filename );
			filenameTextView.setText( instruction.getFilename() );
			TextView fromTextView = (TextView) convertView.findViewById( R.id.text_view_from );
			fromTextView.setText( instruction.getFrom() );
			TextView toTextView = (TextView) convertView.findViewById( R.id.text_view_to );
			toTextView.setText( instruction.getTo() );

			return convertView;
		}

		@Override
		public int getChildrenCount( int groupPosition ) {
			return m_groupChildren.get( groupPosition ).size();
		}

		@Override
		public Object getGroup( int groupPosition ) {
			return m_groupNames.get( groupPosition );
		}

		@Override
		public int getGroupCount() {
			return m_groupNames.size();
		}

		@Override
		public long getGroupId( int groupPosition ) {
			return groupPosition;
		}

		@Override
		public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent ) {
			if( convertView == null ) { 
				LayoutInflater infalInflater = (LayoutInflater) m_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				convertView = infalInflater.inflate(R.layout.sync_summary_list_group, null);
			}
			// A recycled group row only has its label text replaced.
			TextView label = (TextView) convertView.findViewById( R.id.text_view_group_label );
			String headerTitle = (String) getGroup( groupPosition );
			label.setText( headerTitle );

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable( int groupPosition, int childPosition ) {
			// Rows only display information, so no child can be selected.
			return false;
		}
	}

}
