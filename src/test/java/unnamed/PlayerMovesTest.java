package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerMovesTest extends GameTestBase {

    @Test
    public void meleeComboHitsANearEnemyTwice() {
        frames(5);
        Actor soldier = MainCanvas.actors[MainCanvas.slotOf[2]];
        MainCanvas.player.posX = 400 << 8;
        frames(2);
        int health = soldier.stats[1];
        press(16384);
        assertEquals(3, MainCanvas.player.action);
        assertEquals(35, MainCanvas.player.frameId);
        frames(3);
        assertTrue(soldier.stats[1] < health);
        health = soldier.stats[1];
        press(16384);
        frames(5);
        assertEquals(36, MainCanvas.player.frameId);
        assertTrue(soldier.stats[1] < health);
        frames(6);
        assertEquals(0, MainCanvas.player.action);
    }
}
