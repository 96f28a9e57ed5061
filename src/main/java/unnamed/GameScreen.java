/*
 * Runs the whole game client on one full-screen canvas. A game thread in run advances timed
 * screens and battle playback, keyPressed changes state according to the integer screenId, and
 * paint draws whatever screenId selects, so all three share screenId, cursor, menuIndex and the
 * stack of screens to return to. Server work starts through startRequest, and each reply comes
 * back into handleResponse, where parseResponse splits it into responseFields that nextToken then
 * consumes strictly in order. Popups are queued with enqueueMessage; while one is shown, keys and
 * most of run's screen logic go to the popup instead. A battle turn flows from the BATTLE_BOARD
 * reply through the planning screens 89 to 93, which fill moveLog and moveRecords, to
 * BATTLE_SUBMIT and then the playback screens 94 to 99.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.ralneLia.eoe_town.EoETown;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Game canvas: runs the game loop, handles keys, talks to the server and draws all screens.
 */
public final class GameScreen
        extends FullCanvas
        implements Runnable {
    /** Screens opened from the town hotspots */
    private static final int[] MENU_SCREENS = {41, 48, 42, 49, 45, 46, 43, 44};
    /** Town hotspot order used when moving the cursor */
    private static final int[] MENU_LAYOUT = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /** Hotspot titles in town */
    private static final String[] HOUSE_NAMES = {"Arena", "Tavern", "Home", "Town gate", "Market", "Wise man", "Academy", "Tower", "Sound"};
    /** Letters associated with each keypad number */
    private static final String[] KEYPAD_LETTERS = {" 0", "1.,:;-_'?!\"", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    /** Topics for the default help screens */
    private static final String[] HELP_TOPICS = EoETown.splitLines("Game controls#Fight#Hero#Weapons#Armour#Skills#Spells#Community#Clans#Events");
    /**
     * Owning MIDlet. Its Display tells whether this canvas is current, and it draws the splash,
     * shows the mail forms and ends the application through destroyApp.
     */
    public EoETown app;
    /** Current screen */
    public int screenId;
    /** Screens to return to */
    private final Vector backStack = new Vector();
    /**
     * The loop in run repeats while this is non-null, so clearing it stops the game thread after
     * its current pass.
     */
    public volatile Thread gameThread;
    /** Time of one pass of the game loop */
    private int frameDelay;
    /**
     * Reset at start-up and by every key handled on a normal screen. After 600000 ms (ten minutes)
     * without one, run shows the connection-lost popup.
     */
    private long lastActivityTime;
    /**
     * Set by beginDownload. While it is true, each PMESSAGES reply starts the next download at
     * once instead of setting the intro flags that screen 7 polls.
     */
    public boolean updatingRecords;
    /**
     * Third header field of every reply. A value of 1 shows the challenge icon and lets the send,
     * 7 or * key open challengeData.
     */
    private int challengePending;
    public String lastFoeName;
    /**
     * Fifth header field of every reply. A value of 1 shows the mail icon, which blinks for 6 s
     * after the flag turns on.
     */
    private int mailPending;
    /**
     * Fourth header field. When it is non-zero, parseResponse reads one more text field and shows
     * it, and a value of 1 starts a battle from the menu screens.
     */
    private int serverAction;
    /**
     * Filled by parseResponse with id, text id and name taken from the reply, plus "5" as type, so
     * that showDialogue builds the challenge popup from it.
     */
    public String[] challengeData;
    /** Options of the drop-down menu */
    public String[] choices;
    /**
     * Set when screen 0 runs. Until then keyPressed ignores keys outside popups.
     */
    public boolean started;
    /**
     * Cleared by handleResponse, showConnectionLost and reportError. While it is true, keys on
     * normal screens are ignored and a style-16 popup is not closed.
     */
    public boolean busy = false;
    private boolean exiting;
    /**
     * Popups waiting behind messageMenu; dismissMessage shows them first in, first out.
     */
    private final Vector messageQueue = new Vector();
    /**
     * Popup now on screen. While it is non-null, run skips its per-screen logic. keyPressed sends
     * keys to the popup handler, except for style 17, where keys still reach the screen
     * underneath.
     */
    private PopupMenu messageMenu;
    /**
     * Time the challenge flag turned on. The icon blinks while less than 6000 ms have passed, and
     * run zeroes this field afterwards.
     */
    private long challengeTime;
    private long mailTime;
    /**
     * Set after a paint that threw. The next failing paint then asks for no further repaint, so a
     * paint that always fails does not loop.
     */
    private boolean paintFailed;
    /**
     * Name of the MIDI resource now playing. playMusic compares it by reference, so callers pass
     * string literals or null.
     */
    private String midiName;
    private Player audioPlayer;
    private VolumeControl volume;
    /**
     * Music volume in steps of 25 from 0 to 100. It is read from byte 0 of the stored prefs and
     * saved there again by setMusicState.
     */
    private int soundLevel = 0;
    /**
     * Counts 500 ms passes on screen 2. After 10 of them, about five seconds, the product check
     * starts.
     */
    private int splashTicks;
    /**
     * Polling thread, created with mode 1 in town and mode 2 after a turn is submitted. It is
     * stopped before being replaced.
     */
    public PingThread pingThread;
    /**
     * Read from the "watkey" record store when the product check succeeds. It is replaced by the
     * MANUALLOGIN reply and stored once the scripts have been saved.
     */
    public String watKey;
    public String serverRoot = "http://prod1.server.example/1/";
    /** Running server request */
    private ServerRequest worker;
    /**
     * Empty until entered. The login menus then show a prompt instead of an empty row.
     */
    public String loginName;
    public String password;
    /** Version of the stored greeting records */
    public String greetKey;
    /** Version of the stored script records */
    public String scriptKey;
    public String onlineStatus;
    /** Id of the chosen mail */
    public String mailId;
    /** Names of the two hero slots */
    public String[] heroNames;
    /**
     * The images below are loaded on first use by the draw methods and then kept. Null means not
     * loaded yet.
     */
    public Image backgroundImage;
    public Image dividerImage;
    public Image mailIcon;
    public Image challengeIcon;
    public Image battlefieldImage;
    public Image townImage;
    public Image cursorImage;
    public Image obstacleImage;
    /**
     * Built by buildImage from reply data in the GET_HEAD branch, not loaded from resources; the
     * same holds for enemyHeadImage.
     */
    public Image headImage;
    public Image enemyHeadImage;
    public Image torsoImage;
    public Image legsImage;
    public Image weaponsImage;
    public Image ammoImage;
    public Image waitImage;
    /**
     * Number of downloads started on screen 7. It is passed to drawSplash as the progress step,
     * and screen 7 goes on only after it reaches 4.
     */
    private int introStep;
    /**
     * Set when the matching download is saved outside an update. Screen 7 requests the first
     * download whose flag is still false.
     */
    private boolean messages1Loaded;
    private boolean messages2Loaded;
    private boolean messages3Loaded;
    private boolean scriptsLoaded;
    /**
     * True while a screen 7 download runs. Only a successful save clears it, so a failed save
     * leaves screen 7 waiting.
     */
    private boolean waitingIntro;
    /**
     * Hero name being created. A refusing CHARCRE reply replaces it with the name the server
     * returns.
     */
    public String inputName = null;
    private String pendingName = null;
    /**
     * 'm' or 'f' once chosen on screen 32, and '\0' while unset. The Create row can only be
     * reached once it is set.
     */
    public char heroGender = '\0';
    /**
     * Incremented on every loop pass. paint uses it modulo 6 for the wait icon frame, modulo 2 for
     * the blinking icons and modulo 3 for the bobbing town cursor.
     */
    private int animTick;
    /**
     * Counts 200 ms passes on the town screen. The hotspot name is drawn while the count is below
     * 10, so it shows for about two seconds after the cursor moves.
     */
    private int hintTicks;
    /**
     * A value of 1 shows leftOptions on the action menu, and 2 shows rightOptions.
     */
    private int actionPage = 1;
    public String manageName = "";
    /**
     * Rows of four fields from the ARENACHRAN reply. Column 2 is the name listed on screen 54, and
     * the whole row goes to showDialogue.
     */
    private String[][] opponentTable = null;
    public String inviteContact;
    public String inviteEmail;
    private int mailCount;
    private int mailNameCount;
    /**
     * One row of three fields per mail, handed to the inbox form of the MIDlet.
     */
    public String[][] mailList;
    public String mailTitle;
    public String chatMessage;
    public String receiverName;
    public String mailBody;
    private String[] mailNames;
    /**
     * Set to false when a mail is read or deleted, and back to true when the delete succeeds.
     */
    public boolean mailRead = true;
    public String inviteName;
    /**
     * First field of the CLAN_INFO or CLAN_JOIN reply. Values "1" to "4" choose between a message,
     * an invitation question and the clan menu, and on screen 75 "3" and "4" decide what the third
     * row does.
     */
    public String clanState;
    public String clanTitle;
    public String clanMotto;
    public String clanInfo;
    public String clanFormTitle;
    public String defaultClanName;
    public String defaultShortName;
    public String newClanName;
    public String newShortName;
    /**
     * Category number sent with shop, skill and equipment requests, derived from the menu row. For
     * example, row 2 of screen 43 gives 11 and row 2 of screen 44 gives 15.
     */
    public int slot;
    /**
     * First visible row of drawOptionList. It is reset when a list is loaded and adjusted while
     * drawing so the cursor stays in view.
     */
    private int scrollOffset;
    /**
     * Seven fields from the CONFIG_TAB reply. Entries 0 to 2 hold the chosen motto ids, 3 the head
     * name and 4 to 6 the typed taunts.
     */
    public String[] customTexts;
    public String headId = "0";
    public int customSlot;
    private String menuTitle;
    private String menuSubtitle;
    /**
     * Row count of the current list, as read from the reply. Drawing and cursor moves use
     * optionRows.length instead.
     */
    private int optionCount;
    /** Rows of the list screens */
    public String[][] optionRows;
    /**
     * 'y' or 'n', sent with CHALLENGE_RECEIVE. Only after a 'y' can that reply start a battle.
     */
    public char yesNoAnswer = 'n';
    public String foeName;
    /**
     * Keeps the same turn from being submitted twice, once from the end-turn popup and once from
     * the timer in tickBattle. It is reset when a new turn or a new battle starts.
     */
    private boolean challengeSent = false;
    /**
     * True when the chosen action group had more than five rows and was split over two pages.
     */
    private boolean hasLargeList = false;
    /**
     * True after a step in the current path selection. placeUnit steps back onto the previous cell
     * only once this is set.
     */
    private boolean moveDone = false;
    /**
     * Small plain system font used for menus, popups and lists. fontHalfHeight centers it on the
     * menu rows.
     */
    private static final Font FONT_NORMAL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static final Font FONT_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font FONT_LARGE_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font FONT_MEDIUM_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** Cursor positions of the town hotspots */
    private static final int[][] TOWN_ICON_POSITION = {
        {99, 68}, {128, 97}, {147, 113}, {112, 151}, {88, 109}, {67, 94}, {20, 103}, {30, 18}, {3, 3}
    };

    /** Pixel positions of the 6x4 battlefield cells */
    private static final int[][] gridPositions = {
        {1, 126}, {30, 126}, {59, 126}, {88, 126}, {117, 126}, {146, 126}, {1, 139}, {29, 139}, {58, 139}, {88, 139}, {118, 139}, {147, 139}, {0, 152},
        {28, 152}, {58, 152}, {88, 152}, {118, 152}, {148, 152}, {0, 165}, {28, 165}, {58, 165}, {88, 165}, {118, 165}, {148, 165}
    };

    /** Rows of the menu screens */
    private static final int[] rowY = {45, 90, 135};
    /** Half height of the normal font */
    private static final int fontHalfHeight = FONT_NORMAL.getHeight() >> 1;
    /**
     * Set once both head images are current. Screen 88 waits for it before opening the planning
     * screen.
     */
    private boolean pendingReady;
    /**
     * One row per body part (head, torso, legs, weapons) holding source x, source y, target x,
     * target y and transform. layoutBody rebuilds the rows for each animation frame.
     */
    private int[][] playerBodyLayout;
    private int[][] enemyBodyLayout;
    /**
     * Number of obstacle pairs listed in the BATTLE_BOARD reply.
     */
    private int obstacleCount;
    /**
     * Entries of moveLog used this turn, at most 11.
     */
    private int moveCount;
    /**
     * Index of the last filled entry of unitCells. Entry 0 holds the start cell, so 0 means no
     * step has been made yet.
     */
    private int placedCount;
    /**
     * Steps of the path being drawn now. drawBattleGrid multiplies it by the per-step cost for the
     * cost bar.
     */
    private int unitCount;
    /**
     * Number of target cells chosen this turn; they are drawn in black.
     */
    private int reservedCount;
    /**
     * Seven String[][] groups from BATTLE_BOARD, one per action icon, picked by cursor 0 to 6 on
     * screen 89.
     */
    private Vector actionGroups;
    /**
     * Pairs of cell index and obstacle kind. The kind minus 1 is the frame in the obstacle image.
     */
    private int[][] obstacleCells;
    private String[][] leftOptions;
    private String[][] rightOptions;
    /**
     * 1 when an action menu row still fits in the turn time. drawActionMenu writes it during
     * paint, and keyPressed reads it when a row is confirmed.
     */
    private int[] optionEnabled;
    /**
     * Cells of the planned paths of this turn, with unused entries at -1.
     */
    private int[] unitCells;
    /**
     * Cells of the path being drawn, indexed from 1 by unitCount.
     */
    private int[] pathCells;
    /**
     * Frame widths of the head, torso, legs and weapon images, in the part order of layoutBody.
     * layoutBody multiplies them by the script frame number to get the source x.
     */
    private static final int[] PART_WIDTHS = {
        13, 30, -1, 28
    };
    /**
     * Eleven rows, each holding the action icon (-1 when empty), the time cost in tenths of a tick
     * and the action type. The icons are drawn as the plan of the turn.
     */
    private int[][] moveLog;
    /**
     * Time the planning screen opened. Each move record stores the milliseconds elapsed since
     * then.
     */
    private long turnStart;
    private long turnNow;
    private long elapsedTime;
    /**
     * Turn time used, in ticks that tickBattle adds about once a second, plus the costs of logged
     * moves. 72 ticks fill the turn, and drawTimeBar shows 2 px per tick.
     */
    private int timeUsed;
    /**
     * First field of the first board of a battle, used as the full value of the health bar. The
     * value -1 marks that the next board starts a new battle.
     */
    private int totalTime;
    /**
     * Sum of the field 6 values of shown results whose field 5 is "0" or "2". It is drawn against
     * totalTime.
     */
    private int healthPoints;
    /**
     * Current end of the path being drawn, and the cell the next arrow key steps from.
     */
    private int placingCell;
    /**
     * Cell under the target cursor on screen 93. After endMove it is the end of the last path.
     */
    private int hoverCell;
    /**
     * Cells run from 0 to 23 with six per row, so the row is cell / 6 and the column is cell % 6.
     */
    private int playerCell;
    private int enemyCell;
    private int targetCell;
    private int unitStart;
    /**
     * One String[3] per logged move: milliseconds since turnStart, the option id, and the path or
     * target cell.
     */
    public Vector moveRecords;
    private String[] currentRecord;
    /**
     * Target cells chosen this turn, ten slots.
     */
    private int[] reservedCells;
    /**
     * Gain of each stat when a point is spent. drawListMenu fills it while painting screen 103,
     * and the popup handler reads it.
     */
    private int[] statBonus;
    public String playerHeadKey;
    public String enemyHeadKey;
    /**
     * "1" fetches the player head, "2" the enemy head and "3" both; the GET_HEAD branch reads it.
     */
    public String headFlag;
    public String playerBody;
    public String enemyBody;
    /** startX, startY, endX, endY, deltaX, deltaY of the flying projectile */
    private int[] animationState;
    /**
     * Set by paint when the projectile has reached both end coordinates. run reads and clears it.
     */
    private boolean animationDone;
    /**
     * True while the result text of the current round is shown, so the next pass of screen 99
     * moves on to the next round.
     */
    private boolean resultShown;
    /**
     * Fourteen fields per playback round, read by readBattleFields. Fields 0 and 2 are the player
     * and enemy cells and 1 and 3 their script ids. Field 4 "0" or "1" ends the battle. Field 5
     * decides whether field 6 is added to the health. Field 7 is a result text id and 8 a status
     * text. Field 9 is "0" when the player acts, 10 and 11 are the action and reaction scripts, 12
     * the ammo frame and 13 the target cell.
     */
    private String[] battleFields;
    /**
     * Number of playback rounds. roundIndex counts the rounds and stepIndex the script frames
     * within one.
     */
    private int battleRounds;
    private int roundIndex;
    private int stepIndex;
    /**
     * Nine fields from BATTLE_RESULT. Field 0 is the number of points to spend, 1 to 6 are the
     * stats and 7 is a text shown once.
     */
    public String[] heroStats;
    /**
     * Offsets that center the 176x208 game area. Partial repaints add them, since repaint takes
     * canvas coordinates while paint translates.
     */
    private int screenOffsetX;
    private int screenOffsetY;
    /**
     * Row of the current menu, shared by every screen. Callers set it before each screen change so
     * the new screen starts on the wanted row.
     */
    public int cursor = 0;
    /**
     * Row of the drop-down menus: choices, the end turn menu and the action menu.
     */
    public int menuIndex = 0;
    private boolean legsMissing;
    /**
     * Flipped every 500 ms on the input screens.
     */
    private boolean caretVisible = false;
    /**
     * When true, the first letter is upper-cased both when reading and when drawing the text.
     */
    private boolean capitalizeFirst = false;
    /**
     * Letter picked by multi-tap but not yet appended; '\0' when there is none.
     */
    private char pendingChar = '\0';
    private int maxInputLength = 0;
    private int lastKey = 0;
    /**
     * Set to 2 by each typed key and lowered every 500 ms by toggleCaret. A press of the same key
     * within about a second therefore cycles the pending letter instead of adding a new one.
     */
    private int keyRepeat = 0;
    private StringBuffer inputBuffer = null;
    /** Fields of the last server response, read one at a time */
    private Vector responseFields = null;
    /**
     * First header field of the last reply, such as "1" for success.
     */
    private String responseCode = null;
    /**
     * Time the current popup appeared. It drives display times and the 500 ms guard against
     * closing a popup too soon.
     */
    private long lastMessageTime;
    /**
     * Frame count of the last script loaded, from 0 to 9 since it is read from a single digit.
     */
    public int scriptCount;
    /**
     * Indexed [frame][part]; each entry holds the sprite frame, x offset and y offset from the
     * last loadScript.
     */
    public int[][][] scriptData;
    /**
     * Cursor steps for LEFT and RIGHT in the five-row menus drawn by drawTavernMenu, indexed by
     * the current row. RIGHT cycles through rows 0, 1, 3, 2, 4 and back to 0, and LEFT goes the
     * reverse way.
     */
    private static final int[] leftSteps5 = {-1, -1, 1, -2, -2};
    private static final int[] rightSteps5 = {1, 2, 2, -1, 1};
    /**
     * The same for the two-column, six-row menus: RIGHT goes from row 0 to 3, then 1, 4, 2, 5 and
     * back to 0.
     */
    private static final int[] leftSteps6 = {-1, 2, 2, -3, -3, -3};
    private static final int[] rightSteps6 = {3, 3, 3, -2, -2, 1};
    /** Time of the last screen change */
    private long lastFrame;
    /**
     * True on MIDP-2.0 profiles. It decides whether drawImageClipped may use drawRegion and which
     * way vibrate works.
     */
    private static boolean isMidp2;

    /**
     * Reads the platform profile, restores the sound level and starts the game thread, which
     * begins at screen 0.
     */
    public GameScreen(EoETown parentApp) {
        String profiles;
        // setFullScreenMode is a MIDP 2.0 method, so enableFullScreen is only called when the
        // profile list names MIDP-2.0.
        if ((profiles = System.getProperty("microedition.profiles")) != null && profiles.indexOf("MIDP-2.0") >= 0) {
            isMidp2 = true;
            enableFullScreen();
        }
        app = parentApp;
        try {
            // If the prefs store cannot be read, the sound stays at 0, that is, off.
            soundLevel = EoETown.loadPrefs()[0];
        } catch (RecordStoreException ex) {
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    /** Main game cycle */
    public final void run() {
        // Each pass handles the popup timers, then the logic of the current screen, then the wait
        // and alert icons, and finally sleeps for what is left of frameDelay. Any exception is
        // reported and the loop goes on.
        while (gameThread != null) {
            long time = System.currentTimeMillis();
            try {
                // Each pass starts with a one-second delay. Branches lower it, and 0 makes the
                // next pass start at once.
                frameDelay = 1000;
                // Sets light 0 to full level on every pass.
                setLights(true);
                PopupMenu current;
                // Style-17 popups do not count here. For other popups, the battle timer keeps
                // running on screens 89 and 90, so a popup does not stop the turn clock.
                if ((current = messageMenu) != null && current.style != 17) {
                    if (screenId == 90 || screenId == 89) {
                        tickBattle();
                    }
                    // The display time is in ms. Popups of style 16 wait until no
                    // request is busy.
                    if (current.displayTime > 0L && System.currentTimeMillis() - lastMessageTime > current.displayTime) {
                        if (current.style != 16 || !busy) {
                            dismissMessage();
                            repaint();
                            frameDelay = 0;
                        }
                    } else if (current.style == 16 && !busy && current.visible) {
                        // Reached when the popup's time is not over: a style-16 popup that a key
                        // has already confirmed (visible, set in keyPressed) closes as soon as no
                        // request is busy.
                        dismissMessage();
                        repaint();
                        frameDelay = 0;
                    }
                }
                // Per-screen logic runs only when no popup is shown.
                if (messageMenu == null) {
                    switch (screenId) {
                        // Start-up: title music, activity timer reset, then the splash screen.
                        case 0:
                            playMusic("/title.mid");
                            lastActivityTime = time;
                            frameDelay = 0;
                            started = true;
                            splashTicks = 0;
                            setScreen(2);
                            break;
                        // After the splash, screen 4 waits while PRODUCTIDCK checks the product.
                        case 2:
                            if (splashTicks < 10) {
                                splashTicks++;
                            } else {
                                setScreen(4);
                                startRequest(ServerRequest.PRODUCTIDCK);
                            }
                            frameDelay = 500;
                            break;
                        case 7:
                            // Download the game data step by step
                            if (introStep < 0) {
                                introStep = 0;
                                lastFrame = time;
                            } else if (!waitingIntro && time - lastFrame > 4000L) {
                                // Downloads start at most once every 4 s and only when none is
                                // pending, in the order message parts 1, 2, 3, then scripts; each
                                // reply clears waitingIntro. Once all four flags are set and
                                // introStep has reached 4, the login goes on.
                                boolean newWait = false;
                                if (!messages1Loaded) {
                                    startRequest(ServerRequest.PMESSAGES1);
                                    newWait = true;
                                } else if (!messages2Loaded) {
                                    startRequest(ServerRequest.PMESSAGES2);
                                    newWait = true;
                                } else if (!messages3Loaded) {
                                    startRequest(ServerRequest.PMESSAGES3);
                                    newWait = true;
                                } else if (!scriptsLoaded) {
                                    startRequest(ServerRequest.PROCESS_ANIMS);
                                    newWait = true;
                                } else if (introStep >= 4) {
                                    continueAfterLoad();
                                    break;
                                }
                                if (newWait) {
                                    introStep++;
                                    lastFrame = time;
                                    waitingIntro = true;
                                    repaint();
                                }
                            }
                            frameDelay = 250;
                            break;
                        // Text input screens: the caret blinks every 500 ms, and the same call
                        // counts down the multi-tap window.
                        case 12:
                        case 31:
                        case 59:
                        case 60:
                        case 71:
                        case 73:
                        case 80:
                        case 83:
                        case 84:
                        case 112:
                            toggleCaret();
                            frameDelay = 500;
                            repaint();
                            break;
                        // The logo held by the MIDlet is dropped once the hero list is reached.
                        case 14:
                            app.logoImage = null;
                            break;
                        // Town: the hint counter runs and the bobbing cursor is repainted every
                        // 200 ms.
                        case 40:
                            hintTicks++;
                            frameDelay = 200;
                            repaint();
                            break;
                        // Inbox and name list are forms of the MIDlet. The check repeats on each
                        // pass while this canvas is still current.
                        case 66:
                            if (Display.getDisplay(app).getCurrent() == this) {
                                app.showInbox(mailList);
                            }
                            break;
                        case 68:
                            if (Display.getDisplay(app).getCurrent() == this) {
                                app.showNames(mailNames);
                            }
                            break;
                        // Waits until the head images are ready and no popup is shown, then starts
                        // the turn clock and opens the planning screen.
                        case 88:
                            if (pendingReady && messageMenu == null) {
                                turnStart = System.currentTimeMillis();
                                frameDelay = 0;
                                setScreen(89);
                            } else {
                                frameDelay = 250;
                                repaint();
                            }
                            break;
                        case 89:
                        case 90:
                        case 91:
                        case 92:
                        case 93:
                            tickBattle();
                            break;
                        // Playback of the battle rounds. On first entry battleFields is null: the
                        // first round is read, both heroes are laid out at frame 0, and the screen
                        // stays put for one pass. On the next pass the same round goes on to its
                        // action script on screen 96, while later rounds read their fields at
                        // once. loadScript must come before each layoutBody, because layoutBody
                        // reads scriptData.
                        case 94:
                            if (roundIndex < battleRounds) {
                                boolean newBattle;
                                if ((newBattle = battleFields == null) || roundIndex > 0) {
                                    readBattleFields();
                                }
                                enemyCell = Integer.parseInt(battleFields[2]);
                                playerCell = Integer.parseInt(battleFields[0]);
                                loadScript(battleFields[1]);
                                layoutBody(battleFields[1], playerCell, playerBodyLayout, 0);
                                loadScript(battleFields[3]);
                                layoutBody(battleFields[3], enemyCell, enemyBodyLayout, 0);
                                if (newBattle) {
                                    repaint();
                                    break;
                                }
                                stepIndex = 0;
                                loadScript(battleFields[10]);
                                setScreen(96);
                            } else if (battleFields != null && battleFields[4].equals("0")) {
                                // All rounds shown. Outcome "0" or "1" ends the battle with
                                // BATTLE_RESULT and a stored message; any other outcome requests
                                // the board of the next turn and waits on screen 88.
                                setScreen(18);
                                startRequest(ServerRequest.BATTLE_RESULT);
                                enqueueMessage(loadGreetingStrings(44), 16, 100, 5000L);
                            } else if (battleFields != null && battleFields[4].equals("1")) {
                                setScreen(18);
                                startRequest(ServerRequest.BATTLE_RESULT);
                                enqueueMessage(loadGreetingStrings(43), 16, 100, 5000L);
                            } else {
                                pendingReady = false;
                                startRequest(ServerRequest.BATTLE_BOARD);
                                setScreen(88);
                                enqueueMessage(loadGreetingStrings(42), 16, -1, 5000L);
                                challengeSent = false;
                            }
                            frameDelay = 0;
                            break;
                        case 95:
                            frameDelay = 250;
                            repaint();
                            break;
                        // Plays the acting hero's script at one frame per 250 ms. Afterwards, a
                        // non-empty ammo field leads to the projectile on 97, else a reaction
                        // script leads to 98, else the screen goes straight to the result on 99.
                        case 96:
                            if (stepIndex >= scriptCount) {
                                if (battleFields[12].length() > 0) {
                                    setScreen(97);
                                } else if (battleFields[11].length() > 0) {
                                    stepIndex = 0;
                                    loadScript(battleFields[11]);
                                    setScreen(98);
                                } else {
                                    setScreen(99);
                                }
                                frameDelay = 250;
                            } else {
                                if (battleFields[9].equals("0")) {
                                    layoutBody(battleFields[10], playerCell, playerBodyLayout, stepIndex);
                                } else {
                                    layoutBody(battleFields[10], enemyCell, enemyBodyLayout, stepIndex);
                                }
                                stepIndex++;
                                frameDelay = 250;
                                repaint();
                            }
                            break;
                        case 97:
                            // Set up the flight of the projectile
                            if (animationState == null) {
                                int startpos;
                                // The projectile starts at the acting hero's cell, chosen by field
                                // 9.
                                if (battleFields[9].equals("0")) {
                                    startpos = Integer.parseInt(battleFields[0]);
                                } else {
                                    startpos = Integer.parseInt(battleFields[2]);
                                }
                                int destpos = Integer.parseInt(battleFields[13]);
                                int startX = gridPositions[startpos][0];
                                int startY = gridPositions[startpos][1];
                                int endX = gridPositions[destpos][0];
                                int endY = gridPositions[destpos][1];
                                // Distance is measured in cells: from cell 0 to cell 8 the deltas
                                // are 2 columns and 1 row. The sum of squares is shifted left by 8
                                // before isqrt, and the product with 300 is shifted right by 4.
                                // Taking isqrt as an integer square root, one cell gives 256, then
                                // 16, then 4800, then 300. So totalDistance is about 300 ms of
                                // flight per cell.
                                int cellDeltaX = (destpos % 6) - (startpos % 6);
                                int cellDeltaY = (destpos / 6) - (startpos / 6);
                                int totalDistance = 300 * EoETown.isqrt(cellDeltaX * cellDeltaX + cellDeltaY * cellDeltaY << 8) >> 4;
                                // Start and target in the same cell give zero distance, so the
                                // flight is skipped.
                                if (totalDistance != 0) {
                                    // Pixels per millisecond in 16.16 fixed point; paint
                                    // multiplies it by the elapsed time and shifts right by 16.
                                    int deltaX = (endX - startX << 16) / totalDistance;
                                    int deltaY = (endY - startY << 16) / totalDistance;
                                    animationState = new int[]{
                                        startX, startY, endX, endY, deltaX, deltaY
                                    };
                                } else {
                                    animationDone = true;
                                }
                            }
                            // paint set this flag when the projectile arrived. The reaction script
                            // or the result follows.
                            if (animationDone) {
                                if (battleFields[11].length() > 0) {
                                    stepIndex = 0;
                                    loadScript(battleFields[11]);
                                    setScreen(98);
                                } else {
                                    setScreen(99);
                                }
                                animationState = null;
                                animationDone = false;
                                frameDelay = 0;
                            } else {
                                // serviceRepaints paints at once, and frameDelay 0 keeps the loop
                                // running, so the projectile moves on every pass.
                                repaint();
                                serviceRepaints();
                                frameDelay = 0;
                            }
                            break;
                        // Reaction frames of the other hero: the enemy when the player acted, and
                        // the reverse.
                        case 98:
                            if (stepIndex >= scriptCount) {
                                setScreen(99);
                                frameDelay = 0;
                            } else {
                                if (battleFields[9].equals("0")) {
                                    layoutBody(battleFields[11], enemyCell, enemyBodyLayout, stepIndex);
                                } else {
                                    layoutBody(battleFields[11], playerCell, playerBodyLayout, stepIndex);
                                }
                                stepIndex++;
                                frameDelay = 250;
                                repaint();
                            }
                            break;
                        // When the round has a result text, it is shown once for 1.5 s, with
                        // vibration and a health update when field 5 is "0" or "2". The next pass
                        // advances roundIndex and returns to screen 94.
                        case 99:
                            if (!resultShown && battleFields[7].length() > 0) {
                                resultShown = true;
                                if (battleFields[5].equals("0") || battleFields[5].equals("2")) {
                                    try {
                                        vibrate(Display.getDisplay(app), 600);
                                    } catch (IllegalStateException ex) {
                                    }
                                    healthPoints += Integer.parseInt(battleFields[6]);
                                }
                                frameDelay = 1500;
                                repaint();
                            } else {
                                resultShown = false;
                                roundIndex++;
                                setScreen(94);
                                frameDelay = 0;
                            }
                            break;
                        // After the battle, a pending text in heroStats[7] is shown first and then
                        // cleared, and its popup returns here. Next, a non-empty points field
                        // leads to a prompt whose popup opens screen 103. Otherwise the report
                        // menu 104 opens and polling restarts.
                        case 100:
                            if (heroStats != null && heroStats[7].length() > 0) {
                                enqueueMessage(EoETown.splitLines(heroStats[7]), 0, 100, 0L);
                                heroStats[7] = "";
                                setScreen(101);
                            } else if (heroStats != null && heroStats[0].length() > 0) {
                                enqueueMessage(loadGreetingStrings(59), 0, 103, 0L);
                                cursor = 0;
                                setScreen(101);
                            } else {
                                if (pingThread == null) {
                                    pingThread = new PingThread(this, 1);
                                }
                                cursor = 0;
                                setScreen(104);
                            }
                            frameDelay = 0;
                            break;
                        case 101:
                            repaint();
                            break;
                        default:
                            break;
                    }
                }
                // Animate the wait icon while something is loading
                if (screenId == 7 || screenId == 18 || screenId == 95 || worker != null && worker.isAlive()) {
                    // The wait icon needs a frame at least every 600 ms. Only its 19 px high strip
                    // is repainted.
                    frameDelay = Math.min(frameDelay, 600);
                    if (waitImage == null) {
                        waitImage = EoETown.loadImage("wait", true);
                    }
                    repaint(screenOffsetX + 1, screenOffsetY + 1, waitImage.getWidth(), 19);
                }
                // Blink the challenge and mail icons
                boolean newAlert = false;
                // Alerts blink for 6 s after their flag turns on, with passes at most 200 ms
                // apart. After that, if challengeTime is still set, one more repaint draws the
                // icon steady and challengeTime is zeroed so this happens only once.
                if (challengePending == 1 && time - challengeTime < 6000L || mailPending == 1 && time - mailTime < 6000L) {
                    frameDelay = Math.min(frameDelay, 200);
                    newAlert = true;
                } else if (challengeTime != 0L) {
                    newAlert = true;
                    challengeTime = 0L;
                }
                if (newAlert) {
                    if (mailIcon == null) {
                        mailIcon = EoETown.loadImage("mail", true);
                    }
                    if (challengeIcon == null) {
                        challengeIcon = EoETown.loadImage("challenge", true);
                    }
                    // Repaints the strip holding the challenge icon at x 68 and the mail icon at x
                    // 93.
                    repaint(screenOffsetX + 68, screenOffsetY + 193, 93 + mailIcon.getWidth(), Math.max(challengeIcon.getHeight(), mailIcon.getHeight()));
                }
                animTick++;
                long now;
                // Ten minutes without a handled key close the game.
                if ((now = System.currentTimeMillis()) - lastActivityTime > 600000L && !exiting) {
                    showConnectionLost("cto");
                }
                long sleepTime;
                // Sleeps only for what is left of frameDelay after the work of this pass.
                if ((sleepTime = frameDelay + time - now) > 0L) {
                    Thread.sleep(sleepTime);
                }
            } catch (Throwable ex) {
                reportError("run", ex, false);
            }
        }
    }

    /**
     * Handle key events
     *
     * @param keycode                pressed key
     */
    public final void keyPressed(int keycode) {
        // Popups take keys first. Otherwise the key goes to the current screen, unless the game
        // has not started, a request is busy, or a playback or waiting screen is shown. Across
        // screens, -6 or FIRE confirms and -7 mostly goes back.
        try {
            int action = 0;
            // getGameAction throws for keycodes without a game action, which leaves action at 0.
            try {
                action = getGameAction(keycode);
            } catch (IllegalArgumentException ex) {
            }
            PopupMenu current;
            if ((current = messageMenu) != null && current.style != 17) {
                int msgstyle = current.style;
                int msgindex = current.nextScreen;
                // Style-11 popups close with LEFT or RIGHT, but only 500 ms after they appeared,
                // so a key held from before does not close them at once.
                if (msgstyle == 11 && (action == LEFT || action == RIGHT)) {
                    if (System.currentTimeMillis() - lastMessageTime > 500L) {
                        dismissMessage();
                    }
                    repaint();
                    return;
                }
                if (keycode == -6 || keycode == -7 || action == FIRE) {
                    // Delete-hero question: -6 or FIRE sends CHARDEL, and -7 only closes the
                    // popup.
                    if (msgstyle == 14) {
                        if (keycode != -6 && action != FIRE) {
                            if (keycode == -7) {
                                dismissMessage();
                            }
                        } else {
                            startRequest(ServerRequest.CHARDEL);
                            showText("Action successful.", 0, -1, 1000L);
                        }
                    } else if (msgstyle != 0 && msgstyle != 11) {
                        // A style-16 popup is only marked as acknowledged here; run closes it once
                        // the request has finished.
                        if (messageMenu.style == 16) {
                            messageMenu.visible = true;
                            if (!busy) {
                                dismissMessage();
                            }
                            return;
                        }
                        // Style 1 with the shop list as target only returns to the list.
                        if (msgstyle == 1 && msgindex == 86) {
                            setScreen(msgindex);
                        } else if (msgstyle != 12 && msgstyle != 13 && msgstyle != 18) {
                            // -7 cancels and goes to the popup's target screen. On screen 11 it
                            // quits instead for styles 15 and 9, and style 10 on 48 rejects the
                            // clan invitation first. Styles 12, 13 and 18 skip all of this and are
                            // decided by the branch at the end.
                            if (keycode == -7 && (msgstyle == 0 || msgstyle == 1 || msgstyle == 2 || msgstyle == 15 || msgstyle == 6 || msgstyle == 8 || msgstyle == 9
                                    || msgstyle == 10)) {
                                if (msgindex == 11 && (msgstyle == 15 || msgstyle == 9)) {
                                    app.destroyApp(true);
                                } else if (msgindex == 11 && msgstyle == 8) {
                                    cursor = 1;
                                    setScreen(msgindex);
                                } else {
                                    if (msgstyle == 10 && msgindex == 48) {
                                        popScreen();
                                        startRequest(ServerRequest.CLAN_REJECT);
                                    } else if (msgstyle == 10 && msgindex == 75) {
                                        setScreen(75);
                                    } else if (msgstyle != 10 && msgindex != 89 && msgstyle != 6 && msgstyle != 15) {
                                        cursor = 0;
                                    }
                                    setScreen(msgindex);
                                }
                            } else if (keycode != -6 && action != FIRE && keycode != -7 || msgstyle != 3) {
                                // Every style except 3 confirms here. Style 3, an incoming
                                // challenge, goes to the yes/no answer below.
                                if (msgstyle == 2 && (keycode == -6 || action == FIRE)) {
                                    startRequest(ServerRequest.CHALLENGE_ISSUE);
                                } else if (keycode == -6 || action == FIRE) {
                                    // Style 15 ends the turn. challengeSent keeps a second confirm
                                    // or the timer from submitting the turn again.
                                    if (msgstyle == 15) {
                                        if (!challengeSent) {
                                            challengeSent = true;
                                            setScreen(95);
                                            enqueueMessage(loadGreetingStrings(40), 17, -1, 0L);
                                            startRequest(ServerRequest.BATTLE_SUBMIT);
                                        }
                                    } else if (msgstyle == 6) {
                                        startRequest(ServerRequest.BATTLE_FLEE);
                                    } else if (msgstyle == 10) {
                                        // Style 10 is a yes/no question, and its target screen
                                        // decides which request the yes sends.
                                        if (msgindex == 86) {
                                            startRequest(ServerRequest.STORE_BUYITEM);
                                        } else if (msgindex == 87) {
                                            startRequest(ServerRequest.STORE_SELLITEM);
                                        } else if (msgindex == 48) {
                                            startRequest(ServerRequest.CLAN_JOIN);
                                        } else if (msgindex == 81) {
                                            startRequest(ServerRequest.CLAN_KICK);
                                        } else if (msgindex == 75) {
                                            startRequest(ServerRequest.CLAN_LEAVE);
                                        } else if (msgindex == 11) {
                                            startRequest(ServerRequest.PAY);
                                        } else if (msgindex == 103) {
                                            // Spend one point on the chosen stat
                                            int newval = Integer.parseInt(heroStats[cursor + 1]);
                                            // The stat at heroStats[cursor + 1] grows by the bonus
                                            // that drawListMenu computed, so 40 becomes 43. The
                                            // points in heroStats[0] drop by one, and at 0 the new
                                            // stats are sent.
                                            heroStats[cursor + 1] = Integer.toString(newval + statBonus[cursor]);
                                            heroStats[0] = Integer.toString(Integer.parseInt(heroStats[0]) - 1);
                                            if (Integer.parseInt(heroStats[0]) <= 0) {
                                                startRequest(ServerRequest.HERO_INCATTRIBS);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // -6 or FIRE accepts the challenge and -7 declines it; both
                                // answers are sent.
                                if (keycode != -6 && action != FIRE) {
                                    yesNoAnswer = 'n';
                                } else {
                                    yesNoAnswer = 'y';
                                }
                                startRequest(ServerRequest.CHALLENGE_RECEIVE);
                            }
                        } else if (keycode != -6 && action != FIRE && msgstyle != 18 && msgstyle != 12) {
                            // -7 only closes a style-13 popup. Every other confirm key on styles
                            // 12, 13 and 18 waits for the running request and then ends the
                            // application.
                            if (keycode == -7) {
                                dismissMessage();
                            }
                        } else {
                            if (worker != null) {
                                worker.join();
                            }
                            app.destroyApp(true);
                        }
                    } else {
                        // Style 0 and 11 popups close on confirm, but only 500 ms after appearing.
                        // When the target is a shop list, they chain to the item's description
                        // instead: rows whose label starts with '*' get style 1, which only
                        // returns to the list, and other rows get style 10, whose yes buys (86) or
                        // sells (87).
                        if (msgindex != 86 && msgindex != 87) {
                            if (System.currentTimeMillis() - lastMessageTime > 500L) {
                                dismissMessage();
                            }
                            repaint();
                            return;
                        }
                        enqueueMessage(EoETown.splitLines(optionRows[cursor][1]), msgindex == 86 && optionRows[cursor][2].startsWith("*") ? 1 : 10, msgindex, 0L);
                    }
                    // Closing here also applies the popup's target screen and brings up the next
                    // queued popup, such as the description just added.
                    dismissMessage();
                }
            } else if (started && !busy && screenId != 18 && screenId != 94 && screenId != 96 && screenId != 97 && screenId != 98 && screenId != 99 && screenId != 100) {
                // Normal screens. Any handled key counts as activity for the idle timeout.
                lastActivityTime = System.currentTimeMillis();
                // The send, 7 and * keys open a pending challenge. This does not happen on text
                // input screens, where 7 and * type letters, in battle, or on the login and hero
                // screens.
                if (isSendKey(keycode) && screenId != 89 && screenId != 71 && screenId != 73
                        && screenId != 60 && screenId != 59 && screenId != 31 && screenId != 12
                        && (screenId < 88 || screenId > 99) && screenId != 100 && screenId != 80
                        && screenId != 112 && screenId != 84 && screenId != 83
                        && screenId != 11 && screenId != 14 && messageMenu == null) {
                    if (challengePending == 1) {
                        showDialogue(challengeData, screenId, 3);
                        return;
                    }
                    showText("Sorry! Nobody#is challenging U#right now. Swords#will appear below#upon a challenge", 0, -1, 0L);
                    return;
                }
                switch (screenId) {
                    // On the loading screens any key stops the music.
                    case 0:
                    case 3:
                    case 4:
                    case 7:
                        playMusic(null);
                        break;
                    case 2:
                        startRequest(ServerRequest.PRODUCTIDCK);
                        setScreen(4);
                        playMusic("/title.mid");
                        break;
                    case 5:
                        if (keycode == -6 || action == FIRE) {
                            startRequest(ServerRequest.PAY);
                        } else if (keycode == -7) {
                            app.destroyApp(true);
                        }
                        break;
                    // Rows are 0 name, 1 password, 2 Login and 3 Register. Until both texts are
                    // filled, only rows 0 and 1 can be reached.
                    case 11:
                        if (keycode == -6 || action == FIRE) {
                            switch (cursor) {
                                case 0:
                                    startInput(loginName, true, 14);
                                    setScreen(12);
                                    break;
                                case 1:
                                    startInput(password, false, 14);
                                    setScreen(12);
                                    break;
                                case 2:
                                    startRequest(ServerRequest.MANUALLOGIN);
                                    break;
                                case 3:
                                    startRequest(ServerRequest.REGISTER);
                                    break;
                                default:
                                    break;
                            }
                        } else if (loginName.length() != 0 && password.length() != 0) {
                            moveCursorBy(action, 4);
                        } else if (action == DOWN || action == UP) {
                            cursor = (cursor + 1) % 2;
                        }
                        break;
                    case 12:
                        // -6, -5, -1 and -2 commit the text; every other key goes to typeKey,
                        // which also handles deleting.
                        if (keycode != -6 && keycode != -5 && keycode != -1 && keycode != -2) {
                            typeKey(keycode, false);
                        } else {
                            // After the name, the cursor goes to Login when a password already
                            // exists, and to the password row otherwise. After the password it
                            // goes to Login, or to row 1 if the password is still empty, or back
                            // to the name when -1 was pressed or no name exists.
                            if (cursor == 0) {
                                loginName = getInputText();
                                if (password.length() > 0 && loginName.length() > 0) {
                                    cursor = 2;
                                } else {
                                    cursor = 1;
                                    startInput(password, false, 14);
                                }
                            } else if (cursor == 1) {
                                password = getInputText();
                                if (loginName.length() != 0 && keycode != -1) {
                                    if (password.length() == 0) {
                                        cursor = 1;
                                    } else {
                                        cursor = 2;
                                    }
                                } else {
                                    cursor = 0;
                                }
                            }
                            setScreen(11);
                        }
                        break;
                    case 14:
                        // Rows 0 and 1 are hero slots: an empty slot starts creation, a filled one
                        // sends CHARLIST. Row 2 lists the existing heroes for deletion.
                        if (keycode == -6 || action == FIRE) {
                            switch (cursor) {
                                case 0:
                                case 1:
                                    if (heroNames[cursor].length() == 0) {
                                        startNewHero();
                                    } else {
                                        startRequest(ServerRequest.CHARLIST);
                                    }
                                    break;
                                case 2:
                                    if (heroNames[0].length() != 0 || heroNames[1].length() != 0) {
                                        if (heroNames[0].length() > 0 && heroNames[1].length() > 0) {
                                            choices = new String[]{
                                                heroNames[0], heroNames[1]
                                            };
                                        } else if (heroNames[0].length() > 0) {
                                            choices = new String[]{
                                                heroNames[0]
                                            };
                                        } else {
                                            choices = new String[]{
                                                heroNames[1]
                                            };
                                        }
                                        menuIndex = 0;
                                        setScreen(15);
                                        repaint();
                                        serviceRepaints();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // startNewHero already pushed 14 when it opened 30, and 15 is a
                            // drop-down drawn over this list, so neither needs another push.
                            if (screenId != 15 && screenId != 30) {
                                pushScreen(14);
                            }
                        } else {
                            moveCursorBy(action, 3);
                        }
                        break;
                    case 15:
                        if (keycode == -7) {
                            setScreen(14);
                        } else if (keycode == -6 || action == FIRE) {
                            // Asks for confirmation with style 14. The popup handler sends
                            // CHARDEL, and its reply clears the slot whose name matches
                            // choices[menuIndex].
                            enqueueMessage(loadGreetingStrings(77), 14, -1, 0L);
                        } else if ((action == UP || action == DOWN) && heroNames[0].length() > 0 && heroNames[1].length() > 0) {
                            // Toggling matters only when both slots are filled and the drop-down
                            // has two names.
                            menuIndex = (menuIndex + 1) % 2;
                        }
                        break;
                    case 30:
                        if (keycode == -7) {
                            inputName = "";
                            heroGender = '\0';
                            cursor = 0;
                            popScreen();
                        } else if (keycode == -6 || action == FIRE) {
                            // Rows are 0 name, 1 gender menu and 2 Create. Create can only be
                            // reached once name and gender are both set.
                            switch (cursor) {
                                case 0:
                                    startInput(inputName, true, 14);
                                    setScreen(31);
                                    break;
                                case 1:
                                    choices = new String[]{"Male", "Female"};
                                    menuIndex = 0;
                                    setScreen(32);
                                    break;
                                case 2:
                                    startRequest(ServerRequest.CHARCRE);
                                    cursor = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else if (inputName.length() != 0 && heroGender != '\0') {
                            moveCursorBy(action, 3);
                        } else {
                            moveCursorBy(action, 2);
                        }
                        break;
                    case 31:
                        if (keycode != -6 && keycode != -5 && keycode != -1 && keycode != -2) {
                            typeKey(keycode, false);
                        } else {
                            inputName = getInputText();
                            setScreen(30);
                            // The cursor jumps to Create only when -1 ended the input with a name
                            // and a gender already set; otherwise it goes to the gender row.
                            if (heroGender != '\0' && keycode == -1 && inputName.length() > 0) {
                                cursor = 2;
                            } else {
                                cursor = 1;
                            }
                        }
                        break;
                    case 32:
                        if (keycode == -7) {
                            heroGender = '\0';
                            setScreen(30);
                        } else if (keycode == -6 || action == FIRE) {
                            setScreen(30);
                            // With a name present the cursor moves on to Create; otherwise it
                            // returns to the name row.
                            if (inputName.length() > 0) {
                                cursor = 2;
                            } else {
                                cursor = 0;
                            }
                            if (menuIndex == 0) {
                                heroGender = 'm';
                            } else {
                                heroGender = 'f';
                            }
                        } else if (action == UP || action == DOWN) {
                            menuIndex = (menuIndex + 1) % 2;
                        }
                        break;
                    case 40:
                        if (keycode == -7 && !backStack.isEmpty()) {
                            cursor = 0;
                            popScreen();
                        } else if (keycode != -6 && action != FIRE) {
                            // Move the cursor between the hotspots
                            int i;
                            // Finds the cursor's position in MENU_LAYOUT (the loop ends at 8 when
                            // no earlier entry matches) and steps through all 9 hotspots with
                            // wrap. RIGHT from 8 gives (8 + 1) % 9 = 0, and LEFT from 0 gives 8.
                            for (i = 0; i < 8 && MENU_LAYOUT[i] != cursor; i++) {
                            }
                            switch (action) {
                                case UP:
                                case LEFT:
                                    cursor = MENU_LAYOUT[(i - 1 + 9) % 9];
                                    break;
                                case RIGHT:
                                case DOWN:
                                    cursor = MENU_LAYOUT[(i + 1) % 9];
                                    break;
                                default:
                                    break;
                            }
                            hintTicks = 0;
                        } else if (cursor == 3) {
                            // The town gate asks with a style-13 popup whether to leave the game.
                            enqueueMessage(loadGreetingStrings(39), 13, -1, 0L);
                        } else if (cursor == 8) {
                            // The sound hotspot cycles 0, 25, 50, 75, 100 and back to 0, since
                            // (100 + 25) % 125 is 0.
                            setMusicState(soundLevel = (soundLevel + 25) % 125);
                            hintTicks = 0;
                        } else {
                            // Other hotspots open MENU_SCREENS[cursor], with the town pushed so
                            // back returns to it.
                            pushScreen(40);
                            setScreen(MENU_SCREENS[cursor]);
                            // Hotspot 5 opens the help list, which starts with the local topics in
                            // column 2 and empty columns elsewhere.
                            if (cursor == 5) {
                                optionCount = HELP_TOPICS.length;
                                menuTitle = "Help categories:";
                                menuSubtitle = "";
                                optionRows = new String[optionCount][4];
                                for (int i = 0; i < optionCount; i++) {
                                    for (int j = 0; j < 4; j++) {
                                        if (j == 2) {
                                            optionRows[i][2] = HELP_TOPICS[i];
                                        } else {
                                            optionRows[i][j] = "";
                                        }
                                    }
                                }
                                scrollOffset = 0;
                            }
                            cursor = 0;
                        }
                        break;
                    case 41:
                        if (keycode == -7) {
                            cursor = 0;
                            hintTicks = 0;
                            popScreen();
                        } else if (keycode == -6 || action == FIRE) {
                            // Rows 0 to 3 request foe lists; row 4 opens the invite form with
                            // empty fields.
                            pushScreen(41);
                            if (cursor == 0) {
                                startRequest(ServerRequest.ARENACHRAN);
                            } else if (cursor == 1) {
                                startRequest(ServerRequest.ARENACHFLIST);
                            } else if (cursor == 2) {
                                startRequest(ServerRequest.ARENACHTLIST);
                            } else if (cursor == 3) {
                                startRequest(ServerRequest.ARENACHSLIST);
                            } else if (cursor == 4) {
                                inviteContact = "";
                                inviteEmail = "";
                                cursor = 0;
                                setScreen(57);
                            }
                        } else {
                            moveCursorBy(action, 5);
                        }
                        break;
                    case 42:
                        if (keycode == -6 || action == FIRE) {
                            pushScreen(screenId);
                            if (cursor == 0) {
                                startRequest(ServerRequest.HERO_STATS);
                            } else if (cursor == 1) {
                                startRequest(ServerRequest.HERO_SPELLSKILLS);
                            } else if (cursor == 2) {
                                cursor = 0;
                                setScreen(118);
                            } else if (cursor == 3) {
                                cursor = 0;
                                setScreen(121);
                            } else if (cursor == 4) {
                                startRequest(ServerRequest.CONFIG_TAB);
                            } else if (cursor == 5) {
                                cursor = 0;
                                setScreen(122);
                            }
                        } else if (keycode == -7) {
                            cursor = 2;
                            popScreen();
                        } else {
                            moveCursorBy(action, 6);
                        }
                        break;
                    case 43:
                    case 44:
                        if (keycode == -6 || action == FIRE) {
                            pushScreen(screenId);
                            // Screen 43 maps rows 0 to 3 to categories 9 to 12, and screen 44 maps
                            // them to 13 to 16.
                            if (screenId == 43) {
                                slot = cursor + 9;
                            } else {
                                slot = cursor + 13;
                            }
                            startRequest(ServerRequest.STORE_ILISTBUY);
                        } else if (keycode == -7) {
                            // Before going back, the town cursor is set to the hotspot that opened
                            // this screen.
                            if (screenId == 43) {
                                cursor = 6;
                            } else if (screenId == 44) {
                                cursor = 7;
                            }
                            popScreen();
                        } else {
                            moveCursorBy(action, 4);
                        }
                        break;
                    case 45:
                        if (keycode == -6 || action == FIRE) {
                            pushScreen(screenId);
                            // Row 0 opens the class chooser (categories 1 to 3), rows 1 to 4 give
                            // categories 4 to 7, and row 5 lists items to sell.
                            if (cursor == 0) {
                                setScreen(85);
                            } else if (cursor >= 1 && cursor < 5) {
                                slot = cursor + 3;
                                startRequest(ServerRequest.STORE_ILISTBUY);
                            } else if (cursor == 5) {
                                startRequest(ServerRequest.STORE_SELLLIST);
                            }
                        } else if (keycode == -7) {
                            cursor = 4;
                            popScreen();
                        } else {
                            moveCursorBy(action, 6);
                        }
                        break;
                    case 46:
                        if (keycode == -7) {
                            cursor = 5;
                            popScreen();
                        } else if (action == DOWN || action == UP) {
                            moveCursor(action);
                        } else if (keycode == -6 || action == FIRE) {
                            startRequest(ServerRequest.WISEMAN);
                        }
                        break;
                    case 47:
                        if (keycode == -7) {
                            // The WISEMAN reply replaced optionRows, so the help topics are
                            // rebuilt before returning to screen 46.
                            optionCount = 10;
                            menuTitle = "Help categories:";
                            menuSubtitle = "";
                            optionRows = new String[10][4];
                            for (int i = 0; i < 10; i++) {
                                for (int j = 0; j < 4; j++) {
                                    if (j == 2) {
                                        optionRows[i][2] = HELP_TOPICS[i];
                                    } else {
                                        optionRows[i][j] = "";
                                    }
                                }
                            }
                            scrollOffset = 0;
                            cursor = 0;
                            setScreen(46);
                        } else if (action == DOWN || action == UP) {
                            moveCursor(action);
                        } else if (keycode == -6 || action == FIRE) {
                            enqueueMessage(EoETown.splitLines(optionRows[cursor][1]), 0, screenId, 0L);
                        }
                        break;
                    case 48:
                        if (keycode == -6 || action == FIRE) {
                            // Inbox and Write open forms of the MIDlet, so they push nothing.
                            if (cursor != 0 && cursor != 1) {
                                pushScreen(screenId);
                            }
                            if (cursor == 0) {
                                startRequest(ServerRequest.INBOX);
                            } else if (cursor == 1) {
                                startRequest(ServerRequest.MAILFLIST);
                            } else if (cursor == 2) {
                                cursor = 0;
                                setScreen(70);
                            } else if (cursor == 3) {
                                startRequest(ServerRequest.CLAN_INFO);
                            } else if (cursor == 4) {
                                cursor = 0;
                                setScreen(77);
                            }
                        } else if (keycode == -7) {
                            cursor = 1;
                            hintTicks = 0;
                            popScreen();
                        } else {
                            moveCursorBy(action, 5);
                        }
                        break;
                    case 52:
                    case 58:
                    case 72:
                    case 74:
                    case 86:
                    case 87:
                    case 106:
                    case 114:
                    case 115:
                    case 117:
                        // Back targets differ. Some lists pop; 115 and 58 pop and then replace the
                        // screen with their parent menu; 72 and 74 set the row they came from
                        // before popping.
                        if (keycode == -7) {
                            if (screenId == 86 || screenId == 114 || screenId == 117 || screenId == 106) {
                                cursor = 0;
                                popScreen();
                            } else if (screenId == 115) {
                                cursor = 2;
                                popScreen();
                                setScreen(110);
                            } else if (screenId == 58) {
                                cursor = 2;
                                popScreen();
                                setScreen(41);
                            } else if (screenId == 72 || screenId == 74) {
                                if (screenId == 72) {
                                    cursor = 2;
                                } else {
                                    cursor = 3;
                                }
                                popScreen();
                            } else {
                                popScreen();
                            }
                        } else if (keycode != -6 && action != FIRE || optionRows.length == 0) {
                            // Non-confirm keys only move the cursor, and confirm on an empty list
                            // does nothing.
                            if (action == DOWN || action == UP) {
                                moveCursor(action);
                            }
                        } else if (screenId == 52 || screenId == 58) {
                            // Foe lists open the challenge popup with style 2, whose confirm sends
                            // CHALLENGE_ISSUE.
                            showDialogue(optionRows[cursor], screenId, 2);
                        } else if (screenId == 114) {
                            // Column 0 of a motto row holds its text id, which is stored in the
                            // slot picked on screen 113.
                            customTexts[customSlot] = optionRows[cursor][0];
                            cursor = customSlot;
                            popScreen();
                        } else if (screenId == 115) {
                            headId = optionRows[cursor][0];
                            customTexts[3] = optionRows[cursor][2];
                            cursor = 2;
                            setScreen(110);
                        } else if (screenId == 72) {
                            startRequest(ServerRequest.SOC_FRIENDREM);
                        } else if (screenId == 74) {
                            startRequest(ServerRequest.SOC_BANREM);
                        } else if (screenId == 117) {
                            enqueueMessage(EoETown.splitLines(optionRows[cursor][3]), 0, 117, 0L);
                        } else if (screenId != 106) {
                            // Shop rows show the stored text whose id is in column 3, with target
                            // screen 86 or 87. Confirming that popup leads to the description and
                            // the buy or sell question in the popup handler.
                            enqueueMessage(loadGreetingStrings(Integer.parseInt(optionRows[cursor][3])), 0, screenId, 0L);
                        }
                        break;
                    case 54:
                        if (keycode == -7) {
                            cursor = 0;
                            popScreen();
                        } else if (action == DOWN) {
                            // DOWN on the last foe requests a fresh random list instead of
                            // wrapping.
                            if (cursor == opponentTable.length - 1) {
                                startRequest(ServerRequest.ARENACHRAN);
                            } else {
                                cursor = (cursor + 1) % opponentTable.length;
                            }
                        } else if (action == UP) {
                            cursor = (cursor + opponentTable.length - 1) % opponentTable.length;
                        } else if (keycode == -6 || action == FIRE) {
                            showDialogue(opponentTable[cursor], 54, 2);
                        }
                        break;
                    case 57:
                        if (keycode == -7) {
                            inviteContact = "";
                            inviteEmail = "";
                            cursor = 2;
                            popScreen();
                        } else if (keycode == -6 || action == FIRE) {
                            switch (cursor) {
                                case 0:
                                    startInput(inviteContact, true, 14);
                                    setScreen(59);
                                    break;
                                case 1:
                                    // The email may have 30 characters of any kind; the phone
                                    // number takes up to 14 digits.
                                    startInput(inviteEmail, false, 30);
                                    setScreen(60);
                                    break;
                                case 2:
                                    startRequest(ServerRequest.INVITE);
                                    break;
                                default:
                                    break;
                            }
                        } else if (inviteContact.length() == 0 && inviteEmail.length() == 0) {
                            moveCursorBy(action, 2);
                        } else {
                            moveCursorBy(action, 3);
                        }
                        break;
                    case 59:
                        // Phone input takes digits only. -1 commits and moves to Send when a
                        // contact or email exists, else to the email row; -6, -5 and -2 commit and
                        // move to the email row.
                        if (keycode != -6 && keycode != -5 && keycode != -2) {
                            if (keycode == -1) {
                                inviteContact = getInputText();
                                setScreen(57);
                                if (inviteContact.length() == 0 && inviteEmail.length() == 0) {
                                    cursor = 1;
                                } else {
                                    cursor = 2;
                                }
                            } else {
                                typeKey(keycode, true);
                            }
                        } else {
                            inviteContact = getInputText();
                            setScreen(57);
                            cursor = 1;
                        }
                        break;
                    case 60:
                        // -1 commits and moves to the phone row; the other commit keys move to
                        // Send once either field is filled.
                        if (keycode != -6 && keycode != -5 && keycode != -2) {
                            if (keycode == -1) {
                                inviteEmail = getInputText();
                                setScreen(57);
                                cursor = 0;
                            } else {
                                typeKey(keycode, false);
                            }
                        } else {
                            inviteEmail = getInputText();
                            setScreen(57);
                            if (inviteContact.length() == 0 && inviteEmail.length() == 0) {
                                cursor = 0;
                            } else {
                                cursor = 2;
                            }
                        }
                        break;
                    case 70:
                        if (keycode == -7) {
                            popScreen();
                            cursor = 0;
                        } else if (keycode == -6 || action == FIRE) {
                            switch (cursor) {
                                case 0:
                                    startInput(manageName, true, 14);
                                    setScreen(71);
                                    break;
                                case 1:
                                    startInput(manageName, true, 14);
                                    setScreen(73);
                                    break;
                                case 2:
                                    startRequest(ServerRequest.SOC_FRIENDLIST);
                                    break;
                                case 3:
                                    startRequest(ServerRequest.SOC_BANLIST);
                                    break;
                                default:
                                    break;
                            }
                        } else if (action == DOWN) {
                            cursor = (cursor + 1) % 4;
                        } else if (action == UP) {
                            cursor = (cursor + 3) % 4;
                        }
                        break;
                    case 71:
                    case 73:
                        if (keycode != -6 && keycode != -5) {
                            typeKey(keycode, false);
                        } else {
                            manageName = getInputText();
                            // An empty name returns to the menu without sending a request.
                            if (manageName.length() > 0) {
                                if (screenId == 71) {
                                    startRequest(ServerRequest.SOC_FRIENDADD);
                                } else {
                                    startRequest(ServerRequest.SOC_BANADD);
                                }
                            } else {
                                setScreen(70);
                            }
                        }
                        break;
                    case 75:
                        if (keycode == -7) {
                            popScreen();
                            cursor = 3;
                        } else if (keycode == -6 || action == FIRE) {
                            if (cursor == 0) {
                                pushScreen(screenId);
                                startRequest(ServerRequest.CLAN_STATS);
                            } else if (cursor == 1) {
                                pushScreen(screenId);
                                startRequest(ServerRequest.CLAN_LIST);
                            } else if (cursor == 2) {
                                // Row 2 depends on clanState: "3" asks with style 10 on 75 whether
                                // to leave the clan, and "4" opens the chief's area.
                                if (clanState.equals("3")) {
                                    enqueueMessage(EoETown.splitLines(clanInfo), 10, 75, 0L);
                                } else if (clanState.equals("4")) {
                                    cursor = 0;
                                    inviteName = "";
                                    setScreen(79);
                                }
                            }
                        } else {
                            moveCursorBy(action, 3);
                        }
                        break;
                    case 76:
                    case 78:
                    case 116:
                        if (keycode == -7) {
                            cursor = 0;
                            popScreen();
                        }
                        if (action == DOWN || action == UP) {
                            moveCursor(action);
                        }
                        break;
                    case 77:
                        if (keycode == -7) {
                            popScreen();
                            cursor = 0;
                        } else if (keycode == -6 || action == FIRE) {
                            startRequest(ServerRequest.RANKLIST_DOWNLOAD);
                        } else {
                            moveCursorBy(action, 6);
                        }
                        break;
                    case 79:
                        if (keycode == -7) {
                            cursor = 2;
                            setScreen(75);
                        } else if (keycode == -6 || action == FIRE) {
                            if (cursor == 0) {
                                startInput(inviteName, true, 14);
                                setScreen(80);
                            } else if (cursor == 1) {
                                startRequest(ServerRequest.CLAN_JLIST);
                            } else if (cursor == 2) {
                                startRequest(ServerRequest.CLAN_EDIT);
                            }
                        } else {
                            moveCursorBy(action, 3);
                        }
                        break;
                    case 80:
                        if (keycode != -6 && keycode != -5) {
                            typeKey(keycode, false);
                        } else {
                            inviteName = getInputText();
                            if (inviteName.length() > 0) {
                                startRequest(ServerRequest.CLAN_INVITE);
                            } else {
                                setScreen(79);
                            }
                        }
                        break;
                    case 81:
                        if (keycode == -7) {
                            cursor = 1;
                            setScreen(79);
                        } else if (keycode == -6 || action == FIRE) {
                            // Confirm asks with a style-10 popup on 81, whose yes sends CLAN_KICK.
                            enqueueMessage(loadGreetingStrings(77), 10, 81, 0L);
                        }
                        if (action == DOWN || action == UP) {
                            moveCursor(action);
                        }
                        break;
                    case 82:
                        if (keycode == -7) {
                            setScreen(79);
                            cursor = 2;
                        } else if (keycode == -6 || action == FIRE) {
                            if (cursor == 0) {
                                startInput(newClanName, true, 14);
                                setScreen(83);
                            } else if (cursor == 1) {
                                startInput(newShortName, true, 3);
                                setScreen(84);
                            } else if (cursor == 2) {
                                startRequest(ServerRequest.CLAN_CREATE);
                            }
                        } else {
                            moveCursorBy(action, 3);
                        }
                        break;
                    case 83:
                        if (keycode != -6 && keycode != -5 && keycode != -1 && keycode != -2) {
                            typeKey(keycode, false);
                        } else {
                            newClanName = getInputText();
                            // An empty name falls back to the default the server sent.
                            if (newClanName.length() == 0) {
                                newClanName = defaultClanName;
                            }
                            // -1 moves the cursor to Update; the other commit keys move it to the
                            // short name row.
                            if (keycode != -6 && keycode != -5 && keycode != -2) {
                                cursor = 2;
                            } else {
                                cursor = 1;
                            }
                            setScreen(82);
                        }
                        break;
                    case 84:
                        if (keycode != -6 && keycode != -5 && keycode != -1 && keycode != -2) {
                            typeKey(keycode, false);
                        } else {
                            newShortName = getInputText();
                            if (newShortName.length() == 0) {
                                newShortName = defaultShortName;
                            }
                            if (keycode != -6 && keycode != -5 && keycode != -2) {
                                cursor = 0;
                            } else {
                                cursor = 2;
                            }
                            setScreen(82);
                        }
                        break;
                    case 85:
                        if (keycode == -6 || action == FIRE) {
                            pushScreen(screenId);
                            slot = cursor + 1;
                            startRequest(ServerRequest.STORE_ILISTBUY);
                        } else if (keycode == -7) {
                            cursor = 0;
                            popScreen();
                        } else {
                            moveCursorBy(action, 3);
                        }
                        break;
                    case 89:
                        // The send key also asks whether to end the turn.
                        if (isSendKey(keycode)) {
                            enqueueMessage(loadGreetingStrings(38), 15, screenId, 0L);
                        } else if (keycode != -6 && action != FIRE) {
                            if (action != RIGHT && action != DOWN && action != LEFT && action != UP) {
                                // Undo the last move
                                if ((keycode == -7 || keycode == -8) && moveCount != 0) {
                                    moveCount--;
                                    moveLog[moveCount][0] = -1;
                                    // A path move is rolled back by its number of steps, counted
                                    // as the '_' signs in its record. "10_11_17" removes 2 cells,
                                    // and the path end returns to the cell before them.
                                    if (moveLog[moveCount][2] == 1) {
                                        String path = ((String[]) moveRecords.elementAt(moveRecords.size() - 1))[2];
                                        for (int i = 0; i < path.length(); i++) {
                                            if (path.charAt(i) == '_') {
                                                placedCount--;
                                            }
                                        }
                                        unitStart = placedCount;
                                        placingCell = unitCells[unitStart];
                                        hoverCell = placingCell;
                                    } else if (moveLog[moveCount][2] == 2) {
                                        reservedCount--;
                                        reservedCells[reservedCount] = -1;
                                    }
                                    // The move's time is given back. For paths, moveLog holds the
                                    // total cost that endMove stored.
                                    timeUsed -= moveLog[moveCount][1] / 10;
                                    moveRecords.removeElementAt(moveRecords.size() - 1);
                                    moveLog[moveCount][1] = -1;
                                }
                            } else {
                                // Moves over the 8 slots of the icon bar with wrap; only the bar
                                // strip is repainted.
                                if (action != LEFT && action != UP) {
                                    cursor = (cursor + 1) % 8;
                                } else {
                                    cursor = (cursor + 7) % 8;
                                }
                                repaint(screenOffsetX, screenOffsetY + 186, 176, 20);
                                return;
                            }
                        } else if (cursor == 7) {
                            // Icon 7 opens the end turn and flee menu.
                            menuIndex = 0;
                            setScreen(90);
                        } else {
                            String[][] options;
                            // moveLog has 11 slots, so no action is offered after the 11th. An
                            // action group with no rows opens no menu.
                            if (moveCount <= 10 && (options = (String[][]) actionGroups.elementAt(cursor)).length != 0) {
                                // Filled in by drawActionMenu on the next paint.
                                optionEnabled = new int[options.length];
                                // Lists longer than five are split into two pages
                                if (options.length <= 5) {
                                    leftOptions = new String[options.length][4];
                                    System.arraycopy(options, 0, leftOptions, 0, leftOptions.length);
                                    hasLargeList = false;
                                } else {
                                    leftOptions = new String[5][4];
                                    rightOptions = new String[options.length - 5][4];
                                    System.arraycopy(options, 0, leftOptions, 0, leftOptions.length);
                                    hasLargeList = true;
                                    System.arraycopy(options, 5, rightOptions, 0, rightOptions.length);
                                }
                                menuIndex = 0;
                                actionPage = 1;
                                setScreen(91);
                            }
                        }
                        break;
                    case 90:
                        // Back returns to planning. Confirm asks with style 15 (end turn) or 6
                        // (flee), and both popups return to 89.
                        if (keycode != -7 && keycode != -8) {
                            if (keycode != -6 && action != FIRE) {
                                if (action == UP || action == DOWN) {
                                    menuIndex = (menuIndex + 1) % 2;
                                }
                            } else if (menuIndex == 0) {
                                enqueueMessage(loadGreetingStrings(38), 15, 89, 0L);
                            } else if (menuIndex == 1) {
                                enqueueMessage(loadGreetingStrings(39), 6, 89, 0L);
                            }
                        } else {
                            setScreen(89);
                        }
                        break;
                    case 91:
                        if (keycode == -7 || keycode == -8) {
                            menuIndex = 0;
                            setScreen(89);
                        } else if (keycode != -6 && action != FIRE) {
                            if (action == DOWN) {
                                // DOWN past the last row of page 1 opens page 2 when there is one,
                                // or else wraps to the top; past the last row of page 2 it returns
                                // to page 1. UP mirrors this.
                                if (actionPage == 1 && menuIndex >= leftOptions.length - 1) {
                                    if (hasLargeList) {
                                        actionPage = 2;
                                    }
                                    menuIndex = 0;
                                } else if (actionPage == 2 && menuIndex >= rightOptions.length - 1) {
                                    actionPage = 1;
                                    menuIndex = 0;
                                } else {
                                    menuIndex++;
                                }
                            } else if (action == UP) {
                                if (actionPage == 1 && menuIndex <= 0) {
                                    if (hasLargeList) {
                                        actionPage = 2;
                                        menuIndex = rightOptions.length - 1;
                                    } else {
                                        menuIndex = leftOptions.length - 1;
                                    }
                                } else if (actionPage == 2 && menuIndex <= 0) {
                                    actionPage = 1;
                                    menuIndex = leftOptions.length - 1;
                                } else {
                                    menuIndex--;
                                }
                            }
                        } else if (actionPage == 1 && optionEnabled[menuIndex] == 1 || actionPage == 2 && optionEnabled[menuIndex + 5 - 1] == 1) {
                            // Only rows that the last paint drew as still fitting in the turn time
                            // can be chosen.
                            turnNow = System.currentTimeMillis();
                            if (actionPage == 1) {
                                // The record starts with the time since the turn began and the
                                // option id. Its third field is filled in once the path or target
                                // is known.
                                currentRecord = new String[]{Integer.toString((int) (turnNow - turnStart)), leftOptions[menuIndex][0], ""};
                            } else {
                                currentRecord = new String[]{Integer.toString((int) (turnNow - turnStart)), rightOptions[menuIndex][0], ""};
                            }
                            if (actionPage == 1) {
                                moveLog[moveCount][1] = Integer.parseInt(leftOptions[menuIndex][2]);
                                moveLog[moveCount][2] = Integer.parseInt(leftOptions[menuIndex][3]);
                            } else {
                                moveLog[moveCount][1] = Integer.parseInt(rightOptions[menuIndex][2]);
                                moveLog[moveCount][2] = Integer.parseInt(rightOptions[menuIndex][3]);
                            }
                            // Type 2 needs a target cell, type 1 a path, others are logged at once
                            if (actionPage == 1 && leftOptions[menuIndex][3].equals("2") || actionPage == 2 && rightOptions[menuIndex][3].equals("2")) {
                                hoverCell = placingCell;
                                setScreen(93);
                            } else if (actionPage == 1 && leftOptions[menuIndex][3].equals("1") || actionPage == 2 && rightOptions[menuIndex][3].equals("1")) {
                                pathCells = new int[8];
                                unitCount = 0;
                                setScreen(92);
                            } else {
                                // Actions of any other type are logged at once, without a cell.
                                actionPage = 1;
                                menuIndex = 0;
                                moveLog[moveCount][0] = cursor;
                                moveRecords.addElement(currentRecord);
                                timeUsed += moveLog[moveCount][1] / 10;
                                moveCount++;
                                setScreen(89);
                            }
                        }
                        break;
                    case 92:
                        // Path selection
                        if (keycode != -6 && action != FIRE) {
                            if (keycode != -7 && keycode != -8) {
                                if (action == UP) {
                                    // Steps stop at the grid edges: UP needs a cell below row 0
                                    // and DOWN a cell above the last row. Cells holding obstacles
                                    // are skipped.
                                    if (placingCell > 5) {
                                        targetCell = placingCell - 6;
                                        if (isCellFree(targetCell)) {
                                            placeUnit();
                                        }
                                    }
                                } else if (action == RIGHT) {
                                    if (placingCell % 6 != 5) {
                                        targetCell = placingCell + 1;
                                        if (isCellFree(targetCell)) {
                                            placeUnit();
                                        }
                                    }
                                } else if (action == DOWN) {
                                    if (placingCell < 18) {
                                        targetCell = placingCell + 6;
                                        if (isCellFree(targetCell)) {
                                            placeUnit();
                                        }
                                    }
                                } else if (action == LEFT && placingCell % 6 != 0) {
                                    targetCell = placingCell - 1;
                                    if (isCellFree(targetCell)) {
                                        placeUnit();
                                    }
                                }
                            } else {
                                // Back discards the steps of this path and returns to the cell
                                // where it started.
                                setScreen(89);
                                placingCell = unitCells[unitStart];
                                for (int i = placedCount; i > unitStart; i--) {
                                    unitCells[i] = -1;
                                    placedCount--;
                                }
                                moveDone = false;
                            }
                        } else {
                            endMove();
                        }
                        break;
                    case 93:
                        // Target cell selection
                        if (keycode != -6 && action != FIRE) {
                            if (keycode != -7 && keycode != -8) {
                                if (action == UP) {
                                    // The target cursor wraps at the edges: UP from cell 2 goes to
                                    // 20 and RIGHT from 11 goes to 6. Obstacles are not checked
                                    // here.
                                    if (hoverCell >= 0 && hoverCell <= 5) {
                                        targetCell = hoverCell + 18;
                                    } else {
                                        targetCell = hoverCell - 6;
                                    }
                                    hoverCell = targetCell;
                                } else if (action == RIGHT) {
                                    if (hoverCell % 6 == 5) {
                                        targetCell = hoverCell - 5;
                                    } else {
                                        targetCell = hoverCell + 1;
                                    }
                                    hoverCell = targetCell;
                                } else if (action == DOWN) {
                                    if (hoverCell >= 18 && hoverCell <= 23) {
                                        targetCell = hoverCell - 18;
                                    } else {
                                        targetCell = hoverCell + 6;
                                    }
                                    hoverCell = targetCell;
                                } else if (action == LEFT) {
                                    if (hoverCell % 6 == 0) {
                                        targetCell = hoverCell + 5;
                                    } else {
                                        targetCell = hoverCell - 1;
                                    }
                                    hoverCell = targetCell;
                                }
                            } else {
                                setScreen(89);
                            }
                        } else {
                            commitPlacement();
                        }
                        break;
                    case 103:
                        // Works only while points remain. Confirming a row shows its description
                        // (text ids 53 to 58) with style 10, and the yes spends one point.
                        if (Integer.parseInt(heroStats[0]) > 0) {
                            if (keycode != -6 && action != FIRE) {
                                moveCursorBy(action, 6);
                            } else {
                                enqueueMessage(loadGreetingStrings(cursor + 53), 10, 103, 0L);
                            }
                        }
                        break;
                    case 104:
                        // Rows 0 to 3 request battle reports, row 4 sends a friend invitation, and
                        // row 5 or -7 returns to town.
                        if (keycode != -6 && action != FIRE && keycode != -7) {
                            moveCursorBy(action, 6);
                        } else if (cursor != 5 && keycode != -7) {
                            if (cursor == 4) {
                                startRequest(ServerRequest.SOC_CHATINVITE);
                            } else {
                                pushScreen(104);
                                startRequest(ServerRequest.BATTLE_REPORT);
                            }
                        } else {
                            if (lastFoeName != null) {
                                lastFoeName = "";
                            }
                            resetToTown();
                        }
                        break;
                    case 110:
                        if (keycode != -6 && action != FIRE) {
                            if (keycode == -7) {
                                // Back sends the custom texts; the reply returns to the hero
                                // overview.
                                startRequest(ServerRequest.SET_HEADTAUNT);
                            } else {
                                moveCursorBy(action, 3);
                            }
                        } else if (cursor == 0) {
                            pushScreen(screenId);
                            setScreen(111);
                        } else if (cursor == 1) {
                            cursor = 0;
                            customSlot = 0;
                            pushScreen(screenId);
                            setScreen(113);
                        } else if (cursor == 2) {
                            startRequest(ServerRequest.HEAD_LIST);
                        }
                        break;
                    case 111:
                        if (keycode == -7) {
                            cursor = 0;
                            popScreen();
                        } else if (keycode != -6 && action != FIRE) {
                            moveCursorBy(action, 3);
                        } else {
                            // The taunt rows edit customTexts 4 to 6, up to 16 characters each.
                            startInput(customTexts[4 + cursor], true, 16);
                            setScreen(112);
                        }
                        break;
                    case 112:
                        if (keycode != -6 && keycode != -5 && keycode != -1 && keycode != -2) {
                            typeKey(keycode, false);
                        } else {
                            customTexts[4 + cursor] = getInputText();
                            // -1 moves to the previous row, since (cursor + 2) % 3 steps back by
                            // one; the other commit keys move to the next row.
                            if (keycode != -2 && keycode != -6 && keycode != -5) {
                                cursor = (cursor + 2) % 3;
                            } else {
                                cursor = (cursor + 1) % 3;
                            }
                            setScreen(111);
                        }
                        break;
                    case 113:
                        if (keycode == -7) {
                            cursor = 1;
                            popScreen();
                        }
                        if (keycode != -6 && action != FIRE) {
                            moveCursorBy(action, 3);
                        } else {
                            // Builds a list of ten stored texts for the picked category, with ids
                            // 149 + cursor * 10 + j, so victory yells are 159 to 168. Column 0
                            // keeps the id for screen 114.
                            if (cursor == 0) {
                                menuTitle = "Pick greeting:";
                            } else if (cursor == 1) {
                                menuTitle = "Pick victory yell:";
                            } else if (cursor == 2) {
                                menuTitle = "Pick loser cry:";
                            }
                            menuSubtitle = "";
                            optionCount = 10;
                            optionRows = new String[optionCount][4];
                            customSlot = cursor;
                            scrollOffset = 0;
                            for (int j = 0; j < optionCount; j++) {
                                for (int k = 0; k < 4; k++) {
                                    int tokenIndex = j + 149 + cursor * 10;
                                    if (k == 0) {
                                        optionRows[j][k] = Integer.toString(tokenIndex);
                                    } else if (k == 2) {
                                        optionRows[j][k] = loadGreetingStrings(tokenIndex)[0];
                                    } else {
                                        optionRows[j][k] = "";
                                    }
                                }
                            }
                            pushScreen(screenId);
                            setScreen(114);
                            cursor = 0;
                        }
                        break;
                    case 118:
                        if (keycode == -6 || action == FIRE) {
                            // Same categories as the shop: skills are 9 to 12 here and spells 13
                            // to 16 on screen 121.
                            slot = cursor + 9;
                            pushScreen(screenId);
                            startRequest(ServerRequest.HERO_SKILLS);
                        } else if (keycode == -7) {
                            cursor = 2;
                            popScreen();
                        } else {
                            moveCursorBy(action, 4);
                        }
                        break;
                    case 119:
                        if (keycode != -6 && action != FIRE || optionRows.length <= 0) {
                            if (keycode == -7) {
                                cursor = customSlot;
                                popScreen();
                                // After going back, the row is derived from the category, so the
                                // skill or spell menu highlights the row that was opened.
                                if (screenId == 118) {
                                    cursor = slot - 9;
                                } else if (screenId == 121) {
                                    cursor = slot - 13;
                                }
                            } else {
                                moveCursor(action);
                            }
                        } else {
                            customSlot = cursor;
                            menuIndex = 0;
                            // The drop-down reuses choices and only allocates it if no earlier
                            // menu did.
                            if (choices == null) {
                                choices = new String[2];
                            }
                            choices[0] = "View";
                            choices[1] = "Delete";
                            menuIndex = 0;
                            setScreen(120);
                        }
                        break;
                    case 120:
                        if (keycode != -6 && action != FIRE) {
                            if (action == DOWN || action == UP) {
                                menuIndex = (menuIndex + 1) % 2;
                            } else if (keycode == -7) {
                                cursor = customSlot;
                                setScreen(119);
                            }
                        } else if (menuIndex == 0) {
                            enqueueMessage(EoETown.splitLines(optionRows[customSlot][3]), 0, 119, 0L);
                        } else {
                            startRequest(ServerRequest.HERO_DELSK);
                        }
                        break;
                    case 121:
                        if (keycode == -7) {
                            cursor = 3;
                            popScreen();
                        } else if (keycode == -6 || action == FIRE) {
                            slot = cursor + 13;
                            pushScreen(screenId);
                            startRequest(ServerRequest.HERO_SKILLS);
                        } else {
                            moveCursorBy(action, 4);
                        }
                        break;
                    case 122:
                        if (keycode == -7) {
                            popScreen();
                            cursor = 5;
                        } else if (keycode == -6 || action == FIRE) {
                            slot = cursor;
                            pushScreen(screenId);
                            startRequest(ServerRequest.EQ_EQUIPLIST);
                        } else {
                            moveCursorBy(action, 6);
                        }
                        break;
                    case 123:
                        if (keycode == -7) {
                            cursor = 0;
                            popScreen();
                        } else if (keycode != -6 && action != FIRE) {
                            if (action == DOWN || action == UP) {
                                moveCursor(action);
                            }
                        } else {
                            startRequest(ServerRequest.EQ_EQUIP);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Every key leads to a repaint, even when nothing changed.
            repaint();
        } catch (Throwable ex) {
            reportError("key", ex, false);
        }
    }

    /** Draw the animated wait icon */
    private final void drawWaitIcon(Graphics g) {
        if (waitImage == null) {
            waitImage = EoETown.loadImage("wait", true);
        }
        // Frames are stacked vertically, 19 px each. Tick 8 shows frame 2, the strip that starts
        // at y 38.
        drawImageClipped(g, waitImage, 0, (animTick % 6) * 19, waitImage.getWidth(), 19, 0, 1, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Build an image from the next response fields, rejoining them with the separator byte.
     *
     * @param count                  number of separators inside the image data
     */
    private final Image buildImage(int count) {
        // parseResponse split the reply on char 166, which can also occur inside image bytes.
        // count says how many of those splits fell inside the image, and joining the tokens with
        // that byte restores the data. Each char is written as its low byte. For count 2 the
        // output is token, 166, token, 166, token.
        ByteArrayOutputStream baImage = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            String s = nextToken();
            for (int j = 0; j < s.length(); j++) {
                baImage.write(s.charAt(j));
            }
            baImage.write(166);
        }
        String s = nextToken();
        for (int j = 0; j < s.length(); j++) {
            baImage.write(s.charAt(j));
        }
        return Image.createImage(baImage.toByteArray(), 0, baImage.size());
    }

    /**
     * Draws the game area for screenId, then the popup, the challenge and mail icons and the wait
     * icon on top. An exception leads to one retry.
     */
    public final void paint(Graphics g) {
        try {
            // Center the 176x208 game area on larger screens
            if (getWidth() > 176 || getHeight() > 208) {
                // For a 240x320 screen the offsets are 32 and 56, and the four bars around the
                // area are filled black.
                screenOffsetX = getWidth() - 176 >> 1;
                screenOffsetY = getHeight() - 208 >> 1;
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), screenOffsetY);
                g.fillRect(0, screenOffsetY + 208, getWidth(), getHeight() - 208 - screenOffsetY);
                g.fillRect(0, screenOffsetY, screenOffsetX, 208);
                g.fillRect(screenOffsetX + 176, screenOffsetY, getWidth() - 176 - screenOffsetX, 208);
                g.translate(screenOffsetX, screenOffsetY);
            }
            g.setClip(0, 0, 176, 208);
            // Under a style-12 popup the screen itself is not drawn.
            if (messageMenu == null || messageMenu.style != 12) {
                switch (screenId) {
                    case 0:
                        EoETown.drawCredits(g);
                        break;
                    case 2:
                        EoETown.drawCredits(g);
                        break;
                    case 3:
                        g.setFont(FONT_NORMAL);
                        // Screen 3 builds its message on each paint instead of using the popup
                        // queue, so it never blocks keys.
                        new PopupMenu(EoETown.splitLines("Your hero was#asleep, but says:#I will be ready#in two minutes."), 0, -1, 0L).draw(g);
                        break;
                    case 4:
                        app.drawSplash(g, -1);
                        break;
                    case 7:
                        app.drawSplash(g, introStep);
                        drawWaitIcon(g);
                        break;
                    case 11:
                    case 12:
                        drawSideMenu(g, "Enter Eidolon");
                        break;
                    case 14:
                        drawCreateMenu(g, "Your heroes:");
                        break;
                    case 15:
                        drawCreateMenu(g, "Your heroes:");
                        drawVerticalMenu(g);
                        break;
                    case 18:
                    case 95:
                        drawWaitIcon(g);
                        break;
                    case 30:
                        drawCreateMenu(g, "Create Hero:");
                        break;
                    case 31:
                        drawCreateMenu(g, "Create Hero:");
                        break;
                    case 32:
                    case 120:
                        drawVerticalMenu(g);
                        break;
                    case 40:
                        drawTown(g);
                        break;
                    case 41:
                        drawTavernMenu(g, "Pick a fight:");
                        break;
                    case 42:
                        drawListMenu(g, "Hero overview:");
                        break;
                    case 43:
                        drawSideMenu(g, "Buy skills:");
                        break;
                    case 44:
                        drawSideMenu(g, "Buy magic:");
                        break;
                    case 45:
                        drawListMenu(g, "Buy & sell:");
                        break;
                    case 46:
                    case 47:
                    case 52:
                    case 58:
                    case 72:
                    case 74:
                    case 76:
                    case 78:
                    case 81:
                    case 86:
                    case 87:
                    case 106:
                    case 114:
                    case 115:
                    case 116:
                    case 117:
                    case 119:
                    case 123:
                        drawOptionList(g, menuTitle, menuSubtitle);
                        break;
                    case 48:
                        drawTavernMenu(g, "Tavern");
                        break;
                    case 54:
                        drawCreateMenu(g, "Pick a foe:");
                        break;
                    case 57:
                        drawCreateMenu(g, "Invite friend by:");
                        break;
                    case 59:
                        drawCreateMenu(g, "Invite friend by:");
                        break;
                    case 60:
                        drawCreateMenu(g, "Invite friend by:");
                        break;
                    case 70:
                        drawSideMenu(g, "Manage");
                        break;
                    case 71:
                    case 73:
                        drawSideMenu(g, "Manage");
                        break;
                    case 75:
                        drawCreateMenu(g, clanTitle);
                        break;
                    case 77:
                        drawListMenu(g, "View rankings:");
                        break;
                    case 79:
                        drawCreateMenu(g, "Chief's area:");
                        break;
                    case 80:
                        drawCreateMenu(g, "Chief's area:");
                        break;
                    case 82:
                        drawCreateMenu(g, clanFormTitle);
                        break;
                    case 83:
                        drawCreateMenu(g, clanFormTitle);
                        break;
                    case 84:
                        drawCreateMenu(g, clanFormTitle);
                        break;
                    case 85:
                        drawCreateMenu(g, "Choose class:");
                        break;
                    case 89:
                    case 92:
                    case 93:
                        drawBattlefield(g);
                        drawBattleGrid(g);
                        drawTimeBar(g);
                        break;
                    case 90:
                        drawTimeBar(g);
                        drawEndTurnMenu(g);
                        break;
                    case 91:
                        drawBattlefield(g);
                        drawBattleGrid(g);
                        drawTimeBar(g);
                        drawActionMenu(g);
                        break;
                    case 94:
                    case 96:
                    case 98:
                    case 101:
                        if (battleFields != null) {
                            drawBattleStatus(g);
                        }
                        break;
                    case 97:
                        if (animationState != null && battleFields != null) {
                            boolean xIsDone = false;
                            boolean yIsDone = false;
                            // The projectile position comes from the time since screen 97 opened
                            // (lastFrame). Each axis stops at its end value, and when both have
                            // stopped, animationDone tells run to move on.
                            int elapsedMillis = (int) (System.currentTimeMillis() - lastFrame);
                            int startX = animationState[0];
                            int startY = animationState[1];
                            int deltaX = animationState[4] * elapsedMillis >> 16;
                            int deltaY = animationState[5] * elapsedMillis >> 16;
                            int ammoX;
                            if (Math.abs(deltaX) >= Math.abs(animationState[2] - startX)) {
                                ammoX = animationState[2];
                                xIsDone = true;
                            } else {
                                ammoX = startX + deltaX;
                            }
                            int ammoY;
                            if (Math.abs(deltaY) >= Math.abs(animationState[3] - startY)) {
                                ammoY = animationState[3];
                                yIsDone = true;
                            } else {
                                ammoY = startY + deltaY;
                            }
                            animationDone = xIsDone && yIsDone;
                            drawBattlefield(g);
                            drawUnits(g);
                            drawStatusLine(g, 0x5F473C, "");
                            if (ammoImage == null) {
                                ammoImage = EoETown.loadImage("ammu", true);
                            }
                            // Ammo frames are 20 px wide and field 12 selects one. The fixed
                            // offsets place the frame relative to the cell point.
                            drawImageClipped(g, ammoImage, Integer.parseInt(battleFields[12]) * 20, 0, 20, ammoImage.getHeight(), 0, 8 + ammoX, -42 + ammoY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 99:
                        if (battleFields != null) {
                            drawStatBox(g);
                        }
                        break;
                    case 103:
                        drawListMenu(g, "Points left:" + heroStats[0]);
                        break;
                    case 104:
                        drawListMenu(g, "Battle reports:");
                        break;
                    case 110:
                        drawCreateMenu(g, "Customize:");
                        break;
                    case 111:
                        drawCreateMenu(g, "Write taunts:");
                        break;
                    case 112:
                        drawCreateMenu(g, "Write taunts:");
                        break;
                    case 113:
                        drawCreateMenu(g, "Pick mottos:");
                        break;
                    case 118:
                        drawSideMenu(g, "Hero skills:");
                        break;
                    case 121:
                        drawSideMenu(g, "Hero spells:");
                        break;
                    case 122:
                        drawListMenu(g, "Equip");
                        break;
                    default:
                        break;
                }
            }
            if (messageMenu != null) {
                g.setFont(FONT_NORMAL);
                messageMenu.draw(g);
            }
            // The icons are not drawn while a popup is shown, or on battle and waiting screens.
            if (messageMenu == null && screenId != 88 && screenId != 89 && screenId != 92 && screenId != 93 && screenId != 91 && screenId != 101 && screenId != 97
                    && screenId != 98 && screenId != 96 && screenId != 99 && screenId != 94 && screenId != 95 && screenId != 18) {
                // While blinking, an icon is drawn on every other pass; after 6 s it is drawn on
                // every pass.
                if (challengePending == 1 && (animTick % 2 == 0 || System.currentTimeMillis() - challengeTime > 6000L)) {
                    if (challengeIcon == null) {
                        challengeIcon = EoETown.loadImage("challenge", true);
                    }
                    g.drawImage(challengeIcon, 68, 193, Graphics.TOP | Graphics.LEFT);
                }
                if (mailPending == 1 && (animTick % 2 == 0 || System.currentTimeMillis() - mailTime > 6000L)) {
                    if (mailIcon == null) {
                        mailIcon = EoETown.loadImage("mail", true);
                    }
                    g.drawImage(mailIcon, 93, 193, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (worker != null && worker.isAlive()) {
                drawWaitIcon(g);
            }
            paintFailed = false;
        } catch (Throwable ex) {
            // After a failed paint only one more repaint is requested, so a paint that keeps
            // failing does not loop.
            if (!paintFailed) {
                repaint();
            }
            paintFailed = true;
        }
    }

    /** Draw the background and its mirrored half */
    private final void drawBackground(Graphics g) {
        if (backgroundImage == null) {
            backgroundImage = EoETown.loadImage("background", true);
        }
        // The image covers the left half; the right half is the same image mirrored and placed at
        // its width.
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawImageClipped(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, backgroundImage.getWidth(), 0,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draw title centered at top */
    private final void drawTitle(Graphics g, String title) {
        g.setColor(0x000000);
        g.setFont(FONT_LARGE);
        // Centered on x 88, the middle of the 176 px area, around y 17.
        g.drawString("" + title, 88, 17 - (FONT_LARGE.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
    }

    /** Draws a six-option menu in two columns */
    private final void drawListMenu(Graphics g, String title) {
        String[] options = null;
        // Titles are compared by reference, which works because callers pass the same string
        // literals; a title built at runtime would not match. The points title is built at
        // runtime, so it uses equals.
        if (title == "Hero overview:") {
            options = new String[]{
                "Stats", "Weapons", "Skills", "Spells", "Custom", "Equip"
            };
        } else if (title == "Battle reports:") {
            options = new String[]{"Stats", "Weapons", "Skills", "Spells", "+Friend", "Town"};
        } else if (title == "Equip") {
            options = new String[]{
                "Melee", "Trap", "Bow", "Bombs", "Armour", "Magic"
            };
        } else if (title == "Buy & sell:") {
            options = new String[]{
                "Melee", "Bow", "Bombs", "Trap", "Armour", "Sell"
            };
        } else if (title == "View rankings:") {
            options = EoETown.splitLines("Respect#Level#Clan#Contest#Hotshot#Friends");
        } else if (title != null && title.equals("Points left:" + heroStats[0])) {
            // Stats with the gain of one point, which depends on the current value
            options = new String[6];
            System.arraycopy(heroStats, 1, options, 0, 6);
            statBonus = new int[6];
            String[] pre = EoETown.splitLines("St:#In:#Dx:#To:#Wi:#Sp:");
            for (int i = 0; i < 6; i++) {
                int v;
                // Bonus by current value: 15 to 45 gives 3, 48 to 76 gives 2, 78 to 98 gives 1,
                // and other values give 0. A value of 40 is shown as "St:40(3)".
                if ((v = Integer.parseInt(options[i])) >= 15 && v <= 45) {
                    statBonus[i] = 3;
                } else if (v >= 48 && v <= 76) {
                    statBonus[i] = 2;
                } else if (v >= 78 && v <= 98) {
                    statBonus[i] = 1;
                }
                options[i] = pre[i] + options[i] + "(" + statBonus[i] + ")";
            }
        }
        drawBackground(g);
        if (dividerImage == null) {
            dividerImage = EoETown.loadImage("divider", true);
        }
        for (int i = 0; i < 3; i++) {
            g.drawImage(dividerImage, 88, rowY[i], Graphics.HCENTER | Graphics.TOP);
        }
        drawTitle(g, title);
        g.setFont(FONT_NORMAL);
        if (options == null) {
            return;
        }
        // Rows 0 to 2 go in the left column (x 52) and rows 3 to 5 in the right column (x 124), on
        // the same three lines; the selected row is red.
        for (int i = options.length; --i >= 0;) {
            g.setColor(i == cursor ? 0xFF0000 : 0x000000);
            if (i < 3) {
                g.drawString(options[i], 52, rowY[i] + 17 - fontHalfHeight, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(options[i], 124, rowY[i - 3] + 17 - fontHalfHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /** Draws a menu with two centered options and two options side by side */
    private final void drawSideMenu(Graphics g, String title) {
        // Rows 0 and 1 are centered on the first two lines, and rows 2 and 3 share the third.
        // Titles are compared by reference, as in drawListMenu.
        String[] options = null;
        if (title == "Buy magic:" || title == "Hero spells:") {
            options = EoETown.splitLines("Spectral#Guardian#Bane#Spirit");
        } else if (title == "Enter Eidolon") {
            if (loginName.length() > 0 && password.length() > 0) {
                options = new String[]{loginName, password, "Login", "Register"};
            } else if (loginName.length() > 0) {
                options = new String[]{loginName, ">Password", "Login", "Register"};
            } else if (password.length() > 0) {
                options = new String[]{">Nickname", password, "Login", "Register"};
            } else {
                options = new String[]{">Nickname", ">Password", "Login", "Register"};
            }
        } else if (title == "Buy skills:" || title == "Hero skills:") {
            options = EoETown.splitLines("Close combat#Ranged attack#Defence#Move");
        } else if (title == "Manage") {
            if (manageName.length() > 0 && cursor == 0) {
                options = new String[]{manageName, ">Ban a hero", "-Friend", "-Ban"};
            } else if (manageName.length() > 0 && cursor == 1) {
                options = new String[]{">Add a friend", manageName, "-Friend", "-Ban"};
            } else {
                options = new String[]{">Add a friend", ">Ban a hero", "-Friend", "-Ban"};
            }
        }
        drawBackground(g);
        if (dividerImage == null) {
            dividerImage = EoETown.loadImage("divider", true);
        }
        g.drawImage(dividerImage, 88, rowY[2], Graphics.HCENTER | Graphics.TOP);
        drawTitle(g, title);
        g.setFont(FONT_NORMAL);
        if (options == null) {
            return;
        }
        for (int i = options.length; --i >= 0;) {
            g.setColor(i == cursor ? 0xFF0000 : 0x000000);
            // On an input screen, the edited row shows the buffer and its caret instead of the
            // stored text.
            if (i == 0 && (screenId == 71 || screenId == 12 && cursor == 0)) {
                drawCaret(g, 0);
            } else if (i == 1 && (screenId == 73 || screenId == 12 && cursor == 1)) {
                drawCaret(g, 1);
            } else if (i < 2) {
                g.drawString(options[i], 88, rowY[i] + 17 - fontHalfHeight, Graphics.HCENTER | Graphics.TOP);
            } else if (i == 2) {
                g.drawString(options[i], 52, rowY[i] + 17 - fontHalfHeight, Graphics.HCENTER | Graphics.TOP);
            } else if (i == 3) {
                g.drawString(options[i], 124, rowY[2] + 17 - fontHalfHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /** Draws a five-option menu: one centered option and two columns */
    private final void drawTavernMenu(Graphics g, String title) {
        // Row 0 is centered on top. Rows 1 and 2 go on the left and rows 3 and 4 on the right, on
        // the second and third lines, which matches the five-row step tables in moveCursorBy.
        String[] options = null;
        if (title == "Pick a fight:") {
            options = new String[]{
                "Get random foe", "Friend", "Gladiator", "Special", "Invite"
            };
        } else if (title == "Tavern") {
            options = EoETown.splitLines("Inbox#Write#Friends#My clan#Ranking");
        }
        drawBackground(g);
        if (dividerImage == null) {
            dividerImage = EoETown.loadImage("divider", true);
        }
        g.drawImage(dividerImage, 88, rowY[1], Graphics.HCENTER | Graphics.TOP);
        g.drawImage(dividerImage, 88, rowY[2], Graphics.HCENTER | Graphics.TOP);
        drawTitle(g, title);
        g.setFont(FONT_NORMAL);
        if (options == null) {
            return;
        }
        for (int i = options.length; --i >= 0;) {
            g.setColor(i == cursor ? 0xFF0000 : 0x000000);
            if (i == 0) {
                g.drawString(options[i], 88, rowY[i] + 17 - fontHalfHeight, Graphics.HCENTER | Graphics.TOP);
            } else if (i != 1 && i != 2) {
                g.drawString(options[i], 124, rowY[i - 2] + 17 - fontHalfHeight, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(options[i], 52, rowY[i] + 17 - fontHalfHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /** Draws a centered three-option menu */
    private final void drawCreateMenu(Graphics g, String title) {
        // Three centered rows. Rows 0 and 1 show typed texts or prompts, and row 2 the action.
        String[] options = null;
        if (title == "Create Hero:") {
            if (inputName.length() != 0 && heroGender != '\0') {
                options = new String[]{
                    inputName, heroGender == 'f' ? "Female" : "Male", "Create"
                };
            } else if (inputName.length() != 0) {
                options = new String[]{
                    inputName, "Gender", "Create"
                };
            } else if (heroGender != '\0') {
                options = new String[]{
                    "Hero name?", heroGender == 'f' ? "Female" : "Male", "Create"
                };
            } else {
                options = new String[]{
                    "Hero name?", "Gender", "Create"
                };
            }
        } else if (title == "Enter Eidolon") {
            if (loginName.length() > 0 && password.length() > 0) {
                options = new String[]{loginName, password, "Login"};
            } else if (loginName.length() > 0) {
                options = new String[]{loginName, ">Password", "Login"};
            } else if (password.length() > 0) {
                options = new String[]{">Nickname", password, "Login"};
            } else {
                options = new String[]{">Nickname", ">Password", "Login"};
            }
        } else if (title == "Your heroes:") {
            if (heroNames[0].length() > 0 && heroNames[1].length() > 0) {
                options = new String[]{
                    heroNames[0], heroNames[1], "Delete Hero"
                };
            } else if (heroNames[0].length() > 0) {
                options = new String[]{
                    heroNames[0], "Create Hero", "Delete Hero"
                };
            } else if (heroNames[1].length() > 0) {
                options = new String[]{
                    "Create Hero", heroNames[1], "Delete Hero"
                };
            } else {
                options = new String[]{
                    "Create Hero", "Create Hero", "Delete Hero"
                };
            }
        } else if (title == "Pick a foe:" && opponentTable != null) {
            options = new String[opponentTable.length];
            for (int i = options.length; --i >= 0;) {
                options[i] = opponentTable[i][2];
            }
        } else if (title == "Customize:") {
            options = new String[]{
                "Taunts", "Mottos", "Head: " + customTexts[3]
            };
        } else if (title == "Write taunts:") {
            options = new String[]{
                customTexts[4], customTexts[5], customTexts[6]
            };
        } else if (title == "Pick mottos:") {
            options = new String[]{
                "Greeting", "Victory yell", "Loser cry"
            };
        } else if (title == "Invite friend by:") {
            String emailRep = "";
            if (inviteEmail.length() > 0) {
                // Long emails are cut to 12 characters for the menu.
                if (inviteEmail.length() > 12) {
                    emailRep = inviteEmail.substring(0, 12);
                } else {
                    emailRep = inviteEmail;
                }
            }
            if (inviteContact.length() > 0 && inviteEmail.length() > 0) {
                options = new String[]{inviteContact, emailRep, "Send invitation"};
            } else if (inviteContact.length() > 0) {
                options = new String[]{inviteContact, ">or email", "Send invitation"};
            } else if (inviteEmail.length() > 0) {
                options = new String[]{">phone no.", emailRep, "Send invitation"};
            } else {
                options = new String[]{">phone no.", ">or email", "Send invitation"};
            }
        } else if (title == "Choose class:") {
            options = new String[]{"Sword", "Hammer", "Axe"};
        } else if (clanTitle != null && title != null && title.equals(clanTitle)) {
            // Clan titles come from the server, so they are compared with equals rather than by
            // reference.
            options = new String[]{"Clan stats", "Clan members", clanMotto};
        } else if (title == "Chief's area:") {
            if (inviteName == null || inviteName.length() == 0) {
                options = new String[]{
                    ">Invite hero", "Kick hero", "Edit clan"
                };
            } else {
                options = new String[]{
                    inviteName, "Kick hero", "Edit clan"
                };
            }
        } else if (clanFormTitle != null && title != null && title.equals(clanFormTitle)) {
            options = new String[]{newClanName, newShortName, "Update"};
        }
        drawBackground(g);
        drawTitle(g, title);
        g.setFont(FONT_NORMAL);
        if (options == null) {
            return;
        }
        for (int i = 0; i < options.length; i++) {
            g.setColor(i == cursor ? 0xFF0000 : 0x000000);
            // The row being edited shows the buffer and caret instead of its option text.
            if (i == 0 && cursor == 0 && (screenId == 31 || screenId == 112 || screenId == 59 || screenId == 83 || screenId == 80 || screenId == 12)) {
                drawCaret(g, 0);
            } else if (i == 1 && cursor == 1 && (screenId == 112 || screenId == 84 || screenId == 12)) {
                drawCaret(g, 1);
            } else if (i == 1 && cursor == 1 && screenId == 60) {
                // Show only the last 11 characters while typing
                int length;
                // The buffer is cut from the front for drawing and then replaced by the saved
                // copy. With 15 characters, 4 are removed and the last 11 stay visible.
                if ((length = inputBuffer.length()) > 11) {
                    StringBuffer tempBuffer = new StringBuffer(inputBuffer.toString());
                    for (int col = 0; col < length - 11; col++) {
                        inputBuffer.deleteCharAt(0);
                    }
                    drawCaret(g, 1);
                    inputBuffer = tempBuffer;
                } else {
                    drawCaret(g, 1);
                }
            } else if (i == 2 && cursor == 2 && screenId == 112) {
                drawCaret(g, 2);
            } else {
                g.drawString(options[i], 88, rowY[i] + 17 - fontHalfHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /** Draw the hero health bar at top */
    private final void drawHealthBar(Graphics g) {
        int rangeValue;
        // The bar grows leftward from x 165. A value of 50 out of 200 gives 144 * 50 / 200 = 36
        // px, and values above the total are capped at 144.
        if ((rangeValue = 144 * healthPoints / totalTime) > 144) {
            rangeValue = 144;
        }
        g.setColor(0x514B4B);
        g.fillRect(165 - rangeValue, 5, rangeValue, 6);
    }

    /** Draw the used turn time */
    private final void drawTimeBar(Graphics g) {
        // 72 ticks fill 144 px, so each tick of turn time adds 2 px.
        int tiks = 144 * timeUsed / 72;
        g.setColor(0x86ABD1);
        g.fillRect(165 - tiks, 17, tiks, 6);
    }

    /** Draw the time cost of the selected action */
    private final void drawBar(Graphics g, int val) {
        // The scale is 720 tenths of a tick. A cost of 180 fills 36 of the 144 px in orange over
        // the cyan full bar.
        int tiks = 144 * val / 720;
        g.setColor(0x21DEFF);
        g.fillRect(21, 28, 144, 6);
        g.setColor(0xF39B14);
        g.fillRect(21, 28, tiks, 6);
    }

    /** Draw the planned moves, cell markers and the action bar of the battlefield */
    private final void drawBattleGrid(Graphics g) {
        if (moveLog == null) {
            return;
        }
        // During path selection the bar shows the cost of all steps so far; during target
        // selection it shows the cost of one action.
        if (screenId == 92) {
            drawBar(g, moveLog[moveCount][1] * unitCount);
        } else if (screenId == 93) {
            drawBar(g, moveLog[moveCount][1]);
        }
        g.setColor(0x00C800);
        // Path cells are drawn from index 1, since index 0 is the start cell.
        for (int i = 1; i <= placedCount; i++) {
            if (unitCells[i] != -1) {
                g.fillRect(gridPositions[unitCells[i]][0] + 5, gridPositions[unitCells[i]][1] - 10, 20, 8);
            }
        }
        g.setColor(0x000000);
        for (int i = 0; i < reservedCount; i++) {
            g.fillRect(gridPositions[reservedCells[i]][0] + 5, gridPositions[reservedCells[i]][1] - 10, 20, 8);
        }
        // Outside selection the player cell is marked. During path selection the start cell is
        // marked; during target selection the path end is outlined and the hovered cell filled.
        // The enemy is outlined in red while selecting.
        if (screenId != 92 && screenId != 93) {
            g.setColor(0x00C800);
            g.fillRect(gridPositions[playerCell][0] + 5, gridPositions[playerCell][1] - 10, 20, 8);
        } else {
            if (screenId == 92) {
                g.setColor(0x00C800);
                g.fillRect(gridPositions[unitCells[0]][0] + 5, gridPositions[unitCells[0]][1] - 10, 20, 8);
            } else {
                g.setColor(0x00C800);
                g.drawRect(gridPositions[placingCell][0] + 5, gridPositions[placingCell][1] - 10, 20, 8);
                g.setColor(0x000000);
                g.fillRect(gridPositions[hoverCell][0] + 5, gridPositions[hoverCell][1] - 10, 20, 8);
            }
            g.setColor(0xC80000);
            g.drawRect(gridPositions[enemyCell][0] + 5, gridPositions[enemyCell][1] - 10, 20, 8);
        }
        // While selecting, only obstacles are drawn so the markers stay visible; otherwise heroes
        // and obstacles are drawn.
        if (screenId != 92 && screenId != 93) {
            drawUnits(g);
        } else {
            for (int i = obstacleCells.length; --i >= 0;) {
                drawObstacle(g, obstacleCells[i][1] - 1, gridPositions[obstacleCells[i][0]][0], gridPositions[obstacleCells[i][0]][1]);
            }
        }
        // Icons of the planned moves
        int x = 1;
        for (int i = 0; i < moveLog.length; i++) {
            if (moveLog[i][0] != -1) {
                // Icons come from the battlefield image, 22 px apart on its bottom strip, and are
                // laid out 16 px apart in the order they were logged.
                drawImageClipped(g, battlefieldImage, 3 + moveLog[i][0] * 22, 188, 15, 15, 0, x, 169, Graphics.TOP | Graphics.LEFT);
                x += 16;
            }
        }
        g.setColor(0xFF0000);
        // The cursor frame of the icon bar: 8 slots, 22 px apart.
        g.drawRect(1 + 22 * cursor, 186, 19, 19);
    }

    /** Draw the battlefield background and the health bar */
    private final void drawBattlefield(Graphics g) {
        if (battlefieldImage == null) {
            battlefieldImage = EoETown.loadImage("battlefield", true);
        }
        g.drawImage(battlefieldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawHealthBar(g);
    }

    /**
     * Shows the round's status text in green for the player's action and in red for the enemy's,
     * or an empty bar when there is none.
     */
    private final void drawBattleStatus(Graphics g) {
        drawBattlefield(g);
        drawUnits(g);
        if (battleFields[8].length() > 0) {
            drawStatusLine(g, battleFields[9].equals("0") ? 0x00FF40 : 0xFF3030, battleFields[8]);
            return;
        }
        drawStatusLine(g, 0x5F473C, "");
    }

    /** Draw a text line at the bottom of the battlefield */
    private static final void drawStatusLine(Graphics g, int color, String text) {
        // Fills the 22 px strip at the bottom of the 208 px area and centers the text vertically
        // around y 197.
        g.setColor(color);
        g.fillRect(0, 186, 176, 22);
        g.setColor(0x000000);
        g.setFont(FONT_MEDIUM);
        g.drawString(text, 2, 197 - fontHalfHeight, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw the result text of a battle round */
    private final void drawStatBox(Graphics g) {
        if (battleFields[7].length() > 0) {
            int textId = Integer.parseInt(battleFields[7]);
            // Green when the player acts and the text id is 141 or more, or when the enemy acts
            // and the id is below 141; red otherwise.
            boolean good = battleFields[9].equals("0") && textId >= 141 || battleFields[9].equals("1") && textId < 141;
            String text = loadGreetingStrings(textId)[0];
            // These texts also show the value of field 6 and redraw the health bar.
            if (textId >= 141 && textId <= 144 || textId == 132) {
                text = text + "  " + battleFields[6];
                drawHealthBar(g);
            }
            drawStatusLine(g, good ? 0x00FF40 : 0xFF3030, text);
        }
    }

    /**
     * Frames are 24 px wide and lie side by side; index is the obstacle kind minus 1.
     */
    private final void drawObstacle(Graphics g, int index, int x, int y) {
        if (obstacleImage == null) {
            obstacleImage = EoETown.loadImage("obstacle", true);
        }
        drawImageClipped(g, obstacleImage, index * 24, 0, 24, obstacleImage.getHeight(), 0, x + 3, y - 41, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw a hero from its body part layout.
     *
     * @param g                      target graphics
     * @param body                   head, torso, legs and weapon positions
     * @param isPlayer               true for the player's hero
     */
    private final void drawUnit(Graphics g, int[][] body, boolean isPlayer) {
        // Every part uses the transform stored in the head row, so a mirrored hero mirrors all of
        // its parts.
        int transform = body[0][4];
        if (torsoImage == null) {
            torsoImage = EoETown.loadImage("torso", true);
        }
        int sx = -body[1][0];
        int sy = -body[1][1];
        // Torso frames wrap into rows 44 px high. With an image 90 px wide, frame 4 has source x
        // 120, which becomes x 30 in the second row.
        while (sx + 30 > torsoImage.getWidth()) {
            sx -= torsoImage.getWidth();
            sy += 44;
        }
        drawImageClipped(g, torsoImage, sx, sy, 30, 44, transform, body[1][2], body[1][3], Graphics.TOP | Graphics.LEFT);
        // Legs are optional. A null result from the non-required load is remembered, so loading is
        // not tried again.
        if (!legsMissing && legsImage == null) {
            legsImage = EoETown.loadImage("legs", false);
            if (legsImage == null) {
                legsMissing = true;
            }
        }
        if (legsImage != null) {
            drawImageClipped(g, legsImage, -body[2][0], -body[2][1], -1, legsImage.getHeight(), transform, body[2][2], body[2][3], Graphics.TOP | Graphics.LEFT);
        }
        // Weapons only during the fight animation
        if (screenId == 94 || screenId == 96 || screenId == 97 || screenId == 98 || screenId == 99) {
            if (weaponsImage == null) {
                weaponsImage = EoETown.loadImage("weapons", true);
            }
            drawImageClipped(g, weaponsImage, -body[3][0], -body[3][1], 28, weaponsImage.getHeight(), transform, body[3][2], body[3][3], Graphics.TOP | Graphics.LEFT);
        }
        // The head is drawn last, on top of the other parts. Nothing is drawn for a head image
        // that has not arrived.
        if (isPlayer) {
            if (headImage != null) {
                drawImageClipped(g, headImage, -body[0][0], -body[0][1], 13, headImage.getHeight(), transform, body[0][2], body[0][3], Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (enemyHeadImage != null) {
            drawImageClipped(g, enemyHeadImage, -body[0][0], -body[0][1], 13, enemyHeadImage.getHeight(), transform, body[0][2], body[0][3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draw heroes and obstacles cell by cell */
    private final void drawUnits(Graphics g) {
        // Cells are visited in index order, which runs row by row down the screen, so heroes and
        // obstacles lower down overlap those above. A cell holding a hero draws no obstacle.
        for (int k = 0; k <= 24; k++) {
            if (k == playerCell) {
                drawUnit(g, playerBodyLayout, true);
            } else if (k == enemyCell) {
                drawUnit(g, enemyBodyLayout, false);
            } else {
                for (int j = obstacleCells.length; --j >= 0;) {
                    if (k == obstacleCells[j][0]) {
                        drawObstacle(g, obstacleCells[j][1] - 1, gridPositions[obstacleCells[j][0]][0], gridPositions[obstacleCells[j][0]][1]);
                    }
                }
            }
        }
    }

    /** Draws a drop-down menu of the current choices */
    private final void drawVerticalMenu(Graphics g) {
        // One 15 px row per choice, starting at y 4; the selected row is white and wrapped in >
        // and <.
        for (int i = 0; i < choices.length; i++) {
            if (i == menuIndex) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFFFFAA);
            }
            g.fillRect(38, 4 + i * 15, 100, 15);
        }
        g.setFont(FONT_NORMAL);
        for (int i = 0; i < choices.length; i++) {
            g.setColor(i == menuIndex ? 0xFF0000 : 0x000000);
            g.drawString(i == menuIndex ? ">" + choices[i] + "<" : choices[i], 41, 6 + i * 15 + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        g.drawRect(37, 3, 101, choices.length * 15 + 1);
    }

    /** Draws the end turn / flee menu */
    private final void drawEndTurnMenu(Graphics g) {
        // Two fixed rows at y 34, styled like drawVerticalMenu.
        String[] str = EoETown.splitLines("End turn#Flee fight");
        g.setFont(FONT_NORMAL);
        g.setColor(0xFFFFAA);
        g.fillRect(38, 34, 100, 30);
        for (int i = 0; i < str.length; i++) {
            if (i == menuIndex) {
                g.setColor(0xFFFFFF);
                g.fillRect(38, 34 + i * 15, 100, 15);
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x000000);
            }
            g.drawString(i == menuIndex ? ">" + str[i] + "<" : str[i], 41, 36 + i * 15 + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        g.drawRect(37, 33, 101, 31);
    }

    /** Draws the action menu; actions that no longer fit in the turn time are greyed out */
    private final void drawActionMenu(Graphics g) {
        String[][] unitList;
        // Draws the current page and writes optionEnabled for its rows.
        if (actionPage == 1) {
            unitList = leftOptions;
        } else {
            unitList = rightOptions;
        }
        drawTimeBar(g);
        g.setFont(FONT_NORMAL);
        g.setColor(0xFFFFAA);
        g.fillRect(38, 34, 100, unitList.length * 15);
        g.setColor(0xFFFFFF);
        g.fillRect(38, 34 + menuIndex * 15, 100, 15);
        for (int i = 0; i < unitList.length; i++) {
            drawBar(g, Integer.parseInt(unitList[menuIndex][2]));
            // Compares the time left in ms with the row's cost. With 60 ticks used, 12000 ms
            // remain, so a row costing 150 (15000 ms) is greyed out and cannot be chosen.
            if (72000 - timeUsed * 1000 > Integer.parseInt(unitList[i][2]) * 100) {
                g.setColor(i == menuIndex ? 0xFF0000 : 0x000000);
                if (actionPage == 1) {
                    optionEnabled[i] = 1;
                } else {
                    optionEnabled[i + 5 - 1] = 1;
                }
            } else {
                g.setColor(0xAFAFAF);
                if (actionPage == 1) {
                    optionEnabled[i] = 0;
                } else {
                    optionEnabled[i + 5 - 1] = 0;
                }
            }
            g.drawString(i == menuIndex ? ">" + unitList[i][1] + "<" : unitList[i][1], 41, 36 + i * 15 + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        // A down mark shows that a second page exists; an up mark shows that this is the second
        // page.
        if (actionPage == 1 && hasLargeList) {
            g.drawChar('V', 132, 98, Graphics.TOP | Graphics.LEFT);
        } else if (actionPage == 2) {
            g.drawChar('\u039b', 132, 35, Graphics.TOP | Graphics.LEFT);
        }
        g.drawRect(37, 33, 101, unitList.length * 15 + 1);
    }

    /** Draws the town with the cursor, the sound icon and the hotspot name */
    private final void drawTown(Graphics g) {
        if (townImage == null) {
            townImage = EoETown.loadImage("town", true);
        }
        g.drawImage(townImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (cursorImage == null) {
            cursorImage = EoETown.loadImage("cursor", true);
        }
        // Speaker icon with one bar per volume step
        int iconX = TOWN_ICON_POSITION[8][0];
        int iconY = TOWN_ICON_POSITION[8][1] + 9 + cursorImage.getHeight();
        g.setColor(cursor == 8 ? 0xFFFFFF : 0x808080);
        g.drawLine(iconX, iconY + 3, iconX, iconY + 5);
        g.drawLine(iconX + 1, iconY + 3, iconX + 1, iconY + 5);
        g.drawLine(iconX + 2, iconY + 2, iconX + 2, iconY + 6);
        g.drawLine(iconX + 3, iconY + 1, iconX + 3, iconY + 7);
        g.drawLine(iconX + 4, iconY + 0, iconX + 4, iconY + 8);
        // One bar per 25 % step, each taller than the one before; at 0 the speaker is crossed out
        // in red.
        for (int i = 0; i < soundLevel / 25; i++) {
            g.fillRect(iconX + 6 + i * 3, iconY + 6 - i * 2, 2, i * 2 + 2);
        }
        if (soundLevel == 0) {
            g.setColor(cursor == 8 ? 0xFF6060 : 0xFF0000);
            g.drawLine(iconX - 1, iconY - 1, iconX + 9, iconY + 9);
            g.drawLine(iconX - 1, iconY + 9, iconX + 9, iconY - 1);
        }
        // The cursor bobs by 0, 3 or 6 px as animTick advances.
        g.drawImage(cursorImage, TOWN_ICON_POSITION[cursor][0], TOWN_ICON_POSITION[cursor][1] + 3 * (animTick % 3), Graphics.TOP | Graphics.LEFT);
        // Show the hotspot name until it times out
        if (hintTicks < 10) {
            String name = HOUSE_NAMES[cursor];
            if (cursor == 8) {
                name = name + ": " + soundLevel + "%";
            }
            int w = FONT_MEDIUM.stringWidth(name) + 7;
            g.setColor(0xFFFFFF);
            int h = FONT_MEDIUM.getHeight();
            g.fillRect(88 - (w >> 1), 2, w, h + 3);
            g.setColor(0x000000);
            g.drawRect(88 - (w >> 1), 2, w, h + 3);
            g.setFont(FONT_MEDIUM);
            g.drawString(name, 88, 5, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Prepare the text input buffer.
     *
     * @param value                  initial text
     * @param capitalize             upper-case the first letter; also digits-only input elsewhere
     * @param maxLength              maximum text length
     */
    public final void startInput(String value, boolean capitalize, int maxLength) {
        // typeKey limits the text to maxLength, and getInputText returns it later; the caret and
        // the multi-tap window start over.
        capitalizeFirst = capitalize;
        maxInputLength = maxLength;
        inputBuffer = new StringBuffer(value);
        caretVisible = false;
        keyRepeat = 0;
    }

    /**
     * Return the entered text including the pending character.
     *
     * @return The inputText value
     */
    public final String getInputText() {
        if (inputBuffer != null) {
            // Commits the pending multi-tap letter, so the returned text matches what was drawn.
            if (pendingChar > '\0') {
                inputBuffer.append(pendingChar);
                pendingChar = '\0';
            }
            if (capitalizeFirst && inputBuffer.length() > 0) {
                inputBuffer.setCharAt(0, Character.toUpperCase(inputBuffer.charAt(0)));
            }
            return inputBuffer.toString();
        }
        return "";
    }

    /** Blink the caret and count down the multi-tap timeout */
    public final void toggleCaret() {
        caretVisible = !caretVisible;
        if (keyRepeat > 0) {
            keyRepeat--;
        }
    }

    /**
     * Multi-tap text input from the keypad.
     *
     * @param keycode                pressed key
     * @param digitsOnly             accept digits only
     */
    public final void typeKey(int keycode, boolean digitsOnly) {
        if (keycode != -7 && keycode != -8) {
            // New letters are taken only while the text is below maxInputLength. At the limit,
            // repeating the same key can still change the pending letter.
            if (inputBuffer.length() < maxInputLength || inputBuffer.length() <= maxInputLength && keyRepeat > 0 && keycode == lastKey) {
                String tempText = "";
                if (digitsOnly) {
                    if (keycode >= KEY_NUM0 && keycode <= KEY_NUM9) {
                        tempText = "" + (char) keycode;
                    }
                } else if (keycode == KEY_STAR) {
                    tempText = "@%&/()=+*";
                } else if (keycode >= KEY_NUM0 && keycode <= KEY_NUM9) {
                    tempText = KEYPAD_LETTERS[keycode - KEY_NUM0];
                }
                try {
                    int begin;
                    // Same key within the window: the next letter of its set, wrapping after the
                    // last. With key 2 ("abc2"), presses give a, b, c, 2 and then a again. A
                    // different key first appends the pending letter.
                    if (keycode == lastKey && keyRepeat > 0 && !digitsOnly) {
                        // With no pending letter, indexOf returns -1, so begin becomes 0.
                        if ((begin = tempText.indexOf(pendingChar) + 1) > tempText.length() - 1) {
                            begin = 0;
                        }
                    } else {
                        if (pendingChar > '\0') {
                            inputBuffer.append(pendingChar);
                            pendingChar = '\0';
                        }
                        begin = 0;
                    }
                    // When the buffer is full, no new pending letter is kept.
                    if (tempText.length() > 0 && inputBuffer.length() < maxInputLength) {
                        pendingChar = tempText.charAt(begin);
                    } else {
                        pendingChar = '\0';
                    }
                } catch (IndexOutOfBoundsException ex) {
                    pendingChar = '\0';
                }
                lastKey = keycode;
                keyRepeat = 2;
            }
        } else {
            // Delete the pending character or the last one
            if (pendingChar > '\0') {
                pendingChar = '\0';
                return;
            }
            if (inputBuffer.length() > 0) {
                inputBuffer.setLength(inputBuffer.length() - 1);
            }
        }
    }

    /**
     * Draw the edited text with a blinking caret.
     *
     * @param g                      target graphics
     * @param row                    menu row
     */
    public final void drawCaret(Graphics g, int row) {
        Font f = g.getFont();
        String s;
        if (inputBuffer == null) {
            s = "";
        } else {
            s = inputBuffer.toString();
        }
        if (pendingChar > '\0') {
            s = s + pendingChar;
        }
        if (capitalizeFirst && s.length() > 0) {
            s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
        int w = f.stringWidth(s);
        g.setColor(0x000000);
        g.setStrokeStyle(Graphics.SOLID);
        // The caret shows only when no multi-tap letter is pending and the blink is on. It is
        // drawn just after the end of the text, which starts at x 26.
        if (caretVisible && keyRepeat == 0) {
            g.drawLine(26 + w, rowY[row] + 16 - 6, 26 + w, rowY[row] + 16 + 6);
        }
        g.drawString(s, 26, rowY[row] + 17 - fontHalfHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Start a server request in the background.
     *
     * @param code                   request code
     */
    private final void startRequest(int code) {
        // Only the newest request is kept in worker. run and paint show the wait icon while it is
        // alive, and handleResponse clears it.
        worker = new ServerRequest(this, code);
    }

    /**
     * Handle the response of a server request.
     *
     * @param code                   request code
     * @param resultBuffer           response text
     */
    public final void handleResponse(int code, String resultBuffer) {
        // Clears the parse state and the worker, then dispatches on the request code. At the end,
        // frameDelay 0 makes run's next pass start at once, and busy is cleared.
        responseFields = null;
        responseCode = null;
        worker = null;
        // A bare "0" reply has no header. Only AUTOLOGIN reacts to it, by returning to the login
        // menu.
        if (resultBuffer.equals("0")) {
            if (code == ServerRequest.AUTOLOGIN) {
                resetLogin();
            }
        } else if (parseResponse(code, resultBuffer)) {
            // parseResponse returned true, so responseCode is set and the header fields are
            // already consumed.
            switch (code) {
                case ServerRequest.AUTOLOGIN:
                    // AUTOLOGIN codes: 1 loads the heroes, 2 shows a message and opens screen 5,
                    // and 3 shows a style-12 popup that ends the game.
                    if (responseCode.equals("1")) {
                        onLoginResponse(ServerRequest.AUTOLOGIN);
                    } else if (responseCode.equals("2")) {
                        showMessage(EoETown.splitLines(nextToken()));
                        setScreen(5);
                    } else if (responseCode.equals("3")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 12, -1, 0L);
                    }
                    break;
                case ServerRequest.MANUALLOGIN:
                    if (responseCode.equals("1")) {
                        onLoginResponse(ServerRequest.MANUALLOGIN);
                    } else if (responseCode.equals("0")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 0, 11, 0L);
                    } else if (responseCode.equals("2")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 10, 11, 0L);
                    } else if (responseCode.equals("3")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 12, -1, 0L);
                    }
                    break;
                case ServerRequest.REGISTER:
                    if (responseCode.equals("1")) {
                        onLoginResponse(ServerRequest.MANUALLOGIN);
                    } else if (responseCode.equals("0")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 0, 11, 0L);
                    }
                    break;
                case ServerRequest.PAY:
                    if (responseCode.equals("1")) {
                        onLoginResponse(ServerRequest.AUTOLOGIN);
                    } else if (responseCode.equals("3")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 12, -1, 0L);
                    }
                    break;
                case ServerRequest.CHARLIST:
                    if (responseCode.equals("1")) {
                        openTown();
                        cursor = 0;
                    }
                    break;
                case ServerRequest.CHARCRE:
                    if (responseCode.equals("0")) {
                        // A refused name comes back as the first field. It replaces the typed
                        // name, and text 6 explains why.
                        pendingName = (String) responseFields.elementAt(0);
                        responseFields.removeElementAt(0);
                        inputName = pendingName;
                        enqueueMessage(loadGreetingStrings(6), 0, 30, 0L);
                    } else if (responseCode.equals("1")) {
                        // The new hero takes the first empty slot.
                        if (heroNames[0].length() > 0) {
                            heroNames[1] = inputName;
                        } else {
                            heroNames[0] = inputName;
                        }
                        openTown();
                    }
                    break;
                case ServerRequest.CHARDEL:
                    if (responseCode.equals("1")) {
                        cursor = 0;
                        // The deleted slot is found by comparing names.
                        heroNames[heroNames[0].equals(choices[menuIndex]) ? 0 : 1] = "";
                        setScreen(14);
                    }
                    break;
                case ServerRequest.ARENACHFLIST:
                case ServerRequest.STORE_ILISTBUY:
                case ServerRequest.STORE_SELLLIST:
                case ServerRequest.BATTLE_REPORT:
                case ServerRequest.HEAD_LIST:
                case ServerRequest.HERO_STATS:
                case ServerRequest.HERO_SPELLSKILLS:
                case ServerRequest.HERO_SKILLS:
                case ServerRequest.SOC_FRIENDLIST:
                case ServerRequest.SOC_BANLIST:
                case ServerRequest.RANKLIST_DOWNLOAD:
                case ServerRequest.WISEMAN:
                case ServerRequest.ARENACHTLIST:
                case ServerRequest.ARENACHSLIST:
                case ServerRequest.CLAN_STATS:
                case ServerRequest.CLAN_LIST:
                case ServerRequest.CLAN_JLIST:
                    // Requests answered with a list screen
                    if (responseCode.equals("1")) {
                        loadOptions();
                        switch (code) {
                            case ServerRequest.HERO_SPELLSKILLS:
                                setScreen(117);
                                break;
                            case ServerRequest.STORE_ILISTBUY:
                                setScreen(86);
                                break;
                            case ServerRequest.STORE_SELLLIST:
                                setScreen(87);
                                break;
                            case ServerRequest.ARENACHFLIST:
                                setScreen(52);
                                break;
                            case ServerRequest.BATTLE_REPORT:
                                setScreen(106);
                                break;
                            case ServerRequest.HEAD_LIST:
                                setScreen(115);
                                break;
                            case ServerRequest.HERO_STATS:
                                setScreen(116);
                                break;
                            case ServerRequest.HERO_SKILLS:
                                setScreen(119);
                                break;
                            case ServerRequest.SOC_FRIENDLIST:
                                // Friend and ban lists push the manage menu, so back returns
                                // there.
                                pushScreen(70);
                                setScreen(72);
                                break;
                            case ServerRequest.SOC_BANLIST:
                                pushScreen(70);
                                setScreen(74);
                                break;
                            case ServerRequest.RANKLIST_DOWNLOAD:
                                pushScreen(screenId);
                                setScreen(78);
                                break;
                            case ServerRequest.ARENACHTLIST:
                            case ServerRequest.ARENACHSLIST:
                                setScreen(58);
                                break;
                            case ServerRequest.WISEMAN:
                                setScreen(47);
                                break;
                            case ServerRequest.CLAN_STATS:
                            case ServerRequest.CLAN_LIST:
                                setScreen(76);
                                break;
                            case ServerRequest.CLAN_JLIST:
                                pushScreen(screenId);
                                setScreen(81);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case ServerRequest.ARENACHRAN:
                    // The header is already consumed, so every four remaining fields make one foe:
                    // 12 fields give 3 rows.
                    opponentTable = new String[responseFields.size() / 4][4];
                    for (int j = 0; j < opponentTable.length; j++) {
                        for (int k = 0; k < 4; k++) {
                            opponentTable[j][k] = nextToken();
                        }
                    }
                    setScreen(54);
                    cursor = 0;
                    break;
                case ServerRequest.INVITE:
                    if (responseCode.equals("1")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 0, 41, 0L);
                    }
                    break;
                case ServerRequest.BETAENTRY:
                    if (responseCode.equals("1")) {
                        onLoginResponse(ServerRequest.BETAENTRY);
                    }
                    break;
                case ServerRequest.INBOX:
                    if (responseCode.equals("0")) {
                        enqueueMessage(new String[]{"No mail."}, 0, 48, 0L);
                    } else if (responseCode.equals("1")) {
                        onlineStatus = "6";
                        // A count comes first, then three fields per mail. With 15 or more mails,
                        // warning text 30 is shown for 3 s before the inbox opens.
                        mailCount = Integer.parseInt(nextToken());
                        mailList = new String[mailCount][3];
                        for (int j = 0; j < mailCount; j++) {
                            for (int k = 0; k < 3; k++) {
                                mailList[j][k] = nextToken();
                            }
                        }
                        if (mailCount >= 15) {
                            enqueueMessage(loadGreetingStrings(30), 0, 66, 3000L);
                        } else {
                            setScreen(66);
                        }
                    }
                    break;
                case ServerRequest.READMAIL:
                    if (responseCode.equals("1")) {
                        mailTitle = nextToken();
                        mailBody = nextToken();
                        setScreen(65);
                        app.showMessage();
                    }
                    break;
                case ServerRequest.MAILFLIST:
                    if (responseCode.equals("1")) {
                        onlineStatus = "6";
                        mailNameCount = Integer.parseInt(nextToken());
                        mailNames = new String[mailNameCount];
                        for (int j = 0; j < mailNameCount; j++) {
                            mailNames[j] = nextToken();
                        }
                        setScreen(68);
                    }
                    break;
                case ServerRequest.INBOX_DEL:
                    if (responseCode.equals("1")) {
                        mailRead = true;
                        setScreen(65);
                        app.showInbox(mailList);
                    }
                    break;
                case ServerRequest.INBOX_SEND:
                    setScreen(48);
                    onlineStatus = "4";
                    break;
                case ServerRequest.STORE_BUYITEM:
                    if (responseCode.equals("0")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 1, 86, 0L);
                    } else if (responseCode.equals("1")) {
                        menuSubtitle = nextToken();
                        enqueueMessage(loadGreetingStrings(197), 1, 86, 0L);
                    }
                    break;
                case ServerRequest.STORE_SELLITEM:
                    if (responseCode.equals("1")) {
                        loadOptions();
                        setScreen(87);
                    }
                    break;
                case ServerRequest.CHALLENGE_RECEIVE:
                    if (yesNoAnswer != 'n') {
                        if (responseCode.equals("0")) {
                            showMessage(loadGreetingStrings(111));
                        } else {
                            resetBattle();
                            setScreen(88);
                        }
                    }
                    break;
                case ServerRequest.CHALLENGE_ISSUE:
                    // The response code indexes the table of text ids: "2" shows text 101.
                    showMessage(loadGreetingStrings(new int[]{102, 103, 101, 100, 108}[Integer.parseInt(responseCode)]));
                    break;
                case ServerRequest.BATTLE_BOARD: {
                    // New battle round: obstacles, actions, positions and bodies
                    moveRecords = new Vector();
                    // resetBattle sets -1, so only the first board of a battle sets the total and
                    // clears the health.
                    if (totalTime == -1) {
                        totalTime = Integer.parseInt((String) responseFields.elementAt(0));
                        healthPoints = 0;
                    }
                    // Field layout: 0 total, 1 and 4 head keys, 2 player cell, 3 player body, 5
                    // enemy cell, 6 enemy body, 7 obstacle count, then a pair of cell and kind for
                    // each obstacle.
                    obstacleCount = Integer.parseInt((String) responseFields.elementAt(7));
                    obstacleCells = new int[obstacleCount][2];
                    for (int m = 0; m < obstacleCount; m++) {
                        obstacleCells[m][0] = Integer.parseInt((String) responseFields.elementAt(8 + m * 2));
                        obstacleCells[m][1] = Integer.parseInt((String) responseFields.elementAt(9 + m * 2));
                    }
                    actionGroups = new Vector();
                    // After the obstacles come 7 action groups, each as a row count followed by 4
                    // fields per row. For example, with 2 obstacles the first count is at field
                    // 12.
                    int offs = Integer.parseInt((String) responseFields.elementAt(7)) * 2 + 8;
                    int count = Integer.parseInt((String) responseFields.elementAt(offs));
                    // After each group, the offset skips 4 fields per row plus the next count. No
                    // count is read after the seventh group.
                    for (int k = 0; k < 7; k++) {
                        readActionGroup(offs + 1, count);
                        if (k + 1 < 7) {
                            offs = offs + 4 * count + 1;
                            count = Integer.parseInt((String) responseFields.elementAt(offs));
                        }
                    }
                    // Planning state for the turn starts over at the player's cell.
                    timeUsed = 0;
                    hoverCell = Integer.parseInt((String) responseFields.elementAt(2));
                    placingCell = hoverCell;
                    unitStart = 0;
                    unitCells = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
                    unitCells[0] = placingCell;
                    placedCount = 0;
                    // reservedCells is allocated once and reused; only its count is reset.
                    if (reservedCells == null) {
                        reservedCells = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                    }
                    reservedCount = 0;
                    enemyCell = Integer.parseInt((String) responseFields.elementAt(5));
                    playerCell = hoverCell;
                    enemyBodyLayout = new int[4][4];
                    playerBodyLayout = new int[4][4];
                    enemyBody = (String) responseFields.elementAt(6);
                    // loadScript comes first, since layoutBody reads scriptData.
                    loadScript(enemyBody);
                    layoutBody(enemyBody, enemyCell, enemyBodyLayout, 0);
                    playerBody = (String) responseFields.elementAt(3);
                    loadScript(playerBody);
                    layoutBody(playerBody, playerCell, playerBodyLayout, 0);
                    moveLog = new int[][]{
                        {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}
                    };
                    moveCount = 0;
                    cursor = 0;
                    // Fetch the head images only when the keys changed
                    String servkey = (String) responseFields.elementAt(1);
                    String servkey2 = (String) responseFields.elementAt(4);
                    // Head images are fetched only for keys that changed. If both are unchanged,
                    // pendingReady is set now. If only one changed, that one is fetched (flag 1 or
                    // 2). If both changed, or in the first battle when no keys exist yet, both are
                    // fetched (flag 3), and the GET_HEAD reply sets pendingReady.
                    if (playerHeadKey != null && (playerHeadKey.equals(servkey) || enemyHeadKey.equals(servkey2))) {
                        if (!playerHeadKey.equals(servkey)) {
                            playerHeadKey = servkey;
                            headFlag = "1";
                            startRequest(ServerRequest.GET_HEAD);
                            break;
                        }
                        if (!enemyHeadKey.equals(servkey2)) {
                            enemyHeadKey = servkey2;
                            headFlag = "2";
                            startRequest(ServerRequest.GET_HEAD);
                            break;
                        }
                        pendingReady = true;
                        break;
                    }
                    playerHeadKey = servkey;
                    enemyHeadKey = servkey2;
                    headFlag = "3";
                    startRequest(ServerRequest.GET_HEAD);
                    break;
                }
                case ServerRequest.BATTLE_SUBMIT:
                    // After submitting, the planning data is dropped, and a mode-2 ping waits for
                    // the round results, which parseResponse then plays back.
                    setScreen(95);
                    clearBattleData();
                    if (responseCode.equals("1")) {
                        if (pingThread != null) {
                            pingThread.stop();
                        }
                        pingThread = new PingThread(this, 2);
                    }
                    break;
                case ServerRequest.BATTLE_FLEE:
                    if (responseCode.equals("1")) {
                        resetToTown();
                    }
                    break;
                case ServerRequest.BATTLE_RESULT:
                    if (responseCode.equals("1")) {
                        // Nine fields kept for screen 100, which the end-of-battle popup opens.
                        heroStats = new String[9];
                        for (int j = 0; j < 9; j++) {
                            heroStats[j] = nextToken();
                        }
                    }
                    break;
                case ServerRequest.PMESSAGES1:
                case ServerRequest.PMESSAGES2:
                case ServerRequest.PMESSAGES3: {
                    boolean failed = false;
                    // Only the first part clears the store, so parts 2 and 3 are saved after part
                    // 1 instead of replacing it.
                    if (code == ServerRequest.PMESSAGES1) {
                        try {
                            EoETown.deleteStore("watgreet");
                        } catch (RecordStoreException ex) {
                        }
                    }
                    try {
                        EoETown.saveRecords("watgreet", responseFields);
                    } catch (RecordStoreFullException ex) {
                        failed = true;
                        showText("Not enough free#phone memory!#Please free up#at least 20 kb#& try again(1)", 12, -1, 0L);
                    } catch (RecordStoreException ex) {
                        failed = true;
                        String exname = ex.getClass().getName();
                        showText("Game initialization#failed.#Try again.#" + exname.substring(exname.lastIndexOf('.') + 1) + (ex.getMessage() != null ? "#("
                                + ex.getMessage() + ")" : ""), 12, -1, 0L);
                    }
                    if (!failed) {
                        // updatingRecords is set by beginDownload. Downloads started that way chain
                        // straight to the next one, and the intro flags are not used.
                        if (updatingRecords) {
                            if (code == ServerRequest.PMESSAGES1) {
                                beginDownload(ServerRequest.PMESSAGES2);
                            } else if (code == ServerRequest.PMESSAGES2) {
                                beginDownload(ServerRequest.PMESSAGES3);
                            } else if (code == ServerRequest.PMESSAGES3) {
                                // After the last message part, the scripts are downloaded only if
                                // their stored version (record 1) differs from scriptKey.
                                String script = EoETown.loadRecord("watscript", 1);
                                if (!scriptKey.equals(script)) {
                                    beginDownload(ServerRequest.PROCESS_ANIMS);
                                } else {
                                    continueAfterLoad();
                                }
                            }
                            break;
                        }
                        if (code == ServerRequest.PMESSAGES1) {
                            messages1Loaded = true;
                        } else if (code == ServerRequest.PMESSAGES2) {
                            messages2Loaded = true;
                        } else {
                            messages3Loaded = true;
                        }
                        waitingIntro = false;
                    }
                    break;
                }
                case ServerRequest.PROCESS_ANIMS: {
                    try {
                        EoETown.deleteStore("watscript");
                    } catch (RecordStoreException ex) {
                    }
                    boolean failed = false;
                    try {
                        EoETown.saveRecords("watscript", responseFields);
                    } catch (RecordStoreFullException ex) {
                        failed = true;
                        showText("Not enough free#phone memory!#Please free up#at least 20 kb#& try again(2)", 12, -1, 0L);
                    } catch (RecordStoreException ex) {
                        failed = true;
                        String exname = ex.getClass().getName();
                        showText("Game initialization#failed.#Try again.#" + exname.substring(exname.lastIndexOf('.') + 1) + (ex.getMessage() != null ? "#("
                                + ex.getMessage() + ")" : ""), 12, -1, 0L);
                    }
                    if (!failed) {
                        scriptsLoaded = true;
                        try {
                            // The key is stored only on the first-time download path, not when
                            // records are only updated.
                            if (!updatingRecords) {
                                EoETown.saveRecord("watkey", watKey);
                            }
                        } catch (RecordStoreFullException ex) {
                            showText("Not enough free#phone memory!#Please free up#at least 20 kb#& try again(3)", 12, -1, 0L);
                        } catch (RecordStoreException ex) {
                        }
                        waitingIntro = false;
                        continueAfterLoad();
                    }
                    break;
                }
                case ServerRequest.PRODUCTIDCK:
                    if (responseCode.equals("1")) {
                        // The versions of the stored texts and scripts come first, then an
                        // optional notice shown for 5 s. AUTOLOGIN follows with the stored key.
                        greetKey = nextToken();
                        scriptKey = nextToken();
                        String desc;
                        if ((desc = nextToken()).length() > 0) {
                            enqueueMessage(EoETown.splitLines(desc), 0, -1, 5000L);
                        }
                        watKey = EoETown.loadRecord("watkey", -1);
                        startRequest(ServerRequest.AUTOLOGIN);
                    } else if (responseCode.equals("2")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 12, -1, 0L);
                    }
                    break;
                case ServerRequest.HERO_INCATTRIBS:
                    if (responseCode.equals("1")) {
                        cursor = 0;
                        setScreen(104);
                    }
                    break;
                case ServerRequest.CONFIG_TAB:
                    if (responseCode.equals("1")) {
                        customTexts = new String[7];
                        for (int j = 0; j < 7; j++) {
                            customTexts[j] = nextToken();
                        }
                        cursor = 0;
                        setScreen(110);
                    }
                    break;
                case ServerRequest.SET_HEADTAUNT:
                    if (responseCode.equals("1")) {
                        cursor = 4;
                        popScreen();
                        setScreen(42);
                    }
                    break;
                case ServerRequest.HERO_DELSK:
                    if (responseCode.equals("1")) {
                        // Categories 9 to 12 are skills and 13 to 16 spells; the menu row is
                        // restored before going back.
                        if (slot < 13) {
                            cursor = slot - 9;
                        } else {
                            cursor = slot - 13;
                        }
                        popScreen();
                    }
                    break;
                case ServerRequest.EQ_EQUIPLIST:
                    if (responseCode.equals("1")) {
                        setScreen(123);
                        loadOptions();
                    } else if (responseCode.equals("0")) {
                        // A refusal carries the id of the text to show.
                        enqueueMessage(loadGreetingStrings(Integer.parseInt(nextToken())), 0, 122, 0L);
                    }
                    break;
                case ServerRequest.EQ_EQUIP:
                    if (responseCode.equals("1")) {
                        popScreen();
                        cursor = 0;
                        setScreen(122);
                    }
                    break;
                case ServerRequest.SOC_FRIENDADD:
                case ServerRequest.SOC_BANADD:
                    if (responseCode.equals("0")) {
                        if (code == ServerRequest.SOC_FRIENDADD) {
                            enqueueMessage(loadGreetingStrings(Integer.parseInt(nextToken())), 0, 70, 0L);
                        } else {
                            enqueueMessage(loadGreetingStrings(Integer.parseInt(nextToken())), 0, 70, 0L);
                        }
                    } else if (responseCode.equals("1")) {
                        setScreen(70);
                    }
                    manageName = "";
                    break;
                case ServerRequest.SOC_FRIENDREM:
                case ServerRequest.SOC_BANREM:
                    if (responseCode.equals("1")) {
                        if (code == ServerRequest.SOC_FRIENDREM) {
                            cursor = 2;
                        } else {
                            cursor = 3;
                        }
                        popScreen();
                        setScreen(70);
                    }
                    break;
                case ServerRequest.SOC_CHATINVITE:
                    if (responseCode.equals("1")) {
                        showText("Action successful.", 0, 104, 1000L);
                    } else if (responseCode.equals("0")) {
                        enqueueMessage(loadGreetingStrings(Integer.parseInt(nextToken())), 0, 104, 0L);
                    }
                    break;
                case ServerRequest.CLAN_INVITE:
                    if (responseCode.equals("1")) {
                        inputName = "";
                        inviteName = "";
                        enqueueMessage(loadGreetingStrings(Integer.parseInt(nextToken())), 0, 79, 0L);
                    }
                    break;
                case ServerRequest.CLAN_CREATE:
                    if (responseCode.equals("1")) {
                        cursor = 3;
                        enqueueMessage(EoETown.splitLines(nextToken()), 0, 48, 0L);
                    } else if (responseCode.equals("2")) {
                        enqueueMessage(EoETown.splitLines(nextToken()), 0, 82, 0L);
                    }
                    break;
                case ServerRequest.CLAN_KICK:
                    if (responseCode.equals("1")) {
                        showText("Action successful.", 0, 79, 1000L);
                    }
                    break;
                case ServerRequest.CLAN_INFO:
                    if (responseCode.equals("1")) {
                        clanState = nextToken();
                        clanTitle = nextToken();
                        clanMotto = nextToken();
                        clanInfo = nextToken();
                        if (clanState.equals("1")) {
                            popScreen();
                            enqueueMessage(EoETown.splitLines(clanInfo), 0, 48, 0L);
                        } else if (clanState.equals("2")) {
                            enqueueMessage(EoETown.splitLines(clanInfo), 10, 48, 0L);
                        } else if (clanState.equals("3") || clanState.equals("4")) {
                            cursor = 0;
                            setScreen(75);
                        }
                    }
                    break;
                case ServerRequest.CLAN_JOIN:
                    if (responseCode.equals("1")) {
                        String state = clanState = nextToken();
                        clanTitle = nextToken();
                        clanMotto = nextToken();
                        clanInfo = nextToken();
                        if (state.equals("1")) {
                            popScreen();
                            enqueueMessage(EoETown.splitLines(clanInfo), 0, 48, 0L);
                        } else if (state.equals("3")) {
                            cursor = 0;
                            setScreen(75);
                        }
                    }
                    break;
                case ServerRequest.CLAN_EDIT:
                    if (responseCode.equals("1")) {
                        clanFormTitle = nextToken();
                        defaultClanName = nextToken();
                        defaultShortName = nextToken();
                        newClanName = defaultClanName;
                        newShortName = defaultShortName;
                        cursor = 0;
                        setScreen(82);
                    }
                    break;
                case ServerRequest.GET_HEAD:
                    if (responseCode.equals("1")) {
                        try {
                            // The first field is the separator count of the first image. With flag
                            // 3, a second count and image follow for the enemy.
                            int symbolCount = Integer.parseInt(nextToken());
                            if (headFlag.equals("3")) {
                                headImage = buildImage(symbolCount);
                                enemyHeadImage = buildImage(Integer.parseInt(nextToken()));
                            } else if (headFlag.equals("2")) {
                                enemyHeadImage = buildImage(symbolCount);
                            } else if (headFlag.equals("1")) {
                                headImage = buildImage(symbolCount);
                            }
                            pendingReady = true;
                        } catch (Throwable ex) {
                            reportError("gethead", ex, false);
                        }
                    }
                    break;
                case ServerRequest.CLAN_REJECT:
                    if (responseCode.equals("1")) {
                        setScreen(48);
                    }
                    break;
                case ServerRequest.CLAN_LEAVE:
                    if (responseCode.equals("1")) {
                        setScreen(75);
                    }
                    break;
                default:
                    break;
            }
        }
        frameDelay = 0;
        busy = false;
        repaint();
    }

    /**
     * Split the response into fields, read the common header and handle server notifications.
     *
     * @param kind                   request code
     * @param resultBuffer           response text
     * @return                       false if the response must not be handled further
     */
    public final boolean parseResponse(int kind, String resultBuffer) {
        // Splits the reply on char 166, and the text after the last separator becomes the final
        // field. The header is the code, one skipped field, then the challenge, action and mail
        // flags. With fields "1", "x", "0", "0", "1", "Bob", the code is "1", mail is 1, and "Bob"
        // is left for nextToken.
        responseFields = new Vector();
        int position = 0;
        while (true) {
            int index;
            if ((index = resultBuffer.indexOf(166, position)) == -1) {
                responseFields.addElement(resultBuffer.substring(position));
                responseCode = nextToken();
                nextToken();
                int oldChallenge = challengePending;
                int oldMail = mailPending;
                challengePending = Integer.parseInt(nextToken());
                serverAction = Integer.parseInt(nextToken());
                mailPending = Integer.parseInt(nextToken());
                // Alert times are stamped only when a flag turns on, so blinking starts once per
                // alert.
                if (challengePending == 1 && oldChallenge != challengePending) {
                    challengeTime = System.currentTimeMillis();
                }
                if (mailPending == 1 && oldMail != mailPending) {
                    mailTime = System.currentTimeMillis();
                }
                // BATTLE_SUBMIT and the battle ping (kind 1) skip the notification handling. For
                // them, code "2" means the battle round is over and its results follow.
                if (kind != ServerRequest.BATTLE_SUBMIT && kind != 1) {
                    // While a battle is starting (screens 18 and 88), only BATTLE_BOARD, GET_HEAD
                    // and BATTLE_RESULT replies are handled past the header.
                    if ((screenId == 18 || screenId == 88) && kind != ServerRequest.BATTLE_BOARD && kind != ServerRequest.GET_HEAD && kind != ServerRequest.BATTLE_RESULT) {
                        return false;
                    }
                    // Challenge data takes the next three fields, and type "5" makes showDialogue
                    // build the challenge popup.
                    if (challengePending == 1) {
                        challengeData = new String[4];
                        challengeData[3] = "5";
                        for (int i = 0; i < 3; i++) {
                            challengeData[i] = nextToken();
                        }
                    }
                    // A non-zero action carries one text field. -1 shows it alone with style 11; 2
                    // to 4 put it before stored texts 105 to 107; 1 starts a battle when a menu
                    // screen is shown.
                    if (serverAction != 0) {
                        String s = nextToken();
                        String[] lines = null;
                        if (serverAction == -1) {
                            showText(s, 11, -1, 0L);
                        } else if (serverAction == 2) {
                            lines = loadGreetingStrings(105);
                        } else if (serverAction == 3) {
                            lines = loadGreetingStrings(106);
                        } else if (serverAction == 4) {
                            lines = loadGreetingStrings(107);
                        } else if (serverAction == 1 && (messageMenu == null || messageMenu.style != 11)) {
                            // Attacked by another hero: start the battle from the menu screens
                            switch (screenId) {
                                case 40:
                                case 41:
                                case 42:
                                case 43:
                                case 44:
                                case 45:
                                case 46:
                                case 47:
                                case 48:
                                case 52:
                                case 54:
                                case 57:
                                case 58:
                                case 59:
                                case 60:
                                case 70:
                                case 71:
                                case 72:
                                case 73:
                                case 74:
                                case 75:
                                case 76:
                                case 77:
                                case 78:
                                case 79:
                                case 80:
                                case 81:
                                case 82:
                                case 83:
                                case 84:
                                case 85:
                                case 86:
                                case 87:
                                case 110:
                                case 111:
                                case 112:
                                case 113:
                                case 114:
                                case 115:
                                case 116:
                                case 117:
                                case 118:
                                case 119:
                                case 120:
                                case 121:
                                case 122:
                                case 123: {
                                    setScreen(18);
                                    String[] attack = loadGreetingStrings(104);
                                    int length = attack.length;
                                    String[] combinedStrings = new String[length + 1];
                                    combinedStrings[0] = s;
                                    // The incoming text becomes the first line and the attack text
                                    // follows.
                                    System.arraycopy(attack, 0, combinedStrings, 1, length);
                                    // Queued popups are dropped except those of style 11, the foe
                                    // name is kept, and the battle popup waits up to 10 s with
                                    // style 16.
                                    clearQueuedMessages();
                                    lastFoeName = s;
                                    resetBattle();
                                    setScreen(88);
                                    enqueueMessage(combinedStrings, 16, -1, 10000L);
                                    return false;
                                }
                                default:
                                    break;
                            }
                        }
                        if (lines != null) {
                            int length = lines.length;
                            String[] combinedStrings = new String[length + 1];
                            combinedStrings[0] = s;
                            System.arraycopy(lines, 0, combinedStrings, 1, length);
                            showMessage(combinedStrings);
                        }
                    }
                } else if (responseCode.equals("2")) {
                    // The battle round is over: play it back
                    if (pingThread != null) {
                        pingThread.stop();
                        pingThread = null;
                    }
                    // The round count comes first; the fields of the rounds stay queued for
                    // readBattleFields.
                    battleRounds = Integer.parseInt(nextToken());
                    stepIndex = 0;
                    roundIndex = 0;
                    battleFields = null;
                    clearBattleData();
                    challengeSent = false;
                    try {
                        vibrate(Display.getDisplay(app), 600);
                    } catch (IllegalStateException ex) {
                    }
                    setScreen(18);
                    clearMessages();
                    // Text 41 is shown for up to 10 s, and then screen 94 starts playback.
                    enqueueMessage(loadGreetingStrings(41), 0, 94, 10000L);
                    return false;
                }
                repaint();
                return true;
            }
            responseFields.addElement(resultBuffer.substring(position, index));
            position = index + 1;
        }
    }

    /**
     * Show a '#'-separated text in popups of up to five lines.
     *
     * @param text                   text with '#' line separators
     * @param style                  popup style
     * @param msgindex               screen to open when closed, or -1
     * @param delay                  display time, 0 to wait for a key
     */
    public final void showText(String text, int style, int msgindex, long delay) {
        String[] lines = EoETown.splitLines(text);
        // Each popup holds at most five lines, so 12 lines become popups of 5, 5 and 2, all with
        // the same style and target.
        for (int i = 0; i < lines.length; i += 5) {
            String[] str = new String[Math.min(5, lines.length - i)];
            System.arraycopy(lines, i, str, 0, str.length);
            enqueueMessage(str, style, msgindex, delay);
        }
    }

    /**
     * Show a popup now, or queue it behind the current one.
     *
     * @param text                   popup lines
     * @param style                  popup style
     * @param msgindex               screen to open when closed, or -1
     * @param delay                  display time, 0 to wait for a key
     */
    public final synchronized void enqueueMessage(String[] text, int style, int msgindex, long delay) {
        // Synchronized with dismissMessage and clearQueuedMessages, since the game thread, key
        // events and request replies all add popups. A popup shown at once is painted immediately.
        PopupMenu newMessage = new PopupMenu(text, style, msgindex, delay);
        if (messageMenu == null) {
            lastMessageTime = System.currentTimeMillis();
            messageMenu = newMessage;
            repaint();
            serviceRepaints();
            return;
        }
        messageQueue.addElement(newMessage);
    }

    public final void showMessage(String[] strings) {
        enqueueMessage(strings, 0, -1, 0L);
    }

    /** Close the current popup and show the next queued one */
    private final synchronized void dismissMessage() {
        if (messageMenu != null) {
            // The target screen is applied before the next popup appears, and the next popup gets
            // a fresh display time.
            if (messageMenu.nextScreen != -1) {
                setScreen(messageMenu.nextScreen);
            }
            if (!messageQueue.isEmpty()) {
                messageMenu = (PopupMenu) messageQueue.elementAt(0);
                messageQueue.removeElementAt(0);
                lastMessageTime = System.currentTimeMillis();
                return;
            }
            messageMenu = null;
        }
    }

    private final void clearMessages() {
        // Drops every popup without applying their target screens.
        messageMenu = null;
        messageQueue.removeAllElements();
    }

    /** Drop all popups except those of style 11 */
    private final synchronized void clearQueuedMessages() {
        if (messageMenu != null) {
            for (int i = 0; i < messageQueue.size(); i++) {
                if (((PopupMenu) messageQueue.elementAt(i)).style != 11) {
                    // i-- keeps the index on the element that moved into the removed slot.
                    messageQueue.removeElementAt(i--);
                }
            }
            // A current popup of another style closes without applying its target screen, which
            // brings up the first kept one.
            if (messageMenu.style != 11) {
                messageMenu.nextScreen = -1;
                dismissMessage();
            }
        }
    }

    /** Read the title and rows of a list screen from the response */
    private final void loadOptions() {
        // Reply order: row count, title, subtitle, then four fields per row.
        optionCount = Integer.parseInt(nextToken());
        menuTitle = nextToken();
        menuSubtitle = nextToken();
        optionRows = new String[optionCount][4];
        for (int i = 0; i < optionCount; i++) {
            for (int j = 0; j < 4; j++) {
                optionRows[i][j] = nextToken();
            }
        }
        scrollOffset = 0;
        cursor = 0;
    }

    /** Move the list cursor up or down, wrapping around */
    private final void moveCursor(int action) {
        if ((action == DOWN || action == UP) & optionRows.length > 0) {
            // Wraps both ways: with five rows, UP from 0 gives (0 + 5 - 1) % 5 = 4.
            cursor = (cursor + optionRows.length + (action == DOWN ? 1 : -1)) % optionRows.length;
        }
    }

    /**
     * Read the hero names and continue the login.
     *
     * @param kind                   AUTOLOGIN after a key login, MANUALLOGIN after a new key
     */
    private final void onLoginResponse(int kind) {
        // Both kinds of reply start with the two hero names.
        heroNames = new String[2];
        cursor = 0;
        for (int i = 0; i < 2; i++) {
            heroNames[i] = nextToken();
        }
        if (kind == ServerRequest.AUTOLOGIN) {
            loginName = nextToken();
            // Download the stored records again if their versions changed
            String loadkey = EoETown.loadRecord("watgreet", 1);
            String scriptVersion = EoETown.loadRecord("watscript", 1);
            // Record 1 of each store holds its version. The texts are checked first, and the
            // script check is done again after them in handleResponse.
            if (!greetKey.equals(loadkey)) {
                beginDownload(ServerRequest.PMESSAGES1);
            } else if (!scriptKey.equals(scriptVersion)) {
                beginDownload(ServerRequest.PROCESS_ANIMS);
            }
            // Without a download the hero screens open now; otherwise the end of the download
            // chain opens them.
            if (!updatingRecords) {
                continueAfterLoad();
            }
            return;
        }
        if (kind == ServerRequest.MANUALLOGIN) {
            // A new key replaces the stored one. The old store is deleted, and the key is saved
            // again after the full download that screen 7 starts.
            watKey = nextToken();
            try {
                EoETown.deleteStore("watkey");
            } catch (RecordStoreException ex) {
            }
            setScreen(7);
        }
    }

    /** Start a download and show the waiting screen */
    private final void beginDownload(int code) {
        // Screen 3 shows the waiting message while the download chain runs.
        updatingRecords = true;
        startRequest(code);
        setScreen(3);
    }

    /** Open the hero list or the hero creation after loading */
    private final void continueAfterLoad() {
        // With no heroes, a style-11 tutorial popup is queued and hero creation opens.
        if (heroNames[0].length() == 0 && heroNames[1].length() == 0) {
            showText("Now it is time#to create your first#hero! Simply#enter a cool Name,#pick a Gender &#choose Create.#A hero comes with#all basic equipment#so U can start#playing right away",
                    11, -1, 0L);
        }
        if (heroNames[0].length() > 0 || heroNames[1].length() > 0) {
            setScreen(14);
            return;
        }
        startNewHero();
    }

    /**
     * Take the next field of the response.
     *
     * @return the field, or "" if none is left
     */
    public final String nextToken() {
        // Returns "" once the fields run out.
        if (responseFields.isEmpty()) {
            return "";
        }
        String token = (String) responseFields.elementAt(0);
        responseFields.removeElementAt(0);
        return token;
    }

    private final void pushScreen(int screenIndex) {
        backStack.addElement(new Integer(screenIndex));
    }

    private final void popScreen() {
        // An empty stack leaves the screen unchanged.
        if (backStack.isEmpty()) {
            return;
        }
        setScreen(((Integer) backStack.lastElement()).intValue());
        backStack.removeElementAt(backStack.size() - 1);
    }

    /**
     * Show the popup for a foe or challenge row.
     *
     * @param row                    id, text id, name and type
     * @param screen                 screen to return to
     * @param style                  popup style for a challenge
     */
    private final void showDialogue(String[] row, int screen, int style) {
        int code;
        // Types 1 to 3 show stored texts 100 to 102 and return to screen, so type 2 shows text
        // 101. Types 4 and 5 build a popup from the name, two lines of the text whose id is in
        // row[1], and the id in row[0], using the given style. Other types show nothing.
        switch (code = Integer.parseInt(row[3])) {
            case 1:
            case 2:
            case 3:
                enqueueMessage(loadGreetingStrings(99 + code), 0, screen, 0L);
                return;
            case 4:
            case 5: {
                String[] text = loadGreetingStrings(Integer.parseInt(row[1]));
                enqueueMessage(new String[]{foeName = row[2], text[0], text[1], row[0]}, style, screen, 0L);
                break;
            }
            default:
                break;
        }
    }

    /** Load a stored text */
    private final String[] loadGreetingStrings(int index) {
        // Texts are records of the "watgreet" store, split on '#'.
        return EoETown.splitLines(EoETown.loadRecord("watgreet", index));
    }

    /** Request a new battle round */
    private final void resetBattle() {
        // Stops polling, drops popups, marks a new battle with totalTime -1, requests its board
        // and stops the music.
        if (pingThread != null) {
            pingThread.stop();
            pingThread = null;
        }
        clearMessages();
        totalTime = -1;
        cursor = 0;
        actionPage = 1;
        pendingReady = false;
        challengeSent = false;
        startRequest(ServerRequest.BATTLE_BOARD);
        playMusic(null);
    }

    /** Clear the battle data and go back to town */
    private final void resetToTown() {
        // Drops battle and stats data, restarts polling and empties the back stack before the town
        // opens.
        scriptData = null;
        battleFields = null;
        heroStats = null;
        cursor = 0;
        hintTicks = 0;
        if (pingThread == null) {
            pingThread = new PingThread(this, 1);
        }
        backStack.removeAllElements();
        openTown();
    }

    /**
     * Read the action rows of one action group from the response.
     *
     * @param offset                 first field of the rows
     * @param count                  number of rows
     */
    private final void readActionGroup(int offset, int count) {
        // Row i takes fields offset + 4i to offset + 4i + 3, so offset 13 with two rows reads
        // fields 13 to 20. Fields are read by index, not with nextToken.
        String[][] rows = new String[count][4];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                rows[i][j] = (String) responseFields.elementAt(offset + 4 * i + j);
            }
        }
        actionGroups.addElement(rows);
    }

    /** True if the cell has no obstacle */
    private final boolean isCellFree(int dest) {
        // Only obstacles block a cell; hero cells are not checked.
        for (int i = 0; i < obstacleCells.length; i++) {
            if (dest == obstacleCells[i][0]) {
                return false;
            }
        }
        return true;
    }

    /** Extend the path to the target cell, or step back if the target is the previous cell */
    private final void placeUnit() {
        // Moving back onto the previous path cell removes the last step, if a step was made in
        // this selection and the cell is not before the path start. Otherwise a step is added
        // while fewer than 8 cells are used and it fits in the time. For example, going from 10 to
        // 11 and back to 10 removes 11.
        if (placedCount - 1 >= 0 && targetCell == unitCells[placedCount - 1] && moveDone && placedCount - 1 >= unitStart) {
            unitCells[placedCount] = -1;
            placingCell = targetCell;
            placedCount--;
            unitCount--;
        } else if (placedCount + 1 < 8 && canAffordMove()) {
            placedCount++;
            unitCells[placedCount] = targetCell;
            placingCell = targetCell;
            unitCount++;
            pathCells[unitCount] = targetCell;
        }
        moveDone = true;
    }

    /**
     * Encode the path cells of the current move.
     *
     * @return cells separated by '_'
     */
    private final String encodeUnits() {
        // Starts at the cell where the path began. With unitStart 0 and cells 10, 11, 17, the
        // result is "10_11_17".
        if (placedCount == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer(Integer.toString(unitCells[unitStart]));
        for (int i = unitStart + 1; i <= placedCount; i++) {
            sb.append("_");
            sb.append(Integer.toString(unitCells[i]));
        }
        return sb.toString();
    }

    /** True if one more path step fits in the turn time */
    private final boolean canAffordMove() {
        // Counts the new step together with the earlier ones. With 30 ticks used (300 tenths),
        // cost 60 per step and two steps so far, the total is 300 + 180 = 480, below 720, so the
        // step is allowed.
        if (timeUsed * 10 + moveLog[moveCount][1] * (placedCount + 1 - unitStart) >= 720) {
            return false;
        }
        return true;
    }

    /** Advance the turn timer; ends the turn when the time is used up */
    private final void tickBattle() {
        // During target selection, the action's cost in ms plus the elapsed turn time is compared
        // with 72 s, and reaching it returns to planning. Elsewhere one tick is added per call
        // until 72, and then the turn is submitted once.
        if (screenId == 93) {
            turnNow = System.currentTimeMillis();
            elapsedTime = turnNow - turnStart;
            if (moveLog[moveCount][1] * 100 + elapsedTime >= 72000L) {
                setScreen(89);
            } else {
                timeUsed++;
            }
        } else if (timeUsed < 72) {
            timeUsed++;
        } else if (!challengeSent) {
            clearMessages();
            repaint();
            serviceRepaints();
            challengeSent = true;
            setScreen(95);
            enqueueMessage(loadGreetingStrings(40), 17, -1, 0L);
            startRequest(ServerRequest.BATTLE_SUBMIT);
            frameDelay = 0;
        }
        // Only the time bar is repainted.
        repaint(screenOffsetX + 21, screenOffsetY + 17, 144, 6);
    }

    /** Log the path move, shortened to what fits in the turn time */
    private final void endMove() {
        turnNow = System.currentTimeMillis();
        int last;
        // Drops steps from the end until the path fits under 71 s. With 60 ticks used (60000 ms)
        // and 40 per step (4000 ms each), three steps make 72000 ms and two make 68000 ms, so two
        // steps are kept.
        for (last = placedCount; last >= 0 && moveLog[moveCount][1] * (last - unitStart) * 100 + timeUsed * 1000 >= 71000; last--) {
        }
        placedCount = last;
        // A path with no steps left logs nothing.
        if (unitStart != placedCount) {
            moveLog[moveCount][0] = cursor;
            // The stored cost becomes the total of all steps, and the next path starts where this
            // one ended.
            int movedCells = moveLog[moveCount][1] * (placedCount - unitStart);
            moveLog[moveCount][1] = movedCells;
            timeUsed += movedCells / 10;
            moveCount++;
            currentRecord[0] = Integer.toString((int) (turnNow - turnStart));
            currentRecord[2] = encodeUnits();
            moveRecords.addElement(currentRecord);
            unitStart = last;
            hoverCell = unitCells[placedCount];
        }
        setScreen(89);
        moveDone = false;
    }

    /** Log the move on the chosen target cell */
    private final void commitPlacement() {
        // Logs the target move with the hovered cell as the third field of its record and marks
        // that cell in reservedCells.
        if (reservedCells == null) {
            reservedCells = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
            reservedCount = 0;
        }
        turnNow = System.currentTimeMillis();
        moveLog[moveCount][0] = cursor;
        timeUsed += moveLog[moveCount][1] / 10;
        moveCount++;
        currentRecord[0] = Integer.toString((int) (turnNow - turnStart));
        currentRecord[2] = Integer.toString(hoverCell);
        reservedCells[reservedCount] = hoverCell;
        reservedCount++;
        moveRecords.addElement(currentRecord);
        setScreen(89);
    }

    /**
     * Drops the planning data; drawBattleGrid draws nothing while moveLog is null.
     */
    private final void clearBattleData() {
        actionGroups = null;
        moveLog = null;
        moveRecords = null;
    }

    /**
     * Pushes the hero list, so back from the creation menu returns to it.
     */
    private final void startNewHero() {
        pushScreen(14);
        inputName = "";
        heroGender = '\0';
        cursor = 0;
        setScreen(30);
    }

    /**
     * Starts the town music, sets a default online status, opens the town and starts polling if it
     * is not running yet.
     */
    private final void openTown() {
        playMusic("/town.mid");
        if (onlineStatus == null) {
            onlineStatus = "4";
        }
        cursor = 0;
        setScreen(40);
        if (pingThread == null) {
            pingThread = new PingThread(this, 1);
        }
    }

    /**
     * Clears the credentials and opens the login menu.
     */
    private final void resetLogin() {
        loginName = "";
        password = "";
        setScreen(11);
    }

    /** Load the animation frames of a move from the stored script */
    private final void loadScript(String id) {
        String script;
        // The record id is the absolute value of the script id; layoutBody reads its sign for
        // mirroring. The digit after the first '#' is the frame count, and from three characters
        // after that '#' come 4 parts times 3 values per frame, separated by '#'.
        int indexOf = (script = EoETown.loadRecord("watscript", Math.abs(Integer.parseInt(id)))).indexOf('#');
        scriptCount = Integer.parseInt(script.substring(indexOf + 1, indexOf + 2));
        // A script without frames leaves scriptData null.
        if (scriptCount == 0) {
            scriptData = null;
            return;
        }
        scriptData = new int[scriptCount][4][3];
        String rest;
        int next = (rest = script.substring(indexOf + 3)).indexOf('#');
        for (int i = 0; i < scriptCount; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 3; k++) {
                    // An empty value repeats the previous frame
                    if (next != -1) {
                        if (rest.substring(0, next).length() == 0) {
                            scriptData[i][j][k] = scriptData[i - 1][j][k];
                        } else {
                            scriptData[i][j][k] = Integer.parseInt(rest.substring(0, next));
                        }
                        next = (rest = rest.substring(next + 1)).indexOf('#');
                    } else if (rest.length() == 0) {
                        // After the last '#', the remaining text is the final value, and an empty
                        // remainder also repeats the previous frame.
                        scriptData[i][j][k] = scriptData[i - 1][j][k];
                    } else {
                        scriptData[i][j][k] = Integer.parseInt(rest);
                    }
                }
            }
        }
    }

    /**
     * Compute the body part positions of a hero for one animation frame.
     *
     * @param id                     script id; a '-' mirrors the hero
     * @param cell                   battlefield cell
     * @param body                   receives the part positions
     * @param frame                  animation frame
     */
    private final void layoutBody(String id, int cell, int[][] body, int frame) {
        // A '-' anywhere in the id mirrors the hero.
        boolean mirrored = id.indexOf("-") != -1;
        for (int part = 0; part < 4; part++) {
            int x;
            if (mirrored) {
                // Mirrored parts are placed from the right edge of the 29-pixel cell. The
                // part's width is subtracted so the part's right edge lands where its left
                // edge would have been.
                x = gridPositions[cell][0] + 29 - (scriptData[frame][part][1] + PART_WIDTHS[part]);
            } else {
                x = gridPositions[cell][0] + scriptData[frame][part][1];
            }
            // Source x is minus the frame number times the part width, and drawUnit negates it
            // again, so torso frame 3 reads from x 90. Target y adds the script offset to the
            // cell's y, and transform 2 marks mirroring.
            body[part] = new int[]{-(scriptData[frame][part][0] * PART_WIDTHS[part]), 0, x, gridPositions[cell][1] + scriptData[frame][part][2], mirrored ? 2 : 0};
        }
    }

    private final void readBattleFields() {
        // Reads the 14 fields of one round in order; the array has one spare slot.
        battleFields = new String[15];
        for (int i = 0; i < 14; i++) {
            battleFields[i] = nextToken();
        }
    }

    /**
     * Called when a form is left: the canvas becomes current again and shows the tavern menu.
     */
    public final void returnToTavern() {
        Display.getDisplay(app).setCurrent(this);
        setScreen(48);
        onlineStatus = "4";
    }

    /**
     * The reply opens screen 65 and the message form of the MIDlet.
     */
    public final void readMail() {
        mailRead = false;
        startRequest(ServerRequest.READMAIL);
    }

    public final void deleteMail(int index) {
        // The row is removed locally before the request is sent. With three mails, deleting index
        // 1 keeps rows 0 and 2.
        mailCount--;
        String[][] temp = new String[mailCount][3];
        int linenum = 0;
        for (int i = 0; i < mailCount + 1; i++) {
            if (i != index) {
                System.arraycopy(mailList[i], 0, temp[linenum], 0, 3);
                linenum++;
            }
        }
        mailList = new String[mailCount][3];
        System.arraycopy(temp, 0, mailList, 0, mailCount);
        mailRead = false;
        startRequest(ServerRequest.INBOX_DEL);
    }

    /**
     * Makes this canvas current before sending; the reply opens the tavern menu.
     */
    public final void sendMail() {
        Display.getDisplay(app).setCurrent(this);
        startRequest(ServerRequest.INBOX_SEND);
    }

    /** Draws a scrollable list of the option rows */
    private final void drawOptionList(Graphics g, String title, String subtitle) {
        drawBackground(g);
        if (title != null) {
            drawTitle(g, title + (subtitle != null && subtitle.length() > 0 ? " " + subtitle : ""));
        }
        g.setFont(FONT_NORMAL);
        int fontHeight = g.getFont().getHeight();
        g.setColor(0xEBEBE3);
        g.fillRect(19, 60, 137, 93);
        g.setColor(0x44444F);
        g.drawRect(19, 45, 137, 123);
        if (optionRows == null) {
            return;
        }
        // The list box is 93 px high. With a 15 px font, 6 rows fit, and the top padding is (93 %
        // 15) / 2 = 1.
        int maxVisibleOptions = 93 / fontHeight;
        int col = 4;
        // Keep the cursor visible and draw a scrollbar for long lists
        if (optionRows.length > maxVisibleOptions) {
            // Keeps one row above and one row below the cursor in view. With 10 rows, 6 visible,
            // cursor 7 and offset 0, the steps give min(0, 6) = 0, then max(0, 3) = 3, then min(3,
            // 4) = 3, so rows 3 to 8 are shown.
            scrollOffset = Math.min(scrollOffset, cursor - 1);
            scrollOffset = Math.max(scrollOffset, Math.max(cursor - maxVisibleOptions + 2, 0));
            scrollOffset = Math.min(scrollOffset, optionRows.length - maxVisibleOptions);
            EoETown.drawScrollbar(g, 149, 60, 93, scrollOffset, maxVisibleOptions, optionRows.length);
        } else {
            // Without a scrollbar the text moves 3 px to the right.
            col += 3;
        }
        int height = 93 % fontHeight >> 1;
        for (int i = scrollOffset; i < optionRows.length && height <= 93 - fontHeight; height += fontHeight, i++) {
            if (i == cursor) {
                g.setColor(0xA0A0FF);
                g.fillRect(19 + col - 2, 60 + height, 127, fontHeight);
            }
            g.setColor(0x000000);
            String text = optionRows[i][2];
            if (screenId == 52) {
                // On foe lists, rows whose column 3 is not found in "2456" get a marker. On the
                // equipment, spell and head lists, rows with text in column 1 get a different
                // marker.
                if ("2456".indexOf(optionRows[i][3]) < 0) {
                    text = "\u00f7 " + text;
                }
            } else if ((screenId == 123 || screenId == 117 || screenId == 115) && optionRows[i][1].length() > 0) {
                text = "\u00d7 " + text;
            }
            g.drawString(text, 19 + col, 60 + height, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Show the connection lost message and close the game.
     *
     * @param errormessage           reason shown in brackets
     */
    public final void showConnectionLost(String errormessage) {
        // Ends the application, then shows a style-18 popup whose confirm and back keys also end
        // it. The popup time is reset.
        app.destroyApp(false);
        enqueueMessage(EoETown.splitLines("Connection lost.#Game is closing#down.#Please try later.#(" + errormessage + ")"), 18, -1, 0L);
        lastMessageTime = System.currentTimeMillis();
        busy = false;
    }

    /**
     * Show an error and send an error report to the server.
     *
     * @param text                   where the error happened
     * @param e                      the error
     * @param fullReport             unused
     */
    public final void reportError(String text, Throwable e, boolean fullReport) {
        // Replaces all popups with a style-12 popup naming the place, the exception, its message
        // and the screen. It then sends the same details as an error report, with fields joined by
        // char 166 as in replies.
        String exname = e.getClass().getName();
        clearMessages();
        enqueueMessage(EoETown.splitLines(text + '#' + exname.substring(exname.lastIndexOf('.') + 1) + '#' + (e.getMessage() != null ? e.getMessage() + "#s" : "s")
                + screenId + " v" + "5.3.7"), 12, -1, 0L);
        busy = false;
        String method = text + ", " + e.toString() + ", s" + screenId;
        worker = new ServerRequest(this, ServerRequest.ERROR_REPORT, serverRoot + "errorreport.pl", "\u00a6msg=" + method + "\u00a6id=" + "03010502" + "\u00a6productid=" + "01010303"
                + "\u00a6build=" + "5.3.7" + "\u00a6login=" + loginName);
    }

    /**
     * Move the cursor in a menu with the given number of options.
     *
     * @param dir                    game action
     * @param columns                number of options
     */
    private final void moveCursorBy(int dir, int columns) {
        // UP and DOWN step by one. LEFT and RIGHT also step by one, except in five- and six-row
        // menus, which use the step tables. The final modulo wraps, so RIGHT from row 5 of six
        // gives 6 % 6 = 0.
        switch (dir) {
            case Canvas.UP:
                cursor--;
                break;
            case Canvas.LEFT:
            case Canvas.RIGHT: {
                int col = 1;
                if (dir == Canvas.LEFT) {
                    col = -1;
                }
                if (columns == 5) {
                    if (dir == Canvas.LEFT) {
                        col = leftSteps5[cursor];
                    } else {
                        col = rightSteps5[cursor];
                    }
                } else if (columns == 6) {
                    if (dir == Canvas.LEFT) {
                        col = leftSteps6[cursor];
                    } else {
                        col = rightSteps6[cursor];
                    }
                }
                cursor += col;
                break;
            }
            case Canvas.DOWN:
                cursor++;
                break;
            default:
                break;
        }
        cursor = (cursor + columns) % columns;
    }

    /** Send, 7 and *: they open the challenge popup, and end the turn in a battle */
    private static final boolean isSendKey(int key) {
        if (key != -10 && key != KEY_NUM7 && key != KEY_STAR) {
            return false;
        }
        return true;
    }

    /**
     * Synchronized, and a repeat of the current id is ignored, so lastFrame is not reset by it.
     */
    public final synchronized void setScreen(int id) {
        if (id == screenId) {
            return;
        }
        lastFrame = System.currentTimeMillis();
        screenId = id;
        repaint();
    }

    /**
     * Play a MIDI resource in a loop.
     *
     * @param midiname               resource name, or null to stop
     */
    private final void playMusic(String midiname) {
        try {
            // Reference comparison is enough because only literals and null are passed. The old
            // player is closed before a new one is made.
            if (midiName == midiname) {
                return;
            }
            midiName = midiname;
            if (audioPlayer != null) {
                audioPlayer.close();
            }
            if (midiname != null) {
                // The new player loops forever (-1) and starts only when the sound is on. Any
                // error leaves the music off.
                audioPlayer = Manager.createPlayer(getClass().getResourceAsStream(midiname), "audio/midi");
                audioPlayer.setLoopCount(-1);
                if (soundLevel > 0) {
                    startMusic();
                }
            }
        } catch (Exception ex) {
        }
    }

    /** Start the player and set its volume */
    private final void startMusic() throws MediaException {
        if (audioPlayer.getState() != Player.STARTED) {
            audioPlayer.start();
        }
        // The VolumeControl level uses the same 0 to 100 range as soundLevel.
        volume = (VolumeControl) audioPlayer.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(soundLevel);
        }
    }

    /** Start or stop the music and save the sound level */
    private final void setMusicState(int level) {
        // Does nothing without a player, and a level of 0 stops it. Afterwards soundLevel is saved
        // into byte 0 of the prefs.
        if (audioPlayer != null) {
            try {
                if (level > 0) {
                    startMusic();
                } else {
                    audioPlayer.stop();
                }
            } catch (Exception ex) {
            }
            try {
                byte[] data;
                (data = EoETown.loadPrefs())[0] = (byte) soundLevel;
                EoETown.savePrefs(data);
            } catch (RecordStoreException ex) {
            }
        }
    }

    private final void enableFullScreen() {
        setFullScreenMode(true);
    }

    /**
     * Sets light 0 to level 100 or 0.
     */
    public static final void setLights(boolean value) {
        DeviceControl.setLights(0, value ? 100 : 0);
    }

    /**
     * On MIDP 2.0 it uses Display.vibrate. Elsewhere DeviceControl starts vibration for the given
     * duration, or stops it for 0 or less.
     */
    public static final void vibrate(Display display, int milliseconds) {
        if (isMidp2) {
            vibrateNow(display, milliseconds);
            return;
        }
        if (milliseconds > 0) {
            DeviceControl.startVibra(50, milliseconds);
            return;
        }
        DeviceControl.stopVibra();
    }

    /**
     * Draw a region of an image, mirrored horizontally if transform is 2.
     *
     * @param g                      target graphics
     * @param image                  source image
     * @param srcX                   region x in the image
     * @param srcY                   region y in the image
     * @param width                  region width
     * @param height                 region height
     * @param transform              0 or 2 (mirror)
     * @param x                      target x
     * @param y                      target y
     * @param anchor                 anchor
     */
    public static final void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y,
            int anchor) {
        // Unmirrored drawing on MIDP 2.0 goes through drawRegion. Other cases clip to the target
        // rectangle and offset the whole image.
        if (isMidp2 && transform != 2) {
            drawRegionSafe(g, image, srcX, srcY, width, height, transform, x, y, anchor);
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        if (transform != 2) {
            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, anchor);
        } else if (image.getWidth() == width && image.getHeight() == height) {
            // A whole-image mirror goes through DirectGraphics with manipulation flag 8192.
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, 8192);
        } else {
            // Mirror column by column
            int column = x;
            // Each 1 px column shows the source column from the other end: screen column x + i
            // shows source column srcX + width - 1 - i. With srcX 0 and width 30, column x shows
            // 29 and column x + 29 shows 0. imageX grows by 2 per column because the screen column
            // moves right while the source column moves left.
            int imageX = x + 1 - srcX - width;
            for (int i = 0; i < width; i++) {
                g.setClip(column++, y, 1, height);
                g.drawImage(image, imageX, y - srcY, Graphics.TOP | Graphics.LEFT);
                imageX += 2;
            }
        }
        // Restores the caller's clip.
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Called only when isMidp2 is true.
     */
    private static final void vibrateNow(Display display, int milliseconds) {
        display.vibrate(milliseconds);
    }

    /** MIDP 2 drawRegion, ignoring invalid regions */
    private static final void drawRegionSafe(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y,
            int anchor) {
        try {
            // Regions that do not fit the image make drawRegion throw; they are skipped and
            // nothing is drawn.
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        } catch (IllegalArgumentException ex) {
        }
    }
}
