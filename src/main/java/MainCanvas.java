/*
 * Draws the menu until a minigame is started, and then hands keys and painting to the GameCanvas
 * code for that scene. When the scene ends, GameCanvas sets scene back to null, so keyPressed and
 * paint fall through to the menu again. Choosing an item either builds a GoalRunScene or
 * KeepItUpScreen and installs it only once it has loaded, cycles the shared sound level, or shuts
 * the engine down before the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The menu, and the canvas the MIDlet shows: it starts the minigames and takes them back when
 * they end.
 */
public class MainCanvas extends GameCanvas {

    /**
     * Keys for getString; the index of each item is the case that select handles, and index 3 also
     * gets the sound level in paint.
     */
    private static final String[] items = {"M_GOAL_RUN", "M_CONTINUE", "M_KEEP_IT_UP", "M_SOUND", "M_EXIT"};

    private int selected;

    public MainCanvas(MIDlet midlet, int width, int height) {
        super(midlet, width, height);
    }

    /** Frames per second of the game loop. */
    public void setFrameRate(int rate) {
        frameRate = rate;
    }

    /**
     * Keys pressed in the menu are not added to heldKeys, because that only happens in
     * super.keyPressed.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (scene != null) {
            super.keyPressed(keyCode);
            return;
        }
        int action = getGameAction(keyCode);
        // Adding items.length keeps the left operand of % non-negative, so 0 wraps to (0 + 5 - 1)
        // % 5 = 4.
        if (action == UP)
            selected = (selected + items.length - 1) % items.length;
        else if (action == DOWN)
            selected = (selected + 1) % items.length;
        else if (action == FIRE || keyCode == leftSoftKey)
            select();
    }

    private void select() {
        switch (selected) {
            case 0:
                start(new GoalRunScene(this), false);
                break;
            case 1:
                start(new GoalRunScene(this), true);
                break;
            case 2:
                start(new KeepItUpScreen(this), false);
                break;
            case 3:
                // 3, 0, 1, 2, 3
                settings.soundLevel = (settings.soundLevel + 1) % 4;
                break;
            case 4:
                shutDown();
                midlet.notifyDestroyed();
                break;
        }
    }

    /**
     * A saved game that cannot be loaded leaves the menu as it was.
     */
    private void start(GameScene next, boolean saved) {
        // Each start resets the loop to 20 frames per second.
        setFrameRate(20);
        next.loadSounds();
        next.configureView();
        // Sounds and view are set up before loading, so a failed load has already done that work.
        try {
            if (saved)
                next.loadState();
            else
                next.startNewGame();
        } catch (Exception e) {
            return;
        }
        // The scene is installed last, so the loop never ticks a half-loaded scene.
        scene = next;
    }

    protected synchronized void paint(Graphics g) {
        if (scene != null) {
            super.paint(g);
            return;
        }
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setColor(FILL_COLOR);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        // Rows are 1.5 line heights apart and the block is centred; with a 16-pixel font and
        // HEIGHT 320, the block is 5 * 16 * 3 / 2 = 120 and top = 100.
        int top = (HEIGHT - items.length * font.getHeight() * 3 / 2) / 2;
        for (int i = 0; i < items.length; i++) {
            String label = getString(items[i]);
            if (i == 3) label += " " + settings.getSoundLevel();
            g.setColor(i == selected ? BAR_COLOR : 0xFFFFFF);
            g.drawString(label, WIDTH / 2, top + i * font.getHeight() * 3 / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
