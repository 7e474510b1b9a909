/*
 * Base of the game tests: each test gets its own canvas, but its SceneRunner thread is never
 * started, so time passes only through tick. Every key and every tick is followed by a paint into
 * an off-screen image, so each screen's paint code runs as it would on the phone. The helpers
 * script the common routes: a new game, a placed step, the door to group 1 and a whole fight. text
 * captures the strings a paint draws, and colour samples one pixel of an image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.runner.RunWith;

/**
 * A fresh GameCanvas with the shipped data and an empty record store for each test; keys go
 * through the canvas's key handler, time through the loop's tick, and the screen is painted after
 * each.
 */
@RunWith(EmulatorRunner.class)
public abstract class GameTestCase {
    GameCanvas canvas;
    GameScene scene;
    Hero hero;
    /**
     * Off-screen 128x128 target, matching the canvas's fixed layout.
     */
    private Image screen = Image.createImage(128, 128);

    @Before
    public void start() {
        // Deleting the store makes hasSave false; when there is no store, the exception is
        // ignored.
        try {
            RecordStore.deleteRecordStore("heroes_v71");
        } catch (Exception e) {
        }
        restart();
    }

    /** Starts the game anew, as the phone does, on the record store as it is. */
    void restart() {
        canvas = new GameCanvas();
        scene = canvas.gameScene;
        hero = scene.player;
    }

    void key(int... keys) {
        for (int k : keys) {
            canvas.keyPressed(k);
            // A paint follows every key; some scene state is set while painting, which RulesTest's
            // story check relies on.
            canvas.paint(screen.getGraphics());
        }
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            canvas.sceneRunner.tick();
            canvas.paint(screen.getGraphics());
        }
    }

    /** From the title: a new game, its wipe, and the intro ended at once. */
    void newGame() {
        key(-1);
        // The wipe takes 16 ticks and the 17th shows the intro; -7 then ends it.
        tick(17);
        key(-7);
    }

    /** Puts the hero at half-tile grid x, y of the current group and takes one step. */
    void stepFrom(int x, int y, int key) {
        hero.gridX = x;
        hero.gridY = y;
        key(key);
    }

    /** Through the door at tile 24, 2 of group 0: the hero stands at grid 12, 9 of group 1. */
    void enterGroup1() {
        stepFrom(48, 6, -62);
    }

    /** Past the battle-entry wipe, attacks until the battle is decided. */
    void fight() {
        tick(17);
        // Each round attacks with '5' and gives 22 ticks for both turns; the loop ends once a
        // scene other than the command scene 5 appears.
        while (scene.scene == 5) {
            key('5');
            tick(22);
        }
    }

    /** The strings the screen draws now, each followed by a newline. */
    String text() {
        final StringBuffer text = new StringBuffer();
        // Only drawString records text; the other drawing calls are emptied, so paint runs without
        // drawing pixels.
        canvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void setColor(int rgb) {
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
            }

            public void drawArc(int x, int y, int w, int h, int start, int arc) {
            }
        });
        return text.toString();
    }

    static int colour(Image img) {
        int[] rgb = new int[1];
        // Reads only the top-left pixel as ARGB, which RulesTest compares to tell the portrait
        // images apart.
        img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }
}
