/*
 * Loads level 1 by calling JourneyCanvas's private loadStage through reflection, then sends single
 * events through one shared ActionDispatcher and reads the scene each one leaves. The device,
 * canvas, loader method and dispatcher are built once per class and kept in static fields. Every
 * test reloads the level first, so objects one test moves or changes do not reach the next. Later
 * tests step the mover, the game state, StageController, the command buffer and the map renderer
 * directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Built.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level 1 loaded in the test's own classes (the MIDlet only provides the device), then events routed
 * by ActionDispatcher: map transition, entity and tile triggers, combat damage and death, and a
 * script-built command queue; also the map drawn after a camera jump. A run of the level-clear
 * function shows as scene 14. Shipped roles: heroes 1-3 at (8,8), (6,8), (10,8); talker (8,10);
 * enemy (8,4); clear trigger (12,8).
 */
public class LevelEventsTest {
    static JourneyCanvas canvas;
    static Method loadStage;
    static ActionDispatcher events;
    TileMap map;

    @BeforeClass
    public static void device() throws Exception {
        Phone.start();
        canvas = new JourneyCanvas();
        // loadStage is private, so getDeclaredMethod and setAccessible are needed to call it the
        // way the frame loop would.
        loadStage = JourneyCanvas.class.getDeclaredMethod("loadStage");
        loadStage.setAccessible(true);
        events = new ActionDispatcher(canvas);
    }

    @Before
    public void loadLevel1() throws Exception {
        JourneyCanvas.level = 1;
        JourneyCanvas.newGame = true;
        // Each call runs with frameCounter set to one of these values, in increasing order, so the
        // level is built in the same order the frame loop reaches those values.
        for (int step : new int[] {6, 10, 12, 16, 20, 24, 62, 66}) {
            JourneyCanvas.frameCounter = step;
            loadStage.invoke(canvas);
        }
        map = canvas.gameState.worldState.tileMap;
        assertNotNull("level loaded", SpriteRegistry.focusSprite);
        // Empties the dispatcher queue left over from loading, so each post sees only the events
        // its own test queued.
        ScriptEventsTest.setQueueSize(0);
        // Scene 10 is what post restores after every event; starting from it makes any change by
        // an event visible.
        JourneyCanvas.scene = 10;
    }

    GameObject at(int x, int y) { return SpriteRegistry.get(map.firstObjectAt(x, y)); }

    /**
     * Queues the event with arg3 0 and drains the whole queue. It returns the scene found
     * afterwards and resets the field to 10, so consecutive posts start alike. Events queued
     * earlier without processing run in the same call.
     */
    int post(int code, int a1, int a2) {
        ActionDispatcher.enqueue(new Event(code, a1, a2, 0));
        events.processQueue();
        int scene = JourneyCanvas.scene;
        JourneyCanvas.scene = 10;
        return scene;
    }

    @Test
    public void aMapTransitionResetsTheHeroes() {
        GameObject hero = SpriteRegistry.get(1);
        // Kind 6 is set so that the reset back to 0 can be seen.
        hero.kind = 6;
        canvas.gameState.state = 0;
        post(0x00400000, 0, 0);
        assertEquals("map transition hands over to the command buffer", 1, canvas.gameState.state);
        assertEquals("and resets the heroes", 0, hero.kind);
    }

    @Test
    public void entityEventsRunTheTriggerOfTheEntityTheyName() {
        GameObject talker = at(8, 10);
        talker.triggers[0].script = 17;
        int id = talker.id;
        // The 0x02000000 event names the entity in arg2, while the closed-dialog event below names
        // it in arg1.
        assertEquals(14, post(0x02000000, 1, id));
        talker.triggers[0].trigger = 0x00A00000; // answers a closed dialog
        assertEquals(14, post(0x00A00000, id, 0));
        // 0x00B00000 is not the state the trigger answers, so nothing runs and the scene stays 10.
        assertEquals("only subtype 0x200000 is sent on", 10, post(0x00B00000, id, 0));
    }

    @Test
    public void tileEventsWalkTheObjectsOnTheTile() {
        // The tile is packed into arg2 as x << 16 | y, so 12 << 16 | 8 is tile (12,8).
        assertEquals(14, post(0x10080000, 1, 12 << 16 | 8));
        assertEquals("empty tile", 10, post(0x10080000, 1, 13 << 16 | 8));
        GameObject trigger = at(12, 8);
        // Hero 2 goes onto (13,8) first, so the trigger object lands behind it. A returned 14
        // shows the walk passes an object without a matching trigger.
        map.moveActor(SpriteRegistry.get(2), 13, 8);
        map.moveActor(trigger, 13, 8); // behind hero B, who has no trigger
        assertEquals(14, post(0x10080000, 1, 13 << 16 | 8));
    }

    @Test
    public void stageDamageHitsTheOtherTeamUntilTheTargetDies() {
        GameObject hero = SpriteRegistry.get(1), mate = SpriteRegistry.get(2), enemy = at(8, 4);
        // The hero stands at (8,5) facing up, so the tile it attacks is (8,4).
        map.moveActor(hero, 8, 5);
        hero.direction = 1; // up, at the enemy
        // In the combat event, arg1 is the acting entity id and arg2 an index into
        // StageConfig.actions. The damage is therefore that action's cost.
        int life = enemy.life, mateLife = mate.life, heroLife = hero.life, damage = StageConfig.actions[1].cost;
        // With damage d and life in (2d, 3d], two hits leave the enemy alive and the third kills
        // it. For example, with d 10 and life 25 the life goes 15, 5, then max(0, -5) = 0.
        assertTrue("needs three hits", life > 2 * damage && life <= 3 * damage);
        // Parking the enemy at (20,20) leaves only the teammate on the target tile for the first
        // hit.
        map.moveActor(enemy, 20, 20);
        map.moveActor(mate, 8, 4);
        post(0x40000000, 1, 1);
        assertEquals("a teammate is not hit", mateLife, mate.life);
        map.moveActor(enemy, 8, 4); // now behind the teammate on the tile
        for (int hit = 1; hit <= 3; hit++) {
            post(0x40000000, 1, 1);
            assertEquals("hit " + hit, Math.max(0, life - hit * damage), enemy.life);
            assertEquals("dead after hit " + hit, hit == 3, enemy.kind == 8);
        }
        // At (8,4) only the teammate and the dead enemy remain, so attackAt is expected to hit
        // nobody and return false.
        assertFalse("a dead object is not hit again", canvas.gameState.worldState.combat.attackAt(hero, damage, 8, 4, false));
        assertEquals("nor the attacker on its own tile", heroLife, hero.life);
    }

    @Test
    public void aCombatEventWithNoActorSpawnsNothingAndTheQueueGoesOn() {
        // This event is queued but not yet processed. The next post drains it and the tile event
        // behind it, and the returned 14 shows the failed combat event did not stop the queue.
        ActionDispatcher.enqueue(new Event(0x40000000, 200, 3, 0)); // no entity 200; stage 3 spawns ahead
        assertEquals(14, post(0x10080000, 1, 12 << 16 | 8));
    }

    @Test
    public void aPatrollingEnemyChasesTheNearestHeroInSight() {
        GameObject enemy = at(8, 4);
        enemy.flags = 0x10; // patrols (mode 0) and looks down a 5 by 5 strip at heroes B, A, C
        enemy.direction = -1;
        enemy.sightWidth = 5;
        enemy.range = 5;
        // One mover step is expected both to pick the target and to plan a route. The last
        // waypoint of that route is the chosen hero's tile.
        canvas.gameState.worldState.mover.update(enemy);
        assertSame(SpriteRegistry.get(1), enemy.target);
        assertArrayEquals("its route leads to that hero", new int[] {8, 8}, enemy.path[enemy.path.length - 1]);
    }

    @Test
    public void aDeadEnemyComesBackWithTheRespawnFrames() throws Exception {
        GameObject enemy = at(8, 4);
        // Kind 8 is the dead state that the combat test checks for.
        enemy.kind = 8;
        enemy.life = 0;
        enemy.currentAnimationFrame().finished = true; // its fall has played
        // A single game-state update brings the enemy back. Flag 0x200000 is masked out of the
        // flag check below.
        canvas.gameState.update();
        assertEquals("respawned", 0, enemy.kind);
        assertEquals(0x40, enemy.flags & ~0x200000);
        assertSame(StageConfig.respawnFrames[enemy.respawnRow][0], enemy.frameIndices[0]);
        assertEquals("back on its tile", enemy, at(8, 4));
    }

    @Test
    public void tileGroupsCoolDownPastTheirHitLimitAndALaterLevelMayHoldMoreGroups() throws Exception {
        JourneyCanvas.level = 3; // one group: tiles 6..8 at (22,8), (26,8), (30,8), hit limit 3
        // setupGroups sizes hitCounts from the current level, so it is run again after every
        // change of level.
        StageController.setupGroups();
        Field hitCounts = StageController.class.getDeclaredField("hitCounts");
        hitCounts.setAccessible(true);
        int[] hits = (int[]) hitCounts.get(null);
        // Four events on one tile, one more than the group's hit limit.
        for (int hit = 0; hit < 4; hit++) post(0x04010000, 0x0781, 0); // tile 6 one step up
        assertEquals(4, hits[0]);
        for (int frame = 0; frame < 30; frame++) {
            // objectGrid is row-major (y * width + x). Marking the three group sprites finished in
            // every frame lets the group settle within the 30 updates.
            for (int x = 22; x <= 30; x += 4) MapRenderer.objectSprites[MapRenderer.objectGrid[8 * map.width + x]].finished = true;
            StageController.update();
        }
        assertEquals("the settled group cools down and its hits are cleared", 0, hits[0]);
        canvas.gameState.camera.initObjects(); // as the next level's loader does
        JourneyCanvas.level = 2; // two groups
        StageController.setupGroups();
        assertEquals("a hit count for each group", 2, ((int[]) hitCounts.get(null)).length);
    }

    @Test
    public void aScriptBuiltQueueHoldsItsDelayBeforeTheNextCommand() throws Exception {
        // Function 0 calls native 22, pushes 2, calls native 26 with that one argument, calls
        // native 33, then returns.
        ScriptCommands.INSTANCE.load(app("queue", new String[0],
            new int[] {call(22, 0, 0), num(2), call(26, 1, 0), call(33, 0, 0), RET}));
        ScriptCommands.INSTANCE.execute(0);
        int[] scenes = new int[4];
        // In each frame the command buffer runs once, then an empty event drains the dispatcher
        // and samples the scene. The delay of 2 holds frames 2 and 3, so the level-done command
        // shows only on frame 4.
        for (int frame = 0; frame < 4; frame++) {
            CommandBuffer.instance.execute();
            scenes[frame] = post(0, 0, 0);
        }
        assertArrayEquals("delay 2 loads, counts 1, 0; level done runs on the 4th frame", new int[] {10, 10, 10, 14}, scenes);
        assertTrue(CommandBuffer.instance.isIdle());
    }

    @Test
    public void aCameraJumpLeftByMoreThanTheBufferDrawsWhatAFullRedrawDraws() throws Exception {
        for (int[] row : map.cells) for (int x = 0; x < row.length; x++) row[x] = 1 + x % 3; // column 16 differs from 0
        MapRenderer camera = canvas.gameState.camera;
        camera.tilesetImage = Image.createImage("/t1.png");
        Image screen = Image.createImage(240, 320);
        JourneyCanvas.graphics = screen.getGraphics();
        int[] jumped = new int[240 * 320], full = new int[240 * 320];
        MapRenderer.createBuffer();
        // Snapping to column 31 and drawing fills the ring buffer from the map's right side before
        // the jump.
        camera.snapTo(31, 8);
        camera.drawScene(camera.cameraX, camera.cameraY);
        camera.snapTo(0, 8); // 17 columns left, past the 16-column ring buffer
        camera.drawScene(camera.cameraX, camera.cameraY);
        screen.getRGB(jumped, 0, 240, 0, 0, 240, 320);
        // A fresh buffer forces a full redraw at the same camera position, which gives the
        // reference picture.
        MapRenderer.createBuffer();
        camera.drawScene(camera.cameraX, camera.cameraY);
        screen.getRGB(full, 0, 240, 0, 0, 240, 320);
        assertArrayEquals(full, jumped);
    }
}
