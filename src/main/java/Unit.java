/*
 * Enemy unit driven by a per-tick state machine built on Sprite: update lets Sprite handle its
 * states first, then runs the chase, stand-up, fall, lie-down, waypoint and state-14 handlers. The
 * on* methods implement idle, walking, knockback, attack, parry and dying behaviour. initState
 * copies the loaded stats into attrs, and applyFrame picks the drawn action from one of four frame
 * tables by unit type. The unit reads the player, support unit, heroes and flags kept in GameWorld
 * and changes them when it sees, hits or dies.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {
    private int attackCooldown;
    private int pauseTimer;
    private static int instanceCount = 0;

    /**
     * Frame tables per unit type, indexed by state (stats[3]) and then by variant * 4 + direction
     * (stats[14]); rows for states with two or three variants hold 8 or 12 entries. E.g. type 0 in
     * state 6 with variant 1 facing 2 uses frameTableC[6][6], which is 16.
     */
    public static final short[][] frameTableC = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5},
            {6, 6, 7, 8}, {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20}, {9, 9, 10, 11},
            {24, 24, 25, 26, 27, 27, 28, 29}, {3, 3, 4, 5}, {33, 33, 34, 35}, {30, 30, 31, 32}, {21, 21, 22, 23},
            {3, 3, 4, 5}, {0, 0, 1, 2}};
    public static final short[][] frameTableN = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5},
            {6, 6, 7, 8}, {12, 12, 13, 14, 15, 15, 16, 17}, {9, 9, 10, 11}, {18, 18, 19, 20}, {3, 3, 4, 5},
            {3, 3, 4, 5}, {3, 3, 4, 5}, {3, 3, 4, 5}, {3, 3, 4, 5}, {0, 0, 1, 2}};
    public static final short[][] frameTableAb = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5},
            {6, 6, 7, 8}, {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20}, {9, 9, 10, 11},
            {24, 24, 25, 26, 27, 27, 28, 29}, {3, 3, 4, 5}, {33, 33, 34, 35}, {30, 30, 31, 32}, {21, 21, 22, 23},
            {3, 3, 4, 5}, {0, 0, 1, 2}};
    public static final short[][] frameTableS = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5},
            {6, 6, 7, 8}, {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20}, {9, 9, 10, 11},
            {24, 24, 25, 26, 27, 27, 28, 29}, {3, 3, 4, 5}, {33, 33, 34, 35}, {30, 30, 31, 32}, {21, 21, 22, 23},
            {3, 3, 4, 5}, {0, 0, 1, 2}};

    public int type;

    public Unit(int type) {
        this.type = type;
    }

    /**
     * stats[35] chooses which one of attrs[12], attrs[13] and attrs[14] receives stats[34], and
     * the other two become -1; stats[37] does the same for attrs[15] to attrs[17] with stats[38].
     * A selector outside the listed cases leaves those slots at the array default 0.
     */
    public void initState() {
        attrs = new short[37];
        attrs[2] = stats[16];
        attrs[5] = stats[15];
        attrs[4] = stats[15];
        attrs[8] = stats[24];
        attrs[27] = stats[39];
        attrs[24] = stats[23];
        attrs[25] = stats[22];
        attrs[22] = stats[19];
        attrs[23] = stats[18];
        attrs[28] = stats[40];
        attrs[9] = stats[25];
        attrs[29] = stats[28];
        attrs[21] = stats[33];
        attrs[26] = stats[26];
        attrs[35] = stats[41];
        attrs[19] = stats[42];
        attrs[11] = stats[31];
        attrs[10] = stats[32];
        attrs[20] = stats[43];
        attrs[36] = stats[17];
        switch (stats[35]) {
            case 0:
                attrs[12] = stats[34];
                attrs[14] = -1;
                attrs[13] = -1;
                break;
            case 1:
                attrs[12] = -1;
                attrs[14] = -1;
                attrs[13] = stats[34];
                break;
            case 2:
                attrs[12] = -1;
                attrs[14] = stats[34];
                attrs[13] = -1;
                break;
        }
        attrs[18] = stats[36];
        switch (stats[37]) {
            case 3:
                attrs[15] = stats[38];
                attrs[16] = -1;
                attrs[17] = -1;
                break;
            case 5:
                attrs[17] = stats[38];
                attrs[15] = -1;
                attrs[16] = -1;
                break;
            case 4:
                attrs[16] = stats[38];
                attrs[15] = -1;
                attrs[17] = -1;
                break;
        }
    }

    public boolean update() {
        // The attack cooldown counts down on every tick, including ticks that Sprite's update
        // handles itself.
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (super.update()) {
            return true;
        }
        // States handled here: 9 chase, 10 stand up, 12 fall, 11 lie down, 13 follow waypoints;
        // state 14 runs its check but still reports false.
        switch (stats[3]) {
            case 9:
                chasePlayer();
                return true;
            case 10:
                standUp();
                return true;
            case 12:
                fallDown();
                return true;
            case 11:
                lieDown();
                return true;
            case 13:
                followWaypoints();
                return true;
            case 14:
                handleState14();
                return false;
        }
        return false;
    }

    public void setState(short state) {
        super.setState(state);
    }

    public void applyFrame() {
        if (stats[3] == 2) {
            int animId = stats[6];
            int frame = stats[7];
            SpriteData spriteData = Sprite.animations[animId];
            int lastPiece = spriteData.cellLengths[frame] - 1;
            //设置动作播放的时候，直接进入到最后一帧
            frameState[1] = 0;
            frameState[0] = (short) lastPiece;
            return;
        }
        // The variant picks a block of four entries in the frame-table row, and the resets below
        // keep it inside the row: frameTableN[6] has only 8 entries, so hit variant 2 for type 3
        // would index past it, and frameTableC[5] holds a single block for type 0 attacks.
        byte variant = 0;
        switch (stats[3]) {
            case 5:
                if (this.type == 0 && this.attackKind == 1) {
                    this.attackKind = 0;
                }
                variant = this.attackKind;
                break;
            case 6:
                if (type == 3 && hitState == 2) {
                    hitState = 1;
                }
                variant = hitState;
                break;
            case 8:
                if (type == 2 || type == 3) {
                    if (this.deathKind == 2) {
                        this.deathKind = 0;
                    }
                }
                // State 8 falls through to the empty default.
                variant = this.deathKind;
            default:
                break;
        }
        switch (type) {
            case 0:
                super.setFrame(frameTableC[stats[3]][(variant << 2) + stats[14]]);
                break;
            case 1:
                super.setFrame(frameTableAb[stats[3]][(variant << 2) + stats[14]]);
                break;
            case 2:
                super.setFrame(frameTableS[stats[3]][(variant << 2) + stats[14]]);
                break;
            case 3:
                super.setFrame(frameTableN[stats[3]][(variant << 2) + stats[14]]);
                break;
        }
        // A hit of variant 2 precomputes where the knockback slide stops: the direction is
        // remapped (0 to 1, 1 to 0, 2 to 3, 3 to 2) and findFreeTile receives Sprite.sumPieces for
        // the current animation and action, leaving the target in stopX and stopY for onKnockback.
        if (stats[3] == 6 && hitState == 2) {
            int dir = 0;
            switch (stats[14]) {
                case 0:
                    dir = 1;
                    break;
                case 3:
                    dir = 2;
                    break;
                case 1:
                    dir = 0;
                    break;
                case 2:
                    dir = 3;
                    break;
            }
            int[] path = Sprite.findFreeTile(dir, stats[8], stats[9], Sprite.sumPieces(stats[6], stats[7]));
            stopX = path[0];
            stopY = path[1];
        }
    }

    public void onIdle() {
        // pauseTimer holds the unit idle for that many ticks after walking, knockback or chasing
        // end.
        if (pauseTimer > 0) {
            pauseTimer--;
            return;
        }
        // Outside battle the unit chases once it sees a target (state 9), otherwise starts walking
        // (state 1) when no target is within reach and sets game flag 50; with effectFlags[2] set
        // it stays put. In battle it only heads for its waypoint, and only when attrs[36] holds
        // one.
        if (!GameWorld.inBattle) {
            if (effectFlags[2]) {
                return;
            }
            if (inSight()) {
                setState((short) 9);
                return;
            }
            if (!inReach()) {
                setState((short) 1);
                GameWorld.gameFlags[50] = 3;
            }
            return;
        }
        if (attrs[36] != -1) {
            setState((short) 13);
        }
    }

    public void onWalk() {
        // A blocked step turns the unit around and pauses it for 10 ticks; the sight check still
        // runs afterwards and can switch it to chasing on the same tick.
        if (!tryMove(stats[14])) {
            setDirection(getBackDirection());
            pauseTimer = 10;
            setState((short) 0);
        }
        if (inSight()) {
            setState((short) 9);
        } else if (isFrameEnd()) {
            setDirection((short) Chance.randomInt(4));
            pauseTimer = 10;
            setState((short) 0);
        }
    }

    public void onKnockback() {
        // stateTime counts ticks in this state; the end check below needs more than one tick, so a
        // frame end seen on the first tick does not end the knockback.
        stateTime++;

        boolean forceEnd = false;
        switch (hitState) {
            case 0:
                moveLastDir();
                break;
            case 1:
                knockBack();
                break;
            case 2:
                // Variant 2 slides on frame-done ticks by the current frame's step toward stopX
                // and stopY, using the same direction remap as applyFrame.
                if (isFrameDone()) {
                    int dir = 0;
                    switch (stats[14]) {
                        case 0:
                            dir = 1;
                            break;
                        case 1:
                            dir = 0;
                            break;
                        case 2:
                            dir = 3;
                            break;
                        case 3:
                            dir = 2;
                            break;
                    }
                    tryMoveBox(dir, Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]), stopX, stopY);
                }
                // Once the last frame has run past tick 20, a successful Chance.roll ends the
                // knockback early.
                if (frameState[0] + 1 >= Sprite.animations[stats[6]].cellLengths[stats[7]] && frameState[1] > 20 && Chance.roll(1, 100)) {
                    forceEnd = true;
                }
                break;
        }

        // A variant-2 knockback that stops on a tile with flag bit 4 kills the unit, awards the
        // player experience and starts the death effect; otherwise types other than 3 fall (state
        // 12), while type 3 and the other variants return to idle after a 10-tick pause.
        if (forceEnd || stateTime > 1 && isFrameEnd()) {
            if (hitState == 2) {
                if ((TileMap.getTileFlags(stats[8], stats[9]) & 4) == 4) {
                    setFlag(128);
                    GameWorld.player.gainExperience(this);
                    setState((short) 8);
                    this.effectId = GameWorld.playEffect();
                } else {
                    if (this.type != 3) {
                        setState((short) 12);
                    } else {
                        pauseTimer = 10;
                        setState((short) 0);
                    }
                }
            } else {
                pauseTimer = 10;
                setState((short) 0);
            }
        }
    }

    /**
     * Part of the knocked-down sequence: fall (12), lie down (11), stand up (10), then idle (0),
     * each step waiting for its animation to end.
     */
    public void fallDown() {
        if (isFrameEnd()) {
            setState((short) 11);
        }
    }

    public void onAttack() {
        // On frame-done ticks the attack moves, and on a hit frame that reaches no hero it adds
        // the frame's miss ticks to the tick counter in frameState[1].
        if (isFrameDone()) {
            moveNormal();
            if (isHitFrame() && !collectHits()) {
                frameState[1] += getMissTicks();
            }
        }
        // attackCooldown is reloaded from attrs[27] here, and chasePlayer attacks again only once
        // it reaches 0.
        if (isFrameEnd()) {
            attackCooldown = attrs[27];
            setState((short) 0);
        }
    }

    public void onParry() {
        // The back-step distance equals the current frame's step value: attrs[2] is swapped for it
        // only for the tryMove call and restored right after.
        short savedSpeed = attrs[2];
        attrs[2] = (short) Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]);
        tryMove(getBackDirection());
        attrs[2] = savedSpeed;
        // When the parry ends, a roll against attrs[29] answers with an attack of kind 0 for every
        // type; otherwise the unit returns to idle.
        if (isFrameEnd()) {
            if (Chance.chance(attrs[29])) {
                switch (type) {
                    case 0:
                    case 3:
                        this.attackKind = 0;
                        break;
                    case 1:
                    case 2:
                        this.attackKind = 0;
                        break;
                }
                setState((short) 5);
                return;
            }
            setState((short) 0);
        }
    }

    public void onDying() {
        // The death effect is released once finished, and flag 16 is cleared with it.
        if (effectId != -1 && GameWorld.isEffectDone(effectId)) {
            GameWorld.releaseEffect(effectId);
            effectId = -1;
            clearFlag(1 << 4);
        }
        // Drops happen only when the death animation ends on a tile whose flags are 0. Items go
        // into opposite corners of the unit's tile, 1 pixel inside: with 16-pixel tiles and x 37,
        // x1 = 37 / 16 * 16 + 1 = 33 and x2 = 33 + 14 = 47. Each drop rolls stats[29] on its own;
        // the first needs stats[30] >= 0 and the second attrs[11] > 0.
        if (isFrameEnd() && TileMap.getTileFlags(stats[8], stats[9]) == 0) {
            int x1 = stats[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
            int y1 = stats[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
            int x2 = x1 + TileMap.tileWidth() - 2;
            int y2 = y1 + TileMap.tileHeight() - 2;
            if (Chance.chance(stats[29]) && stats[30] >= 0) {
                Pickup.spawn((byte) -1, stats[30]).setPosition((short) x1, (short) y1);
            }
            if (Chance.chance(stats[29]) && attrs[11] > 0) {
                Pickup.spawn((byte) 2, attrs[11]).setPosition((short) x2, (short) y2);
            }
        }
        // The base dying logic runs on every tick, after the drop check.
        super.onDying();
    }

    public void chasePlayer() {
        // The unit re-aims at the player on its first tick here and at each animation end, but
        // only while pauseTicks is 0; pauseTicks is then loaded from attrs[35].
        stateTime++;
        if (stateTime == 1 || isFrameEnd()) {
            if (pauseTicks == 0) {
                setDirection(directionTo(GameWorld.player));
                pauseTicks = (byte) attrs[35];
            }
        }

        boolean canMove = tryMove(stats[14]);

        // Losing sight or being blocked returns the unit to idle with a 15-tick pause, yet the
        // reach check below still runs and may start an attack on the same tick.
        if (!inSight() || !canMove) {
            pauseTimer = 15;
            setState((short) 0);
        }
        if (inReach()) {
            // Type 2 holds back while a battle is on; any other unit attacks only when its
            // cooldown has run out.
            if (type == 2 && GameWorld.inBattle) {
                setState((short) 0);
            } else if (attackCooldown == 0) {
                this.attackKind = 0;
                setState((short) 5);
            }
        }
    }

    public void standUp() {
        if (isFrameEnd()) {
            setState((short) 0);
        }
    }

    public void lieDown() {
        if (isFrameEnd()) {
            setState((short) 10);
        }
    }

    public void handleState14() {
        if (inSight() && GameWorld.combo > 100) {
            GameWorld.gameFlags[54] = 4;
        }
    }

    public void followWaypoints() {
        // attrs[36] holds the id of the waypoint unit being followed. On arrival, that unit's
        // stats[17] names a unit to set idle and give focus to, and its stats[14] becomes the next
        // waypoint id.
        if (Chance.isNear(stats[8], stats[9], GameWorld.unitAt(attrs[36]).stats[8], GameWorld.unitAt(attrs[36]).stats[9])) {
            short unitId = GameWorld.unitAt(attrs[36]).stats[17];
            if (unitId != -1) {
                Sprite unit = GameWorld.unitAt(unitId);
                unit.setState((short) 0);
                GameWorld.focusUnit = unit;
            }
            attrs[36] = GameWorld.unitAt(attrs[36]).stats[14];
            setState((short) 0);
        } else {
            // Otherwise the unit turns toward the waypoint only when the direction differs, and
            // steps once per tick.
            short dir = directionTo(GameWorld.unitAt(attrs[36]));
            if (dir != stats[14]) {
                setDirection(dir);
            }
            tryMove(stats[14]);
        }
        // Only type 2 raises game flag 54 on sight, and only in battle.
        if (inSight()) {
            if (this.type != 2) {
                return;
            }
            if (GameWorld.inBattle) {
                GameWorld.gameFlags[54] = 4;
            }
        }
    }

    /**
     * Vision uses the facing-area sizes in attrs[22] and attrs[23], while inReach uses attrs[24]
     * and attrs[25]; the support unit, when present, or the player counts as a target.
     */
    public boolean inSight() {
        if (GameWorld.supportUnit != null) {
            return (Chance.inFacingArea(Sprite.dirOffset(stats[14]), stats[8], stats[9], attrs[22], attrs[23], GameWorld.supportUnit.stats[8], GameWorld.supportUnit.stats[9])
                    || Chance.inFacingArea(Sprite.dirOffset(stats[14]), stats[8], stats[9], attrs[22], attrs[23], GameWorld.player.stats[8], GameWorld.player.stats[9]));
        } else {
            return Chance.inFacingArea(Sprite.dirOffset(stats[14]), stats[8], stats[9], attrs[22], attrs[23], GameWorld.player.stats[8], GameWorld.player.stats[9]);
        }
    }

    public boolean inReach() {
        if (GameWorld.supportUnit != null) {
            return (Chance.inFacingArea(Sprite.dirOffset(stats[14]), stats[8], stats[9], attrs[24], attrs[25], GameWorld.supportUnit.stats[8], GameWorld.supportUnit.stats[9])
                    || Chance.inFacingArea(Sprite.dirOffset(stats[14]), stats[8], stats[9], attrs[24], attrs[25], GameWorld.player.stats[8], GameWorld.player.stats[9]));
        } else {
            return Chance.inFacingArea(Sprite.dirOffset(stats[14]), stats[8], stats[9], attrs[24], attrs[25], GameWorld.player.stats[8], GameWorld.player.stats[9]);
        }
    }

    /**
     * Only heroes whose onHitBy accepts the hit count toward the result. Hitting the support unit
     * puts it in state 6, shrinks SupportUnit.barWidth by 2 and sets state 8 once the width is 0
     * or less, without counting as a hit.
     */
    public boolean collectHits() {
        boolean hitAny = false;
        for (int i = 0; i < GameWorld.heroes.length; i++) {
            if (Chance.overlaps(getAttackBox(), GameWorld.heroes[i].getBodyBox())) {
                if (GameWorld.heroes[i].onHitBy(this)) {
                    hitAny = true;
                }
            }
        }
        if (GameWorld.supportUnit != null && Chance.overlaps(getAttackBox(), GameWorld.supportUnit.getBodyBox())) {
            GameWorld.supportUnit.setState((short) 6);
            SupportUnit.barWidth -= 2;
            if (SupportUnit.barWidth <= 0) {
                GameWorld.supportUnit.setState((short) 8);
            }
        }
        return hitAny;
    }

    public boolean onHitBy(Sprite attacker) {
        // Hits are ignored in states 7 and 2, in state 6 while the cooldown is running, and in
        // state 11 unless the attacker's attackKind is 3.
        if (stats[3] != 7 && stats[3] != 2 && (stats[3] != 6 || super.cooldown <= 0) && (stats[3] != 11 || attacker.attackKind == 3)) {
            int parryChance = 0;
            // Parry chance depends on facing relative to the player, not the attacker: the full
            // attrs[28] when facing the player, a third with the back turned and two thirds from
            // the side. With attrs[28] = 30 these are 30, 10 and 20.
            if (directionTo(GameWorld.player) == stats[14]) {
                parryChance = attrs[28];
            } else {
                if (getBackDirection() == directionTo(GameWorld.player)) {
                    parryChance = attrs[28] / 3;
                } else {
                    parryChance = (attrs[28] / 3) * 2;
                }
            }
            // A parry turns toward the attacker, enters state 7 and blocks the hit; an attacker
            // using kind 6 is forced into state 22 unless already there.
            if (Chance.chance(parryChance) && stats[3] != 11 && !effectFlags[2]) {
                setDirection(directionTo(attacker));
                setState((short) 7);
                if (attacker.attackKind == 6 && attacker.stats[3] != 22) {
                    attacker.setState((short) 22);
                }
                return false;
            } else if (stats[3] == 11) {
                changeHp(-attrs[4] - 1);
                addFloatText(attrs[4], null);
                addFloatText(0, "一击必杀");
                if (hasFlag(1 << 7)) {
                    GameWorld.player.gainExperience(this);
                    deathKind = 1;
                    setState((short) 8);
                    onKilled(stats[0]);
                }
                return true;
            } else {
                return super.onHitBy(attacker);
            }
        }
        return false;
    }

    public byte[][] getDataTables() {
        // Returns the shared valid-state table and an empty second table.
        return new byte[][]{Sprite.validStates, new byte[0]};
    }

    public void paint(Graphics g, int x, int y) {
        // While an effect is active it is drawn in place of the unit.
        if (effectId != -1) {
            GameWorld.drawEffect(g, effectId, x, y);
            return;
        }
        super.paint(g, x, y);
    }
}
