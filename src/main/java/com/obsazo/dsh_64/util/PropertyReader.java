/*
 * Reads a key/value properties file from the app's assets once, in the constructor, then answers
 * lookups from that in-memory copy. A failed open or parse is only logged, so the reader can still
 * be used but its lookups find nothing.
 */
package com.obsazo.dsh_64.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class PropertyReader {
	
	/***********************************************************************
	 ************************* GLOBAL VARIABLES ****************************
	 ***********************************************************************/	
	private Context context;
    private Properties properties;
    /** END OF GLOBAL VARIABLES **/
    
    /***********************************************************************
     ************************** PUBLIC METHODS *****************************
     ***********************************************************************/
    public PropertyReader(Context c, String filePath) {
    	this.context = c;
        this.properties = new Properties();
        // Any exception, such as a missing asset, leaves properties empty instead of reaching the
        // caller.
        try {
	        AssetManager assetManager = this.context.getAssets();
	        InputStream inputStream = assetManager.open(filePath);
	        this.properties.load(inputStream);
        } catch(Exception e) {
        	Log.e("Properties", "ERROR FILE COULD NOT BE LOADED: " + e.getMessage());
        }

    }
     
    public String getProperty(String p) {
        // Returns null for a key absent from the file, and for every key when loading failed.
        return properties.getProperty(p);
    }
    /** END OF PUBLIC METHODS **/
		
}
