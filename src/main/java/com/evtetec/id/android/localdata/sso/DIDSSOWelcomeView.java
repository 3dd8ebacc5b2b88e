/*
 * Builds a two-line greeting from a profile and from localized messages, then shows it as a long
 * custom toast. The constructor computes both lines at once, so the text reflects the profile and
 * the localization state at construction time, not at display time. Each call to
 * showWelcomeMessage inflates a fresh layout and a new toast from those stored lines.
 */
package com.evtetec.id.android.localdata.sso;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evtetec.id.android.DIDProfile;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.R;
import com.evtetec.id.android.localization.DIDLocalizationManager;
import com.evtetec.id.android.processor.DIDInternalElement;

/**
 * Class that manages the view which displays the welcome
 * message with a users information when the user logs in
 * from an SSO event. It will display in a Toast a persons
 * first name and eMail address or username.
 */
@DIDInternalElement
class DIDSSOWelcomeView {

    private Context mContext;
    private String welcomeLine1;
    private String welcomeLine2;
    private DIDProfile profile;

    protected DIDSSOWelcomeView(Context mContext, DIDProfile profile) {
        this.mContext = mContext;
        this.profile = profile;
        createWelcomeMessage();
    }

    private void createWelcomeMessage() {
        welcomeLine1 = mContext.getResources().getString(R.string.did_sso_greeting);

        // With a first name, a localized SSO_WELCOME_FIRSTNAME template wins and has its "{{
        // firstName }}" placeholder replaced. Otherwise the name is appended to the greeting
        // resource: if that resource held "Hi, " and the name is "Ann", the line becomes "Hi,
        // Ann".
        if (profile.hasFirstName()) {
            if (DIDLocalizationManager.getInstance().hasMessageText("SSO_WELCOME_FIRSTNAME")) {
                welcomeLine1 = DIDLocalizationManager.getInstance().getMessage("SSO_WELCOME_FIRSTNAME").replace("{{ firstName }}", profile.getFirstName());
            } else {
                welcomeLine1 = welcomeLine1 + profile.getFirstName();
            }
        } else {
            // Without a first name, the default greeting resource is used unless a localized
            // SSO_WELCOME_FALLBACK message exists.
            welcomeLine1= mContext.getResources().getString(R.string.did_sso_greeting_default);
            if (DIDLocalizationManager.getInstance().hasMessageText("SSO_WELCOME_FALLBACK")) {
                welcomeLine1 = DIDLocalizationManager.getInstance().getMessage("SSO_WELCOME_FALLBACK");
            }
        }
        String emailOrUsername = "";
        // Adults and teens get their email and children their username. Any other age band, or a
        // missing value, leaves this empty, which suppresses the second line. getAgeBand must not
        // return null, since equalsIgnoreCase is called on its result.
        if ((profile.getAgeBand().equalsIgnoreCase("ADULT") || profile.getAgeBand().equalsIgnoreCase("TEEN")) && profile.hasEmail()) {
            emailOrUsername = profile.getEmail();
        } else if (profile.getAgeBand().equalsIgnoreCase("CHILD") && profile.hasUsername()) {
            emailOrUsername = profile.getUsername();
        }

        // welcomeLine2 stays null unless both the localized template exists and an email or
        // username was found.
        if(DIDLocalizationManager.getInstance().hasMessageText("SSO_EMAIL_OR_USERNAME") && !DIDUtils.isNullOrEmpty(emailOrUsername)) {
            welcomeLine2 = DIDLocalizationManager.getInstance().getMessage("SSO_EMAIL_OR_USERNAME");
            welcomeLine2 = welcomeLine2.replace("{{ emailOrUsername }}", emailOrUsername);
        }
    }

    protected void showWelcomeMessage() {
        Toast welcomeToast = createWelcomeView();
        welcomeToast.show();
    }

    private Toast createWelcomeView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The view is inflated with no parent, so only the toast holds it.
        View view = inflater.inflate(R.layout.did_sso_welcome_toast, null);
        TextView greetingsTextView = (TextView) view.findViewById(R.id.did_greeting_textView);
        TextView emailOrUsernameTextView = (TextView) view.findViewById(R.id.did_email_textView);

        greetingsTextView.setText(welcomeLine1);

        // When there is no second line the text view is removed from the layout rather than left
        // blank, so the toast shows only the greeting.
        if(!DIDUtils.isNullOrEmpty(welcomeLine2)) {
            emailOrUsernameTextView.setText(welcomeLine2);
            emailOrUsernameTextView.setVisibility(View.VISIBLE);
        } else {
            emailOrUsernameTextView.setVisibility(View.GONE);
        }

        Toast welcomeToast = new Toast(mContext);
        welcomeToast.setDuration(Toast.LENGTH_LONG);
        welcomeToast.setView(view);
        return welcomeToast;
    }
}
