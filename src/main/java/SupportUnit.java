import javax.microedition.lcdui.Graphics;

public class SupportUnit extends Sprite {
    public void initStats() {
        this.stats = new short[27];
        this.props[14] = this.props[14];
        this.stats[2] = this.props[15];
        this.stats[22] = this.props[17];
        this.stats[23] = this.props[16];
        this.stats[24] = this.props[19];
        this.stats[25] = this.props[18];
        this.stats[26] = this.props[24];
        this.stats[19] = this.props[22];
        this.stats[20] = this.props[23];
    }
    
    public void applyFrame() {
        if (this.props[3] == 2) {
            SpriteData spriteData = Sprite.spriteDataTable[this.props[6]];
            int animId = this.props[7];
            final byte count = spriteData.frameCounts[animId];
            this.anim[1] = 0;
            this.anim[0] = (short)(count - 1);
            return;
        }
        super.setFrame(SupportUnit.frameTable[this.props[3]][(0 << 2) + this.props[14]]);
    }
    
    public byte[][] getSpriteData() {
        return new byte[][] { Sprite.byteTable, new byte[0] };
    }
    
    public boolean update() {
        if (super.update()) {
            return true;
        }
        switch (this.props[3]) {
            case 9: {
                this.attack();
                return true;
            }
            case 10: {
                this.castSkills();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public void idle() {
        if (this.timer > 0) {
            --this.timer;
            return;
        }
        if (this.stats[26] != -1) {
            this.setState((short)9);
        }
        else {
            this.setState((short)1);
            Game.flags[50] = 1;
        }
    }
    
    public void guard() {
        if (this.isFrameEnd()) {
            this.setState((short)0);
        }
    }
    
    public void drawEffects() {
        SpriteData spriteData = Sprite.spriteDataTable[this.props[6]];
        int value = this.props[7];
        final byte count = spriteData.frameCounts[value];
        value = spriteData.frameData[spriteData.frameOffsets[value] + (this.anim[0] << 1)] >> 10 & 0x1F;
        if (this.anim[0] + 1 < count || this.anim[1] + 1 < value) {
            Game.flags[50] = 2;
        }
    }
    
    public void chase() {
        this.faceDirection(this.props[14]);
        if (this.isFrameEnd()) {
            this.setDirection((short)Chance.roll(4));
            this.timer = 15;
            this.setState((short)0);
        }
    }
    
    public void recover() {
        ++super.stateTimer;
        if (super.stateTimer > 30) {
            if (!this.hasTargetInRange()) {
                this.setState((short)0);
            }
            else {
                this.setState((short)0);
                Game.flags[50] = 1;
            }
        }
    }
    
    public void attack() {
        if (Chance.isNear(this.props[8], this.props[9], Game.getUnit(this.stats[26]).props[8], Game.getUnit(this.stats[26]).props[9])) {
            final short action = Game.getUnit(this.stats[26]).props[16];
            this.stats[26] = Game.getUnit(this.stats[26]).props[14];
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
            final short directionTo = this.getDirectionTo(Game.getUnit(this.stats[26]));
            if (directionTo != this.props[14]) {
                this.setDirection(directionTo);
            }
            this.faceDirection(this.props[14]);
        }
    }
    
    public void castSkills() {
        ++super.stateTimer;
        switch (super.stateTimer) {
            case 20: {
                this.setDirection((short)this.getDirection());
                break;
            }
            case 40: {
                switch (this.props[14]) {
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
                this.setDirection((short)this.getDirection());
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
    
    public boolean hasTargetInRange() {
        return Chance.inRect(Sprite.getRangeOffset(this.props[14]), this.props[8], this.props[9], this.stats[22], this.stats[23], Game.player.props[8], Game.player.props[9]);
    }
    
    public boolean targetInRange() {
        final short[] skillBounds = this.getSkillBounds();
        return Chance.pointInRect(Game.player.props[8], Game.player.props[9], skillBounds[0], skillBounds[1], skillBounds[2], skillBounds[3]);
    }
    
    public void render(final Graphics graphics, final int x, final int y) {
        super.render(graphics, x, y);
        if (Game.showHitboxes) {
            graphics.setColor(0);
            graphics.drawRect(x - 10, y - 56, 21, 2);
            graphics.setColor(65280);
            graphics.fillRect(x - 9, y - 55, SupportUnit.barWidth, 1);
        }
    }
    
    public int timer;
    public static int barWidth = 20;
    // Animation frame per state, indexed by direction
    public static final short[][] frameTable = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 6, 6, 7, 8 }, new short[0], { 9, 9, 9, 9 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 } };

}
