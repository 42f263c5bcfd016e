// Stand-in for Twitter Kit (com.twitter.sdk.android.core), not the Twitter API server: getService
// implements a retrofit service interface whose methods answer from the signed-in session. Only
// users/show is served: the session's user, 404 for any other id.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.models.User;

import java.io.IOException;
import java.lang.reflect.Proxy;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

public class TwitterApiClient {
    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> cls) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] { cls }, (proxy, method, args) -> {
            GET get = method.getAnnotation(GET.class);
            // Twitter Kit sends every call over HTTP through retrofit; this stub throws for
            // anything but users/show.
            if (get == null || !get.value().endsWith("users/show.json")) {
                throw new UnsupportedOperationException("not served by the stand-in: " + method);
            }
            Object userId = args == null ? null : args[0];
            // Only the session's own id gets a user here, with its name as both name and screen
            // name; the real API answers for any existing id.
            Response<User> response = userId != null && ((Number) userId).longValue() == session.getUserId()
                    ? Response.success(new User(session.getUserId(), session.getUserName(), session.getUserName(),
                    "https://pbs.twimg.com/profile_images/" + session.getUserId() + "/normal.png"))
                    : Response.error(404, ResponseBody.create(MediaType.get("application/json"), "{\"errors\":[{\"code\":50}]}"));
            return new AnsweredCall<>(response);
        });
    }

    private static final class AnsweredCall<T> implements Call<T> {
        private final Response<T> response;
        private boolean executed;
        private boolean canceled;

        AnsweredCall(Response<T> response) {
            this.response = response;
        }

        @Override
        public Response<T> execute() throws IOException {
            executed = true;
            return response;
        }

        @Override
        public void enqueue(retrofit2.Callback<T> callback) {
            executed = true;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(this, response));
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            return new AnsweredCall<>(response);
        }

        @Override
        public Request request() {
            return response.raw().request();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}
