package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest extends GameTestBase {

    private static Actor actorOf(int record) {
        return MainCanvas.actors[MainCanvas.slotOf[record]];
    }

    private void framesUntil(int limit, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i++) {
            frames(1);
        }
    }

    @Test
    public void soldierNoticesAttacksAndDiesForScoreAndAKill() {
        Actor soldier = actorOf(2);
        int kills = MainCanvas.levelStats[1];
        int score = MainCanvas.levelStats[3];
        MainCanvas.player.posX = 380 << 8;
        // noticing the player sets the engaged latch
        framesUntil(60, () -> soldier.counters[1] == 1);
        assertEquals(1, soldier.counters[1]);
        framesUntil(900, () -> MainCanvas.player.stats[1] < 100);
        assertTrue(MainCanvas.player.stats[1] < 100);
        soldier.stats[1] = 5;
        for (int i = 0; i < 100 && soldier.state >= 0; i++) {
            MainCanvas.player.posX = soldier.posX - (20 << 8);
            press(16384);
            frames(5);
        }
        assertTrue(soldier.state < 0);
        assertEquals(kills + 1, MainCanvas.levelStats[1]);
        assertEquals(score + 100, MainCanvas.levelStats[3]);
    }

    @Test
    public void turretAimsInBandsAndFires() {
        Actor turret = actorOf(3);
        MainCanvas.player.posX = 580 << 8;
        framesUntil(30, () -> turret.action == 3);
        assertEquals(-1, turret.facingSign());
        assertEquals(6, turret.frameId);
        framesUntil(60, () -> MainCanvas.player.stats[1] < 100);
        assertTrue(MainCanvas.player.stats[1] < 100);
        // on the platform above: the highest band
        MainCanvas.player.posX = 600 << 8;
        MainCanvas.player.posY = 239 << 8;
        framesUntil(30, () -> turret.frameId == 9);
        assertEquals(9, turret.frameId);
    }

    @Test
    public void aDodgedHitStepsBackWithoutDamage() {
        Actor soldier = actorOf(2);
        frames(2);
        soldier.dodgeChance = 100;
        assertTrue(soldier.tryHitReaction(5));
        frames(1);
        assertEquals(7, soldier.action);
        assertEquals(13, soldier.frameId);
        assertEquals(60, soldier.stats[1]);
        framesUntil(20, () -> soldier.action != 7);
        assertNotEquals(7, soldier.action);
    }
}
