import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MenuMIDlet in MicroEmulator's headless mode once per test JVM and drives the canvas it
 * shows. The game loop is paused, so that tests tick the scene themselves.
 */
class Phone {

    static MenuMIDlet midlet;
    static MainCanvas canvas;

    /** The canvas, showing the menu. */
    static MainCanvas start() throws Exception {
        if (canvas != null && canvas.scene != null) press(GameEngine.rightSoftKey);
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "208", "208",
                    "--appclassloader", "system", "MenuMIDlet"});
            for (int wait = 0; canvas == null && wait < 100; wait++) {
                Thread.sleep(50);
                midlet = (MenuMIDlet) MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof MainCanvas)
                    canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
            }
            canvas.pause();
        }
        return canvas;
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void pressAction(int action) {
        press(canvas.getKeyCode(action));
    }

    /** Moves the menu to item and selects it, with a seeded random. */
    static GameScene choose(int item) throws Exception {
        start();
        while (((Integer) get(canvas, "selected")).intValue() != item)
            pressAction(Canvas.DOWN);
        set(GameEngine.class, "rand", new Random(7));
        pressAction(Canvas.FIRE);
        return canvas.scene;
    }

    static void tick(int count) {
        for (int i = 0; i < count; i++)
            canvas.tick();
    }

    /** A field of an object, or a static field of a class, private ones too. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Integer) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
                type = type.getSuperclass();
            }
        }
    }
}
