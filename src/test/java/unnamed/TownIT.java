/*
 * Integration tests for the town screen: moving across its nine hotspots and into each house, the
 * sound level and its saving, the gate's quit, the notices that the periodic ping brings, and the
 * wise man's help. Each test starts in town with fresh heroes, steers with keys, and checks what
 * is shown, the recorded requests and the painted output, while the test server is changed under
 * its lock to trigger ping results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import org.junit.Test;

/** The town's hotspots, the ping's notices and the wise man. */
public class TownIT {

    @Test
    public void hotspotsHousesGateAndSound() throws Exception {
        inTown("Tia", "Tam");
        String[] names = {"Arena", "Tavern", "Home", "Town gate", "Market", "Wise man", "Academy", "Tower", "Sound: 50%"};
        // Down walks hotspots 0 to 8 and wraps to 0.
        for (int i = 0; i < 9; i++) {
            assertEquals(i, cursor());
            assertShown(names[i]);
            key(DOWN);
        }
        assertEquals(0, cursor());
        key(UP);
        assertEquals(8, cursor());
        // From 8, Left goes to 7 and two Rights to 8 then 0, so Left and Right step with the same
        // wrap.
        key(LEFT);
        key(RIGHT);
        key(RIGHT);
        assertEquals(0, cursor());

        // Each house opens, and going back puts the cursor on its hotspot again.
        int[] houses = {0, 41, 1, 48, 2, 42, 4, 45, 5, 46, 6, 43, 7, 44};
        String[] titles = {"Pick a fight:", "Tavern", "Hero overview:", "Buy & sell:", "Help categories:", "Buy skills:", "Buy magic:"};
        for (int i = 0; i < houses.length; i += 2) {
            open(houses[i], houses[i + 1]);
            assertShown(titles[i / 2]);
            key(RIGHT_SOFT);
            waitScreen(40);
            assertEquals(houses[i], cursor());
        }

        // The speaker cycles the level and saves it.
        cursorTo(8);
        // From 50%, each Select adds 25 and 100 wraps to 0; after four presses the level is 25,
        // the first byte of the saved prefs.
        for (String level : new String[]{"75", "100", "0", "25"}) {
            key(SELECT);
            assertShown("Sound: " + level + "%");
        }
        assertEquals(25, ((byte[]) call(midlet(), "loadPrefs"))[0]);

        // The gate asks first: the right soft key stays, Select quits.
        cursorTo(3);
        key(SELECT);
        waitPopup(storedText(39));
        key(RIGHT_SOFT);
        assertEquals(40, screen());
        assertNull(popup());
        key(SELECT);
        waitPopup(storedText(39));
        key(SELECT);
        waitFor("the game to close", () -> !running(), 10);

        // A restart reads the saved level back: Up from hotspot 0 wraps to the sound hotspot.
        startInTown();
        key(UP);
        assertShown("Sound: 25%");
    }

    @Test
    public void pingNoticesMailChallengeAndServerActions() throws Exception {
        inTown("Uma", "Ulf");
        assertEquals(1, get("mailPending"));
        assertEquals(1, get("challengePending"));
        // Both icons must be painted at these positions; each goes once its pending count reaches
        // 0.
        waitFor("the swords and the letter", () -> painted().contains("|@68,193|@93,193|"), 10);

        // The bot's challenge: its popup, then Decline.
        key(STAR);
        waitPopup("Grimbold");
        assertEquals(3, popupStyle());
        assertEquals("Grimbold#" + storedText(149) + "#Level 2, 0 wins", popupText());
        key(RIGHT_SOFT);
        waitFor("the swords to stop", () -> (Integer) get("challengePending") == 0, 10);
        assertEquals("n", lastRequest("chalreceive.pl").get("accept"));
        assertEquals("Grimbold", lastRequest("chalreceive.pl").get("name"));
        assertFalse(painted().contains("@68,193"));
        // With the challenge declined, this key reports that nobody is challenging.
        key('7');
        waitPopup("Sorry! Nobody#is challenging U");
        key(SELECT);

        // The letter follows the inbox at each ping; pings come every 5 s in the arena.
        key(SELECT);
        waitScreen(41);
        synchronized (server) {
            server.hero("Ulf").inbox.get(0).read = true;
        }
        waitFor("the letter to go", () -> (Integer) get("mailPending") == 0, 15);
        assertFalse(painted().contains("@93,193"));

        // Four queued actions come back as one popup at a time: the first in style 11, dismissed
        // with Right, then three made of the name and a stored text.
        server.pushAction("Ulf", -1, "A word#from the#keeper.");
        server.pushAction("Ulf", 2, "Mirelda");
        server.pushAction("Ulf", 3, "Kastor");
        server.pushAction("Ulf", 4, "Orvan");
        waitPopup("A word#from the#keeper.");
        assertEquals(11, popupStyle());
        key(RIGHT);
        int[] texts = {105, 106, 107};
        String[] names = {"Mirelda", "Kastor", "Orvan"};
        for (int i = 0; i < 3; i++) {
            String text = names[i] + "#" + storedText(texts[i]);
            waitPopup(text);
            assertEquals(text, popupText());
            key(SELECT);
        }
        // None of the popups leaves the arena.
        assertEquals(41, screen());
    }

    @Test
    public void wiseManCategoriesAndTexts() throws Exception {
        inTown("Vic", "Vin");
        open(5, 46);
        assertShown("Game controls", "Fight", "Hero", "Weapons", "Armour", "Skills", "Spells");
        key(SELECT);
        waitScreen(47);
        // The first category requests category 0.
        assertEquals("0", lastRequest("wiseman.pl").get("category"));
        assertShown("Keys", "Typing");
        key(DOWN);
        key(SELECT);
        waitPopup("Press a key again");
        assertEquals("Press a key again#within a second#for its next letter.#Clear deletes.", popupText());
        key(SELECT);
        waitScreen(47);

        // Back to the categories; up from the first wraps to the last.
        key(RIGHT_SOFT);
        waitScreen(46);
        // Up from the first category wraps to the last, which requests category 9.
        key(UP);
        assertShown("Community", "Clans", "Events");
        key(SELECT);
        waitScreen(47);
        assertEquals("9", lastRequest("wiseman.pl").get("category"));
        assertShown("Contests");
        key(RIGHT_SOFT);
        // Two right soft keys lead back to town, with the cursor on the wise man's hotspot.
        key(RIGHT_SOFT);
        waitScreen(40);
        assertEquals(5, cursor());
    }
}
