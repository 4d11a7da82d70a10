/*
 * Drives the level's enemies on the fresh level GameTestBase loads for each test. Each test finds
 * an actor by its record number, places the player by writing posX or posY in 8.8 fixed point, and
 * runs frames until a condition holds or a frame limit runs out. The assertions read actor fields
 * directly (action, state, frameId, stats, counters) and level-wide values on MainCanvas and
 * EnemyAI. Results rest on the random seed GameTestBase sets and on the level's layout.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest extends GameTestBase {

    /**
     * The condition is checked before each frame, so no frame runs if it already holds, and at
     * most limit frames run; callers assert the condition afterwards, so running out shows up as a
     * failed assertion.
     */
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
        // 380 << 8 is pixel 380 in the 8.8 fixed point that positions use.
        MainCanvas.player.posX = 380 << 8;
        // noticing the player sets the engaged latch
        framesUntil(60, () -> soldier.counters[1] == 1);
        assertEquals(1, soldier.counters[1]);
        framesUntil(900, () -> MainCanvas.player.stats[1] < 100);
        assertTrue(MainCanvas.player.stats[1] < 100);
        // Low health lets the player's attacks finish the soldier within the loop; a negative
        // state marks it dead.
        soldier.stats[1] = 5;
        for (int i = 0; i < 100 && soldier.state >= 0; i++) {
            // The player is set 20 pixels left of the soldier every round, since the soldier may
            // move between attacks.
            MainCanvas.player.posX = soldier.posX - (20 << 8);
            press(16384);
            frames(5);
        }
        assertTrue(soldier.state < 0);
        // levelStats[1] counts kills and levelStats[3] holds the score, which this kill raises by
        // 100.
        assertEquals(kills + 1, MainCanvas.levelStats[1]);
        assertEquals(score + 100, MainCanvas.levelStats[3]);
    }

    @Test
    public void theSoldiersLineOfSightMeetsAnActorOnlyInsideThatActorsBody() {
        Actor soldier = actorOf(2);
        Actor platform = actorOf(10);
        platform.posX = 396 << 8;
        platform.posY = 320 << 8;                  // its body spans rows 305..320, a soldier's 289..320
        // At y 295 the sight line passes above the platform's body, so no actor is met and -2
        // comes back; at y 310 it lies inside that body and the platform's record, 10, comes back.
        assertEquals(-2, soldier.raycast(412 << 8, 295 << 8, 380 << 8, 295 << 8, true));
        assertEquals(10, soldier.raycast(412 << 8, 310 << 8, 380 << 8, 310 << 8, true));
    }

    @Test
    public void turretAimsInBandsAndFires() {
        Actor turret = actorOf(3);
        // on the ground below the floor it stands on: the lowest band
        MainCanvas.player.posX = 690 << 8;
        framesUntil(30, () -> turret.action == 3);
        assertEquals(-1, turret.facingSign());
        assertEquals(12, turret.frameId);
        // on its floor, level with it: it turns and hits
        MainCanvas.player.posX = 780 << 8;
        MainCanvas.player.posY = 223 << 8;
        framesUntil(30, () -> turret.frameId == 6);
        assertEquals(1, turret.facingSign());
        framesUntil(60, () -> MainCanvas.player.stats[1] < 100);
        assertTrue(MainCanvas.player.stats[1] < 100);
    }

    @Test
    public void runnerEntersFromTheEdgeOnTheAlarmAndThrows() {
        Actor runner = actorOf(5);
        // up to the arena, then into it: it raises the alarm
        MainCanvas.player.posX = 1120 << 8;
        frames(10);
        MainCanvas.player.posX = 1200 << 8;
        frames(2);
        assertTrue(EnemyAI.alerted && Viewport.locked);
        // Once the alarm is up, the runner starts at the left edge of the locked box.
        assertEquals(Viewport.lockBox[0], runner.posX >> 8);
        framesUntil(40, () -> runner.action == 2);
        assertEquals(2, runner.action);
        // its first throw is an egg (mode 0 while none of its throws is about)
        framesUntil(600, () -> EnemyAI.activeAggro > 0);
        assertTrue(EnemyAI.activeAggro > 0);
    }

    @Test
    public void markerAndMineStrikeAndTheTrapsEggHatches() {
        Actor marker = actorOf(7);
        Actor mine = actorOf(8);
        int hp = MainCanvas.player.stats[1];
        MainCanvas.player.posX = 1060 << 8;
        framesUntil(120, () -> marker.state < 0);
        assertTrue(marker.state < 0);
        assertTrue(MainCanvas.player.stats[1] < hp);
        int struck = MainCanvas.player.stats[1];
        MainCanvas.player.posX = 1100 << 8;
        framesUntil(30, () -> MainCanvas.player.stats[1] < struck);
        assertEquals(2, mine.frameId);
        assertTrue(MainCanvas.player.stats[1] < struck);
        MainCanvas.player.posX = 960 << 8;
        // Record 4 has no slot until the trap releases its egg, so slotOf stays negative until
        // then.
        framesUntil(40, () -> MainCanvas.slotOf[4] >= 0);
        Actor egg = actorOf(4);
        assertEquals(2, egg.action);
        framesUntil(60, () -> egg.state < 0);
        boolean hatched = false;
        for (int i = MainCanvas.firstActor; i >= 0; i = MainCanvas.nextActor[i]) {
            // A hatched actor is recognised by a parentSlot equal to the first per-type parameter,
            // offset 15, of record 4's entry in actorData.
            hatched |= MainCanvas.actors[i].parentSlot == SpriteTable.actorData[SpriteTable.actorOffset[4] + 15];
        }
        assertTrue(hatched);
    }

    @Test
    public void bombExplodesOnTimeOnLandingOrOnContact() {
        // Three class 1 bombs: one with animation 14 left to run out, one with animation 40
        // dropped from y 200, and one placed 10 pixels above the player; action 1 marks each
        // explosion.
        Actor onTime = Actor.create(1, 300 << 8, 250 << 8);
        onTime.changeAnim(14);
        Actor onLanding = Actor.create(1, 200 << 8, 200 << 8);
        onLanding.changeAnim(40);
        Actor onContact = Actor.create(1, MainCanvas.player.posX, MainCanvas.player.posY - (10 << 8));
        frames(2);
        assertEquals(1, onContact.action);
        framesUntil(20, () -> onTime.action == 1);
        assertEquals(1, onTime.action);
        // At that point the dropped bomb has not landed, so its action is still 0.
        assertEquals(0, onLanding.action);
        framesUntil(40, () -> onLanding.action == 1);
        assertEquals(1, onLanding.action);
    }

    @Test
    public void throwersThrowNothingWhenNoActorIsFree() throws Exception {
        Actor soldier = actorOf(2);
        Actor runner = actorOf(5);
        frames(2);
        // behaviorMode is private, so reflection sets it on each thrower together with action 3
        // and animation 11, skipping the approach.
        java.lang.reflect.Field mode = EnemyAI.class.getDeclaredField("behaviorMode");
        mode.setAccessible(true);
        for (Actor thrower : new Actor[]{soldier, runner}) {
            thrower.setAction(3);
            mode.setShort(thrower, (short) 2);
            thrower.changeAnim(11);
        }
        // Fills every free actor slot: create returns null once none is left, so a throw in the
        // next frames finds no actor to use.
        while (Actor.create(1, 200 << 8, 100 << 8) != null) {
        }
        frames(6);
        // The runner falls back to action 2 with nothing thrown.
        assertEquals(2, runner.action);
    }

    @Test
    public void aDodgedHitStepsBackWithoutDamage() {
        Actor soldier = actorOf(2);
        frames(2);
        // dodgeChance 100 makes the dodge certain, and the call still reports the hit as reacted
        // to.
        soldier.dodgeChance = 100;
        assertTrue(soldier.tryHitReaction(5));
        frames(1);
        assertEquals(7, soldier.action);
        assertEquals(13, soldier.frameId);
        // Health stays at 60, so the dodge cost nothing; action 7 with frame 13 is the step back,
        // which ends by itself within 20 frames.
        assertEquals(60, soldier.stats[1]);
        framesUntil(20, () -> soldier.action != 7);
        assertNotEquals(7, soldier.action);
    }
}
