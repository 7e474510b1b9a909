/*
 * Holds the isometric map read by load: one tile layer per map group, a list of placed objects and
 * a table of per-sprite offsets and anchors. setGroup picks the active group and loads its object
 * images. draw fills the screen with that group's tiles, then drawObjects draws its objects and
 * inserts the player by tile depth. isoX and isoY turn tile coordinates into pixels, with
 * cameraX/cameraY subtracted at draw time, and isWalkable reads the same tile data for movement.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	
	/**
	 * Static so Hero can read them; load overwrites them with the file's sizes.
	 */
	public static int mapWidth=32;
	public static int mapHeight=32;
	public static int layerCount=2;
    /**
     * Pixel offsets subtracted from isoX/isoY results before drawing.
     */
    public int cameraX, cameraY;
    private int objectCount;

// 对象所属地图组
    private byte[] objectGroup;
// 对象 X 位置
    private byte[] objectGridX;
// 对象 Y 位置
    private byte[] objectGridY;
// 对象精灵编号
    private byte[] objectSprite;
// 对象镜像标记
    private byte[] objectFlip;
    /**
     * The group tables are indexed by an object's sprite number, not by map group.
     */
    private int groupCount;

    private byte[] groupKind;

    private byte[] groupGridX;

    private byte[] groupGridY;

    private byte[] groupSprite;

    private byte[] groupFlip;

    private byte[] groupAnchorX;

    private byte[] groupAnchorY;

// 当前地图组编号
    public int currentGroup;

// 瓦片数据。按层与 Y/X 展开的地图索引表。
    public byte[] tileData;

// 缓存当前地图组使用的对象图片。
    public Image[] objectImages;

// 地图组的起始和结束帧号。
    public static final int[] groupRanges = { 0, 8, 9, 15 };
    private GameCanvas game;
    /**
     * The tile sheet holds four 32x15 tiles per row.
     */
    private static int tilesPerRow = 4;

    public TileMap(GameCanvas game) {
        this.game = game;
        cameraX = 128;
        cameraY = 128;
    }

// Load tile-map data: tile layers, the object list and the object group table.
	public void load(DataInputStream is) {
        // Tile data is laid out layer by layer, and draw and isWalkable use currentGroup as the
        // layer; the fourth header byte is skipped and failures are swallowed.
        try {
            layerCount = is.readUnsignedByte();
            mapWidth = is.readUnsignedByte();
            mapHeight = is.readUnsignedByte();
            is.readUnsignedByte();
            tileData = new byte[layerCount * mapWidth * mapHeight];
            for (int layer = 0; layer < layerCount; layer++) {
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        tileData[layer * mapWidth * mapHeight + y * mapWidth + x] = is.readByte();
                    }
                }
            }

            // The object count is a 4-byte int, while the group count below is one byte.
            objectCount = is.readInt();
            objectGroup = new byte[objectCount];
            objectGridX = new byte[objectCount];
            objectGridY = new byte[objectCount];
            objectSprite = new byte[objectCount];
            objectFlip = new byte[objectCount];
            for (int i = 0; i < objectCount; i++) {
                objectGroup[i] = is.readByte();
                objectGridX[i] = is.readByte();
                objectGridY[i] = is.readByte();
                objectSprite[i] = is.readByte();
                objectFlip[i] = is.readByte();
            }

            groupCount = is.readUnsignedByte();
            groupKind = new byte[groupCount];
            groupGridX = new byte[groupCount];
            groupGridY = new byte[groupCount];
            groupSprite = new byte[groupCount];
            groupFlip = new byte[groupCount];
            groupAnchorX = new byte[groupCount];
            groupAnchorY = new byte[groupCount];
            for (int i = 0; i < groupCount; i++) {
                groupKind[i] = is.readByte();
                groupGridX[i] = is.readByte();
                groupGridY[i] = is.readByte();
                groupSprite[i] = is.readByte();
                groupFlip[i] = is.readByte();
                groupAnchorX[i] = is.readByte();
                groupAnchorY[i] = is.readByte();
            }
        } catch (Exception e) {
        }
    }

// 切换当前地图组，并加载该组需要的对象图片。
    public void setGroup(int x) {
        currentGroup = x;
        objectImages = null;
        // groupRanges holds a first and last image per group at 2g and 2g+1, so group 0 gets 9
        // images, loaded as image numbers 7 to 15.
        objectImages = new Image[groupRanges[(currentGroup << 1) + 1] - groupRanges[currentGroup << 1] + 1];
        for (int i = groupRanges[(currentGroup << 1)]; i <= groupRanges[(currentGroup << 1) + 1]; i++) {
            objectImages[i - groupRanges[(currentGroup << 1)]] = game.loadImage(i + 7);
        }
    }

// 渲染地图(等距投影)。
    public void draw(Graphics g) {
        int tx, ty, ix, iy;
        int tileWidth = 32;
        int tileHeight = 15;
        g.setColor(0x1858F8);
        g.fillRect(0, 0, 128, 128);
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                tx = isoX(j, i) - cameraX;
                ty = isoY(j, i) - cameraY;
                // The stored tile value minus 1 is the sheet index; values above 100 give an index
                // of at least 100 and are not drawn.
                ix = tileData[(currentGroup * mapWidth * mapHeight) + (i * mapWidth) + j] - 1;

                // Only tiles that overlap the 128x128 screen are drawn.
                if (tx > -tileWidth && tx < 128 && ty > -16 && ty < 128 && ix < 100) {
                    // Index 5 gives column 1, row 1, the source rectangle at (32, 15).
                    iy = ix;
                    ix = (ix % tilesPerRow);
                    iy = (iy - ix) / tilesPerRow;
                    GameCanvas.drawRegion(g, game.tileSheet, tx, ty, (ix << 5), (iy * 15), tileWidth, tileHeight);
                }

            }
        }
        drawObjects(g);
    }

// 遍历地图里的对象图块并按深度插入玩家。

    public void drawObjects(Graphics g) {
        // True while the player is still waiting to be drawn.
        boolean playerDrawn = true;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < objectCount; i++) {
            if (objectGroup[i] != currentGroup) {
                continue;
            }
            if (playerDrawn) {
                int px = game.gameScene.player.gridX >> 1;
                int py = game.gameScene.player.gridY >> 1;

                // The player goes just before the first object in this group whose tile is in a
                // lower row, or in the same row further right; if no such object exists, the
                // player isn't drawn here.
                if (objectGridY[i] > py || (py == objectGridY[i] && objectGridX[i] > px)) {
                    game.gameScene.drawPlayer(g);
                    playerDrawn = false;
                }
            }

            drawObject(dg, i);
        }
    }

    public void drawObject(DirectGraphics g, int i) {
        int iy, tx, ty;
        int oid = objectSprite[i];
        // oid indexes the group tables and, after subtracting the group's first image number,
        // objectImages, so it must fall in the current group's range.
        iy = isoY(objectGridX[i], objectGridY[i]) - groupAnchorY[oid] - 1;
        if (objectFlip[i] == 1) {
            // A flipped object subtracts groupGridX and adds its anchor plus 32, in place of
            // subtracting the anchor.
            tx = isoX(objectGridX[i], objectGridY[i]) - groupGridX[oid] + groupAnchorX[oid] + 32;
        } else {
            tx = isoX(objectGridX[i], objectGridY[i]) - groupAnchorX[oid];
        }
        tx -= cameraX;
        ty = iy - cameraY;
        // The 90-pixel margin keeps objects that start off-screen but reach into it.
        if (!(tx > -90 && tx < 128 && ty > -90 && ty < 128)) {
            return;
        }
        if (objectFlip[i] == 0) {
            // Anchor 20 is TOP|LEFT.
            g.drawImage(objectImages[oid - groupRanges[(currentGroup << 1)]], tx, ty, 20, 0);
        } else {
            g.drawImage(objectImages[oid - groupRanges[(currentGroup << 1)]], tx, ty, 20, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

// 计算等距地图格子屏幕坐标。
    public static int isoX(int x, int y) {
        // With mapWidth 32, tile (1, 0) gives 16 + 496 = 512, and isoY gives 8.
        return (x - y) * 16 + (mapWidth - 1) * 16;
    }

// 计算等距地图格子屏幕坐标。
    public static int isoY(int x, int y) {
        return (x + y) * 8;
    }

// 判断指定地图格是否可走。值不小于 100 的瓦片视为障碍。
    public boolean isWalkable(int x, int y) {
        // The index group*1024 + y*32 + x matches the tileData layout for a 32 by 32 map; tile
        // values of 100 or more block movement.
        if (tileData[(currentGroup << 10) + (y << 5) + x] < 100) {
            return true;
        } else {
            return false;
        }
    }
}
