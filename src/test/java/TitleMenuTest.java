/*
 * Checks the title menu from MIDlet start: its loaded texts, the help and company pages with
 * scrolling, and the exit item. Name-ascending method order runs a_, then b_, then z_ last. Exit
 * destroys the MIDlet, which GameDriver starts only once per JVM.
 */
import static org.junit.Assert.*;

import org.microemu.MIDletBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu as the MIDlet starts it; exit runs last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameDriver {

    @Test
    public void a_startReachesTheTitleMenuWithTheLoadedTexts() throws Exception {
        assertTrue(shown(menu()));
        assertFalse(GameMidlet.isLoading);
        assertNull(MainMenuCanvas.splashImage);
        assertEquals("开始游戏", menu().menuItems[0]);
        assertEquals(2, menu().disabledItem);
        assertTrue(GameMidlet.titleText.contains("方夜儒"));
        assertTrue(GameMidlet.aboutText.contains("方向键"));
        assertNotNull(GameMidlet.companyText);
        assertTrue(MainMenuCanvas.infoText.contains("后会有期"));
    }

    @Test
    public void b_helpAndCompanyPageAndGoBack() throws Exception {
        press(menu(), DOWN);
        press(menu(), DOWN);
        // Two DOWN presses land on index 3, with item 2 disabled.
        assertEquals(3, menu().selectedIndex);
        press(menu(), SELECT);
        assertEquals(GameMidlet.aboutText, menu().textBody);
        // The page is painted before lastPage is read; false means the help text runs past one
        // screen.
        menu().paint(screen.getGraphics());
        assertFalse(menu().lastPage);
        press(menu(), DOWN);
        assertEquals(1, menu().scrollOffset);
        press(menu(), UP);
        assertEquals(0, menu().scrollOffset);
        press(menu(), RIGHT_SOFT);
        assertNull(menu().textBody);
        assertTrue(shown(menu()));
        press(menu(), DOWN);
        press(menu(), SELECT);
        assertEquals(GameMidlet.companyText, menu().textBody);
        press(menu(), RIGHT_SOFT);
        assertNull(menu().textBody);
        // Closing a page leaves the cursor on the item that opened it.
        assertEquals(4, menu().selectedIndex);
    }

    @Test
    public void z_exitDestroysTheMidlet() throws Exception {
        assertSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
        press(menu(), DOWN);
        assertEquals(5, menu().selectedIndex);
        press(menu(), SELECT);
        // After exit, the emulator's bridge no longer reports this MIDlet as current.
        assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
