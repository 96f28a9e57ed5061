/*
 * Runs the game as a MIDlet and gives it its mail screens, drawing helpers and record-store
 * storage. startApp hands the display to a GameScreen built with this MIDlet. The mail screens
 * (inbox, name picker, compose box, message view) share state with that screen through its fields
 * mailList, mailId, mailRead, receiverName, mailBody and mailTitle. commandAction sets those
 * fields before calling its readMail, sendMail, deleteMail and returnToTavern. returnScreen
 * records the screen that Cancel on the compose box goes back to.
 */
package com.ralneLia.eoe_town;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameScreen;
import unnamed.ServerRequest;

public class EoETown extends MIDlet implements CommandListener {

	/**
	 * One set of Command objects is reused on every screen, so commandAction can tell commands
	 * apart by identity.
	 */
	private final Command	backCommand = new Command("Back", Command.BACK, 1),
						replyCommand = new Command("Reply", Command.ITEM, 2),
						readCommand = new Command("Read", Command.ITEM, 1),
						deleteCommand = new Command("Delete", Command.ITEM, 2),
						cancelCommand = new Command("Cancel", Command.CANCEL, 1),
						sendCommand = new Command("Send", Command.OK, 1);
	private GameScreen game;
	private String senderName;
	/**
	 * Both icons are loaded while the MIDlet is constructed. loadImage sleeps 200 ms before each
	 * attempt, so construction waits at least 400 ms.
	 */
	private final Image readIcon = loadImage("read", true),
						unreadIcon = loadImage("unread", true);
	private List inboxList;
	private List namesList;
	private TextBox composeBox;
	private Form messageForm = new Form(null);
	/**
	 * The screen that was current when a compose, names or message screen was opened; Cancel on
	 * the compose box returns to it.
	 */
	private Displayable returnScreen;
	/**
	 * Row of the inbox that Read, Reply and Delete act on, kept so the message view can delete the
	 * same row later.
	 */
	private int selectedIndex;
	private final Form waitForm = new Form("Please wait");
	public Image logoImage;

	/**
	 * Each entry is one splash page. '#' separates its lines, and the first line is drawn as a
	 * heading.
	 */
	private static final String[] installMessages = new String[]{
			"- Installing game -#Welcome to the#World of Eidolon.#You begin in#Orumant, a town",
			"- Installed 20% -#ruled by beautiful#Queen Sorena#youngest of#three sisters.",
			"- Installed 40% -#A war threatens#peace in Eidolon#and the Queens#have ordered all",
			"- Installed 60% -#heroes to go and#fight in the arena#to prepare for the#coming battle.",
			"- Installed 80% -#You have mail#waiting for you in#the TAVERN inbox.#Go and check it."};

	public final void startApp() {
		// The size check keeps a resume from adding a second item to the wait form.
		if (waitForm.size() == 0) waitForm.append(new StringItem("Please wait", ""));

		Displayable current;
		// A null current screen means this is the first start, so the game screen is created; a
		// resume shows again whatever was current.
		if ((current = Display.getDisplay(this).getCurrent()) == null) {
			Display.getDisplay(this).setCurrent(game = new GameScreen(this));
		} else {
			Display.getDisplay(this).setCurrent(current);
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		// The ping thread is stopped and the game thread cleared before the MIDlet is destroyed.
		if (game.pingThread != null) game.pingThread.stop();
		game.gameThread = null;
		// notifyDestroyed is called only for an unconditional destroy.
		if (unconditional) notifyDestroyed();
	}

	// static storage methods - for persistent storage of data and preferences

	public static final synchronized byte[] loadPrefs() throws RecordStoreException {
		// Preferences live in record 1 of the "pref" store, which is created if it is missing.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("pref", true);
			// An empty store yields a default one-byte array holding 50.
			if (rs.getNumRecords() == 0) {
				byte[] data;
				(data = new byte[1])[0] = 50;
				return data;
			}
			byte[] rdata = rs.getRecord(1);
			// An empty record is widened to a single zero byte, so callers can always read index
			// 0.
			if (rdata.length < 1) {
				byte[] temp = new byte[1];
				System.arraycopy(rdata, 0, temp, 0, rdata.length);
				rdata = temp;
			}
			return rdata;
		} finally {
			// Errors from closing are ignored here, so they cannot hide the returned data or an
			// earlier exception.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	public static final synchronized void savePrefs(byte[] data) throws RecordStoreException {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("pref", true);
			// The first save adds record 1; later saves overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			if (rs != null) {
				rs.closeRecordStore();
			}
		}
	}

	/**
	 * Returns "" whenever the store is missing, the record cannot be read or the record is empty.
	 * Errors are never thrown from here.
	 */
	public static final String loadRecord(String store, int record) {
		RecordStore rs = null;
		try {
			// false means the store is not created, so a missing store lands in the outer catch.
			rs = RecordStore.openRecordStore(store, false);
			try {
				if (record == -1) {
					// -1 selects the id equal to the record count. That is the last record only
					// while none have been deleted.
					record = rs.getNumRecords();
				}
				byte[] rdata;
				return (rdata = rs.getRecord(record)) == null ? "" : ServerRequest.fromUtf8Bytes(rdata);
			} catch (RecordStoreException e) {
				return "";
			} finally {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		} catch (RecordStoreException e) {
			return "";
		}
	}

	/**
	 * Appends every string as a new UTF-8 record and never replaces the records already there.
	 */
	public static final void saveRecords(String store, Vector records) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			for (int i = 0; i < records.size(); i++) {
				String s = (String) records.elementAt(i);
				byte[] data = ServerRequest.toUtf8Bytes(s);
				rs.addRecord(data, 0, data.length);
				// Yields on items 0, 4, 8 and so on, so a long save shares the CPU with other
				// threads.
				if (i % 4 == 0) Thread.yield();
			}
		} finally {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	public static final void saveRecord(String store, String data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			byte[] rdata = ServerRequest.toUtf8Bytes(data);
			rs.addRecord(rdata, 0, rdata.length);
		} finally {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Opening without create makes a missing store throw before any delete. The store is closed
	 * first because a store this MIDlet still holds open cannot be deleted, and the finally still
	 * tries the delete if closing fails.
	 */
	public static final void deleteStore(String store) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			rs.closeRecordStore();
		} finally {
			RecordStore.deleteRecordStore(store);
		}
	}

	// command handling methods

	public final void commandAction(Command c, Displayable d) {
		// Every command is ignored until mailRead is true; showMessage sets it.
		if (!game.mailRead) return;
		if (d == inboxList) {
			// The sender and mail id are taken from the selected row before the command is
			// handled, so Read, Reply and Delete all act on the same row.
			if ((selectedIndex = inboxList.getSelectedIndex()) >= 0) {
				// Column 2 of a mail row is its id; showInbox shows column 0 as the label.
				game.mailId = game.mailList[selectedIndex][2];
				senderName = inboxList.getString(inboxList.getSelectedIndex());
			}
			if (c == readCommand || c == List.SELECT_COMMAND) {
				Display.getDisplay(this).setCurrent(waitForm);
				messageForm.setTitle("Please wait");
				while (messageForm.size() > 0) messageForm.delete(0);
				game.readMail();
			} else if (c == replyCommand) {
				game.receiverName = inboxList.getString(inboxList.getSelectedIndex());
				showCompose();
			} else if (c == deleteCommand) {
				game.deleteMail(selectedIndex);
				inboxList.delete(selectedIndex);
				Display.getDisplay(this).setCurrent(waitForm);
				// Deleting the last row rebuilds an empty inbox, which carries only Back.
				if (inboxList.size() == 0) showInbox(new String[0][0]);
			} else if (c == backCommand) {
				game.returnToTavern();
			}
		} else if (d == composeBox) {
			if (c == cancelCommand) {
				Display.getDisplay(this).setCurrent(returnScreen);
			} else if (c == sendCommand) {
				game.mailBody = composeBox.getString();
				game.sendMail();
			}
		} else if (d == messageForm) {
			if (c == backCommand) {
				markRead();
			} else if (c == replyCommand) {
				game.receiverName = senderName;
				showCompose();
			} else if (c == deleteCommand) {
				game.deleteMail(selectedIndex);
				inboxList.delete(selectedIndex);
				Display.getDisplay(this).setCurrent(waitForm);
			}
		} else if (d == namesList) {
			if (c == backCommand) {
				game.returnToTavern();
			} else {
				game.receiverName = namesList.getString(namesList.getSelectedIndex());
				showCompose();
			}
		}
	}

	public final void showInbox(String[][] mailList) {
		Display.getDisplay(this).setCurrent(waitForm);
		// wait up to about a second for the wait screen to appear
		for (int wloop = 10; !waitForm.isShown() && wloop > 0; wloop--) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		inboxList = new List("Inbox", Choice.IMPLICIT);
		if (mailList.length > 0) {
			// add each mail item to the list
			for (int k = 0; k < mailList.length; k++) {
				// Column 1 equal to "1" marks a read mail; any other value gets the unread icon.
				inboxList.append(mailList[k][0], mailList[k][1].equals("1") ? readIcon : unreadIcon);
			}
			// Read, Delete and Reply are added only when there are rows to act on.
			inboxList.addCommand(readCommand);
			inboxList.addCommand(deleteCommand);
			inboxList.addCommand(replyCommand);
		}
		inboxList.addCommand(backCommand);
		inboxList.setCommandListener(this);
		Display.getDisplay(this).setCurrent(inboxList);
	}

	public final void showNames(String[] names) {
		namesList = new List("Names", Choice.IMPLICIT, names, null);
		namesList.addCommand(backCommand);
		namesList.setCommandListener(this);
		returnScreen = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(namesList);
	}

	public final void markRead() {
		// Redraws the selected row with the read icon, taking its label again from column 0 of the
		// game's mail list.
		inboxList.set(inboxList.getSelectedIndex(), game.mailList[inboxList.getSelectedIndex()][0], readIcon);
		returnScreen = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(inboxList);
	}

	public final void showCompose() {
		// The reply text is limited to 120 characters.
		composeBox = new TextBox("To: ".concat(game.receiverName), null, 120, TextField.ANY);
		composeBox.addCommand(sendCommand);
		composeBox.addCommand(cancelCommand);
		composeBox.setCommandListener(this);
		returnScreen = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(composeBox);
	}

	public final void showMessage() {
		game.mailRead = true;
		messageForm.setTitle(game.mailTitle);
		messageForm.append("From: " + senderName + "\n");
		messageForm.append(game.mailBody);
		// Adding a command a screen already holds does nothing in MIDP, so showing several
		// messages does not duplicate them.
		messageForm.addCommand(deleteCommand);
		messageForm.addCommand(replyCommand);
		messageForm.addCommand(backCommand);
		messageForm.setCommandListener(this);
		returnScreen = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(messageForm);
	}

	// image loading methods, with retries and fallbacks compared to the Image class

	public static final Image loadImage(String name, boolean compat) {
		int retry = 5;
		// Makes up to 5 attempts and catches any Throwable. A missing "unread" image falls back to
		// the "mail" image.
		while (retry > 0) {
			try {
				Thread.sleep(200);
				return Image.createImage("/" + name + ".png");
			} catch (Throwable t) {
				if (name.equals("unread")) return loadImage("mail", true);
			}
			retry--;
		}
		// In compat mode the caller gets a blank 100x1 image instead of null.
		if (compat) return Image.createImage(100, 1);
		return null;
	}

	// utility methods

	public static final String[] splitLines(String text) {
		Vector vs = new Vector();
		int start = 0, end = 0;
		// Splits on '#' with empty pieces kept, so "a#b#" gives "a", "b" and "". Text with no '#'
		// gives one element.
		while ((end = text.indexOf('#', start)) != -1) {
			vs.addElement(text.substring(start, end));
			start = end + 1;
		}
		vs.addElement(text.substring(start));
		String[] s = new String[vs.size()];
		for (int i = 0; i < vs.size(); i++) {
			s[i] = (String) vs.elementAt(i);
		}
		return s;
	}

	public final void drawSplash(Graphics g, int splashIndex) {
		// The logo is loaded on first use and cached. A negative splashIndex draws only the logo.
		if (logoImage == null) logoImage = loadImage("logo", true);
		g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (splashIndex >= 0) {
			Font npcFont = GameScreen.FONT_MEDIUM_BOLD;
			g.setFont(npcFont);
			// Lines are spaced by 1.25 times the font height. For a 16 pixel font that is 20,
			// which gives a 105 pixel box for five lines.
			final int lineHeight = npcFont.getHeight(), spacing = lineHeight + (lineHeight >> 2),
					min = 110;
			int boxHeight = 110, width = min;
			// The index wraps modulo 5, so index 7 shows the third page.
			String[] lines = splitLines(installMessages[splashIndex % 5]);
			// The box is at least 110 pixels wide, or 5 more than the widest line.
			for (int i = 0; i < lines.length; i++) width = Math.max(width, npcFont.stringWidth(lines[i]) + 5);
			boxHeight = spacing * installMessages.length + 5;
			g.setColor(0xFFFFAA);
			// The box is centred on a 176 by 208 area, and text is centred at x 88.
			g.fillRect((176 - width) >> 1, (208 - boxHeight) >> 1, width, boxHeight);
			g.setColor(0x000000);
			g.drawRect((176 - width) >> 1, (208 - boxHeight) >> 1, width, boxHeight);
			for (int i = 0; i < lines.length; i++) {
				g.setColor(i == 0 ? 0x0000FF : 0x000000);
				g.drawString(lines[i], 88, ((208 - boxHeight) >> 1) + i * spacing + 3, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Finds the integer square root one bit at a time. m starts at 4^15 for inputs of 65536 and
	 * above, otherwise at 4^7. For x = 10 the first subtraction happens at m = 4 (x becomes 6, l
	 * becomes 4), then at m = 1 (x becomes 1, l becomes 3), so the result is 3. Negative input
	 * returns 0.
	 */
	public static final int isqrt(int x) {
        int l = 0;                                      // Accumulator
        int m = (x >= 0x10000) ? 0x40000000 : 0x4000;   // 4^15, 4^7

        do {
            int y = l + m;
            if( x >= y ) { x -= y; l = y + m; }
            l >>= 1; m >>= 2;
        } while( m != 0 );
        return l;
	}

	public static final void drawScrollbar(Graphics g, int X, int Y, int height, int offset, int visible, int total) {

		final int blockY = 4, blockBodyY = 7, barBodyX = 2;
		int containerHeight, width;
		containerHeight = height - blockBodyY;
		// Offset and length are scaled by the track height over the total, e.g. a 100 pixel track
		// with offset 50, visible 25 and total 200 gives an offset of 25 and a length of 12. The
		// total must not be zero.
		final int barOffset = containerHeight * offset / total,
		          barLength = containerHeight * visible / total;

		// draw the bar marking the visible part
		g.setColor(0x808080);
		// Only the thumb is filled, 5 pixels wide and starting 4 pixels below Y; the track itself
		// is not drawn.
		g.fillRect(X, (Y + blockY) + barOffset, width = blockY + 1, barLength);

		// draw the decorations at the top and bottom of the rectangle
		g.setColor(0x000000);
		// These three lines draw a small cap at the top, from one pixel to three pixels to the
		// full width; the three lines after Y += height mirror it at the bottom.
		g.drawLine((X + barBodyX), Y, (X + barBodyX), Y);
		g.drawLine((X + barBodyX - 1), (Y + 1), (X + barBodyX + 1), (Y + 1));
		g.drawLine(X, (Y + 2), (X + width - 1), (Y + 2));
		Y += height;
		g.drawLine(X, (Y - 3), (X + width - 1), (Y - 3));
		g.drawLine((X + barBodyX - 1), (Y - 2), (X + barBodyX + 1), (Y - 2));
		g.drawLine((X + barBodyX), (Y - 1), (X + barBodyX), (Y - 1));
	}

	public static final void drawCredits(Graphics g) {
		g.setColor(0x6EB4FA);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0x000000);
		g.setFont(GameScreen.FONT_LARGE_BOLD);
		final int spacingA = 8 + GameScreen.FONT_LARGE_BOLD.getHeight();
		final int spacingB = 8 + GameScreen.FONT_MEDIUM_BOLD.getHeight();
		// The block holds two large-font gaps and four medium-font gaps and is centred vertically
		// in the 208 pixel screen.
		final int totalHeight = (spacingA << 1) + (spacingB << 2);
		int y = (208 - totalHeight) >> 1;
		g.drawString("©ExampleSoft 2004", 88, y, Graphics.HCENTER | Graphics.TOP);
		// A blank medium-height gap is left below the heading before the first small line.
		y += spacingB;
		g.setFont(GameScreen.FONT_MEDIUM_BOLD);
		g.drawString("All rights reserved.", 88, y += spacingB, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Era of Eidolon™", 88, y += spacingB, Graphics.HCENTER | Graphics.TOP);
		g.drawString("is a trademark", 88, y += spacingB, Graphics.HCENTER | Graphics.TOP);
		g.drawString("of ExampleSoft ApS.", 88, y += spacingB, Graphics.HCENTER | Graphics.TOP);
	}

}
