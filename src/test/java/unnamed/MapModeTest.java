package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class MapModeTest extends GameTestBase {
    private Image screen;

    private void paint() {
        screen = Image.createImage(240, 320);
        for (int i = 0; i < 15; i++) { // past the level's fade-in
            canvas.paint(screen.getGraphics());
        }
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @After
    public void plain() {
        MapRenderer.tiledScroll = true;
        Debug.debugOutput = false;
        Resources.background = 0;
        MapRenderer.loadLevel(0);
    }

    @Test
    public void debugOutputDrawsTheCellTypes() {
        Debug.debugOutput = true;
        paint();
        assertEquals(10461087, pixel(120, 100));       // empty cell: the debug backdrop
        assertEquals(11141120, pixel(8, 320 - Viewport.offsetY - 80 + 4 + 80)); // wall cell
    }

    @Test
    public void scaledModeDrawsTheBackground() {
        Resources.background = 1;
        MapRenderer.loadLevel(0);
        assertTrue(MapRenderer.scaled);
        paint();
        assertEquals(0x3C5A8C, pixel(120, 100));       // the level_2 placeholder
        // at the bottom of a level taller than the buffer the lowest rows wrap round to its top
        MapRenderer.levelHeight = 480;
        Viewport.moveTo(120, 5000);
        Resources.mapRenderer.scrollTo(Viewport.offsetX, Viewport.offsetY, true);
        paint();
        assertEquals(0x785028, pixel(60, 210));        // ground row 22
    }

    @Test
    public void tilesDrawnStraightToTheScreenTakeSpriteEntriesPast127() {
        TileMap map = Resources.mapRenderer.tileMap;
        byte[] sprites = new byte[512];
        System.arraycopy(map.spriteData, 0, sprites, 0, map.spriteData.length);
        sprites[400] = map.spriteData[0];              // entry 200: the wall's sheet and frame
        map.spriteData = sprites;
        map.spriteExtra[0] = (byte) 200;               // layer 0 tile 0, the walls
        MapRenderer.tiledScroll = false;
        paint();
        assertEquals(0x785028, pixel(8, 320 - Viewport.offsetY - 80 + 4 + 80));
    }
}
