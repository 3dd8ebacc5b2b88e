/*
 * Keeps one process-wide DIDSessionConfigInstance and exposes its settings through static getters
 * and setters that each forward to it. loadConfig merges manifest meta-data into the shared
 * instance, but only into values still unset. Setters called before it therefore win over the
 * manifest, while setters called after it overwrite whatever it filled in. The two base-URL
 * getters rebuild their URL from the current values on every call.
 */
package com.evtetec.id.android;

import android.content.Context;

import com.evtetec.id.android.gintonic.annotation.DIDTrace;

public final class DIDSessionConfig {

	/**
	 * The no-argument constructor nulls the language, debug, status-bar, do-not-disturb and SSO
	 * fields, so that loadConfig sees them as unset and can fill them from meta-data.
	 */
	private static final DIDSessionConfigInstance SINGLETON_CONFIG_INSTANCE = new DIDSessionConfigInstance();
	private static final String TAG = DIDSessionConfig.class.getSimpleName();
	
	@DIDTrace
	public static void loadConfig(Context context) {
		SINGLETON_CONFIG_INSTANCE.mergeMetaData(context);
	}

	public static String getEnv() {
		return SINGLETON_CONFIG_INSTANCE.getEnv();
	}

	public static void setEnv(String env) {
		SINGLETON_CONFIG_INSTANCE.setEnv(env);
	}

	public static String getClientId() {
		return SINGLETON_CONFIG_INSTANCE.getClientId();
	}

	public static void setClientId(String clientId) {
		SINGLETON_CONFIG_INSTANCE.setClientId(clientId);
	}

	public static String getCssOverrideUrl() {
		return SINGLETON_CONFIG_INSTANCE.getCssOverrideUrl();
	}

	public static void setCssOverrideUrl(String cssOverrideUrl) {
		SINGLETON_CONFIG_INSTANCE.setCssOverrideUrl(cssOverrideUrl);
	}

	public static String getLanguagePreference() {
		return SINGLETON_CONFIG_INSTANCE.getLanguagePreference();
	}

	public static String getDefaultLanguagePreference() {
		// Returns the fixed fallback "en-US", not the current preference.
		return DIDSessionConfigInstance.DEFAULT_LANG_PREF;
	}

	public static void setLanguagePreference(String languagePreference) {
		SINGLETON_CONFIG_INSTANCE.setLanguagePreference(languagePreference);
	}

	public static String getCountryPreference() {
		return SINGLETON_CONFIG_INSTANCE.getCountryPreference();
	}

	public static void setCountryPreference(String countryPreference) {
		SINGLETON_CONFIG_INSTANCE.setCountryPreference(countryPreference);
	}

	/**
	 * Reports false while debug is unset; the instance also forces it off when the environment
	 * does not allow debug.
	 */
	public static Boolean getDebug() {
		return SINGLETON_CONFIG_INSTANCE.getDebug();
	}

	public static void setDebug(Boolean debug) {
		SINGLETON_CONFIG_INSTANCE.setDebug(debug);
	}
	
	public static Boolean isStatusBarHidden() {
		return SINGLETON_CONFIG_INSTANCE.isStatusBarHidden();
	}
	
	public static void setStatusBarHidden(Boolean statusBarHidden) {
		SINGLETON_CONFIG_INSTANCE.setStatusBarHidden(statusBarHidden);
	}
	
	public static Boolean getDoNotDisturb() {
		return SINGLETON_CONFIG_INSTANCE.getDoNotDisturb();
		
	}
	
	static void setDoNotDisturb(Boolean doNotDisturb) {
		SINGLETON_CONFIG_INSTANCE.setDoNotDisturb(doNotDisturb);
	}
	
	// The site is usable as long as no can-use-site request is pending.
	public static Boolean getCanUseSite() {
		return (SINGLETON_CONFIG_INSTANCE.getCanUseSiteRequest() == null);
	}
	
	/**
	 * While this holds a non-null request, getCanUseSite reports false.
	 */
	static void setCanUseSiteRequest(DIDRequest canUseSiteRequest) {
		SINGLETON_CONFIG_INSTANCE.setCanUseSiteRequest(canUseSiteRequest);
	}
	
	static DIDRequest getCanUseSiteRequest() {
		return SINGLETON_CONFIG_INSTANCE.getCanUseSiteRequest();
	}
	
	/**
	 * Needs env set beforehand, because unlike the URL getters this runs no config validation
	 * first.
	 */
	public static String getCoreServicesEnv() {
		return SINGLETON_CONFIG_INSTANCE.getCoreServicesEnv();
	}
	
	public static void setSSONamespace(String ssoNamespace) {
		SINGLETON_CONFIG_INSTANCE.setSSONamespace(ssoNamespace);
	}
	
	public static String getSSONamespace() {
		return SINGLETON_CONFIG_INSTANCE.getSSONamespace();
	}

	/**
	 * Throws DIDException if env or client id is null or empty at call time.
	 */
	@DIDTrace
	public static String getLBBaseUrl() {
		return SINGLETON_CONFIG_INSTANCE.getLightBoxBaseUrl();
	}

	/**
	 * Throws DIDException if env or client id is null or empty at call time.
	 */
	@DIDTrace
	public static String getGCBaseUrl() {
		return SINGLETON_CONFIG_INSTANCE.getGuestControllerBaseUrl();
	}
}
