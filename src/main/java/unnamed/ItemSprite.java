/*
 * Drives the non-player level objects of a sprite-based game. updateAI first runs the Actor step,
 * then picks one handler by SpriteTable.classTypes[classId]: a moving platform, crumbling floor,
 * spring, camera barrier, bars zone, crate, pickup, rope, pole, pusher, save point, shell casing
 * or mounted gun. reset sets the flag 1074266112, and most handlers treat it as a first-update
 * marker: they clear it and load their settings from readStat into counters before any behavior
 * runs. Handlers affect the player mostly by writing fields of MainCanvas.player, and they share
 * statics such as Viewport.locked, Viewport.lockBox, pendingKeys and the scratch boxes boxBuf and
 * Actor.tmpBox, which each use overwrites. renderActor swaps in rope drawing for class type 32,
 * and raycast and tickAndCheck are helpers for line-of-sight tests and counting updates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemSprite extends Actor {
    /**
     * Animation ids for the moving platform: row 0 is used while it waits at an end, row 1 while
     * it travels.
     */
    private static final byte[][] moveStates = new byte[][] {new byte[]{0}, new byte[]{1}};
    /**
     * Update counter used by tickAndCheck; a negative value means counting has not started and is
     * treated as 0 on the next call.
     */
    public int tickCount = -1;
    /**
     * Crate animation ids indexed by action number; rows 0, 3, 4 and 5 are used by updateCrate,
     * and rows 1 and 2 both hold id 1.
     */
    private static final byte[][] animStates = new byte[][] {new byte[]{0}, new byte[]{1}, new byte[]{1}, new byte[]{2}, new byte[]{4}, new byte[]{3}};
    /**
     * Base animation id for each pickup action; pickupItem adds counters[0] * 3, so each item kind
     * owns three consecutive animations.
     */
    private byte[][] pickupStates = new byte[][] {new byte[]{0}, new byte[]{1}, new byte[]{2}};

    /**
     * Does nothing while MainCanvas reports a pause. Otherwise, class-flag-8 actors get their box
     * reset and the bits 16777217 ORed into moveFlags before the Actor reset runs. Afterwards the
     * flag 1074266112 is raised so the next handler call takes its setup branch.
     */
    public final void reset() {
        final Object unused = null;
        if (MainCanvas.isPaused()) {
            return;
        } else {
            if (this.hasClassFlag(8)) {
                this.resetBox();
                this.moveFlags |= 16777217;
            }

            super.reset();
            this.addFlags(1074266112);
        }
    }

    /**
     * When the Actor step returns false, no handler runs and false is passed on. A class type not
     * listed in the switch still returns true without any extra behavior.
     */
    public final boolean updateAI() {
        if (!super.updateAI()) {
            return false;
        } else {
            switch (SpriteTable.classTypes[this.classId]) {
                case 3:
                    this.updateBarrier();
                    break;
                case 21:
                    this.updatePatrol();
                    break;
                case 22:
                    this.updateCrumblingFloor();
                    break;
                case 23:
                    this.updateSpring();
                    break;
                case 25:
                    this.updateBars();
                    break;
                case 26:
                    this.updateCrate();
                    break;
                case 31:
                    this.updatePole();
                    break;
                case 32:
                    this.updateSwingRope();
                    break;
                case 34:
                    this.pickupItem();
                    break;
                case 35:
                    this.applyPush();
                    break;
                case 36:
                    this.saveGame();
                    break;
                case 102:
                    this.updateShellCasing();
                    break;
                case 351:
                    this.updateMountedGun();
            }

            return true;
        }
    }

    /**
     * Moving platform that travels along one axis between two end points and can carry the player.
     * It is skipped while the game is paused.
     */
    private void updatePatrol() {
        final Object unused = null;
        if (MainCanvas.isPaused()) {
            return;
        } else {
            // Setup pass: counters[0] is the start mode (1 timed, 0 triggered), [1] speed, [2]
            // travel distance in pixels, [3] direction (0 and 1 vertical, 2 and 3 horizontal), [4]
            // wait in updates. counters[5] always ends up as the larger pixel coordinate and
            // counters[6] as the smaller, and counters[7] is the current sign of travel.
            if (this.hasFlag(1074266112)) {
                this.clearFlags(1074266112);
                this.counters[0] = this.readStat(16399);
                this.counters[1] = this.readStat(16400);
                this.counters[2] = this.readStat(16401);
                this.counters[3] = this.readStat(16402);
                this.counters[4] = this.readStat(16403);
                if (this.counters[3] == 0) {
                    this.counters[7] = -1;
                    // Direction 0 example: lastY of 100 pixels (25600 in 8-bit fixed point) and
                    // distance 40 give counters[5] = 100 and counters[6] = 60, so the platform
                    // first moves toward smaller y.
                    this.counters[5] = this.lastY >> 8;
                    this.counters[6] = (this.lastY >> 8) + this.counters[2] * this.counters[7];
                } else if (this.counters[3] == 1) {
                    this.counters[7] = 1;
                    this.counters[6] = this.lastY >> 8;
                    this.counters[5] = (this.lastY >> 8) + this.counters[2] * this.counters[7];
                } else if (this.counters[3] == 2) {
                    this.counters[7] = -1;
                    this.counters[5] = this.lastX >> 8;
                    this.counters[6] = (this.lastX >> 8) + this.counters[2] * this.counters[7];
                } else if (this.counters[3] == 3) {
                    this.counters[7] = 1;
                    this.counters[6] = this.lastX >> 8;
                    this.counters[5] = (this.lastX >> 8) + this.counters[2] * this.counters[7];
                }

                this.setAction(0);
                this.changeAnim((int) moveStates[0][0]);
            } else {
                // Outside the setup pass the player gets a chance to grab the platform on every
                // update, whatever its action.
                MainCanvas.player.tryGrabObject(this);
                this.animTick += this.tickStep();
                switch (this.action) {
                    case 0:
                        if (this.counters[0] == 1) {
                            // animTick grows by tickStep() each update and the threshold scales
                            // by the same factor, so counters[4] is a count of updates. Timed mode
                            // restarts after every stop at an end.
                            if (this.animTick > this.counters[4] * this.tickStep()) {
                                this.setAction(1);
                                this.changeAnim((int) moveStates[1][0]);
                                if (this.counters[3] != 1 && this.counters[3] != 0) {
                                    // Multiplication binds before the shift, so speed 2 with sign
                                    // -1 gives (2 * -1) << 8 = -512, that is two pixels per update
                                    // toward smaller coordinates.
                                    this.velX = Math.abs(this.counters[1]) * this.counters[7] << 8;
                                } else {
                                    this.velY = Math.abs(this.counters[1]) * this.counters[7] << 8;
                                }
                            }
                        } else if (this.counters[0] == 0 && (MainCanvas.player.standingOn == this || this.lastY != this.posY || this.lastX != this.posX)) {
                            this.setAction(1);
                            this.changeAnim((int) moveStates[1][0]);
                            if (this.counters[3] != 1 && this.counters[3] != 0) {
                                this.velX = Math.abs(this.counters[1]) * this.counters[7] << 8;
                            } else {
                                this.velY = Math.abs(this.counters[1]) * this.counters[7] << 8;
                            }
                        }
                        break;
                    case 1:
                        // The position is advanced first and then checked against the end for the
                        // current sign. Reaching or passing the end clamps the position onto it,
                        // flips counters[7] and returns to waiting. Any break before the clamp
                        // leaves the switch without restoring the idle animation.
                        super.applyVelocity();
                        if (this.counters[7] == 1) {
                            if (this.counters[3] != 1 && this.counters[3] != 0) {
                                if (this.posX < this.counters[5] << 8) {
                                    break;
                                }

                                this.posX = this.counters[5] << 8;
                                this.counters[7] *= -1;
                                this.setAction(0);
                            } else {
                                if (this.posY < this.counters[5] << 8) {
                                    break;
                                }

                                this.posY = this.counters[5] << 8;
                                this.counters[7] *= -1;
                                this.setAction(0);
                            }
                        } else if (this.counters[3] != 1 && this.counters[3] != 0) {
                            if (this.posX > this.counters[6] << 8) {
                                break;
                            }

                            this.posX = this.counters[6] << 8;
                            this.counters[7] *= -1;
                            this.setAction(0);
                        } else {
                            if (this.posY > this.counters[6] << 8) {
                                break;
                            }

                            this.posY = this.counters[6] << 8;
                            this.counters[7] *= -1;
                            this.setAction(0);
                        }

                        this.changeAnim((int) moveStates[0][0]);
                }

                // While the player stands on the platform, the player's posY is set to the
                // platform's posY plus the top of its animation box (partValues[1], converted to
                // fixed point), so the player rides along. Horizontal platforms also hand their
                // velX over through pendingVX.
                if (MainCanvas.player.standingOn != null && MainCanvas.player.standingOn == this) {
                    MainCanvas.player.posY = this.posY + (this.animation.partValues[1] << 8);
                    if (this.counters[3] == 2 || this.counters[3] == 3) {
                        MainCanvas.player.pendingVX = this.velX;
                    }

                    // This check runs after the velX hand-over, so a waiting platform always
                    // leaves the player with zero pending horizontal speed.
                    if (this.action == 0) {
                        MainCanvas.player.pendingVX = 0;
                    }
                }
            }

        }
    }

    /**
     * Floor section that gives way under the player: state 0 counts contact time, state 1 counts
     * it again once its animation signals flag 4, state 2 waits ten updates and then frees its
     * tiles, and state 3 falls.
     */
    private void updateCrumblingFloor() {
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            this.counters[0] = this.readStat(16400);
            this.counters[1] = this.readStat(16401);
            // Tile value 10 counts as blocking for raycast. Filling the box makes the floor's area
            // solid until state 2 clears it.
            this.counters[2] = 20;
            this.loadBox(1, Actor.tmpBox);
            Resources.mapRenderer.tileMap.fillRegion(Actor.tmpBox, 10, true);
            this.setAction(0);
        } else {
            PlayerCharacter player = MainCanvas.player;
            switch (this.action) {
                // Ticks are only added while the player touches the floor, and leaving in this
                // state does not reset them. Crossing counters[0] updates starts state 1.
                case 0:
                    if (!this.touches(player)) {
                        return;
                    }

                    this.animTick += this.tickStep();
                    if (this.animTick > this.counters[0] * this.tickStep()) {
                        this.setAction(1);
                        this.changeAnim(1);
                        break;
                    }
                    return;
                case 1:
                    if (this.animation.hasFlags(4)) {
                        // Unlike state 0, leaving the floor in state 1 resets animTick to 0, so
                        // the second delay must be spent in one continuous contact.
                        if (!this.touches(player)) {
                            this.animTick = 0;
                            return;
                        }

                        this.animTick += this.tickStep();
                        if (this.animTick > this.counters[0] * this.tickStep()) {
                            this.setAction(2);
                            this.changeAnim(1);
                            break;
                        }
                    }
                    return;
                case 2:
                    this.animTick += this.tickStep();
                    if (this.animTick > 10 * this.tickStep()) {
                        // Writing -1 with false over the same box that setup filled with 10
                        // removes the solid tiles before the floor starts to fall.
                        this.loadBox(1, Actor.tmpBox);
                        Resources.mapRenderer.tileMap.fillRegion(Actor.tmpBox, -1, false);
                        this.setAction(3);
                        this.changeAnim(2);
                    }

                    return;
                case 3:
                    this.animTick += this.tickStep();
                    // In state 3 the actor is moved by the shared physics step on every update.
                    super.integrate();
                    break;
                default:
                    return;
            }

            // Reached only by the break paths: the 0 to 1 and 1 to 2 transitions and every state-3
            // update. All other paths return before it.
            this.animation.setFlags(8);
        }
    }

    /**
     * Launcher: when the player stands on it, the player is put into state 6 and thrown upward,
     * and the launcher stays in action 1 until the player's animation reports flag 4.
     */
    private void updateSpring() {
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
        } else {
            PlayerCharacter player = MainCanvas.player;
            MainCanvas.player.tryGrabObject(this);
            switch (this.action) {
                case 0:
                    if (this.touches(player) && player.standingOn == this) {
                        this.setAction(1);
                        this.changeAnim(1);
                        player.setState(6, -1, true);
                        player.animation.setFlags(8);
                        // Negative velY points toward smaller y. At 8 fraction bits, -7936 is 31
                        // pixels per update.
                        player.velY = -7936;
                    }
                    break;
                case 1:
                    if (player.animation.hasFlags(4)) {
                        this.setAction(0);
                        this.changeAnim(0);
                    }
                    break;
                default:
                    return;
            }

        }
    }

    /**
     * Camera barrier with three modes chosen by counters[10], then counters[4], then the default.
     * Setup loads eleven stats into counters[0..10] and, unlike most handlers here, continues into
     * the behavior on the same update.
     */
    private void updateBarrier() {
        if (this.hasFlag(1074266112)) {
            this.counters[0] = this.readStat(16399);
            this.counters[1] = this.readStat(16400);
            this.counters[2] = this.readStat(16401);
            this.counters[3] = this.readStat(16402);
            this.counters[4] = this.readStat(16403);
            this.counters[5] = this.readStat(16404);
            this.counters[6] = this.readStat(16405);
            this.counters[7] = this.readStat(16406);
            this.counters[8] = this.readStat(16407);
            this.counters[9] = this.readStat(16408);
            this.counters[10] = this.readStat(16409);
            this.clearFlags(1074266112);
        }

        if (this.counters[10] != 0) {
            // counters[10] mode: when EnemyAI.alerted has been cleared while the viewport is still
            // locked, the lock is released and the barrier deactivates. Touching it while not
            // alerted stores the current Viewport.bounds as lockBox (only if no lock is active)
            // and sets both the lock and the alert.
            if (!EnemyAI.alerted && Viewport.locked) {
                Viewport.locked = false;
                this.deactivate(false);
                pendingKeys = 0;
                this.counters[0] = 0;
                this.counters[1] = 0;
                return;
            }

            if (this.touches(MainCanvas.player) && !EnemyAI.alerted) {
                if (!Viewport.locked) {
                    System.arraycopy(Viewport.bounds, 0, Viewport.lockBox, 0, 4);
                }

                Viewport.locked = true;
                EnemyAI.alerted = true;
            }
        } else if (this.counters[4] != 0) {
            if (this.touches(MainCanvas.player)) {
                // counters[4] mode: lockBox is taken from boxBuf and stretched 240 pixels to the
                // left and to the right. An existing lock keeps its box.
                if (!Viewport.locked) {
                    System.arraycopy(boxBuf, 0, Viewport.lockBox, 0, 4);
                    Viewport.lockBox[0] -= 240;
                    Viewport.lockBox[2] += 240;
                }

                Viewport.locked = true;
            }
        } else {
            // Default mode: the barrier's slot box is tested against the player's box 1. Without
            // an overlap, pendingKeys is cleared only for barriers that have an axis set and no
            // release rule (counters[5] is 0).
            Actor.readBox(this.slotIndex, boxBuf);
            MainCanvas.player.loadBox(1, Actor.tmpBox);
            if (!Geometry.intersects(boxBuf, Actor.tmpBox)) {
                if (this.counters[5] == 0 && (this.counters[0] != 0 || this.counters[1] != 0)) {
                    pendingKeys = 0;
                }

                return;
            }

            if (this.counters[0] == 0 && this.counters[1] == 0) {
                // No axis set: the low four bits of counters[2] go to bits 8 to 11 and those of
                // counters[3] to bits 0 to 3. For example 3 and 5 give 0x305, which is 773.
                pendingKeys |= (this.counters[2] & 15) << 8;
                pendingKeys |= this.counters[3] & 15;
            } else if (this.counters[0] != 0 && this.counters[1] != 0) {
                // Both axes set: both pixel positions are stored with bit 134217728 (1 << 27). X
                // only uses bit 33554432 (1 << 25), and Y only uses bit 67108864 (1 << 26).
                lockX = this.posX >> 8;
                lockY = this.posY >> 8;
                pendingKeys |= 134217728;
            } else if (this.counters[0] != 0) {
                pendingKeys |= 33554432;
                lockX = this.posX >> 8;
            } else if (this.counters[1] != 0) {
                pendingKeys |= 67108864;
                lockY = this.posY >> 8;
            }
        }

        // Every path that did not return earlier ORs frameId, shifted up by 24 bits, into
        // pendingKeys.
        pendingKeys |= this.frameId << 24;
        if (this.counters[5] != 0 && Viewport.locked) {
            // the lock is released once no qualifying actor remains inside the locked area
            boolean allCleared = true;

            for (int index = MainCanvas.firstActor; index != -1; index = MainCanvas.nextActor[index]) {
                Actor actor;
                // Each class-flag-1 actor's animation box is offset to its pixel position and
                // tested against lockBox. Any actor inside it that carries the flag -2147483584,
                // lacks -2147483616 and has wasHit set keeps the lock alive.
                if ((actor = MainCanvas.actors[index]) != null && actor.hasClassFlag(1)) {
                    System.arraycopy(actor.animation.partValues, 0, boxBuf, 0, 4);
                    Geometry.offset(boxBuf, actor.posX >> 8, actor.posY >> 8);
                    if (Geometry.intersects(Viewport.lockBox, boxBuf) && actor.hasFlag(-2147483584) && !actor.hasFlag(-2147483616) && actor.wasHit) {
                        allCleared = false;
                        break;
                    }
                }
            }

            if (!allCleared || !Viewport.locked) {
                return;
            }

            Viewport.locked = false;
            this.deactivate(false);
            pendingKeys = 0;
            this.counters[0] = 0;
            this.counters[1] = 0;
        }

    }

    /**
     * Counts calls and returns true on every limit-th call, resetting to 0 each time. With limit
     * 15, calls 1 to 14 return false and call 15 returns true. A limit of 1 or less returns true
     * on every call.
     */
    public final boolean tickAndCheck(int limit) {
        if (this.tickCount < 0) {
            this.tickCount = 0;
        }

        if (++this.tickCount < limit) {
            return false;
        } else {
            this.tickCount = 0;
            return true;
        }
    }

    // returns -1 when the line is blocked, the slot of a hit actor, or -2 otherwise
    public final int raycast(int x, int y, int targetX, int targetY, boolean checkActors) {
        int stepX = 0;
        int stepY = 0;
        int lastTileX = -1;
        int lastTileY = -1;
        int result = -2;
        // Coordinates carry 8 fraction bits, so the ray takes one step per 2 pixels along its
        // longer axis. For example, a 25-pixel ray (6400) gives 3200 >> 8 = 12 steps of 533 each.
        // A ray under 2 pixels long takes no steps and returns -2.
        int steps = Math.max(Math.abs(targetX - x), Math.abs(targetY - y)) / 2 >> 8;
        int viewTop = Viewport.offsetY;
        if (steps > 0) {
            stepX = (targetX - x) / steps;
            stepY = (targetY - y) / steps;
        }

        for (int step = 0; step < steps; ++step) {
            // Tiles are 16 pixels square. The tile test runs only when the ray enters a new tile,
            // while the actor test runs on every step.
            int tileX = (x >> 8) / 16;
            int tileY = (y >> 8) / 16;
            if (tileX != lastTileX || tileY != lastTileY) {
                // A tile type of 10 or more blocks the ray, and so does any point on or beyond the
                // edges of the 240 by 320 pixel view.
                if (Resources.mapRenderer.tileMap.getTileType(tileX, tileY) >= 10 || x >> 8 <= Viewport.offsetX || x >> 8 >= Viewport.offsetX + 240 || y >> 8 <= viewTop || y >> 8 >= Viewport.offsetY + 320) {
                    return -1;
                }

                lastTileX = tileX;
                lastTileY = tileY;
            }

            if (checkActors) {
                Actor other;
                for (int index = MainCanvas.firstActor; index >= 0; index = MainCanvas.nextActor[index]) {
                    // Actor boxes are tested inclusively, with the bottom edge one pixel lower
                    // (partValues[3] + 1, shifted as a whole). The first match in list order is
                    // returned.
                    if ((other = MainCanvas.actors[index]) != this && x >= other.posX + (other.animation.partValues[0] << 8) && x <= other.posX + (other.animation.partValues[2] << 8) && y >= other.posY + (other.animation.partValues[1] << 8) && y <= other.posY + (other.animation.partValues[3] + 1 << 8)) {
                        return other.slotIndex;
                    }
                }
            }

            x += stepX;
            y += stepY;
        }

        return result;
    }

    private void updateBars() {
        final Object unused = null;
        if (MainCanvas.isPaused()) {
            return;
        } else {
            if (this.hasFlag(1074266112)) {
                this.clearFlags(1074266112);
            }

            // The test runs on every update outside a pause. A new overlap overwrites barsY and
            // the limits, so the last overlapping bars actor in an update wins.
            PlayerCharacter player = MainCanvas.player;
            Actor.readBox(this.slotIndex, boxBuf);
            player.loadBox(1, Actor.tmpBox);
            if (Geometry.intersects(boxBuf, Actor.tmpBox)) {
                player.inBarsZone = true;
                player.barsY = this.posY;
                // The player is held between the zone's edges, converted to fixed point, while
                // inside. Leaving only clears inBarsZone.
                player.minX = boxBuf[0] << 8;
                player.maxX = boxBuf[2] << 8;
            } else {
                player.inBarsZone = false;
            }
        }
    }

    private void updateSwingRope() {
        if (this.hasFlag(1074266112)) {
            // Setup: counters[3] is the height of box 1, used as the length of one rope link, and
            // counters[1] is the number of links that fit in the slot box. A 96-pixel slot box
            // with 8-pixel links gives 12 links. counters[0] starts at angle 64.
            this.loadBox(1, boxBuf);
            this.counters[3] = boxBuf[3] - boxBuf[1];
            Actor.readBox(this.slotIndex, boxBuf);
            int height = boxBuf[3] - boxBuf[1];
            this.counters[1] = height / this.counters[3];
            this.counters[0] = 64;
            this.clearFlags(1074266112);
        }

        PlayerCharacter player;
        // The flag -2147483136 is cleared only when the player is not swinging (action other than
        // 26) and swingIdle is set; otherwise it is added.
        if ((player = MainCanvas.player).action != 26 && player.swingIdle) {
            this.clearFlags(-2147483136);
        } else {
            this.addFlags(-2147483136);
        }

        // The player attaches only from action 6, while touching, and only if no rope already
        // reported itself in this frame. The 12-link, 8-pixel rope above gives maxRopeLength = 96.
        if (!player.ropeInReach && this.touches(player) && player.action == 6) {
            player.ropeInReach = true;
            player.ropeSlot = this.slotIndex;
            player.ropeLengthAdjustable = this.readStat(16399) == 1;
            player.maxRopeLength = this.counters[1] * this.counters[3];
            player.originX = this.posX;
            player.originY = this.posY;
            // When the player is already swinging or left a swing under 15 ticks ago, the
            // attachment is recorded but ropeLength keeps its value.
            if (player.action == 26 || player.prevAction == 26 && player.animTick < 15) {
                return;
            }

            // Stat 16399 equal to 0 always hangs the player at the full length; the segmented grab
            // is used only when the stat differs from 0.
            if (this.readStat(16399) == 0) {
                player.ropeLength = player.maxRopeLength;
            } else {
                player.loadBox(1, boxBuf);
                int offset = boxBuf[1] - (this.posY >> 8);
                // When readStat(16399) is not 0, the grab point is rounded down to whole segments.
                // A player top 30 pixels below the anchor with 8-pixel segments gives 3 segments
                // and a rope length of 24.
                this.counters[2] = offset / this.counters[3];
                player.ropeLength = this.counters[2] * this.counters[3];
            }
        }
    }

    private void updatePole() {
        if (this.hasFlag(1074266112)) {
            this.readBox(this.slotIndex, boxBuf);
            // Setup centres posX on the slot box. A box from x 100 to 120 gives posX = 110 << 8.
            this.posX = (boxBuf[2] + boxBuf[0]) / 2 << 8;
            this.clearFlags(1074266112);
        }

        PlayerCharacter player;
        (player = MainCanvas.player).loadBox(1, boxBuf);
        this.readBox(this.slotIndex, Actor.tmpBox);
        // poleInReach stays set until the player's next dispatch clears it, so within a frame
        // only the first overlapping actor hands over its range.
        if (!player.poleInReach && Geometry.intersects(boxBuf, Actor.tmpBox)) {
            player.poleInReach = true;
            player.rangeTop = Actor.tmpBox[1];
            player.rangeBottom = Actor.tmpBox[3];
            player.anchorX = this.posX;
            // The player receives the vertical span of the slot box as its climbing range, plus
            // this actor's x and facing sign.
            player.anchorFacing = this.facingSign();
        }

    }

    private void updateCrate() {
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            // Setup: stats[1] and stats[2] both start at stat 16399, and stats[1] <= 0 later
            // selects the break sequence. counters[2], [3] and [4] are the class id, amount and
            // kind for spawnChild, and counters[5] is copied into stats[5] before hitTargets.
            // counters[0] = 1 removes the crate once it breaks, and counters[1] = 1 lets it also
            // hit the player.
            this.stats[2] = this.stats[1] = this.readStat(16399);
            this.counters[2] = this.readStat(16403);
            this.counters[3] = this.readStat(16404);
            this.counters[4] = this.readStat(16405);
            this.counters[5] = this.readStat(16401);
            if (this.readStat(16400) == 1) {
                this.counters[0] = 1;
            }

            if (this.readStat(16402) == 1) {
                this.counters[1] = 1;
            }

            if (this.hasClassFlag(8)) {
                this.dashStep();
            }

            this.setAction(0);
        } else {
            if (this.hasFlag(1074790400)) {
                // With stats[1] still above 0, action 3 starts unless its animation is already
                // showing. At 0 or below, action 5 starts. Either way the flag is cleared, so each
                // raise is handled once.
                if (this.frameId != animStates[3][0] && this.stats[1] > 0) {
                    this.setAction(3);
                    this.changeAnim(animStates[3][0]);
                } else if (this.stats[1] <= 0) {
                    this.setAction(5);
                    this.changeAnim(animStates[5][0]);
                }

                this.clearFlags(1074790400);
            }

            switch (this.action) {
                case 0:
                    // Whenever the crate is not resting on something, the player is notified with
                    // contact type 2. A class-flag-8 crate also starts falling at 5120, which is
                    // 20 pixels per update.
                    if (!this.hitBelow) {
                        MainCanvas.player.onContact(2, this);
                    }

                    if (!this.hitBelow && this.hasClassFlag(8)) {
                        this.setAction(2);
                        this.velY = 5120;
                    }
                    break;
                case 2:
                    if (this.hitBelow) {
                        this.setAction(4);
                        this.changeAnim(animStates[4][0]);
                    }
                    break;
                case 3:
                    if (this.animation.hasFlags(4)) {
                        this.setAction(0);
                        this.changeAnim(animStates[0][0]);
                    }
                    break;
                case 4:
                    // With counters[0] = 1, the crate stays in action 4, hitting targets, until
                    // its animation reports flag 4. Then it deactivates, adds one to levelStats[1]
                    // and its score to levelStats[3] and [4], and returns before integrate.
                    if (this.counters[0] == 1) {
                        if (this.animation.hasFlags(4)) {
                            this.deactivate(false);
                            MainCanvas.levelStats[1]++;
                            MainCanvas.levelStats[3] += this.getScoreValue();
                            MainCanvas.levelStats[4] += this.getScoreValue();
                            return;
                        }
                    } else {
                        this.animation.setFlags(8);
                        if (this.animation.hasFlags(4) && this.counters[0] == 0) {
                            MainCanvas.levelStats[3] += this.getScoreValue();
                            MainCanvas.levelStats[4] += this.getScoreValue();
                            // This is set to -1 so the score is added only once.
                            this.counters[0] = -1;
                        }
                    }

                    // Damage, the optional player hit and the child spawn all happen on every
                    // update in action 4. Setting counters[2] to -1 stops the spawn from
                    // repeating.
                    this.stats[5] = (short) this.counters[5];
                    super.hitTargets();
                    if (this.counters[1] == 1) {
                        super.tryHitPlayer();
                    }

                    if (this.counters[2] > 0) {
                        this.spawnChild(this.counters[2], this.counters[4], this.counters[3]);
                        this.counters[2] = -1;
                    }
                    break;
                case 5:
                    if (this.animation.hasFlags(4)) {
                        this.setAction(4);
                        this.changeAnim(animStates[4][0]);
                    }
            }
        }

        // Physics runs on every call, the setup pass included. Only the removal in action 4
        // returns first.
        super.integrate();
    }

    /**
     * Creates the child 5 pixels (1280) above this actor. kind * 3 + 1 is the same id pickupItem
     * picks for action 1, because pickupStates[1][0] is 1. counters[0] and counters[1] are the
     * fields pickupItem reads as item kind and amount. Returns null when Actor.create returns
     * null.
     */
    private Actor spawnChild(int classId, int kind, int amount) {
        Actor child;
        if ((child = Actor.create(classId, this.posX, this.posY - 1280)) != null) {
            child.counters[1] = amount;
            child.counters[0] = kind;
            child.setAction(1);
            child.changeAnim(kind * 3 + 1);
        }

        return child;
    }

    private void pickupItem() {
        final Object unused = null;
        if (MainCanvas.isPaused()) {
            return;
        } else {
            if (this.hasFlag(1074266112)) {
                this.clearFlags(1074266112);
            } else {
                switch (this.action) {
                    case 0:
                        // Action 0 plays an appear animation. After flag 4, the item becomes
                        // collectable with the action-1 animation for its kind.
                        if (this.animation.hasFlags(4)) {
                            this.setAction(1);
                            this.changeAnim(this.pickupStates[1][0] + this.counters[0] * 3);
                        }
                        break;
                    case 1:
                        if (this.overlapsWith(MainCanvas.player)) {
                            // counters[0] selects the effect. Kinds 0 and 1 select weapon slot 1
                            // or 2 and add 30 charge. Kinds 2 and 3 also set stats[34] and add
                            // counters[1] charge. Kind 4 adds grenades and kind 5 adds health. Any
                            // other kind applies nothing but is still consumed.
                            switch (this.counters[0]) {
                                case 0:
                                    this.addFloatingText(-1, "\u5f97\u5230\u6b66\u5668\u53cc\u67aa", (byte) -1);
                                    MainCanvas.player.selectSlot((short) 1);
                                    MainCanvas.player.addCharge(30);
                                    break;
                                case 1:
                                    MainCanvas.player.selectSlot((short) 2);
                                    this.addFloatingText(-1, "\u5f97\u5230\u6b66\u5668\u673a\u67aa", (byte) -1);
                                    MainCanvas.player.addCharge(30);
                                    break;
                                case 2:
                                    MainCanvas.player.selectSlot((short) 1);
                                    MainCanvas.player.stats[34] = 1;
                                    this.addFloatingText(-1, "\u5f97\u5230\u53cc\u67aa\u5f39\u5939+" + this.counters[1], (byte) -1);
                                    MainCanvas.player.addCharge(this.counters[1]);
                                    break;
                                case 3:
                                    MainCanvas.player.selectSlot((short) 2);
                                    MainCanvas.player.stats[34] = 2;
                                    this.addFloatingText(-1, "\u5f97\u5230\u673a\u67aa\u5f39\u5939+" + this.counters[1], (byte) -1);
                                    MainCanvas.player.addCharge(this.counters[1]);
                                    break;
                                case 4:
                                    this.addFloatingText(-1, "\u5f97\u5230\u624b\u69b4\u5f39", (byte) -1);
                                    MainCanvas.player.stats[37] += this.counters[1];
                                    // The grenade count is capped at 30 here; ammo is capped at
                                    // 99 inside addCharge and health at stats[2] by clampHp.
                                    if (MainCanvas.player.stats[37] > 30) {
                                        MainCanvas.player.stats[37] = 30;
                                    }
                                    break;
                                case 5:
                                    this.addFloatingText(-1, "\u8840\u91cf\u589e\u52a0+" + this.counters[1], (byte) -1);
                                    MainCanvas.player.stats[1] += this.counters[1];
                                    MainCanvas.player.clampHp();
                            }

                            // After the effect the item plays its action-2 animation and
                            // deactivates once that animation reports flag 4, so it is collected
                            // only once.
                            this.setAction(2);
                            this.changeAnim(this.pickupStates[2][0] + this.counters[0] * 3);
                        }
                        break;
                    case 2:
                        if (this.animation.hasFlags(4)) {
                            this.deactivate(false);
                        }
                }

            }
        }
    }

    private void drawPath(Graphics graphics) {
        if (this.animation == null) {
            return;
        } else {
            // counters[0] holds the swing angle. While the player swings on this rope, the angle
            // follows the player and counters[2] becomes the number of links above the player
            // (ropeLength / link length). A rope the player swings on elsewhere, or any rope while
            // swingIdle is set, returns to angle 64.
            if (MainCanvas.player.action == 26 && MainCanvas.player.ropeSlot == this.slotIndex) {
                this.counters[0] = MainCanvas.player.swingAngle;
                this.counters[2] = MainCanvas.player.ropeLength / this.counters[3];
            } else if (MainCanvas.player.swingIdle || MainCanvas.player.action == 26) {
                this.counters[0] = 64;
            } else if (MainCanvas.player.ropeSlot == this.slotIndex) {
                MainCanvas.player.advanceSwing();
                this.counters[0] = MainCanvas.player.swingAngle;
            }

            graphics.setColor(65280);
            int x = this.posX;
            int y = this.posY;

            // Draws counters[1] + 1 links, each placed relative to the previous one. With
            // counters[1] = 12 and counters[2] = 3, links 1 to 3 follow the angle and links 4 to
            // 12 hang straight down from the end of link 3.
            for (int link = 0; link <= this.counters[1]; ++link) {
                int nextX;
                int nextY;
                if (link == 0) {
                    nextX = x;
                    nextY = y;
                } else if (link <= this.counters[2]) {
                    nextX = x + Geometry.rotateX(this.counters[3] << 8, this.counters[0]);
                    nextY = y + Geometry.rotateY(this.counters[3] << 8, this.counters[0]);
                } else {
                    nextX = x;
                    nextY = y + (this.counters[3] << 8);
                }

                this.animation.setPosition(nextX >> 8, nextY >> 8);
                this.animation.drawRelative(graphics, null);
                x = nextX;
                y = nextY;
            }
        }
    }

    private void updateShellCasing() {
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
        } else {
            if (this.frameId == 0) {
                // On frame 0 a wall contact bounces the casing and halves velX. A floor hit while
                // falling reverses velY at a random third or quarter: 1200 becomes -400 or -300,
                // and velX halves again.
                if (this.wallAhead) {
                    super.bounceOff();
                    this.velX /= 2;
                }

                // The velX != 0 condition ends the bouncing, because integer halving reaches 0 (3,
                // 1, 0).
                if (this.velY > 0 && this.hitBelow && this.velX != 0) {
                    if (Geometry.random(0, 1) == 1) {
                        this.velY = this.velY / -3;
                    } else {
                        this.velY = this.velY / -4;
                    }

                    this.velX /= 2;
                }

                // tickAndCheck resets its counter when it fires after 15 updates, so the 10-update
                // count on frame 1 starts fresh before the casing is removed.
                if (this.tickAndCheck(15)) {
                    this.changeAnim(1);
                }

                super.integrate();
            } else if (this.frameId == 1 && this.tickAndCheck(10)) {
                this.deactivate(false);
            }

        }
    }

    private void applyPush() {
        Actor target;
        int pushX;
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            this.counters[0] = this.readStat(16399);
        } else {
            // counters[0] is a push speed in pixels, converted to fixed point. Standing on the
            // pusher without touching it sets pendingVX to 0. Otherwise the player's pendingVX is
            // left unchanged.
            if (this.touches(MainCanvas.player)) {
                target = MainCanvas.player;
                pushX = this.counters[0] << 8;
            } else {
                if (MainCanvas.player.standingOn == null || MainCanvas.player.standingOn != this) {
                    return;
                }

                target = MainCanvas.player;
                pushX = 0;
            }

            target.pendingVX = pushX;
        }
    }

    private void updateMountedGun() {
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
        } else {
            PlayerCharacter player = MainCanvas.player;
            // Mounting needs contact, key 16384 and no carried item. The static carriedItem and
            // carryingItem are shared by all actors, so only one gun can be held at a time.
            if (this.touches(MainCanvas.player) && Input.isPressed(16384) && !PlayerCharacter.carryingItem) {
                player.resetGunAngle(1);
                PlayerCharacter.carriedItem = this;
                PlayerCharacter.carryingItem = true;
                this.clearFlags(-2147483640);
                player.setAction(29);
                player.changeAnim(74);
                // The player is snapped onto the gun's position, given action 29 with animation
                // 74, and keyInput is overwritten with 526 after the input is consumed.
                player.posX = this.posX;
                player.posY = this.posY;
                Input.consume();
                player.keyInput = 526;
            }

        }
    }

    private void saveGame() {
        boolean touching = this.touches(MainCanvas.player);
        // Saving runs only while frameId is 0 and the player touches it. The pixel position goes
        // into stats 8 and 9, and the player flags masked with 805306623 go into stat 2, before
        // Resources.save. Animation 1 then plays and moves to 2 once it reports flag 4.
        if (this.frameId == 0) {
            if (touching) {
                MainCanvas.player.writeStat((short) 8, this.posX >> 8);
                MainCanvas.player.writeStat((short) 9, this.posY >> 8);
                MainCanvas.player.writeStat((short) 2, MainCanvas.player.flags & 805306623);
                Resources.save();
                this.changeAnim(1);
                this.addFloatingText(-1, "\u6e38\u620f\u5df2\u4fdd\u5b58", (byte) -1);
            }
        } else if (this.frameId == 1 && this.animation.hasFlags(4)) {
            this.changeAnim(2);
        }

    }

    public final void renderActor(Graphics graphics) {
        // Class type 32 is drawn link by link by drawPath instead of by the single default
        // drawing.
        if (SpriteTable.classTypes[this.classId] == 32) {
            this.drawPath(graphics);
        } else {
            super.renderActor(graphics);
        }
    }

    public final byte[][] getFrameRows() {
        // Builds a new two-row array on each call: the shared Actor.defaultRows and an empty row.
        return new byte[][] {Actor.defaultRows, new byte[0]};
    }

}
