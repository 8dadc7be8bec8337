/**
 * Implements the hero controlled by the keys. Each tick, update reads input through chooseAction
 * into pendingAction and pendingDir, unless flag 128 or 256 is set or input is blocked. It then
 * runs the handler for the current state in stats[3], and onIdle and onWalk turn the pending
 * values into setState calls. kind selects both the sprite set in setKind and the frame table used
 * by applyFrame, so both must be given the same value. When dying ends, flag 128 is replaced by
 * flag 256, and from then on update skips regen and input.
 */
public class PlayerUnit
extends PlayerHero {
    private int kind;

    public PlayerUnit(int kind) {
        this.kind = kind;
    }

    public boolean update() {
        // Regen and input are skipped while flag 128 or 256 is set, but tickEffects and the state
        // handler still run.
        if (!this.hasFlag(128) && !this.hasFlag(256)) {
            this.tickRegen();
            super.pendingAction = -1;
            // Input is read only when bit 0x800 of stats[2] is clear and effectFlags[2] is false.
            // Otherwise pendingAction stays -1, and a walking hero drops back to idle.
            if ((super.stats[2] & 0x800) != 0x800 && !this.effectFlags[2]) {
                this.chooseAction();
            }
        }
        this.tickEffects();
        // true is returned for states 0, 1, 5, 6 and 8, which this class handles; false is
        // returned for any other state.
        switch (super.stats[3]) {
            case 1: {
                this.onWalk();
                return true;
            }
            case 0: {
                this.onIdle();
                return true;
            }
            case 5: {
                this.onAttack();
                return true;
            }
            case 6: {
                this.onKnockback();
                return true;
            }
            case 8: {
                this.onDying();
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyFrame() {
        byte row = 0;
        // In state 5 the frame row comes from attackKind, and in knockback state 6 from hitState;
        // every other state uses row 0. The index is row times four plus facing, so hitState 1
        // with facing 3 reads entry 7.
        switch (super.stats[3]) {
            case 5: {
                row = super.attackKind;
                break;
            }
            case 6: {
                row = this.hitState;
            }
        }
        // Kinds 0 to 8 each borrow another class's frame table, and these match the sprite sets
        // chosen in setKind. For a kind outside 0 to 8, no frame is set.
        switch (this.kind) {
            case 0: {
                super.setFrame(Unit.frameTableC[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
            case 1: {
                super.setFrame(Unit.frameTableAb[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
            case 2: {
                super.setFrame(Unit.frameTableS[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
            case 3: {
                super.setFrame(Unit.frameTableN[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
            case 4: {
                super.setFrame(Monster.animFrames[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
            case 5: {
                super.setFrame(Boss.jumpFrames[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
            case 6: {
                super.setFrame(RangedUnit.frameTable[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
            case 7: {
                super.setFrame(MeleeEnemy.frameTable[super.stats[3]][(row << 2) + super.stats[14]]);
                break;
            }
            case 8: {
                super.setFrame(ArcherEnemy.frameTable[super.stats[3]][(row << 2) + super.stats[14]]);
            }
        }
    }

    @Override
    public void initState() {
        // The base values are set first, and the assignments below then override only these slots.
        super.initState();
        this.attrs[2] = 6;
        this.attrs[8] = 20;
        this.attrs[9] = 20;
        this.attrs[4] = 10;
        this.attrs[5] = 10;
        this.attrs[6] = 10;
        this.attrs[7] = 10;
    }

    public void setKind(int kind) {
        this.kind = kind;
        // Each kind maps to a fixed slot in GameWorld.spriteIds: kinds 0 to 8 use slots 6, 9, 11,
        // 12, 7, 8, 14, 15 and 16. Any other kind changes the field but keeps the previous sprite
        // in stats[6].
        switch (kind) {
            case 0: {
                super.stats[6] = (short)GameWorld.spriteIds[6];
                break;
            }
            case 1: {
                super.stats[6] = (short)GameWorld.spriteIds[9];
                break;
            }
            case 2: {
                super.stats[6] = (short)GameWorld.spriteIds[11];
                break;
            }
            case 3: {
                super.stats[6] = (short)GameWorld.spriteIds[12];
                break;
            }
            case 4: {
                super.stats[6] = (short)GameWorld.spriteIds[7];
                break;
            }
            case 5: {
                super.stats[6] = (short)GameWorld.spriteIds[8];
                break;
            }
            case 6: {
                super.stats[6] = (short)GameWorld.spriteIds[14];
                break;
            }
            case 7: {
                super.stats[6] = (short)GameWorld.spriteIds[15];
                break;
            }
            case 8: {
                super.stats[6] = (short)GameWorld.spriteIds[16];
            }
        }
    }

    public void chooseAction() {
        // update has already set pendingAction to -1 before calling this, so lastAction receives
        // -1 when called from there.
        super.lastAction = super.pendingAction;
        super.lastPendingDir = super.pendingDir;
        super.pendingAction = -1;
        super.pendingDir = -1;
        // In idle the checks run in a fixed priority and the first match wins: key 16384 gives
        // action 6 in the current facing, then repeated direction keys give action 1, held ones
        // give action 0, and a bare press only sets the direction. Key 512 gives action 11 unless
        // flag 4096 is set. Key bits 1, 2, 4 and 8 map to facings 2, 3, 0 and 1.
        switch (super.stats[3]) {
            case 0: {
                if (KeyState.isPressedOrNone(16384)) {
                    super.pendingAction = 6;
                    super.pendingDir = super.stats[14];
                    break;
                }
                if (KeyState.isRepeated(1)) {
                    super.pendingAction = 1;
                    super.pendingDir = 2;
                    break;
                }
                if (KeyState.isRepeated(2)) {
                    super.pendingAction = 1;
                    super.pendingDir = 3;
                    break;
                }
                if (KeyState.isRepeated(4)) {
                    super.pendingAction = 1;
                    super.pendingDir = 0;
                    break;
                }
                if (KeyState.isRepeated(8)) {
                    super.pendingAction = 1;
                    super.pendingDir = 1;
                    break;
                }
                if (KeyState.isHeld(1)) {
                    super.pendingAction = 0;
                    super.pendingDir = 2;
                    break;
                }
                if (KeyState.isHeld(2)) {
                    super.pendingAction = 0;
                    super.pendingDir = 3;
                    break;
                }
                if (KeyState.isHeld(4)) {
                    super.pendingAction = 0;
                    super.pendingDir = 0;
                    break;
                }
                if (KeyState.isHeld(8)) {
                    super.pendingAction = 0;
                    super.pendingDir = 1;
                    break;
                }
                if (KeyState.isPressedOrNone(1)) {
                    super.pendingDir = 2;
                    break;
                }
                if (KeyState.isPressedOrNone(2)) {
                    super.pendingDir = 3;
                    break;
                }
                if (KeyState.isPressedOrNone(4)) {
                    super.pendingDir = 0;
                    break;
                }
                if (KeyState.isPressedOrNone(8)) {
                    super.pendingDir = 1;
                    break;
                }
                if (KeyState.isPressedOrNone(512) && !this.hasFlag(4096)) {
                    super.pendingAction = 11;
                    super.pendingDir = super.stats[14];
                    break;
                }
                break;
            }
            // While walking, only a held direction key keeps action 0. Anything else leaves
            // pendingAction at -1, and onWalk then returns the hero to idle.
            case 1: {
                if (KeyState.isHeld(1)) {
                    super.pendingAction = 0;
                    super.pendingDir = 2;
                    break;
                }
                if (KeyState.isHeld(2)) {
                    super.pendingAction = 0;
                    super.pendingDir = 3;
                    break;
                }
                if (KeyState.isHeld(4)) {
                    super.pendingAction = 0;
                    super.pendingDir = 0;
                    break;
                }
                if (KeyState.isHeld(8)) {
                    super.pendingAction = 0;
                    super.pendingDir = 1;
                    break;
                }
            }
        }
        // cycle through the four display modes
        if (KeyState.isPressedOrNone(16)) {
            // For example, from viewMode 3 the increment gives 4, which wraps to 0 and hides both
            // health and labels.
            ++GameWorld.viewMode;
            if (GameWorld.viewMode > 3) {
                GameWorld.viewMode = 0;
            }
            switch (GameWorld.viewMode) {
                case 0: {
                    GameWorld.showHealth = false;
                    GameWorld.showLabels = false;
                    break;
                }
                case 1: {
                    GameWorld.showHealth = false;
                    GameWorld.showLabels = true;
                    break;
                }
                case 2: {
                    GameWorld.showHealth = true;
                    GameWorld.showLabels = true;
                    break;
                }
                case 3: {
                    GameWorld.showHealth = true;
                    GameWorld.showLabels = false;
                }
            }
        }
        if (KeyState.isPressedOrNone(1024)) {
            // Each item key uses its first item while any are left and only then its second, so
            // item 1 is used only after item 0 runs out.
            if (this.itemCounts[0] > 0) {
                this.useItem(0);
            } else if (this.itemCounts[1] > 0) {
                this.useItem(1);
            }
        }
        if (KeyState.isPressedOrNone(2048)) {
            if (this.itemCounts[6] > 0) {
                this.useItem(6);
            } else if (this.itemCounts[7] > 0) {
                this.useItem(7);
            }
        }
    }

    public void onIdle() {
        // A bare direction press turns the hero on the spot, because only the facing changes and
        // no state is entered.
        if (super.pendingDir != -1 && super.stats[14] != super.pendingDir) {
            super.setDirection(super.pendingDir);
        }
        // Only actions 0, 6 and 11 have an effect here; action 1 from repeated keys leaves the
        // hero idle.
        switch (super.pendingAction) {
            case 0: {
                super.setState((short)1);
                break;
            }
            case 6: {
                if (this.hasFlag(4096)) break;
                super.attackKind = 0;
                super.setState((short)5);
                break;
            }
            case 11: {
                // Kinds 1 and 2 ignore action 11; kind 8 uses attack row 2, and every other kind
                // uses row 1.
                if (this.kind == 1 || this.kind == 2) break;
                if (this.kind == 8) {
                    super.attackKind = 2;
                } else {
                    super.attackKind = 1;
                }
                super.setState((short)5);
            }
        }
    }

    public void onWalk() {
        switch (super.pendingAction) {
            case -1: {
                super.setState((short)0);
            }
        }
        // The setState above may already have left state 1, and this check keeps an idle hero from
        // moving on the same tick.
        if (super.stats[3] != 1) return;
        if (super.pendingDir != -1 && super.stats[14] != super.pendingDir) {
            super.setDirection(super.pendingDir);
        }
        this.tryMove(super.stats[14]);
    }

    public void onAttack() {
        ++super.stateTime;
        // Once the current frame is done, the hero moves as the animation directs. On a hit frame
        // where attackNearby hits nothing, getMissTicks is added to frameState[1].
        if (this.isFrameDone()) {
            this.moveNormal();
            if (this.isHitFrame() && !this.attackNearby()) {
                super.frameState[1] += this.getMissTicks();
            }
        }
        // If anything above has taken the hero out of state 5, the return to idle is skipped.
        if (super.stats[3] != 5) return;
        if (!this.isFrameEnd()) return;
        super.setState((short)0);
    }

    public void onKnockback() {
        this.knockBack();
        if (this.isFrameEnd()) {
            // hitState 1 leads into state 21 rather than idle. Both hitState and attackKind are
            // cleared so that the next applyFrame uses row 0.
            if (this.hitState == 1) {
                super.setState((short)21);
            } else {
                super.setState((short)0);
            }
            this.hitState = 0;
            super.attackKind = 0;
        }
    }

    public void onDying() {
        if (!this.isFrameEnd()) return;
        // Swapping flag 128 for 256 makes update skip regen and input from now on. Flag 8 is also
        // the one TriggerZone checks before resetting heroes to idle.
        this.clearFlag(128);
        this.setFlag(256);
        this.clearFlag(8);
        super.frameState[0] = 4;
        super.frameState[1] = 0;
    }

    @Override
    public byte[][] getDataTables() {
        return null;
    }
}
