/*
 * Checks that an uncaught crash is saved and reaches the server at the next login exactly once.
 * The report's source is "game" or "sdk" depending on the crash text.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class CrashReportTest extends SdkTestBase {

    static void crash(RuntimeException e) throws InterruptedException {
        // Throwing on a fresh thread reaches the default uncaught handler without failing the test
        // thread. join waits until the report has been written.
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        thread.join();
    }

    Map<String, String> reportAfterLogin(int count) throws Exception {
        HongguoSDK.getInstance().login();
        signIn();
        // Reports build up across logins, so waiting for count entries and taking the last one
        // returns the newest report.
        idleUntil(() -> server.reports.size() == count);
        return server.reports.get(count - 1);
    }

    @Test
    public void crashesAreReportedOnceAtTheNextLoginWithTheirSource() throws Exception {
        initSdk();
        crash(new IllegalStateException("boom in the game"));

        Map<String, String> game = reportAfterLogin(1);
        assertEquals(String.valueOf(GAME_ID), game.get("gameId"));
        assertTrue(game.get("logInfo").contains("IllegalStateException: boom in the game"));
        assertEquals("game", game.get("source"));

        crash(new IllegalStateException("boom in com.torvenix.sdk"));
        // The message names the SDK package, so this second report is tagged "sdk".
        assertEquals("sdk", reportAfterLogin(2).get("source"));
    }
}
