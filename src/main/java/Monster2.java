/*
 * An enemy class that covers seven behaviour kinds, aiType 0 to 6, with one frame table per kind
 * and per-kind branches in the state callbacks. update lets Sprite.update run first and then
 * dispatches states 9, 10 and 11 to handleAttack, handleCombo and handleChase. Kinds 0 and 1
 * wander and switch between attack, combo and chase states as the player enters the attack box or
 * reach box; kind 2 waits for the player within one tile; kinds 3 to 5 move, then leave by
 * clearing flag 16; kind 6 holds the player in state 8 for a timed window. The counters
 * attackCount, comboCount and chaseCount persist across states and are shared by several handlers.
 */
import javax.microedition.lcdui.Graphics;

public class Monster2 extends Sprite {
  private int idleTimer;
  private int comboCount;
  private int chaseCount;
  private int aiType;
  public int timer;
  private byte attackCount;

  /**
   * Frame per direction for aiType 0. Every non-empty row has four entries, so applyFrame's index
   * stays in range only for row 0.
   */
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

  /**
   * moveFrames is used by aiType 1, skillFrames by 2, deathFrames by 3, hitFrames by 4 and 5,
   * idleFrames by 6.
   */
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

  /**
   * attrs[2] is the walking step; 22 and 23 size the attack box; 24 and 25 size the reach area.
   */
  public void initState() {
    attrs = new short[26];
    attrs[2] = stats[15];
    attrs[22] = stats[17];
    attrs[23] = stats[16];
    attrs[24] = stats[19];
    attrs[25] = stats[18];
    attrs[8] = stats[20];
  }

  public boolean update() {
    if (super.update()) {
      return true;
    }
    // Each of states 9 to 11 is fully handled here and returns true; any other state returns
    // false.
    switch (stats[3]) {
    case 9: {
      handleAttack();
      return true;
    }
    case 10: {
      handleCombo();
      return true;
    }
    case 11: {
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
    switch (stats[3]) {
    case 5: {
      // In state 5 the row is attackKind, so the index is attackKind * 4 + facing.
      row = attackKind;
      break;
    }
    default: {
      break;
    }
    }
    switch (aiType) {
    case 0:
      super.setFrame(attackFrames[stats[3]][(row << 2) + stats[14]]);
      break;
    case 1:
      super.setFrame(moveFrames[stats[3]][(row << 2) + stats[14]]);
      break;
    case 2:
      super.setFrame(skillFrames[stats[3]][(row << 2) + stats[14]]);
      break;
    case 3:
      super.setFrame(deathFrames[stats[3]][(row << 2) + stats[14]]);
      break;
    case 4:
    case 5:
      super.setFrame(hitFrames[stats[3]][(row << 2) + stats[14]]);
      break;
    case 6:
      super.setFrame(idleFrames[stats[3]][(row << 2) + stats[14]]);
      break;
    }
  }

  public void onIdle() {
    if (idleTimer > 0) {
      idleTimer--;
      return;
    }
    switch (aiType) {
    case 0:
    case 1: {
      setState((short) 1);
      break;
    }
    case 2: {
      // Distance in whole tiles: with tile width 16, player x 40 is tile 2 and x 20 is tile 1,
      // giving 1.
      int tileDx = Math.abs(GameWorld.player.stats[8] / TileMap.tileWidth() - stats[8] / TileMap.tileWidth());
      int tileDy = Math.abs(GameWorld.player.stats[9] / TileMap.tileHeight() - stats[9] / TileMap.tileHeight());
      if (tileDx <= 1 && tileDy <= 1 && GameWorld.player.stats[3] != 0) {
        setState((short) 1);
      }
      break;
    }
    case 3:
    case 4:
    case 5: {
      // Kinds 3 to 5 start only when the player stands inside their own box, facing 0 if the
      // player is at or right of them, else 1.
      if (isPlayerInRange()) {
        if (GameWorld.player.stats[8] >= stats[8]) {
          setDirection((short) 0);
        } else {
          setDirection((short) 1);
        }
        setState((short) 1);
      }
      break;
    }
    }
  }

  public void onWalk() {
    switch (aiType) {
    case 0: {
      if (isPlayerInReach()) {
        setState((short) 5);
        // attackCount is compared before incrementing, so the twelfth attack decision (old value
        // 11) cancels into state 0 and resets the count; handleAttack shares it.
        if (attackCount++ > 10) {
          setState((short) 0);
          attackCount = 0;
        }
      }
      tryMove(stats[14]);
      if (isPlayerInAttackBox()) {
        setState((short) 10);
      } else {
        if (isFrameEnd()) {
          // Wandering picks only facings 0 or 1 and pauses 15 ticks.
          setDirection((short) Chance.randomInt(2));
          idleTimer = 15;
          setState((short) 0);
        }
      }
      break;
    }
    case 1: {
      if (isPlayerInAttackBox()) {
        if (!tryMove(stats[14])) {
          setDirection(getBackDirection());
        }
        int extendedStep = attrs[2] + 5;
        short savedStep = attrs[2];
        attrs[2] = (short) extendedStep;
        attrs[2] = savedStep;
        if (isPlayerInReach()) {
          setState((short) 5);
        }
      } else {
        tryMove(stats[14]);
        if (isFrameEnd()) {
          setDirection((short) Chance.randomInt(2));
          idleTimer = 10;
          setState((short) 0);
        }
      }
      break;
    }
    case 2: {
      Math.abs(GameWorld.player.stats[8] / TileMap.tileWidth() - stats[8] / TileMap.tileWidth());
      Math.abs(GameWorld.player.stats[9] / TileMap.tileHeight() - stats[9] / TileMap.tileHeight());
      if (isFrameEnd()) {
        setState((short) 0);
      }
      break;
    }
    case 3: {
      int targetX = 0;
      int targetY = 0;
      // Kind 3 moves diagonally by attrs[2] each tick; facing 1 goes +x, −y and facing 0 goes −x,
      // −y.
      if (stats[14] == 1) {
        targetX = stats[8] + attrs[2];
        targetY = stats[9] - attrs[2];
      } else if (stats[14] == 0) {
        targetX = stats[8] - attrs[2];
        targetY = stats[9] - attrs[2];
      }
      // Leaving the map turns the monster off through flag 16 and state 2.
      if (stats[8] >= 0 && stats[8] < TileMap.mapWidth() && stats[9] >= 0 && stats[9] < TileMap.mapHeight()) {
        setPosition((short) targetX, (short) targetY);
      } else {
        clearFlag(16);
        setState((short) 2);
      }
      break;
    }
    case 4:
    case 5: {
      if (isFrameEnd()) {
        setState((short) 2);
        clearFlag(16);
      }
      break;
    }
    case 6: {
      if (isPlayerInRange()) {
        if (isFrameEnd()) {
          setState((short) 5);
        }
      } else {
        setState((short) 0);
      }
      break;
    }
    }
  }

  public void handleAttack() {
    if (isPlayerInReach()) {
      setState((short) 5);
      if (attackCount++ > 10) {
        setState((short) 0);
        attackCount = 0;
      }
    } else {
      short savedStep = attrs[2];
      attrs[2] =
          (short) Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]);
      boolean moved = tryMove(stats[14]);
      attrs[2] = savedStep;
      if (!moved) {
        setDirection(getBackDirection());
      }
      if (isFrameEnd()) {
        setState((short) 0);
      }
    }
  }

  /**
   * If the spawn point lies outside the world bounds, snaps back to it, re-enables flag 16 and
   * goes idle.
   */
  public void onStill() {
    {
      if (!Chance.pointInRect(
              baseX,
              baseY,
              GameWorld.worldBounds[0],
              GameWorld.worldBounds[1],
              GameWorld.worldBounds[2],
              GameWorld.worldBounds[3])) {
        setPosition(baseX, baseY);
        setFlag(16);
        setState((short) 0);
      }
    }
  }

  public void handleChase() {
    short savedStep = attrs[2];
    attrs[2] =
        (short) Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]);
    boolean moved = tryMove(stats[14]);
    attrs[2] = savedStep;
    if (!moved || comboCount <= 3) {
      setDirection(getBackDirection());
    }
    if (isFrameEnd()) {
      if (!isPlayerInAttackBox()) {
        setState((short) 0);
      } else if (chaseCount++ > 5) {
        setState((short) 9);
        chaseCount = 0;
      } else {
        setState((short) 10);
      }
    }
  }

  public void handleCombo() {
    short savedStep = attrs[2];
    attrs[2] =
        (short) Sprite.animations[stats[6]].getPieceStep(stats[7], frameState[0]);
    boolean moved = tryMove(stats[14]);
    attrs[2] = savedStep;
    if (!moved || comboCount >= 3) {
      setDirection(getBackDirection());
    }
    if (isFrameEnd()) {
      if (!isPlayerInAttackBox()) {
        setState((short) 0);
      } else if (chaseCount++ > 5) {
        setState((short) 9);
        chaseCount = 0;
      } else {
        // Counts combo rounds: comboCount 1 and 2 loop state 10, the third round goes to state 11
        // and resets to 0.
        comboCount++;
        if (comboCount >= 3) {
          setState((short) 11);
          comboCount = 0;
        } else if (comboCount <= 3) {
          setState((short) 10);
        }
      }
    }
  }

  public void onAttack() {
    if (aiType == 6) {
      if (isFrameEnd()) {
        // Kind 6 holds state 6 for timer ticks, counted down in onKnockback.
        timer = 30;
        setState((short) 6);
      }
    } else if (aiType == 1) {
      {
        if (isFrameEnd()) {
          // Kind 1 keeps attacking while the player remains in reach.
          if (!isPlayerInReach()) {
            setState((short) 0);
          }
        }
      }
    } else {
      if (isFrameDone()) {
        moveNormal();
        if (isHitFrame() && !hitTargets()) {
          frameState[1] += getMissTicks();
        }
      }
      if (isFrameEnd()) {
        setState((short) 0);
      }
    }
  }

  public void onKnockback() {
    if (aiType == 6) {
      // Flag 16 is off during the window and restored when timer drops below 0, which from 30
      // takes 31 ticks.
      clearFlag(16);
      if (isPlayerInRange()) {
        // Only a player in state 0 inside the box is caught, put into state 8 with an effect.
        if (GameWorld.player.stats[3] == 0) {
          GameWorld.player.setState((short) 8);
          GameWorld.player.effectId = GameWorld.playEffect();
          GameWorld.refreshEffects();
        }
      }
      timer--;
      if (timer < 0) {
        setFlag(16);
        setState((short) 0);
      }
    } else if (isFrameEnd()) {
      if (aiType == 2) {
        setState((short) 0);
      }
    }
  }

  public boolean onHitBy(Sprite attacker) {
    if (stats[3] == 7
        || stats[3] == 5
        || stats[3] == 6) {
      return false;
    } else if (aiType == 2) {
      setState((short) 6);
      return true;
    }
    return super.onHitBy(attacker);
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
    return hit == 1;
  }

  /**
   * Uses the attack-box size attrs[22] and attrs[23]; isPlayerInReach below uses attrs[24] and
   * attrs[25].
   */
  public boolean isPlayerInAttackBox() {
    return Chance.inFacingArea(
        Sprite.dirOffset(stats[14]),
        stats[8],
        stats[9],
        attrs[22],
        attrs[23],
        GameWorld.player.stats[8],
        GameWorld.player.stats[9]);
  }

  public boolean isPlayerInReach() {
    return Chance.inFacingArea(
        Sprite.dirOffset(stats[14]),
        stats[8],
        stats[9],
        attrs[24],
        attrs[25],
        GameWorld.player.stats[8],
        GameWorld.player.stats[9]);
  }

  /**
   * Tests the player's position against this monster's own box from getBox.
   */
  public boolean isPlayerInRange() {
    short[] box = getBox();
    return Chance.pointInRect(
        GameWorld.player.stats[8], GameWorld.player.stats[9], box[0], box[1], box[2], box[3]);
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
