// Stand-in for androidx.activity.ComponentActivity (androidx.activity, an AAR Maven Central does not
// serve): an android.app.Activity with a working Lifecycle (androidx.lifecycle:lifecycle-common) and
// registerForActivityResult, which launches through startActivityForResult and hands the parsed
// result to the callback from onActivityResult.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentActivity extends Activity implements LifecycleOwner {
    // Request codes of launchers start above the 16-bit codes callers use themselves.
    private static int nextRequestCode = 0x10000;

    /**
     * Kept only in this instance, whereas androidx saves pending request codes with the instance
     * state so that a recreated activity still gets its result.
     */
    private final SparseArray<Registration<?, ?>> registrations = new SparseArray<>();
    private final ActivityLifecycle lifecycle = new ActivityLifecycle();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * Registration works at any lifecycle state here, whereas androidx throws
     * IllegalStateException once the owner is at least STARTED.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        // Codes count up from 0x10000 one by one, whereas androidx picks them at random from that
        // value upward.
        final int requestCode = nextRequestCode++;
        final Registration<I, O> registration = new Registration<>(contract, callback);
        registrations.put(requestCode, registration);
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
            }

            @Override
            public void unregister() {
                registrations.remove(requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?, ?> registration = registrations.get(requestCode);
        if (registration != null) {
            registration.deliver(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handle(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handle(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handle(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    private static final class Registration<I, O> {
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }

    /** Moves its observers through the same events as the activity; a late observer catches up. */
    private final class ActivityLifecycle extends Lifecycle {
        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
        private Lifecycle.State state = Lifecycle.State.INITIALIZED;

        @Override
        public void addObserver(LifecycleObserver observer) {
            LifecycleEventObserver adapted = Lifecycling.lifecycleEventObserver(observer);
            if (observers.put(observer, adapted) != null) return;
            Lifecycle.State reached = Lifecycle.State.INITIALIZED;
            while (reached.compareTo(state) < 0 && observers.containsKey(observer)) {
                Lifecycle.Event event = Lifecycle.Event.upFrom(reached);
                reached = event.getTargetState();
                adapted.onStateChanged(ComponentActivity.this, event);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public Lifecycle.State getCurrentState() {
            return state;
        }

        void handle(Lifecycle.Event event) {
            state = event.getTargetState();
            for (Map.Entry<LifecycleObserver, LifecycleEventObserver> entry : new ArrayList<>(observers.entrySet())) {
                if (observers.containsKey(entry.getKey())) entry.getValue().onStateChanged(ComponentActivity.this, event);
            }
        }
    }
}
