/*
 * Holds the session settings (environment, client id, language, CSS override, country, flags, SSO
 * namespace) and builds the guest-controller and lightbox base URLs from them together with
 * per-environment data loaded once into ENVIRONMENT_CONFIGURATIONS. Values come from setters, from
 * a constructor that reads every manifest meta-data key, or from mergeMetaData, which fills only
 * fields still unset. Setters normalize as they store: env is lowercased and validated, client id
 * is uppercased, and language must match xx-XX and reloads localization. Env must be set before
 * debug, because setDebug consults the environment entry.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evtetec.id.android.gintonic.annotation.DIDTrace;
import com.evtetec.id.android.localization.DIDLocalizationManager;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DIDInternalElement
public class DIDSessionConfigInstance {

	/**
	 * The only accepted environments; setEnv compares the lowercased input against these.
	 */
	public static final String ENV_PROD = "prod";
	public static final String ENV_PROD_DARK = "dark";
	public static final String ENV_STG = "stg";
	public static final String ENV_STG_DARK = "stg.dark";
	public static final String ENV_QA = "qa";
	public static final String ENV_DEV = "dev";

	private static final String META_DATA_MISSING_MESSAGE = "No meta-data was found in the AndroidManifest.xml file.";

	private static final String TAG = DIDSessionConfigInstance.class.getSimpleName();

	/**
	 * Manifest meta-data keys; the two URL builders also use ENV_KEY and CLIENT_ID_KEY in their
	 * error messages.
	 */
	static final String ENV_KEY = "did_env";
	static final String CLIENT_ID_KEY = "did_client_id";
	static final String LANGUAGE_PREFERENCE_KEY = "did_lang_pref";
	static final String CSS_OVERRIDE_URL_KEY = "did_css_override_url";
	static final String COUNTRY_PREFERENCE_KEY = "did_country_pref";
	static final String SSO_NAMESPACE_KEY = "did_sso_namespace";

	static final String DEBUG_KEY = "did_debug";
	static final String HIDE_STATUS_BAR_KEY = "did_hide_status_bar";
	static final String DO_NOT_DISTURB_KEY = "did_do_not_disturb";

	static final String DEFAULT_LANG_PREF = "en-US";

	/**
	 * Path segment shared by both base URLs.
	 */
	private static final String LANDING_VERSION = "v2";

	/**
	 * Keyed by the lowercased env string; every lookup below uses this.env as the key.
	 */
	private static final Map<String, DIDEnvironmentInformation> ENVIRONMENT_CONFIGURATIONS = DIDSessionConfigUtils.loadEnvironments();

	private String env;
	private String clientId;
	/**
	 * Constructors other than the no-argument one keep this "en-US" default unless a setter
	 * replaces it.
	 */
	private String languagePreference = DEFAULT_LANG_PREF;
	private String cssOverrideUrl;
	private String countryPreference;
	private Boolean debug = false;
	private Boolean statusBarHidden = false;
	private Boolean doNotDisturb = false;
	private String ssoNamespace;
	private DIDRequest canUseSiteRequest;

	@DIDTrace
	protected String getGuestControllerBaseUrl() {
		validateConfigs();

		// Safe to dereference only for env values that loadEnvironments has an entry for.
		final DIDEnvironmentInformation env = ENVIRONMENT_CONFIGURATIONS.get(this.env);

		// For client id ABC and core-services environment E, this appends jgc/v2/client/ABC-E to
		// the environment's guest-controller base URL.
		Uri.Builder builder = Uri.parse(env.getGuestControllerBaseURL())
				.buildUpon()
				.appendPath("jgc")
				.appendPath(LANDING_VERSION)
				.appendPath("client")
				.appendPath(this.clientId + "-" + env.getCoreServicesEnvironment());

		return builder.toString();
	}

	@DIDTrace
	protected String getLightBoxBaseUrl() {
		validateConfigs();

		final DIDEnvironmentInformation env = ENVIRONMENT_CONFIGURATIONS.get(this.env);
		// The path is v2/<clientId>-<coreEnv>/<language>, with an empty language falling back to
		// en-US; three query values come from the environment entry and the rest are fixed.
		Uri.Builder lbBuilder = Uri.parse(env.getLightBoxBaseURL())
				.buildUpon()
				.appendPath(LANDING_VERSION)
				.appendPath(this.clientId + "-" + env.getCoreServicesEnvironment())
				.appendPath(DIDUtils.isNullOrEmpty(this.languagePreference) ? DEFAULT_LANG_PREF : this.languagePreference)
				.appendQueryParameter("client", "android")
				.appendQueryParameter("include", "l10n,config,html,js")
				.appendQueryParameter("config", env.getLightBoxConfigEnvironment())
				.appendQueryParameter("content", env.getLightBoxContentEnvironment())
				.appendQueryParameter("l10n", env.getLightBoxLocalizationEnvironment())
				.appendQueryParameter("ui", "mobile")
				.appendQueryParameter("version", "3.1.8");

		// cssOverride is added only when it is non-empty, so an empty string is treated as no
		// override.
		if (!DIDUtils.isNullOrEmpty(this.cssOverrideUrl)) {
			lbBuilder.appendQueryParameter("cssOverride", this.cssOverrideUrl);
		}

		// ageBand and countryCode depend on the guest profile at call time, so two calls can
		// return different URLs.
		DIDGuest guest = DIDGuest.getInstance();
		if (guest.hasGuest() && guest.hasProfile()) {
			DIDProfile profile = guest.getProfile();
			if (profile.hasAgeBand()) {
				lbBuilder.appendQueryParameter("ageBand", profile.getAgeBand());
			}
			if (profile.hasCountryCodeDetected()) {
				lbBuilder.appendQueryParameter("countryCode", profile.getCountryCodeDetected());
			}
		}

		return lbBuilder.toString();
	}

	/**
	 * Null marks these fields as unset for mergeMetaData; env, clientId, cssOverrideUrl and
	 * countryPreference are already null by default.
	 */
	protected DIDSessionConfigInstance() {
		this.languagePreference = null;
		this.debug = null;
		this.statusBarHidden = null;
		this.doNotDisturb = null;
		this.ssoNamespace = null;
	}

	protected DIDSessionConfigInstance(Context context) {
		// Every key is applied even when absent: getString then yields null, which setEnv ignores
		// and setLanguagePreference turns into en-US, and getBoolean yields false.
		Bundle metaData = DIDSessionConfigUtils.getApplicationMetaData(context.getApplicationContext());
		if (metaData == null) {
			Log.d(DIDLogger.tag(TAG), META_DATA_MISSING_MESSAGE);
		} else {
			this.setEnv(metaData.getString(ENV_KEY));
			this.setClientId(metaData.getString(CLIENT_ID_KEY));
			this.setLanguagePreference(metaData.getString(LANGUAGE_PREFERENCE_KEY));
			this.setCssOverrideUrl(metaData.getString(CSS_OVERRIDE_URL_KEY));
			this.setCountryPreference(metaData.getString(COUNTRY_PREFERENCE_KEY));
			// setDebug looks up the env set above, so env must be set first; a missing did_env
			// forces debug off.
			this.setDebug(metaData.getBoolean(DEBUG_KEY));
			this.setStatusBarHidden(metaData.getBoolean(HIDE_STATUS_BAR_KEY));
			this.setDoNotDisturb(metaData.getBoolean(DO_NOT_DISTURB_KEY));
			this.setSSONamespace(metaData.getString(SSO_NAMESPACE_KEY));
		}
	}

	protected DIDSessionConfigInstance(String env, String clientId, String languagePreference) {
		this.setEnv(env);
		this.setClientId(clientId);
		this.setLanguagePreference(languagePreference);
	}

	protected DIDSessionConfigInstance(String env, String clientId, String languagePreference, String cssOverrideUrl) {
		this(env, clientId, languagePreference);
		this.setCssOverrideUrl(cssOverrideUrl);
	}

	/**
	 * A null env is ignored and the previous value is kept; "PROD" is stored as "prod", while
	 * "live" throws DIDException listing the accepted values.
	 */
	protected DIDSessionConfigInstance setEnv(String env) {
		if (env != null) {
			env = env.toLowerCase(Locale.US);
			if (this.validateEnv(env)) {
				this.env = env;
			} else {
				throw new DIDException(ENV_KEY + " was improperly configured: found '" + env + "', expected one of: " +
						ENV_PROD + ", " + ENV_PROD_DARK + ", " + ENV_STG + ", " + ENV_STG_DARK + ", " +
						ENV_QA + ", " + ENV_DEV);
			}
		}
		return this;
	}

	private boolean validateEnv(String env) {
		return (env.equals(ENV_PROD) ||
				env.equals(ENV_PROD_DARK) ||
				env.equals(ENV_STG) ||
				env.equals(ENV_STG_DARK) ||
				env.equals(ENV_QA) ||
				env.equals(ENV_DEV));
	}

	protected String getEnv() {
		return this.env;
	}

	protected DIDSessionConfigInstance setClientId(String clientId) {
		// For example, "abc123" is stored as "ABC123"; null stays null.
		this.clientId = clientId != null ? clientId.toUpperCase(Locale.US) : clientId;
		return this;
	}

	protected String getClientId() {
		return this.clientId;
	}

	/**
	 * Null or empty resets to en-US and reloads localization; a malformed value only logs a
	 * warning and keeps the previous preference without reloading.
	 */
	protected DIDSessionConfigInstance setLanguagePreference(String languagePreference) {
		if (!DIDUtils.isNullOrEmpty(languagePreference)) {
			if (validateLanguagePreference(languagePreference)) {
				this.languagePreference = languagePreference;
				DIDLocalizationManager.getInstance().load();
			} else {
				Log.w(DIDLogger.tag(TAG), "Language preference invalid format");
			}
		} else {
			this.languagePreference = DEFAULT_LANG_PREF;
			DIDLocalizationManager.getInstance().load();
		}
		return this;
	}

	private boolean validateLanguagePreference(String languagePreference) {
		boolean isValid = false;

		// "en-US" matches, while "EN-US", "en_US" and "en-us" do not.
		Pattern pattern = Pattern.compile("^[a-z]{2}-[A-Z]{2}$");
		Matcher matcher = pattern.matcher(languagePreference);
		if (matcher.matches()) {
			isValid = true;
		}

		return isValid;
	}

	protected String getLanguagePreference() {
		return this.languagePreference;
	}

	protected DIDSessionConfigInstance setCssOverrideUrl(String cssOverrideUrl) {
		this.cssOverrideUrl = cssOverrideUrl;
		return this;
	}

	protected String getCssOverrideUrl() {
		return this.cssOverrideUrl;
	}

	protected DIDSessionConfigInstance setCountryPreference(String countryPreference) {
		this.countryPreference = countryPreference;
		return this;
	}

	protected String getCountryPreference() {
		return this.countryPreference;
	}

	protected DIDSessionConfigInstance setDebug(Boolean debug) {
		// Forces debug off when no environment is set or it disallows debug, ignoring the requested value.
		final DIDEnvironmentInformation envInfo = ENVIRONMENT_CONFIGURATIONS.get(this.env);
		if (envInfo == null || !envInfo.isDebugAllowedInEnvironment()) {
			this.debug = false;
		} else {
			this.debug = debug;
		}
		return this;
	}

	public Boolean getDebug() {
		// Unset reads as false.
		return (this.debug == null ? false : this.debug);
	}

	protected DIDSessionConfigInstance setStatusBarHidden(Boolean statusBarHidden) {
		this.statusBarHidden = statusBarHidden;
		return this;
	}

	public Boolean isStatusBarHidden() {
		return (this.statusBarHidden == null ? false : this.statusBarHidden);
	}

	DIDSessionConfigInstance setDoNotDisturb(Boolean doNotDisturb) {
		this.doNotDisturb = doNotDisturb;
		return this;
	}

	protected Boolean getDoNotDisturb() {
		// Replacing null with false here marks the field as set, so a later mergeMetaData will not
		// take the manifest value for it.
		if (this.doNotDisturb == null) {
			this.doNotDisturb = false;
		}
		return this.doNotDisturb;
	}

	protected DIDSessionConfigInstance setCanUseSiteRequest(DIDRequest canUseSiteRequest) {
		this.canUseSiteRequest = canUseSiteRequest;
		return this;
	}

	protected DIDRequest getCanUseSiteRequest() {
		return this.canUseSiteRequest;
	}

	// Fills in only the values that have not been set yet from the manifest meta-data.
	protected DIDSessionConfigInstance mergeMetaData(Context context) {
		Bundle metaData = DIDSessionConfigUtils.getApplicationMetaData(context.getApplicationContext());
		if (metaData == null) {
			Log.d(DIDLogger.tag(TAG), META_DATA_MISSING_MESSAGE);
		} else {
			// Env is merged before debug so that setDebug gates against the merged environment.
			if (DIDUtils.isNullOrEmpty(this.env)) {
				this.setEnv(metaData.getString(ENV_KEY));
			}
			if (DIDUtils.isNullOrEmpty(this.clientId)) {
				this.setClientId(metaData.getString(CLIENT_ID_KEY));
			}
			if (DIDUtils.isNullOrEmpty(this.languagePreference)) {
				this.setLanguagePreference(metaData.getString(LANGUAGE_PREFERENCE_KEY));
			}
			if (DIDUtils.isNullOrEmpty(this.cssOverrideUrl)) {
				this.setCssOverrideUrl(metaData.getString(CSS_OVERRIDE_URL_KEY));
			}
			if (DIDUtils.isNullOrEmpty(this.countryPreference)) {
				this.setCountryPreference(metaData.getString(COUNTRY_PREFERENCE_KEY));
			}
			// An absent did_debug key reads as false here, which still marks debug as set.
			if (this.debug == null) {
				this.setDebug(metaData.getBoolean(DEBUG_KEY));
			}
			if (this.statusBarHidden == null) {
				this.setStatusBarHidden(metaData.getBoolean(HIDE_STATUS_BAR_KEY));
			}
			if (this.doNotDisturb == null) {
				this.setDoNotDisturb(metaData.getBoolean(DO_NOT_DISTURB_KEY));
			}
			if (this.ssoNamespace == null) {
				this.setSSONamespace(metaData.getString(SSO_NAMESPACE_KEY));
			}
		}
		return this;
	}

	/**
	 * Only env and client id are required to build the URLs; the other settings have fallbacks or
	 * are optional.
	 */
	private void validateConfigs() {
		validateConfig(ENV_KEY, env);
		validateConfig(CLIENT_ID_KEY, clientId);
	}

	private static void validateConfig(String fieldKey, String fieldValue) {
		if (DIDUtils.isNullOrEmpty(fieldValue)) {
			// The message tells null apart from an empty string, for example "did_env was
			// improperly configured: found null".
			throw new DIDException(fieldKey + " was improperly configured: " + (fieldValue == null ? "found null" : "found zero-length"));
		}
	}

	protected String getCoreServicesEnv() {
		// No validation runs here, so env must already hold a value that has an environment entry.
		return ENVIRONMENT_CONFIGURATIONS.get(this.env).getCoreServicesEnvironment();
	}

	protected DIDSessionConfigInstance setSSONamespace(String ssoNamespace) {
		this.ssoNamespace = ssoNamespace;
		return this;
	}

	protected String getSSONamespace() {
		return this.ssoNamespace;
	}

}
