/*
 * Holds a rectangle and an optional parent, and positions the rectangle against that parent in two
 * steps: first a point on the parent is picked, then the node is shifted by its own size so that
 * point becomes a chosen spot of the node. The key, show and paint methods are empty defaults for
 * subclasses, and both key methods return -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LayoutNode
{
    public int x, y, width, height;
    public LayoutNode parent;

    public LayoutNode()
    {
    }

    public LayoutNode(int x, int y,int width, int height)
    {
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
    }

    public int handleKey(int key)
    {
        return -1;
    }

    public int translateKey(int key)
    {
        return -1;
    }

    public void onShow()
    {
    }

    public void paint(Graphics g)
    {
    }

    /**
     * Order matters, since the parent step overwrites x and y and the own step subtracts from
     * them. Example: parent at (0,0) sized 100x50, node 40x20, both hows 2: the parent step gives
     * (50,50), the own step gives (30,30), centring the node on the parent's bottom edge.
     */
    public final void layoutAgainstParent(int parentHow, int ownHow)
    {
        applyParentAnchor(parentHow);
        applyAnchor(ownHow);
    }

    /**
     * Exact values 1, 2, 4 and 8 mean top-centre, bottom-centre, left-middle and right-middle.
     * Other values act as bits: 0x2 and 0x8 shift by the full height and width, and 0x10 centres.
     * So 0xA puts the node's bottom-right corner on the point.
     */
    private void applyAnchor(int how)
    {
        if (1 == how)
        {
            this.x -= this.width / 2;
            return;
        }

        if (2 == how)
        {
            this.x -= this.width / 2;
            this.y -= this.height;
            return;
        }

        if (4 == how)
        {
            this.y -= this.height / 2;
            return;
        }

        if (8 == how)
        {
            this.x -= this.width;
            this.y -= this.height / 2;
            return;
        }

        if ((how & 0x2) != 0)
          this.y -= this.height;

        if ((how & 0x8) != 0)
          this.x -= this.width;

        if ((how & 0x10) != 0)
        {
          this.x -= this.width / 2;
          this.y -= this.height / 2;
        }
    }

    protected static int[] anchorOffsets(int how, int[] bounds)
    {
        int[] offsets = new int[2];
        offsets[0] = 0;
        offsets[1] = 0;
        if ((how & 0x1) != 0)
          offsets[0] += bounds[2];

        if ((how & 0x2) != 0)
          offsets[1] += bounds[3];

        return offsets;
    }

    protected final void anchorToParent(int parentHow, int ownHow)
    {
        applyParentAnchor(parentHow);
        applyAnchor(ownHow);
    }

    private void applyParentAnchor(int how)
    {
        // Without a parent, x and y are kept and only the own-anchor shift applies.
        if (this.parent == null)
            return;

        if (1 == how)
        {
            this.x = (this.parent.x + this.parent.width / 2);
            this.y = this.parent.y;
            return;
        }

        if (2 == how)
        {
            this.x = (this.parent.x + this.parent.width / 2);
            this.y = (this.parent.y + this.parent.height);
            return;
        }

        if (4 == how)
        {
            this.x = this.parent.x;
            this.y = (this.parent.y + this.parent.height / 2);
            return;
        }

        if (8 == how)
        {
            this.x = (this.parent.x + this.parent.width);
            this.y = (this.parent.y + this.parent.height / 2);
            return;
        }

        if ((how & 0x1) != 0)
          this.y = this.parent.y;

        if ((how & 0x2) != 0)
          this.y = (this.parent.y + this.parent.height);

        if ((how & 0x4) != 0)
          this.x = this.parent.x;

        if ((how & 0x8) != 0)
          this.x = (this.parent.x + this.parent.width);

        if ((how & 0x10) != 0)
        {
          this.x = (this.parent.x + this.parent.width / 2);
          this.y = (this.parent.y + this.parent.height / 2);
        }
    }
}
