import javax.microedition.lcdui.Graphics;

public class Boss extends Sprite {
  private int skillCooldown;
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

  public void initStats() {
    values = new short[39];
    stats[14] = stats[14]; /* defaultFacing */
    values[2] = stats[16]; /* attackLength */
    values[5] = stats[15]; /* attackLength */
    values[4] = stats[15]; /* attackLength */
    values[8] = stats[24]; /* function */
    values[27] = stats[39]; /* deathPointer */
    values[24] = stats[23]; /* rayWidth */
    values[25] = stats[22]; /* rayLength */
    values[22] = stats[19]; /* attackWidth */
    values[23] = stats[18]; /* attackLength */
    values[28] = stats[40]; /* defenseHitChance */
    values[9] = stats[25]; /* faction */
    values[29] = stats[28]; /* critHitChance */
    values[26] = stats[26]; /* deathResId */
    values[35] = stats[21]; /* dodgeLength */
    values[36] = stats[20]; /* dodgeLength */
    values[37] = stats[41]; /* multiHitCount */
    values[21] = stats[33]; /* killinfo */
    values[38] = stats[42]; /* valA */
    values[19] = stats[43]; /* valB */
    values[11] = stats[31]; /* expAndEffectId */
    values[10] = stats[32]; /* expAndEffectId */
    values[20] = stats[44]; /* valC */
    if (stats[0] == 10) {
      setState((short) 15); /* STATE_DORMANT */
    }
    switch (stats[35]) {
    case 0: {
      values[12] = stats[34]; /* skillCooldown */
      values[14] = -1;
      values[13] = -1;
      break;
    }
    case 1: {
      values[12] = -1;
      values[14] = -1;
      values[13] = stats[34]; /* skillCooldown */
      break;
    }
    case 2: {
      values[12] = -1;
      values[14] = stats[34]; /* skillCooldown */
      values[13] = -1;
      break;
    }
    }
    values[18] = stats[36]; /* minLength */
    switch (stats[37]) {
    case 3: {
      values[15] = stats[38]; /* walkInterval */
      values[16] = -1;
      values[17] = -1;
      break;
    }
    case 4: {
      values[16] = stats[38]; /* walkInterval */
      values[15] = -1;
      values[17] = -1;
      break;
    }
    case 5: {
      values[17] = stats[38]; /* walkInterval */
      values[15] = -1;
      values[16] = -1;
      break;
    }
    }
  }

  public Boss(int type) {
    bossType = type;
  }

  public boolean updateState() {
    if (skillCooldown > 0) {
      skillCooldown--;
    }
    if (super.updateState()) {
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
      SpriteData data = Sprite.spriteTable[stats[6] /* animationId */];
      short pieceIndex = stats[7] /* pieceIndex */;
      byte lineCount = data.cellLengths[pieceIndex];
      frameState[1 /* nextPieceIndex */] = 0;
      frameState[0 /* nextFrameIndex */] = (short) (lineCount - 1);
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
        int firstDigit = 0;
        switch (stats[14] /* defaultFacing */) {
        case 0: {
          firstDigit = 1;
          break;
        }
        case 1: {
          firstDigit = 0;
          break;
        }
        case 2: {
          firstDigit = 3;
          break;
        }
        case 3: {
          firstDigit = 2;
          break;
        }
        }
        int[] segmentValues =
            Sprite.getSegmentRect(firstDigit, stats[8] /* posX */, stats[9] /* posY */, Sprite.getPieceIndex(stats[6] /* animationId */,
                stats[7] /* pieceIndex */));
        ticks = segmentValues[0];
        frameCount = segmentValues[1];
      }
    }
  }

  public void updateAi() {
    if (waitTimer > 0) {
      waitTimer--;
      return;
    }
    if (effectActive[2]) {
      return;
    }
    if (isPlayerInReach()) {
      setState((short) 9); /* STATE_PASSIVE_ACTION */
    } else {
      setState((short) 1); /* STATE_ATTACK */
    }
  }

  public void updateAction() {
    moveStep(stats[14] /* defaultFacing */);
    if (isPlayerInReach()) {
      setState((short) 9); /* STATE_PASSIVE_ACTION */
    } else if (atFrameEnd()) {
      setSubState((short) Chance.pick(4));
      waitTimer = 10;
      setState((short) 0); /* STATE_NORMAL */
    }
  }

  public void tickAi() {
    stateTime++;
    int neighbors = 0;
    switch (hitState) {
    case 0: {
      updateNormal();
      break;
    }
    case 1: {
      handleRush();
      break;
    }
    case 2: {
      if (isReady()) {
        int firstDigit = 0;
        switch (stats[14] /* defaultFacing */) {
        case 0: {
          firstDigit = 1;
          break;
        }
        case 1: {
          firstDigit = 0;
          break;
        }
        case 2: {
          firstDigit = 3;
          break;
        }
        case 3: {
          firstDigit = 2;
          break;
        }
        }
        playSegment(
            firstDigit,
            Sprite.spriteTable[stats[6] /* animationId */].getPieceSlotC(stats[7] /* pieceIndex */, frameState[0 /* nextFrameIndex */]),
            ticks,
            frameCount);
      }
      if (frameState[0 /* nextFrameIndex */] + 1
          >= Sprite.spriteTable[stats[6] /* animationId */].cellLengths[stats[7] /* pieceIndex */]) {
        if (frameState[1 /* nextPieceIndex */] > 20) {
          if (bossType != 0) {
            if (Chance.roll(1, 100)) {
              neighbors = 1;
            }
          }
        }
      }
      break;
    }
    }
    if (atFrameEnd()) {
      if (hitState == 0) {
        if ((TileMap.getTile(stats[8] /* posX */, stats[9] /* posY */)
            & 4 /* TILE_CELLAR_GAME_ENTRY */)
            == 4 /* TILE_CELLAR_GAME_ENTRY */) {
          startRecovery(128);
          GameWorld.player.gainExperience(this);
          setState((short) 8);
          effectId = GameWorld.nextEffectId();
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
      if (atFrameEnd()) {
        setState((short) 0); /* STATE_NORMAL */
      }
    }
  }

  public void handleIdle() {
    if (atFrameEnd()) {
      setState((short) 0); /* STATE_NORMAL */
    }
  }

  public void updateMovement() {
    if (isReady()) {
      advanceFrame();
      if (isMoving() && !isBlockedByCreature()) {
        frameState[1 /* nextPieceIndex */] += nextStep();
      }
    }
    if (atFrameEnd()) {
      skillCooldown = values[27] /* deathPointer */;
      setState((short) 0); /* STATE_NORMAL */
    }
  }

  public void handleHit() {
    short savedStep = values[2]; /* attackLength */
    values[2] =
        (short) Sprite.spriteTable[stats[6] /* animationId */].getPieceSlotC(stats[7] /* pieceIndex */, frameState[0 /* nextFrameIndex */]);
    moveStep(getAttackDelay());
    values[2] = savedStep;
    if (atFrameEnd()) {
      if (bossType == 0) {
        if (Chance.isSet(values[29] /* critHitChance */)) {
          kind = 0;
          setState((short) 5); /* STATE_ACTIVATE_EFFECT */
        } else {
          setState((short) 0); /* STATE_NORMAL */
        }
      } else {
        setState((short) 0); /* STATE_NORMAL */
      }
    }
  }

  public void updatePlacement() {
    if (effectId != -1) {
      if (GameWorld.isEffectDone(effectId)) {
        GameWorld.endEffect(effectId);
        effectId = -1;
        setDelay(16);
      }
    }
    if (atFrameEnd() && TileMap.getTile(stats[8] /* posX */, stats[9] /* posY */)
        == 0 /* TILE_BLOCKED */) {
      int cellLeft = stats[8] /* posX */ / TileMap.tileWidth() * TileMap.tileWidth() + 1;
      int cellTop = stats[9] /* posY */ / TileMap.tileHeight() * TileMap.tileHeight() + 1;
      int cellRight = cellLeft + TileMap.tileWidth() - 2;
      int cellBottom = cellTop + TileMap.tileWidth() - 2;
      if (Chance.isSet(stats[29] /* critHitChance */)) {
        if (stats[30] /* dropEventId */ >= 0) {
          Pickup
              .spawn(
                  (byte) /* PICKUP_NUM_EVENT */ -1,
                  stats[30] /* dropEventId */) /* PICKUP_NUM_EVENT */.moveTo((short) cellLeft, (short) cellTop);
        }
      }
      if (Chance.isSet(stats[29] /* critHitChance */)) {
        if (values[11] /* expAndEffectId */ > 0) {
          Pickup.spawn((byte) /* PICKUP_MASK_SPIN */ 2, values[11] /* expAndEffectId */).moveTo(
              (short) cellRight,
              (short) cellBottom);
        }
      }
    }
    super.updatePlacement();
  }

  public void handleAttackPhase() {
    stateTime++;
    if (stateTime == 1 || atFrameEnd()) {
      if (pauseTicks == 0) {
        setSubState(facingFrom(GameWorld.player));
        pauseTicks = (byte) values[38];
      }
    }
    moveStep(stats[14] /* defaultFacing */);
    if (!isPlayerInReach()) {
      waitTimer = 15;
      setState((short) 0); /* STATE_NORMAL */
    } else {
      switch (bossType) {
      case 0: {
        if (isTargetInBox() && skillCooldown == 0) {
          setState((short) 5); /* STATE_ACTIVATE_EFFECT */
        }
        break;
      }
      case 1:
      case 2: {
        if (isTargetInBox() && skillCooldown == 0) {
          setState((short) 5); /* STATE_ACTIVATE_EFFECT */
        }
        break;
      }
      }
    }
  }

  public void handleFollowUp() {
    if (atFrameEnd()) {
      setState((short) 0); /* STATE_NORMAL */
    }
  }

  public void handleSkill() {
    if (isPlayerInLongRange()) {
      setState((short) 12); /* STATE_ELITE */
    }
  }

  public void handleWait() {
    if (atFrameEnd()) {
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
      left = stats[8] /* posX */ - values[25] /* rayLength */;
      top = stats[9] /* posY */ - (values[24] /* rayWidth */ >> 1);
      right = left + values[25] /* rayLength */;
      bottom = top + values[24] /* rayWidth */;
      break;
    }
    case 1: {
      left = stats[8] /* posX */;
      top = stats[9] /* posY */ - (values[24] /* rayWidth */ >> 1);
      right = left + values[25] /* rayLength */;
      bottom = top + values[24] /* rayWidth */;
      break;
    }
    case 2: {
      left = stats[8] /* posX */ - (values[24] /* rayWidth */ >> 1);
      top = stats[9] /* posY */ - values[25] /* rayLength */;
      right = left + values[24] /* rayWidth */;
      bottom = top + values[25] /* rayLength */;
      break;
    }
    case 3: {
      left = stats[8] /* posX */ - (values[24] /* rayWidth */ >> 1);
      top = stats[9] /* posY */;
      right = left + values[24] /* rayWidth */;
      bottom = top + values[25] /* rayLength */;
      break;
    }
    }
    for (int neighbor = 0; neighbor < GameWorld.enemies.length; neighbor++) {
      if (Chance.overlaps(
          GameWorld.enemies[neighbor].stats[8] /* posX */,
          GameWorld.enemies[neighbor].stats[9] /* posY */,
          left, top, right, bottom)) {
        return true;
      }
    }
    return false;
  }

  public boolean isPlayerInReach() {
    return Chance.facingBoxHit(
        Sprite.getFacing(stats[14] /* defaultFacing */),
        stats[8] /* posX */,
        stats[9] /* posY */,
        values[22] /* attackWidth */,
        values[23] /* attackLength */,
        GameWorld.player.stats[8] /* posX */,
        GameWorld.player.stats[9] /* posY */);
  }

  public boolean isPlayerInLongRange() {
    return Chance.facingBoxHit(
        Sprite.getFacing(stats[14] /* defaultFacing */),
        stats[8] /* posX */,
        stats[9] /* posY */,
        values[35] /* dodgeLength */,
        values[36] /* dodgeLength */,
        GameWorld.player.stats[8] /* posX */,
        GameWorld.player.stats[9] /* posY */);
  }

  public boolean isBlockedByCreature() {
    byte blocked = 0;
    for (int index = 0; index < GameWorld.enemies.length; index++) {
      if (Chance.overlaps(
          getBodyBox(),
          GameWorld.enemies[index].getBox())) {
        {
          if (GameWorld.enemies[index].canTarget(this)) {
            blocked = 1;
          }
        }
      }
    }
    return blocked == 1 ? true : false;
  }

  public boolean canTarget(Sprite other) {
    if (stats[3] /* state */ == 7 /* STATE_HIT */
        || stats[3] /* state */ == 2 /* STATE_DAMAGED */
        || (stats[3] /* state */ == 6 /* STATE_DEFEATED */ && cooldown > 0)
        || (stats[3] /* state */ == 14 /* STATE_BOSS */ && other.kind != 3)) {
      return false;
    }
    if (Chance.isSet(values[28] /* defenseHitChance */) && stats[3] /* state */ != 14
        /* STATE_BOSS */
        && !effectActive[2]) {
      setSubState(facingFrom(other));
      setState((short) 7); /* STATE_HIT */
      if (other.kind == 6) {
        if (other.stats[3] /* state */ != 22 /* STATE_UNDEAD */) {
          other.setState((short) 22); /* STATE_UNDEAD */
        }
      }
      return false;
    }
    if (stats[3] /* state */ == 14 /* STATE_BOSS */) {
      applyDamage(-values[4] - 1);
      setEffectParams(values[4], null);
      showText(0, "\u4e00\u51fb\u5fc5\u6740");
      if (rollChance(128)) {
        GameWorld.player.gainExperience(this);
        killed = 1;
        setState((short) 8);
        applyKind(stats[0]);
      }
      return true;
    }
    return super.canTarget(other);
  }

  public byte[][] getSpriteData() {
    return new byte[][] {
        Sprite.spritePalette,
        new byte[0],
    };
  }

  public void drawSprite(Graphics g, int x, int y) {
    if (effectId != -1) {
      GameWorld.drawEffect(g, effectId, x, y);
    } else {
      super.drawSprite(g, x, y);
    }
  }
}
