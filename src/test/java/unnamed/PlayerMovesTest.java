/*
 * Drives the player through key input frame by frame and checks the melee combo, ladder climbing
 * with shooting, and ledge hanging by reading action, frameId, stats and position after each step.
 * Positions are fixed point with 8 fraction bits: a pixel value is shifted left 8 to set posX and
 * shifted right 8 to read it back. The frame counts between steps decide when each check looks at
 * the game, so each assert depends on the exact timing of the steps before it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerMovesTest extends GameTestBase {

    @Test
    public void meleeComboHitsANearEnemyTwice() {
        frames(5);
        Actor soldier = MainCanvas.actors[MainCanvas.slotOf[2]];
        // Zero dodge chance keeps the health checks from depending on a dodge roll.
        soldier.dodgeChance = 0;
        // 400 << 8 is 102400, pixel x 400; from there both blows of the combo reach the soldier.
        MainCanvas.player.posX = 400 << 8;
        frames(2);
        // stats[1] is read just before each blow, so each check compares against the value that
        // blow started from.
        int health = soldier.stats[1];
        press(16384);
        assertEquals(3, MainCanvas.player.action);
        assertEquals(35, MainCanvas.player.frameId);
        frames(3);
        assertTrue(soldier.stats[1] < health);
        health = soldier.stats[1];
        // The second press comes while the first blow still plays; it moves on to frame 36 only
        // because the first blow connected, which the next test shows by missing.
        press(16384);
        frames(5);
        assertEquals(36, MainCanvas.player.frameId);
        assertTrue(soldier.stats[1] < health);
        frames(6);
        // Once the second blow ends, the action falls back to 0.
        assertEquals(0, MainCanvas.player.action);
    }

    @Test
    public void comboGoesOnOnlyThroughAConnectingHit() {
        frames(5);
        Actor soldier = MainCanvas.actors[MainCanvas.slotOf[2]];
        soldier.dodgeChance = 0;
        MainCanvas.player.posX = 362 << 8;         // in melee reach, out of the blow's box
        frames(2);
        int health = soldier.stats[1];
        press(16384);
        assertEquals(35, MainCanvas.player.frameId);
        frames(3);
        press(16384);
        frames(5);
        // With the first blow missing, the second press does not chain into frame 36, and the
        // soldier's health is unchanged.
        assertNotEquals(36, MainCanvas.player.frameId);
        assertEquals(health, soldier.stats[1]);
    }

    @Test
    public void ladderClimbsShootsAndStepsOffAtBothEnds() throws Exception {
        PlayerCharacter player = MainCanvas.player;
        removeEnemies();
        frames(5);
        player.posX = 714 << 8;                    // ladder column 44
        frames(2);
        // Holding key 1 for 10 frames at the ladder starts action 24 and moves x to 712, which is
        // 44 * 16 + 8, the middle of the 16-pixel column.
        hold(1, 10);
        assertEquals(24, player.action);
        assertEquals(712, player.posX >> 8);
        int bullets = liveBullets();
        // Slot 1 is given 30 charges, so each shot shows as stats[35] dropping by one.
        player.selectSlot((short) 1);
        player.addCharge(30);
        press(8);
        frames(2);
        assertEquals(bullets + 1, liveBullets());
        frames(4);
        assertEquals(29, player.stats[35]);        // one shot a tap, played backward
        hold(1, 8);
        press(8);
        frames(6);
        assertEquals(28, player.stats[35]);        // and forward, in the climb's other phase
        hold(1, 4);
        frames(5);
        assertEquals(0, player.action);            // off at the top, on the platform's level
        assertEquals(223, player.posY >> 8);
        press(2);
        hold(2, 22);
        frames(4);
        assertEquals(0, player.action);            // down again and off at the bottom
        assertEquals(319, player.posY >> 8);
        hold(1, 1);                                // hit while stepping on: left hanging on it
        assertEquals(105, player.frameId);
        // A hit of 5 while hanging on the ladder keeps the player there in frame 104 at y 286
        // instead of dropping to the ground.
        player.tryHitReaction(5);
        frames(8);
        assertEquals(104, player.frameId);
        assertEquals(286, player.posY >> 8);
    }

    @Test
    public void ledgeHangsDropsAndClimbsUp() {
        PlayerCharacter player = MainCanvas.player;
        removeEnemies();
        frames(5);
        player.posX = 823 << 8;                    // against the wall of column 52
        frames(2);
        press(1);
        frames(2);
        assertEquals(14, player.action);           // hangs at the ledge's corner
        // 831 is 52 * 16 - 1, the last pixel before column 52, and 271 is 17 * 16 - 1.
        assertEquals(831, player.posX >> 8);
        assertEquals(271, player.posY >> 8);
        press(2);
        frames(12);
        assertEquals(0, player.action);            // dropped to the ground
        assertEquals(319, player.posY >> 8);
        press(1);
        frames(2);
        press(1);
        frames(4);
        assertEquals(0, player.action);            // climbed up onto the wall
        assertEquals(271, player.posY >> 8);
        // 840 is 52 * 16 + 8, the middle of column 52 once the player has climbed onto it.
        assertEquals(840, player.posX >> 8);
    }

    /**
     * Counts the bullet records whose element 23 is nonzero; the ladder test compares this count
     * before and after a shot.
     */
    private static int liveBullets() throws Exception {
        int live = 0;
        for (short[] bullet : bullets()) {
            live += bullet[23] != 0 ? 1 : 0;
        }
        return live;
    }
}
