import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {
    private int attackCooldown;
    private int pauseTimer;
    private static int instanceCount = 0;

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

    public void initActionValues() {
        actionValues = new short[37];
        stats[14] = stats[14];
        actionValues[2] = stats[16];
        actionValues[5] = stats[15];
        actionValues[4] = stats[15];
        actionValues[8] = stats[24];
        actionValues[27] = stats[39];
        actionValues[24] = stats[23];
        actionValues[25] = stats[22];
        actionValues[22] = stats[19];
        actionValues[23] = stats[18];
        actionValues[28] = stats[40];
        actionValues[9] = stats[25];
        actionValues[29] = stats[28];
        actionValues[21] = stats[33];
        actionValues[26] = stats[26];
        actionValues[35] = stats[41];
        actionValues[19] = stats[42];
        actionValues[11] = stats[31];
        actionValues[10] = stats[32];
        actionValues[20] = stats[43];
        actionValues[36] = stats[17];
        switch (stats[35]) {
            case 0:
                actionValues[12] = stats[34];
                actionValues[14] = -1;
                actionValues[13] = -1;
                break;
            case 1:
                actionValues[12] = -1;
                actionValues[14] = -1;
                actionValues[13] = stats[34];
                break;
            case 2:
                actionValues[12] = -1;
                actionValues[14] = stats[34];
                actionValues[13] = -1;
                break;
        }
        actionValues[18] = stats[36];
        switch (stats[37]) {
            case 3:
                actionValues[15] = stats[38];
                actionValues[16] = -1;
                actionValues[17] = -1;
                break;
            case 5:
                actionValues[17] = stats[38];
                actionValues[15] = -1;
                actionValues[16] = -1;
                break;
            case 4:
                actionValues[16] = stats[38];
                actionValues[15] = -1;
                actionValues[17] = -1;
                break;
        }
    }

    public boolean update() {
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (super.update()) {
            return true;
        }
        switch (stats[3]) {
            case 9:
                handleState9();
                return true;
            case 10:
                handleState10();
                return true;
            case 12:
                handleState12();
                return true;
            case 11:
                handleState11();
                return true;
            case 13:
                handleState13();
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
            int j = stats[6];
            int n = stats[7];
            SpriteData mff = Sprite.spriteData[j];
            int i = mff.cellLengths[n] - 1;
            //\u8bbe\u7f6e\u52a8\u4f5c\u64ad\u653e\u7684\u65f6\u5019\uff0c\u76f4\u63a5\u8fdb\u5165\u5230\u6700\u540e\u4e00\u5e27
            frameState[1] = 0;
            frameState[0] = (short) i;
            return;
        }
        byte variant = 0;
        switch (stats[3]) {
            case 5:
                if (this.type == 0 && this.kind == 1) {
                    this.kind = 0;
                }
                variant = this.kind;
                break;
            case 6:
                if (type == 3 && hitState == 2) {
                    hitState = 1;
                }
                variant = hitState;
                break;
            case 8:
                if (type == 2 || type == 3) {
                    if (this.subState == 2) {
                        this.subState = 0;
                    }
                }
                variant = this.subState;
            default:
                break;
        }
        switch (type) {
            case 0:
                super.setAnimFrame(frameTableC[stats[3]][(variant << 2) + stats[14]]);
                break;
            case 1:
                super.setAnimFrame(frameTableAb[stats[3]][(variant << 2) + stats[14]]);
                break;
            case 2:
                super.setAnimFrame(frameTableS[stats[3]][(variant << 2) + stats[14]]);
                break;
            case 3:
                super.setAnimFrame(frameTableN[stats[3]][(variant << 2) + stats[14]]);
                break;
        }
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
            int[] path = Sprite.findPath(dir, stats[8], stats[9], Sprite.frameKey(stats[6], stats[7]));
            ticks = path[0];
            offsetY = path[1];
        }
    }

    public void decideIdle() {
        if (pauseTimer > 0) {
            pauseTimer--;
            return;
        }
        if (!GameWorld.inBattle) {
            if (effectActive[2]) {
                return;
            }
            if (canReachNear()) {
                setState((short) 9);
                return;
            }
            if (!canReachFar()) {
                setState((short) 1);
                GameWorld.gameFlags[50] = 3;
            }
            return;
        }
        if (actionValues[36] != -1) {
            setState((short) 13);
        }
    }

    public void decideApproach() {
        if (canMoveDir(stats[14])) {
        } else {
            setTargetDir((short) getFacing());
            pauseTimer = 10;
            setState((short) 0);
        }
        if (canReachNear()) {
            setState((short) 9);
        } else if (isFrameEnd()) {
            setTargetDir((short) Chance.randomValue(4));
            pauseTimer = 10;
            setState((short) 0);
        }
    }

    public void attack() {
        stateTime++;

        boolean forceEnd = false;
        switch (hitState) {
            case 0:
                handleState0();
                break;
            case 1:
                handleState1();
                break;
            case 2:
                if (canAct()) {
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
                    startMove(dir, Sprite.spriteData[stats[6]].getPieceSlotC(stats[7], frameState[0]), ticks, offsetY);
                }
                if (frameState[0] + 1 >= Sprite.spriteData[stats[6]].cellLengths[stats[7]] && frameState[1] > 20 && Chance.rollBetween(1, 100)) {
                    forceEnd = true;
                }
                break;
        }

        if (forceEnd || stateTime > 1 && isFrameEnd()) {
            if (hitState == 2) {
                if ((TileMap.tileAt(stats[8], stats[9]) & 4) == 4) {
                    setFlag(128);
                    GameWorld.player.gainExperience(this);
                    setState((short) 8);
                    this.effectId = GameWorld.createEffect();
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

    public void handleState12() {
        if (isFrameEnd()) {
            setState((short) 11);
        }
    }

    public void tickMovement() {
        if (canAct()) {
            moveStep();
            if (hasMoveStep() && !collectHits()) {
                int dt = getStepSize();
                frameState[1] += dt;
            }
        }
        if (isFrameEnd()) {
            attackCooldown = actionValues[27];
            setState((short) 0);
        }
    }

    public void tryHit() {
        short tempSrc = actionValues[2];
        actionValues[2] = (short) Sprite.spriteData[stats[6]].getPieceSlotC(stats[7], frameState[0]);
        canMoveDir(getFacing());
        actionValues[2] = tempSrc;
        if (isFrameEnd()) {
            if (Chance.roll(actionValues[29])) {
                switch (type) {
                    case 0:
                    case 3:
                        this.kind = 0;
                        break;
                    case 1:
                    case 2:
                        this.kind = 0;
                        break;
                }
                setState((short) 5);
                return;
            }
            setState((short) 0);
        }
    }

    public void drawEffects() {
        if (effectId != -1 && GameWorld.isEffectDone(effectId)) {
            GameWorld.removeEffect(effectId);
            effectId = -1;
            addFlag(1 << 4);
        }
        if (isFrameEnd() && TileMap.tileAt(stats[8], stats[9]) == 0) {
            int tileA = stats[8] / TileMap.getTileW() * TileMap.getTileW() + 1;
            int tileB = stats[9] / TileMap.getTileH() * TileMap.getTileH() + 1;
            int tileC = tileA + TileMap.getTileW() - 2;
            int tileD = tileB + TileMap.getTileW() - 2;
            if (Chance.roll(stats[29]) && stats[30] >= 0) {
                Pickup.spawn((byte) -1, stats[30]).setPosition((short) tileA, (short) tileB);
            }
            if (Chance.roll(stats[29]) && actionValues[11] > 0) {
                Pickup.spawn((byte) 2, actionValues[11]).setPosition((short) tileC, (short) tileD);
            }
        }
        super.drawEffects();
    }

    public void handleState9() {
        stateTime++;
        if (stateTime == 1 || isFrameEnd()) {
            if (pauseTicks == 0) {
                setTargetDir((short) getDirTo(GameWorld.player));
                pauseTicks = (byte) actionValues[35];
            }
        }

        boolean canMove = canMoveDir(stats[14]);

        if (!canReachNear() || !canMove) {
            pauseTimer = 15;
            setState((short) 0);
        }
        if (canReachFar()) {
            if (type == 2 && GameWorld.inBattle) {
                setState((short) 0);
            } else if (attackCooldown == 0) {
                this.kind = 0;
                setState((short) 5);
            }
        }
    }

    public void handleState10() {
        if (isFrameEnd()) {
            setState((short) 0);
        }
    }

    public void handleState11() {
        if (isFrameEnd()) {
            setState((short) 10);
        }
    }

    public void handleState14() {
        if (canReachNear() && GameWorld.combo > 100) {
            GameWorld.gameFlags[54] = 4;
        }
    }

    public void handleState13() {
        if (Chance.inRange(stats[8], stats[9], GameWorld.unitAt(actionValues[36]).stats[8], GameWorld.unitAt(actionValues[36]).stats[9])) {
            short newPath = -1;
            newPath = GameWorld.unitAt(actionValues[36]).stats[17];
            if (newPath != -1) {
                Sprite unit = GameWorld.unitAt(newPath);
                unit.setState((short) 0);
                GameWorld.focusUnit = unit;
            }
            actionValues[36] = GameWorld.unitAt(actionValues[36]).stats[14];
            setState((short) 0);
        } else {
            short dir = getDirTo(GameWorld.unitAt(actionValues[36]));
            if (dir != stats[14]) {
                setTargetDir(dir);
            }
            canMoveDir(stats[14]);
        }
        if (canReachNear()) {
            if (this.type != 2) {
                return;
            }
            if (GameWorld.inBattle) {
                GameWorld.gameFlags[54] = 4;
            }
        }
    }

    public boolean canReachNear() {
        if (GameWorld.secondaryTarget != null) {
            return (Chance.inRange(Sprite.directionOf(stats[14]), stats[8], stats[9], actionValues[22], actionValues[23], GameWorld.secondaryTarget.stats[8], GameWorld.secondaryTarget.stats[9])
                    || Chance.inRange(Sprite.directionOf(stats[14]), stats[8], stats[9], actionValues[22], actionValues[23], GameWorld.player.stats[8], GameWorld.player.stats[9]));
        } else {
            return Chance.inRange(Sprite.directionOf(stats[14]), stats[8], stats[9], actionValues[22], actionValues[23], GameWorld.player.stats[8], GameWorld.player.stats[9]);
        }
    }

    public boolean canReachFar() {
        if (GameWorld.secondaryTarget != null) {
            return (Chance.inRange(Sprite.directionOf(stats[14]), stats[8], stats[9], actionValues[24], actionValues[25], GameWorld.secondaryTarget.stats[8], GameWorld.secondaryTarget.stats[9])
                    || Chance.inRange(Sprite.directionOf(stats[14]), stats[8], stats[9], actionValues[24], actionValues[25], GameWorld.player.stats[8], GameWorld.player.stats[9]));
        } else {
            return Chance.inRange(Sprite.directionOf(stats[14]), stats[8], stats[9], actionValues[24], actionValues[25], GameWorld.player.stats[8], GameWorld.player.stats[9]);
        }
    }

    public boolean collectHits() {
        boolean hitAny = false;
        for (int i = 0; i < GameWorld.sprites.length; i++) {
            if (Chance.inRange(getCenter(), GameWorld.sprites[i].getBox())) {
                if (GameWorld.sprites[i].onHitBy(this)) {
                    hitAny = true;
                }
            }
        }
        if (GameWorld.secondaryTarget != null && Chance.inRange(getCenter(), GameWorld.secondaryTarget.getBox())) {
            GameWorld.secondaryTarget.setState((short) 6);
            SupportUnit.barWidth -= 2;
            if (SupportUnit.barWidth <= 0) {
                GameWorld.secondaryTarget.setState((short) 8);
            }
        }
        return hitAny;
    }

    public boolean onHitBy(Sprite attacker) {
        if (stats[3] != 7 && stats[3] != 2 && (stats[3] != 6 || super.cooldown <= 0) && (stats[3] != 11 || attacker.kind == 3)) {
            int rate = 0;
            if (getDirTo(GameWorld.player) == stats[14]) {
                rate = actionValues[28];
            } else {
                if (getFacing() == getDirTo(GameWorld.player)) {
                    rate = actionValues[28] / 3;
                } else {
                    rate = (actionValues[28] / 3) * 2;
                }
            }
            if (Chance.roll(rate) && stats[3] != 11 && !effectActive[2]) {
                setTargetDir(getDirTo(attacker));
                setState((short) 7);
                if (attacker.kind == 6 && attacker.stats[3] != 22) {
                    attacker.setState((short) 22);
                }
                return false;
            } else if (stats[3] == 11) {
                adjustHp(-actionValues[4] - 1);
                showDamage(actionValues[4], null);
                showText(0, "一击必杀");
                if (hasFlag(1 << 7)) {
                    GameWorld.player.gainExperience(this);
                    subState = 1;
                    setState((short) 8);
                    setTeam(stats[0]);
                }
                return true;
            } else {
                return super.onHitBy(attacker);
            }
        }
        return false;
    }

    public byte[][] getDataTables() {
        return new byte[][]{Sprite.validStates, new byte[0]};
    }

    public void paintUnit(Graphics g, int x, int y) {
        if (effectId != -1) {
            GameWorld.drawEffect(g, effectId, x, y);
            return;
        }
        super.paintUnit(g, x, y);
    }
}
