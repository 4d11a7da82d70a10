package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerTest extends GameTestBase {

    @Test
    public void turnsToTheKeyPressed() {
        frames(5);
        hold(4, 6);
        assertEquals(-1, MainCanvas.player.facingSign());
        hold(8, 6);
        assertEquals(1, MainCanvas.player.facingSign());
        // a tap steps forward; a pause in idle plays the fidget
        int x = MainCanvas.player.posX;
        press(8);
        frames(10);
        assertTrue(MainCanvas.player.posX > x + (8 << 8));
        boolean fidget = false;
        for (int i = 0; i < 40; i++) {
            frames(1);
            fidget |= MainCanvas.player.frameId == ActionTable.actionIds[0][1];
        }
        assertTrue(fidget);
    }

    @Test
    public void jumpRisesAndLandsOnTheGround() {
        frames(5);
        int ground = MainCanvas.player.posY;
        hold(1, 4);
        assertTrue(MainCanvas.player.posY < ground - (8 << 8));
        frames(60);
        assertEquals(ground >> 8, MainCanvas.player.posY >> 8);
        // the slope at columns 24-26 rises 16 px to the step beyond it (the soldier standing there
        // is taken away)
        removeEnemies();
        MainCanvas.player.posX = 370 << 8;
        hold(8, 40);
        assertEquals(303, MainCanvas.player.posY >> 8);
        // dropped above the one-way floor (row 15), it lands on it
        MainCanvas.player.posX = 630 << 8;
        MainCanvas.player.posY = 200 << 8;
        frames(20);
        assertEquals(239, MainCanvas.player.posY >> 8);
    }

    @Test
    public void theForwardDiagonalJumpsFromAWalk() {
        frames(5);
        int ground = MainCanvas.player.posY;
        Input.keyDown(8);
        frames(6);
        assertEquals(1, MainCanvas.player.action);
        // a tap, as a phone key is tapped, lifts the player at once
        Input.keyDown(64);
        frames(1);
        Input.keyUp(64);
        frames(3);
        Input.keyUp(8);
        assertTrue(MainCanvas.player.posY < ground - (8 << 8));
    }

    @Test
    public void crouchLowersTheBodyThenCrawlsAndRolls() {
        PlayerCharacter p = MainCanvas.player;
        frames(8);
        hold(2, 6);
        assertEquals(9, p.action);
        assertEquals(-15, p.animation.partValues[1]);
        int x = p.posX;
        hold(8, 10);
        assertTrue(p.posX > x + (6 << 8));
        press(1);
        frames(8);
        x = p.posX;
        press(512);
        assertEquals(ActionTable.actionIds[9][6], p.frameId);
        frames(8);
        assertTrue(p.posX > x + (16 << 8));
    }

    @Test
    public void fireLaunchesABulletThatHitsThrowsAShellAndSlotsSpendAmmo() {
        PlayerCharacter p = MainCanvas.player;
        Actor soldier = MainCanvas.actors[MainCanvas.slotOf[2]];
        soldier.dodgeChance = 0;
        frames(8);
        p.posX = 340 << 8;
        frames(2);
        int hp = soldier.stats[1];
        press(16384);
        assertNotNull(PlayerCharacter.effect);
        frames(10);
        assertTrue(soldier.stats[1] < hp);
        assertNotNull(spawned(102));
        // slot 1 (with its partner sides still empty) spends a charge; '#' goes back to slot 0
        p.selectSlot((short) 1);
        p.addCharge(30);
        frames(10);
        press(16384);
        frames(4);
        assertEquals(29, p.stats[35]);
        press(2048);
        assertEquals(0, p.stats[34]);
        assertEquals(-1, p.stats[35]);
    }

    @Test
    public void grenadeIsThrownAheadAndTheLastOneShowsAText() {
        PlayerCharacter p = MainCanvas.player;
        frames(8);
        p.stats[37] = 1;
        press(1024);
        frames(6);
        assertEquals(0, p.stats[37]);
        assertEquals(1, p.floatingTexts.size());
        Actor grenade = spawned(55);
        assertTrue(grenade.posX > p.posX + (24 << 8));
        frames(10);
        press(1024);
        frames(6);
        assertNull(spawned(55));
        // with no actor free, a grenade is spent but none is thrown
        while (Actor.create(1, 200 << 8, 100 << 8) != null) {
        }
        p.stats[37] = 2;
        press(1024);
        frames(6);
        assertEquals(1, p.stats[37]);
    }

    /** A slotless copy of class type type in play, or null. */
    private static Actor spawned(int type) {
        for (int i = MainCanvas.firstActor; i >= 0; i = MainCanvas.nextActor[i]) {
            if (MainCanvas.actors[i].slotIndex < 0 && SpriteTable.classTypes[MainCanvas.actors[i].classId] == type) {
                return MainCanvas.actors[i];
            }
        }
        return null;
    }

    @Test
    public void deathLeadsToGameOverAndAKeyRestarts() {
        frames(5);
        // a hit hurts and starts the blink; the player recovers to idle
        MainCanvas.player.tryHitReaction(10);
        frames(1);
        assertEquals(5, MainCanvas.player.action);
        assertTrue(MainCanvas.player.stunTimer > 0);
        frames(12);
        assertEquals(90, MainCanvas.player.stats[1]);
        assertEquals(0, MainCanvas.player.action);
        MainCanvas.player.stunTimer = 0;
        MainCanvas.player.tryHitReaction(1000);
        frames(80);
        assertEquals(23, MainCanvas.screenState);
        assertEquals(1, MainCanvas.levelStats[2]);
        frames(20);
        press(16384);
        assertEquals(4, MainCanvas.screenState);
        assertEquals(100, MainCanvas.player.stats[1]);
    }
}
