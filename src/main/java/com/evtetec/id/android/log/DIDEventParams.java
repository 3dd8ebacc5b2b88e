/*
 * Defines the event names and parameter keys used when logging: callback, launch and service
 * request or response event values, parameter keys, and two fixed values. Each constant is a
 * compile-time String, so its value is inlined into callers. Changing a value changes what is
 * logged and needs callers recompiled, while renaming a constant only affects source.
 */
package com.evtetec.id.android.log;

/**
 * Constants that represent parameters and values for events logged to the log collector.
 */
public interface DIDEventParams {
    // Callback and login event constants
	String EVENT_VALUE_SUCCEED_CALLBACK_ONLOGIN = "event.succeed.callback.onLogin";
    /**
     * Most event values are dot-separated, in the form event, outcome, kind, name; a few further
     * down use colons instead.
     */
    String EVENT_VALUE_SUCCEED_CALLBACK_ONOPTIN = "event.succeed.callback.onOptIn";
    String EVENT_VALUE_LAUNCH_SOCIAL_REGISTRATION = "event.launch.social.registration";
    String EVENT_VALUE_COMPLETED_LAUNCH_SOCIAL_REGISTRATION = "event.completed.launch.social.registration";
	String EVENT_VALUE_SUCCEED_CALLBACK_ONREAUTH = "event.succeed.callback.onReauth";
	String EVENT_VALUE_SUCCEED_CALLBACK_ONLOGOUT = "event.succeed.callback.onLogout";
	String EVENT_VALUE_EXEC_LOGOUT = "event.exec.logout";
	String EVENT_VALUE_COMPLETED_EXEC_LOGOUT = "event.completed.exec.logout";
	String EVENT_VALUE_SUCCEED_CALLBACK_ONUPDATE = "event.succeed.callback.onUpdate";
	String EVENT_VALUE_SUCCEED_CALLBACK_ONCREATE = "event.succeed.callback.onCreate";
    String EVENT_VALUE_COMPLETED_LAUNCH_CREATE_PROFILE = "event.completed.launch.profile.create";
	String EVENT_VALUE_SUCCEED_CALLBACK_ONREFRESH = "event.succeed.callback.onRefresh";
	/**
	 * The guest data and forced token refresh callbacks each have separate success and failure
	 * values, all under the succeed.callback prefix, so only the suffix tells the outcome.
	 */
	String EVENT_VALUE_SUCCEED_CALLBACK_ONREFRESH_GUEST_DATA_SUCCESS = "event.succeed.callback.onRefreshGuestDataSuccess";
	String EVENT_VALUE_SUCCEED_CALLBACK_ONREFRESH_GUEST_DATA_FAILURE = "event.succeed.callback.onRefreshGuestDataFailure";
	String EVENT_VALUE_SUCCEED_CALLBACK_ONFORCE_TOKEN_REFRESH_SUCCESS = "event.succeed.callback.onForceTokenRefreshSuccess";
	String EVENT_VALUE_SUCCEED_CALLBACK_ONFORCE_TOKEN_REFRESH_FAILURE = "event.succeed.callback.onForceTokenRefreshFailure";
	String EVENT_VALUE_SUCCEED_CALLBACK_ONLOWTRUST = "event.succeed.callback.onLowTrust";

	String EVENT_VALUE_LAUNCH_FACEBOOK_LOGIN = "event.launch.facebook.login";
	String EVENT_VALUE_COMPLETED_LAUNCH_FACEBOOK_LOGIN = "event.completed.launch.facebook.login";
	String EVENT_VALUE_LAUNCH_GOOGLE_LOGIN = "event.launch.google.login";
	String EVENT_VALUE_COMPLETED_LAUNCH_GOOGLE_LOGIN = "event.completed.launch.google.login";
	/**
	 * This value uses colons, event:launch:login, while its completed counterpart uses dots, so a
	 * filter on these strings has to match both forms.
	 */
	String EVENT_VALUE_LAUNCH_LOGIN = "event:launch:login";
	String EVENT_VALUE_COMPLETED_LAUNCH_LOGIN = "event.completed.launch.login";
	/**
	 * The SSO values share the colon style but differ in case: event:SSO:login versus
	 * event:gc:sso-login.
	 */
	String EVENT_VALUE_GC_SSO_LOGIN = "event:gc:sso-login";
	String EVENT_VALUE_SSO_LOGIN = "event:SSO:login";
	String EVENT_VALUE_SSO_LOGOUT = "event:SSO:logout";
    
    // Launch event constants
	String EVENT_VALUE_LAUNCH_CREATE_PROFILE = "event.launch.profile.create";
	String EVENT_VALUE_LAUNCH_RESETPASSWORD = "event.launch.resetPassword";
	String EVENT_VALUE_COMPLETED_LAUNCH_RESETPASSWORD = "event.completed.launch.resetPassword";
	String EVENT_VALUE_LAUNCH_PROFILE = "event.launch.profile";
	String EVENT_VALUE_COMPLETED_LAUNCH_PROFILE = "event.completed.launch.profile";
	String EVENT_VALUE_LAUNCH_RECOVERUSERNAME = "event.launch.recoverUsername";
	String EVENT_VALUE_COMPLETED_LAUNCH_RECOVERUSERNAME = "event.completed.launch.recoverUsername";
	String EVENT_VALUE_LAUNCH_DISPLAYNAME = "event.launch.displayName";
	String EVENT_VALUE_COMPLETED_LAUNCH_DISPLAYNAME = "event.completed.launch.displayName";
	String EVENT_VALUE_LAUNCH_REAUTH = "event.launch.reauth";
	String EVENT_VALUE_COMPLETED_LAUNCH_REAUTH = "event.completed.launch.reauth";
    
    // Event Params
	String EVENT_PARAM_SDK_INSTALL_UUID = "mobile_install_id";
	String EVENT_PARAM_MOBILE_LAUNCH_ID = "mobile_launch_id";
	String EVENT_PARAM_MOBILE_VIEW_ID = "mobile_view_id";
	String EVENT_PARAM_CONVERSATION_ID = "conversation_id";
	/**
	 * Parameter keys mix naming styles: mostly snake_case, but this one is camelCase and appid has
	 * no separator, so each must be copied exactly.
	 */
	String EVENT_PARAM_CONVERSATION_ID_TIMESTAMP = "conversationIdTimeStamp";
	String EVENT_PARAM_DIRECT_FLOW_VERSION = "direct_flow_version";
	/**
	 * The error info key is the bare word info.
	 */
	String EVENT_PARAM_ERROR_INFO = "info";
	String EVENT_PARAM_ERROR_CATEGORY = "error_category";
	String EVENT_PARAM_ERROR_CODES = "error_codes";
	String EVENT_PARAM_ACTION_NAME = "action_name";
	String EVENT_PARAM_PROCESS_TIME = "process_time";
    String EVENT_PARAM_APP_ID = "appid";
    String EVENT_PARAM_CLIENT_ID = "client_id";
    String EVENT_PARAM_ANON = "anon";
    String EVENT_PARAM_CORRELATION_ID="correlation_id";
    String EVENT_PARAM_SWID="swid";
    String EVENT_PARAM_SUCCESS="success";
    String EVENT_PARAM_MAKE_MODEL="make_model";
    String EVENT_PARAM_OS="os";
    String EVENT_PARAM_SDK_VERSION="sdk_version";
    String EVENT_PARAM_USER_AGENT="user_agent";
    String EVENT_PARAM_CONNECTION_TYPE="connection_type";

    /**
     * These two are fixed values rather than parameter keys.
     */
    String EVENT_VALUE_EVENT_TYPE = "DisneyIDUI";
    String EVENT_VALUE_PLATFORM_VENDOR = "Android";

    // Service Dialogue Request
    String EVENT_VALUE_SERVICE_REQUEST_LOGIN_SOCIAL = "event.request.service.social.login";
    /**
     * Each service request value has a matching event.succeed.response.service value below, with
     * the same trailing name.
     */
    String EVENT_VALUE_SERVICE_REQUEST_LOGIN_BLUECOOKIE = "event.request.service.login.bluecookie";
    String EVENT_VALUE_SERVICE_REQUEST_UPDATE_GUEST_MARKETING = "event.request.service.guest.update.marketing";
    String EVENT_VALUE_SERVICE_REQUEST_GUEST_REFRESH = "event.request.service.guest.refresh";
    String EVENT_VALUE_SERVICE_REQUEST_TOKEN_FORCE_REFRESH = "event.request.service.token.force.refresh";
    // Service Dialogue Response
    String EVENT_VALUE_SERVICE_RESPONSE_LOGIN_SOCIAL = "event.succeed.response.service.social.login";
    String EVENT_VALUE_SERVICE_RESPONSE_LOGIN_BLUECOOKIE = "event.succeed.response.service.login.bluecookie";
    String EVENT_VALUE_SERVICE_RESPONSE_UPDATE_GUEST_MARKETING = "event.succeed.response.service.guest.update.marketing";
    String EVENT_VALUE_SERVICE_RESPONSE_GUEST_REFRESH = "event.succeed.response.service.guest.refresh";
    String EVENT_VALUE_SERVICE_RESPONSE_TOKEN_FORCE_REFRESH = "event.succeed.response.service.token.force.refresh";
    // Service Dialogue Response Failure
    String EVENT_VALUE_SERVICE_FAILURE_RESPONSE_LOGIN_BLUECOOKIE = "event.failure.response.service.login.bluecookie";
    /**
     * Failure responses exist only for bluecookie login and guest refresh.
     */
    String EVENT_VALUE_SERVICE_FAILURE_RESPONSE_GUEST_REFRESH = "event.failure.response.service.guest.refresh";

}
