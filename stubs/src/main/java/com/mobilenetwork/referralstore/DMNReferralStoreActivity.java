/*
 * Stand-in for the referral store SDK's "more apps" screen
 * (com.mobilenetwork.referralstore.DMNReferralStoreActivity): a plain screen with its title;
 * back closes it. Declared in the manifest.
 */
package com.mobilenetwork.referralstore;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class DMNReferralStoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView _title = new TextView(this);
        _title.setText("More apps");
        _title.setTextSize(24);
        _title.setGravity(Gravity.CENTER);
        setContentView(_title);
    }
}
