/*
 * Shows a one-item options screen whose item displays and cycles the music volume level. The
 * constructor builds the item's label from a prefix, a separator and the label for
 * MainMenuScreen.volumeIndex, adds two arrow items, and hands them all to an ItemMenu.
 * translateKey first offers each key to the game's right menu. Otherwise it maps the key to a
 * Canvas game action and passes it to the menu; if the volume item is selected, LEFT, RIGHT and
 * FIRE step the shared volume index and apply it to SoundPlayer. onShow acts on the action
 * recorded by translateKey, and paint redraws only when MainMenuScreen.dirty is set or a volume
 * key was just handled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MusicOptionScreen extends LayoutNode
{
    /**
     * Set when the volume drops to level 0 and all sound is stopped; the next nonzero level
     * reloads and restarts the current MIDI once, then clears it.
     */
    private boolean musicPending;
    private int gameAction;
    private MainMenuScreen game;
    private ItemMenu menu;
    /**
     * Last action returned by translateKey; -1 means none, and onShow compares it with the menu
     * indices.
     */
    private int lastAction = -1;
    private int[] sizes = new int[]
    {
        0, 0, 0, 0
    };
    private MenuItem[] items;
    /**
     * Indexed directly by MainMenuScreen.volumeIndex, so volumeLevels, which sets the wrap-around
     * range, must have no more than these four entries.
     */
    private static String[] labels = new String[]
    {
        MainMenuScreen.labelOff, MainMenuScreen.labelLow, MainMenuScreen.labelMid, MainMenuScreen.labelHigh
    };

    public MusicOptionScreen( MainMenuScreen game )
    {
        this.game = game;
        sizes[0] = 88;
        sizes[1] = 52;
        items = new MenuItem[1];
        items[0] = new MenuItem();
        // The label is uppercased before it is measured, so the stored width matches the drawn
        // text.
        items[0].label = MainMenuScreen.musicPrefix + MainMenuScreen.labelSeparator + labels[MainMenuScreen.volumeIndex];
        items[0].normalText = MainMenuScreen.normalStyle;
        items[0].selectedText = MainMenuScreen.highlightStyle;
        items[0].hitBounds[0] = 8;
        items[0].label = items[0].label.toUpperCase();
        items[0].height = MainMenuScreen.normalStyle.getLineSpacing();
        items[0].width = MainMenuScreen.normalStyle.textWidth( items[0].label );
        MenuItem[] arrows = new MenuItem[2];
        arrows[0] = new MenuItem();
        // Both arrow items take the label's width. Their hitBounds[0] values 1 and 6 equal
        // Canvas.UP and Canvas.DOWN, and the label's 8 equals Canvas.FIRE.
        arrows[0].width = items[0].width;
        arrows[0].height = 20;
        arrows[0].hitBounds[0] = 1;
        arrows[1] = new MenuItem();
        arrows[1].width = items[0].width;
        arrows[1].height = 20;
        arrows[1].hitBounds[0] = 6;
        menu = new ItemMenu();
        menu.x = 88;
        menu.y = 102;
        menu.width = 132;
        menu.height = 153;
        // One visible item, so the menu holds only the volume entry between the two arrows.
        menu.setItems( items, arrows[0], arrows[1], items.length );
        menu.layoutAgainstParent( 16, 16 );
        menu.cursor = null;
        menu.onShow();
        // The arrows get the menu as listener only after setItems, layout and onShow have run.
        arrows[0].listener = menu;
        arrows[1].listener = menu;
        // Forces the first paint call to draw the whole screen.
        MainMenuScreen.dirty = true;
    }

    public final int translateKey( int keyCode )
    {
        // The right menu has first claim on the key; if it returns an action, the option menu
        // never sees the key.
        lastAction = game.rightMenu.translateKey( keyCode );

        if ( lastAction != -1 )
        {
            return lastAction;
        }
        else
        {
            // Key codes are turned into portable Canvas game actions before the menu and the
            // volume switch read them.
            gameAction = ( ( Canvas )game.host ).getGameAction( keyCode );
            lastAction = menu.translateKey( gameAction );
            if ( items[0].index == menu.getSelectedCode() )
            {
                switch ( gameAction )
                {
                    // LEFT (2) lowers the level and RIGHT (5) or FIRE (8) raises it, each
                    // wrapping. With four levels, LEFT at index 0 gives 3 and RIGHT at index 3
                    // gives 0.
                    case 2:
                    case 5:
                    case 8:
                        if ( gameAction == 2 )
                        {
                            --MainMenuScreen.volumeIndex;

                            if ( MainMenuScreen.volumeIndex < 0 )
                            {
                                MainMenuScreen.volumeIndex = MainMenuScreen.volumeLevels.length - 1;
                            }
                        }
                        else if ( gameAction == 5 || gameAction == 8 )
                        {
                            ++MainMenuScreen.volumeIndex;

                            if ( MainMenuScreen.volumeIndex >= MainMenuScreen.volumeLevels.length )
                            {
                                MainMenuScreen.volumeIndex = 0;
                            }
                        }

                        // The new level goes to SoundPlayer even when it is level 0, so its stored
                        // volume always follows the index.
                        SoundPlayer.setVolume( MainMenuScreen.volumeLevels[MainMenuScreen.volumeIndex] );

                        // Index 0 counts as off: sound is disabled, every player is stopped, and a
                        // restart is remembered for later.
                        if ( MainMenuScreen.volumeIndex == 0 )
                        {
                            SoundPlayer.soundEnabled = false;
                            SoundPlayer.stopAll();
                            musicPending = true;
                        }
                        else
                        {
                            SoundPlayer.soundEnabled = true;

                            // The restart happens only after a mute, and loadMidi runs first so a
                            // player exists for playMusic.
                            if ( musicPending )
                            {
                                SoundPlayer.loadMidi( SoundPlayer.currentMidi );
                                SoundPlayer.playMusic( SoundPlayer.currentMidi, 1 );
                                musicPending = false;
                            }
                        }

                        // The label and width are rebuilt for the new level; paint sees the
                        // pending gameAction and redraws without the dirty flag.
                        items[0].label = MainMenuScreen.musicPrefix + MainMenuScreen.labelSeparator + labels[MainMenuScreen.volumeIndex];
                        items[0].label = items[0].label.toUpperCase();
                        items[0].width = MainMenuScreen.normalStyle.textWidth( items[0].label );
                }
            }

            // Returns the option menu's own action, which onShow then checks.
            return lastAction;
        }
    }

    public final void onShow()
    {
        // Choosing the right menu's entry leaves this screen through Game.switchScreen with the
        // current screen state.
        if ( game.rightMenu.index == lastAction )
        {
            Game.switchScreen( Game.screenState );
        }
        else
        {
            // The volume item's action is reset to -1 so a later onShow does not act on it again.
            if ( items[0].index == lastAction )
            {
                lastAction = -1;
            }

            menu.onShow();

            // Only in screen state 4 does SoundPlayer.update run from here, counting down its
            // restart delay.
            if ( Game.screenState == 4 )
            {
                SoundPlayer.update();
            }

        }
    }

    public final void paint( Graphics g )
    {
        // When nothing is dirty, a pending LEFT, RIGHT or FIRE action still forces one repaint; it
        // is reset to -1 so the next clean paint returns early.
        if ( !MainMenuScreen.dirty )
        {
            switch ( gameAction )
            {
                case 2:
                case 5:
                case 8:
                    gameAction = -1;
                    break;
                default:
                    return;
            }
        }

        MainMenuScreen.dirty = false;

        // State 11 clears a 176 by 204 area to a solid color instead of drawing the shared sprites
        // and cursor image.
        if ( Game.screenState == 11 )
        {
            g.setColor( 36030 );
            g.setClip( 0, 0, 176, 204 );
            g.fillRect( 0, 0, 176, 204 );
        }
        else
        {
            MainMenuScreen.paintSprites();
            MainMenuScreen.cursorImage.paintAt( g, 0, 0, 0 );
        }

        // The option menu is drawn first and the right menu over it.
        menu.paint( g );
        game.paintRightMenu( g, 0 );
    }
}
