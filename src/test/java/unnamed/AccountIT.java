/*
 * Tests the account steps of the game: the version check, registering, logging in by password and
 * by stored key, paying, creating and deleting heroes, fatal answers and error reports. Each test
 * drives the emulated game only through Phone's key presses. It checks three things: screen ids
 * and popup text read from the game's fields by reflection, records read back from the phone's
 * record stores, and the requests the game server logged. start(true) wipes the record stores and
 * start(false) keeps them, so each step's stored key and texts carry over to the next start. Tests
 * in this class share one server, so accounts made earlier stay taken.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Version check, register, login, payment, heroes, fatal answers and error reports. */
public class AccountIT {

    @Test
    public void firstStartChecksTheVersionThenLogsInByKey() throws Exception {
        start(true);
        skipCredits();
        // Phone.waitFor raises every timeout below sixty seconds to sixty, so the small numbers
        // here only set a floor.
        waitFor("the notice", () -> "Welcome to the#test server.".equals(popupText()), 10);
        // The notice's start time. It is compared with the time the notice closes, to check that
        // it stays up.
        long shown = System.currentTimeMillis();
        waitFor("the key login", () -> lastRequest("login.pl") != null, 10);
        // The stores were just wiped, so no key is saved and the automatic login sends an empty
        // key field.
        assertEquals("", lastRequest("login.pl").get("key"));
        waitScreen(11);
        waitFor("the notice to go", () -> popup() == null, 10);
        long lasted = System.currentTimeMillis() - shown;
        // The check is only a lower bound. For example, a notice shown at 0 ms and gone at 5000 ms
        // passes, while one gone at 3000 ms fails.
        assertTrue("about five seconds, not " + lasted, lasted > 4000);
    }

    @Test
    public void registerInstallsAndOpensHeroCreation() throws Exception {
        start(true);
        register("ada", "pw");
        waitScreen(7);
        // The cast can fail while the game is still setting up, but waitFor swallows such runtime
        // exceptions and polls again.
        waitFor("the install messages", () -> (Integer) get("introStep") == 2, 20);
        waitFor("hero creation", () -> screen() == 30, 30);
        assertTrue(popupText().startsWith("Now it is time#to create your first#hero!"));
        // The nickname was typed as "ada" but the test expects the account under "Ada".
        assertEquals("Ada", server.account("Ada").nick);
        assertEquals("pw", lastRequest("register.pl").get("reqpass"));
        // After registering, the key the server issued must be the one saved in the watkey store.
        assertEquals(server.account("Ada").key, call(midlet(), "loadRecord", "watkey", -1));
        // Record 1 of watgreet holds the server's text version. The last test of this class sets
        // it back to t1.
        assertEquals("t1", storedText(1));
        assertEquals("Item bought!#It waits in#your home.", storedText(197));
        assertEquals("s1", call(midlet(), "loadRecord", "watscript", 1));
        for (String idx : new String[]{"1", "2", "3"}) {
            // One pmessages.pl request is expected for each of the indexes 1, 2 and 3.
            assertTrue(server.requests.stream().anyMatch(r -> "pmessages.pl".equals(r.get("script")) && idx.equals(r.get("idx"))));
        }

        // A nickname already taken: the stand-in's message, then the login screen.
        start(true);
        // The wipe clears only the phone, so the server still holds Ada and this second
        // registration must be refused.
        register("ada", "other");
        waitPopup("That nickname is#taken.");
        key(SELECT);
        waitScreen(11);
        assertNull(popup());

        // An empty nickname keeps the cursor on the two fields.
        start(true);
        skipCredits();
        waitScreen(11);
        closePopups();
        // Down moves to the password field and leaves the nickname empty.
        key(DOWN);
        key(SELECT);
        type("pw");
        key(SELECT);
        for (int i = 0; i < 5; i++) {
            key(DOWN);
            // With the nickname empty, the rows of the two actions (2 is login and 3 is register
            // in the other tests) stay out of reach however often Down is pressed.
            assertTrue(cursor() < 2);
        }
    }

    @Test
    public void loginByPasswordThenByKeyThenAfterNewTexts() throws Exception {
        // The account's key differs from anything on the wiped phone, so only the password login
        // can succeed.
        server.createAccount("Bea", "pw", "none");
        server.createHero("Bea", "Tybalt");
        start(true);
        skipCredits();
        waitScreen(11);
        closePopups();
        key(SELECT);
        type("bea");
        key(SELECT);
        key(SELECT);
        // "px" is a wrong password on purpose, so the first login attempt fails.
        type("px");
        key(SELECT);
        waitScreen(11);
        cursorTo(2);
        key(SELECT);
        waitPopup("Wrong nickname#or password.");
        key(SELECT);
        waitScreen(11);

        key(UP);
        key(SELECT);
        // One Clear takes "px" back to "p", and typing "w" then makes "pw".
        key(CLEAR);
        type("w");
        key(SELECT);
        waitScreen(11);
        cursorTo(2);
        key(SELECT);
        waitScreen(7);
        waitFor("the hero list", () -> screen() == 14, 40);
        // A password login also saves the account's key, and that saved key is what lets the next
        // start skip the login screen.
        assertEquals(server.account("Bea").key, call(midlet(), "loadRecord", "watkey", -1));

        start(false);
        skipCredits();
        waitScreen(14);
        // The texts are already current, so the start that logs in by key downloads none.
        assertEquals(0, count("pmessages.pl"));
        // The hero list always has two slots, and a free slot holds "".
        assertArrayEquals(new String[]{"Tybalt", ""}, (String[]) get("heroNames"));

        server.setTextVersion("t2");
        try {
            start(false);
            skipCredits();
            waitFor("the download screen", () -> screen() == 3, 20);
            waitFor("the hero list", () -> screen() == 14, 30);
            // A new text version makes the game download the three message packs again but not the
            // animation scripts.
            assertEquals(3, count("pmessages.pl"));
            assertEquals(0, count("panimscripts.pl"));
            assertEquals("t2", storedText(1));
            // Deleting a store that is there ends without an error.
            call(midlet(), "deleteStore", "watgreet");
            // After the store is deleted, loadRecord gives "" for record 1.
            assertEquals("", storedText(1));
        } finally {
            // The version is reset even when a check fails, so the later tests see t1.
            server.setTextVersion("t1");
        }
    }

    @Test
    public void paymentDueIsNeverPaid() throws Exception {
        // installed leaves a phone with a valid key, so the start below logs in by key and meets
        // the due payment.
        installed("Cid");
        server.markDue("Cid");
        start(false);
        skipCredits();
        waitPopup("Your play time#has run out.");
        assertEquals(5, screen());
        key(SELECT);
        waitFor("the pay screen", () -> popup() == null, 5);
        key(SELECT);
        waitPopup("Payment failed.");
        // The amount sent matches the "3 EUR" that the manual login offers further down.
        assertEquals("3", lastRequest("pay.pl").get("amount"));
        // The game stays open while the failure message shows, and it closes only on Select.
        assertTrue(running());
        key(SELECT);
        waitFor("the game to close", () -> !running(), 10);

        start(false);
        skipCredits();
        waitPopup("Your play time#has run out.");
        key(SELECT);
        waitFor("the pay screen", () -> popup() == null, 5);
        // The right soft key on the pay screen also closes the game.
        key(RIGHT_SOFT);
        waitFor("the game to close", () -> !running(), 10);

        // The manual login offers Pay or Back.
        start(true);
        skipCredits();
        waitScreen(11);
        closePopups();
        key(SELECT);
        type("cid");
        key(SELECT);
        key(SELECT);
        type("pw");
        key(SELECT);
        cursorTo(2);
        key(SELECT);
        waitPopup("Select pays 3 EUR.");
        key(RIGHT_SOFT);
        waitScreen(11);
        assertNull(popup());
    }

    @Test
    public void createHeroesInBothSlots() throws Exception {
        // Dan has no heroes yet, so the key login lands on hero creation, screen 30.
        installed("Dan");
        start(false);
        skipCredits();
        waitScreen(30);
        closePopups();
        key(SELECT);
        type("grimbold");
        key(SELECT);
        key(SELECT);
        assertEquals(32, screen());
        key(DOWN);
        key(SELECT);
        // Down then Select sets the gender to 'f' and moves the cursor on to row 2.
        assertEquals('f', get("heroGender"));
        assertEquals(2, cursor());
        key(SELECT);
        waitPopup("That name is#taken already.");
        // After the refusal, the name field holds "Grimbold2".
        assertEquals("Grimbold2", get("inputName"));
        key(SELECT);
        waitScreen(30);

        key(SELECT);
        // Nine presses of Clear empty the nine characters of "Grimbold2".
        key(CLEAR);
        key(CLEAR);
        key(CLEAR);
        key(CLEAR);
        key(CLEAR);
        key(CLEAR);
        key(CLEAR);
        key(CLEAR);
        key(CLEAR);
        type("fay");
        key(SELECT);
        cursorTo(2);
        key(SELECT);
        waitScreen(40);
        // Entering town starts the town music.
        assertEquals("/town.mid", get("midiName"));
        assertEquals(Player.STARTED, ((Player) get("audioPlayer")).getState());
        assertEquals("f", "" + server.hero("Fay").gender);
        assertEquals(server.hero("Fay"), server.account("Dan").slots[0]);

        // The right soft key in town goes back to the hero list, where Down selects the free
        // second slot.
        key(RIGHT_SOFT);
        waitScreen(14);
        key(DOWN);
        key(SELECT);
        waitScreen(30);
        key(SELECT);
        type("gil");
        key(SELECT);
        key(SELECT);
        key(SELECT);
        key(SELECT);
        waitScreen(40);
        assertEquals(server.hero("Gil"), server.account("Dan").slots[1]);
        assertArrayEquals(new String[]{"Fay", "Gil"}, (String[]) get("heroNames"));
    }

    @Test
    public void pickAndDeleteHeroesInEitherSlot() throws Exception {
        installed("Eve");
        server.createHero("Eve", "Hal");
        server.createHero("Eve", "Ivo");
        start(false);
        skipCredits();
        waitScreen(14);
        closePopups();
        // Down then Select picks the second slot's hero, as the charselectchoose.pl request shows.
        key(DOWN);
        key(SELECT);
        waitScreen(40);
        assertEquals("Ivo", lastRequest("charselectchoose.pl").get("charname"));
        key(RIGHT_SOFT);
        waitScreen(14);

        // The first slot goes, the second stays.
        cursorTo(2);
        key(SELECT);
        assertEquals(15, screen());
        key(SELECT);
        waitPopup("Are you sure?");
        key(SELECT);
        waitFor("the hero list", () -> screen() == 14 && ((String[]) get("heroNames"))[0].isEmpty(), 10);
        assertEquals("Hal", lastRequest("charselectdelete.pl").get("charname"));
        assertNull(server.hero("Hal"));

        // With the first slot free, the hero of the second slot goes.
        waitFor("the popup to close", () -> popup() == null, 5);
        // The same keys now delete the second slot's hero, even though the first slot is free.
        cursorTo(2);
        key(SELECT);
        key(SELECT);
        waitPopup("Are you sure?");
        key(SELECT);
        waitFor("the hero list", () -> screen() == 14 && ((String[]) get("heroNames"))[1].isEmpty(), 10);
        assertEquals("Ivo", lastRequest("charselectdelete.pl").get("charname"));
        assertArrayEquals(new String[]{"", ""}, (String[]) get("heroNames"));
    }

    @Test
    public void fatalVersionAndLostSession() throws Exception {
        // Only the first part of the fatal text is awaited, because popupText joins the popup
        // lines with '#'.
        server.setVersionFatal("This version is#too old. Please#get a new one.");
        try {
            start(true);
            skipCredits();
            waitPopup("This version is#too old.");
            key(SELECT);
            waitFor("the game to close", () -> !running(), 10);
        } finally {
            // The fatal answer is cleared in finally, so the later logins in this test get a
            // normal answer.
            server.setVersionFatal(null);
        }

        inTown("Fin", "Jem");
        // After the sessions expire, the game's next request in town gets a "Connection lost."
        // answer, and the game closes on Select.
        server.expireSessions();
        waitPopup("(sto)");
        assertTrue(popupText().startsWith("Connection lost."));
        key(SELECT);
        waitFor("the game to close", () -> !running(), 10);
    }

    @Test
    public void malformedAnswerIsReported() throws Exception {
        inTown("Gus", "Kit");
        // Only the next inbox.pl answer is malformed. Down then Select in town opens screen 48,
        // and Select there sends that request.
        server.malformNext("inbox.pl");
        key(DOWN);
        key(SELECT);
        waitScreen(48);
        key(SELECT);
        waitPopup("net(r13)");
        assertTrue(popupText().contains("NumberFormatException"));
        waitFor("the error report", () -> lastRequest("errorreport.pl") != null, 10);
        assertNotNull(lastRequest("errorreport.pl").get("id"));
        // The error report carries the same id as the request whose answer failed to parse.
        assertEquals(lastRequest("inbox.pl").get("id"), lastRequest("errorreport.pl").get("id"));
        assertTrue(lastRequest("errorreport.pl").get("msg").startsWith("net(r13)"));
        assertFalse(lastRequest("errorreport.pl").get("id").isEmpty());
    }
}
