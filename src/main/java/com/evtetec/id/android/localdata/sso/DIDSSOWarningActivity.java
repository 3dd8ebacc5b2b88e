package com.evtetec.id.android.localdata.sso;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.widget.Toast;

import com.evtetec.id.android.R;

/**
 * Activity for the account type used by this component. It only presents a warning toast and then finishes.
 */
public class DIDSSOWarningActivity extends AccountAuthenticatorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.did_sso_warning_layout);
        //Show a warning that someone tried to add the DisneyID account directly instead of through our login flow.
        Toast.makeText(this, getResources().getString(R.string.did_sso_add_account_warning), Toast.LENGTH_LONG).show();
        // Finishes right after showing the toast, so this activity never adds an account; the
        // toast outlives the activity.
        finish();
    }
}
