package com.galvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.base.HiveRemoteLoggerV2;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import androidx.startup.InitializationProvider;
import backend.BackendServer;
import backend.IAPEndpoints;
import chatserver.ChatServer;
import crashserver.CrashServer;
import wechatapi.WeChatApiServer;

/**
 * The example host: what a game and the device do around the SDK, under Robolectric.
 *
 * start() starts the stand-in servers, points the SDK at them through its own setters, runs the
 * manifest's InitializationProvider as the app's start does, and creates the game's Activity and
 * its engine bridge. request(json) hands a HivePlugin request to executeNative and runs the main
 * looper and the background threads until its reply is in; playUrl(url) plays the user following
 * a link on the web page on screen. Activities and services the SDK starts inside the app are
 * started as the system would; an Activity it finishes with a result answers the one that
 * started it.
 */
public class ExampleHost implements Closeable {
    /** How long a request may take; how long a shown web page may stay quiet before the user is asked. */
    static final long TIMEOUT_MS = 30000, USER_TURN_MS = 1500, STEP_MS = 10;
    /** The system's permission dialog, which Activity.requestPermissions starts for a result. */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS",
            REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
            REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    public final BackendServer backend;
    public final ChatServer chatServer;
    public final CrashServer crashServer;
    public final WeChatApiServer weChat;
    public final EnginePlugin plugin;
    private final PrintStream out;
    /** The game's Activity, then the activities the SDK started over it, and their request codes. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /** Other apps the SDK started for a result, with the activity each answers, oldest first. */
    private final List<Object[]> outsideStarts = new ArrayList<>();
    /** The request whose reply is still awaited, or null. */
    private JSONObject pending;
    /** The crash handler before the SDK put its own (HiveActivity.onCreate), given back on close. */
    private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

    private ExampleHost(PrintStream out) throws IOException {
        this.out = out;
        backend = BackendServer.start();
        chatServer = ChatServer.start();
        // The crash reporter's server is reached as the proxy of plain http (loopback stays direct);
        // the setting outlives the run, so that no later request leaves the machine either.
        crashServer = CrashServer.start();
        System.setProperty("http.proxyHost", crashServer.getHost());
        System.setProperty("http.proxyPort", String.valueOf(crashServer.getPort()));
        // The device has the WeChat app; WeChat's token service is its stand-in, which the setup
        // reply's mirror map points WeChat's URLs at, and whose key the app trusts.
        weChat = WeChatApiServer.start();
        backend.getState().mirror = weChat.getMirror();
        HttpsURLConnection.setDefaultSSLSocketFactory(weChat.getClientSocketFactory());
        PackageInfo weChatApp = new PackageInfo();
        weChatApp.packageName = "com.tencent.mm";
        weChatApp.setLongVersionCode(0x22000001);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChatApp);
        Robolectric.setupContentProvider(InitializationProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
        grantRequestedPermissions();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create();
        activities.add(game);
        Configuration.setZone(Configuration.ZoneType.SANDBOX);
        for (UrlManager.UrlKeys key : UrlManager.UrlKeys.values()) {
            UrlManager.getInstance().setUrl(key.getValue(), backend.getBaseUrlHex(key.getValue()));
        }
        Property.getInstance().setValue("chat.server", chatServer.getAddress());
        listCatalogInStores();
        game.start().postCreate(null).resume().visible().windowFocusChanged(true);
        plugin = new EnginePlugin(out);
    }

    /**
     * Lists the app's Play products of the backend's catalog (the only market it holds at start) in
     * the Play stand-in, as the store's console holds them, at $0.99; purchases stay unpaid.
     */
    private void listCatalogInStores() {
        try {
            for (IAPEndpoints.Product product : backend.getState().iap.catalog(Configuration.getAppId()).markets.get(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.getValue())) {
                BillingClient.addSku(new JSONObject().put("productId", product.marketPid).put("type", product.type.equals("subscription") ? "subs" : "inapp")
                        .put("price", "$0.99").put("price_amount_micros", 990000).put("price_currency_code", "USD").put("title", product.title)
                        .put("description", product.title).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the servers, points the SDK at them and opens the game; replies are printed to out. */
    public static ExampleHost start(PrintStream out) throws IOException {
        return new ExampleHost(out);
    }

    public GameActivity getActivity() {
        return (GameActivity) activities.get(0).get();
    }

    /** Reads requests and URLs, one a line, until the input ends. */
    public void run(BufferedReader input) throws IOException {
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("{")) {
                request(line);
            } else if (line.equals("result OK") || line.equals("result CANCELED")) {
                answerOutsideApp(line.endsWith("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            } else if (line.equals("back")) {
                back();
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                playUrl(line);
            }
        }
    }

    /**
     * Hands a request to HivePlugin.executeNative, prints the immediate answer and runs until a
     * reply of the same class and method is in. Returns that reply, or the immediate answer when
     * there is one, or null while the request waits for the user (a web page on screen, another
     * app).
     */
    public JSONObject request(String json) {
        out.println("request " + json);
        int seen = plugin.getReplies().size();
        String answer = plugin.executeNative(json);
        out.println("answer " + answer);
        try {
            pending = new JSONObject(json);
        } catch (Exception e) {
            pending = null;
        }
        if (answer != null && !answer.isEmpty()) {
            runFor(USER_TURN_MS / 5);
            JSONObject reply = replyAfter(seen);
            pending = null;
            return reply != null ? reply : parse(answer);
        }
        return awaitReply(seen);
    }

    /**
     * Plays the user following url on the web page on screen: the page's WebViewClient gets it, as a
     * WebView hands it a link the user taps; a URL the client leaves to the WebView is loaded. Then
     * runs until the awaited request's reply is in and returns it (null as request() does).
     */
    public JSONObject playUrl(String url) {
        out.println("url " + url);
        int seen = plugin.getReplies().size();
        WebView view = shownWebView();
        if (view == null) {
            out.println("no web page on screen");
            return null;
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(view, new Link(url))) {
            view.loadUrl(url);
        }
        return awaitReply(seen);
    }

    /**
     * Plays the user in the other app the SDK started for a result (a sign-in app, a store): it
     * answers resultCode with the intent it was started with, as the stand-ins of those apps
     * read it, or with no data for RESULT_CANCELED (the user backed out). Then runs as playUrl
     * does. Returns that reply, or null.
     */
    public JSONObject answerOutsideApp(int resultCode) {
        out.println("result " + (resultCode == Activity.RESULT_OK ? "OK" : resultCode == Activity.RESULT_CANCELED ? "CANCELED" : resultCode));
        int seen = plugin.getReplies().size();
        if (outsideStarts.isEmpty()) {
            out.println("no other app is waiting for the user");
            return null;
        }
        Object[] start = outsideStarts.remove(0);
        ShadowActivity.IntentForResult started = (ShadowActivity.IntentForResult) start[1];
        if (REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            answerPermissions((Activity) start[0], started, resultCode == Activity.RESULT_OK);
            return awaitReply(seen);
        }
        shadowOf((Activity) start[0]).callOnActivityResult(started.requestCode, resultCode, resultCode == Activity.RESULT_CANCELED ? null : started.intent);
        return awaitReply(seen);
    }

    /**
     * Plays the user pressing the back key: it goes down and up to the window in front, as the
     * device hands it a key: of the top activity's windows, a dialog (which sits above the
     * activity's own window, whenever it was shown), the last shown first. Then runs as playUrl
     * does.
     */
    public JSONObject back() {
        out.println("back");
        int seen = plugin.getReplies().size();
        Object token = activities.get(activities.size() - 1).get().getWindow().getAttributes().token;
        View front = null;
        int frontType = -1;
        for (View window : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (params.token == token && params.type >= frontType) {
                front = window;
                frontType = params.type;
            }
        }
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return awaitReply(seen);
    }

    /** The WebView in the top-most window that holds one (the windows of activities and dialogs). */
    public WebView shownWebView() {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            WebView view = findWebView(windows.get(i), true);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The WebView of the top-most window, shown or not (a page may hide it until it has loaded). */
    public static WebView loadingWebView() {
        List<View> windows = windows();
        return findWebView(windows.get(windows.size() - 1), false);
    }

    /** The shown view of an id, in the top-most window that holds one. */
    public static View shownView(int id) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** The root views of the windows of activities and dialogs, the top-most last. */
    public static List<View> windows() {
        return ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(ExampleHost.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
    }

    /** Runs the device until the value is there (or 20 s have passed) and returns it. */
    public <T> T await(Supplier<T> value) {
        for (long end = System.currentTimeMillis() + 20000; value.get() == null && System.currentTimeMillis() < end; ) {
            runFor(20);
        }
        return value.get();
    }

    /** Lets the main looper and the background threads run for a while. */
    public void runFor(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            step();
        }
    }

    @Override
    public void close() {
        activities.get(activities.size() - 1).pause();
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).stop().destroy();
        }
        // The app's process ends: its log senders' timers, which outlive a Robolectric sandbox, stop
        // sending, and the SDK's crash handler (which ends the process) goes with it.
        AnalyticsImpl.getInstance().setTransferReadyState(false);
        HiveRemoteLoggerV2.getInstance().discardStackedLog();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        backend.close();
        crashServer.close();
        weChat.close();
        try {
            chatServer.close();
        } catch (IOException e) {
            // the server is going away either way
        }
    }

    /**
     * Runs until the awaited request's reply is in, or a web page on screen or another app has
     * waited for the user for a while; with no request awaited, runs a while for what the user set
     * going.
     */
    private JSONObject awaitReply(int seen) {
        if (pending == null) {
            runFor(USER_TURN_MS);
            return null;
        }
        long start = System.currentTimeMillis(), quietSince = start;
        while (System.currentTimeMillis() - start < TIMEOUT_MS) {
            JSONObject reply = replyAfter(seen);
            if (reply != null) {
                runFor(USER_TURN_MS / 5);
                pending = null;
                return reply;
            }
            if (step() || (outsideStarts.isEmpty() && shownWebView() == null)) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > USER_TURN_MS) {
                out.println(outsideStarts.isEmpty() ? "waiting for the user on the web page on screen"
                        : "waiting for the user in another app (result OK or result CANCELED)");
                return null;
            }
        }
        out.println("no reply yet");
        return null;
    }

    /** The first reply after the first seen ones that answers the awaited request. */
    private JSONObject replyAfter(int seen) {
        List<JSONObject> replies = plugin.getReplies();
        for (int i = seen; pending != null && i < replies.size(); i++) {
            JSONObject reply = replies.get(i);
            if (reply.optString("class").equals(pending.optString("class"))
                    && reply.optString("method").equals(pending.optString("method"))) {
                return reply;
            }
        }
        return null;
    }

    /**
     * One step of the device: the main looper catches up with the clock, started components start.
     * Returns whether the main looper had work to do.
     */
    private boolean step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean busy = !looper.isIdle();
        looper.idleFor(Duration.ofMillis(STEP_MS));
        startStarted();
        answerFinished();
        return busy;
    }

    /**
     * Starts the activities and services the SDK started that the app's manifest declares; a new
     * activity covers (pauses) the one on top, which gets its result.
     */
    private void startStarted() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(getActivity()).getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
            ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
            if (intent.getComponent() == null || packageManager.resolveActivity(intent, 0) == null) {
                out.println("started outside the app: " + intent);
                if (started.requestCode >= 0) {
                    outsideStarts.add(new Object[] { top.get(), started });
                }
                continue;
            }
            top.pause();
            ActivityInfo info = packageManager.resolveActivity(intent, 0).activityInfo;
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            ActivityController<? extends Activity> activity = Robolectric.buildActivity(classOf(name, Activity.class), intent).setup();
            activities.add(activity);
            requestCodes.put(activity.get(), started.requestCode);
        }
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getComponent() != null && packageManager.resolveService(service, 0) != null) {
                Robolectric.buildService(classOf(service.getComponent().getClassName(), Service.class), service).create().startCommand(0, 1);
            }
        }
    }

    /** An activity the SDK finished goes away; the one below comes back with its result. */
    private void answerFinished() {
        for (int i = activities.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            Activity activity = controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                activities.remove(i);
                Integer requestCode = requestCodes.remove(activity);
                if (!activity.isDestroyed()) {
                    controller.pause().stop().destroy();
                }
                if (i == activities.size()) {
                    ActivityController<? extends Activity> below = activities.get(i - 1);
                    if (requestCode != null && requestCode >= 0) {
                        shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    below.resume();
                }
            }
        }
    }

    /**
     * Plays the user in the system's permission dialog: OK allows every permission asked for, any
     * other answer denies them; the activity that asked gets the dialog's answer as the system
     * hands it over, and so onRequestPermissionsResult.
     */
    private static void answerPermissions(Activity activity, ShadowActivity.IntentForResult started, boolean allow) {
        String[] names = started.intent.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        }
        Intent answer = new Intent().putExtra(REQUEST_PERMISSIONS_NAMES, names).putExtra(REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                ReflectionHelpers.ClassParameter.from(int.class, started.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer),
                ReflectionHelpers.ClassParameter.from(String.class, "ACTIVITY_RESULT"));
    }

    /** The device's user has granted the app the permissions its manifest asks for. */
    private static void grantRequestedPermissions() {
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The class a component name stands for (an activity-alias stands for its target). */
    private static <T> Class<? extends T> classOf(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static WebView findWebView(View view, boolean shownOnly) {
        if (shownOnly && view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                WebView found = findWebView(group.getChildAt(i), shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** A link the user follows on a page, as the WebView hands it to its client. */
    private static class Link implements WebResourceRequest {
        private final Uri uri;

        Link(String url) {
            uri = Uri.parse(url);
        }

        @Override
        public Uri getUrl() {
            return uri;
        }

        @Override
        public boolean isForMainFrame() {
            return true;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return true;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
