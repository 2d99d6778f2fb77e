/**
 * Moves a sprite once a tick; set(key, value) configures it.
 */
public abstract class Behavior {

    /** Upper bound, pixels. */
    public static final int UPPER = 0;
    /** Lower bound, pixels. */
    public static final int LOWER = 1;
    /** Added to the speed each tick, fixed point. */
    public static final int ACCELERATION = 2;
    /** Speed in pixels a tick. */
    public static final int SPEED = 3;
    /** STOP halts at the bound or target; any other mode bounces between the bounds. */
    public static final int MODE = 4;
    public static final int STOP = 9;
    /** Target x and y, fixed point. */
    public static final int TARGET_X = 10220212;
    public static final int TARGET_Y = 10220213;
    /** Speed in fixed point. */
    public static final int SPEED_FIXED = 10220220;
    /** Ticks to wait before moving. */
    public static final int DELAY = 10220222;

    protected Sprite sprite;
    protected int upper;
    protected int lower;
    protected int acceleration;
    protected int speed;
    protected int mode;
    protected int targetX;
    protected int targetY;
    private int delay;

    protected Behavior(Sprite sprite) {
        this.sprite = sprite;
    }

    public void set(int key, int value) {
        switch (key) {
            case UPPER:
                upper = value;
                break;
            case LOWER:
                lower = value;
                break;
            case ACCELERATION:
                acceleration = value;
                break;
            case SPEED:
                speed = GameEngine.toFixed(value);
                break;
            case SPEED_FIXED:
                speed = value;
                break;
            case MODE:
                mode = value;
                break;
            case TARGET_X:
                targetX = value;
                break;
            case TARGET_Y:
                targetY = value;
                break;
            case DELAY:
                delay = value;
                break;
        }
    }

    void update() {
        if (delay > 0) {
            delay--;
            return;
        }
        speed += acceleration;
        move();
    }

    /** One tick's movement at the current speed. */
    protected abstract void move();
}
