package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API, which no registry serves: drawing with an image manipulation
 * (8192 mirrors the image left to right).
 */
public interface DirectGraphics {

	/**
	 * Nokia's interface declares more methods than drawImage; this stub has only this one.
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
