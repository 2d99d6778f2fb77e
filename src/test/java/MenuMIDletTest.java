/*
 * Tests the MIDlet's life cycle: the first screen and exit, then pause and resume of the game
 * loop. Methods run in name order, so the exit test, whose name starts with s, runs after the
 * pause test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuMIDletTest {

    @Test
    public void startShowsTheMenuAndExitEndsTheMidlet() throws Exception {
        MainCanvas canvas = Phone.start();
        assertSame(canvas, Display.getDisplay(Phone.midlet).getCurrent());
        assertNull(canvas.scene);
        // Both sizes follow the 208 by 208 device that Phone starts.
        assertEquals(208, GameEngine.WIDTH);
        assertEquals(208, GameEngine.HEIGHT);

        // KEY_NUM8 moves the selection down by one.
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(1, Phone.getInt(canvas, "selected"));
        // Item 4 exits: no scene, the loop stopped, and the emulator no longer reports this MIDlet
        // as current.
        Phone.choose(4);
        assertNull(canvas.scene);
        assertFalse(((Boolean) Phone.get(canvas, "running")).booleanValue());
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseStopsTheTicksAndResumeStartsThem() throws Exception {
        MainCanvas canvas = Phone.start();
        GameScene scene = Phone.choose(0);
        canvas.resume();
        Phone.midlet.pauseApp();
        // The sleep lets any tick in progress finish before pauseTimer is sampled.
        Thread.sleep(100);
        int paused = scene.pauseTimer;
        Thread.sleep(300);
        assertEquals(paused, scene.pauseTimer);

        Phone.midlet.startApp();
        Thread.sleep(300);
        // Real ticks resumed, so pauseTimer went down.
        assertTrue(scene.pauseTimer < paused);
        // Pausing again hands ticking back to the other tests.
        canvas.pause();
    }
}
