/*
 * Tests the arena from town: random foes, friends, gladiators and invitations. It reads the tables
 * the game fills and the requests it sends. The table columns used are 1 for a text id, 2 for a
 * name and 3 for a state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

/** The arena: foe lists, challenges and invitations. */
public class ArenaIT {

    @Test
    public void foeListsChallengeAndInvite() throws Exception {
        inTown("Abe", "Axel");
        server.createAccount("Ria", "pw", "riakey");
        server.createHero("Ria", "Rook");
        // The heroes are changed while the server is locked, the same way Phone locks it to read
        // the request log.
        synchronized (server) {
            server.hero("Axel").friends.add("Orvan");
            server.hero("Axel").friends.add("Rook");
        }
        key(SELECT);
        waitScreen(41);

        // Random foes; Down on the last row asks for new ones.
        key(SELECT);
        waitScreen(54);
        String[][] foes = (String[][]) get("opponentTable");
        assertEquals(3, foes.length);
        assertShown(foes[0][2], foes[1][2], foes[2][2]);
        keys(DOWN, DOWN);
        assertEquals(2, cursor());
        // Down on the last row fetches a new random list, so arenachran.pl is sent a second time
        // and the cursor goes back to row 0.
        key(DOWN);
        waitScreen(54);
        assertEquals(2, count("arenachran.pl"));
        assertEquals(0, cursor());
        foes = (String[][]) get("opponentTable");
        int state = Integer.parseInt(foes[0][3]);
        key(SELECT);
        // A state below 4 shows stored text 99+state, so state 1 shows text 100. Any other state
        // shows the name and the stored text whose id is in column 1.
        waitPopup(state < 4 ? storedText(99 + state) : foes[0][2] + "#" + storedText(Integer.parseInt(foes[0][1])));
        key(RIGHT_SOFT);
        waitScreen(54);

        // Friends: a busy one is marked and only says so; the other takes the challenge.
        key(RIGHT_SOFT);
        waitScreen(41);
        key(DOWN);
        key(SELECT);
        waitScreen(52);
        assertShown("\u00f7 Orvan", "Rook");
        key(SELECT);
        waitPopup(storedText(100));
        key(SELECT);
        waitScreen(52);
        key(DOWN);
        key(SELECT);
        waitPopup("Rook#" + storedText(149) + "#Level 1, 0 wins");
        // Style 2 is the popup that asks before a challenge is sent.
        assertEquals(2, popupStyle());
        key(SELECT);
        waitPopup(storedText(103));
        assertEquals("Rook", lastRequest("chalissue.pl").get("name"));
        assertEquals("Axel", server.hero("Rook").challenger);
        key(SELECT);

        // Gladiators by level, then the special ones.
        key(RIGHT_SOFT);
        waitScreen(41);
        open(2, 58);
        assertShown("Ylva", "Kastor", "Mirelda", "Orvan");
        key(DOWN);
        key(SELECT);
        waitPopup(storedText(102));
        key(SELECT);
        key(RIGHT_SOFT);
        waitScreen(41);
        key(DOWN);
        key(SELECT);
        waitScreen(58);
        assertEquals(4, ((String[][]) get("optionRows")).length);
        // The fourth row lists the same four gladiators in reverse order.
        assertShown("Orvan", "Mirelda", "Kastor", "Ylva");
        key(RIGHT_SOFT);
        waitScreen(41);

        // Invite: two rows until a field is filled; the phone field takes digits only.
        open(4, 57);
        // With only two rows, two presses of Down wrap back to row 0.
        keys(DOWN, DOWN);
        assertEquals(0, cursor());
        key(SELECT);
        typeDigits("0170");
        // Star adds nothing to the digits-only field, so the number reads "01705".
        keys(STAR, '5', SELECT);
        assertEquals(1, cursor());
        key(SELECT);
        type("a");
        key(STAR);
        type("b.c");
        key(SELECT);
        assertEquals(2, cursor());
        assertShown("01705", "a@b.c", "Send invitation");
        key(SELECT);
        waitPopup("Invitation sent#to 01705.");
        assertEquals("a@b.c", lastRequest("invite.pl").get("email"));
        key(SELECT);
        waitScreen(41);
    }
}
