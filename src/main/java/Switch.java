/**
 * Runs a switch object in one of two modes: mode 0 is a lever the player uses while facing it
 * within one tile and pressing a key, and mode 1 is destroyed by being hit. Both modes enter state
 * 8; onDying may drop an item and gold when the animation ends, after which mode 0 goes to state 2
 * and mode 1 marks itself with flag 128 and calls the base onDying. Frames come from frameTableA
 * or frameTableB, indexed by state and facing.
 */
public class Switch extends Sprite {
	public static final short[][] frameTableA = {
			{ 0, 0, 0, 0 },
			new short[0],
			{ 1, 1, 1, 1 },
			{ 1, 1, 1, 1 },
			new short[0],
			new short[0],
			new short[0],
			new short[0],
			{ 1, 1, 1, 1 },

	};
	public static final short[][] frameTableB = {
			{ 0, 0, 0, 0 },
			new short[0],
			new short[0],
			new short[0],
			new short[0],
			new short[0],
			new short[0],
			new short[0],
			{ 1, 1, 1, 1 },

	};

	private int mode;

	public Switch(int mode) {
		this.mode = mode;
	}

	public void initState() {
		attrs = new short[21];

	}

	public void applyFrame() {
		switch (mode) {
		case 0:
			super.setFrame(frameTableA[stats[3]][stats[14]]);
			break;
		case 1:
			super.setFrame(frameTableB[stats[3]][stats[14]]);
			break;
		}
	}

	public void onIdle() {
		if (mode == 0) {
			// Only the facing pairs (2,3), (3,2), (1,0) and (0,1) of relation and player direction
			// let the player use the switch.
			short relation = directionTo(getPlayer());
			short playerFacing = getPlayer().stats[14];

			// the player must face the switch
			if ((relation == 2 && playerFacing == 3)
					|| (relation == 3 && playerFacing == 2)
					|| (relation == 1 && playerFacing == 0)
					|| (relation == 0 && playerFacing == 1)) {
				int dx = Math.abs(stats[8] - getPlayer().stats[8]);
				int dy = Math.abs(stats[9] - getPlayer().stats[9]);

				if (dx > TileMap.tileWidth() || dy > TileMap.tileHeight()) {
					return;
				}

				if (KeyState
						.isPressedOrNone(16384)) {
					// The key state is reset so the same press does not trigger anything else.
					KeyState.reset();
					setState((short) 8);
					setAux((short) 50);
				}
			}
		}
	}

	public void onDying() {
		stateTime++;

		if (isFrameEnd()) {
			// The position is snapped down to its tile and moved in by 1 pixel; dropX and dropY
			// are the far corner 1 pixel inside. E.g. width 16 and x 37 give 33 and 47.
			int tileX = (stats[8] / TileMap.tileWidth()) * TileMap.tileWidth();
			int tileY = (stats[9] / TileMap.tileHeight()) * TileMap.tileHeight();

			tileX++;
			tileY++;

			int tileW = TileMap.tileWidth();
			int tileH = TileMap.tileHeight();

			int dropX = tileX + tileW - 2;
			int dropY = tileY + tileH - 2;

			// Each drop rolls its own chance from stats[15]; the item needs stats[16] >= 0 and the
			// gold needs stats[17] > 0.
			if (Chance.chance(stats[15])) {
				if (stats[16] >= 0) {
					Pickup drop = Pickup.spawn((byte) -1, stats[16]);
					if (drop != null) {
						drop.setPosition((short) tileX, (short) tileY);
					}
				}
			}

			if (Chance.chance(stats[15])) {
				if (stats[17] > 0) {
					Pickup drop = Pickup.spawn((byte) 2, stats[17]);
					if (drop != null) {
						drop.setPosition((short) dropX, (short) dropY);
					}
				}
			}
		}

		if (mode == 0) {
			setState((short) 2);
		} else {
			setFlag(128);
			super.onDying();
		}
	}

	/**
	 * Mode 0 ignores hits, and a switch already in state 8 refuses more, so a projectile that is
	 * not piercing passes through.
	 */
	public boolean onHitBy(Sprite attacker) {
		if (mode == 0) {
			return false;
		}

		if (stats[3] == 8) {
			return false;
		}

		setState((short) 8);
		return true;
	}

	public Sprite getPlayer() {
		return GameWorld.player;
	}

	public byte[][] getDataTables() {
		return new byte[][] {
				Sprite.validStates,
				new byte[0] };
	}

}
