/*
 * Holds one queued cloud action: a path fragment and the action to perform on it, kept by
 * ILPCloudService in its pending list and written to the pending-list file. The constructor turns
 * the fragment into a local path through the registry's cloud service and stores that file's size
 * at that moment.
 */
package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.book.co.ILPBookRegistry;

import java.io.File;

public class ILPPendingCloudItem
{
	/***************************************************************************
	 * 
	 * Enums
	 * 
	 **************************************************************************/	

	public enum PendingAction {
		CLOUD_ACTION_UNDEFINED,
		CLOUD_ACTION_DELETE,
		CLOUD_ACTION_DOWNLOAD,
		CLOUD_ACTION_UPLOAD,
	}
	
	/***************************************************************************
	 * 
	 * Instance Variables
	 * 
	 **************************************************************************/	

	private String pathFragment;
	private PendingAction action;
	private long fileSize;
	
	/***************************************************************************
	 * 
	 * Initializer
	 * 
	 **************************************************************************/	

	public ILPPendingCloudItem(String theFragment, PendingAction theAction)
	{
		pathFragment = theFragment;
		action = theAction;
		
        // Retrieve file size;
        String localPathToUpload = ILPBookRegistry.instance().getCloudService().expandLocalPathFromPathFragment(theFragment);        
        File localFile = new File(localPathToUpload);
        // File.length() returns 0 when the file does not exist, so an item for a missing local
        // file reports size 0. The value is not refreshed later.
        fileSize = localFile.length();
	}
	
	/***************************************************************************
	 * 
	 * Instance Methods
	 * 
	 **************************************************************************/	
	
	public String getPathFragment()
	{
		return pathFragment;
	}	

	public long getFileSize()
	{
		return fileSize;
	}

	public PendingAction getAction()
	{
		return action;
	}
	
	/**
	 * Returns the verb shown in ILPCloudService's log line when an item is appended to the pending
	 * list.
	 */
	public String getPendingActionName()
	{
		String result = "";
		
		switch (action) {
		case CLOUD_ACTION_DELETE:
			result = "Deleting";
			break;

		case CLOUD_ACTION_UNDEFINED:
			result = "Undefined";
			break;

		case CLOUD_ACTION_DOWNLOAD:
            result = "Downloading";
			break;

		case CLOUD_ACTION_UPLOAD:
            result = "Uploading";
            break;

		// All four current constants have their own case, so this branch is reached only for a
		// constant added later.
		default:
			result = "Unknown";
			break;
		}
		
		return result;
	}
	
}
