package com.evtetec.id.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * Starts one of the SDK's activities for a request, which travels as the Parcelable extra
 * "com.evtetec.id.android.REQUEST". The lightbox is single-top, so a request for an open lightbox
 * reaches its onNewIntent.
 */
public class DIDActivityLauncher {

    /**
     * Must be an Activity for attemptLaunchAndSaveCurrentActivity, which casts it.
     */
    private final Context context;
    private final Class<? extends FragmentActivity> activityClass;

    public DIDActivityLauncher(Context context, Class<? extends FragmentActivity> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    /**
     * Announces the launch first (see DIDActivityLaunchBroadcast), then starts the activity; from a
     * context that is not an Activity it starts in a new task.
     */
    public void attemptLaunch(DIDRequest request) {
        // Announced before the start, so a lightbox that the new activity replaces is told first.
        DIDActivityLaunchBroadcast.sendActivityLaunched(context);
        Intent intent = createIntent(request);
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws
        // on Android; an Activity context keeps the launch in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the activity for a result from the current activity (the context), with the request
     * code as the result's request code, so the caller's onActivityResult can tell it apart. No
     * launch is announced: the caller stays and waits for the result.
     */
    public void attemptLaunchAndSaveCurrentActivity(DIDRequest request) {
        ((Activity) context).startActivityForResult(createIntent(request), request.getRequestCode());
    }

    private Intent createIntent(DIDRequest request) {
        Intent intent = new Intent(context, activityClass);
        // The receiving activity reads the request back under this same key.
        intent.putExtra(DIDSessionBase.REQUEST_EXTRA, request);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
