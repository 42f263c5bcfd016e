package com.galvivo.example;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs each test as a new start of the app: in a sandbox of its own, so the SDK's static state
 * (its singletons, the signed-in player, the settings read once) begins empty, as in a new process.
 * Robolectric shares one sandbox among the tests of the same configuration; the test's own name,
 * kept out of the sandbox as a class that does not exist, makes each configuration unique.
 * After its test the app's process ends: its sandbox leaves Robolectric's cache (which would keep
 * dozens of them) and is shut down, as Robolectric does with a sandbox it evicts.
 * Each app starts with the runtime's default crash handler in place, as on a device, which the
 * SDK's own handler (HiveActivity) hands on to: a thread an ended app left running that fails
 * prints its trace and does not end the JVM.
 */
public class FreshAppRunner extends RobolectricTestRunner {
    private static final Thread.UncaughtExceptionHandler RUNTIME_HANDLER = (thread, error) -> {
        System.err.println("Exception in thread \"" + thread.getName() + "\"");
        error.printStackTrace();
    };

    public FreshAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(method.getDeclaringClass().getName() + "$" + method.getName() + "$FreshApp")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Thread.setDefaultUncaughtExceptionHandler(RUNTIME_HANDLER);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        super.runChild(method, notifier);
        endApp(getSandbox(method));
    }

    private void endApp(Sandbox sandbox) {
        try {
            Object manager = field(RobolectricTestRunner.class, "sandboxManager").get(this);
            ((Map<?, ?>) field(manager.getClass(), "sandboxesByKey").get(manager)).values().remove(sandbox);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sandbox.shutdown();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
