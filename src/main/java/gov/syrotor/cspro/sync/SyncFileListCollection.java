/*
 * A list of file-name strings. The array-based addAll appends each element in order, keeping
 * duplicates and nulls.
 */
package gov.syrotor.cspro.sync;

import java.util.ArrayList;

public class SyncFileListCollection extends ArrayList<String> 
{
	private static final long	serialVersionUID = 3748725590417478095L;
	
	public SyncFileListCollection()
	{
		super();
	}
	
	public SyncFileListCollection(String[] files)
	{
		this.addAll(files);
	}
	
	/**
	 * A null array throws NullPointerException in the loop.
	 */
	public void addAll(String[] files)
	{
		for(String file : files)
		{
			this.add(file);
		}
	}
}
