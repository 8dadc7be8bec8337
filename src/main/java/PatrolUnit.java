/**
 * Drives a simple map creature whose behaviour is chosen by the constructor's mode. The base
 * update runs each tick, onIdle and onWalk move it between the idle state 0 and the walking state
 * 1, and applyFrame picks a frame from one of three tables. To find the frame it takes row times
 * four plus the facing in stats[14]; row is attackKind in state 5 and 0 otherwise. For example,
 * row 1 with facing 2 reads index 6. waitTimer is set when a walk ends and counted down in onIdle,
 * so the unit pauses before it acts again.
 */
public class PatrolUnit
extends Sprite {
    public static final short[][] walkFrames = {{ 0, 0, 1, 2}, { 3, 3, 4, 5}, { 3, 3, 1, 2}, { 0, 0, 1, 2}, { 3, 3, 4, 5}, new short[0], { 6, 6, 6, 6}, new short[0], new short[0]};
    public static final short[][] idleFrames = {{ 0, 0, 0, 0}, { 0, 0, 0, 0}, new short[0], { 0, 0, 0, 0}, new short[0], new short[0], new short[0], new short[0]};
    public static final short[][] attackFrames = {{ 0, 0, 1, 2}, { 0, 0, 1, 2}, new short[0], { 0, 0, 1, 2}, { 0, 0, 1, 2}, new short[0], new short[0], new short[0]};
    private int mode;
    private int waitTimer;

    public PatrolUnit(int mode) {
        this.mode = mode;
    }

    @Override
    public void initState() {
        // attrs is replaced with a fresh 26-slot array, so any slot not set here reads 0. Slots 22
        // to 25 get fixed sizes rather than values from stats.
        this.attrs = new short[26];
        this.attrs[2] = this.stats[15];
        this.attrs[22] = 50;
        this.attrs[23] = 50;
        this.attrs[24] = 30;
        this.attrs[25] = 30;
        this.attrs[19] = this.stats[22];
    }

    @Override
    public boolean update() {
        if (super.update()) {
            return true;
        }
        return false;
    }

    @Override
    public void applyFrame() {
        byte row = 0;
        if (super.stats[3] == 2) {
            // hold the last cell of the current animation
            SpriteData spriteData = animations[super.stats[6]];
            short cell = super.stats[7];
            // cellLengths is indexed by the animation cell in stats[7]; a cell of length 4 leaves
            // frameState[0] at 3.
            byte length = spriteData.cellLengths[cell];
            super.frameState[1] = 0;
            super.frameState[0] = (short)(length - 1);
            return;
        }
        switch (this.stats[3]) {
            case 5: {
                row = super.attackKind;
            }
        }
        // Mode 2 has no case here, so no frame is set for it.
        switch (this.mode) {
            case 0: {
                super.setFrame(walkFrames[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
            case 1: {
                super.setFrame(idleFrames[super.stats[3]][(row << 2) + super.stats[14]]);
            }
            // mode 1 continues into the attack table
            case 3: {
                super.setFrame(attackFrames[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
        }
    }

    public void onIdle() {
        // While the pause runs, stateTime is not advanced, so the 30-tick timing for mode 3 starts
        // only after the wait is over.
        if (this.waitTimer > 0) {
            --this.waitTimer;
            return;
        }
        ++super.stateTime;
        switch (this.mode) {
            case 1: {
                // Only when stats[0] is 3 or 4 is flag 16 kept in step with whether the player
                // stands inside this unit's box; with any other value the flag is left as it is.
                if (super.stats[0] != 4 && super.stats[0] != 3) break;
                if (this.inRange()) {
                    this.setFlag(16);
                    break;
                }
                this.clearFlag(16);
                break;
            }
            case 0: {
                super.setState((short)1);
                break;
            }
            case 3: {
                // every 30 ticks pick a new random facing, then keep walking
                if (super.stateTime % 30 == 0) {
                    int direction = Chance.randomInt(4);
                    if (direction != super.stats[14]) {
                        super.setDirection((short)direction);
                    }
                    super.stateTime = 0;
                }
            }
            case 2: {
                super.setState((short)1);
                break;
            }
        }
    }

    public void onWalk() {
        // Only modes 0 and 2 move; in modes 1 and 3 the walk handler does nothing.
        switch (this.mode) {
            case 0: {
                super.tryMove(super.stats[14]);
                if (!this.isFrameEnd()) break;
                super.setDirection((short)Chance.randomInt(4));
                this.waitTimer = 15;
                super.setState((short)0);
                break;
            }
            case 2: {
                super.tryMove(super.stats[14]);
                if (!this.isFrameEnd()) break;
                // randomInt(2) yields only facings 0 or 1, so mode 2 walks back and forth on one
                // axis and pauses for a shorter 10 ticks.
                super.setDirection((short)Chance.randomInt(2));
                this.waitTimer = 10;
                super.setState((short)0);
                break;
            }
        }
    }

    public boolean inRange() {
        // The four box values are handed to pointInRect in their stored order, and the player's
        // position is read from its stats[8] and stats[9].
        short[] box = this.getBox();
        return Chance.pointInRect(GameWorld.player.stats[8], GameWorld.player.stats[9], box[0], box[1], box[2], box[3]);
    }

    @Override
    public byte[][] getDataTables() {
        return new byte[][]{Sprite.validStates, new byte[0]};
    }
}
