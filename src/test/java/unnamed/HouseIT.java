/*
 * Tests the town's shops and the hero's home. Shops cover buying by item class and selling back,
 * and the home covers stats, weapons, skills and spells, equipment and custom texts. It checks the
 * requests the game sends and what paint draws, using assertShown.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.util.Map;

import org.junit.Test;

/** Market, academy and tower; the hero's home. */
public class HouseIT {

    @Test
    public void shopsBuyAndSell() throws Exception {
        inTown("Gia", "Gwen");
        // Each shop row asks for its item class: {town hotspot, its screen, row, class, an item of that class}.
        String[][] lists = {{"4", "45", "1", "4", "*Long bow"}, {"4", "45", "2", "5", "*Thunder pot"}, {"4", "45", "3", "6", "Snare"},
            {"4", "45", "4", "7", "Chain mail"}, {"6", "43", "0", "9", "Blade drill"}, {"6", "43", "1", "10", "Steady aim"}, {"6", "43", "2", "11", "Parry"},
            {"6", "43", "3", "12", "Quick step"}, {"7", "44", "0", "13", "*Light lance"}, {"7", "44", "1", "14", "Ward rune"}, {"7", "44", "2", "15", "*Hex"},
            {"7", "44", "3", "16", "Calm mind"}};
        for (String[] list : lists) {
            // A shop is opened again only when its screen is not already showing, so rows of the
            // same shop follow on from each other.
            if (screen() != Integer.parseInt(list[1])) {
                backTo(40);
                open(Integer.parseInt(list[0]), Integer.parseInt(list[1]));
            }
            open(Integer.parseInt(list[2]), 86);
            // Each list row sends its own item class to ilistbuy.pl.
            assertEquals(list[3], lastRequest("ilistbuy.pl").get("classID"));
            assertShown("Shop Gold: 500", list[4]);
            key(RIGHT_SOFT);
        }

        // Melee: the class first; an item's text, its description, then Buy.
        backTo(40);
        open(4, 45);
        open(0, 85);
        assertShown("Sword", "Hammer", "Axe");
        open(1, 86);
        assertEquals("2", lastRequest("ilistbuy.pl").get("classID"));
        assertShown("War hammer", "*Maul");
        // The War hammer is bought twice. The first try costs 150 (500 becomes 350); the second
        // only says it is owned, and the gold stays at 350.
        for (int i = 0; i < 2; i++) {
            key(SELECT);
            waitPopup(storedText(12));
            key(SELECT);
            waitPopup("Heavy and slow.#Damage 10.#Price: 150");
            key(SELECT);
            waitPopup(i == 0 ? storedText(197) : "You own that#already.");
            key(SELECT);
            assertShown("Shop Gold: 350");
        }
        assertEquals("21", lastRequest("buyitem.pl").get("genericID"));
        key(DOWN);
        key(SELECT);
        waitPopup(storedText(12));
        key(SELECT);
        waitPopup("It breaks shields.");
        key(SELECT);
        // Looking at the Maul shows its description but does not buy it, so buyitem.pl is still
        // counted twice, once for each War hammer try.
        assertEquals(2, count("buyitem.pl"));

        // Selling takes the item off the list and pays half.
        backTo(45);
        open(5, 87);
        cursorTo(7);
        assertShown("Sell Gold: 350", "War hammer");
        key(SELECT);
        waitPopup(storedText(26));
        key(SELECT);
        // The sale pays half the price of 150, which is 75, so the gold goes from 350 to 425 and
        // the list drops to seven rows.
        waitPopup("Sells for 75");
        key(SELECT);
        waitIdle();
        assertEquals("21", lastRequest("sellitem.pl").get("genericID"));
        assertEquals(7, ((String[][]) get("optionRows")).length);
        assertShown("Sell Gold: 425");
    }

    @Test
    public void homeStatsWeaponsSkillsEquipAndCustom() throws Exception {
        inTown("Hed", "Hera");
        open(2, 42);
        open(0, 116);
        assertShown("Hera", "Level 1", "Gold: 500", "St: 20");
        key(RIGHT_SOFT);
        open(1, 117);
        assertShown("\u00d7 Short sword", "Hand axe", "\u00d7 Short bow");
        key(SELECT);
        waitPopup("A light blade.#Damage 7.");
        key(SELECT);

        // Skills and spells per class: View, then Delete.
        backTo(42);
        open(2, 118);
        open(0, 119);
        assertEquals("9", lastRequest("herosksp.pl").get("classID"));
        assertShown("Blade drill");
        keys(SELECT, SELECT);
        waitPopup("Better blows up#close.");
        // Select, Select, Down and Select delete the skill and go back to screen 118.
        keys(SELECT, SELECT, DOWN, SELECT);
        waitScreen(118);
        assertEquals("91", lastRequest("heroskspdelete.pl").get("genericID"));
        open(0, 119);
        assertEquals(0, ((String[][]) get("optionRows")).length);
        key(SELECT);
        // Select on the emptied list stays on screen 119.
        assertEquals(119, screen());
        backTo(42);
        open(3, 121);
        open(0, 119);
        assertEquals("13", lastRequest("herosksp.pl").get("classID"));
        assertShown("Spark stone");

        // Equip: the marked item changes; an empty slot says so.
        backTo(42);
        open(5, 122);
        open(0, 123);
        assertShown("\u00d7 Short sword", "Hand axe");
        key(DOWN);
        key(SELECT);
        waitScreen(122);
        assertEquals("31", lastRequest("equipdo.pl").get("genericid"));
        open(0, 123);
        // Equipping the Hand axe moves the mark from the sword to the axe.
        assertShown("Short sword", "\u00d7 Hand axe");
        key(RIGHT_SOFT);
        cursorTo(1);
        key(SELECT);
        // The second equipment slot is empty, so stored text 8 is shown.
        waitPopup(storedText(8));
        key(SELECT);

        // Custom: three taunts, three mottos, a head; the right soft key saves them.
        backTo(42);
        open(4, 110);
        assertShown("Head: Knight");
        open(0, 111);
        for (String taunt : new String[]{"run", "ok", "yes"}) {
            key(SELECT);
            type(taunt);
            key(SELECT);
        }
        // The taunts were typed in lower case and are shown capitalized.
        assertShown("Run", "Ok", "Yes");
        key(RIGHT_SOFT);
        open(1, 113);
        for (int motto = 0; motto < 3; motto++) {
            open(motto, 114);
            assertShown(storedText(149 + 10 * motto).split("#")[0]);
            // Picking row m+1 of motto list m gives a text id of 149+10m+m+1, which is why the
            // upload sends 150, 161 and 172.
            cursorTo(motto + 1);
            key(SELECT);
            waitScreen(113);
        }
        key(RIGHT_SOFT);
        open(2, 115);
        assertShown("\u00d7 Knight", "Elf");
        // Row 4 of the heads list is Elf, which is sent as headid 5.
        cursorTo(4);
        key(SELECT);
        waitScreen(110);
        assertShown("Head: Elf");
        key(RIGHT_SOFT);
        waitScreen(42);
        Map<String, String> upload = lastRequest("customupload.pl");
        assertEquals("Run Ok Yes 150 161 172 5", String.join(" ", upload.get("taunt1"), upload.get("taunt2"), upload.get("taunt3"),
                upload.get("greeting"), upload.get("victory"), upload.get("loose"), upload.get("headid")));
        key(SELECT);
        waitScreen(110);
        // customTexts holds the three motto ids first, then the head, then the three taunts.
        assertArrayEquals(new String[]{"150", "161", "172", "Elf", "Run", "Ok", "Yes"}, (String[]) get("customTexts"));
        assertShown("Head: Elf");
    }
}
