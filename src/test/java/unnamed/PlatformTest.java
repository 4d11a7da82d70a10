/*
 * Exercises the level's climbable and moving objects: bars, pole, rope, pushable block, platforms,
 * crumbling floor and mounted gun. Where an enemy's random attack could change the outcome,
 * enemies are removed first. Player shots are read from BulletManager's bullet slots through
 * bullets(), as the angles of the live bullets the player fired.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlatformTest extends GameTestBase {

    /** The angles of the player's bullets in flight. */
    private static String playerShots() throws Exception {
        // Opening with a space and ending each angle with one lets a search for " 60 " match a
        // whole angle, not part of 160 or 600.
        StringBuilder angles = new StringBuilder(" ");
        for (short[] bullet : bullets()) {
            if (bullet[23] != 0 && bullet[24] == 1) {
                angles.append(bullet[4]).append(' ');
            }
        }
        return angles.toString();
    }

    @Test
    public void barsHoldThePlayerWhoMovesAlongShootsThreeWaysAndLetsGo() throws Exception {
        removeEnemies();
        PlayerCharacter player = MainCanvas.player;
        player.posX = 570 << 8;
        frames(2);
        // Seven frames of bits 1 take the bars, action 18; moving along them with bits 8 then
        // leaves posY unchanged.
        hold(1, 7);
        assertEquals(18, player.action);
        int y = player.posY;
        hold(8, 5);
        assertTrue(player.posX > 575 << 8);
        assertEquals(y, player.posY);
        String shots = "";
        player.selectSlot((short) 1);
        player.addCharge(30);
        // One shot per key; the angles 0, 60 and 300 must all appear among the shots collected
        // after each.
        for (int key : new int[]{16384, 64, 512}) {
            hold(key, 1);
            frames(1);
            shots += playerShots();
            frames(2);
        }
        assertTrue(shots, shots.contains(" 0 ") && shots.contains(" 60 ") && shots.contains(" 300 "));
        // 30 charges less three taps leaves 27.
        assertEquals(27, player.stats[35]);        // a charge a tap
        hold(2, 1);
        frames(15);
        // Letting go with bits 2 drops the player to the ground at pixel row 319.
        assertEquals(319, player.posY >> 8);
        assertNotEquals(18, player.action);
    }

    @Test
    public void poleIsClimbedAndSlidOff() {
        PlayerCharacter player = MainCanvas.player;
        removeEnemies();
        player.posX = 1290 << 8;
        frames(2);
        hold(1, 4);
        assertEquals(25, player.action);
        // Grabbing the pole snaps x to 1304.
        assertEquals(1304, player.posX >> 8);
        frames(4);
        hold(1, 30);
        assertTrue(player.posY < 240 << 8);
        hold(2, 40);
        assertNotEquals(25, player.action);
        assertEquals(319, player.posY >> 8);
    }

    @Test
    public void ropeSwingsChangesLengthAndIsLeftByAJump() {
        PlayerCharacter player = MainCanvas.player;
        removeEnemies();
        Actor rope = actorOf(17);
        player.posX = 1400 << 8;
        frames(2);
        hold(1, 8);
        assertEquals(26, player.action);
        // Bits 2 let the rope out past 20; bits 1 later take it in again.
        hold(2, 6);
        int length = player.ropeLength;
        assertTrue(length > 20);
        hold(8, 8);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        // The rope's counters are checked after a paint: counters[0] follows the player's swing
        // angle and counters[2] is the length divided by counters[3].
        canvas.paint(screen.getGraphics());
        assertEquals(player.swingAngle, rope.counters[0]);
        assertEquals(length / rope.counters[3], rope.counters[2]);
        assertNotEquals(64, player.swingAngle);
        hold(1, 2);
        assertTrue(player.ropeLength < length);
        hold(16384, 1);
        // Attacking leaves the rope with a jump, action 6.
        assertEquals(6, player.action);
    }

    @Test
    public void blockIsPushedAlong() {
        Actor block = actorOf(21);
        MainCanvas.player.posX = 1660 << 8;
        frames(2);
        Input.keyDown(8);
        frames(24);
        int action = MainCanvas.player.action;
        Input.keyUp(8);
        assertEquals(19, action);
        assertTrue(block.posX > 1710 << 8);
        // a block that leaves the ground is let go
        Input.keyDown(8);
        frames(2);
        assertSame(block, MainCanvas.player.standingOn);
        // Lifting the block 40 pixels takes it off the ground; the player's step, run by hand,
        // must then drop both standingOn and the push action 19.
        block.posY -= 40 << 8;
        frames(1);
        MainCanvas.player.updateAI();              // the player's step, first in the next frame
        Input.keyUp(8);
        assertNull(MainCanvas.player.standingOn);
        assertNotEquals(19, MainCanvas.player.action);
    }

    @Test(timeout = 20000)
    public void aPushEndingInAWallOnTheLeftSlidesTheBoxOutToTheRight() {
        Actor player = MainCanvas.player;
        player.posX = 20 << 8;                     // body 12..28: the top left corner in column 0
        player.loadBox(1, Actor.boxBuf);
        // slideAlong moves the box out of the wall to the right: its left edge goes from 12 to 16,
        // the start of column 1, and posX follows by 4 to 24.
        assertTrue(player.slideAlong(null, Actor.boxBuf));
        assertEquals(16, Actor.boxBuf[0]);
        assertEquals(24, player.posX >> 8);
    }

    @Test
    public void platformsCarryCrumbleLaunchAndPush() {
        removeEnemies();
        PlayerCharacter player = MainCanvas.player;
        Actor platform = actorOf(10);
        player.posX = 300 << 8;
        player.posY = 250 << 8;
        // Dropped above the platform, the player lands on it within 20 frames and in the next 20
        // is carried more than 10 pixels left.
        frames(20);
        assertSame(platform, player.standingOn);
        assertEquals(0, player.action);
        int x = player.posX;
        frames(20);
        assertTrue(player.posX < x - (10 << 8));
        assertSame(platform, player.standingOn);

        // the crumbling floor's solid tile is the one under its sprite; given way, it falls
        Actor floor = actorOf(11);
        floor.loadBox(1, Actor.tmpBox);
        assertEquals(116 * 16, Actor.tmpBox[0]);
        assertEquals(10, Resources.mapRenderer.tileMap.getTileType(116, 19));
        assertEquals(0, Resources.mapRenderer.tileMap.getTileType(115, 19));
        player.posX = 1885 << 8;
        player.posY = 319 << 8;
        // After 75 frames of bits 4 from x 1885, the floor has given way (action 3), cleared its
        // wall tile and fallen below row 320, and the player has gone on past 1850.
        hold(4, 75);
        assertEquals(3, floor.action);
        assertEquals(0, Resources.mapRenderer.tileMap.getTileType(116, 19));
        assertTrue(floor.posY > 320 << 8);
        assertTrue(player.posX < 1850 << 8);

        player.posX = 1496 << 8;
        player.posY = 280 << 8;
        frames(20);
        // From x 1496 the player is pushed to at least 1510 within 20 frames.
        assertTrue(player.posX >= 1510 << 8);

        player.posX = 1832 << 8;
        player.posY = 260 << 8;
        // From x 1832 the player is lifted above row 200 within 16 frames.
        frames(16);
        assertTrue(player.posY < 200 << 8);
    }

    @Test
    public void mountedGunAimsFiresAndIsLeft() throws Exception {
        PlayerCharacter player = MainCanvas.player;
        player.posX = 1600 << 8;
        frames(2);
        hold(16384, 1);
        assertEquals(29, player.action);
        assertTrue(PlayerCharacter.carryingItem);
        press(1);                                  // a tap aims up as a hold does
        assertEquals(75, player.frameId);
        hold(1, 1);
        assertEquals(76, player.frameId);
        Thread.sleep(140);
        frames(2);
        assertTrue(playerShots(), playerShots().contains(" 60 "));
        // A second tap of 16384 leaves the gun: action 0 and nothing carried.
        hold(16384, 1);
        assertEquals(0, player.action);
        assertNull(PlayerCharacter.carriedItem);
    }
}
