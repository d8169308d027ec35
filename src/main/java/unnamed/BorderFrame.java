package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderFrame extends Widget {
    
    public static int[] frameIndices;
    
    public static AnimationPlayer[] frames;
    
    public BorderFrame() {
    }
    
    public BorderFrame(int x, int y, int w, int h) {
        super(x, y, w, h);
    }
    
    /**
     * frames and frameIndices are static, so every BorderFrame shares one skin. Nothing is drawn
     * unless both are set and equal in length. One frame is drawn once. Fewer than 8 draw nothing.
     * Otherwise the frames follow a 3x3 grid row by row, and the centre (index 4) exists only when
     * there are 9 frames.
     */
    public final void paint(Graphics g) {
        if (null != frames && null != frameIndices && frames.length == frameIndices.length) {
            if (1 == frames.length) {
                frames[0].draw(g, posX, posY, frameIndices[0]);
                return;
            }
            if (frames.length < 8) {
                return;
            }
            int[] corners = new int[8];
            
            if (8 == frames.length) {
                for (int i = 0; i < 8; ++i) {
                    corners[i] = i;
                }
            }
            if (9 == frames.length) {
                int[] bounds4 = frames[4].getFrameBounds(0, 0);
                // The +1 covers the partial tile at the far edge. Example: width 50 with 16-pixel
                // tiles gives 4 columns.
                int stepX = width / bounds4[2] + 1;
                int stepY = height / bounds4[3] + 1;
                
                for (int j = 0; j < stepY; ++j) {
                    for (int i = 0; i < stepX; ++i) {
                        frames[4].draw(g, posX + i * bounds4[2], posY + j * bounds4[3], frameIndices[4]);
                    }
                }
                corners[0] = 0;
                corners[1] = 1;
                corners[2] = 2;
                corners[3] = 3;
                // With 9 frames the centre is skipped, so roles 4 to 7 map to frames 5 to 8.
                corners[4] = 5;
                corners[5] = 6;
                corners[6] = 7;
                corners[7] = 8;
            }
            
            int[] bounds = frames[corners[1]].getFrameBounds(0, 0);
            // Full tiles are drawn first, then one more aligned flush with the far edge to cover
            // any remainder. Example: width 50, tile 16 gives tiles at 0, 16, 32 plus one at 34.
            int count = width / bounds[2];
            int[] anchorOff = anchorOffset(frameIndices[corners[1]], bounds);
            
            for (int i = 0; i < count; ++i) {
                frames[corners[1]].draw(g, posX + i * bounds[2] + anchorOff[0], posY + anchorOff[1], frameIndices[corners[1]]);
            }
            frames[corners[1]].draw(g, posX + width - bounds[2] + anchorOff[0], posY + anchorOff[1], frameIndices[corners[1]]);
            
            bounds = frames[corners[6]].getFrameBounds(0, 0);
            count = width / bounds[2];
            anchorOff = anchorOffset(frameIndices[corners[6]], bounds);
            
            for (int i = 0; i < count; ++i) {
                frames[corners[6]].draw(g, posX + i * bounds[2] + anchorOff[0], posY + height - bounds[3] + anchorOff[1], frameIndices[corners[6]]);
            }
            frames[corners[6]].draw(g, posX + width - bounds[2] + anchorOff[0], posY + height - bounds[3] + anchorOff[1], frameIndices[corners[6]]);
            
            bounds = frames[corners[3]].getFrameBounds(0, 0);
            count = height / bounds[3];
            anchorOff = anchorOffset(frameIndices[corners[3]], bounds);
            
            for (int i = 0; i < count; ++i) {
                frames[corners[3]].draw(g, posX + anchorOff[0], posY + i * bounds[3] + anchorOff[1], frameIndices[corners[3]]);
            }
            frames[corners[3]].draw(g, posX + anchorOff[0], posY + height - bounds[3] + anchorOff[1], frameIndices[corners[3]]);
            
            bounds = frames[corners[4]].getFrameBounds(0, 0);
            count = height / bounds[3];
            anchorOff = anchorOffset(frameIndices[corners[4]], bounds);
            
            for (int i = 0; i < count; ++i) {
                frames[corners[4]].draw(g, posX + width - bounds[2] + anchorOff[0], posY + i * bounds[3] + anchorOff[1], frameIndices[corners[4]]);
            }
            frames[corners[4]].draw(g, posX + width - bounds[2] + anchorOff[0], posY + height - bounds[3] + anchorOff[1], frameIndices[corners[4]]);
            
            // The four corners are drawn through new SpriteScreen objects parented to this widget on
            // every paint.
            SpriteScreen cEl = new SpriteScreen(frames[corners[0]]);
            SpriteScreen tmp1 = new SpriteScreen(frames[corners[5]]);
            SpriteScreen tmp2 = new SpriteScreen(frames[corners[2]]);
            SpriteScreen cEl2 = new SpriteScreen(frames[corners[7]]);
            
            cEl.parent = this;
            tmp1.parent = this;
            tmp2.parent = this;
            cEl2.parent = this;
            
            
            cEl.paintSpriteAt(g, 5, 5, frameIndices[corners[0]]);
            tmp1.paintSpriteAt(g, 6, 6, frameIndices[corners[5]]);
            tmp2.paintSpriteAt(g, 9, 9, frameIndices[corners[2]]);
            cEl2.paintSpriteAt(g, 10, 10, frameIndices[corners[7]]);
        } else {
            return;
        }
    }
}
