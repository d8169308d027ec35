/*
 * Paints a rectangular frame from the static frames and frameIndices arrays, which every
 * BorderFrame shares, so all of them draw the same pieces. With one piece it draws that piece
 * once. With eight it tiles four edge pieces along the sides and then puts four corner pieces over
 * their ends. With nine it first tiles piece 4 as a centre fill and uses the other eight as edges
 * and corners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderFrame extends Widget {
    
    /**
     * frameIndices[i] is the frame drawn from frames[i]; paint draws nothing unless both arrays
     * are set and have the same length.
     */
    public static int[] frameIndices;
    
    public static AnimationPlayer[] frames;
    
    public BorderFrame() {
    }
    
    public BorderFrame(int x, int y, int w, int h) {
        super(x, y, w, h);
    }
    
    public final void paint(Graphics g) {
        if (null != frames && null != frameIndices && frames.length == frameIndices.length) {
            if (1 == frames.length) {
                frames[0].draw(g, posX, posY, frameIndices[0]);
                return;
            }
            // Two to seven pieces cannot fill the eight edge and corner roles, so nothing is
            // drawn.
            if (frames.length < 8) {
                return;
            }
            // pieces maps each role to a frames index, going by where the code below draws it: 0
            // top-left, 1 top edge, 2 top-right, 3 left edge, 4 right edge, 5 bottom-left, 6
            // bottom edge, 7 bottom-right.
            int[] pieces = new int[8];
            
            if (8 == frames.length) {
                for (int i = 0; i < 8; ++i) {
                    pieces[i] = i;
                }
            }
            if (9 == frames.length) {
                // Elements 2 and 3 of a bounds array are used as tile width and height, here and
                // in the edge runs below.
                int[] centreBounds = frames[4].getFrameBounds(0, 0);
                // One extra column and row carry the fill past the right and bottom sides: width
                // 50 with 16-pixel tiles gives 4 columns covering 64 pixels, and the edges are
                // drawn over it afterwards.
                int columns = width / centreBounds[2] + 1;
                int rows = height / centreBounds[3] + 1;
                
                for (int j = 0; j < rows; ++j) {
                    for (int i = 0; i < columns; ++i) {
                        frames[4].draw(g, posX + i * centreBounds[2], posY + j * centreBounds[3], frameIndices[4]);
                    }
                }
                // Frame 4 is the fill, so the eight roles take the remaining frames in order.
                pieces[0] = 0;
                pieces[1] = 1;
                pieces[2] = 2;
                pieces[3] = 3;
                pieces[4] = 5;
                pieces[5] = 6;
                pieces[6] = 7;
                pieces[7] = 8;
            }
            
            int[] bounds = frames[pieces[1]].getFrameBounds(0, 0);
            // count whole tiles fit in the run, and the draw after the loop is aligned to the far
            // end to cover the remainder: width 50 with 16-pixel tiles draws at 0, 16, 32 and then
            // 34.
            int count = width / bounds[2];
            // One anchorOffset result, from this piece's frame index and bounds, shifts every tile
            // of the run.
            int[] anchorOff = anchorOffset(frameIndices[pieces[1]], bounds);
            
            for (int i = 0; i < count; ++i) {
                frames[pieces[1]].draw(g, posX + i * bounds[2] + anchorOff[0], posY + anchorOff[1], frameIndices[pieces[1]]);
            }
            frames[pieces[1]].draw(g, posX + width - bounds[2] + anchorOff[0], posY + anchorOff[1], frameIndices[pieces[1]]);
            
            bounds = frames[pieces[6]].getFrameBounds(0, 0);
            count = width / bounds[2];
            anchorOff = anchorOffset(frameIndices[pieces[6]], bounds);
            
            for (int i = 0; i < count; ++i) {
                // The bottom run is placed so each tile's bottom edge meets posY + height.
                frames[pieces[6]].draw(g, posX + i * bounds[2] + anchorOff[0], posY + height - bounds[3] + anchorOff[1], frameIndices[pieces[6]]);
            }
            frames[pieces[6]].draw(g, posX + width - bounds[2] + anchorOff[0], posY + height - bounds[3] + anchorOff[1], frameIndices[pieces[6]]);
            
            bounds = frames[pieces[3]].getFrameBounds(0, 0);
            count = height / bounds[3];
            anchorOff = anchorOffset(frameIndices[pieces[3]], bounds);
            
            for (int i = 0; i < count; ++i) {
                frames[pieces[3]].draw(g, posX + anchorOff[0], posY + i * bounds[3] + anchorOff[1], frameIndices[pieces[3]]);
            }
            frames[pieces[3]].draw(g, posX + anchorOff[0], posY + height - bounds[3] + anchorOff[1], frameIndices[pieces[3]]);
            
            bounds = frames[pieces[4]].getFrameBounds(0, 0);
            count = height / bounds[3];
            anchorOff = anchorOffset(frameIndices[pieces[4]], bounds);
            
            for (int i = 0; i < count; ++i) {
                // The right run starts at posX + width minus the tile width, so it ends flush with
                // the right side.
                frames[pieces[4]].draw(g, posX + width - bounds[2] + anchorOff[0], posY + i * bounds[3] + anchorOff[1], frameIndices[pieces[4]]);
            }
            frames[pieces[4]].draw(g, posX + width - bounds[2] + anchorOff[0], posY + height - bounds[3] + anchorOff[1], frameIndices[pieces[4]]);
            
            // The four corners are drawn through new SpriteScreen objects parented to this widget on
            // every paint.
            SpriteScreen topLeft = new SpriteScreen(frames[pieces[0]]);
            SpriteScreen bottomLeft = new SpriteScreen(frames[pieces[5]]);
            SpriteScreen topRight = new SpriteScreen(frames[pieces[2]]);
            SpriteScreen bottomRight = new SpriteScreen(frames[pieces[7]]);
            
            topLeft.parent = this;
            bottomLeft.parent = this;
            topRight.parent = this;
            bottomRight.parent = this;
            
            
            // Each corner gets its frame through frameIndices for its role, with the argument
            // pairs 5, 6, 9 and 10 passed as given.
            topLeft.paintSpriteAt(g, 5, 5, frameIndices[pieces[0]]);
            bottomLeft.paintSpriteAt(g, 6, 6, frameIndices[pieces[5]]);
            topRight.paintSpriteAt(g, 9, 9, frameIndices[pieces[2]]);
            bottomRight.paintSpriteAt(g, 10, 10, frameIndices[pieces[7]]);
        } else {
            return;
        }
    }
}
