/*
 * Base class for map actors: it keeps the per-actor records `stats` and `attrs`, runs a per-tick
 * state machine, resolves hits and timed status effects, moves the actor over a tile grid, and
 * draws it. `update()` ticks effects and timers, then dispatches on `stats[3]` to overridable
 * handlers, with a world trigger able to pre-empt them. Hits flow from `onHitBy` through
 * `calcDamage`/`changeHp` into `applyHit` and `applyStatusEffects`. Movement tests a candidate
 * position in `tryX`/`tryY` with the actor's own cell in tile layer 1 temporarily cleared.
 * Subclasses supply `initState`, `getDataTables` and `applyFrame`, which maps the current state
 * and direction to a frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
   public String tag;
   /**
    * Indices used below: 0 class id, 1 actor id, 2 flag bits, 3 state, 4 aux value, 5 trigger (off
    * when negative), 6 animation id, 7 frame, 8/9 x and y, 10-13 box, 14 facing direction.
    */
   public short[] stats;
   /**
    * Indices used below: 2 step size, 4/5 HP and max HP, 6/7 MP and max MP, 8 attack, 9 defense,
    * 12-14 effect chances, 15-17 resist levels, 18 effect table row, 19 number drawn over the HP
    * bar, 20 palette index, 32 critical chance.
    */
   public short[] attrs;
   public short[] extraData;
   public short baseX;
   public short baseY;
   public int stopX;
   public int stopY;
   public int effectId = -1;
   public short tryX;
   public short tryY;
   public short prevState;
   public short stateTime;
   /**
    * Animation cursor: [0] is the piece index within the frame and [1] is the tick within that
    * piece; both zero means the frame has wrapped.
    */
   public short[] frameState = new short[2];
   public short targetX;
   public short targetY;
   public short arrivalDir;
   public int blockedSteps;
   /**
    * Shared across all sprites: incremented by setTarget when the move is counted and decremented
    * by moveToTarget when such a move ends.
    */
   public static byte movingCount;
   public short lastDir;
   /**
    * Angle from the attacker to this sprite, set by computeHeading and consumed by
    * moveAlongHeading.
    */
   private int heading;
   public byte attackKind;
   public byte hitState;
   public byte deathKind;
   public byte cooldown;
   public byte pauseTicks;
   /**
    * Reused by getBox, so each call overwrites the array returned by the previous one.
    */
   public short[] rectBuffer = new short[4];
   /**
    * Each element is a String[] of {text, age as a decimal string}.
    */
   public Vector floatTexts = new Vector();
   public int effectTarget = -1;
   public byte[][] tileMap;
   public byte[][] stateTiles;
   public short mapId;
   public short layer = 0;
   public byte[] buffer;
   public boolean reachedTarget;
   public boolean active;
   public Vector pendingEvents = new Vector();
   public static final byte[] validStates = new byte[]{2, 3, 4, 7, 8, 9, 14};
   public int frameSet = -1;
   public int segmentIndex = 0;
   /**
    * Colour of the number above the HP bar, chosen by attrs[20].
    */
   public static final int[] palette = new int[]{0xFFFFFF, 0x00FF33, 0x00CCFF, 0xCC9900, 0xFFCC00, 0xFAFD02};
   /**
    * Status slots: slot 0 scales the step size, slot 1 drains HP every 14 ticks, slot 2 holds the
    * sprite in most states.
    */
   public boolean[] effectFlags = new boolean[3];
   public int[] effectTimers = new int[3];
   public short[] effectSaved = new short[3];
   /**
    * Per-slot frame numbers inside the animation GameWorld.spriteIds[5].
    */
   public static final byte[] effectAnims = new byte[]{63, 62, 64};
   public short[][] effectParams = new short[3][2];
   /**
    * Same values dirOffset returns for directions 0 to 3.
    */
   public static final short[] spriteOffsets = new short[]{128, 0, 192, 64};
   public static SpriteData[] animations;

   /**
    * Keeps the caller's array itself as stats, so later changes are shared with whoever passed it.
    * State is zeroed before registering, and the base position is captured before initState runs.
    */
   public void init(short[] data) {
      this.stats = data;
      this.stats[3] = 0;
      GameWorld.registerSprite(this);
      this.baseX = this.stats[8];
      this.baseY = this.stats[9];
      this.initState();
      this.tag = "\u6211\u662f\u9b3c";
   }

   public void reset() {
      this.active = false;
      this.pendingEvents.removeAllElements();
   }

   public abstract byte[][] getDataTables();

   /**
    * Flag bits live in stats[2]; the result is cast back to short, so only the low 16 bits of flag
    * have any effect.
    */
   public final void setFlag(int flag) {
      this.stats[2] = (short)(this.stats[2] | flag);
   }

   public final void clearFlag(int flag) {
      this.stats[2] = (short)(this.stats[2] & ~flag);
   }

   public final boolean hasFlag(int flag) {
      return (this.stats[2] & flag) != 0;
   }

   /**
    * Looks up per-class bits in GameWorld.typeFlags by class id; bits 2 and 4 mark classes that
    * take hero hits and show an HP bar.
    */
   public final boolean hasTypeFlag(int flag) {
      return testBits(GameWorld.typeFlags[this.stats[0]], flag);
   }

   public static final boolean testBits(int value, int mask) {
      return (value & mask) != 0;
   }

   public final short[] getBox() {
      this.rectBuffer[0] = this.stats[10];
      this.rectBuffer[1] = this.stats[11];
      this.rectBuffer[2] = this.stats[12];
      this.rectBuffer[3] = this.stats[13];
      return this.rectBuffer;
   }

   /**
    * True only on the call in which GameWorld.checkWorldTrigger sets reachedTarget; once set,
    * later calls return false without checking again.
    */
   public final boolean checkTrigger() {
      if(this.stats[5] > -1 && !this.reachedTarget) {
         GameWorld.checkWorldTrigger(this);
         if(this.reachedTarget) {
            return true;
         }
      }

      return false;
   }

   public void setAux(short value) {
      this.stats[4] = value;
   }

   /**
    * Effects are ticked before anything else, so slot timers keep running while slot 2 holds the
    * sprite. With slot 2 active, handlers are skipped and true is returned unless the state is 0,
    * 6 or 8 or a subclass-specific state listed below. Returns false only when stats[3] lies
    * outside 0 to 8.
    */
   public boolean update() {
      this.tickEffects();
      if(this.effectFlags[2] && this.stats[3] != 0 && this.stats[3] != 6 && this.stats[3] != 8) {
         if(this instanceof RangedUnit || this instanceof MeleeEnemy || this instanceof ArcherEnemy) {
            return true;
         }

         if(this instanceof Unit && this.stats[3] != 12 && this.stats[3] != 11 && this.stats[3] != 10) {
            return true;
         }

         if(this instanceof Monster && this.stats[3] != 14 && this.stats[3] != 11 && this.stats[3] != 10) {
            return true;
         }

         if(this instanceof Boss && this.stats[3] != 13 && this.stats[3] != 14 && this.stats[3] != 10) {
            return true;
         }
      }

      if(this.pauseTicks > 0) {
         --this.pauseTicks;
      }

      if(this.cooldown > 0) {
         --this.cooldown;
      }

      // A trigger that fires this tick replaces the state handler for the tick.
      if(this.checkTrigger()) {
         return true;
      } else {
         switch(this.stats[3]) {
         case 0:
            this.onIdle();
            return true;
         case 1:
            this.onWalk();
            return true;
         case 2:
            this.onStill();
            return true;
         case 3:
            this.onHurt();
            return true;
         case 4:
            this.onSeek();
            return true;
         case 5:
            this.onAttack();
            return true;
         case 6:
            this.onKnockback();
            return true;
         case 7:
            this.onParry();
            return true;
         case 8:
            this.onDying();
            return true;
         default:
            return false;
         }
      }
   }

   public void onIdle() {
   }

   public void onStill() {
   }

   public void onHurt() {
   }

   public void onWalk() {
   }

   public void onSeek() {
      this.moveToTarget();
   }

   public void onAttack() {
   }

   public void onKnockback() {
   }

   /**
    * Goes back to state 0 once the cursor has wrapped to piece 0, tick 0.
    */
   public void onParry() {
      if(this.isFrameEnd()) {
         this.setState((short)0);
      }

   }

   /**
    * When the death animation wraps, flag 128 is swapped for 256, which keeps paint from drawing
    * overlays, and bits 8 and 16 are cleared.
    */
   public void onDying() {
      if(this.isFrameEnd()) {
         this.clearFlag(128);
         this.setFlag(256);
         this.clearFlag(8);
         this.clearFlag(16);
      }

   }

   // Track segments are 9 bytes each: time (2), frame, unused byte, x (2), y (2), flags.
   public void updateTrack() {
      // Track times are in units of three ticks: a segment starting at time t begins at tickCount
      // t*3.
      byte[] track = GameWorld.trackTables[GameWorld.trackIndex][this.frameSet];
      int segmentCount = track.length / 9;
      int offset;

      // Moves segmentIndex forward or back until worldTime equals a segment start, lies strictly
      // inside the current segment, or is past the last segment start.
      while(true) {
         offset = this.segmentIndex * 9;
         byte segmentFlags = track[offset + 8];
         if(GameWorld.worldTime == GameWorld.readShort(track[offset + 0], track[offset + 0 + 1])) {
            // Segment flags apply only on ticks divisible by 3. Bit 2 or bit 4 clears flags 16 and
            // 8, otherwise 16 is set; bit 1 faces direction 1, otherwise 3; bit 8 ends the track
            // by resetting frameSet.
            if(GameWorld.tickCount % 3 == 0) {
               if((segmentFlags & 2) != 2 && (segmentFlags & 4) != 4) {
                  this.setFlag(16);
               } else {
                  this.clearFlag(16);
                  this.clearFlag(8);
               }

               if((segmentFlags & 1) == 1) {
                  this.setDirection((short)1);
               } else {
                  this.setDirection((short)3);
               }

               if((segmentFlags & 8) == 8) {
                  this.frameSet = -1;
                  return;
               }

               int frame = track[offset + 2] & 255;
               this.stats[8] = GameWorld.readShort(track[offset + 4], track[offset + 4 + 1]);
               this.stats[9] = GameWorld.readShort(track[offset + 6], track[offset + 6 + 1]);
               this.setFrame((short)frame);
            }
            break;
         }

         if(GameWorld.worldTime > GameWorld.readShort(track[track.length - 9 + 0], track[track.length - 9 + 0 + 1]) || GameWorld.worldTime > GameWorld.readShort(track[offset + 0], track[offset + 0 + 1]) && GameWorld.worldTime < GameWorld.readShort(track[offset + 9 + 0], track[offset + 9 + 0 + 1])) {
            break;
         }

         // Stepping back before segment 0 sets flag 16 and leaves without moving the sprite.
         if(GameWorld.worldTime < GameWorld.readShort(track[offset + 0], track[offset + 0 + 1])) {
            --this.segmentIndex;
            if(this.segmentIndex < 0) {
               this.setFlag(16);
               this.segmentIndex = 0;
               return;
            }
         } else if(GameWorld.worldTime >= GameWorld.readShort(track[offset + 9 + 0], track[offset + 9 + 0 + 1])) {
            ++this.segmentIndex;
         }
      }

      // Linear interpolation toward the next segment. Example: start x 10 at time 2 and end x 40
      // at time 4 give duration 6; at tickCount 8, elapsed is 2, so x = 10 + 30*2/6 = 20.
      if(this.segmentIndex < segmentCount - 1) {
         short startX = GameWorld.readShort(track[offset + 4], track[offset + 4 + 1]);
         short startY = GameWorld.readShort(track[offset + 6], track[offset + 6 + 1]);
         short endX = GameWorld.readShort(track[offset + 4 + 9], track[offset + 4 + 9 + 1]);
         short endY = GameWorld.readShort(track[offset + 6 + 9], track[offset + 6 + 9 + 1]);
         int duration = (GameWorld.readShort(track[offset + 9 + 0], track[offset + 9 + 0 + 1]) - GameWorld.readShort(track[offset + 0], track[offset + 0 + 1])) * 3;
         int elapsed = GameWorld.tickCount - GameWorld.readShort(track[offset + 0], track[offset + 0 + 1]) * 3;
         this.stats[8] = (short)(startX + (endX - startX) * elapsed / duration);
         this.stats[9] = (short)(startY + (endY - startY) * elapsed / duration);
      }

   }

   /**
    * Any exception while drawing is printed, not passed on to the caller.
    */
   public void paint(Graphics g, int x, int y) {
      try {
         short animId = this.stats[6];
         if(animId < 0) {
            return;
         }

         SpriteData anim = animations[animId];
         if(anim == null) {
            System.out.println(">>paint(): Cant paint! maybe you don\'t set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + this.stats[1] + "\n\tclassID=" + this.stats[0] + "\n\tanimationID=" + animId);
            return;
         }

         // Class 5 is drawn with extraData passed in; a facing of 1 draws the frame mirrored.
         if(this.stats[0] != 5) {
            anim.paintFrame(g, this.stats[7], this.frameState[0], x, y, this.stats[14] == 1);
         } else {
            anim.paintWithValues(g, this.stats[7], this.frameState[0], x, y, this.stats[14] == 1, this.extraData);
         }

         // Floating texts, HP bar and effect markers are drawn only while neither flag 128 nor 256
         // is set.
         if(!this.hasFlag(128) && !this.hasFlag(256)) {
            this.drawFloatTexts(g, x, y);
            if(this.stats[3] != 8 && ((GameWorld.typeFlags[this.stats[0]] & 4) == 4 || (GameWorld.typeFlags[this.stats[0]] & 2) == 2)) {
               if(GameWorld.showHealth) {
                  this.drawHpBar(g, x, y);
               }
            }

            this.drawEffect(g, x, y - 50);
            this.drawEffects(g, x, y);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Fill width is hp*20/maxHp plus one. Example: 15 of 60 HP gives 5 + 1 = 6 pixels. Anchor 33 is
    * the MIDP HCENTER|BOTTOM combination.
    */
   public final void drawHpBar(Graphics g, int x, int y) {
      int width = 20;
      int height = 2;
      int left = x - width / 2;
      int top = y - 50;
      // Divides by attrs[5]; a zero max HP throws, which paint catches.
      int filled = this.attrs[4] * width / this.attrs[5];
      ++filled;
      g.setColor(0xFF0000);
      g.fillRect(left, top, filled, height);
      g.setColor(0);
      g.drawRect(left, top, width, height);
      Chance.drawOutlinedString(g, GameWorld.formatNumber(this.attrs[19]), x, top - 3, 33, palette[this.attrs[20]], 0);
   }

   public final void setEffectTarget(int target) {
      if(this.effectTarget != target) {
         this.effectTarget = target;
      }

   }

   /**
    * -1 means no target; paint calls this 50 pixels above the anchor.
    */
   public final void drawEffect(Graphics g, int x, int y) {
      if(this.effectTarget != -1) {
         GameWorld.drawEffect(g, this.effectTarget, x, y);
      }

   }

   // Each entry is {text, age}; entries rise while aging and are dropped at age 8.
   public final void drawFloatTexts(Graphics g, int x, int y) {
      int halfWidth = 0;
      int drawn = 0;

      for(int index = 0; index < this.floatTexts.size(); ++index) {
         String[] entry = (String[])this.floatTexts.elementAt(index);
         int age = Integer.parseInt(entry[1]);
         if(entry[0].startsWith("-")) {
            ++age;
            if(age > 1) {
               halfWidth = entry[0].length() * 8 >> 1;
               Chance.drawTextBox(g, UiStyle.smallFont, entry[0], new int[]{0, x - halfWidth, y - 50 - age * 2 - 7, halfWidth << 1, 7});
            } else {
               halfWidth = entry[0].length() * 9 >> 1;
               Chance.drawTextBox(g, UiStyle.mediumFont, entry[0], new int[]{0, x - halfWidth, y - 50 - age * 2 - 9, halfWidth << 1, 9});
            }
         } else if(++age > 0) {
            Chance.drawOutlinedString(g, entry[0], x, y - 20 - age * 2, 33, 0xF0BA09, 0);
         }

         // Entry is removed and reinserted at the same index with its new age. At age 8 it stays
         // removed and the index steps back so the next entry is not skipped.
         this.floatTexts.removeElementAt(index);
         if(age < 8) {
            entry[1] = String.valueOf(age);
            this.floatTexts.insertElementAt(entry, index);
         } else {
            --index;
         }
      }

   }

   public abstract void initState();

   /**
    * Returns false without damage when a class-5 attacker hits a class that has neither type bit 2
    * nor 4, a sprite in state 8, or a bit-2 class in state 6 with hitState 1. Damage is applied
    * for other attackers too, but only class-5 hits go on to applyHit.
    */
   public boolean onHitBy(Sprite attacker) {
      boolean byHero = attacker.stats[0] == 5;
      byte flags = GameWorld.typeFlags[this.stats[0]];
      if(byHero && ((flags & 2) != 2 && (flags & 4) != 4 || this.stats[3] == 8 || (flags & 2) == 2 && this.stats[3] == 6 && this.hitState == 1)) {
         return false;
      } else {
         boolean critical = false;
         int attack;
         if(attacker instanceof PlayerHero) {
            attack = ((PlayerHero)attacker).getAttack();
         } else {
            attack = attacker.attrs[8];
         }

         // A passed critical roll doubles attack before defense is applied.
         if(Chance.chance(attacker.attrs[32])) {
            attack *= 2;
            critical = true;
         }

         // calcDamage has already subtracted the HP, so a lethal hit has set flag 128 before
         // applyHit runs.
         int damage = this.calcDamage(attack, this.attrs[9]);
         if(damage > 0) {
            this.addFloatText(damage, null);
            this.cooldown = 4;
            if(critical) {
               GameWorld.player.addFloatText(0, "\u81f4\u547d\u4e00\u51fb");
            }
         }

         if(byHero) {
            this.applyHit(attacker, flags, false);
         }

         return true;
      }
   }

   /**
    * A sprite at zero HP gives the player experience and enters state 8. Otherwise the hit kind
    * comes from the attacker's current animation piece. Bit-2 classes turn toward the attacker
    * only for positive kinds; bit-4 classes always turn. In both cases the sprite enters state 6
    * and may receive a status effect.
    */
   private void applyHit(Sprite attacker, byte flags, boolean unused) {
      if(this.hasFlag(128)) {
         GameWorld.player.gainExperience(this);
         this.hitState = 0;
         this.setState((short)8);
         this.onKilled(this.stats[0]);
      } else {
         int hitKind = attacker.getHitKind();
         if((flags & 2) == 2) {
            if(hitKind > 0) {
               this.setDirection(this.directionTo(attacker));
               this.setHitFrom(attacker, hitKind);
            } else {
               this.hitState = (byte)hitKind;
            }
         } else if((flags & 4) == 4) {
            // Classes 14, 15 and 16 in state 10 get hitState 3 whatever the attacker's hit kind.
            if((this.stats[0] != 14 || this.stats[3] != 10) && (this.stats[0] != 15 || this.stats[3] != 10) && (this.stats[0] != 16 || this.stats[3] != 10)) {
               this.hitState = (byte)hitKind;
            } else {
               this.hitState = 3;
            }

            this.setDirection(this.directionTo(attacker));
            this.setHitFrom(attacker, this.hitState);
         }

         // Knock-back movement in moveLastDir later uses this copy of the attacker's facing.
         this.lastDir = attacker.stats[14];
         this.setState((short)6);
         this.applyStatusEffects(attacker);
      }

   }

   public final void onKilled(short classId) {
   }

   /**
    * No new effect is applied while any slot is active. Attacker chances attrs[12..14] are rolled
    * in order, and the first with a positive net time wins. The target's resist level for effect e
    * is attrs[15+e], indexing Item.chanceTable row 3+e. Example: time 10 minus resist time 4
    * applies the effect for 6.
    */
   public final void applyStatusEffects(Sprite attacker) {
      for(int index = this.effectFlags.length - 1; index >= 0; --index) {
         if(this.effectFlags[index]) {
            return;
         }
      }

      boolean applied = false;

      for(int chanceIndex = 12; chanceIndex <= 14 && !applied; ++chanceIndex) {
         if(Chance.chance(attacker.attrs[chanceIndex])) {
            int effect = chanceIndex - 12;
            int time = attacker.getTimeParam(effect);
            int value = attacker.getEffectParam(effect);
            int resistIndex = effect + 3;
            short resistTime = 0;
            short resistValue = 0;
            if(this.attrs[12 + resistIndex] >= 0) {
               resistTime = Item.chanceTable[resistIndex][this.attrs[12 + resistIndex]][2];
               resistValue = Item.chanceTable[resistIndex][this.attrs[12 + resistIndex]][1];
            }

            int netTime = time - resistTime;
            int netValue = value - resistValue;
            if(netTime > 0) {
               this.applyEffect((byte)effect, netTime, (short)netValue);
               applied = true;
            }
         }
      }

   }

   /**
    * For a non-hero with attrs[18] >= 0, every branch reads Item.chanceTable[effect][attrs[18]][2]
    * for effects 0 to 2; any other case yields 0.
    */
   private final int getTimeParam(int effect) {
      return this instanceof PlayerHero?((PlayerHero)this).getAACDTime(effect):(this.attrs[18] >= 0?(effect == 0?Item.chanceTable[effect][this.attrs[18]][2]:(effect == 1?Item.chanceTable[effect][this.attrs[18]][2]:(effect == 2?Item.chanceTable[effect][this.attrs[18]][2]:0))):0);
   }

   /**
    * Same lookup as getTimeParam but reads column 1 of the table row.
    */
   private final int getEffectParam(int effect) {
      return this instanceof PlayerHero?((PlayerHero)this).getAAEffectData(effect):(this.attrs[18] >= 0?(effect == 0?Item.chanceTable[effect][this.attrs[18]][1]:(effect == 1?Item.chanceTable[effect][this.attrs[18]][1]:(effect == 2?Item.chanceTable[effect][this.attrs[18]][1]:0))):0);
   }

   /**
    * Duration becomes ticks as duration*1000/70, so 3 becomes 42. Slot 0 saves the step size and
    * scales it by (100 - value)%: step 6 with value 30 gives 4, and any result of 0 or less
    * becomes 2. Slot 1 stores the damage dealt per pulse. Slot 2 puts the sprite in state 0.
    */
   private final void applyEffect(byte effect, int duration, short value) {
      this.effectFlags[effect] = true;
      this.effectTimers[effect] = duration * 1000 / 70;
      switch(effect) {
      case 0:
         this.effectSaved[effect] = this.attrs[2];
         this.attrs[2] = (short)(this.attrs[2] * (100 - value) / 100);
         if(this.attrs[2] <= 0) {
            this.attrs[2] = 2;
         }
         break;
      case 1:
         this.effectSaved[effect] = value;
         break;
      case 2:
         this.effectSaved[effect] = 0;
         this.setState((short)0);
      }

   }

   /**
    * Only slot 0 restores a saved attribute; effectSaved must still hold the original step size
    * when this runs.
    */
   public final void clearEffect(byte effect) {
      switch(effect) {
      case 0:
         this.attrs[2] = this.effectSaved[effect];
      }

      this.effectFlags[effect] = false;
      this.effectTimers[effect] = 0;
      this.effectSaved[effect] = 0;
   }

   /**
    * A slot-1 pulse fires whenever the timer is a multiple of 14. The timer is zeroed when the
    * slot clears, so that tick still pulses, but with a saved value already reset to 0.
    */
   public final void tickEffects() {
      for(byte effect = 0; effect < this.effectFlags.length; ++effect) {
         if(this.effectFlags[effect]) {
            --this.effectTimers[effect];
            if(this.effectTimers[effect] <= 0) {
               this.clearEffect(effect);
            }

            if(this.effectTimers[effect] % 14 == 0) {
               switch(effect) {
               case 1:
                  this.changeHp(-this.effectSaved[effect]);
                  if(this.effectSaved[effect] > 0) {
                     this.addFloatText(this.effectSaved[effect], null);
                  }

                  // A drain kill awards experience only to non-hero sprites, enters state 8 and
                  // advances the animation once.
                  if(this.hasFlag(128)) {
                     if(!(this instanceof PlayerHero)) {
                        GameWorld.player.gainExperience(this);
                     }

                     this.setState((short)8);
                     this.effectTimers[effect] = 0;
                     this.clearEffect(effect);
                     this.advanceAnim();
                     this.onKilled(this.stats[0]);
                  }
               }
            }
         }
      }

   }

   /**
    * Slots are drawn from 2 down to 0, and each slot's own cursor in effectParams is advanced only
    * when it is painted.
    */
   public void drawEffects(Graphics g, int x, int y) {
      for(byte effect = 2; effect >= 0; --effect) {
         if(this.effectFlags[effect]) {
            SpriteData anim = animations[GameWorld.spriteIds[5]];
            anim.advanceCursor(effectAnims[effect], this.effectParams[effect]);
            anim.paintFrame(g, effectAnims[effect], this.effectParams[effect][0], x, y, false);
         }
      }

   }

   /**
    * Example: attack 50 against defense 30 gives 20*80/100 = 16 plus 50*20/100 = 10, so 26. When
    * defense is at least attack, only the 20% term remains. HP is subtracted here, so callers must
    * not subtract it again.
    */
   public final int calcDamage(int attack, int defense) {
      int damage = (attack - defense) * 80 / 100;
      if(damage < 0) {
         damage = 0;
      }

      damage += attack * 20 / 100;
      this.changeHp(-damage);
      return damage;
   }

   // The sprite's own cell is cleared while testing the move and restored afterwards.
   public final boolean tryMove(int dir) {
      short startX = this.tryX = this.stats[8];
      short startY = this.tryY = this.stats[9];
      byte cell = TileMap.cellAt((byte)1, startX, startY);
      TileMap.setCell((byte)1, startX, startY, (byte)-1);
      this.stepDir(dir);
      boolean moved = true;
      // An aux value of 100 skips the tile collision test entirely.
      if(this.stats[4] != 100) {
         moved = TileMap.blockedAt(this.tryX, this.tryY) == 0;
      }

      // A PlayerHero that is not GameWorld.player must also stay inside GameWorld.worldBounds.
      if(this instanceof PlayerHero && GameWorld.player != this && !Chance.pointInRect(this.tryX, this.tryY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
         moved = false;
      }

      if(!moved) {
         this.tryX = this.stats[8];
         this.tryY = this.stats[9];
      } else {
         this.setPosition(this.tryX, this.tryY);
      }

      TileMap.setCell((byte)1, startX, startY, cell);
      return moved;
   }

   /**
    * Moves with a given step size that replaces attrs[2] only for this call. No tile collision is
    * tested, only the tile-cell rule and the world bounds.
    */
   public final boolean tryMoveBox(int dir, int speed, int boxX, int boxY) {
      short savedSpeed = this.attrs[2];
      this.attrs[2] = (short)speed;
      short startX = this.tryX = this.stats[8];
      short startY = this.tryY = this.stats[9];
      byte cell = TileMap.cellAt((byte)1, startX, startY);
      TileMap.setCell((byte)1, startX, startY, (byte)-1);
      this.stepDir(dir);
      boolean moved = true;
      // Snaps the box point to its tile's top-left corner. Example: tile width 16 and boxX 37 give
      // cellLeft 32.
      int cellLeft = boxX / TileMap.tileWidth() * TileMap.tileWidth();
      int cellTop = boxY / TileMap.tileHeight() * TileMap.tileHeight();
      // A sprite that starts inside the given tile may not leave it.
      if(Chance.pointInRect(startX, startY, cellLeft, cellTop, cellLeft + TileMap.tileWidth(), cellTop + TileMap.tileHeight()) && !Chance.pointInRect(this.tryX, this.tryY, cellLeft, cellTop, cellLeft + TileMap.tileWidth(), cellTop + TileMap.tileHeight())) {
         moved = false;
      }

      if(this instanceof PlayerHero && GameWorld.player != this && !Chance.pointInRect(this.tryX, this.tryY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
         moved = false;
      }

      if(!moved) {
         this.tryX = this.stats[8];
         this.tryY = this.stats[9];
      } else {
         this.setPosition(this.tryX, this.tryY);
      }

      TileMap.setCell((byte)1, startX, startY, cell);
      this.attrs[2] = savedSpeed;
      return moved;
   }

   /**
    * Direction 0 is -x, 1 is +x, 2 is -y and 3 is +y, each by attrs[2]. A step that would reach 0
    * or the map edge is dropped entirely rather than shortened: x 5 with step 6 in direction 0
    * stays at 5.
    */
   private final void stepDir(int dir) {
      short step = this.attrs[2];
      switch(dir) {
      case 0:
         if(this.tryX > step) {
            this.tryX -= step;
         }
         break;
      case 1:
         if(this.tryX < TileMap.mapWidth() - step) {
            this.tryX = (short)(this.tryX + step);
         }
         break;
      case 2:
         if(this.tryY > step) {
            this.tryY -= step;
         }
         break;
      case 3:
         if(this.tryY < TileMap.mapHeight() - step) {
            this.tryY = (short)(this.tryY + step);
         }
      }

   }

   /**
    * A null text becomes the negated amount, so damage 12 is shown as "-12".
    */
   public final void addFloatText(int amount, String text) {
      if(text == null) {
         text = String.valueOf(-amount);
      }

      // A new entry starts at age 0 if the list is empty and at -UiStyle.lineHeight otherwise,
      // whatever the previous entry's age, which delays and offsets it.
      int startAge = 0;
      if(this.floatTexts.size() > 0) {
         Integer.parseInt(((String[])this.floatTexts.elementAt(this.floatTexts.size() - 1))[1]);
         startAge -= UiStyle.lineHeight;
      }

      this.floatTexts.addElement(new String[]{text, String.valueOf(startAge)});
   }

   /**
    * Flag 128 is set from the unclamped HP, before clamping, so any result of zero or below marks
    * the sprite.
    */
   public final void changeHp(int delta) {
      this.attrs[4] = (short)(this.attrs[4] + delta);
      if(this.attrs[4] <= 0) {
         this.setFlag(128);
      }

      this.clampStats();
   }

   public final void changeMp(int delta) {
      this.attrs[6] = (short)(this.attrs[6] + delta);
      this.clampStats();
   }

   /**
    * HP is kept within [0, attrs[5]] and MP within [0, attrs[7]].
    */
   public final void clampStats() {
      if(this.attrs[4] < 0) {
         this.attrs[4] = 0;
      } else if(this.attrs[4] > this.attrs[5]) {
         this.attrs[4] = this.attrs[5];
      }

      if(this.attrs[6] < 0) {
         this.attrs[6] = 0;
      } else if(this.attrs[6] > this.attrs[7]) {
         this.attrs[6] = this.attrs[7];
      }

   }

   /**
    * Records the old state, restarts stateTime and lets the subclass choose the frame; entering
    * state 8 also zeroes the aux value.
    */
   public void setState(short state) {
      this.prevState = this.stats[3];
      this.stats[3] = state;
      this.stateTime = 0;
      this.applyFrame();
      if(state == 8) {
         this.setAux((short)0);
      }

   }

   public final void setDirection(short dir) {
      this.stats[14] = dir;
      this.applyFrame();
   }

   public abstract void applyFrame();

   /**
    * Resets the cursor, so isFrameEnd is true right after a frame change.
    */
   public final void setFrame(short frame) {
      this.stats[7] = frame;
      this.frameState[1] = 0;
      this.frameState[0] = 0;
   }

   public final boolean isFrameEnd() {
      return this.frameState[0] == 0 && this.frameState[1] == 0;
   }

   public final boolean isLastFrame() {
      SpriteData anim = animations[this.stats[6]];
      short frame = this.stats[7];
      byte pieceCount = anim.cellLengths[frame];
      // A piece's duration is bits 10 to 14 of its first pieceData value. Example: 0x0C00 gives 3.
      // The result is true on the last tick of the last piece.
      int duration = anim.pieceData[anim.cellIndex[frame] + (this.frameState[0] << 1)] >> 10 & 31;
      return this.frameState[0] + 1 >= pieceCount && this.frameState[1] + 1 >= duration;
   }

   public final void setPosition(short x, short y) {
      this.stats[8] = x;
      this.stats[9] = y;
   }

   public final void advanceAnim() {
      // While slot 0 is active, the animation advances only on odd timer values, running at half
      // speed, except in state 8.
      if(!this.effectFlags[0] || (this.effectTimers[0] & 1) != 0 || this.stats[3] == 8) {
         short animId = this.stats[6];
         short frame = this.stats[7];
         // Animation id 0 and state 2 never advance.
         if(animId > 0 && frame >= 0 && this.stats[3] != 2) {
            SpriteData anim = animations[animId];
            if(anim != null) {
               anim.advanceCursor(frame, this.frameState);
            }
         }
      }
   }

   public final short directionTo(Sprite other) {
      return dirBetween(other.stats[8] - this.stats[8], other.stats[9] - this.stats[9]);
   }

   public final byte getBackDirection() {
      return oppositeDir(this.stats[14]);
   }

   /**
    * Angles from Chance.angleOf map to four bands of 64: 32 to 96 gives direction 3 (+y), 96 to
    * 160 gives 0 (-x), 160 to 224 gives 2 (-y), and everything else gives 1 (+x).
    */
   public static final short dirBetween(int dx, int dy) {
      int angle = Chance.angleOf(dx, dy);
      if(32 <= angle && angle <= 96) {
         return 3;
      } else {
         return (short)(96 < angle && angle <= 160?0:(160 < angle && angle < 224?2:1));
      }
   }

   public static final byte oppositeDir(int dir) {
      switch(dir) {
      case 0:
         return 1;
      case 1:
         return 0;
      case 2:
         return 3;
      case 3:
         return 2;
      default:
         return -1;
      }
   }

   /**
    * Returns the angle at the centre of each direction's band in dirBetween.
    */
   public static final short dirOffset(int dir) {
      switch(dir) {
      case 0:
         return 128;
      case 1:
         return 0;
      case 2:
         return 192;
      case 3:
         return 64;
      default:
         return 0;
      }
   }

   public final short[] getAttackBox() {
      return this.computeRect(this.stats[6], this.stats[7], this.frameState[0], this.stats[8], this.stats[9]);
   }

   /**
    * Box type 2 is taken from the animation; type 1 is used by getBodyBox. When the sprite faces
    * 1, the box is mirrored about the anchor by adding |x0 + x2|: [-20, -5] becomes [5, 20]. The
    * box is then moved to the given position.
    */
   public final short[] computeRect(short animId, short frame, short piece, short x, short y) {
      short[] rect = animations[animId].getFrameBox((byte)2, frame, piece);
      if((rect[0] != 0 || rect[0] != rect[2]) && this.stats[14] == 1) {
         short shift = (short)(rect[0] + rect[2]);
         if(shift < 0) {
            shift = (short)(-shift);
         }

         rect[0] += shift;
         rect[2] += shift;
      }

      Chance.offsetRect(rect, x, y);
      return rect;
   }

   public final short[] getBodyBox() {
      short[] rect = animations[this.stats[6]].getFrameBox((byte)1, this.stats[7], this.frameState[0]);
      Chance.offsetRect(rect, this.stats[8], this.stats[9]);
      return rect;
   }

   /**
    * True on the first tick of a visible piece.
    */
   public final boolean isFrameDone() {
      boolean visible = animations[this.stats[6]].isPieceVisible(this.stats[7], this.frameState[0]);
      return this.frameState[1] == 0 && visible;
   }

   public final int getHitKind() {
      return animations[this.stats[6]].getPieceHitKind(this.stats[7], this.frameState[0]);
   }

   public final int getMissTicks() {
      return animations[this.stats[6]].getPieceMissTicks(this.stats[7], this.frameState[0]);
   }

   public final int getStep() {
      return animations[this.stats[6]].getPieceStep(this.stats[7], this.frameState[0]);
   }

   /**
    * Only the first tick of a piece with a nonzero hit flag counts, so a piece registers a hit
    * once however long it lasts.
    */
   public final boolean isHitFrame() {
      int slot = animations[this.stats[6]].getPieceHitFlag(this.stats[7], this.frameState[0]);
      return this.frameState[1] == 0 && slot != 0;
   }

   /**
    * Uses the current piece's step as the temporary step size and moves along the sprite's own
    * facing.
    */
   public final void moveNormal() {
      short step = (short)this.getStep();
      if(step != 0) {
         short savedSpeed = this.attrs[2];
         this.attrs[2] = step;
         this.tryMove(this.stats[14]);
         this.attrs[2] = savedSpeed;
      }

   }

   public final void moveLastDir() {
      short step = (short)this.getStep();
      if(step != 0) {
         short savedSpeed = this.attrs[2];
         this.attrs[2] = step;
         this.tryMove(this.lastDir);
         this.attrs[2] = savedSpeed;
      }

   }

   /**
    * Uses the heading set by setHitFrom, which points from the attacker to this sprite, so the
    * sprite is pushed away.
    */
   public final void knockBack() {
      short distance = (short)this.getStep();
      if(distance != 0) {
         this.moveAlongHeading(distance);
      }

   }

   public final void setHitFrom(Sprite attacker, int state) {
      this.hitState = (byte)state;
      this.computeHeading(attacker.stats[8], attacker.stats[9], true);
      this.onHitDone();
   }

   private void onHitDone() {
   }

   public final void computeHeading(int x, int y, boolean unused) {
      int dy = this.stats[9] - y;
      this.heading = Chance.angleOf(this.stats[8] - x, dy);
   }

   /**
    * Targets at or beyond a map edge are clamped to 8 pixels inside it rather than rejected. A
    * PlayerHero that is not the current player is tested only against worldBounds; every other
    * sprite is tested only against tile blocking.
    */
   public final boolean moveAlongHeading(int distance) {
      int dy = Chance.offsetY(distance, this.heading);
      int dx = Chance.offsetX(distance, this.heading);
      boolean moved = true;
      short startX = this.tryX = this.stats[8];
      short startY = this.tryY = this.stats[9];
      byte cell = TileMap.cellAt((byte)1, startX, startY);
      TileMap.setCell((byte)1, startX, startY, (byte)-1);
      this.tryX = (short)(this.tryX + dx);
      this.tryY = (short)(this.tryY + dy);
      if(this.tryX <= 0) {
         this.tryX = 8;
      } else if(this.tryX >= TileMap.mapWidth()) {
         this.tryX = (short)(TileMap.mapWidth() - 8);
      }

      if(this.tryY <= 0) {
         this.tryY = 8;
      } else if(this.tryY >= TileMap.mapHeight()) {
         this.tryY = (short)(TileMap.mapHeight() - 8);
      }

      if(this instanceof PlayerHero && GameWorld.player != this) {
         if(!Chance.pointInRect(this.tryX, this.tryY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
            moved = false;
         } else {
            this.stats[8] = this.tryX;
            this.stats[9] = this.tryY;
         }
      } else if(TileMap.blockedAt(this.tryX, this.tryY) != 0) {
         moved = false;
      } else {
         this.stats[8] = this.tryX;
         this.stats[9] = this.tryY;
      }

      TileMap.setCell((byte)1, startX, startY, cell);
      return moved;
   }

   /**
    * Enters state 4 with flag 64 set; onSeek then moves the sprite each tick until moveToTarget
    * ends the move.
    */
   public final void setTarget(short x, short y, short faceDir, boolean counted) {
      this.targetX = x;
      this.targetY = y;
      this.arrivalDir = faceDir;
      this.blockedSteps = 0;
      this.setFlag(64);
      this.setState((short)4);
      if(counted) {
         this.setFlag(512);
         ++movingCount;
      }

   }

   /**
    * Closes the x gap before the y gap. The move ends on arrival or after exactly four blocked
    * steps since setTarget, then faces arrivalDir and releases the movingCount slot if this move
    * held one.
    */
   public final void moveToTarget() {
      byte dir = 1;
      if(this.stats[8] < this.targetX) {
         dir = 1;
      } else if(this.stats[8] > this.targetX) {
         dir = 0;
      } else if(this.stats[9] < this.targetY) {
         dir = 3;
      } else if(this.stats[9] > this.targetY) {
         dir = 2;
      }

      if(dir != this.stats[14]) {
         this.setDirection(dir);
      }

      this.stepToward(this.stats[14]);
      if(this.blockedSteps == 4 || this.stats[8] == this.targetX && this.stats[9] == this.targetY) {
         this.setState((short)0);
         this.setDirection(this.arrivalDir);
         this.clearFlag(64);
         if(this.hasFlag(512)) {
            this.clearFlag(512);
            --movingCount;
         }
      }

   }

   /**
    * Clamps the step so it never passes the target: x 100 moving in direction 1 with step 6 toward
    * 103 lands on 103. A blocked step counts toward blockedSteps and leaves the position
    * unchanged.
    */
   private final void stepToward(short dir) {
      short startX = this.tryX = this.stats[8];
      short startY = this.tryY = this.stats[9];
      byte cell = TileMap.cellAt((byte)1, startX, startY);
      TileMap.setCell((byte)1, startX, startY, (byte)-1);
      this.stepDir(dir);
      switch(dir) {
      case 0:
         if(this.tryX < this.targetX) {
            this.tryX = this.targetX;
         }
         break;
      case 1:
         if(this.tryX > this.targetX) {
            this.tryX = this.targetX;
         }
         break;
      case 2:
         if(this.tryY < this.targetY) {
            this.tryY = this.targetY;
         }
         break;
      case 3:
         if(this.tryY > this.targetY) {
            this.tryY = this.targetY;
         }
      }

      if(TileMap.blockedAt(this.tryX, this.tryY) != 0) {
         ++this.blockedSteps;
         this.tryX = this.stats[8];
         this.tryY = this.stats[9];
      } else {
         this.stats[8] = this.tryX;
         this.stats[9] = this.tryY;
      }

      TileMap.setCell((byte)1, startX, startY, cell);
   }

   /**
    * Sum of duration times step over every piece of the frame, which is the distance covered by
    * playing it once.
    */
   public static int sumPieces(int animId, int frame) {
      int total = 0;
      SpriteData anim = animations[animId];
      byte pieceCount = anim.cellLengths[frame];

      for(int piece = 0; piece < pieceCount; ++piece) {
         total += (anim.pieceData[anim.cellIndex[frame] + (piece << 1)] >> 10 & 31) * anim.getPieceStep(frame, piece);
      }

      return total;
   }

   // Walks tile by tile from (x, y) in the given direction and returns the last reachable tile position.
   public static int[] findFreeTile(int dir, int x, int y, int range) {
      int resultX = -1;
      int resultY = -1;
      int tileW = TileMap.tileWidth();
      int tileH = TileMap.tileHeight();
      byte[] flags = null;
      int edge;
      // Slot 0 stands for the start tile and is treated as open; slots 1 onward are the tiles
      // crossed within range.
      switch(dir) {
      case 0:
         edge = x - range;
         flags = new byte[x / tileW - edge / tileW + 1];
         flags[0] = 0;

         for(int step = 1; step < flags.length; ++step) {
            flags[step] = TileMap.getTileFlags((x / tileW - step) * tileW, y);
         }
         break;
      case 1:
         edge = x + range;
         flags = new byte[edge / tileW - x / tileW + 1];
         flags[0] = 0;

         for(int step = 1; step < flags.length; ++step) {
            flags[step] = TileMap.getTileFlags((x / tileW + step) * tileW, y);
         }
         break;
      case 2:
         edge = x;
         flags = new byte[y / tileH - (y - range) / tileH + 1];
         flags[0] = 0;

         for(int step = 1; step < flags.length; ++step) {
            flags[step] = TileMap.getTileFlags(x, (y / tileH - step) * tileH);
         }
         break;
      case 3:
         edge = x;
         flags = new byte[(y + range) / tileH - y / tileH + 1];
         flags[0] = 0;

         for(int step = 1; step < flags.length; ++step) {
            flags[step] = TileMap.getTileFlags(x, (y / tileH + step) * tileH);
         }
      }

      // freeSteps is the farthest step without bit 1, up to and including the first tile with bit
      // 2; tiles with bit 1 do not stop the scan. Example: tile width 16, x 40, direction 1, range
      // 48 scans tiles 3 to 5; if only tile 3 has bit 1, the result x is (2+3)*16 = 80.
      int freeSteps = 0;

      for(int step = 0; step < flags.length; ++step) {
         if((flags[step] & 1) != 1) {
            freeSteps = step;
         }

         if((flags[step] & 2) == 2) {
            break;
         }
      }

      // Only the coordinate along the scan direction is snapped to the tile grid; the other is
      // returned unchanged.
      switch(dir) {
      case 0:
         resultX = (x / tileW - freeSteps) * tileW;
         resultY = y;
         break;
      case 1:
         resultX = (x / tileW + freeSteps) * tileW;
         resultY = y;
         break;
      case 2:
         resultX = x;
         resultY = (y / tileH - freeSteps) * tileH;
         break;
      case 3:
         resultX = x;
         resultY = (y / tileH + freeSteps) * tileH;
      }

      return new int[]{resultX, resultY};
   }

   /**
    * Base sprites report false.
    */
   public boolean isBlocked() {
      return false;
   }
}
