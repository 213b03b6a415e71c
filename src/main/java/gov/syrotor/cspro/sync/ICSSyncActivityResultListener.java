/*
 * Callbacks reporting whether the sync authorization activity granted or denied access.
 */
package gov.syrotor.cspro.sync;

public interface ICSSyncActivityResultListener 
{
	public void onSyncActivityApplicationAuthorized();
	
	public void onSyncActivityApplicationUnAuthorized(int activityResultCode);
	
}
