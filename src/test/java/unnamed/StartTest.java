/*
 * Checks the level as GameTestBase loads it: the play screen, the 120-column map, the player
 * settling on the ground, a full map reload, and walking that scrolls the camera.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void levelLoadsAndPlayerStandsOnTheGround() {
        assertEquals(4, MainCanvas.screenState);
        assertEquals(120, Resources.mapRenderer.tileMap.columns);
        frames(10);
        // Within 10 frames the player settles at pixel row 319, which is 20 * 16 - 1.
        assertEquals(319, MainCanvas.player.posY >> 8);
    }

    @Test
    public void aMapResetWithItsSheetsLoadsThemAgain() {
        TileMap map = Resources.mapRenderer.tileMap;
        map.reset(true);
        map.loadLevel(0, "/data/level.bin");
        assertEquals(120, map.columns);
        // After the reload, every actor slot below actorCount is filled again.
        for (int i = 0; i < ActorRegistry.actorCount; i++) {
            assertNotNull(TileMap.actors[i]);
        }
    }

    @Test
    public void walkingScrollsTheMap() {
        int x = MainCanvas.player.posX;
        int left = Viewport.offsetX;
        hold(8, 40);
        assertTrue(MainCanvas.player.posX > x + (40 << 8));
        assertTrue(Viewport.offsetX > left);
    }
}
