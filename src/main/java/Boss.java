/*
 * An enemy with three behaviour variants chosen by bossType (0, 1 or 2), each drawing from its own
 * frame table indexed by the state in stats[3] and the facing in stats[14]. initState copies
 * tuning values from stats into attrs. Each tick, update counts down attackCooldown, lets
 * Sprite.update handle its states, then dispatches states 9 to 15 here. The state callbacks chain
 * through setState: idle picks walk (1) or chase (9) by reach, chase switches to attack (5) when a
 * hero is in the strike box and the cooldown is zero, and the attack's end reloads the cooldown.
 * applyFrame stores stopX/stopY, which onKnockback later uses as the push-back limit.
 */
import javax.microedition.lcdui.Graphics;

public class Boss extends Sprite {
  private int attackCooldown;
  private int waitTimer;
  private int bossType;

  /**
   * Frame per direction for variant 0, one row per state. applyFrame reads index 0 to 3, so a
   * state reached by this variant needs a non-empty row.
   */
  public static final short[][] jumpFrames = {
      { 0, 0, 1, 2, }, // state 0
      { 3, 3, 4, 5, }, // state 1
      { 0, 0, 1, 2, }, // state 2
      { 0, 0, 1, 2, }, // state 3
      { 3, 3, 4, 5, }, // state 4
      { 6, 6, 7, 8, }, // state 5
      { 9, 9, 10, 11, }, // state 6
      { 0, 0, 1, 2, }, // state 7
      { 12, 12, 13, 14, }, // state 8
      { 3, 3, 4, 5, }, // state 9
      {},              // state 10
      {},              // state 11
      { 0, 0, 1, 2, }, // state 12
      {},              // state 13
      {},              // state 14
      {},              // state 15
  };

  /**
   * Frame table for variant 1. For example, state 6 facing 2 gives strikeFrames[6][2] = 13.
   */
  public static final short[][] strikeFrames = {
      { 0, 0, 1, 2, }, // state 0
      { 3, 3, 4, 5, }, // state 1
      { 0, 0, 1, 2, }, // state 2
      { 0, 0, 1, 2, }, // state 3
      { 3, 3, 4, 5, }, // state 4
      { 6, 6, 7, 8, }, // state 5
      { 12, 12, 13, 14, }, // state 6
      { 9, 9, 10, 11, }, // state 7
      { 15, 15, 16, 17, }, // state 8
      { 3, 3, 4, 5, }, // state 9
      { 0, 0, 1, 2, }, // state 10
      { 0, 0, 1, 2, }, // state 11
      { 0, 0, 1, 2, }, // state 12
      { 0, 0, 1, 2, }, // state 13
      {},              // state 14
      {},              // state 15
  };

  /**
   * Frame table for variant 2, the only one with frames for states 14 to 15 beyond the shared
   * ones.
   */
  public static final short[][] chargeFrames = {
      { 0, 0, 1, 2, }, // state 0
      { 3, 3, 4, 5, }, // state 1
      { 0, 0, 1, 2, }, // state 2
      { 0, 0, 1, 2, }, // state 3
      { 3, 3, 4, 5, }, // state 4
      { 6, 6, 7, 8, }, // state 5
      { 9, 9, 10, 11, }, // state 6
      { 12, 12, 13, 14, }, // state 7
      { 15, 15, 16, 17, }, // state 8
      { 3, 3, 4, 5, }, // state 9
      { 0, 0, 1, 2, }, // state 10
      { 0, 0, 1, 2, }, // state 11
      { 19, 19, 19, 19, }, // state 12
      { 0, 0, 1, 2, }, // state 13
      {},              // state 14
      { 18, 18, 18, 18, }, // state 15
  };

  /**
   * attrs starts all zero, so any slot not assigned here or in the switches below stays 0.
   */
  public void initState() {
    attrs = new short[39];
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
    attrs[26] = stats[26];
    attrs[35] = stats[21];
    attrs[36] = stats[20];
    attrs[37] = stats[41];
    attrs[21] = stats[33];
    attrs[38] = stats[42];
    attrs[19] = stats[43];
    attrs[11] = stats[31];
    attrs[10] = stats[32];
    attrs[20] = stats[44];
    // stats[0] equal to 10 starts this boss in state 15, where handleSkill waits for the player to
    // enter long range.
    if (stats[0] == 10) {
      setState((short) 15);
    }
    // stats[35] picks which of attrs[12], [13] or [14] gets stats[34]; the other two become -1. A
    // value outside 0 to 2 leaves all three at 0.
    switch (stats[35]) {
    case 0: {
      attrs[12] = stats[34];
      attrs[14] = -1;
      attrs[13] = -1;
      break;
    }
    case 1: {
      attrs[12] = -1;
      attrs[14] = -1;
      attrs[13] = stats[34];
      break;
    }
    case 2: {
      attrs[12] = -1;
      attrs[14] = stats[34];
      attrs[13] = -1;
      break;
    }
    }
    attrs[18] = stats[36];
    // Same pattern for stats[37]: 3, 4 or 5 put stats[38] into attrs[15], [16] or [17]
    // respectively.
    switch (stats[37]) {
    case 3: {
      attrs[15] = stats[38];
      attrs[16] = -1;
      attrs[17] = -1;
      break;
    }
    case 4: {
      attrs[16] = stats[38];
      attrs[15] = -1;
      attrs[17] = -1;
      break;
    }
    case 5: {
      attrs[17] = stats[38];
      attrs[15] = -1;
      attrs[16] = -1;
      break;
    }
    }
  }

  public Boss(int type) {
    bossType = type;
  }

  /**
   * Returns true when this tick's state was handled, either by Sprite.update or by one of states 9
   * to 15 here, including 11 and 14, which do nothing.
   */
  public boolean update() {
    // Decremented before super.update so the cooldown keeps counting even in ticks the base class
    // handles.
    if (attackCooldown > 0) {
      attackCooldown--;
    }
    if (super.update()) {
      return true;
    }
    switch (stats[3]) {
    case 9: {
      handleAttackPhase();
      break;
    }
    case 10: {
      handleFollowUp();
      break;
    }
    case 11: {
      break;
    }
    case 12: {
      handleWait();
      break;
    }
    case 13: {
      handleIdle();
      break;
    }
    case 14: {
      break;
    }
    case 15: {
      handleSkill();
      break;
    }
    default: {
      return false;
    }
    }
    return true;
  }

  public void applyFrame() {
    // In state 2 the frame is placed on its last piece: with 5 pieces frameState[0] becomes 4 and
    // the tick counter frameState[1] resets.
    if (stats[3] == 2) {
      SpriteData data = Sprite.animations[stats[6]];
      short frame = stats[7];
      byte pieceCount = data.cellLengths[frame];
      frameState[1] = 0;
      frameState[0] = (short) (pieceCount - 1);
      return;
    }
    int row = 0;
    switch (stats[3]) {
    case 5: {
      row = 0;
      break;
    }
    case 6: {
      if (bossType == 1 || bossType == 2) {
        hitState = 0;
      }
      row = 0;
      break;
    }
    case 8: {
      row = 0;
      break;
    }
    default: {
      break;
    }
    }
    // row is 0 in every case above, so the index is just the facing 0 to 3.
    switch (bossType) {
    case 0:
      super.setFrame(jumpFrames[stats[3]][(row << 2) + stats[14]]);
      break;
    case 1:
      super.setFrame(strikeFrames[stats[3]][(row << 2) + stats[14]]);
      break;
    case 2:
      super.setFrame(chargeFrames[stats[3]][(row << 2) + stats[14]]);
      break;
    }
    // On a type-2 hit, finds the free tile behind the boss once and keeps it in stopX/stopY;
    // onKnockback moves toward it piece by piece.
    if (stats[3] == 6) {
      if (hitState == 2) {
        int backDir = 0;
        // Swaps facing 0 with 1 and 2 with 3 to get the direction behind the boss.
        switch (stats[14]) {
        case 0: {
          backDir = 1;
          break;
        }
        case 1: {
          backDir = 0;
          break;
        }
        case 2: {
          backDir = 3;
          break;
        }
        case 3: {
          backDir = 2;
          break;
        }
        }
        int[] path =
            Sprite.findFreeTile(backDir, stats[8], stats[9], Sprite.sumPieces(stats[6],
                stats[7]));
        stopX = path[0];
        stopY = path[1];
      }
    }
  }

  /**
   * waitTimer holds the boss still for that many ticks after a walk or a knockback ends.
   */
  public void onIdle() {
    if (waitTimer > 0) {
      waitTimer--;
      return;
    }
    if (effectFlags[2]) {
      return;
    }
    if (isPlayerInReach()) {
      setState((short) 9);
    } else {
      setState((short) 1);
    }
  }

  public void onWalk() {
    tryMove(stats[14]);
    if (isPlayerInReach()) {
      setState((short) 9);
    } else if (isFrameEnd()) {
      setDirection((short) Chance.randomInt(4));
      waitTimer = 10;
      setState((short) 0);
    }
  }

  public void onKnockback() {
    stateTime++;
    int endEarly = 0;
    // hitState selects the push: 0 uses the last direction, 1 the base knockback, 2 a backward
    // step per piece capped at stopX/stopY.
    switch (hitState) {
    case 0: {
      moveLastDir();
      break;
    }
    case 1: {
      knockBack();
      break;
    }
    case 2: {
      if (isFrameDone()) {
        int backDir = 0;
        switch (stats[14]) {
        case 0: {
          backDir = 1;
          break;
        }
        case 1: {
          backDir = 0;
          break;
        }
        case 2: {
          backDir = 3;
          break;
        }
        case 3: {
          backDir = 2;
          break;
        }
        }
        tryMoveBox(
            backDir,
            Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]),
            stopX,
            stopY);
      }
      if (frameState[0] + 1
          >= Sprite.animations[stats[6]].cellLengths[stats[7]]) {
        if (frameState[1] > 20) {
          if (bossType != 0) {
            if (Chance.roll(1, 100)) {
              endEarly = 1;
            }
          }
        }
      }
      break;
    }
    }
    if (isFrameEnd()) {
      // A plain push ending on a tile whose flag bit 4 is set kills the boss: flag 128, experience
      // to the player, state 8 and an effect whose id onDying waits on.
      if (hitState == 0) {
        if ((TileMap.getTileFlags(stats[8], stats[9])
            & 4)
            == 4) {
          setFlag(128);
          GameWorld.player.gainExperience(this);
          setState((short) 8);
          effectId = GameWorld.playEffect();
        } else if (bossType != 0) {
          setState((short) 13);
        }
      } else {
        waitTimer = 10;
        setState((short) 0);
      }
      hitState = 0;
    }
    if (bossType == 0) {
      if (isFrameEnd()) {
        setState((short) 0);
      }
    }
  }

  public void handleIdle() {
    if (isFrameEnd()) {
      setState((short) 0);
    }
  }

  public void onAttack() {
    if (isFrameDone()) {
      moveNormal();
      if (isHitFrame() && !hitTargets()) {
        frameState[1] += getMissTicks();
      }
    }
    if (isFrameEnd()) {
      // attrs[27] (from stats[39]) ticks must pass in update before handleAttackPhase allows
      // another state 5; e.g. 20 gives 20 updates.
      attackCooldown = attrs[27];
      setState((short) 0);
    }
  }

  public void onParry() {
    // attrs[2] is swapped for the current piece's step so tryMove backs off by the animation's
    // distance, then restored for normal walking.
    short savedStep = attrs[2];
    attrs[2] =
        (short) Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]);
    tryMove(getBackDirection());
    attrs[2] = savedStep;
    if (isFrameEnd()) {
      if (bossType == 0) {
        // Only variant 0 may counter: attrs[29] is the chance of going straight into an attack
        // with attackKind 0.
        if (Chance.chance(attrs[29])) {
          attackKind = 0;
          setState((short) 5);
        } else {
          setState((short) 0);
        }
      } else {
        setState((short) 0);
      }
    }
  }

  public void onDying() {
    // Waits for the death effect to finish before releasing it and clearing flag 16.
    if (effectId != -1) {
      if (GameWorld.isEffectDone(effectId)) {
        GameWorld.releaseEffect(effectId);
        effectId = -1;
        clearFlag(16);
      }
    }
    if (isFrameEnd() && TileMap.getTileFlags(stats[8], stats[9])
        == 0) {
      // Drops are placed one pixel inside the boss's tile: with tile width 16 and x = 37, cellLeft
      // = 33 and cellRight = 47.
      int cellLeft = stats[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
      int cellTop = stats[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
      int cellRight = cellLeft + TileMap.tileWidth() - 2;
      int cellBottom = cellTop + TileMap.tileHeight() - 2;
      // Two independent rolls against stats[29]: item stats[30] at the top-left corner, and a
      // kind-2 pickup of amount attrs[11] at the bottom-right.
      if (Chance.chance(stats[29])) {
        if (stats[30] >= 0) {
          Pickup
              .spawn(
                  (byte) -1,
                  stats[30]).setPosition((short) cellLeft, (short) cellTop);
        }
      }
      if (Chance.chance(stats[29])) {
        if (attrs[11] > 0) {
          Pickup.spawn((byte) 2, attrs[11]).setPosition(
              (short) cellRight,
              (short) cellBottom);
        }
      }
    }
    super.onDying();
  }

  public void handleAttackPhase() {
    stateTime++;
    // Re-aims at the player on the first tick and at each animation end, but only once pauseTicks
    // has run out; it is then reloaded from attrs[38].
    if (stateTime == 1 || isFrameEnd()) {
      if (pauseTicks == 0) {
        setDirection(directionTo(GameWorld.player));
        pauseTicks = (byte) attrs[38];
      }
    }
    tryMove(stats[14]);
    // Losing the player ends the chase with a 15-tick pause.
    if (!isPlayerInReach()) {
      waitTimer = 15;
      setState((short) 0);
    } else {
      switch (bossType) {
      case 0: {
        if (isTargetInBox() && attackCooldown == 0) {
          setState((short) 5);
        }
        break;
      }
      case 1:
      case 2: {
        if (isTargetInBox() && attackCooldown == 0) {
          setState((short) 5);
        }
        break;
      }
      }
    }
  }

  public void handleFollowUp() {
    if (isFrameEnd()) {
      setState((short) 0);
    }
  }

  public void handleSkill() {
    if (isPlayerInLongRange()) {
      setState((short) 12);
    }
  }

  public void handleWait() {
    if (isFrameEnd()) {
      setState((short) 0);
    }
  }

  /**
   * Builds a box in front of the boss, attrs[25] deep along the facing and attrs[24] wide, centred
   * across it. Facing 0 at (100, 50) with depth 30 and width 20 gives x 70 to 100 and y 40 to 60.
   * Returns true if any hero's position lies inside.
   */
  public boolean isTargetInBox() {
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    switch (stats[14]) {
    case 0: {
      left = stats[8] - attrs[25];
      top = stats[9] - (attrs[24] >> 1);
      right = left + attrs[25];
      bottom = top + attrs[24];
      break;
    }
    case 1: {
      left = stats[8];
      top = stats[9] - (attrs[24] >> 1);
      right = left + attrs[25];
      bottom = top + attrs[24];
      break;
    }
    case 2: {
      left = stats[8] - (attrs[24] >> 1);
      top = stats[9] - attrs[25];
      right = left + attrs[24];
      bottom = top + attrs[25];
      break;
    }
    case 3: {
      left = stats[8] - (attrs[24] >> 1);
      top = stats[9];
      right = left + attrs[24];
      bottom = top + attrs[25];
      break;
    }
    }
    for (int index = 0; index < GameWorld.heroes.length; index++) {
      if (Chance.pointInRect(
          GameWorld.heroes[index].stats[8],
          GameWorld.heroes[index].stats[9],
          left, top, right, bottom)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reach uses attrs[22] and attrs[23] (stats[19] and stats[18]) and checks only the player, not
   * every hero.
   */
  public boolean isPlayerInReach() {
    return Chance.inFacingArea(
        Sprite.dirOffset(stats[14]),
        stats[8],
        stats[9],
        attrs[22],
        attrs[23],
        GameWorld.player.stats[8],
        GameWorld.player.stats[9]);
  }

  public boolean isPlayerInLongRange() {
    return Chance.inFacingArea(
        Sprite.dirOffset(stats[14]),
        stats[8],
        stats[9],
        attrs[35],
        attrs[36],
        GameWorld.player.stats[8],
        GameWorld.player.stats[9]);
  }

  /**
   * Calls onHitBy on every overlapping hero rather than stopping at the first, and reports whether
   * any accepted the hit.
   */
  public boolean hitTargets() {
    byte hit = 0;
    for (int index = 0; index < GameWorld.heroes.length; index++) {
      if (Chance.overlaps(
          getAttackBox(),
          GameWorld.heroes[index].getBodyBox())) {
        {
          if (GameWorld.heroes[index].onHitBy(this)) {
            hit = 1;
          }
        }
      }
    }
    return hit == 1;
  }

  public boolean onHitBy(Sprite attacker) {
    // No damage in states 7 and 2, in state 6 while cooldown runs, or in state 14 unless the
    // attacker's attackKind is 3.
    if (stats[3] == 7
        || stats[3] == 2
        || (stats[3] == 6 && cooldown > 0)
        || (stats[3] == 14 && attacker.attackKind != 3)) {
      return false;
    }
    // A successful attrs[28] roll turns the hit into a parry; an attacker with attackKind 6 is
    // also forced into state 22.
    if (Chance.chance(attrs[28]) && stats[3] != 14
        && !effectFlags[2]) {
      setDirection(directionTo(attacker));
      setState((short) 7);
      if (attacker.attackKind == 6) {
        if (attacker.stats[3] != 22) {
          attacker.setState((short) 22);
        }
      }
      return false;
    }
    // A kind-3 hit in state 14 deals attrs[4] + 1, one more than the value copied from stats[15],
    // and shows both numbers and a fixed label.
    if (stats[3] == 14) {
      changeHp(-attrs[4] - 1);
      addFloatText(attrs[4], null);
      addFloatText(0, "\u4e00\u51fb\u5fc5\u6740");
      if (hasFlag(128)) {
        GameWorld.player.gainExperience(this);
        deathKind = 1;
        setState((short) 8);
        onKilled(stats[0]);
      }
      return true;
    }
    return super.onHitBy(attacker);
  }

  /**
   * Reuses Sprite.validStates as the first table; the second is empty.
   */
  public byte[][] getDataTables() {
    return new byte[][] {
        Sprite.validStates,
        new byte[0],
    };
  }

  /**
   * While a death effect is playing it is drawn in place of the sprite.
   */
  public void paint(Graphics g, int x, int y) {
    if (effectId != -1) {
      GameWorld.drawEffect(g, effectId, x, y);
    } else {
      super.paint(g, x, y);
    }
  }
}
