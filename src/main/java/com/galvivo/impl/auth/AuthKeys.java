/*
 * Defines the string names under which authentication, session, install, device, permission and
 * agreement values are kept in the Property store; CheckPermission reads and writes
 * IS_CHECKED_PERMISSION and OS_PERMISSION_REQUESTED_WHILE_SETUP through Property.getValue and
 * setValue.
 */
package com.galvivo.impl.auth;

/**
 * The class has only public static final String constants and no instance members, so each value
 * is a compile-time constant that is inlined into the code that uses it.
 */
public class AuthKeys {
    // 에이전트 정보 키 상수
    public static final String GUEST_VID = "auth.guest_vid";
    /**
     * Each text must stay unique across the class, because two constants with the same text would
     * read and write the same Property entry.
     */
    public static final String GUEST_SESSION_KEY = "auth.guest_session_key";
    public static final String GUEST_VID_TYPE = "auth.guest_vid_type";
    public static final String ACCOUNT_VID = "auth.account_vid";
    public static final String ACCOUNT_SESSION_KEY = "auth.account_session_key";
    public static final String ACCOUNT_VID_TYPE = "auth.account_vid_type";
    public static final String DIDCHECK_DID = "auth.didcheck_did";

    // 세션 정보 키 상수
    public static final String SESSION_DATA = "auth.session_data";
    /**
     * Changing a string's text, rather than the constant's name, means values already written
     * under the old text are no longer found by getValue.
     */
    public static final String SESSION_LAST_SESSION = "auth.session_last_session";
    public static final String SESSION_LAST_SEND_TIME = "auth.session_last_send_time";
    public static final String SESSION_LAST_STOP_TIME = "auth.session_last_stop_time";
    public static final String SESSION_LIMIT_NUM = "auth.session_limit_num";
    public static final String SESSION_LIMIT_TIME = "auth.session_limit_time";

    // 설치 정보 키 상수
    public static final String DID = "auth.did";
    public static final String INSTALL_REFERRER = "auth.referrer";
    public static final String IS_SENT_REFERRER = "auth.is_sent_referrer";

    // 기기 정보 키 상수
    public static final String DIDCHECK_ZONE = "auth.didcheck_zone";
    public static final String DIDCHECK_LANGUAGE = "auth.didcheck_language";
    public static final String DIDCHECK_MAC = "auth.didcheck_mac";
    public static final String DIDCHECK_COUNTRY = "auth.didcheck_country";
    public static final String DIDCHECK_APP_VERSION = "auth.didcheck_app_version";
    public static final String DIDCHECK_DEVICE_MODEL = "auth.didcheck_device_model";
    public static final String DIDCHECK_MDN = "auth.didcheck_mdn";
    public static final String DIDCHECK_GAME_LANGUAGE = "auth.didcheck_game_language";
    public static final String DIDCHECK_ANDROID_ID = "auth.didcheck_android_id";
    public static final String DIDCHECK_ADVERTISING_ID = "auth.didcheck_advertising_id";
    public static final String DIDCHECK_DEVICE_ID = "auth.didcheck_device_id";
    public static final String DIDCHECK_OS_VERSION = "auth.didcheck_os_version";
    public static final String DIDCHECK_OS_API_LEVEL = "auth.didcheck_os_api_level";
    public static final String DIDCHECK_IS_ROOTING = "auth.didcheck_is_rooting";
    public static final String DIDCHECK_EMULATOR = "auth.didcheck_emulator";

    // 권한 상태 키 상수
    public static final String IS_CHECKED_PERMISSION = "auth.is_checked_permission";
    /**
     * This key uses a permission. prefix instead of auth., so it names an entry separate from
     * IS_CHECKED_PERMISSION. CheckPermission stores the string true here when
     * osPermissionRequestedWhileSetup is called.
     */
    public static final String OS_PERMISSION_REQUESTED_WHILE_SETUP = "permission.os_permission_requested_while_setup";

    // 약관 상태 키 상수
    public static final String AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_data";
    public static final String AGREEMENT_EX_STATE = "auth.agreement_ex_state";
    public static final String AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state";
    public static final String AGREEMENT_LOG_PROPERTY = "auth.agreement_log_property";
    /**
     * These two constants hold bare words rather than auth.-prefixed names, unlike the keys around
     * them.
     */
    public static final String AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed";
    public static final String AGREEMENT_PRIVACY_VALUE_AGREE = "agree";
    /**
     * These are named as values but still carry the auth. prefix, so their text alone does not
     * tell them apart from keys.
     */
    public static final String AGREEMENT_LOG_VALUE_COMPLETED = "auth.agreement_log_completed";
    public static final String AGREEMENT_LOG_VALUE_SENDING = "auth.agreement_log_sending";
    public static final String AGREEMENT_REVIEW_URL = "auth.agreement_review_url";
    public static final String AGREEMENT_SCHEME_DATA = "auth.agreement_data";
    public static final String AGREEMENT_VERSION = "auth.agreement_version";

    // 약관 국가 키 상수
    public static final String AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid";

    // 다운로드 상태 키 상수
    public static final String DOWNLOAD_CHECK_APP_VERSION = "auth.download_check_app_ver";

    public static final String AGREEMENT_LOCAL_VERSION = "auth.agreement_local_ver";
    public static final String AGREEMENT_LOCAL_FILE_NAME = "auth.agreement_local_file";

    public static final String AGREEMENT_AGREED_EVER = "auth.agreement_agreed_ever";

    // 인증 상태 키 상수
    public static final String IS_AUTHORIZED = "auth.isAuthorized";
}
