import javax.microedition.lcdui.Image;

/**
 * A looping sequence of frames, each shown for delay ticks; a new animation runs.
 */
public class Animation {

    private Frame[] frames = new Frame[0];
    private int frame;
    private int delay = 1;
    private int ticks;
    private boolean running = true;
    /** Collision box relative to the sprite's pos: dx, dy, width, height; null uses the frame. */
    int[] offsets;

    public Animation() {
    }

    public Animation(Rectangle rect) {
        frames = new Frame[] {new Frame(rect)};
    }

    /** The whole image as one frame. */
    public Animation(Image img) {
        this(img, 0, 0, img.getWidth(), img.getHeight(), 1);
    }

    /** count frames of width x height, left to right from x, y. */
    public Animation(Image img, int x, int y, int width, int height, int count) {
        this(img, x, y, width, height, count, 1, count);
    }

    /** count frames in rows of columns frames, each shown for delay ticks. */
    public Animation(Image img, int x, int y, int width, int height, int count, int delay, int columns) {
        frames = new Frame[count];
        for (int i = 0; i < count; i++)
            frames[i] = new Frame(img, x + (i % columns) * width, y + (i / columns) * height, width, height);
        this.delay = delay;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        ticks = 0;
    }

    public int getFrame() {
        return frame;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public Frame[] getFrames() {
        return frames;
    }

    public void setFrames(Frame[] frames) {
        this.frames = frames;
        frame = 0;
    }

    public void setOffsets(int[] offsets) {
        this.offsets = offsets;
    }

    Frame current() {
        return frames.length == 0 ? null : frames[frame];
    }

    void update() {
        if (running && frames.length > 1 && ++ticks >= delay) {
            ticks = 0;
            frame = (frame + 1) % frames.length;
        }
    }
}
