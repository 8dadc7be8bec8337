/*
 * Runs the player-controlled hero. Each tick, update counts down timed boosts and regenerates,
 * then chooseAction turns key state into a pending action and direction. The base class updates
 * next, and then the hero's own states 9 to 23 step. The per-state handlers (onIdle, onWalk,
 * updateRun and the attack updaters) read pendingAction and call setState, and setState clears
 * attackQueued so that a combo press carries only into the state it was queued for. Equipment
 * lives in the items table and is applied by adding its stat deltas into the attrs array, while
 * consumables are plain counts in itemCounts.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class PlayerHero extends Sprite {
    /**
     * Frame numbers used in place of frameTable while transformed. There is one row for each state
     * 0 to 8 and four entries per facing direction stats[14], read by applyFrame at column
     * (variant << 2) + direction.
     */
    public static final short[][] altFrameTable = {
            {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5},
            {6, 6, 7, 8}, {9, 9, 10, 11}, {0, 0, 1, 2}, {12, 12, 13, 14}
    };

    /**
     * Frame numbers for the normal form, one row per state 0 to 23 and four columns indexed by
     * facing direction. For example, the run state 12 facing direction 2 reads row {6, 6, 7, 8} at
     * index 2, which is frame 7.
     */
    public static final short[][] frameTable = {
            {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2},
            {0, 0, 1, 2}, {3, 3, 4, 5}, {24, 24, 25, 26},
            {46, 46, 47, 48}, {0, 0, 1, 2}, {55, 55, 56, 57},
            {15, 15, 16, 17}, {12, 12, 13, 14}, {9, 9, 10, 11},
            {6, 6, 7, 8}, {52, 52, 53, 54}, {27, 27, 28, 29},
            {30, 30, 31, 32}, {33, 33, 34, 35}, {36, 36, 37, 38},
            {39, 39, 40, 41}, {42, 42, 43, 44}, {45, 45, 45, 45},
            {58, 58, 58, 58}, {21, 21, 22, 23}, {18, 18, 19, 20}
    };

    /**
     * Remaining ticks of timed boosts. tickCooldowns lowers each nonzero entry once per update;
     * when entry 0, 1, 2 or 3 reaches zero, it subtracts the matching effectAmounts value from
     * attrs[30], attrs[31], attrs[8] or attrs[9]. Entry 4 only counts down.
     */
    public int[] effectTimers = new int[5];
    public int tickCount;
    /**
     * Amount added to attrs when a boost started, kept so that expiry takes back exactly what was
     * added.
     */
    public int[] effectAmounts = new int[4];
    /**
     * Candidate key for the next stored item. addItem moves it forward only past keys already
     * present in items, so it never decreases.
     */
    public short nextItemKey;
    /**
     * Owned equipment, keyed by the decimal string of a short key. The slot entries attrs[26..29]
     * hold these keys as numbers, so every lookup goes through String.valueOf.
     */
    public Hashtable items = new Hashtable(50);
    /**
     * Stack counts of consumables, indexed like Item.itemDescriptions and Item.effectParams.
     * useItem and the quick-use keys in chooseAction spend them.
     */
    public int[] itemCounts = new int[Item.itemDescriptions.length];
    public int[] clueCounts = new int[Item.clueTexts.length];
    /**
     * Action picked from input this tick, or -1 for none. update sets it to -1 before chooseAction
     * runs, and the state handlers switch states by reading it.
     */
    public short pendingAction;
    /**
     * Requested facing direction for this tick, -1 for none, in the same 0 to 3 encoding as
     * stats[14].
     */
    public short pendingDir;
    public short lastAction;
    public short lastPendingDir;
    /**
     * Distance passed to Sprite.findFreeTile when the running jump (state 10) picks its stop tile;
     * skillDelay does the same for the standing jump (state 9). rollDelays sets both.
     */
    public int attackDelay;
    public int skillDelay;
    public int specialDelay;
    /**
     * Hero position stored by chooseAction whenever it picks the jump action 3.
     */
    public int dropX;
    public int dropY;
    /**
     * Set on every pass of the checkLevelUp loop, whether or not the level rose.
     */
    public boolean needsRefresh;
    public short[] buffs = new short[2];
    public short[] debuffs = new short[2];
    /**
     * Ticks since the last back step, capped at 10 by update. While it is below 6, an attack press
     * in state 0 picks the quick attack instead of the plain attack.
     */
    private int idleCount;
    /**
     * Ticks the run (state 12) lasts without a new direction request. Each run request sets it to
     * 5, and updateRun counts it down while no action is pending.
     */
    private int waitCount;
    /**
     * Set when a follow-up press lands inside a state's window. The updaters act on it at a given
     * frame, and every setState call that reaches the base class clears it.
     */
    public boolean attackQueued = false;
    /**
     * Static, so every instance shares it. It selects altFrameTable, blocks most inputs in
     * chooseAction and makes setState ignore state 22. transformLocked is set and cleared together
     * with it and tells the toggle key which way to switch.
     */
    public static boolean transformed;
    public static boolean transformLocked;
    /**
     * Ring buffer of 3 records of 5 shorts each: animation stats[7], frame, x, y and a flip flag.
     * A -1 in a record's first entry marks it as empty.
     */
    private short[] afterimages = new short[3 * 5];
    private byte afterimageIndex;
    private byte afterimageCount;

    private int itemCount() {
        return items.size();
    }

    /**
     * Merges the item into the first stored entry that Item.isSameItem matches by raising that
     * entry's stats[18]. Otherwise it raises the item's own stats[18] and stores it under a fresh
     * key. It returns false, with a float-text notice, only when the table already holds more than
     * 50 entries.
     */
    public boolean addItem(Item item) {
        if (itemCount() > 50) {
            addFloatText(0, "装备篮已满！");
            return false;
        }
        
        // Walks forward from the current candidate until it finds a string key that is not in the
        // table.
        while (items.containsKey(String.valueOf(nextItemKey))) {
            nextItemKey++;
        }
        
        boolean found = false;

        for (Enumeration it = items.keys(); it.hasMoreElements();) {
            String key = (String) it.nextElement();
            final Item existing = (Item) items.get(key);
            // Hashtable enumeration order is unspecified, so when several entries match, which one
            // grows is not fixed.
            if (Item.isSameItem(existing, item)) {
                existing.stats[18]++;
                found = true;
                break;
            }
        }
        
        if (!found) {
            item.stats[18]++;
            items.put(String.valueOf(nextItemKey), item);
        }

        return true;
    }

    /**
     * Removes the first entry, in enumeration order, whose templateIndex matches, whatever its
     * stats[18] count. It returns right after, so the enumeration is not continued after the table
     * changes. It returns false on an empty table or when nothing matches.
     */
    public boolean removeItem(int templateIndex) {
        if (itemCount() <= 0) {
            return false;
        }

        for (Enumeration it = items.keys(); it.hasMoreElements();) {
            String key = (String) it.nextElement();
            final Item item = (Item) items.get(key);
            if (item.templateIndex == templateIndex) {
                items.remove(key);
                return true;
            }
        }

        return false;
    }

    /**
     * A negative count spends stock and skips the capacity check. A positive count is refused when
     * the equipment table holds more than 50 entries, the same limit addItem uses.
     */
    public boolean addItemCount(short index, int count) {
        if ((count > 0 && itemCount() > 50)) {
            addFloatText(0, "装备篮已满！");
            return false;
        }
        itemCounts[index] += count;
        return true;
    }

    /**
     * Caps gold at 59999. For example, with 59990 held, adding 20 fails the test 20 < 60000 -
     * 59990 = 10, so gold becomes 59999 and the call returns false. Adding 5 gives 59995 and
     * returns true.
     */
    public boolean addGold(int amount) {
        if (amount >= 60000 - getGold()) {
            setGold(59999);
            return false;
        }
        setGold(getGold() + amount);
        return true;
    }

    public int getGold() {
        // The short is masked with 0xFFFF so it reads as unsigned. Values from 32768 up to the
        // 59999 cap therefore come back positive.
        return attrs[11] & 0xFFFF;
    }

    public void setGold(int gold) {
        attrs[11] = (short) gold;
    }

    /**
     * Puts the item stored under key into the slot for its kind: 0 goes to 26, 1 to 27, 2 to 28
     * and any other kind to 29. Whatever the slot held is unequipped first, then the item's stat
     * deltas and attack levels are added. It returns false without changes when level attrs[0] is
     * below the item's requirement. The key must be present in items.
     */
    public boolean equipItem(int key) {
        final Item item = (Item) items.get(String.valueOf(key));
        if (attrs[0] < item.getLevelReq()) {
            return false;
        }

        int slot;
        switch (item.getKind()) {
            case 0:
                slot = 26;
                break;
            case 1:
                slot = 27;
                break;
            case 2:
                slot = 28;
                break;
            default:
                slot = 29;
                break;
        }

        // -1 marks an empty slot. Unequipping the old item first removes its deltas so two items'
        // bonuses never stack in one slot.
        if (attrs[slot] != -1) {
            unequipItem(attrs[slot]);
        }
        attrs[slot] = (short) key;

        // attrs[7] is read before the deltas are added because they may change it. The bonus
        // derived from it must be taken out at the old value and put back at the new one.
        short oldMaxMp = attrs[7];
        final short[] slotStats = item.getSlotStats(attrs.length);
        for (int i = 0; i < slotStats.length; i++) {
            if (slotStats[i] != 0) {
                attrs[i] += slotStats[i];
            }
        }

        // attackLevels[3..5] raise attrs[15..17], where -1 means none. An item level of 0 lifts -1
        // to 0, and any total of 4 or more is set to 3.
        for (int i = 3; i <= 5; i++) {
            attrs[15 + (i - 3)] += item.attackLevels[i] + 1;
            if (attrs[15 + (i - 3)] >= 4) {
                attrs[15 + (i - 3)] = 3;
            }
        }

        // Example: if the item raises attrs[7] from 100 to 110, attack attrs[8] changes by -200 +
        // 220 = +20 and defense attrs[9] by -70 + 77 = +7.
        removeStatBonus(oldMaxMp);
        addStatBonus(attrs[7]);
        return true;
    }

    /**
     * Reverses equipItem. It empties the slot, subtracts the item's deltas, lowers attrs[15..17]
     * by the same amounts with a floor of -1, and rebases the attrs[7] bonus. The item stays in
     * items.
     */
    public void unequipItem(int key) {
        final Item item = (Item) items.get(String.valueOf(key));

        int slot;
        switch (item.getKind()) {
            case 0:
                slot = 26;
                break;
            case 1:
                slot = 27;
                break;
            case 2:
                slot = 28;
                break;
            default:
                slot = 29;
                break;
        }

        final short oldMaxMp = attrs[7];

        attrs[slot] = -1;

        final short[] slotStats = item.getSlotStats(attrs.length);
        for (int i = 0; i < slotStats.length; i++) {
            if (slotStats[i] != 0) {
                attrs[i] -= slotStats[i];
            }
        }

        for (int i = 3; i <= 5; i++) {
            attrs[15 + (i - 3)] -= item.attackLevels[i] + 1;
            if (attrs[15 + (i - 3)] < 0) {
                attrs[15 + (i - 3)] = -1;
            }
        }

        removeStatBonus(oldMaxMp);
        addStatBonus(attrs[7]);
    }

    public Item getItem(int key) {
        return (Item) items.get(String.valueOf(key));
    }

    /**
     * Spends one of the consumable and applies Item.effectParams[index]. Indexes 0 and 1 pass
     * effect[1] to changeHp, 2 clears effect flag 1 if it is set, 3 grants a skill point, 4 and 5
     * start or extend timed attack or defense boosts, and 6 and 7 pass effect[1] to changeMp.
     * Nothing happens when the count is zero.
     */
    public void useItem(int index) {
        if (itemCounts[index] > 0) {
            addItemCount((short) index, -1);

            final short[] effect = Item.effectParams[index];

            switch (index) {
                case 0:
                case 1:
                    changeHp(effect[1]);
                    break;
                case 2:
                    if (effectFlags[1]) {
                        clearEffect((byte) 1);
                    }
                    break;
                case 3:
                    attrs[25]++;
                    break;
                case 4:
                    // Only a use made while no boost is running adds effect[1]. Later uses extend
                    // the timer without stacking the amount.
                    if (effectTimers[2] == 0) {
                        attrs[8] += effect[1];
                        effectAmounts[2] = effect[1];
                    }
                    // Converts effect[2] seconds into 70 ms ticks; for example, 10 seconds gives
                    // 10000 / 70 = 142 ticks with integer division.
                    effectTimers[2] += effect[2] * 1000 / 70;
                    addFloatText(0, effect[2] + "秒内攻击加强");
                    break;
                case 5:
                    if (effectTimers[3] == 0) {
                        attrs[9] += effect[1];
                        effectAmounts[3] = effect[1];
                    }
                    effectTimers[3] += effect[2] * 1000 / 70;
                    addFloatText(0, effect[2] + "秒内防御加强");
                    break;
                case 6:
                case 7:
                    changeMp(effect[1]);
                    break;
            }
            // Runs after every branch so the changed pools and stats are brought back into range.
            clampStats();
        }
    }

    /**
     * Every 14th call adds attrs[30] through changeHp and attrs[31] through changeMp. update calls
     * it only while flags 128 and 256 are both clear, so the count pauses otherwise.
     */
    public void tickRegen() {
        tickCount++;
        if (tickCount % 14 == 0) {
            changeHp(attrs[30]);
            changeMp(attrs[31]);
        }
    }

    /**
     * Reads column 2 of Item.chanceTable for the item in slot 26 at its attack level for index. It
     * returns 0 when that slot is empty.
     */
    public short getAACDTime(int index) {
        if (attrs[26] != -1) {
            final Item item = (Item) items.get(String.valueOf(attrs[26]));
            return Item.chanceTable[index][item.attackLevels[index]][2];
        }
        return 0;
    }

    /**
     * Same lookup as getAACDTime, but reads column 1.
     */
    public short getAAEffectData(int index) {
        if (attrs[26] != -1) {
            final Item item = (Item) items.get(String.valueOf(attrs[26]));
            return Item.chanceTable[index][item.attackLevels[index]][1];
        }
        return 0;
    }

    /**
     * Rebuilds attrs from zero, copies movement speed from stats[15], sets gold to 500 and regen
     * to 3 and 1, and marks all four slots and attack levels 12 to 17 with -1. It then applies
     * level 40 as a full reset.
     */
    public void initState() {
        attrs = new short[33];

        final int startLevel = 40;

        attrs[2] = stats[15];

        attrs[10] = 0;
        attrs[11] = 500;

        attrs[19] = stats[17];

        attrs[26] = -1;
        attrs[27] = -1;
        attrs[28] = -1;
        attrs[29] = -1;
        attrs[30] = 3;
        attrs[31] = 1;
        attrs[12] = -1;
        attrs[14] = -1;
        attrs[13] = -1;
        attrs[15] = -1;
        attrs[16] = -1;
        attrs[17] = -1;

        rollDelays();

        // On fresh zeros, level 40 gives attrs[5] = 40*40+50 = 1650, attrs[7] = 40*2+20 = 100,
        // attack +200, defense +70, and a next-level requirement attrs[24] = 40*40*5+50 = 8050.
        // The full reset leaves the skill points attrs[25] at 0.
        setLevel((short) startLevel, true);

        clearAfterimages();
    }

    /**
     * Learns skills 0 to 4 and upgrades each seven times. It then sets attrs[4] and attrs[6] to
     * their maxima attrs[5] and attrs[7] so both pools start full.
     */
    public void initSkills() {
        Item.learnSkill((byte) 3);
        Item.learnSkill((byte) 1);
        Item.learnSkill((byte) 4);
        Item.learnSkill((byte) 0);
        Item.learnSkill((byte) 2);

        for (int skill = 0; skill <= 4; skill++) {
            for (int n = 0; n < 7; n++) {
                Item.upgradeSkill((byte) skill);
            }
        }

        attrs[4] = attrs[5];
        attrs[6] = attrs[7];
    }

    /**
     * Rerolls the jump distances used by setState for states 9 and 10. The running jump uses range
     * 6 to 12 and the standing jump 6 to 15.
     */
    public void rollDelays() {
        attackDelay = Chance.randomBetween(6, 10 + 2);
        skillDelay = Chance.randomBetween(6, 9 + 6);
        specialDelay = Chance.randomBetween(6, 33 + 6);
    }

    public void paint(Graphics g, int px, int py) {
        // While an effect is attached, as on the drowning path of the jumps, the effect is drawn
        // instead of the sprite.
        if (effectId != -1) {
            GameWorld.drawEffect(g, effectId, px, py);
        } else {
            super.paint(g, px, py);

            //动画播放的时候显示残影
            if (stats[3] == 11 || stats[3] == 19) {
                // Each paint during states 11 and 19 records the current frame into the next ring
                // slot. It then draws every filled slot with animation set stats[6] at world
                // positions minus the camera, giving up to three trailing copies.
                afterimageCount++;
                {
                    afterimages[afterimageIndex + 0] = stats[7];
                    afterimages[afterimageIndex + 1] = frameState[0];
                    afterimages[afterimageIndex + 2] = stats[8];
                    afterimages[afterimageIndex + 3] = stats[9];
                    afterimages[afterimageIndex + 4] = stats[14];

                    // Steps by the record size 5 and wraps to 0 at 15, the buffer length.
                    afterimageIndex += 5;
                    if (afterimageIndex == afterimages.length) {
                        afterimageIndex = 0;
                    }
                }

                for (int slot = 0; slot < afterimages.length; slot += 5) {
                    if (afterimages[slot] != -1) {
                        animations[stats[6]].paint(g, afterimages[slot + 0], afterimages[slot + 1], afterimages[slot + 2] - GameWorld.cameraX, afterimages[slot + 3] - GameWorld.cameraY, afterimages[slot + 4] == 1);
                    }
                }
            }
        }
    }

    /**
     * Spends one point from attrs[25] to upgrade a learned skill below level 17. It returns false,
     * with nothing spent, in any other case.
     */
    public boolean spendSkillPoint(byte skillIndex) {
        if (attrs[25] > 0 && Item.isLearned(skillIndex) && Item.getSkillLevel(skillIndex) < 17) {
            attrs[25]--; //充能次数
            Item.upgradeSkill(skillIndex);
            return true;
        }
        return false;
    }

    /**
     * Takes a hit only in states 0, 1, 3, 5, 12, 14 and 16, and in those states it returns true
     * even when bit 0x400 of stats[2] makes the hit do nothing. Damage comes from calcDamage on
     * the attacker's attrs[8] against this hero's attrs[9]. If flag 128 is set by then, the hero
     * goes to state 8. Otherwise it takes the attacker's direction, records the hit, enters state
     * 6 and takes the attacker's status effects.
     */
    public boolean onHitBy(Sprite attacker) {
        switch (stats[3]) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 12:
            case 14:
            case 16:
                {
                    final int hitFlag = 0;
                    if ((stats[2] & 0x400) != 1024) {
                        final int damage = calcDamage(attacker.attrs[8], attrs[9]);
                        if (damage > 0) {
                            addFloatText(damage, null);
                        }
                        if (hasFlag(128)) {
                            setState((short) 8);
                        } else {
                            lastDir = attacker.stats[14];
                            setHitFrom(attacker, hitFlag);

                            setState((short) 6);
                            applyStatusEffects(attacker);
                        }
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * States 9 and 10 fix their stop tile at entry from the current facing and position, using
     * skillDelay or attackDelay as the distance. States 11 and 19 start with an empty afterimage
     * buffer so old positions are not drawn.
     */
    public void setState(short state) {
        switch (state) {
            case 9:
                final int[] move = Sprite.findFreeTile(stats[14], stats[8], stats[9], skillDelay);
                stopX = move[0];
                stopY = move[1];
                break;
            case 10:
                final int[] move2 = Sprite.findFreeTile(stats[14], stats[8], stats[9], attackDelay);
                stopX = move2[0];
                stopY = move2[1];
                break;
            case 11:
                idleCount = 0;
                clearAfterimages();
                break;
            case 19:
                clearAfterimages();
                break;
            case 22:
                // Returns before super.setState, so while transformed the state, the facing and
                // attackQueued all stay unchanged.
                if (transformed) {
                    return;
                }
                // Turning around here lets updateRecoil move the hero that way and then face it
                // back at the end.
                setDirection(getBackDirection());
                break;
        }
        super.setState(state);

        // Runs after every state change, so a press queued for one state never triggers the
        // follow-up of the next.
        this.attackQueued = false;
    }

    /**
     * State 2 pins the frame to 0 with its timer at 0. Every other state picks its frame from
     * frameTable, or from altFrameTable while transformed, at row stats[3] and column (variant <<
     * 2) + direction. Only state 6 uses hitState as the variant, and transformed forces it to 0.
     */
    public void applyFrame() {
        if (stats[3] == 2) {
            frameState[1] = 0;
            frameState[0] = 0;
            return;
        }

        byte variant = 0;

        switch (stats[3]) {
            case 6:
                if (transformed) {
                    hitState = 0;
                }
                variant = hitState;
                break;
        }

        super.setFrame(frameTable[stats[3]][(variant << 2) + stats[14]]);

        if (transformed) {
            super.setFrame(altFrameTable[stats[3]][(variant << 2) + stats[14]]);
        }
    }

    public boolean update() {
        // Capped at 10 so the quick-attack test in chooseAction (below 6) works however long the
        // hero waits.
        if (this.idleCount < 10) {
            this.idleCount++;
        }

        tickCooldowns();

        // Input and regeneration run only while flags 128 and 256 are clear. Input is also skipped
        // when bit 0x800 of stats[2] or effect flag 2 is set, so pendingAction stays -1 for the
        // handlers.
        if (!hasFlag(128) && !hasFlag(256)) {
            tickRegen();

            pendingAction = -1;

            if ((this.stats[2] & 0x800) != 2048 && !this.effectFlags[2]) {
                chooseAction();
            }
        }

        // When the base update reports true, the hero-only states below are not stepped this tick.
        if (super.update()) {
            return true;
        }

        switch (stats[3]) {
            case 9:
                updateJump();
                return true;
            case 10:
                updateRunningJump();
                return true;
            case 11:
                updateBackStep();
                return true;
            case 12:
                updateRun();
                return true;
            case 13:
                updateIdle();
                return true;
            case 14:
                updateCombo2();
                return true;
            case 15:
                updateQuickAttack();
                return true;
            case 16:
                updateCombo3();
                return true;
            case 17:
                updateFlee();
                return true;
            case 18:
                updateJumpStrike();
                return true;
            case 19:
                updateDashStrike();
                return true;
            case 20:
                updateBigMove();
                return true;
            case 21:
                updateNone();
                return true;
            case 22:
                updateRecoil();
                return true;
            case 23:
                updateLanding();
                // Landing is the one hero state here that still makes update return false.
                break;
        }
        return false;
    }

    /**
     * Expiry undoes the boosts started in useItem. For example, an attack boost of 15 with 142
     * ticks adds 15 to attrs[8] at once and subtracts 15 on the 142nd call.
     */
    private void tickCooldowns() {
        for (int i = 0; i < effectTimers.length; i++) {
            if (effectTimers[i] > 0) {
                effectTimers[i]--;
                if (effectTimers[i] == 0) {
                    switch (i) {
                        case 0:
                            attrs[30] -= effectAmounts[0];
                            break;
                        case 1:
                            attrs[31] -= effectAmounts[1];
                            break;
                        case 2:
                            attrs[8] -= effectAmounts[2];
                            break;
                        case 3:
                            attrs[9] -= effectAmounts[3];
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns to any requested direction, then starts the state for the pending action: 0 goes to
     * walk 1, 1 to run 12, 2 to back step 11, 3 to jump 9, 5 to recoil 22, 6 to attack 5, 8 to
     * quick attack 15, 10 to 17 and 13 to big move 20. Flag 8192 blocks the jump and flag 4096
     * blocks the attack states.
     */
    public void onIdle() {
        if (pendingDir != -1 && stats[14] != pendingDir) {
            setDirection(pendingDir);
        }

        switch (pendingAction) {
            case 0:
                setState((short) 1);
                break;
            case 1:
                setState((short) 12);
                break;
            case 2:
                setState((short) 11);
                break;
            case 3:
                if (!hasFlag(8192)) {
                    setState((short) 9);
                }
                break;
            case 5:
                setState((short) 22);
                break;
            case 6:
                if (!hasFlag(4096)) {
                    setState((short) 5);
                }
                break;
            case 8:
                if (!hasFlag(4096)) {
                    setState((short) 15);
                }
                break;
            case 10:
                if (!hasFlag(4096)) {
                    setState((short) 17);
                }
                break;
            case 13:
                if (!hasFlag(4096)) {
                    setState((short) 20);
                }
                break;
        }
    }

    /**
     * With no pending action the walk ends in state 0, and a jump or attack request leaves walking
     * at once.
     */
    public void onWalk() {
        switch (pendingAction) {
            case -1:
                setState((short) 0);
                break;
            case 3:
                if (!hasFlag(8192)) {
                    setState((short) 9);
                }
                break;
            case 6:
                if (!hasFlag(4096)) {
                    setState((short) 5);
                }
                break;
        }

        // The step below runs only while the hero is still in state 1 after the transitions above.
        if (stats[3] != 1) {
            return;
        }

        if (pendingDir != -1 && stats[14] != pendingDir) {
            setDirection(pendingDir);
        }

        tryMove(stats[14]);
    }

    public void onSeek() {
        moveToTarget();
    }

    /**
     * While the plain attack runs, a press in frames 3 to 5 arrives as action 7. It queues the
     * follow-up and skips this tick's movement and hit test. Once queued, reaching frame 5
     * switches to combo state 14; otherwise the attack ends in state 0 at its last frame.
     */
    public void onAttack() {
        stateTime++;

        attackKind = 6;

        if (pendingAction == 7) {
            if (!hasFlag(4096)) {
                this.attackQueued = true;
            }
        } else {
            if (isFrameDone()) {
                moveNormal();
                // When the hit frame touches nobody, getMissTicks is added to the frame timer
                // frameState[1].
                if (isHitFrame() && !attackNearby()) {
                    frameState[1] += getMissTicks();
                }
            }
            // Returns if the steps above left state 5, so the transitions below apply only to this
            // attack.
            if (stats[3] != 5) {
                return;
            }

            if (this.attackQueued && frameState[0] == 5) {
                setState((short) 14);
            } else {
                if (isFrameEnd()) {
                    setState((short) 0);
                }
            }
        }
    }

    /**
     * At the end of the knockback animation, hitState 1 leads to state 21, whose updater does
     * nothing, and any other value leads to state 0. Both hitState and attackKind are reset.
     */
    public void onKnockback() {
        knockBack();
        if (isFrameEnd()) {
            if (this.hitState == 1) {
                setState((short) 21);
            } else {
                setState((short) 0);
            }
            this.hitState = 0;
            this.attackKind = 0;
        }
    }

    /**
     * Moves toward the stop tile fixed when state 9 began, using the animation's step for each
     * frame. A strike queued by action 11, whose cost is already paid in chooseAction, turns into
     * jump strike 18 at frame 5.
     */
    public void updateJump() {
        stateTime++;

        if (pendingAction == 11 && !hasFlag(4096)) {
            this.attackQueued = true;
        }

        if (isFrameDone()) {
            tryMoveBox(stats[14], Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]), stopX, stopY);
        }

        if (this.attackQueued && frameState[0] == 5) {
            setState((short) 18);
        } else {
            if (isFrameEnd()) {
                // Landing on a tile with flag bit 4 normally ends in state 8 with an effect
                // playing. If findCompanionSlot finds a blocked unit of type 43, that unit is put
                // into state 1 and the hero lands normally instead.
                if ((TileMap.getTileFlags(stats[8], stats[9]) & 4) == 4) {
                    final int slot = findCompanionSlot(stopX, stopY);
                    if (slot == -1) {
                        setState((short) 8);
                        effectId = GameWorld.playEffect();
                    } else {
                        GameWorld.units[slot].setState((short) 1);
                        setState((short) 23);
                    }
                } else {
                    setState((short) 23);
                }
            }
        }
    }

    /**
     * Same as updateJump for the running jump of state 10, except that the queued strike fires at
     * frame 6.
     */
    public void updateRunningJump() {
        stateTime++;

        if (pendingAction == 11 && !hasFlag(4096)) {
            this.attackQueued = true;
        }

        if (isFrameDone()) {
            tryMoveBox(stats[14], Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]), stopX, stopY);
        }

        if (this.attackQueued && frameState[0] == 6) {
            setState((short) 18);
        } else {
            if (isFrameEnd()) {
                if ((TileMap.getTileFlags(stats[8], stats[9]) & 4) == 4) {
                    final int slot = findCompanionSlot(stopX, stopY);
                    if (slot == -1) {
                        setState((short) 8);
                        effectId = GameWorld.playEffect();
                    } else {
                        GameWorld.units[slot].setState((short) 1);
                        setState((short) 23);
                    }
                } else {
                    setState((short) 23);
                }
            }
        }
    }

    /**
     * Swaps the animation's step for the current frame into speed attrs[2] just for this tryMove,
     * then restores the speed. This makes the landing slide by the distance drawn in the frame.
     */
    public void updateLanding() {
        final short savedSpeed = attrs[2];
        attrs[2] = (short) Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]);

        tryMove(stats[14]);

        attrs[2] = savedSpeed;

        if (isFrameEnd()) {
            setState((short) 0);
        }
    }

    /**
     * Second combo hit. Action 9, pressed in frames 3 to 5, queues the third hit, which starts as
     * state 16 at frame 5; otherwise the hit ends in state 0.
     */
    public void updateCombo2() {
        stateTime++;

        attackKind = 6;

        if (pendingAction == 9) {
            if (!hasFlag(4096)) {
                this.attackQueued = true;
            }
        } else {
            if (isFrameDone()) {
                moveNormal();
                if (isHitFrame() && !attackNearby()) {
                    frameState[1] += getMissTicks();
                }
            }

            if (stats[3] != 14) {
                return;
            }

            if (this.attackQueued && frameState[0] == 5) {
                setState((short) 16);
            } else {
                if (isFrameEnd()) {
                    setState((short) 0);
                }
            }
        }
    }

    public void updateQuickAttack() {
        stateTime++;

        attackKind = 6;

        if (isFrameDone()) {
            moveNormal();
            if (isHitFrame() && !attackNearby()) {
                frameState[1] += getMissTicks();
            }
        }

        if (stats[3] != 15) {
            return;
        }

        if (isFrameEnd()) {
            // Setting idleCount to 9 keeps it at or above 6, so the next attack press in state 0
            // is a plain attack rather than another quick attack.
            this.idleCount = 10 - 1;
            setState((short) 0);
        }
    }

    /**
     * Final combo hit. It ends in state 0 at its last frame and takes no further queue.
     */
    public void updateCombo3() {
        stateTime++;

        attackKind = 6;

        if (isFrameDone()) {
            moveNormal();
            if (isHitFrame() && !attackNearby()) {
                frameState[1] += getMissTicks();
            }
        }

        if (stats[3] != 16) {
            return;
        }

        if (isFrameEnd()) {
            setState((short) 0);
        }
    }

    /**
     * Follows the same hit-and-finish pattern as the plain attack, for state 17.
     */
    public void updateFlee() {
        stateTime++;

        attackKind = 6;

        if (isFrameDone()) {
            moveNormal();
            if (isHitFrame() && !attackNearby()) {
                frameState[1] += getMissTicks();
            }
        }

        if (stats[3] != 17) {
            return;
        }

        if (isFrameEnd()) {
            setState((short) 0);
        }
    }

    /**
     * Entered facing away from the previous direction, because chooseAction requests the back
     * direction. The hero moves that way, then turns back around at the end. An attack pressed
     * meanwhile (action 8) starts the quick attack after the step instead of returning to state 0.
     */
    public void updateBackStep() {
        if (pendingDir != -1 && stats[14] != pendingDir) {
            setDirection(pendingDir);
        }

        if (pendingAction == 8) {
            this.attackQueued = true;
        } else {
            tryMove(stats[14]);

            if (isFrameEnd()) {
                if (this.attackQueued) {
                    setState((short) 15);
                    setDirection(getBackDirection());
                } else {
                    setState((short) 0);
                    setDirection(getBackDirection());
                }
            }
        }
    }

    public void updateIdle() {
    }

    /**
     * Once the attached effect finishes, it is released and flag 16 is set. At the last frame,
     * flags 128 and 8 are set, 256 is cleared, and the frame is frozen at 4.
     */
    public void onDying() {
        stateTime++;

        if (effectId != -1 && GameWorld.isEffectDone(effectId)) {
            GameWorld.releaseEffect(effectId);
            effectId = -1;

            setFlag(16);
        }

        if (isFrameEnd()) {
            setFlag(128);
            clearFlag(256);

            setFlag(8);

            frameState[0] = 4;
            frameState[1] = 0;
        }
    }

    public void updateNone() {
    }

    /**
     * Runs at stats[16] in place of the normal speed for one tryMove. A jump request switches to
     * the running jump 10, and action 12, already paid for, switches to dash strike 19.
     */
    public void updateRun() {
        stateTime++;

        if (pendingDir != -1 && stats[14] != pendingDir) {
            setDirection(pendingDir);
        }

        // Example: a run request sets waitCount to 5, so five ticks without action bring it to 0
        // and end the run. Holding the back direction sets waitCount to 0 with no action, so the
        // next tick ends the run.
        if (pendingAction == -1) {
            waitCount--;
            if (this.waitCount <= 0) {
                setState((short) 0);
            }
        }

        if (pendingAction == 3) {
            if (!hasFlag(8192)) {
                setState((short) 10);
            }
        } else if (pendingAction == 12 && !hasFlag(4096)) {
            setState((short) 19);
        }

        if (stats[3] != 12) {
            return;
        }

        final short runSpeed = this.stats[16];
        final short savedSpeed = attrs[2];
        attrs[2] = runSpeed;

        tryMove(stats[14]);

        attrs[2] = savedSpeed;
    }

    /**
     * attackKind 3 makes getAttack add Item.getSkillParam(3, 0), the skill whose cost chooseAction
     * charged for this strike. Ending on a tile with flag bit 4 leads to state 8 with an effect.
     */
    public void updateJumpStrike() {
        stateTime++;

        attackKind = 3;

        if (isFrameDone()) {
            moveNormal();
            if (isHitFrame() && !attackNearby()) {
                frameState[1] += getMissTicks();
            }
        }

        if (stats[3] != 18) {
            return;
        }

        if (isFrameEnd()) {
            if ((TileMap.getTileFlags(stats[8], stats[9]) & 4) == 4) {
                setState((short) 8);
                effectId = GameWorld.playEffect();
            } else {
                setState((short) 0);
            }
        }
    }

    /**
     * attackKind 2 ties the damage bonus to skill 2, the cost charged when action 12 was chosen
     * during the run.
     */
    public void updateDashStrike() {
        stateTime++;

        attackKind = 2;

        if (isFrameDone()) {
            moveNormal();
            if (isHitFrame() && !attackNearby()) {
                frameState[1] += getMissTicks();
            }
        }

        if (stats[3] != 19) {
            return;
        }

        if (isFrameEnd()) {
            setState((short) 0);
        }
    }

    /**
     * attackKind 1 ties the damage bonus to skill 1, the cost charged with action 13.
     */
    public void updateBigMove() {
        stateTime++;

        attackKind = 1;

        if (isFrameDone()) {
            moveNormal();
            if (isHitFrame() && !attackNearby()) {
                frameState[1] += getMissTicks();
            }
        }

        if (stats[3] != 20) {
            return;
        }

        if (isFrameEnd()) {
            setState((short) 0);
        }
    }

    /**
     * Slides in the current facing, which setState turned to the back direction, by the frame's
     * animation step. At the end the hero faces back and returns to state 0.
     */
    public void updateRecoil() {
        stateTime++;

        final short savedSpeed = attrs[2];
        attrs[2] = (short) Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]);

        tryMove(stats[14]);

        attrs[2] = savedSpeed; //恢复速度

        if (isFrameEnd()) {
            setDirection(getBackDirection());
            setState((short) 0);
        }
    }

    /**
     * Spends experience attrs[10] in chunks of requirement attrs[24] while it lasts. For example,
     * at level 40 with 9000 experience, 8050 is spent, leaving 950, and level 41 sets the
     * requirement to 41*41*5+50 = 8455, so the loop stops. At level 70 the experience is still
     * spent but the level stays. It returns the last level reached, or -1 when no chunk was spent.
     */
    public final int checkLevelUp() {
        short newLevel = -1;

        while (attrs[10] >= attrs[24] && attrs[24] > 0) {
            attrs[10] -= attrs[24];
            newLevel = attrs[0];

            if (newLevel < 70) {
                newLevel++;
                addFloatText(0, "升至" + newLevel + "级");
                setLevel(newLevel, false);
            } else {
                addFloatText(0, "已升至最高70等级");
            }

            this.needsRefresh = true;
        }
        return newLevel;
    }

    /**
     * Without fullReset, the current bonus and the stats for level - 1 are taken out first, so the
     * call must move up exactly one level from level - 1. The stats for the new level are then
     * added, both pools refilled and the bonus re-added. Each call grants one skill point, except
     * a full reset, which zeroes attrs[25].
     */
    public void setLevel(short level, boolean fullReset) {
        if (!fullReset) {
            removeStatBonus(attrs[7]);

            // Example 40 to 41: attrs[5] loses 39*40+50 = 1610 and gains 41*40+50 = 1690, a net of
            // +80. attrs[7] goes from -98 to +102, a net of +4, which adds 8 attack and 72 - 70 =
            // 2 defense.
            lowerLevelStats((short) (level - 1));
        }

        attrs[0] = level;

        raiseLevelStats(level);

        attrs[4] = attrs[5];
        attrs[6] = attrs[7];

        addStatBonus(attrs[7]);

        // Experience needed for the next level, level squared times 5 plus 50, which is 8050 at
        // level 40.
        attrs[24] = (short) (level * level * 5 + 50);

        attrs[25]++;

        attrs[0] = level;

        if (fullReset) {
            attrs[25] = 0;
        }
    }

    public void lowerLevelStats(short level) {
        attrs[5] -= level * 40 + 50;
        attrs[7] -= level * 2 + 20;
    }

    public void raiseLevelStats(short level) {
        attrs[5] += level * 40 + 50;
        attrs[7] += level * 2 + 20;
    }

    /**
     * Takes out the bonus from attrs[7]: twice its value from attack attrs[8] and seven tenths of
     * it, rounded toward zero, from defense attrs[9]. addStatBonus adds the same, and callers pair
     * them so the totals stay consistent.
     */
    public void removeStatBonus(short maxMp) {
        attrs[8] -= maxMp * 2;
        attrs[9] -= maxMp * 7 / 10;
    }

    public void addStatBonus(short maxMp) {
        attrs[8] += maxMp * 2;
        attrs[9] += maxMp * 7 / 10;
    }

    /**
     * Tests the current attack box against the body box of every active unit with flag 8, bit 1
     * set in its type flags and neither flag 128 nor 256. Every overlapping unit gets onHitBy, not
     * just the first. The result is true if any of them accepted the hit.
     */
    public final boolean attackNearby() {
        boolean found = false;
        final short[] hurtBox = getAttackBox();

        for (int i = 0; i < GameWorld.activeUnitCount; ++i) {
            final Sprite unit = GameWorld.units[GameWorld.activeUnits[i]];
            if (unit != null && unit.hasFlag(8) && (GameWorld.typeFlags[unit.stats[0]] & 1) == 1 && !unit.hasFlag(128) && !unit.hasFlag(256)) {
                if (Chance.overlaps(hurtBox, unit.getBodyBox())) {
                    if (unit.onHitBy(this)) {
                        found = true;
                    }
                }
            }
        }

        return found;
    }

    /**
     * Maps key masks to pendingAction and pendingDir according to the current state, so the same
     * key can mean different actions in different states. Skill costs are taken from attrs[6] at
     * the moment of the press, and GameMenu.triggerFlash runs instead when the pool is too low.
     * The view-mode and quick-use keys are checked in every state.
     */
    public void chooseAction() {
        lastAction = pendingAction;
        lastPendingDir = pendingDir;

        pendingAction = -1;
        pendingDir = -1;

        final short currentFrame = frameState[0];

        switch (stats[3]) {
            case 0:
                if (!GameWorld.inputBlocked) {

                    // While transformed, the attack key in state 0 gives the plain attack. A held
                    // direction checked in the chain below still overrides it with walking.
                    if (KeyState.isPressedOrNone(16384) && transformed) {
                        pendingAction = 6;
                        pendingDir = stats[14];
                    }

                    if (KeyState.isPressedOrNone(16384) && !transformed) {
                        // Below 6 idle ticks, which only happens after a back step resets
                        // idleCount, the attack becomes the quick attack 8.
                        if (this.idleCount < 6) {
                            pendingAction = 8;
                            pendingDir = stats[14];
                        } else {
                            pendingAction = 6;
                            pendingDir = stats[14];
                        }
                    } else if (KeyState.isRepeated(1) && !transformed) {
                        pendingAction = 1;
                        pendingDir = 2;
                        waitCount = 5;
                    } else if (KeyState.isRepeated(2) && !transformed) {
                        pendingAction = 1;
                        pendingDir = 3;
                        waitCount = 5;
                    } else if (KeyState.isRepeated(4) && !transformed) {
                        pendingAction = 1;
                        pendingDir = 0;
                        waitCount = 5;
                    } else if (KeyState.isRepeated(8) && !transformed) {
                        pendingAction = 1;
                        pendingDir = 1;
                        waitCount = 5;
                    } else if (KeyState.isHeld(1)) {
                        pendingAction = 0;
                        pendingDir = 2;
                    } else if (KeyState.isHeld(2)) {
                        pendingAction = 0;
                        pendingDir = 3;
                    } else if (KeyState.isHeld(4)) {
                        pendingAction = 0;
                        pendingDir = 0;
                    } else if (KeyState.isHeld(8)) {
                        pendingAction = 0;
                        pendingDir = 1;
                    } else if (KeyState.isPressedOrNone(1)) {
                        pendingDir = 2;
                    } else if (KeyState.isPressedOrNone(2)) {
                        pendingDir = 3;
                    } else if (KeyState.isPressedOrNone(4)) {
                        pendingDir = 0;
                    } else if (KeyState.isPressedOrNone(8)) {
                        pendingDir = 1;
                    } else if (KeyState.isPressedOrNone(64) && !transformed) {
                        pendingAction = 3;
                        pendingDir = stats[14];
                    } else if (KeyState.isPressedOrNone(512) && !transformed) {
                        // The cost of skill 1 is taken here, before onIdle starts state 20. While
                        // flag 4096 is set, nothing is taken and no action is set.
                        if (!hasFlag(4096) && attrs[6] >= Item.getSkillCost((byte) 1)) {
                            pendingAction = 13;
                            pendingDir = stats[14];

                            attrs[6] -= Item.getSkillCost((byte) 1);
                        } else if (attrs[6] < Item.getSkillCost((byte) 1)) {
                            GameMenu.triggerFlash();
                        }
                    } else if (KeyState.isPressedOrNone(32) && !transformed) {
                        pendingAction = 2;
                        pendingDir = getBackDirection();
                    }
                } else {
                    // With input blocked, only walking and turning remain.
                    if (KeyState.isHeld(1)) {
                        pendingAction = 0;
                        pendingDir = 2;
                    } else if (KeyState.isHeld(2)) {
                        pendingAction = 0;
                        pendingDir = 3;
                    } else if (KeyState.isHeld(4)) {
                        pendingAction = 0;
                        pendingDir = 0;
                    } else if (KeyState.isHeld(8)) {
                        pendingAction = 0;
                        pendingDir = 1;
                    } else if (KeyState.isPressedOrNone(1)) {
                        pendingDir = 2;
                    } else if (KeyState.isPressedOrNone(2)) {
                        pendingDir = 3;
                    } else if (KeyState.isPressedOrNone(4)) {
                        pendingDir = 0;
                    } else if (KeyState.isPressedOrNone(8)) {
                        pendingDir = 1;
                    }
                }

                // With game flag 56 at 1, key 256 toggles the form. It swaps the player's
                // animation set between 52 and 6 and its speed between 12 and 6.
                if ((GameWorld.gameFlags[56] == 1)) {
                    if (KeyState.isPressedOrNone(256) && !transformLocked) {
                        GameWorld.player.stats[6] = 52;
                        attrs[2] = 12;

                        transformed = true;
                        transformLocked = true;
                    } else if (transformLocked && KeyState.isPressedOrNone(256)) {
                        GameWorld.player.stats[6] = 6;
                        transformLocked = false;
                        transformed = false;

                        GameWorld.player.attrs[2] = 6;
                    }
                }
                break;
            case 1:
                if (!GameWorld.inputBlocked) {
                    if (KeyState.isPressedOrNone(64) && !transformed) {
                        pendingAction = 3;
                        pendingDir = stats[14];
                    } else if (KeyState.isPressedOrNone(128) || KeyState.isPressedOrNone(16384)) {
                        pendingAction = 6;
                        pendingDir = stats[14];
                    }
                }

                // && binds tighter than ||, so this picks the attack for mask 128 alone, or for
                // mask 16384 only while transformed. A held direction below still overrides it.
                if (KeyState.isPressedOrNone(128) || KeyState.isPressedOrNone(16384) && transformed) {
                    pendingAction = 6;
                    pendingDir = stats[14];
                }

                if (KeyState.isHeld(1)) {
                    pendingAction = 0;
                    pendingDir = 2;
                } else if (KeyState.isHeld(2)) {
                    pendingAction = 0;
                    pendingDir = 3;
                } else if (KeyState.isHeld(4)) {
                    pendingAction = 0;
                    pendingDir = 0;
                } else if (KeyState.isHeld(8)) {
                    pendingAction = 0;
                    pendingDir = 1;
                }
                break;
            case 5:
                // The follow-up window is frames 3 to 5 of the plain attack. onAttack queues the
                // combo from this action.
                if (KeyState.isPressedOrNone(16384) && !transformed && currentFrame >= 3 && currentFrame <= 5) {
                    pendingAction = 7;
                    pendingDir = stats[14];
                }
                break;
            case 9:
                // The jump strike can be bought during frames 0 to 5 of the standing jump, or
                // frames 0 to 6 of the running jump, at the cost of skill 3.
                if (KeyState.isPressedOrNone(16384) && currentFrame >= 0 && currentFrame <= 5) {
                    if (!hasFlag(4096) && attrs[6] >= Item.getSkillCost((byte) 3)) {
                        pendingAction = 11;
                        pendingDir = stats[14];

                        attrs[6] -= Item.getSkillCost((byte) 3);
                    } else if (attrs[6] < Item.getSkillCost((byte) 3)) {
                        GameMenu.triggerFlash();
                    }
                }
                break;

            case 10:
                if (KeyState.isPressedOrNone(16384) && currentFrame >= 0 && currentFrame <= 6) {
                    if (!hasFlag(4096) && attrs[6] >= Item.getSkillCost((byte) 3)) {
                        pendingAction = 11;
                        pendingDir = stats[14];

                        attrs[6] -= Item.getSkillCost((byte) 3);
                    } else if (attrs[6] < Item.getSkillCost((byte) 3)) {
                        GameMenu.triggerFlash();
                    }
                }
                break;

            case 11:
                if (KeyState.isPressedOrNone(16384) && !transformed) {
                    pendingAction = 8;
                    pendingDir = stats[14];
                }
                break;

            case 12:
                // The jump, then the dash strike, then direction keys are tried in order, and each
                // break stops at the first match.
                if (KeyState.isPressedOrNone(64) && !transformed) {
                    pendingAction = 3;
                    pendingDir = stats[14];
                    break;
                }

                if (KeyState.isPressedOrNone(16384) && !transformed) {
                    if (!hasFlag(4096) && attrs[6] >= Item.getSkillCost((byte) 2)) {
                        pendingAction = 12;
                        pendingDir = stats[14];

                        attrs[6] -= Item.getSkillCost((byte) 2);
                    } else if (attrs[6] < Item.getSkillCost((byte) 2)) {
                        GameMenu.triggerFlash();
                    }
                    break;
                }

                if (KeyState.isHeld(1)) {
                    // Holding the back direction while running refreshes nothing and zeroes
                    // waitCount, which ends the run on the next tick.
                    if (2 != getBackDirection()) {
                        pendingAction = 1;
                        pendingDir = 2;
                        waitCount = 5;
                        break;
                    } else {
                        this.waitCount = 0;
                    }
                    break;
                } else if (KeyState.isHeld(2)) {
                    if (3 != getBackDirection()) {
                        pendingAction = 1;
                        pendingDir = 3;
                        waitCount = 5;
                        break;
                    } else {
                        this.waitCount = 0;
                    }
                    break;
                }

                if (KeyState.isHeld(4)) {
                    if (0 != getBackDirection()) {
                        pendingAction = 1;
                        pendingDir = 0;
                        waitCount = 5;
                        break;
                    } else {
                        this.waitCount = 0;
                    }
                    break;
                } else if (KeyState.isHeld(8)) {
                    if (1 != getBackDirection()) {
                        pendingAction = 1;
                        pendingDir = 1;
                        waitCount = 5;
                        break;
                    } else {
                        this.waitCount = 0;
                    }
                }
                break;

            case 14:
                if (KeyState.isPressedOrNone(16384) && !transformed && currentFrame >= 3 && currentFrame <= 5) {
                    pendingAction = 9;
                    pendingDir = stats[14];
                }
                break;
            case 16:
                if (KeyState.isPressedOrNone(16384) && !transformed) {
                    pendingAction = 9;
                    pendingDir = stats[14];
                }
                break;
            case 17:
                if (KeyState.isPressedOrNone(16384) && !transformed) {
                    pendingAction = 10;
                    pendingDir = stats[14];
                }
                break;
        }

        // Cycles viewMode 0, 1, 2, 3 and back to 0. Mode 0 shows neither health nor labels, 1
        // shows labels, 2 shows both and 3 shows health only.
        if (KeyState.isPressedOrNone(16)) {
            GameWorld.viewMode++;
            if (GameWorld.viewMode > 3) {
                GameWorld.viewMode = 0;
            }
            switch (GameWorld.viewMode) {
                case 0:
                    GameWorld.showHealth = false;
                    GameWorld.showLabels = false;
                    break;
                case 1:
                    GameWorld.showHealth = false;
                    GameWorld.showLabels = true;
                    break;
                case 2:
                    GameWorld.showHealth = true;
                    GameWorld.showLabels = true;
                    break;
                case 3:
                    GameWorld.showHealth = true;
                    GameWorld.showLabels = false;
                    break;
            }
        }

        // Quick-use keys try consumable 0 and then 1 for mask 1024, or 6 and then 7 for mask 2048.
        // At most one item is used per press.
        if (KeyState.isPressedOrNone(1024)) {
            if (itemCounts[0] > 0) {
                useItem(0);
            } else if (itemCounts[1] > 0) {
                useItem(1);
            }
        }

        if (KeyState.isPressedOrNone(2048)) {
            if (itemCounts[6] > 0) {
                useItem(6);
            } else if (itemCounts[7] > 0) {
                useItem(7);
            }
        }

        if (pendingAction == 3) {
            dropX = stats[8];
            dropY = stats[9];
        }
    }

    /**
     * Adds the defeated unit's attrs[10] to this hero's experience and lets checkLevelUp spend it
     * at once.
     */
    public final void gainExperience(Sprite source) {
        attrs[10] += source.attrs[10];

        checkLevelUp();
    }

    public byte[][] getDataTables() {
        return null;
    }

    /**
     * Marks every record empty by filling the whole buffer with -1.
     */
    private void clearAfterimages() {
        for (int i = 0; i < this.afterimages.length; i++) {
            this.afterimages[i] = -1;
        }
    }

    /**
     * Reports true only in states 0, 1, 3, 4 and 12.
     */
    public boolean canMove() {
        switch (stats[3]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 12:
                return true;
        }
        return false;
    }

    /**
     * Returns stats[1] of the first active unit of type 43 whose isBlocked is true, or -1 when
     * there is none.
     */
    public int findCompanionSlot(int tileX, int tileY) {
        for (int i = 0; i < GameWorld.activeUnitCount; ++i) {
            final Sprite unit = GameWorld.units[GameWorld.activeUnits[i]];
            if (unit != null && unit.stats[0] == 43 && unit.isBlocked()) {
                return unit.stats[1];
            }
        }
        return -1;
    }

    /**
     * The plain attack (attackKind 6) uses attrs[8] alone. The other kinds add Item.getSkillParam
     * for the skill with that index.
     */
    public int getAttack() {
        if (attackKind == 6) {
            return attrs[8];
        }
        return attrs[8] + Item.getSkillParam(attackKind, (byte) 0);
    }

}
