/*
 * Stores SSO properties as user data on an Android AccountManager account, making every
 * AccountManager call through the delegate. The account type is a static field shared by all
 * instances. The constructor checks permissions and, while the type is unset, reads it from the
 * authenticator XML that the manifest declares for DIDSSOAuthenticatorService. Accounts of that
 * type are matched to the configured SSO namespace by their stored namespace value, ignoring case.
 * retrieve, write, getAccount and purge each act on the first match. Five string keys hold the
 * swid, refresh token, namespace, expiry and app package name.
 */
package com.evtetec.id.android.localdata.sso;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;

import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Class to handle SSO storage of an SSOProperties.  SSOProperties model holder will contain all the properties need to persist to be stored.
 *
 * @see DIDSSOProperties
 */
@DIDInternalElement
public class DIDAccountManagerBasedSSOStorage implements DIDSSOStorage {

    private static final String TAG = DIDAccountManagerBasedSSOStorage.class.getSimpleName();
    /**
     * Sentinel value meaning the account type has not yet been read from XML.
     */
    private static final String SSO_NO_ACCOUNT_TYPE = "no_account_type";
    private Context context;
    private AccountManagerDelegate accountManagerDelegate;
    /**
     * Public and static, so the type resolved by the first instance is reused by later ones. It is
     * set to null when the XML read fails, which makes the next constructor try again.
     */
    public static String SSO_ACCOUNT_TYPE = SSO_NO_ACCOUNT_TYPE;

    @DIDInternalElement
    public DIDAccountManagerBasedSSOStorage(Context context) {
        this.context = context;
        accountManagerDelegate = new AccountManagerDelegate(context);
        // Runs before the XML lookup, so missing permissions fail construction first.
        checkPermissions();

        // Only the first instance that resolves a type parses the XML; later instances find the
        // type already set.
        if (SSO_ACCOUNT_TYPE == null || SSO_ACCOUNT_TYPE.equalsIgnoreCase(SSO_NO_ACCOUNT_TYPE)) {
            getAccountTypeFromXmlData();
        }
    }

    /**
     * Retrieve the SSOProperties for the current AccountManager Account.
     *
     * @return - A hydrated instance of a SSOProperties
     */
    @Override
    @DIDInternalElement
    public DIDSSOProperties retrieve() {
        // Returns null when the type is empty, when no account matches the namespace, or when
        // building the properties throws.
        DIDSSOProperties ssoProperties = null;

        if (!DIDUtils.isNullOrEmpty(SSO_ACCOUNT_TYPE)) {
            Account[] accounts = accountManagerDelegate.getAccountsByType(SSO_ACCOUNT_TYPE);

            if (accounts != null && accounts.length >= 1) {

                for (Account account : accounts) {
                    String localSSONamespace = accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_NAMESPACE");
                    // Accounts from other namespaces are skipped. The reset to null in the else
                    // branch only matters before a match, because a match leaves the loop.
                    if (localSSONamespace != null && localSSONamespace.equalsIgnoreCase(DIDSessionConfig.getSSONamespace())) {
                        try {
                            ssoProperties = new DIDSSOProperties.SSOPropertiesBuilder()
                                    .swid(accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SWID"))
                                    .refreshToken(accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.REFRESH_TOKEN"))
                                    .ssoNamespace(accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_NAMESPACE"))
                                    .refreshTokenExpires(accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.REFRESH_EXPIRES"))
                                    .ssoAppPackageName(accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_APP_PACKAGE_NAME"))
                                    .build();
                            break;
                        } catch (Exception e) {
                            DIDLogger.logException(TAG, e);
                            // On a builder failure the loop stops with null rather than trying
                            // later accounts.
                            break;
                        }

                    } else {
                        ssoProperties = null;
                    }
                }
            }
        }
        return ssoProperties;
    }

    /**
     * Write the SSOProperties contents to persistent storage.
     * In this implementation, Android's Account Manager.
     *
     * @param SSOProperties - The model holding the properties to be used in SSO functionality.
     */
    @Override
    @DIDInternalElement
    public void write(DIDSSOProperties SSOProperties) {

        if (!DIDUtils.isNullOrEmpty(SSO_ACCOUNT_TYPE) && SSOProperties != null) {
            Account account;
            boolean appName;
            boolean currRefToken;

            // The account name is the app label with whitespace removed; for example, "My App"
            // gives "MyApp".
            String accountName = getAppName();
            account = getAccount();

            // No account exists for this namespace yet, so one is created, but only when every
            // required field is present.
            if (account == null) {
                // For the same AccountType there could be different Account name.
                // The app name is used as Account name and the configured type as Account type
                Bundle userData = createUserData(SSOProperties);
                if (userData != null) {
                    // The password is null; the properties live only in the user-data bundle.
                    accountManagerDelegate.addAccountExplicitly(new Account(accountName, SSO_ACCOUNT_TYPE), null, createUserData(SSOProperties));
                }
            } else {
                String localAppName = accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_APP_PACKAGE_NAME");

                // Both comparisons ignore case, and a null stored value counts as a mismatch.
                if (localAppName != null && localAppName.equalsIgnoreCase(SSOProperties.getSSOAppPackageName())) {
                    appName = true;
                } else {
                    appName = false;
                }

                String currentToken = accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.REFRESH_TOKEN");

                if (currentToken != null && currentToken.equalsIgnoreCase(SSOProperties.getRefreshToken())) {
                    currRefToken = true;
                } else {
                    currRefToken = false;
                }

                // An existing account is rewritten only when it belongs to the same app package
                // and the refresh token has changed. For example, stored package com.a with token
                // T1 is updated by new properties com.a with T2. New properties with T1 again, or
                // with package com.b, leave it untouched.
                if (appName && !currRefToken) {
                    updateUserData(account, SSOProperties);
                }
            }
        }
    }

    /**
     * Retrieve the current bootstrapped instance of the AccountManger Account for the currently configured Account Type.
     *
     * @return The bootstrapped Account
     */
    @Override
    @DIDInternalElement
    public Account getAccount() {
        // Returns the first account of the configured type whose stored namespace matches the
        // config. It returns null when there are no accounts, when none matches, or when the
        // configured namespace is null.
        Account[] accounts = accountManagerDelegate.getAccountsByType(SSO_ACCOUNT_TYPE);

        if (accounts != null && accounts.length >= 1) {

            for (Account account : accounts) {

                String namespace = DIDSessionConfig.getSSONamespace();
                if (namespace != null && namespace.equalsIgnoreCase(accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_NAMESPACE"))) {

                    return account;

                }
            }

            return null;
        } else {
            return null;
        }
    }

    @DIDInternalElement
    @VisibleForTesting
    protected Bundle createUserData(DIDSSOProperties SSOProperties) {
        Bundle userData = null;

        // The swid, refresh token, package name and namespace must be non-empty; the expiry may be
        // empty and is stored as given. Otherwise the method returns null, which write treats as
        // "do not create".
        if (SSOProperties != null &&
                !DIDUtils.isNullOrEmpty(SSOProperties.getSwid()) &&
                !DIDUtils.isNullOrEmpty(SSOProperties.getRefreshToken()) &&
                !DIDUtils.isNullOrEmpty(SSOProperties.getSSOAppPackageName()) &&
                !DIDUtils.isNullOrEmpty(SSOProperties.getSSONamespace())) {

            userData = new Bundle();
            userData.putString("com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SWID", SSOProperties.getSwid());
            userData.putString("com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.REFRESH_TOKEN", SSOProperties.getRefreshToken());
            userData.putString("com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_NAMESPACE", SSOProperties.getSSONamespace());
            userData.putString("com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.REFRESH_EXPIRES", SSOProperties.getRefreshTokenExpires());
            userData.putString("com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_APP_PACKAGE_NAME", SSOProperties.getSSOAppPackageName());

        }

        return userData;
    }

    /**
     * Remove the Account Manager account of the current SSO namespace.
     */
    @Override
    @DIDInternalElement
    public void purge() {

        if (!DIDUtils.isNullOrEmpty(SSO_ACCOUNT_TYPE)) {
            Account[] accounts = accountManagerDelegate.getAccountsByType(SSO_ACCOUNT_TYPE);

            if (accounts != null && accounts.length >= 1) {

                for (Account account : accounts) {

                    String namespace = DIDSessionConfig.getSSONamespace();
                    if (namespace != null && namespace.equalsIgnoreCase(accountManagerDelegate.getUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_NAMESPACE"))) {
                        // Only the first account of the namespace is removed. The future is not
                        // waited on, so removal may finish after purge returns.
                        accountManagerDelegate.removeAccount(account);
                        break;
                    }

                }
            }
        }
    }

    @VisibleForTesting
    protected void updateUserData(Account account, DIDSSOProperties SSOProperties) {

        // Requires the same fields as createUserData; the five setUserData calls below are
        // separate writes.
        if (account != null &&
                SSOProperties != null &&
                !DIDUtils.isNullOrEmpty(SSOProperties.getSwid()) &&
                !DIDUtils.isNullOrEmpty(SSOProperties.getRefreshToken()) &&
                !DIDUtils.isNullOrEmpty(SSOProperties.getSSOAppPackageName()) &&
                !DIDUtils.isNullOrEmpty(SSOProperties.getSSONamespace())) {

            accountManagerDelegate.setUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SWID", SSOProperties.getSwid());
            accountManagerDelegate.setUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.REFRESH_TOKEN", SSOProperties.getRefreshToken());
            accountManagerDelegate.setUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_NAMESPACE", SSOProperties.getSSONamespace());
            accountManagerDelegate.setUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.REFRESH_EXPIRES", SSOProperties.getRefreshTokenExpires());
            accountManagerDelegate.setUserData(account, "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_APP_PACKAGE_NAME", SSOProperties.getSSOAppPackageName());
        }

    }

    private String getAppName() {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;
        // Fallback label used if the package lookup fails.
        String appName = "(unknown)";
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (final Exception e) {
            DIDLogger.logException(TAG, e);
        }

        // The regex removes every run of whitespace, including tabs and newlines.
        return appName.replaceAll("\\s+", "");    //  removing all kinds of spaces from the string
    }

    private void getAccountTypeFromXmlData() {
        ComponentName component = new ComponentName(context, DIDSSOAuthenticatorService.class);
        try {
            // Requires the authenticator service to be declared with meta-data
            // "android.accounts.AccountAuthenticator" that points to an XML resource.
            ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(component, PackageManager.GET_META_DATA);
            int resId = serviceInfo.metaData.getInt("android.accounts.AccountAuthenticator");
            XmlResourceParser xpp = context.getResources().getXml(resId);

            // Walks the parser events until the first account-authenticator start tag; if there is
            // none, the type keeps its earlier value.
            while (xpp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlResourceParser.START_TAG && xpp.getName().equals("account-authenticator")) {
                    Map<String, String> attrs = getAttributes(xpp);
                    // A missing accountType attribute yields null here.
                    SSO_ACCOUNT_TYPE = attrs.get("accountType");
                    break;
                }
                xpp.next();
            }
        } catch (Exception e) {
            // Any failure, such as a missing service, meta-data or resource, clears the type and
            // is rethrown as DIDException, which fails construction.
            SSO_ACCOUNT_TYPE = null;
            DIDLogger.logException(TAG, e);
            throw new DIDException("Required SSO Service declaration and its metadata in manifest is missing");
        }
    }

    private Map<String, String> getAttributes(XmlPullParser parser) throws Exception {
        int count = parser.getAttributeCount();
        // getAttributeCount returns -1 when the parser is not positioned on a start tag.
        if (count != -1) {
            Map<String, String> attrs = new HashMap<>(count);
            for (int x = 0; x < count; x++) {
                attrs.put(parser.getAttributeName(x), parser.getAttributeValue(x));
            }
            return attrs;

        } else {
            throw new DIDException("Required entity attributes is missing");
        }
    }

    private void checkPermissions() {
        // Checked only on API 22 and below, where these permissions are granted at install time.
        // Construction fails only if all three are denied.
        if (Build.VERSION.SDK_INT <= 22) {
            if (context.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED &&
                    context.checkCallingOrSelfPermission("android.permission.MANAGE_ACCOUNTS") != PackageManager.PERMISSION_GRANTED &&
                    context.checkCallingOrSelfPermission("android.permission.AUTHENTICATE_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
                throw new DIDException("Required permissions for SSO are missing");
            }
        }
    }

}
