package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen and its loop: loads the level, runs the actors frame by frame and draws them.
 * Screen states: 1 loading, 4 play, 23 game over.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /** One frame lasts 70 ms, the unit of ScreenEffects' timings. */
    public static final int FRAME_MILLIS = 70;
    public static PlayerCharacter player;
    // the actor pool; an actor's state is its index here
    public static Actor[] actors = new Actor[64];
    public static int[] nextActor = new int[64];
    public static int firstActor = -1;
    public static int cursor = -1;
    /** Pool index of each record's actor, or -1. */
    public static int[] slotOf;
    public static int screenState;
    public static int scriptIndex = -1;
    public static Actor scriptActor;
    public static int scriptActorSlot = -1;
    public static int scriptTime;
    public static int scriptTick;
    public static Image[] textImages = {Geometry.loadImage("digits_damage"), Geometry.loadImage("digits_heal")};
    public static BulletManager bulletManager = new BulletManager();
    /** 1 kills, 2 deaths, 3 and 4 score. */
    public static int[] levelStats = new int[5];
    /** The MIDlet is paused or the canvas hidden. */
    public static boolean paused;
    private static int preparedRecord = -1;
    private static int pauseWindow = -1;
    private static int stateFrames;
    private volatile boolean running;

    public MainCanvas() {
        setFullScreenMode(true);
    }

    public final void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        startLevel();
        while (running) {
            long begin = System.currentTimeMillis();
            if (!paused) {
                tick();
            }
            repaint();
            serviceRepaints();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /**
     * Loads the level and its actors, from the checkpoint when one was saved.
     */
    public final void startLevel() {
        Level.locked = true;
        screenState = 1;
        ScreenEffects.showBar = true;
        ScreenEffects.barWidth = 160;
        ScreenEffects.barHeight = 6;
        ScreenEffects.getTaskStates()[14] = 1;
        try {
            progress(0);
            SpriteTable.load();
            boolean saved = Resources.load();
            progress(40);
            slotOf = new int[SpriteTable.actorOffset.length];
            for (int i = 0; i < slotOf.length; i++) {
                slotOf[i] = -1;
            }
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
            firstActor = -1;
            if (Resources.mapRenderer == null) {
                TileMap.actors = Level.parts = new Sprite[ActorRegistry.actorCount];
                Resources.mapRenderer = new MapRenderer(TileMap.getInstance());
                MapRenderer.createBuffer();
            }
            Resources.mapRenderer.tileMap.loadLevel(0, "/data/level.bin");
            MapRenderer.loadLevel(0);
            progress(80);
            BulletManager.clearAll();
            ScreenEffects.reset();
            ScreenEffects.clearTaskStates();
            EnemyAI.alerted = false;
            EnemyAI.activeAggro = 0;
            Viewport.locked = false;
            Viewport.focus = null;
            scriptIndex = -1;
            scriptActor = null;
            ScreenEffects.setSlowMotion(false);
            for (int record = 0; record < slotOf.length; record++) {
                Actor actor = allocActor(record, false);
                if (actor != null) {
                    actor.reset();
                }
            }
            player = (PlayerCharacter) actors[slotOf[0]];
            player.resetStats();
            if (saved) {
                // the weapons as saved: selecting each unlocked slot once counts it again
                for (short slot = 1; slot < 3; slot++) {
                    PlayerCharacter.slotCharges[slot][1] = Resources.savedCharges[slot][1];
                    if (Resources.savedCharges[slot][0] == 1) {
                        player.selectSlot(slot);
                    }
                }
                player.selectSlot((short) 0);
            }
            player.updateCamera();
            Resources.mapRenderer.scrollTo(Viewport.offsetX, Viewport.offsetY, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Level.locked = false;
        ScreenEffects.setView(0, 0, 240, 320);
        ScreenEffects.startFade((byte) 0, 0, 700);
        changeScreen(4);
    }

    private void progress(int percent) {
        ScreenEffects.barFill = ScreenEffects.barWidth * percent / 100;
        repaint();
        serviceRepaints();
    }

    /**
     * One frame of play.
     */
    public final void tick() {
        stateFrames++;
        if (screenState == 23) {
            // game over: once the fade has settled a key restarts from the last checkpoint
            if (stateFrames > 15 && Input.anyPressed()) {
                startLevel();
                ScreenEffects.setWipe(0, 0, 240, 320, 16, true);
                ScreenEffects.setDirection((byte) 0);
            }
            Input.endFrame();
            return;
        }
        if (screenState != 4) {
            return;
        }
        player.updateAI();
        cursor = firstActor;
        while (cursor >= 0) {
            int current = cursor;
            Actor actor = actors[current];
            if (actor != player) {
                if (scriptIndex >= 0 && actor.targetFrame >= 0) {
                    actor.advanceFrame();
                } else {
                    actor.updateAI();
                    if (scriptIndex < 0 && actor.state >= 0 && SpriteTable.classTypes[actor.classId] == 2) {
                        actor.checkTrigger();
                    }
                }
            }
            if (cursor == current) {
                cursor = nextActor[current];
            }
        }
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            actors[i].tickAnim();
        }
        player.decayStun();
        (Viewport.focus != null ? Viewport.focus : player).updateCamera();
        ScreenEffects.shakeStep();
        BulletManager.updateAll();
        Resources.mapRenderer.scrollTo(Viewport.offsetX, Viewport.offsetY, false);
        if (scriptIndex >= 0) {
            if (scriptTime < 0) {
                startScript();
            } else {
                advanceScript();
            }
        }
        Input.endFrame();
    }

    /**
     * Hands each track of the script to its actor: track 0 is the actor that started it, track t
     * the record in entry 15 + t of its record.
     */
    private static void startScript() {
        for (int track = 0; track < SpriteTable.scriptData[scriptIndex].length; track++) {
            Actor actor = track == 0 ? scriptActor : Actor.getOrCreate(Actor.readStatOf(15 + track, scriptActorSlot), true);
            if (actor != null) {
                actor.targetFrame = track;
                actor.frameIndex = 0;
            }
        }
        scriptTick = 0;
        scriptTime = 0;
    }

    private static void advanceScript() {
        scriptTick++;
        scriptTime = scriptTick / 3;
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            if (actors[i].targetFrame >= 0) {
                return;
            }
        }
        // every track has ended: the scene is over and its starter used up
        Actor starter = scriptActor;
        scriptIndex = -1;
        scriptActor = null;
        ScreenEffects.setSlowMotion(false);
        starter.deactivate(false);
    }

    /**
     * The script that the actor of this record starts: entry 15 of the record.
     */
    public static int scriptFor(int slot) {
        return Actor.readStatOf(15, slot);
    }

    /**
     * A scene's director key: the screen shakes.
     */
    public static void onScriptTrigger() {
        ScreenEffects.setShake(3, 700);
    }

    public static void changeScreen(int state) {
        screenState = state;
        stateFrames = 0;
        if (state == 23) {
            ScreenEffects.setView(0, 0, 240, 320);
            ScreenEffects.startFade((byte) 1, 0, 1400);
            ScreenEffects.blinkTimer = 1000;
        }
    }

    /**
     * Remembers the record that the next allocActor(-1, ...) copies.
     */
    public static void prepareSlot(int record) {
        preparedRecord = record;
    }

    /**
     * Takes a free pool entry for record id (or, with -1, a slotless actor of the prepared
     * record's class) and links it into the active list. The class type picks the kind of actor.
     */
    public static Actor allocActor(int id, boolean spawn) {
        int record = id >= 0 ? id : preparedRecord;
        if (record < 0) {
            return null;
        }
        int type = SpriteTable.classTypes[Actor.readStatOf(0, record)];
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null || actors[i].state < 0) {
                Actor actor;
                if (type == 1) {
                    actor = new PlayerCharacter();
                } else if (type == 27 || type == 28 || type == 37 || type == 38 || type == 52 || type == 55 || type == 56 || type == 61) {
                    actor = new EnemyAI();
                } else {
                    actor = new ItemSprite();
                }
                actor.state = -1;
                if (!actor.init(i, id, spawn)) {
                    return null;
                }
                actors[i] = actor;
                if (id >= 0) {
                    slotOf[id] = i;
                }
                nextActor[i] = firstActor;
                firstActor = i;
                return actor;
            }
        }
        return null;
    }

    /**
     * Unlinks pool entry index from the active list and frees it; null when it was not active.
     */
    public static Actor removeActor(int index) {
        int previous = -1;
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            if (i == index) {
                if (previous < 0) {
                    firstActor = nextActor[i];
                } else {
                    nextActor[previous] = nextActor[i];
                }
                Actor actor = actors[i];
                if (actor.slotIndex >= 0) {
                    slotOf[actor.slotIndex] = -1;
                }
                actor.state = -1;
                return actor;
            }
            previous = i;
        }
        return null;
    }

    /**
     * Draws and advances sprite; true once it has played to its end.
     */
    public static boolean drawAnimation(Graphics g, PositionedSprite sprite) {
        sprite.drawRelative(g, null);
        sprite.advance();
        return sprite.hasFlags(4);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static boolean isPaused() {
        return paused;
    }

    /** Actors are frozen in screen state 2. */
    public static boolean isFrozen() {
        return screenState == 2;
    }

    /** Locked while a level loads. */
    public static boolean isLocked() {
        return Level.locked;
    }

    /**
     * True while a scripted scene plays. Only the callers that ask it hold off (the player's action
     * keys and effects, some enemy states); the player still walks.
     */
    public static boolean isScenePlaying() {
        return scriptIndex >= 0;
    }

    /** A wipe between screens is running. */
    public static boolean isTransitioning() {
        return ScreenEffects.getTaskStates()[2] > 0;
    }

    protected final void paint(Graphics g) {
        GameScreen.directGraphics = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, 240, 320);
        if (screenState == 1 || player == null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            ScreenEffects.drawAll(g);
            return;
        }
        Resources.mapRenderer.renderView(g, Viewport.offsetX, Viewport.offsetY);
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            if (actors[i] != player) {
                actors[i].renderActor(g);
            }
        }
        player.renderActor(g);
        bulletManager.render(g);
        bulletManager.renderEffects(g);
        ImageUtil.draw(g);
        ScreenEffects.drawAll(g);
        ScreenEffects.drawWindows(g);
        Geometry.drawText(g, "HP " + player.stats[1] + "  AMMO " + player.stats[35] + "  GRENADES " + player.stats[37],
                4, 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        Geometry.drawText(g, "SCORE " + levelStats[3] + "  KILLS " + levelStats[1], 4, 16, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        if (screenState == 23 && !ScreenEffects.tickBlink()) {
            Geometry.drawText(g, "GAME OVER", 120, 160, Graphics.BASELINE | Graphics.HCENTER, 0xFF4040, 0);
        }
        if (paused) {
            Geometry.drawText(g, "PAUSED", 120, 160, Graphics.BASELINE | Graphics.HCENTER, 0xFFFFFF, 0);
        }
    }

    public final void setPaused(boolean pause) {
        if (pause && !paused) {
            pauseWindow = ScreenEffects.addWindow(40, 120, 160, 80, 6, 0, 0);
        } else if (!pause && paused && pauseWindow >= 0) {
            // an open window folds away; one still opening just goes
            ScreenEffects.reopenWindow(pauseWindow);
            if (ScreenEffects.windows[pauseWindow][0] != 8) {
                ScreenEffects.closeWindow(pauseWindow);
            }
            pauseWindow = -1;
        }
        paused = pause;
    }

    protected final void showNotify() {
        setPaused(false);
    }

    protected final void hideNotify() {
        setPaused(true);
    }

    protected final void keyPressed(int keyCode) {
        Input.keyDown(keyBit(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        Input.keyUp(keyBit(keyCode));
    }

    private int keyBit(int keyCode) {
        try {
            return Input.bitOf(keyCode, getGameAction(keyCode));
        } catch (IllegalArgumentException e) {
            return Input.bitOf(keyCode, 0);
        }
    }
}
