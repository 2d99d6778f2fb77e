/*
 * Swaps the canvas's players for proxies that record each start, then counts starts across the
 * sound levels that menu item 3 steps through. Goal Run and Keep It Up are played at each level,
 * and the count shows which of them started a sound.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void levelZeroPlaysNothingAndLevelOneDropsTheCatchSound() throws Exception {
        Phone.start();
        final Vector started = new Vector();
        // One press of item 3 brings the level to 0, as asserted next.
        Phone.choose(3);
        assertEquals(0, GameEngine.settings.getSoundLevel());
        GameScene scene = Phone.choose(0);
        // Players that note each start, in place of the loaded ones.
        Vector players = (Vector) Phone.get(Phone.canvas, "players");
        for (int i = 0; i < players.size(); i++)
            players.setElementAt(Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("start")) started.addElement(proxy);
                        // Methods returning long get 0, since null cannot unbox to a primitive
                        // long; all others get null.
                        return method.getReturnType() == long.class ? new Long(0) : null;
                    }), i);
        Phone.tick(40);
        Phone.press(Canvas.KEY_STAR);
        Phone.tick(40);
        assertEquals("LEVEL 2", scene.message);
        // At level 0 neither the goal nor the new level started a player.
        assertEquals(0, started.size());

        // Another press of item 3 moves to the next level, where Keep It Up has rExSound -1.
        Phone.choose(3);
        Phone.choose(2);
        assertEquals(-1, Phone.getInt(KeepItUpScreen.class, "rExSound"));
        Phone.choose(3);
        // One more press makes rExSound non-negative again.
        Phone.choose(2);
        assertTrue(Phone.getInt(KeepItUpScreen.class, "rExSound") >= 0);
        // each Keep It Up start above level 0 plays its launch sound
        assertEquals(2, started.size());
    }
}
