/*
 * Builds HTTP POST requests to the game server and runs each one on its own thread. The first
 * constructor reads the GameScreen fields that a request type needs and turns them into a script
 * URL and a body of "¦name=value" fields; the second constructor takes a ready URL and body. run()
 * sends one request at a time under a static lock, puts the shared session id in front of the
 * body, and posts either directly or through a relay. It retries failures with growing pauses and
 * passes an accepted reply to the canvas's parseResponse or handleResponse. The session id, the
 * security error count and the responded flag are static, so all requests share them, and the two
 * UTF-8 helpers encode the body and decode the reply.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Each instance is a single request, and creating one sends it because both constructors call
 * start(). The caller must set the GameScreen fields that its request type reads before
 * constructing it.
 */
public final class ServerRequest
    extends Thread
{

    /**
     * Request type codes choose the script and body fields in the first constructor. The code is
     * also passed to handleResponse and appears in error texts such as "r25", so renumbering a
     * code changes what both of them receive.
     */
    public static final int AUTOLOGIN         = 2;
    public static final int MANUALLOGIN       = 3;
    public static final int REGISTER          = 4;
    public static final int BATTLE_BOARD      = 25;
    public static final int PAY               = 5;
    public static final int CHARLIST          = 6;
    public static final int CHARCRE           = 7;
    public static final int CHARDEL           = 8;
    public static final int ARENACHFLIST      = 9;
    public static final int ARENACHRAN        = 10;
    public static final int INVITE            = 11;
    public static final int BETAENTRY         = 12;

    public static final int INBOX             = 13;
    public static final int READMAIL          = 14;
    public static final int MAILFLIST         = 15;
    public static final int INBOX_DEL         = 17;
    public static final int INBOX_SEND        = 18;

    public static final int STORE_ILISTBUY    = 19;
    public static final int STORE_BUYITEM     = 20;
    public static final int STORE_SELLLIST    = 21;
    public static final int STORE_SELLITEM    = 22;

    public static final int CHALLENGE_RECEIVE  = 23;
    public static final int CHALLENGE_ISSUE    = 24;

    public static final int BATTLE_SUBMIT   = 26;
    public static final int BATTLE_FLEE     = 27;
    public static final int BATTLE_RESULT   = 28;
    public static final int BATTLE_REPORT   = 29;
    public static final int PMESSAGES1      = 30;
    public static final int PMESSAGES2      = 31;
    public static final int PMESSAGES3      = 32;
    public static final int PROCESS_ANIMS   = 33;
    public static final int PRODUCTIDCK     = 34;

    public static final int HERO_INCATTRIBS = 35;

    public static final int CONFIG_TAB    = 36;
    public static final int HEAD_LIST     = 37;
    public static final int SET_HEADTAUNT = 38;

    public static final int HERO_STATS       = 39;
    public static final int HERO_SPELLSKILLS = 40;
    public static final int HERO_SKILLS      = 41;
    public static final int HERO_DELSK       = 42;

    public static final int EQ_EQUIPLIST  = 43;
    public static final int EQ_EQUIP      = 44;

    public static final int SOC_FRIENDADD   = 45;
    public static final int SOC_FRIENDLIST  = 46;
    public static final int SOC_FRIENDREM   = 47;
    public static final int SOC_BANADD      = 48;
    public static final int SOC_BANLIST     = 49;
    public static final int SOC_BANREM      = 50;
    public static final int SOC_CHATINVITE  = 51;

    public static final int RANKLIST_DOWNLOAD = 52;
    public static final int WISEMAN         = 53;
    public static final int ARENACHTLIST    = 55;
    public static final int ARENACHSLIST    = 56;

    public static final int CLAN_STATS      = 60;
    public static final int CLAN_LIST       = 61;

    public static final int CLAN_INVITE     = 63;
    public static final int CLAN_CREATE     = 64;
    public static final int CLAN_JLIST      = 65;
    public static final int CLAN_KICK       = 66;
    public static final int CLAN_INFO       = 67;
    public static final int CLAN_JOIN       = 68;
    public static final int CLAN_EDIT       = 69;

    public static final int GET_HEAD        = 70;

    public static final int CLAN_REJECT     = 71;
    public static final int CLAN_LEAVE      = 72;

    /**
     * run() drops an error report without sending it while no session id exists. Once an error
     * report gets any 200 reply it stops, and its reply never reaches the canvas.
     */
    public static final int ERROR_REPORT=100;

    /**
     * Counts passes through run()'s retry loop, starting at 0. Every branch on the pass where
     * attempts is 3 ends the loop.
     */
    private int attempts = 0;
    private final int requestType;
    /**
     * POST body. run() may put "¦id=" in front of it and may append "¦pid=" before sending.
     */
    private String appendText;
    /**
     * Decoded reply text. Its leading "¦" is removed before the text is handed to the canvas.
     */
    private String responseText;
    private final GameScreen canvas;

    /**
     * Static, so every ServerRequest thread waits here and requests go out strictly one at a time.
     * A waiting request also sits through the retries and pauses of the request in flight, which
     * can add up to 2 + 4 + 8 seconds of sleep.
     */
    private static final Object lock=new Object();
    /**
     * Counts SecurityExceptions across all requests, so the second one in the app's lifetime
     * destroys the app.
     */
    private static int securityErrors;
    /**
     * Taken from the second "¦"-separated field of any accepted reply and put in front of every
     * later body as "¦id=". It stays null until a reply provides it.
     */
    private static String sessionId;
    /**
     * Becomes true once any request has read a 200 reply body. Afterwards, final network failures
     * show a connection-lost code instead of the phone-setup hint.
     */
    private static boolean responded;
    /**
     * Full script URL. It is opened directly, or sent in the X-relay-url header when a relay is
     * configured.
     */
    private final String url;

    /**
     * Sets canvas.busy before building anything. The URL is serverRoot plus a script name. A type
     * with no case here gets the bare serverRoot and an empty body, because the switch has no
     * default.
     */
    public ServerRequest(GameScreen c, int requestType) {
        canvas = c;
        this.requestType = requestType;
        canvas.busy = true;
        StringBuffer sbUrl = new StringBuffer(c.serverRoot);
        StringBuffer sbPost = new StringBuffer();
        // Every value is read from c now, on the caller's thread, so changes to c after
        // construction do not alter a request that is already built.
        switch (requestType) {
            // start
            case AUTOLOGIN: {
                sbUrl.append("login.pl");
                // Auto-login sends the stored key instead of a login name and password. The
                // productid, build and model values are fixed text.
                sbPost.append("\u00A6key="+c.watKey);
                sbPost.append("\u00A6productid="+"01010303");
                sbPost.append("\u00A6build="+"5.3.7");
                sbPost.append("\u00A6model="+"no60");
                break;
            }
            case MANUALLOGIN: {
                sbUrl.append("login.pl");
                sbPost.append("\u00A6login="+c.loginName);
                sbPost.append("\u00A6pass="+c.password);
                sbPost.append("\u00A6productid="+"01010303");
                sbPost.append("\u00A6build="+"5.3.7");
                sbPost.append("\u00A6model="+"no60");
                break;
            }
            case REGISTER: {
                sbUrl.append("register.pl");
                sbPost.append("\u00A6nickname="+c.loginName);
                sbPost.append("\u00A6reqpass="+c.password);
                sbPost.append("\u00A6productid="+"01010303");
                sbPost.append("\u00A6build="+"5.3.7");
                sbPost.append("\u00A6model="+"no60");
                break;
            }
            case PAY: {
                sbUrl.append("pay.pl");
                // nextToken() is called here at construction, so whatever it consumes from the
                // canvas is taken when the request is created.
                sbPost.append("\u00A6amount="+c.nextToken());
                break;
            }
            case ARENACHFLIST: {
                sbUrl.append("arenachflist.pl");
                break;
            }
            case ARENACHTLIST: {
                sbUrl.append("arenachtlist.pl");
                break;
            }
            case ARENACHSLIST: {
                sbUrl.append("arenachslist.pl");
                break;
            }
            case ARENACHRAN: {
                sbUrl.append("arenachran.pl");
                break;
            }
            case BETAENTRY: {
                sbUrl.append("betaentry.pl");
                break;
            }

            case CHARDEL: {
                sbUrl.append("charselectdelete.pl");
                // Deleting a character uses the menu entry at menuIndex, whereas CHARLIST below
                // uses heroNames at cursor.
                sbPost.append("\u00A6charname="+c.choices[c.menuIndex]);
                break;
            }
            case CHARCRE: {
                sbUrl.append("charselectcreate.pl");
                sbPost.append("\u00A6charname="+c.inputName);
                sbPost.append("\u00A6gender="+c.heroGender);
                break;
            }
            case CHARLIST: {
                sbUrl.append("charselectchoose.pl");
                sbPost.append("\u00A6charname="+c.heroNames[c.cursor]);
                break;
            }

            case INVITE: {
                sbUrl.append("invite.pl");
                sbPost.append("\u00A6phoneno="+c.inviteContact);
                sbPost.append("\u00A6email="+c.inviteEmail);
                break;
            }
            case BATTLE_BOARD: {
                sbUrl.append("boarddl.pl");
                break;
            }


            // Mailbox
            case INBOX: {
                sbUrl.append("inbox.pl");
                break;
            }
            case READMAIL: {
                sbUrl.append("readmail.pl");
                sbPost.append("\u00A6mailid="+c.mailId);
                break;
            }
            case INBOX_DEL: {
                sbUrl.append("deletemail.pl");
                sbPost.append("\u00A6mailid="+c.mailId);
                break;
            }
            case INBOX_SEND: {
                sbUrl.append("sendmail.pl");
                sbPost.append("\u00A6receivername="+c.receiverName);
                sbPost.append("\u00A6mailbody="+c.mailBody);
                break;
            }
            case MAILFLIST: {
                sbUrl.append("mailflist.pl");
                break;
            }

            // Challenge
            case CHALLENGE_ISSUE: {
                sbUrl.append("chalissue.pl");
                sbPost.append("\u00A6name="+c.foeName);
                break;
            }
            case CHALLENGE_RECEIVE: {
                sbUrl.append("chalreceive.pl");
                sbPost.append("\u00A6name="+c.challengeData[2]);
                // The challenger's name is kept in lastFoeName so that a later SOC_CHATINVITE can
                // send it.
                c.lastFoeName=c.challengeData[2];
                sbPost.append("\u00A6accept="+c.yesNoAnswer);
                break;
            }
            case WISEMAN: {
                sbUrl.append("wiseman.pl");
                sbPost.append("\u00A6category="+c.cursor);
                break;
            }

            case BATTLE_FLEE: {
                sbUrl.append("flee.pl");
                break;
            }
            case BATTLE_RESULT: {
                sbUrl.append("fightresult.pl");
                break;
            }
            case BATTLE_SUBMIT: {
                sbUrl.append("submit.pl");
                // Each moveRecords element must be a String[] with at least three entries. Fields
                // are numbered from 1, so two moves give "¦t1=..¦a1=..¦t2=..¦a2=..", and "¦eN=" is
                // added only when entry 2 is not empty.
                for (int i=1;i<=c.moveRecords.size();i++) { // start from 1
                    String [] strings2= (String[])c.moveRecords.elementAt(i-1);
                    sbPost.append("\u00A6t"+i+"="+strings2[0]);
                    sbPost.append("\u00A6a"+i+"="+strings2[1]);
                    if(strings2[2].length()>0)
                        sbPost.append("\u00A6e"+i+"="+strings2[2]);
                }
                break;
            }
            case PMESSAGES1:
            case PMESSAGES2:
            case PMESSAGES3: {
                sbUrl.append("pmessages.pl");
                // Maps the three codes to idx values: PMESSAGES1 gives 30-30+1=1, PMESSAGES2 gives
                // 2 and PMESSAGES3 gives 3.
                sbPost.append("\u00A6idx="+(requestType-PMESSAGES1+1));
                sbPost.append("\u00A6productid="+"01010303");
                break;
            }
            case PROCESS_ANIMS: {
                sbUrl.append("panimscripts.pl");
                sbPost.append("\u00A6model="+"03");
                break;
            }
            case PRODUCTIDCK: {
                sbUrl.append("version.pl");
                sbPost.append("\u00A6client="+"03010502");
                sbPost.append("\u00A6build="+"5.3.7");
                sbPost.append("\u00A6model="+"no60");
                break;
            }
            case BATTLE_REPORT: {
                sbUrl.append("battlereport.pl");
                sbPost.append("\u00A6type="+c.cursor);
                break;
            }

            case CONFIG_TAB: {
                sbUrl.append("customget.pl");
                // headId is reset to "0" here. HEAD_LIST and SET_HEADTAUNT later send it
                // as headid.
                c.headId="0";
                break;
            }
            case HEAD_LIST: {
                sbUrl.append("headlist.pl");
                sbPost.append("\u00A6headid="+c.headId);
                break;
            }
            case SET_HEADTAUNT: {
                // customTexts needs at least seven entries. Indices 4 to 6 are sent as the taunts
                // and indices 0 to 2 as greeting, victory and loose, while index 3 is not sent.
                String[] strings=c.customTexts;
                sbUrl.append("customupload.pl");
                sbPost.append("\u00A6taunt1="+strings[4]);
                sbPost.append("\u00A6taunt2="+strings[5]);
                sbPost.append("\u00A6taunt3="+strings[6]);
                sbPost.append("\u00A6greeting="+strings[0]);
                sbPost.append("\u00A6victory="+strings[1]);
                sbPost.append("\u00A6loose="+strings[2]);
                sbPost.append("\u00A6headid="+c.headId);
                break;
            }
            case RANKLIST_DOWNLOAD: {
                sbUrl.append("getranklist.pl");
                sbPost.append("\u00A6ranklistid="+c.cursor);
                break;
            }

            case CLAN_STATS: {
                sbUrl.append("clanstats.pl");
                break;
            }
            case CLAN_LIST: {
                sbUrl.append("clanhierarchy.pl");
                break;
            }
            case CLAN_JLIST: {
                sbUrl.append("clanlist.pl");
                break;
            }
            case CLAN_INVITE: {
                sbUrl.append("claninvite.pl");
                sbPost.append("\u00A6heroname="+c.inviteName);
                break;
            }
            case CLAN_CREATE: {
                sbUrl.append("clancreate.pl");
                sbPost.append("\u00A6clanname="+c.newClanName);
                sbPost.append("\u00A6clanshortname="+c.newShortName);
                break;
            }
            case CLAN_KICK: {
                sbUrl.append("clankick.pl");
                sbPost.append("\u00A6heroidx="+c.cursor);
                break;
            }
            case CLAN_INFO: {
                sbUrl.append("myclan.pl");
                break;
            }
            case CLAN_JOIN: {
                sbUrl.append("clanjoin.pl");
                break;
            }
            case CLAN_EDIT: {
                sbUrl.append("clanedit.pl");
                break;
            }
            case CLAN_REJECT: {
                sbUrl.append("clanreject.pl");
                break;
            }
            case CLAN_LEAVE: {
                sbUrl.append("clanleave.pl");
                break;
            }

            case GET_HEAD: {
                sbUrl.append("pgethead.pl");
                sbPost.append("\u00A6headflag="+c.headFlag);
                break;
            }

            case HERO_STATS: {
                sbUrl.append("herostats.pl");
                break;
            }
            case HERO_INCATTRIBS: {
                // heroStats entries 1 to 6 are sent as the six attributes, and entry 0 is not
                // sent.
                String[] strings=c.heroStats;
                sbUrl.append("incabil.pl");
                sbPost.append("\u00A6str="+strings[1]);
                sbPost.append("\u00A6int="+strings[2]);
                sbPost.append("\u00A6dex="+strings[3]);
                sbPost.append("\u00A6tou="+strings[4]);
                sbPost.append("\u00A6wil="+strings[5]);
                sbPost.append("\u00A6spd="+strings[6]);
                break;
            }
            case HERO_SPELLSKILLS: {
                // Sets c.slot to 1, and that change stays on the canvas. With no break, the case
                // falls through to HERO_SKILLS, so it posts classID=1 to herosksp.pl.
                c.slot=1;
            }
            case HERO_SKILLS: {
                sbUrl.append("herosksp.pl");
                sbPost.append("\u00A6classID="+c.slot);
                break;
            }
            case HERO_DELSK: {
                sbUrl.append("heroskspdelete.pl");
                // The row is chosen by customSlot here, while buying, selling and equipping below
                // choose it by cursor. All four send column 0 of the row.
                sbPost.append("\u00A6genericID="+c.optionRows[c.customSlot][0]);
                break;
            }
            case STORE_ILISTBUY: {
                sbUrl.append("ilistbuy.pl");
                sbPost.append("\u00A6classID="+c.slot);
                break;
            }
            case STORE_BUYITEM: {
                sbUrl.append("buyitem.pl");
                sbPost.append("\u00A6genericID="+c.optionRows[c.cursor][0]);
                break;
            }
            case STORE_SELLLIST: {
                sbUrl.append("selllist.pl");
                break;
            }
            case STORE_SELLITEM: {
                sbUrl.append("sellitem.pl");
                sbPost.append("\u00A6genericID="+c.optionRows[c.cursor][0]);
                break;
            }
            case EQ_EQUIPLIST: {
                sbUrl.append("equiplist.pl");
                sbPost.append("\u00A6equipid="+c.slot);
                break;
            }
            case EQ_EQUIP: {
                sbUrl.append("equipdo.pl");
                sbPost.append("\u00A6genericid="+c.optionRows[c.cursor][0]);
                break;
            }
            case SOC_FRIENDADD: {
                sbUrl.append("friendadd.pl");
                sbPost.append("\u00A6name="+c.manageName);
                break;
            }
            case SOC_BANADD: {
                sbUrl.append("banlistadd.pl");
                sbPost.append("\u00A6name="+c.manageName);
                break;
            }
            case SOC_CHATINVITE: {
                // Posts to the same script as SOC_FRIENDADD, but with the name that
                // CHALLENGE_RECEIVE saved in lastFoeName.
                sbUrl.append("friendadd.pl");
                sbPost.append("\u00A6name="+c.lastFoeName);
                break;
            }
            case SOC_FRIENDLIST: {
                sbUrl.append("friendlist.pl");
                break;
            }
            case SOC_BANLIST: {
                sbUrl.append("banlist.pl");
                break;
            }
            case SOC_FRIENDREM: {
                sbUrl.append("friendremoved.pl");
                // Removing a friend or a ban sends column 2 of the selected optionRows row, not
                // column 0.
                sbPost.append("\u00A6name="+c.optionRows[c.cursor][2]);
                break;
            }
            case SOC_BANREM: {
                sbUrl.append("banlistremove.pl");
                sbPost.append("\u00A6name="+c.optionRows[c.cursor][2]);
                break;
            }
        }
        url=sbUrl.toString();
        appendText=sbPost.toString();
        start();
    }

    /**
     * Takes the URL and body exactly as given, so the body must already use the "¦name=value"
     * format. Unlike the other constructor, this one does not set canvas.busy.
     */
    public ServerRequest(GameScreen c,int s,String servletUrl,String post) {
        canvas = c;
        requestType = s;
        url=servletUrl;
        appendText = post;
        start();
    }

    /**
     * Runs the whole exchange under the static lock. The retry loop ends on an accepted reply, on
     * a SecurityException, on a handler error (which is reported without a retry) or on the last
     * pass. Fields from earlier passes are cleared in the finally block.
     */
    public final void run() {
        synchronized(lock) {
            // The session id goes first in the body, for example "¦id=abc¦key=...".
            if (sessionId!=null)
                this.appendText="\u00A6id="+sessionId+appendText;
            else if (requestType==ERROR_REPORT)
                return;
            // When the Relay application property is set, every request is opened against that
            // address and the real script URL travels in the X-relay-url header.
            String target = canvas.app.getAppProperty("Relay");
            boolean direct = target==null;
            if (direct) target=url;
            HttpConnection hc = null;
            OutputStream out=null;
            DataInputStream din=null;
            while (attempts < 4) {
                try {
                    hc = (HttpConnection)Connector.open(target,Connector.READ_WRITE,true);
                    if (!direct)
                        hc.setRequestProperty("X-relay-url",url);
                    hc.setRequestMethod("POST");

                    // Login, register and error reports carry the platform name and, when present,
                    // the PID-CHKSUM property. A retry repeats this block but leaves a pid field
                    // that an earlier pass appended.
                    if (target.indexOf("login.pl")>=0 || requestType==ERROR_REPORT || requestType==REGISTER) {
                        // The user agent comes from the platform property first, then the UA
                        // application property, and falls back to "no60" when neither is set.
                        String ua = System.getProperty("microedition.platform");
                        if (ua==null) ua=canvas.app.getAppProperty("UA");
                        if (ua==null) ua="no60";
                        hc.setRequestProperty("X-User-Agent",ua);

                        String pid = ((MIDlet)canvas.app).getAppProperty("PID-CHKSUM");
                        if (pid!=null && !appendText.endsWith("\u00A6pid="+pid)) appendText+="\u00A6pid="+pid;
                    }
                    out = hc.openOutputStream();
                    // The body is encoded with toUtf8Bytes below. No content type or length header
                    // is set here.
                    byte[] wBytes = toUtf8Bytes(appendText);
                    out.write(wBytes);
                    int responseCode = hc.getResponseCode();
                    if (responseCode == HttpConnection.HTTP_OK) {
                        din = hc.openDataInputStream();
                        ByteArrayOutputStream bOs = new ByteArrayOutputStream();
                        int nextChar=-1;
                        while ((nextChar=din.read()) >= 0) bOs.write(nextChar);
                        byte[] bBytes = bOs.toByteArray();
                        responseText = fromUtf8Bytes(bBytes);
                        // Set as soon as a 200 body has been read, even if the reply is not
                        // accepted afterwards.
                        responded=true;

                        if (requestType!=ERROR_REPORT) {
                            // Only replies that start with "¦" are accepted. The reply "¦-2" shows
                            // connection-lost "sto" and calls no handler.
                            if (responseText.startsWith("\u00A6")) {
                                responseText=responseText.substring(1);
                                if (responseText.equals("-2")) {
                                    canvas.showConnectionLost("sto");
                                } else {
                                    // Worked example: with "0¦abc123¦rest", s is 1+1=2, p is 8,
                                    // and the session id becomes "abc123". With fewer than two "¦"
                                    // characters, s or p is not positive and the previous id is
                                    // kept.
                                    int s=responseText.indexOf('\u00A6')+1;
                                    int p=responseText.indexOf('\u00A6',s);
                                    if (s>0 && p>0)
                                        sessionId=responseText.substring(s,p);
                                    try {
                                        // Type codes 0 and 1, which are not named in this class,
                                        // go to parseResponse, and every other type goes to
                                        // handleResponse.
                                        if (requestType==0 || requestType==1) {
                                            canvas.parseResponse(requestType,responseText);
                                        } else {
                                            canvas.handleResponse(requestType,responseText);
                                        }
                                    } catch (Throwable e) {
                                        // A handler failure is reported as "net(p)" for types 0
                                        // and 1, or as "net(r25)" for type 25, and the request is
                                        // not resent.
                                        String s2 = "net("+((requestType==0 || requestType==1)?
                                          "p":"r"+requestType)+")";
                                        canvas.reportError(s2, e,false);
                                    }
                                }
                                break;
                            } else {
                                // A reply without the leading "¦" is retried. On the pass where
                                // attempts is 3, it reports "rsp" and stops.
                                if (attempts >= 3) {
                                    canvas.showConnectionLost("rsp");
                                    break;
                                }
                            }
                        } else { // ERROR_REPORT
                            break;
                        }
                    } else { // server returned non-200 http response
                        // A non-200 status is retried. On the pass where attempts is 3, it reports
                        // the status and type, for example "500 r25".
                        if (attempts >= 3) {
                            canvas.showConnectionLost(""+responseCode+" r"+requestType);
                            break;
                        }
                    }
                } catch (SecurityException e) {
                    // The post-increment lets the first SecurityException only show the message,
                    // while the second one (the count is already 1) destroys the app. Neither case
                    // retries.
                    if (securityErrors++>=1) canvas.app.destroyApp(true);
                    canvas.showText("Please allow#GPRS-connection.#EoE only uses#0.1 MB per hour =#approx. EUR 0.30",0, 0,0L);
                        break;
                } catch (Throwable e) { // network error
                    // Other failures are retried. On the pass where attempts is 3, error reports
                    // stop silently, and if no reply was ever read the phone-setup text is shown.
                    // Otherwise the exception message is shown, or its simple class name, so
                    // java.io.IOException gives "IOException".
                    if (attempts >= 3) {
                        if (requestType==ERROR_REPORT) {
                            break;
                        } else if (!responded) {
                            canvas.showText("Phone is not setup#to access internet#from Java game.#Please contact your#operator.",0, 0,0L);
                            break;
                        } else {
                            String s=e.getClass().getName();
                            canvas.showConnectionLost(e.getMessage()==null?s.substring(s.lastIndexOf('.')+1):e.getMessage());
                            break;
                        }
                    }
                } finally {
                    // Streams and the connection are closed after every pass, successful or not,
                    // so that a retry starts fresh. The fields are then reset to null, so a later
                    // pass never closes a stale stream again. Any IOException from closing is
                    // ignored.
                    try {
                        if (out!=null) out.close();
                        if (din!=null) din.close();
                        if (hc!=null) hc.close();
                    } catch (IOException ioe) { }
                    out=null; din=null; hc=null;
                }
                attempts++;
                if (attempts < 4) {
                    try { // connection error
                        System.gc();
                        // The pause doubles after each failed pass: attempts 1, 2 and 3 give 2000,
                        // 4000 and 8000 ms, and there is no sleep once attempts reaches 4.
                        int sleepSP=1000<<attempts;
                        sleep(sleepSP);
                    } catch (InterruptedException e) { }
                }
            }
            if (attempts>=4) canvas.showConnectionLost("gup");
        }
    }

    /**
     * Encodes each char to one, two or three bytes. For example, "¦" (0xA6) becomes
     * 0xC0|(0xA6>>6)=0xC2 followed by 0x80|(0xA6&0x3F)=0xA6. Surrogate pairs are not combined, so
     * each half is encoded separately as three bytes.
     */
    public static final byte[] toUtf8Bytes(String unicodeString) {
        // The initial capacity equals the char count, which is exact for text that is entirely
        // ASCII.
        ByteArrayOutputStream baos=new ByteArrayOutputStream(unicodeString.length());
        for (int i=0; i<unicodeString.length(); i++) {
            char theChar=unicodeString.charAt(i);
            if (theChar<=0x007F) {
                baos.write((byte)theChar);
            } else if (theChar<=0x07FF) {
                baos.write((byte)(0xC0 | (theChar>>6)));
                baos.write((byte)(0x80 | (theChar) & 0x3F));
            } else {
                baos.write((byte)(0xE0 | (theChar>>12)));
                baos.write((byte)(0x80 | (theChar>>6) & 0x3F));
                baos.write((byte)(0x80 | (theChar) & 0x3F));
            }
        }
        return(baos.toByteArray());
    }
    /**
     * Decodes one-, two- and three-byte sequences, appending a char when a sequence's last
     * continuation byte arrives. For example, 0xC2 0xA6 gives 2, then (2<<6)|0x26 = 166, which is
     * "¦". Lead bytes that match none of the branches are skipped.
     */
    public static final String fromUtf8Bytes(byte[] utf8) {
        StringBuffer unicodeString=new StringBuffer();
        int utfChar=0;
        int bytesLeft=-1;
        for (int i=0; i<utf8.length; i++) {
            if ((utf8[i] & 0xC0) == 0x80) {
                utfChar<<=6;
                utfChar|=(utf8[i] & 0x3F);
                bytesLeft--;
                if (bytesLeft==0) unicodeString.append((char)utfChar);
            } else if ((utf8[i] & 0x80) == 0) {
                // The top bit is clear in this branch, so the byte is in 0 to 127 and maps
                // directly to that char.
                unicodeString.append((char)utf8[i]);
            } else if ((utf8[i] & 0xE0) == 0xC0) {
                utfChar=utf8[i] & 0x1F;
                bytesLeft=1;
            } else if ((utf8[i] & 0xF0) == 0xE0) {
                utfChar=utf8[i] & 0x0F;
                bytesLeft=2;
            }
        }
        return(unicodeString.toString());
    }
}
