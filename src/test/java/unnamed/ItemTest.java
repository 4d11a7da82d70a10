/*
 * Checks pickups, crates, the arena lock and the checkpoint on the level GameTestBase loads fresh
 * for each test. Tests place the player by writing posX in 8.8 fixed point, hold key bits for a
 * number of frames, then read the player's stats (1 health, 2 its maximum, 34 weapon slot, 35
 * rounds), levelStats[3] for the score, and the record store the game saves to.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ItemTest extends GameTestBase {

    @Test
    public void walkingIntoThePickupGivesTheWeaponWithItsText() {
        PlayerCharacter player = MainCanvas.player;
        Actor pickup = actorOf(14);
        int rounds = PlayerCharacter.slotCharges[1][1];
        Input.keyDown(8);
        // Keys stay held until the pickup reaches action 2, for at most 100 frames.
        for (int i = 0; i < 100 && pickup.action != 2; i++) {
            frames(1);
        }
        Input.keyUp(8);
        // Each floating text entry is a String array whose first element is the message shown.
        assertEquals("\u5f97\u5230\u6b66\u5668\u53cc\u67aa", ((String[]) pickup.floatingTexts.elementAt(0))[0]);
        assertEquals(1, player.stats[34]);
        assertEquals(rounds + 30, player.stats[35]);
        frames(10);
        // Ten frames later the pickup has left play, so its record has no slot.
        assertNull(actorOf(14));
    }

    @Test
    public void aCrateLeftInPlaceScoresOnceAndItsHealthStopsAtTheMaximum() {
        PlayerCharacter player = MainCanvas.player;
        Actor crate = actorOf(25);
        player.stats[1] = 90;
        player.posX = crate.posX - (24 << 8);
        frames(2);
        int score = MainCanvas.levelStats[3];
        // A 100 hit opens the crate where it stands; walking on then refills health only up to
        // stats[2] and adds 500 to the score once.
        crate.tryHitReaction(100);
        frames(20);
        hold(8, 8);
        assertEquals(player.stats[2], player.stats[1]);
        assertEquals(score + 500, MainCanvas.levelStats[3]);
        assertSame(crate, actorOf(25));
    }

    @Test
    public void aCrateLeftInPlaceHurtsThePlayerWhenItsFollowSettingIsOn() {
        // Offset 18 is a per-type parameter of record 25; with it set to 1, the level is started
        // again so the crate is built with the new value.
        SpriteTable.actorData[SpriteTable.actorOffset[25] + 18] = 1;
        Resources.save();
        canvas.startLevel();
        PlayerCharacter player = MainCanvas.player;
        Actor crate = actorOf(25);
        player.posX = crate.posX - (24 << 8);
        frames(2);
        crate.tryHitReaction(100);
        frames(20);
        assertTrue(player.stats[1] < 100);
        assertSame(crate, actorOf(25));
    }

    @Test
    public void aShotCrateBlastsAroundDropsItsPickupAndScores() {
        PlayerCharacter player = MainCanvas.player;
        Actor crate = actorOf(15);
        Actor soldier = actorOf(2);
        hold(8, 70);
        soldier.dodgeChance = 0;
        assertNull(actorOf(14));     // the placed pickup is taken on the way
        player.posX = crate.posX - (30 << 8);
        // The soldier stands 14 pixels right of the crate so the blast reaches it, with
        // dodgeChance 0 so it cannot avoid the damage.
        soldier.posX = crate.posX + (14 << 8);
        int score = MainCanvas.levelStats[3];
        for (int i = 0; i < 8 && crate.stats[1] > 0; i++) {
            press(16384);
            frames(6);
        }
        frames(10);
        assertTrue(crate.state < 0);
        assertEquals(score + 500, MainCanvas.levelStats[3]);
        assertTrue(soldier.stats[1] < soldier.stats[2]);
        int rounds = player.stats[35];
        hold(8, 20);
        // The crate's drop adds 10 rounds.
        assertEquals(rounds + 10, player.stats[35]);
    }

    @Test
    public void theArenaHoldsCameraAndPlayerUntilItsRunnerIsDown() {
        PlayerCharacter player = MainCanvas.player;
        player.posX = 1150 << 8;
        frames(3);
        int top = Viewport.offsetY;
        hold(8, 30);
        assertTrue(Viewport.locked);
        // After 250 frames of bits 4 the player is held 8 pixels inside the box's left edge, and
        // the camera sits at that edge at its earlier height.
        hold(4, 250);
        assertEquals(Viewport.lockBox[0], Viewport.offsetX);
        assertEquals(top, Viewport.offsetY);
        assertEquals(Viewport.lockBox[0] + 8, player.posX >> 8);
        Actor runner = actorOf(5);
        runner.stunTimer = runner.dodgeChance = 0;
        // Stun and dodge are cleared so the 1000 hit puts the runner down, which unlocks camera
        // and player and takes record 9 out of play.
        runner.tryHitReaction(1000);
        frames(30);
        assertFalse(Viewport.locked);
        assertNull(actorOf(9));
        hold(4, 20);
        assertTrue(player.posX >> 8 < Viewport.lockBox[0]);
    }

    @Test
    public void theCheckpointSavesAndAGameOverRestartsThere() throws Exception {
        PlayerCharacter player = MainCanvas.player;
        Actor checkpoint = actorOf(19);
        player.selectSlot((short) 1);
        player.addCharge(30);
        MainCanvas.levelStats[3] = 500;
        player.posX = 200 << 8;
        hold(8, 30);
        assertEquals("\u6e38\u620f\u5df2\u4fdd\u5b58", ((String[]) checkpoint.floatingTexts.elementAt(0))[0]);
        // A score changed after saving must not survive the restart.
        MainCanvas.levelStats[3] = 1000;
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(Resources.SAVE_STORE, false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Screen 23 and a press of 16384 bring the game back, screen state 4, at the checkpoint: x
        // 250 and the saved score of 500.
        MainCanvas.changeScreen(23);
        frames(20);
        press(16384);
        assertEquals(4, MainCanvas.screenState);
        assertEquals(250, MainCanvas.player.posX >> 8);
        assertEquals(500, MainCanvas.levelStats[3]);
        press(2048);                                 // the saved weapon is there to select
        assertEquals(1, MainCanvas.player.stats[34]);
        assertEquals(30, MainCanvas.player.stats[35]);
    }
}
