/*
 * Reports server status, version info and geolocation results to ContentManager. Status and
 * geolocation always dispatch, and the error, which may be null, sits in the payload. Version info
 * branches: on success it sends the info as 916. On error, handleError logs it and sends it as
 * notification 810, the same ID the user-controller listener uses for its errors.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.evtetec.ServerStatusControllerListener;
import com.evtetec.VersionInfo;

import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class ServerStatusControllerListenerImpl extends ServerStatusControllerListener
{
    private final String TAG = "ServerStatusController";

    public ServerStatusControllerListenerImpl()
    {
        super();
    }

    @Override
    public void OnGetServerStatus(@CheckForNull com.evtetec.Error error)
    {
        HashMap<String, Object> _actionParam = new HashMap<>();
        // The error is stored even when it is null, so a null value under "error" means the status
        // call succeeded.
        _actionParam.put("error", error);
        ContentManager.dispatchNotification(917, _actionParam);
    }

    @Override
    public void OnGetVersionInfo(@CheckForNull VersionInfo versionInfo, @CheckForNull com.evtetec.Error error)
    {
        if (error != null)
        {
            handleError("OnGetVersionInfo", error);
        }
        else
        {
            HashMap<String, Object> _actionParam = new HashMap<>();
            // versionInfo is annotated as possibly null and is passed on without a check.
            _actionParam.put("version_info", versionInfo);
            Log.v(TAG, "Notification sent : NOTIFICATION_SERVER_VERSION_INFO_COMPLETE");
            ContentManager.dispatchNotification(916, _actionParam);
        }
    }


    @Override
    public void OnGetGeolocate(@Nonnull String geolocate, @CheckForNull com.evtetec.Error error)
    {
        HashMap<String, Object> _actionParam = new HashMap<>();
        _actionParam.put("error", error);
        _actionParam.put("geolocate", geolocate);
        Log.v(TAG, "Notification sent : NOTIFICATION_GET_GEOLOCATE_COMPLETED");
        // The ID comes from a named constant on ContentManager rather than a literal, and the
        // payload carries both the error and the geolocate string.
        ContentManager.dispatchNotification(ContentManager.NOTIFICATION_GET_GEOLOCATE_COMPLETED, _actionParam);
    }

    private void handleError(String i_CallbackName, com.evtetec.Error i_Error)
    {
        // Every caller passes a non-null error, and this line reads its code and type directly.
        Log.w(TAG, "[" + i_CallbackName + "] Error :: code: " + i_Error.getErrorCode() + " (type: " + i_Error.getErrorType() + ")" );
        HashMap<String, Object> _actionParam = new HashMap<>();
        _actionParam.put("error", i_Error);
        // ID 810 is also sent by UserControllerListenerImpl.handleError, so one listener receives
        // errors from both controllers and can only tell them apart by inspecting the error.
        ContentManager.dispatchNotification(810, _actionParam);
    }
}
