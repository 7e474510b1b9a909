/*
 * Plays the game through GameTestCase's helpers: keys, ticks and direct writes to hero fields set
 * up a case, then scene numbers, sub-states, stats and grid positions are checked. Positions are
 * half-tile grid units, so tile t in a comment covers grid 2t and 2t+1. A step into a story
 * point's tile starts it while the hero stays outside. The wipes hold their scene for 16 ticks and
 * change it on the 17th.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job the game offers, played with the phone's keys. */
public class GameTest extends GameTestCase {

    @Test
    public void theMidletShowsTheTitle() {
        // The current display belongs to the MIDlet EmulatorRunner booted, not to this test's
        // canvas, so this checks what startApp left showing.
        GameCanvas shown = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        assertEquals(1, shown.screen);
    }

    @Test
    public void aNewGamePlaysTheWipeAndTheIntroThenShowsTheMap() {
        // -1 selects the title's first entry, a new game, since the store is empty and the cursor
        // starts at 0.
        key(-1);
        assertEquals(40, hero.hp);
        assertEquals(10, hero.mp);
        assertEquals(10, hero.attack);
        assertEquals(5, hero.defense);
        assertEquals(20, hero.gold);
        assertEquals(22, hero.gridX);
        assertEquals(26, hero.gridY);
        // The wipe holds scene 20 for 16 ticks; the 17th moves to the intro, scene 4, with a
        // portrait.
        tick(16);
        assertEquals(20, scene.scene);
        tick(1);
        assertEquals(4, scene.scene);
        assertNotNull(scene.portrait);
        key(-7);
        assertEquals(0, scene.scene);
    }

    @Test
    public void walkingStepsHalfTilesStopsAtWaterAndTheEdgeAndTakesTheDoors() {
        newGame();
        int cameraX = canvas.tileMap.cameraX;
        key(-62);
        assertEquals(22, hero.gridX);
        assertEquals(25, hero.gridY);
        assertEquals(cameraX + 8, canvas.tileMap.cameraX);
        stepFrom(16, 10, -59); // the lake at tiles 4..7
        // Grid 16 is tile 8, so the step would enter tile 7 of the lake and the hero stays at 16.
        assertEquals(16, hero.gridX);
        // At grid x 0 the map's edge stops the same step.
        stepFrom(0, 40, -59);
        assertEquals(0, hero.gridX);
        enterGroup1();
        assertEquals(1, canvas.tileMap.currentGroup);
        assertEquals(12, hero.gridX);
        assertEquals(9, hero.gridY);
        // Four steps take gridY from 9 to 5, inside tile row 2, where the door leads back to group
        // 0.
        key(-62, -62, -62, -62); // the door back at tile 6, 2
        assertEquals(0, canvas.tileMap.currentGroup);
        assertEquals(48, hero.gridX);
        assertEquals(9, hero.gridY);
    }

    @Test
    public void aStoryPointPagesToItsEndOrEndsAtOnceAndIsThenSpent() {
        newGame();
        // Five steps take gridY from 26 to 31 unhindered; the sixth would enter grid 32, tile row
        // 16, so the story starts and the hero stays at 31.
        key(-61, -61, -61, -61, -61);
        assertEquals(0, scene.scene);
        key(-61); // story 1 at tile 11, 16
        assertEquals(4, scene.scene);
        assertEquals(31, hero.gridY);
        // The first '5' turns a page and the second closes the story on its last page.
        key('5');
        assertEquals(4, scene.scene);
        key('5');
        assertEquals(0, scene.scene);
        // The same step now reaches grid 32: the spent point no longer stops the hero.
        key(-61);
        assertEquals(32, hero.gridY);
        stepFrom(36, 30, -62); // story 2 at tile 18, 14
        assertEquals(4, scene.scene);
        // -7 ends the story at once, whatever page is showing.
        key(-7);
        assertEquals(0, scene.scene);
        // From grid 30 to 29 enters tile row 14, free now that story 2 is spent.
        key(-62);
        assertEquals(29, hero.gridY);
    }

    @Test
    public void aBattleWonGivesRewardsAndALevelThenSpendsThePoint() {
        newGame();
        stepFrom(14, 26, -59); // monster 0 at tile 6, 13
        assertEquals(14, scene.scene);
        assertEquals(20, scene.enemyHp);
        tick(16);
        assertEquals(14, scene.scene);
        tick(1);
        assertEquals(5, scene.scene);
        key('5');
        // Four ticks after the attack key the hit lands; seven more hand the turn to the monster
        // in scene 8.
        tick(4);
        // Each hero hit does attack 10 minus 3, so 20 HP takes three hits: 13, 6, then -1.
        assertEquals(20 - (10 - 3), scene.enemyHp);
        tick(7);
        assertEquals(8, scene.scene);
        tick(4);
        // The monster hits for 9 minus the hero's defense 5.
        assertEquals(40 - (9 - 5), hero.hp);
        tick(7);
        assertEquals(5, scene.scene);
        key('5');
        // 22 ticks cover a full round of both turns; the third attack then wins.
        tick(22);
        key('5');
        // Eleven ticks after the last hit the rewards scene 11 shows, eleven more the level-up
        // scene 12, and 21 more return to the map.
        tick(11);
        assertEquals(11, scene.scene);
        assertEquals(1, hero.killCount);
        assertEquals(20 + hero.goldGain, hero.gold);
        assertEquals(hero.expGain, hero.exp);
        // The gold gain is random, so it is only held to 5..8.
        assertTrue(hero.goldGain >= 5 && hero.goldGain <= 8);
        assertTrue(text().contains("获得经验值  " + hero.expGain + "\n获得金钱  " + hero.goldGain + "\n"));
        tick(11);
        assertEquals(12, scene.scene);
        assertEquals(2, hero.level);
        assertEquals(hero.maxHp, hero.hp);
        tick(21);
        assertEquals(0, scene.scene);
        // The monster's point is disabled, so it cannot start this battle again.
        assertEquals(0, hero.pointEnabled[hero.eventIndex]);
        assertEquals(25, hero.gridY);
    }

    @Test
    public void aBattleLostShowsTheDeathScreenWhoseKeyGoesToTheTitle() {
        newGame();
        enterGroup1();
        // In group 1, gridX 20 to 19 enters tile 9, where monster 3 beats a starting hero.
        stepFrom(20, 18, -59); // monster 3 at tile 9, 9
        fight();
        assertEquals(9, scene.scene);
        assertTrue(hero.hp <= 0);
        key(-4);
        assertEquals(1, canvas.screen);
    }

    @Test
    public void magicCostsItsMpAndDamagesWithTheUseBonusAndTheFourthHeals() {
        newGame();
        // Story 3 is played first; the potion test shows that without it the battle cursor skips
        // magic.
        stepFrom(40, 42, -62); // story 3 at tile 20, 20
        key(-7);
        stepFrom(14, 26, -59);
        tick(17);
        // '8' moves from attack to magic and '5' opens the spell list, scene 6.
        key('8', '5');
        assertEquals(6, scene.scene);
        // Set before casting so the use bonus applies: twice the attack, 20, minus 3, and 2 more.
        hero.magicUses[0] = 7;
        key('5');
        assertEquals(10 - 5, hero.mp);
        tick(13);
        assertEquals(20 - (10 * 2 - 3) - 2, scene.enemyHp);
        tick(15);
        assertEquals(5, scene.scene);
        hero.hp = 10;
        // '2' from the first spell wraps to the last, the fourth, which costs 2 MP and heals 20,
        // from 10 to 30.
        key('8', '5', '2', '5');
        assertEquals(5 - 2, hero.mp);
        tick(13);
        assertEquals(30, hero.hp);
    }

    @Test
    public void potionsWorkInBattleAndFromTheMenuButTheScrollOnlyFromTheMenu() {
        newGame();
        // One scroll is given so that its use can be tried in battle and from the menu.
        hero.items[6] = 1;
        stepFrom(14, 26, -59);
        tick(17);
        hero.hp = 1;
        key('8', '5'); // magic is locked: the cursor skips to the items
        assertEquals(17, scene.scene);
        // '5' uses item 0, the one starting potion: HP 1 becomes 36 and the count drops to 0.
        key('5');
        assertEquals(36, hero.hp);
        assertEquals(0, hero.items[0]);
        // '2' wraps to the scroll, which does nothing in battle and keeps its count.
        key('2', '5');
        assertEquals(1, hero.items[6]);
        key(-4);
        fight();
        tick(33);
        assertEquals(0, scene.scene);
        hero.mp = 1;
        // -1 opens the menu and '8' '5' picks its second item, the item list, scene 18.
        key(-1, '8', '5');
        assertEquals(18, scene.scene);
        key('8', '8', '8', '5');
        assertEquals(hero.maxMp, hero.mp);
        // The scroll is used from the menu: it is consumed and returns the hero to the start, grid
        // 22, 26.
        key('8', '8', '8', '5');
        assertEquals(0, hero.items[6]);
        assertEquals(22, hero.gridX);
        assertEquals(26, hero.gridY);
        // -4 from the item list goes back to the in-game menu, screen 20.
        key(-4);
        assertEquals(20, canvas.screen);
    }

    @Test
    public void theInnRestsForTenGoldButNotOnLess() {
        newGame();
        hero.hp = 5;
        // From grid 18 the step enters grid 17, tile 8, where the inn is.
        stepFrom(18, 22, -59); // the inn at tile 8, 11
        assertEquals(19, scene.scene);
        // -1 pays 10 of the 20 gold and fills HP to 40.
        key(-1);
        assertEquals(10, hero.gold);
        assertEquals(40, hero.hp);
        key(-4);
        assertEquals(0, scene.scene);
        hero.hp = 5;
        hero.gold = 9;
        stepFrom(18, 22, -59);
        // With 9 gold the rest is refused: subState 2, gold and HP unchanged.
        key(-1);
        assertEquals(2, scene.subState);
        assertEquals(9, hero.gold);
        assertEquals(5, hero.hp);
    }

    @Test
    public void theDrugShopSellsButNotOnTooLittleGold() {
        newGame();
        stepFrom(22, 22, -62); // the drug shop at tile 11, 10
        key(-1);
        assertEquals(16, scene.scene);
        // '5' buys the first item for 4 gold, 20 to 16, adding to the one potion the hero starts
        // with.
        key('5');
        assertEquals(16, hero.gold);
        assertEquals(2, hero.items[0]);
        assertEquals(7, scene.subState);
        key(-1, '8', '8', '8', '8');
        assertTrue(text().contains("补100法力\n"));
        // After five '8' presses '5' asks for item 5, which 16 gold cannot pay: subState 8 and
        // nothing spent.
        key('8', '5');
        assertEquals(8, scene.subState);
        assertEquals(16, hero.gold);
        assertEquals(0, hero.items[5]);
    }

    @Test
    public void theArmoryOpensRowsByKillsSellsBetterPiecesOnly() {
        newGame();
        stepFrom(30, 22, -59); // the armory at tile 14, 11
        key(-1, '8', '5'); // row 1 is locked without kills: row 0 is bought
        assertEquals(11, scene.subState);
        assertEquals(0, hero.equipSlots[0]);
        // The price is twice the piece's value, 3 * 2 = 6 gold, and attack rises by 3.
        assertEquals(20 - 3 * 2, hero.gold);
        assertEquals(10 + 3, hero.attack);
        // Buying the same piece again is refused with subState 9.
        key(-1, '5');
        assertEquals(9, scene.subState);
        assertEquals(14, hero.gold);
        // Ten kills open row 1, whose piece costs 6 * 2 = 12; attack becomes 10 + 6, replacing the
        // +3 rather than adding to it.
        hero.killCount = 10;
        key(-1, '8', '5');
        assertEquals(1, hero.equipSlots[0]);
        assertEquals(14 - 6 * 2, hero.gold);
        assertEquals(10 + 6, hero.attack);
        // '6' moves to another piece, and the buy ends in subState 10 with slot 1 still at 100.
        key(-1, '6', '5');
        assertEquals(10, scene.subState);
        assertEquals(100, hero.equipSlots[1]);
    }

    @Test
    public void theMenuShowsTheStatusSavesAndRestsBackToTheTitle() {
        newGame();
        // -1 opens the menu and -4 closes it straight back to the map.
        key(-1, -4);
        assertEquals(0, scene.scene);
        key(-1);
        assertEquals(20, canvas.screen);
        key('5');
        assertEquals(3, scene.scene);
        // -4 leaves the status scene; two '8' presses and '5' pick the third item, saving, scene
        // 19 with subState 13.
        key(-4, '8', '8', '5');
        assertEquals(13, scene.subState);
        key(-1);
        assertEquals(20, canvas.screen);
        // Confirming writes 1 to the record's byte 0, the value hasSave looks for.
        assertEquals(1, hero.save.getByte(0x10010000));
        // The fourth item rests, subState 12, and confirming returns to the title.
        key('8', '8', '8', '5');
        assertEquals(12, scene.subState);
        key(-1);
        assertEquals(1, canvas.screen);
    }

    @Test
    public void aSaveComesBackThroughTheTitlesContinue() {
        newGame();
        // Six steps and -7 play and end story 1, so it is spent before the save.
        key(-61, -61, -61, -61, -61, -61, -7); // story 1
        int story = hero.eventIndex;
        enterGroup1();
        hero.gold = 300;
        hero.items[2] = 3;
        hero.killCount = 25;
        // Menu, third item, save, confirm: the state set above goes into the record store.
        key(-1, '8', '8', '5', -1);
        // restart keeps the store, so the title lists continue: '8' reaches it and '5' restores.
        restart();
        key('8', '5');
        assertEquals(0, canvas.screen);
        assertEquals(1, canvas.tileMap.currentGroup);
        assertEquals(12, hero.gridX);
        assertEquals(8, hero.gridY); // restoreState takes a step up
        assertEquals(300, hero.gold);
        assertEquals(40, hero.maxHp);
        assertEquals(3, hero.items[2]);
        assertEquals(25, hero.killCount);
        // Only the spent story point stays disabled; the next one is still on.
        assertEquals(0, hero.pointEnabled[story]);
        assertEquals(1, hero.pointEnabled[story + 1]);
        // A store whose record 1 is gone: the title offers a new game, which plays.
        try {
            // The store holds record 1 from the save, so the added record takes a later id and
            // deleting record 1 leaves records but none at id 1.
            RecordStore store = RecordStore.openRecordStore("heroes_v71", true);
            store.addRecord(new byte[107], 0, 107);
            store.deleteRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            fail(e.toString());
        }
        restart();
        // The title then offers only the new game, and selecting it still works.
        assertFalse(text().contains("继续游戏"));
        newGame();
        assertEquals(0, scene.scene);
    }

    @Test
    public void story11EndsTheGameWithTheRank() {
        newGame();
        hero.items[0] = 0;
        hero.items[2] = 3;
        hero.exp = 9;
        enterGroup1();
        stepFrom(54, 56, -62); // story 11 at tile 27, 27
        // Two pages of story 11 keep the game screen up; the third '5' ends it and shows the
        // ending, screen 18.
        key('5', '5');
        assertEquals(0, canvas.screen);
        key('5');
        assertEquals(18, canvas.screen);
        // No kills, below the 20 that rank 1 needs, give rank 0.
        assertEquals(0, hero.getRank());
        key('5');
        assertEquals(1, canvas.screen);
        newGame();
        assertEquals(0, canvas.screen);
        assertEquals(0, scene.scene);
        // Items and exp set before the ending do not carry into the new game.
        assertEquals(1, hero.items[0]); // the new game starts afresh
        assertEquals(0, hero.items[2]);
        assertEquals(0, hero.exp);
    }
}
