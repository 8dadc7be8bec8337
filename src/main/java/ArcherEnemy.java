/*
 * Runs an enemy that wanders, chases the player, attacks with one of two attack rows, may parry
 * incoming hits and drops pickups when its death animation ends. Each tick, update counts down the
 * attack cooldown and lets the Sprite base class handle the state first. Only state 9 (chasing) is
 * run here. The state handlers move the enemy between numbered states through setState. initState
 * turns the per-type stats into the attrs array that every other method reads, so it has to run
 * first. applyFrame maps the state, a row and the facing direction to a cell of frameTable.
 */
import javax.microedition.lcdui.Graphics;

public class ArcherEnemy extends Sprite {
    // Animation frame per state, indexed by variant * 4 + direction
    public static final short[][] frameTable = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 6, 6, 7, 8, 21, 21, 21, 21 }, { 12, 12, 13, 14, 15, 15, 16, 17 }, { 9, 9, 10, 11 }, { 18, 18, 19, 20 }, { 3, 3, 4, 5 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] };
    
    /**
     * Builds attrs from stats. Most slots are straight copies. Each of the two switches routes one
     * stats value into exactly one of three slots and marks the other two with -1. If stats[35] is
     * outside 0 to 2, or stats[37] is outside 3 to 5, none of those three slots is written, and
     * they keep the 0 of the new array.
     */
    public void initState() {
        this.attrs = new short[39];
        this.attrs[2] = this.stats[16];
        this.attrs[5] = this.attrs[4] = this.stats[15];
        this.attrs[8] = this.stats[24];
        this.attrs[27] = this.stats[40];
        this.attrs[24] = this.stats[23];
        this.attrs[25] = this.stats[22];
        this.attrs[22] = this.stats[19];
        this.attrs[23] = this.stats[18];
        this.attrs[28] = this.stats[41];
        this.attrs[9] = this.stats[25];
        this.attrs[29] = this.stats[28];
        this.attrs[26] = this.stats[26];
        this.attrs[21] = this.stats[33];
        this.attrs[38] = this.stats[42];
        this.attrs[19] = this.stats[43];
        this.attrs[11] = this.stats[31];
        this.attrs[10] = this.stats[32];
        this.attrs[20] = this.stats[44];
        // For example, stats[35] = 1 with stats[34] = 40 gives attrs[12] = -1, attrs[13] = 40 and
        // attrs[14] = -1.
        switch (this.stats[35]) {
            case 0:
                this.attrs[12] = this.stats[34];
                this.attrs[14] = this.attrs[13] = -1;
                break;
            case 1:
                this.attrs[12] = this.attrs[14] = -1;
                this.attrs[13] = this.stats[34];
                break;
            case 2:
                this.attrs[12] = this.attrs[13] = -1;
                this.attrs[14] = this.stats[34];
        }
        this.attrs[18] = this.stats[36];
        switch (this.stats[37]) {
            case 3:
                this.attrs[15] = this.stats[38];
                this.attrs[17] = this.attrs[16] = -1;
                break;
            case 4:
                this.attrs[16] = this.stats[38];
                this.attrs[17] = this.attrs[15] = -1;
                break;
            case 5:
                this.attrs[17] = this.stats[38];
                this.attrs[15] = this.attrs[16] = -1;
        }
        this.initialCount = this.attrs[4];
        this.initialized = true;
    }
    
    /**
     * Returns true when the tick was handled, either by the base class or by states 9 to 15 here.
     * Any other state returns false. The cooldown is lowered before the base call, so it keeps
     * counting down in every state.
     */
    public boolean update() {
        if (this.attackCooldown > 0) {
            --this.attackCooldown;
        }
        if (super.update()) {
            return true;
        }
        // States 10 to 15 are reported as handled with no action taken here.
        switch (this.stats[3]) {
            case 9: {
                this.chasePlayer();
                return true;
            }
            case 10: {
                return true;
            }
            case 11: {
                return true;
            }
            case 12: {
                return true;
            }
            case 13: {
                return true;
            }
            case 14: {
                return true;
            }
            case 15: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    public void setState(final short state) {
        super.setState(state);
    }
    
    /**
     * State 2 skips straight to the last cell of the current animation, with the cell's tick
     * counter reset to 0.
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
        // row picks a group of four cells: attackKind in state 5, hitState in state 6, and 0
        // otherwise.
        byte row = 0;
        switch (this.stats[3]) {
            case 5: {
                row = this.attackKind;
                break;
            }
            case 6: {
                row = this.hitState;
                break;
            }
        }
        // The index is row * 4 + direction. For example, state 5 with attackKind 1 facing
        // direction 2 reads frameTable[5][6], which is cell 21. States whose table is empty or too
        // short for the row cannot be given a frame here.
        super.setFrame(ArcherEnemy.frameTable[this.stats[3]][(row << 2) + this.stats[14]]);
        // In state 6 with hitState 1 the enemy is pushed away from where it faces. The switch
        // swaps 0 with 1 and 2 with 3, and findFreeTile searches that way over the summed step
        // length of the animation, storing the end point in stopX and stopY.
        if (this.stats[3] == 6 && this.hitState == 1) {
            int pathDir = 0;
            switch (this.stats[14]) {
                case 0:
                    pathDir = 1;
                    break;
                case 1:
                    pathDir = 0;
                    break;
                case 2:
                    pathDir = 3;
                    break;
                case 3:
                    pathDir = 2;
                    break;
            }
            final int[] path = Sprite.findFreeTile(pathDir, this.stats[8], this.stats[9], Sprite.sumPieces(this.stats[6], this.stats[7]));
            super.stopX = path[0];
            super.stopY = path[1];
        }
    }
    
    /**
     * First waits out waitTimer, then stays idle while effectFlags[2] is set. Otherwise it chases
     * (state 9) if the player is in its facing area, or starts walking (state 1).
     */
    public void onIdle() {
        if (this.waitTimer > 0) {
            --this.waitTimer;
            return;
        }
        if (super.effectFlags[2]) {
            return;
        }
        if (this.inRange()) {
            this.setState((short)9);
        }
        else {
            this.setState((short)1);
        }
    }
    
    /**
     * Steps in the facing direction each tick. Seeing the player switches to chasing at once.
     * Otherwise, when the walk animation ends, it picks a random direction from 0 to 3 and idles
     * for 10 ticks.
     */
    public void onWalk() {
        this.tryMove(this.stats[14]);
        if (this.inRange()) {
            this.setState((short)9);
        }
        else if (this.isFrameEnd()) {
            this.setDirection((short)Chance.randomInt(4));
            this.waitTimer = 10;
            this.setState((short)0);
        }
    }
    
    public void chasePlayer() {
        ++super.stateTime;
        // Re-aims at the player only on the first chase tick or at the end of an animation loop,
        // and only while pauseTicks is 0. pauseTicks is then reloaded from attrs[38].
        if ((super.stateTime == 1 || this.isFrameEnd()) && super.pauseTicks == 0) {
            this.setDirection(this.directionTo(GameWorld.player));
            super.pauseTicks = (byte)this.attrs[38];
        }
        this.tryMove(this.stats[14]);
        if (!this.inRange()) {
            this.waitTimer = 15;
            this.setState((short)0);
        }
        // This runs even if the range check above has just set state 0, so a hero in reach still
        // starts an attack on the same tick. attrs[26] is the chance of choosing attackKind 1 over
        // 0.
        if (this.inReach() && this.attackCooldown == 0) {
            if (Chance.chance(this.attrs[26])) {
                this.attackKind = 1;
                this.setState((short)5);
            }
            else {
                this.attackKind = 0;
                this.setState((short)5);
            }
        }
    }
    
    /**
     * Once the current cell's timing is done, the enemy moves with the attack. On a hit cell that
     * touches no hero, getMissTicks is added to the cell's tick counter. When the animation ends,
     * attackCooldown is loaded from attrs[27], which update must count down to 0 before
     * chasePlayer can attack again.
     */
    public void onAttack() {
        if (this.isFrameDone()) {
            this.moveNormal();
            if (this.isHitFrame() && !this.collectHits()) {
                super.frameState[1] += this.getMissTicks();
            }
        }
        if (this.isFrameEnd()) {
            this.attackCooldown = this.attrs[27];
            this.setState((short)0);
        }
    }
    
    /**
     * Every overlapping hero is offered the hit, not only the first. The result is true when at
     * least one accepted it.
     */
    public boolean collectHits() {
        boolean hitAny = false;
        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            if (Chance.overlaps(this.getAttackBox(), GameWorld.heroes[i].getBodyBox()) && GameWorld.heroes[i].onHitBy(this)) {
                hitAny = true;
            }
        }
        return hitAny;
    }
    
    /**
     * Returns true only when the base class accepts the hit. Hits are ignored in states 2, 5, 7
     * and 13, in state 6 while cooldown is positive, and in state 10 unless the attacker's
     * attackKind is 3.
     */
    public boolean onHitBy(final Sprite attacker) {
        if (this.stats[3] != 7 && this.stats[3] != 2 && this.stats[3] != 5 && (this.stats[3] != 6 || super.cooldown <= 0) && this.stats[3] != 2 && this.stats[3] != 13 && (this.stats[3] != 10 || attacker.attackKind == 3)) {
            int parryChance = 0;
            // The parry chance depends on where the player stands, not the attacker. With
            // attrs[28] = 31 it is 31 when facing the player, 31 / 3 = 10 with the player behind,
            // and 10 * 2 = 20 from the side.
            if (this.directionTo(GameWorld.player) == this.stats[14]) {
                parryChance = this.attrs[28];
            }
            else if (this.getBackDirection() == this.directionTo(GameWorld.player)) {
                parryChance = this.attrs[28] / 3;
            }
            else {
                parryChance = this.attrs[28] / 3 * 2;
            }
            // A parry turns toward the attacker and enters state 7, and no damage is taken. An
            // attacker using attackKind 6 is forced into state 22 unless it is already there.
            if (Chance.chance(parryChance) && this.stats[3] != 10 && !super.effectFlags[2]) {
                this.setDirection(this.directionTo(attacker));
                this.setState((short)7);
                if (attacker.attackKind == 6 && attacker.stats[3] != 22) {
                    attacker.setState((short)22);
                }
                return false;
            }
            return super.onHitBy(attacker);
        }
        return false;
    }
    
    /**
     * The backward step uses the animation's step for the current cell as a temporary speed.
     * attrs[2] is restored right after tryMove so the normal speed survives. When the parry ends,
     * the enemy counterattacks with chance attrs[29], or else goes idle.
     */
    public void onParry() {
        final short savedSpeed = this.attrs[2];
        this.attrs[2] = (short)Sprite.animations[this.stats[6]].getPieceStep(this.stats[7], this.frameState[0]);
        this.tryMove(this.getBackDirection());
        this.attrs[2] = savedSpeed;
        if (this.isFrameEnd()) {
            if (Chance.chance(this.attrs[29])) {
                this.attackKind = 0;
                this.setState((short)5);
            }
            else {
                this.setState((short)0);
            }
        }
    }
    
    /**
     * hitState 0 keeps moving the last way, while 1 and 2 are knocked back. The end check waits
     * until stateTime passes 1, so a knockback lasts at least two ticks.
     */
    public void onKnockback() {
        ++super.stateTime;
        int finished = 0;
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
                if (this.frameState[0] + 1 >= Sprite.animations[this.stats[6]].cellLengths[this.stats[7]] && this.frameState[1] > 20 && Chance.roll(1, 100)) {
                    finished = 1;
                    break;
                }
                break;
            }
        }
        if (super.stateTime > 1 && this.isFrameEnd()) {
            if (this.hitState == 1) {
                // A knockback with hitState 1 that ends on a tile with flag bit 0x4 kills the
                // enemy. Flag 128 is set, the player gains experience, state 8 begins and an
                // effect starts; its id makes paint draw the effect instead of the sprite.
                if ((TileMap.getTileFlags(this.stats[8], this.stats[9]) & 0x4) == 0x4) {
                    this.setFlag(128);
                    GameWorld.player.gainExperience(this);
                    this.setState((short)8);
                    super.effectId = GameWorld.playEffect();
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
    
    /**
     * Once the death effect has finished, it is released, effectId goes back to -1 and flag 16 is
     * cleared, so paint falls back to the sprite.
     */
    public void onDying() {
        if (super.effectId != -1 && GameWorld.isEffectDone(super.effectId)) {
            GameWorld.releaseEffect(super.effectId);
            super.effectId = -1;
            this.clearFlag(16);
        }
        if (this.isFrameEnd()) {
            // Drops are placed at opposite corners of the current tile
            final int x1 = this.stats[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
            final int y1 = this.stats[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
            final int x2 = x1 + TileMap.tileWidth() - 2;
            final int y2 = y1 + TileMap.tileHeight() - 2;
            // Each drop makes its own stats[29] roll. The first spawns from stats[30] (when not
            // negative) at the top-left corner, and the second from attrs[11] (when positive) at
            // the bottom-right. With 16-pixel tiles and position (37, 20), the corners are (33,
            // 17) and (47, 31).
            if (Chance.chance(this.stats[29]) && this.stats[30] >= 0) {
                Pickup.spawn((byte)(-1), this.stats[30]).setPosition((short)x1, (short)y1);
            }
            if (Chance.chance(this.stats[29]) && this.attrs[11] > 0) {
                Pickup.spawn((byte)2, this.attrs[11]).setPosition((short)x2, (short)y2);
            }
        }
        // The base dying logic runs on every tick, whether or not drops were placed.
        super.onDying();
    }
    
    /**
     * Builds a rectangle attrs[25] deep in the facing direction and attrs[24] wide across it,
     * starting at the enemy's position. Returns true if any hero's position lies inside. Facing 0
     * at (100, 50) with attrs[25] = 24 and attrs[24] = 16 gives left 76, top 42, right 100 and
     * bottom 58.
     */
    public boolean inReach() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        switch (this.stats[14]) {
            case 0: {
                left = this.stats[8] - this.attrs[25];
                top = this.stats[9] - (this.attrs[24] >> 1);
                right = left + this.attrs[25];
                bottom = top + this.attrs[24];
                break;
            }
            case 1: {
                left = this.stats[8];
                top = this.stats[9] - (this.attrs[24] >> 1);
                right = left + this.attrs[25];
                bottom = top + this.attrs[24];
                break;
            }
            case 2: {
                left = this.stats[8] - (this.attrs[24] >> 1);
                top = this.stats[9] - this.attrs[25];
                right = left + this.attrs[24];
                bottom = top + this.attrs[25];
                break;
            }
            case 3: {
                left = this.stats[8] - (this.attrs[24] >> 1);
                top = this.stats[9];
                right = left + this.attrs[24];
                bottom = top + this.attrs[25];
                break;
            }
        }
        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            if (Chance.pointInRect(GameWorld.heroes[i].stats[8], GameWorld.heroes[i].stats[9], left, top, right, bottom)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unlike inReach, this tests only the player, against a facing area sized by attrs[22] and
     * attrs[23].
     */
    public boolean inRange() {
        return Chance.inFacingArea(Sprite.dirOffset(this.stats[14]), this.stats[8], this.stats[9], this.attrs[22], this.attrs[23], GameWorld.player.stats[8], GameWorld.player.stats[9]);
    }
    
    public byte[][] getDataTables() {
        return new byte[][] { Sprite.validStates, new byte[0] };
    }
    
    /**
     * While a death effect is active, it is drawn in place of the sprite.
     */
    public void paint(final Graphics graphics, final int x, final int y) {
        if (super.effectId != -1) {
            GameWorld.drawEffect(graphics, super.effectId, x, y);
        }
        else {
            super.paint(graphics, x, y);
        }
    }
    
    /**
     * Ticks left before chasePlayer may start another attack. It is set from attrs[27] when an
     * attack ends and lowered once per update.
     */
    private int attackCooldown;
    /**
     * Ticks onIdle waits before it looks for the player again.
     */
    private int waitTimer;
    /**
     * Copy of attrs[4] taken at the end of initState.
     */
    private int initialCount;
    private boolean initialized;
    private int pendingTicks = 0;
    private int spawnTimer = 0;
    private int pendingCount = 0;
}
