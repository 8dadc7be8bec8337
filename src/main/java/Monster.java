/*
 * An enemy driven by the state number in stats[3]. initState copies the loaded stats into the
 * attrs table that later logic reads, and update counts the attack cooldown down each tick before
 * deferring to Sprite.update. The per-state handlers move the monster between states with
 * setState: idle (0) leads to 1, 9 or 15, and 9 is the chase state run here. Attack is 5,
 * knockback 6, parry 7 and dying 8. applyFrame maps state, attack kind and facing direction to an
 * animation frame, and onHitBy decides between a counter-parry, an instant kill in state 11, or
 * normal damage.
 */
import javax.microedition.lcdui.Graphics;

public class Monster extends Sprite
{
	/**
	 * Indexed by state, then by (row << 2) + direction, so each row holds one frame per direction
	 * 0..3. The 8-entry rows hold a second block used when attackKind is 1.
	 */
	public static final short[][] animFrames =
		{
				{0,0,1,2},
				{3,3,4,5},
				{0,0,1,2},
				{0,0,1,2},
				{3,3,4,5},
				{6,6,7,8,21,21,21,21},
				{12,12,13,14,15,15,16,17},
				{9,9,10,11},
				{18,18,19,20},
				{3,3,4,5},
		};

	/**
	 * Ticks left before another attack may start; set from attrs[27] when an attack ends and
	 * decremented once per update.
	 */
	private int attackCooldown;

	/**
	 * Ticks onIdle waits before choosing a new state; set to 10 after walking or knockback and to
	 * 15 after losing the player.
	 */
	private int pauseTimer;

	public static final short spriteOffsets[] =
		{
				128, 0, 192, 64,
		};


	@Override
	public void initState()
	{
		// A fresh array starts at zero, so any slot not copied below, and the switch slots when
		// the kind is not matched, stay 0.
		attrs = new short[38];

		attrs[2] = stats[16];

		attrs[5] = stats[15];
		attrs[4] = stats[15];

		attrs[8] = stats[24];

		attrs[27] = stats[39]; //attack cooldown

		attrs[24] = stats[23];
		attrs[25] = stats[22];
		attrs[22] = stats[19];
		attrs[23] = stats[18];

		attrs[28] = stats[40];

		attrs[9] = stats[25];

		attrs[29] = stats[28];

		attrs[21] = stats[33];
		attrs[26] = stats[26];

		attrs[36] = stats[21];
		attrs[35] = stats[20];

		attrs[37] = stats[41];

		attrs[11] = stats[31];
		attrs[10] = stats[32];

		attrs[19] = stats[42];
		attrs[20] = stats[43];

		// stats[35] picks which one of attrs[12..14] holds stats[34]; the other two become -1. For
		// example, kind 1 puts the value in attrs[13].
		switch( stats[35] )
		{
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

		default:
			break;
		}

		attrs[18] = stats[36];

		// Same pattern for kinds 3, 4 and 5, filling attrs[15], attrs[16] or attrs[17] with
		// stats[38].
		switch( stats[37] )
		{
		case 3:
			attrs[15] = stats[38];
			attrs[16] = -1;
			attrs[17] = -1;
			break;

		case 4:
			attrs[16] = stats[38];
			attrs[15] = -1;
			attrs[17] = -1;
			break;

		case 5:
			attrs[17] = stats[38];
			attrs[15] = -1;
			attrs[16] = -1;
			break;

		default:
			break;
		}
	}


	@Override
	public boolean update()
	{
		if( attackCooldown > 0 )
			attackCooldown--;

		// A true result from Sprite.update means the base class handled this tick, so chase and
		// the other monster states are skipped.
		if( super.update() )
			return true;

		switch( stats[3] )
		{
		case 9: //Chase
			chase();
			return true;

		case 10:
			return true;

		case 11:
			return true;

		case 12:
			return true;

		case 13:
			return true;

		case 14:
			return true;

		case 15:
			return true;

		default:
			return false;
		}
	}


	@Override
	public void applyFrame()
	{
		// State 2 jumps straight to the last piece of the current cell instead of picking a frame
		// from animFrames.
		if( (stats[3] == 2) )
		{
			SpriteData data = animations[stats[6]];
			short frame = stats[7];
			byte pieceCount = data.cellLengths[frame];

			frameState[1] = 0;
			frameState[0] = (short) (pieceCount - 1);
		}
		else
		{
			byte row = 0;

			switch( stats[3] )
			{
			case 5:
				row = attackKind;
				break;

			case 6:
				row = 0;
				break;

			case 8:
				deathKind = 0;
				break;
			}

			// Example: state 5 with attackKind 1 facing direction 2 reads animFrames[5][6], which
			// is frame 21.
			super.setFrame( animFrames[stats[3]][(row << 2) + stats[14]] ); //relative frame

			if( stats[3] == 6 && hitState == 2 )
			{
				int backDir = 0;

				//reverses the direction
				switch( stats[14] )
				{
				case 0:
					backDir = 1;
					break;

				case 1:
					backDir = 0;
					break;

				case 2:
					backDir = 3;
					break;

				case 3:
					backDir = 2;
					break;
				}

				// Precomputes the stop point for the backward slide that onKnockback performs
				// while hitState is 2.
				int[] path = Sprite.findFreeTile( backDir, stats[8], stats[9], Sprite.sumPieces(stats[6], stats[7]) );
				stopX = path[0];
				stopY = path[1];
			}
		}
	}


	@Override
	public void onIdle()
	{
		if( pauseTimer > 0 )
		{
			pauseTimer--;
			return;
		}

		if( effectFlags[2] )
			return;

		// A set stats[17] takes priority over chasing or walking.
		if( stats[17] != -1 )
		{
			setState( (short) 15 );
		}
		else if( inRangeOfPlayer() ) //Check if the player is in chase range
		{
			setState( (short) 9 ); //chase
		}
		else
			setState( (short) 1 );
	}


	@Override
	public void onWalk()
	{
		tryMove( stats[14] );

		if( isFrameEnd() )
		{
			//Pick a random direction
			setDirection( (short) Chance.randomInt( 4 ) );

			pauseTimer = 10;
			setState( (short) 0 );
		}
	}

	@Override
	public void onKnockback()
	{
		stateTime++;
		boolean bEnd = false;

		switch( hitState )
		{
		case 0:
			moveLastDir();
			break;

		case 1:
			knockBack();
			break;

		case 2:
			if( isFrameDone() )
			{
				int backDir = 0;

				//reverses the direction
				switch( stats[14] )
				{
				case 0:
					backDir = 1;
					break;

				case 1:
					backDir = 0;
					break;

				case 2:
					backDir = 3;
					break;

				case 3:
					backDir = 2;
					break;
				}

				// The step length comes from the current animation piece, so the slide speed
				// follows the animation.
				int step = Sprite.animations[stats[6]].getPieceStep( stats[7], frameState[0] );

				tryMoveBox( backDir, step, stopX, stopY );
			}

			// After the last piece has shown for more than 20 ticks, each tick gives a
			// Chance.roll(1, 100) chance to end the slide early.
			if( frameState[0] + 1 >= Sprite.animations[stats[6]].cellLengths[stats[7]] && frameState[1] > 20 )
			{
				if( Chance.roll( 1, 100 ) )
					bEnd = true;
			}

			break;
		}

		if( bEnd || ((stateTime > 1) && isFrameEnd()) )
		{
			if( hitState == 2 )
			{
				// Ending the slide on a tile whose flag bit 4 is set kills the monster: it grants
				// experience and enters dying with an effect.
				if( (TileMap.getTileFlags( stats[8], stats[9] ) & 4) == 4 )
				{
					setFlag( 128 );

					GameWorld.player.gainExperience( this );
					setState( (short) 8 );
					effectId = GameWorld.playEffect();
				}
				else
				{
					pauseTimer = 10;
					setState( (short) 0 );
				}
			}
			else
			{
				pauseTimer = 10;
				setState( (short) 0 );
			}

			//Reset the state
			hitState = 0;
		}
	}


	@Override
	public void onAttack()
	{
		if( isFrameDone() )
		{
			moveNormal();

			//move then check if colliding with entity
			if( isHitFrame() && !hitTargets() )
				frameState[1] += getMissTicks();
		}

		if( isFrameEnd() )
		{
			attackCooldown = attrs[27];
			setState( (short) 0 );
		}
	}

	@Override
	public void onParry()
	{
		// tryMove moves by attrs[2], so that value is swapped for the animation's piece step and
		// restored right after.
		short savedSpeed = attrs[2];

		attrs[2] = (short) Sprite.animations[stats[6]].getPieceStep( stats[7], frameState[0] );
		tryMove( getBackDirection() );
		attrs[2] = savedSpeed;

		if( isFrameEnd() )
		{
			// With chance attrs[29] the parry leads straight into an attack, reusing whatever
			// attackKind was last set.
			if( Chance.chance( attrs[29] ) )
			{
				setState( (short) 5 );
			}
			else
				setState( (short) 0 );
		}
	}

	@Override
	public void onDying()
	{
		if( effectId != -1 )
		{
			if( GameWorld.isEffectDone( effectId ) )
			{
				GameWorld.releaseEffect( effectId );
				effectId = -1;
				clearFlag( 16 );
			}
		}

		//Drop items when monster corpses get removed from the tile map
		if( isFrameEnd() && TileMap.getTileFlags( stats[8], stats[9] ) == 0 )
		{
			//reserve corners for corpses and items
			int drop_sX = (stats[8] / TileMap.tileWidth()) * TileMap.tileWidth() + 1;
			int drop_sY = (stats[9] / TileMap.tileHeight()) * TileMap.tileHeight() + 1;

			int drop_cX = drop_sX + TileMap.tileWidth() - 2;
			int drop_cY = drop_sY + TileMap.tileHeight() - 2;

			if( Chance.chance( stats[29] ) && stats[30] >= 0 )
				Pickup.spawn( (byte) -1, stats[30] ).setPosition( (short) drop_sX, (short) drop_sY );

			if( Chance.chance( stats[29] ) )
			{
				//drop attribute
				if( attrs[11] > 0 )
					Pickup.spawn( (byte) 2, attrs[11] ).setPosition( (short) drop_cX, (short) drop_cY );
			}
		}

		super.onDying();
	}


	public void chase()
	{
		stateTime++;

		// The heading is re-aimed at the player on the first chase tick or at a frame end, but
		// only when pauseTicks has run out; attrs[37] then sets the delay before the next re-aim.
		if( (stateTime == 1) || isFrameEnd() )
		{
			if( pauseTicks == 0 )
			{
				setDirection( directionTo( GameWorld.player ) );

				//queue movement
				pauseTicks = (byte) attrs[37];
			}
		}

		tryMove( stats[14] );

		//check if still in chase range
		if( !inRangeOfPlayer() )
		{
			pauseTimer = 15;
			setState( (short) 0 );
		}

		//Check for attack range
		if( inAttackRange() && attackCooldown == 0 )
		{
			//Randomly choose between normal and special attacks
			if( Chance.chance( attrs[26] ) )
			{
				attackKind = 1; //special attack
				setState( (short) 5 );
			}
			else
			{
				attackKind = 0;
				setState( (short) 5 );
			}
		}
	}

	public boolean inRangeOfPlayer()
	{
		return Chance.inFacingArea( Sprite.dirOffset( stats[14] ), stats[8], stats[9], attrs[22], attrs[23], GameWorld.player.stats[8], GameWorld.player.stats[9] );
	}


	public boolean inAttackRange()
	{
		return Chance.inFacingArea( Sprite.dirOffset( stats[14] ), stats[8], stats[9], attrs[24], attrs[25], GameWorld.player.stats[8], GameWorld.player.stats[9] );
	}


	/**
	 * Returns true only if a hero accepted the hit; hits on the support unit shrink its bar by 2
	 * without affecting the result.
	 */
	public boolean hitTargets()
	{
		boolean bCollideUnits = false;

		//NPCs
		for( int t = 0; t < GameWorld.heroes.length; t++ )
		{
			if( !Chance.overlaps( getAttackBox(), GameWorld.heroes[t].getBodyBox() ) )
				continue;

			if( GameWorld.heroes[t].onHitBy( this ) )
				bCollideUnits = true;
		}

		//Support Unit
		if( GameWorld.supportUnit != null && Chance.overlaps( getAttackBox(), GameWorld.supportUnit.getBodyBox() ) )
		{
			GameWorld.supportUnit.setState( (short) 6 );
			SupportUnit.barWidth -= 2;

			if( SupportUnit.barWidth <= 0 )
				GameWorld.supportUnit.setState( (short) 8 );
		}

		return bCollideUnits;
	}

	@Override
	public boolean onHitBy( Sprite attacker )
	{
		if( stats[3] == 7 || stats[3] == 2 || (stats[3] == 6 && super.cooldown > 0) )
			return false;
		if(stats[3] == 11 && attacker.attackKind != 3)
			return false;

		int chance = 0;

		// The counter chance depends on which way the player stands. With attrs[28] = 60 it is 60
		// straight ahead, 20 from behind and 40 from a side; integer division gives 3 and 6 for a
		// value of 10.
		if( directionTo( GameWorld.player ) == stats[14] )
			chance = attrs[28];
		else if( getBackDirection() == directionTo( GameWorld.player ) )
			chance = attrs[28] / 3;
		else
			chance = (attrs[28] / 3) * 2;

		//Monster can counter attack
		if(Chance.chance(chance) && stats[3] != 11 && !effectFlags[2])
		{
			setDirection( directionTo( attacker ) );
			setState( (short) 7 );
			
			if(attacker.attackKind == 6 && attacker.stats[3] != 22)
				attacker.setState( (short) 22 );

			return false;
		}

		// State 11 takes only attackKind 3 hits, checked above, and each such hit removes more
		// than the attrs[4] value.
		if (stats[3] == 11)
		{
			changeHp(-attrs[4]-1);
			addFloatText(attrs[4],null);
			addFloatText(0,"\u4e00\u51fb\u5fc5\u6740");
			if (hasFlag(128))
			{
				GameWorld.player.gainExperience(this);
				setState((short)8);
				onKilled(stats[0]);
			}
			return true;
		}

		return super.onHitBy( attacker );
	}

	
	@Override
	public byte[][] getDataTables(){
		return new byte[][]{validStates, new byte[0]};
	}

	@Override
	public void paint(Graphics g, int x, int y){
		// Draws the active effect in place of the sprite
		if(effectId != -1){
			GameWorld.drawEffect( g, effectId, x, y );
		}else{
			super.paint(g, x, y);
		}
	}

}
