/*
 * Stand-in for the Nokia UI API, which no registry serves: only the members this game uses,
 * handed on to MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * manipulation 0 draws the image as it is, FLIP_HORIZONTAL mirrored.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Other manipulation values draw untransformed here, unlike Nokia's rotations and vertical
        // flip.
        int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
