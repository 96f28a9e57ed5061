/*
 * Integration tests for the tavern's menus, each starting in town with fresh heroes and switching
 * between them to act on both sides of a mail, a friend request or a clan. The helpers below bring
 * the game to a screen (town, tavern, a menu row, the chief's area) so each test step starts from
 * a known place. Results are checked three ways: what is shown, the parameters of the last
 * recorded request, and the test server's hero data, which the tests also edit under the server's
 * lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static unnamed.Phone.*;

import gameserver.GameServer;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The tavern: mail, friends and bans, rankings and clans. */
public class TavernIT {

    /** Back to town, then into the game as the hero of this slot. */
    private static void play(int slot) throws Exception {
        // Town, then the right soft key to screen 14, where the row of the slot opens and town
        // comes back.
        backTo(40);
        key(RIGHT_SOFT);
        waitScreen(14);
        open(slot, 40);
    }

    /** From town or the tavern, a row of the tavern. */
    private static void tavern(int row) throws Exception {
        // Only town needs hotspot 1 opened first, which leads to the tavern's screen 48; inside
        // the tavern the cursor goes straight to the row.
        if (screen() == 40) {
            open(1, 48);
        }
        cursorTo(row);
        key(SELECT);
        waitIdle();
    }

    private static List inbox() throws Exception {
        tavern(0);
        waitCurrent("Inbox");
        return (List) current();
    }

    private static String formText(int item) {
        return ((StringItem) ((Form) current()).get(item)).getText();
    }

    /**
     * Sending must bring back the tavern with the game canvas current again, so the text box is
     * gone.
     */
    private static void send(String text) throws Exception {
        ((TextBox) current()).setString(text);
        command("Send");
        waitScreen(48);
        assertSame(game(), current());
    }

    @Test
    public void inboxReadReplyWriteAndDelete() throws Exception {
        inTown("Bel", "Bram", "Brin");
        // A new hero has one mail, from Herald; reading it swaps its row's icon from unread to
        // read on the same list object.
        List list = inbox();
        assertEquals(1, list.size());
        assertEquals("Herald", list.getString(0));
        assertSame(get(midlet(), "unreadIcon"), list.getImage(0));
        command("Read");
        waitCurrent("Welcome");
        assertEquals("From: Herald\n", formText(0));
        assertEquals("Welcome to Orumant, Bram. Visit the market, then the arena.", formText(1));
        command("Back");
        assertSame(list, current());
        assertSame(get(midlet(), "readIcon"), list.getImage(0));

        // Write: the names list, Cancel goes back to it, Send delivers.
        command("Back");
        waitScreen(48);
        // Write is the row below the inbox.
        key(DOWN);
        key(SELECT);
        waitCurrent("Names");
        pick("Brin");
        waitCurrent("To: Brin");
        command("Cancel");
        waitCurrent("Names");
        pick("Brin");
        send("Meet me at the arena");
        // The server stores it as Brin's second mail, after Herald's.
        assertEquals("Brin", lastRequest("sendmail.pl").get("receivername"));
        assertEquals("Meet me at the arena", server.hero("Brin").inbox.get(1).body);

        // Brin reads it, replies from the mail, and deletes both mails.
        play(1);
        list = inbox();
        assertEquals(2, list.size());
        assertSame(get(midlet(), "unreadIcon"), list.getImage(1));
        list.setSelectedIndex(1, true);
        command("Read");
        // The title keeps the body's first 16 characters: "Meet me at the a".
        waitCurrent("Meet me at the a");
        assertEquals("From: Bram\n", formText(0));
        command("Reply");
        waitCurrent("To: Bram");
        send("I will be there");
        // Fetched again after the reply; full is kept so the wait below can tell it from the new
        // list shown after the deletion.
        List full = inbox();
        full.setSelectedIndex(1, true);
        command("Read");
        waitCurrent("Meet me at the a");
        command("Delete");
        waitFor("one mail left", () -> current() instanceof List && ((List) current()).size() == 1 && current() != full, 10);
        assertEquals("Herald", ((List) current()).getString(0));
        command("Delete");
        waitFor("an empty inbox", () -> current() instanceof List && ((List) current()).size() == 0, 10);
        // An empty inbox keeps only one command, Back.
        assertEquals(1, ((Vector<?>) call(current(), "getCommands")).size());
        command("Back");
        waitScreen(48);
        assertEquals(0, server.hero("Brin").inbox.size());

        // Fifteen mails or more: a notice first.
        synchronized (server) {
            for (int i = 0; i < 13; i++) {
                GameServer.Mail mail = new GameServer.Mail();
                // Distinct ids 9000 to 9012.
                mail.id = 9000 + i;
                mail.from = "Ylva";
                server.hero("Bram").inbox.add(mail);
            }
        }
        play(0);
        tavern(0);
        waitPopup(storedText(30));
        key(SELECT);
        waitCurrent("Inbox");
        assertEquals(15, ((List) current()).size());
        // The added mails come after the two existing ones, so row 1 is still Brin's reply.
        assertEquals("Brin", ((List) current()).getString(1));
    }

    @Test
    public void friendsAndBans() throws Exception {
        inTown("Cal", "Cora");
        tavern(2);
        waitScreen(70);
        // Three adds on row 0, then one on row 1: "ylva" and "zog" reach the server, the empty
        // name does not, and only "zog" brings up a notice.
        String[] names = {"ylva", "zog", "", "orvan"};
        int[] rows = {0, 0, 0, 1};
        for (int i = 0; i < 4; i++) {
            cursorTo(rows[i]);
            key(SELECT);
            type(names[i]);
            key(SELECT);
            waitIdle();
            if (i == 1) {
                waitPopup(storedText(2));
                key(SELECT);
            }
            waitScreen(70);
        }
        // The recorded names are capitalized: "zog" as "Zog", "orvan" as "Orvan".
        assertEquals(2, count("friendadd.pl"));
        assertEquals("Zog", lastRequest("friendadd.pl").get("name"));
        assertEquals("Orvan", lastRequest("banlistadd.pl").get("name"));

        // Each list shows its name; removing it empties the list, where Select does nothing.
        for (int row = 2; row < 4; row++) {
            String name = row == 2 ? "Ylva" : "Orvan";
            open(row, row == 2 ? 72 : 74);
            assertShown(name);
            key(SELECT);
            waitScreen(70);
            assertEquals(row, cursor());
            assertEquals(name, lastRequest(row == 2 ? "friendremoved.pl" : "banlistremove.pl").get("name"));
            key(SELECT);
            waitScreen(row == 2 ? 72 : 74);
            // Reopened, the list has no rows.
            assertEquals(0, ((String[][]) get("optionRows")).length);
            key(SELECT);
            assertNull(popup());
            key(RIGHT_SOFT);
            waitScreen(70);
        }
    }

    @Test
    public void sixRankings() throws Exception {
        inTown("Dot", "Dex");
        tavern(4);
        waitScreen(77);
        String[] titles = {"Respect", "Level", "Clan", "Contest", "Hotshot", "Friends"};
        String[] first = {"1. Ylva 115", "1. Ylva 7", "1. Iron Wolves 2", "1. Ylva 15", "1. Ylva 15", "1. Dex 0"};
        // Row i requests ranklistid i, so rows 0 to 5 are the six lists, each on screen 78 and
        // left with the right soft key.
        for (int i = 0; i < 6; i++) {
            open(i, 78);
            assertEquals("" + i, lastRequest("getranklist.pl").get("ranklistid"));
            assertShown(titles[i], first[i]);
            key(RIGHT_SOFT);
            waitScreen(77);
        }
    }

    /** From town, the tavern or the clan menu into the chief's area. */
    private static void chiefArea() throws Exception {
        // Screen 75 is the clan menu; from anywhere else it is reached through tavern row 3.
        if (screen() != 75) {
            tavern(3);
            waitScreen(75);
        }
        open(2, 79);
    }

    /**
     * Row 0 invites; the caller gives the number of the stored text the answer popup must show.
     */
    private static void invite(String name, int text) throws Exception {
        cursorTo(0);
        key(SELECT);
        type(name);
        key(SELECT);
        waitPopup(storedText(text));
        key(SELECT);
        waitScreen(79);
    }

    @Test
    public void clanInEveryState() throws Exception {
        inTown("Fia", "Fox", "Hob");

        // No clan: Edit clan founds one; an emptied name takes the default, the short name stops at 3.
        chiefArea();
        // Without a clan, row 2 offers founding, prefilled with the hero's name and "FOX".
        open(2, 82);
        assertShown("Found clan:", "Fox's clan", "FOX", "Update");
        key(SELECT);
        // "Fox's clan" has 10 characters, so ten Clears empty it and the default comes back.
        for (int i = 0; i < 10; i++) {
            key(CLEAR);
        }
        // Three Clears empty "FOX" before typing.
        keys(SELECT, SELECT, CLEAR, CLEAR, CLEAR);
        // Four letters typed; only three are kept, shown as "Adg".
        type("adgj");
        key(SELECT);
        assertShown("Fox's clan", "Adg");
        key(SELECT);
        waitPopup("Clan Fox's clan#[Adg] is#ready.");
        key(SELECT);

        // The chief: stats, then invitations.
        tavern(3);
        waitScreen(75);
        assertShown("Fox's clan", "Clan stats", "Clan members", "Stand together");
        key(SELECT);
        waitScreen(76);
        assertShown("Fox's clan [Adg]", "Chief: Fox", "Members: 1");
        key(RIGHT_SOFT);
        chiefArea();
        // Two invitations, whose answers use stored texts 2 and 5.
        invite("zog", 2);
        invite("hob", 5);

        // Hob joins, sees the members, stays once, then leaves.
        play(1);
        tavern(3);
        waitPopup("Clan Fox's clan#invites you.");
        key(SELECT);
        waitScreen(75);
        open(1, 76);
        assertShown("Fox (chief)", "Hob");
        key(RIGHT_SOFT);
        waitScreen(75);
        // Row 2 leaves: the first popup is dismissed with the right soft key, the second
        // confirmed, so one leave request is sent.
        cursorTo(2);
        key(SELECT);
        waitPopup("You are in clan#Fox's clan.");
        key(RIGHT_SOFT);
        assertNull(popup());
        key(SELECT);
        waitPopup("You are in clan");
        key(SELECT);
        waitIdle();
        assertEquals(1, count("clanleave.pl"));
        assertNull(server.hero("Hob").clan);

        // Invited again, Hob joins; the chief kicks him after a confirmation, and invites him once more.
        play(0);
        chiefArea();
        invite("hob", 5);
        play(1);
        tavern(3);
        waitPopup("invites you.");
        key(SELECT);
        waitScreen(75);
        play(0);
        chiefArea();
        // Row 1 lists members to kick; a confirmation popup, first cancelled, then accepted.
        open(1, 81);
        assertShown("Hob");
        key(SELECT);
        waitPopup(storedText(77));
        key(RIGHT_SOFT);
        assertNull(popup());
        key(SELECT);
        waitPopup(storedText(77));
        key(SELECT);
        waitPopup("Action successful.");
        waitScreen(79);
        // Hob is the only member listed, at index 0.
        assertEquals("0", lastRequest("clankick.pl").get("heroidx"));
        invite("hob", 5);

        // Hob reads that he was removed, then refuses the invitation.
        play(1);
        tavern(3);
        // The removal is reported on the next tavern visit, before the new invitation.
        waitPopup("You were removed#from clan Fox's clan.");
        key(SELECT);
        waitScreen(48);
        tavern(3);
        waitPopup("invites you.");
        // The right soft key refuses, and the server clears the invitation.
        key(RIGHT_SOFT);
        waitScreen(48);
        assertEquals(1, count("clanreject.pl"));
        assertNull(server.hero("Hob").invitation);
    }
}
