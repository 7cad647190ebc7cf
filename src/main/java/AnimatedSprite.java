/*
 * Models a framed sprite placed in 8.8 fixed point on three axes: posX across, posY along, and
 * offsetY as a vertical offset that draw adds to posY. Position, size and padding are public
 * fields that Ball and other callers read and write directly. The getTop/getBottom,
 * getLeft/getRight and getTopY/getBottomY pairs turn those fields into box edges, which
 * collidesWith and collisionSides compare. draw converts the fixed-point position into pixels for
 * the current frame. moveToward keeps Bresenham error state across calls, and reset clears that
 * state.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite
{
    public SpriteImage[] frames;
    public int posX;
    public int posY;
    public int fixedWidth;
    public int fixedHeight;
    public int fixedDepth;
    public int halfWidth;
    public int halfHeight;
    public int boxTop;
    public int boxBottom;
    public short frameWidth;
    public short frameHeight;
    public int frame;
    public int velX;
    public int velY;
    public int offsetY;
    public int boxTopOffset;
    public int shiftX;
    public int shiftY;
    public boolean visible;
    public int padLeft;
    public int padRight;
    public int padTop;
    public int padBottom;
    public int impulseX;
    private int stepError;
    private boolean stepInitialized;
    private int targetXCache;
    private int targetYCache;

    /**
     * A non-null array must hold at least one frame, since frames[0] sets the size with a depth of
     * 6; with null frames every size field stays 0.
     */
    public AnimatedSprite(final SpriteImage[] frames) {
        this.visible = true;
        this.frames = frames;
        if (this.frames != null) {
            this.setSize(this.frames[0].width, this.frames[0].height, 6);
            this.frame = 0;
        }
    }

    // Sizes are kept in 8.8 fixed point.
    public void setSize(final int width, final int height, final int depth) {
        // For width 16 this gives fixedWidth 4096 and halfWidth 2048. boxTopOffset places the
        // frame fixedHeight above the anchor. boxTop and boxBottom, at minus and plus fixedDepth,
        // make getTopY lie depth above posY and getBottomY fall on posY itself.
        this.frameWidth = (short)width;
        this.frameHeight = (short)height;
        this.fixedWidth = this.frameWidth << 8;
        this.fixedHeight = this.frameHeight << 8;
        this.fixedDepth = depth << 8;
        this.halfWidth = this.fixedWidth >> 1;
        this.halfHeight = this.fixedHeight >> 1;
        this.boxTopOffset = -this.fixedHeight;
        this.boxTop = -this.fixedDepth;
        this.boxBottom = this.fixedDepth;
    }

    /**
     * Clears the cached target so the next moveToward restarts its error term, and zeroes every
     * velocity and offset. shiftX is set to minus half the width, so posX marks the horizontal
     * centre of the box and of the drawn frame.
     */
    public void reset() {
        this.stepInitialized = false;
        this.targetXCache = (this.targetYCache = 0);
        this.visible = true;
        this.impulseX = 0;
        this.velY = 0;
        this.offsetY = 0;
        this.velX = 0;
        this.shiftX = -(this.fixedWidth >> 1);
        this.shiftY = 0;
    }

    public int getTopPoint() {
        return this.posY - this.halfHeight;
    }

    /**
     * The fixed-point sums are formed before the shift, so fractions of several fields combine
     * before truncation; for example posX 2560 with shiftX -2048 gives pixel 2, and originX and
     * originY are then added in pixels.
     */
    public void draw(final Graphics graphics, final int originX, final int originY) {
        if (!this.visible) {
            return;
        }
        this.frames[this.frame].drawClipped(graphics, (this.posX + this.shiftX >> 8) + originX, (this.posY + this.offsetY + this.boxTopOffset + this.shiftY >> 8) + originY);
    }

    /**
     * Overlap test on all three axes with strict inequalities, so boxes that only share an edge do
     * not collide; each pad shrinks this box on its own side. The arithmetic matches the edge
     * getters, written out for this sprite and called on the other.
     */
    public boolean collidesWith(final AnimatedSprite animatedSprite) {
        return this.offsetY + this.boxTopOffset + this.padTop < animatedSprite.getBottom() && this.offsetY + this.fixedHeight + this.boxTopOffset - this.padBottom > animatedSprite.getTop() && this.posY + this.shiftY + this.boxTop < animatedSprite.getBottomY() && this.posY + this.shiftY + this.fixedDepth - this.boxBottom > animatedSprite.getTopY() && this.posX + this.shiftX + this.padLeft < animatedSprite.getRight() && this.posX + this.shiftX + this.fixedWidth - this.padRight > animatedSprite.getLeft();
    }

    // Bit flags telling on which sides this box lies apart from the other one.
    public int collisionSides(final AnimatedSprite animatedSprite) {
        // Bits 0x1 and 0x2 compare the offsetY extents. Bits 0x4 and 0x8 test against the other
        // box with its near edge moved in by half its width, and 0x10 and 0x20 against its posY
        // extent widened by its full fixedHeight, so a box can count as apart while still
        // overlapping a little. A result of 0 means none of the six separations holds.
        int sides = 0;
        if (this.getTop() >= animatedSprite.getBottom()) {
            sides |= 0x1;
        }
        if (this.getBottom() <= animatedSprite.getTop()) {
            sides |= 0x2;
        }
        if (this.getLeft() >= animatedSprite.getRight() - animatedSprite.halfWidth) {
            sides |= 0x4;
        }
        if (this.getRight() <= animatedSprite.getLeft() + animatedSprite.halfWidth) {
            sides |= 0x8;
        }
        if (this.getTopY() >= animatedSprite.getBottomY() - animatedSprite.fixedHeight) {
            sides |= 0x10;
        }
        if (this.getBottomY() <= animatedSprite.getTopY() + animatedSprite.fixedHeight) {
            sides |= 0x20;
        }
        return sides;
    }

    public int getTop() {
        return this.offsetY + this.boxTopOffset + this.padTop;
    }

    public int getBottom() {
        return this.offsetY + this.fixedHeight + this.boxTopOffset - this.padBottom;
    }

    public int getLeft() {
        return this.posX + this.shiftX + this.padLeft;
    }

    public int getRight() {
        return this.posX + this.shiftX + this.fixedWidth - this.padRight;
    }

    public int getTopY() {
        return this.posY + this.shiftY + this.boxTop;
    }

    public int getBottomY() {
        return this.posY + this.fixedDepth + this.shiftY - this.boxBottom;
    }

    /**
     * Returns true only on the call that wraps back to frame 0, so with four frames it returns
     * false three times and then true.
     */
    public boolean advanceFrame() {
        if (this.frame < this.frames.length - 1) {
            ++this.frame;
            return false;
        }
        this.frame = 0;
        return true;
    }

    /**
     * Works in whole pixels. The box spans posX plus or minus halfWidth across and posY minus
     * fixedHeight to posY along, ignoring shiftX, shiftY and offsetY. It is off when it lies
     * wholly left of viewX or above viewY, or starts more than 132 pixels right of viewX or 176
     * below viewY.
     */
    public boolean isOffScreen(final int viewX, final int viewY) {
        return this.posX + this.halfWidth >> 8 < viewX || this.posX - this.halfWidth >> 8 > viewX + 132 || this.posY >> 8 < viewY || this.posY - this.fixedHeight >> 8 > viewY + 176;
    }

    // Steps toward the target along a Bresenham line; returns false once within one step of it.
    public boolean moveToward(final int step, final int targetX, final int targetY) {
        // step, positions and target share the same 8.8 units, and the early exit needs both axes
        // to be within step.
        if (Math.abs(this.posX - targetX) < step && Math.abs(this.posY - targetY) < step) {
            return false;
        }
        // A new target discards the error term; otherwise the term carries across calls while dx
        // and dy are re-measured each time.
        if (this.targetXCache != targetX || this.targetYCache != targetY) {
            this.targetXCache = targetX;
            this.targetYCache = targetY;
            this.stepInitialized = false;
        }
        int dx;
        int stepX;
        if (targetX >= this.posX) {
            dx = targetX - this.posX;
            stepX = step;
        }
        else {
            dx = this.posX - targetX;
            stepX = -step;
        }
        int dy;
        int stepY;
        if (targetY >= this.posY) {
            dy = targetY - this.posY;
            stepY = step;
        }
        else {
            dy = this.posY - targetY;
            stepY = -step;
        }
        // The longer axis moves by step on every call, the shorter one only when the error is
        // non-negative. With dx 8 and dy 4 the error starts at 0, so the first call moves both
        // axes and leaves it at 0 - 16 + 8 = -8, and the next call moves only along x.
        if (dx >= dy) {
            final int twiceDy = dy << 1;
            if (!this.stepInitialized) {
                this.stepInitialized = true;
                this.stepError = twiceDy - dx;
            }
            if (this.stepError >= 0) {
                this.posY += stepY;
                this.stepError -= dx << 1;
            }
            this.stepError += twiceDy;
            this.posX += stepX;
        }
        else {
            final int twiceDx = dx << 1;
            if (!this.stepInitialized) {
                this.stepInitialized = true;
                this.stepError = twiceDx - dy;
            }
            if (this.stepError >= 0) {
                this.posX += stepX;
                this.stepError -= dy << 1;
            }
            this.stepError += twiceDx;
            this.posY += stepY;
        }
        return true;
    }
}
