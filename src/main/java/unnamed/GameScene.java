/*
 * Runs one game screen as a state machine keyed by the integer scene. setScene resets per-scene
 * counters and loads or drops images, tick advances the timed scenes (battle rounds, spell
 * effects, wipes), onKey sends each key press to a handler for the current scene, and render draws
 * that scene. A battle begins in enterBattle, moves between the menu, attack, counter-attack and
 * spell scenes, and each hit is computed once per scene by applyBattleDamage. Inn and shop talk
 * shares scene 19, whose text, portrait and keys depend on subState, so callers set subState
 * before calling setScene(19). Story text is read from the resource /t by loadStory and paged two
 * rows of nine characters at a time by drawDialogue and onKeyStory.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of the current scene and the dialogue, battle and shop counters. The GameCanvas
 * passed in supplies images, the tile map and screen changes.
 */
public class GameScene {
    /**
     * Current state number. render, onKey and tick switch on it, and scene numbers they don't list
     * draw nothing, ignore keys and have no timed behaviour. Change it through setScene so that
     * ticks, cursor and the per-scene fields are reset with it.
     */
    public int scene;
    public GameCanvas canvas;
    public Hero player;
    /**
     * Spell index 0..3. It is reset only when scene 6 is entered, so scene 10, drawBattle and
     * applyBattleDamage still read the spell that was cast after the magic menu has closed.
     */
    private int selection = 0;
    /**
     * Frame counter. setScene sets it to 0 and tick adds 1 before testing thresholds, so "ticks >
     * 3" first holds on the fourth tick after the scene starts.
     */
    private int ticks;

    /**
     * Fetched again from the current Graphics on each drawBattle call.
     */
    private DirectGraphics directGraphics;
    private Image enemyImage;
    /**
     * Highlighted row or slot. It covers 0..3 in the battle menu, 0..6 in the shop and item lists,
     * and 0..5 in the armory. setScene resets it to 0, so a menu that is reopened starts at its
     * first entry.
     */
    private int cursor;
    /**
     * Four menu icon positions for indices 0..3, read together with optionY; drawMenuIcons
     * uses them for both the battle menu and the magic menu.
     */
    private int optionX[] = { 22, 39, 22, 5 };
    private int optionY[] = { 46, 66, 82, 66 };
    /**
     * Hero sprite frame (0 or 1). Frame 1 is the attack pose and is drawn 20 px further right.
     */
    private int attackAnim;
    /**
     * Enemy sprite frame (0 or 1). Frame 1 is also drawn 20 px further left, toward the hero.
     */
    private int enemyAnim;
    /**
     * Damage of the current hit. A value other than 0 shows the damage text and makes
     * applyBattleDamage return early, so each battle scene deals one hit until setScene clears the
     * value.
     */
    private int damageShown;
    /**
     * Diameter in pixels of the spell ring drawn in scene 10. At 0 the ring has no size.
     */
    private int effectSize = 0;

    /**
     * Armory category 0..3. It picks a two-character heading from categoryNames and the block of
     * six items starting at page*6.
     */
    private int page = 0;
    /**
     * Four two-character category names, read at offset 2*page.
     */
    private final String categoryNames = "武器法杖铠甲戒指";
    /**
     * Seven item descriptions of exactly six characters each, read at cursor*6 by drawCursorBox.
     * Two trailing spaces pad the last entry to six.
     */
    private final String itemDescriptions = "补充35体力补充80体力补充全部体力" +
            "补充50法力补100法力补充全部法力回到村庄  ";
    /**
     * Dialogue page shown in scene 19. setScene picks the portrait from it and onKeyDialog picks
     * the key actions from it, so it must be set before setScene(19).
     */
    public int subState = 0;

    private Image itemImage;
    /**
     * Top-left point of the floating item images in scene 10. setScene(10) sets it and tick moves
     * it 10 px diagonally per frame.
     */
    private int effectX;
    private int effectY;

    /**
     * Stats of the current enemy, filled by enterBattle. enemyHp falls with each player hit and
     * decides between victory (scene 11) and a counter-attack (scene 8).
     */
    public int enemyMaxHp, enemyHp, enemyAttack, enemyDefense, enemyMagic, enemySpirit;// battle parameters
    public Image portrait;// 半身肖像
    /**
     * Paragraph index in the story. Its two bytes sit at lineData[dialogIndex*2] and the byte
     * after it.
     */
    private int dialogIndex;
    /**
     * Character offset into dialogText of the first character on screen. It keeps growing across
     * paragraphs, so dialogText holds every paragraph of the story end to end.
     */
    private int textOffset;
    /**
     * Number of characters drawn in the last drawDialogue call. onKeyStory adds it to both offsets
     * to turn the page.
     */
    private int charsDrawn;
    /**
     * Characters of the current paragraph already paged past. It returns to 0 when a new paragraph
     * starts.
     */
    private int charOffset;

    /**
     * Number of paragraphs in the loaded story.
     */
    private int lineCount;
    /**
     * Two bytes per paragraph: its length in characters, then the index that selects both the
     * portrait image and the speaker name.
     */
    private byte[] lineData;
    /**
     * Decoded story text, indexed by character, not by byte.
     */
    private String dialogText = "";

    /**
     * Keeps the canvas and builds the Hero with it. Both are shared with every other method here.
     */
    public GameScene(GameCanvas x) {
        canvas = x;
        player = new Hero(canvas);
    }

    /**
     * Switches to scene x and runs that scene's set-up. Every scene restarts ticks and cursor at
     * 0, and the cases below add what that scene needs.
     */
    public void setScene(int x) {
        scene = x;
        ticks = 0;
        cursor = 0;
        switch (scene) {
            case 0:
                portrait = null;
                // Going back to the map drops every battle image. enterBattle loads them again
                // next time, so render must not draw a battle scene after scene 0 without a new
                // enterBattle.
                enemyImage = canvas.hudImage = canvas.groundImage = canvas.frameImage = canvas.magicIcons = canvas.menuIcons = itemImage = null;
                break;
            case 4:
                // Rewinds the dialogue to the start of the first paragraph. loadStory depends on
                // this because it calls setScene(4) before it loads the first portrait.
                dialogIndex = textOffset = charOffset = 0;
                break;
            case 5:
            case 7:
            case 8:
                // 14 需要初始化，以及用到这些动画
            case 14:
                attackAnim = enemyAnim = damageShown = effectSize = 0;
                break;
            case 6:
                selection = 0;
                break;
            case 10:
                attackAnim = enemyAnim = damageShown = effectSize = 0;
                // Starts the floating items up and to the left of their target. With monsterWidth
                // 40 the start is (34, 2), and six 10 px steps in tick bring it to (94, 62).
                effectX = 114 - (player.monsterWidth[player.eventParam] >> 1) - 60;
                effectY = 82 - (player.monsterWidth[player.eventParam] >> 1) - 60;
                break;
            case 11:
                AudioManager.stop();
                // Rewards are granted once, on entry to scene 11. tick then waits 10 frames before
                // checking for a level-up.
                player.gainBattleRewards();
                break;
            case 12:
                portrait = canvas.loadImage(3);
                break;
            case 15:
                page = 0;
                break;
            case 19:
                // Portrait for the dialogue page. subStates 0, 1, 2 and 13 use image 5; 3, 4, 7
                // and 12 use image 6; 5, 6, 9, 10 and 11 use image 0. subState 8 matches no case,
                // so the portrait already loaded stays on screen.
                switch (subState) {
                    case 0:
                    case 1:
                    case 2:
                    case 13:
                        portrait = canvas.loadImage(5);
                        break;
                    case 3:
                    case 4:
                    case 7:
                    case 12:
                        portrait = canvas.loadImage(6);
                        break;
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                        portrait = canvas.loadImage(0);
                        break;
                }
        }
    }

    /**
     * Draws the current scene. Battle scenes build on drawBattle, and the map scenes draw the tile
     * map under their overlay.
     */
    public void render(Graphics g) {
        switch (scene) {
            case 0:
                canvas.tileMap.draw(g);
                break;
            case 3:
            case 13:
                player.draw(g);
                break;
            case 4:
                canvas.tileMap.draw(g);
                drawDialogue(g);
                break;

            case 5:
            case 6:
                drawBattle(g);
                drawMenuIcons(g);
                break;

            case 7:// player attack
            case 8:// monster attack
                drawBattle(g);
                break;
            case 9:// player die
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(16777215);
                // Anchors 33 and 17 are the standard BOTTOM|HCENTER and TOP|HCENTER, so the two
                // lines sit just above and just below y 60..66.
                g.drawString("好痛....", 64, 60, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("我不甘心!", 64, 66, 17);
                canvas.drawSoftKeyRight(g, "重来", 16777215);
                break;
            case 10:
                drawBattle(g);
                // Same window (ticks 5..10) in which tick moves the items, so they appear only
                // while they are moving toward the enemy.
                if (ticks > 4 && ticks < 11)
                    drawFloatingItems(g);
                break;
            case 11:
            case 12:
                drawResultPopup(g);
                break;

            case 14:
                drawBattle(g);
                drawTransition(g);
                break;

            case 15:
            case 16:
                drawItemList(g);
                break;

            case 17:
            case 18:
                drawItemMenu(g);
                break;
            case 19:
                canvas.tileMap.draw(g);
                drawDialogBox(g);
                break;
            case 20:
                canvas.tileMap.draw(g);
                drawTransition(g);
                break;
        }
    }

    /**
     * Routes a key to the handler for the current scene. Scenes 7, 8, 10, 11, 12, 14 and 20 take
     * no keys and advance only through tick.
     */
    public void onKey(int key) {
        switch (scene) {
            case 0:
                onKeyMove(key);
                break;
            case 3:
                if (key == -4)
                    canvas.changeScreen(20);
                break;
            case 4:
                onKeyStory(key);
                break;
            case 5:
                onKeyMenu(key);
                break;
            case 6:
                onKeyMagic(key);
                break;
            case 9:
                if (key == -4)
                    canvas.changeScreen(1);
                break;
            case 13:
                if (key == -4) {
                    setScene(5);
                }
                break;
            case 15:
                onKeyArmory(key);
                break;
            case 16:
                onKeyBuy(key);
                break;
            case 17:
            case 18:
                onKeyItems(key);
                break;
            case 19:
                onKeyDialog(key);
                break;
            default:
                break;
        }
    }

    /**
     * Key handler for the item lists in scenes 17 and 18. Keys '8' and '2' (or -60/-59) move over
     * the seven slots, and key -4 leaves toward the screen the list came from.
     */
    public void onKeyItems(int key) {
        switch (key) {
            case -60:
            case '8':
                cursor = GameCanvas.stepBack(cursor, 7, true);
                break;
            case -59:
            case '2':
                cursor = GameCanvas.stepForward(cursor, 7, true);
                break;
            case -4:
                // Scene 18 returns through changeScreen(20) and scene 17 returns to the battle
                // menu. Only the check that matches the current scene fires.
                if (scene == 18)
                    canvas.changeScreen(20);
                if (scene == 17)
                    setScene(5);
                break;
            case -1:
            case '5':
                // Slot 6 is used only from scene 18. In scene 17 it is neither listed by
                // drawItemMenu nor usable here.
                if (cursor != 6) {
                    player.useItem(cursor);
                } else {
                    if (scene == 18)
                        player.useItem(cursor);
                }
                break;
        }
    }

    /**
     * Shop key handler. A purchase goes through the dialog scene, so the answer uses subState 7
     * (bought) or 8 (too little gold).
     */
    public void onKeyBuy(int key) {
        switch (key) {
            case -60:
            case '8':
                cursor = GameCanvas.stepBack(cursor, 7, true);
                break;
            case -59:
            case '2':
                cursor = GameCanvas.stepForward(cursor, 7, true);
                break;
            case -4:
                subState = 4;
                setScene(19);
                break;
            case -1:
            case '5':
                // Gold is checked and taken before the count rises. With 30 gold and a price of 25
                // the player keeps 5 and holds one more of that item.
                if (player.gold >= player.priceList[cursor]) {
                    player.gold -= player.priceList[cursor];
                    player.items[cursor]++;
                    subState = 7;
                } else {
                    subState = 8;
                }
                setScene(19);
                break;
        }
    }

    /**
     * Armory key handler. Keys '6' and '4' change category, keys '8' and '2' move the row, and key
     * 5 buys the highlighted row.
     */
    public void onKeyArmory(int key) {
        int b;
        switch (key) {
            case -62:
            case '6':
                page = GameCanvas.stepBack(page, 4, true);
                break;
            case -61:
            case '4':
                page = GameCanvas.stepForward(page, 4, true);
                break;
            case -60:
            case '8':
                b = GameCanvas.stepBack(cursor, 6, false);
                // Rows above killCount / 10 are locked. With 23 kills only rows 0..2 can be
                // reached, and a move past them is refused without changing cursor.
                if (b > player.killCount / 10) {
                    return;
                }
                cursor = b;
                break;
            case -59:
            case '2':
                b = GameCanvas.stepForward(cursor, 6, false);
                if (b > player.killCount / 10) {
                    return;
                }
                cursor = b;
                break;
            case -4:
                subState = 6;
                setScene(19);
                break;
            case -1:
            case '5':
                if (cursor > player.killCount / 10) {
                    return;
                }
                // Flat item index: page 2, row 1 gives 13. The price is twice itemValues[k], which
                // drawItemList shows as well.
                int k = page * 6 + cursor;
                // Gold is taken only when equip accepts the item, so a rejected item (subState 9)
                // costs nothing.
                if (player.gold >= player.itemValues[k] * 2) {
                    if (player.equip(k)) {
                        player.gold -= player.itemValues[k] * 2;
                        subState = 11;// 换上新装备
                    } else {
                        subState = 9;// 比不上原来的装备
                    }
                } else {
                    subState = 10;// "金钱不足"，购买失败
                }
                setScene(19);
                break;
        }
    }

    /**
     * Moves the hero on the map. The camera is recentred after every key, including keys that do
     * nothing.
     */
    public void onKeyMove(int key) {
        switch (key) {
            case -62:
            case '3':
                player.moveUp();
                break;
            case -61:
            case '7':
                player.moveDown();
                break;
            case -60:
            case '9':
                player.moveRight();
                break;
            case -59:
            case '1':
                player.moveLeft();
                break;

            // Key -1 on the map leaves through changeScreen(20).
            case -1:
                canvas.changeScreen(20);
                break;

            default:
                break;
        }
        // Runs after the switch so that the view follows the move just made.
        updateCamera();
    }

    /**
     * Dialog key handler. subState decides what key -1 (accept) and key -4 (leave) do, and the
     * matching prompts come from drawDialogBox.
     */
    public void onKeyDialog(int key) {
        switch (subState) {
            case 0:
                if (key == -1) {
                    // The inn costs 10 gold and restores hp to maxHp. Re-entering scene 19 reloads
                    // the portrait and shows the result page.
                    if (player.gold >= 10) {
                        player.gold -= 10;
                        player.hp = player.maxHp;
                        subState = 1;// 好好休息
                    } else {
                        subState = 2;// 钱不够
                    }
                    setScene(19);
                } else if (key == -4) {
                    setScene(0);
                }
                break;
            case 1:
            case 2:
            case 4:
            case 6:
                if (key == -4)
                    setScene(0);
                break;
            case 3:
                if (key == -1)
                    setScene(16);
                if (key == -4)
                    setScene(0);
                break;
            case 5:
                if (key == -1)
                    setScene(15);
                if (key == -4)
                    setScene(0);
                break;
            // After a purchase or a failed purchase, key -1 returns to the shop list and key -4
            // shows the farewell page (subState 4) before leaving.
            case 7:
            case 8:
                if (key == -1)
                    setScene(16);
                if (key == -4) {
                    subState = 4;// 慢走
                    setScene(19);
                }
                break;
            // Armory results return to the armory list on key -1, or show the armory farewell page
            // (subState 6) on key -4.
            case 9:// 比不上原来的装备
            case 10:// "金钱不足"
            case 11:// 换上新装备
                if (key == -1)
                    setScene(15);// "购买"
                if (key == -4) {
                    subState = 6;
                    setScene(19);
                }
                break;
            // subStates 12 and 13 leave through the canvas instead of returning to the map. Only
            // 13 saves, and only on key -1.
            case 12:// 询问是否休息
                if (key == -1)
                    canvas.changeScreen(1);
                if (key == -4)
                    canvas.changeScreen(20);
                break;
            case 13:// 询问是否保存游戏
                if (key == -1) {
                    player.saveState();
                    canvas.changeScreen(20);// 保存游戏
                }
                if (key == -4)
                    canvas.changeScreen(20);// 不保存游戏
                break;
        }
    }

    /**
     * Battle menu handler. The four slots cycle with wrap-around, and either axis of the pad moves
     * the same way because the icons form a ring.
     */
    public void onKeyMenu(int key) {
        switch (key) {
            case -62:
            case -60:
            case '6':
            case '8':
                cursor = GameCanvas.stepBack(cursor, 4, true);
                // Slot 1 (magic) stays hidden until loadStory(3) sets magicUnlocked; one extra step
                // is enough because it is the only hidden slot.
                if (player.magicUnlocked == false) {// 魔法未解锁
                    if (cursor == 1) {
                        cursor = GameCanvas.stepBack(cursor, 4, true);
                    }
                }
                break;
            case -61:
            case -59:
            case '2':
            case '4':
                cursor = GameCanvas.stepForward(cursor, 4, true);
                if (player.magicUnlocked == false) {// 魔法未解锁
                    if (cursor == 1) {
                        cursor = GameCanvas.stepForward(cursor, 4, true);
                    }
                }
                break;
            case -1:
            case '5':
                // Slot 0 attacks, slot 1 opens magic, slot 2 opens the battle item list and slot 3
                // enters scene 13. Scene 13 returns to this menu on key -4.
                switch (cursor) {
                    case 0:
                        setScene(7);// 打怪
                        break;
                    case 1:
                        if (player.magicUnlocked) {
                            setScene(6);// 进入魔法
                        }
                        break;
                    case 2:
                        setScene(17);// 进入装备栏
                        break;
                    case 3:
                        setScene(13);
                        break;
                }
        }
    }

    /**
     * Magic menu handler. Both axes step through the four spells, key -4 returns to the battle
     * menu, and key 5 casts the selected spell.
     */
    public void onKeyMagic(int key) {
        switch (key) {
            case -62:
            case '6':
                selection = GameCanvas.stepBack(selection, 4, true);
                break;
            case -61:
            case '4':
                selection = GameCanvas.stepForward(selection, 4, true);
                break;
            // Keys '8' and '2' do the same as '6' and '4'.
            case -60:
            case '8':
                selection = GameCanvas.stepBack(selection, 4, true);
                break;
            case -59:
            case '2':
                selection = GameCanvas.stepForward(selection, 4, true);
                break;
            case -4:
                setScene(5);
                break;
            case -1:
            case '5':
                // Too little mana ignores the key and nothing is spent.
                if (player.mp < player.magicCosts[selection]) {
                    return;
                }
                player.mp -= player.magicCosts[selection];
                // The use count rises before the damage is worked out, so it feeds the
                // applyBattleDamage bonus of magicUses / 4, which grows after every fourth cast.
                player.magicUses[selection]++;
                // Spells 0..2 load image 28, 29 or 30 for the floating items. Spell 3 loads none,
                // because drawFloatingItems skips it.
                switch (selection) {
                    case 0:
                    case 1:
                    case 2:
                        // The image loaded here stays in itemImage until setScene(0) clears it.
                        itemImage = canvas.loadImage(28 + selection);
                        setScene(10);
                        return;
                    case 3:
                        setScene(10);
                        return;
                }
                return;
        }
    }

    /**
     * Handles the location the hero stepped on, chosen by player.eventParam. Values 0..2 open the
     * inn, pharmacy and armory dialogs. Values 3 and 4 move the hero with setPosition, and other
     * values do nothing.
     */
    public void enterLocation() {
        switch (player.eventParam) {
            case 0:
                subState = 0;// 旅馆
                setScene(19);
                break;
            case 1:
                subState = 3;// 药店
                setScene(19);
                break;
            case 2:
                subState = 5;// 装备店
                setScene(19);
                break;
            case 3:
                player.setPosition(1, 12, 8);
                break;
            case 4:
                player.setPosition(0, 48, 8);
                break;
        }
    }

    /**
     * Advances the timed scenes by one frame. Scene changes made here reset ticks, so each scene's
     * timing starts again from 0.
     */
    public void tick() {
        ticks++;
        switch (scene) {
            case 7:// player attack monster
                // From the fourth tick on the hero holds the attack pose. applyBattleDamage runs
                // each tick but hits once, because damageShown guards it.
                if (ticks > 3) {
                    attackAnim = 1;
                    applyBattleDamage();
                }
                if (ticks > 10) {
                    // After 10 ticks the enemy is either dead or strikes back.
                    if (enemyHp <= 0) {// 打死了
                        setScene(11);
                    } else {// 没打死，怪反击
                        setScene(8);
                    }
                }
                break;
            case 8:// monster attack
                // If this hit kills the hero, applyBattleDamage has already switched to scene 9
                // and reset ticks to 0, so the ticks > 10 check below cannot return to the menu in
                // the same call.
                if (ticks > 3) {
                    enemyAnim = 1;
                    applyBattleDamage();
                }
                // A surviving hero goes back to the battle menu for the next turn.
                if (ticks > 10)
                    setScene(5);
                break;
            case 10:
                if (ticks > 3) {
                    attackAnim = 1;
                }
                // Timeline of a spell: ticks 5..10 fly the items in, the ring grows to 2, 4 and 8
                // px at ticks 11, 13 and 15, becomes a 48 px dotted ring at 16, and the outcome is
                // decided at 17.
                if (ticks > 4 && ticks < 11) {
                    effectX += 10;
                    effectY += 10;
                } else if (ticks >= 11 && ticks < 17) {
                    if (ticks == 11) {
                        effectSize = 2;
                    }
                    if (ticks == 13) {
                        effectSize = 4;
                        // The hit lands once, at tick 13. For spell 3 it heals instead, so enemyHp
                        // is unchanged and the enemy counter-attacks.
                        applyBattleDamage();
                    }
                    if (ticks == 15) {
                        effectSize = 8;
                    }
                    if (ticks == 16) {
                        effectSize = 48;
                    }
                } else if (ticks >= 17) {
                    if (enemyHp <= 0) {
                        setScene(11);
                    } else {
                        setScene(8);
                    }
                }
                break;
            case 11:
                if (ticks > 10)
                    if (player.levelUp()) {// 升级则进入升级画面,默认会重置ticks
                        setScene(12);
                    } else {
                        // 不升级则返回游戏
                        setScene(0);
                        player.interact();
                    }
                break;
            case 12:
                if (ticks > 20) {
                    setScene(0);
                    player.interact();
                }
                break;

            // Battle intro: the wipe runs for 16 ticks and then the menu opens. sceneRunner.update
            // is called every tick, including the tick that changes the scene.
            case 14:
                if (ticks > 16)
                    setScene(5);
                // Called on every tick of the intro, including the last one.
                canvas.sceneRunner.update();
                break;

            // After the 16-tick fade the story restarts. loadStory(0) sets scene 4, so this branch
            // runs once, and the event fields are cleared after it.
            case 20:
                if (ticks > 16) {
                    loadStory(0);
                    player.eventIndex = -1;
                    player.eventType = 0;// reset to normal
                    player.eventParam = 0;// 否则结局后的新游戏在序章后又进入结局
                }
                break;
        }
    }

    /**
     * Draws the hero's map sprite, a 16x28 frame from one of two sheets. It is placed 1 px right
     * and 21 px up from the hero's screen point and made relative to the camera.
     */
    public void drawPlayer(Graphics g) {
        int x = player.screenX() + 1 - canvas.tileMap.cameraX;
        int y = player.screenY() - 21 - canvas.tileMap.cameraY;
        int frameIndex = player.tick;
        final int frameH = 28;
        final int frameW = 16;

        // Maps player.tick to a column: 0 and 2 use column 0, 3 uses column 2, and any other value
        // is used as it is (1 gives the middle column).
        switch (frameIndex) {
            case 0:
            case 2:
                frameIndex = 0;
                break;
            case 3:
                frameIndex = 2;
                break;
        }

        // moveState 0..3 picks the sheet and whether it is mirrored. The mirrored cases read
        // column 2 - frameIndex, so the walk cycle keeps its order when flipped.
        switch (player.moveState) {
            case 0:
                GameCanvas.drawRegion(g, canvas.heroSheetA, x, y, frameIndex * frameW, 0, frameW, frameH);
                break;
            case 1:
                GameCanvas.drawRegionFlipped(g, canvas.heroSheetB, x, y, (2 - frameIndex) * frameW, 0, frameW, frameH);
                break;
            case 2:
                GameCanvas.drawRegion(g, canvas.heroSheetB, x, y, frameIndex * frameW, 0, frameW, frameH);
                break;
            case 3:
                GameCanvas.drawRegionFlipped(g, canvas.heroSheetA, x, y, (2 - frameIndex) * frameW, 0, frameW, frameH);
                break;
        }
    }

    /**
     * Centres the 128x128 view on the hero. For a hero at (200, 100) the camera goes to (136, 36),
     * and negative values are held at 0.
     */
    public void updateCamera() {
        int playerScreenX = player.screenX();
        int playerScreenY = player.screenY();
        // 设置摄像机
        canvas.tileMap.cameraX = playerScreenX - 128 / 2;
        canvas.tileMap.cameraY = playerScreenY - 128 / 2;
        // Clamp to map bounds（不能看到地图外面）
        if (canvas.tileMap.cameraX < 0)
            canvas.tileMap.cameraX = 0;
        // When the centred x passes mapWidth*32 - 22 it is set to 490. The y test against
        // mapHeight*16 - 22 works the same way.
        if (canvas.tileMap.cameraX > TileMap.mapWidth * 32 - 22)
            canvas.tileMap.cameraX = 490;
        if (canvas.tileMap.cameraY < 0)
            canvas.tileMap.cameraY = 0;
        if (canvas.tileMap.cameraY > TileMap.mapHeight * 16 - 22)
            canvas.tileMap.cameraY = 490;
    }

    /**
     * Draws the four icons at the optionX/optionY positions. Icon i is column i of a 16x16 strip.
     * The highlighted icon is drawn a second time 2 px higher on odd ticks, so it bobs every
     * frame.
     */
    public void drawMenuIcons(Graphics g) {
        final int frameH = 16;
        final int frameW = 16;
        // In scene 5 slot 1 stays hidden until magic is unlocked, matching the cursor skip in
        // onKeyMenu.
        for (int i = 0; i < 4; i++) {
            if (scene == 5) {
                if (player.magicUnlocked || i != 1) {
                    GameCanvas.drawRegion(g, canvas.menuIcons, optionX[i], optionY[i], frameW * i, 0, frameW,
                            frameH);
                    if (i == cursor) {
                        // ticks & 1 alternates between 0 and 1, so the offset alternates between 0
                        // and 2 px.
                        GameCanvas.drawRegion(g, canvas.menuIcons, optionX[i], optionY[i] - 2 * (ticks & 1),
                                frameW * i, 0, frameW, frameH);
                    }
                }
            } else if (scene == 6) {
                GameCanvas.drawRegion(g, canvas.magicIcons, optionX[i], optionY[i], frameW * i, 0, frameW, frameH);
                if (i == selection) {
                    GameCanvas.drawRegion(g, canvas.magicIcons, optionX[i], optionY[i] - 2 * (ticks & 1),
                            frameW * i, 0, frameW, frameH);
                }
            }
        }
    }

    /**
     * Draws the battle field. The frame image goes first, then the ground panel mirrored to a
     * total width of 120 px, the hero and enemy standing on the panel's middle line y = 82, the
     * stats bar, the spell ring in scene 10, and the damage number when there is one.
     */
    public void drawBattle(Graphics g) {
        // 255 is pure blue in setColor(int). The fill clears the whole 128x128 screen.
        g.setColor(255);
        g.fillRect(0, 0, 128, 128);
        // The enemy image holds two frames side by side; enemyAnim 0 or 1 selects the frame and
        // also moves the enemy 20 px left.
        int halfW = enemyImage.getWidth() / 2;
        int imageH = enemyImage.getHeight();
        // Used only for the mirrored ground image.
        directGraphics = DirectUtils.getDirectGraphics(g);
        int boxY = 68;
        int boxX = 4;

        final int boxW = 60;
        final int boxH = 28;
        final int playerHeight = 28;
        final int playerWidth = 19;

        g.drawImage(canvas.frameImage, 0, 0, 20);
        g.drawImage(canvas.groundImage, boxX, boxY, 20);
        // The right half of the panel is the left half mirrored.
        directGraphics.drawImage(canvas.groundImage, boxX + boxW, boxY, 20, DirectGraphics.FLIP_HORIZONTAL);
        // Example: an enemy 60 px wide gives halfW 30 and is placed at x 84, or at 64 when
        // enemyAnim is 1.
        int imageX = 128 - boxX - 10 - halfW - enemyAnim * 20;
        // The hero frame is 19x28. The attack frame is column 1 and is shifted 20 px right.
        GameCanvas.drawRegion(g, canvas.heroBattleImage, boxX + 16 + attackAnim * 20, boxY + (boxH >> 1) - playerHeight,
                attackAnim * playerWidth, 0, playerWidth, playerHeight);
        GameCanvas.drawRegion(g, enemyImage, imageX, boxY + (boxH >> 1) - imageH, halfW * enemyAnim, 0, halfW,
                imageH);

        drawBattleStats(g);

        int textX = boxX;
        int textY = boxY;

        // By default the ring is centred on the enemy: a 48 px ring on a 30 px wide enemy starts
        // at 128 - 4 - 10 - 15 - 24 = 75.
        int circleX = 128 - boxX - 10 - (halfW >> 1) - (effectSize >> 1);
        int circleY = boxY + (boxH >> 1) - (imageH >> 1) - (effectSize >> 1);

        if (scene == 10) {
            switch (selection) {
                case 0:
                    g.setColor(0xD3C8F4);
                    break;
                case 1:
                    g.setColor(0xFEEF03);
                    break;
                case 2:
                    g.setColor(0xFEC203);
                    break;
                case 3:
                    // The healing spell centres its ring on the hero instead of the enemy.
                    circleX = boxX + 16 + 9 - (effectSize >> 1);
                    circleY = boxY + (boxH >> 1) - 14 - (effectSize >> 1);
                    g.setColor(0xFFFFFF);
                    break;
            }
            // Only the last, 48 px ring is dotted.
            if (effectSize == 48) {
                // The dotted ring is reset to solid right after, so later drawing is not affected.
                g.setStrokeStyle(Graphics.DOTTED);
            }
            g.drawArc(circleX, circleY, effectSize, effectSize, 0, 360);
            g.setStrokeStyle(Graphics.SOLID);
        }

        // Nothing more to draw before the first hit of the scene.
        if (damageShown == 0) {
            return;
        }

        // Text for the player's hits and spells goes above the enemy at y 72 - imageH. Text for
        // enemy hits goes above the hero.
        if (scene == 7 || scene == 10) {
            textX = imageX + 10;
            textY = boxY + (boxH >> 1) - 10 - imageH;
        } else if (scene == 8) {
            textX = boxX + playerWidth;
            textY = boxY + (boxH >> 1) - 10 - playerHeight;
        }

        g.setColor(0xFF0000);
        // The healing spell shows its number in white near the hero, at (23, 16).
        if (scene == 10 && selection == 3) {
            g.setColor(0xFFFFFF);
            textX = 23;
            textY = boxY - (boxH >> 1) - 10 - playerHeight;
        }
        // Anchor 20 is TOP|LEFT. The black copy is drawn one pixel down and right after the red
        // one.
        g.drawString("-" + damageShown, textX, textY, 20);
        g.setColor(0);
        g.drawString("-" + damageShown, textX + 1, textY + 1, 20);
    }

    /**
     * Draws the reward or level-up popup, a 96x64 panel at (16, 64) at the bottom of the screen.
     */
    private void drawResultPopup(Graphics g) {
        final int boxW = 96;
        final int boxH = 64;
        final int yOffset = 128 - boxH;
        // Centres the box: (128 - 96) / 2 = 16.
        final int boxX = (128 - boxW) >> 1;
        int y = yOffset;
        canvas.drawPanel(g, boxX, y, boxW, boxH, 0);
        g.setColor(0xFFFFFF);
        if (scene == 11) {
            g.drawString("获得经验值  " + player.expGain, 64, y + 14, 17);
            g.drawString("获得金钱  " + player.goldGain, 64, y + 34, 17);
        } else if (scene == 12) {
            g.drawImage(portrait, 64, y, 33);
            y += 6;
            g.drawString("等级   " + (player.level - player.levelGain) + "-->" + player.level,
                    64, y + 2, 17);
            y += 14;
            // From tick 8 one more stat gain appears every 2 ticks, so the last one shows at tick
            // 18, before tick ends the scene at 21.
            if (ticks < 8)
                return;

            g.drawString("生命 +" + player.hpGain, boxX + 4, y, 20);
            if (ticks < 10)
                return;
            g.drawString("魔法 +" + player.mpGain, 68, y, 20);
            y += 14;
            if (ticks < 12)
                return;
            g.drawString("攻击 +" + player.attackGain, boxX + 4, y, 20);
            if (ticks < 14)
                return;
            g.drawString("防御 +" + player.defenseGain, 68, y, 20);
            y += 14;
            if (ticks < 16)
                return;
            g.drawString("魔力 +" + player.magicGain, boxX + 4, y, 20);
            if (ticks < 18)
                return;
            g.drawString("精神 +" + player.spiritGain, 68, y, 20);
        }
    }

    /**
     * Draws the shop (scene 16) or armory (scene 15) list. Rows are 15 px high from y 4 and are
     * highlighted in red under the cursor.
     */
    public void drawItemList(Graphics g) {
        canvas.drawPanel(g, 0, 0, 128, 128, 0);
        final int boxX = 4;
        final int w = 112;
        g.setColor(0xCC6565);
        if (scene == 16) {
            // Shop row i shows the four-character name at i*4 in shopNames and its price, then the
            // description popup for the highlighted row.
            g.fillRect((128 - w) >> 1, boxX + cursor * 15, w, 15);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < 7; i++) {
                // Anchor 17 centres the name on x 32. The price is centred on x 96.
                g.drawSubstring(player.shopNames, i * 4, 4, 32, boxX + i * 15, 17);
                g.drawString(player.priceList[i] + " 金币", 96, boxX + i * 15, 17);
            }
            drawCursorBox(g);
        }

        if (scene == 15) {
            // The armory uses row 0 for its heading, so the highlight and the items sit one row
            // lower (cursor + 1).
            g.fillRect((128 - w) >> 1, boxX + (cursor + 1) * 15, w, 15);
            g.setColor(0xFFFFFF);
            // Example: page 1 reads characters 2..3 of categoryNames.
            g.drawString(categoryNames.substring(2 * page, 2 * page + 2) + "(4,6切换)", 64, boxX,
                    17);
            int index = 0;
            String armoryNames = null;
            for (int i = 0; i < 6; i++) {
                // The same killCount / 10 limit that onKeyArmory uses, so only buyable rows are
                // listed.
                if (i <= player.killCount / 10) {
                    index = page * 6 + i;
                    // Twenty-four names of five characters each (space padded), six per category,
                    // in page order.
                    armoryNames = "木棍   木剑   铁剑   精钢剑  斩龙剑  流星剑  木杖   桃木杖  银杖   精灵之杖 神圣之杖 蓝天之心 皮甲   铁甲   护心镜  精钢甲  泰坦战甲 玄武战甲 铜指环  银指环  玉指环  翡翠指环 宝石指环 陨铁指环 ";
                    // Item index page*6 + i selects characters index*5 to index*5+4: page 1, row 2
                    // gives index 8, characters 40..44.
                    g.drawSubstring(armoryNames, index * 5, 5, 32, boxX + (i + 1) * 15, 17);
                    g.drawString(player.itemValues[index] * 2 + " 金币",
                            96, boxX + (i + 1) * 15, 17);
                }
            }
        }
        canvas.drawSoftKeyLeft(g, "付钱", 0xFFFFFF);
        canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
    }

    /**
     * Draws a 78x26 description box just under the highlighted row. It is skipped when none of
     * that item is held, except in the shop, where it is always shown.
     */
    public void drawCursorBox(Graphics g) {
        final int boxX = 4;
        if (player.items[cursor] == 0 && scene != 16) {
            return;
        }
        g.setColor(0);
        // For cursor 2 the box top is 4 + 30 + 13 = 47, and the text sits 6 px lower at 53.
        g.fillRect(32, boxX + cursor * 15 + 13, 78, 26);
        g.setColor(0xFFFFFF);
        g.drawRect(32, boxX + cursor * 15 + 13, 78, 26);
        g.setColor(0xFFFF00);
        // Six characters from cursor*6, centred on x 71.
        g.drawSubstring(itemDescriptions, cursor * 6, 6, 71, boxX + cursor * 15 + 13 + 6, 17);
    }

    /**
     * Draws the held items. Each item keeps its fixed row i, so missing items leave gaps while the
     * cursor still moves over all seven rows.
     */
    public void drawItemMenu(Graphics g) {
        canvas.drawPanel(g, 0, 0, 128, 128, 0);
        final int boxX = 4;
        final int w = 112;
        g.setColor(0xCC6565);
        g.fillRect((128 - w) >> 1, boxX + cursor * 15, w, 15);
        g.setColor(0xFFFFFF);
        // Stays true when nothing is listed, and then a single message replaces the popup.
        boolean noItems = true;
        for (int i = 0; i < 7; i++) {
            if (player.items[i] > 0) {
                // Checked before noItems is cleared, so holding only slot 6 in scene 17 counts as
                // holding nothing.
                if (scene == 17 && i == 6) {// 场景17中不显示回到村庄
                    continue;
                }
                noItems = false;
                g.drawSubstring(player.shopNames, i * 4, 4, 32, boxX + i * 15, 17);
                g.drawString("数量 " + player.items[i], 96, boxX + i * 15, 17);
            }
        }
        if (noItems) {
            g.drawString("无任何可用物品", 64, boxX, 17);
        } else {
            drawCursorBox(g);
        }
        canvas.drawSoftKeyLeft(g, "使用", 0xFFFFFF);
        canvas.drawSoftKeyRight(g, "返回", 0xFFFFFF);
    }

    /**
     * Wipes eight 16 px bands left to right, each starting one tick after the band above. Scene 14
     * uses the colour value 1595640, and other scenes use black.
     */
    private void drawTransition(Graphics g) {
        if (scene == 14) {
            g.setColor(1595640);
        } else {
            g.setColor(0x000000);
        }
        for (int i = 0; i < 8; i++) {
            if (ticks - i < 8) {
                // Until ticks passes i, band i covers x 8..127. After that its left edge moves 16
                // px per tick: band 2 at ticks 5 starts at x 48 and is 80 px wide. The band is
                // gone once ticks - i reaches 8, so all of them are gone by tick 15.
                int step = (i >= ticks) ? 8 : (ticks - i) * 16;
                g.fillRect(step, i * 16, 128 - step, 16);
            }
        }
    }

    /**
     * Draws the 128x47 dialog panel at y 81 with the portrait and the two lines and soft-key
     * labels for subState. The labels match the keys onKeyDialog accepts.
     */
    public void drawDialogBox(Graphics g) {
        final int boxW = 128;
        final int boxH = 47;
        final int y = 128 - boxH;
        canvas.drawPanel(g, (128 - boxW) >> 1, y, boxW, boxH, 0);
        g.setColor(0xFFFFFF);
        // Anchor 36 is BOTTOM|LEFT, so the portrait stands on top of the panel.
        g.drawImage(portrait, 0, y, 36);
        switch (subState) {
            case 0:
                g.drawString("需要住宿么？", 64, y + 4, 17);
                g.drawString("一晚上十个金币。", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "确定", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "取消", 0xFFFFFF);
                break;
            case 1:
                g.drawString("多加小心", 64, y + 4, 17);
                g.drawString("别再受伤了。", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 2:
                g.drawString("不好意思,", 64, y + 4, 17);
                g.drawString("你的钱不够。", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 3:
                g.drawString("远方的旅人,", 64, y + 4, 17);
                g.drawString("想要什么东西?", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "购买", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 4:
                g.drawString("旅途艰险,", 64, y + 4, 17);
                g.drawString("一路小心!", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 5:
                g.drawString("年轻人,", 64, y + 4, 17);
                g.drawString("要买装备么?", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "购买", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 6:
                g.drawString("精灵族的工艺,", 64, y + 4, 17);
                g.drawString("可是有口皆碑的!", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 7:
                g.drawString("注意收拾好了", 64, y + 4, 17);
                g.drawString("还要什么吗?", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "继续", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 8:
                g.drawString("客人，你的钱不够。", 64, y + 4, 17);
                g.drawString("要点别的么?", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "购买", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 9:
                g.drawString("这个比不上你原来的,", 64, y + 4, 17);
                g.drawString("再选选吧", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "继续", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 10:
                g.drawString("你的钱不够,", 64, y + 4, 17);
                g.drawString("精灵也要生存阿!", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "购买", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 11:
                g.drawString("新装备已经换下了,", 64, y + 4, 17);
                g.drawString("旧的", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "继续", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "离开", 0xFFFFFF);
                break;
            case 12:// 准备休息么？
                g.drawString("远方的旅人，？", 64, y + 4, 17);
                g.drawString("准备休息么？", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "离开", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "返回", 0xFFFFFF);
                break;
            case 13:// 保存游戏
                g.drawString("真的要把经历记录在", 64, y + 4, 17);
                g.drawString("旅行之书上么？", 64, y + 4 + 13, 17);
                canvas.drawSoftKeyLeft(g, "确定", 0xFFFFFF);
                canvas.drawSoftKeyRight(g, "取消", 0xFFFFFF);
                break;
        }
    }

    /**
     * Draws three copies of the spell image centred (anchor 3) at effectX/effectY and 12 px either
     * side. Spell 3 has no image.
     */
    public void drawFloatingItems(Graphics g) {
        if (selection == 3) {
            return;
        }
        // itemImage is the image loaded by onKeyMagic for the spell just cast.
        g.drawImage(itemImage, effectX, effectY, 3);
        g.drawImage(itemImage, effectX - 12, effectY + 6, 3);
        g.drawImage(itemImage, effectX + 12, effectY + 4, 3);
    }

    /**
     * Enemy stats come from per-monster tables, raised by one per 3 kills (spirit excepted):
     * killCount 9 adds 3 to hp, attack, defense and magic.
     */
    public void enterBattle(int monsterIndex) {
        AudioManager.stop();
        // The enemy image is chosen by player.eventParam, not by monsterIndex. setScene(0) clears
        // all of these images.
        enemyImage = canvas.loadImage(23 + player.eventParam);// 动态加载
        canvas.magicIcons = canvas.loadImage(31);
        canvas.menuIcons = canvas.loadImage(32);
        canvas.frameImage = canvas.loadImage(33);
        canvas.groundImage = canvas.loadImage(34);
        canvas.hudImage = canvas.loadImage(35);
        // Example: 9 kills give diff 3.
        int diff = player.killCount / 3;
        enemyMaxHp = player.monsterHp[monsterIndex] + diff;
        enemyHp = enemyMaxHp;
        enemyAttack = player.monsterAttack[monsterIndex] + diff;
        enemyDefense = player.monsterDefense[monsterIndex] + diff;
        enemyMagic = player.monsterMagic[monsterIndex] + diff;
        enemySpirit = player.monsterSpirit[monsterIndex];
        // Opens with the intro wipe. tick moves to the battle menu after 16 ticks.
        setScene(14);
    }

    /**
     * Applies one hit for the current scene. Each damage is the attacker's value minus the
     * defender's, but at least 1: attack 12 against defense 15 does 1. Because of the guard below,
     * the repeated calls from tick apply one hit per scene.
     */
    private void applyBattleDamage() {
        // setScene clears damageShown, so the guard resets at each new attack or spell scene.
        if (damageShown != 0) {
            return;
        }
        if (scene == 7) {// player attack enemy
            // A plain attack compares player attack with enemy defense.
            if (player.attack > enemyDefense) {
                damageShown = player.attack - enemyDefense;
            } else {// 最少要攻击到
                damageShown = 1;
            }
            enemyHp -= damageShown;
        }

        else if (scene == 8) {// enemy attack player
            // When the event parameter is 2 or 4, the enemy hits with magic against the
            // player's spirit instead of attack against defense.
            if (player.eventParam == 2 || player.eventParam == 4) {
                if (enemyMagic > player.spirit) {
                    damageShown = enemyMagic - player.spirit;
                } else {// 最少要攻击到
                    damageShown = 1;
                }
            } else {
                if (enemyAttack > player.defense) {
                    damageShown = enemyAttack - player.defense;
                } else {// 最少要攻击到
                    damageShown = 1;
                }
            }

            // A hit that takes hp to 0 or below stops the music and switches straight to the
            // defeat scene.
            player.hp -= damageShown;
            // tick then sees scene 9, which has no timed behaviour, so the battle stops until key
            // -4.
            if (player.hp <= 0) {
                AudioManager.stop();
                setScene(9);
            }

        } else if (scene == 10) {// use item
            // Spells: 0 uses twice the attack against defense, 1 uses magic against spirit, 2 uses
            // twice the magic against spirit, and 3 heals.
            switch (selection) {
                case 0:
                    if (player.attack * 2 > enemyDefense) {
                        damageShown = player.attack * 2 - enemyDefense;
                    } else {// 最少要攻击到
                        damageShown = 1;
                    }
                    // The bonus is a quarter of the uses, rounded down: 9 casts add 2.
                    damageShown += (player.magicUses[selection] >> 2);// 使用次数加成
                    enemyHp -= damageShown;
                    break;
                case 1:
                    if (player.magic > enemySpirit) {
                        damageShown = player.magic - enemySpirit;
                    } else {// 最少要攻击到
                        damageShown = 1;
                    }
                    damageShown += (player.magicUses[selection] >> 2);
                    enemyHp -= damageShown;
                    break;
                case 2:
                    if (player.magic * 2 > enemySpirit) {
                        damageShown = player.magic * 2 - enemySpirit;
                    } else {// 最少要攻击到
                        damageShown = 1;
                    }
                    damageShown += (player.magicUses[selection] >> 2);
                    enemyHp -= damageShown;
                    break;
                case 3:
                    // The heal is 20 plus the same use bonus, and hp is capped at maxHp.
                    damageShown = 20;
                    damageShown += (player.magicUses[selection] >> 2);
                    player.hp += damageShown;
                    if (player.hp > player.maxHp) {
                        player.hp = player.maxHp;
                    }
                    break;
            }
        }
    }

    /**
     * Draws the stats bar, one HUD image on each half at y 93. It carries hero and enemy gauges 40
     * px wide at x 16 and x 80, with hp on the upper row and the second gauge 9 px below.
     */
    public void drawBattleStats(Graphics g) {
        int boxY = 128 - 35;
        g.drawImage(canvas.hudImage, 0, boxY, 20);
        g.drawImage(canvas.hudImage, 128 >> 1, boxY, 20);

        // Each gauge is redrawn from the current values every frame, so hp changes show on the
        // next render.
        drawGauge(g, 16, boxY + 8, 40, player.maxHp, player.hp, 0xFFFFFF, 0xFF0000);
        drawGauge(g, 16, boxY + 8 + 9, 40, player.maxMp, player.mp, 0xFFFFFF, 0x0000FF);
        drawGauge(g, (128 >> 1) + 16, boxY + 8, 40, enemyMaxHp, enemyHp, 0xFFFFFF,
                0xFF0000);
        drawGauge(g, (128 >> 1) + 16, boxY + 8 + 9, 40, enemyMaxHp, 0, 0xFFFFFF, 0x0000FF);
    }

    /**
     * Draws a two-pixel bar: a color1 line on top and a color2 line under it. Its length is
     * proportional to currentValue / maxValue.
     */
    public void drawGauge(Graphics g, int x, int y, int maxWidth, int maxValue, int currentValue, int color1,
            int color2) {
        if (maxValue <= 0)
            return;
        if (currentValue < 0)
            return;

        // Integer scaling: 30 of 120 in 40 px gives 10 px. A maxValue of 0 or less returns before
        // this to avoid dividing by zero, and a negative value draws nothing.
        int width = (currentValue * maxWidth) / maxValue;

        g.setColor(color1);
        g.drawLine(x, y, x + width - 1, y);// 绘制宽一个像素
        g.setColor(color2);
        g.drawLine(x, y + 1, x + width - 1, y + 1);
    }

    // 从资源文件 /t 读取剧情
    public void loadStory(int index) {
        // Loads story index from /t and starts the story scene. The file holds a story count byte,
        // a short for the total line entries, six-byte records per story (first line, line count,
        // text start, text byte count), two-byte line entries, and then UTF-8 text. The stream is
        // read forward only, so each skip moves from the current position to the next needed
        // field. setScene(4) runs first so the dialogue counters are reset.
        setScene(4);
        // Story 3 turns on the magic slot for the battle menu.
        if (index == 3) {
            player.magicUnlocked = true;// 魔法开放
        }
        DataInputStream dis = null;
        try {
            // An absolute path, read through the class loader of String.
            dis = new DataInputStream("".getClass().getResourceAsStream("/t"));
            int storyCount = dis.readUnsignedByte();// 文件开始的信息，剧情数目
            int lineDataCount = dis.readUnsignedShort();// 段落总数
            // Moves to record index. Story 2 skips 12 bytes.
            dis.skip(index * 6);// 定位段落索引
            int lineIndex = dis.readUnsignedByte();// 由索引读取行索引
            lineCount = dis.readByte();
            int textStart = dis.readUnsignedShort();// 文本偏移
            int textByteCount = dis.readUnsignedShort();// 文本字节数
            // 定位行数据
            dis.skip((storyCount - index - 1) * 6);
            // Two bytes per paragraph, as drawDialogue and onKeyStory index it.
            lineData = new byte[lineCount * 2];
            // After the record table, skipping to this story's first line entry.
            dis.skip(lineIndex * 2);
            dis.read(lineData);
            // 定位文本
            dis.skip((lineDataCount - lineIndex - lineCount) * 2);
            dialogText = "";
            // textStart is a byte offset from the start of the text block, reached once the
            // remaining line entries are skipped.
            dis.skip(textStart);
            byte[] dialogBuf;
            dialogBuf = new byte[textByteCount];
            dis.read(dialogBuf);
            // Decoding turns byte counts into the character offsets the dialogue code uses.
            dialogText = new String(dialogBuf, 0, textByteCount, "UTF-8");
            portrait = null;
            // 加载立绘
            portrait = canvas.loadImage(lineData[(dialogIndex << 1) + 1]);// 动态图像加载

        } catch (Exception e) {
        }
        // Any read error leaves the fields as far as they were filled. The stream is closed on
        // both paths.
        GameCanvas.closeStream(dis);
    }

    /**
     * Draws the story box at y 86 with the portrait, a name tag and up to two rows of nine
     * characters. It records charsDrawn so that onKeyStory can move the offsets to the next page.
     */
    private void drawDialogue(Graphics g) {
        int startX = 4;
        int startY = 86;
        // 绘制人物图像
        g.drawImage(portrait, startX, startY - 6, 36);
        g.setColor(0xABABAB);
        // The panel drawn next covers the same area.
        g.drawRect(startX, startY, 128 - startX - 1 - 1, 42);
        canvas.drawPanel(g, 0, startY, 128, 42, 0);

        int nameW = 59;
        int nameH = 15;
        int nameX = 1;
        int nameY = startY - 7;
        g.setColor(0xCC6655);
        g.fillRect(nameX + 1, nameY + 1, nameW - 1, nameH - 1);
        g.setColor(0xAA4444);
        g.drawRoundRect(nameX, nameY, nameW, nameH, 2, 2);

        g.setColor(0xFFFFFF);
        // The speaker name comes from the same byte that picks the portrait: index 2 gives
        // characters 8..11. Each name is padded to four characters.
        g.drawSubstring("忽雷  天使  天空卫士罗兰  拉姆扎 菲尔  蒂娜  ", 4 * lineData[(dialogIndex << 1) + 1], 4,
                nameX + 2 + 1, nameY + 2, 20);

        g.setColor(0xFFFFFF);
        // Length of the current paragraph in characters, the first of its two bytes.
        int lineLength = lineData[dialogIndex << 1];// 当前段落的字符数
        charsDrawn = 0;
        // 第一行-->顶行，每行最多9个字符
        int charsToDraw = 9;
        // The first row shows at most 9 characters, fewer near the end of the paragraph.
        if (lineLength - charOffset < 9) {
            charsToDraw = lineLength - charOffset;
        }
        // Example: a 25-character paragraph shows 9 + 9 on the first page (charsDrawn 18) and then
        // 7 with an empty second row.
        charsDrawn += charsToDraw;
        g.drawSubstring(dialogText, textOffset, charsToDraw, startX + 2, startY + 10, 20);
        // The second row continues straight after the first in dialogText.
        int nextOffset = textOffset + charsToDraw;
        int shownChars = charOffset + charsToDraw;
        // 第二行-->底行
        int secondLineChars = 9;
        if (lineLength - shownChars < 9) {
            secondLineChars = lineLength - shownChars;
        }
        // The second row is skipped when the first row has reached the end of the paragraph.
        if (secondLineChars > 0) {
            charsDrawn += secondLineChars;
            g.drawSubstring(dialogText, nextOffset, secondLineChars, startX + 2, startY + 10 + 14, 20);
        }
    }

    /**
     * Story key handler. Key '5' turns the page, and key -7 ends the story at once through
     * player.interact.
     */
    private void onKeyStory(int key) {
        switch (key) {
            case -7:
                player.interact();
                break;
            case '5':
                // Moves both offsets past what was on screen. textOffset is never rewound, so the
                // next paragraph starts right after this one in dialogText.
                textOffset += charsDrawn;
                charOffset += charsDrawn;
                // Once the paragraph is used up, the story moves to the next paragraph, or ends
                // after the last one.
                if (charOffset >= lineData[(dialogIndex << 1)]) {
                    charOffset = 0;
                    // Ends through player.interact when no paragraph is left.
                    if (++dialogIndex >= lineCount) {
                        player.interact();
                        break;
                    }
                    // A new paragraph may have a new speaker, so its portrait is loaded again.
                    portrait = null;
                    portrait = canvas.loadImage(lineData[(dialogIndex << 1) + 1]);// 动态图像加载
                }
                break;
        }
    }
}
