import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the real GameMidlet once per test JVM in MicroEmulator's headless launcher and drives it
 * by keys and painted frames. The engine's own repaint loop is stopped while a test paints.
 */
public abstract class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Image screen;
    static GameCanvas engine;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (engine != null) {
            return;
        }
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--resizableDevice", "128", "128", "GameMidlet"}));
        host.setDaemon(true);
        host.start();
        long start = System.currentTimeMillis();
        while (!GameMidlet.started && System.currentTimeMillis() - start < 60000) {
            Thread.sleep(50);
        }
        screen = Image.createImage(128, 128);
        engine = GameMidlet.instance.engine;
    }

    static MainMenuCanvas menu() {
        return MainMenuCanvas.instance;
    }

    static void press(MainMenuCanvas canvas, int key) {
        canvas.keyPressed(key);
    }

    /** Waits until the display shows the given screen; MicroEmulator switches screens on its own thread. */
    static boolean shown(Object screen) throws InterruptedException {
        for (int i = 0; i < 100 && GameCanvas.display.getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
        return GameCanvas.display.getCurrent() == screen;
    }

    /** Waits until the engine is shown, then stops its repaint loop so that only the test paints. */
    static void holdEngine() throws InterruptedException {
        shown(engine);
        Thread.sleep(200);
        engine.hideNotify();
        Thread.sleep(400);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            engine.paint(screen.getGraphics());
        }
    }

    /** One key on the engine, acted on in the next frame. */
    static void key(int keyCode) {
        engine.keyPressed(keyCode);
        engine.keyReleased(keyCode);
        frames(1);
    }

    static void walk(int keyCode, int steps) {
        for (int i = 0; i < steps; i++) {
            key(keyCode);
        }
    }

    /** Back to a fresh title menu the way the game end does, then 开始游戏 into map 1. */
    static void newGame() throws InterruptedException {
        GameMidlet.instance.returnToMenu();
        press(menu(), RIGHT_SOFT);
        press(menu(), SELECT);
        press(menu(), RIGHT_SOFT);
        holdEngine();
        frames(1);
        closeDialogs();
    }

    static void closeDialogs() {
        for (int i = 0; i < 20 && engine.getTopType() == 2; i++) {
            key(SELECT);
        }
    }

    static byte[] top() {
        return engine.getTopSprite();
    }

    static byte[] record(int type) {
        return engine.findSpriteByType((byte) type);
    }

    /** From map 1's start through the east gate; ends on map 2 with its entry scripts done. */
    static void goToMap2() throws InterruptedException {
        walk(RIGHT, 2);
        walk(DOWN, 7);
        walk(RIGHT, 20);
        walk(DOWN, 1);
        walk(RIGHT, 1);
        frames(40);
    }
}
