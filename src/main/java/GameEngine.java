import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The game loop, 12-bit fixed-point math, resources and sound. The MIDlet sets the static
 * configuration before it builds the canvas.
 */
public abstract class GameEngine extends Canvas implements Runnable {

    /** Resource path prefix. */
    public static String resourcePath;
    /** Set by the MIDlet; nothing in this build reads it. */
    public static boolean a_6;
    /** Screen width and height the art was drawn for. */
    public static int artWidth;
    public static int artHeight;
    /** Left and right soft key codes. */
    public static int leftSoftKey;
    public static int rightSoftKey;

    /** Canvas size, set by the constructor. */
    public static int WIDTH;
    public static int HEIGHT;

    public static final int ONE = 4096;

    public static Settings settings = new Settings();

    /** The MIDlet's paused mark. */
    public boolean midletPaused;

    protected MIDlet midlet;
    protected int frameRate = 20;

    private static Random rand = new Random();
    private boolean running;
    private boolean paused;
    private Vector players = new Vector();
    private Hashtable soundHandles = new Hashtable();
    private Hashtable strings;

    /**
     * A size of -1 takes the full-screen canvas's own size.
     */
    protected GameEngine(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        setFullScreenMode(true);
        WIDTH = width < 0 ? getWidth() : width;
        HEIGHT = height < 0 ? getHeight() : height;
    }

    /**
     * One frame of the game; the loop calls it while not paused.
     */
    protected abstract void tick();

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                tick();
                repaint();
            }
            long wait = 1000 / frameRate - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, wait));
            } catch (InterruptedException e) {
            }
        }
    }

    /** Starts the game loop. */
    public void startLoop() {
        running = true;
        new Thread(this).start();
    }

    /** Pauses: no ticks, no sound. */
    public void pause() {
        paused = true;
        for (int i = players.size(); --i >= 0; ) {
            try {
                ((Player) players.elementAt(i)).stop();
            } catch (Exception e) {
            }
        }
    }

    /** Resumes ticking. */
    public void resume() {
        paused = false;
    }

    /** Ends the loop and closes the players. */
    public void shutDown() {
        running = false;
        for (int i = players.size(); --i >= 0; )
            ((Player) players.elementAt(i)).close();
        players.removeAllElements();
        soundHandles.clear();
    }

    public static int toFixed(int i) {
        return i << 12;
    }

    public static int toInt(int f) {
        return f >> 12;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int sub(int a, int b) {
        return a - b;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static int parseFixed(String s) {
        return (int) (Double.parseDouble(s) * ONE);
    }

    public static int sqrt(int f) {
        return (int) (Math.sqrt(f / (double) ONE) * ONE);
    }

    /** Angles are in fixed-point radians: pi is 12867. */
    public static int sin(int f) {
        return (int) (Math.sin(f / (double) ONE) * ONE);
    }

    public static int cos(int f) {
        return (int) (Math.cos(f / (double) ONE) * ONE);
    }

    /** A number from 0 to n - 1. */
    public static int random(int n) {
        return rand.nextInt(n);
    }

    /** Scales art pixels to this screen: v times min(WIDTH / artWidth, HEIGHT / artHeight). */
    public static int scalePixels(int v) {
        return toInt(scaleFixed(toFixed(v)));
    }

    public static int scaleFixed(int v) {
        return mul(v, Math.min(div(toFixed(WIDTH), toFixed(artWidth)), div(toFixed(HEIGHT), toFixed(artHeight))));
    }

    /** A colour from an r, g, b triple. */
    public static int toColor(int[] rgb) {
        return (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    }

    public static Image loadImage(String name) throws IOException {
        return Image.createImage(resourcePath + name);
    }

    /**
     * Returns the handle of a prefetched player for the named .wav resource; -1 when it cannot
     * load.
     */
    public int loadSound(String name) {
        Integer handle = (Integer) soundHandles.get(name);
        if (handle != null) return handle.intValue();
        try {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(resourcePath + name + ".wav"), "audio/x-wav");
            p.prefetch();
            players.addElement(p);
        } catch (Exception e) {
            return -1;
        }
        handle = new Integer(players.size() - 1);
        soundHandles.put(name, handle);
        return handle.intValue();
    }

    /** Plays a loaded sound count times from the start, unless the sound is off. */
    public void playSound(int handle, int count) {
        int level = settings.getSoundLevel();
        if (handle < 0 || level == 0) return;
        try {
            Player p = (Player) players.elementAt(handle);
            p.stop();
            p.setMediaTime(0);
            p.setLoopCount(count);
            VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
            if (volume != null) volume.setLevel(level * 100 / 3);
            p.start();
        } catch (Exception e) {
        }
    }

    /** Text of key from strings.txt (KEY=text lines). */
    public String getString(String key) {
        if (strings == null) {
            strings = new Hashtable();
            try {
                InputStream in = getClass().getResourceAsStream(resourcePath + "strings.txt");
                StringBuffer text = new StringBuffer();
                for (int c; (c = in.read()) != -1; )
                    text.append((char) c);
                in.close();
                String all = text.toString();
                for (int start = 0, end; start < all.length(); start = end + 1) {
                    end = all.indexOf('\n', start);
                    if (end < 0) end = all.length();
                    String line = all.substring(start, end).trim();
                    int eq = line.indexOf('=');
                    if (eq > 0) strings.put(line.substring(0, eq), line.substring(eq + 1));
                }
            } catch (Exception e) {
                System.err.println("Could not load strings");
            }
        }
        return (String) strings.get(key);
    }
}
