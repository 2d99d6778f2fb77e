/**
 * A filled rectangle, used as an animation frame; drawn at the sprite's pos plus x and y.
 */
public class Rectangle {

    int x;
    int y;
    int width;
    int height;
    int color;
    boolean visible = true;

    public Rectangle(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Colour from an r, g, b triple. */
    public void setColor(int[] rgb) {
        color = GameEngine.toColor(rgb);
    }

    /** An invisible rectangle is not drawn. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
