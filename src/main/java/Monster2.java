import javax.microedition.lcdui.Graphics;

public class Monster2 extends Sprite {
  private int idleTimer;
  private int comboCount;
  private int chaseCount;
  private int aiType;
  public int timer;
  private byte attackCount;

  public static final short[][] attackFrames = {
      { 0, 0, 0, 0, }, // state 0
      { 1, 1, 1, 1, }, // state 1
      { 0, 0, 0, 0, }, // state 2
      { 0, 0, 0, 0, }, // state 3
      { 1, 1, 1, 1, }, // state 4
      { 3, 3, 3, 3, }, // state 5
      {},              // state 6
      { 0, 0, 0, 0, }, // state 7
      {},              // state 8
      { 1, 1, 1, 1, }, // state 9
      { 2, 2, 2, 2, }, // state 10
      { 2, 2, 2, 2, }  // state 11
  };

  public static final short[][] moveFrames = {
      { 0, 0, 0, 0, }, // state 0
      { 2, 2, 2, 2, }, // state 1
      { 1, 1, 1, 1, }, // state 2
      { 0, 0, 0, 0, }, // state 3
      { 2, 2, 2, 2, }, // state 4
      { 1, 1, 1, 1, }, // state 5
      {},              // state 6
      {},              // state 7
  };

  public static final short[][] skillFrames = {
      { 0, 0, 0, 0, }, // state 0
      { 1, 1, 1, 1, }, // state 1
      { 0, 0, 0, 0, }, // state 2
      { 0, 0, 0, 0, }, // state 3
      { 1, 1, 1, 1, }, // state 4
      { 2, 2, 2, 2, }, // state 5
      { 2, 2, 2, 2, }, // state 6
      {},              // state 7
  };

  public static final short[][] hitFrames = {
      { 0, 0, 0, 0, }, // state 0
      { 1, 1, 1, 1, }, // state 1
      { 0, 0, 0, 0, }, // state 2
      { 0, 0, 0, 0, }, // state 3
      { 1, 1, 1, 1, }, // state 4
      {},              // state 5
      {},              // state 6
      {},              // state 7
  };

  public static final short[][] deathFrames = {
      { 0, 0, 0, 0, }, // state 0
      { 1, 1, 1, 1, }, // state 1
      { 0, 0, 0, 0, }, // state 2
      { 0, 0, 0, 0, }, // state 3
      { 1, 1, 1, 1, }, // state 4
      {},              // state 5
      {},              // state 6
      {},              // state 7
  };

  public static final short[][] idleFrames = {
      { 0, 0, 0, 0, }, // state 0
      { 1, 1, 1, 1, }, // state 1
      { 0, 0, 0, 0, }, // state 2
      { 0, 0, 0, 0, }, // state 3
      { 1, 1, 1, 1, }, // state 4
      { 2, 2, 2, 2, }, // state 5
      { 2, 2, 2, 2, }, // state 6
      {},              // state 7
  };

  public Monster2(int aiType) {
    this.aiType = aiType;
  }

  public void initStats() {
    values = new short[26];
    stats[14] = stats[14]; /* defaultFacing */
    values[2] = stats[15]; /* attackLength */
    values[22] = stats[17]; /* attackWidth */
    values[23] = stats[16]; /* attackLength */
    values[24] = stats[19]; /* rayWidth */
    values[25] = stats[18]; /* rayLength */
    values[8] = stats[20]; /* function */
  }

  public boolean updateState() {
    if (super.updateState()) {
      return true;
    }
    switch (stats[3] /* state */) {
    case 9: /* STATE_PASSIVE_ACTION */ {
      handleAttack();
      return true;
    }
    case 10: /* STATE_INFINITY */ {
      handleCombo();
      return true;
    }
    case 11: /* STATE_PASSIVE_UPDATE */ {
      handleChase();
      return true;
    }
    default: {
      return false;
    }
    }
  }

  public void applyFrame() {
    byte row = 0;
    switch (stats[3] /* state */) {
    case 5: /* STATE_ACTIVATE_EFFECT */ {
      row = kind;
      break;
    }
    default: {
      break;
    }
    }
    switch (aiType) {
    case 0:
      super.setFrame(attackFrames[stats[3] /* state */][(row << 2) + stats[14] /* defaultFacing */]);
      break;
    case 1:
      super.setFrame(moveFrames[stats[3] /* state */][(row << 2) + stats[14] /* defaultFacing */]);
      break;
    case 2:
      super.setFrame(skillFrames[stats[3] /* state */][(row << 2) + stats[14] /* defaultFacing */]);
      break;
    case 3:
      super.setFrame(deathFrames[stats[3] /* state */][(row << 2) + stats[14] /* defaultFacing */]);
      break;
    case 4:
    case 5:
      super.setFrame(hitFrames[stats[3] /* state */][(row << 2) + stats[14] /* defaultFacing */]);
      break;
    case 6:
      super.setFrame(idleFrames[stats[3] /* state */][(row << 2) + stats[14] /* defaultFacing */]);
      break;
    }
  }

  public void updateAi() {
    if (idleTimer > 0) {
      idleTimer--;
      return;
    }
    switch (aiType) {
    case 0:
    case 1: {
      setState((short) 1); /* STATE_ATTACK */
      break;
    }
    case 2: {
      int tileDx = Math.abs(GameWorld.player.stats[8] /* posX */ / TileMap.tileWidth() - stats[8] /* posX */ / TileMap.tileWidth());
      int tileDy = Math.abs(GameWorld.player.stats[9] /* posY */ / TileMap.tileHeight() - stats[9] /* posY */ / TileMap.tileHeight());
      /* PLAYER_STATE_NORMAL */
      if (tileDx <= 1 && tileDy <= 1 && GameWorld.player.stats[3] /* state */ != 0) {
        setState((short) 1); /* STATE_ATTACK */
      }
      break;
    }
    case 3:
    case 4:
    case 5: {
      if (isInPlayerHitbox()) {
        if (GameWorld.player.stats[8] /* posX */ >= stats[8] /* posX */) {
          setSubState((short) 0);
        } else {
          setSubState((short) 1);
        }
        setState((short) 1); /* STATE_ATTACK */
      }
      break;
    }
    }
  }

  public void updateAction() {
    int tmp1 = 0;
    int tmp2 = 0;
    int tmp3 = 0;
    int tmp4 = 0;
    switch (aiType) {
    case 0: {
      if (isPlayerInReach()) {
        setState((short) 5); /* STATE_ACTIVATE_EFFECT */
        if (attackCount++ > 10) {
          setState((short) 0); /* STATE_NORMAL */
          attackCount = 0;
        }
      }
      moveStep(stats[14] /* defaultFacing */);
      if (isPlayerInAttackBox()) {
        setState((short) 10); /* STATE_INFINITY */
      } else {
        if (atFrameEnd()) {
          setSubState((short) Chance.pick(2));
          idleTimer = 15;
          setState((short) 0); /* STATE_NORMAL */
        }
      }
      break;
    }
    case 1: {
      if (isPlayerInAttackBox()) {
        if (!moveStep(stats[14] /* defaultFacing */)) {
          setSubState((short) getAttackDelay());
        }
        int extendedStep = values[2] + 5; /* attackLength */
        short savedStep = values[2]; /* attackLength */
        values[2] = (short) extendedStep;
        values[2] = savedStep;
        if (isPlayerInReach()) {
          setState((short) 5); /* STATE_ACTIVATE_EFFECT */
        }
      } else {
        moveStep(stats[14] /* defaultFacing */);
        if (atFrameEnd()) {
          setSubState((short) Chance.pick(2));
          idleTimer = 10;
          setState((short) 0); /* STATE_NORMAL */
        }
      }
      break;
    }
    case 2: {
      Math.abs(GameWorld.player.stats[8] /* posX */ / TileMap.tileWidth() - stats[8] /* posX */ / TileMap.tileWidth());
      Math.abs(GameWorld.player.stats[9] /* posY */ / TileMap.tileHeight() - stats[9] /* posY */ / TileMap.tileHeight());
      if (atFrameEnd()) {
        setState((short) 0); /* STATE_NORMAL */
      }
      break;
    }
    case 3: {
      int targetX = 0;
      int targetY = 0;
      if (stats[14] /* defaultFacing */ == 1) {
        targetX = stats[8] /* posX */ + values[2]; /* attackLength */
        targetY = stats[9] /* posY */ - values[2]; /* attackLength */
      } else if (stats[14] /* defaultFacing */ == 0) {
        targetX = stats[8] /* posX */ - values[2]; /* attackLength */
        targetY = stats[9] /* posY */ - values[2]; /* attackLength */
      }
      if (stats[8] /* posX */ >= 0 && stats[8] /* posX */ < TileMap.mapWidth() && stats[9] /* posY */ >= 0 && stats[9] /* posY */ < TileMap.mapHeight()) {
        moveTo((short) targetX, (short) targetY);
      } else {
        setDelay(16);
        setState((short) 2); /* STATE_DAMAGED */
      }
      break;
    }
    case 4:
    case 5: {
      if (atFrameEnd()) {
        setState((short) 2); /* STATE_DAMAGED */
        setDelay(16);
      }
      break;
    }
    case 6: {
      if (isInPlayerHitbox()) {
        if (atFrameEnd()) {
          setState((short) 5); /* STATE_ACTIVATE_EFFECT */
        }
      } else {
        setState((short) 0); /* STATE_NORMAL */
      }
      break;
    }
    }
  }

  public void handleAttack() {
    if (isPlayerInReach()) {
      setState((short) 5); /* STATE_ACTIVATE_EFFECT */
      if (attackCount++ > 10) {
        setState((short) 0); /* STATE_NORMAL */
        attackCount = 0;
      }
    } else {
      short savedStep = values[2]; /* attackLength */
      values[2] =
          (short) Sprite.spriteTable[stats[6] /* animationId */].getPieceSlotC(stats[7] /* pieceIndex */, frameState[0 /* nextFrameIndex */]);
      boolean moved = moveStep(stats[14] /* defaultFacing */);
      values[2] = savedStep;
      if (!moved) {
        setSubState((short) getAttackDelay());
      }
      if (atFrameEnd()) {
        setState((short) 0); /* STATE_NORMAL */
      }
    }
  }

  public void returnToSpawn() {
    {
      if (!Chance.overlaps(
              spawnX,
              spawnY,
              GameWorld.attackBoxes[0],
              GameWorld.attackBoxes[1],
              GameWorld.attackBoxes[2],
              GameWorld.attackBoxes[3])) {
        moveTo(spawnX, spawnY);
        startRecovery(16);
        setState((short) 0); /* STATE_NORMAL */
      }
    }
  }

  public void handleChase() {
    short savedStep = values[2]; /* attackLength */
    values[2] =
        (short) Sprite.spriteTable[stats[6] /* animationId */].getPieceSlotC(stats[7] /* pieceIndex */, frameState[0 /* nextFrameIndex */]);
    boolean moved = moveStep(stats[14] /* defaultFacing */);
    values[2] = savedStep;
    if (!moved || comboCount <= 3) {
      setSubState((short) getAttackDelay());
    }
    if (atFrameEnd()) {
      if (!isPlayerInAttackBox()) {
        setState((short) 0); /* STATE_NORMAL */
      } else if (chaseCount++ > 5) {
        setState((short) 9); /* STATE_PASSIVE_ACTION */
        chaseCount = 0;
      } else {
        setState((short) 10); /* STATE_INFINITY */
      }
    }
  }

  public void handleCombo() {
    short savedStep = values[2]; /* attackLength */
    values[2] =
        (short) Sprite.spriteTable[stats[6] /* animationId */].getPieceSlotC(stats[7] /* pieceIndex */, frameState[0 /* nextFrameIndex */]);
    boolean moved = moveStep(stats[14] /* defaultFacing */);
    values[2] = savedStep;
    if (!moved || comboCount >= 3) {
      setSubState((short) getAttackDelay());
    }
    if (atFrameEnd()) {
      if (!isPlayerInAttackBox()) {
        setState((short) 0); /* STATE_NORMAL */
      } else if (chaseCount++ > 5) {
        setState((short) 9); /* STATE_PASSIVE_ACTION */
        chaseCount = 0;
      } else {
        comboCount++;
        if (comboCount >= 3) {
          setState((short) 11); /* STATE_PASSIVE_UPDATE */
          comboCount = 0;
        } else if (comboCount <= 3) {
          setState((short) 10); /* STATE_INFINITY */
          comboCount = 0;
        }
      }
    }
  }

  public void updateMovement() {
    if (aiType == 6) {
      if (atFrameEnd()) {
        timer = 30;
        setState((short) 6); /* STATE_DEFEATED */
      }
    } else if (aiType == 1) {
      {
        if (atFrameEnd()) {
          if (!isPlayerInReach()) {
            setState((short) 0); /* STATE_NORMAL */
          }
        }
      }
    } else {
      if (isReady()) {
        advanceFrame();
        if (isMoving() && !isBlockedByCreature()) {
          frameState[1 /* nextPieceIndex */] += nextStep();
        }
      }
      if (atFrameEnd()) {
        setState((short) 0); /* STATE_NORMAL */
      }
    }
  }

  public void tickAi() {
    if (aiType == 6) {
      setDelay(16);
      if (isInPlayerHitbox()) {
        if (GameWorld.player.stats[3] /* state */ == 0 /* STATE_NORMAL */) {
          GameWorld.player.setState((short) 8);
          GameWorld.player.effectId = GameWorld.nextEffectId();
          GameWorld.refreshEffects();
        }
      }
      timer--;
      if (timer < 0) {
        startRecovery(16);
        setState((short) 0); /* STATE_NORMAL */
      }
    } else if (atFrameEnd()) {
      if (aiType == 2) {
        setState((short) 0); /* STATE_NORMAL */
      }
    }
  }

  public boolean canTarget(Sprite target) {
    if (stats[3] /* state */ == 7 /* STATE_HIT */
        || stats[3] /* state */ == 5 /* STATE_ACTIVATE_EFFECT */
        || stats[3] /* state */ == 6 /* STATE_DEFEATED */) {
      return false;
    } else if (aiType == 2) {
      setState((short) 6); /* STATE_DEFEATED */
      return true;
    }
    return super.canTarget(target);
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

  public boolean isPlayerInAttackBox() {
    return Chance.facingBoxHit(
        Sprite.getFacing(stats[14] /* defaultFacing */),
        stats[8] /* posX */,
        stats[9] /* posY */,
        values[22] /* attackWidth */,
        values[23] /* attackLength */,
        GameWorld.player.stats[8] /* posX */,
        GameWorld.player.stats[9] /* posY */);
  }

  public boolean isPlayerInReach() {
    return Chance.facingBoxHit(
        Sprite.getFacing(stats[14] /* defaultFacing */),
        stats[8] /* posX */,
        stats[9] /* posY */,
        values[24] /* rayWidth */,
        values[25] /* rayLength */,
        GameWorld.player.stats[8] /* posX */,
        GameWorld.player.stats[9] /* posY */);
  }

  public boolean isInPlayerHitbox() {
    short[] shorts = getAttackBox();
    return Chance.overlaps(
        GameWorld.player.stats[8] /* posX */, GameWorld.player.stats[9] /* posY */, shorts[0], shorts[1], shorts[2], shorts[3]);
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
