package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API, which no registry serves: a Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Nokia's FullCanvas refuses addCommand; this stub does not.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
