import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs and paints the scene being played and keeps the key state.
 */
public abstract class GameCanvas extends GameEngine {

    public static final int BAR_COLOR = 0xFFD800;
    public static final int FILL_COLOR = 0x000000;

    /** Game actions of the number keys 0 to 9. */
    private static final int[] numberActions = {0, 0, UP, 0, LEFT, FIRE, RIGHT, 0, DOWN, 0};

    /** Key codes held down now. */
    private static Vector heldKeys = new Vector();

    /** The area the background and sprites are painted in: x, y, width, height. */
    public int[] clip;
    public int backgroundColor;

    protected GameScene scene;
    private int levelColor;

    protected GameCanvas(MIDlet midlet, int width, int height) {
        super(midlet, width, height);
    }

    public static void resetInput() {
        heldKeys.removeAllElements();
    }

    /** True while a held key has key code x or game action x. */
    public boolean isActionHeld(int x) {
        for (int i = heldKeys.size(); --i >= 0; ) {
            int code = ((Integer) heldKeys.elementAt(i)).intValue();
            if (code == x || getGameAction(code) == x) return true;
        }
        return false;
    }

    /**
     * Where the platform has none, 2, 4, 6, 8 and 5 steer and fire, and any other key gives its
     * own key code, so the star key can be told apart.
     */
    public int getGameAction(int keyCode) {
        int action = 0;
        try {
            action = super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (action == 0 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            action = numberActions[keyCode - KEY_NUM0];
        return action == 0 ? keyCode : action;
    }

    /** Colour of the status strip, from an r, g, b triple. */
    public void setStripColor(int[] rgb) {
        levelColor = toColor(rgb);
    }

    protected synchronized void tick() {
        if (scene != null && !scene.update()) leaveScene();
    }

    protected void leaveScene() {
        scene.onHidden();
        scene = null;
    }

    protected synchronized void keyPressed(int keyCode) {
        heldKeys.addElement(new Integer(keyCode));
        if (keyCode == rightSoftKey)
            leaveScene();
        else
            scene.onKeyPressed(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys.removeElement(new Integer(keyCode));
    }

    protected synchronized void paint(Graphics g) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        g.setColor(backgroundColor);
        g.fillRect(clip[0], clip[1], clip[2], clip[3]);
        for (int i = 0; i < scene.sprites.size(); i++)
            ((Sprite) scene.sprites.elementAt(i)).paint(g);
        // The status strip: score left, lives right.
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setColor(levelColor);
        g.fillRect(0, HEIGHT - 18, WIDTH, 18);
        g.setColor(scene.textColor);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(String.valueOf(scene.getScore()), 2, HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(String.valueOf(scene.lives), WIDTH - 2, HEIGHT - 1, Graphics.BOTTOM | Graphics.RIGHT);
        if (scene.message != null)
            g.drawString(scene.message, WIDTH / 2, (HEIGHT - 18) / 2, Graphics.BASELINE | Graphics.HCENTER);
    }
}
