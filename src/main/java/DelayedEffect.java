/**
 * Moves one axis of a sprite at its speed between the bounds: pos[0] for axis 15, pos[1] for 16.
 */
public class DelayedEffect extends Behavior {

    private int axis;
    /** Fixed-point position, so that fractional speeds add up. */
    private int at;
    private boolean started;

    public DelayedEffect(Sprite sprite, int axis) {
        super(sprite);
        this.axis = axis == 15 ? 0 : 1;
    }

    protected void move() {
        if (!started) {
            at = GameEngine.toFixed(sprite.pos[axis]);
            started = true;
        }
        at += speed;
        int high = GameEngine.toFixed(upper);
        int low = GameEngine.toFixed(lower);
        if (at > high || at < low) {
            at = at > high ? high : low;
            // STOP halts on the bound; otherwise the speed turns back inside.
            if (mode == STOP)
                speed = acceleration = 0;
            else
                speed = at == high ? -Math.abs(speed) : Math.abs(speed);
        }
        sprite.pos[axis] = GameEngine.toInt(at);
    }
}
