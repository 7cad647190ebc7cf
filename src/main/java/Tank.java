/**
 * Drives one match player sprite: its movement, animation, ball contact, charges, dives and kicks,
 * all in fixed-point coordinates with 8 fractional bits (256 per whole unit). tick runs a tank
 * without key input and tickWithInput runs one with keys, while runScript, runAttackScript,
 * runThrowInScript, chase, pursue, guard and runTo handle set moves and positioning. Tanks
 * coordinate only through shared MatchScreen and Ball fields: activePlayer is the holder, shooter
 * the last kicker, lastTouched and selectedPlayers are kept per side, and players holds each
 * side's eleven tanks from index side * 11. The frameSequence reference is the facing;
 * applyFrameVelocity turns it into a step, and updateFrame derives it from movement since lastX
 * and lastY. The sine and inverse tangent tables are static and are read on first construction.
 */
public class Tank extends AnimatedSprite {

    /**
     * Match state shared by all tanks; most decisions here read or write its activePlayer,
     * shooter, lastTouched, selectedPlayers and gameState fields.
     */
    private MatchScreen level;
    /**
     * The ball. Every chase, push, grab, dive and launch in this class acts on it, and its
     * impulseX serves as its Y speed alongside velX for X.
     */
    private Ball target;
    public String name;
    /**
     * Per-tick walking step in fixed-point. Assign it through setSpeed so turnSpeed stays in step
     * with it.
     */
    public int speed;
    /**
     * Range of the random extra pause that chooseMove adds to delayTimer, on top of 7 ticks.
     */
    public int fireRate;
    /**
     * Step used for facing-based kicks, dashes and charges. Assign it through setMoveStep so drift
     * stays three quarters of it.
     */
    public int moveStep;
    /**
     * Per-axis step that applyFrameVelocity uses for the four diagonal facings.
     */
    private int drift;
    /**
     * Per-axis step that handleInput and throwIn use for diagonal movement, three quarters of
     * speed.
     */
    private int turnSpeed;
    /**
     * Ticks of possession left. pushTarget sets it to 5 on each ground touch, and when the
     * countdown reaches 0 activePlayer is cleared, so a holder that stops touching the ball loses
     * it five countdown ticks later.
     */
    public int lockTimer;
    /**
     * Set to 3 by each moveBy and lowered once per handleInput call, so it is nonzero only just
     * after a keyed step. The fire key without the ball starts a charge only then.
     */
    public int cooldown;
    /**
     * True while a charge runs. Both tick methods then only call advance until friction stops the
     * tank.
     */
    public boolean ramming;
    /**
     * True from tryRam until recoil lands the tank again. tickWithInput then only calls recoil.
     */
    public boolean dashing;
    /**
     * Set to 20 by knockDown and counted by updateDeath. Any nonzero value makes a tick do nothing
     * else, and teammates with a nonzero value are never picked as pass receivers.
     */
    public int deathTimer;
    /**
     * Nonzero once a dash has hit the ball or missed it, after which recoil only runs the fall. It
     * is only ever tested against zero.
     */
    public int recoilTimer;
    /**
     * Position at the end of the previous tick. updateFrame compares the current position with it
     * to choose a facing.
     */
    public int lastX;
    public int lastY;
    /**
     * Last per-tick displacement in fixed-point. Shots and passes scale it, and it keeps its value
     * between ticks until something overwrites it; applyFrameVelocity sets it from the facing
     * before most launches.
     */
    public int moveX;
    public int moveY;
    /**
     * Role index 0 to 10. Kind 0 takes a per-side zone and plays through seekTarget within the
     * home goal's span. The other kinds share zones that are mirrored by side, and kinds 3 to 10
     * get their own pursue and pass rules.
     */
    public int kind;
    /**
     * Fixed-point kickoff spot computed by setSide; syncPosition copies it to the position.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Two fixed-point waypoints per kind, computed by setSide. chase uses near when this side
     * kicked last and far otherwise, and pursue also uses them for some kinds.
     */
    private int nearX;
    private int nearY;
    private int farX;
    private int farY;
    /**
     * Either 0 or 1, used to index the per-side arrays. Side 0 attacks toward smaller Y and side 1
     * toward larger Y, which the mirrored positions and shot checks follow.
     */
    public int side;
    /**
     * Fixed-point rectangle the tank keeps to, set by setZone. zoneBottom, centerX and centerY are
     * cached from the other four.
     */
    public int zoneLeft;
    public int zoneTop;
    public int zoneWidth;
    public int zoneHeight;
    public int centerX;
    public int centerY;
    public int zoneBottom;
    /**
     * Position within frameSequence that updateFrame advances. moveTo uses it as a 0/1 toggle
     * instead.
     */
    private int frameIndex;
    /**
     * Lowered every tick. Once it is below zero, updateFrame shows the next frame and reloads 3,
     * so a walking tank changes frame every fourth tick. throwIn runs its own 0 to 8 cycle on it.
     */
    public int animTimer;
    /**
     * Set to 5 on each animated step. updateFacing re-aims at the ball only after it drops below
     * zero, so a tank keeps its walking facing for a few ticks after it stops.
     */
    private int repathTimer;
    /**
     * Each array lists the sprite frame numbers that updateFrame cycles through. Code compares
     * them by reference (frameSequence == U), so frameSequence must always point at one of these constants and
     * never at a copy.
     */
    public static final byte[] D = {0, 1, 0, 2};
    public static final byte[] U = {3, 4, 3, 5};
    public static final byte[] R = {6, 7};
    public static final byte[] L = {8, 9};
    public static final byte[] UR = {10, 11, 10, 12};
    public static final byte[] UL = {13, 14, 13, 15};
    public static final byte[] DR = {16, 17, 16, 18};
    public static final byte[] DL = {19, 20, 19, 21};
    public static final byte[] KR = {22, 23, 24, 25};
    public static final byte[] KL = {26, 27, 28, 29};
    public static final byte[] KB = {32, 33, 34};
    public static final byte[] KT = {35, 36, 37};
    /**
     * Current facing. It drives the animation and, through applyFrameVelocity and the facing
     * checks in shots, the kick direction.
     */
    public byte[] frameSequence;
    /**
     * Counted down each tick. The support and line-holding moves in behaveIdle only run while it
     * is 0.
     */
    private int delayTimer;
    private int evadeTimer;
    /**
     * Dive and deflection state for kind 0. A positive value counts the dive steps left, -1 marks
     * a fresh deflection, -2 to -9 is a recovery count, and 0 is idle.
     */
    public int rotateState;
    /**
     * Predicted ball position, set by seekTarget, that rotate dives toward.
     */
    private int aimX;
    private int aimY;
    /**
     * Ticks that a caught ball is held; fallBack releases it when this reaches 0.
     */
    public int pauseTimer;
    /**
     * While nonzero, updateAttacking repeats the last step instead of steering again.
     */
    private int repositionTimer;
    /**
     * Ticks until the holder's next pass decision, reloaded as 5 plus randomAbs(20). A value below
     * 5 also widens the shooting area.
     */
    private int idleTimer;
    /**
     * Step counter shared by all three script methods, so one tank's scripts all advance the same
     * count.
     */
    private short stepIndex;
    /**
     * Fixed-point point the holder runs toward in updateAttacking. X is the goal's X plus
     * randomBelow(halfWidth); Y lies one thirty-second of the pitch inside the end this side
     * attacks.
     */
    private int homeX;
    private int homeY;
    /**
     * Raised when advance calls a foul: set to 2 for a kind 0 victim and incremented otherwise.
     */
    public byte cards;
    /**
     * When true, both tick methods return at once and runTo reports arrival.
     */
    public boolean destroyed;
    /**
     * Shared by all tanks and filled on first construction. sinDeg reads entries 0 to 89 as the
     * sine of that many degrees.
     */
    private static short[] sinTable;
    /**
     * Read by angleBetween with an index built from two tenths-shares, 0 to 99, each entry giving
     * an angle within one quadrant.
     */
    private static byte[] invTanTable;

    /**
     * ball stays this tank's target for its whole life. setSide runs last because it reads level
     * and kind.
     */
    public Tank(MatchScreen level, SpriteImage[] frames, Ball ball, int kind, int side, String name) {
        super(frames);
        this.level = level;
        this.target = ball;
        this.name = name;
        this.kind = kind;
        // Only the first construction reads the resource. Masking with 255 keeps each sine byte
        // unsigned, 0 to 255, so values above 127 do not turn negative.
        if (sinTable == null) {
            GameScreen.openResource("/res.bin");
            byte[] sinBytes = GameScreen.readResource("SIN");
            sinTable = new short[sinBytes.length];
            for (int x = 0; x < sinBytes.length; x++) {
                sinTable[x] = (short) (sinBytes[x] & 255);
            }
            invTanTable = GameScreen.readResource("INV_TAN");
        }
        setSide(side);
    }

    /**
     * Example: moveStep 200 gives drift 100 + 50 = 150, so a diagonal kick moves 150 on each axis.
     */
    public void setMoveStep(int moveStep) {
        this.moveStep = moveStep;
        this.drift = (this.moveStep >> 1) + (this.moveStep >> 2);
    }

    /**
     * Example: speed 400 gives turnSpeed 200 + 100 = 300 per axis on diagonals.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
        this.turnSpeed = (this.speed >> 1) + (this.speed >> 2);
    }

    /**
     * Computes zone, waypoints and kickoff spot for the current kind and side. reset does not
     * recompute them.
     */
    public void setSide(int side) {
        this.side = side;
        // Kind 0 uses zone entry 0 or 11 by side, already placed for that side. Every other kind
        // reads its own entry and is mirrored below for side 1.
        if (this.kind != 0) {
            setZone(MatchScreen.zoneBounds[this.kind]);
        } else {
            setZone(MatchScreen.zoneBounds[0 + (this.side * 11)]);
        }
        // Both waypoints start at the pitch origin in whole units; each case then adds offsets or
        // replaces them.
        this.nearX = this.farX = MatchScreen.pitchOriginX;
        this.nearY = this.farY = MatchScreen.pitchOriginY;
        // Inside this switch every value is in whole units. Fields taken from the hit box or
        // homeGoal are fixed-point and are shifted right by 8 to match, so setZone must run
        // first. A kind outside 0..10 keeps spawn 0 and both points at the pitch origin.
        switch (this.kind) {
            case 0:
                this.spawnX = this.level.centerX;
                this.spawnY = -MatchScreen.halfHeight;
                break;
            case 1:
                this.spawnX = this.level.centerX - MatchScreen.eighthWidth;
                this.spawnY = 0;
                this.nearX += MatchScreen.eighthWidth;
                this.nearY += MatchScreen.eighthHeight;
                this.farX = this.centerX >> 8;
                this.farY += MatchScreen.halfHeight + MatchScreen.quarterHeight;
                break;
            case 2:
                this.spawnX = this.level.centerX + MatchScreen.eighthWidth;
                this.spawnY = 0;
                this.nearX += MatchScreen.pitchWidth - (MatchScreen.eighthWidth + MatchScreen.sixteenthWidth);
                this.nearY += MatchScreen.eighthHeight;
                this.farX = this.centerX >> 8;
                this.farY += MatchScreen.halfHeight + MatchScreen.quarterHeight;
                break;
            case 3:
                this.spawnX = MatchScreen.pitchOriginX + MatchScreen.eighthWidth;
                this.spawnY = -MatchScreen.sixteenthHeight;
                this.farX += MatchScreen.quarterHeight;
                this.farY += MatchScreen.eighthHeight - MatchScreen.thirtySecondHeight;
                break;
            case 4:
                this.spawnX = this.level.centerX - (MatchScreen.eighthWidth + MatchScreen.thirtySecondWidth);
                this.spawnY = -MatchScreen.eighthHeight;
                this.nearX = (this.level.homeGoal.posX - this.level.homeGoal.halfWidth) >> 8;
                this.nearY += MatchScreen.thirtySecondHeight + (MatchScreen.thirtySecondHeight >> 1);
                this.farX += MatchScreen.spanX;
                this.farY += MatchScreen.quarterHeight + MatchScreen.sixteenthHeight;
                break;
            case 5:
                this.spawnX = this.level.centerX + MatchScreen.eighthWidth + MatchScreen.thirtySecondWidth;
                this.spawnY = -MatchScreen.eighthHeight;
                this.nearX = (this.level.homeGoal.posX) >> 8;
                this.nearY += MatchScreen.sixteenthHeight;
                this.farX = (this.centerX) >> 8;
                this.farY = (this.level.fieldHeightFixed - this.centerY) >> 8;
                break;
            case 6:
                this.spawnX = MatchScreen.pitchOriginX + MatchScreen.pitchWidth - MatchScreen.eighthWidth;
                this.spawnY = -MatchScreen.sixteenthHeight;
                this.nearX = (this.level.homeGoal.posX + this.level.homeGoal.halfWidth) >> 8;
                this.nearY += MatchScreen.sixteenthHeight + (MatchScreen.thirtySecondHeight >> 1);
                this.farX += MatchScreen.quarterHeight + MatchScreen.sixteenthHeight;
                this.farY += MatchScreen.eighthHeight;
                break;
            case 7:
                this.spawnX = MatchScreen.pitchOriginX + MatchScreen.quarterWidth;
                this.spawnY = -MatchScreen.quarterHeight - MatchScreen.thirtySecondHeight;
                this.nearX += MatchScreen.quarterWidth + MatchScreen.eighthWidth;
                this.nearY += MatchScreen.quarterHeight + MatchScreen.sixteenthHeight;
                this.farX = (this.level.homeGoal.posX - (this.level.homeGoal.halfWidth >> 1)) >> 8;
                this.farY += MatchScreen.thirtySecondHeight;
                break;
            case 8:
                this.spawnX = MatchScreen.pitchOriginX + MatchScreen.pitchWidth - MatchScreen.quarterWidth;
                this.spawnY = -MatchScreen.quarterHeight - MatchScreen.thirtySecondHeight;
                this.nearX += MatchScreen.spanX;
                this.nearY += MatchScreen.quarterHeight + MatchScreen.eighthHeight;
                this.farX = (this.level.homeGoal.posX + (this.level.homeGoal.halfWidth >> 1)) >> 8;
                this.farY += MatchScreen.thirtySecondHeight;
                break;
            case 9:
                this.spawnX = this.level.centerX - (MatchScreen.eighthWidth - MatchScreen.thirtySecondWidth);
                this.spawnY = -MatchScreen.quarterHeight - MatchScreen.sixteenthHeight;
                this.nearX = this.centerX >> 8;
                this.nearY = this.centerY >> 8;
                this.farX += MatchScreen.quarterWidth + MatchScreen.eighthWidth;
                this.farY += MatchScreen.quarterHeight;
                break;
            case 10:
                this.spawnX = this.level.centerX + (MatchScreen.eighthWidth - MatchScreen.thirtySecondWidth);
                this.spawnY = -MatchScreen.quarterHeight - MatchScreen.sixteenthHeight;
                this.nearX = this.centerX >> 8;
                this.nearY = this.centerY >> 8;
                this.farX += MatchScreen.pitchWidth - MatchScreen.eighthWidth;
                this.farY += MatchScreen.eighthHeight + MatchScreen.thirtySecondHeight;
                break;
        }
        // mirror the vertical positions for the side that plays from the other end
        if (this.side == 0) {
            // Reflects a Y about the pitch's middle as origin + height - (y - origin). Example:
            // origin 10, height 200 and farY 40 give 180. Side 0 reflects the far point and side 1
            // the near one.
            this.farY = MatchScreen.pitchOriginY + MatchScreen.pitchHeight - (this.farY - MatchScreen.pitchOriginY);
        } else {
            this.nearY = MatchScreen.pitchOriginY + MatchScreen.pitchHeight - (this.nearY - MatchScreen.pitchOriginY);
        }
        // The conversion to fixed-point comes after the reflection, so the reflection works in
        // whole units like the switch.
        this.nearX <<= 8;
        this.nearY <<= 8;
        this.farX <<= 8;
        this.farY <<= 8;
        // Kind 0 boxes are already per side. Other boxes are reflected so their bottom edge lands
        // where the top edge was. centerY and zoneBottom are cached by setZone, so they must be
        // recomputed here.
        if (this.side == 1 && this.kind != 0) {
            // Example in whole units: pitch top 0, pitch height 100, zone top 10 and zone height
            // 20 give 100 - 10 - 20 = 70, so the zone covers 70 to 90 instead of 10 to 30.
            this.zoneTop = (this.level.pitchTop + this.level.pitchHeightFixed) - (this.zoneTop - this.level.pitchTop) - this.zoneHeight;
            this.centerY = this.zoneTop + (this.zoneHeight >> 1);
            this.zoneBottom = this.zoneTop + this.zoneHeight;
        }
        // spawnY is an offset from level.centerY. The subtraction binds before the shift, so side
        // 0 stores (centerY - spawnY) << 8. Example: centerY 100 and spawnY -50 give 150 units for
        // side 0 and 50 for side 1.
        this.spawnX <<= 8;
        if (this.side == 0) {
            this.spawnY = this.level.centerY - this.spawnY << 8;
        } else {
            this.spawnY = this.level.centerY + this.spawnY << 8;
        }
    }

    /**
     * Returns the tank to a standing, still state. Zone, waypoints and spawn from setSide are
     * kept, and the position is not moved.
     */
    public void reset() {
        super.reset();
        resetVelocity();
        this.lockTimer = 0;
        this.cooldown = 0;
        this.ramming = false;
        this.dashing = false;
        this.deathTimer = 0;
        this.recoilTimer = 0;
        this.frameSequence = D;
        this.frameIndex = 0;
        this.animTimer = 0;
        this.repathTimer = 0;
        // frame is set from the fresh sequence so the tank is drawn standing before any update.
        this.frame = this.frameSequence[0];
        this.delayTimer = 0;
        this.repositionTimer = 0;
        this.stepIndex = 0;
        this.evadeTimer = 0;
        this.rotateState = 0;
        this.pauseTimer = 0;
        // A new idle delay and home point are drawn on each reset, so the holder's pass timing and
        // run target vary between plays.
        this.idleTimer = 5 + GameScreen.randomAbs(20);
        this.homeX = this.level.homeGoal.posX + GameScreen.randomBelow(this.level.homeGoal.halfWidth);
        // The shift binds last, so both forms convert a whole-unit Y to fixed-point: one
        // thirty-second of the pitch in from the top end for side 0 and from the bottom end for
        // side 1.
        this.homeY = this.side == 0 ? (MatchScreen.pitchOriginY + MatchScreen.thirtySecondHeight) << 8 : (MatchScreen.pitchOriginY + MatchScreen.pitchHeight) - MatchScreen.thirtySecondHeight << 8;
        this.moveY = 0;
        this.moveX = 0;
    }

    /**
     * bounds holds {x, y, width, height} in whole units. Bottom and centre are cached, so any later
     * change to zoneTop must redo them.
     */
    private void setZone(int[] bounds) {
        this.zoneLeft = bounds[0] << 8;
        this.zoneTop = bounds[1] << 8;
        this.zoneWidth = bounds[2] << 8;
        this.zoneHeight = bounds[3] << 8;
        this.centerX = this.zoneLeft + (this.zoneWidth >> 1);
        this.centerY = this.zoneTop + (this.zoneHeight >> 1);
        this.zoneBottom = this.zoneTop + this.zoneHeight;
    }

    /**
     * spawnX and spawnY are already fixed-point, so they are copied straight into the position.
     */
    public void syncPosition() {
        this.posX = this.spawnX;
        this.posY = this.spawnY;
    }

    /**
     * Tests a sprite's anchor against the zone. X must lie strictly between the zone's edges, posY
     * - padBottom must be below zoneTop's far side, and posY + padTop must stay under zoneBottom,
     * so points on an edge count as outside. seekTarget also passes this tank itself.
     */
    public boolean overlaps(AnimatedSprite sprite) {
        if (this.zoneLeft >= sprite.posX) {
            return false;
        }
        if (this.zoneLeft + this.zoneWidth <= sprite.posX) {
            return false;
        }
        if (this.zoneTop >= sprite.posY - sprite.padBottom) {
            return false;
        }
        if (this.zoneBottom <= sprite.posY + sprite.padTop) {
            return false;
        }
        return true;
    }

    /**
     * Restores the default collision box: a pad of 5 units left and right, none above or below,
     * and a box from -fixedDepth to fixedDepth. Dash, charge and jump code change these and call
     * this to undo them.
     */
    private void resetVelocity() {
        this.padRight = this.padLeft = 5 << 8;
        this.padBottom = this.padTop = 0;
        this.boxTop = -this.fixedDepth;
        this.boxBottom = this.fixedDepth;
    }

    /**
     * Update for a tank without key input. Timers and the jump fall run first, and a knocked-down
     * or charging tank does nothing else that tick.
     */
    public void tick() {
        if (this.destroyed) {
            return;
        }
        if (this.delayTimer > 0) {
            this.delayTimer--;
        }
        if (this.repositionTimer > 0) {
            this.repositionTimer--;
        }
        // animTimer keeps dropping while the tank is knocked down, so the walk animation resumes
        // at once when it moves again.
        this.animTimer--;
        if (this.deathTimer != 0) {
            updateDeath();
            return;
        }
        if (this.ramming) {
            advance();
            return;
        }
        // Jump fall. offsetY is height with up as negative, and velY is the rising speed, lowered
        // by 400 per tick. Example: velY 1000 gives heights 1000, 1600, 1800, 1600, 1000 and 0,
        // then lands on the seventh tick.
        if (this.velY != 0) {
            this.offsetY -= this.velY;
            this.velY -= 400;
            if (this.offsetY > 0) {
                this.offsetY = this.velY = 0;
            }
        }
        // For tanks updated here the possession countdown runs every tick. handleInput does the
        // same for a keyed tank only when no direction key is held.
        if (this.lockTimer > 0) {
            this.lockTimer--;
            if (this.lockTimer == 0) {
                this.level.activePlayer = null;
            }
        }
        // Clears a holder whose lockTimer was zeroed elsewhere, so activePlayer is not left on a
        // tank without a lock.
        if (this.lockTimer == 0 && this.level.activePlayer == this) {
            this.level.activePlayer = null;
        }
        // The selected tank of this side plays only while level.dirty is set. Other tanks of
        // nonzero kind just face the ball while dirty is clear. Kind 0 tanks, and all tanks while
        // dirty is set, run chooseMove.
        if (this.level.selectedPlayers[this.side] == this) {
            if (this.level.dirty) {
                updateAttacking();
            }
        } else if (this.kind != 0 && !this.level.dirty) {
            updateFacing();
        } else {
            // repositionTimer only steers updateAttacking, so it is dropped once this tank is not
            // the selected one.
            if (this.repositionTimer != 0) {
                this.repositionTimer = 0;
            }
            chooseMove();
        }
        // Recorded last, so the next updateFrame sees this tick's whole movement.
        this.lastX = this.posX;
        this.lastY = this.posY;
    }

    /**
     * Update for a tank on a side that takes key input; keys is the pressed key mask. Unlike tick
     * it leaves repositionTimer alone, counts the lock down only through handleInput, and runs
     * recoil while a dash is in progress.
     */
    public void tickWithInput(int keys) {
        if (this.destroyed) {
            return;
        }
        if (this.delayTimer > 0) {
            this.delayTimer--;
        }
        this.animTimer--;
        if (this.deathTimer != 0) {
            updateDeath();
            return;
        }
        if (this.ramming) {
            advance();
            return;
        }
        if (this.dashing) {
            recoil();
            return;
        }
        if (this.velY != 0) {
            this.offsetY -= this.velY;
            this.velY -= 400;
            if (this.offsetY > 0) {
                this.offsetY = this.velY = 0;
            }
        }
        if (this.level.selectedPlayers[this.side] == this) {
            // spareCounter drops each tick the keyed tank holds the ball; moveBy and
            // updateAttacking set it to 2 on each turn made with the ball.
            if (this.level.activePlayer == this && this.level.spareCounter > 0) {
                this.level.spareCounter--;
            }
            if (this.kind != 0) {
                if (this.level.dirty) {
                    // In two-player play each side uses its own keys; otherwise the shared lastKey
                    // drives the tank.
                    handleInput(GameScreen.secondPlayer ? keys : GameScreen.lastKey);
                } else {
                    updateFacing();
                }
            } else {
                // A keyed kind 0 tank only turns and kicks through tryAction; it never walks under
                // keys.
                tryAction(keys);
                updateFrame();
            }
        } else {
            chooseMove();
        }
        this.lastX = this.posX;
        this.lastY = this.posY;
    }

    private void chooseMove() {
        // passTo sets evadeTimer to 10, so after a pass the tank only faces the ball for 10
        // ticks.
        if (this.evadeTimer > 0) {
            updateFacing();
            this.evadeTimer--;
            return;
        }
        // When spareCounter has fallen to 1, each tank passing here draws a delay of 7 plus
        // randomAbs(fireRate) ticks, which pauses the support moves in behaveIdle.
        if (this.level.spareCounter == 1) {
            this.delayTimer = GameScreen.randomAbs(this.fireRate) + 7;
        }
        if (this.kind != 0) {
            if (this.level.dirty) {
                behaveIdle();
            } else {
                updateFacing();
            }
        } else if (this.level.gameState == 6 || !(this.side == 0 && this.target.posY > this.level.centerYFixed || this.side == 1 && this.target.posY < this.level.centerYFixed)) {
            updateFacing();
        } else if (this.rotateState != 0) {
            rotate();
        } else if (this.pauseTimer != 0) {
            fallBack();
        } else {
            seekTarget();
        }
    }

    /**
     * Call once per tick. Turns happen at steps 0 to 70 using turns[0] to turns[2], so turns needs
     * three entries; other steps only count. Step 80 launches an arc to (targetX, targetY), resets and
     * returns true, which makes 81 calls per cycle.
     */
    public boolean runScript(int[] turns, int allowedFacings, int creditSlot, int targetX, int targetY) {
        // Buffered keys are cleared at each step, so the script alone decides this tank's turns.
        GameScreen.clearKeys();
        switch (this.stepIndex) {
            case 0:
            case 20:
            case 40:
            case 60:
                tryTurn(turns[0], allowedFacings, creditSlot);
                break;
            case 10:
            case 50:
                tryTurn(turns[1], allowedFacings, creditSlot);
                break;
            case 30:
            case 70:
                tryTurn(turns[2], allowedFacings, creditSlot);
                break;
            case 80:
                // The arc uses the same 1124 lift as launchStraight. The return skips the
                // increment, so the counter restarts at 0.
                launchArc(targetX, targetY, 1124);
                this.stepIndex = 0;
                return true;
        }
        this.stepIndex++;
        return false;
    }

    /**
     * direction is one key bit. allowedFacings is a mask: 1 smaller Y, 2 larger Y, 4
     * smaller X, 8 larger X, and diagonals need both bits. A rejected direction leaves frameSequence
     * unchanged. The camera leads by 44 units vertically (11264) and 33 units horizontally (8448).
     * In gameState 3 the X lead is skipped.
     */
    public boolean tryTurn(int direction, int allowedFacings, int creditSlot) {
        switch (direction) {
            case 2:
                if ((allowedFacings & 1) != 0) {
                    this.frameSequence = U;
                    this.level.targetCameraY = getTopPoint() - 44 * (32 * 8);
                    if (this.level.gameState != 3) {
                        this.level.targetCameraX = this.posX;
                        break;
                    }
                }
                break;
            case 4:
                if ((allowedFacings & 2) != 0) {
                    this.frameSequence = D;
                    this.level.targetCameraY = getTopPoint() + 44 * (32 * 8);
                    if (this.level.gameState != 3) {
                        this.level.targetCameraX = this.posX;
                        break;
                    }
                }
                break;
            case 8:
                if ((allowedFacings & 4) != 0) {
                    this.frameSequence = R;
                    this.level.targetCameraY = getTopPoint();
                    if (this.level.gameState != 3) {
                        this.level.targetCameraX = this.posX - (33 * (32 * 8));
                        break;
                    }
                }
                break;
            case 16:
                if ((allowedFacings & 8) != 0) {
                    this.frameSequence = L;
                    this.level.targetCameraY = getTopPoint();
                    if (this.level.gameState != 3) {
                        this.level.targetCameraX = this.posX + (33 * (32 * 8));
                        break;
                    }
                }
                break;
            case 32:
                if ((allowedFacings & 1) != 0 && (allowedFacings & 4) != 0) {
                    this.frameSequence = UR;
                    this.level.targetCameraY = getTopPoint() - 44 * (32 * 8);
                    if (this.level.gameState != 3) {
                        this.level.targetCameraX = this.posX - (33 * (32 * 8));
                        break;
                    }
                }
                break;
            case 64:
                if ((allowedFacings & 1) != 0 && (allowedFacings & 8) != 0) {
                    this.frameSequence = UL;
                    this.level.targetCameraY = getTopPoint() - 44 * (32 * 8);
                    if (this.level.gameState != 3) {
                        this.level.targetCameraX = this.posX + (33 * (32 * 8));
                        break;
                    }
                }
                break;
            case 128:
                if ((allowedFacings & 2) != 0 && (allowedFacings & 4) != 0) {
                    this.frameSequence = DR;
                    this.level.targetCameraY = getTopPoint() + 44 * (32 * 8);
                    if (this.level.gameState != 3) {
                        this.level.targetCameraX = this.posX - (33 * (32 * 8));
                        break;
                    }
                }
                break;
            case 256:
                if ((allowedFacings & 2) != 0 && (allowedFacings & 8) != 0) {
                    this.frameSequence = DL;
                    this.level.targetCameraY = getTopPoint() + 44 * (32 * 8);
                    if (this.level.gameState != 3) {
                        this.level.targetCameraX = this.posX + (33 * (32 * 8));
                        break;
                    }
                }
                break;
        }
        // Any nonzero direction resets cameraSpeed, even one the mask rejected.
        if (direction != 0) {
            this.level.cameraSpeed = 0;
        }
        // The first frame of the current sequence is shown whether or not the facing changed.
        this.frame = this.frameSequence[0];
        // Shoots at three times the facing velocity: moveStep 200 gives 600. creditSlot of -1
        // credits no teammate; otherwise it indexes this side's eleven players.
        if (GameScreen.consumeKey(1024)) {
            applyFrameVelocity();
            launchShot((this.moveX << 1) + this.moveX, (this.moveY << 1) + this.moveY);
            // launchShot always clears lastTouched, so after a shot the credit applies whenever
            // creditSlot is not -1.
            if (this.level.lastTouched[this.side] == null && creditSlot != -1) {
                this.level.lastTouched[this.side] = this.level.players[(this.side * 11) + creditSlot];
            }
            return true;
        }
        // The pass needs bit 2 of sessionType.
        if (GameScreen.consumeKey(512) && (this.level.sessionType & 2) != 0) {
            applyFrameVelocity();
            passTo(null, true);
            // After a pass to a faced teammate, lastTouched already names the receiver, so this
            // credit only applies to a pass with no receiver.
            if (this.level.lastTouched[this.side] == null && creditSlot != -1) {
                this.level.lastTouched[this.side] = this.level.players[(this.side * 11) + creditSlot];
            }
            return true;
        }
        return false;
    }

    /**
     * Play for the selected tank while level.dirty is set. As holder it carries the ball toward
     * homeX and homeY, shoots from close range when facing the end it attacks, and makes pass
     * decisions. Otherwise it runs at the ball and takes it on contact.
     */
    private void updateAttacking() {
        int vX;
        int vY;
        if (this.level.activePlayer == this) {
            if (this.level.spareCounter > 0) {
                this.level.spareCounter--;
            }
            if (this.idleTimer > 0) {
                this.idleTimer--;
            }
            // The tank steers again only when repositionTimer is 0. The step taken is measured
            // from the change in position, and a change of direction is then held for 5 plus
            // randomAbs(5) ticks so the run does not zigzag every tick.
            if (this.repositionTimer == 0) {
                int startX = this.posX;
                int startY = this.posY;
                moveToward(this.speed, this.homeX, this.homeY);
                vX = this.posX - startX;
                vY = this.posY - startY;
                if (vX != this.moveX || vY != this.moveY) {
                    this.repositionTimer = 5 + GameScreen.randomAbs(5);
                }
            } else {
                vX = this.moveX;
                vY = this.moveY;
                this.posX += vX;
                this.posY += vY;
            }
            // A turn made while holding snaps the ball onto the tank so it leaves in the new
            // direction, and sets cameraSpeed to 1 and spareCounter to 2.
            if (this.lockTimer > 0 && (vX != this.moveX || vY != this.moveY)) {
                this.target.posX = this.posX;
                this.target.posY = this.posY;
                this.level.cameraSpeed = 1;
                this.level.spareCounter = 2;
            }
            // Kicks the ball ahead at 1.5 times the step and, if it is on the ground, renews the
            // five-tick lock; this keeps possession while carrying.
            pushTarget(vX, vY);
            if (this.lockTimer > 0) {
                // Side 0 shoots only while facing up, up-left or up-right. It shoots at once
                // within one sixteenth of the top end inside the goal's half-width, or, once
                // idleTimer is below 5, within three sixteenths and the goal's fixedWidth. The
                // target X is randomised within the goal, and 843 is the same lift as a
                // close-range shot.
                if (this.side == 0 && (this.frameSequence == U || this.frameSequence == UL || this.frameSequence == UR)) {
                    if ((this.posY < (MatchScreen.pitchOriginY + MatchScreen.sixteenthHeight) << 8) && (this.posX > this.level.homeGoal.posX - this.level.homeGoal.halfWidth) && (this.posX < this.level.homeGoal.posX + this.level.homeGoal.halfWidth)) {
                        int shotX = this.level.homeGoal.posX + GameScreen.randomAbs(this.level.homeGoal.halfWidth);
                        int shotY = this.level.homeGoal.posY;
                        updateFrame();
                        launchArc(shotX, shotY, 843);
                        return;
                    }
                    if ((this.idleTimer < 5) && (this.posY < (MatchScreen.pitchOriginY + MatchScreen.sixteenthHeight + MatchScreen.eighthHeight) << 8) && (this.posX > this.level.homeGoal.posX - this.level.homeGoal.fixedWidth) && (this.posX < this.level.homeGoal.posX + this.level.homeGoal.fixedWidth)) {
                        int shotX = this.level.homeGoal.posX + GameScreen.randomAbs(this.level.homeGoal.halfWidth);
                        int shotY = this.level.homeGoal.posY;
                        updateFrame();
                        launchArc(shotX, shotY, 843);
                        return;
                    }
                } else if (this.side == 1 && (this.frameSequence == D || this.frameSequence == DL || this.frameSequence == DR)) {
                    // Side 1 mirrors this at the bottom end and aims at awayGoal's Y.
                    if ((this.posY > (MatchScreen.pitchOriginY + MatchScreen.pitchHeight - MatchScreen.sixteenthHeight) << 8) && (this.posX > this.level.homeGoal.posX - this.level.homeGoal.halfWidth) && (this.posX < this.level.homeGoal.posX + this.level.homeGoal.halfWidth)) {
                        int shotX = this.level.homeGoal.posX + GameScreen.randomAbs(this.level.homeGoal.halfWidth);
                        int shotY = this.level.awayGoal.posY;
                        updateFrame();
                        launchArc(shotX, shotY, 843);
                        return;
                    }
                    if ((this.idleTimer < 5) && (this.posY > (MatchScreen.pitchOriginY + MatchScreen.pitchHeight - (MatchScreen.sixteenthHeight + MatchScreen.eighthHeight)) << 8) && (this.posX > this.level.homeGoal.posX - this.level.homeGoal.fixedWidth) && (this.posX < this.level.homeGoal.posX + this.level.homeGoal.fixedWidth)) {
                        int shotX = this.level.homeGoal.posX + GameScreen.randomAbs(this.level.homeGoal.halfWidth);
                        int shotY = this.level.awayGoal.posY;
                        updateFrame();
                        launchArc(shotX, shotY, 843);
                        return;
                    }
                }
                // The pass decision comes each time idleTimer reaches zero. With longPass the
                // short pass is skipped for the forward search below. Kinds 7 to 10 draw from a
                // range of 3 instead of 5.
                if (this.idleTimer == 0 && this.level.gameState != 14) {
                    this.idleTimer = 5 + GameScreen.randomAbs(20);
                    boolean longPass = GameScreen.randomAbs((((this.kind == 7 || this.kind == 8) || this.kind == 9) || this.kind == 10) ? 3 : 5) == 0;
                    Tank receiver = longPass ? null : findNearestInDirection(vX, vY);
                    boolean blocked = false;
                    if (receiver != null) {
                        // a pass is only made when no opponent stands between this tank and the receiver
                        int index = (this.side ^ 1) * 11;
                        int end = index + 11;
                        while (index < end) {
                            Tank opponent = this.level.players[index];
                            // An opponent blocks only if it lies strictly between the two tanks on
                            // both axes, inside the box they span. Example: with this tank at (0,
                            // 0) and the receiver at (10, 10), an opponent at (5, 3) blocks and
                            // one at (12, 3) does not. A receiver level with this tank on either
                            // axis is never blocked.
                            if (((receiver.posX > this.posX && opponent.posX > this.posX) && opponent.posX < receiver.posX) || ((receiver.posX < this.posX && opponent.posX < this.posX) && opponent.posX > receiver.posX)) {
                                if (((receiver.posY > this.posY && opponent.posY > this.posY) && opponent.posY < receiver.posY) || ((receiver.posY < this.posY && opponent.posY < this.posY) && opponent.posY > receiver.posY)) {
                                    blocked = true;
                                    break;
                                }
                            }
                            index++;
                        }
                        // A blocked pass is dropped for this decision. idleTimer is already
                        // reloaded, so the next try waits for it to run out.
                        if (!blocked) {
                            passTo(receiver, true);
                        }
                    } else {
                        // Forward search over teammates ahead of this tank (smaller Y for side 0),
                        // skipping index side * 11. Each is scored 4 * |dx| + |dy|, so sideways
                        // distance counts four times, and the score must beat pitchHeightFixed.
                        // Example: 2 units across and 10 ahead cost 18, which wins over 5 across
                        // and 1 ahead at 21.
                        int minCost = this.level.pitchHeightFixed;
                        int bestIndex = -1;
                        int index = (this.side * 11) + 1;
                        int end = index + 10;
                        while (index < end) {
                            Tank teammate = this.level.players[index];
                            if ((this.side == 0 && teammate.posY < this.posY) || (this.side == 1 && teammate.posY > this.posY)) {
                                int cost = (Math.abs(this.posX - teammate.posX) << 2) + Math.abs(this.posY - teammate.posY);
                                if (cost < minCost && teammate.deathTimer == 0) {
                                    minCost = cost;
                                    bestIndex = index;
                                }
                            }
                            index++;
                        }
                        if (bestIndex != -1) {
                            // lastTouched is set after launchArc, which clears it, so the receiver
                            // stays recorded.
                            launchArc(this.level.players[bestIndex].posX, this.level.players[bestIndex].posY, 843);
                            this.level.lastTouched[this.side] = this.level.players[bestIndex];
                        }
                    }
                }
            }
            // moveX and moveY are stored after the shot and pass checks, which compare vX and vY
            // against the previous step.
            updateFrame();
            this.moveX = vX;
            this.moveY = vY;
            return;
        }
        // Not holding: the previous step is tried against the ball. On contact the tank takes the
        // ball and turns for home in the same tick, and idleTimer is reloaded so the first pass
        // decision waits.
        int startX = this.posX;
        int startY = this.posY;
        if (pushTarget(this.moveX, this.moveY)) {
            moveToward(this.speed, this.homeX, this.homeY);
            this.moveX = this.posX - startX;
            this.moveY = this.posY - startY;
            updateFrame();
            this.level.lastTouched[this.side] = this;
            this.idleTimer = 5 + GameScreen.randomAbs(20);
            return;
        }
        // Otherwise the tank runs at the ball's top point.
        moveToward(this.speed, this.target.posX, this.target.getTopPoint());
        this.moveX = this.posX - startX;
        this.moveY = this.posY - startY;
        updateFrame();
    }

    /**
     * Starts a charge when an opponent holds the ball, this tank is within four steps of the ball
     * on both axes, and it is closer to the ball than the holder on at least one axis. Example:
     * speed 300 gives a window of 1200, under five units. Returns true once a charge has begun.
     */
    private boolean isRivalNearby() {
        if (this.level.activePlayer == null || this.level.activePlayer.side == this.side) {
            return false;
        }
        int dx = Math.abs(this.posX - this.target.posX);
        if (dx >= this.speed << 2) {
            return false;
        }
        int dy = Math.abs(this.posY - this.target.posY);
        if (dy >= this.speed << 2) {
            return false;
        }
        if (dy >= Math.abs(this.target.posY - this.level.activePlayer.posY) && dx >= Math.abs(this.target.posX - this.level.activePlayer.posX)) {
            return false;
        }
        startCharge();
        return true;
    }

    /**
     * Moves by the held key, one key bit per direction, with each diagonal bit moving turnSpeed on
     * both axes. Any other value, including none, counts the lock down instead, so a keyed holder
     * keeps the ball only while stepping into it.
     */
    private void handleInput(int keys) {
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        switch (keys) {
            case 2:
                moveBy(0, -this.speed);
                break;
            case 4:
                moveBy(0, this.speed);
                break;
            case 8:
                moveBy(-this.speed, 0);
                break;
            case 16:
                moveBy(this.speed, 0);
                break;
            case 32:
                moveBy(-this.turnSpeed, -this.turnSpeed);
                break;
            case 64:
                moveBy(this.turnSpeed, -this.turnSpeed);
                break;
            case 128:
                moveBy(-this.turnSpeed, this.turnSpeed);
                break;
            case 256:
                moveBy(this.turnSpeed, this.turnSpeed);
                break;
            default:
                if (this.lockTimer > 0) {
                    this.lockTimer--;
                    if (this.lockTimer == 0) {
                        this.level.activePlayer = null;
                    }
                }
                break;
        }
        // Fire needs a nonzero sessionType. With the ball and a sessionType other than 1, it
        // shoots at 2.5 times the last step (moveX 200 gives 400 + 100 = 500), and a tank that has
        // not moved does not shoot. Without the ball it first tries a dash, and failing that it
        // charges only if it stepped within the last few ticks.
        if (GameScreen.consumeKey(1024) && this.level.sessionType != 0) {
            if (this.lockTimer > 0 && this.level.sessionType != 1) {
                if (this.moveY != 0 || this.moveX != 0) {
                    launchShot((this.moveX << 1) + (this.moveX >> 1), (this.moveY << 1) + (this.moveY >> 1));
                }
            } else if (!this.dashing && !this.ramming && !tryRam() && this.cooldown > 0) {
                // The early return keeps the charge frame set by startCharge instead of letting
                // updateFrame replace it; lastKey is cleared as well.
                GameScreen.lastKey = 0;
                startCharge();
                return;
            }
        } else if (GameScreen.consumeKey(512) && (this.level.sessionType & 2) != 0 && this.lockTimer > 0) {
            passTo(null, true);
        }
        updateFrame();
    }

    /**
     * Starts a dash at a ball in the air. It refuses while this tank is jumping, and unless the
     * ball's height after its next step, -offsetY + velY, lies between halfHeight / 2 and
     * fixedHeight + halfHeight / 4. It then shows dash frame 46 to 53 for the facing, shifts the
     * sprite and pads to fit, and raises the step by half: a step of 200 becomes 300.
     */
    public boolean tryRam() {
        if (this.velY != 0 || -this.target.offsetY + this.target.velY > this.fixedHeight + (this.halfHeight >> 2) || -this.target.offsetY + this.target.velY < this.halfHeight >> 1) {
            return false;
        }
        applyFrameVelocity();
        if (this.frameSequence == R) {
            this.frame = 48;
            this.posX -= this.fixedWidth >> 3;
            this.padRight = 1 << 8;
            this.padLeft = 0;
            this.padTop = this.halfHeight - (this.fixedHeight >> 2);
        } else if (this.frameSequence == L) {
            this.frame = 49;
            this.posX += this.fixedWidth >> 3;
            this.padLeft = 1 << 8;
            this.padRight = 0;
            this.padTop = this.halfHeight - (this.fixedHeight >> 2);
        } else if (this.frameSequence == U) {
            this.frame = 47;
            this.posY -= this.fixedHeight >> 2;
        } else if (this.frameSequence == D) {
            this.frame = 46;
            this.posY += this.fixedHeight;
        } else if (this.frameSequence == UR) {
            this.frame = 51;
            this.posX -= this.fixedWidth >> 3;
            this.padLeft = 1 << 8;
        } else if (this.frameSequence == UL) {
            this.frame = 50;
            this.posX += this.fixedWidth >> 3;
            this.padRight = 1 << 8;
        } else if (this.frameSequence == DR) {
            this.frame = 53;
            this.posX -= this.fixedWidth >> 2;
            this.posY += this.fixedHeight >> 1;
            this.padLeft = 1 << 8;
        } else if (this.frameSequence == DL) {
            this.frame = 52;
            this.posX += this.fixedWidth >> 2;
            this.posY += this.fixedHeight >> 1;
            this.padRight = 1 << 8;
        }
        this.dashing = true;
        this.moveX += this.moveX >> 1;
        this.moveY += this.moveY >> 1;
        return true;
    }

    /**
     * Dash in progress. Before contact the tank flies level with the ball while the ball stays in
     * the dash height band; on touching it, it kicks the ball and starts the fall. If the ball
     * leaves the band, the fall starts without a kick. The fall uses gravity 200, half the normal
     * jump, and landing restores the box and ends the dash.
     */
    private void recoil() {
        if (this.recoilTimer > 0) {
            if (this.velY != 0) {
                this.posX += this.moveX;
                this.posY += this.moveY;
                this.offsetY -= this.velY;
                this.velY -= 200;
                if (this.offsetY >= 0) {
                    resetVelocity();
                    this.offsetY = this.velY = 0;
                    this.dashing = false;
                    this.recoilTimer = 0;
                }
            }
            return;
        }
        if (-this.target.offsetY < this.fixedHeight + (this.halfHeight >> 2) && -this.target.offsetY > this.halfHeight >> 1) {
            this.posX += this.moveX;
            this.posY += this.moveY;
            this.offsetY = this.target.offsetY;
            if (collidesWith(this.target)) {
                // velY -1 makes velY nonzero, so the fall branch above runs on the next call,
                // starting from almost no speed.
                this.velY = -1;
                this.recoilTimer = 20;
                // As in advance, velX takes the X step and impulseX the Y step, each doubled.
                this.target.velX = this.moveX << 1;
                this.target.impulseX = this.moveY << 1;
                this.level.shooter = this;
                return;
            }
            return;
        }
        this.velY = -1;
        this.recoilTimer = 20;
    }

    /**
     * Starts a ground charge in the facing direction. It sets charge frame 38 to 45, a taller box
     * for upward facings and a lower sprite for downward ones, and raises the step by half.
     * advance then moves the tank until friction stops it.
     */
    public void startCharge() {
        applyFrameVelocity();
        if (this.frameSequence == R) {
            this.frame = 40;
        } else if (this.frameSequence == L) {
            this.frame = 41;
        } else if (this.frameSequence == U) {
            this.frame = 39;
            this.boxTop = -((this.fixedHeight >> 2) + (this.fixedHeight >> 1));
        } else if (this.frameSequence == D) {
            this.frame = 38;
            this.shiftY = this.fixedHeight >> 2;
        } else if (this.frameSequence == UR) {
            this.frame = 42;
            this.boxTop = -((this.fixedHeight >> 2) + (this.fixedHeight >> 1));
        } else if (this.frameSequence == UL) {
            this.frame = 43;
            this.boxTop = -((this.fixedHeight >> 2) + (this.fixedHeight >> 1));
        } else if (this.frameSequence == DR) {
            this.frame = 45;
            this.shiftY = this.fixedHeight >> 2;
        } else if (this.frameSequence == DL) {
            this.frame = 44;
            this.shiftY = this.fixedHeight >> 2;
        }
        // cooldown is cleared, so a held fire key cannot chain another charge until the tank has
        // stepped again.
        this.cooldown = 0;
        this.ramming = true;
        this.moveX += this.moveX >> 1;
        this.moveY += this.moveY >> 1;
        MainCanvas.playMusic(8);
    }

    /**
     * One charge tick: kick the ball on contact, topple at most one other tank, then move and slow
     * down. Ball contact also takes possession away from any holder.
     */
    private void advance() {
        if (collidesWith(this.target)) {
            if (this.level.activePlayer != null) {
                if (this.level.gameState == 14 && this.level.bannerX == 0) {
                    this.level.bannerX = 30;
                }
                this.level.activePlayer.lockTimer = 0;
                this.level.activePlayer = null;
            }
            this.target.velX = this.moveX << 1;
            this.target.impulseX = this.moveY << 1;
            this.level.shooter = this;
            MainCanvas.playMusic(3);
        }
        // knock over the first other tank that is hit
        int index = MatchScreen.playerCount;
        // Visits indexes playerCount - 1 down to 0. i keeps the old value, so the loop ends only
        // after index 0 has been handled.
        while (true) {
            int i = index;
            index--;
            if (i == 0) {
                break;
            }
            Tank victim = this.level.players[index];
            // Tanks already down are skipped, so a charge never topples a lying tank again.
            if (victim == this || !collidesWith(victim) || victim.deathTimer != 0) {
                continue;
            }
            victim.knockDown();
            if (this.level.gameState != 6) {
                // An opponent knocked over by a tank that is not the last shooter: in gameState 14
                // this sets bannerX to 15. Otherwise, in round 0 with a ball that canAct, a kind 0
                // victim sets cards to 2, and any other victim does so one time in randomAbs(4);
                // either case calls startFoul. Nothing here applies in gameState 6.
                if (this.level.shooter != this && victim.side != this.side) {
                    if (this.level.gameState == 14) {
                        if (this.level.bannerX == 0) {
                            this.level.bannerX = 15;
                        }
                    } else if (victim.kind == 0 && this.target.canAct() && this.level.roundIndex == 0) {
                        this.cards = 2;
                        this.level.startFoul(this);
                    } else if (GameScreen.randomAbs(4) == 0 && this.target.canAct() && this.level.roundIndex == 0) {
                        this.cards++;
                        this.level.startFoul(this);
                    }
                } else if (this.level.gameState == 14) {
                    this.level.bannerX = 30;
                }
            }
            // The break means one charge tick topples at most one tank; later ticks of the same
            // charge can topple others.
            break;
        }
        // Friction is 50 per axis and the charge ends when both axes reach zero. moveX 300 moves
        // 300 + 250 + ... + 50 = 1050, about 4.1 units, over 6 ticks.
        applyVelocity();
        // When both axes reach zero the charge ends: shiftY is cleared, the facing frame comes
        // back and the box is restored.
        if (this.moveX == 0 && this.moveY == 0) {
            this.ramming = false;
            this.shiftY = 0;
            updateFrame();
            resetVelocity();
        }
    }

    /**
     * Moves by the step, then slows each axis by 50 toward zero without crossing it, so negative
     * steps also end at exactly 0.
     */
    private void applyVelocity() {
        this.posX += this.moveX;
        this.posY += this.moveY;
        if (this.moveX > 0) {
            this.moveX -= 50;
            if (this.moveX < 0) {
                this.moveX = 0;
            }
        } else if (this.moveX < 0) {
            this.moveX += 50;
            if (this.moveX > 0) {
                this.moveX = 0;
            }
        }
        if (this.moveY > 0) {
            this.moveY -= 50;
            if (this.moveY < 0) {
                this.moveY = 0;
            }
        } else if (this.moveY < 0) {
            this.moveY += 50;
            if (this.moveY > 0) {
                this.moveY = 0;
            }
        }
    }

    /**
     * Knocks this tank over. It gets a fallen frame 46 to 53 matching its facing, a small nudge, a
     * 20-tick deathTimer and loss of the lock. Event 50 fires when this is the selected tank of
     * the active team.
     */
    public void knockDown() {
        if (this.frameSequence == R) {
            this.frame = 48;
            this.posX -= this.fixedWidth >> 3;
        } else if (this.frameSequence == L) {
            this.frame = 49;
            this.posX += this.fixedWidth >> 3;
        } else if (this.frameSequence == U) {
            this.frame = 47;
            this.posY -= this.fixedHeight >> 2;
        } else if (this.frameSequence == D) {
            this.frame = 46;
            this.posY += this.fixedHeight;
        } else if (this.frameSequence == UR) {
            this.frame = 51;
            this.posX -= this.fixedWidth >> 3;
            this.posY -= this.fixedHeight >> 2;
        } else if (this.frameSequence == UL) {
            this.frame = 50;
            this.posX += this.fixedWidth >> 3;
            this.posY -= this.fixedHeight >> 2;
        } else if (this.frameSequence == DR) {
            this.frame = 53;
            this.posX -= this.fixedWidth >> 2;
            this.posY += this.fixedHeight;
        } else if (this.frameSequence == DL) {
            this.frame = 52;
            this.posX += this.fixedWidth >> 2;
            this.posY += this.fixedHeight;
        }
        if (this.level.selectedPlayers[this.level.activeTeam] == this) {
            MainCanvas.onEvent(50);
        }
        this.deathTimer = 20;
        this.lockTimer = 0;
        // shiftY and posY move by the same fixedHeight in opposite directions, and updateDeath
        // undoes both together, so the two must stay paired.
        this.shiftY = this.fixedHeight;
        this.posY -= this.fixedHeight;
    }

    /**
     * Starting from 20, the count reaches 0 on the 20th call, which restores the position, sets -1
     * and faces the ball. It then runs from -2 to -10, and the 29th call resets it to 0 so normal
     * play resumes.
     */
    private void updateDeath() {
        this.deathTimer--;
        if (this.deathTimer == -10) {
            updateFacing();
            this.deathTimer = 0;
        } else if (this.deathTimer == 0) {
            this.posY += this.fixedHeight;
            this.shiftY = 0;
            this.deathTimer = -1;
            updateFacing();
        }
    }

    /**
     * Used by keyed kind 0 tanks, runAttackScript and grabTarget, with no teammate credit. Mask 13
     * lets side 0 face smaller Y and both X directions, and 14 lets side 1 face larger Y and both
     * X directions, so neither can face its own end. A shot or pass starts play by setting dirty
     * and gameState 0.
     */
    public void tryAction(int k) {
        if (this.side == 0) {
            if (tryTurn(k, 13, -1)) {
                this.level.dirty = true;
                this.level.gameState = 0;
            }
        } else if (tryTurn(k, 14, -1)) {
            this.level.dirty = true;
            this.level.gameState = 0;
        }
    }

    /**
     * One step per call. Turns happen at steps 0 to 40. Step 50 launches straight, using moveY
     * from applyFrameVelocity: X is random up to moveY, and Y is three times moveY plus a random
     * part.
     */
    public void runAttackScript() {
        GameScreen.clearKeys();
        // Side 0 turns up, up-left, up, up-right and up. Side 1 mirrors this with down and its
        // diagonals, all within tryAction's masks.
        if (this.side == 0) {
            if (this.stepIndex == 0) {
                tryAction(2);
            } else if (this.stepIndex == 10) {
                tryAction(64);
            } else if (this.stepIndex == 20) {
                tryAction(2);
            } else if (this.stepIndex == 30) {
                tryAction(32);
            } else if (this.stepIndex == 40) {
                tryAction(2);
            }
        } else if (this.stepIndex == 0) {
            tryAction(4);
        } else if (this.stepIndex == 10) {
            tryAction(128);
        } else if (this.stepIndex == 20) {
            tryAction(4);
        } else if (this.stepIndex == 30) {
            tryAction(256);
        } else if (this.stepIndex == 40) {
            tryAction(4);
        }
        if (this.stepIndex == 50) {
            applyFrameVelocity();
            // Example for side 1 facing down with moveStep 200: moveY is 200, so X is
            // randomAbs(201) and Y is 600 plus randomAbs(201).
            launchStraight(GameScreen.randomAbs(this.moveY + 1), (this.moveY << 1) + this.moveY + GameScreen.randomAbs(this.moveY + 1));
            this.stepIndex = 0;
            this.level.dirty = true;
            this.level.gameState = 0;
        }
        // The increment below still runs after a launch, so the counter stands at 1 afterwards.
        this.frame = this.frameSequence[0];
        this.stepIndex++;
    }

    /**
     * Throw-in cycle over steps 0 to 50. The touchline is chosen by whether activePlayer lies left
     * of the field's middle, so activePlayer must be set. The tank swings between straight and the
     * two diagonals, then at step 50 lofts a pass to nearestPlayers[this.side] and resumes play.
     */
    public void runThrowInScript() {
        GameScreen.clearKeys();
        if (this.level.activePlayer.posX < this.level.fieldWidthFixed >> 1) {
            if (this.stepIndex == 0) {
                throwIn(16);
            } else if (this.stepIndex == 10) {
                throwIn(64);
            } else if (this.stepIndex == 20) {
                throwIn(16);
            } else if (this.stepIndex == 30) {
                throwIn(256);
            } else if (this.stepIndex == 40) {
                throwIn(16);
            } else if (this.stepIndex == 50) {
                passTo(this.level.nearestPlayers[this.side], false);
                this.level.gameState = 0;
                this.stepIndex = 0;
            }
        } else if (this.stepIndex == 0) {
            throwIn(8);
        } else if (this.stepIndex == 10) {
            throwIn(32);
        } else if (this.stepIndex == 20) {
            throwIn(8);
        } else if (this.stepIndex == 30) {
            throwIn(128);
        } else if (this.stepIndex == 40) {
            throwIn(8);
        } else if (this.stepIndex == 50) {
            passTo(this.level.nearestPlayers[this.side], false);
            this.level.gameState = 0;
            this.stepIndex = 0;
        }
        this.stepIndex++;
    }

    /**
     * Holds the ball for a throw-in and aims it with k. The KT frames are used when activePlayer
     * is left of the middle and KB otherwise, and arriving from any other frame forces the
     * straight key. Each aim puts the ball on the tank, sets the throw step and moves the camera.
     * Fire throws at twice that step; pass lofts the ball to a faced teammate.
     */
    public void throwIn(int k) {
        if (this.level.activePlayer.posX < this.level.fieldWidthFixed >> 1) {
            if (this.frame < KT[0] || this.frame > KT[2]) {
                this.frameSequence = KT;
                k = 16;
            }
            switch (k) {
                case 16:
                    this.frame = KT[0];
                    this.target.posX = this.posX;
                    // The ball sits fixedHeight - 256 up, one unit below the tank's top, or
                    // fixedHeight - 768 for the downward diagonal, and one fixed step further
                    // along Y than the tank.
                    this.target.offsetY = -(this.fixedHeight - 256);
                    this.target.posY = this.posY + 1;
                    this.animTimer = 0;
                    this.moveX = this.speed;
                    this.moveY = 0;
                    this.level.targetCameraY = getTopPoint();
                    break;
                case 64:
                    this.frame = KT[1];
                    this.target.posX = this.posX;
                    this.target.posY = this.posY + 1;
                    this.target.offsetY = -(this.fixedHeight - 256);
                    this.animTimer = 0;
                    this.moveX = this.turnSpeed;
                    this.moveY = -this.turnSpeed;
                    this.level.targetCameraY = getTopPoint() - 44 * (32 * 8);
                    break;
                case 256:
                    this.frame = KT[2];
                    this.target.posX = this.posX;
                    this.target.posY = this.posY + 1;
                    this.target.offsetY = -(this.fixedHeight - 768);
                    this.animTimer = 0;
                    this.moveX = this.turnSpeed;
                    this.moveY = this.turnSpeed;
                    this.level.targetCameraY = getTopPoint() + 44 * (32 * 8);
                    break;
            }
        } else {
            if (this.frame < KB[0] || this.frame > KB[2]) {
                this.frameSequence = KB;
                k = 8;
            }
            switch (k) {
                case 8:
                    this.frame = KB[0];
                    this.moveX = -this.speed;
                    this.target.posX = this.posX;
                    this.target.offsetY = -(this.fixedHeight - 256);
                    this.target.posY = this.posY + 1;
                    this.animTimer = 0;
                    this.moveX = -this.speed;
                    this.moveY = 0;
                    this.level.targetCameraY = getTopPoint();
                    break;
                case 32:
                    this.frame = KB[1];
                    this.target.posX = this.posX;
                    this.target.posY = this.posY + 1;
                    this.target.offsetY = -(this.fixedHeight - 256);
                    this.animTimer = 0;
                    this.moveX = -this.turnSpeed;
                    this.moveY = -this.turnSpeed;
                    this.level.targetCameraY = getTopPoint() - 44 * (32 * 8);
                    break;
                case 128:
                    this.frame = KB[2];
                    this.target.posX = this.posX;
                    this.target.posY = this.posY + 1;
                    this.target.offsetY = -(this.fixedHeight - 768);
                    this.animTimer = 0;
                    this.moveX = -this.turnSpeed;
                    this.moveY = this.turnSpeed;
                    this.level.targetCameraY = getTopPoint() + 44 * (32 * 8);
                    break;
            }
        }
        // Every nonzero k resets cameraSpeed, including the key forced above.
        if (k != 0) {
            this.level.cameraSpeed = 0;
        }
        // animTimer runs from 1 to 8 and wraps to 0. An aim resets it, so the wobble only plays
        // while no new aim arrives: the ball moves one unit toward larger X at 0 and back at 4,
        // and the diagonal frames also move it along Y.
        this.animTimer++;
        if (this.animTimer > 8) {
            this.animTimer = 0;
        }
        // wobble the held ball back and forth
        if (this.animTimer == 0) {
            this.target.posX += 1 << 8;
            if (this.frame == KT[1] || this.frame == KB[2]) {
                this.target.posY -= 1 << 8;
            } else if (this.frame == KT[2] || this.frame == KB[1]) {
                this.target.posY += 1 << 8;
            }
        } else if (this.animTimer == 4) {
            this.target.posX -= 1 << 8;
            if (this.frame == KT[1] || this.frame == KB[2]) {
                this.target.posY += 1 << 8;
            } else if (this.frame == KT[2] || this.frame == KB[1]) {
                this.target.posY -= 1 << 8;
            }
        }
        if (GameScreen.consumeKey(1024)) {
            // The ball's cooldown of 5 is set before the launch. Fire throws at twice the aim
            // step: speed 300 aimed straight gives 600 along X.
            this.target.cooldown = 5;
            launchShot(this.moveX << 1, this.moveY << 1);
            this.level.gameState = 0;
        } else if (GameScreen.consumeKey(512)) {
            this.target.cooldown = 5;
            passTo(null, false);
            this.level.gameState = 0;
        }
    }

    /**
     * Steps the keyed tank and drags the ball with it. A change of step while holding snaps the
     * ball to the tank, as in updateAttacking, and cooldown 3 marks the tank as recently moving
     * for handleInput's charge rule.
     */
    private void moveBy(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
        pushTarget(dx, dy);
        if (this.lockTimer != 0 && (dx != this.moveX || dy != this.moveY)) {
            this.target.posX = this.posX;
            this.target.posY = this.posY;
            this.level.cameraSpeed = 1;
            this.level.spareCounter = 2;
        }
        this.moveX = dx;
        this.moveY = dy;
        this.cooldown = 3;
    }

    /**
     * Walks toward (x, y) at speed without touching the ball, treating a true result from
     * moveToward as still under way. While walking, frames 0 and 1 alternate every fourth call. On
     * arrival the tank snaps onto the point, shows frame 2 and returns true.
     */
    public boolean moveTo(int x, int y) {
        this.lastX = this.posX;
        this.lastY = this.posY;
        if (moveToward(this.speed, x, y)) {
            this.animTimer--;
            if (this.animTimer < 0) {
                this.animTimer = 3;
                this.frameIndex++;
                if (this.frameIndex == 2) {
                    this.frameIndex = 0;
                }
                this.frame = this.frameIndex;
            }
            return false;
        }
        this.posX = x;
        this.posY = y;
        this.frame = 2;
        return true;
    }

    /**
     * step is the step handed to moveToward. Ram, dash and jump are cancelled first so
     * positioning always starts on the ground. A destroyed tank reports arrival at once.
     */
    public boolean runTo(int x, int y, int step) {
        if (this.destroyed) {
            return true;
        }
        this.lastX = this.posX;
        this.lastY = this.posY;
        // A lying tank is stood up at once by jumping to the recovery count, which updateDeath
        // then runs down.
        if (this.deathTimer != 0) {
            this.shiftY = 0;
            this.deathTimer = -1;
        }
        // Any charge, dash or jump is cancelled and its box and sprite offsets are reset.
        if (this.ramming || this.dashing || this.velY != 0) {
            resetVelocity();
            this.offsetY = this.velY = 0;
            this.dashing = false;
            this.recoilTimer = 0;
            this.ramming = false;
            this.shiftY = 0;
            resetVelocity();
        }
        // Arrival snaps the tank onto the point and turns it toward the ball.
        if (moveToward(step, x, y)) {
            this.animTimer--;
            updateFrame();
            return false;
        }
        this.posX = x;
        this.posY = y;
        updateFacing();
        return true;
    }

    /**
     * Sends a tank of nonzero kind to a waypoint at 1.5 times speed: near when this side kicked
     * last, far otherwise. It reads level.shooter, which must be set. Kind 0 reports arrival at
     * once.
     */
    public boolean chase() {
        if (this.kind == 0) {
            return true;
        }
        if (this.side == this.level.shooter.side) {
            return runTo(this.nearX, this.nearY, this.speed + (this.speed >> 1));
        }
        return runTo(this.farX, this.farY, this.speed + (this.speed >> 1));
    }

    /**
     * Moves a tank of nonzero kind to a spot chosen from the ball, its kind and which side holds
     * the ball, and returns true on arrival. It reads activePlayer, which must be set. Kind 0
     * reports arrival at once.
     */
    public boolean pursue() {
        if (this.kind == 0) {
            return true;
        }
        // repathTimer is cleared so updateFacing re-aims at the ball as soon as the tank arrives.
        if (this.repathTimer > 0) {
            this.repathTimer = 0;
        }
        int yOffset = 0;
        int targetX = this.target.posX;
        int targetY;
        if (this.side == 0) {
            // The spot lies three thirty-seconds of the pitch behind the ball, toward this side's
            // own end. It is clamped to one sixteenth from the end line for side 0 and to pitchTop
            // for side 1.
            targetY = this.target.posY + ((MatchScreen.sixteenthHeight + MatchScreen.thirtySecondHeight) << 8);
            int i = (MatchScreen.pitchOriginY + MatchScreen.pitchHeight - MatchScreen.sixteenthHeight) << 8;
            if (targetY > i) {
                targetY = i;
            }
        } else {
            targetY = this.target.posY - ((MatchScreen.sixteenthHeight + MatchScreen.thirtySecondHeight) << 8);
            if (targetY < this.level.pitchTop) {
                targetY = this.level.pitchTop;
            }
        }
        // When the ball is outside the goal's span, X shifts to one side and kinds 3 to 6 stagger
        // in Y by 0, 1, 2 and 3 times yOffset.
        if (this.target.posX < this.level.homeGoal.posX - this.level.homeGoal.halfWidth) {
            targetX = this.target.posX + this.fixedWidth;
            yOffset = this.side == 0 ? -this.halfHeight : this.halfHeight;
        } else if (this.target.posX > this.level.homeGoal.posX + this.level.homeGoal.halfWidth) {
            targetX = this.target.posX - this.halfWidth;
            yOffset = this.side == 0 ? this.halfHeight : -this.halfHeight;
        }
        // When the opponents hold the ball, kinds 7 to 10 take their far waypoint, kinds 3 to 6
        // close on the ball at double speed, and the rest return to zone centre. When this side
        // holds it, kinds 4 to 6 take the near waypoint and the rest the zone centre.
        if (this.side != this.level.activePlayer.side) {
            if (this.kind == 7 || this.kind == 8 || this.kind == 9 || this.kind == 10) {
                return runTo(this.farX, this.farY, this.speed + (this.speed >> 1));
            }
            if (this.kind == 3) {
                return runTo(targetX - (this.halfWidth << 1), targetY, this.speed << 1);
            }
            if (this.kind == 4) {
                return runTo(targetX - this.halfWidth, targetY + yOffset, this.speed << 1);
            }
            if (this.kind == 5) {
                return runTo(targetX, targetY + (yOffset * 2), this.speed << 1);
            }
            if (this.kind == 6) {
                return runTo(targetX + this.halfWidth, targetY + (yOffset * 3), this.speed << 1);
            }
            return runTo(this.centerX, this.centerY, this.speed << 1);
        }
        if (this.kind == 4 || this.kind == 5 || this.kind == 6) {
            return runTo(this.nearX, this.nearY, this.speed + (this.speed >> 1));
        }
        return runTo(this.centerX, this.centerY, this.speed << 1);
    }

    /**
     * Places the tank relative to activePlayer, which must be set. The side's nearest tank stays a
     * quarter of the pitch width from the carrier, toward the half the ball is not in. It stays a
     * sixteenth ahead of a teammate carrier, or a thirty-second goal-side of an opposing one.
     * Other tanks move a quarter of the way from zone centre toward the carrier: centre Y 100 and
     * carrier Y 60 give 90.
     */
    public void guard() {
        int targetX = 0;
        int targetY = 0;
        if (this == this.level.nearestPlayers[this.side]) {
            if (this.target.posX < this.level.pitchWidthFixed >> 1) {
                targetX = this.level.activePlayer.posX + (MatchScreen.quarterWidth << 8);
            } else {
                targetX = this.level.activePlayer.posX - (MatchScreen.quarterWidth << 8);
            }
            if (this.side == this.level.activePlayer.side) {
                if (this.side == 0) {
                    targetY = this.level.activePlayer.posY - (MatchScreen.sixteenthHeight << 8);
                } else {
                    targetY = this.level.activePlayer.posY + (MatchScreen.sixteenthHeight << 8);
                }
            } else if (this.side == 0) {
                targetY = this.level.activePlayer.posY + (MatchScreen.thirtySecondHeight << 8);
            } else {
                targetY = this.level.activePlayer.posY - (MatchScreen.thirtySecondHeight << 8);
            }
        } else {
            int dy = this.centerY - this.level.activePlayer.posY;
            targetY = this.centerY - (dy >> 2);
            int dx = this.centerX - this.level.activePlayer.posX;
            targetX = this.centerX - (dx >> 2);
        }
        // Y is clamped between pitchTop and pitchFarCorner; X is not clamped.
        if (targetY > this.level.pitchFarCorner) {
            targetY = this.level.pitchFarCorner;
        } else if (targetY < this.level.pitchTop) {
            targetY = this.level.pitchTop;
        }
        runTo(targetX, targetY, this.speed + (this.speed >> 1));
    }

    /**
     * Off-ball play for tanks of nonzero kind while level.dirty is set. Depending on who holds the
     * ball and who is nearest, the tank takes a loose ball, holds the defensive line, presses the
     * holder, or moves within or toward its zone.
     */
    private void behaveIdle() {
        // pushTarget with a zero step also stops the ball, since the ball's speeds become 0. The
        // tank then calls trySwitchPlayer with itself, and if that fails possession is dropped
        // again.
        if ((this.side == this.level.activeTeam || this.level.activePlayer == null || this.level.activePlayer.side != this.side) && pushTarget(0, 0)) {
            this.level.lastTouched[this.side] = null;
            if (!this.level.trySwitchPlayer(this)) {
                this.level.activePlayer = null;
                this.lockTimer = 0;
                return;
            }
            return;
        }
        // hold the line level with the defenders while the carrier is out of reach
        if (this.level.gameState != 14 && this.level.activePlayer != null
                && (this.level.activePlayer.side != this.side
                        || (this.side != 0 || this.level.activePlayer.posY >= this.level.defenders[1].posY)
                        && (this.side != 1 || this.level.activePlayer.posY <= this.level.defenders[0].posY))
                && (this.level.activePlayer != this && this.side == 0 && this.posY < this.level.defenders[1].posY
                        || this.side == 1 && this.posY > this.level.defenders[0].posY)) {
            // Moves along Y only, keeping X, to the level of defenders[side ^ 1], and only while
            // delayTimer is 0.
            if (this.delayTimer == 0) {
                if (moveToward(this.speed, this.posX, this.level.defenders[this.side ^ 1].posY)) {
                    updateFrame();
                } else {
                    updateFacing();
                }
            }
            return;
        }
        // A tank not on the active team may start a charge at a nearby rival holder instead of
        // making its normal move.
        if (this.side != this.level.activeTeam && isRivalNearby()) {
            return;
        }
        boolean inZone = overlaps(this.target);
        if (!inZone) {
            // A tank goes straight for the ball only when it is the recorded pass target, or when
            // it is its side's nearest tank and no teammate holds the ball; all others make the
            // support move.
            if (this.level.lastTouched[this.side] != this && (this.level.nearestPlayers[this.side] != this || (this.level.activePlayer != null && this.level.activePlayer.side == this.side))) {
                if (this.delayTimer == 0) {
                    // Support move: X goes a quarter of the way from zone centre toward the ball.
                    // If the ball is outside the zone's Y span, Y does the same at normal speed;
                    // otherwise Y matches the ball at 1.5 times speed. Example: centre Y 100 and
                    // ball Y 140 outside the span give Y 110.
                    int targetY;
                    int step;
                    if (this.target.posY <= this.zoneTop || this.target.posY >= this.zoneBottom) {
                        int dy = this.centerY - this.target.posY;
                        targetY = this.centerY - (dy >> 2);
                        step = this.speed;
                    } else {
                        targetY = this.target.posY;
                        step = this.speed + (this.speed >> 1);
                    }
                    int dx = this.centerX - this.target.posX;
                    if (moveToward(step, this.centerX - (dx >> 2), targetY)) {
                        updateFrame();
                    } else {
                        updateFacing();
                    }
                } else {
                    updateFacing();
                }
            } else if (moveToward(this.level.activePlayer == null ? this.speed + (this.speed >> 1) : this.speed, this.target.posX, this.target.getTopPoint())) {
                updateFrame();
            } else {
                updateFacing();
                this.level.lastTouched[this.side] = null;
                this.level.trySwitchPlayer(this);
            }
        } else if (inZone) {
            // Inside the zone with a teammate holding, the tank makes the same support move.
            if (this.level.activePlayer != null && this.level.activePlayer.side == this.side) {
                int targetY;
                int step;
                if (this.target.posY <= this.zoneTop || this.target.posY >= this.zoneBottom) {
                    int dy = this.centerY - this.target.posY;
                    targetY = this.centerY - (dy >> 2);
                    step = this.speed;
                } else {
                    targetY = this.target.posY;
                    step = this.speed + (this.speed >> 1);
                }
                int dx = this.centerX - this.target.posX;
                if (moveToward(step, this.centerX - (dx >> 2), targetY)) {
                    updateFrame();
                } else {
                    updateFacing();
                }
            } else if (this.level.lastTouched[this.side] != this && this.level.nearestPlayers[this.side] != this) {
                if (this.delayTimer == 0) {
                    int dy = this.centerY - this.target.posY;
                    int targetY = this.centerY - (dy >> 2);
                    if (moveToward(this.speed, this.centerX, targetY)) {
                        updateFrame();
                    } else {
                        updateFacing();
                    }
                } else {
                    updateFacing();
                }
            } else if (moveToward(this.level.activePlayer == null ? this.speed + (this.speed >> 1) : this.speed, this.target.posX, this.target.getTopPoint())) {
                updateFrame();
            } else {
                updateFacing();
                this.level.lastTouched[this.side] = null;
                this.level.trySwitchPlayer(this);
            }
        }
    }

    /**
     * Releases a caught ball when pauseTimer reaches 0. The tank stands one fixed step behind the
     * ball toward its own end, the ball's height offset is set to -512, and passBall is called
     * with 15. When grabTarget calls this with pauseTimer already 0, the release happens in the
     * same tick.
     */
    private void fallBack() {
        if (this.pauseTimer > 0) {
            this.pauseTimer--;
        }
        if (this.pauseTimer == 0) {
            this.target.offsetY = -512;
            if (this.side == 0) {
                this.posY = this.target.posY + 1;
            } else {
                this.posY = this.target.posY - 1;
            }
            this.posX = this.target.posX;
            this.level.passBall(this, 15);
        }
    }

    /**
     * Runs a kind 0 dive. A positive rotateState counts down, and every such call, including the
     * one that reaches 0, moves at double speed toward aimX and aimY, so a start value of 8 gives
     * eight dive steps. A value of -1 advances the frame once and becomes -2; the count then runs
     * to -10 and back to 0 without moving.
     */
    private void rotate() {
        if (this.rotateState > 0) {
            this.rotateState--;
        } else {
            if (this.rotateState == -1) {
                this.frame++;
                this.rotateState = -2;
                return;
            }
            if (this.rotateState < -1) {
                this.rotateState--;
                if (this.rotateState > -10) {
                    return;
                }
                this.rotateState = 0;
                return;
            }
        }
        moveToward(this.speed << 1, this.aimX, this.aimY);
        // On contact the ball bounces: its Y speed is halved and reversed, it is placed one step
        // along Y on the side given by this tank's impulseX sign, and its velY is reversed.
        // rotateState -1 then runs the recovery. In gameState 14, contact ends the play instead.
        if (collidesWith(this.target)) {
            if (this.level.gameState == 14) {
                this.level.resetAfterPlay();
                return;
            }
            MainCanvas.playMusic(4);
            this.target.impulseX = -(this.target.impulseX >> 1);
            if (this.impulseX > 0) {
                this.target.posY = this.posY + 1;
            } else {
                this.target.posY = this.posY - 1;
            }
            this.target.velY = -this.target.velY;
            this.rotateState = -1;
            this.level.shooter = this;
            this.level.activePlayer = null;
        }
    }

    /**
     * mode is 0, 1 or 2. Mode 1 follows the ball's velX and mode 2 mirrors it. Grabbing and
     * deflecting are only tried while rotateState is 0.
     */
    public void onHit(int mode) {
        if (this.rotateState == 0) {
            // A catch in mode 0 puts the tank under the ball and sets rotateState -1, so later
            // calls go to the fall branch below, which ends the move once velX and velY are both
            // 0.
            if (mode == 0 && grabTarget()) {
                if (this.velY == 0) {
                    this.velY = -1;
                }
                this.posX = this.target.posX;
                this.rotateState = -1;
                return;
            }
            // A touch without a catch deflects the ball as rotate does, and sends the tank
            // sideways with the ball's X speed, mirrored unless mode is 1.
            if (collidesWith(this.target)) {
                this.target.impulseX = -(this.target.impulseX >> 1);
                this.target.posY = this.impulseX > 0 ? this.posY + 1 : this.posY - 1;
                this.target.velY = -this.target.velY;
                this.frame++;
                this.rotateState = -1;
                this.velX = mode == 1 ? this.target.velX : -this.target.velX;
                return;
            }
        }
        // While idle, with the ball inside the goal's half-width and past the given goal Y, the
        // tank tracks it. In mode 1 or 2 it picks a dive frame from the ball's X direction
        // (flipped for mode 2), follows or mirrors the ball's X speed, and rises with it while the
        // ball is higher than the tank's middle and the tank's top stays below the goal's top.
        if ((this.rotateState == 0 && this.target.posX > this.level.homeGoal.posX - this.level.homeGoal.halfWidth) && this.target.posX < this.level.homeGoal.posX + this.level.homeGoal.halfWidth && ((this.side == 0 && this.target.posY < this.level.awayGoal.posY) || (this.side == 1 && this.target.posY > this.level.homeGoal.posY))) {
            if (mode != 0 && this.target.velX != 0) {
                int diveFrame = this.target.velX > 0 ? 0 : 2;
                this.frameSequence = this.side == 0 ? KL : KR;
                if (mode == 2) {
                    diveFrame ^= 2;
                }
                this.frame = this.frameSequence[diveFrame];
            }
            if (mode != 0) {
                if (mode == 1) {
                    this.posX += this.target.velX;
                } else {
                    this.posX -= this.target.velX;
                }
                if ((this.offsetY - this.halfHeight > this.target.offsetY) && this.offsetY - this.fixedHeight > this.level.homeGoal.getTop()) {
                    this.offsetY += this.target.velY;
                }
            } else if (Math.abs(this.target.posX - this.level.homeGoal.posX) < this.halfWidth) {
                this.posX += this.target.velX;
                if ((Math.abs(this.target.velX) < 64) && this.offsetY - this.halfHeight > this.target.offsetY && this.offsetY - this.fixedHeight > this.level.homeGoal.getTop()) {
                    this.offsetY += this.target.velY;
                }
            }
        } else {
            // Otherwise the dive runs its course. The first call sets the sideways speed and the
            // next frame; every call then applies the jump fall and halves velX.
            if (this.rotateState != -1) {
                if (mode == 1) {
                    this.velX = this.target.velX;
                } else if (mode == 2) {
                    this.velX = -this.target.velX;
                }
                this.rotateState = -1;
                this.frame++;
            }
            if (this.offsetY != 0 || this.velY != 0) {
                this.offsetY -= this.velY;
                this.velY -= 400;
                if (this.offsetY > 0) {
                    this.offsetY = this.velY = 0;
                }
            }
            if (this.velX != 0) {
                this.posX += this.velX;
                this.velX >>= 1;
                // An arithmetic shift keeps a negative speed at -1 for ever, so -1 is set to 0
                // directly. Example: -40 becomes -20, -10, -5, -3, -2, -1, then 0.
                if (this.velX == -1) {
                    this.velX = 0;
                }
            }
            // When both speeds are 0 the dive ends: gameState 8 returns to 0, and any other state
            // sets bannerX to 2.
            if (this.velX == 0 && this.velY == 0) {
                this.rotateState = 0;
                this.level.cameraSpeed = 0;
                if (this.level.gameState == 8) {
                    this.level.gameState = 0;
                } else {
                    this.level.bannerX = 2;
                }
            }
        }
    }

    /**
     * Kind 0 play while the ball is in its half. The tank catches a ball in its zone, returns to
     * the zone when outside it, runs at a loose ground ball in the zone, dives at a predicted
     * shot, or otherwise jumps and shuffles across the goal's span.
     */
    private void seekTarget() {
        boolean inZone = overlaps(this.target);
        int startX = this.posX;
        int startY = this.posY;
        if (inZone && grabTarget()) {
            return;
        }
        // overlaps(this) checks the tank's own position against its zone.
        if (!overlaps(this)) {
            moveToward(this.speed, this.centerX, this.centerY);
        } else if (inZone && this.level.activePlayer == null && (this.target.offsetY >> 8) == 0) {
            moveToward(this.speed + (this.speed >> 1), this.target.posX, this.target.getTopPoint());
        } else {
            // predict where the ball will be and dive for it when it is in range
            this.aimX = this.target.posX + (this.target.velX << 3);
            this.aimY = this.target.posY + (this.target.impulseX << 3);
            int reach = this.speed << 1;
            int distanceX = Math.abs(this.aimX - this.posX);
            // A dive starts only against the other side's shot, needs level.shooter set, and needs
            // the predicted point between two and eight reaches away in X and within one reach in
            // Y. Example: speed 200 gives reach 400, so X must lie between 800 and 3200 and Y
            // under 400.
            if (this.level.shooter.side != this.side && distanceX > reach << 1 && distanceX < reach << 3 && Math.abs(this.aimY - this.posY) < reach) {
                this.rotateState = 8;
                // rotateState 8 gives eight dive steps in rotate. A ball higher than halfHeight
                // with a negative velY also starts a jump from the ground.
                if ((-this.target.offsetY > this.halfHeight && this.offsetY == 0) && this.target.velY < 0) {
                    this.velY = 1000;
                }
                this.frameSequence = this.side == 0 ? KL : KR;
                // Index 0 of the dive sequence is used when the predicted point has larger X, and
                // index 2 otherwise.
                this.frame = this.frameSequence[this.aimX > this.posX ? 0 : 2];
                return;
            }
            int dx = this.centerX - this.target.posX;
            // A ball above the tank's height and close in Y, compared with four ticks of its Y
            // speed, starts a jump with velY 1000, which peaks at 1800 and lands on the seventh
            // tick.
            if ((this.offsetY == 0 && -this.target.offsetY > this.fixedHeight) && Math.abs(this.target.posY - this.posY) < Math.abs(this.target.impulseX << 2)) {
                this.velY = 1000;
            }
            int targetX;
            // X follows the ball two ticks ahead when it is loose, and otherwise goes halfway from
            // zone centre toward the ball; either way it is clamped to the goal's half-width
            // around its centre. Y keeps a quarter of the tank's height inside the zone edge at
            // this side's own end.
            if (this.level.activePlayer == null) {
                targetX = this.target.posX + (this.target.velX << 1);
            } else {
                targetX = this.centerX - (dx >> 1);
            }
            if (targetX < this.level.homeGoal.posX - this.level.homeGoal.halfWidth) {
                targetX = this.level.homeGoal.posX - this.level.homeGoal.halfWidth;
            }
            if (targetX > this.level.homeGoal.posX + this.level.homeGoal.halfWidth) {
                targetX = this.level.homeGoal.posX + this.level.homeGoal.halfWidth;
            }
            int targetY;
            if (this.side == 0) {
                targetY = this.zoneBottom - (this.fixedHeight >> 2);
            } else {
                targetY = this.zoneTop + (this.fixedHeight >> 2);
            }
            moveToward(this.speed, targetX, targetY);
        }
        // While airborne the tank shows the first up frame for side 0 or down frame for side 1;
        // standing still, it faces the ball; moving, it animates.
        if (this.offsetY != 0) {
            this.frameSequence = this.side == 0 ? U : D;
            this.frame = this.frameSequence[0];
        } else if (startX == this.posX && startY == this.posY) {
            updateFacing();
        } else {
            updateFrame();
        }
    }

    /**
     * Handles contact between kind 0 and the ball, returning false only when there is no contact.
     * A ball above reach, with -offsetY greater than fixedHeight - offsetY, counts as handled with
     * no effect.
     */
    private boolean grabTarget() {
        if (!collidesWith(this.target)) {
            return false;
        }
        if (this.level.gameState == 14) {
            this.level.resetAfterPlay();
            return true;
        }
        if (-this.target.offsetY > this.fixedHeight - this.offsetY) {
            return true;
        }
        // The ball is stopped on both axes before either outcome below.
        this.target.velX = 0;
        this.target.impulseX = 0;
        // When the other side, or no one, shot last, the tank catches. A ball high enough goes
        // straight to fallBack; otherwise it is held for 10 ticks with a catch frame. The ball's
        // targetX and hitX are set to the zone centre X and the same edge Y that seekTarget uses.
        if (this.level.shooter == null || this.level.shooter.side != this.side) {
            this.target.targetX = this.centerX;
            this.target.hitX = this.side == 0 ? this.zoneBottom - (this.fixedHeight >> 2) : this.zoneTop + (this.fixedHeight >> 2);
            if (-this.target.offsetY > (this.halfHeight >> 1) - this.offsetY) {
                fallBack();
            } else {
                this.posX = this.target.posX;
                this.posY = this.side == 0 ? this.target.posY + 1 : this.target.posY - 1;
                this.pauseTimer = 10;
                this.frame = this.side == 1 ? 30 : 31;
            }
            // Outside gameState 14 the catch also stuns the ball, clears level.dirty and makes
            // this tank the shooter and, except in gameStates 10 and 11, the holder.
            if (this.level.gameState != 14) {
                this.target.stunTimer = -20;
                this.level.dirty = false;
                if (!(this.level.gameState == 10 || this.level.gameState == 11)) {
                    this.level.activePlayer = this;
                }
                this.level.shooter = this;
            }
        } else if (this.offsetY != 0 || this.target.offsetY != 0) {
            this.target.impulseX = -this.target.impulseX;
        } else {
            this.target.velY = 0;
            this.posX = this.target.posX;
            this.posY = this.side == 0 ? this.target.posY + 1 : this.target.posY - 1;
            GameScreen.pushKey(1024);
            tryAction(this.side == 0 ? 2 : 4);
        }
        return true;
    }

    /**
     * Clears every possession reference first so no tank keeps the ball. stunTimer is 12 for the
     * active team and 0 otherwise.
     */
    private void launchShot(int velocityX, int velocityY) {
        this.lockTimer = 0;
        this.level.activePlayer = null;
        this.level.selectedPlayers[this.side] = null;
        this.level.lastTouched[this.side] = null;
        this.level.excludedPlayer = this;
        this.level.shooter = this;
        // The active team's shot stuns the ball for 12, the other team's for 0.
        int stunTimer = (this.level.activeTeam == this.side) ? 12 : 0;
        boolean closeRange;
        // facing the goal from close range gives a flatter, stronger shot
        if (this.side == 0) {
            // Close range means facing the attacked end within a quarter of the pitch height of
            // it; only then is the lift 843 instead of 1124.
            closeRange = this.frameSequence == U || this.frameSequence == UL || this.frameSequence == UR;
            closeRange = closeRange && this.posY < (MatchScreen.pitchOriginY + MatchScreen.quarterHeight) << 8;
        } else {
            closeRange = this.frameSequence == D || this.frameSequence == DL || this.frameSequence == DR;
            closeRange = closeRange && this.posY > (MatchScreen.pitchOriginY + MatchScreen.pitchHeight - MatchScreen.quarterHeight) << 8;
        }
        // The lift is passed to launch negated, as in every launch here; this shot plays sound 3
        // and the long one sound 6.
        if (closeRange) {
            this.target.launch(velocityX, velocityY, -843, stunTimer, 10);
            MainCanvas.playMusic(3);
            return;
        }
        this.target.launch(velocityX, velocityY, -1124, stunTimer, 10);
        MainCanvas.playMusic(6);
    }

    /**
     * Launches the ball toward (targetX, targetY) with the given lift, clearing possession like
     * launchShot, with a stun of -20.
     */
    public void launchArc(int targetX, int targetY, int lift) {
        this.lockTimer = 0;
        this.level.activePlayer = null;
        this.level.selectedPlayers[this.side] = null;
        this.level.lastTouched[this.side] = null;
        this.level.excludedPlayer = this;
        this.level.shooter = this;
        // The fixed magnitude is 10 * sin or 10 * cos, so each axis reaches at most 1270.
        // Direction runs from the ball toward (targetX, targetY).
        int angle = angleBetween(targetX, targetY, this.target.posX, this.target.posY);
        // Example: a target straight toward larger Y from the ball gives angle 0, sin 0 and cos
        // 127, so velocityX 0 and velocityY 1270.
        int velocityX = -((sinDeg(angle) << 1) * 5);
        int velocityY = (cosDeg(angle) << 1) * 5;
        MainCanvas.playMusic(6);
        this.target.launch(velocityX, velocityY, -lift, -20, 10);
    }

    /**
     * Launches with the given speeds and the fixed lift 1124, clearing possession like the other
     * launches.
     */
    public void launchStraight(int velocityX, int velocityY) {
        this.lockTimer = 0;
        this.level.activePlayer = null;
        this.level.selectedPlayers[this.side] = null;
        this.level.lastTouched[this.side] = null;
        this.level.excludedPlayer = this;
        this.level.shooter = this;
        MainCanvas.playMusic(6);
        this.target.launch(velocityX, velocityY, -1124, -20, 10);
    }

    /**
     * With ground true the pass is a ground pass: height 0 and the ball put down. Otherwise it is
     * lofted with 256. Aiming at a tank gives at most 1524 per axis; with no receiver it uses
     * three times the current step.
     */
    public void passTo(Tank receiver, boolean ground) {
        // evadeTimer 10 keeps chooseMove from moving this tank for ten ticks after the pass, and
        // the passing side's kick cooldown is cleared.
        this.evadeTimer = 10;
        this.lockTimer = 0;
        this.level.activePlayer = null;
        this.level.selectedPlayers[this.side] = null;
        this.level.lastTouched[this.side] = null;
        this.level.shooter = this;
        if (this.side == 0) {
            this.level.kickCooldownA = 0;
        } else {
            this.level.kickCooldownB = 0;
        }
        Tank passTarget;
        int velocityX;
        int velocityY;
        // Without a named receiver, the pass goes to the nearest teammate within 60 degrees of the
        // facing.
        if (receiver == null) {
            passTarget = findFacedTeammate();
        } else {
            passTarget = receiver;
        }
        // With no one to aim at, the ball takes three times the current step: moveX 200 gives 600.
        if (passTarget == null) {
            velocityX = this.moveX + (this.moveX << 1);
            velocityY = this.moveY + (this.moveY << 1);
        } else {
            // Example: a receiver straight toward smaller X gives angle 90, sin 127 and cos 0, so
            // velocityX -1524 and velocityY 0.
            int angle = angleBetween(passTarget.posX, passTarget.posY, this.target.posX, this.target.posY);
            velocityX = -((sinDeg(angle) << 1) * 6);
            velocityY = (cosDeg(angle) << 1) * 6;
            this.level.lastTouched[this.side] = passTarget;
        }
        MainCanvas.playMusic(7);
        if (ground) {
            this.target.launch(velocityX, velocityY, 0, -20, 0);
            this.target.offsetY = 0;
            this.target.velY = 0;
        } else {
            this.target.launch(velocityX, velocityY, 256, -20, 0);
        }
    }

    /**
     * Picks the closest standing teammate by |dx| + |dy|, within spanX units, whose bearing from
     * this tank lies within 60 degrees of the facing angle set below.
     */
    private Tank findFacedTeammate() {
        int minDistance = MatchScreen.spanX << 8;
        int bestIndex = -1;
        int index = this.side * 11;
        int end = index + 11;
        int facing = 0;
        if (this.frameSequence == U) {
            facing = 0;
        } else if (this.frameSequence == D) {
            facing = 180;
        } else if (this.frameSequence == R) {
            facing = 270;
        } else if (this.frameSequence == L) {
            facing = 90;
        } else if (this.frameSequence == UR) {
            facing = 315;
        } else if (this.frameSequence == UL) {
            facing = 45;
        } else if (this.frameSequence == DR) {
            facing = 225;
        } else if (this.frameSequence == DL) {
            facing = 135;
        }
        while (index < end) {
            Tank teammate = this.level.players[index];
            if (teammate != this) {
                int distance = Math.abs(this.posX - teammate.posX) + Math.abs(this.posY - teammate.posY);
                // The bearing is angleBetween(this, teammate): 0 toward smaller Y, 90 larger X,
                // 180 larger Y and 270 smaller X, matching the facing angles. The difference is
                // not wrapped at 360, so for facing 0 only bearings below 60 match.
                if ((distance < minDistance && teammate.deathTimer == 0) && Math.abs(angleBetween(this.posX, this.posY, teammate.posX, teammate.posY) - facing) < 60) {
                    minDistance = distance;
                    bestIndex = index;
                }
            }
            index++;
        }
        return bestIndex != -1 ? this.level.players[bestIndex] : null;
    }

    /**
     * Returns the closest standing teammate by |dx| + |dy|, under spanX units, that lies ahead on
     * any axis where the step is nonzero. This tank never qualifies because every test is strict,
     * and a zero step finds no one, which sends updateAttacking to its forward search.
     */
    private Tank findNearestInDirection(int velocityX, int velocityY) {
        int minDistance = MatchScreen.spanX << 8;
        int bestIndex = -1;
        int index = this.side * 11;
        int end = index + 11;
        while (index < end) {
            Tank teammate = this.level.players[index];
            int distance = Math.abs(this.posX - teammate.posX) + Math.abs(this.posY - teammate.posY);
            if (distance < minDistance && teammate.deathTimer == 0 && ((velocityY < 0 && teammate.posY < this.posY) || ((velocityY > 0 && teammate.posY > this.posY) || ((velocityX < 0 && teammate.posX < this.posX) || (velocityX > 0 && teammate.posX > this.posX))))) {
                minDistance = distance;
                bestIndex = index;
            }
            index++;
        }
        return bestIndex != -1 ? this.level.players[bestIndex] : null;
    }

    /**
     * Touch on the ball. It fails when an opponent holds the ball, when there is no contact, or
     * while the ball's invulnTimer runs. On success the ball takes 1.5 times the given step (200
     * gives 300); a ball on the ground becomes this tank's with a five-tick lock, and an airborne
     * one is left unowned. Either way the tank becomes shooter.
     */
    private boolean pushTarget(int velocityX, int velocityY) {
        if ((this.level.activePlayer != null && this.level.activePlayer.side != this.side) || !collidesWith(this.target) || this.target.invulnTimer != 0) {
            return false;
        }
        this.target.velX = (velocityX >> 1) + velocityX;
        this.target.impulseX = (velocityY >> 1) + velocityY;
        if (this.target.offsetY == 0) {
            this.level.activePlayer = this;
            this.lockTimer = 5;
        } else {
            this.level.activePlayer = null;
            this.lockTimer = 0;
        }
        this.level.shooter = this;
        return true;
    }

    /**
     * Sets the step from the facing. R, UR and DR go toward smaller X, L, UL and DL toward larger
     * X, U toward smaller Y and D toward larger Y. Straight facings use moveStep and diagonals use
     * drift. The throw-in and dive sequences leave the step unchanged.
     */
    private void applyFrameVelocity() {
        if (this.frameSequence == R) {
            this.moveX = -this.moveStep;
            this.moveY = 0;
        } else if (this.frameSequence == L) {
            this.moveX = this.moveStep;
            this.moveY = 0;
        } else if (this.frameSequence == U) {
            this.moveX = 0;
            this.moveY = -this.moveStep;
        } else if (this.frameSequence == D) {
            this.moveX = 0;
            this.moveY = this.moveStep;
        } else if (this.frameSequence == UR) {
            this.moveX = -this.drift;
            this.moveY = -this.drift;
        } else if (this.frameSequence == UL) {
            this.moveX = this.drift;
            this.moveY = -this.drift;
        } else if (this.frameSequence == DR) {
            this.moveX = -this.drift;
            this.moveY = this.drift;
        } else if (this.frameSequence == DL) {
            this.moveX = this.drift;
            this.moveY = this.drift;
        }
    }

    /**
     * Derives the facing from movement since lastX and lastY, using the same bits as tryTurn's
     * mask: 1 smaller Y, 2 larger Y, 4 smaller X, 8 larger X. Example: smaller X with larger Y
     * gives 6, which is DR. No movement keeps the current sequence.
     */
    public void updateFrame() {
        int moved = 0;
        if (this.posX < this.lastX) {
            moved |= 4;
        } else if (this.posX > this.lastX) {
            moved |= 8;
        }
        if (this.posY > this.lastY) {
            moved |= 2;
        } else if (this.posY < this.lastY) {
            moved |= 1;
        }
        switch (moved) {
            case 1:
                this.frameSequence = U;
                break;
            case 2:
                this.frameSequence = D;
                break;
            case 4:
                this.frameSequence = R;
                break;
            case 5:
                this.frameSequence = UR;
                break;
            case 6:
                this.frameSequence = DR;
                break;
            case 8:
                this.frameSequence = L;
                break;
            case 9:
                this.frameSequence = UL;
                break;
            case 10:
                this.frameSequence = DL;
                break;
        }
        // Frames change only once animTimer is below zero. A standing tank shows its first frame
        // and leaves the timer negative, so its next step animates at once. A moving one reloads
        // 3, sets repathTimer 5 and advances, wrapping by the sequence length so a switch from a
        // four-frame to a two-frame sequence stays in range.
        if (this.animTimer < 0) {
            if ((this.lastX == this.posX) && this.lastY == this.posY) {
                this.frame = this.frameSequence[0];
                return;
            }
            this.animTimer = 3;
            this.repathTimer = 5;
            this.frameIndex++;
            if (this.frameIndex >= this.frameSequence.length) {
                this.frameIndex = 0;
            }
            this.frame = this.frameSequence[this.frameIndex];
        }
    }

    /**
     * Turns to face (x, y) using angleBetween(this, point). Subtracting 23 shifts the eight
     * 45-degree sectors so each facing covers about 22 degrees either side of its centre. Example:
     * a point straight toward larger X gives 90, then 67, which falls in the L sector.
     */
    public void faceToward(int x, int y) {
        int angle = angleBetween(this.posX, this.posY, x, y);
        angle -= 23;
        if (angle < 0) {
            angle += 360;
        }
        if (angle < 45) {
            this.frameSequence = UL;
        } else if (angle < 90) {
            this.frameSequence = L;
        } else if (angle < 135) {
            this.frameSequence = DL;
        } else if (angle < 180) {
            this.frameSequence = D;
        } else if (angle < 225) {
            this.frameSequence = DR;
        } else if (angle < 270) {
            this.frameSequence = R;
        } else if (angle < 315) {
            this.frameSequence = UR;
        } else if (angle < 360) {
            this.frameSequence = U;
        }
        this.frame = this.frameSequence[0];
    }

    /**
     * Turns to face the ball like faceToward, but only once repathTimer has run below zero. Either
     * way the first frame of the current sequence is shown.
     */
    private void updateFacing() {
        this.repathTimer--;
        if (this.repathTimer < 0) {
            int angle = angleBetween(this.posX, this.posY, this.target.posX, this.target.posY);
            angle -= 23;
            if (angle < 0) {
                angle += 360;
            }
            if (angle < 45) {
                this.frameSequence = UL;
            } else if (angle < 90) {
                this.frameSequence = L;
            } else if (angle < 135) {
                this.frameSequence = DL;
            } else if (angle < 180) {
                this.frameSequence = D;
            } else if (angle < 225) {
                this.frameSequence = DR;
            } else if (angle < 270) {
                this.frameSequence = R;
            } else if (angle < 315) {
                this.frameSequence = UR;
            } else if (angle < 360) {
                this.frameSequence = U;
            }
        }
        this.frame = this.frameSequence[0];
    }

    /**
     * cos(d) is read as sin(d + 90), wrapped once by 360 and then looked up by sinDeg. Example:
     * 300 becomes 390, then 30.
     */
    public static int cosDeg(int degrees) {
        degrees += 90;
        if (degrees < 0) {
            degrees += 360;
        } else if (degrees > 359) {
            degrees -= 360;
        }
        return sinDeg(degrees);
    }

    // sine of an angle in degrees, scaled to the range -127..127
    public static int sinDeg(int degrees) {
        // Folds every quadrant onto table entries 0 to 89, with 90 and 270 giving ±127 and 180
        // giving 0. Example: 200 degrees reads entry 20 and negates it. It expects 0 to 359; 360
        // or more returns 1.
        if (degrees < 90) {
            return sinTable[degrees];
        } else if (degrees == 90) {
            return (1 << 7) - 1;
        } else if (degrees < 180) {
            return sinTable[180 - degrees];
        } else if (degrees == 180) {
            return 0;
        } else if (degrees < 270) {
            return -sinTable[degrees - 180];
        } else if (degrees == 270) {
            return -((1 << 7) - 1);
        } else if (degrees < 360) {
            return -sinTable[360 - degrees];
        } else {
            return 1;
        }
    }

    // angle in degrees between two points, looked up per quadrant from the inverse tangent table
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        // Gives the bearing of (x1, y1) seen from (x2, y2): 0 when X matches and y1 is not
        // smaller, 90 at smaller X, 180 at smaller Y and 270 at larger X. A diagonal adds a table
        // angle to its quadrant's base.
        boolean positiveX = true;
        boolean positiveY = true;
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dy < 0) {
            positiveY = false;
        }
        if (dx < 0) {
            positiveX = false;
        }
        // Points on a shared axis return exact angles, and equal points give 0.
        if (dx == 0) {
            return dy >= 0 ? 0 : 180;
        } else if (dy == 0) {
            return dx >= 0 ? 270 : 90;
        }
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        // Each share is |dx| or |dy| in tenths of their sum, truncated. Since both are nonzero
        // here, each share is 0 to 9 and the table index runs 0 to 99. Example: dx -30 and dy 10
        // give shares 7 and 2, so index 72.
        int sum = absX + absY;
        int shareX = (absX * 10) / sum;
        int shareY = (absY * 10) / sum;
        if (!positiveX && positiveY) {
            return invTanTable[(shareX * 10) + shareY];
        } else if (!positiveX && !positiveY) {
            return 90 + invTanTable[(shareY * 10) + shareX];
        } else if (positiveX && !positiveY) {
            return 180 + invTanTable[(shareX * 10) + shareY];
        } else if (positiveX && positiveY) {
            return 270 + invTanTable[(shareY * 10) + shareX];
        } else {
            return -1;
        }
    }
}
