/*
 * Draws a list of text lines as a filled, bordered box centred on a 176 by 208 screen. The box is
 * at least 110 pixels wide and grows to fit the widest line. Styles 2 and 3 add a red action line
 * below the items and draw the first item in blue. Styles 11 and 12 change the background colour.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu {
    public final long displayTime;
    public final int style;
    public int nextScreen;
    private final String[] items;
    
    public boolean visible;
    
    public PopupMenu(final String[] list, final int style, int nextScreen, final long displayTime) {
        this.visible = false;
        this.items = list;
        this.style = style;
        this.nextScreen = nextScreen;
        this.displayTime = displayTime;
    }
    
    public final void draw(final Graphics graphics) {
        final Font font = graphics.getFont();
        final int fontHeight = font.getHeight() + 1;
        int width = 110;
        for (int i = 0; i < this.items.length; ++i) {
            // Lines get 5 pixels of padding, so a 120-pixel line makes the box 125 wide.
            width = Math.max(width, font.stringWidth(this.items[i]) + 5);
        }
        // Each line takes the font height plus 1; three items at font height 13 give 3 * 14 + 5 =
        // 47.
        int height = this.items.length * fontHeight + 5;
        String item = null;
        if (this.style == 2) {
            item = "Challenge       Back";
            height += fontHeight;
        } else if (this.style == 3) {
            item = "Fight          Decline";
            height += fontHeight;
        }
        if (item != null) {
            // The action line gets no padding, unlike the items.
            width = Math.max(width, font.stringWidth(item));
        }
        // centre the box on the 176x208 screen
        final int left = 176 - width >> 1;
        // Shift binds looser than minus, so this is (208 - height) / 2; a height of 47 gives a top
        // of 80.
        final int top = 208 - height >> 1;
        switch (this.style) {
            case 11: {
                graphics.setColor(12648384);
                break;
            }
            case 12: {
                graphics.setColor(16756912);
                break;
            }
            default: {
                graphics.setColor(16777130);
                break;
            }
        }
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0);
        // drawRect spans width + 1 by height + 1 pixels, so the border reaches one pixel past the
        // fill on the right and bottom.
        graphics.drawRect(left, top, width, height);
        for (int i = 0; i < this.items.length; ++i) {
            if (i == 0 && (this.style == 2 || this.style == 3)) {
                graphics.setColor(255);
            } else {
                graphics.setColor(0);
            }
            // Text is centred on x 88, the screen's midpoint.
            graphics.drawString(this.items[i], 88, top + i * fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
        }
        if (item != null) {
            graphics.setColor(16711680);
            // The action line sits in the extra row added to the height, just below the last item.
            graphics.drawString(item, 88, top + this.items.length * fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
