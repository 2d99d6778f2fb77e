/*
 * Checks the 12-bit fixed-point helpers, the two Behavior subclasses tick by tick, and Sprite
 * collision boxes. The run helper calls update on a behaviour directly and records one position
 * per tick, so each expected array is a trace of moves.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EngineTest {

    @Test
    public void fixedPointMath() {
        int oneAndHalf = GameEngine.parseFixed("1.5");
        // 1.5 * 4096 = 6144.
        assertEquals(6144, oneAndHalf);
        assertEquals(1024, GameEngine.parseFixed("0.25"));
        assertEquals(GameEngine.toFixed(-3), GameEngine.mul(oneAndHalf, GameEngine.toFixed(-2)));
        // no overflow past 16 bits of integer part in the product
        assertEquals(GameEngine.toFixed(10000), GameEngine.mul(GameEngine.toFixed(100), GameEngine.toFixed(100)));
        assertEquals(oneAndHalf, GameEngine.div(GameEngine.toFixed(3), GameEngine.toFixed(2)));
        // Dividing by -0.5 negates and doubles: 10000 becomes -20000.
        assertEquals(GameEngine.toFixed(-20000), GameEngine.div(GameEngine.toFixed(10000), -GameEngine.ONE / 2));
        assertEquals(GameEngine.toFixed(3), GameEngine.sqrt(GameEngine.toFixed(9)));
        // The square root of 2 times 4096 is about 5792.6, and the cast truncates it to 5792.
        assertEquals(5792, GameEngine.sqrt(GameEngine.toFixed(2)));
        // 12867 / 2 only approximates pi/2, so the result may be off by 1.
        assertEquals(GameEngine.ONE, GameEngine.sin(12867 / 2), 1);
        assertEquals(-GameEngine.ONE, GameEngine.cos(12867), 1);
        assertEquals(0, GameEngine.sin(0));
    }

    private int[] run(Behavior behavior, Sprite sprite, int axis, int ticks) {
        int[] seen = new int[ticks];
        for (int i = 0; i < ticks; i++) {
            behavior.update();
            seen[i] = sprite.pos[axis];
        }
        return seen;
    }

    @Test
    public void delayedEffectBouncesStopsAndAddsUpFractionalSpeeds() {
        Sprite sprite = new Sprite();
        Behavior bounce = new DelayedEffect(sprite, 15);
        bounce.set(Behavior.LOWER, 0);
        bounce.set(Behavior.UPPER, 4);
        bounce.set(Behavior.SPEED, 3);
        // With bounds 0 to 4 and speed 3, the position goes 3, then 6 clamped to 4 with the speed
        // reversed, then 1, then -2 clamped to 0 with the speed reversed, then 3.
        assertArrayEquals(new int[] {3, 4, 1, 0, 3}, run(bounce, sprite, 0, 5));

        sprite = new Sprite();
        Behavior stop = new DelayedEffect(sprite, 15);
        stop.set(Behavior.UPPER, 4);
        stop.set(Behavior.SPEED, 3);
        stop.set(Behavior.MODE, Behavior.STOP);
        stop.set(Behavior.DELAY, 1);
        // The first tick is used up by DELAY and moves nothing; 6 then clamps to 4, and STOP
        // zeroes the speed.
        assertArrayEquals(new int[] {0, 3, 4, 4}, run(stop, sprite, 0, 4));

        sprite = new Sprite();
        Behavior half = new DelayedEffect(sprite, 16);
        half.set(Behavior.UPPER, 10);
        half.set(Behavior.SPEED_FIXED, GameEngine.parseFixed("0.5"));
        // Speed 2048 is 0.5, and the accumulated fixed value gives 0, 1, 1, 2 after truncation.
        assertArrayEquals(new int[] {0, 1, 1, 2}, run(half, sprite, 1, 4));
    }

    @Test
    public void followBehaviorStopsExactlyOnItsTargetAndTakesANewOne() {
        Sprite sprite = new Sprite();
        Behavior follow = new FollowBehavior(sprite);
        follow.set(Behavior.SPEED, 2);
        follow.set(Behavior.TARGET_X, GameEngine.toFixed(5));
        follow.set(Behavior.TARGET_Y, GameEngine.toFixed(-3));
        // Y reaches -3 on the second tick, clamped from -4.
        assertArrayEquals(new int[] {2, 4, 5, 5}, run(follow, sprite, 0, 4));
        assertEquals(-3, sprite.pos[1]);
        follow.set(Behavior.TARGET_Y, GameEngine.toFixed(1));
        assertArrayEquals(new int[] {-1, 1, 1}, run(follow, sprite, 1, 3));
    }

    @Test
    public void collisionBoxesComeFromOffsetsOrTheFrameByAnchor() throws Exception {
        Phone.start();
        Image img = Image.createImage(20, 10);
        Sprite a = new Sprite(100, 100, new Animation(img));
        Sprite below = new Sprite(100, 107, new Animation(img));
        // Centred 20x10 boxes cover y 95 to 105 and 102 to 112, so they overlap.
        assertTrue(a.collidesWith(below));
        below.setAnchor(0);
        // With anchor 0 the lower box hangs from y 107, below 105.
        assertFalse(a.collidesWith(below));

        Animation boxed = new Animation(img);
        boxed.setOffsets(new int[] {-10, -30, 20, 10});
        assertTrue(a.collidesWith(new Sprite(100, 130, boxed)));
        // This box covers x 95 to 99 and y 98 to 102, inside the first sprite's box.
        assertTrue(a.collidesWith(new Sprite(80, 80, new Animation(new Rectangle(15, 18, 4, 4)))));
        assertFalse(a.collidesWith(new Sprite(80, 80, new Animation(new Rectangle(0, 0, 4, 4)))));
        a.hide();
        assertFalse(a.collidesWith(new Sprite(100, 100, new Animation(img))));
    }
}
