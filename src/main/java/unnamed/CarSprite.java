/*
 * Moves and draws one race car and the shared dashboard. Each tick, update() runs one of two
 * paths. A player car follows steering input and climbs a ladder of speed tiers. Any other car,
 * outside multiplayer, glides along waypoints taken from RaceEngine's edge lists. After either
 * path, update() records the rear trail points. Motion is measured from a leg start (startPos,
 * speedStart, lastTick at RaceEngine.now), so saveState or advanceSegment must run before the
 * elapsed time means anything. The tier and both gauge values are static, so every instance reads
 * and writes the same copies.
 */
package unnamed;

import com.veldator.granturismo.Game;

import javax.microedition.lcdui.Graphics;

public final class CarSprite {
    public static final long[] frameDelays;
    public static final int baseSpeed;
    public static final int baseAngle;
    public static final int[] steerSlowdowns;
    public static final int[] speedSteps;
    public static final int[] speedTier1;
    public static final int[] speedTier2;
    public static final int[] speedTier3;
    public static final int[] speedTier4;
    public static final int[] speedTier5;
    public static final int[] speedTier6;
    public static final int limitA;
    public static final int limitB;
    public static final int limitC;
    public static final int limitD;
    public static final int limitE;
    public static final int limitF;
    public static final int[] spanRange;
    public static final int[] pathRange;
    public static final short dashboardY;
    public static final short ledY;
    public static final short speedGaugeY;
    public static final short tierGaugeY;
    /**
     * Steering code from setInput; updateDriving turns left on 3 and right on 4 and ignores any
     * other value.
     */
    private byte inputState;
    /**
     * Degrees added per turnLeft or turnRight call. It is set to 3 when not steering and to 9 when
     * steering with showTrail, and otherwise keeps its last value.
     */
    private short turnRate;
    private short targetAngle;
    private short lastAngle;
    private short segmentIndex;
    /**
     * Speed that updateDriving accelerates toward, normally the current car's speedSteps entry.
     */
    private int targetSpeed;
    private int currentSpeed;
    /**
     * Speed at the start of the current leg, captured by saveState; accelerate() measures from it.
     */
    private int speedStart;
    /**
     * Rate used for the timed slowdown while steering; it starts from the car's negative
     * steerSlowdowns entry.
     */
    private int accelStep;
    /**
     * Waypoint index into RaceEngine's edge lists, starting at 1; updateCoasting raises it until
     * it reaches the last waypoint.
     */
    private int pathIndex;
    /**
     * Fixed-point milliseconds a coasting car spends on its current segment, set by
     * advanceSegment.
     */
    private int segmentDuration;
    /**
     * Number of filled trail slots, growing to 4 and then staying there.
     */
    private int trailCount;
    private FixedVector startPos;
    /**
     * Position before the latest move, so restore() can undo exactly one step.
     */
    private FixedVector previousPos;
    public FixedVector pos;
    private FixedVector lastTarget;
    public FixedVector target;
    private FixedVector velocity;
    private FixedVector segmentEnd;
    /**
     * Lower and upper speed of the current tier, and the matching gauge span, both filled by
     * updateTier.
     */
    private int[] speedRange;
    private int[] limitRange;
    /**
     * angleRange holds the headings at segment start and end, and angleSpan holds
     * 0..segmentDuration, so interpolate turns elapsed time into a heading.
     */
    private int[] angleRange;
    private int[] angleSpan;
    /**
     * Four rear points on each side of the car, oldest first, written by recordTrail.
     */
    private int[] trailX;
    private int[] trailY;
    private int[] trailRightX;
    private int[] trailRightY;
    private long startTime;
    private long lastTick;
    private boolean playerControlled;
    /**
     * True only between hitting the tier-6 cap and the saveState at the end of that same
     * updateDriving call.
     */
    private boolean boosting;
    /**
     * Set once the steering slowdown has brought speed down to the tier-3 bound; cleared whenever
     * steering is off.
     */
    private boolean slowdownDone;
    /**
     * Shared by every instance. It is 0 after any constructor runs and 1..6 once a tier has been
     * chosen.
     */
    private static short tier;
    /**
     * Gauge angles for drawHud, written only by updateDriving; both are 100 until then.
     */
    private static short hudSpeedA;
    private static short hudSpeedB;
    /**
     * Bumped once per drawHud call, so the red LED shows on every third frame.
     */
    private static byte blinkCounter;
    /**
     * Set by the first setInput call; while true, updateDriving applies turning and the timed
     * slowdown.
     */
    public boolean steering;
    /**
     * Enables the skid marks, the smoke, a frame jitter and the faster turn rate.
     */
    public boolean showTrail;
    /**
     * Asks the next non-steering updateDriving call for one startBoost instead of a heading snap.
     */
    public boolean pendingReset;
    /**
     * Set by reverse(); advanceSegment clears it once it returns to rightEdges.
     */
    public boolean pathBackwards;
    /**
     * Heading in degrees, kept in 0..359 by the turning code.
     */
    public short angle;

    static {
        hudSpeedA = 100;
        hudSpeedB = 100;
        // Indexed by Game.getTournament() in advanceSegment to turn a segment's length into its
        // duration, so the selected tournament must be 0..3.
        frameDelays = new long[] {9L, 7L, 6L, 6L};
        baseSpeed = FixedMath.toFixed(25);
        baseAngle = FixedMath.toFixed(0);
        // steerSlowdowns, speedSteps and every speedTier array are indexed by Game.getCurrentCar()
        // and hold five entries, so the current car must be 0..4.
        steerSlowdowns = new int[] {FixedMath.toFixed(-25), FixedMath.toFixed(-40), FixedMath.toFixed(-10), FixedMath.toFixed(-10), FixedMath.toFixed(-15)};
        speedSteps = new int[] {FixedMath.toFixed(50), FixedMath.toFixed(75), FixedMath.toFixed(100), FixedMath.toFixed(125), FixedMath.toFixed(150)};
        // Tier n runs from speedTier(n-1) up to speedTierN for each car, and tier 1 starts at
        // zero.
        speedTier1 = new int[] {FixedMath.toFixed(10), FixedMath.toFixed(20), FixedMath.toFixed(15), FixedMath.toFixed(15), FixedMath.toFixed(15)};
        speedTier2 = new int[] {FixedMath.toFixed(20), FixedMath.toFixed(35), FixedMath.toFixed(40), FixedMath.toFixed(40), FixedMath.toFixed(40)};
        speedTier3 = new int[] {FixedMath.toFixed(30), FixedMath.toFixed(55), FixedMath.toFixed(70), FixedMath.toFixed(60), FixedMath.toFixed(60)};
        speedTier4 = new int[] {FixedMath.toFixed(50), FixedMath.toFixed(80), FixedMath.toFixed(90), FixedMath.toFixed(80), FixedMath.toFixed(100)};
        speedTier5 = new int[] {FixedMath.toFixed(80), FixedMath.toFixed(100), FixedMath.toFixed(110), FixedMath.toFixed(140), FixedMath.toFixed(150)};
        speedTier6 = new int[] {FixedMath.toFixed(140), FixedMath.toFixed(150), FixedMath.toFixed(170), FixedMath.toFixed(190), FixedMath.toFixed(200)};
        // Lower ends of the gauge span for tiers 1..6; the upper end is 315 for every tier.
        limitA = FixedMath.toFixed(100);
        limitB = FixedMath.toFixed(135);
        limitC = FixedMath.toFixed(150);
        limitD = FixedMath.toFixed(180);
        limitE = FixedMath.toFixed(200);
        limitF = FixedMath.toFixed(225);
        spanRange = new int[] {FixedMath.toFixed(100), FixedMath.toFixed(405)};
        // The upper end is car 2's tier-6 speed (170) whatever car is selected, so hudSpeedA uses
        // one scale for all cars.
        pathRange = new int[] {FixedMath.ZERO, speedTier6[2]};
        // The dashboard band sits 42 pixels above the bottom edge. With screenHeight 208:
        // dashboardY 166, ledY 186, speedGaugeY and tierGaugeY 185.
        dashboardY = (short)(RaceCanvas.screenHeight - 42);
        ledY = (short)(dashboardY + 20);
        speedGaugeY = (short)(dashboardY + 19);
        tierGaugeY = (short)(dashboardY + 19);
    }

    /**
     * Allocates every vector and the fixed-size arrays, then seeds targetSpeed and accelStep from
     * the current car. Because the tier is reset to 0, updateTier leaves speedRange and limitRange
     * at zero until init or startBoost picks a tier.
     */
    public CarSprite(boolean playerControlled) {
        this.pathIndex = 1;
        this.trailCount = 0;
        this.startPos = new FixedVector();
        this.previousPos = new FixedVector();
        this.pos = new FixedVector();
        this.lastTarget = new FixedVector();
        this.target = new FixedVector();
        this.velocity = new FixedVector();
        this.speedRange = new int[2];
        this.limitRange = new int[2];
        this.angleRange = new int[2];
        this.angleSpan = new int[2];
        this.trailX = new int[4];
        this.trailY = new int[4];
        this.trailRightX = new int[4];
        this.trailRightY = new int[4];
        this.playerControlled = playerControlled;
        this.targetSpeed = speedSteps[Game.getCurrentCar()];
        this.accelStep = steerSlowdowns[Game.getCurrentCar()];
        this.pathBackwards = false;
        this.steering = false;
        // The tier is static, so building any car also resets the tier that every other car reads.
        tier = 0;
        this.updateTier();
    }

    /**
     * Copies the current tier's bounds into speedRange and limitRange. Each tier's low speed is
     * the previous tier's high speed; for example, car 0 in tier 3 gets speeds 20..30 and the span
     * 150..315.
     */
    private void updateTier() {
        switch (tier) {
            case 1: {
                this.speedRange[0] = FixedMath.ZERO;
                this.speedRange[1] = CarSprite.speedTier1[Game.getCurrentCar()];
                this.limitRange[0] = CarSprite.limitA;
                this.limitRange[1] = FixedMath.toFixed(315);
                break;
            }

            case 2: {
                this.speedRange[0] = CarSprite.speedTier1[Game.getCurrentCar()];
                this.speedRange[1] = CarSprite.speedTier2[Game.getCurrentCar()];
                this.limitRange[0] = CarSprite.limitB;
                this.limitRange[1] = FixedMath.toFixed(315);
                break;
            }

            case 3: {
                this.speedRange[0] = CarSprite.speedTier2[Game.getCurrentCar()];
                this.speedRange[1] = CarSprite.speedTier3[Game.getCurrentCar()];
                this.limitRange[0] = CarSprite.limitC;
                this.limitRange[1] = FixedMath.toFixed(315);
                break;
            }

            case 4: {
                this.speedRange[0] = CarSprite.speedTier3[Game.getCurrentCar()];
                this.speedRange[1] = CarSprite.speedTier4[Game.getCurrentCar()];
                this.limitRange[0] = CarSprite.limitD;
                this.limitRange[1] = FixedMath.toFixed(315);
                break;
            }

            case 5: {
                this.speedRange[0] = CarSprite.speedTier4[Game.getCurrentCar()];
                this.speedRange[1] = CarSprite.speedTier5[Game.getCurrentCar()];
                this.limitRange[0] = CarSprite.limitE;
                this.limitRange[1] = FixedMath.toFixed(315);
                break;
            }

            case 6: {
                this.speedRange[0] = CarSprite.speedTier5[Game.getCurrentCar()];
                this.speedRange[1] = CarSprite.speedTier6[Game.getCurrentCar()];
                this.limitRange[0] = CarSprite.limitF;
                this.limitRange[1] = FixedMath.toFixed(315);
                break;
            }

            default: {
                // tier 0: ranges are left untouched
                break;
            }
        }
    }

    public final int getX() {
        return this.pos.getX((byte)1);
    }

    public final int getY() {
        return this.pos.getY((byte)1);
    }

    /**
     * Only the first call records startTime and sets steering. Later calls just replace the input
     * code.
     */
    public final void setInput(byte direction) {
        this.inputState = direction;
        if (!this.steering) {
            this.startTime = RaceEngine.now;
            this.steering = true;
        }
    }

    /**
     * Forces tier 1 and adds a vector of targetSpeed along the current heading to velocity, which
     * updateDriving passes to RaceEngine.advance.
     */
    public final void startBoost() {
        final short angle = this.angle;
        tier = 1;
        this.updateTier();
        this.velocity = FixedVector.add(this.velocity, FixedVector.fromPolar(this.targetSpeed, angle));
    }

    /**
     * Also sets lastAngle, which advanceSegment uses as the heading at the start of a segment.
     */
    public final void setAngle(final short angle) {
        this.lastAngle = angle;
        this.angle = angle;
    }

    /**
     * target is a vector of length currentSpeed along the heading, and updateDriving moves pos
     * along it.
     */
    public final void updateTarget() {
        this.target = FixedVector.fromPolar(this.currentSpeed, this.angle);
    }

    /**
     * The turn wraps past 359; for example, angle 355 with turnRate 9 gives 364 % 360 = 4.
     */
    public final void turnRight() {
        this.angle += this.turnRate;
        this.angle %= 360;
        this.updateTarget();
    }

    /**
     * Adding 360 before the modulo keeps the result non-negative; for example, angle 2 with
     * turnRate 9 gives 353.
     */
    public final void turnLeft() {
        this.angle += -this.turnRate + 360;
        this.angle %= 360;
        this.updateTarget();
    }

    /**
     * Both vectors are set so that the next leg begins from the new spot and does not jump back.
     */
    public final void moveTo(final FixedVector position) {
        FixedVector.copyTo(position, this.startPos);
        FixedVector.copyTo(position, this.pos);
    }

    /**
     * Starts a new leg. The time, speed, position and target saved here are the bases from which
     * later ticks measure elapsed time, speed change and travel.
     */
    public final void saveState() {
        this.lastTick = RaceEngine.now;
        this.speedStart = this.currentSpeed;
        FixedVector.copyTo(this.pos, this.startPos);
        FixedVector.copyTo(this.target, this.lastTarget);
    }

    /**
     * Speed 40 sets the starting tier; for car 0, 40 lies between speedTier3 (30) and speedTier4
     * (50), which gives tier 4.
     */
    public final void init() {
        this.currentSpeed = FixedMath.toFixed(40);
        this.target = FixedVector.fromPolar(this.currentSpeed, this.angle);
        this.updateTierFromSpeed();
    }

    /**
     * Picks the first tier whose upper bound is above currentSpeed. Speeds at or above tier 5's
     * bound fall through to tier 6, and so does any negative speed, because every branch needs
     * speed of at least zero.
     */
    private void updateTierFromSpeed() {
        if (this.currentSpeed >= FixedMath.ZERO && this.currentSpeed < CarSprite.speedTier1[Game.getCurrentCar()]) {
            tier = 1;
        }
        else if (this.currentSpeed >= CarSprite.speedTier1[Game.getCurrentCar()] && this.currentSpeed < CarSprite.speedTier2[Game.getCurrentCar()]) {
            tier = 2;
        }
        else if (this.currentSpeed >= CarSprite.speedTier2[Game.getCurrentCar()] && this.currentSpeed < CarSprite.speedTier3[Game.getCurrentCar()]) {
            tier = 3;
        }
        else if (this.currentSpeed >= CarSprite.speedTier3[Game.getCurrentCar()] && this.currentSpeed < CarSprite.speedTier4[Game.getCurrentCar()]) {
            tier = 4;
        }
        else if (this.currentSpeed >= CarSprite.speedTier4[Game.getCurrentCar()] && this.currentSpeed < CarSprite.speedTier5[Game.getCurrentCar()]) {
            tier = 5;
        }
        else {
            tier = 6;
        }
        this.updateTier();
    }

    /**
     * Rounds the heading to the nearest multiple of 45 (for example, 30 becomes 45 and 340 becomes
     * 0). It then rebuilds target and calls saveState, so a new straight leg starts at this tick.
     */
    private void snapAngle() {
        if ((this.angle >= 338 && this.angle < 360) || (this.angle >= 0 && this.angle < 23)) {
            this.angle = 0;
        }
        else if (this.angle >= 23 && this.angle < 68) {
            this.angle = 45;
        }
        else if (this.angle >= 68 && this.angle < 113) {
            this.angle = 90;
        }
        else if (this.angle >= 113 && this.angle < 158) {
            this.angle = 135;
        }
        else if (this.angle >= 158 && this.angle < 203) {
            this.angle = 180;
        }
        else if (this.angle >= 203 && this.angle < 248) {
            this.angle = 225;
        }
        else if (this.angle >= 248 && this.angle < 293) {
            this.angle = 270;
        }
        else {
            this.angle = 315;
        }
        this.target = FixedVector.fromPolar(this.currentSpeed, this.angle);
        this.saveState();
    }

    /**
     * The outer box edges lie 13 units from the centre, giving a 26-unit square; the inner edges
     * lie 6 units away.
     */
    public final int getLeft() {
        return this.getX() - 13;
    }

    public final int getTop() {
        return this.getY() - 13;
    }

    public final int getRight() {
        return this.getX() + 13;
    }

    public final int getBottom() {
        return this.getY() + 13;
    }

    public final int getInnerLeft() {
        return this.getX() - 6;
    }

    public final int getInnerTop() {
        return this.getY() - 6;
    }

    /**
     * Player cars drive and other cars coast only outside multiplayer. In multiplayer a non-player
     * car is not moved here, but every car still records its trail.
     */
    public final void update() {
        if (this.playerControlled) {
            this.updateDriving();
        }
        else if (!Game.multiplayer) {
            this.updateCoasting();
        }
        this.recordTrail();
        this.prepareSmoke();
    }

    /**
     * Only undoes the most recent move, since previousPos is overwritten just before each move.
     */
    public final void restore() {
        FixedVector.copyTo(this.previousPos, this.pos);
    }

    private void updateDriving() {
        // Time since the leg began, taken from lastTick as set by saveState or advanceSegment.
        final long sinceTick = RaceEngine.now - this.lastTick;
        if (this.boosting) {
            this.targetSpeed = FixedMath.ZERO;
        }
        else {
            this.targetSpeed = CarSprite.speedSteps[Game.getCurrentCar()];
        }
        // While no steering key is held the car turns slowly and re-snaps its heading every tick,
        // or takes one boost when pendingReset is set.
        if (!this.steering) {
            this.slowdownDone = false;
            // Releasing the steering key resets the slowdown, the turn rate and the slowdown rate
            // for the next time steering starts.
            this.turnRate = 3;
            this.accelStep = CarSprite.steerSlowdowns[Game.getCurrentCar()];
            if (this.pendingReset) {
                this.startBoost();
                this.pendingReset = false;
            }
            else {
                // snapAngle also calls saveState, so each idle tick restarts the leg from the
                // current position.
                this.snapAngle();
            }
        }
        else {
            if (this.showTrail) {
                this.turnRate = 9;
            }
            long sinceStart;
            // This applies only from 500 ms after steering began, and stops once speed falls to
            // the car's tier-3 bound.
            if ((sinceStart = RaceEngine.now - this.startTime) >= 500L && !this.slowdownDone) {
                this.accelStep = FixedMath.add(this.accelStep, CarSprite.baseAngle);
                // The speed falls from speedStart at the negative accelStep over the time since
                // steering began.
                this.currentSpeed = RaceEngine.accelerate(this.speedStart, this.accelStep, (int)sinceStart);
                if (this.currentSpeed <= CarSprite.speedTier3[Game.getCurrentCar()]) {
                    this.slowdownDone = true;
                }
            }
            switch (this.inputState) {
                case 3: {
                    this.turnLeft();
                    // Saving state after each turn starts a new leg at the new heading, so the
                    // move is measured from here.
                    this.saveState();
                    break;
                }

                case 4: {
                    this.turnRight();
                    this.saveState();
                    break;
                }
            }
        }
        this.currentSpeed = RaceEngine.accelerate(this.speedStart, this.targetSpeed, (int)sinceTick);
        // Exceeding the tier's upper bound moves up one tier. At tier 6 speed is held at the car's
        // top bound, velocity is cleared and, through boosting, the leg restarts from there.
        if (this.currentSpeed > this.speedRange[1]) {
            if (tier < 6) {
                ++tier;
                this.updateTier();
                this.boosting = false;
            }
            else {
                this.currentSpeed = CarSprite.speedTier6[Game.getCurrentCar()];
                this.velocity.setX(FixedMath.ZERO, (byte)0);
                this.velocity.setY(FixedMath.ZERO, (byte)0);
                this.boosting = true;
            }
        }
        // Two gauges: A maps speed on the shared pathRange scale, and B maps it within the current
        // tier's span.
        hudSpeedA = (short)FixedMath.roundToInt(RaceEngine.interpolate(CarSprite.pathRange, CarSprite.spanRange, this.currentSpeed));
        hudSpeedB = (short)FixedMath.roundToInt(RaceEngine.interpolate(this.speedRange, this.limitRange, this.currentSpeed));
        this.target = FixedVector.fromPolar(this.currentSpeed, this.angle);
        FixedVector.copyTo(this.target, this.lastTarget);
        // The old position is kept for restore() before pos is rebuilt from the leg start, the new
        // target and velocity over sinceTick.
        FixedVector.copyTo(this.pos, this.previousPos);
        this.pos = RaceEngine.advance(this.startPos, this.lastTarget, this.velocity, (int)sinceTick);
        if (this.steering) {
            // While steering, the heading follows the direction of target. Adding 360 before % 360
            // keeps a negative atan2 result in 0..359.
            this.angle = (short)Trig.atan2(this.target.getY((byte)1), this.target.getX((byte)1));
            this.angle += 360;
            this.angle %= 360;
        }
        if (this.boosting) {
            this.saveState();
            this.boosting = false;
        }
    }

    /**
     * Stores the start and end headings in fixed point for the heading interpolation in
     * updateCoasting.
     */
    private void setAngleRange(final int fromAngle, final int toAngle) {
        this.angleRange[0] = FixedMath.toFixed(fromAngle);
        this.angleRange[1] = FixedMath.toFixed(toAngle);
    }

    /**
     * Sets the position in whole units and the heading directly; startPos is left unchanged.
     */
    public final void setPosition(final short posX, final short posY, final short newAngle) {
        this.pos.setX(posX, (byte)1);
        this.pos.setY(posY, (byte)1);
        this.angle = newAngle;
    }

    /**
     * Starts the segment toward waypoint pathIndex from the current position. After reverse(), two
     * segments are taken from leftEdges (segmentIndex -1, then 0) before returning to
     * rightEdges.
     */
    public final void advanceSegment() {
        // Restarting lastTick makes updateCoasting measure this segment's time from now.
        this.lastTick = RaceEngine.now;
        this.lastAngle = this.angle;
        FixedVector.copyTo(this.pos, this.startPos);
        if (this.pathBackwards && this.segmentIndex < 1) {
            this.segmentEnd = (FixedVector)RaceEngine.leftEdges.elementAt(this.pathIndex);
            ++this.segmentIndex;
        }
        else {
            this.segmentIndex = -1;
            this.pathBackwards = false;
            this.segmentEnd = (FixedVector)RaceEngine.rightEdges.elementAt(this.pathIndex);
        }
        // The differences are taken in long so that dx*dx and dy*dy are squared before the cast to
        // int.
        final long dx = this.segmentEnd.getX((byte)1) - this.startPos.getX((byte)1);
        final long dy = this.segmentEnd.getY((byte)1) - this.startPos.getY((byte)1);
        // targetAngle, the heading of the edge after this segment, is only recomputed while
        // another waypoint follows. At the last waypoint the previous value remains.
        if (this.pathIndex < RaceEngine.rightEdges.size() - 1) {
            FixedVector nextSegment;
            if (this.pathBackwards) {
                nextSegment = (FixedVector)RaceEngine.leftEdges.elementAt(this.pathIndex + 1);
            }
            else {
                nextSegment = (FixedVector)RaceEngine.rightEdges.elementAt(this.pathIndex + 1);
            }
            final long nextDx = nextSegment.getX((byte)1) - this.segmentEnd.getX((byte)1);
            final int nextDy = nextSegment.getY((byte)1) - this.segmentEnd.getY((byte)1);
            this.targetAngle = (short)Trig.atan2(nextDy, nextDx);
        }
        this.setAngleRange(this.lastAngle, this.targetAngle);
        // Duration in ms is segment length times the tournament's frame delay. dx 30, dy 40
        // gives length 50, which for tournament 0 (delay 9) is 450 ms.
        this.segmentDuration = FixedMath.sqrt(FixedMath.add(FixedMath.toFixed((int)(dx * dx)), FixedMath.toFixed((int)(dy * dy))));
        this.segmentDuration = FixedMath.multiply(this.segmentDuration, FixedMath.toFixed((int)CarSprite.frameDelays[Game.getTournament()]));
        // With angleSpan set to 0..duration, elapsed time maps from lastAngle at the start to
        // targetAngle at the end.
        this.angleSpan[0] = FixedMath.ZERO;
        this.angleSpan[1] = this.segmentDuration;
    }

    /**
     * Takes effect on the next advanceSegment call.
     */
    public final void reverse() {
        this.segmentIndex = -1;
        this.pathBackwards = true;
    }

    /**
     * Moves in a straight line from startPos toward segmentEnd by the fraction
     * sinceTick/segmentDuration; for example, 225 ms into a 450 ms segment places the car halfway.
     * When the time is up it starts the next segment, and after the last waypoint the car stays
     * put.
     */
    private void updateCoasting() {
        final long sinceTick;
        if ((sinceTick = RaceEngine.now - this.lastTick) < FixedMath.roundToInt(this.segmentDuration)) {
            final FixedVector offset = FixedVector.subtract(this.segmentEnd, this.startPos);
            // For a coasting car, target holds the whole segment offset rather than a speed
            // vector.
            FixedVector.copyTo(offset, this.target);
            final FixedVector step = FixedVector.scale(offset, FixedMath.divide(FixedMath.toFixed((int)sinceTick), this.segmentDuration), (byte)0);
            FixedVector.copyTo(this.pos, this.previousPos);
            this.pos = FixedVector.add(this.startPos, step);
            this.angle = (short)FixedMath.roundToInt(RaceEngine.interpolate(this.angleSpan, this.angleRange, FixedMath.toFixed((int)sinceTick)));
            this.angle %= 361;
        }
        else if (this.pathIndex < RaceEngine.rightEdges.size() - 1) {
            ++this.pathIndex;
            this.advanceSegment();
        }
    }

    /**
     * Screen position is the world position minus the camera, plus 32, because drawing is clipped
     * to the play panel below a 32-pixel top band. The player uses carSprite and every other car
     * uses shadowSprite.
     */
    public final void render(final Graphics g) {
        if (this.showTrail) {
            g.setClip(0, 32, RaceCanvas.panelWidth, RaceCanvas.panelHeight);
            Game.skidSprite.offsetX = (short)(this.pos.getX((byte)1) - RaceCanvas.cameraX);
            Game.skidSprite.offsetY = (short)(this.pos.getY((byte)1) - RaceCanvas.cameraY + 32);
            Game.skidSprite.drawAtTime(g, RaceEngine.now);
            g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            // The two black skid bars grow 5 pixels per 200 ms of the current leg; for example,
            // 400 ms gives a height of 10.
            final int h = (int)(5L * (RaceEngine.now - this.lastTick) / 200L);
            g.setColor(-16777216);
            g.fillRect(this.getLeft() + 5 - RaceCanvas.cameraX, this.getTop() + 20 - RaceCanvas.cameraY + 32, 2, h);
            g.fillRect(this.getLeft() + 13 - RaceCanvas.cameraX, this.getTop() + 20 - RaceCanvas.cameraY + 32, 2, h);
        }
        g.setClip(0, 32, RaceCanvas.panelWidth, RaceCanvas.panelHeight);
        if (this.playerControlled) {
            Game.carSprite.offsetX = (short)(this.pos.getX((byte)1) - RaceCanvas.cameraX);
            Game.carSprite.offsetY = (short)(this.pos.getY((byte)1) - RaceCanvas.cameraY + 32);
            int frameIndex = angleToIndex(this.angle);
            if (this.showTrail) {
                // Adding 32 before % 32 keeps a jitter of -1 from frame 0 in range: (0+32-1)%32 =
                // 31.
                frameIndex = (frameIndex + 32 + RandomUtil.randomRange(-1, 1)) % 32;
                this.drawDust(g);
            }
            // drawDust leaves its own clip behind, so the panel clip is set again before the car
            // frame.
            g.setClip(0, 32, RaceCanvas.panelWidth, RaceCanvas.panelHeight);
            Game.carSprite.drawFrame(g, frameIndex);
        }
        else {
            Game.shadowSprite.offsetX = (short)(this.pos.getX((byte)1) - RaceCanvas.cameraX);
            Game.shadowSprite.offsetY = (short)(this.pos.getY((byte)1) - RaceCanvas.cameraY + 32);
            int frameIndex = angleToIndex(this.angle);
            if (this.showTrail) {
                frameIndex = (frameIndex + 32 + RandomUtil.randomRange(-1, 1)) % 32;
            }
            Game.shadowSprite.drawFrame(g, frameIndex);
        }
    }

    // Maps an angle in degrees to one of the 32 rotation frames.
    public static final short angleToIndex(final short angle) {
        // Each frame covers 11 degrees; for example, 90 gives 90/11 = 8, and 359 gives 32, which
        // wraps to frame 0.
        return (short)(angle / 11 % 32);
    }

    /**
     * Smoke is drawn 10 units from the car centre at heading+150 and heading+210, to the rear on
     * each side. The animation runs on the wall clock rather than RaceEngine.now.
     */
    public final void drawDust(final Graphics g) {
        final int radius = FixedMath.toFixed(10);
        final short angleA = (short)((this.angle - 210 + 360) % 360);
        final short angleB = (short)((this.angle - 150 + 360) % 360);
        final int leftX = FixedMath.roundToInt(FixedMath.multiply(radius, FixedMath.cos(FixedMath.degreesToAngle(angleB))));
        final int leftY = FixedMath.roundToInt(FixedMath.multiply(radius, FixedMath.sin(FixedMath.degreesToAngle(angleB))));
        final int rightX = FixedMath.roundToInt(FixedMath.multiply(radius, FixedMath.cos(FixedMath.degreesToAngle(angleA))));
        final int rightY = FixedMath.roundToInt(FixedMath.multiply(radius, FixedMath.sin(FixedMath.degreesToAngle(angleA))));
        g.setClip(0, 32, RaceCanvas.panelWidth, RaceCanvas.panelHeight);
        // The same two rear points as recordTrail, shifted 2 pixels left and converted to panel
        // coordinates.
        Game.smokeSprite.offsetX = (short)(this.getX() + leftX - RaceCanvas.cameraX - 2);
        Game.smokeSprite.offsetY = (short)(this.getY() + leftY - RaceCanvas.cameraY + 32);
        Game.smokeSprite.drawAtTime(g, System.currentTimeMillis());
        g.setClip(0, 32, RaceCanvas.panelWidth, RaceCanvas.panelHeight);
        Game.smokeSprite.offsetX = (short)(this.getX() + rightX - RaceCanvas.cameraX - 2);
        Game.smokeSprite.offsetY = (short)(this.getY() + rightY - RaceCanvas.cameraY + 32);
        Game.smokeSprite.drawAtTime(g, System.currentTimeMillis());
    }

    /**
     * Computes the same rear points as drawDust. It fills slots 0..3 in order, then on each later
     * call shifts every slot down one and writes the newest point to slot 3, offset by (-1, -3).
     */
    public final void recordTrail() {
        final int radius = FixedMath.toFixed(10);
        final short angleA = (short)((this.angle - 210 + 360) % 360);
        final short angleB = (short)((this.angle - 150 + 360) % 360);
        final int leftX = FixedMath.roundToInt(FixedMath.multiply(radius, FixedMath.cos(FixedMath.degreesToAngle(angleB))));
        final int leftY = FixedMath.roundToInt(FixedMath.multiply(radius, FixedMath.sin(FixedMath.degreesToAngle(angleB))));
        final int rightX = FixedMath.roundToInt(FixedMath.multiply(radius, FixedMath.cos(FixedMath.degreesToAngle(angleA))));
        final int rightY = FixedMath.roundToInt(FixedMath.multiply(radius, FixedMath.sin(FixedMath.degreesToAngle(angleA))));
        if (this.trailCount < 4) {
            this.trailX[this.trailCount] = this.getX() + leftX;
            this.trailY[this.trailCount] = this.getY() + leftY;
            this.trailRightX[this.trailCount] = this.getX() + rightX;
            this.trailRightY[this.trailCount] = this.getY() + rightY;
            ++this.trailCount;
        }
        else {
            for (int i = 0; i < 3; ++i) {
                this.trailX[i] = this.trailX[i + 1];
                this.trailY[i] = this.trailY[i + 1];
                this.trailRightX[i] = this.trailRightX[i + 1];
                this.trailRightY[i] = this.trailRightY[i + 1];
            }
            this.trailX[3] = this.getX() + leftX - 1;
            this.trailY[3] = this.getY() + leftY - 3;
            this.trailRightX[3] = this.getX() + rightX - 1;
            this.trailRightY[3] = this.getY() + rightY - 3;
        }
    }

    // Computes the front offsets; the results are not used.
    public final void prepareSmoke() {
        final int distance = FixedMath.toFixed(12);
        final short leftAngle = (short)((this.angle - 30 + 360) % 360);
        final short rightAngle = (short)((this.angle + 30 + 360) % 360);
        FixedMath.multiply(distance, FixedMath.cos(FixedMath.degreesToAngle(rightAngle)));
        FixedMath.multiply(distance, FixedMath.sin(FixedMath.degreesToAngle(rightAngle)));
        FixedMath.multiply(distance, FixedMath.cos(FixedMath.degreesToAngle(leftAngle)));
        FixedMath.multiply(distance, FixedMath.sin(FixedMath.degreesToAngle(leftAngle)));
    }

    /**
     * Draws the dashboard, then gauge A at x 23, the status LED at x 60 and gauge B at x 56, all
     * on the dashboard band.
     */
    public static final void drawHud(final Graphics g) {
        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(Game.dashboardImage, 0, CarSprite.dashboardY, 20);
        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        g.setColor(-28672);
        drawGauge(23, CarSprite.speedGaugeY, hudSpeedA, g);
        // Once gauge B passes 300 the green LED is replaced by a blinking red one.
        if (hudSpeedB > 300) {
            if (CarSprite.blinkCounter % 3 == 0) {
                g.drawImage(Game.redLedImage, 60, CarSprite.ledY, 20);
            }
        }
        else {
            g.drawImage(Game.greenLedImage, 60, CarSprite.ledY, 20);
        }
        drawGauge(56, CarSprite.tierGaugeY, hudSpeedB, g);
        ++CarSprite.blinkCounter;
    }

    /**
     * Draws a 7-pixel needle from (x, y) toward upTo, scaling Trig's results by 7/1000.
     */
    private static void drawGauge(final int x, final int y, final short upTo, final Graphics g) {
        final int x2 = x + (int)(7L * Trig.cos(upTo) / 1000L);
        final int y2 = y + (int)(7L * Trig.sin(upTo) / 1000L);
        g.drawLine(x, y, x2, y2);
    }
}
