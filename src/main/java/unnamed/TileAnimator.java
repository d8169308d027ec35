/*
 * Animates groups of puzzle tiles for the current stage from StageConfig tables. Each group record
 * in tileGroups holds four ints, of which this code reads the first cell, the last cell and a hit
 * limit. Each cell's puzzleTiles entry holds its x, its y, its target step and its starting step.
 * onEvent moves cells' requested steps and counts hits per group. tick, run once per frame, plays
 * one step animation at a time until each cell's shown step meets its request. When a whole group
 * is at target it plays completion frames; after enough hits, a 20-tick timer resets the group.
 * init must run after the constructor has set the shared view.
 */
package unnamed;

public final class TileAnimator
{
    private static GameCanvas view;
    /**
     * The last three tileFrames entries are special animations: frameLow plays when a cell reaches
     * its target, frameMid when a whole group completes, and frameHigh loops afterwards.
     */
    private static int frameLow = StageConfig.tileFrames.length - 1 - 1 - 1;
    private static int frameMid = StageConfig.tileFrames.length - 1 - 1;
    private static int frameHigh = StageConfig.tileFrames.length - 1;
    private static int groupCount;
    /**
     * Hits counted per group, compared against the record's hit limit.
     */
    private static int[] groupHits;
    private static boolean[] groupDone;
    /**
     * Per-group countdown. A positive value freezes the group, and reaching exactly 0 resets its
     * cells to step 0.
     */
    private static int[] groupTimers;
    /**
     * Step requested by events, clamped to 0 to 3 and indexed by cell id.
     */
    private static int[] currentStep;
    /**
     * Step the cell's sprite has animated to; tick moves it one step toward currentStep.
     */
    private static int[] baseStep;
    private static SpriteAnimation[][] cells;
    /**
     * Whether the cell was at its target step the last time it settled.
     */
    private static boolean[] stepSatisfied;
    /**
     * Group hit most recently; the camera scroll is restored once it settles.
     */
    private static int activeGroup;

    public TileAnimator( GameCanvas view )
    {
        // The view field is static, so the most recent constructor sets the view for every static
        // method.
        this.view = view;
    }

    public static void init()
    {
        groupCount = 0;
        int total = 0;
        int[] spawn = StageConfig.tileGroups[Game.stageIndex];

        // Cell ranges are inclusive: a record starting 3, 5 adds 3 cells.
        for ( int i = 0; i < spawn.length; i += 4 )
        {
            total += spawn[i + 1] - spawn[i] + 1;
            ++groupCount;
        }

        if ( groupCount == 0 )
        {
            return;
        }

        int[] cellIds = new int[total];
        int count = 0;

        for ( int g = 0; g < spawn.length; g += 4 )
        {
            for ( int c = spawn[g]; c <= spawn[g + 1]; ++c )
            {
                cellIds[count++] = c;
            }
        }

        // Sized by the whole puzzleTiles table and allocated once, then reused for every stage.
        if ( currentStep == null )
        {
            currentStep = new int[StageConfig.puzzleTiles.length];
            baseStep = new int[StageConfig.puzzleTiles.length];
            stepSatisfied = new boolean[StageConfig.puzzleTiles.length];
            cells = new SpriteAnimation[StageConfig.puzzleTiles.length][StageConfig.tileFrames.length];
        }

        for ( int i = 0; i < count; ++i )
        {
            int cell = cellIds[i];
            int[] bounds = StageConfig.puzzleTiles[cell];
            // Base and requested steps start equal, so no step animation is pending.
            currentStep[cell] = bounds[3];
            baseStep[cell] = currentStep[cell];
            stepSatisfied[cell] = false;

            for ( int s = 0; s < StageConfig.tileFrames.length; ++s )
            {
                // Each cell gets its own non-looping animation per frame entry, so its finished
                // flag reports that one cell.
                cells[cell][s] = Game.animFactory.loadAnimation( StageConfig.tileFrames[s] );
                cells[cell][s].loop = false;
            }

            // When addSprite reports failure with a negative value, the sprite at that position is
            // replaced instead.
            if ( view.camera.addSprite( bounds[0], bounds[1], StageConfig.tileFrames[currentStep[cell]], false, true ) < 0 )
            {
                view.camera.replaceSprite( bounds[0], bounds[1], StageConfig.tileFrames[currentStep[cell]], false, true );
            }
        }

        // Group arrays only grow, and every entry in use is cleared below.
        if ( groupHits == null || groupHits.length < groupCount )
        {
            groupHits = new int[groupCount];
            groupDone = new boolean[groupCount];
            groupTimers = new int[groupCount];
        }

        for ( int i = 0; i < groupCount; ++i )
        {
            groupHits[i] = 0;
            groupDone[i] = false;
            groupTimers[i] = 0;
        }

        activeGroup = -1;
    }

    public static void onEvent( GameEvent event )
    {
        // Only the low 22 bits choose the kind.
        int kind = event.kind & 4194303;
        int group;

        if ( kind == 2097152 || kind == 65536 )
        {
            if ( groupCount == 0 )
            {
                return;
            }

            // Each 16-bit half holds a cell number + 1 in the high byte and a signed step in the low byte.
            int[] packed = new int[]
            {
                event.data1 >>> 16, event.data1 & 65535, event.data2 >>> 16, event.data2 & 65535
            };
            int lastCell = -1;

            for ( int i = 0; i < packed.length; ++i )
            {
                int cell;

                // A zero high byte marks an unused half. A half 0x0381 means cell 2 with a raise
                // of 1, and 0x0302 means cell 2 with a drop of 2.
                if ( ( cell = packed[i] >> 8 & 255 ) != 0 )
                {
                    --cell;
                    int raw = packed[i] & 255;
                    int delta;

                    if ( ( raw & 128 ) == 0 )
                    {
                        delta = -raw;
                    }
                    else
                    {
                        delta = raw & 127;
                    }

                    // Cell 2 at step 1 given a drop of 2 would reach -1 and is clamped to 0.
                    int step = delta + currentStep[cell];

                    if ( step < 0 )
                    {
                        step = 0;
                    }
                    else if ( step >= 4 )
                    {
                        step = 3;
                    }

                    currentStep[cell] = step;
                    lastCell = cell;
                }
            }

            // The group holding the last changed cell takes one hit, becomes the active group, and
            // triggers a camera shake.
            int[] spawn = StageConfig.tileGroups[Game.stageIndex];
            group = -1;

            for ( int gi = 0; gi < spawn.length; gi += 4 )
            {
                if ( lastCell >= spawn[gi] && lastCell <= spawn[gi + 1] )
                {
                    group = gi / 4;
                    break;
                }
            }

            groupHits[group]++;
            activeGroup = group;
            view.camera.startShake( -1, 1, 2 );
        }
        else if ( kind == 524288 )
        {
            // The unit with key data1 gets frame set data2 and reloads its animations.
            Unit unit;
            ( unit = ObjectTable.findByKey( event.data1 ) ).frameTable = StageConfig.frameSets[event.data2];
            unit.loadAnimations();
        }
        else if ( kind == 262144 )
        {
            Unit unit;
            ( unit = ObjectTable.findByKey( event.data1 ) ).flags = StageConfig.flagSets[event.data2];
        }
        else if ( kind == 131072 )
        {
            // The unit's action list becomes the single id in data2.
            Unit unit;
            ( unit = ObjectTable.findByKey( event.data1 ) ).actionIds = new int[1];
            unit.actionIds[0] = event.data2;
        }
    }

    public static void tick()
    {
        // Sprite lookups index spriteIndex as y times this row width plus x.
        int mapWidth = view.world.camera.tiles;

        if ( groupCount <= 0 )
        {
            return;
        }

        int[] spawn = StageConfig.tileGroups[Game.stageIndex];

        for ( int i = 0; i < spawn.length; i += 4 )
        {
            int groupIndex = i / 4;
            int first = spawn[i];
            int last = spawn[i + 1];
            int satisfied = 0;
            // Decremented on every tick, so an idle timer keeps going negative and never hits 0
            // again by itself.
            groupTimers[groupIndex]--;

            if ( groupTimers[groupIndex] > 0 )
            {
                continue;
            }

            // The reset only moves the requested steps to 0; baseStep is kept, so the sprites
            // animate back down one step at a time.
            if ( groupTimers[groupIndex] == 0 )
            {
                for ( int cell = first; cell <= last; ++cell )
                {
                    currentStep[cell] = 0;
                }

                groupHits[groupIndex] = 0;
            }

            if ( groupDone[groupIndex] )
            {
                for ( int cell = first; cell <= last; ++cell )
                {
                    short sprite = MapView.spriteIndex[StageConfig.puzzleTiles[cell][1] * mapWidth
                                                       + StageConfig.puzzleTiles[cell][0]];

                    // Once a finished group's mid animation ends, the looping high animation
                    // replaces it.
                    if ( MapView.spriteImages[sprite].finished
                            && MapView.spriteImages[sprite] == cells[cell][frameMid] )
                    {
                        MapView.spriteImages[sprite] = cells[cell][frameHigh];
                        MapView.spriteImages[sprite].setFrame( 0 );
                        MapView.spriteImages[sprite].loop = true;
                    }
                }
            }
            else
            {
                for ( int cell = first; cell <= last; ++cell )
                {
                    short sprite = MapView.spriteIndex[StageConfig.puzzleTiles[cell][1] * mapWidth +
                                                       StageConfig.puzzleTiles[cell][0]];
                    int diff = currentStep[cell] - baseStep[cell];

                    // A cell only changes once its current animation has finished.
                    if ( MapView.spriteImages[sprite].finished )
                    {
                        // A cell with no step left to move counts as settled whether or not it is
                        // at target.
                        if ( diff == 0 )
                        {
                            if ( currentStep[cell] == StageConfig.puzzleTiles[cell][2] )
                            {
                                stepSatisfied[cell] = true;
                                MapView.spriteImages[sprite] = cells[cell][frameLow];
                                MapView.spriteImages[sprite].setFrame( 0 );
                                MapView.spriteImages[sprite].finished = false;
                            }
                            else
                            {
                                stepSatisfied[cell] = false;
                            }

                            ++satisfied;
                        }
                        else
                        {
                            // Raising plays frame base+1 forward; lowering plays frame base in
                            // reverse and then steps down. Going from 1 to 3 plays frame 2, then
                            // frame 3, and going from 3 to 1 plays frame 3, then frame 2, both
                            // reversed.
                            int next = baseStep[cell];

                            if ( diff > 0 )
                            {
                                ++next;
                                MapView.spriteImages[sprite] = cells[cell][next];
                                MapView.spriteImages[sprite].forward = true;
                            }
                            else
                            {
                                MapView.spriteImages[sprite] = cells[cell][next];
                                MapView.spriteImages[sprite].forward = false;
                                --next;
                            }

                            MapView.spriteImages[sprite].finished = false;
                            baseStep[cell] = next;
                        }
                    }
                    else if ( MapView.spriteImages[sprite] == cells[cell][frameLow] )
                    {
                        ++satisfied;
                    }
                }

                int size = last - first + 1;

                // The group is judged only when every cell has settled.
                if ( satisfied == size )
                {
                    if ( groupIndex == activeGroup )
                    {
                        view.camera.restoreScroll();
                        activeGroup = -1;
                    }

                    int done = 0;

                    for ( int s = first; s <= last; ++s )
                    {
                        if ( stepSatisfied[s] )
                        {
                            ++done;
                        }
                    }

                    // All cells at target: each plays the mid animation and the group is marked
                    // done for good.
                    if ( done == size )
                    {
                        for ( int s = first; s <= last; ++s )
                        {
                            short sprite = MapView.spriteIndex[StageConfig.puzzleTiles[s][1] * mapWidth +
                                                               StageConfig.puzzleTiles[s][0]];
                            MapView.spriteImages[sprite] = cells[s][frameMid];
                            MapView.spriteImages[sprite].setFrame( 0 );
                            MapView.spriteImages[sprite].finished = false;
                        }

                        groupDone[groupIndex] = true;
                    }
                    else if ( groupHits[groupIndex] >= spawn[i + 2] )
                    {
                        groupTimers[groupIndex] = 20;
                    }
                }
            }
        }
    }
}
