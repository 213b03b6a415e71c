/*
 * Implements SyncClient on the Dropbox Core API, with the Android context required to be an
 * Activity. connect() looks for an OAuth2 token saved in the default shared preferences. If one
 * exists it installs it in the session; otherwise it starts the OAuth2 flow, which isConnected()
 * later completes. onSyncActivityApplicationAuthorized() then saves the token and notifies the
 * listener. File operations resolve names against the remote working directory m_cwd, which starts
 * at "/". Most of them silently do nothing while the session is not linked.
 */
package gov.syrotor.cspro.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DropboxFileInfo;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import gov.syrotor.cspro.csentry.CSEntry;
import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class DropboxSyncClient extends SyncClient 
{
	/**
	 * This is set true only by connect() when a token exists and a listener is registered, or by
	 * isConnected() after finishing authentication. It is reset at the start of connect().
	 */
	private boolean m_connected = false;
	private DropboxAPI<AndroidAuthSession> m_dropbox = null;
	/**
	 * Base directory for every remote path built here. Only doChangeRemoteDirectory changes it,
	 * and only when the target exists.
	 */
	private String m_cwd = "/";
	
	public DropboxSyncClient(Context cxt)
	{
		super(cxt);
		// The context is cast to Activity, so a plain Context makes construction fail with
		// ClassCastException.
		init((Activity)cxt);
	}
	
	public DropboxSyncClient(Context cxt, SyncFile file)
	{
		super(cxt,file);
		init((Activity)cxt);
	}
	
	public DropboxSyncClient(Context cxt, String syncFile) throws SyncException
	{
		super(cxt,syncFile);
		init((Activity)cxt);
	}

	/**
	 * The session starts without a token, so every remote operation is skipped until connect()
	 * sets a token or the OAuth flow completes.
	 */
	private void init(Activity cxt)
	{
		AppKeyPair pair = new AppKeyPair(cxt.getString(R.string.dropbox_api_key), cxt.getString(R.string.dropbox_api_secret));
	    AndroidAuthSession session = new AndroidAuthSession(pair);
	    m_dropbox = new DropboxAPI<AndroidAuthSession>(session);
	}
	
	@Override
	protected void doChangeRemoteDirectory(String path) throws SyncException
	{
		if ( m_dropbox != null && m_dropbox.getSession().isLinked() )
		{
			try
			{
				// A relative path is joined onto m_cwd. An empty path makes charAt throw, and the
				// catch below turns that into a SyncException.
				if ( path.charAt(0) != '/' && !Util.stringIsNullOrEmptyTrim( m_cwd ) )
				{
					path = Util.combinePath(m_cwd, path);
				}
				
				// This adds the leading slash when m_cwd was blank and the relative path was used
				// alone.
				if ( path.charAt(0) != '/' )
				{
					path = '/' + path;
				}
				
				// A file limit of 0 only checks that the path exists. When no live entry comes
				// back, m_cwd keeps its old value and no error is raised.
				Entry entry = m_dropbox.metadata( path, 0, null, false, null );
				
				if ( entry != null && entry.rev != null && !entry.isDeleted )
				{
					m_cwd = path;
				}
			}
			catch(Exception ex )
			{
				throw new SyncException("An error occurred while changing to path: " + path,ex);
			}
		}
	}
	
	/**
	 * Connecting is done by the public connect() overrides, so the template hooks are empty.
	 */
	@Override
	protected void doConnect() throws SyncException
	{

	}

	@Override
	protected void doConnect(String host, int port, String username, String password) throws SyncException 
	{

	}

	@Override
	public void connect()
	{
		m_connected = false;
		
		Activity activity = ((Activity)getContext());
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CSEntry.getContext());
		String dbTokenProperty = activity.getString(R.string.dropbox_oauth_token_pref);
		String dbToken = sharedPref.getString(dbTokenProperty, null);
		
		// With no stored token, the OAuth2 flow starts and m_connected stays false. The outcome
		// arrives later through isConnected() and the activity-result callbacks.
		if ( Util.stringIsNullOrEmpty(dbToken))
		{
			m_dropbox.getSession().startOAuth2Authentication( getContext() );
		}
		else
		{
			// The stored token is installed without being checked against the server; isLinked is
			// only logged.
			m_dropbox.getSession().setOAuth2AccessToken(dbToken);
			Log.d("DropboxSyncClient","OAuth2 Token Found Setting.");
			
			if ( m_dropbox.getSession().isLinked())
			{
				Log.d("DropboxSyncClient","Account is linked.");
			}
			
			// Without a listener, the client does not count as connected even though the token is
			// set.
			if (getSyncListener() != null)
			{
				this.getSyncListener().onConnectionSucceeded();
				m_connected = true;
			}
		}
	}
	
	@Override
	public void connect(String host, int port, String username, String password)
	{
		// Host, port and credentials are ignored because Dropbox uses the stored OAuth token.
		this.connect();
	}

	@Override
	public String currentRemoteDirectory() throws SyncException
	{
		return m_cwd;
	}

	@Override
	protected void doDisconnect() throws SyncException
	{
		
	}

	@Override
	protected void doGet(String destPath, String source) throws SyncException
	{
		if ( m_dropbox != null && m_dropbox.getSession().isLinked() )
		{
			// The local target is source under destPath, and the remote file is source under
			// m_cwd.
			String localFilePath = Util.combinePath(destPath, source);
			String remoteFilePath = Util.combinePath(m_cwd, source); 
			FileOutputStream fos = null;
			// The download goes to a temporary file, so a failed one leaves the local copy as it was.
			File tempFile = new File(localFilePath + ".part");
			
			try
			{
				fos = new FileOutputStream(tempFile);
				DropboxFileInfo inf = m_dropbox.getFile(remoteFilePath, null, fos, null);
				// The stream is closed before the rename so the temporary file is complete. A
				// failed rename is raised as an IOException and wrapped.
				fos.close();
				if ( !tempFile.renameTo(new File(localFilePath)) )
					throw new IOException("Could not replace " + localFilePath);
			
				Log.d("DropboxSyncClient","Downloaded File Revision: " + inf.getMetadata().rev);
			}
			catch(Exception e)
			{
				throw new SyncException("An error occurred while downloading file to " + localFilePath, e );
			}
			finally
			{
				if ( fos != null )
				{
					try { fos.close(); } catch(IOException ignored) { }
				}
				// After a successful rename the .part file no longer exists, so this only removes
				// a partial download.
				tempFile.delete();
			}
		}
	}

	@Override
	protected void doMkdir(String dir) throws SyncException
	{
		if ( m_dropbox != null && m_dropbox.getSession().isLinked() )
		{
			boolean exists = false;
			String pwd = this.currentRemoteDirectory();
			String path;
			
			// An absolute dir is used as given, and a relative one is placed under the current
			// remote directory.
			if ( dir.charAt(0) == '/')
			{
				path = dir;
			}
			else
			{
				path = Util.combinePath(pwd, dir );
			}
        	
        	try
        	{
        		// Any lookup failure, such as a missing path, is only logged and treated as "does
        		// not exist". A file at that path also leads to a createFolder attempt.
        		Entry entry = m_dropbox.metadata(path, 100, null, true, null );
    		
        		if ( entry.isDir && !entry.isDeleted )
        		{
        			exists = true;
        		}
        	}
        	catch(Exception ex1)
        	{
        		Log.d("DropboxSyncClient", "An Error Occurred While Trying to List Directory, Probably Doesn't Exist.", ex1);
        	}
    		
        	if ( exists )
        	{
        		return;
        	}
        	
        	try
        	{
        		Log.d("DropboxSyncClient", "Will Be Creating New Directory: " + path);
        		m_dropbox.createFolder(path);
        	}
        	catch(Exception e)
        	{
        		throw new SyncException("An error occurred while creating directory " + path, e);
        	}
		}
	}

	@Override
	protected long doRemoteFileDateTime(String dir, String filename) throws SyncException
	{
		// The name is resolved against m_cwd.
		String remoteFilePath = Util.combinePath(m_cwd, filename);
		
		try
		{
			if ( m_dropbox != null && m_dropbox.getSession().isLinked() )
			{
				Entry entry = m_dropbox.metadata(remoteFilePath, 1, null, false, null );
				
				if ( entry != null && !entry.isDeleted )
				{
					String modifiedDate = entry.modified;
					// Dropbox reports the modified time as text; it is parsed and returned as
					// epoch milliseconds.
					Date date = RESTUtility.parseDate(modifiedDate);
					
					return date.getTime();
					
				}
				
				throw new SyncException("Could not interrogate file metadata at path: " + remoteFilePath);
			}
			else
			{
				throw new SyncException("Must authorize CSEntry with DropBox before beginning.");
			}
		}
		catch(SyncException se)
		{
			// Rethrown as is so that the catch below does not wrap it a second time.
			throw se;
		}
		catch(Exception ex)
		{
			throw new SyncException("An error occurred while attempting to interrogate time for file: " + remoteFilePath,ex);
		}
	}

	@Override
	protected SyncFileListCollection doRemoteFileListing() throws SyncException
	{
		SyncFileListCollection fileList = new SyncFileListCollection();
		
		try
		{
			if ( m_dropbox != null && m_dropbox.getSession().isLinked() )
			{
				// At most 100 entries are requested. Only the base names of live files are added,
				// with folders skipped. An unlinked session returns an empty list.
				Entry entry = m_dropbox.metadata(m_cwd, 100, null, true, null );
				
				if ( entry.isDir && !entry.isDeleted )
				{
					for (Entry dirEntry : entry.contents )
					{
						if ( !dirEntry.isDeleted && !dirEntry.isDir )
						{
							File file = new File(dirEntry.path);
							fileList.add(file.getName());
						}
					}
				}
			}
			
			return fileList;
		}
		catch(Exception ex)
		{
			throw new SyncException("An error occurred while listing contents of: " + m_cwd,ex);
		}
	}

	@Override
	public boolean isConnected()
	{
		// When an OAuth flow has succeeded, this call finishes it and marks the client connected.
		// A failure is only logged and the previous state is returned.
		if ( m_dropbox != null && m_dropbox.getSession().authenticationSuccessful() ) 
		{
            try 
            {
                m_dropbox.getSession().finishAuthentication();
                
                Log.d("DropboxSyncClient","OAuth Token obtained.");
                m_connected = true;
                
            } 
            catch (Exception ex) 
            {
            	Log.d("DropboxSyncClient", "An Error Occurred While Finishing Authentication: " + ex );
            }
        }
		
		return m_connected; 
	}

	@Override
	protected void doPut(String source) throws SyncException
	{
		if ( m_dropbox != null && m_dropbox.getSession().isLinked() )
		{
			File f = new File(source);

			if ( f.exists() ) 
			{
				String remotePath = null;
				FileInputStream fis = null;
				
				try
				{
					fis = new FileInputStream(f);
					// The file is uploaded into the current remote directory under its local base
					// name.
					remotePath = Util.combinePath(this.currentRemoteDirectory(), f.getName());
					
					Entry response =  m_dropbox.putFile(remotePath, fis, f.length(), null, null );
					Log.d("DropboxSyncClient","Uploaded File Revision: " + response.rev);
					
				}
				catch(Exception e)
				{
					throw new SyncException("An error occurred while trying to write contents from file: " + source + " to " + remotePath,e);
				}
				finally
				{
					if ( fis != null )
					{
						try { fis.close(); } catch(IOException ignored) { }
					}
				}
			}
			else
			{
				// A missing local file raises an error only when the session is linked; otherwise
				// the method does nothing.
				throw new SyncException("A local file doesn't exist at path: " + source );
			}
		}
	}

	@Override
	public String respondsToScheme()
	{
		// The scheme name this client answers to.
		return "dropbox";
	}

	@Override
	public void onSyncActivityApplicationAuthorized()
	{
		String oauthToken = m_dropbox.getSession().getOAuth2AccessToken();
		
		// The token is saved under the preference key that connect() reads, so a later connect()
		// skips OAuth. A blank token is not saved, but the listener is still notified.
		if ( !Util.stringIsNullOrEmptyTrim(oauthToken))
		{
			Activity activity = ((Activity)getContext());
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CSEntry.getContext());
			SharedPreferences.Editor editor = sharedPref.edit();
			String dbTokenProperty = activity.getString(R.string.dropbox_oauth_token_pref);
			
			editor.putString(dbTokenProperty, oauthToken);
			editor.commit();
		}
		
		if ( getSyncListener() != null ) 
		{
			getSyncListener().onConnectionSucceeded();
		}
	}
	
	@Override
	public void onSyncActivityApplicationUnAuthorized(int activityResultCode)
	{
		if ( this.getSyncListener() != null )
		{
			// The result code is not passed on; the listener gets a fixed message.
			this.getSyncListener().onConnectionFailed("Authorization denied for CSEntry");
		}
	}
	
}
