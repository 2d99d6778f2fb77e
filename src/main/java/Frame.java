import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of an animation: a region of an image, or a rectangle.
 */
public class Frame {

    private Image image;
    private int x;
    private int y;
    private int width;
    private int height;
    private Rectangle rect;

    public Frame(Image image, int x, int y, int width, int height) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Frame(Rectangle rect) {
        this.rect = rect;
    }

    /**
     * Bounds relative to a sprite's pos, {x, y, width, height}: an image is centred on pos
     * (anchor 1) or hangs from it (anchor 0); a rectangle lies at pos plus its x and y.
     */
    int[] bounds(int anchor) {
        if (rect != null) return new int[] {rect.x, rect.y, rect.width, rect.height};
        return new int[] {-width / 2, anchor == 1 ? -height / 2 : 0, width, height};
    }

    void paint(Graphics g, int px, int py, int anchor) {
        int[] b = bounds(anchor);
        if (image != null) {
            g.drawRegion(image, x, y, width, height, 0, px + b[0], py + b[1], Graphics.TOP | Graphics.LEFT);
        } else if (rect.visible) {
            g.setColor(rect.color);
            g.fillRect(px + b[0], py + b[1], b[2], b[3]);
        }
    }
}
