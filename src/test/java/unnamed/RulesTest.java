/*
 * Checks the game's rules one piece at a time: tile remapping and editing, slope ground height,
 * camera clamping, one-frame key presses, the inclusive random range, actor removal, checkpoint
 * restore, mirrored part drawing and animation looping. Most tests call the static classes
 * directly instead of stepping frames, and read state set up by the level load in GameTestBase.
 * drawPart builds a small sheet in memory, points action 0's first part at it with a chosen
 * transform, and renders it to an off-screen image; the mirroring test then compares the pixels of
 * two such renders.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest extends GameTestBase {

    @Test
    public void tileCodesAreRemappedOnLoad() {
        TileMap map = Resources.mapRenderer.tileMap;
        assertEquals(10, map.getTileType(5, 20));   // model wall 12
        assertEquals(17, map.getTileType(35, 15));  // model one-way 14
        assertEquals(11, map.getTileType(45, 14));  // model ledge 1
        assertEquals(2, map.getTileType(44, 15));   // ladder
        assertEquals(6, map.getTileType(24, 19));   // flagged slope 20
        // lastFlags is read straight after the slope lookup, before the out-of-map call below can
        // replace it.
        assertEquals(128, TileMap.lastFlags);
        // Column -1 lies outside the map and reads as 15.
        assertEquals(15, map.getTileType(-1, 0));
    }

    @Test
    public void fillRegionChangesCollisionAndSetLayerValueLogs() {
        TileMap map = Resources.mapRenderer.tileMap;
        // The region runs from x 32 to 64 at y 160, so columns 2 and 3 of row 10 (16 pixels each)
        // become 10, and column 4 stays 0.
        map.fillRegion(new short[]{32, 160, 64, 160}, 10, true);
        assertEquals(10, map.getTileType(2, 10));
        assertEquals(10, map.getTileType(3, 10));
        assertEquals(0, map.getTileType(4, 10));
        // undoCount is taken before the edit, so the four entries that one changed value writes
        // can be counted; the fourth of them is 0 here.
        int logged = TileMap.undoCount;
        assertTrue(map.setLayerValue(2, 6, 10, 10));
        assertEquals(logged + 4, TileMap.undoCount);
        assertEquals(0, TileMap.undoLog[logged + 3]);
        // Setting the same value again returns false once the cell already holds 10.
        assertFalse(map.setLayerValue(2, 6, 10, 10));
    }

    @Test
    public void groundFollowsTheSlope() {
        Actor player = MainCanvas.player;
        // tile 5 of the rising slope, row 19, offset 6: 320 - (16 + 6) / 3
        assertEquals(313, player.groundY(25 * 16 + 6, 19 * 16 + 8));
        // -1 is returned where no ground lies under the point.
        assertEquals(-1, player.groundY(10 * 16, 10 * 16));
    }

    @Test
    public void cameraStaysInTheMapAndTheLockBox() {
        Viewport.moveTo(0, 0);
        assertEquals(0, Viewport.offsetX);
        Viewport.moveTo(5000, 5000);
        // The far limits are map size minus screen size: 120 * 16 - 240 = 1680 across and 25 * 16
        // - 320 = 80 down.
        assertEquals(120 * 16 - 240, Viewport.offsetX);
        assertEquals(25 * 16 - 320, Viewport.offsetY);
        Viewport.lockBox = new short[]{400, 0, 800, 400};
        Viewport.locked = true;
        Viewport.moveTo(0, 200);
        // With the lock on, x stays inside the box: at least its left edge 400, and at most 800 -
        // 240 = 560, so the 240-pixel view ends at the box's right edge.
        assertEquals(400, Viewport.offsetX);
        Viewport.moveTo(5000, 200);
        assertEquals(560, Viewport.offsetX);
        // The lock lives in static fields, so it is turned off again before any other test moves
        // the camera.
        Viewport.locked = false;
    }

    @Test
    public void inputPressIsSeenForOneFrame() {
        Input.keyDown(4);
        // A key counts as pressed only in the frame it went down; endFrame clears that, while held
        // stays true until keyUp.
        assertTrue(Input.isPressed(4));
        assertTrue(Input.isHeld(4));
        Input.endFrame();
        assertFalse(Input.isPressed(4));
        assertTrue(Input.isHeld(4));
        Input.keyUp(4);
        assertTrue(Input.isReleased(4));
        Input.keyDown(16384);
        // consume drops the pending press, so anyPressed is false even though 16384 is still down.
        Input.consume();
        assertFalse(Input.anyPressed());
        // Releasing the key and ending the frame leave the static input state empty for later
        // tests.
        Input.keyUp(16384);
        Input.endFrame();
    }

    @Test
    public void randomIncludesBothEnds() {
        boolean low = false, high = false;
        // With 200 draws from 0 to 1, missing an end has odds of about 2 in 2^200, so seeing both
        // shows the upper bound is included.
        for (int i = 0; i < 200; i++) {
            int r = Geometry.random(0, 1);
            low |= r == 0;
            high |= r == 1;
            assertTrue(r == 0 || r == 1);
        }
        assertTrue(low && high);
    }

    @Test
    public void removedActorLeavesTheListAndItsRecord() {
        Actor actor = MainCanvas.actors[MainCanvas.slotOf[2]];
        // state holds the actor's index in actors, which is the argument removeActor takes.
        int index = actor.state;
        // Removal returns the actor, clears its slot record and unlinks it from the list; removing
        // the same index a second time returns null.
        assertSame(actor, MainCanvas.removeActor(index));
        assertEquals(-1, MainCanvas.slotOf[2]);
        for (int i = MainCanvas.firstActor; i >= 0; i = MainCanvas.nextActor[i]) {
            assertNotEquals(index, i);
        }
        assertNull(MainCanvas.removeActor(index));
    }

    @Test
    public void checkpointSaveIsRestoredOnRestart() {
        MainCanvas.player.writeStat((short) 8, 777);
        Resources.save();
        // The table entry is overwritten with 40, so an x of 777 after the restart can only come
        // from the save.
        SpriteTable.actorData[SpriteTable.actorOffset[0] + 8] = 40;
        canvas.startLevel();
        assertEquals(777, MainCanvas.player.posX >> 8);
    }

    /** Draws the part of action 0 with transform id transform at x 100, mirrored or not. */
    private static int[] drawPart(int transform, boolean flip) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF("quarter_red");                // 16x8, red in its top left quarter
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(16);
        out.writeShort(8);
        Sprite sheet = Sprite.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        sheet.setActive(true);
        // The last slot of Level.parts is borrowed for the sheet; the finally block puts the old
        // sheet back even if render throws, so other tests draw their usual art.
        int file = Level.parts.length - 1;
        Sprite kept = Level.parts[file];
        Level.parts[file] = sheet;
        Level level = SpriteTable.animData[0];
        // The low 10 bits of action 0's first entry pick its frame, and frameOffsets gives the
        // index of that frame's first part.
        int part = level.frameOffsets[level.actionData[level.actionOffsets[0]] & 0x3FF];
        // The transform id sits in the top four bits of the part entry, and every other bit is
        // zero.
        level.frameEntries[part] = transform << 28;
        // The sheet index goes in the high 16 bits of the sprite reference, pointing the part at
        // the borrowed slot.
        level.spriteRefs[0] = file << 16;
        PositionedSprite sprite = new PositionedSprite(level, 100, 100, 0);
        sprite.facing = flip ? -1 : 1;
        Image screen = Image.createImage(240, 320);
        try {
            sprite.render(screen.getGraphics());
        } finally {
            Level.parts[file] = kept;
        }
        int[] rgb = new int[240 * 320];
        // All 240 x 320 pixels are read row by row, so pixel (x, y) is at y * 240 + x.
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void aMirroredQuarterTurnDrawsAsTheOtherQuarterTurn() throws Exception {
        // flipping swaps 1 and 6: mirrored, 6 draws as 1 does, its 8-pixel width to the left of x
        int[] turned = drawPart(1, false);
        // A quarter turn makes the 16x8 sheet 8 wide and 16 tall, so rows 100-115 and 8 columns
        // are compared; the mirrored one sits at 92-99, left of x 100.
        int[] mirrored = drawPart(6, true);
        for (int y = 100; y < 116; y++) {
            for (int x = 0; x < 8; x++) {
                assertEquals(turned[y * 240 + 100 + x], mirrored[y * 240 + 92 + x]);
            }
        }
        // The two ends of the bottom row differ, so the matching pixels above cannot come from a
        // blank or single-colour draw.
        assertNotEquals(turned[115 * 240 + 100], turned[115 * 240 + 107]);
    }

    @Test
    public void animationPlaysToItsEndAndLoops() {
        PositionedSprite sprite = new PositionedSprite(SpriteTable.animData[0], 0, 0, 8);
        // frames is the length of action 8's sequence; advancing twice that far passes its end at
        // least once.
        int frames = sprite.getSequenceCount(8);
        for (int i = 0; i < frames * 2; i++) {
            sprite.advance();
        }
        // Flag 4 shows the end was reached, and the index being back at 0 shows the sequence
        // looped.
        assertTrue(sprite.hasFlags(4));
        assertEquals(0, sprite.sequenceIndex);
        sprite.start(8, 0);                        // a forward start plays from the first frame
        assertEquals(0, sprite.sequenceIndex);
        // Start mode 2 begins at the last frame, frames - 1.
        sprite.start(8, 2);
        assertEquals(frames - 1, sprite.sequenceIndex);
        sprite.dispose();
        // After dispose, an advance leaves no action, which shows as actionId -1.
        sprite.advance();
        assertEquals(-1, sprite.actionId);
    }
}
