/*
 * Holds the SDK's runtime settings in one shared instance. Each field starts at a default, is
 * filled from the raw XML resource hive_config once a context exists, and can be overridden
 * through setters. Every setter marks its key in mapChangedByAPI, and the parse skips any marked
 * key, so a value set through the API survives a later parse whatever the call order. The zone is
 * mirrored into a zone.prop property file, while country, time zone and language live in the
 * shared Property store and are cached in fields. The parsed properties also feed a per-provider
 * settings object that is built once and then cached.
 */
package com.galvivo.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.PermissionView;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.core.HiveContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration implementation
 *
 */
public class ConfigurationImpl {

	/**
	 * Holds the "properties" object from the last successful parse. It starts empty, so
	 * getProvidersFromHiveConfig can run before any parse; it then builds its result only from the
	 * individual fields and finds no trackers.
	 */
	private JSONObject hiveConfigProperties = new JSONObject(); // HIVE CONFIG

	/**
	 * HIVE property keys
	 */
	private enum ConfigKeys {
		// General Settings
		APP_ID("appId"), // Hive App ID
		SERVER_ID("serverId"), // user game server id
		ZONE("zone"), //개발/상용 구분
		USE_LOG("useLog"), // 로그 파일 생성
		AGE_GATE_U13("ageGateU13"), // 나이 체크
		USE_PUSH("usePush"), // 푸쉬메시지 백그라운드로딩
		COMPANY("company"), // 회사명
		CHANNEL("channel"), // 채널
		MARKET("market"), // 마켓
		
		GAME_LANGUAGE("gameLanguage"), // 게임 언어
		PERMISSIONS("permissions"), // 권한

		HTTP_CONNECT_TIMEOUT("httpConnectTimeout"), // 네트워크 connect 타임아웃
		HTTP_READ_TIMEOUT("httpReadTimeout"), // 네트워크 read 타임아웃
		MAX_GAMELOG_SIZE("maxGameLogSize"), // 게임 로그 최대 사이즈 설정

		/**
		 * TRACKER names the child element inside the trackers element rather than a top-level
		 * property, so it is not seeded in mapChangedByAPI.
		 */
		TRACKERS("trackers"), // 트래커 리스트
		TRACKER("tracker"), // 트래커

		QQAPP_ID("qqAppId"),
		VKAPP_ID("vkAppId"),
		WECHATAPP_ID("wechatAppId"),
		WECHATAPP_SECRET("wechatAppSecret"),
		WECHATPAYMENT_KEY("wechatPaymentKey"),
		GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),

		// Not Changing by API
		USE_CUSTOM_UI("useCustomUI"), // 커스톰 UI 사용
		EXIT_EVENT_ENABLED("exitEventEnabled"), // exit app event

		/**
		 * SIGN_IN, CONNECT, ACHIEVEMENT and SYNC_ACCOUNT name the boolean children of the
		 * useCustomUI element. They are read only inside that element and are never keys of
		 * mapChangedByAPI.
		 */
		SIGN_IN("signin"),
		CONNECT("connect"),
		ACHIEVEMENT("achievement"),
		SYNC_ACCOUNT("syncAccount"),
		SYSTEM_UI("systemUI"),
		FACEBOOK_PERMISSIONS("facebookPermissions"),
		COMPANY_INDEX("companyIndex"),
		HIVE_PERMISSION_VIEW_ON("hivePermissionViewOn");


		/**
		 * Every lookup in this class goes through this string, both in the parsed JSON and in
		 * mapChangedByAPI; the enum constant names themselves are never used as keys.
		 */
		private String value;

		private ConfigKeys(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * getHiveCountry returns this when the store holds no country, and caches it. Later calls then
	 * return it without reading the store again until setHiveCountry replaces it.
	 */
	public static final String HIVE_COUNTRY_DEFAULT = "UNKNOWN";

	/**
	 * Keys in the shared Property store. The time zone is kept there as the JSON text produced by
	 * HiveTimeZone.toString.
	 */
	private static final String KEY_HIVE_COUNTRY = "config.hiveCountry";
	private static final String KEY_HIVE_TIMEZONE = "config.hiveTimezone";

	/**
	 * Both statics are read and written only under the class lock in getInstance.
	 * configurationXmlParsed turns true just before the parse runs, so the automatic parse happens
	 * at most once per process.
	 */
	private static ConfigurationImpl configurationImpl = null;
	private static boolean configurationXmlParsed = false;

	/**
	 * A call made before Configuration has a context returns an instance that holds only field
	 * defaults and has no zone file. The first call after a context is set runs initialize and
	 * then the parse. The initialize after the lock only checks a flag once the process check has
	 * run.
	 */
	public static ConfigurationImpl getInstance() {
		// The singleton is stored before its XML is parsed, so a log line or setting read during
		// the parse reaches this instance instead of a half-built one.
		synchronized (ConfigurationImpl.class) {
			if (configurationImpl == null) {
				configurationImpl = new ConfigurationImpl(false);
			}
			// The flag is set even if the parse then returns false, for example when the resource
			// is missing. Later calls do not retry, so a retry needs a direct call to
			// parseXmlConfigurationFile.
			if (!configurationXmlParsed && Configuration.getContext() != null) {
				configurationXmlParsed = true;
				// initialize must run before the parse. On the main process the parse's zone
				// branch calls propertyZone.isLoaded, and without initialize propertyZone would
				// still be null; the resulting NullPointerException would end the parse with
				// false.
				configurationImpl.initialize();
				configurationImpl.parseXmlConfigurationFile();
			}
		}
		configurationImpl.initialize();
		return configurationImpl;
	}

	/**
	 * Null means not resolved yet. The first getAppId with a context fills it with the package
	 * name, and the parse uses that value as its fallback when the XML has no appId.
	 */
	private String appId = null;
	/**
	 * This is the starting value before any parse. When the XML has no zone key, the parse falls
	 * back to SANDBOX instead.
	 */
	private Configuration.ZoneType zone = Configuration.ZoneType.REAL; //기본이 상용 상태
	private String serverId = "";
	private String qqAppId = "";
	private String vkAppId = "";
	private String wechatAppId = "";
	private String wechatAppSecret = "";
	private String wechatPaymentKey = "";
	private String googleServerClientId = "";

	/**
	 * useLog and usePush are boxed, so a null given to their setters is kept and shows up as
	 * "null" in toMap. useAgeGateU13 is unboxed by getAgeGateU13 and is only set from primitives.
	 */
	private Boolean useLog = false;
	private Boolean useAgeGateU13 = false;
	private Boolean usePush = true;
	private boolean exitEventEnabled = false;
	/**
	 * Holds the raw value. getSystemUI reports negatives as 0, while toMap reports the raw number.
	 */
	private int systemUI = 0;

	/**
	 * The parse replaces this map with a fresh one holding an SDWRITE entry. setPermissions stores
	 * the caller's map reference itself, whereas setUseCustomUI copies its argument.
	 */
	private Map<Configuration.HIVEPermissionType, Object> hivePermissions = new HashMap<>();
	private Map<Configuration.HIVECustomUIType, Object> useCustomUI = new HashMap<>();
	/**
	 * These starting values ("C2S", 1, "HIVE", "GO") match the fallbacks the parse applies when
	 * the XML lacks the key.
	 */
	private String company = "C2S"; // default company name
	private int company_index = 1;
	private String channel = "HIVE"; // default channel name (HIVE)
	private String market = "GO"; // default market
	private int httpConnectTimeout = 10;
	private int httpReadTimeout = 15;
	private int maxGameLogSize = 50;
	/**
	 * Set by the parse or by setTrackers. getProvidersFromHiveConfig does not read this field; it
	 * takes trackers straight from hiveConfigProperties.
	 */
	private JSONArray trackersJsonArray = null;
    /**
     * Null means the XML had no facebookPermissions key. An empty list means the key was present
     * but no values were read from it.
     */
    private List<String> facebookPermissions = null;

	/**
	 * Both caches are null until first read or set. After that the getters never consult the
	 * Property store again.
	 */
	private String mHiveCountry = null;  // @see setHiveCountry and getHiveCountry
	private HiveTimeZone mHiveTimeZone = null; // @see setHiveTimeZone and getHiveTimeZone

	/**
	 * Plain in-memory values. They are not read from the XML, not recorded in mapChangedByAPI and
	 * not included in toMap.
	 */
	private int analyticsSendLimit = 5;
	private int analyticsQueueLimit = 50;
	private float analyticsSendCycleSeconds = 1;

	/**
	 * Cache for getProvidersFromHiveConfig. Once non-null it is never rebuilt, so later parses and
	 * setter calls do not change what callers get.
	 */
	private JSONObject hiveConfigProviders = null;

	// Preference, Configuration Zone Type
	private Property propertyZone = null;
	/**
	 * Maps a config key to true once its setter has run. Every key the parse tests must be seeded
	 * by resetTableForChangedValueByAPI, because unboxing a missing entry throws a
	 * NullPointerException that the parse's catch turns into false.
	 */
	private Map<String, Boolean> mapChangedByAPI;

	/**
	 * bOnMainProcess is assigned only from isRunningOnMainProcess. bOnMainProcessChecked makes
	 * initialize do its work once per instance, after a context exists.
	 */
	private Boolean bOnMainProcess = true;
	private Boolean bOnMainProcessChecked = false;

	/**
	 * Constructor
	 * <p/>
	 * 초기화 순서중요
	 */
	public ConfigurationImpl() {
		// Parses at once. Without a context the parse logs an error and returns false. Because
		// this instance is not the singleton, its parse never writes the zone file.
		this(true);
	}

	/**
	 * The order matters: the change map must exist before the parse reads it, and initialize must
	 * create propertyZone before the parse's zone branch uses it.
	 */
	private ConfigurationImpl(boolean parse) {
		resetTableForChangedValueByAPI();

		// 메모리 사용을 줄이기 위해서, main process 에서만 체크
		initialize();

		if (parse) {
			parseXmlConfigurationFile();
		}
	}

	/**
	 * Initialize
	 */
	private void initialize() {
		// Without a context this does nothing and leaves the flag false, so a later call can still
		// complete it. With a context it runs once and creates the zone.prop store that getZone,
		// setZone and the parse use.
		if (!bOnMainProcessChecked && Configuration.getContext() != null) {
			// main process 인지 여부 설정
			bOnMainProcess = isRunningOnMainProcess(); //for multiprocess mode
			bOnMainProcessChecked = true;

			// Preference 로드
			propertyZone = new Property("zone.prop");
			// zone 설정시 ignore 해야 한다.
			propertyZone.setIgnoreZone(true);
		}
	}

	public String getReferenceSDKVersion() {
		// Builds newline-separated "name=version" lines. For example, with no Facebook class and
		// no Play services meta-data the result is "Singular SDK=9.2.5\nAdjust SDK=4.18.1".
		StringBuffer sb = new StringBuffer();
		// A null result from the reflective call leaves the Facebook line out, and that in turn
		// decides whether the Play services line needs a leading newline.
		String facebookSDKVersion = (String) Android.invokeStaticMethod("com.facebook.FacebookSdk", "getSdkVersion", null);
		if(facebookSDKVersion != null) {
			sb.append("Facebook SDK=");
			sb.append(facebookSDKVersion);
		}

        try {
            Context context = Configuration.getContext();
            // Bundle.getInt returns 0 when the key is absent, giving "Google Play Service SDK=0".
            // A null metaData or a failed lookup throws instead, is caught, and leaves the line
            // out.
            int google_play_service = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("com.google.android.gms.version");
			String google_play_service_version = String.valueOf(google_play_service);
            // String.valueOf of an int is never null or empty, so this check passes whenever the
            // lookup above succeeded.
            if(google_play_service_version != null && google_play_service_version.length() > 0) {
				if (facebookSDKVersion != null) {
					sb.append("\n");
				}
				sb.append("Google Play Service SDK=");
				sb.append(google_play_service_version);
			}
        } catch (Exception e) {
        }

        try {
			String singularVersion = "9.2.5";
			// The Singular and Adjust lines are always appended with fixed version strings, each
			// preceded by a newline only when the buffer already holds text.
			if(sb.length() > 0) {
				sb.append("\n");
			}
			sb.append("Singular SDK=");
			sb.append(singularVersion);
		} catch (Exception e) {
		}

		try {
			String adjustVersion = "4.18.1";
			if(sb.length() > 0) {
				sb.append("\n");
			}
			sb.append("Adjust SDK=");
			sb.append(adjustVersion);
		} catch (Exception e) {
		}

		return sb.toString();
	}

//  -------------------------------------------------------------------------------------------//
    protected void resetTableForChangedValueByAPI() {
        // Builds a new map rather than clearing the old one, marking every tracked key as not set
        // by the API. A parse run after a reset therefore overwrites all of those fields again.
        // GAME_LANGUAGE is seeded here although the parse never tests it.
        mapChangedByAPI = new HashMap<String, Boolean>();
        mapChangedByAPI.put(ConfigKeys.APP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.SERVER_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.ZONE.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.USE_LOG.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.AGE_GATE_U13.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.USE_PUSH.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.GAME_LANGUAGE.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.PERMISSIONS.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.COMPANY.getValue(), false);
		mapChangedByAPI.put(ConfigKeys.COMPANY_INDEX.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.CHANNEL.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.MARKET.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.TRACKERS.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.QQAPP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.VKAPP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.WECHATAPP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.WECHATAPP_SECRET.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.WECHATPAYMENT_KEY.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.USE_CUSTOM_UI.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.EXIT_EVENT_ENABLED.getValue(), false);

		mapChangedByAPI.put(ConfigKeys.SYSTEM_UI.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.FACEBOOK_PERMISSIONS.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.HIVE_PERMISSION_VIEW_ON.getValue(), false);
    }

//  -------------------------------------------------------------------------------------------//

	//  -------------------------------------------------------------------------------------------//
	// App Id
	// -------------------------------------------------------------------------------------------//

	/**
	 * @return Hive AppID
	 * @see #setAppId(String)
	 */
	public String getAppId() {
        Context context = Configuration.getContext();
		// Returns null without a context even when appId was already set, so callers such as toMap
		// can put a null appId.
		if (null == context) {
			Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()");
			return null;
		}

		// Resolved lazily. setAppId(null) clears the value, and the next read with a context falls
		// back to the package name again.
		if (null == appId) {
			appId = Android.getPackageName(context);
		}
		return appId;
	}

	/**
	 * HIVE 에서 사용할 App Id 를 설정한다. 프로젝트의 패키지명 설정 필요
	 *
	 * @param AppId ex: com.mygame.sasa
	 * @see #getAppId()
	 */
	public void setAppId(String AppId) {
		appId = AppId;

        // Marks the key so a later parse keeps this value instead of the XML appId.
        mapChangedByAPI.put(ConfigKeys.APP_ID.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Configuration Zone
	// -------------------------------------------------------------------------------------------//
	/**
	 * Configuration의 ZoneType정보를 돌려준다.
	 *
	 * @return ZoneType을 반환한다.
	 * @see #setZone(com.galvivo.Configuration.ZoneType)
	 * @see com.galvivo.Configuration.ZoneType
	 */
	public Configuration.ZoneType getZone() {
		// bOnMainProcess is always true here, since isRunningOnMainProcess returns true, so in
		// practice this returns the field. The other branch reads the zone from zone.prop and
		// falls back to REAL when the file has no zone value.
		if (!bOnMainProcess) {
			if (!propertyZone.isLoaded()) {
				propertyZone.loadProperties();
			}
			return Configuration.ZoneType.getEnum(propertyZone.getValue(ConfigKeys.ZONE.getValue(),
					Configuration.ZoneType.REAL.getValue()));

		} else {
			return zone;
		}
	}
	/**
	 * Configuration에 ZoneType 값을 설정한다.
	 *
	 * @param Zone - ZoneType.REAL=리얼, ZoneType.SANDBOX=샌드박스
	 * @see #getZone()
	 * @see com.galvivo.Configuration.ZoneType
	 */
	public void setZone(Configuration.ZoneType Zone) {
		zone = Zone;

		// Only the main process writes the zone file, so other processes read it and never
		// overwrite it. Before a context is set there is no zone file yet.
		if (bOnMainProcess && propertyZone != null) {
			if (!propertyZone.isLoaded()) {
				propertyZone.loadProperties();
			}

			// Stores the ZoneType string value, which getZone's file branch turns back into an
			// enum through ZoneType.getEnum.
			propertyZone.setValue(ConfigKeys.ZONE.getValue(), zone.getValue());
			propertyZone.writeProperties();
		}
        // Marked even when no file was written, so the parse never replaces a zone chosen through
        // the API.
        mapChangedByAPI.put(ConfigKeys.ZONE.getValue(), true);
    }

	//  -------------------------------------------------------------------------------------------//
	// Server Id
	// -------------------------------------------------------------------------------------------//
	/**
	 * Configuration의 ServerId를 돌려준다.
	 * @return
	 * @see #setServerId(String)
	 */
	public String getServerId() {
		return serverId;
	}
	/**
	 * Configuration에 ServerId를 설정한다.
	 * @see #getServerId()
	 * @param serverId
	 */
	public void setServerId(String serverId) {
		// The field is assigned and the key marked before any analytics call, so a failure in
		// those calls cannot undo the change.
		this.serverId = serverId;

        mapChangedByAPI.put(ConfigKeys.SERVER_ID.getValue(), true);

        // Analytics - FIRST_STAGE
        if (AuthV4Impl.getInstance().isSetup()) {
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER);
        }

        // Analytics - HIVE STAGE
        AuthV4Impl.AccountV4 acc = AuthV4Impl.getAccountV4();
        // The server-select log is sent only when a current account exists with a non-empty vid.
        if (acc != null && !TextUtils.isEmpty(acc.vid)) {
            AnalyticsImpl.getInstance().sendLoginServerSelectLog();
        }
	}

	//  -------------------------------------------------------------------------------------------//
	// Hive Country
	// -------------------------------------------------------------------------------------------//

	/**
	 * @return HiveCountry Code for ex: US, KR, JP, etc..
	 * @see #setHiveCountry(String)
	 */
	public String getHiveCountry() {
		// The first call loads the shared store if needed and caches whatever it finds, including
		// the default.
		if (mHiveCountry != null) {
			return mHiveCountry;
		}

		Property prop = Property.getInstance();

		if (!prop.isLoaded()) {
			prop.loadProperties();
		}

		mHiveCountry = prop.getValue(KEY_HIVE_COUNTRY, HIVE_COUNTRY_DEFAULT);

		return mHiveCountry;
	}

	/**
	 * @param hiveCountry
	 */
	public void setHiveCountry(String hiveCountry) {

		// A null input is ignored. An unchanged value is skipped, so repeated calls do not rewrite
		// the store.
		if (null == hiveCountry || hiveCountry.equals(mHiveCountry)) {
			return;
		}

		mHiveCountry = hiveCountry;

		Property prop = Property.getInstance();

		if (!prop.isLoaded()) {
			prop.loadProperties();
		}

		// Updates the cache first, then persists, so getHiveCountry returns the new value without
		// reading the store.
		prop.setValue(KEY_HIVE_COUNTRY, mHiveCountry);
		prop.writeProperties();
	}

	/**
	 * @return HiveTimeZone
	 * @see #setHiveTimeZone(HiveTimeZone)
	 */
	public HiveTimeZone getHiveTimeZone() {
		// Never returns null. When the store has no time zone, the result wraps no JSON, all its
		// fields are null, and it is cached like any other value.
		if (mHiveTimeZone != null) {
			return mHiveTimeZone;
		}

		Property prop = Property.getInstance();

		if (!prop.isLoaded()) {
			prop.loadProperties();
		}

		String timezone = prop.getValue(KEY_HIVE_TIMEZONE);
		mHiveTimeZone = new HiveTimeZone(timezone);

		return mHiveTimeZone;
	}

	/**
	 * @param hiveTimeZone
	 */
	public void setHiveTimeZone(HiveTimeZone hiveTimeZone) {

		// Null input, input whose toJSONObject is null, and input equal to the cached value are
		// all ignored without writing.
		if (null == hiveTimeZone || hiveTimeZone.toJSONObject() == null || hiveTimeZone.equals(mHiveTimeZone)) {
			return;
		}

		mHiveTimeZone = hiveTimeZone;

		Property prop = Property.getInstance();

		if (!prop.isLoaded()) {
			prop.loadProperties();
		}

		// Saved as JSON text; getHiveTimeZone parses that text back through the String
		// constructor.
		prop.setValue(KEY_HIVE_TIMEZONE, mHiveTimeZone.toString());
		prop.writeProperties();
	}

	//  -------------------------------------------------------------------------------------------//
	// Hive Language
	// -------------------------------------------------------------------------------------------//
	private static final String KEY_GAME_LANGUAGE = "config.gameLanguage";

	/**
	 * HIVE 시스템에서 표시되는 언어 설정
	 * 기본값 영어 : "en"
	 *
	 * @return
	 */
	public String getHiveLanguage() {

		// Reads the stored code directly rather than caching it in a field, so a change written by
		// setHiveLanguage is seen on the next call.
		Property appPrs = Property.getInstance();
		// appPrs 가 로드되지 않은 경우 로딩 시작
		if (!appPrs.isLoaded()) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}

		// 설정된 language 가 없으면 Default language 생성 및 설정
		String language = Property.getInstance().getValue(KEY_GAME_LANGUAGE);

		// When no language is stored, a default is chosen and saved through setHiveLanguage with
		// isDefault true, which leaves the change map untouched.
		if (TextUtils.isEmpty(language)) {
			language = setHiveLanguage(language, true);
		}

		return language;
	}

	/**
	 * HIVE 시스템에서 표시 되는 언어 변경
	 *
	 * @param gameLanguage
	 */
	public String setHiveLanguage(String gameLanguage, Boolean isDefault) {

		// gameLanguage == null:default language
		if(gameLanguage == null) {
			// A null request uses the device language. Nothing is stored on this path until the
			// mapped result is written below.
			gameLanguage = Android.getLanguage();
		}
		// gameLanguage 인 경우 HIVE 내부의 language 적용
		else {
			Property appPrs = Property.getInstance();

			// appPrs 가 로드되지 않은 경우 로딩 시작
			if (!appPrs.isLoaded()) {
				Property.getInstance().loadProperties(Configuration.getContext());
			}
			// 설정된 언어가 새로 들어간 언어와 다른 경우 변경
			if (!TextUtils.equals(gameLanguage, Property.getInstance().getValue(KEY_GAME_LANGUAGE))) {
				Property.getInstance().setValue(KEY_GAME_LANGUAGE, gameLanguage);
				Property.getInstance().writeProperties(Configuration.getContext());
			}
		}

		// Only an explicit call marks GAME_LANGUAGE; the default path taken from getHiveLanguage
		// does not.
		if(!isDefault) {
			mapChangedByAPI.put(ConfigKeys.GAME_LANGUAGE.getValue(), true);
		}

		JSONObject jsonObject = null;

		// Maps lowercase codes, "language-script" forms and "language_COUNTRY" forms to the codes
		// the SDK uses. The value "exception" sends the lookup on to the second table.
		String change = "{" +
				"  \"ko\": \"ko\"" +
				", \"en\": \"en\"" +
				", \"ja\": \"ja\"" +
				", \"zh-hans\": \"zh-hans\"" +
				", \"zh-hant\": \"zh-hant\"" +
				", \"ru\": \"ru\"" +
				", \"de\": \"de\"" +
				", \"fr\": \"fr\"" +
				", \"es\": \"es\"" +
				", \"id\": \"id\"" +
				", \"th\": \"th\"" +
				", \"tr\": \"tr\"" +
				", \"vi\": \"vi\"" +
				", \"it\": \"it\"" +
				", \"pt\": \"pt\"" +
				", \"zh\": \"exception\"" +
				", \"zh_HK\": \"zh-hant\"" +
				", \"zh_TW\": \"zh-hant\"" +
				", \"zh_MO\": \"zh-hant\"" +
				", \"zh_CN\": \"zh-hans\"" +
				", \"zh_SG\": \"zh-hans\"" +
				"}";

		try {
			jsonObject = new JSONObject(change);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject exception = null;
		try {
			// Holds the resolution for codes marked "exception" in the first table. Here the only
			// such code is zh, which resolves to zh-hant.
			exception = new JSONObject("{\"zh\":\"zh-hant\"}");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String locale;
		String script = null;

		// The locale script is read only on API 21 and up. An empty script becomes null, which
		// skips the first lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			script = Locale.getDefault().getScript().toLowerCase(Locale.US);
			if (script.isEmpty()) {
				script = null;
			}
		}

		locale = gameLanguage.toLowerCase(Locale.US);

		String whatLanguage = null;

		// First lookup by language and script. For example, a request for "zh" on a locale with
		// script Hant forms "zh-hant", which maps to "zh-hant".
		if (script != null) {
			locale = String.format("%s-%s", locale, script).toLowerCase(Locale.US);
			try {
				whatLanguage = jsonObject.optString(locale, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Second lookup, by language plus the default locale's country. For example, "zh" with
		// country TW forms "zh_TW" and maps to "zh-hant", while "en" with US forms "en_US", finds
		// nothing and moves on.
		String country = Locale.getDefault().getCountry().toUpperCase(Locale.US);

		// 언어_국가 조합으로 조회
		if (whatLanguage == null && country != null) {
			locale = String.format("%s_%s", gameLanguage.toLowerCase(Locale.US), country);
			try {
				whatLanguage = jsonObject.optString(locale, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Last lookup, by the bare lowercase code. For example, "ko" gives "ko", and "zh" gives
		// "exception", which the second table turns into "zh-hant". A code absent from the table
		// yields null, and the catch leaves whatLanguage null.
		if (whatLanguage == null) {
			locale = gameLanguage.toLowerCase(Locale.US);
			try {
				whatLanguage = jsonObject.optString(locale, null);

				if (whatLanguage.equals("exception")) {
					whatLanguage = exception.optString(locale, null);
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		// Any code that no lookup resolved ends as "en"; for example, "xx" becomes "en".
		if (whatLanguage == null) {
			whatLanguage = "en";
		}

		// appPrs가 로드되지 않은 경우 로딩 시작
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}

		// The stored value is the mapped code, so getHiveLanguage later returns, say, "zh-hant"
		// even when "zh" was requested.
		Property.getInstance().setValue(KEY_GAME_LANGUAGE, whatLanguage);
		Property.getInstance().writeProperties(Configuration.getContext());

		// The locale update receives the mapped code, the same value that is returned and stored.
		HiveContext.updateLocale(whatLanguage);

		return whatLanguage;
	}

	//  -------------------------------------------------------------------------------------------//
	// Use Log
	// -------------------------------------------------------------------------------------------//
	/**
	 * Configuration의 UseLog 값을 전달한다.
	 * @see #setUseLog(Boolean)
	 */
	public Boolean getUseLog() {
		return useLog;
	}
	/**
	 *
	 * @param UseLog
	 * @see #getUseLog()
	 */
	public void setUseLog(Boolean UseLog) {
		useLog = UseLog;

        mapChangedByAPI.put(ConfigKeys.USE_LOG.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Age Gate U13
	// -------------------------------------------------------------------------------------------//

	public boolean getAgeGateU13() {
		// Unboxes useAgeGateU13; the setter takes only primitives, so the field stays non-null.
		return useAgeGateU13;
	}

	/**
	 * Looks up a per-user flag in the hwIds table held by AuthV4Impl. An empty uuid, or one not in
	 * the table, falls back to the configured value.
	 */
	public boolean getAgeGateU13(String userUuid) {
		boolean isUnderThirteen;
		HashMap<String, Boolean> ageGateTable;
		ageGateTable = AuthV4Impl.getInstance().hwIds;

		if(!TextUtils.isEmpty(userUuid) && ageGateTable.containsKey(userUuid) ) {
			// The table's value is inverted: an entry of true yields false and an entry of false
			// yields true.
			isUnderThirteen = !ageGateTable.get(userUuid).booleanValue();
		} else {
			// HWID 또는 UUID가 없으면 현재 설정된 값을 사용하자
			isUnderThirteen = getAgeGateU13();
		}
		return isUnderThirteen;
	}

	/**
	 * 만 13세 이하 연령 체크
	 */
	public void setAgeGateU13(boolean UseAgeGateU13) {
		useAgeGateU13 = UseAgeGateU13;

        mapChangedByAPI.put(ConfigKeys.AGE_GATE_U13.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Permissions
	// -------------------------------------------------------------------------------------------//

	/**
	 * 설정된 퍼미션 값을 전달한다
	 *
	 * @return
	 * @see #setPermissions(Map)
	 */
	public Map<Configuration.HIVEPermissionType, Object> getPermissions() {
		// Returns the stored map itself, so a caller's edits change the configuration without
		// marking PERMISSIONS as set by the API.
		return hivePermissions;
	}
	public void setPermissions(Map<Configuration.HIVEPermissionType, Object> permissions) {
		this.hivePermissions = permissions;

        // Once marked, the parse no longer rebuilds the map with its SDWRITE default.
        mapChangedByAPI.put(ConfigKeys.PERMISSIONS.getValue(), true);
	}


	/**
	 * @return
	 */
    public List<String> getFacebookPermissions() {
        return facebookPermissions;
    }

    /**
	 * @param permissions
	 */
    public void setFacebookPermissions(List<String> permissions) {
        this.facebookPermissions = permissions;
        // Marks the key so the parse keeps this list. The provider cache, once built, still holds
        // the Facebook permissions it was built with.
        mapChangedByAPI.put(ConfigKeys.FACEBOOK_PERMISSIONS.getValue(), true);
    }

	//  -------------------------------------------------------------------------------------------//
	// Company Name
	// -------------------------------------------------------------------------------------------//

	/**
	 * company 명을 전달 한다
	 *
	 * @return
	 * @see #setCompany(String)
	 */
	public String getCompany() {
		return company;
	}

	/**
	 * 설정된 값이 없으면 default 값 사용
	 *
	 * @param company
	 * @see #getCompany()
	 */
	public void setCompany(String company) {
		this.company = company;
		// Any string is accepted, including null; the "C2S" default applies only through the
		// field's starting value or the parse fallback.
		mapChangedByAPI.put(ConfigKeys.COMPANY.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Company Index
	// -------------------------------------------------------------------------------------------//

	/**
	 * company index 명을 전달 한다
	 *
	 * @return
	 * @see #setCompanyIndex(int)
	 */
	public int getCompanyIndex() {
		return company_index;
	}

	/**
	 * 설정된 값이 없으면 default 현재는 1
	 *
	 * @param index
	 * @see #getCompanyIndex()
	 */
	public void setCompanyIndex(int index) {
		this.company_index = index;
		// Marks the key so the parse does not reset the index to the XML value or to 1.
		mapChangedByAPI.put(ConfigKeys.COMPANY_INDEX.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Channel
	// -------------------------------------------------------------------------------------------//

	/**
	 * Channel 명을 전달 한다
	 *
	 * @return
	 */
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
		mapChangedByAPI.put(ConfigKeys.CHANNEL.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Market
	// -------------------------------------------------------------------------------------------//

	/**
	 * Market Code 정보를 전달
	 *
	 * @return
	 */
	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
		mapChangedByAPI.put(ConfigKeys.MARKET.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Push
	// -------------------------------------------------------------------------------------------//

	public Boolean getUsePush() {
		return usePush;
	}

	public void setUsePush(Boolean usePush) {
		this.usePush = usePush;
		mapChangedByAPI.put(ConfigKeys.USE_PUSH.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Custom UI
	// -------------------------------------------------------------------------------------------//

	/**
	 * Which sign-in, connect, achievement and account-sync screens the game draws itself.
	 */
	public Map<Configuration.HIVECustomUIType, Object> getUseCustomUI() {
		// Returns the stored map. The parse and setUseCustomUI replace it with a new map rather
		// than editing it.
		return useCustomUI;
	}

	/**
	 * Only a value equal to Boolean.TRUE counts. A missing type, null or any other object gives
	 * false; for example, the string "true" stored for SIGN_IN reads as false.
	 */
	public boolean getUseCustomUI(Configuration.HIVECustomUIType type) {
		return Boolean.TRUE.equals(useCustomUI.get(type));
	}

	public void setUseCustomUI(Map<Configuration.HIVECustomUIType, Object> isUse) {
		// Copies the argument, so later changes to the caller's map do not reach this
		// configuration. A null argument makes the HashMap constructor throw.
		useCustomUI = new HashMap<>(isUse);
		mapChangedByAPI.put(ConfigKeys.USE_CUSTOM_UI.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// HTTP Timeout
	// -------------------------------------------------------------------------------------------//  

	/**
	 * Configuration의 HttpConnectTimeout를 돌려준다.
	 * @return
	 * @see #setHttpConnectTimeout(int)
	 */
	public int getHttpConnectTimeout() {
		return httpConnectTimeout;
	}
	/**
	 * Configuration에 HttpConnectTimeout를 설정한다.
	 * @see #getHttpConnectTimeout()
	 * @param httpConnectTimeout
	 */
	public void setHttpConnectTimeout(int httpConnectTimeout) {
		// Each timeout and log-size setter marks its key so the parse leaves the value in place.
		this.httpConnectTimeout = httpConnectTimeout;

        mapChangedByAPI.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), true);
	}  

	/**
	 * Configuration의 HttpReadTimeout를 돌려준다.
	 * @return
	 * @see #setHttpReadTimeout(int)
	 */
	public int getHttpReadTimeout() {
		return httpReadTimeout;
	}
	/**
	 * Configuration HttpReadTimeout를 설정한다.
	 * @see #getHttpReadTimeout()
	 * @param httpReadTimeout
	 */
	public void setHttpReadTimeout(int httpReadTimeout) {
		this.httpReadTimeout = httpReadTimeout;

        mapChangedByAPI.put(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), true);
    }  


	/**
	 * Configuration의 MaxGameLogSize를 돌려준다.
	 * @return
	 * @see #setMaxGameLogSize(int)
	 */
	public int getMaxGameLogSize() {
		return maxGameLogSize;
	}
	/**
	 * Configuration의 MaxGameLogSize를 설정한다.
	 * @see #getMaxGameLogSize()
	 * @param maxGameLogSize
	 */
	public void setMaxGameLogSize(int maxGameLogSize) {
		this.maxGameLogSize = maxGameLogSize;

        mapChangedByAPI.put(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Trackers
	// -------------------------------------------------------------------------------------------//

	/**
	 * @deprecated
	 * Configuration의 Trackers를 돌려준다.
	 * @return
	 * @see #setTrackers(JSONArray)
	 */
	@Deprecated
	public JSONArray getTrackers() {
		return trackersJsonArray;
	}
	/**
	 * @deprecated
	 * Configuration에 Trackers를 설정한다.
	 * @see #getTrackers()
	 * @param trackers - JSONArray
	 */
	@Deprecated
	public void setTrackers(JSONArray trackers) {
		this.trackersJsonArray = trackers;

        // Marks the key so the parse no longer rebuilds the array. This field is separate from the
        // tracker entries that getProvidersFromHiveConfig takes from the parsed XML.
        mapChangedByAPI.put(ConfigKeys.TRACKERS.getValue(), true);
	}

	//  -------------------------------------------------------------------------------------------//
	// Social providers - 3rd parties account
	// -------------------------------------------------------------------------------------------//

	public JSONObject getProvidersFromHiveConfig() {

    	// hiveProviders - 1 time operation
    	if (hiveConfigProviders != null) {
    		// Built once. Whatever the first call sees is kept, even when it ran before the parse.
    		return hiveConfigProviders;
		}

		// if not exist 'providers' key
    	final String key = "providers";
		// When the XML defines a providers element, it is used as is and none of the individual
		// fields below are consulted.
		JSONObject hiveProviders = hiveConfigProperties.optJSONObject(key);

    	// migration
		if (hiveProviders == null) {
			// Without that element, the object is assembled from the individual settings, one
			// entry per provider name.
			hiveProviders = new JSONObject();

            // Additional Facebook permissions
            try {
                JSONObject facebookObject = new JSONObject();

                    // For example, permissions ["email"] become
                    // {"permission":{"permission":[{"@name":"email"}]}}. A null list leaves the
                    // facebook entry as an empty object.
                    List<String> permissions = this.getFacebookPermissions();
                    if (permissions != null) {
                        JSONObject permissionObject = new JSONObject();
                        JSONArray permisionsArray = new JSONArray();
                        for (String per : permissions) {
                            JSONObject perItem = new JSONObject();
                            perItem.put("@name", per);
                            permisionsArray.put(perItem);
                        }
                        permissionObject.put("permission", permisionsArray);
                        facebookObject.put("permission", permissionObject);
                    }
                    hiveProviders.put("facebook", facebookObject);
            } catch (Exception e) {

            }

            try {
                JSONObject googleObject = new JSONObject();
                // Each provider is built in its own try, so a failure in one leaves the others in
                // place. The getters return "" instead of null.
                googleObject.put("@serverClientId", this.getGoogleServerClientID());
                hiveProviders.put("google", googleObject);
            } catch (Exception e) {

            }

            try {
                JSONObject wechatObject = new JSONObject();
                wechatObject.put("@id", this.getWechatAppId());
                wechatObject.put("@secret", this.getWechatAppSecret());
                wechatObject.put("@paymentKey", this.getWechatPaymentKey());
                hiveProviders.put("wechat", wechatObject);
            } catch (Exception e) {

            }

            try {
                JSONObject qqObject = new JSONObject();
                qqObject.put("@id", this.getQQAppId());
                hiveProviders.put("qq", qqObject);
            } catch (Exception e) {

            }

            try {
                JSONObject vkObject = new JSONObject();
                vkObject.put("@id", this.getVKAppId());
                hiveProviders.put("vk", vkObject);
            } catch (Exception e) {

            }

            // Tracker entries come from the parsed XML, not from trackersJsonArray, so setTrackers
            // has no effect here.
            JSONObject trackersObject = hiveConfigProperties.optJSONObject("trackers");
            if(trackersObject != null) {

                JSONArray trackerArray = trackersObject.optJSONArray("tracker");
                // A single tracker element arrives as an object rather than an array, and is
                // wrapped in a one-element array so the loop handles both forms.
                if (trackerArray == null && trackersObject.optJSONObject("tracker") != null) {
                    trackerArray = new JSONArray();
                    trackerArray.put(trackersObject.optJSONObject("tracker"));
                }
                if(trackerArray != null) {
                    JSONObject trackerObject;
                    for (int i = 0; i < trackerArray.length(); i++) {
                        try {
                            trackerObject =  trackerArray.optJSONObject(i);
                            if(trackerObject != null) {
								// Each tracker is stored under its "@name" value. An entry without
								// that attribute throws, is skipped, and does not stop the loop; a
								// later entry with the same name replaces an earlier one.
								hiveProviders.put(trackerObject.getString("@name"), trackerObject);
							}
                        } catch (Exception e) {

                        }
                    }
                }
            }
		}

		String logContent = "";
		try {
			// Formatting is used only for the log line; if it fails, the log shows an empty body.
			logContent = hiveProviders.toString(4);
		} catch (Exception e) {
		}
		LoggerImpl.i("getProvidersFromHiveConfig migration : \n" + logContent);

		hiveConfigProviders = hiveProviders;

		return hiveConfigProviders;
	}

	/**
	 * Never returns null. When no provider matches, or the match is not a JSON object, an empty
	 * object is returned and an error is logged.
	 */
	public JSONObject getProviderFromHiveConfig(String key) {
		JSONObject result = null;

		try {
			JSONObject providers = getProvidersFromHiveConfig();

			Iterator<String> iterator = providers.keys();
			while(iterator.hasNext()) {
				String itemKey = iterator.next();
				// Keys are compared ignoring case, and the loop stops at the first one whose value
				// is an object. A matching key holding a non-object throws, is skipped, and the
				// search goes on.
				if(itemKey.equalsIgnoreCase(key) && result == null) {
					try {
						JSONObject item = providers.getJSONObject(itemKey);

						LoggerImpl.i("[getProviderFromHiveConfig] - " + itemKey + " : \n" + item.toString(4));
						result = item;
						break;

					} catch (JSONException e) {
						// DO NOTHING
					}
				}
			}
		} catch (Exception e) {
		}

		if(result == null) {
			result = new JSONObject();

			LoggerImpl.e("[getProviderFromHiveConfig] - not exist '" + key + "'");
		}

		return result;
	}

	//  -------------------------------------------------------------------------------------------//
	// XML Configuration File Parsing
	// -------------------------------------------------------------------------------------------//
	/**
	 * application xml Configuration 파일 읽기
	 * @return true - 성공, false - 실패
	 * @see #parseXmlConfigurationFile(Context, String)
	 */
	public Boolean parseXmlConfigurationFile() {
		// Reads the raw resource named hive_config using the current context, the same path
		// getInstance takes.
		return parseXmlConfigurationFile(Configuration.getContext(), "hive_config");
	}
	/**
	 * application xml Configuration 파일 읽기
	 * @param context - 호출한 context (APP)
	 * @param RawResFileName - configuration file name (ignore extension xml)
	 * @return true - 성공, false - 실패
	 * @see #parseXmlConfigurationFile()
	 */
	protected Boolean parseXmlConfigurationFile(Context context, String RawResFileName) {

		// Returns false for a null context, a missing resource, input that does not convert to
		// JSON, or any exception while reading fields.
		if (null == context) {
			Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()");
			return false;
		}

		// open hive config xml
		InputStream inputStream =
		        Resource.openRawResource(context, RawResFileName);

		if (null == inputStream) {
            Log.e("HIVE", RawResFileName + " file not found!");
    		return false;
    	}

    	// load xml file
    	JSONObject obj = Resource.readXmlToJSON(inputStream);

    	if (null == obj) {
    		Log.e("HIVE", "hive_config.xml file is invalid format!");
    		return false;
    	}

		try {
			// A root without a properties element throws here, so hiveConfigProperties keeps its
			// earlier value and no field changes.
			final JSONObject prps = obj.getJSONObject("properties");
			hiveConfigProperties = prps;

	        LoggerImpl.i("HIVE", "[hiveConfigProperties] : \n" + hiveConfigProperties.toString(4));

			// Each block below applies the XML value only when the key was not set through the
			// API. Otherwise the API value is kept even though the XML differs.
			if ( !mapChangedByAPI.get(ConfigKeys.APP_ID.getValue()) ) {
				// The fallback is the current appId, or the package name when none is set, so an
				// XML without appId leaves the resolved value unchanged.
				final String dft_app_id = getAppId();
			    appId = prps.optString(ConfigKeys.APP_ID.getValue(), dft_app_id);
            }

			if (!mapChangedByAPI.get(ConfigKeys.ZONE.getValue())) {
                // The value is upper-cased before the enum lookup, so "sandbox" becomes SANDBOX. A
                // name with no matching constant throws, which ends the parse with false while
                // earlier fields keep their new values.
                String zoneStr = prps.optString(ConfigKeys.ZONE.getValue(), Configuration.ZoneType.SANDBOX.getValue())
                        .toUpperCase(Locale.US);

                zone = Configuration.ZoneType.valueOf(zoneStr);

                // Write to Preference: the zone in use only, not that of getConfiguration's own instance
                if (bOnMainProcess && this == configurationImpl) {
                    if (!propertyZone.isLoaded()) {
                        propertyZone.loadProperties();
                    }

                    propertyZone.setValue(ConfigKeys.ZONE.getValue(), zone.getValue());
                    propertyZone.writeProperties();
                }
            }

            if ( !mapChangedByAPI.get(ConfigKeys.USE_LOG.getValue()) ) {
                // A missing or non-boolean entry gives false for useLog and useAgeGateU13, but
                // true for usePush.
                useLog  = prps.optBoolean(ConfigKeys.USE_LOG.getValue(), false);
            }

            if ( !mapChangedByAPI.get(ConfigKeys.AGE_GATE_U13.getValue()) ) {
                useAgeGateU13  = prps.optBoolean(ConfigKeys.AGE_GATE_U13.getValue(), false);
            }

            if ( !mapChangedByAPI.get(ConfigKeys.USE_PUSH.getValue()) ) {
                usePush  = prps.optBoolean(ConfigKeys.USE_PUSH.getValue(), true);
            }

            if ( !mapChangedByAPI.get(ConfigKeys.SERVER_ID.getValue()) ) {
                serverId  = prps.optString(ConfigKeys.SERVER_ID.getValue(), "");
            }

            // The map is rebuilt on every parse with SDWRITE false, and any other entries are
            // dropped.
            if ( !mapChangedByAPI.get(ConfigKeys.PERMISSIONS.getValue()) ) {
                //default permission descriptions
                hivePermissions = new HashMap<Configuration.HIVEPermissionType, Object>();
                hivePermissions.put(Configuration.HIVEPermissionType.SDWRITE, false);

                JSONObject permissions =
                        prps.optJSONObject(ConfigKeys.PERMISSIONS.getValue());
                if (null != permissions) {

                    // SDWRITE
                    String sdWrite = permissions.optString(Configuration.HIVEPermissionType.SDWRITE.getValue(), "false");
                    // Only the exact lowercase text "true" turns SDWRITE on; "TRUE" or "yes" leave
                    // it false.
                    boolean isTrue = "true".equals(sdWrite);
                    hivePermissions.put(Configuration.HIVEPermissionType.SDWRITE, isTrue);
                }
            }

            if ( !mapChangedByAPI.get(ConfigKeys.COMPANY.getValue()) ) {
                company = prps.optString(ConfigKeys.COMPANY.getValue(), "C2S");
            }

			if ( !mapChangedByAPI.get(ConfigKeys.COMPANY_INDEX.getValue()) ) {
				company_index = prps.optInt(ConfigKeys.COMPANY_INDEX.getValue(), 1);
			}

			if ( !mapChangedByAPI.get(ConfigKeys.CHANNEL.getValue()) ) {
				channel = prps.optString(ConfigKeys.CHANNEL.getValue(), "HIVE");
			}

			if ( !mapChangedByAPI.get(ConfigKeys.MARKET.getValue()) ) {
				market = prps.optString(ConfigKeys.MARKET.getValue(), "GO");
			}

            // HTTP Timeout
            if ( !mapChangedByAPI.get(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue()) ) {
            	httpConnectTimeout  = prps.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), 10);
            }
            if ( !mapChangedByAPI.get(ConfigKeys.HTTP_READ_TIMEOUT.getValue()) ) {
            	httpReadTimeout  = prps.optInt(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), 15);
            }
            if ( !mapChangedByAPI.get(ConfigKeys.MAX_GAMELOG_SIZE.getValue()) ) {
            	// When the XML has no maxGameLogSize entry, the parse sets 10.
            	maxGameLogSize  = prps.optInt(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), 10);
            }

            if ( !mapChangedByAPI.get(ConfigKeys.EXIT_EVENT_ENABLED.getValue()) ) {
            	exitEventEnabled = prps.optBoolean(ConfigKeys.EXIT_EVENT_ENABLED.getValue() , false);
            }

            // Additional Facebook permissions
            if ( !mapChangedByAPI.get(ConfigKeys.FACEBOOK_PERMISSIONS.getValue()) ) {
                JSONObject fbPermissions = prps.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.getValue());
                // A missing key gives null, while a key that is present always gives a list, which
                // is empty when the element holds no value children.
                if (!prps.has(ConfigKeys.FACEBOOK_PERMISSIONS.getValue())) {
                    facebookPermissions = null;
				} else {
                    facebookPermissions = new ArrayList<String>();
                    if (null != fbPermissions) {
                        JSONArray permissionsArray = fbPermissions.optJSONArray("value");
                        // A single value child arrives as a string rather than an array and is
                        // wrapped so the loop below reads both forms. For example, one value
                        // "email" gives ["email"].
                        if ((null == permissionsArray) &&
                                fbPermissions.has("value")) {
                            String permissionItem = fbPermissions.optString("value");
                            permissionsArray = new JSONArray();
                            permissionsArray.put(permissionItem);
                        }

                        if (null != permissionsArray) {
                            for (int i = 0; i < permissionsArray.length(); i++) {
                                String permission =
                                        permissionsArray.optString(i);
                                facebookPermissions.add(permission);
                            }
                        }
                    }
                }
            }

            if ( !mapChangedByAPI.get(ConfigKeys.TRACKERS.getValue()) ) {
                // When the XML has no trackers element, trackersJsonArray keeps whatever value it
                // already had.
                JSONObject trackers = prps.optJSONObject(ConfigKeys.TRACKERS.getValue());
                if (null != trackers) {
                    // array
                    trackersJsonArray =  trackers.optJSONArray(ConfigKeys.TRACKER.getValue());
                    // A lone tracker element is wrapped in a one-element array, matching how
                    // getProvidersFromHiveConfig treats the same input.
                    if ((null == trackersJsonArray) &&
                            trackers.has(ConfigKeys.TRACKER.getValue())) {

                        JSONObject trackerItem =
	                            trackers.optJSONObject(ConfigKeys.TRACKER.getValue());

                        trackersJsonArray =  new JSONArray();
                        trackersJsonArray.put(trackerItem);
	                }
                }
            }

            if ( !mapChangedByAPI.get(ConfigKeys.QQAPP_ID.getValue()) ) {
                // The current value, turned into "" if null, is the fallback, so a missing XML key
                // leaves the field as it was.
                final String dft_qqappid = getQQAppId();
            	qqAppId = Android.jsonOptString(prps, ConfigKeys.QQAPP_ID.getValue(), dft_qqappid);
            };

            if ( !mapChangedByAPI.get(ConfigKeys.VKAPP_ID.getValue()) ) {
                final String dft_vkappid = getVKAppId();
            	vkAppId = Android.jsonOptString(prps, ConfigKeys.VKAPP_ID.getValue(), dft_vkappid);
            };

            if ( !mapChangedByAPI.get(ConfigKeys.WECHATAPP_ID.getValue()) ) {
                final String dft_wechatappid = getWechatAppId();
            	wechatAppId = Android.jsonOptString(prps, ConfigKeys.WECHATAPP_ID.getValue(), dft_wechatappid );
            };

            if ( !mapChangedByAPI.get(ConfigKeys.WECHATAPP_SECRET.getValue()) ) {
                final String dft_wechatappsecret = getWechatAppSecret();
            	wechatAppSecret = Android.jsonOptString(prps, ConfigKeys.WECHATAPP_SECRET.getValue(), dft_wechatappsecret);
            };

            if ( !mapChangedByAPI.get(ConfigKeys.WECHATPAYMENT_KEY.getValue()) ) {
                final String dft_wechatpaymentkey = getWechatPaymentKey();
				wechatPaymentKey = Android.jsonOptString(prps, ConfigKeys.WECHATPAYMENT_KEY.getValue(), dft_wechatpaymentkey);
            };

            if ( !mapChangedByAPI.get(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue()) ) {
                final String dft_googleServerClientId = getGoogleServerClientID();
            	googleServerClientId = Android.jsonOptString(prps, ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue(), dft_googleServerClientId);
            };

			// The raw number is stored as read, without range checks; getSystemUI applies the
			// lower bound of 0.
			if ( !mapChangedByAPI.get(ConfigKeys.SYSTEM_UI.getValue()) ) {
				systemUI = prps.optInt(ConfigKeys.SYSTEM_UI.getValue(), 0);
			};

			if ( !mapChangedByAPI.get(ConfigKeys.USE_CUSTOM_UI.getValue()) ) {
				// <useCustomUI><signin>true</signin>...</useCustomUI>; a missing entry is false.
				JSONObject customUI = prps.optJSONObject(ConfigKeys.USE_CUSTOM_UI.getValue());
				// A new map is built on each parse, so types absent from the XML are explicitly
				// false rather than missing.
				useCustomUI = new HashMap<>();
				useCustomUI.put(Configuration.HIVECustomUIType.SIGN_IN, customUI != null && customUI.optBoolean(ConfigKeys.SIGN_IN.getValue()));
				useCustomUI.put(Configuration.HIVECustomUIType.CONNECT, customUI != null && customUI.optBoolean(ConfigKeys.CONNECT.getValue()));
				useCustomUI.put(Configuration.HIVECustomUIType.ACHIEVEMENT, customUI != null && customUI.optBoolean(ConfigKeys.ACHIEVEMENT.getValue()));
				useCustomUI.put(Configuration.HIVECustomUIType.SYNC_ACCOUNT, customUI != null && customUI.optBoolean(ConfigKeys.SYNC_ACCOUNT.getValue()));
			};

            if ( !mapChangedByAPI.get(ConfigKeys.HIVE_PERMISSION_VIEW_ON.getValue())) {
                // A missing or JSON-null entry keeps the current value, true by default. A
                // non-boolean value throws and ends the parse with false.
                if(!prps.isNull(ConfigKeys.HIVE_PERMISSION_VIEW_ON.getValue()))
                    hivePermissionViewOn = prps.getBoolean(ConfigKeys.HIVE_PERMISSION_VIEW_ON.getValue());
            };

        } catch (Exception e) {
			// Fields assigned before the failing key keep their new values; only the remaining
			// keys are left unread.
			e.printStackTrace();
    		return false;
        }

		return true;
	}

	public String getQQAppId() {
		// Each provider getter turns a null left by a setter into "", so callers and the provider
		// builder never see null.
		if (qqAppId == null) {
			qqAppId = "";

		}
		return qqAppId;
	}

	public void setQQAppId(String qqAppId) {
		this.qqAppId = qqAppId;
		// Marks the key so the parse does not replace this id with the XML value.
		mapChangedByAPI.put(ConfigKeys.QQAPP_ID.getValue(), true);
	}

	public String getVKAppId() {
		if (vkAppId == null) {
			vkAppId = "";
		}
		return vkAppId;
	}

	public void setVKAppId(String vkAppId){
		this.vkAppId = vkAppId;
		mapChangedByAPI.put(ConfigKeys.VKAPP_ID.getValue(), true);
	}

	public String getWechatAppId() {
		if (wechatAppId == null) {
			wechatAppId = "";
		}

		return wechatAppId;
	}

    public String getWechatAppSecret() {
        if (wechatAppSecret == null) {
            wechatAppSecret = "";
        }

        return wechatAppSecret;
    }

	public String getWechatPaymentKey() {
		if (wechatPaymentKey == null) {
			wechatPaymentKey = "";
		}

		return wechatPaymentKey;
	}

    public String getGoogleServerClientID() {
        if (googleServerClientId == null) {
			googleServerClientId = "";
        }

		return googleServerClientId;
    }

	public void setSystemUI(int value) {
		systemUI = value;

		mapChangedByAPI.put(ConfigKeys.SYSTEM_UI.getValue(), true);
	}

	public int getSystemUI() {
		// A negative stored value is reported as 0; values of 0 and above are returned unchanged.
		if (systemUI < 0) {
			return 0;
		}

		return systemUI;
	}

    // exit app
    public boolean getExitEventEnabled() {
    	return exitEventEnabled;
    }

	public int getAnalyticsSendLimit() {
		return analyticsSendLimit;
	}

	/**
	 * These limits are plain fields with no bounds checks, and no other method here reads them.
	 */
	public void setAnalyticsSendLimit(int limit) {
		analyticsSendLimit = limit;
	}

	public int getAnalyticsQueueLimit() {
		return analyticsQueueLimit;
	}

	public void setAnalyticsQueueLimit(int limit) {
		analyticsQueueLimit = limit;
	}

	public float getAnalyticsSendCycleSeconds() {
		return analyticsSendCycleSeconds;
	}

	public void setAnalyticsSendCycleSeconds(float seconds) {
		analyticsSendCycleSeconds = seconds;
	}


	/**
	 * Field initializers run before the constructor body, so a parse started from the constructor
	 * already sees true here.
	 */
	private boolean hivePermissionViewOn = true;
	public void setHivePermissionViewOn(boolean on) {
		// Marks the key so the parse keeps this choice even when the XML sets
		// hivePermissionViewOn.
		hivePermissionViewOn = on;
		mapChangedByAPI.put(ConfigKeys.HIVE_PERMISSION_VIEW_ON.getValue(), true);
	}

	public boolean getHivePermissionViewOn() {
		return hivePermissionViewOn;
	}

 	public PermissionView.PermissionViewData getPermissionViewData(Configuration.HIVELanguage language) {
		// Delegates entirely to PermissionViewImpl; no setting held here is read.
		return PermissionViewImpl.getInstance().permissionViewData(language);
	}

	//  -------------------------------------------------------------------------------------------//
	// Android 동작 작업
	// -------------------------------------------------------------------------------------------//
	/**
	 * Main process check; always reports the main process.
	 *
	 * @return
	 */
	private Boolean isRunningOnMainProcess() {

        return true;
    }

	//  -------------------------------------------------------------------------------------------//
	// JSON Object 변환
	// -------------------------------------------------------------------------------------------//
	public Map<String, Object> toMap() {
		// Most values are put as strings, but company_index is put as an Integer and permissions,
		// trackers and Facebook permissions go in as the stored objects. Custom UI, the
		// permission-view flag and the analytics limits are left out.
		Map<String, Object> map = new HashMap<String, Object>();
		// getAppId may return null without a context, and getHiveLanguage may choose and save a
		// default language as a side effect of building this map.
		map.put(ConfigKeys.APP_ID.getValue(), getAppId());
		map.put(ConfigKeys.SERVER_ID.getValue(), serverId);
		map.put(ConfigKeys.ZONE.getValue(), zone.name());
		map.put(ConfigKeys.USE_LOG.getValue(), String.valueOf(useLog));
		map.put(ConfigKeys.AGE_GATE_U13.getValue(), String.valueOf(useAgeGateU13));
		map.put(ConfigKeys.USE_PUSH.getValue(), String.valueOf(usePush));
		map.put(ConfigKeys.GAME_LANGUAGE.getValue(), getHiveLanguage());
		map.put(ConfigKeys.PERMISSIONS.getValue(), (Object)getPermissions());
		map.put(ConfigKeys.COMPANY.getValue(), company);
		map.put(ConfigKeys.COMPANY_INDEX.getValue(), company_index);
		map.put(ConfigKeys.CHANNEL.getValue(), channel);
		map.put(ConfigKeys.MARKET.getValue(), market);
		map.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), String.valueOf(httpConnectTimeout));
		map.put(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), String.valueOf(httpReadTimeout));
		map.put(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), String.valueOf(maxGameLogSize));
		map.put(ConfigKeys.TRACKERS.getValue(), (Object)trackersJsonArray);
		map.put(ConfigKeys.QQAPP_ID.getValue(), qqAppId);
		map.put(ConfigKeys.VKAPP_ID.getValue(), vkAppId);
		map.put(ConfigKeys.WECHATAPP_ID.getValue(), wechatAppId);
        map.put(ConfigKeys.WECHATAPP_SECRET.getValue(), wechatAppSecret);
		map.put(ConfigKeys.WECHATPAYMENT_KEY.getValue(), wechatPaymentKey);
        map.put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue(), googleServerClientId);
		map.put(ConfigKeys.SYSTEM_UI.getValue(), String.valueOf(systemUI));

		map.put(ConfigKeys.EXIT_EVENT_ENABLED.getValue(), String.valueOf(exitEventEnabled));
        map.put(ConfigKeys.FACEBOOK_PERMISSIONS.getValue(), facebookPermissions);

		return map;
	}

    /**
     * Wraps a time-zone JSON object with seven string fields. It is read from and written to the
     * Property store by the enclosing class.
     */
    public static class HiveTimeZone {

        private JSONObject mJSONObject = null;

        private String mZoneId = null;
        private String mCountryCode = null;
        private String mZoneName = null;
        private String mCountryName = null;
        private String mAbbreviation = null;
        private String mGmtOffset = null;
        private String mDst = null;

        /**
         * A null argument leaves every field null. Invalid JSON is logged and also leaves
         * mJSONObject null, so setMembers finds nothing to copy.
         */
        public HiveTimeZone(String json) {
            if (null != json) {
                try {
                    JSONObject obj = new JSONObject(json);
                    mJSONObject = obj;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setMembers();
            }
        }

        /**
         * Keeps the given object by reference, so toJSONObject later returns that same instance.
         */
        public HiveTimeZone(JSONObject json) {
            mJSONObject = json;
            setMembers();
        }

        /**
         * Each key is read in its own try, so a missing key skips only that field. A value that is
         * not a String, such as a number, also leaves its field null.
         */
        private void setMembers() {

            if (null != mJSONObject) {

                try {
                    Object obj = this.mJSONObject.get("zone_id");
                    if (obj instanceof String) {
                        mZoneId = (String)obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Object obj = this.mJSONObject.get("country_code");
                    if (obj instanceof String) {
                        mCountryCode = (String)obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Object obj = this.mJSONObject.get("zone_name");
                    if (obj instanceof String) {
                        mZoneName = (String)obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Object obj = this.mJSONObject.get("country_name");
                    if (obj instanceof String) {
                        mCountryName = (String)obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Object obj = this.mJSONObject.get("abbreviation");
                    if (obj instanceof String) {
                        mAbbreviation = (String)obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Object obj = this.mJSONObject.get("gmt_offset");
                    if (obj instanceof String) {
                        mGmtOffset = (String)obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Object obj = this.mJSONObject.get("dst");
                    if (obj instanceof String) {
                        mDst = (String)obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String toString() {
            // Returns null only when toJSONObject returns null; otherwise it returns compact JSON
            // text.
            JSONObject json = toJSONObject();

            if (null != json) {
                return json.toString();
            }

            return null;
        }

        @Override
        public boolean equals(Object o) {
            // Two instances are equal when both wrap no JSON, or when their wrapped objects are
            // equal under JSONObject.equals; the member fields are not compared.
            if (this == o) return true;
            if (o instanceof HiveTimeZone) {
                HiveTimeZone other = (HiveTimeZone) o;
                return mJSONObject == null ? other.mJSONObject == null : mJSONObject.equals(other.mJSONObject);
            }
            return false;
        }

        public JSONObject toJSONObject() {

            // A wrapped object is returned as it is; otherwise one is generated from the member
            // fields.
            if (null != mJSONObject) {
                return mJSONObject;
            }

            return generateJSONObject();
        }

        private JSONObject generateJSONObject() {

            // Writes all seven keys, using JSONObject.NULL for any field that is null.
            JSONObject json = new JSONObject();

            try {
                json.put("zone_id", mZoneId != null ? mZoneId : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                json.put("country_code", mCountryCode != null ? mCountryCode : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                json.put("zone_name", mZoneName != null ? mZoneName : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                json.put("country_name", mCountryName != null ? mCountryName : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                json.put("abbreviation", mAbbreviation != null ? mAbbreviation : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                json.put("gmt_offset", mGmtOffset != null ? mGmtOffset : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                json.put("dst", mDst != null ? mDst : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json.length() == 0) {
                return null;
            }

            return json;
        }
    }
}
