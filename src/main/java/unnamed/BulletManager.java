/*
 * Keeps fixed pools of bullets and effects as short arrays, and moves, hit-tests and draws them
 * each frame using fixed-point trigonometry. launch copies template rows into free bullet slots,
 * and initBullet places and aims each one. updateAll steps each active bullet by its type
 * (straight, re-aiming, charged homing, bouncing, oscillating or flattening arcs), tests it
 * against tiles and targets, and frees it once it leaves Viewport.bounds. render counts down
 * launch delays and advances frames. Bullets and effects all draw through one shared
 * PositionedSprite. Angles are degrees counter-clockwise with screen y pointing down, so 90 means
 * up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 此类同时兼有EffectManager的功能!!!!!!!!!
public final class BulletManager {

    /**
     * Pool of 100 slots with 28 fields each. A slot is free when field 23 is 0, and launch fills
     * free slots from index 0 upward, so at most 100 bullets live at once.
     */
    private static short[][] bullets = new short[100][28];
    /*
      short[]数据结构
      0:子弹类型
       0==普通子弹
       1==追踪子弹
       2==强力追踪
       3==跳弹
       4==普通抛物线子弹
       5==弹性抛物线
       6==蓄力追踪
       7==下坠特效
       8==爆裂特效
       9==残影特效
       -1==死亡动画
      1:动画数据表索引(该子弹属于哪种动画)
      2:该子弹的动画索引(在动画数据表中的索引)
      3:攻击力
      4:角度
      5:速度
      6:死亡动画索引(若>=0，命中时切换为该动画)
      7:x加速度
      8:y加速度
      9:x发射偏移
      10:y发射偏移
      11:动画循环(0时停在最后一帧)
      12:是否会被地形影响(1==有)
      13:延迟生效的帧数
      14:子弹X
      15:子弹Y
      16:速度VX
      17:速度VY
      18:包围盒y偏移
      19:包围盒x偏移
      20:动画帧
      21:动画帧计时器
      22:x翻转标志
      23:是否激活
      24:敌我标志(1==攻击敌人)
      25:跳弹->反弹次数 抛物线->y最大速度/方向 强力追踪->计时 蓄力追踪->目标索引
      26:蓄力追踪->初始动画索引
      27:蓄力追踪->蓄力计数
     */
    public static PositionedSprite animation;
    /**
     * Effect slots of 13 fields. renderEffects reads field 10 as the active flag, field 2 as
     * frames to wait before drawing, field 0 as the sprite data index (used only when the shared
     * sprite is first built), and fields 5 and 6 as the position.
     */
    private static short[][] effects = new short[20][13];
    /**
     * Each entry is a group of bullet rows handed whole to launch. initBullet copies only columns
     * 0 to 13, so columns 14 to 27 here are never read and are set at launch time instead.
     */
    public static short[][][] bulletTemplates = {
            //	0	1	2	3	4	5	6	7	8	9	10	11	12	13	14	15	16	17	18	19	20	21	22	23	24	25	26	27
            {{0, 12, 0, 3, 0, 16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 1, 0, 0, 0}},
            {{0, 12, 1, 3, 90, 16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 1, 0, 0, 0}},
            {{0, 12, 6, 5, 90, 16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 1, 0, 0, 0}},
            {{0, 12, 30, 5, 0, 9, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 29, 5, 30, 9, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 28, 5, 45, 9, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 27, 5, 60, 9, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 31, 5, 150, -9, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 32, 5, 135, -9, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 33, 5, 120, -9, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 36, 5, 0, 16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 7, 4, 0, 16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 1, 0, 0, 0}},
            {{0, 12, 8, 4, 90, 16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 1, 0, 0, 0}},
            {{0, 12, 0, 3, 0, -16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 1, 0, 0, 0}},
            {{0, 12, 46, 3, 0, 16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 38, 3, 0, 16, 39, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 38, 3, 300, 12, 39, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0}},
            {{0, 12, 2, 3, 60, 16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 1, 0, 0, 0}},
            {{0, 12, 3, 3, 300, 16, 42, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 1, 0, 0, 0}},
    };
    // 每3个角度对应一个方向动画偏移(索引/3)
    private static short[] sectorAngles = {90, 90, 90, 45, 135, 135, 0, 180, 360, 225, 315, 315, 270, 270, 270};
    /**
     * Box buffer filled by computeSweptBox for the tile and hit tests. It is shared and static, so
     * each user fills it right before reading it.
     */
    private static short[] scratchBox = new short[4];
    /**
     * Second box buffer: target boxes from loadBox and the screen test in isInsideScreen write
     * here.
     */
    private static short[] scratchRect = new short[4];
    // sin(0..90度) * 2^20
    private static final int[] sineTable = {0, 18300, 36594, 54878, 73144, 91389, 109606, 127789, 145933, 164033, 182083, 200077, 218011, 235878, 253673, 271391, 289026, 306573,
            324027, 341382, 358634, 375776, 392803, 409711, 426494, 443147, 459665, 476043, 492276, 508359, 524287, 540056, 555660, 571095, 586356, 601438, 616337, 631048,
            645567, 659890, 674011, 687927, 701634, 715127, 728402, 741455, 754282, 766879, 779243, 791370, 803255, 814896, 826289, 837430, 848315, 858943, 869308, 879409,
            889242, 898805, 908093, 917105, 925837, 934288, 942453, 950332, 957921, 965219, 972222, 978930, 985339, 991448, 997255, 1002758, 1007955, 1012846, 1017428, 1021701,
            1025662, 1029310, 1032645, 1035666, 1038371, 1040760, 1042831, 1044585, 1046021, 1047138, 1047937, 1048416, 1048576};
    // tan(0..90度) * 2^20，值落在 [i, i+1] 之间则为第i个角
    private static final int[] atanThresholds = {0, 18302, 36617, 54953, 73323, 91738, 110209, 128748, 147367, 166078, 184892, 203822, 222881,
            242082, 261439, 280965, 300674, 320581, 340702, 361053, 381650, 402510, 423652, 445094, 466856, 488959,
            511424, 534276, 557537, 581235, 605395, 630048, 655223, 680953, 707273, 734220, 761835, 790158, 819237,
            849120, 879859, 911513, 944142, 977812, 1012598, 1048575, 1085832, 1124460, 1164561, 1206248, 1249644,
            1294883, 1342116, 1391507, 1443241, 1497521, 1554577, 1614665, 1678072, 1745123, 1816186, 1891681,
            1972084, 2057946, 2149899, 2248678, 2355140, 2470290, 2595316, 2731633, 2880938, 3045285, 3227185,
            3429737, 3656819, 3913338, 4205608, 4541881, 4933162, 5394455, 5946770, 6620448, 7461005, 8539966,
            9976534, 11985278, 14995335, 20008021, 30027287, 60072878, Integer.MAX_VALUE};

    public BulletManager() {
    }

    /**
     * Works on the static pools, so every instance launches into the same slots. Each row in info
     * takes the next free slot, and rows left over when the pool is full are dropped without
     * notice. in_type mirrors the group horizontally, and in_pause becomes field 24, where 1 marks
     * a bullet that hits enemies and 0 one that hits the player.
     */
    public final void launch(short[][] info, int in_x, int in_y, boolean in_type, boolean in_pause) {
        // Nothing is spawned while the canvas reports paused.
        if (MainCanvas.isPaused()) {
            return;
        }
        Debug.assertTrue(!(info == null || info.length <= 0), "\u5b50\u5f39\u7ec4\u4e3anull\uff0c\u6216\u957f\u5ea6\u4e3a0\uff01\uff01");
        // s points at the next template row and advances only when a free slot is filled, so rows
        // keep their order.
        int s = 0;
        for (int i = 0; i < bullets.length && s < info.length; ++i) {
            if (bullets[i][23] == 0) {
                initBullet(info[s], bullets[i], in_x, in_y, in_type, in_pause);
                s++;
            }
        }
    }

    /**
     * Fills one slot from a template in this order: copy the fixed fields, apply the mirror, place
     * the bullet at the origin plus the launch offset, derive its velocity by type, reset its
     * animation state, then read the box offsets of the first frame. It ends with a hit check, so
     * a bullet spawned inside a target can strike at once.
     */
    private static void initBullet(short[] santaClaus, short[] bullets, int in_x, int in_y, boolean in_type, boolean ppause) {
        // Only fields 0 to 13 come from the template; the fields after them are computed below.
        System.arraycopy(santaClaus, 0, bullets, 0, 14);
        if (in_type) {
            // Mirrors about the vertical axis: 180 minus the angle swaps left and right, so 0
            // becomes 180 and 90 stays 90. Template angle 300 becomes -120, which
            // velocityFromAngle turns into 240. The x acceleration and the x offset flip sign to
            // match.
            bullets[4] = (short) (180 - bullets[4]);
            bullets[7] = (short) (-bullets[7]);
            bullets[9] = (short) (-bullets[9]);
        }
        bullets[14] = (short) (in_x + bullets[9]);
        bullets[15] = (short) (in_y + bullets[10]);
        short[] temp = null;
        // Types 1 and 2 aim at the player's posX and posY shifted right by 8, at a point 17 units
        // higher.
        if (bullets[0] == 1 || bullets[0] == 2) {
            int angle = angleBetween(bullets[14], bullets[15], MainCanvas.player.posX >> 8, (MainCanvas.player.posY >> 8) - 17);
            int[] vector = velocityFromAngle(bullets[5], angle);
            bullets[16] = (short) vector[0];
            bullets[17] = (short) vector[1];
        } else if (bullets[0] == 0 || bullets[0] == 3 || bullets[0] == 4 || bullets[0] == 5 || bullets[0] == 7 || bullets[0] == 8 || bullets[0] == 9) {
            // Fixed-direction types take their velocity straight from the template angle and
            // speed. A negative template speed flips both components and sends the bullet the
            // opposite way.
            int angle = bullets[4];
            int[] vector = velocityFromAngle(bullets[5], angle);
            bullets[16] = (short) vector[0];
            bullets[17] = (short) vector[1];
        } else if (bullets[0] == 6 && MainCanvas.screenState == 4) {  //追踪子弹
            // Charged homing is set up only while screenState is 4. Field 25 at -1 means no target
            // yet, and field 26 keeps the base action so later frames can add a direction offset
            // to it.
            int angle = bullets[4];
            bullets[25] = -1; // 无锁定目标
            int[] vector = velocityFromAngle(bullets[5], angle);
            bullets[16] = (short) vector[0];
            bullets[17] = (short) vector[1];
            bullets[22] = (short) ((bullets[16] < 0) ? 1 : 0);
            bullets[26] = bullets[2]; // 初始动画索引
            int angleIndex = 0;
            // Picks the direction offset: the first sectorAngles entry within 23 degrees of the
            // angle wins, and its index divided by 3 is added to the action index. Angle 60 first
            // matches 45 at index 3, giving offset 1. Angle 0 matches 0 at index 6, giving offset
            // 2. No match leaves the offset at 0.
            for (int i = 0; i < sectorAngles.length; ++i) {
                if (Math.abs(angle - sectorAngles[i]) <= 23) {
                    angleIndex = i / 3;
                    break;
                }
            }
            bullets[2] += angleIndex;
            bullets[27] = 0;
        }

        // Arc types keep their launch vertical speed in field 25 as the reference that
        // updateBullet compares against.
        if (bullets[0] == 4 || bullets[0] == 5) {
            bullets[25] = bullets[17];
        } else if (bullets[0] == 6) {
            // 保留目标索引
        } else {
            // Every other type starts its bounce or frame counter at 0.
            bullets[25] = 0;
        }

        bullets[20] = 0;
        bullets[21] = 0;
        // The flip flag is set from the mirror flag here, which replaces the value type 6 derived
        // from its velocity above.
        bullets[22] = (short) (in_type ? 1 : 0);
        bullets[23] = 1;
        bullets[24] = (short) (ppause ? 1 : 0);

        short sprite = bullets[1]; // 子弹属于这种动画...
        Level gif = (SpriteTable.animData[sprite]);
        // The shared sprite is built once, from the first bullet's sprite data, and later bullets
        // reuse it. Field 1 therefore matters only when the sprite does not exist yet.
        if (animation == null) {
            animation = new PositionedSprite(gif, bullets[14], bullets[15]);
        }
        // The action is selected before readTable so that the lookup refers to this bullet's
        // action.
        animation.selectAction(bullets[2]);
        Debug.assertTrue(!(gif == null), "\u5b50\u5f39\u52a8\u753b\u7a7a");
        // The first frame's table entry supplies the box offsets: element 0 goes to field 19 (x)
        // and element 1 to field 18 (y), and computeSweptBox adds both to the position.
        temp = animation.readTable((byte) 1, bullets[2], bullets[20]);
        bullets[19] = temp[0];
        bullets[18] = temp[1];
        // A bullet spawned outside Viewport.bounds is freed at once, with no death animation.
        if (!isInsideScreen(bullets)) {
            recycle(bullets, false);
        }
        homeToTarget(bullets);
    }

    /**
     * Steps every active bullet whose launch delay has run out. The delay is counted down in
     * render, so a delayed bullet neither moves nor hits until render has brought field 13 to 0.
     */
    public static final void updateAll() {
        for (int i = 0; i < bullets.length; ++i) {
            if (bullets[i][23] != 0 && bullets[i][13] <= 0) {
                updateBullet(bullets[i], i);
                // The hit test runs after the move, so collisions use the new position.
                homeToTarget(bullets[i]);

                // A bullet freed earlier this frame has field 23 at 0 and is skipped here. One
                // playing its death animation keeps field 23 at 1 and is still dropped once it is
                // off-screen.
                if (bullets[i][23] == 1 && !isInsideScreen(bullets[i])) {
                    recycle(bullets[i], false);
                }
            }
        }
    }

    /**
     * Advances one bullet according to its type. Velocity is added to the position before
     * acceleration is added to the velocity, so fields 7 and 8 affect the movement from the next
     * frame on. Type 6 uses the slot index to mark which actor it has locked.
     */
    private static void updateBullet(short[] keral, int index) {
        if (keral[23] == 0 || keral[0] == -1) {
            return;
        }

        // Terrain stops only bullets with field 12 set, and only while screenState is 4. On a hit
        // the bullet switches to its death animation or is freed.
        if (keral[23] == 1 && keral[12] == 1 && MainCanvas.screenState == 4 && checkTileCollision(keral)) {
            recycle(keral, true);
            return;
        }

        switch (keral[0]) {
            // Plain flight. Type 1 was aimed only at launch and now flies like type 0.
            case 0: // 直线
            case 1: // 追踪
            case 7: // 下坠
            case 8: // 爆裂
            case 9: // 残影
                keral[14] += keral[16];
                keral[15] += keral[17];
                keral[16] = (short) (keral[16] + keral[7]);
                keral[17] = (short) (keral[17] + keral[8]);
                break;
            // Re-aims at the player every frame at the speed in field 5 and ignores acceleration.
            // Field 25 counts frames and is read before it is incremented, so on the 16th frame
            // the bullet becomes type 0 and keeps its last velocity.
            case 2: { //一直追踪
                int angle = angleBetween(keral[14], keral[15], MainCanvas.player.posX >> 8, (MainCanvas.player.posY >> 8) - 17);
                int[] vector = velocityFromAngle(keral[5], angle);
                keral[16] = (short) vector[0];
                keral[17] = (short) vector[1];
                keral[14] += keral[16];
                keral[15] += keral[17];
                if (((keral[25]++) >= 15)) {
                    keral[0] = 0;
                }
            }
            break;
            case 6: {    // 蓄力追踪
                // Outside screenState 4, a charged bullet stays frozen in place.
                if (MainCanvas.screenState != 4) {
                    return;
                }
                // Charging: the first five updates move with the launch velocity and acceleration.
                if (keral[27] < 5) {
                    keral[27]++;
                    keral[14] += keral[16];
                    keral[15] += keral[17];
                    keral[16] = (short) (keral[16] + keral[7]);
                    keral[17] = (short) (keral[17] + keral[8]);
                } else if (keral[27] == 5) {
                    // On the sixth update, acceleration is zeroed and field 5 takes
                    // Geometry.distance of the velocity. The velocity is then reset to point along
                    // +x at that value, and the bullet does not move on this frame.
                    keral[27]++;
                    keral[7] = keral[8] = 0;
                    keral[5] = (short) Geometry.distance(keral[16], keral[17]);
                    keral[16] = keral[5];
                    keral[17] = 0;
                } else {
                    Actor ad = null;
                    // The lock holds while the stored actor's animTimer still equals this slot's
                    // index. Otherwise the bullet claims the actor returned by
                    // Actor.findNearestActive(200, x, y): it writes the slot index into that
                    // actor's animTimer and stores the actor's state value as the target index.
                    if ((keral[25] < 0) || (MainCanvas.actors[keral[25]].animTimer != index)) {
                        ad = Actor.findNearestActive(200, keral[14], keral[15]);
                        if (ad != null) {
                            keral[25] = (short) ad.state;
                            ad.animTimer = index;
                        } else {
                            keral[25] = -1;
                        }
                    } else {
                        ad = MainCanvas.actors[keral[25]];
                    }
                    // Aims at the centre of the target's box, which loadBox(1) loads into
                    // Actor.boxBuf.
                    if (ad != null) {
                        ad.loadBox(1, Actor.boxBuf);
                        // 目标人物
                        int angle = angleBetween(keral[14], keral[15], (Actor.boxBuf[0] + Actor.boxBuf[2]) >> 1, (Actor.boxBuf[1] + Actor.boxBuf[3]) >> 1);
                        int old = angleOf(keral[16], keral[17]);
                        // Turns at most 45 degrees per frame, the short way round. With old 10 and
                        // target 100, the difference of 90 is at most 180 and the target is
                        // larger, so the angle becomes 55. With old 10 and target 300, the
                        // difference is 290, so the turn goes down to -35, which the wrap below
                        // makes 325.
                        if (Math.abs(angle - old) > 45 && Math.abs(angle - old) < 315) {
                            if ((Math.abs(angle - old) <= 180)) {
                                if (angle > old) {
                                    angle = old + 45;
                                } else {
                                    angle = old - 45;
                                }
                            } else {
                                if (angle > old) {
                                    angle = old - 45;
                                } else {
                                    angle = old + 45;
                                }
                            }
                        }
                        // Keeps the angle within 0 to 360 for the table lookups in
                        // velocityFromAngle.
                        if (angle < 0) {
                            angle += 360;
                        } else if (angle > 360) {
                            angle -= 360;
                        }
                        int[] vector = velocityFromAngle(keral[5], angle);
                        keral[16] = (short) vector[0];
                        keral[17] = (short) vector[1];
                        // Uses the same sector lookup as initBullet, adding the offset to the base
                        // action in field 26. The flip flag follows the sign of the new vx.
                        int angleIndex = 0;
                        for (int i = 0; i < sectorAngles.length; ++i) {
                            if (Math.abs(angle - sectorAngles[i]) <= 23) {
                                angleIndex = i / 3;
                                break;
                            }
                        }
                        keral[2] = (short) (keral[26] + angleIndex);
                        keral[22] = (short) ((keral[16] < 0) ? 1 : 0);
                    }
                    // Without a target, the bullet keeps its current velocity.
                    keral[14] += keral[16];
                    keral[15] += keral[17];
                }
            }
            break;
            // Bounces off the edges of Viewport.bounds (0 left, 1 top, 2 right, 3 bottom). A
            // bounce reverses that velocity component and steps back by it, so the bullet leaves
            // the edge.
            case 3: { //子弹与屏幕边缘的碰撞反射.
                keral[14] += keral[16];
                keral[15] += keral[17];
                keral[16] = (short) (keral[16] + keral[7]);
                keral[17] = (short) (keral[17] + keral[8]);
                // Only movement toward an edge counts, and a side hit is checked first, so at most
                // one axis reflects per frame.
                if ((keral[16] < 0 && keral[14] <= Viewport.bounds[0]) || (keral[16] > 0 && keral[14] >= Viewport.bounds[2])) {
                    //撞左，右
                    keral[16] = (short) (-keral[16]);
                    keral[14] += keral[16];
                    ++keral[25];
                } else if ((keral[17] < 0 && keral[15] <= Viewport.bounds[1]) || (keral[17] > 0 && keral[15] >= Viewport.bounds[3])) {
                    //撞顶，底
                    keral[17] = (short) (-keral[17]);
                    keral[15] += keral[17];
                    ++keral[25];
                }
                // Field 25 counts bounces, and the fourth bounce frees the bullet with no death
                // animation.
                if (keral[25] >= 4) {
                    recycle(keral, false);
                    return;
                }
            }
            break;
            case 4: {
                // 常规抛物线
                keral[14] += keral[16];
                keral[15] += keral[17];
                keral[16] = (short) (keral[16] + keral[7]);
                keral[17] = (short) (keral[17] + keral[8]);
                // The xor is positive when vy and the y acceleration share a sign. Once the
                // vertical speed reaches the launch value in field 25, the acceleration flips and
                // is applied at once. For launch vy -8 and acceleration 1, vy climbs to 8, flips
                // to 7 with acceleration -1, falls to -8, then flips to -7.
                if ((keral[17] ^ keral[8]) > 0 && Math.abs(keral[17]) >= Math.abs(keral[25]))
                    keral[17] = (short) (keral[17] + (keral[8] = (short) (-keral[8])));
            }
            break;
            case 5: {
                // 弹性抛物线
                keral[14] += keral[16];
                keral[15] += keral[17];
                keral[16] = (short) (keral[16] + keral[7]);
                keral[17] = (short) (keral[17] + keral[8]);
                // When vy takes the opposite sign to the launch vy in field 25, the arc ends:
                // vertical speed and acceleration drop to 0, and vx becomes field 5 with the sign
                // of the current vx.
                if ((keral[25] ^ keral[17]) < 0) {
                    keral[17] = (keral[8] = 0);
                    keral[16] = (short) ((keral[16] > 0) ? keral[5] : (-keral[5]));
                }
            }
            break;
        }
    }

    /**
     * Tests the bullet's box against the tile map along its velocity and snaps the position to the
     * tile edge on a hit. For vx 40 and vy 5, j is max(40/16+1, 5/16+1) = 3, so offsets 13, 26 and
     * 39 are sampled. The box itself stays put; only the offset grows.
     */
    private static boolean checkTileCollision(short[] keral) {
        if (keral[12] == 0) {
            return false;
        }
        boolean neco = false;
        int jumpVX = keral[16];
        int jumpVY = keral[17];
        int jumpX = keral[14];
        int jumpY = keral[15];
        int facingLeft = keral[22] == 1 ? 1 : 0;
        computeSweptBox(keral, scratchBox);
        // A box of zero size is not tested, so such a bullet passes through terrain.
        if (scratchBox[0] == scratchBox[2] && scratchBox[1] == scratchBox[3]) {
            System.out.println("BOX is null");
            return false;
        }
        // One sub-step for each 16 units of the larger velocity component, plus one.
        int stepsW = (Math.abs(keral[16]) / 16 + 1);
        int stepsH = (Math.abs(keral[17]) / 16 + 1);
        int j = (stepsW >= stepsH) ? stepsW : stepsH;
        short deltaX = 0, deltaY = 0;
        if (j > 1) {
            deltaX = (short) (keral[16] / j);
            deltaY = (short) (keral[17] / j);
        } else {
            deltaX = keral[16];
            deltaY = keral[17];
        }
        int tileX = 0, tileY = 0;
        for (int s = 0; s < j; s++) {
            // Horizontal check: moving right uses box[2], moving left uses box[0], and the flip
            // flag swaps the two. The tiles at that column are tested in the box's top row, then
            // its bottom row.
            if (jumpVX != 0) {
                if (jumpVX > 0) {
                    jumpX = (short) (deltaX + scratchBox[((facingLeft != 0) ? 0 : 2)]);
                } else if (jumpVX < 0) {
                    jumpX = (short) (deltaX + scratchBox[((facingLeft != 0) ? 2 : 0)]);
                }
                int jumpSprite = scratchBox[1];
                tileX = jumpX / 16;
                tileY = jumpSprite / 16;
                if (Actor.blocksBullets(Resources.mapRenderer.tileMap.getTileType(tileX, tileY))) {
                    // Moving right puts the bullet's x on the tile's left edge; moving left puts
                    // it on the tile's right edge. This sets the position, not the box edge.
                    if (jumpVX > 0) {
                        keral[14] = (short) (tileX * 16);
                    } else if (jumpVX < 0) {
                        keral[14] = (short) ((tileX + 1) * 16);
                    } else {
                        return true;
                    }
                    return true;
                }
                jumpY = scratchBox[3];
                tileY = jumpY / 16;
                if (Actor.blocksBullets(Resources.mapRenderer.tileMap.getTileType(tileX, tileY))) {
                    if (jumpVX > 0) {
                        keral[14] = (short) (tileX * 16);
                    } else if (jumpVX < 0) {
                        keral[14] = (short) ((tileX + 1) * 16);
                    } else {
                        return true;
                    }
                    return true;
                }
            }
            // Vertical check: the bottom edge when falling, the top edge when rising, tested at
            // the box's left and right columns. A hit snaps y to the tile's top or bottom edge.
            if (jumpVY != 0) {
                if (jumpVY > 0) {
                    jumpY = (short) (deltaY + scratchBox[3]);
                } else if (jumpVY < 0) {
                    jumpY = (short) (deltaY + scratchBox[1]);
                }
                jumpX = scratchBox[0];
                tileX = jumpX / 16;
                tileY = jumpY / 16;
                if (Actor.blocksBullets(Resources.mapRenderer.tileMap.getTileType(tileX, tileY))) {
                    if (jumpVY > 0) {
                        keral[15] = (short) (tileY * 16);
                    } else if (jumpVY < 0) {
                        keral[15] = (short) ((tileY + 1) * 16);
                    } else {
                        return true;
                    }
                    return true;
                }
                jumpX = scratchBox[2];
                tileX = jumpX / 16;
                if (Actor.blocksBullets(Resources.mapRenderer.tileMap.getTileType(tileX, tileY))) {
                    if (jumpVY > 0) {
                        keral[15] = (short) (tileY * 16);
                    } else if (jumpVY < 0) {
                        keral[15] = (short) ((tileY + 1) * 16);
                    } else {
                        return true;
                    }
                    return true;
                }
            }
            // Offsets grow by the per-step share. Integer division drops the remainder, so the
            // last sample can fall short of the full velocity.
            deltaX += keral[16] / j;
            deltaY += keral[17] / j;
        }
        // Reaching here means none of the sampled tiles blocks bullets.
        return neco;
    }

    /**
     * With ff true and a death action in field 6, the bullet stays active and becomes type -1. It
     * plays that action from frame 0, loses its attack and terrain test, and clears field 6 so a
     * second call frees it. In every other case the slot is freed.
     */
    private static void recycle(short[] neco, boolean ff) {
        if (ff) {
            if (neco[6] >= 0) {
                neco[2] = neco[6];
                neco[20] = 0;
                neco[21] = 0;
                neco[3] = 0;
                neco[6] = -1;
                neco[0] = -1;
                neco[12] = 0;
            } else
                neco[23] = 0;
        } else {
            neco[23] = 0;
        }
    }

    // 命中判定
    private static void homeToTarget(short[] sectaRef) {
        // Runs only while screenState is 4, and never for a bullet playing its death animation.
        if (sectaRef[23] == 0 || MainCanvas.screenState != 4) {
            return;
        }
        int current;
        int sectaSkin;
        if (sectaRef[0] == -1) {
            return;
        }
        // Bullets that hit enemies walk the actor list from firstActor through nextActor and stop
        // at the first actor they overlap. Candidates need class flag bit 0, a positive stats[1],
        // stunTimer at 0 and flags 0x80000008.
        if (sectaRef[24] == 1 && sectaRef[3] != 0) {
            for (current = MainCanvas.firstActor; current != -1; current = MainCanvas.nextActor[current]) {
                Actor ad = MainCanvas.actors[current];
                if (((SpriteTable.classFlags[ad.classId] & 1) != 0) && ad.stats[1] > 0 && ad.stunTimer == 0 && ad.hasFlag(-2147483640)) {        // 0x80000008
                    computeSweptBox(sectaRef, scratchBox);
                    ad.loadBox(1, scratchRect);
                    if (Geometry.intersects(scratchBox, scratchRect)) {
                        short fang = sectaRef[3];
                        // stunTimer is 0 here, so the attack always drops by the target's
                        // stats[1]. The hit reaction still receives the attack value from before
                        // the hit.
                        sectaRef[3] = (short) ((ad.stunTimer <= 0) ? (sectaRef[3] - ad.stats[1]) : 0);
                        ad.tryHitReaction(fang);
                        if (!(ad.classId == 32 || ad.classId == 86 || ad.classId == 87)) {
                            ad.changeAnim(0);
                        }
                        ad.paused = true;
                        recycle(sectaRef, true);
                        // 需要根据目标决定子弹的死亡动画
                        sectaSkin = SpriteTable.classTypes[ad.classId];
                        // Field 2 is overwritten according to the target: classes outside type 26
                        // and ids 32, 86 and 87 get action 43. Type 26 or ids 32 and 86 get action
                        // 50. Id 87 of any other class type keeps the template's death action.
                        if ((sectaSkin == 26 || ad.classId == 32 || ad.classId == 86 || ad.classId == 87) == false) {
                            sectaRef[2] = 43;
                            return;
                        }
                        if ((sectaSkin == 26 || ad.classId == 32 || ad.classId == 86) == false) {
                            return;
                        }
                        sectaRef[2] = 50;
                        return;
                    }
                }
            }
        } else if (sectaRef[24] == 0 && sectaRef[3] != 0) {
            // Bullets that hit the player test against the player's loadBox(1) box, and nothing
            // happens while the player's frameId is 98.
            computeSweptBox(sectaRef, scratchBox);
            if (MainCanvas.player.frameId == 98) {
                return;
            }
            MainCanvas.player.loadBox(1, scratchRect);
            if (Geometry.intersects(scratchBox, scratchRect)) {
                MainCanvas.player.tryHitReaction(sectaRef[3]);
                // Type 8 is not removed on contact, so it hits the player again on every later
                // frame of overlap.
                if (sectaRef[0] != 8) {
                    recycle(sectaRef, true);
                }
            }
        }
    }

    /**
     * Draws active bullets in slot order. A slot still delayed by field 13 spends this call
     * counting down by one and is not drawn, so the delay is measured in render calls.
     */
    public final void render(Graphics p) {
        // The clip covers a 240 by 320 area.
        p.setClip(0,0,240,320);
        for (int i = 0; i < bullets.length; ++i) {
            if (bullets[i][23] != 0) {
                if (bullets[i][13] > 0) {
                    bullets[i][13]--;
                } else {
                    renderBullet(bullets[i], p);
                }
            }
        }
    }

    /**
     * Draws one bullet at its position minus the viewport offset, then advances its frame timer.
     * Frame data always come from animation.level, which holds the shared sprite's data.
     */
    private static void renderBullet(short[] santaClaus, Graphics g) {
        if (animation == null && santaClaus[1] != -1)
            animation = new PositionedSprite(SpriteTable.animData[santaClaus[1]], santaClaus[14], santaClaus[15]);
        int i = 0;
        i = santaClaus[15] - Viewport.offsetY;
        animation.drawPosed(g, santaClaus[2], santaClaus[20], santaClaus[14] - Viewport.offsetX, i, santaClaus[22] == 1, null);
        santaClaus[21]++;
        short p = animation.level.actionOffsets[santaClaus[2]];
        // A frame's hold time is bits 10 to 14 of its first actionData word, found at
        // actionOffsets[action] plus twice the frame number. A value of 5 holds the frame for 5
        // draws. A value of 0 still shows the frame once, because the timer is already 1 when
        // compared.
        int j = animation.level.actionData[p + (santaClaus[20] << 1)] >> 10 & 31;
        if (santaClaus[21] < j) {
            return;
        }
        santaClaus[21] = 0;
        santaClaus[20]++;
        if (santaClaus[20] < animation.level.sequenceCounts[santaClaus[2]]) {
            return;
        }
        // At the end of the sequence, a flying bullet holds its last frame when field 11 is 0 and
        // otherwise restarts at frame 0. A death animation (type -1) or a type 7 bullet frees its
        // slot instead.
        if (santaClaus[0] != -1 && santaClaus[0] != 7) {
            if (santaClaus[11] == 0) {
                santaClaus[20]--;
                return;
            }
            santaClaus[20] = 0;
        } else {
            recycle(santaClaus, false);
        }
    }

    /**
     * Steps the shared sprite; renderEffects is its only caller.
     */
    private static void updateAnimation() {
        if (animation == null) {
            return;
        }
        animation.advance();
    }

    /**
     * Frees every bullet slot and leaves the effect pool as it is.
     */
    public static final void clearAll() {
        for (int i = 0; i < bullets.length; ++i) {
            bullets[i][23] = 0;
        }
    }

    /**
     * A bullet with zero box offsets is tested as a point against Viewport.bounds, edges included.
     * Any other bullet tests its box for overlap with Geometry.intersects.
     */
    private static final boolean isInsideScreen(short[] neco) {
        if (neco[19] == 0 && neco[18] == 0) {
            if (neco[14] < Viewport.bounds[0] || neco[14] > Viewport.bounds[2] || neco[15] < Viewport.bounds[1] || neco[15] > Viewport.bounds[3]) {
                return false;
            }
        } else {
            computeSweptBox(neco, scratchRect);
            return Geometry.intersects(Viewport.bounds, scratchRect);
        }
        return true;
    }

    /**
     * Builds [left, top, right, bottom] from the position and the offsets in fields 19 and 18. A
     * negative offset centres the box: x 100 with offset -6 gives 94 to 106. A positive offset
     * gives zero width at x plus the offset.
     */
    private static final void computeSweptBox(short[] box, short[] dst) {
        dst[0] = (short) (box[19] + box[14]);
        dst[1] = (short) (box[18] + box[15]);
        dst[2] = (short) (Math.abs(box[19]) + box[14]);
        dst[3] = (short) (Math.abs(box[18]) + box[15]);
    }

    /**
     * Draws each active effect at its stored position with the shared sprite, after waiting out
     * field 2, and advances the sprite after each draw. An effect ends once the sprite reports
     * flag 4. All effects share one sprite, so they share its action and frame too.
     */
    public final void renderEffects(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int effectIndex = 0; effectIndex < effects.length; ++effectIndex) {
            if (effects[effectIndex][10] == 0) {
                continue;
            }
            if (effects[effectIndex][2] > 0) {
                --effects[effectIndex][2];
                continue;
            }
            short spriteId = effects[effectIndex][0];
            if (animation == null && spriteId != -1) {
                animation = new PositionedSprite(SpriteTable.animData[spriteId], effects[effectIndex][5], effects[effectIndex][6]);
            }
            animation.setPosition(effects[effectIndex][5], effects[effectIndex][6]);
            animation.drawRelative(g, null);
            updateAnimation();
            if (!animation.hasFlags(4)) {
                continue;
            }
            effects[effectIndex][10] = 0;
        }
    }

    /**
     * Returns the direction from the first point to the second in whole degrees, with 0 to the
     * right and 90 up on screen. The table gives a reference angle from |dy| / |dx| in 20-bit
     * fixed point, and the signs pick the quadrant. dx 10 and dy -10 give 1048576, which lies
     * between entries 45 and 46, so the result is 45. dy << 20 stays in int range only while |dy|
     * is below 2048.
     */
    public static final int angleBetween(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1, dx = x2 - x1, angle = 0;
        if (dx != (0) && dy != (0)) {
            int tanValue = Math.abs((dy << 20) / dx);
            angle = findAngleIndex(tanValue);
            if (dx < (0) && dy < (0))
                angle = 180 - angle;
            else if (dx < (0) && dy > (0))
                angle = 180 + angle;
            else if (dx > (0) && dy > (0))
                angle = 360 - angle;
            return angle;
        } else if (dx == (0)) {
            angle = (dy > (0)) ? 270 : 90;
        } else if (dy == (0))
            angle = (dx > (0)) ? 0 : 180;
        return angle;
    }

    /**
     * Applies the same quadrant logic as angleBetween to a velocity vector; a zero vector gives
     * 90.
     */
    private static int angleOf(int xv, int yv) {
        int dy = yv, dx = xv, angle = 0;
        if (dx != (0) && dy != (0)) {
            int tanValue = Math.abs((dy << 20) / dx);
            angle = findAngleIndex(tanValue);
            if (dx < (0) && dy < (0))
                angle = 180 - angle;
            else if (dx < (0) && dy > (0))
                angle = 180 + angle;
            else if (dx > (0) && dy > (0))
                angle = 360 - angle;
        } else if (dx == (0))
            angle = (dy > (0)) ? 270 : 90;
        else if (dy == (0))
            angle = (dx > (0)) ? 0 : 180;
        return angle;
    }

    /**
     * Folds the angle to a reference a between 0 and 90, scales speed by its cosine and sine, then
     * shifts back by 20 bits. Signs are set by quadrant, with y negated for upward angles. Speed
     * 16 at 60 degrees gives x = 16 * 524287 >> 20 = 7 and y = -(16 * 908093 >> 20) = -13. Angles
     * must lie between -360 and 360 so that a stays inside the table.
     */
    private static int[] velocityFromAngle(int speed, int angle) {
        int temp, a = 0;
        if (angle < 0)
            angle += 360;
        if (angle == 180 || angle == 0) {
            temp = sin(a = 0);
        } else if (angle == 270 || angle == 90) {
            temp = sin(a = 90);
        } else if (angle > 0 && angle < 90) {
            temp = sin(a = angle);
        } else if (angle > 90 && angle < 180) {
            temp = sin(a = (180 - angle));
        } else if (angle > 180 && angle < 270) {
            temp = sin(a = (angle - 180));
        } else {
            temp = sin(a = (360 - angle));
        }
        int x = (speed * cos(a)) >> 20;
        int y = (speed * temp) >> 20;
        if ((angle > 0 && angle < 180)) {
            y = -y;
        }
        if ((angle > 90 && angle < 270)) {
            x = -x;
        }
        return new int[]{x, y};
    }

    /**
     * n must be 0 to 90. The table holds sin times 2^20, so sin(90) is 1048576.
     */
    private static final int sin(int n) {
        return sineTable[n];
    }

    /**
     * Cosine is read as sin(90 - n), with the same range.
     */
    private static final int cos(int n) {
        return sineTable[((90) - (n))];
    }

    /**
     * Scans downward for the first i with entry i <= value <= entry i + 1, giving the whole degree
     * whose tangent band holds the value, from 0 to 89. The last entry is Integer.MAX_VALUE, so
     * any non-negative ratio matches before the loop ends.
     */
    private static final int findAngleIndex(int tanValue) {
        for (int i = atanThresholds.length - 2; i >= 0; --i) {
            if (atanThresholds[i] <= tanValue && tanValue <= atanThresholds[i + 1])
                return i;
        }
        return 90;
    }
}
