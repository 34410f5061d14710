/*
 * Exercises the buy and sell lists of map 1's shop and the equip and use lists of the status
 * screen through choose, which returns the dialog text each choice shows. Money and inventory
 * slots are set directly, so each check starts from known numbers. Expected values follow
 * MakeData's item table: prices, and the effect values that become critBonus, accuracy and HP.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The shop at map 1's column 3, row 8, and the status screen. */
public class InventoryTest extends GameDriver {

    /** Moves the list cursor, which lists keep from the list before, to an entry and confirms it. */
    static String choose(int entry) {
        // The loop has no bound: DOWN must reach the entry, which is judged by
        // GameCanvas.selectedIndex.
        while (GameCanvas.selectedIndex != entry) {
            key(DOWN);
        }
        key(SELECT);
        // Read before closeDialogs pages the dialog away.
        String told = GameCanvas.texts[7];
        closeDialogs();
        return told;
    }

    @Test
    public void shopBuysSellsAndCloses() throws Exception {
        newGame();
        walk(DOWN, 8);
        assertEquals(8, engine.getTopType());
        assertEquals(5, record(top()[1])[2]);
        // Six entries: slots 0, 2, 6, 14, 10 and 13 from the shop's event.
        assertEquals(6, top()[11]);
        assertEquals("购买了一个金创药", choose(0));
        // Slot 0 costs 40: 200 - 40 = 160.
        assertEquals(160, GameCanvas.money);
        assertEquals(1, engine.inventory[0]);
        GameCanvas.money = 100;
        assertEquals("你的银两不够！", choose(1));
        assertEquals(100, GameCanvas.money);
        assertEquals(0, engine.inventory[2]);
        // Slot 14 is priced 0, so it is bought and 100 silver remain.
        assertEquals("购买了一个信物", choose(3));
        assertEquals(1, engine.inventory[14]);
        GameCanvas.money = 180;
        // 180 - 100 for slot 10 leaves 80, and then slot 13 at 80 leaves 0.
        assertEquals("购买了一个大还丹", choose(4));
        assertEquals(1, GameCanvas.scrollOffset);
        assertEquals("购买了一个聚气散", choose(5));
        assertEquals(0, GameCanvas.money);
        assertEquals(1, engine.inventory[10]);
        assertEquals(1, engine.inventory[13]);

        key(RIGHT);
        assertEquals(1, GameCanvas.tradeMode);
        // Sell mode lists the five held slots: 0, 10, 13, 14, and slot 16, of which a new game
        // gives three.
        assertEquals(5, top()[11]);
        assertEquals("卖出了一个金创药", choose(0));
        // Selling pays half of slot 0's price of 40.
        assertEquals(20, GameCanvas.money);
        assertEquals(0, engine.inventory[0]);
        assertEquals(4, top()[11]);
        // Entry 2 is now slot 14, the treasure MakeData lists as untradeable.
        assertEquals("此物品不能买卖！", choose(2));
        assertEquals(1, engine.inventory[14]);
        assertEquals(20, GameCanvas.money);

        key(LEFT);
        assertEquals(0, GameCanvas.tradeMode);
        assertEquals(6, top()[11]);
        key(RIGHT_SOFT);
        assertNull(top());
    }

    @Test
    public void statusScreenEquipsUsesAndRefuses() throws Exception {
        newGame();
        engine.inventory[2] = 1;
        engine.inventory[3] = 1;
        engine.inventory[6] = 1;
        engine.inventory[7] = 1;
        engine.inventory[17] = 1;
        key(RIGHT_SOFT);
        assertEquals(11, engine.getTopType());
        key(SELECT);
        assertEquals(2, top()[11]);
        assertEquals("装备铁剑", choose(0));
        assertEquals(2, engine.equipment[0][0]);
        // critBonus takes the weapon's second effect value: 20 for slot 2, 40 for slot 3.
        assertEquals(20, engine.critBonus[0]);
        assertEquals(1, top()[11]);
        assertEquals("装备钢刀", choose(0));
        assertEquals(3, engine.equipment[0][0]);
        // Swapping weapons returns slot 2 to the inventory.
        assertEquals(1, engine.inventory[2]);
        assertEquals(40, engine.critBonus[0]);
        key(RIGHT_SOFT);
        assertEquals(11, engine.getTopType());

        key(DOWN);
        key(SELECT);
        assertEquals(2, top()[11]);
        assertEquals("装备布衣", choose(0));
        assertEquals(6, engine.equipment[0][1]);
        assertEquals(30, engine.accuracy[0]);
        // Entry 0 is now slot 7, the armour only party member 1 may wear.
        assertEquals("此物品无法使用！", choose(0));
        assertEquals(1, engine.inventory[7]);
        key(RIGHT_SOFT);

        walk(DOWN, 2);
        engine.hp[0] = 10;
        key(SELECT);
        assertEquals("使用了一个小还丹", choose(0));
        // Slot 16 restores 30% of max HP, rounded down by integer division.
        assertEquals(10 + engine.maxHp[0] * 30 / 100, engine.hp[0]);
        assertEquals(2, engine.inventory[16]);
        // The charm goes into equipment slot 3, which has no stat of its own; it raises max HP.
        assertEquals("使用了一个护身符", choose(1));
        assertEquals(17, engine.equipment[0][3]);
        // 93 * 110 / 100 gives 102 with integer division.
        assertEquals(93 * 110 / 100, engine.maxHp[0]);
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        assertNull(top());
    }
}
