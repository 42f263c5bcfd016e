/*
 * Routes JSON request strings to feature modules and builds the JSON replies they send back.
 * executeNative reads "class", "method" and "targetObject" from the request. It then either calls
 * the named method on one of the module fields by reflection or hands the request to that module's
 * own executeNative. Every module is built with this instance as its ICallEngine, so replies
 * produced after the call returns reach the engine through the subclass's callEngine.
 * createResponse gives modules a shared reply shape that echoes the request's class, method and
 * handler.
 */
package com.galvivo.plugin;

import com.galvivo.ResultAPI;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * The entry point of NDK API calls
 *
 */
public abstract class HivePlugin implements ICallEngine {
    /**
     * Each module receives this object as its ICallEngine; these initializers run when a subclass
     * instance is created, so every module exists before executeNative can be called.
     */
    private Configuration configuration = new Configuration(this);
    private Analytics analytics = new Analytics(this);
    private SocialHive socialHive = new SocialHive(this);
    private SocialFacebook socialFacebook = new SocialFacebook(this);
    private SocialGoogle socialGoogle = new SocialGoogle(this);


    private Promotion promotion = new Promotion(this);
    private Push push = new Push(this);
    private Logger logger = new Logger(this);
    private PlatformHelper platforHelper = new PlatformHelper(this);

    private AuthV4 authV4 = new AuthV4(this);
    private ProviderFuntap providerFuntap = new ProviderFuntap(this);
    private ProviderGoogle providerGoogle = new ProviderGoogle(this);
    private IAPV4 iapV4 = new IAPV4(this);

    private SocialV4 socialV4 = new SocialV4(this);


    private DataStore dataStore = new DataStore(this);
    private MatchMaking matchMaking = new MatchMaking(this);
    private Chat chat = new Chat(this);

    /**
     * Returns whatever the selected module returns synchronously; modules that answer later return
     * at once and deliver through callEngine. An unknown or missing "class", or a message that is
     * not valid JSON, yields "".
     */
    public String executeNative(String message) {
        try {
            JSONObject jObj = new JSONObject(message);
            String tempClass = jObj.optString("class");
            String tempMethod = jObj.optString("method");
            String targetObject = jObj.optString("targetObject");
            // These three modules are not given executeNative calls; "method" is matched by name
            // against their public methods and called with (targetObject, request), and a void
            // method makes the returned value null rather than "".
            if ("Logger".equals(tempClass)) {
                return (String) invokeMethod(logger, tempMethod, new Object[]{targetObject, jObj});
            } else if ("Configuration".equals(tempClass)) {
                return (String) invokeMethod(configuration, tempMethod, new Object[]{targetObject, jObj});
            } else if ("Analytics".equals(tempClass)) {
                return (String) invokeMethod(analytics, tempMethod, new Object[]{targetObject, jObj});
            } else if ("SocialHive".equals(tempClass)) {
                return socialHive.executeNative(tempMethod, targetObject, jObj);
            } else if ("SocialFacebook".equals(tempClass)) {
                return socialFacebook.executeNative(tempMethod, targetObject, jObj);
            } else if ("SocialGoogle".equals(tempClass)) {
                return socialGoogle.executeNative(tempMethod, targetObject, jObj);
            } else if ("Promotion".equals(tempClass)) {
                return promotion.executeNative(tempMethod, targetObject, jObj);
            } else if ("Push".equals(tempClass)) {
                return push.executeNative(tempMethod, targetObject, jObj);
            } else if ("PlatformHelper".equals(tempClass)) {
                return platforHelper.executeNative(tempMethod, targetObject, jObj);
            } else if ("AuthV4".equals(tempClass)) {
                return authV4.executeNative(tempMethod, targetObject, jObj);
            } else if ("ProviderFuntap".equals(tempClass)) {
                return providerFuntap.executeNative(tempMethod, targetObject, jObj);
            } else if ("ProviderGoogle".equals(tempClass)) {
                return providerGoogle.executeNative(tempMethod, targetObject, jObj);
            } else if ("IAPV4".equals(tempClass)) {
                return iapV4.executeNative(tempMethod, targetObject, jObj);
            } else if ("AuthV4Helper".equals(tempClass)) {
                // "AuthV4Helper" requests go to the helper held by the AuthV4 module instead of to
                // a field of this class.
                return authV4.helper.executeNative(tempMethod, targetObject, jObj);
            } else if ("SocialV4".equals(tempClass)) {
                return socialV4.executeNative(tempMethod, targetObject, jObj);
            } else if ("DataStore".equals(tempClass)) {
                return dataStore.executeNative(tempMethod, targetObject, jObj);
            }else if ("MatchMaking".equals(tempClass)) {
                return matchMaking.executeNative(tempMethod, targetObject, jObj);
            }else if ("Chat".equals(tempClass)) {
                return chat.executeNative(tempMethod, targetObject, jObj);
            }
        } catch (Exception ex) {
        }

        // Any exception thrown while parsing or dispatching ends up here, so callers get ""
        // instead of an error.
        return "";
    }

    /**
     * Example: request {"class":"Push","method":"x","handler":7} with a null resultApi gives
     * {"class":"Push","method":"x","handler":7}; a non-null resultApi adds its JSON under
     * "resultAPI". optString turns a missing class or method into "".
     */
    public static JSONObject createResponse(ResultAPI resultApi, JSONObject requestJson) {
        JSONObject result = new JSONObject();
        try {
            result.put("class", requestJson.optString("class"));
            result.put("method", requestJson.optString("method"));
            result.put("handler", requestJson.opt("handler"));
            if (resultApi != null) {
                result.put("resultAPI", resultApi.toJson());
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Loads the class by name and calls the first public method whose name matches, as a static
     * call with a null receiver; overloads are not told apart. Returns null for void methods, the
     * method's value otherwise, and "" when no name matches or loading or invoking throws, for
     * example when the argument count does not fit.
     */
    public static Object invokeMethod(String className, String methodName, Object[] args) {
        try {
            Class<?> cls = Class.forName(className);
            Method[] declaredMethods = cls.getMethods();
            for (int i = 0; i < declaredMethods.length; i++) {
                if (declaredMethods[i].getName().equals(methodName)) {
                    if (declaredMethods[i].getReturnType().getName().equals("void")) {
                        declaredMethods[i].invoke(null, args);
                        return null;
                    }
                    return declaredMethods[i].invoke(null, args);
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Same lookup as the class-name version but invokes on the given instance, so instance methods
     * work; a null obj throws inside the try and yields "".
     */
    public static Object invokeMethod(Object obj, String methodName, Object[] args) {
        try {
            Class<?> cls = obj.getClass();
            Method[] declaredMethods = cls.getMethods();
            for (int i = 0; i < declaredMethods.length; i++) {
                if (declaredMethods[i].getName().equals(methodName)) {
                    if (declaredMethods[i].getReturnType().getName().equals("void")) {
                        declaredMethods[i].invoke(obj, args);
                        return null;
                    }
                    return declaredMethods[i].invoke(obj, args);
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

}
