/**
 * Moves a sprite toward the target at its speed on each axis and stops exactly on it.
 */
public class FollowBehavior extends Behavior {

    public FollowBehavior(Sprite sprite) {
        super(sprite);
    }

    protected void move() {
        sprite.pos[0] = GameEngine.toInt(approach(GameEngine.toFixed(sprite.pos[0]), targetX));
        sprite.pos[1] = GameEngine.toInt(approach(GameEngine.toFixed(sprite.pos[1]), targetY));
    }

    private int approach(int from, int to) {
        if (from < to) return Math.min(to, from + speed);
        return Math.max(to, from - speed);
    }
}
