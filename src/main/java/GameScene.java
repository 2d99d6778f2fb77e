import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Base of both minigames: sprites, score, lives, the current message and saved games.
 */
public abstract class GameScene {

    protected GameEngine engine;
    /** The engine seen as the canvas that paints this scene. */
    protected GameCanvas display;
    protected int lives = 3;
    /** Ticks left of the current message. */
    protected int pauseTimer;
    /** Id of the sprite handed to onSpriteEvent when the message has gone. */
    protected int pendingEvent;

    /** Painted in this order by the canvas. */
    Vector sprites = new Vector();
    String message;
    int textColor;
    private int score;
    private boolean over;

    public GameScene(GameEngine engine) {
        this.engine = engine;
        display = (GameCanvas) engine;
    }

    public abstract void loadSounds();

    public abstract void configureView();

    public abstract void startNewGame();

    public abstract void loadState() throws Exception;

    public abstract void onHidden();

    public abstract void onKeyPressed(int code);

    public void onSpriteEvent(Sprite sprite) {
        onTimerEvent(sprite.getId());
    }

    public void onTimerEvent(int eventId) {
    }

    public void addSprite(Sprite sprite) {
        sprites.addElement(sprite);
    }

    /** Sorts the sprites by depth, lowest drawn first; equal depths keep their order. */
    public void updateScene() {
        for (int i = 1; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            int j = i;
            while (j > 0 && ((Sprite) sprites.elementAt(j - 1)).depth > s.depth) {
                sprites.setElementAt(sprites.elementAt(j - 1), j);
                j--;
            }
            sprites.setElementAt(s, j);
        }
    }

    /**
     * Runs the sprites and the message for one tick; false once the game is over and its message
     * has gone.
     */
    public boolean update() {
        for (int i = sprites.size(); --i >= 0; )
            ((Sprite) sprites.elementAt(i)).update();
        if (message != null && --pauseTimer <= 0) {
            message = null;
            Sprite event = new Sprite();
            event.id = pendingEvent;
            onSpriteEvent(event);
        }
        return !over || message != null;
    }

    public void showMessage(String text, int id) {
        showMessage(text, id, 40);
    }

    public void showMessage(String text, int id, int ticks) {
        message = text;
        pendingEvent = id;
        pauseTimer = ticks;
    }

    /** Vibrates the phone for ms milliseconds. */
    public void showEffect(int ms) {
        Display.getDisplay(engine.midlet).vibrate(ms);
    }

    /** Colour of the status strip's text and of messages, from an r, g, b triple. */
    public void setColor(int[] rgb) {
        textColor = GameEngine.toColor(rgb);
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public int getLives() {
        return lives;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }

    public void addScore(int points) {
        score += points;
    }

    public void gameOver() {
        showMessage(engine.getString("M_GAME_OVER"), 0);
        over = true;
    }

    /** The saved record of this scene; throws when there is none. */
    public DataInputStream loadData() throws Exception {
        RecordStore store = RecordStore.openRecordStore(getClass().getName(), false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public void saveData(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(getClass().getName(), true);
        if (store.getNumRecords() == 0)
            store.addRecord(data, 0, data.length);
        else
            store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }
}
