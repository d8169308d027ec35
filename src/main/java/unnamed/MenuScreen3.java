/*
 * Acts as the menu's host widget. Its constructor loads the shared bitmap font and sets up two
 * soft-key panels. After that, key mapping, updates and painting are forwarded to whichever widget
 * is in activeScreen. drawBackground paints sky bands, a cloud strip that moves left one pixel per
 * call, the camera's scene and the map's object sprites. The static strings hold the menu, prompt,
 * help and credits texts, and activeScreen must be set before forwarding, and loadSprites called
 * before the panel painters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

/**
 * Menu screen: holds the menu texts and fonts, passes input, updates and
 * painting on to the active screen and draws the menu background.
 */
public final class MenuScreen3 extends Widget
{
    private static int scrollX;
    private static int[] bandColors = {0x78C1E7, 0x78C1E7, 0x78C1E7, 0x78C1E7};
    /**
     * With four band colours this is 240 / 6 = 40, and bandTop is 240 - 40 = 200. drawBackground
     * fills everything above y 200 and then steps the bands down by 40.
     */
    private static int bandHeight = 240 / (bandColors.length + 2);
    private static int bandTop = 240 - bandHeight;
    public static String overwriteProgressPrompt = "覆盖原有进度？";
    public static String returnToMenuPrompt = "是否返回菜单？";
    public static String exitGamePrompt = "是否退出游戏？";
    public static String soundPrompt = "是否开启声音？";
    public static String retryLabel = "再次尝试";
    public static String menuLabel = "返回菜单";
    public static String exitLabel = "退出游戏";
    public static String startLabel = "开始游戏";
    public static String optionsLabel = "选项";
    public static String helpLabel = "帮助";
    public static String aboutLabel = "关于";
    public static String continueLabel = "继续探险";
    public static String newGameLabel = "新的故事";
    public static String yesLabel = "是";
    public static String noLabel = "否";
    public static String offLabel = "关";
    public static String musicLabel = "音乐";
    public static String continueText = "继续探险";
    public static String colonSymbol = "：";
    public static String smallLabel = "小";
    public static String mediumLabel = "中";
    public static String largeLabel = "大";
    /**
     * getAppProperty reads MIDlet-Version from the application properties. This runs during class
     * initialization, so GameMIDlet.instance must already be set when this class is first used.
     */
    public static final String appVersion = GameMIDlet.instance
            .getAppProperty("MIDlet-Version");
    /**
     * Built once during class initialization. appVersion is declared above, so it is already set
     * here; if the property is missing, StringBuffer appends the text "null".
     */
    public static String creditsText = new StringBuffer()
            .append("\n米奇西游记\n\n\n版本 ")
            .append(appVersion)
            .append("\n")
            .append("示例工作室\n")
            .append("版权所有 2008\n\n\n")
            .append("客服电话\n")
            .append("\n")
            .append("客服邮箱\n")
            .append("\n\n")
            .append("制作人员\n\n")
            .append("制作人\n")
            .append("张明\n\n")
            .append("项目经理\n")
            .append("陈华\n\n")
            .append("游戏设计\n")
            .append("赵平\n\n")
            .append("程序\n")
            .append("周林\n")
            .append("何亮\n\n")
            .append("美术指导\n")
            .append("郑云\n\n")
            .append("美术\n")
            .append("高山\n")
            .append("林海\n\n")
            .append("音乐\n")
            .append("马春\n\n")
            .append("技术支持\n")
            .append("许冬\n")
            .append("田野\n\n")
            .append("测试\n")
            .append("方远\n")
            .toString();
    public static String helpText = "利用每个人不同的能力，相互配合，通过关卡，战胜取经路上的各种困难。\n\n控制方式\n移动：方向键或2，4，6，8键\n切换：1，3键\n攻击：确定键或5键\n对话和开锁：确定键或5键\n千里眼：右软键\n变身球：右软键\n暂停：左软键";
    public static final char[] punctuationChars = {
        0x3002, 0xFF0C, 0xFF01, 0xFF1F, 0xFF1A,
        0x2026, 0x201C, 0x201D, 0xFF08, 0xFF09
    };
    public JourneyCanvas gameContext;
    public Widget activeScreen;
    public static BitmapFont baseFont;
    public MenuItem leftPanel;
    public MenuItem rightPanel;
    public static BitmapFont focusedFont;
    public static BitmapFont promptFont;
    public static final int[] volumeLevels = {0, 0xF, 30, 60};
    public static int volumeIndex = 0;
    public SpriteScreen cursorSprite;
    private SpriteScreen titleSprite;
    private SpriteScreen[] buttonSprites = {null, null};
    public static AnimationPlayer bannerImage;
    public static AnimationPlayer cloudLayer;
    public static String moreGameLabel = "More Game";
    public static String exitWarning = "THE PROCEEDING WILL EXIT GAME.ARE YOU SURE?";

    public MenuScreen3(JourneyCanvas game)
    {
        posX = 0;
        posY = 0;
        width = 240;
        height = 320;
        gameContext = game;
        // The font is loaded before the panels below, which take their height from its
        // lineSpacing. focusedFont and promptFont refer to this same BitmapFont object.
        MenuScreen3.baseFont = new BitmapFont();
        MenuScreen3.baseFont.load("/font_b", JourneyCanvas.fontLarge, 0);
        MenuScreen3.focusedFont = baseFont;
        MenuScreen3.promptFont = MenuScreen3.baseFont;
        leftPanel = new MenuItem();
        leftPanel.width = 50;
        leftPanel.height = baseFont.lineSpacing + 3;
        leftPanel.parent = this;
        // -6 and -7 are the codes many MIDP handsets report for the left and right soft keys; each
        // panel is bound to one of them.
        leftPanel.keyCodes[0] = -6;
        rightPanel = new MenuItem();
        rightPanel.width = 50;
        rightPanel.height = baseFont.lineSpacing + 3;
        rightPanel.parent = this;
        rightPanel.keyCodes[0] = -7;
        // The cloud strip starts at the right screen edge, x 240.
        scrollX = 240;
    }

    public final void loadSprites()
    {
        cursorSprite = new SpriteScreen(426);
        titleSprite = new SpriteScreen(398);
        buttonSprites[0] = new SpriteScreen(399);
    }

    public static void initBorderFrames()
    {
        int[] frameIds = {0x164, 0x165, 0x11C, 0x166, 0x166, 0x11B, 0x165, 0x11D};
        int[] frameIndices = {0, 0, 0, 0, 0, 0, 0, 0};
        // The eight ids, some repeated, are fetched from JourneyCanvas.resources in order, so
        // resources must be loaded before this static call. Every frame index starts at 0.
        BorderFrame.frames = new AnimationPlayer[frameIds.length];
        for (int i = 0; i < frameIds.length; ++i)
            BorderFrame.frames[i] = JourneyCanvas.resources.getFrame(frameIds[i]);
        BorderFrame.frameIndices = frameIndices;
    }

    /**
     * Maps a key code.
     * Delegates directly to the active screen.
     */
    public final int keyToSlot(int keyCode)
    {
        // activeScreen must be set first; otherwise this and the other forwarding methods throw
        // NullPointerException.
        return activeScreen.keyToSlot(keyCode);
    }

    /** Passes a released key on to the active screen. */
    public final int keyToAction(int keyCode)
    {
        return activeScreen.keyToAction(keyCode);
    }

    /** Runs one game tick — delegates to the active screen. */
    public final void update()
    {
        activeScreen.update();
    }

    /** Paints the active screen. */
    public final void paint(Graphics g)
    {
        activeScreen.paint(g);
    }

    /** Draws the left panel with the title sprite. */
    public final void paintLeftPanel(Graphics g)
    {
        // Sprites are attached on every paint, so loadSprites must have run before; the panel is
        // drawn at (6, 6).
        leftPanel.setSprites(titleSprite, null);
        leftPanel.drawItemAt(g, 6, 6);
    }

    /** Draws the right panel with the button sprite. */
    public final void paintRightPanel(Graphics g, int mode)
    {
        rightPanel.setSprites(buttonSprites[0], null);
        rightPanel.drawItemAt(g, 10, 10);
    }

    /**
     * Renders the menu background with the scrolling cloud strip.
     */
    public final void drawBackground()
    {
        JourneyCanvas.graphics.setClip(0, 0, 240, 320);
        Graphics g = JourneyCanvas.graphics;

        // Fill top band with base sky color
        g.setColor(0x78C1E7);
        g.fillRect(0, 0, 240, bandTop);

        // Fill the bands below
        int bandY = bandTop;
        for (int i = 0; i < bandColors.length; ++i)
        {
            g.setColor(bandColors[i]);
            g.fillRect(0, bandY, 240, bandHeight);
            bandY += bandHeight;
        }

        // Get cloud frame bounds for layout
        int[] cloudBounds = cloudLayer.getFrameBounds(0, 0);

        // Draw scrolling cloud strip
        cloudLayer.draw(JourneyCanvas.graphics, scrollX, 10, 0);

        // The check runs after drawing and before the step. Once scrollX drops below
        // -cloudBounds[2], it jumps back to 240 and is then decremented to 239. Example: with
        // cloudBounds[2] = 100, the strip is drawn at x 240 down to -101, then again from 239.
        if (scrollX < -cloudBounds[2])
            scrollX = 240;
        --scrollX;

        // Draw the camera's scene
        gameContext.gameState.camera.drawScene(
                gameContext.gameState.camera.cameraX,
                gameContext.gameState.camera.cameraY);

        // Draw objects in scene
        JourneyCanvas.graphics.setClip(0, 0, 240, 320);
        // The object sprites go on top of the camera scene, drawn under the full clip set again
        // just above, for the first objectCount entries of MapRenderer's object arrays.
        for (int i = 0; i < MapRenderer.objectCount; ++i)
            MapRenderer.objectSprites[i].draw(JourneyCanvas.graphics,
                MapRenderer.objectX[i], MapRenderer.objectY[i], 0);
    }
}
