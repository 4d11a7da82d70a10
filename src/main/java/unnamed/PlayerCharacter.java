/*
 * Runs the player actor's per-frame behaviour. updateAI applies a pending hit through checkLife,
 * lets cycleSlot switch weapons, then calls updateState, which feeds the combo reader and
 * dispatches on the action number to one update method before movement is integrated. Each update
 * method runs a chain of try* checks in priority order, and the first that fires changes action
 * and animation through setAction, setState, changeAnim or moveWithOffset. Within an action,
 * frameId picks the sub-step, and animation flag 4 is the cue most frames wait on before moving
 * on. Weapon state is split between the static slotCharges table and stats[33] (unlocked slot
 * count), stats[34] (current slot), stats[35] (current charges) and stats[37] (grenades), and
 * static fields such as carriedItem, effect and the combo fields are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter extends Actor implements ActionTable {
    /**
     * Read only by tryAction in slot 1: the double shot (animation 59) needs partner visible to
     * the left of the player and otherPartner visible to the right, and either being class type 26
     * makes tryAction return false.
     */
    public Actor partner;
    public Actor otherPartner;
    /**
     * Set outside this code when the mounted gun is taken; checkLife on death and updateMountedGun
     * on key 16384 release it by giving it flag -2147483640 and nulling it.
     */
    public static Actor carriedItem;
    /**
     * Cleared together with carriedItem in both release paths.
     */
    public static boolean carryingItem;

    /**
     * Time of the last launchGunBullet launch, in MainCanvas.currentTimeMillis units; starting at
     * 0, the first call passes the interval check as soon as that clock exceeds the interval.
     */
    public long lastGunShotTime;
    public static int[][] gunFireIntervals;

    /**
     * At most one muzzle effect exists at a time: showEffect creates it only while null, and
     * drawEffect disposes and nulls it when its animation reports flag 4, so a shot during a
     * running effect gets no new one.
     */
    public static PositionedSprite effect;
    /**
     * Slide drift in 8.8 like velX: updateSlide moves it by 256 per frame while a horizontal key
     * is held and stops at ±2304. Being private, nothing else here resets it, so drift carries
     * from one slide into the next.
     */
    private static int scrollX;
    /**
     * Vertical slide drift, handled like scrollX by keys 1 and 2.
     */
    public static int scrollY;

    /** Input combo state */
    public int comboTimer;
    /**
     * Row c lists the key combo c expects at each step; advanceCombo compares
     * comboKeys[c][comboStep] with the pressed keys.
     */
    public static final int[][] comboKeys;
    /**
     * Row c lists the animation played at each step of combo c; playCombo indexes it with
     * comboIndex and comboStep, and reaching the end of a row clears that combo's bit in
     * comboMask.
     */
    public static final int[][] comboActions;
    public static final int comboKeyCount;
    /**
     * Bit c set means combo c can still match; startCombo seeds it, advanceCombo drops rivals and
     * playCombo clears finished combos.
     */
    public static int comboMask;
    /**
     * Step within the combo, shared by comboKeys and comboActions; playCombo increments it after
     * each played step and startCombo resets it to 0.
     */
    public static byte comboStep;
    /**
     * Combo matched by advanceCombo in the current window, or -1; playCombo consumes it and sets
     * it back to -1.
     */
    public static int comboIndex;

    /**
     * Set from outside when the player overlaps bars; tryGrabBars reads it from the airborne
     * checks, and updateBars clears it on a drop.
     */
    public boolean inBarsZone;
    /**
     * barsY, minX and maxX are 8.8 like posX/posY. rangeTop and rangeBottom are pixels, and
     * anchorX is 8.8.
     */
    public int barsY;
    public int minX;
    public int maxX;
    /**
     * Together with rangeTop, rangeBottom, anchorX and anchorFacing, describes the pole
     * tryGrabPole snaps onto: the two ends for posY, and the x and facing the player takes.
     */
    public boolean poleInReach;
    /**
     * rangeTop and rangeBottom also bound climbing in updatePole, compared with box 1's bottom
     * edge.
     */
    public int rangeTop;
    public int rangeBottom;
    public int anchorX;
    public int anchorFacing;
    /**
     * Rope lengths in pixels. updateSwing never lets ropeLength drop below 5.
     */
    public int maxRopeLength;
    /**
     * When false, keys 1 and 2 leave ropeLength alone in updateSwing.
     */
    public boolean ropeLengthAdjustable;
    public int ropeLength;
    /** Swing state */
    public int swingVelocity;
    /**
     * Added to swingVelocity on each advanceSwing call; it is negated when the swing passes angle
     * 64 on a return, and a push from rest sets it to ±swingAccel.
     */
    public int swingStep  = 2;
    /**
     * Pivot of the rope in 8.8; updateSwing rebuilds posX/posY from it each frame, and a stopping
     * swing puts posX back on originX.
     */
    public int originX;
    public int originY;
    /**
     * Kept within 0..128 by advanceSwing; 64 is the midpoint the return checks compare against and
     * the angle initSwing starts from.
     */
    public int swingAngle;
    public boolean ropeInReach;
    public int ropeSlot;
    /**
     * True while the swing is at rest; advanceSwing does nothing then.
     */
    public boolean swingIdle = true;
    /**
     * Each push key works once per half swing: a push clears its flag, and advanceSwing sets both
     * again when the velocity reaches zero or the swing comes to rest.
     */
    public boolean canSwingLeft;
    public boolean canSwingRight;
    /**
     * Direction of the current half swing; advanceSwing flips it when swingVelocity reaches zero
     * or points against it.
     */
    public boolean swingFacingLeft;
    /**
     * Set when the direction flips; the next pass over angle 64 either stops the swing (speed 2 or
     * less) or negates swingStep and clears this flag.
     */
    public boolean swingReversed;
    /**
     * Cap on |swingVelocity|, applied after each step; swingAccel is the size of the swingStep a
     * push from rest sets.
     */
    public int maxSwingSpeed = 15;
    public int swingAccel = 2;

    // Slot management (3 weapon slots)
    public static short[][] slotCharges = {{1,-1,0},{-1,0,0},{-1,0,0}};
    /**
     * Per slot, the animation ids tryAction starts: columns 0 and 1 are the ground shots (keys
     * 16384 and 16), 2 and 3 the air shots, 4 the crouch shot, 5 to 7 the ladder shots and 8 to 10
     * the ledge-hang ones. Update methods match frameId against the same columns to pick a bullet
     * template.
     */
    private static short[][] stateActions = {{37,38,39,40,41,42,43,44,45,46,47},{48,49,50,51,52,53,54,55,56,57,58},{60,61,62,63,64,65,66,67,68,69,70}};

    public final void reset() {
        super.reset();
        // Bits 0 and 24 are set after the base reset. setState below then runs setAction(0), which
        // keeps bit 0 only while standingOn is null.
        this.moveFlags |= 0x1000001;
        this.clearCollisionFlags();
        this.setState(0, -1, true);
    }

    /**
     * slotCharges is static and outlives each player. This re-locks slots 1 and 2 but leaves their
     * stored charges. The player starts with one unlocked slot, slot 0, that slot's count (-1 by
     * default) and 10 grenades.
     */
    public final void resetStats() {
        // Every stat is zeroed first, so any stat not set below or by initStats starts at 0.
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i] = 0;
        }
        this.initStats(1);
        this.stats[33] = 1;
        this.stats[34] = 0;
        this.stats[35] = slotCharges[this.stats[34]][1];
        this.stats[37] = 10;
        // Only the lock flags are touched: slot 0 stays unlocked, and charges kept in column 1
        // come back when selectSlot unlocks the slot again.
        slotCharges[1][0] = -1; slotCharges[2][0] = -1;
    }

    public final void copyFrom(PlayerCharacter other) {
        // A null source leaves this player unchanged.
        if(other == null) {
            return;
        } else {
            this.posX = other.posX;
            this.posY = other.posY;
            // Copies this.stats.length entries, so other.stats must be at least as long or
            // System.arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(other.stats, 0, this.stats, 0, this.stats.length);
        }
    }

    /**
     * Bit 0 of moveFlags stays set for actions 0, 1 and 2 only while standingOn is null; every
     * other action clears it. keyInput is reset to 1548 on every change, and action 26 initializes
     * the swing. Always returns true, which the condition in tryDash relies on.
     */
    public final boolean setAction(int actionId) {
        // The base action change runs first, then bit 0 of moveFlags is fixed up; -2 has every bit
        // set except bit 0.
        super.setAction(actionId);
        
        switch (actionId) {
            case 1:
            case 0:
            case 2:
                if(this.standingOn != null) {
                   this.moveFlags &= -2;
                } else {
                   this.moveFlags |= 0x1;
                }
                break;
            default:
                this.moveFlags &= -2;
        }
        
        this.keyInput = 1548;
        switch(actionId) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 9:
            default:
                break;
            // Entering 26 resets the swing around originX/originY, so the origin and ropeLength
            // must be set before action 26 is entered.
            case 26:
                this.initSwing();
        }
        return true;
    }

    /**
     * airborne is always cleared here, so callers that need it set do so afterwards. An actionId
     * other than -1 goes to animation.setFlags before the animation changes.
     */
    public final boolean setState(int state, int actionId, boolean playAnim) {
        // setAction runs first, so the moveFlags bit, keyInput and swing set-up happen even when
        // playAnim is false, as in tryLadderDown.
        this.setAction(state);
        this.airborne = false;
        if(actionId != -1) {
            this.animation.setFlags(actionId);
        }

        // Only the listed states pick an animation; any other state keeps the current frame, and
        // playAnim false leaves the choice to the caller.
        if(playAnim) {
            switch(state) {
                case 0:
                    this.changeAnim(ActionTable.actionIds[0][0]);
                    break;
                case 1:
                    this.changeAnim(ActionTable.actionIds[1][0]);
                    break;
                case 2:
                    this.changeAnim(ActionTable.actionIds[2][0]);
                    break;
                case 5:
                    this.changeAnim(ActionTable.actionIds[5][0]);
                    break;
                case 6:
                    this.changeAnim(ActionTable.actionIds[6][1]);
                    break;
                case 9:
                    // Entering 9 straight from frame [22][0] picks [9][7]; standUp maps [9][7]
                    // back to [22][0].
                    if(this.frameId == ActionTable.actionIds[22][0]) {
                        this.setAnimWithData(ActionTable.actionIds[9][7], 1, 1);
                    } else {
                        this.changeAnim(ActionTable.actionIds[9][2]);
                    }
                    break;
                // Landing picks [10][1] when coming from [6][4], the frame the other jump frames
                // switch to at the apex, and [10][0] otherwise; both are placed through
                // moveWithOffset.
                case 10:
                    if(this.frameId == ActionTable.actionIds[6][4]) {
                        this.moveWithOffset(ActionTable.actionIds[10][1], 8, -1);
                    } else {
                        this.moveWithOffset(ActionTable.actionIds[10][0], 8, -1);
                    }
                    break;
                case 11:
                    this.changeAnim(ActionTable.actionIds[11][0]);
                    break;
                case 12:
                    this.changeAnim(ActionTable.actionIds[12][0]);
                    break;
                case 13:
                    this.changeAnim(ActionTable.actionIds[13][0]);
                    break;
                case 14:
                    this.changeAnim(ActionTable.actionIds[14][0]);
                    break;
                case 18:
                    this.changeAnim(ActionTable.actionIds[18][0]);
                    break;
                case 22:
                    this.changeAnim(ActionTable.actionIds[22][0]);
                    break;
                case 24:
                    // Flags 10 include bit 2, which updateLadder reads at the end of entry frame
                    // [24][1] to go on to climbing instead of idle.
                    this.animation.setFlags(10);
                    this.changeAnim(ActionTable.actionIds[24][1]);
                    break;
                case 28:
                    this.changeAnim(ActionTable.actionIds[28][0]);
                    break;
                case 30:
                    // State 30 follows a finished ground shot; the follow-up animation depends on
                    // which shot frame of the current slot is still showing.
                    this.playShotFollowUp(this.stats[34]);
            }
        }
        return true;
    }

    private int directionOffset(boolean direction) {
        // Returns the forward key when direction is true: 8 with flag -2147483647 clear, 4 with it
        // set, and the other key when direction is false. The other helpers below follow the same
        // rule with their own pairs: 64/32, 64/32, 512/256 and 8/4.
        if(direction ^ this.hasFlag(-2147483647)) {
            return 8;
        } else {
            return 4;
        }
    }

    private int jumpOffset(boolean direction) {
        if(direction != this.hasFlag(-2147483647)) {
            return 64;
        } else {
            return 32;
        }
    }

    private int rollOffset(boolean direction) {
        if(direction != this.hasFlag(-2147483647)) {
            return 64;
        } else {
            return 32;
        }
    }

    private int reachOffset(boolean direction) {
        if(direction != this.hasFlag(-2147483647)) {
            return 512;
        } else {
            return 256;
        }
    }
    
    private int stepOffset(boolean direction) {
        if(direction != this.hasFlag(-2147483647)) {
            return 8;
        } else {
            return 4;
        }
    }

    public final boolean tryHitReaction(int value) {
        if (super.tryHitReaction(value)) {
            this.stunTimer = 12;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-frame state dispatch. advanceCombo runs first so combo presses are read before any state
     * acts on them. inBarsZone, ropeInReach and poleInReach are cleared after the dispatch, so a
     * request acts on one dispatch only.
     */
    private void updateState() {
        this.advanceCombo();
        // Actions 7, 8, 17, 20, 21 and 27, and any unlisted number, have no handler here, so input
        // does nothing in them.
        switch(this.action) {
            case 0:
                this.updateIdle();
                break;
            case 1:
                this.updateWalk();
                break;
            case 2:
                this.updateStep();
                break;
            case 3:
                this.updateMelee();
                break;
            case 4:
                this.updateDying();
                break;
            case 5:
                this.updateStun();
                break;
            case 6:
                this.updateJump();
                break;
            case 7:
            case 8:
            case 17:
            case 20:
            case 21:
            case 27:
            default:
                break;
            case 9:
                this.updateCrouch();
                break;
            case 10:
                this.updateLanding();
                break;
            case 11:
                this.updateSlide();
                break;
            case 12:
                this.updateHold();
                break;
            case 13:
                this.updateDead();
                break;
            case 14:
                this.updateLedgeHang();
                break;
            case 15:
                this.updateLedgeClimb();
                break;
            case 16:
                this.updateCharge();
                break;
            case 18:
                this.updateBars();
                break;
            case 19:
                this.updatePush();
                break;
            case 22:
                this.updateShooting();
                break;
            case 23:
                this.updateSpecial();
                break;
            case 24:
                this.updateLadder();
                break;
            case 25:
                this.updatePole();
                break;
            case 26:
                this.updateSwing();
                break;
            case 28:
                this.updateGrenadeThrow();
                break;
            case 29:
                this.updateMountedGun();
                break;
            case 30:
                this.updateWait();
        }

        this.inBarsZone = false;
        this.ropeInReach = false;
        this.poleInReach = false;
    }

    private void updateDying() {
        // checkLife enters action 4 on frame [4][0], so this waits for that frame's flag 4 before
        // changing the screen to 23, playing the sound and counting levelStats[2] up by one.
        if(this.frameId == ActionTable.actionIds[4][0] && this.animation.hasFlags(4)) {
            MainCanvas.changeScreen(23);
            Input.consume();
            SoundPlayer.playSound("EVIL_HUNTER2_GAME", 1);
            MainCanvas.levelStats[2]++;
        }
    }

    private boolean tryWalkOrStep() {
        // A fresh press is checked before a hold, so the first frame of forward input gives a step
        // (2); if the key stays held, updateStep turns the step into a walk (1).
        if(Input.isPressed(this.directionOffset(true))) {
            this.setState(2, -1, true);
            return true;
        } else if(Input.isHeld(this.directionOffset(true))) {
            this.setState(1, -1, true);
            return true;
        }
        return false;
    }

    private boolean tryStepOnRelease() {
        if(Input.isReleased(this.directionOffset(true))) {
            this.setState(2, -1, true);
            return true;
        } else {
            return false;
        }
    }

    private boolean tryTurnAround() {
        // A press or a hold of the backward key counts; bounceOff is the only response.
        if(Input.isHeld(this.directionOffset(false)) || Input.isPressed(this.directionOffset(false))) {
            this.bounceOff();
            return true;
        } else {
            return false;
        }
    }

    /**
     * From actions 0, 2, 10, 22 and 30: key 1 jumps with velX zeroed, and the forward diagonal
     * jumps keeping velX. The backward diagonal calls bounceOff before jumping. From action 1, the
     * walk, only the forward diagonal jumps.
     */
    private boolean tryJump() {
        if(this.action != 0 && this.action != 30 && this.action != 22 && this.action != 2 && this.action != 10) {
            if(this.action == 1 && (Input.isPressed(this.jumpOffset(true)) || Input.isHeld(this.jumpOffset(true)))) {
                this.setState(6, -1, true);
                return true;
            }
        } else if(Input.isPressed(1) || Input.isHeld(1)) {
            this.setState(6, -1, true);
            this.velX = 0;
            return true;
        } else if(Input.isPressed(this.jumpOffset(true)) || Input.isHeld(this.jumpOffset(true))) {
            this.setState(6, -1, true);
            return true;
        } else if(Input.isPressed(this.jumpOffset(false)) || Input.isHeld(this.jumpOffset(false))) {
            this.bounceOff();
            this.setState(6, -1, true);
            return true;
        }

        return false;
    }

    private boolean tryCrouch() {
        if(Input.isPressed(2) || Input.isHeld(2)) {
            this.setState(9, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Losing hitBelow puts the actor into action 6 with airborne set. Most update methods call this
     * first, so it overrides their input.
     */
    private boolean tryFall() {
        if(!this.hitBelow) {
            this.airborne = true;
            this.setAction(6);
            this.changeAnim(ActionTable.actionIds[6][10]);
            return true;
        } else {
            return false;
        }
    }

    private void showEffect(int id, int type) {
        if(MainCanvas.isScenePlaying()) {
            return;
        }

        // An id of -1 means no effect.
        if(id == -1) {
            return;
        }

        // The 8.8 position is turned into pixels for the sprite; type indexes
        // SpriteTable.animData, and both callers here pass 31.
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        // A request while an effect exists is dropped, not queued.
        if(effect == null) {
            effect = new PositionedSprite(SpriteTable.animData[type], x, y, id);
        }
    }

    private void drawEffect(Graphics g) {
        if(MainCanvas.isScenePlaying()) {
            return;
        }

        if(effect != null) {
            // The position is refreshed before each draw so the effect follows the actor.
            effect.setPosition(this.posX >> 8, this.posY >> 8);
            effect.drawRelative(g, null);
            effect.advance();
            if(effect.hasFlags(4)) {
                effect.dispose();
                effect = null;
            }
        }
    }
    
    /**
     * Checks run in priority order, and the first that acts ends the frame. animTick grows by
     * tickStep() per idle frame; at 30 the alternate idle plays and the counter resets.
     */
    private void updateIdle() {
        int idleAnim = ActionTable.actionIds[0][0];
        int idleAltAnim = ActionTable.actionIds[0][1];
        if(PlayerCharacter.this.tryFall()) {
            return;
        } else if(PlayerCharacter.this.tryDash()) {
            return;
        } else if(this.tryMeleeOrShoot()) {
            return;
        } else if(this.tryGrenade()) {
            return;
        } else if(this.tryLadderUp()) {
            return;
        } else if(this.tryLadderDown()) {
            return;
        } else {
            if(PlayerCharacter.this.frameId == idleAnim) {
                // Example: if tickStep() returned 3, the alternate idle would start on the tenth
                // idle frame (3, 6, ... 30).
                PlayerCharacter.this.animTick += this.tickStep();
                if(PlayerCharacter.this.tryTurnAround()) {
                    return;
                }
                if(PlayerCharacter.this.tryCrouch()) {
                    return;
                }
                PlayerCharacter.this.tryJump();
                PlayerCharacter.this.tryWalkOrStep();
                if(PlayerCharacter.this.animTick < 30) {
                    return;
                }
                PlayerCharacter.this.animTick = 0;
                PlayerCharacter.this.changeAnim(idleAltAnim);
            } else if(PlayerCharacter.this.frameId == idleAltAnim && PlayerCharacter.this.animation.hasFlags(4) && !this.tryStepOnRelease()) {
                PlayerCharacter.this.changeAnim(idleAnim);
            }
        }
    }

    private void updateWalk() {
        int walkAnim = ActionTable.actionIds[1][0];
        if(this.tryFall()) {
            return;
        } else if(this.tryMeleeOrShoot()) {
            return;
        } else if(this.tryGrenade()) {
            return;
        } else if(this.tryCrouch()) {
            return;
        } else {
            if(this.frameId == walkAnim) {
                // Walking lasts only while the forward key is held; the check runs only on the
                // walk frame.
                if(!Input.isHeld(this.directionOffset(true))) {
                    this.setState(0, -1, true);
                    return;
                }

                this.tryJump();
            }
        }
    }

    private void updateStep() {
        this.animTick += this.tickStep();
        int stepAnim = ActionTable.actionIds[2][0];
        if(this.tryFall()) {
            return;
        } else if(this.tryMeleeOrShoot()) {
            return;
        } else if(this.tryCrouch()) {
            return;
        } else if(this.tryGrenade()) {
            return;
        } else if(this.tryJump()) {
            return;
        } else {
            if(this.frameId == stepAnim) {
                // Holding forward through a step turns it into a walk; otherwise the step ends in
                // idle when its animation finishes.
                if(Input.isHeld(this.directionOffset(true))) {
                    this.setState(1, -1, true);
                    return;
                }

                if(this.animation.hasFlags(4)) {
                    this.setState(0, -1, true);
                }
            }
        }
    }
    
    private boolean tryStandUp() {
        // Key 1 starts the stand-up frame [9][1]; updateCrouch calls standUp when that frame ends.
        if(Input.isPressed(1)) {
            PlayerCharacter.this.changeAnim(ActionTable.actionIds[9][1]);
            Input.consume();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Keys 256 and 512 start frame [9][6] in action 9, facing-relative. One combination uses
     * faceBySign(1); the other uses applyTransform plus bounceOff. Both checks run, so pressing
     * both keys applies both. Returns true whenever either key was pressed.
     */
    private boolean tryDash() {
        boolean keyTap0 = Input.isPressed(256);
        boolean keyTap1 = Input.isPressed(512);
        if((keyTap0 || keyTap1) && this.setAction(0)) {
            if(keyTap1 && this.facingSign() == 1) {
                this.setAction(9);
                this.changeAnim(ActionTable.actionIds[9][6]);
                this.faceBySign(1);
            } else if(keyTap1 && this.facingSign() == -1) {
                this.setAction(9);
                this.changeAnim(ActionTable.actionIds[9][6]);
                this.animation.applyTransform();
                this.bounceOff();
            }

            if(keyTap0 && this.facingSign() == 1) {
                this.setAction(9);
                this.changeAnim(ActionTable.actionIds[9][6]);
                this.animation.applyTransform();
                this.bounceOff();
            } else if(keyTap0 && this.facingSign() == -1) {
                this.setAction(9);
                this.changeAnim(ActionTable.actionIds[9][6]);
            }

            return true;
        } else {
            return false;
        }
    }

    private void updateCrouch() {
        // today_0 is the crouch loop, today_1 stand-up, today_2 crouch entry, today_3
        // forward-held, today_4 the frame checkLife picks on a hit, today_6 the release frame
        // tryDash also uses, today_7 the current slot's crouch shot and today_8 the grenade throw.
        int today_0 = ActionTable.actionIds[9][0];
        int today_1 = ActionTable.actionIds[9][1];
        int today_2 = ActionTable.actionIds[9][2];
        int today_3 = ActionTable.actionIds[9][3];
        int today_4 = ActionTable.actionIds[9][4];
        int today_5 = ActionTable.actionIds[9][5];
        int today_6 = ActionTable.actionIds[9][6];
        int today_7 = stateActions[this.stats[34]][4];
        int today_8 = ActionTable.actionIds[9][8];
        if(this.tryFall()) {
            return;
        } else if(this.tryLadderDown()) {
            return;
        } else {
            // The weapon and grenade checks run every frame before the frame dispatch, so an
            // animation they start is matched below in the same call.
            this.tryAction(this.stats[34]);
            this.tryGrenade();
            if(this.frameId == today_2) {
                if(this.animation.hasFlags(4)) {
                    this.changeAnim(today_0);
                    return;
                }
            } else if(this.frameId == today_1) {
                if(this.animation.hasFlags(4)) {
                    this.standUp();
                    return;
                }
            } else if(this.frameId == today_0) {
                if(this.frameId == today_0) {
                    this.animation.clearFlags(1);
                }
                if(!this.tryStandUp()) {
                    if(Input.isPressed(this.directionOffset(false))) {
                        this.bounceOff();
                        return;
                    }

                    // Releasing forward plays today_6, which returns to idle when it ends; holding
                    // forward switches to today_3, which drops back to the loop once released.
                    if(Input.isReleased(this.directionOffset(true))) {
                        this.animation.clearFlags(1);
                        this.changeAnim(today_6);
                        return;
                    }

                    if(Input.isHeld(this.directionOffset(true))) {
                        this.animation.clearFlags(1);
                        this.changeAnim(today_3);
                        return;
                    }
                }
            } else if(this.frameId == today_3) {
                if(!Input.isHeld(this.directionOffset(true))) {
                    this.changeAnim(today_0);
                    return;
                }
            } else if(this.frameId == today_4) {
                if(this.animation.hasFlags(4)) {
                    this.changeAnim(today_0);
                    return;
                }
            } else if(this.frameId == today_5) {
                if(this.animation.hasFlags(4)) {
                    this.changeAnim(today_0);
                }

                this.tryChainAttack();
                return;
            } else if(this.frameId == today_6) {
                if(this.animation.hasFlags(4)) {
                    this.setState(0, -1, true);
                    return;
                }
            } else if(this.frameId == today_7) {
                if(!this.tryStandUp()) {
                    if(this.animation.hasFlags(4)) {
                        this.changeAnim(today_0);
                    }

                    // Slots 0 and 1 fire template 0 and slot 2 fires template 11, on every frame
                    // of the shot; fireBullet itself skips frames without box 2.
                    if(this.stats[34] <= 1) {
                        this.fireBullet(0);
                    } else {
                        this.fireBullet(11);
                    }
                }
            } else if(this.frameId == today_8) {
                if(!this.tryStandUp()) {
                    if(this.animation.hasFlags(4)) {
                        this.changeAnim(today_0);
                    }

                    this.throwGrenade();
                    return;
                }
            }

        }
    }

    /**
     * Reach is reset to 65 on every call. The melee window is 65 pixels across (16640 in 8.8) and
     * 48 pixels up or down (12288). It applies only from actions 0, 1, 2 and 30 and only to a
     * living target.
     */
    private boolean tryMeleeOrShoot() {
        this.stats[36] = 65;
        if(this.action != 0 && this.action != 1 && this.action != 30 && this.action != 2) {
            return false; 
        } else {
            Actor target;
            if((target = this.findTarget(-1, 1, 240, 0, 0)) != null && this.isBehind(target) && Math.abs(this.posX - target.posX) < this.stats[36] << 8 && Math.abs(this.posY - target.posY) < 12288 &&
                target.stats[1] > 0 &&
                (Input.isPressed(16384) || Input.isHeld(16384))) {
                // Class type 52 cannot be struck while on frames 25, 26 or 27.
                if(SpriteTable.classTypes[target.classId] == 52 && target.frameId != 25 && target.frameId != 26 && target.frameId != 27) {
                    // startCombo(1) enables only combo 0, and calling advanceCombo at once lets
                    // this frame's key 16384 press count as its first step, so playCombo starts
                    // comboActions[0][0] right away.
                    this.setAction(3);
                    this.startCombo(1);
                    this.advanceCombo();
                    this.playCombo();
                    return true;
                }

                // A class-52 target on frames 25 to 27 fails both branches and falls through to
                // the weapon check below.
                if(SpriteTable.classTypes[target.classId] != 52) {
                    this.setAction(3);
                    this.startCombo(1);
                    this.advanceCombo();
                    this.playCombo();
                    return true;
                }
            }

            // Without a melee target, the weapon action runs if the slot has charges or holds -1,
            // the value slot 0 starts with.
            return (this.stats[35] > 0 || this.stats[35] == -1) && this.tryAction(this.stats[34]);
        }
    }

    private void updateMelee() {
        if(this.tryFall()) {
            return;
        } else {
            // When a step's animation ends, playCombo plays the next step if advanceCombo matched
            // a key in time and a hit latched (flag 1073807360); otherwise the player returns to
            // idle.
            if(this.animation.hasFlags(4)) {
                if(!this.playCombo()) {
                    this.setState(0, -1, true);
                }

                // Clearing the latch means the following step needs a new hit from tryChainAttack
                // before playCombo allows it.
                this.clearFlags(1073807360);
            }

            this.tryChainAttack();
        }
    }

    private void updateDead() {
        if(MainCanvas.isTransitioning()) {
            return;
        } else if(this.tryFall()) {
            return;
        } else {
            // Action 13 waits out screen transitions, can fall, latches hits while it plays and
            // idles when it ends.
            if(this.animation.hasFlags(4)) {
                this.setState(0, -1, true);
            }

            this.tryChainAttack();
        }
    }

    private void updateStun() {
        // Stun action 5 from checkLife ignores input until its animation ends.
        if(this.animation.hasFlags(4)) {
            this.setState(0, -1, true);
        }
    }
    
    private void checkLife() {
        // Flag 1074790400 marks a pending hit; it is cleared at the end together with actionDone,
        // so each hit is handled once.
        if(!this.hasFlag(1074790400)) {
            return;
        }

        // With stats[1] above 0 and no hitWall, the player survives with a hurt frame chosen by
        // action; action 29 keeps its state, and any action not listed goes to stun action 5.
        if(this.stats[1] > 0 && !this.hitWall) {
            if(this.action == 6) {
                PlayerCharacter.this.changeAnim(ActionTable.actionIds[6][9]);
            } else if(this.action == 9) {
                PlayerCharacter.this.changeAnim(ActionTable.actionIds[9][4]);
            } else if(this.action == 24) {
                boolean entering = this.frameId == ActionTable.actionIds[24][1];
                PlayerCharacter.this.changeAnim(ActionTable.actionIds[24][8]);
                // The entry stands on its feet and the hurt hangs from the hands: a hit during
                // the entry lifts the player as the entry's end does.
                if(entering) {
                    this.posY -= this.animation.partValues[3] + 1 << 8;
                }
            } else if(this.action == 18) {
                PlayerCharacter.this.changeAnim(ActionTable.actionIds[18][3]);
            } else if(this.action != 29) {
                PlayerCharacter.this.setAction(5);
                // actionDone set skips the hurt animation but not the switch to action 5.
                if(!this.actionDone) {
                     PlayerCharacter.this.changeAnim(ActionTable.actionIds[5][0]);
                }
            }
        } else {
            PlayerCharacter.this.setAction(4);
            PlayerCharacter.this.changeAnim(ActionTable.actionIds[4][0]);
            // The carried item is let go with the same steps updateMountedGun uses.
            if(PlayerCharacter.carriedItem != null) {
                Actor.gunAngle = 0;
                PlayerCharacter.carryingItem = false;
                PlayerCharacter.carriedItem.addFlags(-2147483640);
                PlayerCharacter.carriedItem = null;
            }
        }

        this.clearFlags(1074790400);
        this.actionDone = false;
    }

    private void updateAirControl() {
        int airMeleeAnim = ActionTable.actionIds[3][3];
        // A backward press calls bounceOff except during the air melee frame [3][3].
        if(Input.isPressed(this.directionOffset(false)) && this.frameId != airMeleeAnim) {
            this.bounceOff();
        }

        if(Input.isPressed(this.directionOffset(true)) || Input.isHeld(this.directionOffset(true))) {
            // Forward input sets velX to 2048, 8 pixels per frame in 8.8, in the facingSign()
            // direction; without it velX keeps its value.
            this.velX = this.facingSign() * 2048;
        }
    }

    private void updateJump() {
        int today_0 = ActionTable.actionIds[6][0];
        int today_1 = ActionTable.actionIds[6][1];
        int today_2 = ActionTable.actionIds[6][2];
        int today_3 = ActionTable.actionIds[3][3];
        int today_4 = ActionTable.actionIds[6][3];
        int today_5 = ActionTable.actionIds[6][6];
        int today_6 = ActionTable.actionIds[6][4];
        int today_7 = ActionTable.actionIds[6][5];
        int today_8 = ActionTable.actionIds[6][9];
        int today_9 = stateActions[this.stats[34]][2];
        int today_10 = stateActions[this.stats[34]][3];
        int today_11 = ActionTable.actionIds[6][11];
        // tryAirborne can end the jump by landing or grabbing something, in which case none of the
        // frame logic runs.
        if(this.tryAirborne()) {
            return;
        } else {
            // No shot or grenade starts during the take-off frame [6][0].
            if(this.frameId != today_0) {
                this.tryAction(this.stats[34]);
                this.tryGrenade();
            }

            // Rising frame [6][1] turns into falling frame [6][2] once velY is no longer negative,
            // clearing flag 1077936128 first.
            if(this.frameId == today_1) {
                if(this.frameId != ActionTable.actionIds[6][0]) {
                    this.airborne = true;
                }

                if(this.velY >= 0) {
                    this.clearFlags(1077936128);
                    this.changeAnim(today_2);
                    return;
                }
            } else if(this.frameId == today_4 || this.frameId == today_5 || this.frameId == today_7) {
                if(this.frameId != ActionTable.actionIds[6][0]) {
                    this.airborne = true;
                }

                if(this.velY >= 0) {
                    this.clearFlags(1077936128);
                    this.animation.setFlags(8);
                    this.changeAnim(today_6);
                    return;
                }
            } else if(this.frameId == today_3) {
                this.tryChainAttack();
                if(this.animation.hasFlags(4)) {
                    this.changeAnim(today_2);
                    return;
                }
            } else if(this.frameId == today_8) {
                // Frame [6][9], set by checkLife on a hit mid-jump, becomes falling frame [6][10]
                // on the next dispatch.
                this.airborne = true;
                this.setAction(6);
                this.changeAnim(ActionTable.actionIds[6][10]);
                return;
            } else if(this.frameId == today_9) {
                // Air shot frames fire on every frame; at the animation end, tryFall restarts the
                // fall when nothing is below and velX is zeroed.
                if(this.animation.hasFlags(4)) {
                    this.tryFall();
                    this.velX = 0;
                }

                this.fireBullet(0);
                return;
            } else if(this.frameId == today_10) {
                if(this.animation.hasFlags(4)) {
                    this.tryFall();
                    this.velX = 0;
                }

                this.fireBullet(1);
                this.tryLand();
                return;
            } else if(this.frameId == today_11) {
                if(this.animation.hasFlags(4)) {
                    this.tryFall();
                }

                this.throwGrenade();
                this.tryLand();
                return;
            } else {
                this.tryLand();
            }

        }
    }

    private boolean tryLand() {
        // Also the ground check for updateCharge and the jump frames; setState(10) then picks the
        // landing frame.
        if(this.hitBelow) {
            this.airborne = false;
            this.setState(10, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs only while airborne. The checks go in priority order: landing, ledge, bars, pole, rope
     * swing. Air control follows, and upward speed stops when blockedAbove is set.
     */
    private boolean tryAirborne() {
        if(this.airborne) {
            if(this.tryLand()) {
                return true;
            }

            if(this.tryGrabLedge()) {
                return true;
            }

            if(this.tryGrabBars()) {
                return true;
            }

            if(this.tryGrabPole()) {
                return true;
            }

            if(this.tryGrabRope()) {
                return true;
            }

            this.updateAirControl();
            if(this.velY <= 0 && this.blockedAbove) {
                this.velY = 0;
            }
        }

        return false;
    }

    private void updateLanding() {
        if(this.tryFall()) {
            return;
        } else if(this.tryJump()) {
            return;
        } else {
            if(this.animation.hasFlags(4)) {
                this.setState(0, -1, true);
            }

        }
    }

    private void updateSlide() {
        int startAnim = ActionTable.actionIds[11][0];
        int loopAnim = ActionTable.actionIds[11][1];
        // The slide enters on [11][0] and loops on [11][1]; only the loop frame reads input.
        if(this.frameId == startAnim) {
            if(this.animation.hasFlags(4)) {
                this.changeAnim(loopAnim);
                return;
            }
        } else if(this.frameId == loopAnim) {
            if(Input.isPressed(this.directionOffset(false))) {
                this.bounceOff();
            }

            // Keys 4, 8, 1 and 2 give a direct ±512 velocity (2 pixels per frame) on top of the
            // drift in scrollX/scrollY, which builds by 256 per held frame up to ±2304. Example:
            // key 8 held for 5 frames from zero drift gives scrollX 1280 and velX 1792.
            boolean left = Input.isHeld(4);
            boolean right = Input.isHeld(8);
            boolean up = Input.isHeld(1);
            boolean down = Input.isHeld(2);
            int dx = 0;
            int dy = 0;
            if(left) {
                dx = -512;
                if(scrollX > -2304) {
                    scrollX -= 256;
                }
            }

            if(right) {
                dx = 512;
                if(scrollX < 2304) {
                    scrollX += 256;
                }
            }

            if(up) {
                dy = -512;
                if(scrollY > -2304) {
                    scrollY -= 256;
                }
            }

            if(down) {
                dy = 512;
                if(scrollY < 2304) {
                    scrollY += 256;
                }
            }

            this.velX = dx + scrollX;
            this.velY = dy + scrollY;
            // Only velY is clamped to ±2048: key 2 held long gives 512 + 2304 = 2816, cut to 2048.
            if(this.velY >= 2048) {
                this.velY = 2048;
            } else if(this.velY <= -2048) {
                this.velY = -2048;
            }

            if(this.velX == 2048 * this.facingSign()) {
                this.velX = 2048 * this.facingSign();
            }

            // velX is zeroed unless the forward key is held or pressed, and velY unless key 1 or 2
            // is.
            if(!Input.isHeld(this.directionOffset(true)) && !Input.isPressed(this.directionOffset(true))) {
                this.velX = 0;
            }

            if(!Input.isHeld(1) && !Input.isPressed(1) && !Input.isHeld(2) && !Input.isPressed(2)) {
                this.velY = 0;
            }

            // Key 16 leaves the slide unless tryFall takes over first.
            if(Input.isPressed(16) && !this.tryFall()) {
                this.setState(0, -1, true);
            }

        }
    }

    private void updateHold() {
        // Action 12 takes no input and idles when its animation ends.
        if(this.animation.hasFlags(4)) {
            this.setState(0, -1, true);
        }
    }

    private void updatePush() {
        if(this.frameId == ActionTable.actionIds[19][0]) {
            // Moving away from standingOn stops pushing, and moving toward it switches to the push
            // frame [19][2].
            if(Input.isHeld(4) || Input.isHeld(8)) {
                boolean left = Input.isHeld(4);
                if((!left || this.posX <= this.standingOn.posX) && (left || this.posX >= this.standingOn.posX)) {
                    this.setState(0, -1, true);
                } else {
                    this.changeAnim(ActionTable.actionIds[19][2]);
                }

                this.followBox();
                return;
            }

            if(Input.anyPressed()) {
                this.setState(0, -1, true);
                return;
            }
        } else if(this.frameId == ActionTable.actionIds[19][2]) {
            this.followBox();
            // followBox may drop standingOn against a wall, so the stop check is guarded by a null
            // test.
            if(this.standingOn != null) {
                // The push stops when the box stops (velX 0) or the key toward facingSign() is no
                // longer held; the player then idles, slideAlong runs with box 1 and velX is
                // zeroed.
                if(this.velX == 0 || this.frameId == ActionTable.actionIds[19][2] && (this.facingSign() == -1 && !Input.isHeld(4) || this.facingSign() == 1 && !Input.isHeld(8))) {
                    this.setState(0, -1, true);
                    this.loadBox(1, Actor.boxBuf);
                    this.slideAlong(null, Actor.boxBuf);
                    this.velX = 0;
                }
            }

        }
    }

    private void startCombo(int mask) {
        // The window is 12 frames; advanceCombo counts it down and stops it with -1 after a match.
        this.comboTimer = 12;
        this.comboIndex = -1;
        this.comboMask = 0;
        // -1 enables every combo; any other mask replaces the old one, since comboMask was just
        // zeroed, so startCombo(1) leaves only combo 0.
        this.comboMask = mask == -1 ? -1 : this.comboMask | mask;
        this.comboStep = 0;
    }

    private void advanceCombo() {
        // After a match the timer is -1, so this returns at once until playCombo reopens a
        // 12-frame window.
        if(this.comboTimer <= 0) {
            return;
        } else {
            --this.comboTimer;

            // The first enabled combo whose key for comboStep is pressed wins, and other enabled
            // combos are dropped if their key is not pressed or they are at their last step.
            // Example: after startCombo(1), a press of 16384 sets comboIndex 0 and playCombo plays
            // 35; a second press with a latched hit plays 36, and comboStep 2 reaching the row
            // length clears bit 0.
            for (int count = 0; count < this.comboKeyCount; count++) {
                if ((this.comboMask & (1 << count)) != 0) {
                    if (Input.isPressed(this.comboKeys[count][this.comboStep])) {
                        this.comboIndex = count;
                        System.out.println("index = " + count);
                        for (int other = 0; other < this.comboKeyCount; other++) {
                            if (count != other) {
                                if (((this.comboMask & (1 << other)) != 0) &&
                                    (!Input.isPressed(this.comboKeys[other][this.comboStep]) ||
                                        this.comboStep >= this.comboKeys[other].length - 1)) {
                                    this.comboMask &= ~(1 << other);
                                }
                            }
                        }

                        // -1 stops further scanning until playCombo reopens the window, so one
                        // match is taken per window.
                        this.comboTimer = -1;
                        return;
                    }
                }
            }
        }
    }

    private boolean playCombo() {
        // No match: the caller falls back, and updateMelee returns to idle.
        if(this.comboIndex < 0) {
            return false; 
        } else if(!this.hasFlag(1073807360) && this.comboStep != 0) {
            return false; 
        } else {
            this.changeAnim(this.comboActions[this.comboIndex][this.comboStep]);
            this.comboTimer = 12;
            ++this.comboStep;
            // After the row's last animation, the combo's mask bit is cleared so advanceCombo
            // cannot match it again.
            if(this.comboStep >= this.comboActions[this.comboIndex].length) {
                this.comboMask &= ~(1 << this.comboIndex);
            }

            this.comboIndex = -1;
            return true;
        }
    }

    /**
     * Latches onto every actor that has class flag bit 0, is alive and not stunned, has flag
     * -2147483640 and passes collidesWith. Box 2 needs both width and height, and isAnimReady must
     * pass. A latch sets 1073807360 on this actor; playCombo needs that flag and updateMelee clears
     * it.
     */
    public final void tryChainAttack() {
        this.loadBox(2, Actor.boxBuf);
        if(Actor.boxBuf[0] == Actor.boxBuf[2] || Actor.boxBuf[1] == Actor.boxBuf[3]) {
            return;
        } else if(!this.isAnimReady()) {
            return;
        } else {
            for(int id = MainCanvas.firstActor; id != -1; id = MainCanvas.nextActor[id]) {
                Actor actor = MainCanvas.actors[id];
                // Every qualifying actor gets the same treatment, so one attack frame can latch
                // several targets, and again on each frame the box still overlaps them.
                if ((SpriteTable.classFlags[actor.classId] & 1) != 0 && actor.stats[1] > 0 && actor.stunTimer <= 0 && actor.hasFlag(-2147483640) && this.collidesWith(actor)) {
                    this.addFlags(1073807360);
                    this.syncSpeed();
                    actor.addFlags(1082130432);
                    actor.snapshotStats(this);
                }
            }
        }
    }

    /**
     * Skipped entirely while moving is set. Actors are walked through the MainCanvas.nextActor
     * chain, which ends at -1.
     */
    public final void onUpdate() {
        if(this.moving) {
            return;
        } else {
            for(int id = MainCanvas.firstActor; id != -1; id = MainCanvas.nextActor[id]) {
                Actor actor = MainCanvas.actors[id];
                if (actor.hasClassFlag(32)) {
                    // pendingVX is added to velX only while tryGrabObject runs and removed right
                    // after, so velX leaves the loop unchanged.
                    if (this.pendingVX != 0) {
                         this.velX += this.pendingVX;
                    }

                    if (actor != this && this.tryGrabObject(actor)) {
                         this.updateBump();
                    }

                    if (this.pendingVX != 0) {
                         this.velX -= this.pendingVX;
                    }
                } else if (actor != this && actor.hasClassFlag(16)) {
                    actor.loadBoxOther(1, Actor.tmpBox);
                    if (!actor.hitBelow) {
                         this.onContact(2, actor);
                    } else if (this.hitsBox(actor.posX, actor.posY, Actor.tmpBox, 10)) {
                         this.onContact(1, actor);
                         this.blockMask = this.raycastHits(actor, 6);
                         this.updateBump();
                    } else {
                         this.onContact(2, actor);
                    }
                }
            }
        }
    }

    /**
     * Returns false only when the current standingOn actor no longer overlaps this one; standingOn
     * and blockMask are then cleared. A new support is taken when raycastHits reports bit 2
     * (types 21, 23, 29, 30), bits 4 or 8 (types 26, 52, 56) or bits 1, 2 or 4 (type 35). Every
     * other case returns true and changes nothing.
     */
    public final boolean tryGrabObject(Actor other) {
        switch(SpriteTable.classTypes[other.classId]) {
            case 21:
            case 23:
            case 29:
            case 30:
                // Not yet standing on it: a ray hit on bit 2 makes it the support, and a miss
                // still returns true.
                if(this.standingOn != other || this.standingOn == null) {
                    int mask;
                    if(((mask = this.raycastHits(other, 2)) & 2) != 0) {
                        this.blockMask = mask;
                        this.standingOn = other;
                        return true;
                    }

                    return true;
                }

                this.standingOn.loadBox(1, Actor.boxBuf);
                this.loadBox(1, Actor.tmpBox);
                if(this.standingOn != other || Geometry.intersects(Actor.boxBuf, Actor.tmpBox)) {
                    return true;
                }

                this.blockMask = 0;
                this.standingOn = null;
                return false;
            case 22:
            case 24:
            case 25:
            case 27:
            case 28:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 53:
            case 54:
            case 55:
            default:
                return true;
            case 26:
            case 52:
            case 56:
                if(this.standingOn == other && this.standingOn != null) {
                    this.standingOn.loadBox(1, Actor.boxBuf);
                    this.loadBox(1, Actor.tmpBox);
                    if(this.standingOn != other || Geometry.intersects(Actor.boxBuf, Actor.tmpBox)) {
                        return true;
                    }

                    this.blockMask = 0;
                    this.standingOn = null;
                    return false;
                } else {
                    int mask;
                    if(((mask = this.raycastHits(other, 12)) & 12) != 0) {
                        this.blockMask = mask;
                        this.standingOn = other;
                        return true;
                    }

                    return true;
                }
            case 35:
                if(this.standingOn == other && this.standingOn != null) {
                    this.standingOn.loadBox(1, Actor.boxBuf);
                    this.loadBox(1, Actor.tmpBox);
                    if(this.standingOn != other || Geometry.intersects(Actor.boxBuf, Actor.tmpBox)) {
                        return true;
                    }

                    this.blockMask = 0;
                    this.standingOn = null;
                    return false;
                } else {
                    int mask;
                    if(((mask = this.raycastHits(other, 7)) & 7) != 0) {
                        this.blockMask = mask;
                        this.standingOn = other;
                        return true;
                    }

                    return true;
                }
        }
    }

    /**
     * Contact 1 takes the actor as support unless on frame [19][0]. Walking or running into a
     * class-16 actor at the same height on flat ground starts pushing.
     */
    public final void onContact(int id, Actor actor) {
        switch(id) {
            case 1:
                if((this.standingOn == null || !this.standingOn.equals(actor)) && this.frameId != ActionTable.actionIds[19][0]) {
                   this.standingOn = actor;
                }
                if(actor != null && this.isBehind(actor) && (this.action == 1 || this.action == 2) && actor.hasClassFlag(16) && this.posY == actor.posY && this.hitBelow && !this.wallAhead && !this.wallBehind) {
                   this.setAction(19);
                   this.changeAnim(ActionTable.actionIds[19][0]);
                   this.followBox();
                   return;
                }
                break;
            case 2:
                // Contact 2 on the current support stops the support's velX, drops it, and ends a
                // push with blockMask reset.
                if(this.standingOn != null && this.standingOn.equals(actor)) {
                   this.standingOn.velX = 0;
                   this.standingOn = null;
                   if(PlayerCharacter.this.action == 19) {
                       this.setState(0, -1, true);
                       this.blockMask = 0;
                    }
                }
        }

    }

    private void followBox() {
        // Needs standingOn; with none, the assertion reports it and the position is not changed.
        if(this.standingOn == null) {
            Debug.assertTrue(false, "m_relativeMisc is null(in followBox())");
            return;
        }

        // The box takes the player's velX so both move together.
        this.standingOn.velX = this.velX;
        this.standingOn.loadBoxOther(1, Actor.boxBuf);
        this.loadBoxOther(1, Actor.tmpBox);
        // With flag -2147483647 set, the player's box-1 left edge (tmpBox[0]) is placed on the
        // box's right edge (boxBuf[2]); otherwise the player's right edge goes on the box's left
        // edge. Example: box right edge 10 and player left edge -6, both relative, give posX =
        // support posX + 4096, then velX is subtracted.
        if(this.hasFlag(-2147483647)) {
            // Against a wall ahead, the snap is done only on the push frames [19][0] and [19][1].
            if(this.wallAhead) {
                if(this.frameId == ActionTable.actionIds[19][0] || this.frameId == ActionTable.actionIds[19][1]) {
                    this.posX = this.standingOn.posX + (Actor.boxBuf[2] - Actor.tmpBox[0] << 8);
                    if(this.velX != 0) {
                        this.posX -= this.velX;
                    }
                    return;
                }
            } else {
                this.posX = this.standingOn.posX + (Actor.boxBuf[2] - Actor.tmpBox[0] << 8);
                if(this.velX != 0) {
                    this.posX -= this.velX;
                }
                return;
            }
        } else if(this.wallAhead) {
            if(this.frameId == ActionTable.actionIds[19][0] || this.frameId == ActionTable.actionIds[19][1]) {
                this.posX = this.standingOn.posX + (Actor.boxBuf[0] - Actor.tmpBox[2] << 8);
                if(this.velX != 0) {
                    this.posX -= this.velX;
                }
                return;
            }
        } else {
            this.posX = this.standingOn.posX + (Actor.boxBuf[0] - Actor.tmpBox[2] << 8);
            if(this.velX != 0) {
                this.posX -= this.velX;
            }
            return;
        }

        // Reached only against a left wall outside push frames [19][0] and [19][1]. The contact is
        // dropped, which also leaves action 19.
        this.onContact(2, this.standingOn);
    }

    public final boolean updateAI() {
        // If the base update reports false, none of the player logic runs and true is returned.
        if(super.updateAI()) {
            // checkLife runs first so a hit can change the action before cycleSlot and updateState
            // act on it.
            this.checkLife();
            this.cycleSlot();
            this.updateState();
            // Screen states 2 and 23 skip movement after the state step and make this return
            // false. updateDying switches to 23.
            if(MainCanvas.screenState != 2 && MainCanvas.screenState != 23) {
                this.integrate();
                // While the viewport is locked, the player is collided against Viewport.lockBox
                // after moving.
                if(Viewport.locked) {
                    this.collideBox(Viewport.lockBox);
                }

                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * While stunTimer is positive, the body and effect are drawn only on even values, so the actor
     * blinks; tryHitReaction starts it at 12. The effect also advances only on drawn frames. Texts
     * and the public animation are drawn every frame.
     */
    public final void renderActor(Graphics g) {
        if(this.animation == null) {
            return;
        } else {
            this.renderTexts(g, (this.posX >> 8) - Viewport.offsetX, (this.posY >> 8) - Viewport.offsetY);
            this.renderPublicAnim(g);
            if(this.stunTimer <= 0 || this.stunTimer % 2 == 0) {
                this.animation.setPosition(this.posX >> 8, this.posY >> 8);
                this.animation.drawRelative(g, null);
                this.drawEffect(g);
            }
        }
    }

    public final byte[][] getFrameRows() {
        // A new array on each call: the shared default rows and an empty second row.
        return new byte[][]{Actor.defaultRows, new byte[0]};
    }

    /**
     * The tile scan runs after the animation change. Then blockedAbove leads to action 9, frame
     * [22][0] to action 22, and anything else to idle.
     */
    private void standUp() {
        // From ledge climb 15, the player is first placed on the idle frame through
        // moveWithOffset, before the frame is chosen.
        if(this.action == 15) {
            this.moveWithOffset(ActionTable.actionIds[0][0], 8, -1);
        }

        // The frame set here decides the branch below: from [9][7], a crouch entered from
        // shooting, the player returns to shooting action 22.
        if(this.frameId == ActionTable.actionIds[9][7]) {
            this.changeAnim(ActionTable.actionIds[22][0]);
        } else {
            this.changeAnim(ActionTable.actionIds[0][0]);
        }

        this.loadBox(1, Actor.boxBuf);
        this.scanTiles(Actor.boxBuf, this.facingSign());
        if(this.blockedAbove) {
            this.setState(9, -1, true);
        } else if(this.frameId == ActionTable.actionIds[22][0]) {
            this.setState(22, -1, true);
            // setState(22) picks no animation, so frame [22][0] is restarted here with data 1, 1.
            this.setAnimWithData(frameId, 1, 1);
        } else {
             this.setState(0, -1, true);
        }
    }

    /**
     * Advances animTick on every airborne frame, and the re-entry guards in tryGrabPole and tryGrabRope
     * read it. The prevAction check keeps this from re-entering 14 straight after leaving it.
     */
    private boolean tryGrabLedge() {
        ++this.animTick;
        if(this.ledgeAhead && prevAction != 14) {
            this.posX = this.ledgeX;
            this.posY = this.ledgeY;
            this.setState(14, -1, true);
            return true;
        } else {
            return false;
        }
    }

    private void updateLedgeHang() {
        // Key 1 climbs up through action 15 with animation flag 8; key 2 drops into falling frame
        // [6][2] with no sideways speed.
        if(Input.isPressed(1)) {
            this.setAction(15);
            this.changeAnim(ActionTable.actionIds[15][0]);
            this.animation.setFlags(8);
        } else if(Input.isPressed(2)) {
            this.airborne = true;
            this.setAction(6);
            this.moveWithOffset(ActionTable.actionIds[6][2], 8, 1);
            this.velX = 0;
        }
    }

    private void updateLedgeClimb() {
        // [15][1] returns to hanging when it ends and keeps the facing; [15][0] finishes the climb
        // with standUp.
        if(this.frameId == ActionTable.actionIds[15][1]) {
            if(this.animation.hasFlags(4)) {
                this.setState(14, -1, true);
                this.faceBySign(this.facingSign());
            }
        } else {
            if(this.frameId == ActionTable.actionIds[15][0] && this.animation.hasFlags(4)) {
                this.standUp();
            }
        }
    }

    private void updateCharge() {
        // On [16][0] the forward key must stay held; letting go or the frame ending switches to
        // [16][1]. Key 1 on either frame starts [16][2], which ends airborne on [16][3] after
        // bounceOff, and [16][3] falls once velY is no longer negative.
        if(this.frameId == ActionTable.actionIds[16][0]) {
            if(this.tryGrabLedge()) {
                return;
            } else {
                if(!Input.isHeld(this.directionOffset(true)) || this.animation.hasFlags(4)) {
                    this.animation.setFlags(8);
                    this.changeAnim(ActionTable.actionIds[16][1]);
                }

                if(Input.isPressed(1)) {
                    this.changeAnim(ActionTable.actionIds[16][2]);
                    return;
                }
            }
        } else {
            if(this.frameId == ActionTable.actionIds[16][1]) {
                if(this.tryLand()) {
                    return;
                }

                if(Input.isPressed(1)) {
                    this.changeAnim(ActionTable.actionIds[16][2]);
                    return;
                }
            } else {
                if(this.frameId == ActionTable.actionIds[16][2]) {
                    if(this.animation.hasFlags(4)) {
                        this.airborne = true;
                        this.moveWithOffset(ActionTable.actionIds[16][3], 8, -1);
                        this.bounceOff();
                        return;
                    }
                } else {
                    if(this.frameId == ActionTable.actionIds[16][3] && this.velY >= 0) {
                        this.tryFall();
                        return;
                    }
                }
            }

        }
    }

    /**
     * Locks posY to barsY, clamps posX into minX..maxX (all 8.8) and enters action 18.
     */
    private boolean tryGrabBars() {
        if(this.inBarsZone) {
            this.posY = this.barsY;
            if(this.posX < this.minX) {
                this.posX = this.minX;
            } else if(this.posX > this.maxX) {
                this.posX = this.maxX;
            }

            this.setState(18, -1, true);
            return true;
        } else {
            return false;
        }
    }

    private void updateBars() {
        this.loadBoxOther(1, Actor.boxBuf);
        // Clamps on the next position (posX + velX) so box 1's left edge stays at or right of minX
        // and its right edge at or left of maxX. Example: minX 25600 (100 px), box left at -8 px,
        // posX 27800 and velX -512 give 25240 < 25600, so posX becomes 27648 and velX 0.
        if(this.posX + this.velX + (Actor.boxBuf[0] << 8) < this.minX) {
            this.posX = this.minX - (Actor.boxBuf[0] << 8);
            this.velX = 0;
        } else {
            if(this.posX + this.velX + (Actor.boxBuf[2] << 8) > this.maxX) {
                this.posX = this.maxX - (Actor.boxBuf[2] << 8);
                this.velX = 0;
            }
        }

        // posY is pinned to barsY on every frame of action 18.
        this.posY = this.barsY;
        if(this.frameId == ActionTable.actionIds[18][0]) {
            if(Input.isPressed(1)) { 
                this.changeAnim(ActionTable.actionIds[18][6]);
                return;
            }

            if(Input.isPressed(this.directionOffset(true)) || Input.isHeld(this.directionOffset(true))) {
                this.changeAnim(ActionTable.actionIds[18][1]);
                return;
            }

            if(Input.isPressed(this.directionOffset(false)) || Input.isPressed(this.directionOffset(false))) {
                this.bounceOff();
                return;
            }

            // Key 2 drops off only when nothing is below; with ground below, the press is ignored.
            if(Input.isPressed(2)) {
                if(!this.hitBelow) {
                    this.inBarsZone = false;
                    this.airborne = true;
                    this.setAction(6);
                    this.moveWithOffset(ActionTable.actionIds[6][2], -1, 1);
                }

                return;
            }

            this.chooseDirection();
        } else if(this.frameId == ActionTable.actionIds[18][1]) {
            if(!Input.isHeld(this.directionOffset(true))) {
                this.changeAnim(ActionTable.actionIds[18][0]);
                return;
            }

            if(Input.isPressed(2)) {
                if(!this.hitBelow) {
                    this.inBarsZone = false;
                    this.airborne = true;
                    this.setAction(6);
                    this.moveWithOffset(ActionTable.actionIds[6][2], -1, 1);
                }

                return;
            }

            this.chooseDirection();
        } else if(this.frameId != ActionTable.actionIds[18][2] && this.frameId != ActionTable.actionIds[18][4] && this.frameId != ActionTable.actionIds[18][5]) {
            if(this.frameId != ActionTable.actionIds[18][3]) {
                if(this.frameId == ActionTable.actionIds[18][6]) {
                    if(!this.animation.hasFlags(4)) {
                        return;
                    }
                } else {
                    return;
                }
            } else if(!this.animation.hasFlags(4)) {
                return;
            }

            this.changeAnim(ActionTable.actionIds[18][0]);
        } else {
            // Shot frames [18][2], [18][4] and [18][5] fire templates 0, 17 and 18 on every frame
            // and go back to [18][0] when they end.
            if(this.animation.hasFlags(4)) {
                this.changeAnim(ActionTable.actionIds[18][0]);
            }

            if(this.frameId == ActionTable.actionIds[18][2]) {
                this.fireBullet(0);
            } else if(this.frameId == ActionTable.actionIds[18][4]) {
                this.fireBullet(17);
            } else {
                if(this.frameId == ActionTable.actionIds[18][5]) {
                    this.fireBullet(18);
                }
            }
        }
    }

    private void chooseDirection() {
        // Priority: key 16384 gives [18][2], the rollOffset pair gives [18][4], and the
        // reachOffset pair gives [18][5]; the backward key of each pair calls bounceOff before the
        // same frame.
        if(Input.isPressed(16384)) {
            this.changeAnim(ActionTable.actionIds[18][2]);
        } else if(Input.isPressed(this.rollOffset(true))) {
            this.changeAnim(ActionTable.actionIds[18][4]);
        } else if(Input.isPressed(this.rollOffset(false))) {
            this.bounceOff();
            this.changeAnim(ActionTable.actionIds[18][4]);
        } else {
            if(!Input.isPressed(this.reachOffset(true))) {
                if(!Input.isPressed(this.reachOffset(false))) {
                    return;
                }

                this.bounceOff();
            }

            this.changeAnim(ActionTable.actionIds[18][5]);
        }
    }

    private void updateSpecial() {
        // Action 23 ends on idle placed through moveWithOffset, then one pixel lower (256 in 8.8).
        if(this.frameId == ActionTable.actionIds[23][0] && this.animation.hasFlags(4)) {
            this.animation.clearFlags(8);
            this.updateBump();
            this.setAction(0);
            this.moveWithOffset(ActionTable.actionIds[0][0], 8, 3);
            this.posY += 256;
            this.animation.clearFlags(8);
        }
    }

    private void updateLadder() {
        if(this.frameId == ActionTable.actionIds[24][0]) {
            // Up and down each count a press or a hold.
            boolean up = Input.isHeld(1) | Input.isPressed(1);
            boolean down = Input.isHeld(2) | Input.isPressed(2);
            // Rising with no ladder at head height and nothing above leaves by the top: posY is
            // snapped to the bottom pixel row of the tile holding box 1's top. Example: top 37
            // gives tile 2, pixel 47 and posY 12032. Flags 10 are cleared, so [24][2] ends in
            // idle.
            if(this.velY < 0 && !this.ladderAtHead && !this.blockedAbove) {
                this.loadBox(1, Actor.boxBuf);
                this.posY = (Actor.boxBuf[1] / 16 << 4) + 16 - 1 << 8;
                this.animation.clearFlags(10);
                this.changeAnim(ActionTable.actionIds[24][2]);
                return;
            }

            // Moving down onto ground forces the down key and the end flag, so this same call
            // reaches the dismount below.
            if(this.velY > 0 && this.hitBelow) {
                down = true;
                this.animation.setFlags(4);
            } else if(this.velY > 0 && !this.ladderAtHead) {
                this.tryFall();
                return;
            }

            this.animation.clearFlags(1);
            if(this.ladderAtHead) {
                this.tryDirectionalAttack();
            }

            // counters[0] is set to 1 whenever climbing resumes; it forces flag 4 so the key check
            // runs on the first climbing frame instead of waiting for an animation end.
            if(this.counters[0] == 1) {
                this.animation.setFlags(4);
                this.counters[0] = 0;
            }

            if(!this.animation.hasFlags(4)) {
                return;
            }

            // A key matching the current direction, or a standstill, restarts the climb frame at 4
            // pixels per frame (±1024); flag 2 is set when sequenceIndex is not 0 and cleared when
            // it is.
            if(up && this.velY <= 0 || down && this.velY >= 0) {
                if(!up || !this.blockedAbove) {
                    if(this.animation.sequenceIndex == 0) {
                        this.animation.setFlags(8);
                        this.animation.clearFlags(2);
                    } else {
                        this.animation.setFlags(8);
                        this.animation.setFlags(2);
                    }

                    this.changeAnim(ActionTable.actionIds[24][0]);
                    this.velY = up ? -1024 : 1024;
                }

                // Down on the ground dismounts through [24][1] with posY on box 1's bottom tile
                // row; flags 10 are cleared before flag 8 is set, so bit 2 is off and [24][1] ends
                // in idle.
                if(down) {
                    if(this.hitBelow) {
                        this.loadBox(1, Actor.boxBuf);
                        this.posY = (Actor.boxBuf[3] / 16 << 4) + 16 - 1 << 8;
                        this.animation.clearFlags(10);
                        this.animation.setFlags(8);
                        this.changeAnim(ActionTable.actionIds[24][1]);
                        return;
                    }
                } else if(up && !this.ladderAtHead && !this.blockedAbove) {
                    this.loadBox(1, Actor.boxBuf);
                    this.posY = (Actor.boxBuf[1] / 16 << 4) + 16 - 1 << 8;
                    this.animation.clearFlags(10);
                    this.changeAnim(ActionTable.actionIds[24][2]);
                    return;
                }
            } else {
                // With no matching key, frameTimer is set to -1 and vertical motion stops.
                this.animation.frameTimer = -1;
                this.velY = 0;
            }
        } else if(this.frameId == ActionTable.actionIds[24][1]) {
            if(this.animation.hasFlags(4)) {
                this.animation.clearFlags(8);
                // Bit 2 still set means this [24][1] was the entry from setState(24): climbing
                // starts, the player is lifted by partValues[3] + 1 pixels, and counters[0] makes
                // the first climbing frame read keys.
                if(!this.animation.hasFlags(2)) {
                    this.setState(0, -1, true);
                    return;
                }

                this.animation.clearFlags(2);
                this.animation.setFlags(1);
                this.changeAnim(ActionTable.actionIds[24][0]);
                this.posY -= this.animation.partValues[3] + 1 << 8;
                this.counters[0] = 1;
                return;
            }
        } else if(this.frameId == ActionTable.actionIds[24][2]) {
            // [24][2] works the same way: with bit 2 (entry from tryLadderDown) it turns into
            // climbing, and without it (leaving by the top) it ends in idle.
            if(this.animation.hasFlags(2)) {
                if(this.animation.hasFlags(4)) {
                    this.animation.setFlags(1);
                    this.counters[0] = 1;
                    this.changeAnim(ActionTable.actionIds[24][0]);
                    return;
                }
            } else if(this.animation.hasFlags(4)) {
                this.setState(0, -1, true);
                return;
            }
        } else if(this.frameId == ActionTable.actionIds[24][6]) {
            // [24][6] can latch hits; with no ladder at head height it falls, and ground snaps
            // posY to box 1's bottom tile row and idles.
            this.tryChainAttack();
            if(this.velY > 0 && !this.ladderAtHead) {
                this.tryFall();
            }

            if(this.hitBelow) {
                this.loadBox(1, Actor.boxBuf);
                this.posY = (Actor.boxBuf[3] / 16 << 4) + 16 - 1 << 8;
                this.setState(0, -1, true);
                return;
            }
        } else if(this.frameId == ActionTable.actionIds[24][7]) {
            // [24][7] drops into falling frame [6][2] when it ends, moved down by partValues[3]
            // pixels.
            this.tryAirborne();
            if(this.animation.hasFlags(4)) {
                this.posY += this.animation.partValues[3] << 8;
                this.animation.setFlags(8);
                this.changeAnim(ActionTable.actionIds[6][2]);
                return;
            }
        } else if(this.frameId == ActionTable.actionIds[6][2]) {
            // Falling frame [6][2] inside action 24 can land through action 10, or re-grab a
            // ladder at head height with posY set so the new frame's part values line up with
            // ledgeY.
            this.tryAirborne();
            if(this.animation.hasFlags(4)) {
                this.clearFlags(1077936128);
                this.tryFall();
                return;
            }

            if(this.hitBelow) {
                this.animation.clearFlags(8);
                this.setState(10, -1, true);
            }

            if(this.ladderAtHead) {
                this.setAction(24);
                this.animation.setFlags(1);
                this.counters[0] = 1;
                this.changeAnim(ActionTable.actionIds[24][0]);
                this.posX = this.ledgeX;
                this.posY = this.ledgeY - (this.animation.partValues[3] - this.animation.partValues[1] << 8);
                return;
            }
        } else if(this.frameId == ActionTable.actionIds[24][8]) {
            if(this.animation.hasFlags(4)) {
                // Pixel position to 16-pixel tile. Tile value 2 returns to climbing, ground on any
                // other tile ends the state, and anything else goes through tryFall.
                int tile = Resources.mapRenderer.tileMap.getTileType((this.posX >> 8) / 16, (this.posY >> 8) / 16);
                if(this.hitBelow && tile != 2) {
                    this.setState(0, -1, true);
                    return;
                }

                if(tile == 2) {
                    this.changeAnim(ActionTable.actionIds[24][0]);
                    return;
                }

                this.tryFall();
                return;
            }
        } else {
            if(this.frameId == ActionTable.actionIds[24][5] || this.frameId == ActionTable.actionIds[24][9] || this.frameId == ActionTable.actionIds[24][10]) {
                if(this.animation.hasFlags(4)) {
                    this.changeAnim(ActionTable.actionIds[24][0]);
                    this.counters[0] = 1;
                }

                if(this.frameId == ActionTable.actionIds[24][5]) {
                    this.fireBullet(0);
                    return;
                }

                if(this.frameId == ActionTable.actionIds[24][9]) {
                    this.fireBullet(17);
                    return;
                }

                if(this.frameId == ActionTable.actionIds[24][10]) {
                    this.fireBullet(18);
                    return;
                }
            }
        }
    }

    private boolean tryDirectionalAttack() {
        if(MainCanvas.isScenePlaying()) {
            return false;
        } else {
            // Checks go step pair, roll pair, then reach pair; each backward key calls bounceOff
            // first.
            if(Input.isPressed(stepOffset(true))) {
                this.changeAnim(ActionTable.actionIds[24][5]);
                return true;
            }

            if(Input.isPressed(this.stepOffset(false))) {
                this.bounceOff();
                this.changeAnim(ActionTable.actionIds[24][5]);
                return true;
            }

            if(Input.isPressed(rollOffset(true))) {
                this.changeAnim(ActionTable.actionIds[24][9]);
                return true;
            }

            if(Input.isPressed(this.rollOffset(false))) {
                this.bounceOff();
                this.changeAnim(ActionTable.actionIds[24][9]);
                return true;
            }

            if(Input.isPressed(reachOffset(true))) {
                this.changeAnim(ActionTable.actionIds[24][10]);
                return true;
            }

            if(Input.isPressed(reachOffset(false))) {
                this.bounceOff();
                this.changeAnim(ActionTable.actionIds[24][10]);
                return true;
            }
        }

        return false;
    }

    private boolean tryLadderUp() {
        // Both ladder entries snap to ledgeX/ledgeY. Up plays entry frame [24][1] through
        // setState; down sets flags 10 and plays [24][2] without setState's animation.
        if(Input.isPressed(1) && this.ladderAtHead) {
            this.posX = this.ledgeX;
            this.posY = this.ledgeY;
            this.setState(24, -1, true);
            return true;
        } else {
            return false;
        }
    }

    private boolean tryLadderDown() {
        if(Input.isPressed(2) && this.ladderBelow) {
            this.posX = this.ledgeX;
            this.posY = this.ledgeY;
            this.setState(24, 10, false);
            this.changeAnim(ActionTable.actionIds[24][2]);
            return true;
        } else {
            return false;
        }
    }

    private boolean tryGrabPole() {
        // After leaving action 25, the pole can be grabbed again only once animTick exceeds 10.
        if(this.poleInReach && (this.prevAction != 25 || this.animTick > 10)) {
            // Falling while nearer the top snaps to rangeTop; anything else snaps to rangeBottom
            // (pixels shifted to 8.8). Example: posY pixel 120, rangeTop 100, rangeBottom 200 and
            // falling: 80 > 20, so posY = 100 << 8.
            if(this.velY > 0 && Math.abs((this.posY >> 8) - this.rangeBottom) > Math.abs((this.posY >> 8) - this.rangeTop)) {
                this.posY = this.rangeTop << 8;
            } else {
                this.posY = this.rangeBottom << 8;
            }

            this.faceBySign(this.anchorFacing);
            // One pixel is added to anchorX when facing -1.
            this.posX = this.anchorX + ((this.facingSign() == -1 ? 1 : 0) << 8);
            this.moveWithOffset(ActionTable.actionIds[25][0], -1, 3);
            this.setAction(25);
            this.animation.clearFlags(8);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Up at a ledge leaves for action 14 at the saved position. Climbing stops at rangeTop, and
     * going below rangeBottom ends in tryFall.
     */
    private void updatePole() {
        if(this.ledgeAhead && (Input.isPressed(1) || Input.isHeld(1))) {
            this.posX = this.ledgeX;
            this.posY = this.ledgeY;
            this.setAction(14);
            this.changeAnim(ActionTable.actionIds[14][0]);
            this.addFlags(8);
        }

        // [25][0] is the grab; at its end, hold frame [25][1] waits for key 1 (climb, [25][2]) or
        // key 2 (down, [25][3]).
        if(this.frameId == ActionTable.actionIds[25][0] && this.animation.hasFlags(4)) {
            this.changeAnim(ActionTable.actionIds[25][1]);
        }

        if(this.frameId == ActionTable.actionIds[25][1]) {
            if(Input.isPressed(1)) {
                this.changeAnim(ActionTable.actionIds[25][2]);
            }

            if(Input.isPressed(2)) {
                this.changeAnim(ActionTable.actionIds[25][3]);
                return;
            }
        } else {
            if(this.frameId == ActionTable.actionIds[25][2]) {
                if(!Input.isHeld(1)) {
                    this.changeAnim(ActionTable.actionIds[25][1]);
                    return;
                }

                this.loadBox(1, Actor.boxBuf);
                if(Actor.boxBuf[3] < this.rangeTop) {
                    this.velY = 0;
                    return;
                }
            } else {
                if(this.frameId == ActionTable.actionIds[25][3]) {
                    if(!Input.isHeld(2)) {
                        this.changeAnim(ActionTable.actionIds[25][1]);
                    }

                    this.loadBox(1, Actor.boxBuf);
                    if(Actor.boxBuf[3] > this.rangeBottom) {
                        this.tryFall();
                        return;
                    }
                }
            }

        }
    }

    // Swing logic
    private boolean tryGrabRope() {
        // Re-entry from action 26 waits until animTick exceeds 5 × tickStep().
        if(this.ropeInReach && (this.prevAction != 26 || this.animTick > 5 * this.tickStep())) {
            this.moveWithOffset(ActionTable.actionIds[26][0], -1, 1);
            this.setAction(26);
            this.animation.clearFlags(8);
            return true;
        }
        return false;
    }

    private void updateSwing() {
        // A push or length frame that has finished with its key released goes back to the hang
        // frame [26][0].
        if(this.animation.hasFlags(4) && (this.frameId == ActionTable.actionIds[26][1] && !Input.isHeld(4) || this.frameId == ActionTable.actionIds[26][2] && !Input.isHeld(8) || this.frameId == ActionTable.actionIds[26][4] && !Input.isHeld(2) || this.frameId == ActionTable.actionIds[26][3] && !Input.isHeld(1))) {
            this.changeAnim(ActionTable.actionIds[26][0]);
        }

        // Key 16384 jumps off into [6][3]; setting moveFlags bit 24 and clearing 0x20 (-33)
        // reverses what initSwing did to those bits, and the exit at maxRopeLength does the same.
        if(Input.isPressed(16384)) {
            this.setAction(6);
            this.moveWithOffset(ActionTable.actionIds[6][3], 0, 1);
            this.addFlags(8);
            this.moveFlags = this.moveFlags | 16777216;
            this.moveFlags = this.moveFlags & -33;
            return;
        } else {
            // Up shortens the radius by 2 per frame but never below 5 pixels. Down lengthens it by
            // 5, and reaching maxRopeLength leaves the swing through tryFall.
            if(this.ropeLengthAdjustable && (Input.isPressed(1) || Input.isHeld(1))) {
                // Example: ropeLength 20 with key 1 held for 8 frames would reach 4, so it is held
                // at 5.
                this.ropeLength -= 2;
                if(this.ropeLength < 5) {
                    this.ropeLength = 5;
                }

                if(this.frameId != ActionTable.actionIds[26][3]) {
                    this.changeAnim(ActionTable.actionIds[26][3]);
                    this.animation.clearFlags(8);
                }
            }

            if(this.ropeLengthAdjustable && (Input.isPressed(2) || Input.isHeld(2))) {
                this.ropeLength += 5;
                if(this.frameId != ActionTable.actionIds[26][4]) {
                    this.changeAnim(ActionTable.actionIds[26][4]);
                    this.animation.clearFlags(8);
                }

                if(this.ropeLength >= this.maxRopeLength) {
                    this.tryFall();
                    this.moveWithOffset(ActionTable.actionIds[6][2], -1, 3);
                    this.moveFlags = this.moveFlags | 16777216;
                    this.moveFlags = this.moveFlags & -33;
                    return;
                }
            }

            if(Input.isHeld(4) && this.canSwingLeft) {
                if(this.frameId != ActionTable.actionIds[26][1]) {
                    this.changeAnim(ActionTable.actionIds[26][1]);
                    this.addFlags(8);
                }

                // The first push from rest starts the velocity at 8 (key 4) or -8 (key 8). On a
                // later key-4 push, a zero or negative velocity grows by half in that direction
                // (-6 becomes -9, -7 becomes -10 by integer division), and a positive one gains 4.
                // canSwingLeft stays false until advanceSwing re-arms it.
                if(this.swingIdle) {
                    this.swingVelocity = 8;
                    this.swingIdle = false;
                    this.swingFacingLeft = true;
                    this.swingReversed = false;
                    this.swingStep = -this.swingAccel;
                } else if(this.swingVelocity <= 0) {
                    this.swingVelocity += -Math.abs(this.swingVelocity / 2);
                } else {
                    this.swingVelocity += 4;
                }

                this.canSwingLeft = false;
            }

            if(Input.isHeld(8) && this.canSwingRight) {
                if(this.frameId != ActionTable.actionIds[26][2]) {
                    this.changeAnim(ActionTable.actionIds[26][2]);
                    this.addFlags(8);
                }

                if(this.swingIdle) {
                    this.swingVelocity = -8;
                    this.swingIdle = false;
                    this.swingFacingLeft = false;
                    this.swingReversed = false;
                    this.swingStep = this.swingAccel;
                } else if(this.swingVelocity >= 0) {
                    this.swingVelocity += Math.abs(this.swingVelocity / 2);
                } else {
                    this.swingVelocity += -4;
                }

                this.canSwingRight = false;
            }

            this.advanceSwing();
            // ropeLength is a pixel length, shifted to 8.8 before rotation. The position is rebuilt
            // from originX/originY every frame, so no drift accumulates.
            int offsetX = Geometry.rotateX(this.ropeLength << 8, this.swingAngle);
            int offsetY = Geometry.rotateY(this.ropeLength << 8, this.swingAngle);
            this.posX = this.originX + offsetX;
            this.posY = this.originY + offsetY;
        }
    }

    public final void advanceSwing() {
        if(this.swingIdle) {
            return;
        } else {
            // A velocity at zero or against the direction flips the direction, stops the swing and
            // re-arms both pushes. Example from initSwing facing right (velocity -8, step -2): the
            // first call negates the step to 2, the angle then runs 58, 54, 52, 52, and the next
            // call, with velocity 0, flips swingFacingLeft.
            if(!this.swingFacingLeft && this.swingVelocity >= 0 || this.swingFacingLeft && this.swingVelocity <= 0) {
                this.swingFacingLeft = !this.swingFacingLeft;
                this.swingVelocity = 0;
                this.swingReversed = true;
                this.canSwingRight = true;
                this.canSwingLeft = true;
            } else if((this.swingFacingLeft && this.swingAngle >= 64 || !this.swingFacingLeft && this.swingAngle <= 64) && this.swingReversed) {
                if(Math.abs(this.swingVelocity) <= 2) {
                    this.swingIdle = true;
                    this.swingVelocity = 0;
                    if(this.action == 26) {
                        this.posX = this.originX;
                    }

                    this.canSwingRight = true;
                    this.canSwingLeft = true;
                    return;
                }

                this.swingStep = -this.swingStep;
                this.swingReversed = false;
                this.swingAngle = 64;
            }

            this.swingVelocity += this.swingStep;
            // The velocity is held within ±maxSwingSpeed and the angle within 0..128.
            if(Math.abs(this.swingVelocity) >= this.maxSwingSpeed) {
                this.swingVelocity = this.swingVelocity > 0 ? this.maxSwingSpeed : -this.maxSwingSpeed;
            }

            this.swingAngle += this.swingVelocity;
            if(this.swingAngle < 0) {
                this.swingAngle = 0;
            } else {
                if(this.swingAngle <= 128) {
                    return;
                }

                this.swingAngle = 128;
            }

        }
    }

    /**
     * Starts the swing hanging ropeLength pixels straight below the origin at angle 64, with both push
     * keys armed. swingReversed is true and the angle is 64, so the first advanceSwing call
     * negates swingStep at once. The step set here is therefore the opposite of the one first
     * applied.
     */
    private void initSwing() {
        this.posX = this.originX;
        this.posY = this.originY + (this.ropeLength << 8);
        this.swingFacingLeft = this.facingSign() == -1;
        this.swingAngle = 64;
        this.swingReversed = true;
        this.swingIdle = false;
        this.canSwingLeft = true;
        this.canSwingRight = true;
        // Facing -1 starts with velocity 8 and step +swingAccel; facing 1 starts with -8 and
        // -swingAccel.
        this.swingVelocity = this.facingSign() == -1 ? 8 : -8;
        this.swingStep = this.facingSign() == -1 ? this.swingAccel : -this.swingAccel;
        // Clears moveFlags bit 24 and sets 0x20 for the swing; both exits in updateSwing reverse
        // this.
        this.moveFlags &= -16777217;
        this.moveFlags |= 0x20;
    }

    /**
     * stats[37] is the grenade count, 10 after resetStats. Nothing happens without a count, a
     * non-negative readStat(16401) type, or a box 2 with size.
     */
    private void throwGrenade() {
        if(this.stats[37] > 0) {
            short type;
            if((type = this.readStat(16401)) >= 0) {
                this.loadBox(2, Actor.boxBuf);
                if(Actor.boxBuf[0] != Actor.boxBuf[2] || Actor.boxBuf[1] != Actor.boxBuf[3]) {
                    // box center in 8.8 fixed point
                    int centerX = Actor.boxBuf[0] + Actor.boxBuf[2] << 7;
                    int centerY = Actor.boxBuf[1] + Actor.boxBuf[3] << 7;
                    // Tile type 10 at the center spends a grenade without creating one.
                    if(Resources.mapRenderer.tileMap.getTileType(centerX >> 12, centerY >> 12) == 10) {
                        --this.stats[37];
                        if(this.stats[37] == 0) {
                            this.stats[37] = 0;
                            this.addFloatingText(-1, "\u624b\u69b4\u5f39\u5df2\u7528\u5b8c", (byte)-1);
                        }

                        return;
                    }

                    // Actor.create may give null; the count is spent either way.
                    Actor actor = Actor.create(type, centerX, centerY);
                    if(actor != null) {
                        actor.faceBySign(this.hasFlag(-2147483647) ? -1 : 1);
                        actor.changeAnim(14);
                    }

                    --this.stats[37];
                    if(this.stats[37] == 0) {
                        this.stats[37] = 0;
                        this.addFloatingText(-1, "\u624b\u69b4\u5f39\u5df2\u7528\u5b8c", (byte)-1);
                    }

                }
            }
        }
    }

    /**
     * Needs a grenade. Key 1024 starts action 28 from actions 0 and 1, or frame [6][11] or
     * [9][8] in actions 6 and 9, where throwGrenade runs. In action 9 it returns false even after
     * switching.
     */
    private boolean tryGrenade() {
        if(this.stats[37] > 0 && Input.isPressed(1024)) {
            switch(this.action) {
                case 0:
                case 1:
                    this.setState(28, -1, true);
                    return true;
                case 6:
                    if(this.frameId != ActionTable.actionIds[6][11]) {
                        this.changeAnim(ActionTable.actionIds[6][11]);
                    }
                    return true;
                case 9:
                    if(this.frameId != ActionTable.actionIds[9][8]) {
                        this.changeAnim(ActionTable.actionIds[9][8]);
                    } 
                    return false;
            }
        }
        return false;
    }

    /**
     * Action 28 calls throwGrenade every frame, and a count is spent only while box 2 exists.
     */
    private void updateGrenadeThrow() {
        if(tryFall()) {
            return;
        } else if(tryDash()) {
            return;
        } else if(tryMeleeOrShoot()) {
            return;
        } else if(tryGrenade()) {
            return;
        } else if(tryLadderUp()) {
            return;
        } else if(tryLadderDown()) {
            return;
        } else {
            if (!tryTurnAround()) {
                if (!tryCrouch()) {
                    tryJump();
                    tryWalkOrStep();
                }
            }

            throwGrenade();
            if(this.animation.hasFlags(4)) {
                this.setState(0, -1, true);
            }
        }
    }

    // Ejects a shell
    private void ejectShell() {
        short type = this.readStat(16400);
        this.loadBox(2, Actor.boxBuf);
        // The shell starts at box 2's center, 16 pixels against facingSign(). With flag
        // -2147483647 clear its velX is negative, and with it set positive.
        Actor projectile = Actor.create(type, ((Actor.boxBuf[0] + Actor.boxBuf[2]) / 2 << 8) - (this.facingSign() * 16 << 8), (Actor.boxBuf[1] + Actor.boxBuf[3]) / 2 << 8);
        projectile.frameStart = 100;
        // Roll 1 gives a speed of 256, roll 2 gives 512 and any other roll 180, all in 8.8; velY
        // -768 and accelY 512 throw the shell up and pull it back.
        int roll = Geometry.random(0, 2);
        if(!this.hasFlag(-2147483647)) {
            if(roll == 1) {
                projectile.velX = -256;
            } else if(roll == 2) {
                projectile.velX = -512;
            } else {
                projectile.velX = -180;
            }
        } else if(roll == 1) {
            projectile.velX = 256;
        } else if(roll == 2) {
            projectile.velX = 512;
        } else {
            projectile.velX = 180;
        }

        projectile.velY = -768;
        projectile.accelY = 512;
    }

    // Steps the shared angle value by 30 with up/down; always returns true
    private boolean aimMountedGun() {
        // Only 0, 30 and 60 change the animation. fireGun below clamps the value to 0..60, so a
        // press past either end is undone.
        if(Input.isPressed(1) || Input.isPressed(2)) {
            // Key 1 wins when both keys are pressed.
            Actor.gunAngle += Input.isPressed(1) ? 30 : -30;
            if(Actor.gunAngle == 30) {
                this.changeAnim(75);
            } else if(Actor.gunAngle == 60) {
                this.changeAnim(76);
            } else if(Actor.gunAngle == 0) {
                this.changeAnim(74);
            }
        }

        fireGun();
        return true;
    }

    /**
     * Rate limited to one launch per gunFireIntervals[0][0] milliseconds (130). Calls every 50 ms
     * fire on about every third call. The shared template is patched with gunAngle before each
     * launch, and the value stays in the template afterwards.
     */
    public final void launchGunBullet(int templateIndex, int x, int y) {
        if(MainCanvas.currentTimeMillis() - this.lastGunShotTime >= (long)this.gunFireIntervals[0][0]) {
            BulletManager.bulletTemplates[templateIndex][0][4] = (short) Actor.gunAngle;
            MainCanvas.bulletManager.launch(BulletManager.bulletTemplates[templateIndex], x, y, this.hasFlag(-2147483647), true);
            this.lastGunShotTime = MainCanvas.currentTimeMillis();
        }

    }
   
    public final void selectSlot(short slot) {
        // Selecting a locked slot unlocks it and counts it once in stats[33]; stats[35] is left
        // for addCharge to set.
        this.stats[34] = slot;
        if(slotCharges[this.stats[34]][0] != 1) {
            ++this.stats[33];
            slotCharges[this.stats[34]][0] = 1;
        }

    }

    public final void addCharge(int amount) {
         // Raises the current slot's stored count, capped at 99 (95 + 10 gives 99), then copies it
         // to stats[35].
         slotCharges[this.stats[34]][1] += amount;
        if(slotCharges[this.stats[34]][1] > 99) {
             slotCharges[this.stats[34]][1] = 99;
        }

        this.stats[35] = slotCharges[this.stats[34]][1];
    }

    private void cycleSlot() {
        // Key 2048 switches only with 2 or 3 unlocked slots; stats[35] is saved into the old slot
        // first, and the new slot's count is loaded at the end.
        if(Input.isPressed(2048)) {
            if(this.stats[33] != 2) {
                if(this.stats[33] != 3) {
                    return;
                }

                // With three unlocked, the next slot in order 0, 1, 2 with a nonzero count is
                // taken, wrapping to 0. Example: from slot 0 with slot 1 at 0 and slot 2 at 5,
                // slot 1 is skipped and slot 2 is chosen; if both held 0, the loop runs past 2 and
                // slot 0 is kept.
                slotCharges[this.stats[34]][1] = this.stats[35];
                ++this.stats[34];
                if(this.stats[34] > 2) {
                    this.stats[34] = 0;
                }

                do {
                    if(slotCharges[this.stats[34]][1] != 0) {
                        break;
                    }

                    ++this.stats[34];
                } while(this.stats[34] <= 2);

                if(this.stats[34] > 2) {
                    this.stats[34] = 0;
                }
            } else if(this.stats[34] == 0) {
                if(slotCharges[1][0] == 1 && slotCharges[1][1] > 0) {
                    slotCharges[this.stats[34]][1] = this.stats[35];
                    this.stats[34] = 1;
                } else {
                    if(slotCharges[2][0] != 1 || slotCharges[2][1] <= 0) {
                        return;
                    }

                    slotCharges[this.stats[34]][1] = this.stats[35];
                    this.stats[34] = 2;
                }
            } else {
                slotCharges[this.stats[34]][1] = this.stats[35];
                this.stats[34] = 0;
            }
            this.stats[35] = slotCharges[this.stats[34]][1];
        }
    }

    private boolean checkKey(int key) {
        if(MainCanvas.isScenePlaying()) {
            return false;
        } else if(this.action == 6) {
            return Input.isPressed(key);
        } else if(!Input.isPressed(key) && !Input.isHeld(key)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts the weapon animation for the current action and returns true when one starts. Ground
     * shots pass through action 22 and request the slot's effect via showShotEffect.
     */
    private boolean tryAction(int slot) {
        // The slot indexes stateActions, so it must be 0 to 2.
        switch(this.action) {
            case 0:
            case 1:
            case 2:
            case 30:
                // Key 16384 gives the main ground shot (column 0) and key 16 the second (column
                // 1).
                if(this.checkKey(16384)) {
                    this.setAction(22);
                    this.changeAnim(stateActions[slot][0]);
                    if(this.stats[34] == 1) {
                        boolean partnerVisible = false;
                        boolean otherVisible = false;
                        // A side stays null until claimAttackSlot gives it an actor.
                        short partnerType = this.partner != null ? SpriteTable.classTypes[this.partner.classId] : -1;
                        short otherType = this.otherPartner != null ? SpriteTable.classTypes[this.otherPartner.classId] : -1;
                        if(partnerType == 26) {
                            return false;
                        }

                        if(otherType == 26) {
                            return false;
                        }

                        if(this.partner != null) {
                            int partnerX;
                            partnerVisible = Viewport.lockBox[0] <= (partnerX = this.partner.posX >> 8) && Viewport.lockBox[2] >= partnerX;
                        }

                        int otherX;
                        if(this.otherPartner != null) {
                            otherVisible = Viewport.lockBox[0] <= (otherX = this.otherPartner.posX >> 8) && Viewport.lockBox[2] >= otherX;
                        }

                        // Slot 1 only. With one partner visible to the left and the other visible
                        // to the right, both within 32 pixels vertically (8192), animation 59
                        // replaces the normal shot. updateShooting fires its two sequences.
                        if(this.partner != null && partnerVisible && this.posX > this.partner.posX && Math.abs(this.posY - this.partner.posY) < 8192 && this.otherPartner != null && otherVisible && this.posX < this.otherPartner.posX && Math.abs(this.posY - this.otherPartner.posY) < 8192) {
                            this.changeAnim(59);
                        }
                    }

                    this.showShotEffect(slot);
                    return true;
                }

                if(this.checkKey(16)) {
                    this.setAction(22);
                    this.changeAnim(stateActions[slot][1]);
                    this.showShotEffect(slot);
                    return true;
                }
                break;
            case 6:
                // Airborne shots use columns 2 and 3 and do not restart a frame that is already
                // playing.
                if(this.airborne) {
                    if(this.checkKey(16384)) {
                        if(this.frameId != stateActions[slot][2]) {
                            this.clearFlags(1077936128);
                            this.changeAnim(stateActions[slot][2]);
                            this.showShotEffect(slot);
                            return true;
                        } else {
                            return false;
                        }
                    }

                    if(this.checkKey(16) && this.frameId != stateActions[slot][3]) {
                        this.clearFlags(1077936128);
                        this.changeAnim(stateActions[slot][3]);
                        this.showShotEffect(slot);
                        return true;
                    }

                    return false;
                }

                return false;
            case 9:
                // The crouch shot uses column 4 and the crouch effect ids.
                if(this.frameId != stateActions[slot][4] && this.checkKey(16384)) {
                    this.changeAnim(stateActions[slot][4]);
                    this.showCrouchShotEffect(slot);
                    return true;
                }
                break;
            case 24:
                // Ladder shots: keys 32/64 use column 5, 4/8 column 6 and 256/512 column 7, and
                // the first key of each pair calls bounceOff.
                if(this.checkKey(32)) {
                    this.bounceOff();
                    this.changeAnim(stateActions[slot][5]);
                    return true;
                }

                if(this.checkKey(64)) {
                    this.changeAnim(stateActions[slot][5]);
                    return true;
                }

                if(this.checkKey(4)) {
                    this.bounceOff();
                    this.changeAnim(stateActions[slot][6]);
                    return true;
                }

                if(this.checkKey(8)) {
                    this.changeAnim(stateActions[slot][6]);
                    return true;
                }

                if(this.checkKey(256)) {
                    this.bounceOff();
                    this.changeAnim(stateActions[slot][7]);
                    return true;
                }

                if(this.checkKey(512)) {
                    this.changeAnim(stateActions[slot][7]);
                    return true;
                }
                break;
            case 14:
                // Ledge-hang shots: keys 32/64 use column 8, 16384 column 9 (returning false) and
                // 256/512 column 10.
                if(this.checkKey(32)) {
                    this.bounceOff();
                    this.changeAnim(stateActions[slot][8]);
                    return true;
                }

                if(this.checkKey(64)) {
                    this.changeAnim(stateActions[slot][8]);
                    return true;
                }

                if(this.checkKey(16384)) {
                    this.changeAnim(stateActions[slot][9]);
                    return false;
                }

                if(this.checkKey(256)) {
                    this.bounceOff();
                    this.changeAnim(stateActions[slot][10]);
                    return true;
                }

                if(this.checkKey(512)) {
                    this.changeAnim(stateActions[slot][10]);
                    return true;
                }
        }

        return false;
    }

    /**
     * The shot frames call fireBullet every frame, and it fires only while box 2 exists. Slots 0
     * and 1 use templates 0 and 1, and slot 2 uses 11 and 12. Frame 59 fires template 0 on
     * sequence 1 and 13 on sequence 2.
     */
    private void updateShooting() {
        if(this.tryFall()) {
            return;
        } else if(this.tryDash()) {
            return;
        } else if(this.tryMeleeOrShoot()) {
            return;
        } else if(this.tryGrenade()) {
            return;
        } else if(this.tryLadderUp()) {
            return;
        } else if(this.tryLadderDown()) {
            return;
        } else {
            if(!this.tryTurnAround() && !this.tryCrouch()) {
                this.tryJump();
            }

            // When the shot animation ends and no walk or step starts, action 30 plays the
            // follow-up frame.
            if(this.animation.hasFlags(4)) {
                if(!this.tryWalkOrStep()) {
                    this.setState(30, -1, true);
                }
            }

            if(this.frameId == stateActions[this.stats[34]][0]) {
                if(this.stats[34] == 0 || this.stats[34] == 1) {
                    this.fireBullet(0);
                    return;
                }

                this.fireBullet(11);
            } else if(this.frameId == stateActions[this.stats[34]][1]) {
                if(this.stats[34] == 0 || this.stats[34] == 1) {
                    this.fireBullet(1);
                    return;
                }

                this.fireBullet(12);
            } else if(this.frameId == 59) {
                if(this.animation.sequenceIndex == 1) {
                    this.fireBullet(0);
                } else {
                    if(this.animation.sequenceIndex == 2) {
                        this.fireBullet(13);
                    }
                }
            }

        }
    }

    private void updateWait() {
        if(this.tryFall()) {
            return;
        } else if(this.tryDash()) {
            return;
        } else if(this.tryMeleeOrShoot()) {
            return;
        } else if(this.tryGrenade()) {
            return;
        } else if(this.tryLadderUp()) {
            return;
        } else if(this.tryLadderDown()) {
            return;
        } else {
            if(!this.tryTurnAround() && !this.tryCrouch()) {
                this.tryJump();
            }

            // Action 30 returns to idle when the follow-up animation ends, unless a walk or step
            // starts.
            if(this.animation.hasFlags(4) && !this.tryWalkOrStep()) {
                this.setState(0, -1, true);
            }
        }
    }

    private void playShotFollowUp(int slot) {
        // Follow-up ids are 91/92 for slot 0, 93/94 for slot 1 and 95/96 for slot 2, for the first
        // and second ground shot; any other frame is left as it is.
        if(slot == 0) {
            if(this.frameId == stateActions[slot][0]) {
                this.changeAnim(91);
                return;
            }

            if(this.frameId == stateActions[slot][1]) {
                this.changeAnim(92);
                return;
            }
        } else if(slot == 1) {
            if(this.frameId == stateActions[slot][0]) {
                this.changeAnim(93);
                return;
            }

            if(this.frameId == stateActions[slot][1]) {
                this.changeAnim(94);
                return;
            }
        } else {
            if(slot == 2) {
                if(this.frameId == stateActions[slot][0]) {
                    this.changeAnim(95);
                    return;
                }

                if(this.frameId == stateActions[slot][1]) {
                    this.changeAnim(96);
                    return;
                }
            }
        }

    }

    private void fireBullet(int templateIndex) {
        // Box 2 from loadBoxAlt is read relative to the player: the muzzle is the pixel position
        // plus the box's right and bottom edges.
        this.loadBoxAlt(2, Actor.boxBuf);
        if(Actor.boxBuf[0] != Actor.boxBuf[2] || Actor.boxBuf[1] != Actor.boxBuf[3]) {
            int x = (this.posX >> 8) + Actor.boxBuf[2];
            int y = (this.posY >> 8) + Actor.boxBuf[3];
            // Tile type 10 at the muzzle (pixel >> 4 gives the 16-pixel tile) blocks the bullet
            // but still spends a charge.
            if(Resources.mapRenderer.tileMap.getTileType(x >> 4, y >> 4) == 10) {
                if(this.stats[34] > 0) {
                    --this.stats[35];
                    if(this.stats[35] == 0) {
                        this.stats[35] = 0;
                        slotCharges[this.stats[34]][1] = 0;
                        this.stats[34] = 0;
                        this.stats[35] = slotCharges[this.stats[34]][1];
                    }
                }

                return;
            }

            MainCanvas.bulletManager.launch(BulletManager.bulletTemplates[templateIndex], x, y, this.hasFlag(-2147483647), true);
            // Only slots above 0 spend. Example: slot 2 with one charge fires; stats[35] reaches
            // 0, slotCharges[2][1] becomes 0, and the player is put back on slot 0 with its stored
            // count (-1 by default).
            if(this.stats[34] > 0) {
                --this.stats[35];
                if(this.stats[35] == 0) {
                    this.stats[35] = 0;
                    slotCharges[this.stats[34]][1] = 0;
                    this.stats[34] = 0;
                    this.stats[35] = slotCharges[this.stats[34]][1];
                }
            }

            // Every launch is followed by one shell from ejectShell.
            this.ejectShell();
        }
    }

    private void showShotEffect(int slot) {
        byte effectId;
        // Ids by slot and facingSign() are 4/5 for slot 0, 8/9 for slot 1 and 14/15 for slot 2,
        // from sprite set 31; any other slot shows nothing.
        switch(slot) {
            case 0:
                if(this.facingSign() == 1) {
                    effectId = 4;
                } else {
                    effectId = 5;
                }
                break;
            case 1:
                if(this.facingSign() == 1) {
                    effectId = 8;
                } else {
                    effectId = 9;
                }
                break;
            case 2:
                if(this.facingSign() == 1) {
                    effectId = 14;
                } else {
                    effectId = 15;
                }
                break;
            default:
                return;
        }

        this.showEffect(effectId, 31);
    }

    private void showCrouchShotEffect(int slot) {
        byte effectId;
        // Crouch ids are 6/7 for slot 0 and 10/11 for slot 1, and slot 2 uses 16 for both facings.
        switch(slot) {
        case 0:
            if(this.facingSign() == 1) {
                effectId = 6;
            } else {
                effectId = 7;
            }
            break;
        case 1:
            if(this.facingSign() == 1) {
                effectId = 10;
            } else {
                effectId = 11;
            }
            break;
        case 2:
            if(this.facingSign() == 1) {
                effectId = 16;
            } else {
                effectId = 16;
            }
            break;
        default:
            return;
        }

        this.showEffect(effectId, 31);
    }

    /**
     * Called with 1 by the mounted gun (ItemSprite handler 351) before it sets carriedItem and
     * enters action 29 on animation 74. The gun starts level: gunAngle, the angle
     * aimMountedGun steps by 30, goes to 0, the value animation 74 stands for.
     */
    public final void resetGunAngle(int state) {
        Actor.gunAngle = 0;
    }

    /**
     * Key 16384 ends the freeze and releases the carried item, so carriedItem must be set while
     * this action runs. gunAngle returns to 0.
     */
    private void updateMountedGun() {
        // Nothing happens during a screen transition, not even aiming.
        if(MainCanvas.isTransitioning()) {
            return;
        }

        aimMountedGun();
        if(Input.isPressed(16384)) {
            this.setState(0, -1, true);
            Actor.gunAngle = 0;
            carryingItem = false;
            Input.consume();
            PlayerCharacter.carriedItem.addFlags(-2147483640);
            PlayerCharacter.carriedItem = null;
        }
    }

    static {
        // gunFireIntervals[0][0] is the launchGunBullet interval in milliseconds. comboKeys rows are the
        // key sequences per combo, and comboActions rows are the animations playCombo plays step
        // by step.
        gunFireIntervals = new int[][]{{130, 120, 200}};
        comboKeys = new int[][]{{16384, 16384}, {16384, 16384, 16384}, {16384, 16384, 16384}};
        comboActions = new int[][]{{35, 36}, {-1, -1, -1}};
        comboKeyCount = comboKeys.length;
    }

}
