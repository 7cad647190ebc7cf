/*
 * Simulates the ball in 8.8 fixed point. move adds velX to posX, impulseX to posY and velY to
 * offsetY, then handles the field edges, the goal boxes, ground bounce and friction. update ticks
 * the timers and lets one pressed key steer the ball, through applyForce, during the last frames
 * of a launch's stun period. When the ball crosses the pitch lines it arms a throw-in, goal kick
 * or corner timer that later calls the matching MatchScreen method. launch records the kick's
 * direction in collisionFlags, which applyForce compares with the key's direction. The ball reads
 * and writes MatchScreen fields such as dirty, goalInFront, ballInFront and excludedPlayer.
 */
import javax.microedition.lcdui.Graphics;

public class Ball extends AnimatedSprite
{
    private SpriteImage image;
    private int gravity;
    private int collisionFlags;
    private int contactState;
    private int cornerTimer;
    private int goalKickTimer;
    private int throwInTimer;
    public int hitCount;
    public int bounceCount;
    public int stunTimer;
    public int cooldown;
    public int invulnTimer;
    public int targetX;
    public int hitX;
    public int startX;
    public int startY;
    private int prevX;
    private int prevY;
    private final int accelX;
    private final int accelY;
    private MatchScreen canvas;

    /**
     * x and y arrive in pixels and are stored in 8.8 as the start position that reset returns to.
     * gravity, which move subtracts from velX and impulseX on the ground, is 40 when
     * particlesDisabled is set and 55 otherwise.
     */
    public Ball(final MatchScreen canvas, final SpriteImage[] frames, final SpriteImage image, final int x, final int y) {
        super(frames);
        this.accelX = 110;
        this.accelY = 50;
        this.image = image;
        this.canvas = canvas;
        this.startX = x << 8;
        this.startY = y << 8;
        this.gravity = (MatchScreen.particlesDisabled ? 40 : 55);
        this.reset();
    }

    /**
     * Returns the ball to its start and clears every timer and counter. stunTimer -20 is the value
     * at which update's countdown rests, and contactState -1 is the state from which move decides
     * how the ball first meets a goal box.
     */
    public void reset() {
        super.reset();
        this.prevX = (this.posX = this.startX);
        this.prevY = (super.posY = this.startY);
        this.stunTimer = -20;
        this.collisionFlags = 0;
        this.contactState = -1;
        this.cornerTimer = (this.goalKickTimer = (this.throwInTimer = 0));
        this.hitCount = (this.bounceCount = 0);
        this.invulnTimer = 0;
    }

    /**
     * Each frame the timers tick first, then steering runs, then move(). Only one of the throw-in,
     * goal kick and corner timers is serviced per frame, in that order. Each fires its callback
     * once, on the frame it reaches zero.
     */
    public void update(final int keys)
    {
        if (this.invulnTimer > 0) {
            --this.invulnTimer;
        }
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        // A launch sets stunTimer, and steering starts once the decremented value drops below 10;
        // stunTimer 30 therefore gives 20 frames without steering and then 10 with it. Push is 150
        // in gameState 8, 10 or 11 and 50 otherwise, while lift is always 110.
        if (this.stunTimer > 0) {
            if (--this.stunTimer < 10) {
                if (this.canvas.gameState == 8 || this.canvas.gameState == 10 || this.canvas.gameState == 11) {
                    this.applyForce(keys, 150, 110);
                }
                else {
                    this.applyForce(keys, 50, 110);
                }
            }
        }
        else if (this.stunTimer > -20) {
            // After the stun ends the timer keeps counting down from 0 and stops at -20, the value
            // reset also uses.
            --this.stunTimer;
        }
        // The restart timers are serviced after move, so a timer that move arms at 25 already
        // reaches 24 in the same call, and its callback fires on the 25th update counting that
        // one.
        this.move();
        if (this.throwInTimer > 0) {
            if (--this.throwInTimer == 0) {
                this.canvas.startThrowIn();
            }
        }
        else if (this.goalKickTimer > 0) {
            if (--this.goalKickTimer == 0) {
                // When sessionType is -1, strings[124] is shown and the ball goes to players[11]
                // or players[0], depending on which half of fieldHeightFixed hitX lies in. Any
                // other sessionType calls resetAfterPlay instead.
                if (this.canvas.sessionType != -1) {
                    this.canvas.resetAfterPlay();
                }
                else if (this.hitX < this.canvas.fieldHeightFixed >> 1) {
                    this.canvas.showMessage(GameMidlet.strings[124]);
                    this.canvas.passBall(this.canvas.players[11], 0);
                }
                else {
                    this.canvas.showMessage(GameMidlet.strings[124]);
                    this.canvas.passBall(this.canvas.players[0], 0);
                }
            }
        }
        else if (this.cornerTimer > 0 && --this.cornerTimer == 0) {
            this.canvas.startCorner();
        }
    }

    // Steers the ball in flight from the pressed key, relative to its launch direction.
    private void applyForce(final int keys, int push, final int lift) {
        // keys must equal one key bit exactly: holdKey ORs held keys together, so a combination
        // matches no case and steers nothing. Directions use the layout launch builds in
        // collisionFlags, with 0x1 and 0x2 for the impulseX signs and 0x8 and 0x10 for the velX
        // signs. Diagonal keys set one bit of each, for example 32 gives 8 | 1.
        int direction = 0;
        switch (keys) {
        case 2:
            direction = 1;
            break;
        case 4:
            direction = 2;
            break;
        case 8:
            direction = 8;
            break;
        case 16:
            direction = 16;
            break;
        case 32:
            direction = 9;
            break;
        case 128:
            direction = 10;
            break;
        case 64:
            direction = 17;
            break;
        case 256:
            direction = 18;
            break;
        }
        if (direction != 0) {
            // A launch with a velX sign but no impulseX sign is steered sideways. The key's
            // 0x1/0x2 bits push impulseX, and its 0x8/0x10 bits are compared with the launch's
            // velX sign: a match adds half the lift to velY, an opposing key subtracts it. A
            // launch with neither sign is not steered at all.
            if ((this.collisionFlags & 0x1) == 0x0 && (this.collisionFlags & 0x2) == 0x0) {
                if ((this.collisionFlags & 0x8) != 0x0 || (this.collisionFlags & 0x10) != 0x0) {
                    if ((direction & 0x1) != 0x0) {
                        this.impulseX -= push;
                        --this.bounceCount;
                    }
                    else if ((direction & 0x2) != 0x0) {
                        this.impulseX += push;
                        ++this.bounceCount;
                    }
                    // Example: launched with velX above 0 (flags 0x10), key 128 gives direction
                    // 10. impulseX rises by push and bounceCount by one; then component 1 differs
                    // from the flags' 2, so velY falls by 55 and hitCount drops by one.
                    final int component = direction >> 3 & 0x3;
                    if (component == (this.collisionFlags >> 3 & 0x3)) {
                        this.velY += lift >> 1;
                        this.hitCount += 1;
                    }
                    else if (component != 0) {
                        this.velY -= lift >> 1;
                        this.hitCount -= 1;
                    }
                }
            }
            else {
                // Once the launch had an impulseX sign the roles swap: the key's 0x8/0x10 bits
                // push velX, and its 0x1/0x2 bits are compared with the launch's impulseX sign.
                if ((direction & 0x8) != 0x0) {
                    this.velX -= push;
                    --this.bounceCount;
                }
                else if ((direction & 0x10) != 0x0) {
                    this.velX += push;
                    ++this.bounceCount;
                }
                final int component = direction & 0x3;
                if (component == (this.collisionFlags & 0x3)) {
                    this.velY += lift >> 1;
                    this.hitCount += 1;
                }
                else if (component != 0) {
                    this.velY -= lift >> 1;
                    this.hitCount -= 1;
                }
            }
        }
    }

    /**
     * True only while no restart timer is running. move checks this before arming any of them, so
     * a timer in progress is never re-armed or replaced.
     */
    public boolean canAct() {
        return this.throwInTimer == 0 && this.cornerTimer == 0 && this.goalKickTimer == 0;
    }

    /**
     * Replaces the motion and derives collisionFlags from the signs: velX below 0 sets 0x8 and
     * above 0 sets 0x10; impulseX above 0 sets 0x2 and below 0 sets 0x1; a zero component sets
     * neither. Position, offsetY and contactState are left as they are.
     */
    public void launch(final int velX, final int impulseX, final int velY, final int stunTimer, final int invulnTimer)
    {
        this.velX = velX;
        this.impulseX = impulseX;
        this.velY = velY;
        this.collisionFlags = 0;
        if (this.velX < 0) {
            this.collisionFlags |= 0x8;
        }
        else if (this.velX > 0) {
            this.collisionFlags |= 0x10;
        }
        if (this.impulseX > 0) {
            this.collisionFlags |= 0x2;
        }
        else if (this.impulseX < 0) {
            this.collisionFlags |= 0x1;
        }
        this.stunTimer = stunTimer;
        this.hitCount = 0;
        this.bounceCount = 0;
        this.invulnTimer = invulnTimer;
    }

    /**
     * Draws the single image at the ground position in pixels, nudged by -1 and -2, without
     * offsetY or the shift fields that draw uses, so it does not rise with the ball's height.
     */
    public void drawSprite(final Graphics graphics, final int originX, final int originY) {
        if (!this.visible) {
            return;
        }
        this.image.drawClipped(graphics, (this.posX >> 8) + originX - 1, (super.posY >> 8) + originY - 2);
    }

    public void move() {
        // prevX and prevY keep the position from before this frame's step, for the whole-pixel
        // comparison that decides whether to advance the animation.
        this.prevX = this.posX;
        this.prevY = super.posY;
        this.posX += super.velX;
        super.posY += super.impulseX;
        super.offsetY += super.velY;
        // Edge, goal and restart checks are skipped while gameState is 6 or cooldown is running;
        // the ground handling below them always runs.
        if (this.canvas.gameState != 6 && this.cooldown == 0) {
            // The outer field edges reflect velX and clamp posX. Only inside them can the ball's
            // half width crossing pitchLeft or the far side line arm a throw-in, and only between
            // pitchTop and pitchFarCorner with no timer running. targetX records the side line and
            // hitX the posY where the ball crossed it.
            if (this.posX < 0) {
                super.velX = -super.velX;
                this.posX = 0;
            }
            else if (this.posX > this.canvas.fieldWidthFixed) {
                super.velX = -super.velX;
                this.posX = this.canvas.fieldWidthFixed;
            }
            else if (this.posX - super.halfWidth < this.canvas.pitchLeft) {
                if (this.canAct() && super.posY > this.canvas.pitchTop && super.posY < this.canvas.pitchFarCorner) {
                    this.canvas.dirty = false;
                    this.throwInTimer = 25;
                    this.targetX = this.canvas.pitchLeft;
                    this.hitX = super.posY;
                    MainCanvas.playMusic(9);
                }
            }
            else if (this.posX + super.halfWidth > this.canvas.pitchLeft + this.canvas.pitchWidthFixed && this.canAct() && super.posY > this.canvas.pitchTop && super.posY < this.canvas.pitchFarCorner) {
                this.canvas.dirty = false;
                this.throwInTimer = 25;
                this.targetX = this.canvas.pitchLeft + this.canvas.pitchWidthFixed;
                this.hitX = super.posY;
                MainCanvas.playMusic(9);
            }
            // These posY bounds reflect impulseX only while -offsetY is below 4096, less than 16
            // pixels in 8.8; a higher ball passes over them.
            if (super.posY < this.canvas.maxSpeed) {
                if (super.posY > 0 && -super.offsetY < 4096) {
                    super.impulseX = -super.impulseX;
                }
            }
            else if (super.posY > this.canvas.bottomBannerFixed && super.posY < this.canvas.fieldHeightFixed && -super.offsetY < 4096) {
                super.impulseX = -super.impulseX;
            }
            // The goal is the receiver here, so collisionSides compares the goal's edges against
            // the ball's. While contactState is -1, the first contact decides the state. A ball
            // wholly past the goal's top on the offsetY axis gives -2, one beyond its left or
            // right edge gives 3, and one inside on every axis scores through onShotScored and
            // gives 0. States -2 and 3 last until the ball leaves both goal regions, so such a
            // pass cannot score.
            if (super.posY <= this.canvas.homeGoal.posY) {
                final int collisionSides = this.canvas.homeGoal.collisionSides(this);
                if (this.contactState == -1) {
                    if ((collisionSides & 0x1) != 0x0) {
                        this.contactState = -2;
                        this.canvas.goalInFront = true;
                    }
                    else if ((collisionSides & 0x8) != 0x0 || (collisionSides & 0x4) != 0x0) {
                        this.contactState = 3;
                    }
                    else if (collisionSides == 0) {
                        this.canvas.onShotScored(0);
                        this.canvas.goalInFront = false;
                        this.contactState = 0;
                    }
                }
                // With contactState 0 the ball is kept inside the box. Each side it reaches clamps
                // it back in and cuts velX or impulseX to a quarter and reverses it, so velX 400
                // becomes -100. At the top edge velY is reversed without damping.
                if (this.contactState == 0) {
                    if ((collisionSides & 0x1) != 0x0) {
                        super.offsetY = this.canvas.homeGoal.getTop();
                        super.velY = -super.velY;
                    }
                    if ((collisionSides & 0x4) != 0x0) {
                        this.posX = this.canvas.homeGoal.getLeft() + super.halfWidth;
                        super.velX >>= 2;
                        super.velX = -super.velX;
                    }
                    if ((collisionSides & 0x8) != 0x0) {
                        this.posX = this.canvas.homeGoal.getRight() - super.halfWidth;
                        super.velX >>= 2;
                        super.velX = -super.velX;
                    }
                    // The home goal stops the ball at its posY edge through bit 0x10 and the away
                    // goal through 0x20, each placing the ball a full fixedHeight inside that
                    // edge.
                    if ((collisionSides & 0x10) != 0x0) {
                        super.posY = this.canvas.homeGoal.getTopY() + super.fixedHeight;
                        super.impulseX >>= 2;
                        super.impulseX = -super.impulseX;
                    }
                }
            }
            else if (super.posY - super.halfHeight >= this.canvas.awayGoal.posY - this.canvas.awayGoal.halfHeight) {
                final int collisionSides = this.canvas.awayGoal.collisionSides(this);
                if (this.contactState == -1) {
                    if ((collisionSides & 0x1) != 0x0) {
                        this.contactState = -2;
                        this.canvas.ballInFront = true;
                    }
                    else if ((collisionSides & 0x8) != 0x0 || (collisionSides & 0x4) != 0x0) {
                        this.contactState = 3;
                    }
                    else if (collisionSides == 0) {
                        this.canvas.onShotScored(1);
                        this.canvas.ballInFront = false;
                        this.contactState = 0;
                    }
                }
                if (this.contactState == 0) {
                    if ((collisionSides & 0x1) != 0x0) {
                        super.offsetY = this.canvas.awayGoal.getTop();
                        super.velY = -super.velY;
                    }
                    if ((collisionSides & 0x4) != 0x0) {
                        this.posX = this.canvas.awayGoal.getLeft() + super.halfWidth;
                        super.velX >>= 2;
                        super.velX = -super.velX;
                    }
                    if ((collisionSides & 0x8) != 0x0) {
                        this.posX = this.canvas.awayGoal.getRight() - super.halfWidth;
                        super.velX >>= 2;
                        super.velX = -super.velX;
                    }
                    if ((collisionSides & 0x20) != 0x0) {
                        super.posY = this.canvas.awayGoal.getBottomY() - super.fixedHeight;
                        super.impulseX >>= 2;
                        super.impulseX = -super.impulseX;
                    }
                }
            }
            else {
                // Away from both goal regions the flags return to goalInFront true and ballInFront
                // false, and the goal test becomes undecided again.
                this.canvas.goalInFront = true;
                this.canvas.ballInFront = false;
                this.contactState = -1;
            }
            // Beyond an end line without a scoring entry, side 0 past pitchTop or side 1 past
            // pitchFarCorner starts the goal kick timer. The opposite pairing starts the corner
            // timer.
            if (this.contactState != 0) {
                if (super.posY < this.canvas.pitchTop) {
                    if (this.canvas.shooter.side == 0) {
                        if (this.canAct()) {
                            MainCanvas.playMusic(9);
                            this.canvas.dirty = false;
                            this.goalKickTimer = 25;
                            // + and - bind tighter than <<, so the shift applies to the whole
                            // pixel sum. With centerX 66, eighthWidth 16 and frameWidth 6, the
                            // target on the right half is (66 + 16 - 6) << 8 = 19456. hitX lies
                            // sixteenthHeight in from pitchTop when posY is in the first half of
                            // fieldHeightFixed; otherwise it is the same distance in from the far
                            // end, plus fixedHeight.
                            this.targetX = ((this.posX > this.canvas.fieldWidthFixed >> 1) ? (this.canvas.centerX + MatchScreen.eighthWidth - this.frameWidth << 8) : (this.canvas.centerX - MatchScreen.eighthWidth + this.frameWidth << 8));
                            this.hitX = ((super.posY < this.canvas.fieldHeightFixed >> 1) ? (this.canvas.pitchTop + (MatchScreen.sixteenthHeight << 8)) : (this.canvas.pitchTop + this.canvas.pitchHeightFixed - (MatchScreen.sixteenthHeight << 8) + super.fixedHeight));
                        }
                    }
                    else if (this.canAct()) {
                        MainCanvas.playMusic(9);
                        this.canvas.dirty = false;
                        this.cornerTimer = 25;
                        // A corner starts on the side of the pitch nearer posX, half a width in
                        // from that line, and half a height in from pitchTop.
                        this.targetX = ((this.posX < this.canvas.fieldWidthFixed >> 1) ? (super.halfWidth + this.canvas.pitchLeft) : (this.canvas.pitchLeft + this.canvas.pitchWidthFixed - super.halfWidth));
                        this.hitX = this.canvas.pitchTop + super.halfHeight;
                    }
                }
                else if (super.posY - super.fixedHeight > this.canvas.pitchFarCorner) {
                    // The far-end test subtracts fixedHeight, so the whole ball must be past
                    // pitchFarCorner before a timer is armed.
                    if (this.canvas.shooter.side == 1) {
                        if (this.canAct()) {
                            this.canvas.dirty = false;
                            this.goalKickTimer = 25;
                            this.targetX = ((this.posX > this.canvas.fieldWidthFixed >> 1) ? (this.canvas.centerX + MatchScreen.eighthWidth - this.frameWidth << 8) : (this.canvas.centerX - MatchScreen.eighthWidth + this.frameWidth << 8));
                            this.hitX = ((super.posY < this.canvas.fieldHeightFixed >> 1) ? (this.canvas.pitchTop + (MatchScreen.sixteenthHeight << 8)) : (this.canvas.pitchTop + this.canvas.pitchHeightFixed - (MatchScreen.sixteenthHeight << 8) + super.fixedHeight));
                        }
                    }
                    else if (this.canAct()) {
                        this.canvas.dirty = false;
                        this.cornerTimer = 25;
                        this.targetX = ((this.posX < this.canvas.fieldWidthFixed >> 1) ? (super.halfWidth + this.canvas.pitchLeft) : (this.canvas.pitchLeft + this.canvas.pitchWidthFixed - super.halfWidth));
                        // Here the corner sits half a height inside the far end of the pitch.
                        this.hitX = this.canvas.pitchTop + this.canvas.pitchHeightFixed - super.halfHeight;
                    }
                }
            }
        }
        // ground contact: damp the bounce and slow the ball down
        if (super.offsetY > 0) {
            // A positive offsetY means the ball has gone below the ground, so it lands:
            // excludedPlayer is cleared and offsetY is pinned to 0.
            if (this.canvas.excludedPlayer != null) {
                this.canvas.excludedPlayer = null;
            }
            super.offsetY = 0;
            // velY keeps half of itself with particlesDisabled and a quarter otherwise, so 800
            // becomes 400 or 200. velX and impulseX keep three quarters, so 400 becomes 300. A
            // remaining positive velY below 110 is zeroed so the ball settles; any other positive
            // velY is reversed into the rebound.
            if (MatchScreen.particlesDisabled) {
                super.velY >>= 1;
            }
            else {
                super.velY = (super.velY >> 1) - (super.velY >> 2);
            }
            super.velX = (super.velX >> 2) + (super.velX >> 1);
            super.impulseX = (super.impulseX >> 2) + (super.impulseX >> 1);
            if (super.velY > 0) {
                if (super.velY < 110) {
                    super.velY = 0;
                }
                super.velY = -super.velY;
            }
            return;
        }
        if (super.velY != 0) {
            // Each airborne frame adds 110 to a non-zero velY, while a ball with velY 0 gains
            // nothing.
            super.velY += 110;
        }
        // offsetY is never positive here, so the shift gives 0 only for offsetY 0, and friction
        // acts only on a ball on the ground. It reduces velX and impulseX toward zero by gravity
        // without crossing zero: velX 100 with gravity 55 goes to 45 and then to 0.
        if (super.offsetY >> 8 == 0) {
            if (super.velX > 0) {
                super.velX -= this.gravity;
                if (super.velX < 0) {
                    super.velX = 0;
                }
            }
            else if (super.velX < 0) {
                super.velX += this.gravity;
                if (super.velX > 0) {
                    super.velX = 0;
                }
            }
            if (super.impulseX > 0) {
                super.impulseX -= this.gravity;
                if (super.impulseX < 0) {
                    super.impulseX = 0;
                }
            }
            else if (super.impulseX < 0) {
                super.impulseX += this.gravity;
                if (super.impulseX > 0) {
                    super.impulseX = 0;
                }
            }
        }
        // The animation advances only when the whole-pixel position changed this frame, so a slow
        // ball keeps its frame.
        if (this.posX >> 8 != this.prevX >> 8 || super.posY >> 8 != this.prevY >> 8) {
            this.advanceFrame();
        }
    }
}
