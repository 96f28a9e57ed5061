package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the game's server, which is not to be had. One small HTTP server on 127.0.0.1
 * that answers every script the MIDlet calls, as ../shared/server-protocol.md describes them,
 * from a small in-memory state: accounts, keys, sessions, heroes, a few bots, mail, clans,
 * items and fights. Its texts, animation scripts, help texts and items are the plain data files
 * beside it. Start: java stubs/server/gameserver/GameServer.java PORT [DATA_DIR]
 */
public class GameServer implements HttpHandler {

    static final char SEP = '\u00a6';
    static final String[] STAT_NAMES = {"St", "In", "Dx", "To", "Wi", "Sp"};
    static final String[] RANKINGS = {"Respect", "Level", "Clan", "Contest", "Hotshot", "Friends"};
    static final String[] HEADS = {"Knight", "Rogue", "Monk", "Viking", "Elf", "Orc"};
    static final int[] HEAD_COLOURS = {0xE0B080, 0xC09070, 0xF0C8A0, 0xD0A070, 0xF0E0C0, 0x80A050};
    /** Equip slots 0-5 (melee, trap, bow, bombs, armour, magic) and the item classes each takes. */
    static final int[][] SLOT_CLASSES = {{1, 2, 3}, {6}, {4}, {5}, {7}, {13, 14, 15, 16}};
    /** Fight actions: id, label, cost in tenths of a second, type, damage, icon group, actor script, missile frame. */
    static final String[][] ACTIONS = {
        {"101", "Walk", "20", "1", "0", "0", "3", ""},
        {"102", "Sprint", "12", "1", "0", "0", "3", ""},
        {"111", "Strike", "40", "0", "7", "1", "4", ""},
        {"112", "Heavy blow", "90", "0", "12", "1", "4", ""},
        {"121", "Shoot", "50", "2", "8", "2", "5", "0"},
        {"131", "Throw bomb", "80", "2", "11", "3", "5", "1"},
        {"141", "Set trap", "60", "2", "6", "4", "7", "2"},
        {"151", "Shield bash", "30", "0", "3", "5", "4", ""},
        {"161", "Spark", "40", "0", "5", "6", "7", ""},
        {"162", "Frost", "60", "0", "7", "6", "7", ""},
        {"163", "Ward", "30", "0", "2", "6", "7", ""},
        {"164", "Curse", "80", "0", "9", "6", "7", ""},
        {"165", "Drain", "100", "0", "10", "6", "7", ""},
        {"166", "Bolt", "200", "0", "14", "6", "7", ""},
        {"167", "Storm", "500", "0", "20", "6", "7", ""}};
    /** Slot whose equipped item unlocks each icon group, or -1 for none needed. */
    static final int[] GROUP_SLOT = {-1, 0, 2, 3, 1, 4, 5};
    static final int[] OBSTACLES = {3, 9, 20};
    static final int TOTAL = 30;

    /** One shop item or owned item. */
    public static final class Item {
        public int id, classId, price, level, intro;
        public String name, desc;
    }

    public static final class Mail {
        public int id;
        public String from, title, body;
        public boolean read;
    }

    public static final class Account {
        public String nick, pass, key;
        public final Hero[] slots = new Hero[2];
        public boolean due, paid;
    }

    public static final class Clan {
        public String name, shortName, motto = "Stand together";
        public Hero chief;
        public final List<Hero> members = new ArrayList<Hero>();
    }

    public static final class Hero {
        public String name;
        public boolean bot;
        /** A bot's arena state: 1-3 cannot fight now, 4-5 takes challenges. */
        public int botState = 4;
        public char gender = 'm';
        public int level = 1, gold = 500, respect, wins, losses, head = 1, greeting = 149, victory = 159, loser = 169;
        public final int[] stats = {20, 20, 20, 20, 20, 20};
        public final List<Item> items = new ArrayList<Item>();
        public final Map<Integer, Item> equipped = new HashMap<Integer, Item>();
        public final List<Mail> inbox = new ArrayList<Mail>();
        public final List<String> friends = new ArrayList<String>(), bans = new ArrayList<String>();
        public final String[] taunts = {"", "", ""};
        public Clan clan, invitation;
        public String clanNotice;
        /** Name of the foe whose challenge waits for an answer. */
        public String challenger;
        /** Server actions waiting for the next ping: {code, text}. */
        public final LinkedList<String[]> actions = new LinkedList<String[]>();
        public Battle battle, lastBattle;
    }

    public static final class Battle {
        public Hero foe;
        public int heroCell = 6, foeCell = 11, heroDamage, foeDamage, turns;
        public List<String[]> rounds;
        public final Map<String, Integer> uses = new LinkedHashMap<String, Integer>();
    }

    static final class Session {
        String id;
        Account account;
        Hero hero;
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final String[] texts, scripts;
    private final List<String[]> help = new ArrayList<String[]>();
    private final List<Item> catalog = new ArrayList<Item>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Hero> heroes = new LinkedHashMap<String, Hero>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final List<Clan> clans = new ArrayList<Clan>();
    private int nextId = 1000;
    private String versionFatal, malformed;
    /** Notice version.pl shows for five seconds; empty for none. */
    public String notice = "Welcome to the#test server.";
    /** Each request: the script and its fields, oldest first. */
    public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

    public GameServer(int port, File dataDir) throws IOException {
        texts = lines(new File(dataDir, "texts.txt"));
        scripts = lines(new File(dataDir, "scripts.txt"));
        for (String line : lines(new File(dataDir, "help.txt"))) {
            help.add(line.split("\\|", 3));
        }
        for (String line : lines(new File(dataDir, "items.txt"))) {
            String[] f = line.split("\\|");
            Item item = new Item();
            item.id = Integer.parseInt(f[0]);
            item.classId = Integer.parseInt(f[1]);
            item.name = f[2];
            item.price = Integer.parseInt(f[3]);
            item.level = Integer.parseInt(f[4]);
            item.intro = Integer.parseInt(f[5]);
            item.desc = f[6];
            catalog.add(item);
        }
        String[][] bots = {{"Grimbold", "4"}, {"Thessaly", "5"}, {"Orvan", "1"}, {"Mirelda", "2"}, {"Kastor", "3"}, {"Ylva", "4"}};
        for (int i = 0; i < bots.length; i++) {
            Hero bot = newHero(bots[i][0]);
            bot.bot = true;
            bot.botState = Integer.parseInt(bots[i][1]);
            bot.level = 2 + i;
            bot.respect = 40 + 15 * i;
            bot.wins = 3 * i;
            bot.head = 1 + i % HEADS.length;
            bot.greeting = 149 + i;
            bot.victory = 159 + i;
            bot.loser = 169 + i;
        }
        Clan wolves = new Clan();
        wolves.name = "Iron Wolves";
        wolves.shortName = "IW";
        wolves.chief = heroes.get("Grimbold");
        join(wolves, wolves.chief);
        join(wolves, heroes.get("Kastor"));
        clans.add(wolves);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/gameserver"));
        System.out.println("Game-server stand-in on http://127.0.0.1:" + server.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static String[] lines(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.length() > 0 && !line.startsWith("//")) {
                lines.add(line);
            }
        }
        return lines.toArray(new String[0]);
    }

    // ---- calls that only a test makes ----

    /** Asks this account to pay at its next login. */
    public synchronized void markDue(String nick) {
        accounts.get(nick).due = true;
    }

    /** Lets this account's next payment go through. */
    public synchronized void markPaid(String nick) {
        accounts.get(nick).paid = true;
    }

    /** Queues a server action (-1, 1, 2, 3 or 4) with its text for the hero's next ping. */
    public synchronized void pushAction(String hero, int code, String text) {
        heroes.get(hero).actions.add(new String[]{Integer.toString(code), text});
    }

    /** Changes the text version, as a new release of the texts would. */
    public synchronized void setTextVersion(String version) {
        texts[0] = version;
    }

    /** Makes version.pl answer that this build may no longer play. */
    public synchronized void setVersionFatal(String text) {
        versionFatal = text;
    }

    /** Ends every session, as a server restart would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Makes the next answer of this script carry a word where its first number belongs. */
    public synchronized void malformNext(String script) {
        malformed = script;
    }

    public synchronized Account account(String nick) {
        return accounts.get(nick);
    }

    public synchronized Hero hero(String name) {
        return heroes.get(name);
    }

    /** Creates an account with the given key, as a registration on another phone would. */
    public synchronized Account createAccount(String nick, String pass, String key) {
        Account account = new Account();
        account.nick = nick;
        account.pass = pass;
        account.key = key;
        accounts.put(nick, account);
        return account;
    }

    /** Creates a hero in the account's first free slot, as hero creation does. */
    public synchronized Hero createHero(String nick, String name) {
        Account account = accounts.get(nick);
        Hero hero = newHero(name);
        account.slots[account.slots[0] == null ? 0 : 1] = hero;
        return hero;
    }

    // ---- HTTP ----

    public void handle(HttpExchange exchange) throws IOException {
        String relayed = exchange.getRequestHeaders().getFirst("X-relay-url");
        String path = relayed != null ? relayed : exchange.getRequestURI().getPath();
        String script = path.substring(path.lastIndexOf('/') + 1);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String field : new String(body.toByteArray(), StandardCharsets.UTF_8).split(String.valueOf(SEP))) {
            int eq = field.indexOf('=');
            if (eq > 0 && !fields.containsKey(field.substring(0, eq))) {
                fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
        }
        String answer;
        synchronized (this) {
            Map<String, String> logged = new LinkedHashMap<String, String>(fields);
            logged.put("script", script);
            requests.add(logged);
            try {
                answer = answer(script, fields);
            } catch (RuntimeException e) {
                answer = SEP + "0";
            }
        }
        String logged = answer.length() > 160 ? answer.substring(0, 160) + "..." : answer;
        System.out.println(script + " " + fields + " -> " + logged.replaceAll("[\\x00-\\x1f\\x7f-\\xff&&[^\u00a6]]", "."));
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /** An answer under construction: code, then the script's payload. */
    static final class Reply {
        final String code;
        final List<String> payload = new ArrayList<String>();

        Reply(String code, Object... payload) {
            this.code = code;
            add(payload);
        }

        Reply add(Object... fields) {
            for (Object field : fields) {
                payload.add(String.valueOf(field));
            }
            return this;
        }
    }

    private String answer(String script, Map<String, String> f) {
        if (script.equals("errorreport.pl")) {
            return SEP + "1";
        }
        if (script.equals("version.pl")) {
            Reply reply = versionFatal != null ? new Reply("2", versionFatal) : new Reply("1", texts[0], scripts[0], notice);
            return header(reply, f.get("id") == null ? "" : f.get("id"), null, script);
        }
        Session session;
        Reply reply;
        if (script.equals("login.pl") || script.equals("register.pl") || script.equals("pay.pl")) {
            session = new Session();
            session.id = Integer.toString(nextId++);
            Session old = sessions.get(f.get("id"));
            session.account = script.equals("pay.pl") && old != null ? old.account : null;
            reply = account(script, f, session);
            if (reply == null) {
                return SEP + "0";
            }
            sessions.put(session.id, session);
        } else {
            session = sessions.get(f.get("id"));
            if (session == null) {
                return SEP + "-2";
            }
            if (script.equals("pmessages.pl") || script.equals("panimscripts.pl")) {
                reply = records(script, f);
            } else {
                reply = session.hero == null ? heroChoice(script, f, session) : game(script, f, session);
            }
            if (reply == null) {
                reply = new Reply("0");
            }
        }
        if (script.equals(malformed)) {
            malformed = null;
            reply.payload.set(0, "many");
        }
        return header(reply, session.id, session.hero, script);
    }

    /** code ¦ session ¦ challenge ¦ action ¦ mail [¦ challenge fields] [¦ action text] ¦ payload */
    private String header(Reply reply, String session, Hero hero, String script) {
        boolean fight = script.equals("submit.pl") || script.equals("battleping.pl");
        Hero challenger = hero == null || fight || hero.challenger == null ? null : heroes.get(hero.challenger);
        String[] action = hero != null && script.equals("ping.pl") ? hero.actions.poll() : null;
        boolean unread = false;
        for (int i = 0; hero != null && i < hero.inbox.size(); i++) {
            unread |= !hero.inbox.get(i).read;
        }
        StringBuilder sb = new StringBuilder().append(SEP).append(reply.code).append(SEP).append(session);
        sb.append(SEP).append(challenger != null ? 1 : 0).append(SEP).append(action != null ? action[0] : "0").append(SEP).append(unread ? 1 : 0);
        if (challenger != null) {
            sb.append(SEP).append(foeLine(challenger)).append(SEP).append(challenger.greeting).append(SEP).append(challenger.name);
        }
        if (action != null) {
            if (action[0].equals("1") && heroes.containsKey(action[1])) {
                startBattle(hero, heroes.get(action[1]));
            }
            sb.append(SEP).append(action[1]);
        }
        for (String field : reply.payload) {
            sb.append(SEP).append(field);
        }
        return sb.toString();
    }

    // ---- start and account ----

    private Reply account(String script, Map<String, String> f, Session session) {
        Account account;
        if (script.equals("register.pl")) {
            String nick = f.get("nickname");
            if (nick == null || nick.length() == 0 || accounts.containsKey(nick)) {
                return new Reply("0", "That nickname is#taken. Please#pick another one.");
            }
            account = createAccount(nick, f.get("reqpass"), newKey());
            session.account = account;
            return new Reply("1", slotName(account, 0), slotName(account, 1), account.key);
        }
        if (script.equals("pay.pl")) {
            account = session.account;
            if (account == null || !account.paid) {
                return new Reply("3", "Payment failed.#No money was#taken. The game#closes now.");
            }
            account.due = false;
            return new Reply("1", slotName(account, 0), slotName(account, 1), account.nick);
        }
        if (f.containsKey("key")) {
            account = null;
            for (Account a : accounts.values()) {
                if (a.key.equals(f.get("key"))) {
                    account = a;
                }
            }
            if (account == null || f.get("key").length() == 0) {
                return null;
            }
            session.account = account;
            if (account.due) {
                return new Reply("2", "Your play time#has run out.#Select pays 3 EUR#right key quits.", "3");
            }
            return new Reply("1", slotName(account, 0), slotName(account, 1), account.nick);
        }
        account = accounts.get(f.get("login"));
        if (account == null || !account.pass.equals(f.get("pass"))) {
            return new Reply("0", "Wrong nickname#or password.#Please try again.");
        }
        session.account = account;
        if (account.due) {
            return new Reply("2", "Your play time#has run out.#Select pays 3 EUR.", "3");
        }
        account.key = newKey();
        return new Reply("1", slotName(account, 0), slotName(account, 1), account.key);
    }

    /** Texts split over idx 1-3, or all animation scripts; record 1 is the version. */
    private Reply records(String script, Map<String, String> f) {
        String[] all = script.equals("pmessages.pl") ? texts : scripts;
        int from = 0, to = all.length;
        if (all == texts) {
            int idx = Integer.parseInt(f.get("idx")), third = (all.length + 2) / 3;
            from = (idx - 1) * third;
            to = Math.min(all.length, idx * third);
        }
        return new Reply("1").add((Object[]) Arrays.copyOfRange(all, from, to));
    }

    private String newKey() {
        return Long.toString(Math.abs(random.nextLong()), 36);
    }

    private static String slotName(Account account, int slot) {
        return account.slots[slot] == null ? "" : account.slots[slot].name;
    }

    private Reply heroChoice(String script, Map<String, String> f, Session session) {
        Account account = session.account;
        String name = f.get("charname");
        if (script.equals("charselectchoose.pl")) {
            for (Hero hero : account.slots) {
                if (hero != null && hero.name.equals(name)) {
                    enterTown(session, hero);
                    return new Reply("1");
                }
            }
        } else if (script.equals("charselectcreate.pl")) {
            if (name.length() == 0 || heroes.containsKey(name)) {
                int n = 2;
                while (heroes.containsKey(name + n)) {
                    n++;
                }
                return new Reply("0", name + n);
            }
            Hero hero = createHero(account.nick, name);
            hero.gender = f.get("gender").charAt(0);
            enterTown(session, hero);
            return new Reply("1");
        } else if (script.equals("charselectdelete.pl")) {
            for (int i = 0; i < 2; i++) {
                if (account.slots[i] != null && account.slots[i].name.equals(name)) {
                    leaveClan(account.slots[i]);
                    heroes.remove(name);
                    account.slots[i] = null;
                    return new Reply("1");
                }
            }
        } else if (script.equals("ping.pl")) {
            return new Reply("1");
        }
        return null;
    }

    private Hero newHero(String name) {
        Hero hero = new Hero();
        hero.name = name;
        heroes.put(name, hero);
        for (int id : new int[]{11, 41, 71, 131}) {
            Item item = item(id);
            hero.items.add(item);
            hero.equipped.put(slotOf(item), item);
        }
        // A spare melee weapon, so the home's Equip has a choice.
        hero.items.add(item(31));
        hero.items.add(item(91));
        hero.items.add(item(121));
        Mail mail = new Mail();
        mail.id = nextId++;
        mail.from = "Herald";
        mail.title = "Welcome";
        mail.body = "Welcome to Orumant, " + name + ". Visit the market, then the arena.";
        hero.inbox.add(mail);
        return hero;
    }

    private void enterTown(Session session, Hero hero) {
        session.hero = hero;
        if (hero.challenger == null) {
            for (Hero bot : heroes.values()) {
                if (bot.bot && bot.botState >= 4 && hero.challenger == null) {
                    hero.challenger = bot.name;
                }
            }
        }
    }

    // ---- the game, once a hero is chosen ----

    private Reply game(String script, Map<String, String> f, Session session) {
        Hero h = session.hero;
        String name = f.get("name");
        if (script.equals("ping.pl")) {
            return new Reply("1");
        } else if (script.equals("charselectchoose.pl") || script.equals("charselectcreate.pl") || script.equals("charselectdelete.pl")) {
            session.hero = null;
            return heroChoice(script, f, session);
        } else if (script.equals("arenachran.pl")) {
            List<Hero> foes = foes(h);
            Collections.shuffle(foes, random);
            Reply reply = new Reply("1");
            for (int i = 0; i < 3 && i < foes.size(); i++) {
                addFoeRow(reply, foes.get(i));
            }
            return reply;
        } else if (script.equals("arenachflist.pl")) {
            List<Hero> friends = new ArrayList<Hero>();
            for (String friend : h.friends) {
                if (heroes.containsKey(friend)) {
                    friends.add(heroes.get(friend));
                }
            }
            return foeList("Friends", friends);
        } else if (script.equals("arenachtlist.pl")) {
            List<Hero> foes = foes(h);
            Collections.sort(foes, new Comparator<Hero>() {
                public int compare(Hero a, Hero b) {
                    return b.level - a.level;
                }
            });
            return foeList("Gladiators", foes);
        } else if (script.equals("arenachslist.pl")) {
            List<Hero> special = new ArrayList<Hero>();
            for (Hero foe : foes(h)) {
                if (foe.wins >= 6) {
                    special.add(foe);
                }
            }
            return foeList("Special", special);
        } else if (script.equals("chalissue.pl")) {
            Hero foe = heroes.get(name);
            int state = foe == null ? 0 : state(foe);
            if (foe == null || foe == h || foe.bans.contains(h.name) || h.bans.contains(name)) {
                return new Reply("4");
            } else if (state <= 3) {
                return new Reply(new String[]{"", "3", "2", "0"}[state]);
            } else if (foe.bot) {
                h.actions.add(new String[]{"1", foe.name});
            } else {
                foe.challenger = h.name;
            }
            return new Reply("1");
        } else if (script.equals("chalreceive.pl")) {
            if (name == null || !name.equals(h.challenger) || heroes.get(name) == null) {
                return new Reply("0");
            }
            h.challenger = null;
            if ("y".equals(f.get("accept"))) {
                startBattle(h, heroes.get(name));
            }
            return new Reply("1");
        } else if (script.equals("invite.pl")) {
            String to = f.get("phoneno").length() > 0 ? f.get("phoneno") : f.get("email");
            return new Reply("1", "Invitation sent#to " + to + ".");
        }
        Reply reply = tavern(script, f, h);
        if (reply == null) {
            reply = clan(script, f, h);
        }
        if (reply == null) {
            reply = houses(script, f, h);
        }
        return reply != null ? reply : fight(script, f, h);
    }

    private List<Hero> foes(Hero h) {
        List<Hero> foes = new ArrayList<Hero>();
        for (Hero foe : heroes.values()) {
            if (foe != h) {
                foes.add(foe);
            }
        }
        return foes;
    }

    private int state(Hero foe) {
        if (foe.bot) {
            return foe.botState;
        }
        if (foe.battle != null) {
            return 1;
        }
        for (Session s : sessions.values()) {
            if (s.hero == foe) {
                return 4;
            }
        }
        return 5;
    }

    private static String foeLine(Hero foe) {
        return foe.taunts[0].length() > 0 ? foe.taunts[0] : "Level " + foe.level + ", " + foe.wins + " wins";
    }

    private void addFoeRow(Reply reply, Hero foe) {
        reply.add(foeLine(foe), foe.greeting, foe.name, state(foe));
    }

    private Reply foeList(String title, List<Hero> foes) {
        Reply reply = new Reply("1", foes.size(), title, "");
        for (Hero foe : foes) {
            addFoeRow(reply, foe);
        }
        return reply;
    }

    /** An ok answer with a list of rows of four fields. */
    private static Reply list(String title, String subtitle, List<String[]> rows) {
        Reply reply = new Reply("1", rows.size(), title, subtitle);
        for (String[] row : rows) {
            reply.add((Object[]) row);
        }
        return reply;
    }

    private static List<String[]> textRows(String... texts) {
        List<String[]> rows = new ArrayList<String[]>();
        for (String text : texts) {
            rows.add(new String[]{"", "", text, ""});
        }
        return rows;
    }

    // ---- tavern: mail, friends, bans, rankings ----

    private Reply tavern(String script, Map<String, String> f, Hero h) {
        String name = f.get("name");
        Hero other = name == null ? null : heroes.get(name);
        Mail mail = null;
        for (Mail m : h.inbox) {
            if (m.id == Integer.parseInt(f.containsKey("mailid") ? f.get("mailid") : "-1")) {
                mail = m;
            }
        }
        if (script.equals("inbox.pl")) {
            if (h.inbox.isEmpty()) {
                return new Reply("0");
            }
            Reply reply = new Reply("1", h.inbox.size());
            for (Mail m : h.inbox) {
                reply.add(m.from, m.read ? 1 : 0, m.id);
            }
            return reply;
        } else if (script.equals("readmail.pl")) {
            if (mail == null) {
                return new Reply("0");
            }
            mail.read = true;
            return new Reply("1", mail.title, mail.body);
        } else if (script.equals("deletemail.pl")) {
            h.inbox.remove(mail);
            return new Reply("1");
        } else if (script.equals("sendmail.pl")) {
            Hero to = heroes.get(f.get("receivername"));
            if (to == null || to.bans.contains(h.name)) {
                return new Reply("0");
            }
            Mail m = new Mail();
            m.id = nextId++;
            m.from = h.name;
            String body = f.get("mailbody");
            m.title = body.length() > 16 ? body.substring(0, 16) : body;
            m.body = body;
            to.inbox.add(m);
            return new Reply("1");
        } else if (script.equals("mailflist.pl")) {
            List<String> names = new ArrayList<String>(h.friends);
            for (Hero hero : heroes.values()) {
                if (!hero.bot && hero != h && !names.contains(hero.name)) {
                    names.add(hero.name);
                }
            }
            Reply reply = new Reply("1", names.size());
            return reply.add(names.toArray());
        } else if (script.equals("friendadd.pl") || script.equals("banlistadd.pl")) {
            List<String> names = script.equals("friendadd.pl") ? h.friends : h.bans;
            if (other == null) {
                return new Reply("0", 2);
            } else if (other == h || names.contains(name)) {
                return new Reply("0", other == h ? 4 : 3);
            }
            names.add(name);
            return new Reply("1");
        } else if (script.equals("friendlist.pl") || script.equals("banlist.pl")) {
            List<String> names = script.equals("friendlist.pl") ? h.friends : h.bans;
            return list(script.equals("friendlist.pl") ? "Friends" : "Banned", "", textRows(names.toArray(new String[0])));
        } else if (script.equals("friendremoved.pl")) {
            h.friends.remove(name);
            return new Reply("1");
        } else if (script.equals("banlistremove.pl")) {
            h.bans.remove(name);
            return new Reply("1");
        } else if (script.equals("getranklist.pl")) {
            return ranking(Integer.parseInt(f.get("ranklistid")), h);
        }
        return null;
    }

    private Reply ranking(final int id, Hero h) {
        List<String> lines = new ArrayList<String>();
        if (id == 2) {
            List<Clan> sorted = new ArrayList<Clan>(clans);
            Collections.sort(sorted, new Comparator<Clan>() {
                public int compare(Clan a, Clan b) {
                    return b.members.size() - a.members.size();
                }
            });
            for (Clan clan : sorted) {
                lines.add((lines.size() + 1) + ". " + clan.name + " " + clan.members.size());
            }
        } else {
            List<Hero> ranked = new ArrayList<Hero>();
            for (Hero hero : heroes.values()) {
                if (id != 5 || hero == h || h.friends.contains(hero.name)) {
                    ranked.add(hero);
                }
            }
            Collections.sort(ranked, new Comparator<Hero>() {
                public int compare(Hero a, Hero b) {
                    return score(b, id) - score(a, id);
                }
            });
            for (Hero hero : ranked) {
                lines.add((lines.size() + 1) + ". " + hero.name + " " + score(hero, id));
            }
        }
        return list(RANKINGS[id], "", textRows(lines.toArray(new String[0])));
    }

    private static int score(Hero hero, int ranking) {
        switch (ranking) {
            case 1:
                return hero.level;
            case 3:
                return hero.wins;
            case 4:
                return hero.wins - hero.losses;
            default:
                return hero.respect;
        }
    }

    // ---- clans ----

    private static void join(Clan clan, Hero hero) {
        clan.members.add(hero);
        hero.clan = clan;
        hero.invitation = null;
    }

    private void leaveClan(Hero hero) {
        Clan clan = hero.clan;
        if (clan == null) {
            return;
        }
        clan.members.remove(hero);
        hero.clan = null;
        if (clan.chief == hero) {
            for (Hero member : new ArrayList<Hero>(clan.members)) {
                member.clan = null;
                member.clanNotice = "Your chief left.#The clan " + clan.name + "#is no more.";
            }
            clans.remove(clan);
        }
    }

    private Reply clanInfo(Hero h) {
        Clan clan = h.clan;
        if (h.clanNotice != null) {
            String notice = h.clanNotice;
            h.clanNotice = null;
            return new Reply("1", 1, "Clan", "", notice);
        } else if (clan == null && h.invitation != null) {
            return new Reply("1", 2, "Invitation", "", "Clan " + h.invitation.name + "#invites you.#Select joins,#right key refuses.");
        } else if (clan == null) {
            return new Reply("1", 4, "No clan", "Found a clan", "");
        }
        return new Reply("1", clan.chief == h ? 4 : 3, clan.name, clan.motto, "You are in clan#" + clan.name + ".#Select leaves it,#right key stays.");
    }

    private Reply clan(String script, Map<String, String> f, Hero h) {
        Clan clan = h.clan;
        if (script.equals("myclan.pl")) {
            return clanInfo(h);
        } else if (script.equals("clanjoin.pl")) {
            if (h.invitation == null || !clans.contains(h.invitation)) {
                h.invitation = null;
                return new Reply("1", 1, "Clan", "", "That clan is#no more.");
            }
            join(h.invitation, h);
            return clanInfo(h);
        } else if (script.equals("clanreject.pl")) {
            h.invitation = null;
            return new Reply("1");
        } else if (script.equals("clanleave.pl")) {
            leaveClan(h);
            return new Reply("1");
        } else if (script.equals("clanstats.pl")) {
            if (clan == null) {
                return list("Clan stats", "", textRows());
            }
            int wins = 0;
            for (Hero member : clan.members) {
                wins += member.wins;
            }
            return list(clan.name, "[" + clan.shortName + "]", textRows("Chief: " + clan.chief.name, "Members: " + clan.members.size(), "Wins: " + wins));
        } else if (script.equals("clanhierarchy.pl") || script.equals("clanlist.pl")) {
            List<String> names = new ArrayList<String>();
            for (Hero member : clan == null ? new ArrayList<Hero>() : clan.members) {
                if (script.equals("clanhierarchy.pl") || member != clan.chief) {
                    names.add(member == clan.chief ? member.name + " (chief)" : member.name);
                }
            }
            return list("Members", "", textRows(names.toArray(new String[0])));
        } else if (script.equals("claninvite.pl")) {
            Hero invited = heroes.get(f.get("heroname"));
            if (clan == null || clan.chief != h) {
                return new Reply("1", 9);
            } else if (invited == null || invited == h) {
                return new Reply("1", invited == null ? 2 : 4);
            } else if (invited.clan != null) {
                return new Reply("1", 10);
            } else if (invited.bot) {
                join(clan, invited);
                return new Reply("1", 7);
            }
            invited.invitation = clan;
            return new Reply("1", 5);
        } else if (script.equals("clankick.pl")) {
            if (clan == null || clan.chief != h) {
                return new Reply("0");
            }
            List<Hero> kickable = new ArrayList<Hero>(clan.members);
            kickable.remove(h);
            Hero kicked = kickable.get(Integer.parseInt(f.get("heroidx")));
            clan.members.remove(kicked);
            kicked.clan = null;
            kicked.clanNotice = "You were removed#from clan " + clan.name + ".";
            return new Reply("1");
        } else if (script.equals("clanedit.pl")) {
            if (clan != null) {
                return new Reply("1", "Edit clan:", clan.name, clan.shortName);
            }
            String name = h.name.length() > 8 ? h.name.substring(0, 8) : h.name;
            return new Reply("1", "Found clan:", name + "'s clan", h.name.substring(0, Math.min(3, h.name.length())).toUpperCase());
        } else if (script.equals("clancreate.pl")) {
            String name = f.get("clanname"), shortName = f.get("clanshortname");
            if (name.length() == 0 || name.length() > 14 || shortName.length() == 0 || shortName.length() > 3) {
                return new Reply("2", "A clan needs a name#of up to 14 and a#short name of up#to 3 letters.");
            }
            for (Clan other : clans) {
                if (other != clan && other.name.equalsIgnoreCase(name)) {
                    return new Reply("2", "That clan name#is taken.");
                }
            }
            if (clan != null && clan.chief != h) {
                return new Reply("2", "Only the chief#can edit the clan.");
            }
            if (clan == null) {
                clan = new Clan();
                clan.chief = h;
                join(clan, h);
                clans.add(clan);
            }
            clan.name = name;
            clan.shortName = shortName;
            return new Reply("1", "Clan " + name + "#[" + shortName + "] is#ready.");
        }
        return null;
    }

    // ---- town houses: wise man, market, academy, tower, home ----

    private Item item(int id) {
        for (Item item : catalog) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private static int slotOf(Item item) {
        for (int slot = 0; slot < SLOT_CLASSES.length; slot++) {
            for (int classId : SLOT_CLASSES[slot]) {
                if (classId == item.classId) {
                    return slot;
                }
            }
        }
        return -1;
    }

    private static String gold(Hero h) {
        return "Gold: " + h.gold;
    }

    private Reply houses(String script, Map<String, String> f, Hero h) {
        int id = -1;
        for (String key : new String[]{"genericID", "genericid", "classID", "equipid", "category"}) {
            if (f.containsKey(key)) {
                id = Integer.parseInt(f.get(key));
            }
        }
        Item item = item(id);
        List<String[]> rows = new ArrayList<String[]>();
        if (script.equals("wiseman.pl")) {
            for (String[] entry : help) {
                if (Integer.parseInt(entry[0]) == id) {
                    rows.add(new String[]{"", entry[2], entry[1], ""});
                }
            }
            return list("Wise man", "", rows);
        } else if (script.equals("ilistbuy.pl")) {
            for (Item i : catalog) {
                if (i.classId == id) {
                    rows.add(new String[]{"" + i.id, i.desc + "#Price: " + i.price, (i.level > h.level ? "*" : "") + i.name, "" + i.intro});
                }
            }
            return list("Shop", gold(h), rows);
        } else if (script.equals("buyitem.pl")) {
            if (item == null || item.level > h.level) {
                return new Reply("0", "You are not ready#for that yet.");
            } else if (h.items.contains(item)) {
                return new Reply("0", "You own that#already.");
            } else if (h.gold < item.price) {
                return new Reply("0", "You have not#enough gold.");
            }
            h.gold -= item.price;
            h.items.add(item);
            return new Reply("1", gold(h));
        } else if (script.equals("selllist.pl") || script.equals("sellitem.pl")) {
            if (script.equals("sellitem.pl") && h.items.remove(item)) {
                h.gold += item.price / 2;
                if (h.equipped.get(slotOf(item)) == item) {
                    h.equipped.remove(slotOf(item));
                }
            }
            for (Item i : h.items) {
                rows.add(new String[]{"" + i.id, i.desc + "#Sells for " + i.price / 2, i.name, "26"});
            }
            return list("Sell", gold(h), rows);
        } else if (script.equals("herostats.pl")) {
            for (String line : new String[]{"Level " + h.level, gold(h), "Respect " + h.respect, "Wins " + h.wins, "Losses " + h.losses}) {
                rows.add(new String[]{"", "", line, ""});
            }
            for (int i = 0; i < 6; i++) {
                rows.add(new String[]{"", "", STAT_NAMES[i] + ": " + h.stats[i], ""});
            }
            return list(h.name, "", rows);
        } else if (script.equals("herosksp.pl")) {
            for (Item i : h.items) {
                if (id == 1 ? i.classId <= 7 : i.classId == id) {
                    rows.add(new String[]{"" + i.id, h.equipped.containsValue(i) ? "1" : "", i.name, i.desc});
                }
            }
            return list(id == 1 ? "Weapons" : id < 13 ? "Skills" : "Spells", "", rows);
        } else if (script.equals("heroskspdelete.pl")) {
            h.items.remove(item);
            h.equipped.values().remove(item);
            return new Reply("1");
        } else if (script.equals("equiplist.pl")) {
            for (Item i : h.items) {
                if (slotOf(i) == id) {
                    rows.add(new String[]{"" + i.id, h.equipped.get(id) == i ? "1" : "", i.name, i.desc});
                }
            }
            return rows.isEmpty() ? new Reply("0", 8) : list("Equip", "", rows);
        } else if (script.equals("equipdo.pl")) {
            h.equipped.put(slotOf(item), item);
            return new Reply("1");
        } else if (script.equals("customget.pl")) {
            return new Reply("1", h.greeting, h.victory, h.loser, HEADS[h.head - 1], h.taunts[0], h.taunts[1], h.taunts[2]);
        } else if (script.equals("headlist.pl")) {
            for (int i = 0; i < HEADS.length; i++) {
                rows.add(new String[]{"" + (i + 1), h.head == i + 1 ? "1" : "", HEADS[i], ""});
            }
            return list("Heads", "", rows);
        } else if (script.equals("customupload.pl")) {
            for (int i = 0; i < 3; i++) {
                h.taunts[i] = f.get("taunt" + (i + 1));
            }
            h.greeting = Integer.parseInt(f.get("greeting"));
            h.victory = Integer.parseInt(f.get("victory"));
            h.loser = Integer.parseInt(f.get("loose"));
            if (!f.get("headid").equals("0")) {
                h.head = Integer.parseInt(f.get("headid"));
            }
            return new Reply("1");
        }
        return null;
    }

    // ---- the fight: the stand-in plays the foe ----

    private void startBattle(Hero hero, Hero foe) {
        hero.battle = new Battle();
        hero.battle.foe = foe;
    }

    private static boolean blocked(int cell, int other) {
        for (int obstacle : OBSTACLES) {
            if (obstacle == cell) {
                return true;
            }
        }
        return cell < 0 || cell > 23 || cell == other;
    }

    private static boolean nextTo(int a, int b) {
        return Math.abs(a % 6 - b % 6) <= 1 && Math.abs(a / 6 - b / 6) <= 1;
    }

    private String[] action(String id) {
        for (String[] action : ACTIONS) {
            if (action[0].equals(id)) {
                return action;
            }
        }
        return null;
    }

    private Reply fight(String script, Map<String, String> f, Hero h) {
        Battle b = h.battle;
        if (script.equals("battlereport.pl")) {
            return report(h.lastBattle, Integer.parseInt(f.get("type")));
        } else if (script.equals("incabil.pl")) {
            String[] keys = {"str", "int", "dex", "tou", "wil", "spd"};
            for (int i = 0; i < 6; i++) {
                h.stats[i] = Integer.parseInt(f.get(keys[i]));
            }
            return new Reply("1");
        } else if (b == null) {
            return null;
        } else if (script.equals("boarddl.pl")) {
            Reply reply = new Reply("1", TOTAL, "h" + h.head, b.heroCell, "2", "h" + b.foe.head, b.foeCell, "-2", OBSTACLES.length);
            for (int i = 0; i < OBSTACLES.length; i++) {
                reply.add(OBSTACLES[i], 1 + i % 3);
            }
            for (int group = 0; group < 7; group++) {
                List<String[]> actions = new ArrayList<String[]>();
                for (String[] action : ACTIONS) {
                    if (action[5].equals("" + group) && (GROUP_SLOT[group] < 0 || h.equipped.containsKey(GROUP_SLOT[group]))) {
                        actions.add(action);
                    }
                }
                reply.add(actions.size());
                for (String[] action : actions) {
                    reply.add(action[0], action[1], action[2], action[3]);
                }
            }
            return reply;
        } else if (script.equals("pgethead.pl")) {
            String flag = f.get("headflag");
            Reply reply = new Reply("1");
            if (!flag.equals("2")) {
                addHead(reply, h.head);
            }
            if (!flag.equals("1")) {
                addHead(reply, b.foe.head);
            }
            return reply;
        } else if (script.equals("submit.pl")) {
            b.rounds = turn(b, f);
            return new Reply("1");
        } else if (script.equals("battleping.pl")) {
            if (b.rounds == null) {
                return new Reply("1");
            }
            Reply reply = new Reply("2", b.rounds.size());
            for (String[] round : b.rounds) {
                reply.add((Object[]) round);
            }
            b.rounds = null;
            return reply;
        } else if (script.equals("flee.pl")) {
            b.heroDamage = TOTAL;
            endBattle(h);
            return new Reply("1");
        } else if (script.equals("fightresult.pl")) {
            boolean won = b.foeDamage >= TOTAL;
            endBattle(h);
            String text = won ? "You beat " + b.foe.name + "!#+50 gold#+10 respect" : b.foe.name + "#won the fight.";
            return new Reply("1", won ? "2" : "", h.stats[0], h.stats[1], h.stats[2], h.stats[3], h.stats[4], h.stats[5], text, "");
        }
        return null;
    }

    private void endBattle(Hero h) {
        Battle b = h.battle;
        if (b.foeDamage >= TOTAL) {
            h.wins++;
            h.gold += 50;
            h.respect += 10;
        } else {
            h.losses++;
        }
        h.lastBattle = b;
        h.battle = null;
    }

    /** A head image: a PNG of three 13-px frames, sent as its count of 0xA6 bytes and its bytes. */
    private static void addHead(Reply reply, int head) {
        byte[] png = png(39, 14, HEAD_COLOURS[head - 1]);
        int separators = 0;
        for (byte b : png) {
            separators += (b & 0xFF) == 0xA6 ? 1 : 0;
        }
        reply.add(separators, new String(png, StandardCharsets.ISO_8859_1));
    }

    private static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        while (!deflater.finished()) {
            zipped.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        for (long value : new long[]{data.length, -1, crc.getValue()}) {
            if (value == -1) {
                out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
                out.write(data, 0, data.length);
            } else {
                out.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, 0, 4);
            }
        }
    }

    /** One round per submitted move, then one round of the foe. */
    private List<String[]> turn(Battle b, Map<String, String> f) {
        List<String[]> rounds = new ArrayList<String[]>();
        b.turns++;
        for (int i = 1; f.containsKey("a" + i) && b.foeDamage < TOTAL; i++) {
            String[] action = action(f.get("a" + i));
            if (action == null) {
                continue;
            }
            String group = new String[]{"Move", "Melee", "Bow", "Bombs", "Trap", "Defence", "Magic"}[Integer.parseInt(action[5])];
            b.uses.put(group, (b.uses.containsKey(group) ? b.uses.get(group) : 0) + 1);
            int type = Integer.parseInt(action[3]), damage = Integer.parseInt(action[4]);
            String e = f.containsKey("e" + i) ? f.get("e" + i) : "";
            if (type == 1) {
                String[] path = e.split("_");
                for (int step = 1; step < path.length; step++) {
                    int cell = Integer.parseInt(path[step]);
                    if (blocked(cell, b.foeCell) || !nextTo(cell, b.heroCell) || cell % 6 != b.heroCell % 6 && cell / 6 != b.heroCell / 6) {
                        break;
                    }
                    b.heroCell = cell;
                }
                rounds.add(round(b, "3", "", "", "", 0, "", "You walk", "0", action[6]));
            } else {
                boolean hit = type == 2 ? e.equals("" + b.foeCell) : nextTo(b.heroCell, b.foeCell);
                if (hit) {
                    b.foeDamage += damage;
                }
                String text = !hit ? "133" : type == 2 ? "142" : action[5].equals("6") ? "144" : "141";
                rounds.add(round(b, hit ? "1" : "3", hit ? "-6" : "", action[7], type == 2 ? e : "", hit ? damage : 0, text, "You: " + action[1], "0", action[6]));
            }
        }
        if (b.foeDamage < TOTAL) {
            if (nextTo(b.foeCell, b.heroCell)) {
                b.heroDamage += 8;
                rounds.add(round(b, "0", "6", "", "", 8, "143", b.foe.name + ": Strike", "1", "-4"));
            } else {
                int best = b.foeCell;
                for (int step : new int[]{-1, 1, -6, 6}) {
                    int cell = b.foeCell + step;
                    boolean sameRow = step == -6 || step == 6 || cell / 6 == b.foeCell / 6;
                    if (sameRow && !blocked(cell, b.heroCell) && distance(cell, b.heroCell) < distance(best, b.heroCell)) {
                        best = cell;
                    }
                }
                b.foeCell = best;
                rounds.add(round(b, "3", "", "", "", 0, "", b.foe.name + " moves", "1", "-3"));
            }
        }
        String end = b.foeDamage >= TOTAL ? "1" : b.heroDamage >= TOTAL ? "0" : "2";
        rounds.get(rounds.size() - 1)[4] = end;
        return rounds;
    }

    private static int distance(int a, int b) {
        return Math.abs(a % 6 - b % 6) + Math.abs(a / 6 - b / 6);
    }

    private static String[] round(Battle b, String hit, String targetScript, String missile, String missileCell, int amount, String textId,
            String status, String actor, String actorScript) {
        return new String[]{"" + b.heroCell, "2", "" + b.foeCell, "-2", "2", hit, "" + amount, textId, status, actor, actorScript, targetScript,
            missile, missileCell};
    }

    private Reply report(Battle b, int type) {
        if (b == null) {
            return list("Reports", "", textRows());
        }
        String[][] lines = {
            {"Foe: " + b.foe.name, "Turns: " + b.turns, "Damage dealt: " + b.foeDamage, "Damage taken: " + b.heroDamage},
            {"Melee", "Bow", "Bombs", "Trap"},
            {"Move", "Defence"},
            {"Magic"}};
        List<String> rows = new ArrayList<String>();
        for (String line : lines[type]) {
            rows.add(type == 0 ? line : line + ": " + (b.uses.containsKey(line) ? b.uses.get(line) : 0) + " uses");
        }
        return list(new String[]{"Fight", "Weapons", "Skills", "Spells"}[type], "", textRows(rows.toArray(new String[0])));
    }
}
