/*
 * Reads back stored logging requests from a ring of numbered private files, using oldest and
 * current file pointers kept in shared preferences. getAllStoredRequests walks file numbers from
 * the oldest pointer up to, but not including, the current one, wrapping at 256. It parses each
 * file's text from getRawJSON as JSON. Missing, unreadable or invalid files are skipped rather
 * than failing the whole read, and neither the pointers nor the files are changed.
 */
package com.evtetec.id.android.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is designed to loop over the stored logging requests and read them back.
 */
@DIDInternalElement
class DIDStoredLoggingRequestBulkReader {
    private String loggingFilePrefix;
    private static final String TAG = DIDStoredLoggingRequestBulkReader.class.getSimpleName();

    private SharedPreferences filePointerStorage; //Pointers to the oldest and current stored request files.

    private Context context;

    protected DIDStoredLoggingRequestBulkReader(Context context, String loggingFilePrefix) {
        this.loggingFilePrefix = loggingFilePrefix;
        this.context = context;
        filePointerStorage = context.getSharedPreferences("filePointerStorage", 0);
    }

    protected List<JSONObject> getAllStoredRequests() {
        // When neither pointer has been stored, both default to 0, the loop body never runs, and
        // an empty list is returned.
        int oldestFilePointer = filePointerStorage.getInt("oldestFile", 0); //Remember, default in integer SharedPreferences is 0.
        int currentFilePointer = filePointerStorage.getInt("currentFile", 0);

        JSONObject request;
        // The capacity is only a size hint. After a wrap-around, with oldest 250 and current 3,
        // the difference 247 overstates the 9 files actually read.
        List<JSONObject> requests = new ArrayList<>(Math.abs(currentFilePointer - oldestFilePointer));

        // File numbers wrap around after 256
        for (int i = oldestFilePointer; i != currentFilePointer; i = (i + 1) % 256) {
            request = null;
            try {
                // A failed read returns an empty string, which makes the JSONObject constructor
                // throw, so that file is skipped.
                request = new JSONObject(getRawJSON(i));
            } catch (JSONException e) {
                Log.d(TAG, "We should have never stored a null request.");
            }
            if (request != null) {
                requests.add(request);
            }
        }
        return requests;
    }

    //Read the file from local storage. We only read the String data.
    private String getRawJSON(int fileMarker) {
        BufferedReader bufferedInput;
        StringBuilder buffer = new StringBuilder();
        try {
            // File names are the prefix followed by the decimal file number.
            bufferedInput = new BufferedReader(new InputStreamReader(context.openFileInput(loggingFilePrefix + fileMarker)));
            try {
                String currentLine;

                // Lines are joined without their line breaks; JSON does not need them, since its
                // strings cannot hold raw newlines.
                while ((currentLine = bufferedInput.readLine()) != null) {
                    buffer.append(currentLine);
                }
            } catch (Exception e) {
                DIDLogger.logException(TAG, e);
            } finally {
                // Closing in finally releases the file even when reading a line throws.
                bufferedInput.close();
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, loggingFilePrefix + fileMarker + " was not found. This shouldn't happen!");
        } catch (IOException e) {
            Log.d(TAG, "Error reading " + loggingFilePrefix + fileMarker + ". This shouldn't happen!");
        }
        return buffer.toString();
    }
}
