package com.dalvetec.idfree;

import android.content.Context;

/**
 * Shared state of the HD painting export. Nothing starts it as a service: saveName is the file
 * name in "Paintings" that the "painting saved" dialog of ProjectManager offers to share, and
 * progressContext is the resumed screen (ProjectManager or Main), null otherwise.
 */
public class StitchingService {

	public static String saveName;
	public static Context progressContext;
}
