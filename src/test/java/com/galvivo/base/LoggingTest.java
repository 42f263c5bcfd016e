/*
 * Checks where SDK log lines go, the queue of logs waiting to be sent, and the SDK clock. With
 * logging on, local lines reach the Android log under "HIVE_" plus the tag, and every line reaches
 * the listener. With logging off, only the listener hears the line, and only after the main looper
 * runs. The queue test pushes three logs and takes two-log transactions; the clock test sets a
 * base time and advances the looper.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.Logger;
import com.galvivo.example.FreshAppRunner;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK's log lines (where each goes), the queue of logs waiting to be sent, and the SDK's clock. */
@RunWith(FreshAppRunner.class)
public class LoggingTest {

    @Before
    public void start() {
        Configuration.setContext(RuntimeEnvironment.getApplication());
        // Each test runs in a fresh app, so the context is set again and earlier Android log lines
        // are cleared.
        ShadowLog.clear();
    }

    @Test
    public void withUseLogTheLocalLinesGoToTheAndroidLogUnderTheSdkTag() {
        Configuration.setUseLog(true);
        // The looper is idled after switching logging on and again after logging, so work posted
        // to the main thread has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heard = new ArrayList<>();
        Logger.setLoggerListener((tag, message) -> heard.add(tag + " " + message));

        LoggerImpl.i("Game", "local");
        LoggerImpl.dR("Game", "remote only");
        Logger.log(Logger.HIVELogType.HIVELogTypeT, "Game", "trace");
        shadowOf(Looper.getMainLooper()).idle();

        // Only the i line reaches the Android log, at INFO level. The dR line and the trace line
        // reach only the listener, which hears all three with the prefixed tag and a level letter.
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("HIVE_Game");
        assertEquals(1, lines.size());
        assertEquals(Log.INFO, lines.get(0).type);
        assertTrue(lines.get(0).msg.startsWith("local"));
        assertEquals(3, heard.size());
        assertTrue(heard.get(0).startsWith("HIVE_Game [I] local"));
    }

    @Test
    public void withLoggingOffOnlyTheListenerHearsTheLineAsGiven() {
        Configuration.setUseLog(false);
        // Stacked logs are discarded first, so lines from earlier work don't reach the new
        // listener.
        HiveRemoteLoggerV2.getInstance().discardStackedLog();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heard = new ArrayList<>();
        Logger.setLoggerListener((tag, message) -> heard.add(tag + " " + message));

        assertFalse(Logger.isActivateLogging());
        LoggerImpl.w("Game", "quiet");
        // Nothing is heard before the looper idles, since delivery to the listener is posted to
        // the main thread.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // With logging off, the listener gets the bare tag "Game" and the level letter, without
        // the "HIVE_" prefix.
        assertEquals(List.of("Game [W] quiet"), heard);
        assertTrue(ShadowLog.getLogsForTag("HIVE_Game").isEmpty());
    }

    @Test
    public void aRolledBackBatchReturnsInItsOrderAndACommittedOneIsGone() throws Exception {
        LogPersisterV2 queue = new LogPersisterV2("/test_log/");
        for (int i = 1; i <= 3; i++) {
            queue.pushBackLogs(new JSONObject().put("n", i));
        }

        // Rolling back puts the two taken logs back at the head in their old order, and committing
        // removes them. That leaves 3 alone.
        queue.getLogTransaction(2).rollback();
        assertEquals(List.of(1, 2, 3), numbers(queue));

        queue.getLogTransaction(2).commit();
        assertEquals(List.of(3), numbers(queue));
    }

    @Test
    public void theHiveTimeRunsFromItsBaseWithTheDevicesUptime() {
        assertFalse(HIVETime.isSetBaseTime());
        long wall = System.currentTimeMillis();
        assertTrue(Math.abs(HIVETime.HIVEGetHIVETime().getTime() - wall) < 1000);

        // With a base time of 1000 ms, idling the looper 300 ms advances the uptime, so the clock
        // reads 1000 + 300 = 1300.
        HIVETime.setBaseTime(new Timestamp(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(HIVETime.isSetBaseTime());
        assertEquals(1300, HIVETime.HIVEGetHIVETimeTimestamp().getTime());
    }

    private static List<Integer> numbers(LogPersisterV2 queue) {
        List<Integer> numbers = new ArrayList<>();
        // logDeque is read directly from this package to see the queue's order.
        for (JSONObject log : queue.logDeque) {
            numbers.add(log.optInt("n"));
        }
        return numbers;
    }
}
