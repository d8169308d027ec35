/*
 * Steps through and draws one sequence of a TileMap2 sprite sheet, whose tables are indexed by
 * sequence, then frame, then part. advance is called once per tick; each frame waits for its hold
 * count before the index moves forward or backward. At the end the index wraps when loop is set,
 * otherwise finished is raised. draw renders every part of the current frame, combining the
 * caller's transform with each part's own flip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimation {

	/**
	 * Source of every table read here: imageIds, holdTicks, flips, xOffsets and yOffsets share the
	 * [sequence][frame][part] layout (holdTicks has no part level).
	 */
	private TileMap2 sheet;
	public boolean loop = true;
	public boolean finished = false;
	public boolean forward = true;
	public int sequence;
	private int frameIndex;
	/**
	 * Ticks left before the next frame change; it is loaded lazily from holdTicks.
	 */
	private int frameTicks;
	/**
	 * False until the first advance after construction or setFrame, which then loads frameTicks
	 * for the current frame.
	 */
	private boolean tickStarted;

	protected SpriteAnimation(TileMap2 sheet, int sequence) {
		this.sheet = sheet;
		this.sequence = sequence;
	}

	// Gets the number of frames in this sequence.
	public final int getFrameCount() {
		// The length of the per-frame array, which is the frame count of the sequence, not the
		// number of parts.
		return this.sheet.imageIds[this.sequence].length;
	}

	// Determines whether or not we are at the last frame for this sequence.
	public final boolean isLastFrame() {
		if (this.frameIndex == this.sheet.imageIds[this.sequence].length - 1) {
			return true;
		} else {
			return false;
		}
	}

	// Advance the animation.
	public final void advance() {
		if (!this.tickStarted) {
			// Loading the hold count here, not in setFrame, means a new frame always waits its
			// full hold.
			this.frameTicks = this.sheet.holdTicks[this.sequence][this.frameIndex];
			this.tickStarted = true;
		}

		if (this.forward) {
			// A frame with hold h stays on screen for h+1 calls: with h=2 the count goes 2, 1, 0,
			// and the index changes on the third call.
			if (this.frameTicks == 0) {
				if (this.frameIndex == this.sheet.imageIds[this.sequence].length - 1) {
					if (this.loop) {
						this.frameIndex = 0;
						this.frameTicks = this.sheet.holdTicks[this.sequence][this.frameIndex];
					} else {
						// The index stays on the last frame and frameTicks stays 0, so every later
						// call sets finished again.
						this.finished = true;
					}
				} else {
					this.frameIndex += 1;
					this.frameTicks = this.sheet.holdTicks[this.sequence][this.frameIndex];
				}
			} else {
				this.frameTicks -= 1;
			}
		} else if (this.frameTicks == 0) {
			// Backward play mirrors the forward branch; frame 0 is the end, and looping wraps to
			// the last frame.
			if (this.frameIndex == 0) {
				if (this.loop) {
					this.frameIndex = this.sheet.imageIds[this.sequence].length - 1;
					this.frameTicks = this.sheet.holdTicks[this.sequence][this.frameIndex];
				} else {
					this.finished = true;
				}
			} else {
				this.frameIndex -= 1;
				this.frameTicks = this.sheet.holdTicks[this.sequence][this.frameIndex];
			}
		} else {
			this.frameTicks -= 1;
		}
	}

	// Restarts the animation at the given frame.
	public final void setFrame(int frameIndex) {
		this.finished = false;
		this.frameIndex = frameIndex;
		// The index is not range-checked; an out-of-range frame fails on the next advance or draw.
		this.tickStarted = false;
	}
	
	public final int[] getBounds(int x, int y) {
		// Returns {xOffset, yOffset, width, height} of the first part of frame 0 of the sequence.
		return new int[] { this.sheet.xOffsets[this.sequence][0][0],
			   this.sheet.yOffsets[this.sequence][0][0], 
			   this.sheet.images.images[this.sheet.imageIds[this.sequence][0][0]].getWidth(),
			   this.sheet.images.images[this.sheet.imageIds[this.sequence][0][0]].getHeight(),
		};
	}
	

	// Draws the current frame at the given screen position.
	public final void draw(Graphics g, int x, int y, int transform) {
		int partCount = this.sheet.imageIds[this.sequence][this.frameIndex].length;
		for (int part = 0; part < partCount; part++) {
			// Bit 1 mirrors horizontally and bit 2 vertically; XOR with the part's flip means a
			// pre-flipped part is flipped back by a mirroring transform.
			int mirror = transform ^ this.sheet.flips[this.sequence][this.frameIndex][part];
			Image image = this.sheet.images.images[this.sheet.imageIds[this.sequence][this.frameIndex][part]];
			final short imageId = this.sheet.imageIds[this.sequence][this.frameIndex][part];
			final short width = this.sheet.images.widths[imageId];
			final short height = this.sheet.images.heights[imageId];

			int drawX;
			if ((transform & 1) != 0) {
				// Mirroring reflects the offset around the origin and subtracts the width so the
				// image lands on the other side: with xOff 4 and width 10, drawX is -14.
				drawX = -this.sheet.xOffsets[this.sequence][this.frameIndex][part] - width;
			} else {
				drawX = this.sheet.xOffsets[this.sequence][this.frameIndex][part];
			}

			int drawY;
			if ((transform & 2) != 0) {
				drawY = -this.sheet.yOffsets[this.sequence][this.frameIndex][part] - height;
			} else {
				drawY = this.sheet.yOffsets[this.sequence][this.frameIndex][part];
			}

			drawX += x;
			drawY += y;

			// Parts that lie wholly outside the 0..176 by 0..204 area are skipped.
			if (drawX > 176 || drawY > 204 || drawX + width < 0 || drawY + height < 0) {
				continue;
			}
						
			// Only mirror values 0 to 3 are handled; any other value draws nothing for that part.
			switch (mirror) {
			case 0:
				g.drawImage(image, drawX, drawY, 0);
				break;
			case 1:
				g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR, drawX, drawY, 0);
				break;
			case 2:
				g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 0);
				break;
			case 3:
				g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT180, drawX, drawY, 0);
				break;
			}
		}
	}
}
