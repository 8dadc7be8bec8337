/*
 * Defines an enemy that wanders until the player enters its sight area, then chases and attacks
 * when the player is within reach. A reload timer, counted down in update, spaces out its attacks.
 * onHitBy can turn a hit into a parry, and the chance depends on which way the unit faces relative
 * to the player. After a heavy knockback (hitState 2) the unit either dies, if it stands on a tile
 * with flag bit 4, or goes through the state chain 11, 10, 12 and back to idle. While attacking
 * with attackKind 1, paint keeps a three-pose ring buffer of earlier poses and draws them as
 * afterimages; setState clears that buffer at the start of each attack.
 */
import javax.microedition.lcdui.Graphics;

public class RangedUnit
extends Sprite {
    /**
     * Rows are indexed by state; the knockback row holds 16 entries, so hitState rows 0 to 3 each
     * have four facings.
     */
    public static final short[][] frameTable = {{ 0, 0, 1, 2}, { 3, 3, 4, 5}, { 0, 0, 1, 2}, { 0, 0, 1, 2}, { 3, 3, 4, 5}, { 6, 6, 7, 8, 9, 9, 10, 11}, {15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 30, 30, 31, 32}, {12, 12, 13, 14}, {27, 27, 28, 29}, { 3, 3, 4, 5}, {33, 33, 34, 35}, {24, 24, 25, 26}, {36, 36, 37, 38}};
    private int reloadTimer;
    private int waitTimer;
    public boolean selected = false;
    public static final short[] spriteFlags = {128, 0, 192, 64};
    /**
     * trail holds three records of five shorts each: cell, frame, x, y and facing. A cell of -1
     * marks a slot as empty.
     */
    private short[] trail;
    private byte trailIndex;
    private byte trailCount;

    public RangedUnit() {
        this.trail = new short[15];
    }

    @Override
    public void initState() {
        this.attrs = new short[36];
        this.attrs[2] = this.stats[16];
        this.attrs[5] = this.stats[15];
        this.attrs[4] = this.stats[15];
        this.attrs[8] = this.stats[24];
        this.attrs[27] = this.stats[39];
        this.attrs[24] = this.stats[23];
        this.attrs[25] = this.stats[22];
        this.attrs[22] = this.stats[19];
        this.attrs[23] = this.stats[18];
        this.attrs[28] = this.stats[40];
        this.attrs[9] = this.stats[25];
        this.attrs[29] = this.stats[28];
        this.attrs[26] = this.stats[26];
        this.attrs[21] = this.stats[33];
        this.attrs[35] = this.stats[41];
        this.attrs[19] = this.stats[42];
        this.attrs[11] = this.stats[31];
        this.attrs[10] = this.stats[32];
        this.attrs[20] = this.stats[43];
        // stats[35] decides which one of attrs 12, 13 and 14 receives stats[34], and the other two
        // are set to -1. For a value outside 0 to 2, all three stay 0 from the new array.
        switch (this.stats[35]) {
            case 0: {
                this.attrs[12] = this.stats[34];
                this.attrs[14] = -1;
                this.attrs[13] = -1;
                break;
            }
            case 1: {
                this.attrs[12] = -1;
                this.attrs[14] = -1;
                this.attrs[13] = this.stats[34];
                break;
            }
            case 2: {
                this.attrs[12] = -1;
                this.attrs[14] = this.stats[34];
                this.attrs[13] = -1;
            }
        }
        this.attrs[18] = this.stats[36];
        // In the same way, stats[37] values 3, 4 and 5 place stats[38] into attrs 15, 16 or 17
        // respectively. Any other value leaves all three at 0.
        switch (this.stats[37]) {
            case 3: {
                this.attrs[15] = this.stats[38];
                this.attrs[16] = -1;
                this.attrs[17] = -1;
                break;
            }
            case 4: {
                this.attrs[16] = this.stats[38];
                this.attrs[15] = -1;
                this.attrs[17] = -1;
                break;
            }
            case 5: {
                this.attrs[17] = this.stats[38];
                this.attrs[15] = -1;
                this.attrs[16] = -1;
            }
        }
    }

    public boolean update() {
        // The reload countdown runs before the base update, so it keeps counting down even on
        // ticks that the base class handles itself.
        if (this.reloadTimer > 0) {
            --this.reloadTimer;
        }
        if (super.update()) {
            return true;
        }
        // Only chase (9) and the fall, lie and stand chain (11, 10, 12) are handled here. The
        // states that return false, and any unlisted state, are left for the caller to handle.
        switch (this.stats[3]) {
            case 9: {
                this.chasePlayer();
                return true;
            }
            case 7: {
                return false;
            }
            case 5: {
                return false;
            }
            case 2: {
                return false;
            }
            case 0: {
                return false;
            }
            case 1: {
                return false;
            }
            case 10: {
                this.lieDown();
                return true;
            }
            case 11: {
                this.fallDown();
                return true;
            }
            case 12: {
                this.standUp();
                return true;
            }
            case 8: {
                return false;
            }
            case 6: {
                return false;
            }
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
            byte length = spriteData.cellLengths[cell];
            super.frameState[1] = 0;
            super.frameState[0] = (short)(length - 1);
            return;
        }
        switch (this.stats[3]) {
            case 5: {
                row = super.attackKind;
                break;
            }
            case 6: {
                row = this.hitState;
            }
        }
        super.setFrame(frameTable[super.stats[3]][(row << 2) + super.stats[14]]);
        if (super.stats[3] == 6 && this.hitState == 2) {
            // knocked back against the facing direction
            int backward = 0;
            // Facings 0 and 1 swap, as do 2 and 3; for example, facing 2 is knocked toward 3.
            // findFreeTile returns the point where the slide stops, which is stored in stopX and
            // stopY.
            switch (super.stats[14]) {
                case 0: {
                    backward = 1;
                    break;
                }
                case 1: {
                    backward = 0;
                    break;
                }
                case 2: {
                    backward = 3;
                    break;
                }
                case 3: {
                    backward = 2;
                }
            }
            int[] path = Sprite.findFreeTile(backward, super.stats[8], super.stats[9], Sprite.sumPieces(super.stats[6], super.stats[7]));
            super.stopX = path[0];
            super.stopY = path[1];
        }
    }

    public void setState(short state) {
        // Clearing the trail whenever an attack starts means paint never draws poses left over
        // from an earlier attack.
        if (state == 5) {
            this.clearTrail();
        }
        super.setState(state);
    }

    public void onIdle() {
        if (this.waitTimer > 0) {
            --this.waitTimer;
            return;
        }
        // While effectFlags[2] is set and no wait is pending, the unit stays idle without looking
        // for the player.
        if (this.effectFlags[2]) {
            return;
        }
        if (this.inSight()) {
            super.setState((short)9);
        } else {
            super.setState((short)1);
        }
    }

    public void onWalk() {
        super.tryMove(super.stats[14]);
        // The sight check comes before the end-of-walk check, so seeing the player cuts a walk
        // short.
        if (this.inSight()) {
            super.setState((short)9);
        } else if (this.isFrameEnd()) {
            super.setDirection((short)Chance.randomInt(4));
            this.waitTimer = 15;
            super.setState((short)0);
        }
    }

    public void chasePlayer() {
        ++super.stateTime;
        // The unit re-aims at the player on the first chase tick or at the end of an animation,
        // but only while pauseTicks is 0. pauseTicks is then loaded from attrs[35], which is
        // copied from stats[41].
        if (super.stateTime == 1 || this.isFrameEnd()) {
            if (super.pauseTicks == 0) {
                super.setDirection(this.directionTo(GameWorld.player));
                super.pauseTicks = (byte)this.attrs[35];
            }
        }
        super.tryMove(super.stats[14]);
        if (!this.inSight()) {
            this.waitTimer = 15;
            super.setState((short)0);
            return;
        }
        // An attack starts only when the player is within the reach area and the reload has run
        // out. attrs[26] is the chance of the afterimage attack kind 1.
        if (!this.inReach()) return;
        if (this.reloadTimer != 0) return;
        if (Chance.chance(this.attrs[26])) {
            super.attackKind = 1;
        } else {
            super.attackKind = 0;
        }
        this.setState((short)5);
    }

    public void onAttack() {
        if (this.isFrameDone()) {
            this.moveNormal();
            if (this.isHitFrame() && !this.collectHits()) {
                super.frameState[1] += this.getMissTicks();
            }
        }
        if (this.isFrameEnd()) {
            // The reload is armed from attrs[27], which is copied from stats[39], and update
            // counts it down. Until it reaches 0, chasePlayer will not start another attack.
            this.reloadTimer = this.attrs[27];
            super.setState((short)0);
        }
    }

    public boolean collectHits() {
        boolean hitAny = false;
        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            // onHitBy is called only for heroes whose body box overlaps the attack box. The method
            // returns true if at least one of them accepted the hit.
            if (!Chance.overlaps(this.getAttackBox(), GameWorld.heroes[i].getBodyBox()) || !GameWorld.heroes[i].onHitBy(this)) continue;
            hitAny = true;
        }
        return hitAny;
    }

    @Override
    public boolean onHitBy(Sprite attacker) {
        int parryChance;
        // The unit cannot be hit while parrying (7), in state 2, while attacking (5), or during
        // knockback while cooldown is still running. When lying in state 10, only attackKind 3 can
        // hit it.
        if (super.stats[3] == 7) return false;
        if (super.stats[3] == 2) return false;
        if (super.stats[3] == 5) return false;
        if (super.stats[3] == 6) {
            if (super.cooldown > 0) {
                return false;
            }
        }
        if (super.stats[3] == 10) {
            if (attacker.attackKind != 3) return false;
        }
        // parry chance depends on how the unit faces the player
        if (this.directionTo(GameWorld.player) == super.stats[14]) {
            parryChance = this.attrs[28];
        } else if (this.getBackDirection() == this.directionTo(GameWorld.player)) {
            parryChance = this.attrs[28] / 3;
        } else {
            parryChance = this.attrs[28] / 3 * 2;
        }
        // A successful parry turns the unit toward the attacker rather than the player and returns
        // false, so no damage is applied. An attacker using attackKind 6 is also forced into state
        // 22.
        if (Chance.chance(parryChance) && super.stats[3] != 10) {
            if (!this.effectFlags[2]) {
                this.setDirection(this.directionTo(attacker));
                this.setState((short)7);
                if (attacker.attackKind == 6 && attacker.stats[3] != 22) {
                    attacker.setState((short)22);
                }
                return false;
            }
        }
        return super.onHitBy(attacker);
    }

    public void onParry() {
        // attrs[2] is set to the piece step of the current frame only for the duration of this
        // tryMove and is then restored. This makes the backward step follow the animation.
        short savedSpeed = this.attrs[2];
        this.attrs[2] = (short)animations[super.stats[6]].getPieceStep(super.stats[7], super.frameState[0]);
        super.tryMove(this.getBackDirection());
        this.attrs[2] = savedSpeed;
        if (!this.isFrameEnd()) return;
        // When the parry ends, attrs[29] is the chance of a counterattack with attackKind 0; if it
        // fails, the unit returns to idle.
        if (Chance.chance(this.attrs[29])) {
            super.attackKind = 0;
            this.setState((short)5);
            return;
        }
        super.setState((short)0);
    }

    public void onKnockback() {
        ++super.stateTime;
        boolean finished = false;
        switch (this.hitState) {
            case 0: {
                this.moveLastDir();
                break;
            }
            case 1: {
                this.knockBack();
                break;
            }
            case 2: {
                this.knockBack();
                // On the last frame of the heavy knockback, once frameState[1] is above 20, a roll
                // of 1 in 100 can end the state early.
                if (super.frameState[0] + 1 >= animations[super.stats[6]].cellLengths[super.stats[7]]) {
                    if (super.frameState[1] > 20 && Chance.roll(1, 100)) {
                        finished = true;
                    }
                }
            }
        }
        // Requiring stateTime above 1 keeps an animation end seen on the first tick from ending
        // the knockback at once.
        if (!finished && (super.stateTime <= 1 || !this.isFrameEnd())) return;
        if (this.hitState == 2) {
            // Landing on a tile whose flags include bit 4 kills the unit outright: the player
            // gains experience, and the death effect's id is kept for paint and onDying.
            if ((TileMap.getTileFlags(super.stats[8], super.stats[9]) & 4) == 4) {
                this.setFlag(128);
                GameWorld.player.gainExperience(this);
                super.setState((short)8);
                super.effectId = GameWorld.playEffect();
                return;
            }
            super.setState((short)11);
            return;
        }
        this.waitTimer = 10;
        super.setState((short)0);
    }

    public void lieDown() {
        if (!this.isFrameEnd()) return;
        super.setState((short)12);
    }

    public void fallDown() {
        if (!this.isFrameEnd()) return;
        super.setState((short)10);
    }

    public void standUp() {
        if (!this.isFrameEnd()) return;
        super.setState((short)0);
    }

    @Override
    public void onDying() {
        // Once the death effect has finished, it is released and flag 16 is cleared. From then on,
        // paint draws the sprite again.
        if (super.effectId != -1 && GameWorld.isEffectDone(super.effectId)) {
            GameWorld.releaseEffect(super.effectId);
            super.effectId = -1;
            this.clearFlag(16);
        }
        if (this.isFrameEnd()) {
            // drops are placed inside the tile the unit stands on
            int left = super.stats[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
            int top = super.stats[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
            int right = left + TileMap.tileWidth() - 2;
            int bottom = top + TileMap.tileHeight() - 2;
            // The two drops roll the same chance, stats[29], independently. The first needs
            // stats[30] to be at least 0, and the second needs a positive attrs[11].
            if (Chance.chance(super.stats[29]) && super.stats[30] >= 0) {
                Pickup.spawn((byte)-1, super.stats[30]).setPosition((short)left, (short)top);
            }
            if (Chance.chance(super.stats[29]) && this.attrs[11] > 0) {
                Pickup.spawn((byte)2, this.attrs[11]).setPosition((short)right, (short)bottom);
            }
        }
        super.onDying();
    }

    public boolean inSight() {
        // Sight uses the area sized by attrs[22] and attrs[23], and reach the smaller one in
        // attrs[24] and attrs[25]; both extend in the current facing.
        return Chance.inFacingArea(Sprite.dirOffset(super.stats[14]), super.stats[8], super.stats[9], this.attrs[22], this.attrs[23], GameWorld.player.stats[8], GameWorld.player.stats[9]);
    }

    public boolean inReach() {
        return Chance.inFacingArea(Sprite.dirOffset(super.stats[14]), super.stats[8], super.stats[9], this.attrs[24], this.attrs[25], GameWorld.player.stats[8], GameWorld.player.stats[9]);
    }

    @Override
    public byte[][] getDataTables() {
        return new byte[][]{Sprite.validStates, new byte[0]};
    }

    public void paint(Graphics graphics, int x, int y) {
        if (super.effectId != -1) {
            GameWorld.drawEffect(graphics, super.effectId, x, y);
        } else {
            super.paint(graphics, x, y);
            if (super.stats[3] == 5 && super.attackKind == 1) {
                // record the current pose in the ring buffer and draw the afterimages
                ++this.trailCount;
                this.trail[this.trailIndex + 0] = super.stats[7];
                this.trail[this.trailIndex + 1] = super.frameState[0];
                this.trail[this.trailIndex + 2] = super.stats[8];
                this.trail[this.trailIndex + 3] = super.stats[9];
                this.trail[this.trailIndex + 4] = super.stats[14];
                // With a stride of 5 and a length of 15, the index takes the values 0, 5 and 10
                // and then wraps, so only the three newest poses are kept. The current pose is
                // stored too, so it is drawn again among them.
                this.trailIndex = (byte)(this.trailIndex + 5);
                if (this.trailIndex == this.trail.length) {
                    this.trailIndex = 0;
                }
                for (int i = 0; i < this.trail.length; i += 5) {
                    // Slots still at -1 from clearTrail are skipped; for example, after two attack
                    // frames only slots 0 and 5 are drawn. Stored world positions are shifted by
                    // the camera, and facing 1 is drawn flipped.
                    if (this.trail[i] == -1) continue;
                    animations[super.stats[6]].paint(graphics, this.trail[i + 0], this.trail[i + 1], this.trail[i + 2] - GameWorld.cameraX, this.trail[i + 3] - GameWorld.cameraY, this.trail[i + 4] == 1);
                }
            }
        }
    }

    private void clearTrail() {
        for (int i = 0; i < this.trail.length; ++i) {
            this.trail[i] = -1;
        }
    }
}
