package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void levelLoadsAndPlayerStandsOnTheGround() {
        assertEquals(4, MainCanvas.screenState);
        assertEquals(120, Resources.mapRenderer.tileMap.columns);
        frames(10);
        assertEquals(319, MainCanvas.player.posY >> 8);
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
