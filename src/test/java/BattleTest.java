/*
 * Drives map 1's battles by key presses and painted frames, then checks their outcomes against
 * fields of GameCanvas and GameMidlet. Each test starts a new game and may preset hero stats. It
 * walks into a battle zone with bump, picks commands with choose and lets enemy turns play out
 * with untilCommands. Then it asserts rewards, levels, MP costs, flags and zone bits. A zone's
 * arming is read as bit 0 of its second byte: 1 after a won battle, and 0 again after 30 moves or
 * a defeat.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battles on map 1: the bully (one enemy, flag 32) at column 12 and two bandits at column 10. */
public class BattleTest extends GameDriver {

    /** From map 1's start to below a battle in row 4, then one step up into its zone. */
    static void bump(int column) {
        // Each step moves 8 px, half a 16 px tile (MapTest sees x go from 48 to 56). So from x 48
        // the 18 steps reach x 192, column 12, and the 14 steps reach x 160, column 10.
        walk(DOWN, 4);
        walk(RIGHT, column == 12 ? 18 : 14);
        walk(UP, 3);
        // Stepping into the zone leaves a type-3 record on top, the type untilCommands waits on.
        assertEquals(3, engine.getTopType());
    }

    /** Steps the command cursor (attack, skills, items, leave), which a battle keeps from the last one. */
    static void choose(int command) {
        // The loop has no bound: it relies on DOWN stepping through the commands until the wanted
        // one comes up.
        while (engine.menuChoice[0] != command) {
            key(DOWN);
        }
    }

    /** Frames until the battle waits for a command again, or has ended. */
    static void untilCommands() {
        // Stops when byte 7 of the top record is 1 while skipTurn is off, or when the top type
        // leaves 3. It also stops after 100 frames, so a stuck battle fails an assertion instead
        // of hanging.
        for (int i = 0; i < 100 && engine.getTopType() == 3 && (top()[7] != 1 || GameCanvas.skipTurn); i++) {
            frames(1);
        }
    }

    static int rgb(int x, int y) {
        int[] pixel = new int[1];
        // Copies the single pixel at (x, y); the mask then drops the alpha byte so results compare
        // as 0xRRGGBB.
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void attackingASingleEnemyToVictory() throws Exception {
        newGame();
        engine.level[0] = 2;
        // At level 2 with -1 experience to next, any experience won takes the hero to level 3.
        // Attack power 400 ends the fight in one blow.
        engine.expToNext[0] = -1;
        GameCanvas.attackPower = 400;
        bump(12);
        // 4 matches the bully's event type in MakeData's event table.
        assertEquals(4, top()[2]);
        choose(0);
        key(SELECT);
        // The hero steps forward to attack: the party's battle image is drawn.
        assertEquals(0xc02020, rgb(115, 60));
        untilCommands();
        assertEquals(2, engine.getTopType());
        String text = GameCanvas.texts[7];
        assertTrue(text, text.startsWith("战斗胜利。得到 80 两银子，1 个回气丹，获得"));
        assertTrue(text, text.endsWith("方夜儒升为3级，学会落雨剑"));
        // The 200 silver of a new game plus the bully's 80 gives 280.
        assertEquals(280, GameCanvas.money);
        // Slot 1 holds the MP potion the bully drops.
        assertEquals(1, engine.inventory[1]);
        assertTrue(engine.exp[0] > 0);
        assertEquals(3, engine.level[0]);
        assertEquals(2, engine.skillList[0][2]);
        assertNull(GameMidlet.images[0]);
        // Flag 32 hides the record for good; the victory disarms its zone.
        assertTrue((record(4)[5] & 8) != 0);
        assertEquals(1, GameCanvas.currentZone[1] & 1);
        closeDialogs();
        assertNull(top());
    }

    @Test
    public void twoEnemiesTargetPickingAndTheirTurnsThenZonesRearmAfter30Moves() throws Exception {
        newGame();
        bump(10);
        // Kept before the battle for the zone checks after it.
        byte[] zone = GameCanvas.currentZone;
        choose(0);
        key(SELECT);
        assertFalse(GameCanvas.menuActive);
        assertEquals(0, GameCanvas.targetIndex);
        key(RIGHT);
        assertEquals(1, GameCanvas.targetIndex);
        key(LEFT);
        assertEquals(0, GameCanvas.targetIndex);
        // RIGHT again leaves the cursor on enemy 1, so only its HP should fall; enemy 0's HP read
        // next is taken as the full value.
        key(RIGHT);
        int full = engine.enemyHp[0];
        key(SELECT);
        untilCommands();
        assertEquals(full, engine.enemyHp[0]);
        assertTrue(engine.enemyHp[1] < full);
        // Both enemies took their turn.
        assertTrue(engine.hp[0] < engine.maxHp[0]);
        // At power 400, two SELECTs and then one, each followed by untilCommands, finish the two
        // bandits. The test expects a victory dialog after them.
        GameCanvas.attackPower = 400;
        key(SELECT);
        key(SELECT);
        untilCommands();
        key(SELECT);
        untilCommands();
        assertEquals(2, engine.getTopType());
        assertTrue(GameCanvas.texts[7].startsWith("战斗胜利。得到 40 两银子，1 个金创药"));
        closeDialogs();
        // The zone is disarmed: the hero walks into it. 30 moves arm it again.
        assertEquals(1, zone[1] & 1);
        // Walking up reaches y 56, inside the disarmed zone, without starting a battle.
        walk(UP, 1);
        assertEquals(56, GameCanvas.heroY);
        // 15 down-up pairs make the 30 moves.
        for (int i = 0; i < 15; i++) {
            key(DOWN);
            key(UP);
        }
        assertEquals(0, zone[1] & 1);
    }

    @Test
    public void skillListOffersWhatMpPaysForAndTakesItsCost() throws Exception {
        newGame();
        bump(12);
        choose(1);
        key(SELECT);
        assertEquals(8, engine.getTopType());
        // With a new game's MP the skill list offers 2 entries; at 30 MP it offers 1.
        assertEquals(2, top()[11]);
        key(RIGHT_SOFT);
        assertEquals(3, engine.getTopType());
        engine.mp[0] = 30;
        key(SELECT);
        assertEquals(1, top()[11]);
        assertEquals(0, top()[13]);
        key(RIGHT_SOFT);
        engine.mp[0] = 50;
        int full = engine.enemyHp[0];
        // With 50 MP, SELECT opens the list, DOWN moves to the second entry and SELECT casts it;
        // 50 - 18 shows a cost of 32.
        key(SELECT);
        key(DOWN);
        key(SELECT);
        untilCommands();
        assertEquals(18, engine.mp[0]);
        assertTrue(engine.enemyHp[0] < full);
    }

    @Test
    public void itemListAndQuickUseKeyHeal() throws Exception {
        newGame();
        // In MakeData's item table slot 0 heals 50 and slot 10 heals 100.
        engine.inventory[0] = 1;
        engine.inventory[10] = 1;
        bump(12);
        engine.hp[0] = 20;
        choose(2);
        key(SELECT);
        assertEquals(8, engine.getTopType());
        assertEquals(1, top()[11]);
        key(SELECT);
        untilCommands();
        // 20 + 50 = 70 from slot 0's potion.
        assertEquals(70, engine.hp[0]);
        assertEquals(0, engine.inventory[0]);
        // Quick-use key 1 takes slot 10's potion; the test expects HP to end at the maximum.
        key('1');
        untilCommands();
        assertEquals(engine.maxHp[0], engine.hp[0]);
        assertEquals(0, engine.inventory[10]);
    }

    @Test
    public void leavingTheBattle() throws Exception {
        newGame();
        bump(12);
        choose(3);
        key(SELECT);
        assertEquals(2, engine.getTopType());
        assertEquals("哼，不与你们一般见识。", GameCanvas.texts[7]);
        // Leaving doesn't hide the bully: its record keeps bit 8 of byte 5 clear.
        assertEquals(0, record(4)[5] & 8);
    }

    @Test
    public void defeatArmsEveryZoneAgain() throws Exception {
        newGame();
        // Disarms zone 0 first so the loop below also covers a zone that had been disarmed.
        engine.zones[0][1] |= 1;
        // At 1 HP the enemy's turn ends the fight in defeat.
        engine.hp[0] = 1;
        bump(12);
        choose(0);
        key(SELECT);
        untilCommands();
        assertEquals(2, engine.getTopType());
        assertEquals("下次一定不能轻敌", GameCanvas.texts[7]);
        for (int i = 0; i < GameCanvas.zoneCount; i++) {
            assertEquals(0, engine.zones[i][1] & 1);
        }
        assertEquals(0, engine.memberAlive[0]);
    }
}
