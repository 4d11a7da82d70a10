package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlatformTest extends GameTestBase {

    private static Actor actorOf(int record) {
        return MainCanvas.actors[MainCanvas.slotOf[record]];
    }

    /** Takes the soldier, the turret and the egg that hatches a soldier out of play. */
    private static void removeEnemiesNearby() {
        for (int record = 2; record <= 4; record++) {
            MainCanvas.removeActor(MainCanvas.slotOf[record]);
        }
    }

    @Test
    public void platformsCarryCrumbleLaunchAndPush() {
        removeEnemiesNearby();
        PlayerCharacter player = MainCanvas.player;
        Actor platform = actorOf(10);
        player.posX = 300 << 8;
        player.posY = 250 << 8;
        frames(20);
        assertSame(platform, player.standingOn);
        assertEquals(0, player.action);
        int x = player.posX;
        frames(20);
        assertTrue(player.posX < x - (10 << 8));
        assertSame(platform, player.standingOn);

        player.posX = 1885 << 8;
        player.posY = 319 << 8;
        hold(4, 75);
        assertEquals(3, actorOf(11).action);
        assertEquals(0, Resources.mapRenderer.tileMap.getTileType(115, 19));
        assertTrue(player.posX < 1850 << 8);

        player.posX = 1496 << 8;
        player.posY = 280 << 8;
        frames(20);
        assertTrue(player.posX >= 1510 << 8);

        player.posX = 500 << 8;
        player.posY = 260 << 8;
        frames(16);
        assertTrue(player.posY < 200 << 8);
    }
}
