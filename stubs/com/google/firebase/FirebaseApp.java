// Stand-in for Firebase (com.google.firebase): named app instances and their components.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final Context context;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.context = context.getApplicationContext();
        this.name = name;
        this.options = options;
    }

    /** A second app under the same name is refused, as Firebase does. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(context, name, options);
        apps.put(name, app);
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    /** A component of this app, such as FirebaseMessaging, built for it. */
    public <T> T get(Class<T> component) {
        try {
            return component.getConstructor(FirebaseApp.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no component " + component.getName(), e);
        }
    }
}
