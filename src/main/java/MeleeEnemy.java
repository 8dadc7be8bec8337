import javax.microedition.lcdui.Graphics;

public class MeleeEnemy extends Sprite  {
    public void initStats() {
        this.stats = new short[37];
        this.props[14] = this.props[14];
        this.stats[2] = this.props[16];
        this.stats[5] = this.stats[4] = this.props[15];
        this.stats[8] = this.props[24];
        this.stats[27] = this.props[39];
        this.stats[24] = this.props[23];
        this.stats[25] = this.props[22];
        this.stats[22] = this.props[19];
        this.stats[23] = this.props[18];
        this.stats[28] = this.props[40];
        this.stats[9] = this.props[25];
        this.stats[29] = this.props[28];
        this.stats[26] = this.props[26];
        this.stats[21] = this.props[33];
        this.stats[36] = this.props[41];
        this.stats[19] = this.props[42];
        this.stats[11] = this.props[31];
        this.stats[10] = this.props[32];
        this.stats[20] = this.props[43];
        switch (this.props[35]) {
            case 0:
                this.stats[12] = this.props[34];
                this.stats[14] = this.stats[13] = -1;
                break;
            case 1:
                this.stats[12] = this.stats[14] = -1;
                this.stats[13] = this.props[34];
                break;
            case 2:
                this.stats[12] = this.stats[13] = -1;
                this.stats[14] = this.props[34];
        }
        this.stats[18] = this.props[36];
        switch (this.props[37]) {
            case 3:
                this.stats[15] = this.props[38];
                this.stats[17] = this.stats[16] = -1;
                break;
            case 4:
                this.stats[16] = this.props[38];
                this.stats[17] = this.stats[15] = -1;
                break;
            case 5:
                this.stats[17] = this.props[38];
                this.stats[15] = this.stats[16] = -1;
        }
    }
    
    public boolean update() {
        if (this.attackCooldown > 0) {
            --this.attackCooldown;
        }
        if (super.update()) {
            return true;
        }
        switch (this.props[3]) {
            case 9: {
                this.attack();
                return true;
            }
            case 10:
                return true;
            case 11:
                return true;
            case 12:
                return true;
        }
        return false;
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
        byte row = 0;
        switch (this.props[3]) {
            case 5:
                row = this.variant;
                break;
            case 6:
                if (this.phase == 2) {
                    this.phase = 1;
                }
                row = this.phase;
                break;
        }
        super.setFrame(MeleeEnemy.frameTable[this.props[3]][(row << 2) + this.props[14]]);
        if (this.props[3] == 6 && this.phase == 1) {
            int pathDir = 0;
            switch (this.props[14]) {
                case 0: {
                    pathDir = 1;
                    break;
                }
                case 1: {
                    pathDir = 0;
                    break;
                }
                case 2: {
                    pathDir = 3;
                    break;
                }
                case 3: {
                    pathDir = 2;
                    break;
                }
            }
            final int[] path = Sprite.findPath(pathDir, this.props[8], this.props[9], Sprite.getCellIndex(this.props[6], this.props[7]));
            super.pathOffset = path[0];
            super.frameCount = path[1];
        }
    }

    public void idle() {
        if (this.waitTimer > 0) {
            --this.waitTimer;
            return;
        }
        if (super.statusFlags[2]) {
            return;
        }
        if (this.inRange()) {
            this.setState((short)9);
        }
        else {
            this.setState((short)1);
        }
    }

    public void chase() {
        this.faceDirection(this.props[14]);
        if (this.inRange()) {
            this.setState((short)9);
        }
        else if (this.isFrameEnd()) {
            this.setDirection((short)Chance.roll(4));
            this.waitTimer = 15;
            this.setState((short)0);
        }
    }

    public void attack() {
        ++super.stateTimer;
        if ((super.stateTimer == 1 || this.isFrameEnd()) && super.ticks == 0) {
            this.setDirection(this.getDirectionTo(Game.player));
            super.ticks = (byte)this.stats[36];
        }
        this.faceDirection(this.props[14]);
        if (!this.inRange()) {
            this.waitTimer = 15;
            this.setState((short)0);
        }
        if (this.hasObstacleAhead() && this.attackCooldown == 0) {
            if (Chance.chance(this.stats[26])) {
                this.variant = 1;
                this.setState((short)5);
            }
            else {
                this.variant = 0;
                this.setState((short)5);
            }
        }
    }
    
    public void recover() {
        if (this.canAct()) {
            this.updateFacing();
            if (this.isInReach() && !this.blockedByOthers()) {
                final short[] animValues = super.anim;
                final int index = 1;
                animValues[index] += this.getMoveStep();
            }
        }
        if (this.isFrameEnd()) {
            this.attackCooldown = this.stats[27];
            this.setState((short)0);
        }
    }
    
    public boolean tryAttack(final Sprite sprite) {
        if (this.props[3] != 7 && this.props[3] != 2 && this.props[3] != 5 && this.props[3] != 6 && (this.props[3] != 10 || sprite.variant == 3)) {
            int parryChance = 0;
            if (this.getDirectionTo(Game.player) == this.props[14]) {
                parryChance = this.stats[28];
            }
            else if (this.getDirection() == this.getDirectionTo(Game.player)) {
                parryChance = this.stats[28] / 3;
            }
            else {
                parryChance = this.stats[28] / 3 * 2;
            }
            if (Chance.chance(parryChance) && this.props[3] != 10 && !super.statusFlags[2]) {
                this.setDirection(this.getDirectionTo(sprite));
                this.setState((short)7);
                if (sprite.variant == 6 && sprite.props[3] != 22) {
                    sprite.setState((short)22);
                }
                return false;
            }
            return super.tryAttack(sprite);
        }
        return false;
    }
    
    public void retreat() {
        final short saved = this.stats[2];
        this.stats[2] = (short)Sprite.spriteDataTable[this.props[6]].getPieceSlotC(this.props[7], this.anim[0]);
        this.faceDirection(this.getDirection());
        this.stats[2] = saved;
        if (this.isFrameEnd()) {
            if (Chance.chance(this.stats[29])) {
                this.variant = 0;
                this.setState((short)5);
            }
            else {
                this.setState((short)0);
            }
        }
    }
    
    public void guard() {
        ++super.stateTimer;
        int finished = 0;
        switch (this.phase) {
            case 0: {
                this.guardStart();
                break;
            }
            case 1: {
                this.guardHold();
                break;
            }
            case 2: {
                this.guardHold();
                if (this.anim[0] + 1 >= Sprite.spriteDataTable[this.props[6]].frameCounts[this.props[7]] && this.anim[1] > 20 && Chance.rollPercent(1, 100)) {
                    finished = 1;
                    break;
                }
                break;
            }
        }
        if (finished != 0 || (super.stateTimer > 1 && this.isFrameEnd())) {
            if (this.phase == 1) {
                if ((TileMap.getTileFlags(this.props[8], this.props[9]) & 0x4) == 0x4) {
                    this.setStatus(128);
                    Game.player.onHitBy(this);
                    this.setState((short)8);
                    super.effectId = Game.allocEffect();
                }
                else {
                    this.waitTimer = 10;
                    this.setState((short)0);
                }
            }
            else {
                this.waitTimer = 10;
                this.setState((short)0);
            }
        }
    }

    public void drawEffects() {
        if (super.effectId != -1 && Game.isEffectDone(super.effectId)) {
            Game.removeEffect(super.effectId);
            super.effectId = -1;
            this.spawnEffect(16);
        }
        if (this.isFrameEnd()) {
            // Drops are placed at opposite corners of the current tile
            final int x1 = this.props[8] / TileMap.getTileWidth() * TileMap.getTileWidth() + 1;
            final int y1 = this.props[9] / TileMap.getTileHeight() * TileMap.getTileHeight() + 1;
            final int x2 = x1 + TileMap.getTileWidth() - 2;
            final int y2 = y1 + TileMap.getTileWidth() - 2;
            if (Chance.chance(this.props[29]) && this.props[30] >= 0) {
                Pickup.spawn((byte)(-1), this.props[30]).setPosition((short)x1, (short)y1);
            }
            if (Chance.chance(this.props[29]) && this.stats[11] > 0) {
                Pickup.spawn((byte)2, this.stats[11]).setPosition((short)x2, (short)y2);
            }
        }
        super.drawEffects();
    }
    
    public boolean hasObstacleAhead() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        switch (this.props[14]) {
            case 0: {
                left = this.props[8] - this.stats[25];
                top = this.props[9] - (this.stats[24] >> 1);
                right = left + this.stats[25];
                bottom = top + this.stats[24];
                break;
            }
            case 1: {
                left = this.props[8];
                top = this.props[9] - (this.stats[24] >> 1);
                right = left + this.stats[25];
                bottom = top + this.stats[24];
                break;
            }
            case 2: {
                left = this.props[8] - (this.stats[24] >> 1);
                top = this.props[9] - this.stats[25];
                right = left + this.stats[24];
                bottom = top + this.stats[25];
                break;
            }
            case 3: {
                left = this.props[8] - (this.stats[24] >> 1);
                top = this.props[9];
                right = left + this.stats[24];
                bottom = top + this.stats[25];
                break;
            }
        }
        for (int i = 0; i < Game.units.length; ++i) {
            if (Chance.pointInRect(Game.units[i].props[8], Game.units[i].props[9], left, top, right, bottom)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean inRange() {
        return Chance.inRect(Sprite.getRangeOffset(this.props[14]), this.props[8], this.props[9], this.stats[22], this.stats[23], Game.player.props[8], Game.player.props[9]);
    }
    
    public boolean blockedByOthers() {
        boolean blocked = false;
        for (int i = 0; i < Game.units.length; ++i) {
            if (Chance.overlaps(this.getAttackBounds(), Game.units[i].getBounds()) && Game.units[i].tryAttack(this)) {
                blocked = true;
            }
        }
        return blocked == true;
    }

    public byte[][] getSpriteData() {
        return new byte[][] { Sprite.byteTable, new byte[0] };
    }
    
    public void render(final Graphics graphics, final int x, final int y) {
        if (super.effectId != -1) {
            Game.drawEffect(graphics, super.effectId, x, y);
        }
        else {
            super.render(graphics, x, y);
        }
    }
    
    private int attackCooldown;
    private int waitTimer;

    // Animation frame per state, indexed by variant * 4 + direction
    public static final short[][] frameTable = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 6, 6, 7, 8, 21, 21, 21, 21 }, { 12, 15, 13, 14, 15, 15, 16, 17 }, { 9, 9, 10, 11 }, { 18, 18, 19, 20 }, { 3, 3, 4, 5 }, new short[0], new short[0], new short[0] };

}
