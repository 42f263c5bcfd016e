// Stand-in for com.bumptech.glide.RequestBuilder (Glide, not served): into() loads the model on a
// background thread (HttpURLConnection for http(s), the ContentResolver for other URIs, a file for a
// path, the resources for an id), decodes it with BitmapFactory or ImageDecoder and hands the
// Drawable to the listener and then the target on the main thread. A newer request for the same
// view wins; nothing is delivered to a destroyed activity.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class RequestBuilder {
    private static final Map<Object, RequestBuilder> CURRENT = new WeakHashMap<>();
    private static final int TIMEOUT_MS = 2500;

    private final Context context;
    private final Object model;
    private boolean onlyRetrieveFromCache;
    private RequestListener<Drawable> listener;

    RequestBuilder(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    public RequestBuilder onlyRetrieveFromCache(boolean flag) {
        onlyRetrieveFromCache = flag;
        return this;
    }

    public RequestBuilder listener(RequestListener<Drawable> listener) {
        this.listener = listener;
        return this;
    }

    public DrawableImageViewTarget into(ImageView view) {
        return into(new DrawableImageViewTarget(view));
    }

    /**
     * No main-thread check here, unlike Glide, which throws when into() is called off the main
     * thread.
     */
    public <Y extends Target<Drawable>> Y into(Y target) {
        Object key = target instanceof DrawableImageViewTarget ? ((DrawableImageViewTarget) target).getView() : target;
        CURRENT.put(key, this);
        Handler main = new Handler(Looper.getMainLooper());
        Glide.EXECUTOR.execute(() -> {
            Drawable drawable = null;
            GlideException failure = null;
            DataSource source = DataSource.LOCAL;
            try {
                // Resource ids skip the memory cache and ignore onlyRetrieveFromCache, unlike
                // Glide, which caches them too.
                if (model instanceof Integer) {
                    drawable = decodeResource((Integer) model);
                } else if (model == null) {
                    throw new GlideException("Received null model");
                } else {
                    String url = (String) model;
                    Bitmap bitmap = Glide.MEMORY_CACHE.get(url);
                    source = DataSource.MEMORY_CACHE;
                    if (bitmap == null) {
                        // Only the memory cache is checked; Glide also looks in its disk cache
                        // before failing.
                        if (onlyRetrieveFromCache) throw new GlideException("Failed to load resource: not in the cache");
                        source = url.startsWith("http:") || url.startsWith("https:") ? DataSource.REMOTE : DataSource.LOCAL;
                        // Decodes at full size and only as a still bitmap, where Glide downsamples
                        // to the view and animates GIFs.
                        bitmap = decodeStream(url);
                        Glide.MEMORY_CACHE.put(url, bitmap);
                    }
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            } catch (GlideException e) {
                failure = e;
            } catch (IOException | RuntimeException e) {
                failure = new GlideException("Failed to load resource", e);
            }
            Drawable result = drawable;
            GlideException error = failure;
            DataSource dataSource = source;
            main.post(() -> {
                if (CURRENT.get(key) != this) return;
                CURRENT.remove(key);
                if (context instanceof Activity && ((Activity) context).isDestroyed()) return;
                if (result != null) {
                    if (listener == null || !listener.onResourceReady(result, model, target, dataSource, true)) {
                        target.onResourceReady(result);
                    }
                } else if (listener == null || !listener.onLoadFailed(error, model, target, true)) {
                    target.onLoadFailed(null);
                }
            });
        });
        return target;
    }

    /** An animated image (a GIF) comes back animatable from API 28; anything else as its resource drawable. */
    private Drawable decodeResource(int id) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                return ImageDecoder.decodeDrawable(ImageDecoder.createSource(context.getResources(), id));
            } catch (IOException | RuntimeException e) {
                // not a bitmap: the resources inflate it below
            }
        }
        return context.getDrawable(id);
    }

    private Bitmap decodeStream(String url) throws IOException, GlideException {
        InputStream in;
        HttpURLConnection connection = null;
        Uri uri = Uri.parse(url);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                connection.disconnect();
                throw new GlideException("Http request failed, status code: " + status);
            }
            in = connection.getInputStream();
        } else if (uri.getScheme() == null) {
            in = new FileInputStream(url);
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new GlideException("Failed to decode the image at " + url);
            return bitmap;
        } finally {
            in.close();
            if (connection != null) connection.disconnect();
        }
    }
}
