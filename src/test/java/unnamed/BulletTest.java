package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BulletTest extends GameTestBase {
    private Image screen;

    /** Runs n frames, painting each as the loop does: bullet animations advance when drawn. */
    private void play(int n) {
        if (screen == null) {
            screen = Image.createImage(240, 320);
        }
        for (int i = 0; i < n; i++) {
            canvas.tick();
            canvas.paint(screen.getGraphics());
        }
    }

    /** White pixels (the effect art of animation file 12) on screen in the world box x0..x1, y0..y1. */
    private int whiteIn(int x0, int x1, int y0, int y1) {
        int[] pixel = new int[1];
        int count = 0;
        for (int y = Math.max(y0 - Viewport.offsetY, 30); y <= Math.min(y1 - Viewport.offsetY, 319); y++) {
            for (int x = Math.max(x0 - Viewport.offsetX, 0); x <= Math.min(x1 - Viewport.offsetX, 239); x++) {
                screen.getRGB(pixel, 0, 1, x, y, 1, 1);
                count += (pixel[0] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void bulletsFlyHitAndStopAtWalls() {
        Actor soldier = MainCanvas.actors[MainCanvas.slotOf[2]];
        MainCanvas.player.posX = 330 << 8;
        play(12); // past the level's fade-in
        soldier.dodgeChance = 0;
        int hp = soldier.stats[1];
        MainCanvas.bulletManager.launch(BulletManager.bulletTemplates[0], (soldier.posX >> 8) - 40, 300, false, true);
        play(1);
        assertTrue(whiteIn(0, 2000, 297, 302) > 0);
        play(4);
        assertTrue(soldier.stats[1] < hp);
        // an enemy's shot, mirrored, flies left into the player
        int playerHp = MainCanvas.player.stats[1];
        MainCanvas.bulletManager.launch(BulletManager.bulletTemplates[3], (MainCanvas.player.posX >> 8) + 40, 300, true, false);
        play(6);
        assertTrue(MainCanvas.player.stats[1] < playerHp);
        // a shot to the right stops at the wall of column 52 (x 832..847) and never shows past it
        MainCanvas.player.posX = 740 << 8;
        play(3);
        MainCanvas.bulletManager.launch(BulletManager.bulletTemplates[0], 780, 300, false, true);
        int seen = 0, past = 0;
        for (int i = 0; i < 8; i++) {
            play(1);
            seen += whiteIn(770, 847, 297, 302);
            past += whiteIn(848, 900, 297, 302);
        }
        assertTrue(seen > 0);
        assertEquals(0, past);
        assertEquals(0, whiteIn(770, 848, 297, 302));
    }

    @Test
    public void crumblingFloorTilesHoldThePlayerAndStopBullets() {
        // the crumbling floor (record 11) fills its box with wall tiles when it starts
        Actor floor = MainCanvas.actors[MainCanvas.slotOf[11]];
        play(12);
        floor.loadBox(1, Actor.tmpBox);
        int column = Actor.tmpBox[0] / 16, row = Actor.tmpBox[1] / 16;
        assertEquals(10, Resources.mapRenderer.tileMap.getTileType(column, row));
        MainCanvas.player.posX = (column * 16 + 8) << 8;
        MainCanvas.player.posY = (row * 16 - 16) << 8;
        play(10);
        assertEquals(row * 16 - 1, MainCanvas.player.posY >> 8);
        MainCanvas.bulletManager.launch(BulletManager.bulletTemplates[0], column * 16 - 40, row * 16 + 8, false, true);
        play(8);
        assertEquals(0, whiteIn(0, 2000, row * 16 + 5, row * 16 + 10));
    }
}
