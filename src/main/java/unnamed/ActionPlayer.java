/*
 * Plays keyframed actions from the shared tables held by Level. selectAction picks an action and
 * its first step, or its last when flag 2 is set. advance adds ticks and steps forward or
 * backward, and applyTransform rebuilds partValues from two four-short tables for the current
 * step. Flags hold hold (1), reverse (2), finished (4) and stop-at-end (8); advance sets flag 4
 * when it passes an end and on every held call. drawPosed picks which part attaches to which
 * before drawFrame draws the step's sprite entries. dispose sets actionId to -1, which turns
 * advance into a no-op.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ActionPlayer {

    public int actionId;           // current action being played
    public int sequenceIndex;      // current frame within the action
    public int frameTimer;         // delay accumulator for frame timing
    public int waitTicks;          // additional ticks to wait before advancing
    public int facing;             // -1 mirrors the part offsets horizontally
    public short[] partValues = new short[12]; // computed per-part offsets (rebuilt each applyTransform)
    public Level level;          // reference to the level for shared data access
    public int flags;              // 1 = hold, 2 = reverse, 4 = finished, 8 = stop at the end
    /**
     * readTable copies into these two static arrays and returns them. Every instance shares them,
     * and the next call with the same selector overwrites them, so applyTransform reads each table
     * before it reads another.
     */
    private static short[] bufferB = new short[4];
    private static short[] bufferA = new short[4];
    public static boolean fastMode;

    public ActionPlayer(Level level) {
        this.level = level;
    }

    public final void setFlags(int i) {
        flags |= i;
    }

    public final boolean hasFlags(int i) {
        // All requested bits must be set: with only flag 1 set, hasFlags(1) is true but
        // hasFlags(3) is false.
        if ((flags & i) == i) {
            return true;
        }
        return false;
    }

    public final void clearFlags(int i) {
        flags &= ~i;
    }

    public final void reset() {
        // 15 covers all four flag bits (1, 2, 4, 8), so every playback mode is cleared.
        clearFlags(15);
        frameTimer = 0;
        sequenceIndex = 0;
        waitTicks = 0;
        facing = 0;
    }

    public final void start(int actionId, int flags) {
        // Flags are ORed in, so flags from an earlier start stay set unless reset runs first.
        setFlags(flags);
        // selectAction starts on the first frame, or the last when reversed.
        selectAction(actionId);
    }

    public final boolean selectAction(int actionId) { // returns false if fail
        if(actionId < 0) {
            return false;
        }

        this.actionId = actionId;
        // A reversed action with 5 steps starts at step 4.
        this.sequenceIndex = hasFlags(2)?
                this.level.sequenceCounts[this.actionId] - 1 : 0;
        // With hold set, advance never adds to frameTimer, so -1 stays below the step's threshold
        // (waitTicks not negative) and the step never changes.
        this.frameTimer = hasFlags(1)?-1 : 0;
        this.clearFlags(4);
        this.applyTransform();

        return true;
    }

    public final void applyTransform() {
        short[] tableA = readTable((byte) 1, actionId, sequenceIndex);
        short[] tableB = readTable((byte) 2, actionId, sequenceIndex);
        // Odd slots take entries 1 and 3 of each table unchanged; facing affects only the even
        // slots and slot 10.
        this.setPart(1, tableA[1]);
        this.setPart(3, tableA[3]);
        this.setPart(5, tableB[1]);
        this.setPart(7, tableB[3]);
        // Since + binds tighter than >>, this is the floored mean: entries 4 and 9 give 6.
        this.setPart(11, tableA[1] + tableA[3] >> 1);
        // When mirrored, entries 0 and 2 swap as well as negate, so the pair stays ordered low to
        // high: {2, _, 10, _} gives slot 0 = -10 and slot 2 = -2.
        if (this.facing == -1) {
            this.setPart(0, -tableA[2]);
            this.setPart(2, -tableA[0]);
            this.setPart(4, -tableB[2]);
            this.setPart(6, -tableB[0]);
            this.setPart(8, -tableA[2]);
            this.setPart(9, -tableA[0]);
            this.setPart(10, -(tableA[2] + tableA[0] >> 1));
        } else {
            this.setPart(0, tableA[0]);
            this.setPart(2, tableA[2]);
            this.setPart(4, tableB[0]);
            this.setPart(6, tableB[2]);
            this.setPart(8, tableA[2]);
            this.setPart(9, tableA[0]);
            this.setPart(10, tableA[2] + tableA[0] >> 1);
        }
    }

    public final void setPart(int k, int value) {
        partValues[k] = (short) value;
    }

    public final int getSequenceCount(int actionId) {
        return this.level.sequenceCounts[actionId];
    }

    public final short[] readTable(byte selector, final int actionId, final int sequenceIndex) {
        // actionData holds two shorts per step at actionOffsets[actionId] + 2*seq. The low 10 bits
        // of the first short pick the variant, and the second short holds the nibbles read by
        // getAttrA to getAttrD.
        final int variantId = (this.level.actionData[this.level.actionOffsets[actionId] + (sequenceIndex << 1)] >> 0 & 0x3FF);
        switch (selector) {
            case 1:
                // tableIndex keeps two bytes per variant, one for each table. The byte is read
                // unsigned and multiplied by 4 because table entries are four shorts long, so byte
                // 3 reads tableA[12..15].
                final int offsetA = (this.level.tableIndex[variantId << 1] & 0xFF) << 2;
                System.arraycopy(this.level.tableA, offsetA, bufferA, 0, 4);

                return bufferA;
            case 2:
                final int offsetB = (this.level.tableIndex[(variantId << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.level.tableB, offsetB, bufferB, 0, 4);

                return bufferB;
        }

        // Any selector other than 1 or 2 returns null.
        return null;
    }

    public final byte[] getSpriteData() {
        final byte[] boxes = this.level.boxData;
        final int frameID = this.level.boxIndex[actionId];
        // Records in boxData are five bytes apart, and only the first four are copied into a new
        // array. boxIndex is indexed by action, not by step.
        final int start = frameID * 5;
        final byte[] box = new byte[4];
        System.arraycopy(boxes, start, box, 0, box.length);

        return box;
    }

    public final void drawPosed(Graphics g, int actionId, int seq, int x, int y, boolean flip, short[] partMap) {
        // A null map falls back to the level's default part values.
        partMap = (partMap == null) ? this.level.defaultPartValues : partMap;
        for (int k = 0; k < this.level.partCount; k++) {
            // The high byte 0 keeps base part k; otherwise it is a 1-based index into
            // partTable[k]. The low byte is passed to attach. For example, 0x0203 picks
            // partTable[k][1] and attaches it with 3.
            final int highVal = partMap[k] >> 8 & 0xFF;
            final int lowVal = partMap[k] & 0xFF;
            short[] source;
            int index;
            if (highVal == 0) {
                source = this.level.partBase;
                index = k;
            } else {
                source = this.level.partTable[k];
                index = highVal - 1;
            }
            // The choice is stored on the shared Level, so it stays in effect after this call
            // returns.
            this.level.partMap[k] = source[index];
            Level.parts[this.level.partMap[k]].attach(Level.parts[this.level.partBase[k]], lowVal);
        }
        this.drawFrame(g, actionId, seq, x, y, flip);
    }

    public final void drawFrame(Graphics g, final int actionId, final int seq, final int x, final int y, final boolean flip) {
        // This is the same 10-bit field that readTable uses as its variant.
        final int frameID = this.level.actionData[this.level.actionOffsets[actionId] + (seq << 1)] >> 0 & 0x3FF;
        for (int i = 0; i < this.level.frameCounts[frameID]; ++i) {
            final int offsetInFrameInfoData = this.level.frameOffsets[frameID] + i;
            // Each entry packs bits 28-30 transform, 18-27 sprite reference, 9-17 x and 0-8 y.
            int imgOffsetID = this.level.frameEntries[offsetInFrameInfoData] >> 18 & 0x3FF;
            int offsetX = this.level.frameEntries[offsetInFrameInfoData] >> 9 & 0x1FF;
            int offsetY = this.level.frameEntries[offsetInFrameInfoData] >> 0 & 0x1FF;
            int flipID = this.level.frameEntries[offsetInFrameInfoData] >> 28 & 0x7;

            // sign-extend the 9-bit offsets
            if ((offsetX & 0x100) != 0x0) {
                offsetX |= 0xFFFFFE00;
            }
            if ((offsetY & 0x100) != 0x0) {
                offsetY |= 0xFFFFFE00;
            }
            // The high 16 bits of the reference name the sprite file, and the low 16 bits name the
            // frame within that file.
            final int fileID = (this.level.spriteRefs[imgOffsetID] >> 16 & 0xFFFF);
            imgOffsetID = (this.level.spriteRefs[imgOffsetID] >> 0 & 0xFFFF);
            Sprite actor = null;

            // Entries whose sprite getSprite does not return are skipped.
            if ((actor = this.level.getSprite(fileID)) != null) {
                if (flip) {
                    // Horizontal flip swaps transform ids 0<->4, 2<->5, 1<->6, 3<->7; the quarter
                    // turns 1, 3, 6 and 7 take the width from getFlippedWidth. Mirroring x as
                    // -offsetX - width moves a part at 10 with width 20 to -30, so it spans -30..-10.
                    if ((flipID = ((flipID == 0) ? 4 : ((flipID == 4) ? 0
                            : ((flipID == 2) ? 5 : ((flipID == 5) ? 2 : ((flipID == 1) ? 6 : ((flipID == 3) ? 7 : ((flipID == 6) ? 1 : ((flipID == 7) ? 3 : flipID))))))))) == 6 || flipID == 7 || flipID == 1 || flipID == 3) {
                        offsetX = -offsetX - actor.getFlippedWidth(imgOffsetID);
                    } else {
                        offsetX = -offsetX - actor.getWidth(imgOffsetID);
                    }
                }
                actor.drawFrame(g, imgOffsetID, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT, flipID);
                actor.drawFrame(g, imgOffsetID, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT, flipID);
                // The full 240x320 clip is restored after every entry, so later drawing starts
                // from the whole screen.
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * True when the frame's second short is non-zero; always false while MainCanvas.isLocked().
     */
    public final boolean hasData(final int actionId, final int seq) {
        if (MainCanvas.isLocked()) {
            return false;
        }
        final short value;
        // The second short of the step's pair is tested.
        if ((value = this.level.actionData[this.level.actionOffsets[actionId] + ((seq << 1) + 1)]) != 0) {
            return true;
        }
        return false;
    }

    public final int getAttrA(final int actionId, final int seq) {
        final short value;
        // The four getAttr methods split the second short into nibbles: 0x1234 gives A 4, B 3, C
        // 2, D 1.
        return (value = this.level.actionData[this.level.actionOffsets[actionId] + ((seq << 1) + 1)]) & 0xF;
    }

    public final int getAttrB(final int actionId, final int seq) {
        final short value;
        return ((value = this.level.actionData[this.level.actionOffsets[actionId] + ((seq << 1) + 1)]) & 0xF0) >> 4;
    }

    public final int getAttrC(final int actionId, final int seq) {
        final short value;
        return ((value = this.level.actionData[this.level.actionOffsets[actionId] + ((seq << 1) + 1)]) & 0xF00) >> 8;
    }

    public final int getAttrD(final int actionId, final int seq) {
        // Returns 0 instead of reading while MainCanvas.isLocked().
        if (MainCanvas.isLocked()) {
            return 0;
        }
        final short value;
        // Masking after sign extension keeps the result in 0..15, so 0x8000 gives 8.
        return ((value = this.level.actionData[this.level.actionOffsets[actionId] + ((seq << 1) + 1)]) & 0xF000) >> 12;
    }

    /**
     * Stops playing; advance does nothing afterwards.
     */
    public final void dispose() {
        this.actionId = -1;
    }

    public static int getSpeed() {
        // This is the number of ticks added per advance call. fastMode steps three times slower in
        // calls, because the threshold below is always scaled by 3.
        return (ActionPlayer.fastMode ? 1 : 3);
    }

    public final void advance() {
        if (this.actionId < 0) {
            return;
        }
        if (!this.hasFlags(2)) {
            if (!this.hasFlags(1)) {
                this.frameTimer += getSpeed();
            } else {
                // A held action reports finished on every call, but its timer stays put.
                this.setFlags(4);
            }
            final short offset = this.level.actionOffsets[this.actionId];
            try {
                // The threshold is (bits 10-14 of the step's first short + waitTicks) * 3. With
                // duration 2 and waitTicks 0 it is 6: two calls at normal speed, six in fastMode.
                if (this.frameTimer < ((this.level.actionData[offset + (this.sequenceIndex << 1)] >> 10 & 0x1F) + this.waitTicks) * 3) {
                    return;
                }
                this.waitTicks = 0;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("***m_actionID=" + this.actionId);
                System.out.println("m_actionSequenceID =" + this.sequenceIndex);
                System.out.println("offset =" + offset);
                System.out.println("count=" + this.level.sequenceCounts[this.actionId]);
            }
            this.frameTimer = 0;
            ++this.sequenceIndex;
            // Past the last step, flag 4 is set. With flag 8 the index returns to the last step
            // and the pose is left as it was; otherwise play loops back to step 0.
            if (this.sequenceIndex < this.level.sequenceCounts[this.actionId]) {
                this.applyTransform();
            } else {
                this.setFlags(4);
                if (this.hasFlags(8)) {
                    --this.sequenceIndex;
                } else {
                    this.sequenceIndex = 0;
                    this.applyTransform();
                }
            }
        } else {
            if (!this.hasFlags(1)) {
                this.frameTimer += getSpeed();
            } else {
                this.setFlags(4);
            }
            final short offset = this.level.actionOffsets[this.actionId];
            try {
                // The timing rule matches the forward branch.
                if (this.frameTimer < ((this.level.actionData[offset + (this.sequenceIndex << 1)] >> 10 & 0x1F) + this.waitTicks) * 3) {
                    return;
                }
                this.waitTicks = 0;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("***m_actionID=" + this.actionId + "$$$m_actorID==");
                System.out.println("m_actionSequenceID =" + this.sequenceIndex);
                System.out.println("offset =" + offset);
                System.out.println("count=" + this.level.sequenceCounts[this.actionId]);
            }
            this.frameTimer = 0;
            --this.sequenceIndex;
            // Below step 0, flag 8 keeps the index at 0; otherwise play wraps to the last step.
            if (this.sequenceIndex >= 0) {
                this.applyTransform();
            } else {
                this.setFlags(4);
                if (this.hasFlags(8)) {
                    ++this.sequenceIndex;
                } else {
                    this.sequenceIndex = this.level.sequenceCounts[this.actionId] - 1;
                    this.applyTransform();
                }
            }
        }
    }
}
