/*
 * Checks single rules of Hero, SaveData and GameScene by calling them directly on a fresh game,
 * using GameTestCase's keys and ticks only where a scene must run.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends GameTestCase {

    @Test
    public void saveDataPacksLittleEndianReadsUnsignedAndDropsBytesPast106() {
        SaveData save = hero.save;
        // The asserts show the address 0x103C002C holding type 1, count 60 and offset 44.
        assertEquals(60, save.getCount(0x103C002C));
        assertEquals(1, save.getType(0x103C002C));
        assertEquals(44, save.getOffset(0x103C002C));
        // A type-2 value is written low byte first: 0x1234 puts 0x34 at byte 5 and 0x12 at byte 6.
        save.writeValue(0x1234, 0x20010005, 0);
        assertEquals(0x34, save.getByte(0x10010005));
        assertEquals(0x12, save.getByte(0x10010006));
        assertEquals(0x1234, save.readValue(0x20010005, 0));
        // Index 2 of an address with offset 0x19 lands at byte 0x1B; the byte holds -56 signed,
        // yet readValue gives 200, read unsigned.
        save.writeValue(200, 0x10040019, 2);
        assertEquals((byte) 200, save.getByte(0x1001001B));
        assertEquals(200, save.readValue(0x10040019, 2));
        // A one-byte slot keeps only the low byte: 300 - 256 = 44.
        save.writeValue(300, 0x10010000, 0);
        assertEquals(44, save.readValue(0x10010000, 0));
        // At byte 106 only the low byte 2 is kept; byte 107 lies past the record's end, so writes
        // there are dropped and reads give 0.
        save.writeValue(0x0102, 0x2001006A, 0);
        assertEquals(2, save.readValue(0x2001006A, 0));
        save.writeValue(5, 0x1001006B, 0);
        save.setByte((byte) 5, 0x1001006B);
        assertEquals(0, save.readValue(0x1001006B, 0));
        assertEquals(0, save.getByte(0x1001006B));
    }

    @Test
    public void equipTakesOnlyAHigherPieceInItsSlotWithoutStacking() {
        newGame();
        // Piece 14 goes to slot 2 and adds its value to the base defense 5.
        assertTrue(hero.equip(14));
        assertEquals(14, hero.equipSlots[2]);
        assertEquals(5 + hero.itemValues[14], hero.defense);
        // The same or a lower piece is refused.
        assertFalse(hero.equip(14));
        assertFalse(hero.equip(13));
        // A higher piece replaces the old one, so defense is 5 plus the new value only.
        assertTrue(hero.equip(16));
        assertEquals(5 + hero.itemValues[16], hero.defense);
        // Indexes -1 and 24 are refused, and the attack slot keeps 100.
        assertFalse(hero.equip(-1));
        assertFalse(hero.equip(24));
        assertEquals(100, hero.equipSlots[0]);
    }

    @Test
    public void levelUpTakesSeveralLevelsAtOnce() {
        newGame();
        // 47 exp at level 2 buys two levels and leaves 7; levelGain counts them and HP is refilled
        // to the new maximum.
        hero.level = 2;
        hero.exp = 47;
        assertTrue(hero.levelUp());
        assertEquals(4, hero.level);
        assertEquals(7, hero.exp);
        assertEquals(2, hero.levelGain);
        assertEquals(40 + hero.hpGain, hero.maxHp);
        // hpGain is the total over both levels, random but held even and within 16..24.
        assertTrue(hero.hpGain >= 16 && hero.hpGain <= 24 && hero.hpGain % 2 == 0);
        assertEquals(hero.maxHp, hero.hp);
        // 39 exp at level 4 is too few, so levelUp returns false and the level stays.
        hero.exp = 39;
        assertFalse(hero.levelUp());
        assertEquals(4, hero.level);
    }

    @Test
    public void useItemCapsAtTheMaximumAndNeedsACount() {
        newGame();
        hero.hp = 30;
        hero.items[1] = 1;
        // HP 30 is capped at the maximum 40 and the one item is used up.
        hero.useItem(1);
        assertEquals(40, hero.hp);
        assertEquals(0, hero.items[1]);
        hero.hp = 10;
        // With a count of 0 the item does nothing.
        hero.useItem(1);
        assertEquals(10, hero.hp);
        assertEquals(0, hero.items[1]);
        hero.mp = 0;
        hero.items[5] = 1;
        // Item 5 fills MP from 0, capped at 20.
        hero.useItem(5);
        assertEquals(20, hero.mp);
    }

    @Test
    public void battleDamageIsAtLeastOneAndMonster2HitsWithMagic() {
        newGame();
        hero.attack = 5;
        // Attack 5 minus the monster's defense falls below 1, so the minimum 1 is dealt.
        stepFrom(32, 8, -62); // monster 2 at tile 16, 3
        tick(17);
        key('5');
        tick(4);
        assertEquals(40 - 1, scene.enemyHp);
        tick(11);
        // The monster's magic hit ignores the hero's defense: 12 - 0.
        assertEquals(40 - (12 - 0), hero.hp);
        tick(7);
        // With spirit 20 the same hit falls to the minimum 1.
        hero.spirit = 20;
        key('5');
        tick(15);
        assertEquals(28 - 1, hero.hp);
    }

    @Test
    public void theRankFollowsTheKills() {
        // Each pair straddles a boundary: 19/20 rank 1, 29/30 rank 2, 44/45 rank 3, 59/60 rank 4.
        int[] kills = { 19, 20, 29, 30, 44, 45, 59, 60 };
        int[] ranks = { 0, 1, 1, 2, 2, 3, 3, 4 };
        for (int i = 0; i < kills.length; i++) {
            hero.killCount = kills[i];
            assertEquals(ranks[i], hero.getRank());
        }
    }

    @Test
    public void aLaterStoryReadsItsOwnLinesAndSpeakers() {
        newGame();
        // loadStory is called directly, without walking to the point.
        scene.loadStory(2);
        tick(1); // the page shown sets how far '5' moves
        // Portraits are compared by one pixel with freshly loaded images: pages one to three show
        // image 4, page four image 3, and the next '5' ends the story.
        assertEquals(colour(canvas.loadImage(4)), colour(scene.portrait));
        key('5', '5');
        assertEquals(colour(canvas.loadImage(4)), colour(scene.portrait));
        key('5');
        assertEquals(colour(canvas.loadImage(3)), colour(scene.portrait));
        key('5');
        assertEquals(0, scene.scene);
    }
}
