/*
 * Tests the Goal Run scene, which menu item 0 starts, by ticking it by hand through Phone and
 * reading or writing its private fields by reflection. Each game begins with the random source
 * reseeded to 7, so every run sees the same level. The cases cover launching off lane 0, losing
 * lives to opponents until the game ends, the record store save that menu item 1 continues from,
 * the star key's goal shortcut and the level table, lane movement, and keeping the heading after a
 * bounce.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GoalRunTest {

    /** A new game after its "LEVEL 1" message, with the level running. */
    private GameScene play() throws Exception {
        // Phone.choose seeds GameEngine.rand with 7 before selecting, so each run sees the same
        // level.
        GameScene scene = Phone.choose(0);
        assertEquals("LEVEL 1", scene.message);
        // Forty ticks are enough for the level message to clear, which the next assertion checks.
        Phone.tick(40);
        assertNull(scene.message);
        return scene;
    }

    /** Puts opponent lane 3 on the player once the cooldown is over, and ticks. */
    private void touchOpponent(GameScene scene) throws Exception {
        // The ten ticks let the cooldown pass, so the contact set up below is not ignored.
        Phone.tick(10);
        ((int[]) Phone.get(scene, "laneX"))[3] = Phone.getInt(scene, "playerX");
        ((int[]) Phone.get(scene, "laneY"))[3] = Phone.getInt(scene, "playerY");
        // The collision is only noticed on the next tick, after the positions are overwritten.
        Phone.tick(1);
    }

    @Test
    public void holdingAndReleasingFireLaunchesThePlayerFromLaneZero() throws Exception {
        GameScene scene = play();
        assertEquals(0, Phone.getInt(scene, "selectedLane"));
        int fire = Phone.canvas.getKeyCode(Canvas.FIRE);
        Phone.canvas.keyPressed(fire);
        // While fire is held the player stays on lane 0, even after ten ticks.
        Phone.tick(10);
        assertEquals(0, Phone.getInt(scene, "selectedLane"));
        int y = Phone.getInt(scene, "playerY");
        Phone.canvas.keyReleased(fire);
        // After release, selectedLane -1 means the player has left every lane, and a smaller
        // playerY means it moved up the screen.
        Phone.tick(5);
        assertEquals(-1, Phone.getInt(scene, "selectedLane"));
        assertTrue(Phone.getInt(scene, "playerY") < y);
    }

    @Test
    public void anOpponentCostsALifeAndRestartsTheLevelUntilTheGameEnds() throws Exception {
        GameScene scene = play();
        touchOpponent(scene);
        // One contact takes a life, leaving 2, and shows "OUCH!".
        assertEquals(2, scene.getLives());
        assertEquals("OUCH!", scene.message);
        // After 100 ticks the level has restarted, with the player back on lane 0 and the goal
        // cleared.
        Phone.tick(100);
        assertNull(scene.message);
        assertEquals(0, Phone.getInt(scene, "selectedLane"));
        assertFalse(((Boolean) Phone.get(scene, "goalReached")).booleanValue());

        // With no lives left the next contact ends the game instead of restarting; 40 ticks later
        // the scene is dropped and the canvas is back at the menu.
        scene.setLives(0);
        touchOpponent(scene);
        assertEquals("GAME OVER", scene.message);
        Phone.tick(40);
        assertNull(Phone.canvas.scene);
    }

    @Test
    public void continueRestoresTheGameSavedAtTheLevelStart() throws Exception {
        // Deleting the save first makes continue return no scene; the empty catch covers a store
        // that does not exist yet.
        Phone.start();
        try {
            RecordStore.deleteRecordStore("GoalRunScene");
        } catch (Exception e) {
        }
        assertNull(Phone.choose(1));

        GameScene scene = play();
        scene.addScore(500);
        scene.setLives(2);
        // Reaching the goal and ticking 40 starts level 2, which is where score 500 and lives 2
        // are saved.
        Phone.press(Canvas.KEY_STAR);
        Phone.tick(40);
        // These changes come after the save, so continue must not bring them back.
        scene.addScore(100);
        scene.setLives(1);

        scene = Phone.choose(1);
        // Level 2 is restored with its own lane count and time limit, not level 1's.
        assertEquals(2, Phone.getInt(scene, "levelNumber"));
        assertEquals(6, Phone.getInt(scene, "laneCount"));
        assertEquals(95, Phone.getInt(scene, "timeLimit"));
        assertEquals(500, scene.getScore());
        assertEquals(2, scene.getLives());
        assertEquals("LEVEL 2", scene.message);
    }

    @Test
    public void theStarKeyShowsTheGoalAndItsEventAdvancesTheLevel() throws Exception {
        GameScene scene = play();
        Phone.press(Canvas.KEY_STAR);
        assertEquals("GOAL!", scene.message);
        Phone.tick(40);
        assertEquals(2, Phone.getInt(scene, "levelNumber"));
        assertEquals("LEVEL 2", scene.message);
    }

    @Test
    public void levelsAddLanesUpToEightThenShortenTheTimeLimitAndSpeedUp() throws Exception {
        GameScene scene = play();
        // Row level - 2 holds the lane count and time limit expected at levels 2 to 8; for
        // example, level 4 has 7 lanes and a limit of 95.
        int[][] lanesAndLimit = {{6, 95}, {6, 80}, {7, 95}, {7, 80}, {8, 95}, {8, 95}, {8, 85}};
        // Twenty-three goals take the game from level 1 to level 24; levels past 8 are only
        // checked at the end.
        for (int level = 2; level <= 24; level++) {
            Phone.press(Canvas.KEY_STAR);
            Phone.tick(40);
            if (level <= 8) {
                assertEquals(lanesAndLimit[level - 2][0], Phone.getInt(scene, "laneCount"));
                assertEquals(lanesAndLimit[level - 2][1], Phone.getInt(scene, "timeLimit"));
            }
        }
        assertEquals(8, Phone.getInt(scene, "laneCount"));
        assertEquals(20, Phone.getInt(scene, "timeLimit"));
        // 0.25 more at each odd level from 7 to 23
        assertEquals(GameEngine.ONE + 9 * GameEngine.ONE / 4, Phone.getInt(scene, "difficulty"));
    }

    @Test
    public void theLaneLoopMovesAndPlacesLaneLaneCount() throws Exception {
        GameScene scene = play();
        // Lane 5 is sampled before and after one tick to show the loop reaches it.
        int[] laneX = (int[]) Phone.get(scene, "laneX");
        int[] laneY = (int[]) Phone.get(scene, "laneY");
        Sprite lane = ((Sprite[]) Phone.get(scene, "laneSprites"))[5];
        int x = laneX[5];
        int y = laneY[5];
        Phone.tick(1);
        assertTrue(laneX[5] != x || laneY[5] != y);
        // The sprite's x must match the whole part of the fixed-point laneX, showing the sprite
        // was placed after the lane moved.
        assertEquals(GameEngine.toInt(laneX[5]), lane.pos[0]);
    }

    @Test
    public void releasingAfterAGoalPostBounceKeepsTheAirborneHeading() throws Exception {
        GameScene scene = play();
        // This fakes an airborne player (selectedLane -1) with heading 7 and an active timer.
        Phone.set(scene, "timerActive", Boolean.TRUE);
        Phone.set(scene, "selectedLane", new Integer(-1));
        Phone.set(scene, "selectedDir", new Integer(7));
        Phone.tick(1);
        // One tick ends the timer but leaves the heading at 7.
        assertFalse(((Boolean) Phone.get(scene, "timerActive")).booleanValue());
        assertEquals(7, Phone.getInt(scene, "selectedDir"));
    }
}
