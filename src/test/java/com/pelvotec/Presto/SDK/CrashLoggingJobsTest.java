/*
 * Installs CrashLogging for a started example host's activity, lets an exception escape a new
 * thread, and checks the report the host's crash server receives. The report must hold the
 * exception's string, a log containing its message, and the app's package name. The host is closed
 * by try-with-resources.
 */
package com.pelvotec.Presto.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The crash reporter a game installs as its uncaught-exception handler, over the SDK's own. */
@RunWith(FreshAppRunner.class)
public class CrashLoggingJobsTest {
    @Test
    public void anUncaughtExceptionIsReportedToTheCrashServer() throws Exception {
        try (ExampleHost host = ExampleHost.start(System.out)) {
            // Only constructed. Nothing else is called, so the constructor alone must install the
            // handler.
            new CrashLogging(host.getActivity());
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("out of gems");
            });
            thread.start();
            // join only waits for the thread to die, so the report is still polled below rather
            // than read at once.
            thread.join();

            List<JSONObject> reports = host.crashServer.getReports();
            // The lambda yields null until the server's list holds a report, and is re-evaluated
            // on each poll.
            JSONObject report = host.await(() -> reports.isEmpty() ? null : reports.get(0));
            assertEquals("java.lang.IllegalStateException: out of gems", report.getString("Exception"));
            assertTrue(report.getString("Log").contains("out of gems"));
            assertEquals(host.getActivity().getPackageName(), report.getString("PackageName"));
        }
    }
}
