// Stand-in for androidx.startup.InitializationProvider (androidx.startup, not served): the provider a
// manifest declares; at app start it runs each Initializer named in its <meta-data> with the value
// "androidx.startup", each dependency first and each initializer once.
package androidx.startup;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs initializers straight from onCreate, with a set of finished types local to that call,
 * rather than through the library's AppInitializer singleton, so no created result is kept for
 * later lookups.
 */
public class InitializationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext();
        try {
            Bundle metaData = context.getPackageManager().getProviderInfo(
                    new ComponentName(context, getClass()), PackageManager.GET_META_DATA).metaData;
            Set<Class<?>> done = new HashSet<>();
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    if ("androidx.startup".equals(metaData.getString(key))) {
                        initialize(context, Class.forName(key), done, new HashSet<>());
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static void initialize(Context context, Class<?> type, Set<Class<?>> done, Set<Class<?>> running) {
        if (done.contains(type)) return;
        if (!running.add(type)) throw new IllegalStateException("Cycle in the dependencies of " + type.getName());
        try {
            // A class that is not an Initializer fails this cast with a ClassCastException,
            // whereas the library skips such keys.
            Initializer<?> initializer = (Initializer<?>) type.getDeclaredConstructor().newInstance();
            for (Class<? extends Initializer<?>> dependency : initializer.dependencies()) {
                initialize(context, dependency, done, running);
            }
            initializer.create(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
        running.remove(type);
        done.add(type);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public String getType(Uri uri) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }
}
