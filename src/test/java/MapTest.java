/*
 * Walks maps 1 and 2 by key presses and checks what each trigger zone does to the hero's position,
 * money, inventory, flags and the record stack. Step counts are 8 px moves from map 1's start at
 * (48, 48). Targets are the cells of MakeData's ZONES table times 16. Map changes and entry
 * scripts are timed in painted frames, so frame counts matter as much as keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs met by walking maps 1 and 2. */
public class MapTest extends GameDriver {

    @Test
    public void newGameOpensMap1AndShowsItsEntryDialog() throws Exception {
        // Starts by hand instead of through newGame, whose closeDialogs would dismiss the entry
        // dialog this test checks.
        GameMidlet.instance.returnToMenu();
        press(menu(), RIGHT_SOFT);
        press(menu(), SELECT);
        assertEquals(GameMidlet.titleText, menu().textBody);
        press(menu(), RIGHT_SOFT);
        holdEngine();
        frames(1);
        assertEquals(1, GameCanvas.mapId);
        // Entry 0 puts the hero at cell (3, 3), 48 px on each axis.
        assertEquals(48, GameCanvas.heroX);
        assertEquals(48, GameCanvas.heroY);
        assertEquals(200, GameCanvas.money);
        // A new game starts with three of slot 16.
        assertEquals(3, engine.inventory[16]);
        assertEquals(1, engine.level[0]);
        assertEquals(2, engine.getTopType());
        assertEquals(120, top()[16]);
    }

    @Test
    public void walkingMovesOnWalkableTilesStopsOnOthersAndScrolls() throws Exception {
        newGame();
        walk(LEFT, 1);
        assertEquals(40, GameCanvas.heroX);
        walk(LEFT, 5);
        // Column 0 is wall: the hitbox stops at x 16 + 2.
        assertEquals(16, GameCanvas.heroX);
        assertEquals(16, GameCanvas.cameraY);
        walk(DOWN, 22);
        // Row 15 is wall; the camera followed down to the map's last screen.
        assertEquals(216, GameCanvas.heroY);
        // The map is 16 * 16 = 256 px tall and the screen 128, so the camera stops at 256 - 128 =
        // 128.
        assertEquals(128, GameCanvas.cameraY);
    }

    @Test
    public void aZoneQueuesItsScriptsAndTheDialogPagesAndCloses() throws Exception {
        newGame();
        // Four steps take x from 48 to 80; the next step, toward the zone at column 6, is stopped.
        walk(RIGHT, 4);
        assertNull(top());
        walk(RIGHT, 1);
        // The NPC's zone at column 6 stops the hero and queues its dialog.
        assertEquals(80, GameCanvas.heroX);
        assertEquals(2, top()[2]);
        // SELECT turns byte 12 from 1 to 2, the dialog's next page.
        assertEquals(1, top()[12]);
        key(SELECT);
        assertEquals(2, top()[12]);
        closeDialogs();
        assertNull(top());
        assertEquals(0, engine.spriteQueue.size());
    }

    @Test
    public void mapChangeLoadsMap2AndItsCaptionAndFlashFinish() throws Exception {
        newGame();
        // 2 right, 7 down, 20 right, 1 down and 1 right bring the hero into the gate zone at
        // column 15, row 8.
        walk(RIGHT, 2);
        walk(DOWN, 7);
        walk(RIGHT, 20);
        walk(DOWN, 1);
        walk(RIGHT, 1);
        assertEquals(4, engine.getTopType());
        frames(1);
        assertEquals(2, GameCanvas.mapId);
        // MakeData's entry 1 puts map 2's hero at cell (1, 7): x 16, y 112.
        assertEquals(16, GameCanvas.heroX);
        assertEquals(112, GameCanvas.heroY);
        frames(5);
        assertEquals(4, engine.getTopType());
        // The wipe stays on top for six frames in all before the entry scripts run.
        frames(1);
        // Entry scripts of area 0, map 2: the caption on top, the white flash under it.
        assertEquals(17, engine.getTopType());
        // The caption stays on top for 20 frames, and the flash for one more.
        frames(19);
        assertEquals(17, engine.getTopType());
        frames(1);
        assertEquals(16, engine.getTopType());
        frames(1);
        assertNull(top());
        // Cell (3, 3) is grass in map 1's layer and wall in map 2's, so this answer reflects map
        // 2's cells.
        assertFalse(engine.isSolidAt(3 * 16, 3 * 16));
    }

    @Test
    public void aRewardAddsItemsAndMoneyOnce() throws Exception {
        newGame();
        walk(RIGHT, 2);
        walk(DOWN, 7);
        // x reaches 96, column 6, above the chest at row 8.
        walk(RIGHT, 4);
        walk(DOWN, 1);
        // The chest at column 6, row 8: 300 silver and a 玉佩 (slot 11), told in a dialog.
        assertEquals(500, GameCanvas.money);
        assertEquals(1, engine.inventory[11]);
        assertEquals(104, GameCanvas.heroY);
        assertEquals(2, engine.getTopType());
        assertTrue(GameCanvas.texts[8].contains("300"));
        closeDialogs();
        // Bit 8 of byte 5 is set on the chest's record, and stepping on the cell again changes
        // neither money nor slot 11.
        assertTrue((record(6)[5] & 8) != 0);
        walk(DOWN, 1);
        assertEquals(112, GameCanvas.heroY);
        assertEquals(500, GameCanvas.money);
        assertEquals(1, engine.inventory[11]);
    }

    @Test
    public void restoreRefillsHpAndMp() throws Exception {
        newGame();
        walk(RIGHT, 2);
        walk(DOWN, 7);
        // Ten steps right reach x 144, column 9, above the restore point at row 8.
        walk(RIGHT, 10);
        engine.hp[0] = 1;
        engine.mp[0] = 0;
        walk(DOWN, 1);
        assertEquals(engine.maxHp[0], engine.hp[0]);
        assertEquals(engine.maxMp[0], engine.mp[0]);
        assertNull(top());
    }

    @Test
    public void showAndHideRecordsHideAndShowTheNpc() throws Exception {
        newGame();
        goToMap2();
        int shown = GameCanvas.spriteCount;
        // From map 2's entry at (16, 112) these steps reach column 4 and the hide switch at row
        // 10, where the hero stops at y 136.
        walk(RIGHT, 6);
        walk(DOWN, 4);
        assertEquals(136, GameCanvas.heroY);
        assertTrue((record(22)[5] & 8) != 0);
        assertEquals(shown - 1, GameCanvas.spriteCount);
        // Column 6, row 10 holds the show switch.
        walk(RIGHT, 4);
        walk(DOWN, 1);
        assertEquals(0, record(22)[5] & 8);
        assertEquals(shown, GameCanvas.spriteCount);
        assertEquals(0, GameCanvas.hiddenCount);
    }

    @Test
    public void downloadSiteCheckRefusesAndHidesItsTarget() throws Exception {
        newGame();
        goToMap2();
        // Column 10, going up to row 5, where one zone lists both the hidden dialog and the check.
        walk(RIGHT, 18);
        walk(UP, 5);
        assertEquals(80, GameCanvas.heroY);
        frames(2);
        assertNull(top());
        assertTrue((record(25)[5] & 8) != 0);
        // 537 is type 25 plus map 2 times 256, the last id added to hiddenIds.
        assertEquals(25 + 2 * 256, engine.hiddenIds[GameCanvas.hiddenCount - 1]);
    }

    @Test
    public void gameEndReturnsToAFreshTitleMenu() throws Exception {
        newGame();
        goToMap2();
        MainMenuCanvas before = menu();
        // Column 12, row 10 holds the game-end zone.
        walk(RIGHT, 22);
        walk(DOWN, 4);
        assertNotSame(before, menu());
        assertTrue(shown(menu()));
        // The fresh menu has no parent displayable and item 2 disabled, as at the title.
        assertNull(menu().parentDisplayable);
        assertEquals(2, menu().disabledItem);
        assertTrue(menu().textBody.startsWith(MainMenuCanvas.infoText));
        assertEquals(0, engine.spriteQueue.size());
        assertEquals(200, GameCanvas.money);
    }
}
