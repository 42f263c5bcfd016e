package com.galvivo.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: Robolectric is the device. main runs the one test below, which opens the example host
 * and hands it standard input, a HivePlugin request or a URL to follow a line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RunExample {
    /** Robolectric may write to System.out; the example's own lines go to the stream it was started with. */
    private static final PrintStream OUT = System.out;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RunExample.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (ExampleHost host = ExampleHost.start(OUT)) {
            host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
    }
}
