/*
 * Runs the game's map and event screen on a Nokia full-screen canvas. A background thread asks for
 * a repaint every 150 ms while the canvas is shown, and each paint takes the last key, hands it to
 * the topmost visible event record in spriteQueue or else moves the hero, then draws the tile map,
 * map markers, hero and event panels on top. Maps, zones, items, enemies and event records come
 * from the resources /oje and /ojm, and strings from /ojd; loadMap and loadText read them whenever
 * setArea switches map. Event records are byte arrays with fixed slots: [0] a record to hide when
 * it finishes, [1] a parent record id, [2] id, [3] owning map, [4] kind, [5] flag bits and [7] a
 * sub-state, with kind-specific data from [9] on. Most state is static and shared with
 * MainMenuCanvas and GameMidlet, and progress goes to and from the record store "oj".
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Also the Runnable for the repaint thread that the constructor starts.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * paint uses it to hand the screen to a MainMenuCanvas when soft action 2 is pressed on the
     * map.
     */
    static Display display;
    /**
     * Assigned at the end of the constructor, after the repaint thread has already started.
     */
    static GameCanvas instance;
    /**
     * Current map number. loadMap and loadText keep zones, event records and strings only when
     * their owner equals it or has the high nibble 0xF, which marks them as global. loadText fills
     * checksum only while it is 240.
     */
    static short mapId;
    /**
     * Picks the entry point in loadMap: the first entry whose area and map match areaId and mapId
     * sets the hero's start tile.
     */
    static short areaId;
    /**
     * KEY_NUM0 stands for "no key" everywhere, so pressing 0 itself is indistinguishable from idle.
     */
    static int keyCode = KEY_NUM0;
    /**
     * Copied from keyCode at the start of each paint.
     */
    static int prevKeyCode = KEY_NUM0;
    /**
     * keyPressed clears it and keyReleased sets it. After a walked step paint resets keyCode to
     * KEY_NUM0 only while it is true, so a held direction key goes on stepping the hero once per
     * frame.
     */
    static boolean keyReleased = true;
    static long lastTickMillis = 0L;
    /**
     * String table indexed by text id, filled per map by loadText. Slots 7 and 8 are reused as
     * scratch space for generated messages. Some entries hold two parts joined by the two
     * characters "/n", which splitLine separates.
     */
    static String[] texts = new String[300];
    /**
     * Row labels of the list record being built or shown; a list row stores its label index at [12
     * + 2*row].
     */
    static String[] itemNames = new String[50];
    /**
     * Right-hand column per row: counts in item lists, prices in the shop's buy list, a blank for
     * skills.
     */
    static String[] itemCounts = new String[50];
    /**
     * Only holds an image while loadTileset slices it.
     */
    static Image tileSheet;
    /**
     * 16x16 tiles cut from the tile sheet row by row; a map cell picks one with its low 7 bits.
     */
    static Image[] tileImages;
    /**
     * Effect strips drawn in battle state 6, one per skill: actionSkill draws iconAttack,
     * actionItem iconFlee, actionFlee iconItem, actionMagic iconMagic, actionDefend iconDefend and
     * actionSpecial iconDodge. Each holds two animation cells side by side. An exception while
     * loading leaves the remaining ones null.
     */
    Image iconAttack;
    Image iconFlee;
    Image iconItem;
    Image iconMagic;
    Image iconDefend;
    Image iconDodge;
    /**
     * World pixel shown at the screen's top-left. loadMap and clampCamera keep it between the
     * map's minimum and its maximum minus one screen plus one tile.
     */
    static short cameraX;
    static short cameraY;
    /**
     * Size of mapCells: the map's tile rectangle from oje, inclusive at both ends, so a minimum
     * column of 2 and a maximum of 9 give 8 columns.
     */
    static short mapRows;
    static short mapCols;
    static short tileWidth = 16;
    static short tileHeight = 16;
    /**
     * The constructor overwrites these with the real canvas size, but the battle layout fields
     * below are computed from the 128 defaults when the class loads and keep those values:
     * battleLeft 64, battleTop 19, battleHeight 82.
     */
    static int screenWidth = 128;
    static int screenHeight = 128;
    /**
     * Horizontal distance between enemy slots: enemy n stands at battleLeft - n*29, so higher
     * indices sit further left.
     */
    static int unitSpacing = 29;
    static int battleLeft = screenWidth / 2;
    static int battleTop = (screenHeight - 90) / 2;
    static int battleRowGap = 28;
    static int padding = 8;
    static int charGap = 13;
    static int battlePanelWidth = screenWidth;
    static int battleHeight = screenHeight - 2 * battleTop - 8;
    /**
     * Tile bytes of the visible map rectangle, row-major with mapCols per row. Bits 0-6 pick a
     * tile image, 127 means empty so the default tile shows through, and bit 7 draws the tile
     * mirrored.
     */
    byte[] mapCells;
    /**
     * Read per map from oje; loadMap adds this many layer sizes from the /ojm table when skipping
     * to the map's layer.
     */
    static int layerCount;
    /**
     * Hero start position in pixels from the chosen entry point; setArea copies it into heroX and
     * heroY.
     */
    static int playerPixelX;
    static int playerPixelY;
    /**
     * Map bounds in pixels, tile coordinate times tile size. The max values are the top-left of
     * the last tile, so the map ends one tile past them.
     */
    static int mapMinX;
    static int mapMaxX;
    static int mapMinY;
    static int mapMaxY;
    /**
     * Distance in pixels clampCamera keeps between the hero and each screen edge.
     */
    short cameraMargin = 32;
    /**
     * When false, paintScene leaves the map, markers and hero as the previous frame drew them and
     * only paints event panels and the map name over them.
     */
    static boolean needRepaint;
    /**
     * Number of valid entries in sprites.
     */
    static short spriteCount;
    /**
     * Shorts per marker entry: category, frame or text id, x, top y, and bottom y, which is
     * compared with the hero's feet for depth.
     */
    static int spriteStride = 5;
    /**
     * Room for 60 markers at 5 shorts each.
     */
    short[] sprites = new short[300];
    /**
     * Dialog panel box. The constructor resets the width to the screen width minus 4 and the top
     * so that the panel ends 4 pixels above the bottom.
     */
    static int panelWidth = 124;
    static int panelHeight = 47;
    static int panelY = 82;
    static short lineSpacing = 14;
    static short textIndent = 2;
    static short textX = 32;
    static short textPadY = 4;
    static short textLines = 2;
    /**
     * drawDialog breaks its text after textMaxChars + 1 characters.
     */
    static short textMaxChars = 7;
    static int textColor;
    /**
     * Last pixel column and row of the screen, set by the constructor.
     */
    static int lastScreenX;
    static int lastScreenY;
    /**
     * List layout: rows 20 pixels apart starting 16 pixels down, names 15 pixels in and right-hand
     * values 75 pixels in; the sell view swaps the two columns.
     */
    static short menuX = 0;
    static short menuY = 0;
    static short menuRowHeight = 20;
    static short menuIndent = 5;
    static int menuOffsetY = 16;
    static int fullAlpha = 255;
    /**
     * Per-map lists read from oje: [0] area, [1] map, then ids of event records that triggerZone
     * queues when that area of that map is entered.
     */
    byte[][] triggerZones;
    static short loadedCount;
    /**
     * Event records of the current map, plus global ones, filled by loadMap. The first loadedCount
     * entries are valid.
     */
    byte[][] loadedSprites = new byte[110][];
    /**
     * Stack of active event records. The last one without the hidden bit takes keys and is drawn
     * on top, with its parent beneath. Flag bits in [5]: 1 finished, 2 has a map marker, 8 hidden,
     * 16 started, 32 hide when finished, 64 battle goes on after a win. Records with bit 1 are
     * removed after each key dispatch and each paint.
     */
    Vector spriteQueue = new Vector();
    /**
     * Keys of hidden records, each id + owner*256, so record 5 of map 3 is 773. Saved with the
     * game and applied again to freshly loaded records by loadMap; room for 400 keys.
     */
    static short hiddenCount;
    short[] hiddenIds = new short[400];
    /**
     * Step-on rectangles of the current map and global ones: [0] owner, [1] bit 0 disarmed,
     * [2],[3] top-left tile, [4],[5] bottom-right tile, [6] event count, then event ids.
     */
    byte[][] zones = new byte[110][];
    static short zoneCount;
    /**
     * Per enemy type from oje; entries 0 and 1 also serve the party members. The value packs the
     * frame index in bits 10 and up, and images load from group 9 + (id >> 10) with image id &
     * 255.
     */
    short[] imageIds;
    /**
     * The enemy level is the value % 50; values from 50 to 99 also mark an enemy whose damage is
     * raised by 66 percent.
     */
    short[] enemyLevels;
    short[] enemyNameIds;
    /**
     * Per frame index: drawSpriteFrame uses the width as its clip width and the height as the
     * vertical shift of the sheet.
     */
    short[] frameWidths;
    short[] frameHeights;
    /**
     * Only slot 0 is used: the current enemy image, loaded at battle start and dropped at its end.
     */
    Image[] battleSprites = new Image[2];
    static int battleSpriteId;
    /**
     * Frame counter of the running animation. The battle panel sets it to 0 whenever its sub-state
     * changed during the frame, then raises it before drawing the party, so the first tick a new
     * battle state sees is 1.
     */
    static short animTick;
    /**
     * Amount shown by the heal animation. Bit 15 marks an HP gain, drawn yellow, and the low 15
     * bits hold the number; useItem returns -1 and -2 on failure.
     */
    static short lastHeal;
    /**
     * Cursor row of the open list, 255 for cancelled. When a battle record finishes it holds the
     * outcome instead: 0 won, 1 party defeated, 2 fled.
     */
    static int selectedIndex;
    /**
     * First row visible in the open list; rows scrollOffset to scrollOffset + pageSize - 1 are
     * drawn.
     */
    static int scrollOffset;
    /**
     * Experience collected at a win: one calcExpReward per enemy, summed.
     */
    static short totalReward;
    static short attackStage;
    /**
     * Battle command cursor per member in the 2x2 menu: 0 attack a target, 1 skill list, 2 item
     * list, 3 leave the battle.
     */
    short[] menuChoice = new short[2];
    /**
     * Skill id picked from the skill list, or 99 for the plain attack; it selects the effect drawn
     * in state 6 and the formula in calcDamage.
     */
    static short chosenAction;
    /**
     * Character position in the current texts entry where the next wrapLine call continues.
     */
    static int textCursor;
    /**
     * Message drawDialog shows when a list has no rows; each code path that builds a list sets it.
     */
    static String emptyMessage;
    /**
     * Member that items used from the status screen go to; forced to 0 while the party has one
     * member.
     */
    static int statusMember;
    /**
     * Shop view: 0 buy list, 1 sell list; LEFT and RIGHT switch it.
     */
    static int tradeMode;
    /**
     * Chosen when an attack starts: true when the clock in tens of milliseconds is divisible by 6,
     * about one time in six, and then enemy damage is multiplied by 1.7.
     */
    static boolean critFlag;
    /**
     * Current HP of up to three enemies; enemyCounts for the battle record holds the last index in
     * use.
     */
    int[] enemyHp = new int[3];
    /**
     * Damage scale in percent, 95 to 109, taken from the clock just before damage is shown.
     */
    static int damagePercent;
    /**
     * Zone the hero last stepped into. Starting a battle clears its bit 0 so it stays armed, and a
     * win sets the bit so it stays quiet until clearFlags.
     */
    static byte[] currentZone;
    /**
     * Buy and sell cursor and scroll saved while the shop switches views, so each view reopens
     * where it was left.
     */
    static int savedItemCursor;
    static int savedSellCursor;
    static int savedItemScroll;
    static int savedSellScroll;
    /**
     * Rows shown per list page; set to itemsPerPage whenever a list opens.
     */
    static int pageSize;
    static short itemsPerPage = 4;
    static short commandCount = 4;
    /**
     * Image returned for category -5: the hero strip and dialog portraits of that category.
     */
    static Image overlayImage;
    /**
     * Image returned for category -4, a column of 33-pixel frames.
     */
    static Image iconBlade;
    /**
     * Per item index from oje: the text id of its name and its price.
     */
    static short[] itemIds;
    static int[] itemPrices;
    /**
     * Tile ids the hero may step on: checkMove only moves when both leading corners of the hit box
     * stand on tiles listed here. loadMap swaps the layer's fill tile in this list for the map's
     * default tile.
     */
    byte[] solidTiles;
    static int mapDataLength;
    /**
     * Tile shown in empty cells and painted into mapBuffer; bit 7 mirrors it. A value of -1 in oje
     * means the layer's own fill tile is used.
     */
    static byte defaultTile;
    /**
     * Member names used in level-up messages.
     */
    String[] charNames = { "方夜儒", "" };
    static short partyCount = 1;
    /**
     * -1 marks a knocked-out member; resetPlayerStats sets each entry to its own index.
     * backupAlive keeps the values from battle start, which are written back when the battle ends.
     */
    int[] memberAlive = new int[2];
    int[] backupAlive = new int[2];
    /**
     * Bit 0 marks a member who has acted this round; startBattleTurn starts the enemy phase once
     * no living member is without it.
     */
    int[] memberFlags = new int[2];
    /**
     * Member whose command is being chosen or carried out.
     */
    static int activeMember;
    /**
     * Member a heal is applied to and shown on, and the pick cursor in battle state 14.
     */
    static int cursorMember;
    /**
     * Party member an enemy hits, or 255 for all of them.
     */
    static int targetMember;
    int[] maxHp = new int[2];
    int[] hp = new int[2];
    int[] maxMp = new int[2];
    int[] mp = new int[2];
    int[] level = new int[2];
    int[] statPoints = new int[2];
    int[] exp = new int[2];
    int[] expToNext = new int[2];
    static int money;
    /**
     * Count owned per item index, 50 slots.
     */
    short[] inventory = new short[50];
    /**
     * Equipped item index per member and slot, -1 for empty. Item 17 in member 0's slot 3 raises
     * max HP in levelUp and lifts member sprites 10 pixels in battle.
     */
    short[][] equipment = new short[2][4];
    short[] skillCount = new short[2];
    /**
     * Shared by both members and recomputed from a level by levelUp and resetPlayerStats;
     * calcDamage reads attackPower.
     */
    static short attackPower;
    static short defensePower;
    /**
     * Extra attack percent in calcDamage, a damage cut of a third of its value in calcDamageTaken,
     * and extra skill damage percent. useItem can set them as stats 4, 5 and 6.
     */
    int[] critBonus = new int[2];
    int[] accuracy = new int[2];
    int[] elementBonus = new int[2];
    /**
     * Skill ids. They index skillTextIds and levelSteps and are compared with chosenAction; 99 is
     * the plain attack.
     */
    static short actionAttack = 0;
    static short actionSkill = 1;
    static short actionItem = 2;
    static short actionFlee = 3;
    static short actionMagic = 4;
    static short actionDefend = 5;
    static short actionSpecial = 6;
    /**
     * Text id of each skill's name, indexed by skill id.
     */
    static short[] skillTextIds = { 103, 104, 105, 106, 107, 108, 109 };
    /**
     * Skills known per member in learning order; skillCount says how many entries are valid.
     */
    short[][] skillList = new short[2][8];
    /**
     * Level at which each skill id is learned; gainExp adds every skill whose level lies above the
     * old level and at or below the new one.
     */
    short[] levelSteps = { 1, 1, 3, 5, 7, 9, 11 };
    /**
     * Two effect bytes per item, read by useItem.
     */
    byte[] itemEffects;
    /**
     * Hero position in world pixels; the hit box is 10x4, starting 2 pixels right and 20 down from
     * it.
     */
    static short heroX;
    static short heroY;
    /**
     * Facing: 0 down, 1 left, 2 right, 3 up. loadMap sets it from the entry point and
     * handleMoveKey from the pressed direction.
     */
    static short heroFrame;
    static short moveStep = 8;
    /**
     * Flips between 0 and 1 on each direction press to alternate walk frames.
     */
    static short walkFrame;
    static short heroWidth;
    static short heroHeight;
    static short hitBoxInset;
    static short hitBoxOffsetY;
    static short hitBoxWidth;
    static short hitBoxHeight;
    /**
     * Counts walk attempts that moved the hero or ran into a tile that is not listed as walkable;
     * at 30 every zone is re-armed.
     */
    static short moveCount;
    /**
     * Set while the canvas is shown; the run loop only requests repaints while it is true.
     */
    static boolean running = false;
    Thread gameThread;
    /**
     * One row of the default tile, a screen plus one tile wide, drawn under every map row as
     * background.
     */
    Image mapBuffer = null;
    /**
     * Index of the last enemy per battle record id, so 2 means three enemies; filled by loadMap
     * from battle records.
     */
    static short[] enemyCounts = new short[120];
    /**
     * True while the command menu takes input, false while the player picks an enemy target.
     */
    static boolean menuActive = true;
    /**
     * Enemy the party targets, and during the enemy phase the enemy that attacks.
     */
    static short targetIndex;
    /**
     * Flips every frame the target arrow is drawn, so the arrow bounces by 2 pixels.
     */
    static boolean arrowFlip;
    /**
     * HP of enemy 0 at battle start; every enemy HP bar is scaled by it.
     */
    static int maxEnemyHp;
    /**
     * Counts enemy attacks in the enemy phase; startBattleTurn sets it to 0 and the end of a
     * battle to 3.
     */
    static short turnCounter = 3;
    /**
     * Pixels drawSpriteFrame lifts a sprite by; set to 10 around a member drawn with item 17 in
     * slot 3 and reset right after.
     */
    static short shakeOffset;
    /**
     * True during the enemy phase; confirm is ignored until state 1 clears it after the last enemy
     * has attacked.
     */
    static boolean skipTurn;
    static boolean shaking;
    /**
     * When true the damage in state 8 hits every enemy instead of only targetIndex.
     */
    static boolean multiTarget;
    /**
     * flashing draws a 16x16 piece of MainMenuCanvas.tileImage to the left of the sprite,
     * flashOverlay a mirrored piece to the right.
     */
    static boolean flashing;
    static boolean flashOverlay;
    /**
     * Computed by event kind 21 and stored with the save; unless it ends up as one of two values,
     * that event hides the record named in its [11].
     */
    static int saveCode;
    /**
     * Sum of the raw string bytes read by loadText, stored only when mapId is 240.
     */
    int checksum;

    /**
     * Reads the real canvas size, loads the battle effect strips, sizes the dialog panel to the
     * screen and starts the repaint thread; exceptions while loading the strips are ignored.
     */
    GameCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            iconAttack = GameMidlet.loadPatchedImage(17, 34);
            iconFlee = GameMidlet.loadPatchedImage(18, 35);
            iconItem = GameMidlet.loadPatchedImage(19, 36);
            iconMagic = GameMidlet.loadPatchedImage(20, 37);
            iconDefend = GameMidlet.loadPatchedImage(21, 38);
            iconDodge = GameMidlet.loadPatchedImage(22, 39);
        } catch (Exception e) {
        }
        // The panel spans the screen less 2 pixels on each side; on a 128x128 screen its top is
        // 128 - 47 - 4 = 77.
        panelWidth = screenWidth - 4;
        panelY = screenHeight - panelHeight - 4;
        lastScreenX = screenWidth - 1;
        lastScreenY = screenHeight - 1;
        gameThread = new Thread(this);
        gameThread.start();
        GameCanvas.instance = this;
    }

    /**
     * Busy-waits with Thread.yield for 150 ms, then asks for a repaint while the canvas is shown.
     * The loop has no exit, so the thread runs for the life of the application.
     */
    public final void run() {
        long interval = 150L;
        while (true) {
            long startMillis = System.currentTimeMillis();
            while (System.currentTimeMillis() - startMillis < interval) {
                Thread.yield();
            }
            if (running) {
                repaint();
            }
        }
    }

    public static final String getAppProp(String name) {
        return GameMidlet.instance.getAppProperty(name);
    }

    /**
     * Draws the text four times in white, each shifted one pixel up, down, left or right, then
     * once in black on the spot, giving black text with a white edge. Anchor 20 is TOP|LEFT, and
     * the colour is left at black.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setColor(0xffffff);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(0);
        g.drawString(text, x, y, 20);
    }

    /**
     * While an event record is visible the key goes to it and false comes back, so paint skips its
     * soft-key checks. Otherwise the key moves the hero, and true comes back when handleMoveKey
     * sets bit 1, which happens for non-direction keys and for steps that did not enter a zone.
     */
    public final boolean handleGameKey(int keyCode) {
        if (getTopSprite() != null) {
            if (dispatchKey(keyCode)) {
                needRepaint = true;
            }
            return false;
        }
        if ((handleMoveKey(keyCode) & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only records the key; paint picks it up on the next frame.
     */
    public final void keyPressed(int keyCode) {
        GameCanvas.keyCode = keyCode;
        keyReleased = false;
    }

    /**
     * Marks the key as released and forces a full redraw; paint clears keyCode itself.
     */
    public final void keyReleased(int keyCode) {
        needRepaint = true;
        keyReleased = true;
    }

    /**
     * Stops the run loop from repainting while the canvas is hidden.
     */
    public final void hideNotify() {
        running = false;
    }

    /**
     * Drops any stale key, resumes repainting and forces a full redraw at once.
     */
    public final void showNotify() {
        System.gc();
        keyCode = KEY_NUM0;
        running = true;
        needRepaint = true;
        repaint();
    }

    /**
     * Splits at the first two-character "/n": part 1 returns what follows it and any other part
     * what comes before it. Without the marker part 1 is the whole text and the other part is
     * empty, so "A/nB" gives "B" for part 1 and "A" otherwise.
     */
    public final String splitLine(String text, int part) {
        String first;
        String second;
        int sep = text.indexOf("/n");
        if (-1 == sep) {
            first = text;
            second = "";
        } else {
            second = text.substring(0, sep);
            first = text.substring(sep + 2);
        }
        if (part == 1) {
            return first;
        }
        return second;
    }
    /**
     * Counts frames painted while no event record is visible; see paint.
     */
    int frameCounter;

    /**
     * Per frame: regenerate member 0, snapshot the key, route it to an event or the hero, check
     * soft actions, then draw.
     */
    public final void paint(Graphics g) {
        // Regeneration only counts frames spent walking the map, not frames in dialogs, menus or
        // battles.
        if (getTopSprite() == null) {
            frameCounter++;
        }
        // Every 31 counted frames member 0 regains 3 HP and 2 MP, capped at the maxima.
        if (frameCounter > 30) {
            hp[0] += 3;
            if (hp[0] > maxHp[0]) {
                hp[0] = maxHp[0];
            }
            mp[0] += 2;
            if (mp[0] > maxMp[0]) {
                mp[0] = maxMp[0];
            }
            frameCounter = 0;
        }
        prevKeyCode = keyCode;
        int key = keyCode;
        // Soft action 4 opens the status screen and 2 the main menu; both are only checked when
        // handleGameKey returns true.
        int soft = GameMidlet.keyToSoftAction(key);
        // Keys taken by an event, or a step into a zone, are consumed at once, so holding the key
        // acts only once there.
        if (!handleGameKey(key)) {
            keyCode = KEY_NUM0;
            paintScene(g);
            return;
        }
        // Queues a status record (kind 11, id -5). [11] = 5 gives five rows, of which the cursor
        // wrap reaches rows 0 to 3, and [7] = 0 puts the cursor on the first row.
        if (soft == 4) {
            byte[] script = new byte[27];
            initSprite(script, (byte) -5, (byte) 11);
            script[11] = 5;
            script[7] = 0;
            queueSprite(script);
            keyCode = KEY_NUM0;
        }
        // Hands the display to a new MainMenuCanvas that knows this canvas as its parent; this
        // frame is not drawn.
        if (soft == 2) {
            MainMenuCanvas menu = new MainMenuCanvas();
            menu.parentDisplayable = this;
            menu.updateMenuLabels();
            display.setCurrent(menu);
            return;
        }
        paintScene(g);
        // While a key is held it is fed in again every frame; it only returns to KEY_NUM0 after
        // release.
        if (keyReleased) {
            keyCode = KEY_NUM0;
        }
    }

    /**
     * The map layer, markers and hero are redrawn only when needRepaint is set; event panels and
     * the map name go on top every frame.
     */
    public final void paintScene(Graphics g) {
        if (needRepaint) {
            needRepaint = false;
            drawTileMap(g, tileWidth, tileHeight, cameraX - mapMinX, cameraY - mapMinY, screenWidth, screenHeight);
            // Markers whose bottom edge lies at or above the hero's feet (heroY + 24) are drawn
            // before the hero and the rest after it, so the hero can stand in front of or behind
            // them.
            drawSprites(g, heroY + hitBoxOffsetY + hitBoxHeight, false);
            // The hero is not drawn while a battle is on top.
            if (getTopType() != 3) {
                drawHero(g);
            }
            drawSprites(g, heroY + hitBoxOffsetY + hitBoxHeight, true);
        }
        paintMessages(g);
        drawMapName(g);
    }

    /**
     * Draws the tiles covering a cols x rows pixel window whose offset is given relative to the
     * map's top-left. With offset x 40 and 16-pixel tiles on a 128-pixel-wide screen, columns 2
     * through 10 are drawn and the first starts at pixel -8.
     */
    public final void drawTileMap(Graphics g, int tileW, int tileH, int offsetX, int offsetY, int cols, int rows) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int startCol = offsetX / tileW;
        int endCol = (offsetX + cols - 1) / tileW;
        int startRow = offsetY / tileH;
        int endRow = (offsetY + rows - 1) / tileH;
        // First lays the default-tile strip under each row, so empty cells (127) show it.
        if ((defaultTile & 127) < tileImages.length) {
            for (int row = startRow; row <= endRow; ++row) {
                g.drawImage(mapBuffer, startCol * tileW - (cameraX - mapMinX), row * tileH - (cameraY - mapMinY), 20);
            }
        }
        int startPixelX = startCol * tileW - (cameraX - mapMinX);
        // Starts one tile to the left because the inner loop adds a tile width before each cell.
        int pixelX = startPixelX - tileW;
        int pixelY = startRow * tileH - (cameraY - mapMinY);
        // Cells past these indices, or with negative indices, are painted black.
        int maxCol = mapMaxX / tileW;
        int maxRow = mapMaxY / tileH;
        byte[] scriptSprite = getTopSprite();
        for (int row = startRow; row <= endRow; ++row) {
            for (int col = startCol; col <= endCol; ++col) {
                pixelX += tileW;
                if (row >= 0 && col >= 0 && row <= maxRow && col <= maxCol) {
                    byte tileId = mapCells[row * mapCols + col];
                    // During battle only the rows outside the battle area are drawn
                    if (127 != (tileId & 127) && (scriptSprite == null || scriptSprite[4] != 3
                            || pixelY < battleTop + tileH || pixelY > battleTop + battleHeight - tileH)) {
                        Image tileImg = tileImages[tileId & 127];
                        if (null != tileImg) {
                            // Cells with bit 7 set are drawn flipped.
                            if ((tileId & 128) != 0) {
                                dg.drawImage(tileImg, pixelX, pixelY, 20, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                g.drawImage(tileImg, pixelX, pixelY, 20);
                            }
                        }
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(pixelX, pixelY, tileW, tileH);
                }
            }
            // Next row: move down a tile and rewind x to one tile left of the first column.
            pixelY += tileH;
            pixelX = startPixelX - tileW;
        }
    }

    /**
     * Maps a marker or portrait category to its image: 127 and -8 pick a tile by the low 7 bits of
     * index, -4 gives iconBlade, -5 gives overlayImage, and anything else gives null.
     */
    public final Image getTileImage(int category, int index) {
        if (category == 127 || category == -8) {
            return tileImages[index & 127];
        }
        if (category == -4) {
            return iconBlade;
        }
        if (category == -5) {
            return overlayImage;
        }
        return null;
    }

    /**
     * Categories -4 and -7 keep their frames in one column 33 pixels apart, so frame 2 is drawn
     * shifted up by 66 to show it through the clip; other categories need no shift.
     */
    public final int spriteOffsetY(int category, int index) {
        if (category == -4 || category == -7) {
            return -(index * 33);
        }
        return 0;
    }

    /**
     * Loads area 0 of map 1, moving the hero to its entry point, then queues the trigger scripts
     * listed for that area.
     */
    public final void resetCamera() {
        setArea(0, 1);
        triggerZone(0, 1);
    }

    /**
     * Returns the next piece of texts[lineIdx] from textCursor that fits maxWidth pixels in
     * MainMenuCanvas.smallFont and moves textCursor past it. A newline ends the piece and is
     * consumed; a character that would overflow is left for the next call. Carriage returns are
     * dropped but their width still counts. Returns null once nothing is left, while a blank line
     * between two newlines comes back as an empty string.
     */
    public static final String wrapLine(int lineIdx, int maxWidth) {
        int width;
        String text = texts[lineIdx];
        int i;
        width = 0;
        i = textCursor;
        StringBuffer line = new StringBuffer();
        while (i < text.length()) {
            if (text.charAt(i) == '\n') {
                textCursor = i + 1;
                return line.toString();
            }
            int charWidth = MainMenuCanvas.smallFont.charWidth(text.charAt(i));
            if (width + charWidth > maxWidth) {
                textCursor = i;
                return line.toString();
            } else {
                if (text.charAt(i) != '\r') {
                    line.append(text.charAt(i));
                }
                width += MainMenuCanvas.smallFont.charWidth(text.charAt(i));
                i++;
            }
        }
        textCursor = i;
        if (width > 0) {
            return line.toString();
        }
        return null;
    }

    /**
     * True once wrapLine has consumed the whole entry; dialogs use it to tell their last page.
     */
    public static final boolean isLineEnd(int lineIdx) {
        return texts[lineIdx].length() == textCursor;
    }

    /**
     * Passes the key to the topmost visible record, then drops every finished record from the
     * queue. The result asks handleGameKey for a map redraw and is forced to false for battles and
     * lists, which paint the whole screen themselves.
     */
    public final boolean dispatchKey(int keyCode) {
        byte[] sp;
        int i;
        boolean result;
        if (spriteQueue.size() <= 0) {
            return false;
        }
        i = spriteQueue.size();
        // Walks down from the top to the first record without the hidden bit; handleGameKey only
        // calls this when getTopSprite found one.
        do {
            sp = (byte[]) spriteQueue.elementAt(i - 1);
            i--;
            if ((sp[5] & 8) == 0) {
                break;
            }
        } while (i > 0);
        // Records whose id byte is 255 ignore keys.
        if ((0xff & sp[2]) == 255) {
            return false;
        }
        result = handleSpriteKey(sp, keyCode);
        // Removing from the end keeps the indices still to be visited valid.
        for (i = spriteQueue.size() - 1; i >= 0; i--) {
            if ((((byte[]) spriteQueue.elementAt(i))[5] & 1) != 0) {
                spriteQueue.removeElementAt(i);
            }
        }
        if (sp[4] == 3 || sp[4] == 8) {
            result = false;
        }
        return result;
    }

    /**
     * Drops every queued record and forgets every hidden id; records already loaded keep their
     * hidden bit until the next loadMap.
     */
    public final void clearMessages() {
        hiddenCount = 0;
        spriteQueue.removeAllElements();
    }

    /**
     * Tests one probe point of the hit box, on the side the hero moves towards: top centre for 3,
     * bottom centre for 0, left middle for 1, right middle for 2. For direction 0 with the box at
     * (100, 60) and size 10x4, the point (105, 63) falls in tile (6, 3). The first zone that fires
     * ends the search.
     */
    public final boolean hitsZone(int direction, short tileX, short tileY, short w, short h) {
        int pixelX = 0;
        int pixelY = 0;
        if (direction == 3) {
            pixelX = tileX + w / 2;
            pixelY = tileY + 1;
        } else if (direction == 0) {
            pixelX = tileX + w / 2;
            pixelY = tileY + h - 1;
        } else if (direction == 1) {
            pixelX = tileX + 1;
            pixelY = tileY + h / 2;
        } else if (direction == 2) {
            pixelX = tileX + w - 1;
            pixelY = tileY + h / 2;
        }
        // Tile coordinates here are absolute, not relative to the map's minimum.
        for (short i = 0; i < zoneCount; i++) {
            if (hitTestZone(zones[i], (short) (pixelX / tileWidth), (short) (pixelY / tileHeight))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks a record up by id: queued records owned by this map or global ones first, then the
     * records loaded for the map. Returns the first match, or null.
     */
    public final byte[] findSpriteByType(byte type) {
        for (int i = 0; i < spriteQueue.size(); i++) {
            byte[] sprite = (byte[]) spriteQueue.elementAt(i);
            if (sprite[2] == type && (sprite[3] == mapId || (sprite[3] & 0xf0) == 240)) {
                return sprite;
            }
        }
        for (int i = 0; i < loadedCount; i++) {
            if (loadedSprites[i] != null && loadedSprites[i][2] == type) {
                return loadedSprites[i];
            }
        }
        return null;
    }

    /**
     * Draws the topmost visible record and drops finished ones. When that record finished during
     * this frame the next one down is drawn in the same paint, so a chain of records that finish
     * at once runs within one frame; a battle ends the chain.
     */
    public final void paintMessages(Graphics g) {
        byte[] sp;
        boolean hasDialog;
        int i;
        if (spriteQueue.size() <= 0) {
            return;
        }
        i = spriteQueue.size() - 1;
        do {
            sp = (byte[]) spriteQueue.elementAt(i);
            i--;
            if ((sp[5] & 8) == 0) {
                break;
            }
        } while (i >= 0);
        // Nothing is drawn when every queued record is hidden.
        if ((sp[5] & 8) != 0) {
            return;
        }
        hasDialog = drawSpritePanel(g, sp);
        byte oldType = sp[4];
        for (i = spriteQueue.size() - 1; i >= 0; i--) {
            if ((((byte[]) spriteQueue.elementAt(i))[5] & 1) != 0) {
                spriteQueue.removeElementAt(i);
            }
        }
        if (hasDialog && oldType != 3) {
            paintMessages(g);
        }
    }

    /**
     * Places map markers for every loaded record that is not hidden; placeSprite skips records
     * without bit 2 and global ones.
     */
    public final void refreshSprites() {
        byte[] sp;
        for (int i = 0; i < loadedCount; i++) {
            sp = loadedSprites[i];
            if ((sp[5] & 8) == 0) {
                placeSprite(sp, true);
            }
        }
    }

    /**
     * Key handling per record kind. The return value tells dispatchKey whether the map needs a
     * redraw.
     */
    public final boolean handleSpriteKey(byte[] sprite, int keyCode) {
        int action = getGameAction(keyCode);
        int soft = GameMidlet.keyToCommand(keyCode);
        // Dialog (kind 2): confirm or back turns the page. Once the text cursor has reached the
        // end of the entry the record is marked finished, and updateSprite either advances the
        // page or ends the dialog.
        if (sprite[4] == 2) {
            if (soft == 1 || soft == 3) {
                if (isLineEnd(sprite[16] & 0xff)) {
                    sprite[5] |= 1;
                }
                updateSprite(sprite);
            }
        } else if (sprite[4] == 11) {
            if (soft == 1) {
                // The new list gets id -3 and the status record as parent, so the choice is
                // applied through applyChoice's status branch. Each row stores its label index and
                // its item index.
                byte[] items = new byte[120];
                emptyMessage = "没有可用物品";
                initSprite(items, (byte) -3, (byte) 8);
                pageSize = itemsPerPage;
                int minIndex = 0;
                int maxIndex = 0;
                // Row 0 lists items 0 to 5, row 1 items 6 to 10, row 2 items 11 to 15 and row 3
                // items 16 to 21; a cursor of 4 would list items 33 and 34.
                if (sprite[7] == 0) {
                    minIndex = 0;
                    maxIndex = 6;
                }
                if (sprite[7] == 1) {
                    minIndex = 6;
                    maxIndex = 11;
                }
                if (sprite[7] == 2) {
                    minIndex = 11;
                    maxIndex = 16;
                }
                if (sprite[7] == 4) {
                    minIndex = 33;
                    maxIndex = 35;
                }
                if (sprite[7] == 3) {
                    minIndex = 16;
                    maxIndex = 22;
                }
                byte count = 0;
                for (byte itemIndex = (byte) minIndex; itemIndex < maxIndex; itemIndex++) {
                    if (inventory[itemIndex] > 0) {
                        itemNames[count] = texts[itemIds[itemIndex]] + " ";
                        itemCounts[count] = "" + inventory[itemIndex] + " 个";
                        items[11 + count * 2 + 1] = count;
                        items[11 + count * 2 + 2] = itemIndex;
                        count++;
                    }
                }
                items[11] = count;
                items[1] = sprite[2];
                queueSprite(items);
            } else if (soft == 3) {
                // Back stores -1 as the cursor and closes the screen.
                sprite[7] = -1;
                sprite[5] |= 1;
            } else if (UP == action) {
                // Wraps through sprite[11] rows but never rests on row 4: up from row 0 goes to 4
                // and then to 3, and down from row 3 goes to 4 and then to 0.
                sprite[7]--;
                if (sprite[7] < 0) {
                    sprite[7] = (byte) (sprite[11] - 1);
                }
                if (sprite[7] == 4) {
                    sprite[7] = 3;
                }
            } else if (DOWN == action) {
                sprite[7]++;
                if (sprite[7] > sprite[11] - 1) {
                    sprite[7] = 0;
                }
                if (sprite[7] == 4) {
                    sprite[7] = 0;
                }
            } else {
                return false;
            }
            // With a single member, items picked here are used on member 0 (statusMember is passed as
            // the member).
            if (partyCount == 1) {
                statusMember = 0;
            }
            updateSprite(sprite);
        } else if (sprite[4] == 8) {
            byte[] triggerSprite = findSpriteByType(sprite[1]);
            if (soft == 1) {
                // An empty list reports a cancel, since there is no row to pick.
                if (sprite[11] == 0) {
                    selectedIndex = 255;
                }
                sprite[5] |= 1;
            } else if (soft == 3) {
                selectedIndex = 255;
                sprite[5] |= 1;
            } else if (UP == action) {
                // Moving above the window scrolls it up; wrapping from the first row lands on the
                // last with the window at the bottom. With 6 rows and 4 per page, up from row 0
                // gives row 5 and scroll 2.
                selectedIndex--;
                if (selectedIndex < scrollOffset) {
                    if (selectedIndex < 0) {
                        selectedIndex = (short) (sprite[11] - 1);
                        if (sprite[11] >= pageSize) {
                            scrollOffset = (short) (selectedIndex + 1 - pageSize);
                        } else {
                            scrollOffset = 0;
                        }
                    } else {
                        scrollOffset = selectedIndex;
                    }
                }
            } else if (DOWN == action) {
                // Going past the last row wraps to row 0 with the window at the top; moving below
                // the window scrolls by one. Down from row 3 with scroll 0 gives row 4 and scroll
                // 1.
                selectedIndex++;
                if (selectedIndex > sprite[11] - 1) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                } else if (selectedIndex >= scrollOffset + pageSize) {
                    if (sprite[11] >= pageSize) {
                        scrollOffset = (short) (selectedIndex + 1 - pageSize);
                    } else {
                        scrollOffset = 0;
                    }
                }
            } else if (LEFT == action) {
                // Saves the sell view's position before rebuilding the buy view, so each view
                // keeps its own cursor.
                if (triggerSprite != null && triggerSprite[4] == 15 && tradeMode == 1) {
                    savedSellScroll = scrollOffset;
                    savedSellCursor = selectedIndex;
                    tradeMode = 0;
                    buildItemMenu(sprite, triggerSprite);
                }
            } else if (RIGHT == action) {
                if (triggerSprite != null && triggerSprite[4] == 15 && tradeMode == 0) {
                    savedItemScroll = scrollOffset;
                    savedItemCursor = selectedIndex;
                    tradeMode = 1;
                    buildSellMenu(sprite, triggerSprite);
                }
            } else {
                return false;
            }
            updateSprite(sprite);
            // A map redraw is only asked for when the list belongs to a shop or has no parent.
            if (triggerSprite != null && triggerSprite[4] != 15) {
                return false;
            }
            return true;
        } else if (sprite[4] == 3) {
            // Quick-use keys for items 10 to 15: key 1 covers items 10-12 and key 3 items 13-15,
            // and the first owned item matching the key is used on the active member.
            int[] itemKeys = { KEY_NUM1, KEY_NUM1, KEY_NUM1, KEY_NUM3, KEY_NUM3, KEY_NUM3 };
            int target = targetIndex;
            boolean targetFound = true;
            // Enemies are drawn right to left by index, so RIGHT steps to a lower index and LEFT
            // to a higher one, skipping dead enemies and wrapping around.
            if (!menuActive && RIGHT == action) {
                while (targetFound) {
                    target--;
                    if (target < 0) {
                        target = enemyCounts[sprite[2]];
                    }
                    if (enemyHp[target] > 0 && target >= 0) {
                        targetIndex = (short) target;
                        targetFound = false;
                    }
                }
            } else if (!menuActive && LEFT == action) {
                while (targetFound) {
                    target++;
                    if (target > enemyCounts[sprite[2]]) {
                        target = 0;
                    }
                    if (enemyHp[target] > 0 && target >= 0) {
                        targetIndex = (short) target;
                        targetFound = false;
                    }
                }
            } else if (soft == 3) {
                if (!menuActive) {
                    menuActive = true;
                } else if (sprite[7] == 12 || sprite[7] == 7 || sprite[7] == 14) {
                    if (sprite[7] == 14) {
                        mp[activeMember] += getSkillMp(activeMember, chosenAction);
                    }
                    sprite[7] = 1;
                }
            } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
                if ((memberFlags[activeMember] & 1) == 0) {
                    short i = 10;
                    while (i < 10 + itemKeys.length) {
                        if (inventory[i] > 0 && itemKeys[i - 10] == keyCode) {
                            lastHeal = useItem(i, activeMember);
                            animTick = 0;
                            cursorMember = activeMember;
                            sprite[7] = 11;
                            break;
                        }
                        i++;
                    }
                }
            } else if (!skipTurn && soft == 1 && (memberFlags[activeMember] & 1) == 0) {
                // Confirm in the command menu counts only once the enemy phase is over and while
                // the member has not acted.
                if (sprite[7] == 1) {
                    // Skills: the first confirm opens the skill list (state 7); a confirm while
                    // picking a target starts the chosen skill's animation (state 6).
                    if (menuChoice[activeMember] == 1) {
                        if (menuActive) {
                            critFlag = false;
                            sprite[7] = 7;
                            // Lists every known skill whose MP cost the member can pay; row labels
                            // are indexed by position in skillList and the choice value is the
                            // skill id.
                            byte[] queries = new byte[10 + 2 * skillCount[activeMember] + 10];
                            initSprite(queries, (byte) -5, (byte) 8);
                            pageSize = itemsPerPage;
                            emptyMessage = "没有可用绝技";
                            byte count = 0;
                            for (short i = 0; i < skillCount[activeMember]; i++) {
                                if (getSkillMp(activeMember, skillList[activeMember][i]) <= mp[activeMember]) {
                                    itemNames[i] = texts[skillTextIds[skillList[activeMember][i]]];
                                    itemCounts[i] = " ";
                                    queries[11 + count * 2 + 1] = (byte) i;
                                    queries[11 + count * 2 + 2] = (byte) skillList[activeMember][i];
                                    count++;
                                }
                            }
                            queries[11] = count;
                            queries[1] = sprite[2];
                            queueSprite(queries);
                            return true;
                        }
                        attackStage = 0;
                        sprite[7] = 6;
                        // One time in six, going by the clock, the attack is critical.
                        if (System.currentTimeMillis() / 10L % 6L == 0L) {
                            critFlag = true;
                        } else {
                            critFlag = false;
                        }
                        animTick = 0;
                        menuActive = true;
                    } else if (menuChoice[activeMember] == 0) {
                        short count = 0;
                        short singleTarget = 0;
                        for (short i = 0; i < enemyCounts[sprite[2]] + 1; i++) {
                            if (enemyHp[i] > 0) {
                                count++;
                                singleTarget = i;
                            }
                        }
                        if (count == 1) {
                            menuActive = false;
                            targetIndex = singleTarget;
                        }
                        if (menuActive) {
                            menuActive = false;
                            // Walks downwards so the last assignment is the lowest living index.
                            for (short i = (short) (enemyCounts[sprite[2]] + 1); i > 0; i--) {
                                if (enemyHp[i - 1] > 0) {
                                    targetIndex = (short) (i - 1);
                                }
                            }
                            return true;
                        }
                        attackStage = 0;
                        sprite[7] = 6;
                        if (System.currentTimeMillis() / 10L % 6L == 0L) {
                            critFlag = true;
                        } else {
                            critFlag = false;
                        }
                        chosenAction = 99;
                        animTick = 0;
                        menuActive = true;
                        return true;
                    } else if (menuChoice[activeMember] == 3) {
                        sprite[5] |= 1;
                        selectedIndex = 2;
                        return updateSprite(sprite);
                    } else if (menuChoice[activeMember] == 2) {
                        sprite[7] = 12;
                        byte[] items = new byte[150];
                        initSprite(items, (byte) -5, (byte) 8);
                        pageSize = itemsPerPage;
                        emptyMessage = "没有可用物品";
                        byte count = 0;
                        for (byte itemIndex = 0; itemIndex < 6; itemIndex++) {
                            if (inventory[itemIndex] > 0) {
                                itemNames[count] = texts[itemIds[itemIndex]] + "  ";
                                itemCounts[count] = "" + inventory[itemIndex] + " 个";
                                items[11 + count * 2 + 1] = count;
                                items[11 + count * 2 + 2] = itemIndex;
                                count++;
                            }
                        }
                        items[11] = count;
                        items[1] = sprite[2];
                        queueSprite(items);
                        return true;
                    } else {
                        sprite[5] |= 1;
                    }
                } else if (sprite[7] == 14) {
                    if (chosenAction == actionAttack) {
                        applyHeal(68);
                    }
                    sprite[7] = 11;
                    animTick = 0;
                }
                return true;
            } else if (sprite[7] == 1) {
                int lastDead = 0;
                if (enemyHp[enemyCounts[sprite[2]]] == 0) {
                    lastDead = 1;
                }
                if (turnCounter < enemyCounts[sprite[2]] - lastDead) {
                    short count = 0;
                    turnCounter++;
                    for (short j = 0; j < enemyCounts[sprite[2]] + 1; j++) {
                        if (enemyHp[j] <= 0) {
                            count++;
                        }
                    }
                    if (enemyCounts[sprite[2]] - count > 0) {
                        sprite[7] = 5;
                        targetIndex++;
                    }
                } else if (skipTurn) {
                    skipTurn = false;
                    menuChoice[activeMember] = 0;
                } else if (UP == action || LEFT == action) {
                    if ((memberFlags[activeMember] & 1) == 0 && menuActive) {
                        menuChoice[activeMember]--;
                        if (menuChoice[activeMember] < 0) {
                            menuChoice[activeMember] = (short) (commandCount - 1);
                        }
                    }
                } else if (DOWN == action || RIGHT == action) {
                    if ((memberFlags[activeMember] & 1) == 0 && menuActive) {
                        menuChoice[activeMember]++;
                        if (menuChoice[activeMember] >= commandCount) {
                            menuChoice[activeMember] = 0;
                        }
                    }
                }
            } else if (sprite[7] == 14) {
                if (UP == action) {
                    do {
                        cursorMember = cursorMember + 1;
                        if (cursorMember >= partyCount) {
                            cursorMember = 0;
                        }
                    } while (memberAlive[cursorMember] == -1);
                } else if (DOWN == action) {
                    do {
                        cursorMember = cursorMember - 1;
                        if (cursorMember < 0) {
                            cursorMember = partyCount - 1;
                        }
                    } while (memberAlive[cursorMember] == -1);
                }
            } else {
                return false;
            }
            // Battle keys never ask for a map redraw.
            updateSprite(sprite);
            return false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * True when the tile lies in the zone's inclusive rectangle, the zone is armed ([1] bit 1
     * clear), and at least one of its scripts was queued. Hidden scripts are skipped. The zone is
     * kept in currentZone so a battle can re-arm or disarm it.
     */
    public final boolean hitTestZone(byte[] sprite, short tileX, short tileY) {
        boolean result = false;
        // [2],[3] are the top-left tile and [4],[5] the bottom-right one, both inclusive.
        if (sprite[2] <= tileX && sprite[3] <= tileY && sprite[4] >= tileX && sprite[5] >= tileY) {
            if ((sprite[1] & 1) == 0) {
                currentZone = sprite;
                // Queues every visible script the zone lists, not only the first.
                byte count = sprite[6];
                for (short i = 0; i < count; i++) {
                    byte[] script = findSpriteByType(sprite[6 + i + 1]);
                    if (script != null && (script[5] & 8) == 0) {
                        result = true;
                        queueSprite(script);
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return result;
    }

    /**
     * imageId packs the frame index in bits 10 and up and flags in bits 8-9, so 0x0C05 is frame 3
     * with flags 0. The sheet is drawn shifted up by one frame height and shown through two clips;
     * flag bit 0 suppresses the upper clip. shakeOffset lifts everything. The clip is restored to
     * the whole canvas at the end.
     */
    public final void drawSpriteFrame(Graphics g, Image image, int x, int y, boolean shadow, int imageId) {
        int frame = imageId >> 10;
        int flags = imageId >> 8 & 3;
        if (image == null) {
            return;
        }
        int imgW = image.getWidth();
        int srcX;
        int clipW;
        // Every call in this class passes true for shadow, which takes the second branch: a clip
        // one frame wide, drawn at x.
        if (!shadow && imgW - frameWidths[frame] >= 2) {
            srcX = x - frameWidths[frame];
            clipW = imgW - frameWidths[frame];
        } else {
            srcX = x;
            clipW = frameWidths[frame];
        }
        g.setClip(x, y + frameHeights[frame] - shakeOffset, clipW, getHeight());
        g.drawImage(image, srcX, y - frameHeights[frame] - shakeOffset, 20);
        if ((flags & 1) == 0) {
            g.setClip(x, y - shakeOffset, clipW, frameHeights[frame]);
            g.drawImage(image, srcX, y - frameHeights[frame] - shakeOffset, 20);
        }
        if (shaking) {
            DirectUtils.getDirectGraphics(g);
        }
        if (flashing) {
            g.setClip(x - 16, y - shakeOffset + 4, 16, 16);
            g.drawImage(MainMenuCanvas.tileImage, srcX - 16, y - frameHeights[frame] - shakeOffset + 4 - 64, 20);
        }
        if (flashOverlay) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            g.setClip(x + clipW, y - shakeOffset + 3, 16, 16);
            directGraphics.drawImage(MainMenuCanvas.tileImage, x + clipW - 32, y - shakeOffset + 3 - 64, 20, DirectGraphics.FLIP_HORIZONTAL);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Runs once when a record is first drawn, as drawSpritePanel calls it while bit 16 is clear.
     * It clears the finished bit, sets the started bit and prepares state per kind; some kinds act
     * here at once, such as giving items or restoring HP.
     */
    public final boolean runSpriteAction(byte[] sprite) {
        byte[] initSpr;
        int i;
        sprite[5] &= ~1;
        sprite[5] |= 16;
        // Kind 20 hides itself when bit 32 is set and calls GameMidlet's returnToMenu.
        if (sprite[4] == 20) {
            if ((sprite[5] & 32) != 0) {
                hideSprite(sprite);
            }
            GameMidlet.instance.returnToMenu();
        }
        // Dialog: the page counter [12] starts at 0 and updateSprite raises it to 1 for the first
        // page.
        if (sprite[4] == 2) {
            sprite[12] = 0;
            textCursor = 0;
            return updateSprite(sprite);
        }
        // Shop (kind 15): opens the buy list as a child record with id -3, at the top of both
        // views.
        if (sprite[4] == 15) {
            tradeMode = 0;
            byte[] items = new byte[120];
            savedItemCursor = 0;
            savedSellCursor = 0;
            savedItemScroll = 0;
            savedSellScroll = 0;
            scrollOffset = 0;
            initSprite(items, (byte) -3, (byte) 8);
            pageSize = itemsPerPage;
            buildItemMenu(items, sprite);
            queueSprite(items);
            return false;
        }
        // Map switches and full-screen cards restart their tick count.
        if (sprite[4] == 4 || sprite[4] == 17 || sprite[4] == 16) {
            animTick = 0;
            return false;
        }
        // Battle start: snapshots who is alive, re-arms the zone that started it, fills each
        // enemy's HP from its type (tripled when bit 32 is set) and loads the enemy and party
        // images.
        if (sprite[4] == 3) {
            moveCount = 0;
            scrollOffset = 0;
            selectedIndex = 0;
            activeMember = 0;
            System.arraycopy(memberAlive, 0, backupAlive, 0, 2);
            currentZone[1] &= ~1;
            sprite[7] = 0;
            // enemyCounts holds the last index, so enemyCounts + 1 slots are filled; an enemy type
            // of level 1 gets 195 HP in each.
            for (i = 0; i < enemyCounts[sprite[2]] + 1; i++) {
                enemyHp[i] = enemyMaxHp(sprite[11]);
                if ((sprite[5] & 32) != 0) {
                    enemyHp[i] = enemyHp[i] * 3;
                }
            }
            maxEnemyHp = enemyHp[0];
            totalReward = 0;
            battleSpriteId = imageIds[sprite[11]];
            battleSprites[0] = GameMidlet.loadPatchedImage(9 + (battleSpriteId >> 10), battleSpriteId & 255);
            for (i = 0; i < partyCount; i++) {
                GameMidlet.images[i] = GameMidlet.loadPatchedImage(9 + (imageIds[i] >> 10), imageIds[i] & 255);
            }
            System.gc();
            return updateSprite(sprite);
        }
        // Reopened list: a cancelled cursor goes back to row 0, and a cursor past the end moves up
        // to the last row.
        if (sprite[4] == 8) {
            if (selectedIndex == 255) {
                selectedIndex = 0;
                scrollOffset = 0;
            }
            while (selectedIndex >= sprite[11]) {
                selectedIndex--;
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            sprite[5] &= ~1;
            return updateSprite(sprite);
        }
        if (sprite[4] == 11) {
            scrollOffset = 0;
            sprite[5] &= ~1;
            return updateSprite(sprite);
        }
        if (sprite[4] == 21) {
            // Derives a code from the host named in an application property
            String host;
            String url;
            int j;
            int k;
            saveCode = 0;
            try {
                // texts[254] names the property. An exception keeps whatever value saveCode had
                // reached, 0 if the property could not be read.
                url = getAppProp(texts[254]).toLowerCase();
                saveCode = 1;
                j = 1;
                // For an http: address the host is the text from index 7 to the next slash, cut at
                // index 22. j becomes 2, or 3 when the host starts with texts[255], and is placed
                // in bits 12 and up.
                if (url.startsWith("http:")) {
                    k = url.indexOf("/", 7);
                    if (k < 0) {
                        k = url.length();
                    }
                    if (k > 22) {
                        k = 22;
                    }
                    host = url.substring(7, k);
                    j = 2;
                    if (host.startsWith(texts[255])) {
                        j = 3;
                    }
                    // Each letter's position plus one, or 0 when the letter is absent, is added:
                    // the first as it is, the others shifted left by 4.
                    saveCode = host.indexOf("o") + 1;
                    i = host.indexOf("n") + 1;
                    saveCode += i << 4;
                    i = host.indexOf(".") + 1;
                    saveCode += i << 4;
                    i = host.indexOf("g") + 1;
                    saveCode += i << 4;
                    i = host.indexOf("d") + 1;
                    saveCode += i << 4;
                    saveCode += j << 12;
                }
            } catch (Exception e) {
            }
            // checksum is filled by loadText only when mapId is 240; unless it matches, only the
            // low 12 bits of saveCode are kept.
            if (checksum != 1236280) {
                saveCode &= 4095;
            }
            // Any other value hides the record whose id is in [11].
            if (saveCode != 12499 && saveCode != 8261) {
                hideSprite(findSpriteByType(sprite[11]));
            }
            if ((sprite[5] & 32) != 0) {
                hideSprite(sprite);
            }
        }
        // Kind 12 refills HP and MP of every member.
        if (sprite[4] == 12) {
            for (i = 0; i < partyCount; i++) {
                hp[i] = maxHp[i];
                mp[i] = maxMp[i];
            }
            if ((sprite[5] & 32) != 0) {
                hideSprite(sprite);
            }
        }
        // Kind 5 gives items at once: [11] pairs of item index at [12 + 2i] and count at [13 +
        // 2i], where index 99 means money in hundreds. Pairs (99, 5) and (3, 2) add 500 money and
        // 2 of item 3, and texts[8] lists both; a dialog showing texts[8] with portrait -5, frame
        // 0 is then queued.
        if (sprite[4] == 5) {
            sprite[5] |= 1;
            sprite[5] &= ~16;
            texts[8] = "得到 ";
            for (i = 0; i < sprite[11]; i++) {
                if (i > 0) {
                    texts[8] = new StringBuffer().append(texts[8]).append("和 ").toString();
                }
                if (sprite[11 + i * 2 + 1] == 99) {
                    money += sprite[11 + i * 2 + 2] * 100;
                    // Money is capped at 99999 on each gain.
                    if (money > 99999) {
                        money = 99999;
                    }
                    texts[8] = new StringBuffer().append(texts[8]).append(sprite[11 + i * 2 + 2] * 100).append(" 两银子").toString();
                } else {
                    inventory[sprite[11 + i * 2 + 1]] += sprite[11 + i * 2 + 2];
                    String itemName = splitLine(texts[itemIds[sprite[11 + i * 2 + 1]]], 1);
                    texts[8] = new StringBuffer().append(texts[8]).append(sprite[11 + i * 2 + 2]).append(" 个").append(itemName).toString();
                }
            }
            initSpr = new byte[27];
            initSprite(initSpr, (byte) -5, (byte) 2);
            initSpr[13] = -5;
            initSpr[14] = 0;
            initSpr[15] = 1;
            initSpr[16] = 8;
            queueSprite(initSpr);
            if ((sprite[5] & 32) != 0) {
                hideSprite(sprite);
            }
        }
        // Kind 19 returns false; all other kinds return true.
        if (sprite[4] == 19) {
            return false;
        }
        return true;
    }

    /**
     * Writes text at fixed spots in the lower box: up to 8 characters on a first line at y 97 and
     * the rest on a second line at y 112, so a 12-character text splits 8 and 4.
     */
    public final void drawDialog(Graphics g, String text) {
        g.setColor(0);
        if (text.length() > textMaxChars + 1) {
            String line1 = text.substring(0, textMaxChars + 1);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(line1, 8, 97, 20);
            String line2 = text.substring(textMaxChars + 1, text.length());
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(line2, 8, 112, 20);
        } else {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(text, 8, 97, 20);
        }
    }

    /**
     * Draws one record for this frame and advances its animation. True means it finished now,
     * which lets paintMessages draw the next record below in the same frame; null, finished and
     * hidden records return true at once.
     */
    public final boolean drawSpritePanel(Graphics g, byte[] sprite) {
        if (sprite == null || (sprite[5] & 1) != 0 || (sprite[5] & 8) != 0) {
            return true;
        }
        // The parent is drawn first so it shows underneath; lists skip this because they paint the
        // whole screen.
        if (sprite[1] != -1 && sprite[4] != 8) {
            drawSpritePanel(g, findSpriteByType(sprite[1]));
        }
        // A record's first frame runs its setup.
        if ((sprite[5] & 16) == 0) {
            runSpriteAction(sprite);
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        boolean result = false;
        // Kinds 7, 12 and 21 finish on their first frame.
        if (sprite[4] == 7 || sprite[4] == 12 || sprite[4] == 21) {
            sprite[5] |= 1;
            sprite[5] &= ~16;
            result = true;
        }
        // Kind 19 shows or hides up to seven records: [11] & 7 is the count, each pair is id [12 +
        // 2i] and owner [13 + 2i], and bit 8 << i of [11] chooses show. With [11] = 0x1A two
        // records are handled and both are shown. A missing record is replaced by a stub with that
        // id and owner, so the hidden list still changes.
        if (sprite[4] == 19) {
            byte[] targetSprite;
            short mask = 8;
            for (int i = 0; i < (sprite[11] & 7); i++) {
                targetSprite = findSpriteByType(sprite[12 + i * 2]);
                if (null == targetSprite || targetSprite[3] != sprite[12 + i * 2 + 1]) {
                    targetSprite = new byte[27];
                    targetSprite[3] = sprite[12 + i * 2 + 1];
                    targetSprite[2] = sprite[12 + i * 2];
                    targetSprite[5] = 0;
                }
                if ((mask & sprite[11]) != 0) {
                    showSprite(targetSprite);
                } else {
                    hideSprite(targetSprite);
                }
                mask <<= 1;
                needRepaint = true;
            }
            sprite[5] |= 1;
            sprite[5] &= ~16;
            result = true;
        }
        // Kind 17: a black card showing the text whose id is in [11], in lines of 7 characters,
        // for ticks 2 to 19; it finishes after tick 20.
        if (sprite[4] == 17) {
            animTick++;
            if (animTick > 1 && animTick < 20) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setFont(MainMenuCanvas.smallFont);
                int totalLen = texts[sprite[11] & 255].length();
                int charsPerLine = 7;
                for (int line = 0; line < totalLen / charsPerLine + 1 && line * charsPerLine < totalLen; line++) {
                    int lineEnd = (line + 1) * charsPerLine > totalLen ? totalLen : (line + 1) * charsPerLine;
                    String text = texts[sprite[11] & 255].substring(line * charsPerLine, lineEnd);
                    if (text != null && text.length() > 0) {
                        drawOutlinedText(g, text, 25, 60 + 17 * line);
                    }
                }
            }
            if (animTick > 20) {
                needRepaint = true;
                sprite[5] |= 1;
                sprite[5] &= ~16;
                result = true;
            }
        }
        // Kind 16 with [11] = 0: a white flash lasting two frames.
        if (sprite[4] == 16 && sprite[11] == 0) {
            animTick++;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (animTick > 1) {
                needRepaint = true;
                sprite[5] |= 1;
                sprite[5] &= ~16;
                result = true;
            }
        }
        // Kind 4 switches map: [11] area, [12] map, [13] low nibble wipe style, high nibble 1
        // shows the loading text during the wipe and 2 switches at once without a wipe. Tick 0
        // shows the loading text and tick 1 loads the map; the wipe runs over 7 steps before the
        // new area's triggers are queued.
        if (sprite[4] == 4) {
            needRepaint = true;
            int steps = 7;
            if (animTick == 0) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                drawOutlinedText(g, "地图载入中……", 14, 56);
                needRepaint = false;
            }
            if (animTick == 1 || (sprite[13] & 240) == 32) {
                setArea(sprite[11], sprite[12]);
            }
            if (animTick < steps && (sprite[13] & 240) != 32) {
                g.setColor(0);
                // Style 0 stays black, 1 shrinks a centred black box, 2 narrows a black frame
                // towards the edges, 3 and 4 uncover from the top and bottom, 5 and 6 from the
                // left and right. With style 3 at tick 2 the black starts at y 128*2/7 = 36.
                if ((sprite[13] & 15) == 0) {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                if ((sprite[13] & 15) == 1) {
                    g.fillRect(getWidth() * animTick / 2 / steps, screenHeight * animTick / 2 / steps,
                            screenWidth - screenWidth * animTick / steps, screenHeight - screenHeight * animTick / steps);
                } else if ((sprite[13] & 15) == 2) {
                    int remaining = steps - animTick;
                    g.fillRect(0, 0, screenWidth, screenHeight * remaining / 2 / steps);
                    g.fillRect(0, screenHeight * remaining / 2 / steps, screenWidth * remaining / 2 / steps,
                            screenHeight - screenHeight * remaining * 2 / 2 / steps);
                    g.fillRect(getWidth() - screenWidth * remaining / 2 / steps, screenHeight * remaining / 2 / steps,
                            screenWidth * remaining / 2 / steps, screenHeight - screenHeight * remaining * 2 / 2 / steps);
                    g.fillRect(0, screenHeight - screenHeight * remaining / 2 / steps - 1, screenWidth, screenHeight * remaining / 2 / steps + 2);
                } else if ((sprite[13] & 15) == 3) {
                    g.fillRect(0, screenHeight * animTick / steps, screenWidth, screenHeight);
                } else if ((sprite[13] & 15) == 4) {
                    g.fillRect(0, 0, screenWidth, screenHeight - screenHeight * animTick / steps);
                } else if ((sprite[13] & 15) == 5) {
                    g.fillRect(getWidth() * animTick / steps, 0, screenWidth, screenHeight);
                } else if ((sprite[13] & 15) == 6) {
                    g.fillRect(0, 0, screenWidth - screenWidth * animTick / steps, screenHeight);
                }
                if ((sprite[13] & 240) == 16) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    drawOutlinedText(g, "地图载入中……", 14, 56);
                }
                animTick++;
            } else {
                sprite[5] |= 1;
                result = true;
                triggerZone(areaId, mapId);
                needRepaint = true;
            }
        }
        // Dialog: a white rounded panel with an optional portrait 15 pixels wide, clipped from the
        // image of category [13] at frame [14].
        if (sprite[4] == 2) {
            g.setColor(16777215);
            g.fillRoundRect(2, panelY, panelWidth, panelHeight, 6, 6);
            g.setColor(2776237);
            g.drawRoundRect(2, panelY, panelWidth, panelHeight, 6, 6);
            g.setColor(textColor);
            g.setFont(MainMenuCanvas.smallFont);
            if (sprite[13] != -1 && sprite[14] != -1) {
                Image tileImg = getTileImage(sprite[13], sprite[14]);
                int tileBH = 33;
                int tileOX = 0;
                // Category -5 portraits take a 38-pixel-tall clip with the image shifted 45 pixels
                // left.
                if (sprite[13] == -5) {
                    tileOX = -45;
                    tileBH = 38;
                }
                int tileOY = spriteOffsetY(sprite[13], sprite[14]);
                g.setClip(2 + textIndent, panelY + textPadY, 15, tileBH);
                g.drawImage(tileImg, 2 + textIndent + tileOX, panelY + textPadY + tileOY, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            // Pages are rebuilt from the start every frame: wrapLine runs textLines times per page
            // up to the current page [12], and only the last page is drawn. On page 3 of a
            // two-line dialog six lines are wrapped and lines five and six are shown.
            textCursor = 0;
            String[] lines = new String[textLines];
            for (int m = 0; m < sprite[12]; m++) {
                for (int n = 0; n < textLines; n++) {
                    lines[n] = wrapLine(sprite[16] & 255, panelWidth - 30);
                    if (m == sprite[12] - 1 && lines[n] != null) {
                        g.drawString(lines[n], 2 + textX, panelY + textPadY + n * lineSpacing, 20);
                    }
                }
            }
        }
        // List: a black screen with a shop layout (buy or sell header, money, names and prices)
        // when the parent is a shop, otherwise member 0's HP and MP bars beside the names. The
        // part of the selected row before "/n" is shown as its description.
        if (sprite[4] == 8) {
            byte[] triggerSprite = findSpriteByType(sprite[1]);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
            // The cursor image is loaded on every frame that shows the list.
            Image cursorImg = GameMidlet.loadPatchedImage(7, 7);
            if (triggerSprite != null && triggerSprite[4] != 15) {
                g.setColor(255);
            }
            g.fillRect(0, 93, 128, 35);
            g.setColor(16777215);
            g.fillRect(0, 94, 128, 33);
            if (triggerSprite != null && triggerSprite[4] == 15) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(255);
                g.fillRect(0, 93, 128, 35);
                g.setColor(16777215);
                g.fillRect(0, 94, 128, 33);
                String moneyStr = new StringBuffer().append("金钱:").append(money).toString();
                // Buy view: names on the left and prices on the right; the sell view swaps the
                // columns.
                if (tradeMode == 0) {
                    g.setColor(107, 214, 222);
                    g.drawString("买", 2, 2, 20);
                    drawOutlinedText(g, "卖", screenWidth - 15, 2);
                    g.setFont(MainMenuCanvas.smallFont);
                    for (int i = scrollOffset; i < scrollOffset + pageSize && i < sprite[11]; i++) {
                        String nameWithMark = itemNames[sprite[11 + i * 2 + 1] & 255];
                        String infoStr = itemCounts[sprite[11 + i * 2 + 1] & 255];
                        int sepIdx = nameWithMark.indexOf("/n");
                        String buyFlag;
                        String itemName;
                        if (-1 == sepIdx) {
                            itemName = nameWithMark;
                            buyFlag = "";
                        } else {
                            buyFlag = nameWithMark.substring(0, sepIdx);
                            itemName = nameWithMark.substring(sepIdx + 2);
                        }
                        if (nameWithMark == null) {
                            break;
                        }
                        if (i == selectedIndex) {
                            drawDialog(g, buyFlag);
                            g.setColor(107, 214, 222);
                            // The 16x16 cursor is clipped from the image 80 pixels down and drawn
                            // beside the row.
                            g.setClip(menuX, menuY + menuOffsetY + (i - scrollOffset) * menuRowHeight - 5, 16, 16);
                            g.drawImage(cursorImg, menuX, menuY + menuOffsetY + (i - scrollOffset) * menuRowHeight - 5 - 80, 20);
                            g.setClip(0, 0, getWidth(), getHeight());
                        } else {
                            g.setColor(16777215);
                        }
                        g.drawString(itemName, menuX + menuIndent + 10, menuY + menuOffsetY + 2 + (i - scrollOffset) * menuRowHeight, 20);
                        g.setColor(16777215);
                        g.drawString(infoStr, menuX + menuIndent + 70, menuY + menuOffsetY + 2 + (i - scrollOffset) * menuRowHeight, 20);
                        g.drawString(moneyStr, 35, 2, 20);
                    }
                } else {
                    drawOutlinedText(g, "买", 2, 2);
                    g.setColor(107, 214, 222);
                    g.drawString("卖", screenWidth - 2, 2, 24);
                    g.setFont(MainMenuCanvas.smallFont);
                    for (int i = scrollOffset; i < scrollOffset + pageSize && i < sprite[11]; i++) {
                        String nameWithMark = itemNames[sprite[11 + i * 2 + 1] & 255];
                        String infoStr = itemCounts[sprite[11 + i * 2 + 1] & 255];
                        int sepIdx = nameWithMark.indexOf("/n");
                        String buyFlag;
                        String itemName;
                        if (-1 == sepIdx) {
                            itemName = nameWithMark;
                            buyFlag = "";
                        } else {
                            buyFlag = nameWithMark.substring(0, sepIdx);
                            itemName = nameWithMark.substring(sepIdx + 2);
                        }
                        if (nameWithMark == null) {
                            break;
                        }
                        if (i == selectedIndex) {
                            drawDialog(g, buyFlag);
                            g.setColor(107, 214, 222);
                            g.setClip(menuX, menuY + menuOffsetY + (i - scrollOffset) * menuRowHeight - 5, 16, 16);
                            g.drawImage(cursorImg, menuX, menuY + menuOffsetY + (i - scrollOffset) * menuRowHeight - 5 - 80, 20);
                            g.setClip(0, 0, getWidth(), getHeight());
                        } else {
                            g.setColor(16777215);
                        }
                        g.drawString(itemName, menuX + menuIndent + 70, menuY + menuOffsetY + 2 + (i - scrollOffset) * menuRowHeight, 20);
                        g.setColor(16777215);
                        g.drawString(infoStr, menuX + menuIndent + 10, menuY + menuOffsetY + 2 + (i - scrollOffset) * menuRowHeight, 20);
                        g.drawString(moneyStr, 35, 2, 20);
                    }
                }
            }
            // An empty list shows emptyMessage instead of rows.
            if (sprite[11] == 0) {
                drawDialog(g, emptyMessage);
            }
            if (triggerSprite != null && triggerSprite[4] != 15) {
                int barLen = 20;
                g.setColor(16777215);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(new StringBuffer().append("").append(hp[0]).toString(), 2, 16, 20);
                g.setColor(92, 92, 92);
                g.fillRect(9, 10, barLen, 2);
                g.setColor(914538);
                // Bars are 20 pixels at full: 30 of 60 HP fills 10.
                g.fillRect(9, 10, hp[0] * barLen / maxHp[0], 2);
                g.setColor(16777215);
                g.drawString(new StringBuffer().append("").append(mp[0]).toString(), 2, 42, 20);
                g.setColor(92, 92, 92);
                g.fillRect(9, 36, barLen, 2);
                g.setColor(0, 0, 255);
                g.fillRect(9, 36, mp[0] * barLen / maxMp[0], 2);
                for (int row = scrollOffset; row < scrollOffset + pageSize && row < sprite[11]; row++) {
                    String nameWithMark = itemNames[sprite[11 + row * 2 + 1] & 255];
                    int sepIdx = nameWithMark.indexOf("/n");
                    String buyFlag;
                    String itemName;
                    if (-1 == sepIdx) {
                        itemName = nameWithMark;
                        buyFlag = "";
                    } else {
                        buyFlag = nameWithMark.substring(0, sepIdx);
                        itemName = nameWithMark.substring(sepIdx + 2);
                    }
                    if (nameWithMark == null) {
                        break;
                    }
                    if (row == selectedIndex) {
                        drawDialog(g, buyFlag);
                        g.setColor(107, 214, 222);
                        g.setClip(0, 0, getWidth(), getHeight());
                    } else {
                        g.setColor(16777215);
                    }
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(itemName, 48, 6 + (row - scrollOffset) * 19, 20);
                    g.setColor(16777215);
                }
            }
            // A corner icon clipped from the cursor image 96 pixels down.
            g.setClip(getWidth() - 20, screenHeight - 53, 16, 16);
            g.drawImage(cursorImg, screenWidth - 20, screenHeight - 53 - 96, 20);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
        }
        // Battle screen. Draws the backdrop, member 0's bars and the enemy name, the enemies with
        // their HP bars, the command box, then the party while advancing the sub-state: 5 enemy
        // attack, 6 party action, 8 damage to enemies, 9 damage to the party, 11 heal shown, 14
        // heal target pick.
        if (sprite[4] == 3) {
            byte subState = sprite[7];
            int barWidth = 20;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 40 is BOTTOM|RIGHT, which puts the image in the lower-right corner.
            g.drawImage(MainMenuCanvas.tileImage, screenWidth, screenHeight, 40);
            g.setColor(92, 92, 92);
            g.fillRect(97, screenHeight - 25, barWidth, 2);
            g.setColor(914538);
            g.fillRect(97, screenHeight - 25, hp[0] * barWidth / maxHp[0], 2);
            g.setColor(92, 92, 92);
            g.fillRect(97, screenHeight - 11, barWidth, 2);
            g.setColor(0, 0, 255);
            g.fillRect(97, screenHeight - 11, mp[0] * barWidth / maxMp[0], 2);
            g.setClip(0, 0, screenWidth, screenHeight);
            String enemyName = texts[enemyNameIds[sprite[11]]];
            g.setColor(16777215);
            g.setFont(MainMenuCanvas.smallFont);
            g.drawString(enemyName, 2, 2, 20);
            int barY = battleTop + battleRowGap + 48;
            int iconX = battleLeft + battlePanelWidth - 55 + 8;
            drawBar(g, iconX + 4, barY - 48 - 8, 22 * hp[0] / maxHp[0], 22, 914538, 501063);
            drawBar(g, iconX + 4, barY - 48 - 2, 22 * mp[0] / maxMp[0], 22, 4820988, 1845199);
            if (subState != 5) {
                // While damage lands the hit enemy jitters one pixel with the tick; with skill
                // actionItem every enemy does.
                if (subState == 8) {
                    for (int enemy = 0; enemy < enemyCounts[sprite[2]] + 1; enemy++) {
                        if (enemyHp[enemy] > 0) {
                            if (chosenAction == actionItem) {
                                drawSpriteFrame(g, battleSprites[0], battleLeft + animTick % 2 - enemy * unitSpacing, battleTop + battleRowGap, true, battleSpriteId);
                            } else if (enemy == targetIndex) {
                                drawSpriteFrame(g, battleSprites[0], battleLeft + animTick % 2 - enemy * unitSpacing, battleTop + battleRowGap, true, battleSpriteId);
                            } else {
                                drawSpriteFrame(g, battleSprites[0], battleLeft - enemy * unitSpacing, battleTop + battleRowGap, true, battleSpriteId);
                            }
                            // Enemy bars are 22 pixels at full HP, scaled by maxEnemyHp.
                            drawBar(g, battleLeft - enemy * unitSpacing, battleTop + battleRowGap - 10, 22 * enemyHp[enemy] / maxEnemyHp, 22, 914538, 501063);
                        }
                    }
                } else {
                    for (int enemy = 0; enemy < enemyCounts[sprite[2]] + 1; enemy++) {
                        short enemyX = (short) (battleLeft - enemy * unitSpacing);
                        short enemyY = (short) (battleTop + battleRowGap);
                        if (enemyHp[enemy] > 0) {
                            drawSpriteFrame(g, battleSprites[0], enemyX, enemyY, true, battleSpriteId);
                            drawBar(g, enemyX, enemyY - 10, 22 * enemyHp[enemy] / maxEnemyHp, 22, 914538, 501063);
                        }
                        // In target picking an arrow above the target alternates between two
                        // heights each frame.
                        if (enemy == targetIndex && !menuActive) {
                            if (arrowFlip) {
                                dg.fillTriangle(enemyX + 10, enemyY - 12, enemyX + 18, enemyY - 12, enemyX + 14, enemyY - 6, -14540033);
                                dg.fillTriangle(enemyX + 10, enemyY - 11, enemyX + 18, enemyY - 11, enemyX + 14, enemyY - 7, -222);
                                arrowFlip = false;
                            } else {
                                dg.fillTriangle(enemyX + 10, enemyY - 12 - 2, enemyX + 18, enemyY - 12 - 2, enemyX + 14, enemyY - 6 - 2, -14540033);
                                dg.fillTriangle(enemyX + 10, enemyY - 11 - 2, enemyX + 18, enemyY - 11 - 2, enemyX + 14, enemyY - 7 - 2, -222);
                                arrowFlip = true;
                            }
                        }
                    }
                }
            }
            shakeOffset = 0;
            int partyX = battleLeft + battlePanelWidth - 55 + 12;
            int partyY = 25 + battleTop + battleRowGap - 9;
            // Outlines the highlighted command in the 2x2 grid: 0 top-left, 1 top-right, 2
            // bottom-left, 3 bottom-right.
            if (subState == 1 || subState == 14) {
                g.setColor(0);
                short choice = menuChoice[activeMember];
                if (choice == 0) {
                    g.drawRect(37, screenHeight - 32, 26, 13);
                } else if (choice == 1) {
                    g.drawRect(63, screenHeight - 32, 26, 13);
                } else if (choice == 2) {
                    g.drawRect(37, screenHeight - 18, 26, 13);
                } else if (choice == 3) {
                    g.drawRect(63, screenHeight - 18, 26, 13);
                }
            }
            // Raised before the party is drawn, so the first tick a new state sees is 1.
            animTick++;
            // Members stand diagonally, each next one 20 pixels right of and above the one before.
            for (int member = partyCount - 1; member >= 0; member--) {
                int memberX = partyX + member * 20;
                int memberY = partyY - member * 20 - 10;
                if (memberAlive[member] != -1) {
                    if (equipment[0][3] == 17) {
                        shaking = true;
                        shakeOffset = 10;
                    }
                    flashOverlay = true;
                    // A member being hit jitters by two pixels; in state 6 the acting member is
                    // drawn elsewhere.
                    if (subState == 9 && (targetMember == member || targetMember == 255)) {
                        drawSpriteFrame(g, GameMidlet.images[member], memberX + animTick % 2 * 2, memberY + 6, true, imageIds[member]);
                    } else if (subState != 6 || activeMember != member) {
                        drawSpriteFrame(g, GameMidlet.images[member], memberX, memberY + 6, true, imageIds[member]);
                    }
                    flashOverlay = false;
                    shaking = false;
                    shakeOffset = 0;
                    // Sets the acted flag. Each skill then plays two frames from a two-cell strip
                    // (about 3 ticks each). Afterwards it rolls damagePercent between 95 and 109,
                    // takes the MP, and moves to state 8. The basic attack (99)
                    // moves on at tick 2.
                    if (subState == 6 && activeMember == member) {
                        memberFlags[activeMember] |= 1;
                        // The plain attack draws the member out in front of the party, lower for
                        // higher target indices, and moves on to damage at tick 2.
                        if (chosenAction == 99) {
                            if (equipment[0][3] == 17) {
                                shaking = true;
                                shakeOffset = 10;
                            }
                            flashing = true;
                            drawSpriteFrame(g, GameMidlet.images[member], partyX - 19 - 20, partyY - 13 - activeMember * 20 + targetIndex * 12, true, imageIds[member]);
                            shaking = false;
                            shakeOffset = 0;
                            flashing = false;
                            if (animTick == 2) {
                                damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                sprite[7] = 8;
                            }
                        } else {
                            // Skill actionItem plays two cells of iconFlee over each enemy, for
                            // ticks 1-2 and 3-5, then at tick 6 rolls damage and moves to state 8.
                            if (chosenAction == actionItem) {
                                multiTarget = true;
                                if (equipment[0][3] == 17) {
                                    shaking = true;
                                    shakeOffset = 10;
                                }
                                flashing = true;
                                shaking = false;
                                shakeOffset = 0;
                                flashing = false;
                                for (int enemy = 0; enemy < enemyCounts[sprite[2]] + 1; enemy++) {
                                    short enemyX = (short) (battleLeft - enemy * unitSpacing);
                                    short enemyY = (short) (battleTop + battleRowGap);
                                    if (animTick < 3) {
                                        g.setClip(enemyX, enemyY, 40, 32);
                                        g.drawImage(iconFlee, enemyX, enemyY, 20);
                                    } else if (animTick < 6) {
                                        g.setClip(enemyX, enemyY, 40, 32);
                                        g.drawImage(iconFlee, enemyX - 40, enemyY, 20);
                                    } else {
                                        damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                        mp[activeMember] -= getSkillMp(activeMember, chosenAction);
                                        sprite[7] = 8;
                                    }
                                }
                                continue;
                            }
                            // Targeted effects are drawn at the target enemy's slot: two cells,
                            // then damage at tick 6.
                            if (chosenAction == actionFlee) {
                                multiTarget = false;
                                if (equipment[0][3] == 17) {
                                    shaking = true;
                                    shakeOffset = 10;
                                }
                                flashing = true;
                                shaking = false;
                                shakeOffset = 0;
                                flashing = false;
                                short effectX = (short) (battleLeft - targetIndex * unitSpacing);
                                short effectY = (short) battleTop;
                                if (animTick < 3) {
                                    g.setClip(effectX, effectY + 30, 52, 22);
                                    g.drawImage(iconItem, effectX, effectY + 30, 20);
                                } else if (animTick < 6) {
                                    g.setClip(effectX, effectY + 15, 52, 22);
                                    g.drawImage(iconItem, effectX - 52, effectY + 15, 20);
                                } else {
                                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                    mp[activeMember] -= getSkillMp(activeMember, chosenAction);
                                    sprite[7] = 8;
                                }
                            } else if (chosenAction == actionAttack) {
                                flashOverlay = true;
                                if (equipment[0][3] == 17) {
                                    shaking = true;
                                    shakeOffset = 10;
                                }
                                cursorMember = activeMember;
                                shaking = false;
                                shakeOffset = 0;
                                flashOverlay = false;
                                if (animTick < 1) {
                                    g.setColor(0, 255, 0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                } else if (countAliveMembers() == 1) {
                                    applyHeal(68);
                                    mp[activeMember] -= getSkillMp(activeMember, chosenAction);
                                    sprite[7] = 11;
                                } else {
                                    mp[activeMember] -= getSkillMp(activeMember, chosenAction);
                                    sprite[7] = 14;
                                }
                                memberFlags[activeMember] &= ~1;
                            } else if (chosenAction == actionSkill) {
                                multiTarget = false;
                                if (equipment[0][3] == 17) {
                                    shaking = true;
                                    shakeOffset = 10;
                                }
                                flashing = true;
                                shaking = false;
                                shakeOffset = 0;
                                flashing = false;
                                short effectX = (short) (battleLeft - targetIndex * unitSpacing);
                                short effectY = (short) battleTop;
                                if (animTick < 3) {
                                    g.setClip(effectX + 3, effectY + 15, 13, 45);
                                    g.drawImage(iconAttack, effectX + 3, effectY + 15, 20);
                                } else if (animTick < 6) {
                                    g.setClip(effectX + 3, effectY + 15, 13, 45);
                                    g.drawImage(iconAttack, effectX + 3 - 13, effectY + 15, 20);
                                } else {
                                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                    mp[activeMember] -= getSkillMp(activeMember, chosenAction);
                                    sprite[7] = 8;
                                }
                            } else if (chosenAction == actionMagic) {
                                // Skill actionMagic covers all enemies with four copies of its
                                // icon that swap between two rows.
                                multiTarget = true;
                                if (equipment[0][3] == 17) {
                                    shaking = true;
                                    shakeOffset = 10;
                                }
                                flashing = true;
                                shaking = false;
                                shakeOffset = 0;
                                flashing = false;
                                if (animTick < 3) {
                                    g.drawImage(iconMagic, 25, battleTop + 45, 20);
                                    g.drawImage(iconMagic, 50, battleTop + 30, 20);
                                    g.drawImage(iconMagic, 75, battleTop + 45, 20);
                                    g.drawImage(iconMagic, 100, battleTop + 30, 20);
                                } else if (animTick < 6) {
                                    g.drawImage(iconMagic, 30, battleTop + 30, 20);
                                    g.drawImage(iconMagic, 55, battleTop + 45, 20);
                                    g.drawImage(iconMagic, 80, battleTop + 30, 20);
                                    g.drawImage(iconMagic, 105, battleTop + 45, 20);
                                } else {
                                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                    mp[activeMember] -= getSkillMp(activeMember, chosenAction);
                                    sprite[7] = 8;
                                }
                            } else if (chosenAction == actionDefend) {
                                multiTarget = false;
                                if (equipment[0][3] == 17) {
                                    shaking = true;
                                    shakeOffset = 10;
                                }
                                flashing = true;
                                shaking = false;
                                shakeOffset = 0;
                                flashing = false;
                                short effectX = (short) (battleLeft - targetIndex * unitSpacing);
                                short effectY = (short) (battleTop + 45);
                                if (animTick < 2) {
                                    g.setClip(effectX, effectY - 16, 28, 28);
                                    g.drawImage(iconDefend, effectX, effectY - 16, 20);
                                } else if (animTick < 4) {
                                    g.setClip(effectX, effectY - 16, 28, 28);
                                    g.drawImage(iconDefend, effectX - 28, effectY - 16, 20);
                                } else {
                                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                    mp[activeMember] -= getSkillMp(activeMember, chosenAction);
                                    sprite[7] = 8;
                                }
                            } else if (chosenAction == actionSpecial) {
                                multiTarget = true;
                                if (equipment[0][3] == 17) {
                                    shaking = true;
                                    shakeOffset = 10;
                                }
                                flashing = true;
                                shaking = false;
                                shakeOffset = 0;
                                flashing = false;
                                int effectX = 60;
                                short effectY = (short) (battleTop + 30);
                                if (animTick < 2) {
                                    g.setClip(effectX, effectY - 20, 19, 20);
                                    g.drawImage(iconDodge, effectX, effectY - 20, 20);
                                } else if (animTick < 4) {
                                    g.setClip(effectX, effectY - 20, 19, 20);
                                    g.drawImage(iconDodge, effectX - 19, effectY - 20, 20);
                                } else {
                                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                    mp[activeMember] -= getSkillMp(activeMember, chosenAction);
                                    sprite[7] = 8;
                                }
                            }
                        }
                    } else if (subState == 11 && cursorMember == member) {
                        if (animTick < 4) {
                            g.setColor(16777215);
                            g.drawArc(memberX + (3 - animTick) * 5, memberY + 20 - animTick * 5, animTick * 10, animTick * 10, 0, 360);
                            String healText = new StringBuffer().append("+").append(lastHeal & 32767).toString();
                            if ((lastHeal & 32768) != 0) {
                                g.setColor(16776960);
                            } else {
                                g.setColor(255);
                            }
                            g.drawString(healText, memberX - 6, memberY - 6 - animTick * 3, 20);
                        } else {
                            sprite[7] = 1;
                        }
                    } else if (subState == 9 && (targetMember == member || targetMember == 255)) {
                        if (animTick >= 3) {
                            for (int hit = 0; hit < partyCount; hit++) {
                                if (memberAlive[hit] != -1 && (targetMember == 255 || targetMember == hit)) {
                                    // A base of 40 at 103 percent deals 41.
                                    int damage = calcDamageTaken(sprite[11], chosenAction, hit) * damagePercent / 100;
                                    hp[hit] -= damage;
                                    if (hp[hit] <= 0) {
                                        hp[hit] = 0;
                                        memberAlive[hit] = -1;
                                    }
                                }
                            }
                            int alive;
                            for (alive = 0; alive < partyCount && memberAlive[alive] == -1; alive++) {
                            }
                            if (alive == partyCount) {
                                sprite[5] |= 1;
                                selectedIndex = 1;
                                return updateSprite(sprite);
                            }
                            if (targetMember == 255) {
                                for (int k = 0; k < partyCount; k++) {
                                    if (activeMember == k && memberAlive[k] == -1) {
                                        nextActiveMember();
                                    }
                                }
                            } else if (memberAlive[targetMember] == -1 && activeMember == targetMember) {
                                nextActiveMember();
                            }
                            sprite[7] = 1;
                            for (int k = 0; k < 2; k++) {
                                memberFlags[k] = 0;
                            }
                            continue;
                        }
                        int damage = calcDamageTaken(sprite[11], chosenAction, member) * damagePercent / 100;
                        String damageText = new StringBuffer().append("-").append(damage).toString();
                        g.setColor(16777215);
                        g.drawString(damageText, memberX - 6, memberY - 6 - animTick * 3, 20);
                    }
                }
            }
            // Numbers show for ticks 0-4 and damage lands on tick 5. Damage is scaled by
            // damagePercent and by x1.7 on a critical, so 100 becomes 170.
            if (subState == 8) {
                if (animTick < 5) {
                    if (multiTarget) {
                        for (int enemy = 0; enemy < enemyCounts[sprite[2]] + 1; enemy++) {
                            short enemyX = (short) (battleLeft - enemy * unitSpacing);
                            short enemyY = (short) (battleTop + battleRowGap);
                            int damage = calcDamage(sprite[11], chosenAction) * damagePercent / 100;
                            if (critFlag) {
                                damage = damage * 170 / 100;
                            }
                            String damageText = new StringBuffer().append("-").append(damage).toString();
                            g.setColor(16777215);
                            if (enemyHp[enemy] > 0) {
                                g.drawString(damageText, enemyX, enemyY, 20);
                            }
                        }
                    } else {
                        int damage = calcDamage(sprite[11], chosenAction) * damagePercent / 100;
                        if (critFlag) {
                            damage = damage * 170 / 100;
                        }
                        String damageText = new StringBuffer().append("-").append(damage).toString();
                        g.setColor(16777215);
                        g.drawString(damageText, battleLeft + 16, battleTop + battleRowGap - animTick * 2, 20);
                    }
                }
                if (animTick == 5) {
                    if (multiTarget) {
                        // A hit on all enemies subtracts the same amount from every slot, living
                        // or not; the clamps below keep slots at 0.
                        for (int enemy = 0; enemy < enemyCounts[sprite[2]] + 1; enemy++) {
                            int damage = calcDamage(sprite[11], chosenAction) * damagePercent / 100;
                            if (critFlag) {
                                damage = damage * 170 / 100;
                            }
                            enemyHp[enemy] -= damage;
                        }
                        multiTarget = false;
                    } else {
                        int damage = calcDamage(sprite[11], chosenAction) * damagePercent / 100;
                        if (critFlag) {
                            damage = damage * 170 / 100;
                        }
                        enemyHp[targetIndex] -= damage;
                    }
                    if (enemyHp[0] <= 0) {
                        enemyHp[0] = 0;
                    }
                    if (enemyHp[1] <= 0) {
                        enemyHp[1] = 0;
                    }
                    if (enemyHp[2] <= 0) {
                        enemyHp[2] = 0;
                    }
                    // enemyCounts - deadCount below 0 means all enemyCounts + 1 enemies are down.
                    short deadCount = 0;
                    for (short enemy = 0; enemy < enemyCounts[sprite[2]] + 1; enemy++) {
                        if (enemyHp[enemy] <= 0) {
                            deadCount++;
                        }
                    }
                    // Win: one experience reward per enemy, HP cleared, outcome 0, and the battle
                    // record ends through updateSprite.
                    if (enemyCounts[sprite[2]] - deadCount < 0) {
                        for (short enemy = 0; enemy < enemyCounts[sprite[2]] + 1; enemy++) {
                            totalReward += calcExpReward(sprite[11]);
                        }
                        enemyHp[0] = 0;
                        enemyHp[1] = 0;
                        enemyHp[2] = 0;
                        selectedIndex = 0;
                        sprite[5] |= 1;
                        return updateSprite(sprite);
                    }
                    // Otherwise the next living member acts, or the enemies take their phase.
                    startBattleTurn(sprite);
                }
            }
            // Enemy attack: skips on to the next living enemy, picks a target at tick 1 (one time
            // in nine all members, else a clock-chosen living member) and draws the attacker 6
            // pixels lower.
            if (subState == 5) {
                if (targetIndex < 3) {
                    do {
                        if (enemyHp[targetIndex] > 0) {
                            break;
                        }
                        targetIndex++;
                        turnCounter++;
                    } while (targetIndex <= 2);
                }
                int attackFrames = 4;
                if (animTick == 1) {
                    if (System.currentTimeMillis() / 20L % 9L != 0L) {
                        targetMember = (int) (System.currentTimeMillis() / 20L % partyCount);
                        while (memberAlive[targetMember] == -1) {
                            targetMember++;
                            if (targetMember == partyCount) {
                                targetMember = 0;
                            }
                        }
                    } else {
                        targetMember = 255;
                    }
                }
                for (int enemy = 0; enemy < enemyCounts[sprite[2]] + 1; enemy++) {
                    short enemyX = (short) (battleLeft - enemy * unitSpacing);
                    short enemyY = (short) (battleTop + battleRowGap);
                    if (enemyHp[enemy] > 0) {
                        if (enemy != targetIndex) {
                            drawSpriteFrame(g, battleSprites[0], enemyX, enemyY, true, battleSpriteId);
                            drawBar(g, enemyX, enemyY - 10, 22 * enemyHp[enemy] / maxEnemyHp, 22, 914538, 501063);
                        } else {
                            drawSpriteFrame(g, battleSprites[0], enemyX, enemyY + 6, true, battleSpriteId);
                            drawBar(g, enemyX, enemyY - 10, 22 * enemyHp[enemy] / maxEnemyHp, 22, 914538, 501063);
                        }
                    }
                }
                // After 4 ticks of the lowered attacker, rolls damagePercent (95-109) and moves to
                // party damage.
                if (animTick >= attackFrames) {
                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                    sprite[7] = 9;
                }
            }
            // A sub-state change during this frame restarts the tick count for the new state.
            if (subState != sprite[7]) {
                animTick = 0;
            }
        }
        // Status screen for member 0: HP and MP bars and numbers, level plus
        // MainMenuCanvas.levelBonus, experience, the names of the three equipped items (the part
        // after "/n"), a view-items row, and a red double box around cursor row [7].
        if (sprite[4] == 11) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), screenHeight);
            drawBackground(g, this);
            int barLen = 20;
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            g.setColor(16777215);
            for (int row = 0; row < 6; row++) {
                g.setColor(16777215);
                if (row == 0) {
                    g.setColor(92, 92, 92);
                    g.fillRect(8, 40, barLen, 2);
                    g.setColor(914538);
                    g.fillRect(8, 40, hp[0] * barLen / maxHp[0], 2);
                } else if (row == 1) {
                    String text = new StringBuffer().append("").append(hp[0]).append("/").append(maxHp[0]).toString();
                    g.setColor(16777215);
                    g.drawString(text, 2, 47, 20);
                } else if (row == 2) {
                    g.setColor(92, 92, 92);
                    g.fillRect(8, 65, barLen, 2);
                    g.setColor(0, 0, 255);
                    g.fillRect(8, 65, mp[0] * barLen / maxMp[0], 2);
                } else if (row == 3) {
                    String text = new StringBuffer().append("").append(mp[0]).append("/").append(maxMp[0]).toString();
                    g.setColor(16777215);
                    g.drawString(text, 2, 71, 20);
                }
                if (row == 4) {
                    String text = new StringBuffer().append("等级：").append(level[0] + MainMenuCanvas.levelBonus).toString();
                    g.setColor(16777215);
                    g.drawString(text, 2, 85, 20);
                }
                if (row == 5) {
                    String text = new StringBuffer().append("经验：").append(exp[0]).toString();
                    g.setColor(16777215);
                    g.drawString(text, 45, 85, 20);
                }
            }
            int labelX = 42;
            int labelGap = 19;
            String[] labels = { "武:", "防:", "宝:", "骑", "     " };
            for (int k = 0; k < 5; k++) {
                if (k != 3) {
                    g.setColor(16777215);
                    g.drawString(labels[k], labelX + 6, 2 + k * labelGap, 20);
                }
            }
            for (int slot = 0; slot < 3; slot++) {
                String itemName;
                if (equipment[0][slot] != -1) {
                    g.setColor(16777215);
                    int sepIdx = texts[itemIds[equipment[0][slot]]].indexOf("/n");
                    if (-1 == sepIdx) {
                        itemName = texts[itemIds[equipment[0][slot]]];
                    } else {
                        itemName = texts[itemIds[equipment[0][slot]]].substring(sepIdx + 2);
                    }
                } else {
                    itemName = "无";
                }
                g.drawString(itemName, labelX + 6 + font.stringWidth(labels[4]), 2 + slot * labelGap, 20);
            }
            g.setColor(16777215);
            String viewItems = "查看物品";
            g.drawString(viewItems, labelX + 6 + font.stringWidth(labels[4]), 2 + 3 * labelGap, 20);
            g.setColor(255, 0, 0);
            // The box is as wide as a fixed four-character sample on rows 0 and 1 and as the
            // view-items label on rows 2 and 3.
            g.drawRect(labelX + 6 + font.stringWidth(labels[sprite[7]]), 2 + sprite[7] * labelGap - 1,
                    (sprite[7] != 2 && sprite[7] != 3 ? font.stringWidth("青铜甲的") : font.stringWidth(viewItems)) + 5,
                    font.getHeight() + 1);
            g.drawRect(labelX + 6 + font.stringWidth(labels[sprite[7]]) - 1, 2 + sprite[7] * labelGap - 2,
                    (sprite[7] != 2 && sprite[7] != 3 ? font.stringWidth("青铜甲的") : font.stringWidth(viewItems)) + 5,
                    font.getHeight() + 3);
            GameMidlet.loadPatchedImage(7, 7);
            g.setColor(16777215);
            g.drawString("确定", 2, screenHeight - 2, 36);
            g.drawString("返回", screenWidth - 5, screenHeight - 2, 40);
            g.setClip(0, 0, getWidth(), getHeight());
        }
        // Records that finished here and carry bit 32 are hidden for good.
        if (result && (sprite[5] & 32) != 0) {
            hideSprite(sprite);
        }
        return result;
    }

    /**
     * Reacts to a record's state after a key or a finished step; true tells the caller the record
     * is done.
     */
    public final boolean updateSprite(byte[] sprite) {
        // Dialog: when finished it hides the record named in [0], and itself if bit 32 is set;
        // otherwise it turns to the next page.
        if (sprite[4] == 2) {
            if ((sprite[5] & 1) != 0) {
                if (sprite[0] != -1) {
                    byte[] nextSprite = findSpriteByType(sprite[0]);
                    if (null != nextSprite) {
                        hideSprite(nextSprite);
                    }
                }
                if ((sprite[5] & 32) != 0) {
                    hideSprite(sprite);
                }
                sprite[5] &= ~16;
                return true;
            }
            sprite[12]++;
            return false;
        }
        // List: on finish reads the chosen value from [13 + 2*row], or 255 for a cancel, and
        // passes it to the parent. If the parent keeps the list open, the finished bit is cleared
        // and a shop list is rebuilt so counts and money are current.
        if (sprite[4] == 8) {
            if ((sprite[5] & 1) != 0) {
                short choice;
                if (selectedIndex == 255) {
                    choice = 255;
                } else {
                    choice = sprite[11 + selectedIndex * 2 + 2];
                }
                if (sprite[1] != -1) {
                    byte[] triggerSprite = findSpriteByType(sprite[1]);
                    if (applyChoice(choice, triggerSprite)) {
                        sprite[1] = -1;
                        return true;
                    }
                    sprite[5] &= ~1;
                    if (triggerSprite != null && triggerSprite[4] == 15) {
                        if (tradeMode == 1) {
                            savedSellCursor = selectedIndex;
                            savedSellScroll = scrollOffset;
                            buildSellMenu(sprite, triggerSprite);
                        } else {
                            savedItemCursor = selectedIndex;
                            savedItemScroll = scrollOffset;
                            buildItemMenu(sprite, triggerSprite);
                        }
                    }
                    return false;
                }
                return true;
            }
            return false;
        }
        // Battle: the end of the battle, or, when bit 64 is set after a win, the start of another
        // round with the next enemy image.
        if (sprite[4] == 3) {
            if ((sprite[5] & 1) != 0) {
                if ((sprite[5] & 64) != 0 && 0 == selectedIndex) {
                    sprite[5] &= ~65;
                    sprite[7] = 1;
                    memberFlags[0] &= ~1;
                    memberFlags[1] &= ~1;
                    battleSpriteId++;
                    battleSprites[0] = GameMidlet.loadPatchedImage(9 + (battleSpriteId >> 10), battleSpriteId & 255);
                    return false;
                }
                // Ending: frees the enemy image and builds the closing message for the outcome.
                sprite[5] &= ~16;
                battleSprites[0] = null;
                System.gc();
                String message = null;
                if (0 == selectedIndex) {
                    turnCounter = 3;
                    String text = "战斗胜利。";
                    // Win: money gained is [12] times 8, and loot pairs are item [14 + 2i] with
                    // count [15 + 2i].
                    if (sprite[12] != 0 || sprite[13] != 0) {
                        text = new StringBuffer().append(text).append("得到 ").toString();
                    }
                    if (sprite[12] != 0) {
                        String withMoney = new StringBuffer().append(text).append((sprite[12] & 255) * 8).append(" 两银子").toString();
                        money += (sprite[12] & 255) * 8;
                        if (money > 99999) {
                            money = 99999;
                        }
                        text = new StringBuffer().append(withMoney).append("，").toString();
                    }
                    for (int i = 0; i < sprite[13]; i++) {
                        String withItem = new StringBuffer().append(text).append(sprite[13 + i * 2 + 2]).append(" 个")
                                .append(splitLine(texts[itemIds[sprite[13 + i * 2 + 1]]], 1)).toString();
                        text = new StringBuffer().append(withItem).append("，").toString();
                        inventory[sprite[13 + i * 2 + 1]] += sprite[13 + i * 2 + 2];
                    }
                    // The active member gets the full experience and the other one four fifths; if
                    // member 0 is down its share loses another fifth. With 50 and member 0 active:
                    // 50 and 40, or 40 and 40 when member 0 is down.
                    int[] reward = new int[2];
                    reward[activeMember] = totalReward;
                    reward[1 - activeMember] = totalReward * 4 / 5;
                    if (memberAlive[0] == -1) {
                        reward[0] = reward[0] * 4 / 5;
                    }
                    message = new StringBuffer().append(text).append(gainExp(reward[0], 0)).toString();
                    if (partyCount > 1) {
                        String withComma = new StringBuffer().append(message).append("，").toString();
                        message = new StringBuffer().append(withComma).append(gainExp(reward[1], 1)).toString();
                    }
                    // The zone that started the battle is disarmed.
                    currentZone[1] |= 1;
                    if ((sprite[5] & 32) != 0) {
                        hideSprite(sprite);
                    }
                } else if (mapId != 4) {
                    spriteQueue.removeAllElements();
                }
                // Defeat re-arms every zone and resets the step counter.
                if (1 == selectedIndex) {
                    clearFlags();
                    moveCount = 0;
                    turnCounter = 3;
                    message = "下次一定不能轻敌";
                }
                if (2 == selectedIndex) {
                    turnCounter = 3;
                    message = "哼，不与你们一般见识。";
                }
                // Knock-outs only last for the battle.
                System.arraycopy(backupAlive, 0, memberAlive, 0, 2);
                // The closing message is shown as a dialog of texts[7] with portrait -5, frame 0.
                byte[] feedback = new byte[27];
                initSprite(feedback, (byte) -5, (byte) 2);
                feedback[13] = -5;
                feedback[14] = 0;
                texts[7] = message;
                feedback[15] = 1;
                feedback[16] = 7;
                queueSprite(feedback);
                // The party images are released.
                Image[] images = GameMidlet.images;
                images[3] = null;
                images[2] = null;
                images[1] = null;
                images[0] = null;
                System.gc();
                return true;
            }
            // A fresh battle in state 0 moves to the command menu with acted flags cleared.
            if (sprite[7] == 0) {
                sprite[7] = 1;
                for (int i = 0; i < 2; i++) {
                    memberFlags[i] = 0;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies a list choice to the list's parent; true lets the list close, false keeps it open
     * for another pick.
     */
    public final boolean applyChoice(short choiceIndex, byte[] sourceSprite) {
        byte[] subSprite;
        if (sourceSprite[4] == 3) {
            // Skill list: remembers the skill and, when only one enemy lives, targets it.
            // actionFlee, actionSkill and actionDefend hit one enemy and first go to target
            // picking unless a target is already fixed; the other skills start at once in state 6.
            // A cancel returns to the menu.
            if (sourceSprite[7] == 7) {
                if (choiceIndex != 255) {
                    chosenAction = choiceIndex;
                    short aliveCount = 0;
                    short lastAlive = 0;
                    for (short enemy = 0; enemy < enemyCounts[sourceSprite[2]] + 1; enemy++) {
                        if (enemyHp[enemy] > 0) {
                            aliveCount++;
                            lastAlive = enemy;
                        }
                    }
                    if (aliveCount == 1) {
                        menuActive = false;
                        targetIndex = lastAlive;
                    }
                    if (chosenAction != actionFlee && chosenAction != actionSkill && chosenAction != actionDefend || !menuActive) {
                        sourceSprite[7] = 6;
                        animTick = 0;
                        menuActive = true;
                        return true;
                    }
                    sourceSprite[7] = 1;
                    menuActive = false;
                    return true;
                }
                sourceSprite[7] = 1;
            } else if (sourceSprite[7] == 12) {
                if (choiceIndex == 255) {
                    sourceSprite[7] = 1;
                } else {
                    lastHeal = useItem(choiceIndex, activeMember);
                    if (lastHeal != -1 && lastHeal != -2) {
                        animTick = 0;
                        cursorMember = activeMember;
                        sourceSprite[7] = 11;
                    } else {
                        sourceSprite[7] = 1;
                    }
                }
            } else if (sourceSprite[7] == 0) {
                return updateSprite(sourceSprite);
            }
            return true;
        }
        // Status screen item list: uses the item on statusMember and reports the result in a
        // message dialog linked to the list with id -3.
        if (sourceSprite[4] == 11) {
            if (choiceIndex == 255) {
                return true;
            }
            // The item is used on member statusMember. Slots 0..15 are reported as equipped rather
            // than used.
            if (useItem(choiceIndex, statusMember) == -2) {
                texts[7] = "此物品无法使用！";
            } else {
                String itemName = splitLine(texts[itemIds[choiceIndex]], 1);
                texts[7] = new StringBuffer().append("使用了一个").append(itemName).toString();
                if (choiceIndex < 16 && choiceIndex >= 0) {
                    texts[7] = new StringBuffer().append("装备").append(itemName).toString();
                }
            }
            handleSpriteKey(sourceSprite, KEY_NUM5);
            subSprite = new byte[27];
            initSprite(subSprite, (byte) -5, (byte) 2);
            subSprite[1] = -3;
            subSprite[13] = -1;
            subSprite[14] = -1;
            subSprite[15] = 1;
            subSprite[16] = 7;
            queueSprite(subSprite);
            return true;
        }
        // Shop: buying needs the price in money; selling refuses items priced 0 and pays half, so
        // an item priced 120 sells for 60. The message is queued and the list stays open, while a
        // cancel closes the shop.
        if (sourceSprite[4] == 15) {
            if (choiceIndex != 255) {
                if (tradeMode == 0) {
                    if (itemPrices[choiceIndex] > money) {
                        texts[7] = "你的银两不够！";
                    } else {
                        texts[7] = new StringBuffer().append("购买了一个").append(splitLine(texts[itemIds[choiceIndex]], 1)).toString();
                        inventory[choiceIndex]++;
                        money -= itemPrices[choiceIndex];
                        if (money < 0) {
                            money = 0;
                        }
                    }
                } else if (itemPrices[choiceIndex] == 0) {
                    texts[7] = "此物品不能买卖！";
                } else {
                    texts[7] = new StringBuffer().append("卖出了一个").append(splitLine(texts[itemIds[choiceIndex]], 1)).toString();
                    inventory[choiceIndex]--;
                    money += itemPrices[choiceIndex] / 2;
                    if (money > 99999) {
                        money = 99999;
                    }
                }
                subSprite = new byte[27];
                initSprite(subSprite, (byte) -5, (byte) 2);
                subSprite[1] = -3;
                subSprite[13] = -1;
                subSprite[14] = -1;
                subSprite[15] = 1;
                subSprite[16] = 7;
                queueSprite(subSprite);
                return false;
            }
            sourceSprite[5] |= 1;
            sourceSprite[5] &= ~16;
            if ((sourceSprite[5] & 32) != 0) {
                hideSprite(sourceSprite);
            }
            return true;
        }
        // Any other parent is just marked finished.
        sourceSprite[5] |= 1;
        updateSprite(sourceSprite);
        return false;
    }

    /**
     * Adds (isTemp true) or removes (isTemp false) the map marker of a record with bit 2 and a
     * non-global owner. The top two bits of [6] pick the category: 00 a tile, 01 a 33-pixel-tall
     * iconBlade frame raised one tile, 10 a mirrored tile, 11 a text label whose frame is a text
     * id. For category -4 at row [9] = 5, column [10] = 3 the entry is x 48, top 64, bottom 96.
     */
    public final void placeSprite(byte[] sprite, boolean isTemp) {
        if ((sprite[5] & 2) == 0) {
            return;
        }
        if ((sprite[3] & 0xf0) == 240) {
            return;
        }
        int i = 0;
        int category = -11;
        // Labels get a bottom 128 pixels above their row, so they are drawn before the hero unless
        // the hero's feet are more than 128 pixels higher.
        short bottomOffset = -128;
        short topOffset = 0;
        if ((sprite[6] & 0xc0) == 64) {
            category = -4;
            topOffset = tileHeight;
            bottomOffset = tileHeight;
        } else if ((sprite[6] & 0xc0) == 128) {
            category = -8;
            topOffset = 0;
            bottomOffset = tileHeight;
        } else if ((sprite[6] & 0xc0) == 0) {
            category = 127;
            topOffset = 0;
            bottomOffset = tileHeight;
        }
        byte frame = (byte) (sprite[6] & ~0xc0);
        if (!isTemp) {
            // Removal finds the first entry with the same category, frame and position, then
            // shifts later entries down one slot; without a match nothing changes.
            for (i = 0; i < spriteCount; i++) {
                int base = i * spriteStride;
                if (sprites[base + 0] != -1 && sprites[base + 0] == category && sprites[base + 1] == frame
                        && sprites[base + 2] == sprite[10] * tileWidth && sprites[base + 3] == sprite[9] * tileHeight - topOffset) {
                    spriteCount--;
                    break;
                }
            }
            for (; i < spriteCount; i++) {
                int base = i * spriteStride;
                sprites[base + 0] = sprites[base + spriteStride + 0];
                sprites[base + 1] = sprites[base + spriteStride + 1];
                sprites[base + 2] = sprites[base + spriteStride + 2];
                sprites[base + 3] = sprites[base + spriteStride + 3];
                sprites[base + 4] = sprites[base + spriteStride + 4];
            }
        } else {
            // Appending does not look for an existing copy.
            int base = spriteCount * spriteStride;
            sprites[base + 0] = (short) category;
            sprites[base + 1] = frame;
            sprites[base + 2] = (short) (sprite[10] * tileWidth);
            sprites[base + 3] = (short) (sprite[9] * tileHeight - topOffset);
            sprites[base + 4] = (short) (sprite[9] * tileHeight + bottomOffset);
            spriteCount++;
        }
        needRepaint = true;
    }

    /**
     * Prepares a generated record: id, current map as owner, kind, no flags, and no linked or
     * parent record.
     */
    public final void initSprite(byte[] sprite, byte triggerType, byte spriteType) {
        sprite[2] = triggerType;
        sprite[3] = (byte) mapId;
        sprite[4] = spriteType;
        sprite[5] = 0;
        sprite[1] = -1;
        sprite[0] = -1;
    }

    /**
     * Pushes a record on top and clears its finished bit, so a record that ran before can run
     * again.
     */
    public final void queueSprite(byte[] sprite) {
        spriteQueue.addElement(sprite);
        sprite[5] &= ~1;
    }

    /**
     * Re-arms every zone on the map.
     */
    public final void clearFlags() {
        for (short i = 0; i < zoneCount; i++) {
            zones[i][1] &= ~1;
        }
    }

    /**
     * Reads everything for one map from /oje, the tile layer from /ojm, then the strings with
     * loadText. An exception stops the load where it happened; the hero box sizes at the end are
     * set either way.
     */
    protected final void loadMap(short mapIndex) {
        try {
            mapCells = null;
            System.gc();
            // Three header bytes are skipped, then comes a 2-byte zone count.
            InputStream oje = getClass().getResourceAsStream("/oje");
            oje.read();
            oje.read();
            oje.read();
            int zoneTotal = oje.read() * 256 + oje.read();
            zoneCount = 0;
            byte owner = 0;
            int ownerLeft = 0;
            // Zones come in owner runs, each starting with an owner byte and a run length. Each
            // zone is x, y, a size byte (width in the high nibble, height in the low) and a count
            // of event ids.
            for (int n = 0; n < zoneTotal; n++) {
                if (ownerLeft == 0) {
                    owner = (byte) oje.read();
                    ownerLeft = oje.read();
                }
                ownerLeft--;
                int zoneX = oje.read();
                int zoneY = oje.read();
                int size = oje.read();
                int sizeY = size & 0xf;
                int sizeX = size >> 4;
                int eventCount = oje.read();
                byte[] zone = new byte[eventCount + 7];
                zone[0] = owner;
                zone[1] = 0;
                zone[2] = (byte) zoneX;
                zone[3] = (byte) zoneY;
                // The size nibbles are added to the corner, so a zone at (4, 2) with size 0x21
                // covers columns 4-6 and rows 2-3.
                zone[4] = (byte) (sizeX + zoneX);
                zone[5] = (byte) (sizeY + zoneY);
                zone[6] = (byte) eventCount;
                for (int k = 0; k < zone[6]; k++) {
                    zone[6 + k + 1] = (byte) oje.read();
                }
                if (zone[0] == mapId || (zone[0] & 0xf0) == 240) {
                    zones[zoneCount++] = zone;
                }
            }
            // Area table: six bytes per map; only entry mapIndex is read and the rest skipped.
            // Bounds are in tiles.
            int areaTotal = oje.read();
            oje.skip(mapIndex * 6);
            layerCount = oje.read();
            mapMinX = oje.read() * tileWidth;
            mapMinY = oje.read() * tileHeight;
            mapMaxX = oje.read() * tileWidth;
            mapMaxY = oje.read() * tileHeight;
            defaultTile = (byte) oje.read();
            oje.skip((areaTotal - 1 - mapIndex) * 6);
            int entryTotal = oje.read();
            int entry;
            // Entry points take 4 bytes: facing in the top 3 bits and area in the low 5, then map,
            // x, y. The first match for areaId and mapId wins. With no match the last entry's
            // position stays.
            for (entry = 0; entry < entryTotal; entry++) {
                int packed = oje.read();
                heroFrame = (short) (packed >> 5);
                int entryArea = packed & 0x1f;
                int entryMap = oje.read();
                playerPixelX = oje.read() * tileWidth;
                playerPixelY = oje.read() * tileHeight;
                if (entryArea == areaId && entryMap == mapId) {
                    break;
                }
            }
            // The camera starts cameraMargin up and left of the entry point, then is clamped into
            // the map.
            cameraX = (short) (playerPixelX - cameraMargin);
            if (cameraX < mapMinX) {
                cameraX = (short) mapMinX;
            }
            if (cameraX > mapMaxX - screenWidth + tileWidth) {
                cameraX = (short) (mapMaxX - screenWidth + tileWidth);
            }
            cameraY = (short) (playerPixelY - cameraMargin);
            if (cameraY < mapMinY) {
                cameraY = (short) mapMinY;
            }
            if (cameraY > mapMaxY - screenHeight + tileHeight) {
                cameraY = (short) (mapMaxY - screenHeight + tileHeight);
            }
            // Skips the entries after the matched one so the stream lands on the next table.
            oje.skip((entryTotal - 1 - entry) * 4);
            int zoneListTotal = oje.read();
            triggerZones = new byte[zoneListTotal][];
            for (int k = 0; k < zoneListTotal; k++) {
                int length = oje.read();
                triggerZones[k] = new byte[length];
                oje.read(triggerZones[k], 0, length);
            }
            int itemTotal = oje.read();
            itemIds = new short[itemTotal];
            itemPrices = new int[itemTotal];
            itemEffects = new byte[itemTotal * 2];
            for (int k = 0; k < itemTotal; k++) {
                itemIds[k] = (short) (oje.read() * 256 + oje.read());
                // Price bytes give b1*1024 + b2*4, so 0 and 25 make 100.
                itemPrices[k] = oje.read() * 1024 + oje.read() * 4;
                itemEffects[k * 2] = (byte) oje.read();
                itemEffects[k * 2 + 1] = (byte) oje.read();
            }
            // Frame sizes: one width byte and one height byte per frame index.
            int frameTotal = oje.read();
            frameWidths = new short[frameTotal];
            frameHeights = new short[frameTotal];
            for (int k = 0; k < frameTotal; k++) {
                frameWidths[k] = (short) oje.read();
                frameHeights[k] = (short) oje.read();
            }
            // Enemy table: 2-byte name text id, level byte, 2-byte image id.
            int enemyTotal = oje.read();
            imageIds = new short[enemyTotal];
            enemyLevels = new short[enemyTotal];
            enemyNameIds = new short[enemyTotal];
            for (int k = 0; k < enemyTotal; k++) {
                enemyNameIds[k] = (short) (oje.read() * 256 + oje.read());
                enemyLevels[k] = (short) oje.read();
                imageIds[k] = (short) (oje.read() * 256 + oje.read());
            }
            spriteCount = 0;
            byte[] categories = { -4, -5, 127, -1 };
            // An exception inside the event table keeps the records read up to that point.
            try {
                int eventTotal = oje.read() * 256 + oje.read();
                loadedCount = 0;
                byte eventOwner = 0;
                int eventOwnerLeft = 0;
                int idLeft = 0;
                int nextId = 0;
                // Event records come in owner runs like zones and, separately, in id runs of a
                // start id and a count, with ids rising by one.
                for (int n = 0; n < eventTotal; n++) {
                    if (eventOwnerLeft == 0) {
                        eventOwner = (byte) oje.read();
                        eventOwnerLeft = oje.read();
                    }
                    eventOwnerLeft--;
                    if (idLeft == 0) {
                        nextId = oje.read();
                        idLeft = oje.read();
                    }
                    idLeft--;
                    byte[] spriteRec = new byte[27];
                    spriteRec[2] = (byte) nextId++;
                    spriteRec[3] = eventOwner;
                    spriteRec[4] = (byte) oje.read();
                    spriteRec[5] = (byte) oje.read();
                    // Records with a marker read its look byte, row and column.
                    if ((spriteRec[5] & 2) != 0) {
                        spriteRec[6] = (byte) oje.read();
                        spriteRec[9] = (byte) oje.read();
                        spriteRec[10] = (byte) oje.read();
                    }
                    spriteRec[0] = -1;
                    spriteRec[1] = -1;
                    // Battle: enemy type, money, a byte packing the loot count (low 3 bits) and
                    // the last enemy index (bits 3-7), then the loot counts followed by the loot
                    // item indices.
                    if (spriteRec[4] == 3) {
                        spriteRec[11] = (byte) oje.read();
                        spriteRec[12] = (byte) oje.read();
                        byte packed = (byte) oje.read();
                        spriteRec[13] = (byte) (packed & 7);
                        if (spriteRec[3] == mapId || (spriteRec[3] & 240) == 240) {
                            enemyCounts[spriteRec[2]] = (short) (packed >> 3 & 31);
                        }
                        for (int k = 0; k < spriteRec[13]; k++) {
                            spriteRec[13 + k * 2 + 2] = (byte) oje.read();
                        }
                        for (int k = 0; k < spriteRec[13]; k++) {
                            spriteRec[13 + k * 2 + 1] = (byte) oje.read();
                        }
                    }
                    if (spriteRec[4] == 20) {
                        spriteRec[11] = (byte) oje.read();
                    }
                    if (spriteRec[4] == 21) {
                        spriteRec[11] = (byte) oje.read();
                    }
                    if (spriteRec[4] == 16) {
                        spriteRec[11] = (byte) oje.read();
                    }
                    // Dialog: the face byte's top two bits pick the portrait category from
                    // categories and its low six bits the frame; then comes the text id.
                    if (spriteRec[4] == 2) {
                        spriteRec[15] = 1;
                        int face = oje.read();
                        spriteRec[16] = (byte) oje.read();
                        spriteRec[13] = categories[face >> 6];
                        spriteRec[14] = (byte) (face & 63);
                    }
                    // Map switch: wipe style, target area, target map.
                    if (spriteRec[4] == 4) {
                        spriteRec[13] = (byte) oje.read();
                        spriteRec[11] = (byte) oje.read();
                        spriteRec[12] = (byte) oje.read();
                    }
                    // Item gift: pair count, then the counts, then the item indices.
                    if (spriteRec[4] == 5) {
                        spriteRec[11] = (byte) oje.read();
                        for (int k = 0; k < spriteRec[11]; k++) {
                            spriteRec[11 + k * 2 + 2] = (byte) oje.read();
                        }
                        for (int k = 0; k < spriteRec[11]; k++) {
                            spriteRec[11 + k * 2 + 1] = (byte) oje.read();
                        }
                    }
                    // Shop: item count and the indices of the items on sale.
                    if (spriteRec[4] == 15) {
                        spriteRec[11] = (byte) oje.read();
                        for (int k = 0; k < spriteRec[11]; k++) {
                            spriteRec[11 + k + 1] = (byte) oje.read();
                        }
                    }
                    if (spriteRec[4] == 17) {
                        spriteRec[11] = (byte) oje.read();
                    }
                    // Show/hide list: a control byte, then the owners, then the ids.
                    if (spriteRec[4] == 19) {
                        spriteRec[11] = (byte) oje.read();
                        for (int k = 0; k < (spriteRec[11] & 7); k++) {
                            spriteRec[12 + k * 2 + 1] = (byte) oje.read();
                        }
                        for (int k = 0; k < (spriteRec[11] & 7); k++) {
                            spriteRec[12 + k * 2] = (byte) oje.read();
                        }
                    }
                    if (spriteRec[3] == mapId || (spriteRec[3] & 240) == 240) {
                        loadedSprites[loadedCount] = spriteRec;
                        loadedCount++;
                    }
                }
            } catch (Exception e) {
            }
            oje.close();
            // Records hidden earlier get bit 8 back.
            for (int r = 0; r < loadedCount; r++) {
                for (int h = 0; h < hiddenCount; h++) {
                    short key = (short) ((loadedSprites[r][2] & 255) + (loadedSprites[r][3] & 255) * 256);
                    if (hiddenIds[h] == key) {
                        loadedSprites[r][5] |= 8;
                        break;
                    }
                }
            }
            System.gc();
            // /ojm has a 2-byte size per layer after its header; the first layerCount sizes are
            // added to the skip that moves past the table and those layers.
            InputStream ojm = getClass().getResourceAsStream("/ojm");
            ojm.read();
            ojm.read();
            ojm.read();
            int layerTotal = ojm.read();
            ojm.read();
            int skip = layerTotal * 2;
            for (int k = 0; k < layerCount; k++) {
                skip += ojm.read() * 256 + ojm.read() - 1;
            }
            skip++;
            ojm.skip(skip);
            // Layer header: width, height, a 3-byte data length, the fill tile, the list of
            // walkable tile ids, two skipped bytes and the orientation.
            int layerWidth = ojm.read();
            int layerHeight = ojm.read();
            mapDataLength = ojm.read() * 65536 + ojm.read() * 256 + ojm.read();
            byte fillTile = (byte) ojm.read();
            solidTiles = new byte[ojm.read()];
            ojm.read(solidTiles);
            for (int k = 0; k < solidTiles.length; k++) {
                if (solidTiles[k] == (fillTile & 127) && defaultTile != -1) {
                    solidTiles[k] = (byte) (defaultTile & 127);
                }
            }
            if (defaultTile == -1) {
                defaultTile = fillTile;
            }
            ojm.read();
            ojm.read();
            int orientation = ojm.read();
            // Only the rectangle between the map bounds is kept in mapCells.
            int firstRow = mapMinY / tileHeight;
            int firstCol = mapMinX / tileWidth;
            int lastRow = mapMaxY / tileHeight;
            int lastCol = mapMaxX / tileWidth;
            mapCols = (short) (lastCol - firstCol + 1);
            mapRows = (short) (lastRow - firstRow + 1);
            mapCells = new byte[mapCols * mapRows];
            int lineCount;
            int lineLength;
            // Orientation 1 and 2 store the layer column by column
            if ((orientation & 3) != 1 && (orientation & 3) != 2) {
                lineCount = layerHeight;
                lineLength = layerWidth;
            } else {
                lineCount = layerWidth;
                lineLength = layerHeight;
            }
            byte[] line = new byte[lineLength];
            for (int li = 0; li < lineCount; li++) {
                ojm.read(line);
                // Bit 2 of the orientation mirrors the line: an empty cell (127) in the right half
                // takes the tile at its mirror position on the left. With 10 cells, cell 9 copies
                // cell 0 when it is empty.
                if ((orientation & 4) > 0) {
                    for (int k = 0; k < lineLength / 2; k++) {
                        if ((line[lineLength - 1 - k] & 255) == 127) {
                            line[lineLength - 1 - k] = line[k];
                        }
                    }
                }
                // Orientation 0 copies rows as stored and 3 copies them reversed; 1 takes each
                // stored line as a column read backwards, and 2 as a column with the column order
                // reversed.
                if ((orientation & 3) == 0 && li >= firstRow && li <= lastRow) {
                    for (int c = firstCol; c <= lastCol; c++) {
                        mapCells[c - firstCol + (li - firstRow) * mapCols] = line[c];
                    }
                }
                if ((orientation & 3) == 3 && li >= firstRow && li <= lastRow) {
                    for (int c = firstCol; c <= lastCol; c++) {
                        mapCells[c - firstCol + (li - firstRow) * mapCols] = line[lineLength - 1 - c];
                    }
                }
                if ((orientation & 3) == 1 && li >= firstCol && li <= lastCol) {
                    for (int r = firstRow; r <= lastRow; r++) {
                        mapCells[li - firstCol + (r - firstRow) * mapCols] = line[lineLength - 1 - r];
                    }
                }
                if ((orientation & 3) == 2 && lineCount - 1 - li >= firstCol && lineCount - 1 - li <= lastCol) {
                    for (int r = firstRow; r <= lastRow; r++) {
                        mapCells[lineCount - 1 - li + (r - firstRow) * mapCols] = line[r];
                    }
                }
            }
            ojm.close();
            // Prebuilds the default-tile strip drawn under every row.
            if ((defaultTile & 127) < tileImages.length) {
                Image imgTemp = tileImages[defaultTile & 127];
                int flipFlag = defaultTile & 128;
                mapBuffer = Image.createImage(getWidth() + tileWidth, tileHeight);
                Graphics mapBackGr = mapBuffer.getGraphics();
                DirectGraphics dg = DirectUtils.getDirectGraphics(mapBackGr);
                for (int k = 0; k <= screenWidth / tileWidth; k++) {
                    if (flipFlag != 0) {
                        dg.drawImage(imgTemp, k * tileWidth, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        mapBackGr.drawImage(imgTemp, k * tileWidth, 0, 20);
                    }
                }
            }
            System.gc();
            loadText();
            System.gc();
        } catch (Exception e) {
        }
        // Hero sprite 15x32 with a 10x4 hit box at its feet, 2 pixels in and 20 down.
        heroWidth = 15;
        heroHeight = 32;
        hitBoxInset = 2;
        hitBoxOffsetY = 20;
        hitBoxWidth = 10;
        hitBoxHeight = 4;
        moveStep = 8;
    }

    /**
     * Reads /ojd and keeps the strings owned by mapId in texts; strings of other maps are cleared
     * unless they are global. The file holds a count, an owner byte and a length byte per string,
     * then blocks of a 2-byte first id, a string count and the strings.
     */
    public final void loadText() {
        byte[] pairBuffer = new byte[514];
        byte[] diskData = new byte[1000];
        int checkSum = 0;
        int success = 0;
        try {
            InputStream ojd = getClass().getResourceAsStream("/ojd");
            ojd.read();
            ojd.read();
            ojd.read();
            int numberOfStrings = ojd.read() * 256 + ojd.read();
            byte[] owners = new byte[numberOfStrings];
            byte[] lengths = new byte[numberOfStrings];
            ojd.read(owners);
            ojd.read(lengths);
            int blockSize;
            for (int i = 0; i < numberOfStrings; i += blockSize) {
                int firstId = ojd.read() * 256 + ojd.read();
                blockSize = ojd.read();
                for (int k = 0; k < blockSize; k++) {
                    int len = 0;
                    ojd.read(pairBuffer, 0, (lengths[i + k] & 0xff) * 2);
                    // Each character is stored as two masked bytes and rebuilt as UTF-8
                    for (int c = 0; c < (lengths[i + k] & 0xff); c++) {
                        // checksum adds up the stored bytes before they are unmasked.
                        checkSum += (pairBuffer[c * 2] & 0xff) + (pairBuffer[c * 2 + 1] & 0xff);
                        pairBuffer[c * 2] ^= 0x80;
                        pairBuffer[c * 2 + 1] ^= 0x80;
                        // A zero high byte gives a one-byte character; otherwise the 16-bit value
                        // becomes a 3-byte UTF-8 sequence, so 0x0123 becomes E0 84 A3.
                        if (pairBuffer[c * 2 + 1] == 0) {
                            diskData[len++] = pairBuffer[c * 2];
                        } else {
                            diskData[len++] = (byte) (0xe0 | pairBuffer[c * 2 + 1] >> 4 & 0xf);
                            diskData[len++] = (byte) (0x80 | pairBuffer[c * 2 + 1] << 2 & 0x3c | pairBuffer[c * 2] >> 6 & 3);
                            diskData[len++] = (byte) (0x80 | pairBuffer[c * 2] & 0x3f);
                        }
                    }
                    diskData[len] = 0;
                    // Once a string of this map has been stored, the first string owned elsewhere
                    // ends the read, so each map's strings form one run.
                    if ((owners[i + k] & 0xff) == mapId) {
                        texts[firstId + k] = new String(diskData, 0, len, "UTF-8");
                        success = 1;
                    } else {
                        if (success != 0) {
                            ojd.close();
                            return;
                        }
                        if ((owners[i + k] & 0xf0) != 240) {
                            texts[firstId + k] = null;
                        }
                    }
                }
            }
            ojd.close();
        } catch (Exception e) {
        }
        // Filled only on map 240, from every string read before the read stopped.
        if (mapId == 240) {
            checksum = checkSum;
        }
    }

    /**
     * Cuts the tile sheet into 16x16 transparent images row by row, so a 64x48 sheet yields 12
     * tiles and tile 5 is column 1 of row 1. The sheet is dropped afterwards.
     */
    public static final void loadTileset() {
        tileSheet = GameMidlet.loadPatchedImage(5, 5);
        int colCount = (tileSheet.getWidth() + 15) / 16;
        int rowCount = (tileSheet.getHeight() + 15) / 16;
        tileImages = new Image[colCount * rowCount];
        for (int idx = 0; idx < colCount * rowCount; idx++) {
            tileImages[idx] = DirectUtils.createImage(tileWidth, tileHeight, 0);
            tileImages[idx].getGraphics().drawImage(tileSheet, -(idx % colCount) * tileWidth, -(idx / colCount) * tileHeight, 20);
        }
        tileSheet = null;
    }
    int setCount = 0;
    int lastArea;
    int townId;
    Random random = new Random();

    /**
     * Switches to map town at entry area: reloads the map, places its markers and moves the hero
     * to the entry point. loadMap has already placed the camera.
     */
    public final void setArea(int area, int town) {
        setCount++;
        lastArea = area;
        townId = town;
        mapId = (short) town;
        areaId = (short) area;
        loadMap((short) town);
        refreshSprites();
        heroX = (short) playerPixelX;
        heroY = (short) playerPixelY;
    }

    /**
     * True when the tile under a world pixel is in solidTiles, with empty cells counted as the
     * default tile. Points outside the map give false, which checkMove treats as blocked. With the
     * map minimum at 0, pixel (40, 20) reads row 1, column 2.
     */
    public final boolean isSolidAt(int worldX, int worldY) {
        if (worldX >= mapMinX && worldX < mapMaxX + tileWidth && worldY >= mapMinY && worldY < mapMaxY + tileHeight) {
            byte tile = mapCells[mapCols * ((worldY - mapMinY) / tileHeight) + (worldX - mapMinX) / tileWidth];
            if ((tile & 127) == 127) {
                tile = defaultTile;
            }
            for (short i = 0; i < solidTiles.length; i++) {
                if ((tile & 127) == solidTiles[i]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the markers on one side of yLimit (see paintScene) that overlap the screen. Labels
     * (-11) draw their text with an outline and are skipped for text ids below 10; other markers
     * are clipped to 16x16, or 21x33 for -4 and -7, and -8 is drawn mirrored.
     */
    public final void drawSprites(Graphics g, int yLimit, boolean drawBelow) {
        for (int i = 0; i < spriteCount; i++) {
            int base = i * spriteStride;
            if (!(drawBelow ^ sprites[base + 4] > yLimit)) {
                String text = "";
                int width = 16;
                int height = 16;
                short type = sprites[base + 0];
                if (type == -4 || type == -7) {
                    width = 21;
                    height = 33;
                }
                if (type == -11) {
                    if (sprites[base + 1] < 10) {
                        text = "";
                    } else {
                        text = texts[sprites[base + 1]];
                        width = MainMenuCanvas.smallFont.stringWidth(text);
                        height = MainMenuCanvas.smallFont.getHeight();
                    }
                }
                if (sprites[base + 2] > cameraX - width && sprites[base + 2] < cameraX + screenWidth && sprites[base + 3] > cameraY - height && sprites[base + 3] < cameraY + screenHeight) {
                    if (type == -11) {
                        if (sprites[base + 1] >= 10) {
                            g.setFont(MainMenuCanvas.smallFont);
                            drawOutlinedText(g, text, sprites[base + 2] - cameraX, sprites[base + 3] - cameraY);
                        }
                    } else {
                        Image img = getTileImage(type, sprites[base + 1]);
                        short offsetY = (short) spriteOffsetY(type, sprites[base + 1]);
                        g.setClip(sprites[base + 2] - cameraX, sprites[base + 3] - cameraY, width, height);
                        if (null != img) {
                            if (type == -8) {
                                DirectUtils.getDirectGraphics(g).drawImage(img, sprites[base + 2] - cameraX, sprites[base + 3] - cameraY + offsetY, 20, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                g.drawImage(img, sprites[base + 2] - cameraX, sprites[base + 3] - cameraY + offsetY, 20);
                            }
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        }
    }

    /**
     * Moves the camera a pixel at a time until the box at worldX, worldY of size viewW x viewH is
     * at least cameraMargin from every edge, without leaving the map. A hero at x 40 with the
     * camera at 20 pulls the camera to 8 if the map starts at 0. Returns whether it moved.
     */
    public final boolean clampCamera(int worldX, int worldY, int viewW, int viewH) {
        boolean changed = false;
        short camX = cameraX;
        short camY = cameraY;
        while (worldX - camX < cameraMargin && camX > mapMinX) {
            camX--;
            changed = true;
        }
        while (worldX - camX > getWidth() - cameraMargin - viewW && camX < mapMaxX - getWidth() + tileWidth) {
            camX++;
            changed = true;
        }
        while (worldY - camY < cameraMargin && camY > mapMinY) {
            camY--;
            changed = true;
        }
        while (worldY - camY > getHeight() - cameraMargin - viewH && camY < mapMaxY - getHeight() + tileHeight) {
            camY++;
            changed = true;
        }
        cameraX = camX;
        cameraY = camY;
        return changed;
    }

    /**
     * Sets up a new game: empties equipment and inventory, computes attack, defense, HP and MP
     * from the current levels, and gives 200 money, 3 of item 16 and skills 0 and 1. At level 1
     * the curves give attack 28, defense 18, HP 93 and MP 50.
     */
    public final void resetPlayerStats() {
        equipment[0][0] = -1;
        equipment[0][1] = -1;
        equipment[0][2] = -1;
        equipment[0][3] = -1;
        attackPower = (short) ((184 * level[0] * level[0] + 4079 * level[0] + 24288) / 1000);
        defensePower = (short) ((-57 * level[0] * level[0] + 6501 * level[0] + 11680) / 1000);
        accuracy[0] = 20;
        critBonus[0] = 10;
        exp[0] = 0;
        // Member 0 levels up once its gains, each counted plus 3, reach 20.
        expToNext[0] = -20;
        expToNext[1] = 0;
        exp[1] = 0;
        for (int i = 0; i < 2; i++) {
            memberAlive[i] = i;
            maxHp[i] = hp[i] = (-112 * level[i] * level[i] * level[i] + 2520 * level[i] * level[i] + 11979 * level[i] + 79141) / 1000;
            maxMp[i] = mp[i] = (15 * level[i] * level[i] * level[i] + -904 * level[i] * level[i] + 31475 * level[i] + 19882) / 1000;
        }
        for (int i = 0; i < 50; i++) {
            inventory[i] = 0;
        }
        money = 200;
        inventory[16] = 3;
        skillCount[0] = 0;
        skillList[0][skillCount[0]++] = actionAttack;
        skillList[0][skillCount[0]++] = actionSkill;
    }

    /**
     * Turns a key into one 8-pixel step. Returns 2 for non-direction keys and for steps that did
     * not hit a zone, and 0 when the step hit an armed zone, whose scripts are queued instead of
     * moving.
     */
    public final byte handleMoveKey(int key) {
        if (GameMidlet.keyToCommand(key) != 0) {
            return 2;
        }
        int action = getGameAction(key);
        short targetX = heroX;
        short targetY = heroY;
        if (UP == action) {
            heroFrame = 3;
            targetY -= moveStep;
            walkFrame = (short) (1 - walkFrame);
        } else if (DOWN == action) {
            heroFrame = 0;
            targetY += moveStep;
            walkFrame = (short) (1 - walkFrame);
        } else if (LEFT == action) {
            heroFrame = 1;
            targetX -= moveStep;
            walkFrame = (short) (1 - walkFrame);
        } else if (RIGHT == action) {
            heroFrame = 2;
            targetX += moveStep;
            walkFrame = (short) (1 - walkFrame);
        } else {
            return 2;
        }
        byte flags = 0;
        if (!tryMove(heroFrame, targetX, targetY)) {
            flags |= 2;
            // Every attempt that moved or ran into a blocking tile counts; 30 of them re-arm all
            // zones.
            if (checkMove(targetX, targetY, key)) {
                moveCount++;
                if (moveCount >= 30) {
                    clearFlags();
                    moveCount = 0;
                }
            }
            clampCamera(heroX, heroY, heroWidth, heroHeight);
            needRepaint = true;
        } else {
            needRepaint = true;
        }
        return flags;
    }

    /**
     * True when the hit box at the target position fires a zone in direction dir.
     */
    public final boolean tryMove(int dir, int targetX, int targetY) {
        if (hitsZone(dir, (short) (targetX + hitBoxInset), (short) (targetY + hitBoxOffsetY), hitBoxWidth, hitBoxHeight)) {
            return true;
        }
        return false;
    }

    /**
     * Draws the hero from overlayImage, a strip of 15-pixel frames in the order up, down, left,
     * right with two walk frames each. Facing down with walk frame 1 gives offset -45.
     */
    public final void drawHero(Graphics g) {
        int frame = heroFrame;
        Image img = getTileImage(-5, heroFrame * 2 + walkFrame);
        if (++frame > 3) {
            frame = 0;
        }
        int offsetX = -(frame * 2 + walkFrame) % 8 * heroWidth;
        int offsetY = spriteOffsetY(-5, heroFrame * 2 + walkFrame);
        // The sprite sits 3 pixels left of and 7 above the hero position.
        int drawX = heroX - cameraX - 3;
        int drawY = heroY - cameraY - 7;
        g.setClip(drawX, drawY, heroWidth, heroHeight);
        g.drawImage(img, drawX + offsetX, drawY + offsetY, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Tests the two corners of the hit box's leading edge at the new position: left edge for a
     * move left, top for up, right for right, bottom for down. Unless both are walkable it returns
     * true without moving; otherwise it moves along each axis that stays inside the map and
     * reports whether anything changed.
     */
    public final boolean checkMove(short newX, short newY, int key) {
        int boxX = newX + hitBoxInset;
        int boxY = newY + hitBoxOffsetY;
        int x1;
        int y1;
        int x2;
        int y2;
        if (newX - heroX < 0) {
            x1 = boxX;
            y1 = boxY;
            x2 = x1;
            y2 = y1 + hitBoxHeight - 1;
        } else if (newY - heroY < 0) {
            x1 = boxX;
            y1 = boxY;
            x2 = x1 + hitBoxWidth - 1;
            y2 = y1;
        } else if (newX - heroX > 0) {
            x1 = boxX + hitBoxWidth - 1;
            y1 = boxY;
            x2 = x1;
            y2 = y1 + hitBoxHeight - 1;
        } else {
            if (newY - heroY <= 0) {
                return false;
            }
            x1 = boxX;
            y1 = boxY + hitBoxHeight - 1;
            x2 = x1 + hitBoxWidth - 1;
            y2 = y1;
        }
        boolean s1 = isSolidAt(x1, y1);
        boolean s2 = isSolidAt(x2, y2);
        if (!s1 || !s2) {
            return true;
        }
        boolean changed = false;
        // x must leave room for the hero's 15-pixel width inside the map.
        if (newX >= mapMinX && newX + heroWidth <= mapMinX + mapCols * tileWidth && newX != heroX) {
            changed = true;
            heroX = newX;
        }
        if (newY >= mapMinY && newY + heroHeight <= mapMinY + mapRows * tileHeight && newY != heroY) {
            changed = true;
            heroY = newY;
        }
        return changed;
    }

    /**
     * The member HP curve at the enemy's level, times 2.1: level 1 gives 93 * 210 / 100 = 195.
     */
    public final int enemyMaxHp(short enemy) {
        int enemyLv = enemyLevels[enemy] % 50;
        return (-112 * enemyLv * enemyLv * enemyLv + 2520 * enemyLv * enemyLv + 11979 * enemyLv + 79141) / 1000 * 210 / 100;
    }

    /**
     * base is attack times 2.3, raised by critBonus percent, plus attack times 2.3 times 12
     * percent per level member 0 stands above the enemy (negative when below). Attack 28,
     * critBonus 10 and equal levels give 64 * 110 / 100 = 70; actionSkill then deals 70 * 1.5 +
     * 100 = 205 before elementBonus. The plain attack (99) keeps base, and the result is at least
     * 0.
     */
    public final int calcDamage(short enemy, short action) {
        int enemyLv = enemyLevels[enemy] % 50;
        int lvDiff = level[0] - enemyLv;
        int base = attackPower * 230 / 100 * (100 + critBonus[0]) / 100 + attackPower * 230 / 100 * lvDiff * 12 / 100;
        int dmg = base + base * random.nextInt() % 2 / 100;
        if (action == actionSkill) {
            dmg = base * 150 / 100 + 100;
        } else if (action == actionItem) {
            dmg = base * 2 + 200;
        } else if (action == actionFlee) {
            dmg = base * 250 / 100 + 300;
        } else if (action == actionMagic) {
            dmg = base * 2 + 400;
        } else if (action == actionDefend) {
            dmg = base * 250 / 100 + 500;
        } else if (action == actionSpecial) {
            dmg = base * 250 / 100 + 600;
        }
        if (action != 99) {
            dmg += dmg * elementBonus[activeMember] / 100;
        }
        if (dmg < 0) {
            dmg = 0;
        }
        return dmg;
    }

    /**
     * Enemy damage from member 0's HP curve and accuracy: a sixth of the curve, minus a third of
     * accuracy, plus 10 percent of a sixth (enemy lower) or of a half (enemy higher) per level of
     * difference. At level 1 with accuracy 20 against a level 3 enemy: 15 - 6 + 9 = 18. Level
     * values of 50 or more deal 66 percent more, and the result is at least 0.
     */
    public final int calcDamageTaken(short enemy, short action, int defender) {
        int lvDiff = enemyLevels[enemy] % 50 - level[0];
        int base = (-112 * level[0] * level[0] * level[0] + 2520 * level[0] * level[0] + 11979 * level[0] + 79141) / 1000;
        int raw;
        if (lvDiff < 0) {
            raw = base / 6 - accuracy[0] / 3 + base / 6 * lvDiff * 10 / 100;
        } else {
            raw = base / 6 - accuracy[0] / 3 + base / 2 * lvDiff * 10 / 100;
        }
        int dmg = raw + raw * random.nextInt() % 2 / 100;
        if (enemyLevels[enemy] / 50 == 1) {
            dmg = dmg * 166 / 100;
        }
        if (dmg < 0) {
            dmg = 0;
        }
        return dmg;
    }

    /**
     * MP cost by skill id: 24 for skill 0, 32 for skills 1 to 6, 0 for anything else, including
     * the plain attack.
     */
    public final short getSkillMp(int member, short skill) {
        if (skill == actionSkill) {
            return 32;
        }
        if (skill == actionItem) {
            return 32;
        }
        if (skill == actionFlee) {
            return 32;
        }
        if (skill == actionMagic) {
            return 32;
        }
        if (skill == actionDefend) {
            return 32;
        }
        if (skill == actionSpecial) {
            return 32;
        }
        if (skill == actionAttack) {
            return 24;
        }
        return 0;
    }

    /**
     * Experience for one enemy from its level, plus a bonus for each level it stands above member
     * 0 after the first. Level 1 gives 95 / 19 = 5; level 4 against member level 1 gives 12 plus 1
     * and 2, so 15.
     */
    public final int calcExpReward(short index) {
        short lv = (short) (enemyLevels[index] % 50);
        int base = (13029 * lv * lv + -4381 * lv + 86745) / 1000 / (18 + (47 * lv * lv + 618 * lv + 163) * 125 / 100 / 1000);
        int reward = base + base * random.nextInt() % 2 / 100;
        int sumReward = 0;
        for (int levelGap = 1; levelGap < lv - level[0]; levelGap++) {
            sumReward += reward * levelGap * (5 + levelGap) / 100 + 1;
        }
        return reward + sumReward;
    }

    /**
     * Adds experience. expToNext counts up from minus the cost, each gain adding 3 extra, and a
     * level is gained once it reaches 0, at most one per call. The cost of new level n is 5 * (n^3
     * + n^2): with expToNext -20 a gain of 20 reaches 3, level 2 costs 60, and -57 is left.
     */
    public final String gainExp(int dmg, int index) {
        exp[index] += dmg;
        expToNext[index] += dmg + 3;
        String msg = new StringBuffer().append("获得").append(dmg).append("点经验").toString();
        int nextLevel = level[index] + 1;
        int limit = (nextLevel * nextLevel * nextLevel + nextLevel * nextLevel) * 5;
        int lv = level[index] + 1;
        if (expToNext[index] >= 0) {
            expToNext[index] -= limit;
            // If the leftover would already pay for another level it is set to 1 instead.
            if (expToNext[index] >= limit) {
                expToNext[index] = 1;
            }
            levelUp(lv, index);
            hp[index] = maxHp[index];
            mp[index] = maxMp[index];
            msg = new StringBuffer().append(msg).append("。").append(charNames[index]).append("升为").append(lv + MainMenuCanvas.levelBonus).append("级").toString();
            // Learns every skill whose level in levelSteps lies above the old level and at or
            // below the new one.
            for (int i = 0; i < levelSteps.length; i++) {
                short nextLv = levelSteps[i];
                if (nextLv > level[index] && nextLv <= lv) {
                    skillList[index][skillCount[index]] = (short) i;
                    skillCount[index]++;
                    msg = new StringBuffer().append(msg).append("，学会").append(splitLine(texts[skillTextIds[i]], 1)).toString();
                }
            }
            level[index] = lv;
            return msg;
        }
        return msg;
    }

    /**
     * Recomputes max HP and MP of member index at level lv, plus the shared attack and defense.
     * Item 17 in member 0's slot 3 adds 10 percent HP and, with item 20 in slot 2, another 90; at
     * level 2 that makes 112, 123 and 223. HP is cut to the new maximum; MP is not.
     */
    public final void levelUp(int lv, int index) {
        int newMaxHp = (-112 * lv * lv * lv + 2520 * lv * lv + 11979 * lv + 79141) / 1000;
        int newMaxMp = (15 * lv * lv * lv + -904 * lv * lv + 31475 * lv + 19882) / 1000;
        if (equipment[0][3] == 17) {
            maxHp[index] = newMaxHp * 10 / 100 + newMaxHp;
            if (equipment[0][2] == 20) {
                maxHp[index] += newMaxHp * 90 / 100;
            }
        } else {
            maxHp[index] = newMaxHp;
        }
        maxMp[index] = newMaxMp;
        if (hp[index] > maxHp[index]) {
            hp[index] = maxHp[index];
        }
        attackPower = (short) ((184 * lv * lv + 4079 * lv + 24288) / 1000);
        defensePower = (short) ((-57 * lv * lv + 6501 * lv + 11680) / 1000);
    }

    /**
     * Effect byte 1: bits 5-6 pick the stat (0 HP, 1 MP, 2 max HP, 3 max MP). With bit 7 set, ((b1
     * & 31) << 8) + b2 is added to it directly. Otherwise bits 2-3 name the member allowed (3 is
     * anyone), and bit 4 adds b2 percent of the matching maximum (50 of 93 gives 46). Without bit
     * 4 the item is equipped: slots 0-5 into equipment 0, 6-10 into 1, 11-15 into 2, others into
     * the slot numbered by the stat bits. Whatever was equipped before goes back to inventory.
     */
    public final short useItem(short item, int member) {
        if (inventory[item] <= 0) {
            return -1;
        }
        int effect1 = itemEffects[item * 2] & 255;
        int effect2 = itemEffects[item * 2 + 1] & 255;
        // stats lists the arrays by stat number; percent gains read the matching maximum at stat %
        // 2 + 2.
        int[][] stats = new int[][] { hp, mp, maxHp, maxMp, critBonus, accuracy, elementBonus };
        int stat = (effect1 & 96) >> 5;
        int gain = 0;
        if ((effect1 & 128) != 0) {
            gain = (effect1 & 31) * 256 + effect2;
            stats[stat][member] += gain;
        } else {
            int targetType = (effect1 & 12) >> 2;
            if (targetType != 3 && targetType != member) {
                return -2;
            }
            if ((effect1 & 16) != 0) {
                gain = stats[stat % 2 + 2][member] * effect2 / 100;
                stats[stat][member] += gain;
            } else {
                if (item < 11 || item > 15) {
                    if (item < 0 || item > 5) {
                        if (item < 6 || item > 10) {
                            if (equipment[member][stat] >= 0) {
                                inventory[equipment[member][stat]]++;
                            }
                            equipment[member][stat] = item;
                            levelUp(level[member], member);
                        } else {
                            if (equipment[member][1] >= 0) {
                                inventory[equipment[member][1]]++;
                            }
                            equipment[member][1] = item;
                            levelUp(level[member], member);
                        }
                    } else {
                        if (equipment[member][0] >= 0) {
                            inventory[equipment[member][0]]++;
                        }
                        equipment[member][0] = item;
                        levelUp(level[member], member);
                    }
                } else {
                    if (equipment[member][2] >= 0) {
                        inventory[equipment[member][2]]++;
                    }
                    equipment[member][2] = item;
                    levelUp(level[member], member);
                }
                // Items 11 and 12 also add 10 percent of max HP or max MP after the re-level.
                if (item == 11) {
                    stat = 2;
                    gain = stats[stat % 2 + 2][member] * 10 / 100;
                    stats[stat][member] += gain;
                } else if (item == 12) {
                    stat = 3;
                    gain = stats[stat % 2 + 2][member] * 10 / 100;
                    stats[stat][member] += gain;
                } else if (stat < 3) {
                    stat += 4;
                    gain = effect2;
                    stats[stat][member] = effect2;
                }
            }
        }
        // HP and MP are then clamped to their maxima.
        inventory[item]--;
        if (stats[0][member] > stats[2][member]) {
            stats[0][member] = stats[2][member];
        }
        if (stats[1][member] > stats[3][member]) {
            stats[1][member] = stats[3][member];
        }
        // Return values: -1 when the item is not owned, raises a maximum or is equipped; -2 for
        // the wrong member; otherwise the gain, with bit 15 added for HP.
        if (stat == 0) {
            gain |= 32768;
        }
        if (stat > 1) {
            return -1;
        }
        return (short) gain;
    }

    /**
     * Writes the whole game state into one record of the store "oj", replacing record 1 when a
     * record exists. The field order must match loadGame exactly: area, map and camera, two
     * MainMenuCanvas values, party size, hero, money, attack, defense, saveCode, per-member stats,
     * equipment and skills, 50 inventory counts and the hidden ids.
     */
    public final boolean saveGame() {
        try {
            RecordStore record = RecordStore.openRecordStore("oj", true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(os);
            output.writeShort(areaId);
            output.writeShort(mapId);
            output.writeShort(cameraX);
            output.writeShort(cameraY);
            output.writeByte(MainMenuCanvas.statusByte);
            output.writeShort(MainMenuCanvas.levelBonus);
            output.writeByte(partyCount);
            output.writeShort(heroX);
            output.writeShort(heroY);
            output.writeShort(heroFrame);
            output.writeInt(money);
            output.writeInt(attackPower);
            output.writeInt(defensePower);
            output.writeInt(saveCode);
            for (int i = 0; i < 2; i++) {
                output.writeInt(maxHp[i]);
                output.writeInt(hp[i]);
                output.writeInt(maxMp[i]);
                output.writeInt(mp[i]);
                output.writeInt(level[i]);
                output.writeInt(statPoints[i]);
                output.writeInt(exp[i]);
                output.writeInt(expToNext[i]);
                for (int j = 0; j < 4; j++) {
                    output.writeShort(equipment[i][j]);
                }
                // These int fields are written as shorts.
                output.writeShort(critBonus[i]);
                output.writeShort(accuracy[i]);
                output.writeShort(elementBonus[i]);
                output.writeShort(skillCount[i]);
                for (short j = 0; j < skillCount[i]; j++) {
                    output.writeShort(skillList[i][j]);
                }
            }
            for (int i = 0; i < 50; i++) {
                output.writeShort(inventory[i]);
            }
            output.writeShort(hiddenCount);
            for (short i = 0; i < hiddenCount; i++) {
                output.writeShort(hiddenIds[i]);
            }
            os.flush();
            byte[] b = os.toByteArray();
            if (record.getNumRecords() > 0) {
                record.setRecord(1, b, 0, b.length);
            } else {
                record.addRecord(b, 0, b.length);
            }
            os.close();
            output.close();
            record.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the first record. mapId is copied to townId so the map name matches. The map itself is
     * not loaded here.
     */
    public final boolean loadGame() {
        try {
            RecordStore record = RecordStore.openRecordStore("oj", true);
            RecordEnumeration recE = record.enumerateRecords(null, null, false);
            if (recE.numRecords() == 0) {
                recE.destroy();
                record.closeRecordStore();
                return false;
            }
            byte[] b = recE.nextRecord();
            ByteArrayInputStream is = new ByteArrayInputStream(b);
            DataInputStream input = new DataInputStream(is);
            areaId = input.readShort();
            mapId = input.readShort();
            townId = mapId;
            cameraX = input.readShort();
            cameraY = input.readShort();
            MainMenuCanvas.statusByte = input.readByte();
            MainMenuCanvas.levelBonus = input.readShort();
            partyCount = input.readByte();
            heroX = input.readShort();
            heroY = input.readShort();
            heroFrame = input.readShort();
            money = input.readInt();
            attackPower = (short) input.readInt();
            defensePower = (short) input.readInt();
            saveCode = input.readInt();
            for (int i = 0; i < 2; i++) {
                maxHp[i] = input.readInt();
                hp[i] = input.readInt();
                maxMp[i] = input.readInt();
                mp[i] = input.readInt();
                level[i] = input.readInt();
                statPoints[i] = input.readInt();
                exp[i] = input.readInt();
                expToNext[i] = input.readInt();
                for (int j = 0; j < 4; j++) {
                    equipment[i][j] = input.readShort();
                }
                critBonus[i] = input.readShort();
                accuracy[i] = input.readShort();
                elementBonus[i] = input.readShort();
                skillCount[i] = input.readShort();
                // The skill count just read sets how many skill ids follow.
                for (int j = 0; j < skillCount[i]; j++) {
                    skillList[i][j] = input.readShort();
                }
            }
            for (int i = 0; i < 50; i++) {
                inventory[i] = input.readShort();
            }
            hiddenCount = input.readShort();
            for (int i = 0; i < hiddenCount; i++) {
                hiddenIds[i] = input.readShort();
            }
            is.close();
            input.close();
            recE.destroy();
            record.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes a record visible again: clears the hidden and finished bits and, when its key is in
     * the hidden list, removes the key and restores its marker. Showing b from [a, b, c] leaves
     * [a, c].
     */
    public final void showSprite(byte[] sprite) {
        sprite[5] &= ~8;
        sprite[5] &= ~1;
        short key = (short) ((sprite[2] & 255) + (sprite[3] & 255) * 256);
        short i = 0;
        while (i < hiddenCount) {
            if (hiddenIds[i] == key) {
                hiddenCount--;
                placeSprite(sprite, true);
                break;
            }
            i++;
        }
        // Closes the gap left by the removed key.
        while (i < hiddenCount) {
            hiddenIds[i] = hiddenIds[i + 1];
            i++;
        }
    }

    /**
     * Hides a record: marks it hidden and finished, adds its key to the hidden list once, and
     * removes its map marker.
     */
    public final void hideSprite(byte[] sprite) {
        sprite[5] |= 8;
        sprite[5] |= 1;
        short key = (short) ((sprite[2] & 255) + (sprite[3] & 255) * 256);
        short i = 0;
        while (i < hiddenCount && hiddenIds[i] != key) {
            i++;
        }
        if (i == hiddenCount) {
            hiddenIds[hiddenCount++] = key;
        }
        placeSprite(sprite, false);
    }

    /**
     * Advances activeMember to the next member who is not knocked out, wrapping past the last.
     */
    public final void nextActiveMember() {
        do {
            activeMember++;
            if (activeMember >= partyCount) {
                activeMember = 0;
            }
        } while (memberAlive[activeMember] == -1);
    }

    /**
     * Fills a list with the shop's stock: the shop's [11] is the count and [12 + i] are the item
     * indices, and rows show name and price. Restores the buy view's saved cursor, pulling it back
     * to the last row when the stock is shorter.
     */
    public final void buildItemMenu(byte[] menuSprite, byte[] storeSprite) {
        byte count = storeSprite[11];
        for (int i = 0; i < count; i++) {
            itemNames[i] = texts[itemIds[storeSprite[11 + i + 1]]] + "   ";
            itemCounts[i] = " " + itemPrices[storeSprite[11 + i + 1]];
            menuSprite[11 + i * 2 + 1] = (byte) i;
            menuSprite[11 + i * 2 + 2] = storeSprite[11 + i + 1];
        }
        menuSprite[11] = count;
        menuSprite[1] = storeSprite[2];
        selectedIndex = savedItemCursor;
        scrollOffset = savedItemScroll;
        if (selectedIndex >= menuSprite[11]) {
            selectedIndex = menuSprite[11] - 1;
            if (--scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Lists every owned item with its count for selling, restoring the sell view's cursor the same
     * way.
     */
    public final void buildSellMenu(byte[] menuSprite, byte[] storeSprite) {
        emptyMessage = "没有可卖物品";
        byte count = 0;
        for (byte i = 0; i < 50; i++) {
            if (inventory[i] > 0) {
                itemNames[count] = texts[itemIds[i]] + " ";
                itemCounts[count] = "" + inventory[i] + " 个";
                menuSprite[11 + count * 2 + 1] = count;
                menuSprite[11 + count * 2 + 2] = i;
                count++;
            }
        }
        menuSprite[11] = count;
        menuSprite[1] = storeSprite[2];
        selectedIndex = savedSellCursor;
        scrollOffset = savedSellScroll;
        if (selectedIndex >= menuSprite[11]) {
            selectedIndex = menuSprite[11] - 1;
            if (--scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * After an action on enemies: if some living member has not acted, the turn moves to the next
     * living member; otherwise the enemy phase starts with enemy 0.
     */
    public final void startBattleTurn(byte[] battleSprite) {
        int i = 0;
        while (i < partyCount) {
            if (memberAlive[i] != -1 && (memberFlags[i] & 1) == 0) {
                break;
            }
            i++;
        }
        if (i == partyCount) {
            targetIndex = 0;
            turnCounter = 0;
            skipTurn = true;
            battleSprite[7] = 5;
        } else {
            battleSprite[7] = 1;
            nextActiveMember();
        }
    }

    /**
     * Counts members not marked -1.
     */
    public final int countAliveMembers() {
        int aliveCount = 0;
        for (int i = 0; i < partyCount; i++) {
            if (memberAlive[i] != -1) {
                aliveCount++;
            }
        }
        return aliveCount;
    }

    /**
     * Heals cursorMember by up to gainHp without passing max HP: at 50 of 93 a heal of 68 gives
     * 43. lastHeal keeps the amount with bit 15 set for display.
     */
    public final void applyHeal(int gainHp) {
        lastHeal = (short) gainHp;
        if (lastHeal > maxHp[cursorMember] - hp[cursorMember]) {
            lastHeal = (short) (maxHp[cursorMember] - hp[cursorMember]);
        }
        hp[cursorMember] += lastHeal;
        lastHeal |= 0x8000;
    }

    /**
     * Queues the visible scripts listed for this area and map in triggerZones, in list order.
     */
    public final void triggerZone(int area, int town) {
        for (int i = 0; i < triggerZones.length; i++) {
            if (area == (triggerZones[i][0] & 0xff) && town == (triggerZones[i][1] & 0xff)) {
                for (int j = 0; j < triggerZones[i].length - 2; j++) {
                    byte[] script = findSpriteByType(triggerZones[i][2 + j]);
                    if ((script[5] & 8) == 0) {
                        queueSprite(script);
                    }
                }
            }
        }
    }

    /**
     * Shows the current map's name in a box at the top-left while walking or in a dialog without a
     * parent; names are indexed by townId.
     */
    public final void drawMapName(Graphics g) {
        if (getTopType() != -1 && getTopType() != 2) {
            return;
        }
        if (getTopSprite() != null && getTopSprite()[1] != -1) {
            return;
        }
        String[] mapNames = new String[] { "", "乌衣巷", "安平县城", "慈云寺前院", "慈云寺内院", "玲珑阁内堂", "密道",
                "地下祭坛", "酒窖", "客栈", "玲珑阁外堂", "", "", "", "", "", "", "", "", "", "", "", "" };
        int leftW = MainMenuCanvas.smallFont.stringWidth(mapNames[townId]);
        g.setColor(5376513);
        g.fillRect(0, 0, leftW + 4, MainMenuCanvas.smallFont.getHeight() + 2);
        g.setColor(16172083);
        g.drawRect(0, 0, leftW + 4, MainMenuCanvas.smallFont.getHeight() + 2);
        g.setColor(16777215);
        g.setFont(MainMenuCanvas.smallFont);
        g.drawString(mapNames[townId], 2, 2, 20);
    }

    /**
     * A bar maxLen pixels wide whose first curLen pixels are filled in two colours, inside a white
     * frame.
     */
    public final void drawBar(Graphics g, int x, int y, int curLen, int maxLen, int frontColor, int backColor) {
        g.setColor(12976128);
        g.fillRect(x, y, maxLen, 2);
        g.setColor(frontColor);
        g.drawLine(x, y + 1, x + curLen, y + 1);
        g.setColor(backColor);
        g.drawLine(x, y + 2, x + curLen, y + 2);
        g.setColor(16777215);
        g.drawRect(x, y, maxLen, 3);
    }

    /**
     * Tiles a 9-pixel strip from MainMenuCanvas.tileImage along the top and bottom edges of the
     * canvas.
     */
    public static final void drawBackground(Graphics g, Canvas c) {
        for (int i = 0; i < c.getWidth() / 16 + 1; i++) {
            g.setClip(i * 16, 0, 16, 9);
            g.drawImage(MainMenuCanvas.tileImage, i * 16 - 32, -48, 20);
            g.setClip(i * 16, c.getHeight() - 8, 16, 9);
            g.drawImage(MainMenuCanvas.tileImage, i * 16 - 32, c.getHeight() - 7 - 48, 20);
            g.setClip(0, 0, c.getWidth(), c.getHeight());
        }
    }

    /**
     * Topmost queued record that is neither null nor hidden, or null when there is none.
     */
    public final byte[] getTopSprite() {
        int count = spriteQueue.size();
        if (count <= 0) {
            return null;
        }
        int i = count - 1;
        while (i >= 0) {
            if (spriteQueue.elementAt(i) != null && (((byte[]) spriteQueue.elementAt(i))[5] & 8) == 0) {
                break;
            }
            i--;
        }
        if (i < 0) {
            return null;
        }
        return (byte[]) spriteQueue.elementAt(i);
    }

    /**
     * Kind of the top record, or -1 when there is none.
     */
    public final byte getTopType() {
        byte[] topSprite = getTopSprite();
        if (null == topSprite) {
            return -1;
        }
        return topSprite[4];
    }
}
