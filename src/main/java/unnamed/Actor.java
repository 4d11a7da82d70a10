/*
 * Models one game entity whose position, velocity and acceleration are fixed-point values with 8
 * fractional bits, whose boxes come from its sprite's partValues, and whose state lives in a
 * SpriteTable.actorData record chosen by slotIndex. init claims an inactive actor from that
 * record, reset prepares motion and animation, and deactivate or tryRelease hand it back. Each
 * movement step, integrate, may run computeMove, sweepBox and groundY, then scanTiles, then
 * applyPending and onUpdate. Hits travel by flag: hitTargets and tryHitPlayer set bit 23 on the
 * target and fill its statSnapshot, which tryApplyAction consumes. The static boxBuf and tmpBox
 * are shared, so each box call overwrites the last result.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
    public int animTimer;
    /**
     * Mirrors flags bit 6: init and create set it from that bit, and setAction(4) clears it while
     * the bit itself stays set.
     */
    public boolean wasHit = false;
    public boolean dirty;
    public boolean paused;
    /**
     * Sprite that supplies facing, frames and the box values in partValues; most box and motion
     * methods dereference it without a null check, so it must exist before they run. reset creates
     * it from animId only when it is null.
     */
    public PositionedSprite animation;
    /**
     * Index used for this actor in MainCanvas.nextActor and removeActor; a negative value marks it
     * inactive. init claims only when it is negative, tryRelease sets -1, and findTarget uses it
     * to skip this actor.
     */
    public int state;
    /**
     * Record index into SpriteTable.actorOffset; negative means no record of its own, in which
     * case readStat falls back to parentSlot and writeStat does nothing.
     */
    public int slotIndex;
    public int classId;
    public int spriteType;
    /**
     * Record that readStat and inSlotBox use when slotIndex is negative; create sets it to the id
     * it copied from, after reset has put it back to -1.
     */
    public int parentSlot = -1;
    /**
     * Position scaled by 256: the low 8 bits are a fraction of a pixel and posX >> 8 is the pixel
     * X, so 0x1280 is 18.5 px.
     */
    public int posX;
    public int posY;
    /**
     * Copy of the position taken by reset.
     */
    public int lastX;
    public int lastY;
    /**
     * Per-step change of position on the same 256-per-pixel scale; accelX and accelY are added to
     * these each step.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int frameStart;
    public int action;
    public int animId;
    public int frameId;
    public int stunTimer;
    public boolean airborne;
    /**
     * Shared scratch boxes: loadBox, overlapsWith, collidesWith, integrate and others overwrite
     * them, so a result must be used before the next such call on any actor.
     */
    public static short[] boxBuf = new short[4];
    public static short[] tmpBox = new short[4];
    /**
     * Bit set read through hasFlag, addFlags and clearFlags, which drop bits 30 and 31 of the
     * argument; callers pass forms such as Integer.MIN_VALUE | 64 or 1077936128 (bit 30 plus bit
     * 22), and only the low 30 bits take effect. Bit 0 marks facing left.
     */
    public int flags;
    public int animTick;
    public boolean moving;
    public int shakeX;
    public int shakeY;
    public boolean inAttack;
    public int nextAction;
    public int queuedAction;
    public int queueDelay;
    public int repeatCount;
    public boolean loopAction;
    public boolean grounded;
    /**
     * stats[1] is health, kept in 0..stats[2] by clampHp; stats[3] is kept in 0..stats[4],
     * stats[5] is added to hit damage, stats[7] and stats[15] drive tryLevelUp, stats[19] is the
     * level, and stats[25] and stats[26] hold the current and previous action.
     */
    public short[] stats = new short[38];
    /**
     * Zeroed by reset.
     */
    public int[] counters = new int[23];
    public int prevAction;
    /**
     * Key list index into the running script for advanceFrame; -1 means not script-driven.
     * tryRelease refuses while it is set and a script runs.
     */
    public int targetFrame;
    /**
     * Current key in advanceFrame; kept between calls, so each call searches from the last key
     * reached.
     */
    public int frameIndex = 0;
    public byte[][] collisionData;
    public byte[][] hitData;
    public short lastStep;
    public short pendingStep = 0;
    public byte[] spriteData;
    public boolean removed;
    /**
     * Camera key word shared by all actors; updateCamera prefers its bytes over keyInput and
     * clears it once no lock bit from 25 to 30 is set.
     */
    public static int pendingKeys;
    public int keyInput;
    /**
     * Fixed camera coordinates used by updateCamera while a lock bit is set.
     */
    public static int lockX;
    public static int lockY;
    /**
     * Camera target Y; kept between calls, so when bit 28 or 30 skips the recompute the previous
     * value is reused.
     */
    public int targetY;
    /**
     * Movement for the current step, filled by computeMove or integrate and consumed, then zeroed,
     * by applyPending.
     */
    public int deltaX;
    public int deltaY;
    /**
     * This actor's kind-1 box in world pixels, loaded by computeMove.
     */
    public short[] curBox;
    /**
     * Clip limits for the next sweepBox; setClipBox(null) widens them to ±32767 and clears
     * hasBounds, and sweepBox does so after one use.
     */
    public short[] limitBox;
    public boolean hasBounds;
    /**
     * Movement options: bit 24 turns on tile collision in integrate, bit 0 the vertical probe in
     * computeMove, and bit 5 holds position for a step in applyPending.
     */
    public int moveFlags;
    /**
     * Extra velocity for one step, added to velX and velY in computeMove and cleared at the end of
     * integrate.
     */
    public int pendingVX;
    public int pendingVY;
    /**
     * Chooses the direction of computeMove's vertical probe: up when true, down when false.
     */
    public boolean facingRight;
    /**
     * Result bits of the last computeMove: 1 the probe ran, 4 and 8 horizontal and vertical
     * blocking, 8 also a ground snap, 64 or 128 the slope direction from groundY, 256 a slope of
     * types 8 and 9.
     */
    public int collisionFlags;
    private int[] resolvedBox;
    private int[] origBox;
    private short[] scratchBox;
    /**
     * Contact flags written by scanTiles and cleared together by clearCollisionFlags; ledgeX and
     * ledgeY hold the matching point.
     */
    public boolean hitWall;
    public boolean wallAhead;
    public boolean solidAhead;
    public boolean wallBehind;
    public boolean blockedAbove;
    public boolean hitBelow;
    public boolean floorAhead;
    public boolean floorBehind;
    public boolean ledgeAhead;
    /**
     * Point found by scanTiles for the last ledge or ladder, already scaled by 256.
     */
    public int ledgeX;
    public int ledgeY;
    public boolean ladderAtHead;
    public boolean ladderBelow;
    /**
     * Direction toward the open side of a type-11 tile found under the box; left unchanged when
     * none is found.
     */
    public int ledgeDir;
    /**
     * Tile type masks tested as 1 << type: flagMaskSolid is type 17, flagMaskWall types 10, 11, 15
     * and 16, and flagMaskLedge the same plus type 7. tileFlags turns them into bits 512, 4 and 8.
     */
    public static int flagMaskSolid = 131072;
    public static int flagMaskLedge = 101504;
    public static int flagMaskWall = 101376;
    /**
     * Indexed by box side 0..3, these snap an edge to a tile as ((cell + dirOffsetX) << 4) +
     * dirOffsetY. Sides 0 and 1 land on the first pixel past the tile, sides 2 and 3 on the last
     * pixel before it: side 2 at column 5 gives 79, side 0 at column 5 gives 96.
     */
    private static final short[] dirOffsetX = {1, 1, 0, 0};
    private static final short[] dirOffsetY = {0, 0, -1, -1};
    /**
     * Hit data copied from an attacker by snapshotStats: [0] animation to switch to, [1] sprite
     * wait ticks, [2] push signed by the attacker's facing, [3] damage, [4] the attacker's facing
     * sign.
     */
    public int[] statSnapshot;
    /**
     * Direction for applyHorizontalVelocity when not 0; tryApplyAction sets it from the attacker's
     * facing and changeAnim puts it back to 0.
     */
    public int overrideSpeed;
    public boolean actionDone;
    /**
     * Set by tryGrabLink to -1, or to 10 for the side it resolved; updateBump reads bumpRight and
     * bumpBottom.
     */
    public byte bumpLeft;
    public byte bumpRight;
    public byte bumpTop;
    public byte bumpBottom;
    /**
     * Which sides of standingOn block this actor in tryGrabLink: bit 1 while falling, bit 0 while
     * rising, bits 2 and 3 sideways.
     */
    public int blockMask;
    /**
     * Actor this one rests on; release drops the link in both directions for the player.
     */
    public Actor standingOn;
    public static final byte[] defaultRows = {2, 3, 8, 9, 7};
    /**
     * Entries are String[3] of text, age and type, added by addFloatingText and aged out by
     * renderTexts.
     */
    public Vector floatingTexts;
    /**
     * Id for the overhead animation; -1 means none is showing.
     */
    public int publicAnimId;
    public PositionedSprite publicAnim;
    public boolean dodged;
    /**
     * Percent compared with Geometry.random(0, 100) in takeDamage; a roll below it cancels the
     * damage.
     */
    public short dodgeChance;
    public static byte slotCount = 5;
    /**
     * Record ids that releaseSlot spawns once health falls below fleeHealth; -1 marks a used slot.
     * Sized by slotCount at construction.
     */
    public int[] pendingSlots;
    public short fleeHealth;
    /**
     * Call count for tickAndCheck.
     */
    private int hitCounter;
    /**
     * Shared by all actors; fireGun clamps it to 0..60.
     */
    public static int gunAngle;

    /**
     * Allocates per-instance boxes and lists; fields not set here keep Java defaults, so state and
     * frameIndex start at 0.
     */
    public Actor() {
        new Vector<>();
        limitBox = new short[4];
        curBox = new short[4];
        resolvedBox = new int[4];
        origBox = new int[4];
        scratchBox = new short[4];
        statSnapshot = new int[5];
        floatingTexts = new Vector<>();
        publicAnimId = -1;
        pendingSlots = new int[slotCount];
        hitCounter = 0;
    }


    /**
     * Prepares a claimed actor for play: motion is zeroed, counters cleared, the sprite created if
     * needed and the current frame reselected, then the actor is registered with Level. Bit 22
     * (through 1077936128) is set before changeAnim so that call copies the frame's motion into
     * velocity and acceleration; bit 19 is set at the end.
     */
    public void reset() {
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.stunTimer = 0;
        this.frameStart = SpriteTable.classFrameStart[this.classId];
        this.animTick = 0;
        this.addFlags(1077936128);
        this.lastX = this.posX;
        this.lastY = this.posY;
        this.airborne = false;
        this.parentSlot = -1;
        this.moving = false;
        this.inAttack = false;
        this.grounded = false;
        this.actionDone = false;
        this.dirty = false;
        // An existing sprite is reused; a new one starts at the pixel position.
        if (this.animation == null && this.animId != -1) {
            this.animation = new PositionedSprite(SpriteTable.animData[this.animId], this.posX >> 8, this.posY >> 8);
        }

        for(int i = 0; i < this.counters.length; ++i) {
            this.counters[i] = 0;
        }

        this.targetFrame = -1;
        this.standingOn = null;
        this.floatingTexts.removeAllElements();
        // With bit 22 already set, velX, velY, accelX and accelY come from the frame instead of
        // staying 0.
        this.changeAnim(this.frameId);
        Level.register(this);
        this.addFlags(1074266112);
    }

    /**
     * Frees this actor by setting state to -1, unless it is already free, a script is driving it,
     * or flag bit 9 is set. The sprite and list entry are left as they are, unlike deactivate.
     */
    public final boolean tryRelease() {
        if (this.state < 0) {
            return false;
        } else if (MainCanvas.scriptIndex >= 0 && this.targetFrame >= 0) {
            return false;
        } else if (this.hasFlag(Integer.MIN_VALUE | 512)) {
            return false;
        }

        this.state = -1;
        return true;
    }

    /**
     * Claims this actor under state newState, but only when it is inactive (state < 0). With slot
     * >= 0, class, flags, position, sprite type, frame and action come from that slot's record;
     * the position is stored in pixels and shifted by 8. Flag bit 1, set by engage and deactivate,
     * refuses reuse unless force is true. Without a slot, flags is assigned bits 2 and 3 plus bit
     * 31, which hasFlag ignores.
     */
    public final boolean init(int newState, int slot, boolean force) {
        if (this.state >= 0) {
            return false;
        } else {
            this.slotIndex = slot;
            if (this.slotIndex >= 0) {
                // flags is read first because hasFlag reads this.flags; the record's own flags
                // decide whether reuse is refused.
                this.flags = this.readStat(2);
                if (!force && this.hasFlag(Integer.MIN_VALUE | 2)) {
                    return false;
                }

                this.classId = this.readStat(0);
                // Record positions are pixels; shifting by 8 gives the 256-per-pixel scale.
                this.posX = this.readStat(8) << 8;
                this.posY = this.readStat(9) << 8;
                this.spriteType = this.readStat(5);
                this.animId = SpriteTable.classAnim[this.classId];
                this.wasHit = this.hasFlag(Integer.MIN_VALUE | 64);
                // Debug-only warning when bit 3 is set but the class's animation data is missing.
                if (Debug.assertsEnabled && this.hasFlag(Integer.MIN_VALUE | 8) && this.animId > 0 && SpriteTable.animData[this.animId] == null) {
                    System.out.println("you are a foolish pig");
                    System.out.println("m_classID>>=" + this.classId + "   Animationsi's flag is not seleceted");
                }

                this.frameId = this.readStat(7);
                this.action = this.readStat(3);
            } else {
                this.flags = Integer.MIN_VALUE | 12;
            }

            this.state = newState;
            return true;
        }
    }

    /**
     * Drops standingOn links and disposes the sprite, leaving state and flags untouched;
     * deactivate calls it after the list entry is removed.
     */
    public final void release() {
        if (this.standingOn != null) {
            this.standingOn = null;
        }

        if (MainCanvas.player.standingOn == this) {
            MainCanvas.player.standingOn = null;
        }

        if (this.animation != null) {
            this.animation.dispose();
            this.animation = null;
        }

    }

    /**
     * Takes an active actor out of play: sets flag bit 8, clears bit 9 so tryRelease is not
     * blocked, sets bit 1 so init refuses the record later, and bit 7 when permanent. The flags go
     * to record stat 2 masked with 805306623, which keeps only bits 0..7, 28 and 29, so bit 8 is
     * not stored.
     */
    public final void deactivate(boolean permanent) {
        if (this.state < 0) {
            return;
        }

        this.addFlags(Integer.MIN_VALUE | 256);
        this.clearFlags(Integer.MIN_VALUE | 512);
        this.addFlags(Integer.MIN_VALUE | 2);
        if (permanent) {
            this.addFlags(Integer.MIN_VALUE | 128);
        }

        this.velX = 0;
        if (this.slotIndex >= 0) {
            this.writeStat((short)2, this.flags & 805306623);
        }

        // The following entry is read before removal so that, when MainCanvas.cursor points at
        // this entry, it can be moved on to the next one.
        int current = this.state;
        int next = MainCanvas.nextActor[current];
        // release runs only when removeActor returns something; otherwise the sprite stays.
        if (MainCanvas.removeActor(this.state) != null) {
            this.release();
            if (MainCanvas.cursor == current) {
                MainCanvas.cursor = next;
            }
        }

        // Stores the flags once more; with no record writeStat does nothing.
        this.writeStat((short)2, this.flags & 805306623);
    }

    /**
     * Stores value, cut to a short, at stat index & 255 of this actor's record; nothing happens
     * without a record.
     */
    public final void writeStat(short index, int value) {
        if (this.slotIndex < 0) {
            return;
        }
        if (this.slotIndex >= 0) {
            SpriteTable.actorData[SpriteTable.actorOffset[this.slotIndex] + (index & 255)] = (short)value;
        }

    }

    /**
     * Same as writeStat for any record; a negative slot is ignored.
     */
    public static void writeStatAt(int slot, short index, int value) {
        if (slot < 0) {
            return;
        }
        SpriteTable.actorData[SpriteTable.actorOffset[slot] + (index & 255)] = (short)value;
    }

    /**
     * True only when every bit of mask below bit 30 is set, so a mask holding only bits 30 and 31
     * always matches. hasFlag(Integer.MIN_VALUE | 64) tests bit 6 alone.
     */
    public final boolean hasFlag(int mask) {
        int bits = mask & 1073741823;
        return (this.flags & bits) == bits;
    }

    /**
     * Sets facing from the sign of dx: negative sets flag bit 0 and sprite facing -1, positive
     * clears it and sets 1, and 0 changes nothing. The flag changes even without a sprite.
     */
    public final void faceBySign(int dx) {
        if (dx < 0) {
            this.addFlags(Integer.MIN_VALUE | 1);
            if (this.animation == null) {
                return;
            }

            this.animation.facing = -1;
        } else {
            if (dx <= 0) {
                return;
            }

            this.clearFlags(Integer.MIN_VALUE | 1);
            if (this.animation == null) {
                return;
            }

            this.animation.facing = 1;
        }

    }

    /**
     * Equal X leaves facing unchanged.
     */
    public final void faceTowards(Actor other) {
        this.faceBySign(other.posX - this.posX);
    }

    /**
     * -1 while flag bit 0 is set, otherwise 1.
     */
    public final int facingSign() {
        return this.hasFlag(Integer.MIN_VALUE | 1) ? -1 : 1;
    }

    /**
     * Only exactly 1 maps to 1; 0, 2 and every other value give -1.
     */
    public static int signOf(int value) {
        return value == 1 ? 1 : -1;
    }

    /**
     * Takes pixels and stores them on the 256-per-pixel scale.
     */
    public final void setPosition(int x, int y) {
        this.posX = x << 8;
        this.posY = y << 8;
    }

    /**
     * Subtraction binds before ^, so this tests whether posX - other.posX and the facing sign
     * differ in sign, which is when this actor faces toward other. At 100 with other at 200 facing
     * right, -100 ^ 1 is -99, negative, so true. With equal X it is true only when facing left.
     */
    public final boolean isBehind(Actor other) {
        return (this.posX - other.posX ^ this.facingSign()) < 0;
    }

    /**
     * Sets the mask bits below bit 30.
     */
    public final void addFlags(int mask) {
        this.flags |= mask & 1073741823;
    }

    /**
     * Clears the mask bits below bit 30; bits 30 and 31 of flags are never touched.
     */
    public final void clearFlags(int mask) {
        this.flags &= ~(mask & 1073741823);
    }

    /**
     * True when any bit of mask is set in this class's entry of SpriteTable.classFlags.
     */
    public final boolean hasClassFlag(int mask) {
        return (SpriteTable.classFlags[this.classId] & mask) != 0;
    }

    /**
     * Compares both kind-1 world boxes through boxBuf and tmpBox; always false while MainCanvas is
     * frozen.
     */
    public final boolean overlapsWith(Actor other) {
        if (MainCanvas.isFrozen()) {
            return false;
        } else {
            this.loadBox(1, boxBuf);
            other.loadBox(1, tmpBox);
            return Geometry.intersects(boxBuf, tmpBox);
        }
    }

    /**
     * Copies stats 10..13 of a record, which hold a box, into box and returns it.
     */
    public static short[] readBox(int actorId, short[] box) {
        System.arraycopy(SpriteTable.actorData, SpriteTable.actorOffset[actorId] + 10, box, 0, 4);
        return box;
    }

    /**
     * Reads a stat of the own record, else of parentSlot, else 0; every index reads 0 while
     * MainCanvas is frozen.
     */
    public final short readStat(int index) {
        if (MainCanvas.isFrozen()) {
            return 0;
        } else {
            return this.slotIndex < 0 ? readStatOf(index, this.parentSlot) : SpriteTable.actorData[SpriteTable.actorOffset[this.slotIndex] + (index & 255)];
        }
    }

    /**
     * Returns 0 for a negative slot.
     */
    public static short readStatOf(int index, int slot) {
        return slot < 0 ? 0 : SpriteTable.actorData[SpriteTable.actorOffset[slot] + (index & 255)];
    }

    /**
     * Kind 1 takes partValues[0..3], any other kind partValues[4..7], then offsets by the pixel
     * position to give a world box as left, top, right, bottom.
     */
    public final void loadBox(int kind, short[] box) {
        int offset = kind == 1 ? 0 : 4;
        System.arraycopy(this.animation.partValues, offset, box, 0, 4);
        Geometry.offset(box, this.posX >> 8, this.posY >> 8);
    }

    /**
     * Same selection as loadBox but left relative to the actor's origin.
     */
    public final void loadBoxAlt(int kind, short[] box) {
        int offset = kind == 1 ? 0 : 4;
        System.arraycopy(this.animation.partValues, offset, box, 0, 4);
    }

    /**
     * Identical to loadBoxAlt.
     */
    public final void loadBoxOther(int kind, short[] box) {
        int offset = kind == 1 ? 0 : 4;
        System.arraycopy(this.animation.partValues, offset, box, 0, 4);
    }

    /**
     * Reads four signed bytes from the current frame: velocity X and Y and acceleration X and Y in
     * pixels, scaled by 256. X parts are negated when facing left, so a frame value of 3 gives
     * velX 768 facing right or -768 facing left.
     */
    public final void applyFrameOffsets() {
        byte[] motion = this.animation.getSpriteData();
        this.velX = motion[0] << 8;
        this.velY = motion[1] << 8;
        this.accelX = motion[2] << 8;
        this.accelY = motion[3] << 8;
        if (this.hasFlag(Integer.MIN_VALUE | 1)) {
            this.velX = -this.velX;
            this.accelX = -this.accelX;
        }
    }

    /**
     * Switches to newAction and records it in record stat 3, in prevAction and in stats[25] and
     * stats[26]; -1 is rejected with false. Clearing sprite flags 0..3 and animTick restarts the
     * action's timing. Action 124 also sets flag bit 21.
     */
    public boolean setAction(int newAction) {
        if (newAction == -1) {
            return false;
        }
        this.writeStat((short)3, newAction);
        this.prevAction = this.action;
        this.action = newAction;
        this.animation.clearFlags(15);
        this.setLinkIds((short)this.prevAction, (short)this.action);
        this.animTick = 0;
        if (newAction == 124) {
            this.addFlags(1075838976);
        }

        // Entering action 4 drops wasHit while flag bit 6 stays set.
        if (newAction == 4 && this.hasFlag(Integer.MIN_VALUE | 64)) {
            this.wasHit = false;
        }

        return true;
    }

    /**
     * Facing and position reach the sprite before selectAction. Frame motion is copied only when
     * flag bit 22 is already set; the flag is set afterwards, so later calls always copy it.
     */
    public final void changeAnim(int animId) {
        this.frameId = animId;
        if (this.animation == null) {
            // Without a sprite only frameId changes; the flags and overrideSpeed stay as they
            // were.
            System.out.println("actorID>>>" + this.slotIndex + ">>>>的动画数据为null");
        } else {
            this.animation.facing = this.facingSign();
            this.animation.setPosition(this.posX >> 8, this.posY >> 8);
            this.animation.selectAction(animId);
            if (this.hasFlag(1077936128)) {
                this.applyFrameOffsets();
            }

            this.addFlags(1077936128);
            // Any direction set before this call is dropped, so callers such as tryApplyAction set
            // overrideSpeed afterwards.
            this.overrideSpeed = 0;
        }
    }

    /**
     * Sets sprite flags from variant before selecting anim, then forces sequence entry frame
     * unless it is -1; without a sprite nothing changes, not even frameId.
     */
    public final void setAnimWithData(int anim, int variant, int frame) {
        if (this.animation == null) {
            return;
        }
        this.animation.setFlags(variant);
        this.changeAnim(anim);
        if (frame != -1) {
            this.animation.sequenceIndex = frame;
        }

    }

    /**
     * Advances the sprite one tick; nothing happens without a sprite.
     */
    public final void tickAnim() {
        if (this.animation == null) {
            return;
        }
        this.animation.advance();
    }

    /**
     * Starts this actor's script when the player's kind-1 box meets the box stored in this actor's
     * record, but only in screenState 4 with no actor moving or attacking and MainCanvas not
     * locked.
     */
    public final void checkTrigger() {
        if (MainCanvas.isLocked()) {
            return;
        }

        if (MainCanvas.screenState == 4 && Level.movingActors == 0 && Level.attackingActors == 0) {
            boolean inSight = this.inSlotBox(MainCanvas.player);
            if (inSight) {
                this.engage();
            }
        }

    }

    /**
     * Starts the script for this actor unless the player has no health left. Any other script
     * actor is stopped first. Flag bit 1 is persisted so init will not reuse this record unless
     * forced.
     */
    public final void engage() {
        if (MainCanvas.player.stats[1] <= 0) {
            return;
        }

        if (MainCanvas.scriptActor != null && MainCanvas.scriptActor != this) {
            // Clearing targetFrame marks the old actor as no longer script-driven before it is
            // removed.
            MainCanvas.scriptActor.targetFrame = -1;
            MainCanvas.scriptActor.deactivate(false);
        }

        this.addFlags(Integer.MIN_VALUE | 2);
        if (this.slotIndex >= 0) {
            this.writeStat((short)2, this.flags & 805306623);
        }

        MainCanvas.scriptIndex = MainCanvas.scriptFor(this.slotIndex);
        MainCanvas.scriptActorSlot = this.slotIndex;
        MainCanvas.scriptActor = this;
        MainCanvas.scriptTime = -1;
    }

    /**
     * Plays this actor's key list of the running script. The loop moves frameIndex to the key
     * whose time equals MainCanvas.scriptTime, or to the key just before it, and applies an exact
     * match only when scriptTick is a multiple of 3. After that an actor with no motion is placed
     * by linear interpolation toward the next key, and one with motion is moved by its velocity
     * and acceleration.
     */
    public final void advanceFrame() {
        if (MainCanvas.isLocked()) {
            return;
        }

        // Each key is 9 bytes: time, animation, x, y and flags.
        byte[] keys = SpriteTable.scriptData[MainCanvas.scriptIndex][this.targetFrame];
        int keyCount = keys.length / 9;
        int offset;

        while (true) {
            offset = this.frameIndex * 9;
            byte keyFlags = keys[offset + 8];
            if (MainCanvas.scriptTime == Geometry.toShort(keys[offset + 0], keys[offset + 0 + 1])) {
                if (MainCanvas.scriptTick % 3 == 0) {
                    // Key flag bit 1 clears actor bit 3, otherwise it is set; key flag bit 0 sets
                    // facing left, otherwise right.
                    if ((keyFlags & 2) == 2) {
                        this.clearFlags(Integer.MIN_VALUE | 8);
                    } else {
                        this.addFlags(Integer.MIN_VALUE | 8);
                    }

                    if ((keyFlags & 1) == 1) {
                        this.addFlags(Integer.MIN_VALUE | 1);
                    } else {
                        this.clearFlags(Integer.MIN_VALUE | 1);
                    }

                    // Key flag bit 3 ends this actor's part in the script; bit 2 also deactivates
                    // it unless it is the actor that started the script.
                    if ((keyFlags & 8) == 8) {
                        this.targetFrame = -1;
                        return;
                    }

                    if ((keyFlags & 4) == 4 && this.slotIndex != MainCanvas.scriptActorSlot) {
                        this.targetFrame = -1;
                        this.deactivate(false);
                        return;
                    }

                    int anim = keys[offset + 2] & 255;
                    // Key coordinates are pixels.
                    this.posX = Geometry.toShort(keys[offset + 4], keys[offset + 4 + 1]) << 8;
                    this.posY = Geometry.toShort(keys[offset + 6], keys[offset + 6 + 1]) << 8;
                    // For class type 2, the key's animation byte also drives ScreenEffects. Values
                    // 1 and 2 start and end slow motion; 9, 10 and 11 set modes 1, 2 and 0. Any value
                    // other than 12 and 13 calls onScriptTrigger when animId is 3.
                    if (SpriteTable.classTypes[this.classId] == 2) {
                        if (anim == 1) {
                            ScreenEffects.setSlowMotion(true);
                        } else if (anim == 2) {
                            ScreenEffects.setSlowMotion(false);
                        }

                        if (anim == 9) {
                            ScreenEffects.setMode(1);
                        } else if (anim == 10) {
                            ScreenEffects.setMode(2);
                        } else if (anim == 11) {
                            ScreenEffects.setMode(0);
                        } else if (anim != 12 && anim != 13 && this.animId == 3) {
                            MainCanvas.onScriptTrigger();
                        }
                    }

                    this.changeAnim(anim);
                }
                break;
            }

            // Stops searching when scriptTime is past the last key's time, compared as unsigned,
            // or lies strictly between this key and the next.
            if (MainCanvas.scriptTime > (Geometry.toShort(keys[keys.length - 9 + 0], keys[keys.length - 9 + 0 + 1]) & 0xffff) || MainCanvas.scriptTime > Geometry.toShort(keys[offset + 0], keys[offset + 0 + 1]) && MainCanvas.scriptTime < Geometry.toShort(keys[offset + 0 + 9], keys[offset + 0 + 1 + 9])) {
                break;
            }

            // Before this key's time: step back; running past the first key clears actor bit 3 and
            // stops at key 0.
            if (MainCanvas.scriptTime < Geometry.toShort(keys[offset + 0], keys[offset + 0 + 1])) {
                --this.frameIndex;
                if (this.frameIndex < 0) {
                    this.clearFlags(Integer.MIN_VALUE | 8);
                    this.frameIndex = 0;
                    return;
                }
                continue;
            }

            // At or past the next key's time: step forward and test again.
            if (MainCanvas.scriptTime >= Geometry.toShort(keys[offset + 0 + 9], keys[offset + 0 + 1 + 9])) {
                ++this.frameIndex;
            }
        }

        // Key times count in units of 3 ticks. For keys at times 10 and 20 with x 100 and 160,
        // scriptTick 45 gives duration 30, elapsed 15 and x = 100 + 60 * 15 / 30 = 130 px; the
        // shift applies to the whole sum. At the last key the position is left as is.
        if (this.velX == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
            if (this.frameIndex >= keyCount - 1) {
                return;
            }

            short startX = Geometry.toShort(keys[offset + 4], keys[offset + 4 + 1]);
            short startY = Geometry.toShort(keys[offset + 6], keys[offset + 6 + 1]);
            short endX = Geometry.toShort(keys[offset + 4 + 9], keys[offset + 4 + 9 + 1]);
            short endY = Geometry.toShort(keys[offset + 6 + 9], keys[offset + 6 + 9 + 1]);
            int duration = (Geometry.toShort(keys[offset + 0 + 9], keys[offset + 0 + 1 + 9]) - Geometry.toShort(keys[offset + 0], keys[offset + 0 + 1])) * 3;
            int elapsed = MainCanvas.scriptTick - Geometry.toShort(keys[offset + 0], keys[offset + 0 + 1]) * 3;
            this.posX = startX + (endX - startX) * elapsed / duration << 8;
            this.posY = startY + (endY - startY) * elapsed / duration << 8;
        } else {
            // Moving actors ignore key positions between keys and follow their own motion, slowed
            // by scaleSpeed.
            this.velX += scaleSpeed(this.accelX);
            this.velY += scaleSpeed(this.accelY);
            this.posX += scaleSpeed(this.velX);
            this.posY += scaleSpeed(this.velY);
        }

    }

    /**
     * While ScreenEffects runs in slow motion, every speed runs at one third, truncated toward zero: 768
     * becomes 256 and 2 becomes 0.
     */
    public static int scaleSpeed(int speed) {
        return ScreenEffects.slowMotion ? speed / 3 : speed;
    }

    /**
     * Offers this actor to Level.tryCollect when it has a sprite type, is not already removed and
     * the level is unlocked; stats[25] and stats[26] become -1 either way, and the result is true
     * only when the collect removed it.
     */
    public final boolean tryPickup() {
        if (this.spriteType > -1 && !this.removed && !Level.locked) {
            Level.tryCollect(this);
            this.clearLinkIds();
            if (this.removed) {
                return true;
            }
        }

        return false;
    }

    /**
     * frameId goes to stats[26] and animId to stats[25]; setAction passes the previous action
     * first.
     */
    private void setLinkIds(short frameId, short animId) {
        this.stats[25] = animId;
        this.stats[26] = frameId;
    }

    private void clearLinkIds() {
        this.stats[25] = -1;
        this.stats[26] = -1;
    }

    /**
     * Builds a key word and moves the viewport toward this actor. Bits 24 and up come from
     * pendingKeys; the low byte and the second byte each come from pendingKeys when that byte is
     * not 0, else from keyInput; bits 16..23 are dropped.
     */
    public final void updateCamera() {
        int highBits = pendingKeys & ~0xffffff;
        int withVertical = highBits | ((pendingKeys & 0xff) != 0 ? pendingKeys : this.keyInput) & 0xff;
        int keys = withVertical | ((pendingKeys & 0xff00) != 0 ? pendingKeys : this.keyInput) & 0xff00;
        if ((keys & 268435456) == 0 && (keys & 1073741824) == 0) {
            // Low byte 8 means no vertical offset; each step from 8 moves the target 20 px, so 10
            // puts it 40 px above the actor. Skipped when bit 28 or 30 is set.
            this.targetY = (this.posY >> 8) - ((keys & 255) - 8) * 20;
        }

        // The second byte works the same way at 15 px per step: 10 gives a look-ahead of 30 px,
        // subtracted from X. It is mirrored when facing left, but not when pendingKeys supplied
        // that byte.
        int lookAhead = ((keys & 0xff00) - 2048 >> 8) * 15;
        if (this.facingSign() == -1 && (pendingKeys & 0xff00) == 0) {
            lookAhead = -lookAhead;
        }

        int camX = (this.posX >> 8) - lookAhead;
        // Bit 25 fixes X, bit 26 fixes Y and bit 27 fixes both; fixing X also holds the actor
        // inside the screen range with clampCamera.
        if ((keys & 33554432) != 0) {
            camX = lockX;
            this.clampCamera();
        } else if ((keys & 67108864) != 0) {
            this.targetY = lockY;
        } else if ((keys & 134217728) != 0) {
            camX = lockX;
            this.targetY = lockY;
            this.clampCamera();
        }

        // Bit 30 overrides the others and keeps the viewport on its current center.
        if ((keys & 1073741824) != 0) {
            camX = Viewport.centerX;
            this.targetY = Viewport.centerY;
        }

        Viewport.moveTo(camX, this.targetY);
        // pendingKeys lasts until none of bits 25 to 30 is set, so a lock set there holds across
        // calls.
        if ((keys & 33554432) == 0 && (keys & 67108864) == 0 && (keys & 134217728) == 0 && (keys & 268435456) == 0 && (keys & 1073741824) == 0 && (keys & 536870912) == 0) {
            pendingKeys = 0;
        }

    }

    /**
     * Keeps the actor within 120 px either side of Viewport.centerX, inset by the box edge behind it.
     * The whole sum is shifted, because + binds tighter than <<. Speed is zeroed only when moving
     * toward the edge, so moving back in is never blocked.
     */
    public final void clampCamera() {
        short[] boxes;
        int edge;
        if (this.facingSign() == 1) {
            boxes = this.animation.partValues;
            edge = 0;
        } else {
            boxes = this.animation.partValues;
            edge = 2;
        }

        // partValues[0] is the box's left edge and [2] its right; facing right uses the left edge.
        // With centerX 200 and an edge of -10, the lower limit is (200 - 120 + 10) << 8, pixel 90.
        short halfWidth = boxes[edge];
        if (this.posX <= Viewport.centerX - 120 + Math.abs(halfWidth) << 8 && this.velX <= 0) {
            this.posX = Viewport.centerX - 120 + Math.abs(halfWidth) << 8;
            this.accelX = 0;
            this.velX = 0;
        } else if (this.posX >= Viewport.centerX + 120 - Math.abs(halfWidth) << 8 && this.velX >= 0) {
            this.posX = Viewport.centerX + 120 - Math.abs(halfWidth) << 8;
            this.accelX = 0;
            this.velX = 0;
        }

    }

    /**
     * Applies the clampCamera limit against targetBox's left and right edges instead of the screen
     * range, but only while this actor's kind-1 box is inside Viewport.bounds. The whole sum is
     * shifted, as in clampCamera.
     */
    public final void collideBox(short[] targetBox) {
        this.loadBox(1, boxBuf);
        boolean inView = Geometry.intersects(Viewport.bounds, boxBuf);
        if (inView) {
            short[] boxes;
            int edge;
            if (this.facingSign() == 1) {
                boxes = this.animation.partValues;
                edge = 0;
            } else {
                boxes = this.animation.partValues;
                edge = 2;
            }

            short halfWidth = boxes[edge];
            if (this.posX <= targetBox[0] + Math.abs(halfWidth) << 8 && this.velX <= 0) {
                this.posX = targetBox[0] + Math.abs(halfWidth) << 8;
                this.accelX = 0;
                this.velX = 0;
            } else if (this.posX >= targetBox[2] - Math.abs(halfWidth) << 8 && this.velX >= 0) {
                this.posX = targetBox[2] - Math.abs(halfWidth) << 8;
                this.accelX = 0;
                this.velX = 0;
            }

        }
    }

    /**
     * Counts down once per call and stays at 0.
     */
    public final void decayStun() {
        --this.stunTimer;
        if (this.stunTimer <= 0) {
            this.stunTimer = 0;
        }

    }

    /**
     * Changes animation while one box coordinate stays fixed in the world. animFrame and duration
     * are indices into animation.partValues for X and Y, or -1 to skip. The old value is added before
     * the change and the new one subtracted after it.
     */
    public final void moveWithOffset(int offsetIdx, int animFrame, int duration) {
        if (animFrame != -1) {
            this.posX += this.animation.partValues[animFrame] << 8;
        }

        if (duration != -1) {
            this.posY += this.animation.partValues[duration] << 8;
        }

        this.changeAnim(offsetIdx);
        if (animFrame != -1) {
            this.posX -= this.animation.partValues[animFrame] << 8;
        }

        if (duration != -1) {
            this.posY -= this.animation.partValues[duration] << 8;
        }

    }

    /**
     * Clears movement options, pending velocity, collision bits and the clip box.
     */
    public final void resetBox() {
        this.moveFlags = 0;
        this.pendingVX = 0;
        this.pendingVY = 0;
        this.collisionFlags = 0;
        this.setClipBox(null);
    }

    /**
     * A given box is copied and enables clipping for the next sweepBox; null sets limits of
     * ±32767.
     */
    public final void setClipBox(short[] box) {
        if (box == null) {
            this.limitBox[0] = -32767;
            this.limitBox[1] = -32767;
            this.limitBox[2] = 32767;
            this.limitBox[3] = 32767;
            this.hasBounds = false;
        } else {
            System.arraycopy(box, 0, this.limitBox, 0, 4);
            this.hasBounds = true;
        }
    }

    /**
     * Runs one movement step. With moveFlags bit 24, computeMove sets deltaX and deltaY from the
     * tile sweep and scanTiles refreshes the contact flags for the box at its destination;
     * otherwise the deltas are the scaled velocity with no tile checks. applyPending then moves
     * the actor, onUpdate runs, and pending velocity is cleared so it lasts only this step.
     */
    public final void integrate() {
        if ((this.moveFlags & 16777216) != 0) {
            this.computeMove();
            this.loadBox(1, boxBuf);
            if (this.deltaX != 0) {
                // Deltas are in 1/256 px; >> 8 turns the scaled shift into pixels.
                boxBuf[0] += scaleSpeed(this.deltaX) >> 8;
                boxBuf[2] += scaleSpeed(this.deltaX) >> 8;
            }

            if (this.deltaY != 0) {
                boxBuf[1] += scaleSpeed(this.deltaY) >> 8;
                boxBuf[3] += scaleSpeed(this.deltaY) >> 8;
            }

            this.scanTiles(boxBuf, this.facingSign());
        } else {
            this.collisionFlags = 0;
            this.deltaX = scaleSpeed(this.velX);
            this.deltaY = scaleSpeed(this.velY);
        }

        this.applyPending();
        this.onUpdate();
        this.pendingVX = 0;
        this.pendingVY = 0;
    }

    /**
     * moveFlags bit 5 (32) holds position and velocity for this step; the deltas are cleared either
     * way.
     */
    public final void applyPending() {
        if ((this.moveFlags & 32) == 0) {
            this.posX += scaleSpeed(this.deltaX);
            this.posY += scaleSpeed(this.deltaY);
            this.velX += scaleSpeed(this.accelX);
            this.velY += scaleSpeed(this.accelY);
        }

        this.deltaX = this.deltaY = 0;
    }

    /**
     * Unlike applyPending this ignores moveFlags and collision; position moves first, so a change
     * of acceleration first shows in position on the next call.
     */
    public final void applyVelocity() {
        this.posX += scaleSpeed(this.velX);
        this.posY += scaleSpeed(this.velY);
        this.velX += scaleSpeed(this.accelX);
        this.velY += scaleSpeed(this.accelY);
    }

    /**
     * Runs one step with a fixed velY of 25600, 100 px, and then leaves velY at 0 rather than its
     * earlier value.
     */
    public final void dashStep() {
        this.velY = 25600;
        this.integrate();
        this.velY = 0;
    }

    /**
     * Turns the actor around without moving its kind-1 box. The origin shifts by left + right so
     * the mirrored edges -right and -left land on the old ones: edges -10 and 6 at x 100 become -6
     * and 10 at x 96, still 90..106. Parts 4, 6, 8 and 9 are negated in place; nothing happens
     * while frozen.
     */
    public final void bounceOff() {
        if (MainCanvas.isFrozen()) {
            return;
        }

        short left = this.animation.partValues[0];
        short right = this.animation.partValues[2];
        this.posX += left + right << 8;
        this.animation.setPart(0, -right);
        this.animation.setPart(2, -left);
        short extraFirst = this.animation.partValues[8];
        short extraSecond = this.animation.partValues[9];
        this.animation.setPart(8, -extraFirst);
        this.animation.setPart(9, -extraSecond);
        short hitLeft = this.animation.partValues[4];
        short hitRight = this.animation.partValues[6];
        this.animation.setPart(4, -hitLeft);
        this.animation.setPart(6, -hitRight);
        this.faceBySign(-this.facingSign());
        this.animation.facing = this.facingSign();
        this.velX = -this.velX;
        this.accelX = -this.accelX;
    }

    /**
     * Resets every contact flag written by scanTiles.
     */
    public final void clearCollisionFlags() {
        this.hitBelow = this.blockedAbove = this.wallBehind = this.solidAhead = this.wallAhead = this.hitWall = false;
        this.ladderAtHead = this.ladderBelow = this.ledgeAhead = this.floorBehind = this.floorAhead = false;
    }

    /**
     * Probes the 16 px tiles around box, given in world pixels, and sets contact flags relative to
     * dir. wallAhead and solidAhead belong to the column ahead and wallBehind to the column behind.
     * hitBelow and the floor flags belong to the row under, blockedAbove to the row above. box[1]
     * may be raised to 1 in place.
     */
    public final void scanTiles(short[] box, int dir) {
        this.clearCollisionFlags();
        // Only a box whose bottom lies inside the map height is probed; any other box just sets
        // hitWall.
        if (box[3] < Resources.mapRenderer.tileMap.pixelHeight - 1 && box[3] >= 1) {
            // Raising the top to 1 keeps the row above at index 0 or more.
            if (box[1] < 1) {
                box[1] = 1;
            }

            // At the map's side borders the flags follow dir: the border ahead sets wallAhead and
            // solidAhead, and the border behind sets wallBehind.
            if (box[0] <= 1) {
                if (dir > 0) {
                    this.wallBehind = true;
                } else {
                    this.wallAhead = true;
                    this.solidAhead = true;
                }
            }

            if (box[2] >= Resources.mapRenderer.tileMap.pixelWidth - 1) {
                if (dir < 0) {
                    this.wallBehind = true;
                } else {
                    this.wallAhead = true;
                    this.solidAhead = true;
                }
            }

            // Tiles are 16 px; the outer values are the tiles one pixel past each edge, so a box
            // ending at pixel 47 has rightCol 2 and outerRight 3.
            int leftCol = box[0] / 16;
            int rightCol = box[2] / 16;
            int topRow = box[1] / 16;
            int bottomRow = box[3] / 16;
            int midCol = (box[0] + box[2]) / 32;
            int midRow = (box[1] + box[3]) / 32;
            int outerLeft = (box[0] - 1) / 16;
            int outerRight = (box[2] + 1) / 16;
            int outerTop = (box[1] - 1) / 16;
            int outerBottom = (box[3] + 1) / 16;
            int frontCol;
            int backCol;
            int frontOuter;
            int backOuter;
            int edgeOffset;
            // edgeOffset puts ledgeX on the front column's outer pixel: pixel 15 of the tile when
            // facing right, pixel 0 when facing left.
            if (dir > 0) {
                frontCol = rightCol;
                backCol = leftCol;
                frontOuter = outerRight;
                backOuter = outerLeft;
                edgeOffset = 15;
            } else {
                frontCol = leftCol;
                backCol = rightCol;
                frontOuter = outerLeft;
                backOuter = outerRight;
                edgeOffset = 0;
            }

            int topIndex = topRow * Resources.mapRenderer.tileMap.columns;
            int bottomIndex = bottomRow * Resources.mapRenderer.tileMap.columns;
            byte centerTile = Resources.mapRenderer.tileMap.layer2[bottomIndex + midCol];
            // Type 14 under the box's center sets hitWall and stops the scan with the other flags
            // false.
            if ((centerTile & 63) == 14) {
                this.hitWall = true;
                return;
            }

            // Column in front of the box.
            int index = topIndex + frontOuter;
            int row = topRow - 1;
            while (row != bottomRow) {
                ++row;
                byte tile = Resources.mapRenderer.tileMap.layer2[index];
                // Types 10 and up, except 17, count as wall, read through mask 127; type 10 alone
                // also counts as solid.
                if ((tile & 127) >= 10 && (tile & 127) != 17) {
                    this.wallAhead = true;
                    if ((tile & 127) == 10) {
                        this.solidAhead = true;
                    }
                }

                index += Resources.mapRenderer.tileMap.columns;
            }

            // Ledges in the upper half of the front column.
            index = topIndex + frontOuter;
            row = topRow - 1;
            while (row != midRow) {
                ++row;
                byte tile = Resources.mapRenderer.tileMap.layer2[index];
                // Type 11 with an open tile (type below 10) above it is a ledge; type 16 in the
                // same place records the point but does not set ledgeAhead. ledgeY is the last
                // pixel above that row.
                if ((tile & 63) == 11) {
                    if ((Resources.mapRenderer.tileMap.layer2[index - Resources.mapRenderer.tileMap.columns] & 127) < 10) {
                        this.ledgeAhead = true;
                        this.ledgeX = frontCol * 16 + edgeOffset << 8;
                        this.ledgeY = row * 16 - 1 << 8;
                    }
                } else if ((tile & 63) == 16 && (Resources.mapRenderer.tileMap.layer2[index - Resources.mapRenderer.tileMap.columns] & 127) < 10) {
                    this.ledgeX = frontCol * 16 + edgeOffset << 8;
                    this.ledgeY = row * 16 - 1 << 8;
                }

                index += Resources.mapRenderer.tileMap.columns;
            }

            // Row under the box.
            index = bottomIndex + frontCol;
            if (outerBottom > bottomRow) {
                index += Resources.mapRenderer.tileMap.columns;
            }

            int col = frontCol + dir;
            while (col != backCol) {
                col -= dir;
                byte tile = Resources.mapRenderer.tileMap.layer2[index];
                if ((tile & 63) == 11) {
                    // ledgeDir points away from the neighbour in dir when that neighbour is open.
                    this.ledgeDir = (Resources.mapRenderer.tileMap.layer2[index + dir] & 63) < 10 ? -dir : dir;
                }

                if ((tile & 63) == 2) {
                    this.ladderBelow = true;
                    this.ledgeX = col * 16 + 8 << 8;
                    this.ledgeY = bottomRow * 16 + 16 - 1 << 8;
                }

                // Floor means wall types (10 and up except 17), types 4..9, or type 17 only while
                // the last sweep moved downward (grounded).
                if ((tile & 127) >= 10 && (tile & 127) != 17 || isWallTile(tile) || this.grounded && (tile & 127) == 17) {
                    this.hitBelow = true;
                    if (col == frontCol) {
                        this.floorAhead = true;
                    }

                    if (col == backCol) {
                        this.floorBehind = true;
                    }

                    if ((tile & 63) == 14) {
                        this.hitWall = true;
                    }
                }

                index -= dir;
            }

            // Column behind the box.
            index = topIndex + backOuter;
            row = topRow - 1;
            while (row != bottomRow) {
                ++row;
                byte tile = Resources.mapRenderer.tileMap.layer2[index];
                if ((tile & 127) >= 10) {
                    this.wallBehind = true;
                }

                index += Resources.mapRenderer.tileMap.columns;
            }

            // The empty loop only leaves lastRow equal to bottomRow, used for the ladder point
            // below.
            int lastRow;
            for (lastRow = topRow - 1; lastRow != bottomRow; lastRow++) {}

            // Row above the box.
            int aboveIndex = topIndex + frontCol;
            int rowIndex = topIndex + frontCol;
            if (outerTop < topRow) {
                aboveIndex -= Resources.mapRenderer.tileMap.columns;
            }

            col = frontCol + dir;
            while (col != backCol) {
                col -= dir;
                byte above = Resources.mapRenderer.tileMap.layer2[aboveIndex];
                byte current = Resources.mapRenderer.tileMap.layer2[rowIndex];
                // Type 11 above with a type of 10 or more beside it in dir marks a ledge one pixel
                // outside that column, except at the back column.
                if ((above & 63) == 11 && (Resources.mapRenderer.tileMap.layer2[aboveIndex + dir] & 63) >= 10 && col != backCol) {
                    this.ledgeAhead = true;
                    this.ledgeY = outerTop * 16 - 1 << 8;
                    this.ledgeX = col * 16 + (dir > 0 ? -1 : 16) << 8;
                }

                if ((current & 63) == 2) {
                    this.ladderAtHead = true;
                    this.ledgeX = col * 16 + 8 << 8;
                    this.ledgeY = (lastRow + 1) * 16 - 1 << 8;
                }

                if ((above & 127) >= 10 && (above & 127) != 17) {
                    this.blockedAbove = true;
                }

                aboveIndex -= dir;
                rowIndex -= dir;
            }

            // After the walk, aboveIndex + dir is the tile above the back column; a wall there
            // cancels the ledge when the head is also blocked.
            if (this.blockedAbove && this.ledgeAhead && (Resources.mapRenderer.tileMap.layer2[aboveIndex + dir] & 127) >= 10) {
                this.ledgeAhead = false;
            }

            return;
        }

        this.hitWall = true;
    }

    /**
     * Types 4..9 in the low 6 bits.
     */
    public static boolean isWallTile(int tile) {
        return (tile & 63) >= 4 && (tile & 63) <= 9;
    }

    /**
     * Computes this step's deltaX and deltaY from velocity plus pending velocity, cut short by
     * tiles and the clip box and snapped onto ground. A box with zero width or height returns at
     * once, leaving the deltas unchanged.
     */
    public final void computeMove() {
        this.collisionFlags = 0;
        this.loadBox(1, this.curBox);
        if (this.curBox[0] == this.curBox[2] || this.curBox[1] == this.curBox[3]) {
            return;
        }

        int targetVX = this.velX + this.pendingVX;
        int targetVY = this.velY + this.pendingVY;
        // With moveFlags bit 0 and no vertical speed, a 20 px vertical probe (5120 >> 8) is swept,
        // upward when facingRight.
        if (this.velY == 0 && (this.moveFlags & 1) != 0) {
            this.collisionFlags |= 1;
            targetVY = this.facingRight ? -5120 : 5120;
        }

        // Only the leading edges move: sideX 2, the right edge, when moving right or still, else
        // 0; sideY 3, the bottom, when moving down or still, else 1.
        int sideX = targetVX >= 0 ? 2 : 0;
        int sideY = targetVY >= 0 ? 3 : 1;
        System.arraycopy(this.curBox, 0, this.scratchBox, 0, 4);
        // >> 8 rounds toward minus infinity, so a velocity of -1 still moves the edge 1 px.
        this.scratchBox[sideX] += targetVX >> 8;
        this.scratchBox[sideY] += targetVY >> 8;
        int result = this.sweepBox(this.curBox, this.scratchBox, sideX, sideY);
        this.collisionFlags |= result;
        this.resolvedBox[0] = this.scratchBox[0];
        this.resolvedBox[1] = this.scratchBox[1];
        this.resolvedBox[2] = this.scratchBox[2];
        this.resolvedBox[3] = this.scratchBox[3];
        if ((this.moveFlags & 4) != 0) {
            this.collisionFlags |= result;
        }

        this.origBox[0] = this.curBox[0];
        this.origBox[1] = this.curBox[1];
        this.origBox[2] = this.curBox[2];
        this.origBox[3] = this.curBox[3];
        this.resolvedBox[0] = this.scratchBox[0];
        this.resolvedBox[1] = this.scratchBox[1];
        this.resolvedBox[2] = this.scratchBox[2];
        this.resolvedBox[3] = this.scratchBox[3];
        // Whole pixels each leading edge moved after the sweep.
        int movedX = this.resolvedBox[sideX] - this.origBox[sideX];
        int movedY = this.resolvedBox[sideY] - this.origBox[sideY];
        // Not rising: the foot point, origin plus movement, is snapped one pixel above any ground
        // groundY finds there.
        if (this.velY >= 0) {
            int footX = (this.posX >> 8) + movedX;
            int footY = (this.posY >> 8) + movedY;
            int ground = this.groundY(footX, footY);
            if (ground >= 0) {
                movedY += ground - footY - 1;
                this.collisionFlags |= 8;
            }
        }

        // When an edge moved the full requested pixels the fixed-point value keeps its fraction;
        // otherwise the pixel distance is used. A request of 640 (2.5 px) with 2 px free keeps
        // 640; with 1 px free it gives 256.
        this.deltaX = targetVX >> 8 == movedX ? targetVX : movedX << 8;
        this.deltaY = targetVY >> 8 == movedY ? targetVY : movedY << 8;
    }

    /**
     * Pushes box sideways out of wall tiles and moves posX by the same amount. With a null probe
     * it tests the top corners: if only the left one is in a wall tile it scans leftward from the
     * right edge and moves the left edge, if only the right one it scans rightward from the left
     * edge, otherwise from the center. Later columns may set the edge again. Returns true when the
     * edge changed; box is modified in place.
     */
    public final boolean slideAlong(short[] probe, short[] box) {
        boolean leftWall = false;
        boolean rightWall = false;
        short[] original = new short[4];
        System.arraycopy(box, 0, original, 0, 4);
        if (probe == null) {
            probe = new short[4];
            leftWall = (1 << Resources.mapRenderer.tileMap.getTileType(box[0] / 16, box[1] / 16) & flagMaskWall) != 0;
            rightWall = (1 << Resources.mapRenderer.tileMap.getTileType(box[2] / 16, box[1] / 16) & flagMaskWall) != 0;
            if (leftWall == rightWall) {
                probe[0] = probe[2] = (short)((box[0] + box[2]) / 2);
                probe[3] = probe[1] = (short)((box[1] + box[3]) / 2);
            } else {
                probe[0] = probe[2] = leftWall ? box[2] : box[0];
                probe[3] = probe[1] = box[1];
            }
        }

        int side = 0;
        int startCol = probe[0] / 16;
        int endCol = box[2] / 16;
        int startRow = probe[1] / 16;
        int endRow = box[3] / 16;
        int step = 1;
        if (leftWall) {
            step = -1;
            side = 0;
            endCol = box[0] / 16;
        }

        if (rightWall) {
            step = 1;
            side = 2;
        }

        for (int col = startCol; col != endCol + step; col += step) {
            for (int row = startRow; row != endRow + 1; ++row) {
                if ((tileFlags(col, row) & 4) != 0) {
                    box[side] = (short)((col + dirOffsetX[side] << 4) + dirOffsetY[side]);
                    break;
                }
            }
        }

        int shift = box[side] - original[side];
        if (shift != 0) {
            this.posX += shift << 8;
            return true;
        }
        return false;
    }

    /**
     * Moves the leading edges of to from where from has them, stopping at blocking tiles, and
     * returns 4 for a horizontal stop and 8 for a vertical one. An active clip box is applied
     * first and then dropped, so it affects one sweep only.
     */
    public final int sweepBox(short[] from, short[] to, int sideX, int sideY) {
        int result = 0;
        if (to[sideX] == from[sideX] && to[sideY] == from[sideY]) {
            return 0;
        }

        if (this.hasBounds) {
            // An edge outside the limits is set to limitBox[sideX] or limitBox[sideY], the limit
            // on its own side.
            if (to[sideX] < this.limitBox[0] || to[sideX] > this.limitBox[2]) {
                to[sideX] = this.limitBox[sideX];
                result = 4;
            }

            if (to[sideY] < this.limitBox[1] || to[sideY] > this.limitBox[3]) {
                to[sideY] = this.limitBox[sideY];
                result |= 8;
            }

            this.setClipBox(null);
        }

        // Moving down, the near row is taken one pixel below the bottom edge. The steps come from
        // the side indices: side 0 or 1 gives -1, side 2 or 3 gives +1.
        int yBias = sideY >> 1;
        short nearX = from[sideX];
        int nearY = from[sideY] + yBias;
        short farX = from[2 - sideX];
        short farY = from[4 - sideY];
        short destX = to[sideX];
        short destY = to[sideY];
        int nearCol = nearX >> 4;
        int farCol = farX >> 4;
        int destCol = destX >> 4;
        int nearRow = nearY >> 4;
        int farRow = farY >> 4;
        int destRow = destY >> 4;
        int stepX = sideX - 1;
        int stepY = sideY - 2;
        // Columns the box already covers only test vertical blocking, from the near row on; from
        // the leading column on, every row is tested for horizontal blocking and rows from the
        // near row on for vertical blocking. With no change of row the scan starts at the leading
        // column.
        boolean checkX = nearRow == destRow;
        int col = checkX ? nearCol : farCol;
        int endCol = destCol + stepX;
        int endRow = destRow + stepY;
        // grounded records that this sweep moved downward; scanTiles reads it for type 17.
        this.grounded = stepY == 1;
        while (col != endCol) {
            if (!checkX) {
                checkX = col == nearCol;
            }

            boolean checkY = !checkX;
            int row = checkX ? farRow : nearRow;
            while (row != endRow) {
                if (!checkY) {
                    checkY = row == nearRow;
                }

                int tile = tileFlags(col, row);
                // Bit 8 blocks vertically both ways, bit 512 only while moving down. The edge
                // snaps to the tile and later columns stop at this row.
                if (checkY && ((tile & 8) != 0 || (tile & 512) != 0 && stepY == 1)) {
                    result |= 8;
                    to[sideY] = (short)((row + dirOffsetX[sideY] << 4) + dirOffsetY[sideY]);
                    endRow = row + stepY;
                    break;
                }

                // A horizontal stop ends the sweep at once, keeping any vertical stop found so
                // far.
                if (checkX && (tile & 4) != 0) {
                    to[sideX] = (short)((col + dirOffsetX[sideX] << 4) + dirOffsetY[sideX]);
                    return result | 4;
                }

                row += stepY;
            }

            col += stepX;
        }

        return result;
    }

    /**
     * Maps a tile type to bits: 4 for wall types, 8 for ledge-mask types, 512 for type 17. Wall
     * types are also in the ledge mask, so they give 4 | 8.
     */
    public static int tileFlags(int col, int row) {
        int tileBit = 1 << Resources.mapRenderer.tileMap.getTileType(col, row);
        int result = 0;
        if ((tileBit & flagMaskWall) != 0) {
            result = 4;
        }

        if ((tileBit & flagMaskLedge) != 0) {
            result |= 8;
        }

        if ((tileBit & flagMaskSolid) != 0) {
            result |= 512;
        }

        return result;
    }

    /**
     * Returns the pixel Y of the ground surface at pixel (x, y), or -1 when neither the tile at y
     * nor the tile at y + 1 is in set 5104 (types 4..9 and 12). On type 7 the row above is used
     * when it is also in the set. Types 4..6 rise over three tiles, 8 and 9 over two, 12 over one.
     */
    public final int groundY(int x, int y) {
        int col = x >> 4;
        int row = y >> 4;
        int tile = Resources.mapRenderer.tileMap.getTileType(col, row);
        int tileBit = 1 << tile;
        if ((tileBit & 5104) == 0) {
            row = y + 1 >> 4;
            tile = Resources.mapRenderer.tileMap.getTileType(col, row);
            tileBit = 1 << tile;
            if ((tileBit & 5104) == 0) {
                return -1;
            }
        } else if ((tileBit & 128) != 0) {
            tile = Resources.mapRenderer.tileMap.getTileType(col, --row);
            tileBit = 1 << tile;
            if ((tileBit & 5104) == 0) {
                row++;
                tile = Resources.mapRenderer.tileMap.getTileType(col, row);
                tileBit = 1 << tile;
            }
        }

        // Mask 4976 is the same set without tile 7, so tile 7 falls through to the top of its row.
        // TileMap.lastFlags bit 128 picks the slope direction. When that bit is clear, the offset
        // is mirrored and collision flag 64 is set; otherwise flag 128 is set.
        if ((tileBit & 4976) != 0) {
            int offsetInTile = x & 15;
            if ((TileMap.lastFlags & 128) == 0) {
                offsetInTile = 16 - offsetInTile;
                this.collisionFlags |= 64;
            } else {
                this.collisionFlags |= 128;
            }

            if ((tileBit & 112) != 0) {
                // For type 4 at offset 8: ((6 - 4) * 16 + 8) / 3 = 13, so the surface is 13 px
                // above the bottom of the row.
                return (row + 1 << 4) - ((6 - tile << 4) + offsetInTile) / 3;
            }

            if ((tileBit & 768) != 0) {
                // For type 8 at offset 4: (16 + 4) / 2 = 10 px above the row bottom.
                int surface = (row + 1 << 4) - ((9 - tile << 4) + offsetInTile) / 2;
                this.collisionFlags |= 256;
                return surface;
            }

            // Type 12: one pixel of height per pixel across.
            return (row + 1 << 4) - offsetInTile;
        }

        // Only type 7 reaches here: the top of its row.
        return row << 4;
    }

    /**
     * Tests this actor's kind-2 box against other's kind-1 box; null gives false.
     */
    public final boolean collidesWith(Actor other) {
        if (other != null) {
            this.loadBox(2, boxBuf);
            other.loadBox(1, tmpBox);
            return Geometry.intersects(boxBuf, tmpBox);
        }
        return false;
    }

    /**
     * Both kind-1 boxes; unlike overlapsWith, not affected by freezing.
     */
    public final boolean touches(Actor other) {
        if (other != null) {
            this.loadBox(1, boxBuf);
            other.loadBox(1, tmpBox);
            return Geometry.intersects(boxBuf, tmpBox);
        }
        return false;
    }

    /**
     * Copies hit data from source's current frame and sequence entry for tryApplyAction; all five
     * entries are written.
     */
    public final void snapshotStats(Actor source) {
        for(int i = 0; i < this.statSnapshot.length; ++i) {
            this.statSnapshot[i] = 255;
        }

        this.statSnapshot[0] = source.getAnimOffsetX();
        this.statSnapshot[1] = source.getAnimOffsetY();
        // Attribute C, signed by facing, is the push; attribute D plus source.stats[5] is what
        // tryApplyAction uses as damage.
        this.statSnapshot[2] = source.getAnimPower() * source.facingSign();
        this.statSnapshot[3] = source.getAnimRange() + source.stats[5];
        this.statSnapshot[4] = source.facingSign();
    }

    private int getAnimOffsetX() {
        return this.animation.getAttrA(this.frameId, this.animation.sequenceIndex);
    }

    private int getAnimOffsetY() {
        return this.animation.getAttrB(this.frameId, this.animation.sequenceIndex);
    }

    /**
     * 0 while MainCanvas is locked, which also makes hasPower false.
     */
    private int getAnimPower() {
        if (MainCanvas.isLocked()) {
            return 0;
        }
        return this.animation.getAttrC(this.frameId, this.animation.sequenceIndex);
    }

    private int getAnimRange() {
        return this.animation.getAttrD(this.frameId, this.animation.sequenceIndex);
    }

    public final boolean hasPower() {
        return this.getAnimPower() != 0;
    }

    /**
     * Sets the sprite's wait ticks from attribute B of the current frame.
     */
    public final void syncSpeed() {
        this.animation.waitTicks = this.getAnimOffsetY();
    }

    /**
     * Moves by attribute C pixels. Attribute D of 11 pushes opposite to facing and ignores
     * overrideSpeed; otherwise the direction is overrideSpeed when set, else facing. Classes with
     * flag 8 get it as pendingVX for the next collision step instead of a direct position change.
     */
    public final void applyHorizontalVelocity() {
        if (this.getAnimRange() == 11) {
            if (this.hasClassFlag(8)) {
                this.pendingVX = (this.getAnimPower() << 8) * -this.facingSign();
                return;
            }
            this.posX += (this.getAnimPower() << 8) * -this.facingSign();
        } else {
            int direction = this.overrideSpeed == 0 ? this.facingSign() : this.overrideSpeed;
            if (this.hasClassFlag(8)) {
                this.pendingVX = (this.getAnimPower() << 8) * direction;
                return;
            }
            this.posX += (this.getAnimPower() << 8) * direction;
        }

    }

    /**
     * Uses the attacker's wait ticks from the snapshot.
     */
    public final void applyEffectSpeed() {
        this.animation.waitTicks = this.statSnapshot[1];
    }

    /**
     * Uses the attacker's signed push; class flag 8 routes it through pendingVX.
     */
    public final void applyEffectPush() {
        if (this.hasClassFlag(8)) {
            this.pendingVX = this.statSnapshot[2] << 8;
            return;
        }
        this.posX += this.statSnapshot[2] << 8;
    }

    /**
     * Consumes a hit stored by hitTargets or tryHitPlayer. Flag bit 23 is cleared first, so a hit
     * applies at most once. statSnapshot[3] is the damage. Classes 32 and 86 keep their animation.
     */
    public final void tryApplyAction() {
        if (!this.hasFlag(1082130432)) {
            return;
        }

        this.clearFlags(1082130432);
        // A refused hit, from stun or no health, leaves the snapshot unused with the flag already
        // cleared.
        if (!this.tryHitReaction(this.statSnapshot[3])) {
            return;
        }

        if (this.classId != 32 && this.classId != 86) {
            if (MainCanvas.player == this && MainCanvas.player.action != 29) {
                ;
            }

            this.changeAnim(this.statSnapshot[0]);
        }

        // Set after changeAnim, which zeroes overrideSpeed.
        this.overrideSpeed = this.statSnapshot[4];
        this.applyEffectSpeed();
        this.applyEffectPush();
        this.actionDone = true;
    }

    /**
     * True only with a sprite whose current entry has data and whose frameTimer is 0.
     */
    public final boolean isAnimReady() {
        if (this.animation == null) {
            return false;
        }

        return this.animation.hasData(this.frameId, this.animation.sequenceIndex) && this.animation.frameTimer == 0;
    }

    // Hook for subclasses, called after each movement step.
    public void onUpdate() {
    }

    /**
     * Tests target's kind-1 box against the box in this actor's record, or in parentSlot's when
     * slotIndex is -1.
     */
    public final boolean inSlotBox(Actor target) {
        target.loadBox(1, boxBuf);
        if (this.slotIndex == -1) {
            readBox(this.parentSlot, tmpBox);
        } else {
            readBox(this.slotIndex, tmpBox);
        }

        return Geometry.intersects(boxBuf, tmpBox);
    }

    /**
     * Tests target's kind-1 box against this one on each side named in mask, bits 2 and 3
     * horizontal and bits 0 and 1 vertical, and returns the bits that overlap. When the two are
     * approaching, each box is first stretched by one step of velocity on the facing sides, then
     * restored. Bit 4 tests even when not approaching. A mask with none of bits 0..2 returns 0,
     * even with bit 3 set.
     */
    public final int raycastHits(Actor target, int mask) {
        int result = 0;
        if ((mask & 7) == 0) {
            return 0;
        }

        target.loadBox(1, boxBuf);
        this.loadBox(1, tmpBox);
        boolean always = (mask & 16) != 0;
        if ((mask & 4) == 4) {
            boolean approaching;
            int targetSide;
            int ownSide;
            // -2147483647 is bit 31 plus bit 0, so this is the facing-left flag.
            if (!this.hasFlag(-2147483647)) {
                approaching = !(target.velX >= 0 && this.velX <= 0 || target.posX < this.posX);
                targetSide = 0;
                ownSide = 2;
            } else {
                approaching = !(target.velX <= 0 && this.velX >= 0 || target.posX > this.posX);
                targetSide = 2;
                ownSide = 0;
            }

            if (always || approaching) {
                if (approaching) {
                    boxBuf[targetSide] += target.velX >> 8;
                    tmpBox[ownSide] += this.velX >> 8;
                }

                if (Geometry.intersects(boxBuf, tmpBox)) {
                    result = 4;
                }

                if (approaching) {
                    boxBuf[targetSide] -= target.velX >> 8;
                    tmpBox[ownSide] -= this.velX >> 8;
                }
            }
        }

        if ((mask & 8) == 8) {
            boolean approaching;
            int targetSide;
            int ownSide;
            if (!this.hasFlag(-2147483647)) {
                approaching = !(target.velX <= 0 && this.velX >= 0 || target.posX > this.posX);
                targetSide = 2;
                ownSide = 0;
            } else {
                approaching = !(target.velX >= 0 && this.velX <= 0 || target.posX < this.posX);
                targetSide = 0;
                ownSide = 2;
            }

            if (always || approaching) {
                if (approaching) {
                    boxBuf[targetSide] += target.velX >> 8;
                    tmpBox[ownSide] += this.velX >> 8;
                }

                if (Geometry.intersects(boxBuf, tmpBox)) {
                    result |= 8;
                }

                if (approaching) {
                    boxBuf[targetSide] -= target.velX >> 8;
                    tmpBox[ownSide] -= this.velX >> 8;
                }
            }
        }

        if ((mask & 1) == 1) {
            boolean approaching = !(target.velY <= 0 && this.velY >= 0 || (this.posY >> 8) + (this.animation.partValues[1] + this.animation.partValues[3]) / 2 < (target.posY >> 8) + target.animation.partValues[3]);
            if (always || approaching) {
                if (approaching) {
                    boxBuf[3] += target.velY >> 8;
                    tmpBox[1] += this.velY >> 8;
                }

                if (Geometry.intersects(boxBuf, tmpBox)) {
                    result |= 1;
                }

                if (approaching) {
                    boxBuf[3] -= target.velY >> 8;
                    tmpBox[1] -= this.velY >> 8;
                }
            }
        }

        if ((mask & 2) == 2) {
            boolean approaching = !(target.velY >= 0 && this.velY <= 0 || (this.posY >> 8) + (this.animation.partValues[3] + this.animation.partValues[1]) / 2 > (target.posY >> 8) + target.animation.partValues[1]);
            if (always || approaching) {
                if (approaching) {
                    boxBuf[1] += target.velY >> 8;
                    tmpBox[3] += this.velY >> 8;
                }

                if (Geometry.intersects(boxBuf, tmpBox)) {
                    result |= 2;
                }

                if (approaching) {
                    boxBuf[1] -= target.velY >> 8;
                    tmpBox[3] -= this.velY >> 8;
                }
            }
        }

        return result;
    }

    /**
     * Resolves this actor against the one it stands on and returns true unless other is null.
     * Falling with blockMask bit 1 lands it on other's top and stops it; rising with bit 0 places
     * it at other's bottom and reverses velY; with no vertical speed it only reports touching
     * other's top or bottom exactly. bumpBottom and bumpRight record these.
     */
    public final boolean tryGrabLink(Actor other) {
        if (other == null) {
            return false;
        }

        this.bumpLeft = -1;
        this.bumpTop = -1;
        this.bumpRight = -1;
        this.bumpBottom = -1;
        int offsetY = this.posY - other.posY >> 8;
        other.loadBoxOther(1, Actor.boxBuf);
        short[] otherBox = Actor.boxBuf;
        if (this.velY > 0) {
            if ((this.blockMask & 2) != 0) {
                this.posY = other.posY + (otherBox[1] << 8);
                this.bumpBottom = 10;
                this.deltaX = 0;
                this.velX = 0;
                this.deltaY = 0;
                this.velY = 0;
                this.accelY = 0;
                return true;
            }
        } else if (this.velY < 0) {
            if ((this.blockMask & 1) != 0) {
                this.posY = other.posY + (otherBox[3] << 8);
                this.velY = this.deltaY = -this.velY;
                this.bumpRight = 10;
                return true;
            }
        } else {
            if (offsetY + this.animation.partValues[3] == otherBox[1]) {
                this.bumpBottom = 10;
                return true;
            }

            if (offsetY + this.animation.partValues[1] == otherBox[3]) {
                this.bumpRight = 10;
                return true;
            }
        }

        // Bit 2, or bit 3 with the facing test reversed, places the actor one pixel beside other:
        // bumpLeft puts its left edge at other's right edge plus 1, bumpTop its right edge at
        // other's left edge minus 1.
        if ((this.blockMask & 4) != 0) {
            if (this.hasFlag(-2147483647)) {
                this.bumpLeft = 10;
            } else {
                this.bumpTop = 10;
            }

            if (this.bumpLeft == 10) {
                this.posX = other.posX + (other.animation.partValues[2] - this.animation.partValues[0] << 8);
                this.posX += 256;
                if (this.standingOn == null || this.standingOn.hasClassFlag(16)) {
                    return true;
                }
            } else {
                if (this.bumpTop != 10) {
                    return true;
                }

                this.posX = other.posX + (other.animation.partValues[0] - this.animation.partValues[2] << 8);
                this.posX -= 256;
                if (this.standingOn == null || this.standingOn.hasClassFlag(16)) {
                    return true;
                }
            }
        } else {
            if ((this.blockMask & 8) == 0) {
                return true;
            }

            if (!this.hasFlag(-2147483647)) {
                this.bumpLeft = 10;
            } else {
                this.bumpTop = 10;
            }

            if (this.bumpLeft == 10) {
                this.posX = other.posX + (other.animation.partValues[2] - this.animation.partValues[0] << 8);
                this.posX += 256;
                if (this.standingOn == null || this.standingOn.hasClassFlag(16)) {
                    return true;
                }
            } else {
                if (this.bumpTop != 10) {
                    return true;
                }

                this.posX = other.posX + (other.animation.partValues[0] - this.animation.partValues[2] << 8);
                this.posX -= 256;
                if (this.standingOn == null || this.standingOn.hasClassFlag(16)) {
                    return true;
                }
            }
        }

        // Reached only after a sideways placement with standingOn set and lacking class flag 16;
        // horizontal speed then stops.
        this.deltaX = 0;
        this.velX = 0;
        return true;
    }

    /**
     * Turns a resolution against standingOn into contact flags: bumpRight becomes blockedAbove and
     * bumpBottom becomes hitBelow.
     */
    public final void updateBump() {
        if (this.standingOn != null && this.tryGrabLink(this.standingOn)) {
            if (this.bumpRight == 10) {
                this.blockedAbove = true;
            }

            if (this.bumpBottom == 10) {
                this.hitBelow = true;
            }
        }

    }

    /**
     * Returns the actor for id, allocating and resetting one first when the id has no slot; null
     * when allocation fails.
     */
    public static Actor getOrCreate(int id, boolean spawn) {
        if (MainCanvas.slotOf[id] < 0) {
            Actor actor = MainCanvas.allocActor(id, spawn);
            if (actor == null) {
                return null;
            }

            actor.reset();
        }

        return MainCanvas.actors[MainCanvas.slotOf[id]];
    }

    /**
     * Per-frame base behaviour; false tells the caller to skip the rest. Returns false in
     * screenState 2, when tryPickup removes the actor (outside screenStates 15..19 and with
     * nothing moving or attacking), or while flag bit 5 is set; otherwise it applies any pending
     * hit and the frame's push.
     */
    public boolean updateAI() {
        if (MainCanvas.screenState == 2) {
            return false;
        }

        if (MainCanvas.screenState != 16 && MainCanvas.screenState != 19 && MainCanvas.screenState != 15 && MainCanvas.screenState != 17 && MainCanvas.screenState != 18 && Level.attackingActors == 0 && Level.movingActors == 0 && this.tryPickup()) {
            return false;
        }
        if (this.hasFlag(Integer.MIN_VALUE | 32)) {
            return false;
        }
        this.tryApplyAction();
        if (this.isAnimReady() && this.hasPower()) {
            this.applyHorizontalVelocity();
        }

        return true;
    }

    /**
     * Like hitTargets but for the player only: a non-empty kind-2 box meeting the player on a
     * ready frame sets the player's bit 23 and snapshot and syncs this sprite's wait ticks.
     */
    public final void tryHitPlayer() {
        this.loadBox(2, boxBuf);
        if (boxBuf[0] == boxBuf[2] || boxBuf[1] == boxBuf[3]) {
            return;
        }

        if (!this.isAnimReady()) {
            return;
        }

        if (this.collidesWith(MainCanvas.player)) {
            this.syncSpeed();
            MainCanvas.player.addFlags(1082130432);
            MainCanvas.player.snapshotStats(this);
        }
    }

    /**
     * Draws the sprite at the pixel position, then floating texts at screen coordinates (world
     * minus the Viewport offset), then the overhead animation.
     */
    public void renderActor(Graphics graphics) {
        if (this.animation == null) {
            return;
        }

        this.animation.setPosition(this.posX >> 8, this.posY >> 8);
        this.animation.drawRelative(graphics, null);
        this.renderTexts(graphics, (this.posX >> 8) - Viewport.offsetX, (this.posY >> 8) - Viewport.offsetY);
        this.renderPublicAnim(graphics);
    }

    /**
     * Tests box, placed relative to point (x, y) on the 256-per-pixel scale, against this actor's
     * local kind-1 box grown by margin pixels. The subtraction is shifted as a whole. With dx 10,
     * dy 0, box [-2, -2, 2, 2], own box [-8, -16, 8, 0] and margin 0, 8 <= 8 passes and they
     * touch. A zero-width box never hits.
     */
    public final boolean hitsBox(int x, int y, short[] box, int margin) {
        if (box[0] == box[2]) {
            return false;
        }

        this.loadBoxOther(1, Actor.boxBuf);
        short[] ownBox = Actor.boxBuf;
        int dx = x - this.posX >> 8;
        int dy = y - this.posY >> 8;
        if (dx + box[0] <= ownBox[2] + margin && dy + box[1] <= ownBox[3] + margin) {
            return dx + box[2] >= ownBox[0] - margin && dy + box[3] >= ownBox[1] - margin;
        }
        return false;
    }

    /**
     * Returns a new array each call; the first row is the shared defaultRows.
     */
    public byte[][] getFrameRows() {
        return new byte[][]{defaultRows, new byte[0]};
    }

    /**
     * Queues a text at age 0; a null text shows value.
     */
    public final void addFloatingText(int value, String text, byte type) {
        if (text == null) {
            text = String.valueOf(value);
        }

        this.floatingTexts.addElement(new String[]{text, String.valueOf(0), String.valueOf(type)});
    }

    /**
     * Draws and ages every queued text by one. Texts starting with '-' use the image font of their
     * type, the rest plain text; each rises 2 px per call from 55 px above y and is dropped at age
     * 20.
     */
    public final void renderTexts(Graphics graphics, int x, int y) {
        if (this.floatingTexts.size() == 0) {
            return;
        }

        int damageWidth = 0;
        int damageHeight = 0;
        int healHeight = 0;
        int healWidth = 0;
        if (MainCanvas.textImages[0] != null) {
            // Per-character width and height are taken as one tenth of the image size.
            damageWidth = MainCanvas.textImages[0].getWidth() / 10;
            damageHeight = MainCanvas.textImages[0].getHeight() / 10;
        }

        if (MainCanvas.textImages[1] != null) {
            healWidth = MainCanvas.textImages[1].getWidth() / 10;
            healHeight = MainCanvas.textImages[1].getHeight() / 10;
        }

        for(int i = 0; i < this.floatingTexts.size(); i++) {
            String[] entry = (String[])this.floatingTexts.elementAt(i);
            int age = Integer.parseInt(entry[1]);
            int type = Integer.parseInt(entry[2]);
            if (entry[0].startsWith("-")) {
                ++age;
                Image image;
                int[] area;
                if (type == 0) {
                    int halfWidth = String.valueOf(entry[0]).length() * damageWidth >> 1;
                    image = MainCanvas.textImages[0];
                    area = new int[5];
                    area[0] = 0;
                    area[1] = x - halfWidth;
                    area[2] = y - 55 - 2 * age - damageHeight;
                    area[3] = halfWidth << 1;
                    area[4] = damageHeight;
                } else {
                    int halfWidth = String.valueOf(entry[0]).length() * healWidth >> 1;
                    image = MainCanvas.textImages[1];
                    area = new int[5];
                    area[0] = 0;
                    area[1] = x - halfWidth;
                    area[2] = y - 55 - 2 * age - healHeight;
                    area[3] = halfWidth << 1;
                    area[4] = 10;
                }
                Geometry.drawImageText(graphics, image, String.valueOf(entry[0]), area, Graphics.TOP | Graphics.LEFT);
            } else if (++age > 0) {
                Geometry.drawText(graphics, entry[0], x, y - 55 - age * 2, Graphics.BOTTOM | Graphics.HCENTER, 15979870, 0);
            }

            // The entry is taken out and put back at the same index with its new age; once it is
            // dropped, the next entry takes this index.
            this.floatingTexts.removeElementAt(i);
            if (age < 20) {
                entry[1] = String.valueOf(age);
                entry[2] = String.valueOf(type);
                this.floatingTexts.insertElementAt(entry, i);
            } else {
                --i;
            }
        }

    }

    /**
     * stats[3] is kept in 0..stats[4] and stats[1] in 0..stats[2].
     */
    public final void clampStats() {
        if (this.stats[3] < 0) {
            this.stats[3] = 0;
        } else if (this.stats[3] > this.stats[4]) {
            this.stats[3] = this.stats[4];
        }

        if (this.stats[1] < 0) {
            this.stats[1] = 0;
        } else if (this.stats[1] > this.stats[2]) {
            this.stats[1] = this.stats[2];
        }

    }

    /**
     * Starts drawing only when id changes; the same id again keeps the running animation.
     */
    public final void setPublicAnim(int id) {
        if (this.publicAnimId != id) {
            this.publicAnimId = id;
            this.drawPublicAnim(0);
        }

    }

    /**
     * Chooses the animation for kind 0..3 from SpriteTable; other kinds give -1 and a warning. A
     * sprite is created only when none is showing, centered on the box horizontally and 20 px
     * above its top.
     */
    public final void drawPublicAnim(int kind) {
        if (this.publicAnimId == -1) {
            return;
        }

        short anim = -1;
        switch(kind) {
        case 0:
            anim = SpriteTable.firstPublicAnim;
            break;
        case 1:
            anim = SpriteTable.secondPublicAnim;
            break;
        case 2:
            anim = SpriteTable.thirdPublicAnim;
            break;
        case 3:
            anim = SpriteTable.fourthPublicAnim;
            break;
        case 4:
            anim = -1;
            break;
        case 5:
            anim = -1;
            break;
        default:
            break;
        }

        if (anim < 0 || anim > SpriteTable.animData.length) {
            System.out.println(">>公共动画绘制(): Public AnimationID=" + anim + ", 请检测公共动画的设置是否正确！！！！！");
        }

        if (this.publicAnim == null) {
            int animX = (this.posX >> 8) + (this.animation.partValues[0] + this.animation.partValues[2]) / 2;
            int animY = (this.posY >> 8) + this.animation.partValues[1] - 20;
            this.publicAnim = new PositionedSprite(SpriteTable.animData[anim], animX, animY, this.publicAnimId);
        }

    }

    /**
     * Drops the overhead animation and its id once drawAnimation returns true.
     */
    public final void renderPublicAnim(Graphics graphics) {
        if (this.publicAnim == null) {
            return;
        }

        if (MainCanvas.drawAnimation(graphics, this.publicAnim)) {
            this.publicAnim = null;
            this.publicAnimId = -1;
        }

    }

    /**
     * shakeX and shakeY drop by the absolute speed each call and become 0 when speed is 0. Once
     * both reach 0, moving turns false and Level.movingActors, which checkTrigger and updateAI
     * wait on, is lowered. While moving stays true the camera target updates and one integrate
     * step runs.
     */
    public final void updateEffects() {
        if (this.velX == 0) {
            this.shakeX = 0;
        } else {
            this.shakeX = this.shakeX - Math.abs(this.velX);
        }

        if (this.shakeX <= 0) {
            this.shakeX = 0;
        }

        if (this.velY == 0) {
            this.shakeY = 0;
        } else {
            this.shakeY = this.shakeY - Math.abs(this.velY);
        }

        if (this.shakeY <= 0) {
            this.shakeY = 0;
        }

        if (this.shakeX <= 0 && this.shakeY <= 0) {
            this.moving = false;
            Level.movingActors -= 1;
        }

        if (!this.moving) {
            return;
        }

        Actor cameraTarget = Viewport.focus != null ? Viewport.focus : MainCanvas.player;
        cameraTarget.updateCamera();
        this.integrate();
    }

    /**
     * Drives an attack sequence while inAttack. queueDelay counts down first; at 0 the queued
     * action starts once and queueDelay becomes -1. Each time the sprite sets flag 4 repeatCount
     * drops, and flag 4 is cleared while repeats remain. At 0 the attack ends,
     * Level.attackingActors is lowered and nextAction, or frameId again, takes over.
     */
    public final void updateStunTimer() {
        if (!this.inAttack) {
            return;
        }

        if (this.queueDelay > 0) {
            --this.queueDelay;
            return;
        }

        if (this.queuedAction > 0 && this.queueDelay == 0) {
            this.queueDelay = -1;
            this.animation.clearFlags(15);
            this.changeAnim(this.queuedAction);
        }

        this.tickAnim();
        if (this.repeatCount > 0 && this.animation.hasFlags(4)) {
            --this.repeatCount;
            if (this.repeatCount > 0) {
                this.animation.clearFlags(4);
            }
        }

        if (this.repeatCount == 0) {
            this.inAttack = false;
            Level.attackingActors -= 1;
            if (this.loopAction) {
                this.changeAnim(this.nextAction);
            } else {
                this.animation.start(this.frameId, 1);
            }
        }

        Actor cameraTarget = Viewport.focus != null ? Viewport.focus : MainCanvas.player;
        cameraTarget.updateCamera();
    }

    /**
     * Returns 1 when ScreenEffects.frame is 1, when frame is 2 and classId is not 0, when frame is
     * 0 and classId is 0, or while ScreenEffects runs in slow motion. Otherwise returns 3.
     */
    public final int tickStep() {
        if (ScreenEffects.frame == 1) {
            return 1;
        }

        if (ScreenEffects.frame == 2) {
            if (this.classId != 0) {
                return 1;
            }
        } else if (ScreenEffects.frame == 0 && this.classId == 0) {
            return 1;
        }

        if (ScreenEffects.slowMotion) {
            return 1;
        }
        return 3;
    }

    /**
     * Spawns a copy of the actor that record frameID now has, at (x, y) on the 256-per-pixel
     * scale, or at the source's position where a coordinate is -1. Class, frame, sprite type, bit
     * 6 and facing are copied before reset so reset's changeAnim uses them; parentSlot is set
     * after reset because reset clears it. If frameID has no live actor the copy is deactivated
     * and null returned.
     */
    public static Actor create(int frameID, int x, int y) {
        MainCanvas.prepareSlot(frameID);
        Actor copy = MainCanvas.allocActor(-1, true);
        if (copy == null) {
            return null;
        }
        if (MainCanvas.slotOf[frameID] != -1) {
            Actor source = MainCanvas.actors[MainCanvas.slotOf[frameID]];
            copy.posX = x == -1 ? source.posX : x;
            copy.posY = y == -1 ? source.posY : y;
            copy.classId = source.classId;
            copy.frameId = source.frameId;
            copy.spriteType = source.spriteType;
            copy.animId = copy.classId < 0 ? -1 : SpriteTable.classAnim[copy.classId];
            if (source.hasFlag(Integer.MIN_VALUE | 64)) {
                copy.wasHit = true;
                copy.addFlags(Integer.MIN_VALUE | 64);
            }

            copy.faceBySign(source.facingSign() == 1 ? 1 : -1);
            copy.reset();
            copy.parentSlot = frameID;
            if (copy.frameId != -1) {
                copy.changeAnim(copy.frameId);
            }

            copy.addFlags(Integer.MIN_VALUE | 8);
            copy.addFlags(Integer.MIN_VALUE | 4);
            return copy;
        } else {
            copy.deactivate(false);
            return null;
        }
    }

    /**
     * Applies damage param when not stunned and health is above 0, setting flag bit 20; returns
     * true then, even when takeDamage reports a dodge.
     */
    public boolean tryHitReaction(int param) {
        if (this.stunTimer <= 0 && this.stats[1] > 0) {
            this.takeDamage(-param);
            this.addFlags(1074790400);
            return true;
        }
        return false;
    }

    /**
     * Negative amounts damage, positive heal. While locked nothing changes and false is returned.
     * Damage needs health above 0 and no stun; a roll below dodgeChance returns true with no
     * change, and reaching 0 sets bit 20. Healing adds a type-1 floating text. An amount of 0
     * changes nothing and returns true.
     */
    public final boolean takeDamage(int amount) {
        if (MainCanvas.isLocked()) {
            return false;
        }

        if (amount < 0) {
            if (this.stats[1] > 0 && this.stunTimer <= 0) {
                if (Geometry.random(0, 100) < this.dodgeChance) {
                    this.dodged = true;
                    return true;
                }

                this.stats[1] += amount;
                if (this.stats[1] <= 0) {
                    this.addFlags(1074790400);
                }

                this.clampHp();
                return true;
            }
            return false;
        }

        if (amount > 0) {
            this.addFloatingText(amount, "生命+" + amount, (byte)1);
            this.stats[1] += amount;
            this.clampHp();
            return true;
        }

        return true;
    }

    public final void clampHp() {
        if (this.stats[1] < 0) {
            this.stats[1] = 0;
        } else if (this.stats[1] > this.stats[2]) {
            this.stats[1] = this.stats[2];
        }

    }

    /**
     * Refills health and stats[3] to their new maxima. Max health is 100 + 20 * (level - 1), 140
     * at level 3; the other defaults are 0, so stats[15] becomes 0.
     */
    public final void initStats(int level) {
        this.stats[1] = this.stats[2] = statDefault(0, level);
        this.stats[3] = this.stats[4] = statDefault(1, level);
        this.stats[5] = statDefault(2, level);
        this.stats[6] = statDefault(3, level);
        this.stats[19] = (short) level;
        this.stats[15] = (short) statDefault(4, level);
    }

    private static short statDefault(int index, int level) {
        int value;
        switch (index) {
            case 0:
                value = 100 + (level - 1) * 20;
                break;
            case 1:
                value = 0;
                break;
            case 2:
                value = 0;
                break;
            case 3:
                value = 0;
                break;
            case 4:
                value = 0;
                break;
            default:
                return 0;
        }

        return (short) value;
    }

    /**
     * Needs stats[7] positive and at least stats[15]; with stats[15] at 0 any positive value
     * qualifies. The level is capped at 99 and initStats refills health.
     */
    public final boolean tryLevelUp() {
        if (this.stats[7] >= this.stats[15] && this.stats[7] > 0) {
            this.stats[7] = 0;
            this.stats[19]++;
            if (this.stats[19] >= 99) {
                this.stats[19] = 99;
            }

            this.initStats(this.stats[19]);
            return true;
        }

        return false;
    }

    /**
     * Nearest other actor, by Geometry.distance in pixels, whose class is sourceId or has a class
     * flag in attrFlags. The signs of minZ and maxZ pick half-planes on X and Y: positive keeps
     * only greater coordinates, negative only smaller, 0 both, and an equal coordinate passes only
     * with 0. Distance must be under radiusLimit, or any when it is 0 or less.
     */
    public final Actor findTarget(int sourceId, int attrFlags, int radiusLimit, int minZ, int maxZ) {
        Actor best = (Actor)null;
        int bestDist = radiusLimit > 0 ? radiusLimit : Integer.MAX_VALUE;
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        if (minZ >= 0) {
            maxX = Integer.MAX_VALUE;
        }

        if (minZ <= 0) {
            minX = Integer.MIN_VALUE;
        }

        if (maxZ >= 0) {
            maxY = Integer.MAX_VALUE;
        }

        if (maxZ <= 0) {
            minY = Integer.MIN_VALUE;
        }

        int j = MainCanvas.firstActor;
        while (j >= 0) {
            Actor cand = MainCanvas.actors[j];
            if ((cand.classId == sourceId || (attrFlags & SpriteTable.classFlags[cand.classId]) != 0) && cand.state != this.state) {
                int dx = cand.posX - this.posX;
                int dy = cand.posY - this.posY;
                if (dx > minX && dx < maxX && dy > minY && dy < maxY) {
                    int dist = Geometry.distance(dx >> 8, dy >> 8);
                    if (dist < bestDist) {
                        best = cand;
                        bestDist = dist;
                    }
                }
            }

            j = MainCanvas.nextActor[j];
        }

        return best;
    }

    /**
     * Nearest actor with class flag 1 and health above 0 to pixel point (x, y), closer than
     * maxDistance, or at any distance when it is 0 or less.
     */
    public static Actor findNearestActive(int maxDistance, int x, int y) {
        Actor best = (Actor)null;
        int bestDist = maxDistance > 0 ? maxDistance : Integer.MAX_VALUE;
        int j = MainCanvas.firstActor;
        while (j >= 0) {
            Actor cand = MainCanvas.actors[j];
            if ((1 & SpriteTable.classFlags[cand.classId]) != 0 && cand.stats[1] > 0) {
                int dist = Geometry.distance(cand.posX - (x << 8) >> 8, cand.posY - (y << 8) >> 8);
                if (dist < bestDist) {
                    best = cand;
                    bestDist = dist;
                }
            }

            j = MainCanvas.nextActor[j];
        }

        return best;
    }

    /**
     * Check 0 is true while health is below fleeHealth; other checks are false.
     */
    public final boolean tryRelease2(int check) {
        switch(check) {
        case 0:
            if (this.stats[1] < this.fleeHealth) {
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Spawns the actor of pendingSlots[slotIndex] at its source's position once check 0 passes,
     * and marks the slot used even if create returns null. Nothing happens while frozen or for a
     * used slot.
     */
    public final void releaseSlot(int slotIndex) {
        if (MainCanvas.isFrozen()) {
            return;
        }

        if (this.pendingSlots[slotIndex] < 0) {
            return;
        }

        if (this.tryRelease2(0)) {
            create(this.pendingSlots[slotIndex], -1, -1);
            this.pendingSlots[slotIndex] = -1;
        }

    }

    /**
     * Steps toward a target on the 256-per-pixel scale by at most |speed| and returns true once
     * both pixel coordinates match. The step is split by the pixel offset over the pixel distance:
     * with distance 12800 (50 px), a target 30 px away in X and speed 1280, stepX is 1280 * 30 /
     * 50 = 768. An axis whose step is 0 jumps to the target, and a step past it stops on it.
     */
    public final boolean moveToward(int targetX, int targetY, int speed) {
        int distance = Geometry.distance(targetX - this.posX, targetY - this.posY);
        int step = Math.abs(speed);
        if (step > distance) {
            step = distance;
        }

        if (step == 0) {
            return this.posX == targetX && this.posY == targetY;
        }

        // Under one pixel apart counts as arrived, which also keeps the division below from
        // dividing by 0.
        if (distance >> 8 == 0) {
            return true;
        }

        int stepX = step * (targetX - this.posX >> 8) / (distance >> 8);
        int stepY = step * (targetY - this.posY >> 8) / (distance >> 8);
        if (stepX == 0) {
            this.posX = targetX;
        }

        if (stepY == 0) {
            this.posY = targetY;
        }

        int newX = stepX + this.posX;
        int newY = stepY + this.posY;
        if ((this.posX <= targetX) != (newX <= targetX)) {
            newX = targetX;
        }

        if ((this.posY <= targetY) != (newY <= targetY)) {
            newY = targetY;
        }

        this.posX = newX;
        this.posY = newY;
        return newX >> 8 == targetX >> 8 && newY >> 8 == targetY >> 8;
    }

    /**
     * Offers this actor as one of the player's two neighbours: partner for a live actor whose box
     * center lies left of the player's, otherwise otherPartner; << 7 gives half the edge sum on
     * the 256 scale. An existing one at the same or a smaller distance is kept. Dead actors go to
     * otherPartner without the distance test.
     */
    public final void claimAttackSlot() {
        PlayerCharacter version = MainCanvas.player;
        boolean onLeft = this.posX + (this.animation.partValues[2] + this.animation.partValues[0] << 7) < version.posX + (version.animation.partValues[2] + version.animation.partValues[0] << 7);
        boolean alive = this.stats[1] > 0;
        Actor current = onLeft && alive ? version.partner : version.otherPartner;
        if (current != null && alive && Geometry.distance(version.posX - current.posX, version.posY - current.posY) <= Geometry.distance(version.posX - this.posX, version.posY - this.posY)) {
            return;
        }
        if (onLeft && alive) {
            version.partner = this;
            return;
        }
        version.otherPartner = this;
    }

    /**
     * Types 10 and 4..9 in the low 6 bits.
     */
    public static boolean blocksBullets(int tile) {
        if ((tile & 63) == 10 || isWallTile(tile)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true on every limit-th call and starts counting again; a limit of 1 or less is true
     * each call. With limit 3 the calls give false, false, true.
     */
    public boolean tickAndCheck(int limit) {
        if (this.hitCounter < 0) {
            this.hitCounter = 0;
        }

        if (++this.hitCounter < limit) {
            return false;
        }

        this.hitCounter = 0;
        return true;
    }

    /**
     * Fires a gun bullet from the center of the kind-2 world box: the edge sum << 7 is half of it
     * on the 256 scale, shifted back to pixels. gunAngle is only clamped here. A box that is a
     * single point fires nothing.
     */
    public final void fireGun() {
        if (gunAngle < 0) {
            gunAngle = 0;
        }

        if (gunAngle > 60) {
            gunAngle = 60;
        }

        this.loadBox(2, boxBuf);
        if (boxBuf[0] == boxBuf[2] && boxBuf[1] == boxBuf[3]) {
            return;
        }

        int centerX = boxBuf[0] + boxBuf[2] << 7;
        int centerY = boxBuf[1] + boxBuf[3] << 7;
        MainCanvas.player.launchGunBullet(14, centerX >> 8, centerY >> 8);
    }

    /**
     * Walks from (x1, y1) toward (x2, y2), both on the 256-per-pixel scale, in steps of about 2
     * px, and returns the slotIndex of the first actor with class flag 32, other than this and the
     * player, whose box holds a sample point; -2 when none or when checkEntities is false. For a
     * 20 px line chunkCount is 5120 / 2 >> 8 = 10, and the end point is not sampled.
     */
    public int raycast(int x1, int y1, int x2, int y2, boolean checkEntities) {
        int stepX = 0;
        int stepY = 0;
        int result = -2;
        int chunkCount = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 2 >> 8;
        if (chunkCount > 0) {
            stepX = (x2 - x1) / chunkCount;
            stepY = (y2 - y1) / chunkCount;
        }

        for(int j = 0; j < chunkCount; ++j) {
            if (checkEntities) {
                int i = MainCanvas.firstActor;
                while (i >= 0) {
                    Actor cand = MainCanvas.actors[i];
                    // The box bottom is widened by 1 px.
                    if (cand.hasClassFlag(32) && cand != this && x1 >= cand.posX + (cand.animation.partValues[0] << 8) && x1 <= cand.posX + (cand.animation.partValues[2] << 8) && y1 >= cand.posY + (cand.animation.partValues[1] << 8) && y1 <= cand.posY + (cand.animation.partValues[3] + 1 << 8)) {
                        if (cand != MainCanvas.player) {
                            return cand.slotIndex;
                        }
                    }

                    i = MainCanvas.nextActor[i];
                }
            }

            x1 += stepX;
            y1 += stepY;
        }

        return result;
    }

    /**
     * Marks every actor with class flag 1, health above 0, no stun and flag bit 3 that this kind-2
     * box touches on a ready frame: the target gets bit 23 and a snapshot of this actor's hit
     * data, and this actor sets bit 16 and syncs its wait ticks.
     */
    public void hitTargets() {
        this.loadBox(2, boxBuf);
        if (boxBuf[0] != boxBuf[2] && boxBuf[1] != boxBuf[3]) {
            if (!this.isAnimReady()) {
                return;
            }

            int index = MainCanvas.firstActor;
            while (index != -1) {
                Actor target = MainCanvas.actors[index];
                if ((SpriteTable.classFlags[target.classId] & 1) != 0 && target.stats[1] > 0 && target.stunTimer <= 0 && target.hasFlag(Integer.MIN_VALUE | 8) && this.collidesWith(target)) {
                    this.addFlags(1073807360);
                    this.syncSpeed();
                    target.addFlags(1082130432);
                    target.snapshotStats(this);
                }

                index = MainCanvas.nextActor[index];
            }
        }
    }

    /**
     * Launches bullet template effectIndex at the right-bottom corner of the local kind-2 box, in
     * pixels, passing the facing-left flag and flag; a point box launches nothing.
     */
    public final void spawnEffect(int effectIndex, boolean flag) {
        this.loadBoxAlt(2, boxBuf);
        if (boxBuf[0] == boxBuf[2] && boxBuf[1] == boxBuf[3]) {
            return;
        }

        MainCanvas.bulletManager.launch(BulletManager.bulletTemplates[effectIndex], (this.posX >> 8) + boxBuf[2], (this.posY >> 8) + boxBuf[3], this.hasFlag(-2147483647), flag);
    }

    /**
     * Fixed score per class id; any other class scores 0.
     */
    public final int getScoreValue() {
        switch (this.classId) {
            case 9:
            case 19:
            case 21:
            case 60:
            case 63:
            case 64:
            case 65:
            case 92:
                return 200;
            case 25:
            case 31:
            case 57:
            case 58:
            case 59:
            case 61:
            case 79:
            case 80:
            case 81:
            case 82:
                return 100;
            case 26:
                return 500;
            case 32:
            case 86:
                return 1000;
            case 78:
                return 300;
            case 87:
                return 3000;
            case 88:
                return 30;
            default:
                return 0;
        }
    }
}
