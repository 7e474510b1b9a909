/*
 * Builds the world from the /w resource and the numbered PNG images, then routes every paint and
 * key press by the screen value. Screen 0 hands both to gameScene; the title, the in-game menu and
 * the ending are drawn and answered here. Menu picks switch screen and call gameScene.setScene,
 * writing subState first where one scene serves two choices. Whether a save exists is read through
 * player.save. Static helpers step menu cursors, pick random numbers, close streams and draw
 * panels, soft-key labels and image regions.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The 128x128 screen. It draws the title, the in-game menu and the ending itself; while the game
 * screen is up, paint and keys go to gameScene.
 */
public class GameCanvas extends Canvas {
    public TileMap tileMap;
    public GameScene gameScene;
    public SceneRunner sceneRunner;

    public Image tileSheet, heroSheetA, heroSheetB, heroBattleImage;

// 战斗用图片，enterBattle 加载，setScene(0) 释放。
    public Image hudImage, groundImage, frameImage, magicIcons, menuIcons;

// 当前画面：0 游戏，1 标题，18 结局，20 游戏菜单。
    public int screen;
    /**
     * Cursor of the menu shown now; changeScreen resets it to 0, but the direct writes to screen
     * in keyPressed leave it as it was.
     */
    private int menuIndex;
    /**
     * One generator shared by every randomRange call.
     */
    private static Random random = new Random();

    public GameCanvas() {
        setFullScreenMode(true);
        tileMap = new TileMap(this);
        gameScene = new GameScene(this);
        // The canvas's own sheets follow the 36 pictures numbered by the scenes.
        tileSheet = loadImage(36);
        heroSheetA = loadImage(37);
        heroSheetB = loadImage(38);
        heroBattleImage = loadImage(39);
        // The world resource holds the map, then the event points, equipment and monsters.
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/w"));
        // Map first, then player data: both read the one stream in order, so swapping the calls
        // would misread it.
        tileMap.load(is);
        gameScene.player.load(is);
        closeStream(is);
        // Created only after loading; GameMIDlet starts its thread, while the tests call its tick
        // directly.
        sceneRunner = new SceneRunner(this);
        changeScreen(1);
    }

    public void changeScreen(int x) {
        screen = x;
        menuIndex = 0;
    }

    private boolean hasSave() {
        // saveState writes 1 to byte 0 of the record.
        return gameScene.player.save.getByte(0x10010000) == 1;
    }

    protected void paint(Graphics g) {
        switch (screen) {
            case 0:
                gameScene.render(g);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // With no save only the first label is drawn and counted, so the cursor cannot
                // reach continue.
                drawMenu(g, "开始游戏继续游戏", 4, hasSave() ? 2 : 1);
                break;
            case 18:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xFFFFFF);
                g.drawString("全剧终", 64, 40, 17);
                // Ranks 0..4 are 2-character slots.
                int rank = gameScene.player.getRank();
                g.drawString("评价  " + "见习骑士勇士英雄传说".substring(rank * 2, rank * 2 + 2), 64, 64, 17);
                drawSoftKeyLeft(g, "确定", 0xFFFFFF);
                break;
            case 20:
                tileMap.draw(g);
                drawMenu(g, "状态物品保存休息", 2, 4);
                drawSoftKeyRight(g, "返回", 0xFFFFFF);
                break;
        }
    }

    /**
     * names packs equal-width labels, length characters each, so item i is the substring from
     * i*length. The panel centres on y 64: for count 2 it spans y 44..84 and the items sit at y 48
     * and 64, anchor 17 being HCENTER|TOP at x 64.
     */
    private void drawMenu(Graphics g, String names, int length, int count) {
        drawPanel(g, 32, 60 - count * 8, 64, count * 16 + 8, 0);
        for (int i = 0; i < count; i++) {
            g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
            g.drawSubstring(names, i * length, length, 64, 64 - count * 8 + i * 16, 17);
        }
        drawSoftKeyLeft(g, "确定", 0xFFFFFF);
    }

// 菜单选择：返回选中的序号，未选择时返回 -1。
    private int menuKey(int key, int count) {
        // Moves and unlisted keys return -1, and wrapping keeps the cursor in 0..count-1; with
        // count 1, stepBack(0, 1, true) gives 0 again.
        switch (key) {
            case -60:
            case '8':
                menuIndex = stepBack(menuIndex, count, true);
                break;
            case -59:
            case '2':
                menuIndex = stepForward(menuIndex, count, true);
                break;
            case -1:
            case '5':
                return menuIndex;
        }
        return -1;
    }

    protected void keyPressed(int key) {
        int i;
        switch (screen) {
            case 0:
                gameScene.onKey(key);
                break;
            case 1:
                // With no save count is 1, so the cursor stays at 0 and only a new game can be
                // chosen.
                i = menuKey(key, hasSave() ? 2 : 1);
                if (i == 0) {
                    gameScene.player.newGame();
                    screen = 0;
                    gameScene.setScene(20);
                } else if (i == 1) {
                    screen = 0;
                    // The map scene is set first: the step restoreState takes may start an event.
                    gameScene.setScene(0);
                    gameScene.player.restoreState();
                    gameScene.updateCamera();
                }
                break;
            case 18:
                changeScreen(1);
                break;
            case 20:
                // -4 leaves the menu for the map without going through menuKey.
                if (key == -4) {
                    screen = 0;
                    gameScene.setScene(0);
                    break;
                }
                i = menuKey(key, 4);
                if (i < 0) {
                    break;
                }
                screen = 0;
                // The labels 状态物品保存休息 map items 0..3 to scenes 3, 18, 19 and 19; the last two
                // differ only in the subState written before setScene, 13 for item 2 and 12 for
                // item 3.
                switch (i) {
                    case 0:
                        gameScene.setScene(3);
                        break;
                    case 1:
                        gameScene.setScene(18);
                        break;
                    case 2:
                        gameScene.subState = 13;
                        gameScene.setScene(19);
                        break;
                    case 3:
                        gameScene.subState = 12;
                        gameScene.setScene(19);
                        break;
                }
                break;
        }
    }

// 加载编号为 n 的图片资源。
    public Image loadImage(int n) {
        // Any failure, such as a missing resource, gives null instead of an exception, so callers
        // must expect null.
        try {
            return Image.createImage("/" + n + ".png");
        } catch (Exception e) {
            return null;
        }
    }

// 下一项：wrap 时在 0..n-1 循环，否则停在末项。
    public static int stepBack(int v, int n, boolean wrap) {
        // Example: stepBack(3, 4, true) is 0 and stepBack(3, 4, false) stays 3; n must be at least
        // 1, since n 0 without wrap gives -1.
        if (++v < n) {
            return v;
        }
        return wrap ? 0 : n - 1;
    }

// 上一项：wrap 时在 0..n-1 循环，否则停在首项。
    public static int stepForward(int v, int n, boolean wrap) {
        // Example: stepForward(0, 4, true) is 3 and stepForward(0, 4, false) stays 0.
        if (--v >= 0) {
            return v;
        }
        return wrap ? n - 1 : 0;
    }

// min 到 max 之间的随机数，含两端。
    public static int randomRange(int min, int max) {
        // randomRange(5, 8) adds nextInt(4), 0..3, to 5; max below min makes the bound
        // non-positive and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Accepts null and ignores errors from close.
     */
    public static void closeStream(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
        }
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(0x203060);
        g.fillRect(x, y, w, h);
        g.setColor(0xABABAB);
        // drawRect covers w+1 by h+1 pixels, so w-1 and h-1 keep the border on the filled area's
        // edge.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public void drawSoftKeyLeft(Graphics g, String text, int color) {
        g.setColor(color);
        // Anchored by its bottom-left corner one pixel in from the 128x128 screen's corner.
        g.drawString(text, 1, 127, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void drawSoftKeyRight(Graphics g, String text, int color) {
        g.setColor(color);
        g.drawString(text, 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
    }

// 绘制图片中 (sx, sy) 起 w x h 的区域。
    public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

// 镜像绘制，sx 按镜像后的图片计算。
    public static void drawRegionFlipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        // For a 64-pixel-wide image, sx 0 with w 16 reads source x 48..63, which, mirrored, is the
        // region starting at the flipped image's left edge.
        g.drawRegion(img, img.getWidth() - sx - w, sy, w, h, Sprite.TRANS_MIRROR, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
