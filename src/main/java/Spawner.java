import javax.microedition.lcdui.Graphics;

/**
 * Shows a number: digit d is frame d of the digit animation.
 */
public class Spawner extends Sprite {

    private int digits;
    private int value;

    public Spawner(int x, int y, int digits, Animation digitFrames) {
        super(x, y, digitFrames);
        this.digits = digits;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /** At most digits digits, centred on pos by the anchor. */
    void paint(Graphics g) {
        if (!isVisible()) return;
        String text = String.valueOf(Math.abs(value));
        if (text.length() > digits) text = text.substring(text.length() - digits);
        Frame[] frames = getAnimation().getFrames();
        int width = frames[0].bounds(1)[2];
        int x = pos[0] - width * text.length() / 2 + width / 2;
        for (int i = 0; i < text.length(); i++)
            frames[text.charAt(i) - '0'].paint(g, x + i * width, pos[1], anchor);
    }
}
