import javax.microedition.lcdui.Graphics;

/**
 * Something on screen: an animation drawn at pos, moved by up to two behaviours.
 */
public class Sprite {

    public int[] pos = new int[2];
    /** Sprites with a lower depth are drawn first. */
    public int depth;
    int id;
    private byte mode = 1;
    int anchor = 1;
    private int ticks;
    private Animation animation;
    private Behavior behavior;
    private Behavior secondaryBehavior;

    public Sprite() {
    }

    public Sprite(Animation animation) {
        this.animation = animation;
    }

    public Sprite(int x, int y, Animation animation) {
        this(animation);
        pos[0] = x;
        pos[1] = y;
    }

    public int getId() {
        return id;
    }

    public void show() {
        mode = 1;
    }

    public void hide() {
        mode = 0;
    }

    /** 0 hidden, 1 shown, n > 1 blinking every n ticks. */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    /** 0: pos is the top centre; 1: pos is the centre. */
    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setBehavior(Behavior behavior) {
        this.behavior = behavior;
    }

    public void setSecondaryBehavior(Behavior behavior) {
        secondaryBehavior = behavior;
    }

    /** The collision box in screen pixels, {x, y, width, height}; null without an animation. */
    private int[] box() {
        if (animation == null || animation.current() == null) return null;
        int[] b = animation.offsets != null ? animation.offsets : animation.current().bounds(anchor);
        return new int[] {pos[0] + b[0], pos[1] + b[1], b[2], b[3]};
    }

    /** Both must be shown and their boxes overlap. */
    public boolean collidesWith(Sprite other) {
        int[] a = box();
        int[] b = other.box();
        return mode != 0 && other.mode != 0 && a != null && b != null
                && a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    void update() {
        ticks++;
        if (behavior != null) behavior.update();
        if (secondaryBehavior != null) secondaryBehavior.update();
        if (animation != null) animation.update();
    }

    boolean isVisible() {
        return mode == 1 || (mode > 1 && (ticks / mode) % 2 == 0);
    }

    void paint(Graphics g) {
        if (isVisible() && animation != null && animation.current() != null)
            animation.current().paint(g, pos[0], pos[1], anchor);
    }
}
