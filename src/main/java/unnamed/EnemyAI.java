/*
 * Drives several enemy kinds, one routine per class type, chosen in updateAI from
 * SpriteTable.classTypes. While the setup flag is set, each routine loads its tuning values
 * through readStat; later updates run a state machine keyed on action. Types 52 and 56 follow the
 * same order each update: checkHostileReaction, claimAttackSlot, tryStartAction while still
 * waiting, releaseSlot, integrate, then the handler for the current action. The handlers call
 * decideNextAction, which rolls rollBehavior against rising cut-offs and uses the canSeePlayer
 * distance tests to enter the next action through handleStateAction. The static activeAggro and
 * alerted are shared by all instances, and renderActor draws at most one hit effect after the
 * sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 敌人人工智能系统的核心类
 * 控制多种敌人的AI决策、移动、攻击等行为
 */
public final class EnemyAI extends Actor {

    // ==================== AI行为权重和阈值 ====================
    // 这些参数控制AI在不同状态下的行为概率

    private short thresholdAttackMode0;   // 攻击模式0概率阈值
    /**
     * These thresholds, with thresholdAttackMode0 above, are compared against one shared roll in
     * rollBehavior in a fixed order, so they act as rising cut-offs: the first one greater than
     * the roll wins, and a threshold not above an earlier one can never be reached.
     */
    private short thresholdAttackMode1;   // 攻击模式1概率阈值
    private short thresholdAttackMode2;   // 攻击模式2概率阈值
    private short thresholdPatrol;        // 巡逻概率阈值
    private short thresholdChase;         // 追踪概率阈值
    private short thresholdRetreat;       // 后撤概率阈值
    private short thresholdIdle;          // 闲置概率阈值
    private short thresholdAction6;       // 动作6概率阈值
    /**
     * Fed to rollChance, whose test is inclusive. Type 52 overwrites this default from key 16413,
     * and type 56 never loads it. In decideNextAction it decides whether a chase or retreat roll
     * that finds no live aggro calls bounceOff and patrols instead of idling.
     */
    private short retreatChance = 40;     // 撤退概率（%）
    /**
     * Checked only in handleHitState, after a hit animation ends, together with lowHealthLimit, to
     * send a still-living actor into action 11.
     */
    private short escapeChance;           // 低血量时逃离概率（%）
    private short lowHealthLimit;         // 低血量阈值
    /**
     * Tested before every other threshold in rollBehavior, so a roll under it always picks attack
     * mode 3, whatever the other cut-offs hold.
     */
    private short thresholdAttackMode3;   // 攻击模式3概率阈值
    /**
     * Upper distance for mode 3 attacks. setAttackRangeMode pairs it with attackRange0 as the
     * lower bound.
     */
    private short attackRange3;           // 模式3最远距离

    // ==================== AI时间计时器 ====================
    // 控制各个状态的持续时间

    private short patrolTicks;    // 巡逻状态持续时间
    private short retreatTicks;   // 后撤状态持续时间
    private short chaseTicks;     // 追踪状态持续时间
    private short idleTicks;      // 闲置状态持续时间
    private short sleepTicks;     // 睡眠状态持续时间
    /**
     * Set by rollBehavior for type 52 and by the type 37 code. It picks the attack animation in
     * setAttackAnim, the range pair in setAttackRangeMode and what handleAttackState or
     * handleType37Attack spawns. Type 37 only uses 0 to 2.
     */
    private short behaviorMode;   // 当前行为模式（0-3代表不同模式）

    // ==================== 攻击距离相关 ====================
    private short attackRangeMax; // 当前攻击最远距离
    /**
     * Also the lower distance bound for modes 1 to 3, so those attacks need the player at least
     * this far away, while mode 0 covers the ground from 0 up to it.
     */
    private short attackRange0;   // 模式0最远距离（其他模式的最近距离）
    private short attackRange1;   // 模式1最远距离
    private short attackRange2;   // 模式2最远距离
    /**
     * Written only by setAttackRangeMode and read by the isPlayerBeyond test in the attack case of
     * decideNextAction.
     */
    private short attackRangeMin; // 当前攻击最近距离
    /**
     * Base sight distance for canSeePlayer. checkAggroTransition uses it, half of it and four
     * times it, and handleStateAction uses it to pick the move animation.
     */
    private short detectRange;    // 侦测范围
    /**
     * When canSeePlayer passes at this distance, decideNextAction prefers action 9 over attacking
     * or the aggro-driven states.
     */
    private short retreatRange;   // 玩家靠近到此距离时后撤

    // ==================== 状态标志和管理 ====================
    private short hitFrame;       // 受击时记录的帧ID
    /**
     * Values 1 to 3 select a trigger in tryStartAction. Any value above 0 parks the actor at
     * action -1 with canAct false until that trigger or a hit fires.
     */
    private int entryTrigger;     // 出场触发方式（0=立即）
    /**
     * While this is false, each update of types 52 and 56 polls tryStartAction.
     * checkHostileReaction also sets it true.
     */
    private boolean canAct = true; // 是否可以行动
    /**
     * Holds -1 or a computeDirection result from 1 to 7. It selects the aimed animation and which
     * bullet fireAimedBullet spawns; -1 stops firing.
     */
    private int facingDirection; // 面向方向
    /**
     * Shared by every instance. spawnProjectile raises it for projectiles from edge-entering type
     * 37 actors and marks them dirty. decayAggro lowers it, never below 0, for dirty actors. While
     * it is 0, an edge-entering type 37 actor uses mode 0.
     */
    public static byte activeAggro;   // 活跃投掷物计数
    /**
     * Shared across instances. An edge-entering type 37 actor stays waiting in action 0 until this
     * is true, and a dying type 37 actor clears it.
     */
    public static boolean alerted;    // 类型37敌人的出场开关

    // ==================== 特殊动画 ====================
    private static final byte[][] type27Anims = new byte[][]{
        {0}, {1}, {-1}, {-1}
    };
    /**
     * updateType28 compares frameId against these rows to tell its phase: row 0 is waiting, row 1
     * is the move toward the slot centre and row 3 is the final animation.
     */
    private static final byte[][] type28Anims = new byte[][]{
        {0}, {1}, {-1}, {2}
    };
    /**
     * Row 0 is the in-flight animation. Row 1 is the burst, which runs until its animation ends.
     */
    public static final byte[][] type55Anims = new byte[][]{
        {14}, {15}
    };

    // ==================== 各动作状态的动画编号 ====================

    public static final int[][] actionIds = new int[][]{
        {4, 5},
        {6},
        {7},
        {9, 10, 11, 12},
        {15, 16, 17},
        {0, 1, 2, 14, -1, 3},
        new int[0],
        {13},
        {-1},
        {8},
        {-1},
        {18},
        new int[0],
        new int[0],
        new int[0],
        {19, 20, 21},
        {23}
    };

    // ==================== 类型56敌人的动画编号 ====================

    private static final byte[][] type56Anims = new byte[][]{
        {5, 6},
        new byte[0],
        new byte[0],
        {6, 7, 8, 9, -1, 10, 11, 12, -1},  // 按方向选择的动画
        {15, 16},
        {0, 1, 2, 3},
        new byte[0],
        {-1},
        {-1},
        {8},
        {-1},
        {18},
        new byte[0],
        new byte[0],
        new byte[0],
        {17, 18, 19}
    };

    // ==================== 生命周期方法 ====================

    /**
     * 获取帧行数据覆盖
     */
    @Override
    public final byte[][] getFrameRows() {
        // Returns a fresh two-row array on each call: defaultRows followed by an empty row.
        return new byte[][]{
            defaultRows, new byte[0]
        };
    }

    /**
     * 重置Actor
     */
    @Override
    public final void reset() {
        // For actors whose class has flag 8, the box and the collision flags are cleared and
        // moveFlags bits are set before the shared reset runs, so super.reset starts from that
        // state.
        if (hasClassFlag(8)) {
            resetBox();
            clearCollisionFlags();
            moveFlags |= 0x1000001;
        }
        super.reset();
    }

    // ==================== 动作状态处理 ====================

    /**
     * 处理特定动作状态的进入逻辑
     */
    private boolean handleStateAction(int action, boolean playAnim) {
        // The action is always set. With playAnim false the caller chooses the animation itself.
        super.setAction(action);
        if (!playAnim) {
            return true;
        }
        
        // The switch reads super.action after setAction, so it sees the value setAction stored.
        // Actions without a case, such as 5, 6 and 15, keep the current animation.
        switch (super.action) {
            case 0:
                // 移动状态
                this.changeAnim(actionIds[0][0]);
                // Move starts with actionIds[0][0] and swaps to actionIds[0][1] when the roll is
                // under 35 and canSeePlayer fails for detectRange in front. The first changeAnim
                // still runs before the swap.
                if (Geometry.random(0, 100) < 35
                    && !this.canSeePlayer(this.detectRange, true)) {
                    this.changeAnim(actionIds[0][1]);
                }
                break;
            case 1:
                this.changeAnim(actionIds[1][0]);
                break;
            case 2:
                this.changeAnim(actionIds[2][0]);
                break;
            case 3:
                // rollBehavior sets behaviorMode before returning 3, so the attack animation
                // matches the range mode chosen in the same roll.
                this.setAttackAnim(this.behaviorMode);
                break;
            case 4:
                this.changeAnim(actionIds[4][0]);
                break;
            case 7:
                this.changeAnim(actionIds[7][0]);
                break;
            case 8:
                this.changeAnim(actionIds[8][0]);
                break;
            case 9:
                this.changeAnim(actionIds[9][0]);
                break;
            case 10:
                this.changeAnim(actionIds[10][0]);
                break;
            case 11:
                this.changeAnim(actionIds[11][0]);
                break;
            case 16:
                // Only types 52 and 56 get an alert animation. Other types enter action 16 with
                // their animation unchanged.
                short actorType = SpriteTable.classTypes[this.classId];
                if (actorType == 52) {
                    this.changeAnim(actionIds[16][0]);
                } else if (actorType == 56) {
                    this.changeAnim(21);
                }
                break;
            case 124:
                // Action 124 is the removal state that handleDeadState and updateType38 wait on.
                this.changeAnim(22);
        }
        
        return true;
    }

    // ==================== 主更新方法 ====================

    /**
     * 更新AI - 主循环
     */
    @Override
    public final boolean updateAI() {
        // When the shared update declines, no type routine runs and false is returned.
        if (!super.updateAI()) return false;
        
        // Class types without a case here get only the shared update.
        switch (SpriteTable.classTypes[this.classId]) {
            case 27:
                this.updateType27();
                break;
            case 28:
                this.updateType28();
                break;
            case 37:
                this.updateType37();
                break;
            case 38:
                this.updateType38();
                break;
            case 52:
                this.updateType52();
                break;
            case 55:
                this.updateType55();
                break;
            case 56:
                this.updateType56();
                break;
            case 61:
                this.updateType61();
                break;
        }
        
        return true;
    }

    // ==================== 侦测和决策系统 ====================

    /**
     * 检查是否能看到玩家
     * @param detectionRange 侦测范围
     * @param checkFacing 是否检查玩家是否在正面
     * @return 能看到返回true
     */
    private boolean canSeePlayer(int detectionRange, boolean checkFacing) {
        // The tests run cheapest first: facing, then height (skipped for type 56), then two sight
        // lines to the player's part offsets, then a raycast, and distance last. Positions carry 8
        // fractional bits, so >> 8 gives whole units.
        Actor player = MainCanvas.player;
        int myX = this.posX >> 8;
        int myY = this.posY >> 8;
        int playerX = player.posX >> 8;
        int playerY = player.posY >> 8;
        
        // 检查玩家是否在正前方
        if (checkFacing) {
            // This passes only when the player is on the side this actor faces according to the
            // flag. isPlayerBeyond uses the identical test.
            boolean playerBehind = myX > playerX;
            boolean isFacingRight = this.hasFlag(-2147483647);
            if (playerBehind != isFacingRight) {
                return false;
            }
        }
        
        // 特殊类型不检查Y轴距离
        if (SpriteTable.classTypes[this.classId] != 56) {
            // Type 56 sees the player at any height. Other types need a vertical gap under 47
            // units, so a gap of exactly 47 fails.
            int yDistance = Math.abs(playerY - myY);
            if (yDistance >= 47) {
                return false;
            }
        }
        
        // 检查是否有视线（玩家顶部或底部）
        int detectY = myY + this.animation.partValues[1];
        boolean hasLineOfSight = Geometry.lineClear(myX, detectY, playerX, playerY + player.animation.partValues[3])
            || Geometry.lineClear(myX, detectY, playerX, playerY + player.animation.partValues[1]);
        
        if (!hasLineOfSight) {
            return false;
        }
        
        // 射线检测确保没有墙壁挡住
        this.loadBox(1, boxBuf);
        // The ray starts from the box 1 edge that faces the player (the left x when this actor is
        // to the right) and aims 512 fixed-point units, 2 whole units, above the player's
        // position.
        short rayStartX = this.posX > player.posX ? boxBuf[0] : boxBuf[2];
        int rayHit = this.raycast(rayStartX << 8, boxBuf[1] << 8, player.posX, 
                                   player.posY - 512, true);
        
        // A positive result or -1 means the view is blocked. 0 and other negatives let the check
        // continue.
        if (rayHit > 0 || rayHit == -1) {
            return false;
        }
        
        // 检查X轴距离
        int xDistance = Math.abs(myX - playerX);
        return xDistance <= detectionRange;
    }

    /**
     * 检查玩家是否在同一高度且水平距离不小于给定值
     */
    private boolean isPlayerBeyond(int range, boolean checkFacing) {
        // Shares the facing and height-gap tests with canSeePlayer but has no sight lines or
        // raycast. Its distance test is the reverse, range and beyond, so decideNextAction pairs
        // the two to form a distance band.
        Actor player = MainCanvas.player;
        int myX = this.posX >> 8;
        int myY = this.posY >> 8;
        int playerX = player.posX >> 8;
        int playerY = player.posY >> 8;
        
        // 检查玩家是否在正前方
        if (checkFacing) {
            boolean playerBehind = myX > playerX;
            boolean isFacingRight = this.hasFlag(-2147483647);
            if (playerBehind != isFacingRight) {
                return false;
            }
        }
        
        // 检查Y轴距离
        int yDistance = Math.abs(playerY - myY);
        if (yDistance >= 47) {
            return false;
        }
        
        // 检查X轴距离
        int xDistance = Math.abs(myX - playerX);
        return xDistance >= range;
    }

    /**
     * 随机决定下一个动作
     * @return 动作ID，-1表示无特定动作
     */
    private int rollBehavior() {
        // Only roll1 decides. Example with thresholdAttackMode3 10, thresholdAttackMode0 30,
        // thresholdAttackMode1 and thresholdAttackMode2 both 50, and thresholdPatrol 70: a roll of
        // 5 gives mode 3, 20 gives mode 0, 40 gives mode 1, and 60 returns 1. A roll of 70 or more
        // goes on to the later cut-offs and gives -1 if none of them is higher.
        int roll1 = Geometry.random(0, 100);
        // 第二次随机结果不使用
        Geometry.random(0, 100);
        
        // 优先级1：攻击模式3
        if (rollUnder(roll1, this.thresholdAttackMode3)) {
            // Every attack branch returns 3. They differ only in behaviorMode and the range pair
            // stored here, which case 3 of decideNextAction then reads.
            this.behaviorMode = 3;
            this.setAttackRangeMode(this.behaviorMode);
            return 3;
        }
        
        // 优先级2-9：其他行为
        if (rollUnder(roll1, this.thresholdAttackMode0)) {
            this.behaviorMode = 0;
            this.setAttackRangeMode(this.behaviorMode);
            return 3;
        } else if (rollUnder(roll1, this.thresholdAttackMode1)) {
            this.behaviorMode = 1;
            this.setAttackRangeMode(this.behaviorMode);
            return 3;
        } else if (rollUnder(roll1, this.thresholdAttackMode2)) {
            this.behaviorMode = 2;
            this.setAttackRangeMode(this.behaviorMode);
            return 3;
        } else if (rollUnder(roll1, this.thresholdPatrol)) {
            return 1;
        } else if (rollUnder(roll1, this.thresholdChase)) {
            return 2;
        } else if (rollUnder(roll1, this.thresholdRetreat)) {
            return 9;
        } else if (rollUnder(roll1, this.thresholdIdle)) {
            return 0;
        } else if (rollUnder(roll1, this.thresholdAction6)) {
            return 6;
        }
        
        // -1 matches no case in decideNextAction, so the actor keeps its current action.
        return -1;
    }

    /**
     * 检查是否有必要过渡到追踪状态
     * @return 继续追踪返回true
     */
    private boolean checkAggroTransition() {
        // 近距离直接追踪
        if (this.counters[1] == 0 && this.canSeePlayer(this.detectRange, true)) {
            // counters[1] is the engaged latch, 0 until the actor first spots the player. A first
            // sighting in front within detectRange sets it and plays alert action 16. false is
            // returned, so callers do not treat the sighting as ongoing aggro yet.
            this.counters[1] = 1;
            this.handleStateAction(16, true);
            return false;
        }
        
        // 检测中距离
        if (this.counters[1] == 0 && this.canSeePlayer(this.detectRange / 2, false)) {
            // Reached only when the first test failed. Both tests share every other check, so this
            // means the player is behind within half of detectRange. With detectRange 100, a
            // player 40 units behind engages and one 60 units behind does nothing.
            this.bounceOff();
            this.counters[1] = 1;
            this.handleStateAction(16, true);
            return false;
        }
        
        // 已追踪状态下看到远距离玩家
        if (this.counters[1] == 1 && this.canSeePlayer(this.detectRange * 4, false)) {
            // Once engaged, the player counts as seen up to four times detectRange on either side.
            // bounceOff runs when isBehind reports false, and true tells callers that aggro
            // continues.
            if (!this.isBehind(MainCanvas.player)) {
                this.bounceOff();
            }
            return true;
        }
        
        return false;
    }

    /**
     * 做出动作决策
     */
    private void decideNextAction() {
        int behavior = this.rollBehavior();
        
        // Any branch that calls checkAggroTransition may switch to action 16 during that call, so
        // each later option also tests action != 16. The second test calls checkAggroTransition
        // again, so its side effects can happen twice in one decision.
        switch (behavior) {
            case 0:
                // 闲置
                if (this.checkAggroTransition() && this.canSeePlayer(this.retreatRange, false)
                    && this.action != 16) {
                    this.handleStateAction(9, true);
                } else if (this.checkAggroTransition() && this.action != 16) {
                    this.handleStateAction(0, true);
                } else if (this.action != 16) {
                    this.handleStateAction(0, true);
                }
                break;
                
            case 1:
                // 巡逻
                if (this.checkAggroTransition() && this.canSeePlayer(this.retreatRange, false)
                    && this.action != 16) {
                    this.handleStateAction(9, true);
                } else if (this.checkAggroTransition() && this.action != 16) {
                    this.handleStateAction(1, true);
                } else if (this.action != 16) {
                    this.handleStateAction(1, true);
                }
                break;
                
            case 2:
                // 追踪
                if (this.checkAggroTransition() && this.canSeePlayer(this.retreatRange, false)
                    && this.action != 16) {
                    this.handleStateAction(9, true);
                } else if (this.checkAggroTransition() && this.action != 16) {
                    this.handleStateAction(2, true);
                } else if (rollChance(this.retreatChance) && this.action != 16) {
                    this.bounceOff();
                    this.handleStateAction(1, true);
                } else if (this.action != 16) {
                    this.handleStateAction(0, true);
                }
                break;
                
            // The attack is confirmed only inside the band chosen by rollBehavior. In mode 1 with
            // attackRange0 40 and attackRange1 120, a player 80 units ahead gets action 3 and one
            // 30 ahead drops to action 0. A player within retreatRange gets action 9 first.
            case 3:
                // 攻击
                if (this.canSeePlayer(this.retreatRange, false)) {
                    this.handleStateAction(9, true);
                } else if (this.canSeePlayer(this.attackRangeMax, true)
                    && this.isPlayerBeyond(this.attackRangeMin, true)) {
                    this.handleStateAction(3, true);
                } else {
                    this.handleStateAction(0, true);
                }
                break;
                
            case 6:
                // 追踪
                this.handleStateAction(6, true);
                break;
                
            case 9:
                // 逃跑
                if (this.checkAggroTransition()) {
                    this.handleStateAction(9, true);
                } else if (rollChance(this.retreatChance)) {
                    this.bounceOff();
                    this.handleStateAction(1, true);
                } else {
                    this.handleStateAction(0, true);
                }
                break;
        }
    }

    /**
     * 处理敌人类型52
     */
    private void updateType52() {
        // The setup branch runs while the flag is set and clears it first, so later updates take
        // the else branch. Tuning comes from readStat keys between 16399 and 16429 in a fixed
        // mapping. stats[1], the value later compared with 0 and lowHealthLimit, and stats[2] both
        // start from 16399.
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            this.clearCollisionFlags();
            
            // 设置敌人属性
            this.stats[1] = this.stats[2] = this.readStat(16399);
            this.stats[5] = this.readStat(16400);
            this.thresholdAttackMode0 = this.readStat(16401);
            this.thresholdAttackMode1 = this.readStat(16402);
            this.thresholdAttackMode2 = this.readStat(16403);
            this.thresholdPatrol = this.readStat(16404);
            this.thresholdChase = this.readStat(16405);
            this.thresholdRetreat = this.readStat(16406);
            this.thresholdIdle = this.readStat(16407);
            this.thresholdAction6 = this.readStat(16408);
            this.escapeChance = this.readStat(16412);
            this.retreatChance = this.readStat(16413);
            this.dodgeChance = this.readStat(16409);
            this.patrolTicks = this.readStat(16415);
            this.retreatTicks = this.readStat(16416);
            this.chaseTicks = this.readStat(16417);
            this.idleTicks = this.readStat(16418);
            this.lowHealthLimit = this.readStat(16414);
            this.detectRange = this.readStat(16419);
            this.attackRange0 = this.readStat(16420);
            this.attackRange1 = this.readStat(16421);
            this.attackRange2 = this.readStat(16422);
            this.retreatRange = this.readStat(16423);
            this.entryTrigger = this.readStat(16426);
            this.pendingSlots[0] = this.readStat(16425);
            this.fleeHealth = this.readStat(16424);
            this.thresholdAttackMode3 = this.readStat(16428);
            this.attackRange3 = this.readStat(16429);
            
            // With entryTrigger above 0, the actor waits with action -1, which no case below handles.
            // It stays that way until the trigger in tryStartAction for that trigger value fires.
            if (this.entryTrigger > 0) {
                this.canAct = false;
                this.changeAnim(this.frameId);
                this.action = -1;
            } else {
                // Without an entry trigger, the first action is rolled at once.
                this.decideNextAction();
            }
        } else {
            // Hit reaction runs before movement and before the state switch, so an action 5 or 7
            // set by a hit is handled in the same update.
            this.checkHostileReaction();
            this.claimAttackSlot();
            
            if (!this.canAct) {
                // Polled on every update while waiting. Once a trigger fires, canAct stops the
                // polling.
                this.tryStartAction();
            }
            
            this.releaseSlot(0);
            this.integrate();
            
            // This is skipped in action 11, the state that waits for the actor to leave the
            // screen.
            if (Viewport.locked && this.action != 11) {
                this.collideBox(Viewport.lockBox);
            }
            
            // 处理不同动作状态
            switch (this.action) {
                case 0:
                    this.handleIdleState();
                    break;
                case 1:
                    this.handlePatrolState();
                    break;
                case 2:
                    this.handleChaseState();
                    break;
                case 3:
                    this.handleAttackState();
                    break;
                case 4:
                    this.handleDyingState();
                    break;
                case 5:
                    this.handleHitState();
                    break;
                case 7:
                    this.handleDodgeState();
                    break;
                case 8:
                    this.handleSleepState();
                    break;
                case 9:
                    this.handleRetreatState();
                    break;
                case 11:
                    this.handleEscapeState();
                    break;
                case 15:
                    this.handleEntryState();
                    break;
                case 16:
                    // Action 16 holds until its alert animation ends, then rolls the next action.
                    if (this.animation.hasFlags(4)) {
                        this.decideNextAction();
                    }
                    break;
                case 124:
                    this.handleDeadState();
            }
        }
    }

    // ==================== 动作状态处理 ====================

    /**
     * 闲置状态
     */
    private void handleIdleState() {
        // The tick advances by tickStep() and the limit is scaled by the same value, so the state
        // lasts idleTicks updates whatever the step is. With step 3 and idleTicks 30, the tick
        // reaches 90 after 30 updates.
        this.animTick += this.tickStep();
        this.checkAggroTransition();
        
        if (this.action == 16) {
            return;
        }
        
        if (this.animTick >= this.idleTicks * this.tickStep()) {
            this.decideNextAction();
        }
    }

    /**
     * 巡逻状态
     */
    private void handlePatrolState() {
        this.animTick += this.tickStep();
        this.checkAggroTransition();
        
        // Patrol checks aggro first. When that check starts action 16, the blocked check and the
        // timer are skipped for this update.
        if (this.action == 16) {
            return;
        }
        
        // isBlockedAhead runs on every patrol update, so bounceOff can fire on consecutive updates
        // while the obstruction lasts.
        if (this.isBlockedAhead()) {
            this.bounceOff();
        }
        
        if (this.animTick >= this.patrolTicks * this.tickStep()) {
            this.decideNextAction();
        }
    }

    /**
     * 追踪状态
     */
    private void handleChaseState() {
        // Chase skips the aggro check, so it ends only by its timer. tryHitPlayer runs on every
        // update, including the one that rolls a new action.
        this.animTick += this.tickStep();
        
        if (this.isBlockedAhead()) {
            this.bounceOff();
        }
        
        if (this.animTick >= this.chaseTicks * this.tickStep()) {
            this.decideNextAction();
        }
        
        this.tryHitPlayer();
    }

    /**
     * 逃跑状态
     */
    private void handleRetreatState() {
        this.animTick += this.tickStep();
        
        // Retreat ends on its timer, or early when isBlockedBehind reports true.
        if (this.animTick >= this.retreatTicks * this.tickStep() || this.isBlockedBehind()) {
            this.decideNextAction();
        }
    }

    /**
     * 攻击状态 - 按行为模式执行不同攻击
     */
    private void handleAttackState() {
        // Mode 0 spawns nothing here and relies on tryHitPlayer. Modes 1 and 2 are skipped for
        // class 26. Mode 1 uses template 14 for class 32 and template 3 otherwise. Mode 3 throws
        // for classes 32 and 86 and uses template 10 for the rest. These calls run on every update
        // of the attack.
        if (this.behaviorMode == 1) {
            if (this.classId != 26) {
                this.spawnEffect(this.classId == 32 ? 14 : 3, false);
            }
        } else if (this.behaviorMode == 2) {
            if (this.classId != 26) {
                this.throwMode2Projectile();
            }
        } else if (this.behaviorMode == 3) {
            if (this.classId == 32 || this.classId == 86) {
                this.throwMode3Projectile();
            } else {
                this.spawnEffect(10, false);
            }
        }
        
        // The next roll happens when the attack animation ends, after this update's spawn.
        if (this.animation.hasFlags(4)) {
            this.decideNextAction();
        }
        
        this.tryHitPlayer();
    }

    /**
     * 生成投射物（动画48）
     */
    private void throwMode3Projectile() {
        // Key 16427 gives the projectile class. A negative value disables the throw, and a box 2
        // whose corners coincide skips it.
        short projectileClassId;
        if ((projectileClassId = this.readStat(16427)) >= 0) {
            this.loadBox(2, boxBuf);
            
            if (boxBuf[0] != boxBuf[2] || boxBuf[1] != boxBuf[3]) {
                // Adding the corners and shifting by 7 gives the midpoint in fixed point, because
                // + binds before <<. Corners 10 and 20 give 30 << 7 = 3840, which is 15 << 8.
                Actor projectile = Actor.create(projectileClassId,
                    boxBuf[0] + boxBuf[2] << 7, boxBuf[1] + boxBuf[3] << 7);
                
                if (projectile != null) {
                    // The sign is -1 when this actor's facing flag is set and 1 otherwise, so the
                    // projectile takes its direction from this actor's facing.
                    projectile.faceBySign(this.hasFlag(-2147483647) ? -1 : 1);
                    projectile.changeAnim(48);
                }
            }
        }
    }

    /**
     * 受击状态（动作5）
     */
    private void handleHitState() {
        if (this.animation.hasFlags(4)) {
            // These run when the hit animation ends. Frames 0 and 1 (actionIds[5][0], [5][1]) go
            // straight back to action 0. Frames 2 and 3 are stored in hitFrame and chain into
            // frame 14. Frame 14 itself returns to action 0.
            if (this.frameId != actionIds[5][0]
                && this.frameId != actionIds[5][1]) {
                if (this.frameId != actionIds[5][2]
                    && this.frameId != actionIds[5][5]) {
                    // Frame 14 clears animation flag 8. The inner hasFlags(4) test repeats the
                    // outer one, so it passes here.
                    if (this.frameId == actionIds[5][3]) {
                        this.animation.clearFlags(8);
                        if (this.animation.hasFlags(4)) {
                            this.handleStateAction(0, true);
                        }
                    }
                } else {
                    this.hitFrame = (short) this.frameId;
                    this.changeAnim(actionIds[5][3]);
                }
            } else {
                this.handleStateAction(0, true);
                this.animation.clearFlags(8);
            }
            
            // Health is checked only after the hit animation ends. A living actor at or below
            // lowHealthLimit that passes the escapeChance roll goes to action 11.
            if (this.stats[1] > 0) {
                // Example: with lowHealthLimit 20, escapeChance 30 and health 15, the actor goes
                // to action 11 on a roll of 30 or less. With health 25 it never does.
                if (rollChance(this.escapeChance) && this.stats[1] <= this.lowHealthLimit) {
                    this.handleStateAction(11, true);
                    return;
                }
            } else {
                // The dying action is set without its default animation so that the death
                // animation can follow hitFrame: frame 2 maps to actionIds[4][1], frame 3 to
                // [4][2], and any other frame to [4][0].
                this.handleStateAction(4, false);
                
                if (this.hitFrame == actionIds[5][2]) {
                    this.changeAnim(actionIds[4][1]);
                } else if (this.hitFrame == actionIds[5][5]) {
                    this.changeAnim(actionIds[4][2]);
                } else {
                    this.changeAnim(actionIds[4][0]);
                }
                
                // Clearing hitFrame keeps a later death from reusing this frame.
                this.hitFrame = 0;
                // Both level tallies receive the same getScoreValue value on death.
                MainCanvas.levelStats[3] += this.getScoreValue();
                MainCanvas.levelStats[4] += this.getScoreValue();
            }
        }
    }

    /**
     * 闪避状态
     */
    private void handleDodgeState() {
        // Dodging ends with a fresh roll when its animation finishes.
        if (this.animation.hasFlags(4)) {
            this.decideNextAction();
        }
    }

    /**
     * 睡眠状态
     */
    private void handleSleepState() {
        // Unlike the other timers, this one advances by 1 and is not scaled by tickStep().
        if (++this.animTick >= this.sleepTicks) {
            this.decideNextAction();
        }
    }

    /**
     * 离开屏幕后移除
     */
    private void handleEscapeState() {
        // Box 1 is tested against the viewport bounds. The actor is removed, and decayAggro runs,
        // as soon as they stop overlapping.
        this.loadBox(1, boxBuf);
        boolean isInRange = Geometry.intersects(Viewport.bounds, boxBuf);
        
        if (!isInRange) {
            this.deactivate(false);
            this.decayAggro();
        }
    }

    /**
     * 死亡动画状态
     */
    private void handleDyingState() {
        // The dying state waits while a scene plays, so the removal and the kill count come after
        // it.
        if (MainCanvas.isScenePlaying()) {
            return;
        }
        
        if (this.animation.hasFlags(4)) {
            this.handleStateAction(124, true);
            this.decayAggro();
            // levelStats[1] counts each actor that finishes the dying animation here.
            ++MainCanvas.levelStats[1];
        }
    }

    /**
     * 移除状态
     */
    private void handleDeadState() {
        // Removal waits for the action 124 animation to end.
        if (this.animation.hasFlags(4)) {
            this.deactivate(false);
        }
    }

    /**
     * 出场状态
     */
    private void handleEntryState() {
        // The entry animation can hurt the player while it plays. When it ends, the first roll is
        // made.
        if (this.animation.hasFlags(4)) {
            this.decideNextAction();
        }
        
        this.tryHitPlayer();
    }

    // ==================== 辅助方法 ====================

    /**
     * 根据概率判断
     */
    private static boolean rollChance(int threshold) {
        // The comparison is inclusive, unlike rollUnder's strict <. A threshold of 40 accepts a
        // roll of exactly 40.
        int roll = Geometry.random(0, 100);
        return roll <= threshold;
    }

    /**
     * 尝试开始动作
     */
    private boolean tryStartAction() {
        // entryTrigger picks the trigger. 1 means the player is in range. 2 means the player's box 1
        // overlaps this actor's slot box. 3 means the player is in range, but type 56 does not set
        // the engaged latch.
        switch (this.entryTrigger) {
            case 1:
                // On trigger 1, type 56 goes straight to action 0 with its idle animation, and
                // other types play entry action 15 with actionIds[15][0]. Both then call
                // faceTowards when isBehind is false and set the engaged latch.
                if (this.inSlotBox(MainCanvas.player)) {
                    this.canAct = true;
                    if (SpriteTable.classTypes[this.classId] == 56) {
                        this.setAction(0);
                        this.changeAnim(type56Anims[0][0]);
                    } else {
                        this.handleStateAction(15, false);
                        this.changeAnim(actionIds[15][0]);
                    }
                    
                    if (!this.isBehind(MainCanvas.player)) {
                        this.faceTowards(MainCanvas.player);
                    }
                    
                    this.counters[1] = 1;
                    return true;
                }
                break;
            case 2:
                MainCanvas.player.loadBox(1, tmpBox);
                // Both ternary arms pass tmpBox, the player's box 1. The other box is read from
                // parentSlot when slotIndex is -1 and from slotIndex otherwise.
                boolean isCollide = Geometry.intersects(
                    this.slotIndex == -1 ? tmpBox : tmpBox,
                    this.slotIndex == -1 ? readBox(this.parentSlot, boxBuf) : readBox(this.slotIndex, boxBuf));
                
                // This case activates without returning true, so it reaches the false return. The
                // only caller shown ignores the result.
                if (isCollide) {
                    this.counters[1] = 1;
                    this.canAct = true;
                    this.handleStateAction(15, false);
                    this.changeAnim(actionIds[15][1]);
                }
                break;
            case 3:
                if (this.inSlotBox(MainCanvas.player)) {
                    if (SpriteTable.classTypes[this.classId] == 56) {
                        this.canAct = true;
                        this.handleStateAction(15, false);
                        this.changeAnim(type56Anims[15][2]);
                    } else {
                        this.counters[1] = 1;
                        this.canAct = true;
                        this.handleStateAction(15, false);
                        this.changeAnim(actionIds[15][2]);
                    }
                    return true;
                }
        }
        
        return false;
    }

    /**
     * 判断随机值是否小于阈值
     */
    private static boolean rollUnder(int sampleRoll, int threshold) {
        // The comparison is strict: a roll equal to the threshold fails.
        return sampleRoll < threshold;
    }

    /**
     * 检查前方是否被阻塞
     */
    private boolean isBlockedAhead() {
        // The whole-unit position divided by 16 gives the tile cell under this actor's origin.
        int tile = Resources.mapRenderer.tileMap.getTileType((this.posX >> 8) / 16, (this.posY >> 8) / 16);
        // This reports clear only with solidAhead clear and either floorAhead or a wall tile
        // underfoot. Every other case counts as blocked.
        if (!this.solidAhead && (this.floorAhead || isWallTile(tile))) {
            return false;
        }
        return true;
    }

    /**
     * 检查后方是否被阻塞
     */
    private boolean isBlockedBehind() {
        // While the scene is blocked this never reports blocked.
        if (MainCanvas.isScenePlaying()) {
            return false;
        }
        
        // Reports blocked when there is a wall behind or no floor behind.
        return this.wallBehind || !this.floorBehind;
    }

    /**
     * 设置攻击距离模式
     */
    private void setAttackRangeMode(int mode) {
        // Mode 0 uses attackRange0 and a zero distance floor. Modes 1, 2 and 3 use attackRange1,
        // attackRange2 and attackRange3, each with attackRange0 as the floor.
        if (mode == 0) {
            this.attackRangeMax = this.attackRange0;
            this.attackRangeMin = 0;
        } else if (mode == 1) {
            this.attackRangeMax = this.attackRange1;
            this.attackRangeMin = this.attackRange0;
        } else if (mode == 2) {
            this.attackRangeMax = this.attackRange2;
            this.attackRangeMin = this.attackRange0;
        } else if (mode == 3) {
            this.attackRangeMax = this.attackRange3;
            this.attackRangeMin = this.attackRange0;
        }
    }

    /**
     * 按攻击模式设置动画
     */
    private void setAttackAnim(int mode) {
        // Mode n plays actionIds[3][n], animations 9, 10, 11 and 12 for modes 0 to 3. Any other
        // value keeps the current animation.
        if (mode == 0) {
            this.changeAnim(actionIds[3][0]);
        } else if (mode == 1) {
            this.changeAnim(actionIds[3][1]);
        } else if (mode == 2) {
            this.changeAnim(actionIds[3][2]);
        } else if (mode == 3) {
            this.changeAnim(actionIds[3][3]);
        }
    }

    /**
     * 检查敌对反应
     */
    private void checkHostileReaction() {
        // Runs only while flag 1074790400 is set. That flag and animation flag 4 are cleared at
        // the end, so each hit is handled once and the hit state waits for its own animation to
        // end.
        if (this.hasFlag(1074790400)) {
            // A dodge consumes the dodged mark and enters action 7 instead of a hit reaction.
            if (this.dodged) {
                this.dodged = false;
                this.handleStateAction(7, true);
            } else {
                // Classes 32 and 86 have no hit state. At zero health they go straight to the
                // dying action with actionIds[4][0]; otherwise they only get effect 51 when not
                // paused.
                if (this.classId == 32 || this.classId == 86) {
                    if (this.stats[1] <= 0) {
                        this.handleStateAction(4, false);
                        this.changeAnim(actionIds[4][0]);
                    } else if (!this.paused) {
                        this.createEffect(51, 12);
                        this.paused = false;
                    }
                } else {
                    // setAction is called directly, so handleStateAction picks no animation. The
                    // effect chosen below follows the current frameId, 0 or 1.
                    this.setAction(5);
                    
                    if (!this.paused) {
                        int id = this.classId;
                        short actorType;
                        
                        // 根据敌人类型生成不同的受击特效
                        if ((actorType = SpriteTable.classTypes[id]) == 26 || id == 32) {
                            if (this.frameId == 0) {
                                this.createEffect(51, 12);
                            } else if (this.frameId == 1) {
                                this.createEffect(52, 12);
                            }
                        } else if (id != 86) {
                            if (this.frameId == 0) {
                                this.createEffect(44, 12);
                            } else if (this.frameId == 1) {
                                this.createEffect(45, 12);
                            }
                        } else {
                            if (this.frameId == 0) {
                                this.createEffect(51, 12);
                            } else if (this.frameId == 1) {
                                this.createEffect(52, 12);
                            }
                        }
                    }
                }
                
                // A hit also clears the waiting state, so an actor still waiting for its entry
                // trigger becomes active.
                this.paused = false;
                this.canAct = true;
            }
            
            this.clearFlags(1074790400);
            this.animation.clearFlags(4);
            // Setting animation flag 8 pairs with handleHitState, which clears it when the hit
            // animation chain ends.
            this.animation.setFlags(8);
            
            // bounceOff runs after every hit unless it already faces the player.
            if (!this.isBehind(MainCanvas.player)) {
                this.bounceOff();
            }
        }
    }

    /**
     * 处理敌人类型27
     */
    private void updateType27() {
        // Type 27 keeps its tuning in counters: [0] disables the routine when non-zero, [1] is the
        // active duration in updates, [2] and [3] are linked actor ids, and [4] is the one-shot
        // trigger latch.
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            this.counters[0] = this.readStat(16399);
            this.counters[1] = this.readStat(16400);
            this.counters[2] = this.readStat(16401);
            this.counters[3] = this.readStat(16402);
            this.counters[4] = this.readStat(16403);
        } else if (this.counters[0] == 0) {
            if (this.frameId == type27Anims[0][0]) {
                // The player entering the slot box starts the active frame once. counters[4] stays
                // 1 afterwards, so this trigger does not repeat.
                if (this.inSlotBox(MainCanvas.player) && this.counters[4] == 0) {
                    this.changeAnim(type27Anims[1][0]);
                    this.counters[4] = 1;
                    
                    if (this.counters[2] >= 0) {
                        // Each linked actor is fetched or created and set to animation
                        // type27Anims[0][0]. Its id is then set to -1, so each one is started only
                        // once.
                        Actor.getOrCreate(this.counters[2], true).changeAnim(type27Anims[0][0]);
                        this.counters[2] = -1;
                    }
                    
                    if (this.counters[3] >= 0) {
                        Actor.getOrCreate(this.counters[3], true).changeAnim(type27Anims[0][0]);
                        this.counters[3] = -1;
                    }
                }
                
                // When the frame 0 animation ends, the active frame starts anyway, so the actor
                // also cycles without the player.
                if (this.animation.hasFlags(4)) {
                    this.changeAnim(type27Anims[1][0]);
                }
            } else if (this.frameId == type27Anims[1][0]) {
                ++this.animTick;
                
                // Example: with counters[1] at 30, the active frame lasts 30 updates, then
                // animTick resets and the actor returns to frame 0.
                if (this.animTick >= this.counters[1]) {
                    this.animTick = 0;
                    this.changeAnim(type27Anims[0][0]);
                }
                
                this.tryHitPlayer();
            }
        }
    }

    /**
     * 处理敌人类型28
     */
    private void updateType28() {
        // Counters: [1] is the speed in whole units, [2] the hold time in updates, [3] the trigger
        // latch, [4] and [5] the slot box centre, and [6] and [7] the saved position.
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            this.counters[0] = this.readStat(16399);
            this.counters[1] = this.readStat(16400);
            this.counters[2] = this.readStat(16401);
        } else if (type28Anims[0][0] == this.frameId) {
            // When the player enters the slot box, the actor saves its position, jumps to the box
            // centre and sets the latch.
            if (this.inSlotBox(MainCanvas.player) && this.counters[3] == 0) {
                readBox(this.slotIndex, tmpBox);
                this.counters[4] = (tmpBox[0] + tmpBox[2]) / 2;
                this.counters[5] = (tmpBox[1] + tmpBox[3]) / 2;
                this.counters[3] = 1;
                this.counters[6] = this.posX >> 8;
                this.counters[7] = this.posY >> 8;
                this.posX = this.counters[4] << 8;
                this.posY = (tmpBox[1] + tmpBox[3]) / 2 << 8;
            }
            
            if (this.counters[3] == 1) {
                // While latched, the flag bits are added on every update and animTick counts up to
                // counters[2]. Then the saved position is restored and the move phase starts,
                // heading back toward the centre.
                this.addFlags(-2147483640);
                ++this.animTick;
                
                if (this.animTick >= this.counters[2]) {
                    this.posX = this.counters[6] << 8;
                    this.posY = this.counters[7] << 8;
                    this.changeAnim(type28Anims[1][0]);
                }
            }
        } else if (type28Anims[1][0] == this.frameId) {
            // The speed counters[1] is shifted to fixed point like the target. When moveToward
            // reports true, the row 3 animation starts.
            if (this.moveToward(this.counters[4] << 8, this.counters[5] << 8, this.counters[1] << 8)) {
                this.changeAnim(type28Anims[3][0]);
            }
            
            this.tryHitPlayer();
        } else if (type28Anims[3][0] == this.frameId) {
            this.tryHitPlayer();
            
            // The final animation still hurts the player, and the actor is removed when it ends.
            if (this.animation.hasFlags(4)) {
                this.deactivate(false);
            }
        }
    }

    /**
     * 处理敌人类型55
     */
    private void updateType55() {
        // On each update after setup, animTick rises by one before physics and the action switch.
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
        } else {
            ++this.animTick;
            this.integrate();
            
            switch (this.action) {
                case 0:
                    // Hitting a wall calls bounceOff and halves the horizontal speed.
                    if (this.wallAhead) {
                        this.bounceOff();
                        this.velX /= 2;
                    }
                    
                    if (this.frameId != 40) {
                        // 落地时减速并反弹
                        if (this.hitBelow) {
                            // A horizontal speed under 128 fixed-point units, half a whole unit,
                            // is zeroed and the animation timer is set to -1. For example, velX
                            // 100 becomes 0 and velX 300 stays.
                            if (this.velX < 128 && this.velX > -128) {
                                this.velX = 0;
                                this.animation.frameTimer = -1;
                            }
                            
                            if (this.velX != 0) {
                                // Each landing while moving reverses the vertical speed and
                                // divides it by three, so 600 becomes -200, and halves velX. At
                                // rest, velY is set to -accelY.
                                this.velY /= -3;
                                this.velX /= 2;
                            } else {
                                this.velY = -this.accelY;
                            }
                        }
                        
                        // Outside frame 40, the projectile bursts when tickAndCheck(10) reports
                        // true. Frame 40 bursts on its first landing instead.
                        if (this.tickAndCheck(10)) {
                            this.setAction(1);
                            this.changeAnim(type55Anims[1][0]);
                            this.animTick = 0;
                        }
                    } else if (this.hitBelow) {
                        this.setAction(1);
                        this.changeAnim(type55Anims[1][0]);
                        this.animTick = 0;
                    }
                    
                    this.loadBox(1, boxBuf);
                    Actor actor = null;
                    
                    // The scan covers every listed actor, including the player. It bursts on
                    // contact with a living, unstunned actor that has the flag bits and either
                    // class flag 1 or is the player, and the loop keeps going after a match.
                    for (int i = MainCanvas.firstActor; i != -1; i = MainCanvas.nextActor[i]) {
                        if ((actor = MainCanvas.actors[i]) != this
                            && ((SpriteTable.classFlags[actor.classId] & 1) != 0
                                || actor == MainCanvas.player)
                            && actor.stats[1] > 0 && actor.stunTimer <= 0
                            && actor.hasFlag(-2147483640) && this.touches(actor)) {
                            this.setAction(1);
                            this.changeAnim(type55Anims[1][0]);
                        }
                    }
                    break;
                case 1:
                    // The burst damages the player and other targets on each update until its
                    // animation ends, then the actor is removed.
                    this.tryHitPlayer();
                    this.hitTargets();
                    
                    if (this.animation.hasFlags(4)) {
                        this.deactivate(false);
                    }
            }
        }
    }

    /**
     * 处理敌人类型61
     */
    private void updateType61() {
        // Physics runs on every update, before the frame checks.
        this.integrate();
        
        if (this.frameId == 0) {
            boolean needsChase = false;
            Actor entity = null;
            
            for (int i = MainCanvas.firstActor; i != -1; i = MainCanvas.nextActor[i]) {
                entity = MainCanvas.actors[i];
                
                // A type 55 actor with class flag 1 and the flag bits that collides with this one
                // sends it straight to frame 2. Otherwise the player in the slot box starts frame
                // 1.
                if (SpriteTable.classTypes[entity.classId] == 55
                    && entity != this && (SpriteTable.classFlags[entity.classId] & 1) != 0
                    && entity.hasFlag(-2147483640) && entity.collidesWith(this)) {
                    needsChase = true;
                }
            }
            
            if (needsChase) {
                this.changeAnim(2);
                this.animation.setFlags(8);
            } else if (this.inSlotBox(MainCanvas.player)) {
                this.changeAnim(1);
            }
        } else if (this.frameId == 1) {
            // Frame 1 leads into frame 2 when its animation ends. Frame 2 damages the player on
            // contact.
            if (this.animation.hasFlags(4)) {
                this.changeAnim(2);
                this.animation.setFlags(8);
            }
        } else if (this.frameId == 2) {
            this.tryHitPlayer();
        }
    }

    /**
     * 处理敌人类型56
     */
    private void updateType56() {
        // Type 56 loads health and detectRange but none of the thresholds or ranges. Its aggro
        // therefore uses only detectRange, and canSeePlayer skips the height test for it.
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            
            // Type 56 reads a shorter stat list than type 52, and the order differs: entryTrigger
            // comes from 16402 and fleeHealth from 16403.
            this.stats[1] = this.stats[2] = this.readStat(16399);
            this.detectRange = this.readStat(16400);
            this.pendingSlots[0] = this.readStat(16401);
            this.fleeHealth = this.readStat(16403);
            this.entryTrigger = this.readStat(16402);
            
            // As in type 52, a positive entryTrigger parks the actor at action -1. Otherwise it
            // starts in action 0 with type56Anims[0][0].
            if (this.entryTrigger > 0) {
                this.canAct = false;
                this.changeAnim(this.frameId);
                this.action = -1;
            } else {
                this.setAction(0);
                this.changeAnim(type56Anims[0][0]);
            }
        } else {
            // Same order as updateType52: hit reaction, slot claim, entry-trigger polling, slot
            // release and physics, all before the action switch.
            this.checkHostileReaction();
            this.claimAttackSlot();
            
            if (!this.canAct) {
                this.tryStartAction();
            }
            
            this.releaseSlot(0);
            this.integrate();
            
            switch (this.action) {
                case 0:
                    // In action 0, live aggro calls faceTowards when isBehind is false and starts
                    // the aimed attack with a direction from computeDirection.
                    if (this.checkAggroTransition()) {
                        if (!this.isBehind(MainCanvas.player)) {
                            this.faceTowards(MainCanvas.player);
                        }
                        
                        this.setAction(3);
                        this.chooseFrameByDirection();
                    }
                    break;
                case 3:
                    if (this.animation.hasFlags(4)) {
                        this.setAction(0);
                        this.changeAnim(type56Anims[0][0]);
                        // This is reset to -1 when the animation ends. The fireAimedBullet
                        // call just below then stops firing in this same update.
                        this.facingDirection = -1;
                    }
                    
                    // While facingDirection is not -1, fireAimedBullet runs on every update of
                    // action 3.
                    this.fireAimedBullet();
                    break;
                case 4:
                    if (this.animation.hasFlags(4)) {
                        // When the dying animation ends, the actor moves to removal state 124 with
                        // animation 20 and a kill is counted in levelStats[1].
                        this.setAction(124);
                        this.changeAnim(20);
                        ++MainCanvas.levelStats[1];
                    }
                    break;
                case 5:
                    if (this.animation.hasFlags(4)) {
                        // The hit frame is stored when the hit animation ends, before the health
                        // check below reads it in the same update.
                        this.hitFrame = (short) this.frameId;
                        this.setAction(0);
                        this.changeAnim(type56Anims[0][0]);
                    }
                    
                    // Health is checked on every update of action 5, not only when the animation
                    // ends. At zero or below, the actor dies and both score tallies are raised.
                    if (this.stats[1] <= 0) {
                        this.setAction(4);
                        
                        // hitFrame holds the frame seen when the hit animation ended. Frame 2
                        // picks type56Anims[4][1] (16), and any other frame picks [4][0] (15).
                        if (this.hitFrame == actionIds[5][2]) {
                            this.changeAnim(type56Anims[4][1]);
                        } else {
                            this.changeAnim(type56Anims[4][0]);
                        }
                        
                        this.hitFrame = 0;
                        MainCanvas.levelStats[3] += this.getScoreValue();
                        MainCanvas.levelStats[4] += this.getScoreValue();
                    }
                    break;
                case 11:
                    // Action 11 removes the actor when its slot box no longer overlaps the
                    // viewport bounds.
                    boolean isInRange = Geometry.intersects(Viewport.bounds, readBox(this.slotIndex, boxBuf));
                    
                    if (!isInRange) {
                        this.deactivate(false);
                    }
                    break;
                case 15:
                    if (this.animation.hasFlags(4)) {
                        this.setAction(0);
                        this.changeAnim(type56Anims[0][0]);
                    }
                    break;
                case 16:
                    // The alert action leads into the aimed attack when its animation ends.
                    if (this.animation.hasFlags(4)) {
                        this.setAction(3);
                        this.chooseFrameByDirection();
                    }
                    break;
                case 124:
                    if (this.animation.hasFlags(4)) {
                        this.deactivate(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 计算面向方向
     */
    private int computeDirection() {
        // The angle from angleBetween is remapped by facing, then cut into sectors 1 to 7, each
        // with an inclusive upper edge. A remapped angle of 0 or less, or above 180, gives -1.
        // With the facing flag clear: 300 becomes 90 - 30 + 90 = 150, sector 6; 40 becomes 50,
        // sector 3; 0 becomes 90, sector 4; 180 becomes -90, giving -1. With the flag set: 120
        // becomes 30, sector 1, and 300 becomes 210, giving -1.
        int deltaX = this.posX >> 8;
        int deltaY = this.posY >> 8;
        int playerX = MainCanvas.player.posX >> 8;
        int playerY = MainCanvas.player.posY >> 8;
        int angle = BulletManager.angleBetween(deltaX, deltaY, playerX, playerY);
        
        if (this.hasFlag(-2147483647)) {
            if (angle >= 90) {
                angle -= 90;
            }
        } else if (angle >= 270) {
            angle = 90 - (angle - 270) + 90;
        } else if (angle >= 0) {
            angle = 90 - angle;
        }
        
        if (angle > 0 && angle <= 30) {
            return 1;
        } else if (angle > 30 && angle <= 45) {
            return 2;
        } else if (angle > 45 && angle <= 75) {
            return 3;
        } else if (angle > 75 && angle <= 105) {
            return 4;
        } else if (angle > 105 && angle <= 135) {
            return 5;
        } else if (angle > 135 && angle <= 150) {
            return 6;
        } else if (angle > 150 && angle <= 180) {
            return 7;
        } else {
            return -1;
        }
    }

    /**
     * 根据玩家方向选择动画帧
     */
    private void chooseFrameByDirection() {
        // A result of -1 keeps the current animation. It also makes fireAimedBullet do nothing
        // until a real direction is chosen. For example, direction 4 plays type56Anims[3][0]
        // (6), direction 1 plays [3][3] (9), and direction 5 plays [3][5] (10).
        this.facingDirection = this.computeDirection();
        
        if (this.facingDirection == -1) {
            return;
        }
        
        switch (this.facingDirection) {
            case 0:
                this.changeAnim(type56Anims[3][4]);
                return;
            case 1:
                this.changeAnim(type56Anims[3][3]);
                return;
            case 2:
                this.changeAnim(type56Anims[3][2]);
                return;
            case 3:
                this.changeAnim(type56Anims[3][1]);
                return;
            case 4:
                this.changeAnim(type56Anims[3][0]);
                return;
            case 5:
                this.changeAnim(type56Anims[3][5]);
                return;
            case 6:
                this.changeAnim(type56Anims[3][6]);
                return;
            case 7:
                this.changeAnim(type56Anims[3][7]);
                return;
            case 8:
                this.changeAnim(type56Anims[3][8]);
            default:
        }
    }

    /**
     * 按方向发射子弹
     */
    private void fireAimedBullet() {
        if (this.facingDirection == -1) {
            return;
        }
        
        // Directions 1 to 7 fire bullet templates 6, 5, 4, 3, 7, 8 and 9 in that order. Direction 0
        // fires nothing.
        switch (this.facingDirection) {
            case 0:
                break;
            case 1:
                this.spawnEffect(6, false);
                break;
            case 2:
                this.spawnEffect(5, false);
                break;
            case 3:
                this.spawnEffect(4, false);
                break;
            case 4:
                this.spawnEffect(3, false);
                break;
            case 5:
                this.spawnEffect(7, false);
                break;
            case 6:
                this.spawnEffect(8, false);
                break;
            case 7:
                this.spawnEffect(9, false);
        }
    }

    /**
     * 生成投射物（模式2）
     */
    private void throwMode2Projectile() {
        // The same throw as throwMode3Projectile except for the animation: 47 for classes 32 and
        // 86, 14 for the rest.
        short projectileClassId;
        if ((projectileClassId = this.readStat(16427)) >= 0) {
            this.loadBox(2, boxBuf);
            
            if (boxBuf[0] != boxBuf[2] || boxBuf[1] != boxBuf[3]) {
                Actor projectile = Actor.create(projectileClassId,
                    boxBuf[0] + boxBuf[2] << 7, boxBuf[1] + boxBuf[3] << 7);
                
                if (projectile != null) {
                    projectile.faceBySign(this.hasFlag(-2147483647) ? -1 : 1);
                    if (this.classId == 32 || this.classId == 86) {
                        projectile.changeAnim(47);
                    } else {
                        projectile.changeAnim(14);
                    }
                }
            }
        }
    }

    /**
     * 处理与带标志32的角色之间的碰撞
     */
    @Override
    public final void onUpdate() {
        // For every listed actor with class flag 32, this one included, pendingVX is added to velX
        // before tryGrabObject and taken back afterwards, so the check sees the combined speed.
        // updateBump runs when the check returns true for another actor.
        Actor actor;
        
        for (int i = MainCanvas.firstActor; i != -1; i = MainCanvas.nextActor[i]) {
            actor = MainCanvas.actors[i];
            
            if (actor.hasClassFlag(32)) {
                if (this.pendingVX != 0) {
                    this.velX += this.pendingVX;
                }
                
                if (actor != this && this.tryGrabObject(actor)) {
                    this.updateBump();
                }
                
                if (this.pendingVX != 0) {
                    this.velX -= this.pendingVX;
                }
            }
        }
    }

    /**
     * 检查与平台类角色的碰撞
     */
    private boolean tryGrabObject(Actor target) {
        // Nothing is grabbed while a scene plays. Types 21, 23, 29 and 30 use raycast mask 2, type
        // 26 uses mask 12 and type 35 uses mask 7. A hit inside the mask stores the flags in
        // blockMask and the target in standingOn.
        if (MainCanvas.isScenePlaying()) {
            return false;
        } else {
            switch (SpriteTable.classTypes[target.classId]) {
                case 21:
                case 23:
                case 29:
                case 30:
                    int collideFlags;
                    
                    // 已站在该目标上时，离开重叠范围后解除关联
                    if (this.standingOn == target && this.standingOn != null) {
                        // When already standing on this target, the link is dropped once the two
                        // box 1 rectangles stop overlapping.
                        this.standingOn.loadBox(1, boxBuf);
                        this.loadBox(1, tmpBox);
                        
                        if (this.standingOn == target && !Geometry.intersects(boxBuf, tmpBox)) {
                            this.blockMask = 0;
                            this.standingOn = null;
                            return false;
                        }
                    } else if (((collideFlags = this.raycastHits(target, 2)) & 2) != 0) {
                        this.blockMask = collideFlags;
                        this.standingOn = target;
                        return true;
                    }
                    break;
                case 26:
                    if (this.standingOn == target && this.standingOn != null) {
                        this.standingOn.loadBox(1, boxBuf);
                        this.loadBox(1, tmpBox);
                        
                        if (this.standingOn == target && !Geometry.intersects(boxBuf, tmpBox)) {
                            this.blockMask = 0;
                            this.standingOn = null;
                            return false;
                        }
                    } else if (((collideFlags = this.raycastHits(target, 12)) & 12) != 0) {
                        this.blockMask = collideFlags;
                        this.standingOn = target;
                        return true;
                    }
                    break;
                case 35:
                    if (this.standingOn == target && this.standingOn != null) {
                        this.standingOn.loadBox(1, boxBuf);
                        this.loadBox(1, tmpBox);
                        
                        if (this.standingOn == target && !Geometry.intersects(boxBuf, tmpBox)) {
                            this.blockMask = 0;
                            this.standingOn = null;
                            return false;
                        }
                    } else if (((collideFlags = this.raycastHits(target, 7)) & 7) != 0) {
                        this.blockMask = collideFlags;
                        this.standingOn = target;
                        return true;
                    }
            }
            
            // This return is reached when still overlapping, after a miss in the mask and for any
            // other class type, so all of those report true to onUpdate.
            return true;
        }
    }

    /**
     * 处理敌人类型37
     */
    private void updateType37() {
        // Type 37 freezes entirely while a scene plays, setup included.
        if (MainCanvas.isScenePlaying()) {
            return;
        }
        
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            
            // Counters: [0] to [2] are health cut-offs for animations, [3] the speed in whole
            // units, [4] to [6] the attack chances for modes 0 to 2, [7] the chance of mode 1 over
            // mode 2, [8] the mode 0 projectile class, [9] the wait before an edge entry, [10] the
            // mode 2 projectile class, [11] non-zero for edge entry, and [12] the fixed mode for
            // the other kind. [3] is read from key 16406, out of key order.
            this.stats[1] = this.stats[2] = this.readStat(16399);
            this.counters[0] = this.readStat(16400);
            this.counters[1] = this.readStat(16401);
            this.counters[2] = this.readStat(16402);
            this.counters[3] = this.readStat(16406);
            this.counters[4] = this.readStat(16403);
            this.counters[5] = this.readStat(16404);
            this.counters[6] = this.readStat(16405);
            this.counters[7] = this.readStat(16407);
            this.counters[8] = this.readStat(16408);
            this.counters[9] = this.readStat(16409);
            this.counters[10] = this.readStat(16410);
            this.counters[11] = this.readStat(16411);
            this.counters[12] = this.readStat(16412);
            this.setAction(0);
            return;
        }
        
        // Health is checked only while the flag is set. At zero or below, the actor goes to dying
        // with animation 12 and both score tallies rise. The flag is cleared either way.
        if (this.hasFlag(1074790400)) {
            if (this.stats[1] <= 0) {
                this.handleStateAction(4, false);
                this.changeAnim(12);
                MainCanvas.levelStats[3] += this.getScoreValue();
                MainCanvas.levelStats[4] += this.getScoreValue();
            }
            
            this.clearFlags(1074790400);
        }
        
        this.integrate();
        
        switch (this.action) {
            case 0:
                // An edge-entering actor (counters[11] non-zero) waits for alerted and snaps to
                // the lockBox side given by its facing. Otherwise it waits for the player to come
                // in range.
                if (alerted || this.counters[11] == 0) {
                    if (this.counters[11] != 0) {
                        this.posX = (this.facingSign() == 1 ? Viewport.lockBox[0] 
                            : Viewport.lockBox[2]) << 8;
                    }
                    
                    this.animTick += this.tickStep();
                    
                    // Example: with counters[9] at 20, an edge-entering actor starts once animTick
                    // exceeds 60. A non-edge actor starts when the player enters its slot box.
                    if (this.animTick > this.counters[9] * 3 && this.counters[11] != 0
                        || this.counters[11] == 0 && this.inSlotBox(MainCanvas.player)) {
                        this.addFlags(-2147483640);
                        this.setAction(2);
                        this.selectAnimByHealth();
                        // The speed is counters[3] in fixed point, signed by facing, so 2 becomes
                        // 512 or -512.
                        this.velX = this.counters[3] << 8;
                        this.velX *= this.facingSign();
                        
                        // Non-edge actors take their fixed mode from counters[12]; any value other
                        // than 1 or 2 means mode 0.
                        if (this.counters[11] == 0) {
                            if (this.counters[12] == 1) {
                                this.behaviorMode = 1;
                            } else if (this.counters[12] == 2) {
                                this.behaviorMode = 2;
                            } else {
                                this.behaviorMode = 0;
                            }
                        } else {
                            int roll;
                            byte mode;
                            // Edge actors roll mode 1 under counters[7] and mode 2 otherwise, but
                            // fall back to mode 0 while activeAggro is 0.
                            if (rollUnder(roll = Geometry.random(0, 100), this.counters[7])) {
                                mode = 1;
                            } else {
                                mode = 2;
                            }
                            
                            this.behaviorMode = mode;
                            if (activeAggro == 0) {
                                this.behaviorMode = 0;
                            }
                        }
                    }
                }
                break;
            default:
                break;
            case 2:
                this.loadBox(1, boxBuf);
                boolean isThreaten = Geometry.intersects(Viewport.bounds, boxBuf);
                
                // && binds tighter than ||, so isThreaten applies only to the facing-right test.
                // Facing left needs just posX left of lockBox[2]. counters[11] == 0 always
                // passes.
                if (isThreaten && this.posX > Viewport.lockBox[0] << 8 && this.facingSign() == 1
                    || this.facingSign() == -1 && this.posX < Viewport.lockBox[2] << 8 
                    || this.counters[11] == 0) {
                    int roll;
                    
                    // On each update the current mode rolls its chance from counters[4] to [6]. A
                    // success starts action 3 with the health-based animation and sets velX again.
                    if (this.behaviorMode == 0) {
                        if (rollUnder(roll = Geometry.random(0, 100), this.counters[4])) {
                            this.setAction(3);
                            this.selectAnimByHealth();
                            this.velX = this.counters[3] << 8;
                            this.velX *= this.facingSign();
                        }
                    } else if (this.behaviorMode == 1) {
                        if (rollUnder(roll = Geometry.random(0, 100), this.counters[5])) {
                            this.setAction(3);
                            this.selectAnimByHealth();
                            this.velX = this.counters[3] << 8;
                            this.velX *= this.facingSign();
                        }
                    } else if (this.behaviorMode == 2) {
                        if (rollUnder(roll = Geometry.random(0, 100), this.counters[6])) {
                            this.setAction(3);
                            this.selectAnimByHealth();
                            this.velX = this.counters[3] << 8;
                            this.velX *= this.facingSign();
                        }
                    }
                }
                
                this.loadBox(1, boxBuf);
                boolean stillInRange = Geometry.intersects(Viewport.bounds, boxBuf);
                
                // Off screen, an actor with counters[11] == 0 is removed once past the
                // side it moves toward. An edge-entering actor stops, clears the flag and goes
                // back to waiting in action 0.
                if (!stillInRange) {
                    if (this.counters[11] == 0) {
                        if (this.velX < 0 && this.posX >> 8 < Viewport.bounds[0]
                            || this.velX > 0 && this.posX >> 8 > Viewport.bounds[2]) {
                            this.deactivate(false);
                        }
                        return;
                    } else {
                        this.setAction(0);
                        this.velX = 0;
                        this.clearFlags(-2147483640);
                        this.bounceOff();
                        return;
                    }
                } else {
                    return;
                }
            // The attack spawns through handleType37Attack and returns to action 2 when its
            // animation ends.
            case 3:
                this.handleType37Attack();
                
                if (this.animation.hasFlags(4)) {
                    this.setAction(2);
                    this.selectAnimByHealth();
                    this.velX = this.counters[3] << 8;
                    this.velX *= this.facingSign();
                }
                break;
            // A dying type 37 clears the shared alerted switch as it moves to action 124 with
            // animation 13, and a kill is counted.
            case 4:
                if (this.animation.hasFlags(4)) {
                    this.handleStateAction(124, false);
                    alerted = false;
                    this.changeAnim(13);
                    ++MainCanvas.levelStats[1];
                }
                break;
            // Action 124 removes the actor on the next update.
            case 124:
                this.deactivate(false);
                break;
        }
    }

    /**
     * 处理类型37的攻击状态
     */
    private void handleType37Attack() {
        this.loadBox(1, boxBuf);
        boolean isInRange = Geometry.intersects(Viewport.bounds, boxBuf);
        
        if (this.behaviorMode == 0) {
            // Mode 0 fires only when its animation ends with box 1 inside lockBox, or inside
            // bounds when counters[11] is 0. Both facing branches test the same bounds.
            if (this.animation.hasFlags(4) && (isInRange
                && (this.facingSign() == 1 && boxBuf[0] >= Viewport.lockBox[0]
                    && boxBuf[2] <= Viewport.lockBox[2]
                    || this.facingSign() == -1 && boxBuf[2] <= Viewport.lockBox[2]
                        && boxBuf[0] >= Viewport.lockBox[0])
                || this.counters[11] == 0 && (this.facingSign() == 1
                    && boxBuf[0] >= Viewport.bounds[0]
                    && boxBuf[2] <= Viewport.bounds[2]
                    || this.facingSign() == -1 && boxBuf[2] <= Viewport.bounds[2]
                        && boxBuf[0] >= Viewport.bounds[0]))) {
                this.spawnProjectile();
            }
        } else if (this.behaviorMode == 1) {
            // Mode 1 spawns template 16 on every update of the attack.
            this.spawnEffect(16, false);
        } else if (this.behaviorMode == 2) {
            int projectileClassId;
            
            // Mode 2 throws class counters[10] from the midpoint of box 2 with animation 40. A
            // negative class, or a box 2 whose corners coincide, skips the throw.
            if ((projectileClassId = this.counters[10]) >= 0) {
                this.loadBox(2, boxBuf);
                
                if (boxBuf[0] == boxBuf[2] && boxBuf[1] == boxBuf[3]) {
                    return;
                }
                
                Actor projectile = Actor.create(projectileClassId, 
                    boxBuf[0] + boxBuf[2] << 7, boxBuf[1] + boxBuf[3] << 7);
                
                if (projectile != null) {
                    projectile.faceBySign(this.hasFlag(-2147483647) ? -1 : 1);
                    projectile.changeAnim(40);
                }
            }
        }
    }

    /**
     * 减少活跃投掷物计数
     */
    private void decayAggro() {
        // Only actors marked dirty lower the count, and the count never goes below 0.
        if (dirty && activeAggro > 0 && --activeAggro <= 0) {
            activeAggro = 0;
        }
    }

    /**
     * 生成投掷物
     */
    private void spawnProjectile() {
        int classId;
        
        // Needs animation flag 4 and a positive class in counters[8], so 0 disables it, unlike the
        // >= 0 tests used for the other projectiles.
        if (this.animation.hasFlags(4) && (classId = this.counters[8]) > 0) {
            Actor projectile = Actor.create(classId, -1, -1);
            projectile.posX = this.posX;
            projectile.posY = this.posY;
            
            // Only edge-entering actors mark their projectile dirty and raise activeAggro. The
            // dirty mark is what decayAggro checks before lowering the count.
            if (this.counters[11] != 0) {
                projectile.dirty = true;
                ++activeAggro;
            }
            
            projectile.setAction(2);
            int roll = Geometry.random(0, 100);
            
            // A roll under 30 uses animation 0; any other roll uses animation 1.
            if (rollUnder(roll, 30)) {
                projectile.changeAnim(0);
            } else {
                projectile.changeAnim(1);
            }
        }
    }

    /**
     * 根据生命选择动画
     */
    private void selectAnimByHealth() {
        // The lowest-health row is tested first. With counters 100, 60 and 30 in action 2, health
        // 25 gives animation 8, health 50 gives 4, health 80 gives 0, and health 120 keeps the
        // current animation. In action 3, mode 1, the same healths give 10, 6 and 2.
        int animId = -1;
        
        if (this.action == 2) {
            if (this.stats[1] <= this.counters[2]) {
                animId = 8;
            } else if (this.stats[1] <= this.counters[1]) {
                animId = 4;
            } else if (this.stats[1] <= this.counters[0]) {
                animId = 0;
            }
        } else if (this.action == 3) {
            if (this.stats[1] <= this.counters[2]) {
                if (this.behaviorMode == 0) {
                    animId = 9;
                } else if (this.behaviorMode == 1) {
                    animId = 10;
                } else if (this.behaviorMode == 2) {
                    animId = 11;
                }
            } else if (this.stats[1] <= this.counters[1]) {
                if (this.behaviorMode == 0) {
                    animId = 5;
                } else if (this.behaviorMode == 1) {
                    animId = 6;
                } else if (this.behaviorMode == 2) {
                    animId = 7;
                }
            } else if (this.stats[1] <= this.counters[0]) {
                if (this.behaviorMode == 0) {
                    animId = 1;
                } else if (this.behaviorMode == 1) {
                    animId = 2;
                } else if (this.behaviorMode == 2) {
                    animId = 3;
                }
            }
        }
        
        if (animId != -1) {
            this.changeAnim(animId);
        }
    }

    /**
     * 处理敌人类型38
     */
    private void updateType38() {
        // Type 38 loads no tuning values. After setup, hits go through checkHostileReaction, so
        // classes other than 32 and 86 enter action 5.
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
        } else {
            this.checkHostileReaction();
            this.integrate();
            
            switch (this.action) {
                case 0:
                    if (this.animation.hasFlags(4)) {
                        short spawnClassId;
                        // When the action 0 animation ends, a positive class from key 16399
                        // replaces this actor at the same position, carrying over dirty and health
                        // with the engaged latch already set, and the original is removed.
                        if ((spawnClassId = this.readStat(16399)) > 0) {
                            Actor spawned;
                            (spawned = Actor.create(spawnClassId, -1, -1)).posX = this.posX;
                            spawned.posY = this.posY;
                            spawned.dirty = this.dirty;
                            spawned.stats[1] = this.stats[1];
                            spawned.counters[1] = 1;
                            this.deactivate(false);
                            return;
                        }
                        
                        return;
                    }
                    
                    return;
                case 1:
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                default:
                    break;
                case 2:
                    // Landing in action 2 switches to action 0 with animation 4.
                    if (this.hitBelow) {
                        this.setAction(0);
                        this.changeAnim(4);
                        return;
                    }
                    break;
                case 4:
                    // While dying, frame 2 waits for a landing and then switches to frame 3. Any
                    // other frame moves to removal when its animation ends.
                    if (this.frameId == 2) {
                        if (this.hitBelow) {
                            this.changeAnim(3);
                            return;
                        }
                    } else if (this.animation.hasFlags(4)) {
                        this.handleStateAction(124, true);
                        this.decayAggro();
                        return;
                    }
                    break;
                case 5:
                    // A hit at zero health starts dying with frame 2.
                    if (this.stats[1] <= 0) {
                        this.handleStateAction(4, false);
                        this.changeAnim(2);
                        return;
                    }
                    break;
                case 124:
                    this.deactivate(false);
            }
        }
    }

    // ==================== 特效渲染 ====================

    /**
     * 精灵特效
     */
    public PositionedSprite effect;

    /**
     * 创建特效
     */
    private void createEffect(int effectId, int spriteFrameSet) {
        // An effect id of -1 is ignored. The position is taken in whole units.
        if (effectId == -1) {
            return;
        }
        
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        
        // Only one effect exists at a time, so a request made while one is live is dropped.
        if (this.effect == null) {
            this.effect = new PositionedSprite(
                SpriteTable.animData[spriteFrameSet], x, y, effectId);
        }
    }

    /**
     * 渲染特效
     */
    private void paintEffect(Graphics g) {
        // Each paint moves the effect to this actor's position and facing, draws it, advances it,
        // and frees it once its flag 4 is set.
        if (this.effect != null) {
            this.effect.setPosition(this.posX >> 8, this.posY >> 8);
            this.effect.facing = this.facingSign();
            this.effect.drawRelative(g, null);
            this.effect.advance();
            
            if (this.effect.hasFlags(4)) {
                this.effect.dispose();
                this.effect = null;
            }
        }
    }

    /**
     * 最终渲染
     */
    @Override
    public final void renderActor(Graphics g) {
        // The effect is drawn after the actor, so it is painted over the actor's sprite.
        super.renderActor(g);
        this.paintEffect(g);
    }
}
