/*
 * Tests the Keep It Up scene, menu item 2, by reaching into its ball slots, hook and hit counts
 * through Phone and ticking by hand. The slot fields are parallel arrays indexed by ball, and
 * hitCounts counts catches per ball, which the bounce bonuses depend on. The cases cover a catch
 * and a lost ball, the hook, the life and score bonuses, and the launch of another ball.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeepItUpTest {

    /** Ticks until element index of the scene's int array field is value, for at most 400 ticks. */
    private void tickUntil(GameScene scene, String field, int index, int value) throws Exception {
        // The 400-tick cap keeps a test from hanging if the value never appears.
        for (int i = 0; i < 400 && ((int[]) Phone.get(scene, field))[index] != value; i++)
            Phone.tick(1);
    }

    /** Puts ball s just above the standing player, falling, and ticks once. */
    private void dropOnPlayer(GameScene scene, int s) throws Exception {
        ((boolean[]) Phone.get(scene, "slotFree"))[s] = false;
        ((Sprite[]) Phone.get(scene, "slotSprites"))[s].show();
        ((int[]) Phone.get(scene, "slotX"))[s] = Phone.getInt(scene, "prevX");
        ((int[]) Phone.get(scene, "slotY"))[s] = Phone.getInt(scene, "prevY") - GameEngine.toFixed(98);
        ((int[]) Phone.get(scene, "slotVelX"))[s] = 0;
        ((int[]) Phone.get(scene, "slotVelY"))[s] = GameEngine.toFixed(6);
        // The ball starts 98 pixels above prevX and prevY with a downward speed of 6, so this
        // single tick brings it onto the player.
        Phone.tick(1);
    }

    @Test
    public void aCaughtBallBouncesAndScoresAndALostBallCostsALife() throws Exception {
        GameScene scene = Phone.choose(2);
        int[] hits = (int[]) Phone.get(scene, "hitCounts");
        int score = 0;
        // Keeps the score from the tick before ball 0's first catch, so the catch's 10 points can
        // be checked.
        while (hits[0] == 0) {
            score = scene.getScore();
            Phone.tick(1);
        }
        assertEquals(score + 10, scene.getScore());
        // A negative vertical speed means the caught ball now moves up.
        assertTrue(((int[]) Phone.get(scene, "slotVelY"))[0] < 0);
        // the score burst rises
        Sprite burst = (Sprite) Phone.get(scene, "spawner");
        // The burst sprite's y must drop from one tick to the next.
        int y = burst.pos[1];
        Phone.tick(1);
        assertTrue(burst.pos[1] < y);

        int left = Phone.canvas.getKeyCode(Canvas.LEFT);
        Phone.canvas.keyPressed(left);
        // With left held the player walks away; hitCounts[0] going back to 0 marks ball 0 as lost,
        // and the next tick takes a life.
        tickUntil(scene, "hitCounts", 0, 0);
        Phone.tick(1);
        assertEquals(2, scene.getLives());
        // Twenty-four ticks later ball 0's sprite is above the top edge.
        Phone.tick(24);
        assertTrue(((Sprite[]) Phone.get(scene, "slotSprites"))[0].pos[1] < 0);

        scene.setLives(0);
        // Losing balls with no lives left ends the game; the cap keeps the loop finite.
        for (int i = 0; i < 400 && scene.message == null; i++)
            Phone.tick(1);
        assertEquals("GAME OVER", scene.message);
        Phone.tick(40);
        Phone.canvas.keyReleased(left);
        assertNull(Phone.canvas.scene);
    }

    @Test
    public void aHookCrossesTheScreenAndScoresOnABall() throws Exception {
        GameScene scene = Phone.choose(2);
        for (int i = 0; i < 400 && !((Boolean) Phone.get(scene, "hookActive")).booleanValue(); i++)
            Phone.tick(1);
        // With the seed of 7 the first hook is of type 3.
        assertEquals(3, Phone.getInt(scene, "hookType"));
        Sprite hook = (Sprite) Phone.get(scene, "hookSprite");
        int x = hook.pos[0];
        Phone.tick(4);
        assertTrue(hook.pos[0] > x);

        int score = scene.getScore();
        ((int[]) Phone.get(scene, "slotX"))[0] = GameEngine.toFixed(hook.pos[0]);
        ((int[]) Phone.get(scene, "slotY"))[0] = GameEngine.toFixed(hook.pos[1]);
        Phone.tick(1);
        assertEquals(score + 10, scene.getScore());
    }

    @Test
    public void fifthBounceOfBallOneGivesALifeAndTenthOfBallTwoTheBonus() throws Exception {
        GameScene scene = Phone.choose(2);
        int[] hits = (int[]) Phone.get(scene, "hitCounts");
        // Raising activeCount to 3 puts balls 1 and 2 in play for the drops below.
        Phone.set(scene, "activeCount", new Integer(3));
        // At 4 hits the drop is ball 1's fifth bounce, raising lives from 3 to 4.
        hits[1] = 4;
        dropOnPlayer(scene, 1);
        assertEquals(5, hits[1]);
        assertEquals(4, scene.getLives());

        int score = scene.getScore();
        // At 9 hits ball 2's tenth bounce raises the score by exactly 10000.
        hits[2] = 9;
        dropOnPlayer(scene, 2);
        assertEquals(10, hits[2]);
        assertEquals(score + 10000, scene.getScore());
    }

    @Test
    public void fifteenthBounceOfBallZeroLaunchesABallAtRest() throws Exception {
        GameScene scene = Phone.choose(2);
        // balls 1 and 2 were let go by the chase hook, fell straight down and were lost
        int[] states = (int[]) Phone.get(scene, "slotStates");
        // State 2 marks balls 1 and 2 as lost, leaving ball 0 as the only one in play.
        states[1] = states[2] = 2;
        ((int[]) Phone.get(scene, "hitCounts"))[0] = 14;
        // Ball 0's fifteenth bounce brings activeCount to 2.
        dropOnPlayer(scene, 0);
        assertEquals(2, Phone.getInt(scene, "activeCount"));
        boolean[] free = (boolean[]) Phone.get(scene, "slotFree");
        // Whichever of slots 1 and 2 is taken holds the new ball; its y must not change over a
        // tick, since it waits at rest.
        Sprite ball = ((Sprite[]) Phone.get(scene, "slotSprites"))[free[1] ? 2 : 1];
        int y = ball.pos[1];
        Phone.tick(1);
        assertEquals(y, ball.pos[1]);
    }
}
