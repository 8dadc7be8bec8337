import javax.microedition.lcdui.Graphics;

public class Monster extends Sprite
{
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

	private int cooldown;

	private int pauseTimer;

	public static final short spriteOffsets[] =
		{
				128, 0, 192, 64,
		};


	@Override
	public void loadStats()
	{
		values = new short[38];

		stats[14] = stats[14];
		values[2] = stats[16];

		values[5] = stats[15];
		values[4] = stats[15];

		values[8] = stats[24];

		values[27] = stats[39]; //attack cooldown

		values[24] = stats[23];
		values[25] = stats[22];
		values[22] = stats[19];
		values[23] = stats[18];

		values[28] = stats[40];

		values[9] = stats[25];

		values[29] = stats[28];

		values[21] = stats[33];
		values[26] = stats[26];

		values[36] = stats[21];
		values[35] = stats[20];

		values[37] = stats[41];

		values[11] = stats[31];
		values[10] = stats[32];

		values[19] = stats[42];
		values[20] = stats[43];

		switch( stats[35] )
		{
		case 0:
			values[12] = stats[34];
			values[14] = -1;
			values[13] = -1;
			break;

		case 1:
			values[12] = -1;
			values[14] = -1;
			values[13] = stats[34];
			break;

		case 2:
			values[12] = -1;
			values[14] = stats[34];
			values[13] = -1;
			break;

		default:
			break;
		}

		values[18] = stats[36];

		switch( stats[37] )
		{
		case 3:
			values[15] = stats[38];
			values[16] = -1;
			values[17] = -1;
			break;

		case 4:
			values[16] = stats[38];
			values[15] = -1;
			values[17] = -1;
			break;

		case 5:
			values[17] = stats[38];
			values[15] = -1;
			values[16] = -1;
			break;

		default:
			break;
		}
	}


	@Override
	public boolean updateAi()
	{
		if( cooldown > 0 )
			cooldown--;

		if( super.updateAi() )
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
	public void applyAnimFrame()
	{
		if( (stats[3] == 2) )
		{
			SpriteData data = allSpriteData[stats[6]];
			short s_dir = stats[7];
			byte slotLength = data.cellLengths[s_dir];

			frameState[1] = 0;
			frameState[0] = (short) (slotLength - 1);
		}
		else
		{
			byte temp = 0;

			switch( stats[3] )
			{
			case 5:
				temp = variant;
				break;

			case 6:
				temp = 0;
				break;

			case 8:
				subFrame = 0;
				break;
			}

			super.setAnimation( animFrames[stats[3]][(temp << 2) + stats[14]] ); //relative frame

			if( stats[3] == 6 && hitState == 1 )
			{
				int tempDir = 0;

				//reverses the direction
				switch( stats[14] )
				{
				case 0:
					tempDir = 1;
					break;

				case 1:
					tempDir = 0;
					break;

				case 2:
					tempDir = 3;
					break;

				case 3:
					tempDir = 2;
					break;
				}

				int[] rleInfo = getStrikeOffset( tempDir, stats[8], stats[9], getCellInfo(stats[6], stats[7]) );
				ticks = rleInfo[0];
				frameCount = rleInfo[1];
			}
		}
	}


	@Override
	public void decideAction()
	{
		if( pauseTimer > 0 )
		{
			pauseTimer--;
			return;
		}

		if( effectActive[2] )
			return;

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
	public void rest()
	{
		updateAnimation( stats[14] );

		if( isAnimationDone() )
		{
			//Pick a random direction
			setDirection( (short) Chance.randomInt( 4 ) );

			pauseTimer = 10;
			setState( (short) 0 );
		}
	}

	@Override
	public void act()
	{
		stateTime++;
		boolean bEnd = false;

		switch( hitState )
		{
		case 0:
			beginHit();
			break;

		case 1:
			continueHit();
			break;

		case 2:
			if( isFrameReady() )
			{
				int tempDir = 0;

				//reverses the direction
				switch( stats[14] )
				{
				case 0:
					tempDir = 1;
					break;

				case 1:
					tempDir = 0;
					break;

				case 2:
					tempDir = 3;
					break;

				case 3:
					tempDir = 2;
					break;
				}

				int totalPieces = Sprite.allSpriteData[stats[6]].getPieceSlotC( stats[7], frameState[0] );

				emitPieces( tempDir, totalPieces, ticks, frameCount );
			}

			if( frameState[0] + 1 >= Sprite.allSpriteData[stats[6]].cellLengths[stats[7]] && frameState[1] > 20 )
			{
				if( Chance.roll( 1, 100 ) )
					bEnd = true;
			}

			break;
		}

		if( bEnd || ((stateTime > 1) && isAnimationDone()) )
		{
			if( hitState == 1 )
			{
				if( (TileMap.getTileFlags( stats[8], stats[9] ) & 4) == 4 )
				{
					markLifeState( 128 );

					GameWorld.player.addKill( this );
					setState( (short) 8 );
					effectId = GameWorld.newEffect();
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
	public void tickMove()
	{
		if( isFrameReady() )
		{
			move();

			//move then check if colliding with entity
			if( canMove() && !hitTargets() )
				frameState[1] += getSpeed();
		}

		if( isAnimationDone() )
		{
			cooldown = values[27];
			setState( (short) 0 );
		}
	}

	@Override
	public void evaluateDamage()
	{
		short tempCombatDamage = values[2];

		values[2] = (short) Sprite.allSpriteData[stats[6]].getPieceSlotC( stats[7], frameState[0] );
		updateAnimation( getMoveDirection() );
		values[2] = tempCombatDamage;

		if( isAnimationDone() )
		{
			if( Chance.percent( values[29] ) )
			{
				setState( (short) 5 );
			}
			else
				setState( (short) 0 );
		}
	}

	@Override
	public void updateEffects()
	{
		if( effectId != -1 )
		{
			if( GameWorld.isEffectFinished( effectId ) )
			{
				GameWorld.releaseEffect( effectId );
				effectId = -1;
				updateLifeState( 16 );
			}
		}

		//Drop items when monster corpses get removed from the tile map
		if( isAnimationDone() && TileMap.getTileFlags( stats[8], stats[9] ) == 0 )
		{
			//reserve corners for corpses and items
			int drop_sX = (stats[8] / TileMap.getCellWidth()) * TileMap.getCellWidth() + 1;
			int drop_sY = (stats[9] / TileMap.getCellHeight()) * TileMap.getCellHeight() + 1;

			int drop_cX = drop_sX + TileMap.getCellWidth() - 2;
			int drop_cY = drop_sY + TileMap.getCellWidth() - 2;

			if( Chance.percent( stats[29] ) && stats[30] >= 0 )
				Pickup.spawn( (byte) -1, stats[30] ).setPosition( (short) drop_sX, (short) drop_sY );

			if( Chance.percent( stats[29] ) )
			{
				//drop attribute
				if( values[11] > 0 )
					Pickup.spawn( (byte) 2, values[11] ).setPosition( (short) drop_cX, (short) drop_cY );
			}
		}

		super.updateEffects();
	}


	public void chase()
	{
		stateTime++;

		if( (stateTime == 1) || isAnimationDone() )
		{
			if( pauseTicks == 0 )
			{
				setDirection( directionTo( GameWorld.player ) );

				//queue movement
				pauseTicks = (byte) values[37];
			}
		}

		updateAnimation( stats[14] );

		//check if still in chase range
		if( !inRangeOfPlayer() )
		{
			pauseTimer = 15;
			setState( (short) 0 );
		}

		//Check for attack range
		if( inAttackRange() && cooldown == 0 )
		{
			//Randomly choose between normal and special attacks
			if( Chance.percent( 26 ) )
			{
				variant = 1; //special attack
				setState( (short) 5 );
			}
			else
			{
				variant = 0;
				setState( (short) 5 );
			}
		}
	}

	public boolean inRangeOfPlayer()
	{
		return Chance.inRange( rangeDirection( stats[14] ), stats[8], stats[9], values[22], values[23], GameWorld.player.stats[8], GameWorld.player.stats[9] );
	}


	public boolean inAttackRange()
	{
		return Chance.inRange( rangeDirection( stats[14] ), stats[8], stats[9], values[24], values[25], GameWorld.player.stats[8], GameWorld.player.stats[9] );
	}


	public boolean hitTargets()
	{
		boolean bCollideUnits = false;

		//NPCs
		for( int t = 0; t < GameWorld.npcs.length; t++ )
		{
			if( !Chance.overlaps( getAttackBox(), GameWorld.npcs[t].getBodyBox() ) )
				continue;

			if( GameWorld.npcs[t].tryAttack( this ) )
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

		return bCollideUnits == true;
	}

	@Override
	public boolean tryAttack( Sprite e )
	{
		if( stats[3] == 7 || stats[3] == 2 || (stats[3] == 6 && hitRecovery > 0) )
			return false;
		if(stats[3] == 11 && e.variant != 3)
			return false;

		int chance = 0;

		if( directionTo( GameWorld.player ) == stats[14] )
			chance = values[28];
		else if( getMoveDirection() == directionTo( GameWorld.player ) )
			chance = values[28] / 3;
		else
			chance = (values[28] / 3) * 2;

		//Monster can counter attack
		if(Chance.percent(chance) && stats[3] != 11 && !effectActive[2])
		{
			setDirection( directionTo( e ) );
			setState( (short) 7 );
			
			if(e.variant == 6 && e.stats[3] != 22)
				e.setState( (short) 22 );

			return false;
		}

		if (stats[3] == 11)
		{
			changeHp(-values[4]-1);
			showDamage(values[4],null);
			showDamage(0,"\u4e00\u51fb\u5fc5\u6740");
			if (hasLifeState(128))
			{
				GameWorld.player.addKill(this);
				setState((short)8);
				grantReward(stats[0]);
			}
			return true;
		}

		return super.tryAttack( e );
	}

	
	@Override
	public byte[][] getStateTables(){
		return new byte[][]{baseStateTable, new byte[0]};
	}

	@Override
	public void paint3(Graphics g, int x, int y){
		// Draws the active effect in place of the sprite
		if(effectId != -1){
			GameWorld.drawEffect( g, effectId, x, y );
		}else{
			super.paint3(g, x, y);
		}
	}

}
