/*
 * Runs a unit that follows a chain of waypoint units, looks around at some of them, and reports to
 * GameWorld.gameFlags[50] when it sees the player or during its death. update runs state 9
 * (following waypoints) and state 10 (looking around) after the Sprite base class has had its
 * turn. attrs[26] holds the index of the next waypoint, or -1 for none, and each reached waypoint
 * supplies both an action and the next index. paint adds a small health bar whenever
 * GameWorld.showHealth is set.
 */
import javax.microedition.lcdui.Graphics;

public class SupportUnit extends Sprite {
    /**
     * barWidth is static, so this resets the bar for every SupportUnit, not only this one.
     */
    public void initState() {
        this.attrs = new short[27];
        this.attrs[2] = this.stats[15];
        this.attrs[22] = this.stats[17];
        this.attrs[23] = this.stats[16];
        this.attrs[24] = this.stats[19];
        this.attrs[25] = this.stats[18];
        this.attrs[26] = this.stats[24];
        this.attrs[19] = this.stats[22];
        this.attrs[20] = this.stats[23];
        SupportUnit.barWidth = 20;
    }
    
    /**
     * Every state uses row 0, so the cell is frameTable[state][direction]. State 2 jumps to the
     * last cell instead.
     */
    public void applyFrame() {
        if (this.stats[3] == 2) {
            SpriteData spriteData = Sprite.animations[this.stats[6]];
            int frame = this.stats[7];
            final byte count = spriteData.cellLengths[frame];
            this.frameState[1] = 0;
            this.frameState[0] = (short)(count - 1);
            return;
        }
        super.setFrame(SupportUnit.frameTable[this.stats[3]][(0 << 2) + this.stats[14]]);
    }
    
    public byte[][] getDataTables() {
        return new byte[][] { Sprite.validStates, new byte[0] };
    }
    
    /**
     * Returns true when the base class or state 9 or 10 handled the tick, and false otherwise.
     */
    public boolean update() {
        if (super.update()) {
            return true;
        }
        switch (this.stats[3]) {
            case 9: {
                this.followWaypoints();
                return true;
            }
            case 10: {
                this.lookAround();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * After timer runs out, a unit with a waypoint resumes following it. Without one, it walks and
     * sets gameFlags[50] to 1.
     */
    public void onIdle() {
        if (this.timer > 0) {
            --this.timer;
            return;
        }
        if (this.attrs[26] != -1) {
            this.setState((short)9);
        }
        else {
            this.setState((short)1);
            GameWorld.gameFlags[50] = 1;
        }
    }
    
    public void onKnockback() {
        if (this.isFrameEnd()) {
            this.setState((short)0);
        }
    }
    
    /**
     * Reads the current cell's duration from bits 10 to 14 of its piece data, with frameState[0]
     * as the cell and frameState[1] as the tick. gameFlags[50] is set to 2 on every tick except
     * the last tick of the last cell; for a duration of 6 on the last cell, ticks 0 to 4 set it.
     */
    public void onDying() {
        SpriteData spriteData = Sprite.animations[this.stats[6]];
        int value = this.stats[7];
        final byte count = spriteData.cellLengths[value];
        value = spriteData.pieceData[spriteData.cellIndex[value] + (this.frameState[0] << 1)] >> 10 & 0x1F;
        if (this.frameState[0] + 1 < count || this.frameState[1] + 1 < value) {
            GameWorld.gameFlags[50] = 2;
        }
    }
    
    /**
     * Walks its facing direction until the walk animation ends, then faces a random direction and
     * idles for 15 ticks.
     */
    public void onWalk() {
        this.tryMove(this.stats[14]);
        if (this.isFrameEnd()) {
            this.setDirection((short)Chance.randomInt(4));
            this.timer = 15;
            this.setState((short)0);
        }
    }
    
    /**
     * After 30 ticks in this state it goes idle. gameFlags[50] becomes 1 only if the player is
     * still in its facing area.
     */
    public void onAttack() {
        ++super.stateTime;
        if (super.stateTime > 30) {
            if (!this.hasTargetInRange()) {
                this.setState((short)0);
            }
            else {
                this.setState((short)0);
                GameWorld.gameFlags[50] = 1;
            }
        }
    }
    
    public void followWaypoints() {
        if (Chance.isNear(this.stats[8], this.stats[9], GameWorld.unitAt(this.attrs[26]).stats[8], GameWorld.unitAt(this.attrs[26]).stats[9])) {
            // The action is read before attrs[26] moves on, so it comes from the waypoint just
            // reached. Action 0 idles and resumes at once, 1 starts looking around, and 2 idles
            // for 15 ticks. Other values keep following toward the next index.
            final short action = GameWorld.unitAt(this.attrs[26]).stats[16];
            this.attrs[26] = GameWorld.unitAt(this.attrs[26]).stats[14];
            switch (action) {
                case 0: {
                    this.setState((short)0);
                    break;
                }
                case 1: {
                    this.setState((short)10);
                    break;
                }
                case 2: {
                    this.timer = 15;
                    this.setState((short)0);
                    break;
                }
            }
        }
        else {
            // Turns only when the direction to the waypoint differs from the current facing, then
            // steps.
            final short dir = this.directionTo(GameWorld.unitAt(this.attrs[26]));
            if (dir != this.stats[14]) {
                this.setDirection(dir);
            }
            this.tryMove(this.stats[14]);
        }
    }
    
    /**
     * Turns on fixed stateTime ticks: at 20 it turns back, at 40 it turns to direction 2 if facing
     * 0 or 1 and to 1 otherwise, and at 60 it turns back again. At 80 it idles for 3 ticks. Seeing
     * the player on any tick switches to state 5.
     */
    public void lookAround() {
        ++super.stateTime;
        switch (super.stateTime) {
            case 20: {
                this.setDirection(this.getBackDirection());
                break;
            }
            case 40: {
                switch (this.stats[14]) {
                    case 0:
                    case 1: {
                        this.setDirection((short)2);
                        break;
                    }
                    case 2:
                    case 3: {
                        this.setDirection((short)1);
                        break;
                    }
                }
                break;
            }
            case 60: {
                this.setDirection(this.getBackDirection());
                break;
            }
            case 80: {
                this.timer = 3;
                this.setState((short)0);
                break;
            }
        }
        if (this.hasTargetInRange()) {
            this.setState((short)5);
        }
    }
    
    /**
     * Tests the player against a facing area of attrs[22] by attrs[23].
     */
    public boolean hasTargetInRange() {
        return Chance.inFacingArea(Sprite.dirOffset(this.stats[14]), this.stats[8], this.stats[9], this.attrs[22], this.attrs[23], GameWorld.player.stats[8], GameWorld.player.stats[9]);
    }
    
    /**
     * Tests the player's position against the rectangle from getBox.
     */
    public boolean targetInRange() {
        final short[] box = this.getBox();
        return Chance.pointInRect(GameWorld.player.stats[8], GameWorld.player.stats[9], box[0], box[1], box[2], box[3]);
    }
    
    /**
     * The outline is 22 by 3 pixels from (x - 10, y - 56). The green fill starts one pixel in, one
     * pixel high and barWidth wide, so 20 fills the inside.
     */
    public void paint(final Graphics graphics, final int x, final int y) {
        super.paint(graphics, x, y);
        if (GameWorld.showHealth) {
            graphics.setColor(0);
            graphics.drawRect(x - 10, y - 56, 21, 2);
            graphics.setColor(0x00FF00);
            graphics.fillRect(x - 9, y - 55, SupportUnit.barWidth, 1);
        }
    }
    
    /**
     * Ticks onIdle waits before choosing the next action.
     */
    public int timer;
    public static int barWidth = 20;
    // Animation frame per state, indexed by direction
    public static final short[][] frameTable = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 6, 6, 7, 8 }, new short[0], { 9, 9, 9, 9 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 } };

}
