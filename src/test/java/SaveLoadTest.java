/*
 * Drives the in-game menu that LEFT_SOFT shows over the engine, saving and loading through the
 * MIDP record store, and HP and MP regeneration while walking. openGameMenu and chooseInGameMenu
 * press keys on MainMenuCanvas directly, then holdEngine waits for the engine to be shown again.
 * The load test saves once on map 2 with changed money, an item count and a hidden NPC. It then
 * loads that save from the title and from the game and checks the same state each time.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** The in-game menu, saving and loading, and regeneration while walking. */
public class SaveLoadTest extends GameDriver {

    static void openGameMenu() throws InterruptedException {
        key(LEFT_SOFT);
        assertTrue(shown(menu()));
        assertSame(engine, menu().parentDisplayable);
    }

    /**
     * Presses DOWN item times from where the cursor stands, so item counts from the first entry
     * only if the menu opens there.
     */
    static void chooseInGameMenu(int item) {
        for (int i = 0; i < item; i++) {
            press(menu(), DOWN);
        }
        press(menu(), SELECT);
    }

    @Test
    public void inGameMenuResumesTheGame() throws Exception {
        newGame();
        openGameMenu();
        assertEquals("继续游戏", menu().menuItems[0]);
        assertEquals(-1, menu().disabledItem);
        chooseInGameMenu(0);
        holdEngine();
        walk(RIGHT, 1);
        assertEquals(56, GameCanvas.heroX);
    }

    @Test
    public void saveShowsItsMessage() throws Exception {
        newGame();
        openGameMenu();
        chooseInGameMenu(2);
        assertTrue(menu().showMessage);
        assertEquals("保存成功！", menu().messageLine1);
    }

    @Test
    public void loadFromTheTitleWithNoRecordSaysSo() throws Exception {
        try {
            // Removes any save left by earlier tests; a missing store is expected when nothing was
            // saved.
            RecordStore.deleteRecordStore("oj");
        } catch (RecordStoreNotFoundException e) {
            // nothing saved yet
        }
        GameMidlet.instance.returnToMenu();
        press(menu(), RIGHT_SOFT);
        // RIGHT_SOFT leaves the title text and DOWN moves to the load item.
        press(menu(), DOWN);
        press(menu(), SELECT);
        assertTrue(menu().showMessage);
        assertEquals("没有可用的记录！", menu().messageLine1);
        assertTrue(shown(menu()));
    }

    static void assertSavedGame(int sprites) {
        assertSame(engine, GameCanvas.display.getCurrent());
        assertEquals(2, GameCanvas.mapId);
        assertEquals(64, GameCanvas.heroX);
        assertEquals(136, GameCanvas.heroY);
        assertEquals(777, GameCanvas.money);
        assertEquals(4, engine.inventory[1]);
        assertTrue((record(22)[5] & 8) != 0);
        // The count taken before saving must come back, which includes the hidden NPC staying
        // hidden.
        assertEquals(sprites, GameCanvas.spriteCount);
        // Map 2's cells: a wall where map 1 has grass.
        assertFalse(engine.isSolidAt(3 * 16, 3 * 16));
        frames(1);
    }

    @Test
    public void loadBringsBackTheSavedGameFromTheTitleAndFromTheGame() throws Exception {
        newGame();
        goToMap2();
        walk(RIGHT, 6);
        walk(DOWN, 4);
        GameCanvas.money = 777;
        engine.inventory[1] = 4;
        int sprites = GameCanvas.spriteCount;
        openGameMenu();
        chooseInGameMenu(2);
        assertEquals("保存成功！", menu().messageLine1);

        newGame();
        // The second newGame resets the state before the load from the title.
        GameMidlet.instance.returnToMenu();
        press(menu(), RIGHT_SOFT);
        press(menu(), DOWN);
        press(menu(), SELECT);
        holdEngine();
        assertSavedGame(sprites);

        newGame();
        // Walking first means the load from the game menu must move the hero back.
        walk(RIGHT, 2);
        openGameMenu();
        chooseInGameMenu(1);
        holdEngine();
        assertSavedGame(sprites);
    }

    @Test
    public void hpAndMpRegenerateWhileWalking() throws Exception {
        newGame();
        engine.hp[0] = 10;
        engine.mp[0] = 0;
        engine.frameCounter = 0;
        // 15 right-left pairs make 30 moves with no gain; the 31st move adds 3 HP and 2 MP.
        for (int i = 0; i < 15; i++) {
            key(RIGHT);
            key(LEFT);
        }
        assertEquals(10, engine.hp[0]);
        key(RIGHT);
        assertEquals(13, engine.hp[0]);
        assertEquals(2, engine.mp[0]);
    }
}
