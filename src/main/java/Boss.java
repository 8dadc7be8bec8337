import javax.microedition.lcdui.Graphics;

public class Boss extends Sprite {
  private int attackCooldown;
  private int waitTimer;
  private int bossType;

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

  public void initState() {
    attrs = new short[39];
    attrs[2] = stats[16]; /* attackLength */
    attrs[5] = stats[15]; /* attackLength */
    attrs[4] = stats[15]; /* attackLength */
    attrs[8] = stats[24]; /* function */
    attrs[27] = stats[39]; /* deathPointer */
    attrs[24] = stats[23]; /* rayWidth */
    attrs[25] = stats[22]; /* rayLength */
    attrs[22] = stats[19]; /* attackWidth */
    attrs[23] = stats[18]; /* attackLength */
    attrs[28] = stats[40]; /* defenseHitChance */
    attrs[9] = stats[25]; /* faction */
    attrs[29] = stats[28]; /* critHitChance */
    attrs[26] = stats[26]; /* deathResId */
    attrs[35] = stats[21]; /* dodgeLength */
    attrs[36] = stats[20]; /* dodgeLength */
    attrs[37] = stats[41]; /* multiHitCount */
    attrs[21] = stats[33]; /* killinfo */
    attrs[38] = stats[42]; /* valA */
    attrs[19] = stats[43]; /* valB */
    attrs[11] = stats[31]; /* expAndEffectId */
    attrs[10] = stats[32]; /* expAndEffectId */
    attrs[20] = stats[44]; /* valC */
    if (stats[0] == 10) {
      setState((short) 15); /* STATE_DORMANT */
    }
    switch (stats[35]) {
    case 0: {
      attrs[12] = stats[34]; /* skillCooldown */
      attrs[14] = -1;
      attrs[13] = -1;
      break;
    }
    case 1: {
      attrs[12] = -1;
      attrs[14] = -1;
      attrs[13] = stats[34]; /* skillCooldown */
      break;
    }
    case 2: {
      attrs[12] = -1;
      attrs[14] = stats[34]; /* skillCooldown */
      attrs[13] = -1;
      break;
    }
    }
    attrs[18] = stats[36]; /* minLength */
    switch (stats[37]) {
    case 3: {
      attrs[15] = stats[38]; /* walkInterval */
      attrs[16] = -1;
      attrs[17] = -1;
      break;
    }
    case 4: {
      attrs[16] = stats[38]; /* walkInterval */
      attrs[15] = -1;
      attrs[17] = -1;
      break;
    }
    case 5: {
      attrs[17] = stats[38]; /* walkInterval */
      attrs[15] = -1;
      attrs[16] = -1;
      break;
    }
    }
  }

  public Boss(int type) {
    bossType = type;
  }

  public boolean update() {
    if (attackCooldown > 0) {
      attackCooldown--;
    }
    if (super.update()) {
      return true;
    }
    switch (stats[3] /* state */) {
    case 9: /* STATE_PASSIVE_ACTION */ {
      handleAttackPhase();
      break;
    }
    case 10: /* STATE_INFINITY */ {
      handleFollowUp();
      break;
    }
    case 11: /* STATE_PASSIVE_UPDATE */ {
      break;
    }
    case 12: /* STATE_ELITE */ {
      handleWait();
      break;
    }
    case 13: /* STATE_IDLE */ {
      handleIdle();
      break;
    }
    case 14: /* STATE_BOSS */ {
      break;
    }
    case 15: /* STATE_DORMANT */ {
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
    if (stats[3] /* state */ == 2 /* STATE_DAMAGED */) {
      SpriteData data = Sprite.animations[stats[6] /* animationId */];
      short frame = stats[7];
      byte pieceCount = data.cellLengths[frame];
      frameState[1 /* nextPieceIndex */] = 0;
      frameState[0 /* nextFrameIndex */] = (short) (pieceCount - 1);
      return;
    }
    int row = 0;
    switch (stats[3] /* state */) {
    case 5: /* STATE_ACTIVATE_EFFECT */ {
      row = 0;
      break;
    }
    case 6: /* STATE_DEFEATED */ {
      if (bossType == 1 || bossType == 2) {
        hitState = 0;
      }
      row = 0;
      break;
    }
    case 8: /* STATE_NEED_MONEY */ {
      row = 0;
      break;
    }
    default: {
      break;
    }
    }
    switch (bossType) {
    case 0:
      super.setFrame(jumpFrames[stats[3] /* state */][(row << 2) + stats[14] /* defaultFacing */]);
      break;
    case 1:
      super.setFrame(strikeFrames[stats[3] /* state */][(row << 2) + stats[14] /* defaultFacing */]);
      break;
    case 2:
      super.setFrame(chargeFrames[stats[3] /* state */][(row << 2) + stats[14] /* defaultFacing */]);
      break;
    }
    if (stats[3] /* state */ == 6 /* STATE_DEFEATED */) {
      if (hitState == 2) {
        int backDir = 0;
        switch (stats[14] /* defaultFacing */) {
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
            Sprite.findFreeTile(backDir, stats[8] /* posX */, stats[9] /* posY */, Sprite.sumPieces(stats[6] /* animationId */,
                stats[7] /* pieceIndex */));
        stopX = path[0];
        stopY = path[1];
      }
    }
  }

  public void onIdle() {
    if (waitTimer > 0) {
      waitTimer--;
      return;
    }
    if (effectFlags[2]) {
      return;
    }
    if (isPlayerInReach()) {
      setState((short) 9); /* STATE_PASSIVE_ACTION */
    } else {
      setState((short) 1); /* STATE_ATTACK */
    }
  }

  public void onStand() {
    tryMove(stats[14] /* defaultFacing */);
    if (isPlayerInReach()) {
      setState((short) 9); /* STATE_PASSIVE_ACTION */
    } else if (isFrameEnd()) {
      setDirection((short) Chance.randomInt(4));
      waitTimer = 10;
      setState((short) 0); /* STATE_NORMAL */
    }
  }

  public void onKnockback() {
    stateTime++;
    int endEarly = 0;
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
        switch (stats[14] /* defaultFacing */) {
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
            Sprite.animations[stats[6] /* animationId */].getPieceStep(stats[7] /* pieceIndex */, frameState[0 /* nextFrameIndex */]),
            stopX,
            stopY);
      }
      if (frameState[0 /* nextFrameIndex */] + 1
          >= Sprite.animations[stats[6] /* animationId */].cellLengths[stats[7] /* pieceIndex */]) {
        if (frameState[1 /* nextPieceIndex */] > 20) {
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
      if (hitState == 0) {
        if ((TileMap.getTileFlags(stats[8] /* posX */, stats[9] /* posY */)
            & 4 /* TILE_CELLAR_GAME_ENTRY */)
            == 4 /* TILE_CELLAR_GAME_ENTRY */) {
          setFlag(128);
          GameWorld.player.gainExperience(this);
          setState((short) 8);
          effectId = GameWorld.playEffect();
        } else if (bossType != 0) {
          setState((short) 13); /* STATE_IDLE */
        }
      } else {
        waitTimer = 10;
        setState((short) 0); /* STATE_NORMAL */
      }
      hitState = 0;
    }
    if (bossType == 0) {
      if (isFrameEnd()) {
        setState((short) 0); /* STATE_NORMAL */
      }
    }
  }

  public void handleIdle() {
    if (isFrameEnd()) {
      setState((short) 0); /* STATE_NORMAL */
    }
  }

  public void onAttack() {
    if (isFrameDone()) {
      moveNormal();
      if (isHitFrame() && !hitTargets()) {
        frameState[1 /* nextPieceIndex */] += getMissTicks();
      }
    }
    if (isFrameEnd()) {
      attackCooldown = attrs[27] /* deathPointer */;
      setState((short) 0); /* STATE_NORMAL */
    }
  }

  public void onParry() {
    short savedStep = attrs[2]; /* attackLength */
    attrs[2] =
        (short) Sprite.animations[stats[6] /* animationId */].getPieceStep(stats[7] /* pieceIndex */, frameState[0 /* nextFrameIndex */]);
    tryMove(getBackDirection());
    attrs[2] = savedStep;
    if (isFrameEnd()) {
      if (bossType == 0) {
        if (Chance.chance(attrs[29] /* critHitChance */)) {
          attackKind = 0;
          setState((short) 5); /* STATE_ACTIVATE_EFFECT */
        } else {
          setState((short) 0); /* STATE_NORMAL */
        }
      } else {
        setState((short) 0); /* STATE_NORMAL */
      }
    }
  }

  public void onDying() {
    if (effectId != -1) {
      if (GameWorld.isEffectDone(effectId)) {
        GameWorld.releaseEffect(effectId);
        effectId = -1;
        clearFlag(16);
      }
    }
    if (isFrameEnd() && TileMap.getTileFlags(stats[8] /* posX */, stats[9] /* posY */)
        == 0 /* TILE_BLOCKED */) {
      int cellLeft = stats[8] /* posX */ / TileMap.tileWidth() * TileMap.tileWidth() + 1;
      int cellTop = stats[9] /* posY */ / TileMap.tileHeight() * TileMap.tileHeight() + 1;
      int cellRight = cellLeft + TileMap.tileWidth() - 2;
      int cellBottom = cellTop + TileMap.tileHeight() - 2;
      if (Chance.chance(stats[29] /* critHitChance */)) {
        if (stats[30] /* dropEventId */ >= 0) {
          Pickup
              .spawn(
                  (byte) /* PICKUP_NUM_EVENT */ -1,
                  stats[30] /* dropEventId */) /* PICKUP_NUM_EVENT */.setPosition((short) cellLeft, (short) cellTop);
        }
      }
      if (Chance.chance(stats[29] /* critHitChance */)) {
        if (attrs[11] /* expAndEffectId */ > 0) {
          Pickup.spawn((byte) /* PICKUP_MASK_SPIN */ 2, attrs[11] /* expAndEffectId */).setPosition(
              (short) cellRight,
              (short) cellBottom);
        }
      }
    }
    super.onDying();
  }

  public void handleAttackPhase() {
    stateTime++;
    if (stateTime == 1 || isFrameEnd()) {
      if (pauseTicks == 0) {
        setDirection(directionTo(GameWorld.player));
        pauseTicks = (byte) attrs[38];
      }
    }
    tryMove(stats[14] /* defaultFacing */);
    if (!isPlayerInReach()) {
      waitTimer = 15;
      setState((short) 0); /* STATE_NORMAL */
    } else {
      switch (bossType) {
      case 0: {
        if (isTargetInBox() && attackCooldown == 0) {
          setState((short) 5); /* STATE_ACTIVATE_EFFECT */
        }
        break;
      }
      case 1:
      case 2: {
        if (isTargetInBox() && attackCooldown == 0) {
          setState((short) 5); /* STATE_ACTIVATE_EFFECT */
        }
        break;
      }
      }
    }
  }

  public void handleFollowUp() {
    if (isFrameEnd()) {
      setState((short) 0); /* STATE_NORMAL */
    }
  }

  public void handleSkill() {
    if (isPlayerInLongRange()) {
      setState((short) 12); /* STATE_ELITE */
    }
  }

  public void handleWait() {
    if (isFrameEnd()) {
      setState((short) 0); /* STATE_NORMAL */
    }
  }

  public boolean isTargetInBox() {
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    switch (stats[14] /* defaultFacing */) {
    case 0: {
      left = stats[8] /* posX */ - attrs[25] /* rayLength */;
      top = stats[9] /* posY */ - (attrs[24] /* rayWidth */ >> 1);
      right = left + attrs[25] /* rayLength */;
      bottom = top + attrs[24] /* rayWidth */;
      break;
    }
    case 1: {
      left = stats[8] /* posX */;
      top = stats[9] /* posY */ - (attrs[24] /* rayWidth */ >> 1);
      right = left + attrs[25] /* rayLength */;
      bottom = top + attrs[24] /* rayWidth */;
      break;
    }
    case 2: {
      left = stats[8] /* posX */ - (attrs[24] /* rayWidth */ >> 1);
      top = stats[9] /* posY */ - attrs[25] /* rayLength */;
      right = left + attrs[24] /* rayWidth */;
      bottom = top + attrs[25] /* rayLength */;
      break;
    }
    case 3: {
      left = stats[8] /* posX */ - (attrs[24] /* rayWidth */ >> 1);
      top = stats[9] /* posY */;
      right = left + attrs[24] /* rayWidth */;
      bottom = top + attrs[25] /* rayLength */;
      break;
    }
    }
    for (int index = 0; index < GameWorld.heroes.length; index++) {
      if (Chance.pointInRect(
          GameWorld.heroes[index].stats[8] /* posX */,
          GameWorld.heroes[index].stats[9] /* posY */,
          left, top, right, bottom)) {
        return true;
      }
    }
    return false;
  }

  public boolean isPlayerInReach() {
    return Chance.inFacingArea(
        Sprite.dirOffset(stats[14] /* defaultFacing */),
        stats[8] /* posX */,
        stats[9] /* posY */,
        attrs[22] /* attackWidth */,
        attrs[23] /* attackLength */,
        GameWorld.player.stats[8] /* posX */,
        GameWorld.player.stats[9] /* posY */);
  }

  public boolean isPlayerInLongRange() {
    return Chance.inFacingArea(
        Sprite.dirOffset(stats[14] /* defaultFacing */),
        stats[8] /* posX */,
        stats[9] /* posY */,
        attrs[35] /* dodgeLength */,
        attrs[36] /* dodgeLength */,
        GameWorld.player.stats[8] /* posX */,
        GameWorld.player.stats[9] /* posY */);
  }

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
    return hit == 1 ? true : false;
  }

  public boolean onHitBy(Sprite attacker) {
    if (stats[3] /* state */ == 7 /* STATE_HIT */
        || stats[3] /* state */ == 2 /* STATE_DAMAGED */
        || (stats[3] /* state */ == 6 /* STATE_DEFEATED */ && cooldown > 0)
        || (stats[3] /* state */ == 14 /* STATE_BOSS */ && attacker.attackKind != 3)) {
      return false;
    }
    if (Chance.chance(attrs[28] /* defenseHitChance */) && stats[3] /* state */ != 14
        /* STATE_BOSS */
        && !effectFlags[2]) {
      setDirection(directionTo(attacker));
      setState((short) 7); /* STATE_HIT */
      if (attacker.attackKind == 6) {
        if (attacker.stats[3] /* state */ != 22 /* STATE_UNDEAD */) {
          attacker.setState((short) 22); /* STATE_UNDEAD */
        }
      }
      return false;
    }
    if (stats[3] /* state */ == 14 /* STATE_BOSS */) {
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

  public byte[][] getDataTables() {
    return new byte[][] {
        Sprite.validStates,
        new byte[0],
    };
  }

  public void paint(Graphics g, int x, int y) {
    if (effectId != -1) {
      GameWorld.drawEffect(g, effectId, x, y);
    } else {
      super.paint(g, x, y);
    }
  }
}
