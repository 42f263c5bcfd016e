package com.galvivo.example;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test as a new start of the app: in a sandbox of its own, so the SDK's static state
 * (its singletons, the signed-in player, the settings read once) begins empty, as in a new process.
 * Robolectric shares one sandbox among the tests of the same configuration; the test's own name,
 * kept out of the sandbox as a class that does not exist, makes each configuration unique.
 */
public class FreshAppRunner extends RobolectricTestRunner {
    public FreshAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(method.getDeclaringClass().getName() + "$" + method.getName() + "$FreshApp")
                .build();
    }
}
