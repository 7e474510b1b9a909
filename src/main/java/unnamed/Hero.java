/*
 * Holds the player's stats, inventory, equipment and position, along with the event-point,
 * equipment and monster tables that load reads. Each move method steps on a grid twice as fine as
 * the tile map. It then calls findEvent: a matching enabled point goes to triggerEvent, and a
 * blocked tile undoes the step. interact later settles the matched point. Battle rewards raise exp
 * and killCount, which levelUp and getRank turn into levels and a rank. saveState and restoreState
 * copy this state to and from the shared SaveData record by byte offset, and newGame and
 * restoreState need load to have run first so that pointEnabled exists.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Hero {

    public GameCanvas game;

    /**
     * Position in half-tile steps; gridX >> 1 and gridY >> 1 give the tile, so gridX 22 is tile
     * column 11.
     */
    public int gridX, gridY;
    
    /**
     * The move methods set 0 for left, 1 for right, 2 for down and 3 for up.
     */
    public int moveState;//当前移动方向

    public int attack, level, maxHp, hp, maxMp, mp;

    /**
     * tick cycles through 0 to 3, advanced once per move call by advanceTick.
     */
    public int defense, magic, spirit, tick;

    public int gold;

// 四个装备槽。100 表示空槽。

    public int[] equipSlots = { 100, 100, 100, 100 };

// 事件点启用标记，1 表示仍可触发。
    public byte[] pointEnabled;

// 道具数量。道具名在 shopNames 中。
    public int[] items = { 1, 0, 0, 1, 0, 0, 0 };

    /**
     * Saved and restored as 2-byte values; newGame sets all four back to 0.
     */
    public int[] magicUses = { 0, 0, 0, 0 };

    public int[] magicCosts = { 5, 10, 15, 2 };

    public boolean magicUnlocked = false;

// 战斗胜利次数，getRank 的门槛由它决定。
    public int killCount = 0;
    /**
     * Built in the constructor, which reads or creates the stored record at once.
     */
    public SaveData save;

// 属性与装备槽标签，每个两个字。
    private String labelChars = "等级生命财产魔法攻击防御魔力精神武器法杖铠甲饰品";

// 怪物表条目数，按 eventParam 索引。
    public int monsterCount;

// 怪物表的各列。
    public byte[] monsterHp, monsterAttack, monsterDefense;

    public byte[] monsterMagic, monsterSpirit, monsterExp, monsterGold, monsterWidth, monsterArg8;

// 装备条目数，每项由一个 short 解出类型、等级和数值。
    public int itemCount;

    /**
     * Parallel tables indexed by equipment number; itemValues is the bonus equip adds to the
     * slot's stat.
     */
    public byte[] itemTypes, itemLevels, itemValues;

// 地图事件点数量及其所在地图组与格子坐标。
    public int pointCount;

    /**
     * pointGroup is a map group and pointX/pointY are tile coordinates, compared with the player's
     * tile in findEvent.
     */
    public byte[] pointGroup, pointX, pointY;

    /**
     * Per-point kind and argument, copied into eventType and eventParam when findEvent matches.
     */
    private byte[] eventKind, eventArg;

    /**
     * These describe the last point findEvent matched; triggerEvent, interact and
     * gainBattleRewards read them, and for battles eventParam indexes the monster tables.
     */
    public int eventIndex, eventType, eventParam;

    /**
     * Results of the last reward or level-up, kept after the call so they can be shown.
     */
    public int expGain, exp, goldGain, levelGain;

    public int hpGain, mpGain, attackGain, defenseGain, magicGain, spiritGain;
    /**
     * Seven fixed 4-character names, one per items index; priceList uses the same index.
     */
    public String shopNames = "小药瓶 大药瓶 恢复剂 生理盐水醒神水 圣水  回城卷轴";

    public int[] priceList = { 4, 12, 30, 12, 24, 60, 30 };

    public Hero(GameCanvas game) {
        this.game = game;
        save = new SaveData();
    }

    public void draw(Graphics g) {
        int y2, x2;
        // Fills a 128x128 panel, then draws labels with their values beside them; anchor 20 is
        // TOP|LEFT throughout.
        game.drawPanel(g, 0, 0, 128, 128, 0);

        x2 = 5;
        y2 = 5;
        int gap = 30;
        int rx2 = 64 + gap - 10;
        int y3 = 64;

        g.setColor(0xffffff);

        // Label i starts at character i*2 and sits in two columns 54 pixels apart and rows 14
        // apart; i=3 reads 魔法 at x 59, y 19.
        for (int i = 0; i < 8; i++) {
            g.drawSubstring(labelChars, (i << 1), 2, x2 + (i % 2) * 54, y2 + (i >> 1) * 14, 20);
        }

        // Labels 8-11 name the four equipment slots, stacked downward from y 64.
        for (int i = 8; i < 12; i++) {
            g.drawSubstring(labelChars, (i << 1), 2, x2, y3 + (i - 8) * 14, 20);
        }

        // Values go 30 pixels right of the left labels and at x 89 for the right column, in the
        // same order as the labels.
        g.drawString(level + "", x2 + gap, y2, 20);
        g.drawString(hp + "/" + maxHp, x2 + rx2, y2, 20);
        g.drawString(gold + "", x2 + gap, y2 + 14, 20);
        g.drawString(mp + "/" + maxMp, x2 + rx2, y2 + 14, 20);
        g.drawString(attack + "", x2 + gap, y2 + 14 * 2, 20);
        g.drawString(defense + "", x2 + rx2, y2 + 14 * 2, 20);
        g.drawString(magic + "", x2 + gap, y2 + 14 * 3, 20);
        g.drawString(spirit + "", x2 + rx2, y2 + 14 * 3, 20);

        // rx2 is reused as the 40-pixel offset for equipment names.
        rx2 = 40;
        for (int i = 0; i < 4; i++) {
            // A slot value outside 0..itemCount-1, such as the empty marker 100 when itemCount is
            // at most 100, draws 未装备.
            if (equipSlots[i] >= 0 && equipSlots[i] < itemCount) {
                // Each name is a 5-character field, so equipment 2 reads characters 10 to 14.
                g.drawSubstring("木棍   木剑   铁剑   精钢剑  斩龙剑  流星剑  木杖   桃木杖  银杖   精灵之杖 神圣之杖 蓝天之心 皮甲   铁甲   护心镜  精钢甲  泰坦战甲 玄武战甲 铜指环  银指环  玉指环  翡翠指环 宝石指环 陨铁指环 ",
                        equipSlots[i] * 5, 5, x2 + rx2, y3 + i * 14, 20);
            } else {
                g.drawString("未装备", x2 + rx2, y3 + i * 14, 20);
            }
        }
        game.drawSoftKeyRight(g, "返回", 0xffffff);
    }

    /**
     * Equipment comes in runs of six per slot: 0-5 go to slot 0 and change attack, 6-11 slot 1
     * magic, 12-17 slot 2 defense, 18-23 slot 3 spirit. An occupied slot only accepts a higher
     * number than it holds, and the stat changes by the new value minus the old one; out-of-range
     * or not-higher numbers return false with nothing changed.
     */
    public boolean equip(int i) {
        int oldValue;
        int idx;
        if (i < 0) {
            return false;
        }
        if (i >= itemCount) {
            return false;
        }
        // For non-negative i this equals i / 6; i = 14 gives slot 2.
        idx = (i - (i % 6)) / 6;
        if (equipSlots[idx] >= i && equipSlots[idx] != 100) {
            return false;
        }
        // An empty slot counts as an old bonus of 0; replacing an item of value 3 with one of
        // value 7 adds 4.
        if (equipSlots[idx] == 100) {
            oldValue = 0;
        } else {
            oldValue = itemValues[equipSlots[idx]];
        }

        switch (idx) {
        case 0:
            attack = attack + itemValues[i] - oldValue;
            break;
        case 1:
            this.magic = this.magic + itemValues[i] - oldValue;
            break;
        case 2:
            defense = defense + itemValues[i] - oldValue;
            break;
        case 3:
            spirit = spirit + itemValues[i] - oldValue;
            break;
        }
        equipSlots[idx] = i;
        return true;
    }

    public void newGame() {
        int i;
        System.out.println("new game");
        // A new game starts facing right.
        moveState = 1;

        maxHp = 40;
        hp = 40;
        maxMp = 20;
        mp = 10;
        level = 1;
        exp = 0;
        attack = 10;
        defense = 5;
        this.magic = 1;
        spirit = 0;
        gold = 20;
        tick = 0;
        killCount = 0;

        for (i = 0; i < 7; i++) {
            items[i] = 0;
        }
        // A new game starts with the field's items again: one 小药瓶 and one 生理盐水.
        items[0] = items[3] = 1;

        for (i = 0; i < 4; i++) {
            equipSlots[i] = 100;
            magicUses[i] = 0;
        }

        magicUnlocked = false;

        // Re-enables every event point, so load must have allocated pointEnabled first.
        for (i = 0; i < pointCount; i++) {
            pointEnabled[i] = 1;
        }

        // Half-step cell (22, 26) is tile (11, 13) in group 0; useItem 6 sends the player to the
        // same spot.
        setPosition(0, 22, 26);//跑图出生点
        game.gameScene.updateCamera();
    }

// Load event points, equipment entries and the monster table.
    public void load(DataInputStream is) {
        // Reads points, equipment and monsters in this fixed order; a read failure is swallowed,
        // leaving later tables null or partly filled.
        try {
            // Each point record is seven bytes: group, x, y, kind, argument and two bytes that are
            // read and dropped.
            pointCount = is.readUnsignedByte();
            pointGroup = new byte[pointCount];
            pointX = new byte[pointCount];
            pointY = new byte[pointCount];
            eventKind = new byte[pointCount];
            eventArg = new byte[pointCount];
            pointEnabled = new byte[pointCount];
            for (int i = 0; i < pointCount; i++) {
                pointGroup[i] = is.readByte();
                pointX[i] = is.readByte();
                pointY[i] = is.readByte();
                eventKind[i] = is.readByte();
                eventArg[i] = is.readByte();
                is.readByte();
                is.readByte();
            }

            // Read as a signed byte, as is monsterCount.
            itemCount = is.readByte();
            itemTypes = new byte[itemCount];
            itemLevels = new byte[itemCount];
            itemValues = new byte[itemCount];
            for (int i = 0; i < itemCount; i++) {
                // Type is in the top 4 bits, level in bits 7-11 and value in the low 7 bits;
                // 0x1285 gives type 1, level 5, value 5.
                short equipInfo = is.readShort();
                itemTypes[i] = (byte) (equipInfo >> 12);
                itemLevels[i] = (byte) ((equipInfo >> 7) & 0x1F);
                itemValues[i] = (byte) (equipInfo & 0x7F);
            }

            monsterCount = is.readByte();
            monsterHp = new byte[monsterCount];
            monsterAttack = new byte[monsterCount];
            monsterDefense = new byte[monsterCount];
            monsterMagic = new byte[monsterCount];
            monsterSpirit = new byte[monsterCount];
            monsterExp = new byte[monsterCount];
            monsterGold = new byte[monsterCount];
            monsterWidth = new byte[monsterCount];
            monsterArg8 = new byte[monsterCount];

            // Nine bytes per monster, in the column order of the fields.
            for (int i = 0; i < monsterCount; i++) {
                monsterHp[i] = is.readByte();
                monsterAttack[i] = is.readByte();
                monsterDefense[i] = is.readByte();
                monsterMagic[i] = is.readByte();
                monsterSpirit[i] = is.readByte();
                monsterExp[i] = is.readByte();
                monsterGold[i] = is.readByte();
                monsterWidth[i] = is.readByte();
                monsterArg8[i] = is.readByte();
            }

        } catch (Exception e) {
        }
    }

    public boolean findEvent() {
        int x, y;
        // Halving gives the tile, so both half steps inside a tile match the same point.
        x = gridX >> 1;
        y = gridY >> 1;

        for (int i = 0; i < pointCount; i++) {
            // Only enabled points match, and the first match wins.
            if (pointX[i] == x && pointY[i] == y && pointGroup[i] == game.tileMap.currentGroup && pointEnabled[i] == 1) {
                eventIndex = i;
                eventType = eventKind[i];
                eventParam = eventArg[i];
                return true;
            }
        }
        return false;
    }

// 根据事件类型执行对应逻辑。
    public void triggerEvent() {
        // Kinds without a case here, such as 2, do nothing.
        switch (eventType) {
// 剧情。
        case 0:
            game.gameScene.loadStory(eventParam);
            break;
// 自由战斗。
        case 1:
            game.gameScene.enterBattle(eventParam);
            break;
        case 3:
            game.gameScene.enterLocation();
            break;
        }
    }

// 根据事件类型执行对应交互。
    public void interact() {
        // Kind 0 with argument 11 changes to screen 18 and leaves the point enabled; other kind-0
        // points are disabled so they don't fire again. Kind 1 disables its point and takes one
        // moveUp step.
        switch (eventType) {
        case 0:
            if (eventParam == 11) {
                game.gameScene.setScene(0);
                game.changeScreen(18);
            } else {
                game.gameScene.setScene(0);
                if (eventIndex >= 0) {
                    pointEnabled[eventIndex] = 0;
                }
            }
            break;
        case 1:
            pointEnabled[eventIndex] = 0;
            moveUp();
            break;
        }
    }

    /**
     * The tick advances even at the edge. findEvent is checked before walkability, so an event
     * point triggers and the step is undone, leaving the player on the cell before it; a
     * non-walkable tile also undoes the step.
     */
    public void moveLeft() {
        moveState = 0;
        advanceTick();

        if (gridX > 0) {
            gridX--;
            if (findEvent()) {
                triggerEvent();
                gridX++;
            } else if (!game.tileMap.isWalkable(gridX >> 1, gridY >> 1)) {
                gridX++;
            }
        }
    }

    public void moveRight() {
        moveState = 1;
        advanceTick();

        // With mapWidth 32, gridX stays at most 62, which is tile 31.
        if (gridX < TileMap.mapWidth * 2 - 2) {
            gridX++;
            if (findEvent()) {
                triggerEvent();
                gridX--;
            } else if (!game.tileMap.isWalkable(gridX >> 1, gridY >> 1)) {
                gridX--;
            }
        }
    }

    public void moveDown() {
        moveState = 2;
        advanceTick();

        // Same limit as moveRight, using mapHeight.
        if (gridY < TileMap.mapHeight * 2 - 2) {
            gridY++;
            if (findEvent()) {
                triggerEvent();
                gridY--;
            } else if (!game.tileMap.isWalkable(gridX >> 1, gridY >> 1)) {
                gridY--;
            }
        }
    }

    /**
     * Also called by interact and restoreState, so those can trigger events or be undone like a
     * key press.
     */
    public void moveUp() {
        moveState = 3;
        advanceTick();

        if (gridY > 0) {
            gridY--;
            if (findEvent()) {
                triggerEvent();
                gridY++;
            } else if (!game.tileMap.isWalkable(gridX >> 1, gridY >> 1)) {
                gridY++;
            }
        }
    }

    public void advanceTick() {
        tick++;
        tick %= 4;
    }

    /**
     * Same projection as TileMap.isoX but per half step, 8 pixels each; gridX 22, gridY 26, width
     * 32 gives -32 + 504 = 472.
     */
    public int screenX() {
        return (gridX - gridY) * 16 / 2 + (TileMap.mapWidth * 2 - 1) * 16 / 2;
    }

    /**
     * (22 + 26) * 4 = 192, the same as isoY for tile (11, 13).
     */
    public int screenY() {
        return (gridX + gridY) * 8 / 2;
    }

    /**
     * Uses eventParam as the monster index, so it must follow a findEvent match on a battle point.
     */
    public void gainBattleRewards() {
        goldGain = monsterGold[eventParam];
        goldGain = GameCanvas.randomRange(goldGain - 1, goldGain + 2);
        expGain = monsterExp[eventParam];
        expGain = GameCanvas.randomRange(expGain - 1, expGain + 5);
        gold += goldGain;
        exp += expGain;
        killCount++;
    }

// 检查经验，升级后提高各项属性并补满 HP/MP。
    public boolean levelUp() {
        int extraExp;
        // Every level costs level*10 at the current level; with level 2 and exp 45, extraExp is 5,
        // levelGain 2, level becomes 4 and exp 5.
        if (exp < level * 10) {
            return false;
        } else {
            extraExp = exp % (level * 10);
            levelGain = (exp - extraExp) / (level * 10);
            exp = extraExp;
            level += levelGain;

            // Each stat is rolled once and multiplied by levelGain, so two levels with a roll of
            // 10 add 20 to maxHp.
            hpGain = GameCanvas.randomRange(8, 12) * levelGain;
            mpGain = GameCanvas.randomRange(3, 6) * levelGain;
            attackGain = GameCanvas.randomRange(1, 3) * levelGain;
            defenseGain = GameCanvas.randomRange(1, 3) * levelGain;
            magicGain = GameCanvas.randomRange(1, 3) * levelGain;
            spiritGain = GameCanvas.randomRange(1, 3) * levelGain;

            maxHp += hpGain;
            hp = maxHp;
            maxMp += mpGain;
            mp = maxMp;
            attack += attackGain;
            defense += defenseGain;
            this.magic += magicGain;
            spirit += spiritGain;

            return true;
        }
    }

// 0/1 恢复 HP，2 回满 HP，3/4 恢复 MP，5 回满 MP，6 是回城卷轴
    public void useItem(int i) {
        // i must be 0 to 6, as items has seven entries.
        if (items[i] <= 0) {
            return;
        }
        // The count drops before the effect, so an item is spent even when the stat is already
        // full.
        items[i]--;
        switch (i) {
        case 0:
            hp += 35;
            if (hp > maxHp) {
                hp = maxHp;
            }
            break;
        case 1:
            hp += 80;
            if (hp > maxHp) {
                hp = maxHp;
            }
            break;
        case 2:
            hp = maxHp;
            break;
        case 3:
            mp += 50;
            if (mp > maxMp) {
                mp = maxMp;
            }
            break;
        case 4:
            mp += 100;
            if (mp > maxMp) {
                mp = maxMp;
            }
            break;

        case 5:
            mp = maxMp;
            break;
        case 6:// 回城
            setPosition(0, 22, 26);
            break;
        }
    }

    /**
     * Switches the map group first, which reloads that group's object images, then sets the
     * half-step position without checking walkability or events.
     */
    public void setPosition(int mapGroup, int gridX, int gridY) {
        game.tileMap.setGroup(mapGroup);
        this.gridX = gridX;
        this.gridY = gridY;
    }

    /**
     * Record layout: byte 0 is a marker; 1-4 hold position, direction and level; 5-24 hold ten
     * 2-byte stats; 25-28 equipSlots; 29-35 items; 36-43 magicUses; 44-103 pointEnabled; 104-106
     * hold the shop flag, map group and kill count.
     */
    public void saveState() {
        // Each code packs byte width in bits 28-30, count in bits 16-27 and offset in the low 16
        // bits; 0x20010005 is one 2-byte value at offset 5.
        save.setByte((byte) 1, 0x10010000);
        save.setByte((byte) gridX, 0x10010001);
        save.setByte((byte) gridY, 0x10010002);
        save.setByte((byte) moveState, 0x10010003);
        save.setByte((byte) level, 0x10010004);

        // Two-byte values keep only the low 16 bits of each int.
        save.writeValue(maxHp, 0x20010005, 0);
        save.writeValue(hp, 0x20010007, 0);
        save.writeValue(maxMp, 0x20010009, 0);
        save.writeValue(mp, 0x2001000B, 0);
        save.writeValue(attack, 0x2001000D, 0);
        save.writeValue(defense, 0x2001000F, 0);
        save.writeValue(this.magic, 0x20010011, 0);
        save.writeValue(spirit, 0x20010013, 0);
        save.writeValue(gold, 0x20010015, 0);
        save.writeValue(exp, 0x20010017, 0);

        // Loop counts come from the codes: 4 slots, 7 items, 4 magic uses and 60 points.
        int count = save.getCount(0x10040019);
        for (int i = 0; i < count; i++) {
            save.writeValue(equipSlots[i], 0x10040019, i);
        }
        count = save.getCount(0x1007001D);
        for (int i = 0; i < count; i++) {
            save.writeValue(items[i], 0x1007001D, i);
        }
        count = save.getCount(0x20040024);
        for (int i = 0; i < count; i++) {
            save.writeValue(magicUses[i], 0x20040024, i);
        }
        // Always writes 60 entries, so pointEnabled needs at least 60.
        count = save.getCount(0x103C002C);
        for (int i = 0; i < count; i++) {
            save.writeValue(pointEnabled[i], 0x103C002C, i);
        }

        if (magicUnlocked) {
            save.setByte((byte) 1, 0x10010068);
        } else {
            save.setByte((byte) 0, 0x10010068);
        }
        save.setByte((byte) this.game.tileMap.currentGroup, 0x10010069);
        save.setByte((byte) killCount, 0x1001006A);

        // Writes the whole 107-byte array back as record 1.
        save.save();
    }

    /**
     * Byte 0 is not checked. Single-byte fields come back through a signed byte, so only 0..127
     * return unchanged, and 2-byte values return as 0..65535.
     */
    public void restoreState() {
        gridX = save.getByte(0x10010001);
        gridY = save.getByte(0x10010002);
        moveState = save.getByte(0x10010003);
        level = save.getByte(0x10010004);

        maxHp = save.readValue(0x20010005, 0);
        hp = save.readValue(0x20010007, 0);
        maxMp = save.readValue(0x20010009, 0);
        mp = save.readValue(0x2001000B, 0);
        attack = save.readValue(0x2001000D, 0);
        defense = save.readValue(0x2001000F, 0);
        this.magic = save.readValue(0x20010011, 0);
        spirit = save.readValue(0x20010013, 0);
        gold = save.readValue(0x20010015, 0);
        exp = save.readValue(0x20010017, 0);

        int count = save.getCount(0x10040019);
        for (int i = 0; i < count; i++) {
            equipSlots[i] = save.readValue(0x10040019, i);
        }
        count = save.getCount(0x1007001D);
        for (int i = 0; i < count; i++) {
            items[i] = save.readValue(0x1007001D, i);
        }
        count = save.getCount(0x20040024);
        for (int i = 0; i < count; i++) {
            magicUses[i] = save.readValue(0x20040024, i);
        }
        count = save.getCount(0x103C002C);
        for (int i = 0; i < count; i++) {
            // pointEnabled must already hold at least 60 entries from load.
            pointEnabled[i] = (byte) save.readValue(0x103C002C, i);
        }
        if (save.getByte(0x10010068) == 1) {
            magicUnlocked = true;
        } else {
            magicUnlocked = false;
        }

        // setPosition below assigns the group again and loads its images.
        game.tileMap.currentGroup = save.getByte(0x10010069);
        killCount = save.getByte(0x1001006A);

        setPosition(game.tileMap.currentGroup, gridX, gridY);
        // The closing moveUp steps half a tile up, sets moveState to 3 over the restored value,
        // and may trigger an event or be undone.
        moveUp();
    }

    /**
     * Thresholds are 20, 30, 45 and 60 wins: killCount 44 gives 2 and 60 gives 4.
     */
    public int getRank() {
        if (killCount < 20) {
            return 0;
        }
        if (killCount < 30) {
            return 1;
        }
        if (killCount < 45) {
            return 2;
        }
        if (killCount < 60) {
            return 3;
        }
        return 4;
    }
}
