/*
 * Integration tests that boot the game and drive it only through key presses, emulator lifecycle
 * calls and the requests the test server records, polling until each expected screen, popup or
 * request appears. One checks the credits' length and the version request, one points the client
 * at a closed port to watch it retry, and one pauses and resumes to check the current screen
 * survives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, no server, pause and resume. */
public class StartIT {

    @Test
    public void creditsThenLogoAndVersionCheck() throws Exception {
        start(true);
        waitFor("the credits", () -> screen() == 2, 5);
        long begin = System.currentTimeMillis();
        waitFor("the logo", () -> screen() == 4, 10);
        long shown = System.currentTimeMillis() - begin;
        // Timed from the credits appearing to the logo appearing, so roughly five seconds of
        // credits must exceed 4000 ms.
        assertTrue("credits for about five seconds, not " + shown, shown > 4000);
        waitFor("the version check", () -> lastRequest("version.pl") != null, 5);
        assertEquals("03010502", lastRequest("version.pl").get("client"));

        // Started with false, the logo must already be current once the credits are skipped, with
        // no wait.
        start(false);
        skipCredits();
        assertEquals(4, screen());
    }

    @Test
    public void noServerTriesFourTimesThenTheCreditsAgain() throws Exception {
        int port;
        // Port 0 gets a free port, and closing the socket leaves nothing listening there, so every
        // request to the relay is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start(true, "http://127.0.0.1:" + port + "/relay");
        skipCredits();
        long begin = System.currentTimeMillis();
        waitFor("the setup popup", () -> popupText() != null && popupText().startsWith("Phone is not setup"), 30);
        long waited = System.currentTimeMillis() - begin;
        // Gaps of 2, 4 and 8 s add up to 14 s, so the popup cannot come before 13 s.
        assertTrue("tries 2, 4 and 8 s apart, not " + waited, waited > 13000);
        Thread.sleep(600);
        key(SELECT);
        waitFor("the credits again", () -> screen() == 2 && popup() == null, 5);
        waitFor("the next try", () -> screen() == 4, 10);
    }

    @Test
    public void resumeShowsTheScreenThatWasCurrent() throws Exception {
        start(true);
        skipCredits();
        waitScreen(11);
        Object game = game();
        // Pauses and restarts through the emulator's bridge, bypassing the UI.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        // Resume must reuse the same game object and keep screen 11, not build a new screen.
        assertSame(game, current());
        assertSame(game, game());
        assertEquals(11, screen());
    }
}
