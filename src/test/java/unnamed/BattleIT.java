/*
 * Tests a fight from town: answering the challenge a hero arrives with, planning a turn's actions
 * on the board, and sending the turn. It also covers playing the rounds back, spending the stat
 * points won, and fleeing. The planning screen is 89; Select on an icon opens its action list
 * (91), a path opens 92 and a target opens 93. Each planned move goes into moveRecords, and the
 * submit.pl request must carry the same action ids, paths and targets.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A fight: taking it up, planning a turn, playback, the result, fleeing. */
public class BattleIT {

    /** Fight on the challenge that came with the hero's entry to town, and wait for the board. */
    private static void fightTheChallenger() throws Exception {
        // The hero enters town with a challenge already pending from Grimbold.
        assertEquals(1, get("challengePending"));
        key(STAR);
        waitPopup("Grimbold");
        // Style 3 is the popup for a challenge the hero has received.
        assertEquals(3, popupStyle());
        key(SELECT);
        waitFor("the planning screen", () -> screen() == 89, 30);
    }

    private static Vector<String[]> moves() {
        @SuppressWarnings("unchecked")
        Vector<String[]> moves = (Vector<String[]>) get("moveRecords");
        return moves;
    }

    /** Picks the action at a row of an icon's list, drawn before it can be chosen. */
    private static void pick(int icon, int row) throws Exception {
        while (cursor() != icon) {
            key(RIGHT);
        }
        key(SELECT);
        // Screen 91 is the action list of the icon that was chosen.
        assertEquals(91, screen());
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        Thread.sleep(200);
        key(SELECT);
    }

    @Test
    public void aChallengeGoneThenFoughtThenFled() throws Exception {
        inTown("Hu", "Lea");
        // With the challenger cleared on the server, the challenge that already shows in town is
        // gone by the time it is accepted.
        server.hero("Lea").challenger = null;
        key(STAR);
        waitPopup("Grimbold");
        key(SELECT);
        waitPopup("The challenge#is gone.");
        assertEquals("y", lastRequest("chalreceive.pl").get("accept"));
        key(SELECT);
        waitScreen(40);

        server.hero("Lea").challenger = "Ylva";
        // The new challenger only reaches the game on its next ping. The key '7' opens that
        // challenge as well as Star does.
        waitFor("the next ping", () -> (Integer) get("challengePending") == 1, 15);
        key('7');
        waitPopup("Ylva");
        key(SELECT);
        waitFor("the planning screen", () -> screen() == 89, 30);
        assertEquals("Ylva", lastRequest("chalreceive.pl").get("name"));

        key(LEFT);
        // Left from icon 0 wraps round to icon 7, whose menu (screen 90) holds Leave on row 1.
        assertEquals(7, cursor());
        key(SELECT);
        assertEquals(90, screen());
        key(DOWN);
        key(SELECT);
        waitPopup("Leave now?");
        key(SELECT);
        waitScreen(40);
        assertNotNull(lastRequest("flee.pl"));
        // Fleeing counts as a loss for the hero.
        assertEquals(1, server.hero("Lea").losses);
    }

    @Test
    public void aFoeTakesUpTheHerosChallenge() throws Exception {
        inTown("Ivy", "Mo");
        key(SELECT);
        waitScreen(41);
        cursorTo(2);
        key(SELECT);
        waitScreen(58);
        String[][] rows = (String[][]) get("optionRows");
        int ylva = 0;
        // The row whose column 2 holds "Ylva" is searched for, because the order of the list is
        // not fixed here.
        while (!rows[ylva][2].equals("Ylva")) {
            ylva++;
        }
        cursorTo(ylva);
        key(SELECT);
        waitPopup("Ylva");
        assertEquals(2, popupStyle());
        key(SELECT);
        waitPopup("Challenge sent!");
        key(SELECT);

        waitFor("the foe's answer", () -> screen() == 88 && popupText() != null && popupText().startsWith("Ylva#"), 20);
        assertEquals("Ylva#" + storedText(104), popupText());
        waitFor("the heads", () -> get("headImage") != null && get("enemyHeadImage") != null, 10);
        assertEquals(39, ((Image) get("headImage")).getWidth());
        assertEquals("3", lastRequest("pgethead.pl").get("headflag"));
        assertEquals(6, get("playerCell"));
        assertEquals(11, get("enemyCell"));
        // Each obstacle pair starts with a board cell, here cells 3, 9 and 20.
        assertArrayEquals(new int[][]{{3, 1}, {9, 2}, {20, 3}}, (int[][]) get("obstacleCells"));
        assertEquals(7, ((Vector<?>) get("actionGroups")).size());
        key(SELECT);
        waitFor("the planning screen", () -> screen() == 89, 10);
    }

    @Test
    public void planATurnAndPlayItBack() throws Exception {
        inTown("Jo", "Ned");
        fightTheChallenger();

        key(RIGHT);
        assertEquals(1, cursor());
        key(LEFT);
        assertEquals(0, cursor());

        // Magic has seven actions on two pages; the dearest no longer fits once time is spent.
        pick(6, 5);
        // Storm, on row 5 of the magic list, can still be chosen before any time is spent.
        assertEquals(1, ((int[]) get("optionEnabled"))[5]);
        assertEquals(89, screen());
        assertEquals("166", moves().get(0)[1]);
        key(SELECT);
        for (int i = 0; i < 6; i++) {
            key(DOWN);
        }
        // The Storm flag is set to 0 by the time the list is shown again, once action 166 has used
        // up time.
        waitFor("Storm greyed", () -> ((int[]) get("optionEnabled"))[5] == 0, 5);
        key(SELECT);
        assertEquals(91, screen());
        // Select on the greyed row adds no move, and the list stays open.
        assertEquals(1, moves().size());
        key(RIGHT_SOFT);

        // A path: the edge and obstacles block, right soft key cancels all of it.
        pick(0, 0);
        assertEquals(92, screen());
        // The hero starts on cell 6, where Left is blocked by the edge. Two presses of Right reach
        // cell 8 and the third is blocked, so two steps are placed.
        keys(LEFT, RIGHT, RIGHT, RIGHT);
        assertEquals(8, get("placingCell"));
        assertEquals(2, get("placedCount"));
        key(RIGHT_SOFT);
        assertEquals(89, screen());
        assertEquals(0, get("placedCount"));
        assertEquals(6, get("placingCell"));

        // Stepping back removes a step; Select ends the path.
        pick(0, 0);
        // Down adds 6 to the cell (6 to 12), Right goes to 13, and Left back onto 12 takes that
        // step away, leaving one step.
        keys(DOWN, RIGHT, LEFT);
        assertEquals(1, get("placedCount"));
        keys(RIGHT, RIGHT, RIGHT, RIGHT, SELECT);
        // The path lists the starting cell and then each step: 12, and then 13 to 16 from four
        // presses of Right.
        assertEquals("6_12_13_14_15_16", moves().get(1)[2]);

        // A target wraps round the edges; right soft key undoes the last move.
        pick(2, 0);
        assertEquals(93, screen());
        keys(UP, RIGHT, RIGHT, LEFT, SELECT);
        assertEquals("11", moves().get(2)[2]);
        key(RIGHT_SOFT);
        // The right soft key dropped the target move, leaving the magic move and the path.
        assertEquals(2, moves().size());
        pick(2, 0);
        keys(UP, RIGHT, SELECT);

        while (cursor() != 7) {
            key(RIGHT);
        }
        key(SELECT);
        key(SELECT);
        waitPopup("End your turn");
        key(SELECT);
        waitFor("the moves sent", () -> lastRequest("submit.pl") != null, 5);
        Map<String, String> submit = lastRequest("submit.pl");
        assertEquals("166", submit.get("a1"));
        assertEquals("101", submit.get("a2"));
        assertEquals("6_12_13_14_15_16", submit.get("e2"));
        assertEquals("121", submit.get("a3"));
        assertEquals("11", submit.get("e3"));
        // The times sent grow from the first move to the last.
        assertTrue(Integer.parseInt(submit.get("t1")) <= Integer.parseInt(submit.get("t3")));

        Set<Integer> screens = new TreeSet<Integer>();
        Set<String> results = new TreeSet<String>();
        waitFor("the rounds", () -> screen() == 18 && "Both sides have#moved. Watch#the round!".equals(popupText()), 15);
        assertNotNull(lastRequest("battleping.pl"));
        key(SELECT);
        // The screens seen during playback are collected, together with the result lines that
        // screen 99 shows from fields 7 and 8.
        waitFor("the next turn", () -> {
            screens.add(screen());
            String[] fields = (String[]) get("battleFields");
            if (fields != null && screen() == 99) {
                results.add(fields[7] + " " + fields[8]);
            }
            return screen() == 88 && popupText() != null;
        }, 60);
        assertEquals(storedText(42), popupText());
        assertTrue(screens.toString(), screens.containsAll(java.util.Arrays.asList(96, 97, 98, 99)));
        assertTrue(results.toString(), results.contains("142 You: Shoot") && results.contains("143 Grimbold: Strike"));
        assertEquals(8, get("healthPoints"));
        waitFor("the second turn", () -> screen() == 89, 20);
        // A new turn starts with no planned moves.
        assertEquals(0, get("moveCount"));
    }

    @Test
    public void aTurnSentByItselfWinsAndTheHeroGrows() throws Exception {
        inTown("Kim", "Oda");
        fightTheChallenger();
        for (int i = 0; i < 4; i++) {
            pick(2, 0);
            // Four attacks on cell 11, followed by the magic below, use up the turn's time.
            keys(LEFT, SELECT);
        }
        pick(6, 5);
        waitFor("the turn sent by itself", () -> lastRequest("submit.pl") != null, 60);
        // At least 72 units of time are used, so the turn is sent without End being chosen.
        assertTrue((Integer) get("timeUsed") >= 72);
        assertEquals("11", lastRequest("submit.pl").get("e4"));

        waitFor("the rounds", () -> screen() == 18 && popup() != null, 15);
        key(SELECT);
        waitFor("the end", () -> storedText(43).equals(popupText()), 40);
        waitFor("the result", () -> popupText() != null && popupText().startsWith("You beat Grimbold!"), 15);
        // The sleep gives the result popup the same 550 ms that waitPopup leaves before a key.
        Thread.sleep(550);
        key(SELECT);
        waitPopup("You earned stat");
        key(SELECT);
        waitScreen(103);
        // Field 0 of heroStats holds the points left to spend.
        assertEquals("2", ((String[]) get("heroStats"))[0]);
        key(SELECT);
        waitPopup("Strength:");
        key(SELECT);
        assertEquals("23", ((String[]) get("heroStats"))[1]);
        key(DOWN);
        key(SELECT);
        waitPopup("Intellect:");
        key(SELECT);
        waitScreen(104);
        // Both raised stats, strength and intellect, are sent in a single incabil.pl request.
        assertEquals("23", lastRequest("incabil.pl").get("str"));
        assertEquals("23", lastRequest("incabil.pl").get("int"));
        assertEquals(23, server.hero("Oda").stats[1]);

        // Rows 0 to 3 each open a battle report of their own type, and the right soft key goes
        // back.
        for (int type = 0; type < 4; type++) {
            cursorTo(type);
            key(SELECT);
            waitScreen(106);
            assertEquals("" + type, lastRequest("battlereport.pl").get("type"));
            assertTrue(((String[][]) get("optionRows")).length > 0);
            key(RIGHT_SOFT);
        }
        cursorTo(4);
        key(SELECT);
        waitPopup("Action successful.");
        // Row 4 adds the beaten foe to the hero's friends.
        assertTrue(server.hero("Oda").friends.contains("Grimbold"));
        waitFor("the popup to close", () -> popup() == null, 5);
        cursorTo(5);
        key(SELECT);
        waitScreen(40);
        assertEquals(1, server.hero("Oda").wins);
    }
}
