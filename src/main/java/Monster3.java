/*
 * Runs a hostile monster whose behaviour depends on a kind number from 0 to 3, driven by the
 * Sprite state machine through the onIdle, onWalk, onAttack and onStill hooks. Kind 0 charges back
 * and forth while attacking. Kind 1 attacks in place with a cooldown. Kind 2 fires a falling shot
 * that hits the player. Kind 3 drops a shot from above the camera that strikes on landing. The
 * shot position (shotX, shotY) and attackCooldown carry state between hooks, and paint draws the
 * shot for kinds 2 and 3.
 */
import javax.microedition.lcdui.Graphics;

public class Monster3 extends Sprite {
	/**
	 * Frame tables, one per kind, indexed by state (stats[3]) and then by row*4 + facing
	 * (stats[14]); only ladderFrames state 5 and bounceFrames states 2, 5 and 8 pick a frame other
	 * than 0.
	 */
	public static final short[][] stillFrames = {
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, };
	public static final short[][] ladderFrames = {
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 1, 1, 1, 1 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, };
	public static final short[][] deathFrames = {
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, };
	public static final short[][] bounceFrames = {
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 3, 3, 3, 3 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 2, 2, 2, 2 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 3, 3, 3, 3 }, };
	private int kind;

	private int idleTicks;
	private int attackCooldown;
	private int walkTicks;
	/**
	 * Number of attack ticks kind 0 spends moving before it switches to state 8.
	 */
	private int walkLimit = 75;

	/**
	 * World position of the shot drawn and hit-tested by kinds 2 and 3; it is set in onIdle when
	 * the player comes into range.
	 */
	private int shotX;
	private int shotY;

	private int fallSpeed;

	public Monster3(int kind) {
		this.kind = kind;
	}

	public void initState() {
		attrs = new short[23];


		// attrs[2] is the per-tick downward step of the shot, and attrs[22] is the cooldown
		// restored after each attack by kinds 1 and 2.
		attrs[2] = stats[15];
		attrs[8] = stats[20];

		attrs[21] = stats[22];
		attrs[22] = 20; // cooldown
	}

	public void applyFrame() {
		// The row is only nonzero in the attack state, where attackKind picks the group of four
		// facings; e.g. row 0, facing 2 gives column 2.
		byte row = 0;
		switch (stats[3]) {
		case 5:
			row = attackKind;
			break;
		}

		switch (kind) {
		case 0:
			super.setFrame(stillFrames[stats[3]][(row << 2)
					+ stats[14]]);
			break;
		case 1:
			super.setFrame(ladderFrames[stats[3]][(row << 2)
					+ stats[14]]);
			break;
		case 2:
			super.setFrame(deathFrames[stats[3]][(row << 2)
					+ stats[14]]);
			break;
		case 3:
			super.setFrame(bounceFrames[stats[3]][(row << 2)
					+ stats[14]]);
			break;
		}
	}

	public boolean update() {
		// Counted down before the base update, so the cooldown also elapses on ticks where the
		// base update returns early.
		if (attackCooldown > 0) {
			attackCooldown--;
		}

		if (super.update()) {
			return true;
		}

		return false;
	}

	public void onIdle() {
		switch (kind) {
		case 0:
			if (isPlayerInRange()) {
				setFlag(16);

				setState((short) 5);
			}
			break;
		case 1:
		case 2:
			if (isPlayerInRange()) {
				if (attackCooldown == 0) {
					shotX = stats[8];
					shotY = stats[9];
					setState((short) 5);
				}
			}
			break;
		case 3:
			if (isPlayerInRange()) {
				shotX = stats[8];
				// The shot starts 10 pixels above the top of the camera, so it falls into view
				// from off screen.
				shotY = GameWorld.cameraY
						- 10;
				fallSpeed = 0;

				setState((short) 1);
			}
			break;
		}
	}

	public void onWalk() {
		// The fall accelerates: with attrs[2] = 3 the shot moves 3, 5, 7 and so on per tick,
		// because fallSpeed grows by 2 after each step.
		shotY += attrs[2];
		shotY += fallSpeed;
		fallSpeed += 2;

		// Once the shot passes the monster's own y, the monster enters the attack state, which
		// plays the impact animation.
		if (shotY > stats[9]) {
			setState((short) 5);
		}
	}

	public void onAttack() {
		if (kind == 2) {
			// The shot moves down each tick; it ends on touching the player or on leaving the
			// monster's box, and either way the monster returns to state 0 with the cooldown
			// restored.
			shotY += attrs[2];

			if (Chance.overlaps(computeRect(
					stats[6], (short) 1, (short) 0, (short) shotX,
					(short) shotY), GameWorld.player.getBodyBox())) {
				GameWorld.player.onHitBy(this);
				setState((short) 0);

				attackCooldown = attrs[22];
			} else if (!Chance.pointInRect(shotX, shotY,
					getBox()[0],
					getBox()[1],
					getBox()[2],
					getBox()[3])) {
				setState((short) 0);

				attackCooldown = attrs[22];
			}
		} else {
			if (kind == 0) {
				if (!tryMove(stats[14])) {
					setDirection(getBackDirection());
				}

				// The post-increment means the switch happens on the 77th tick, when walkTicks is
				// 76, and the counter then restarts.
				if (walkTicks++ > walkLimit) {
					setState((short) 8);

					walkTicks = 0;
				}
			}

			if (isFrameDone()) {
				if (isHitFrame()) {
					if (!this.hitTargets()) {
						// A swing that hits no one lengthens the current frame by getMissTicks,
						// slowing the attack after a miss.
						frameState[1] += getMissTicks();
					}
				}
			}

			if (isFrameEnd()) {
				switch (kind) {
				case 1:
					setState((short) 0);

					attackCooldown = attrs[22];
					break;
				case 3:
					setState((short) 2);
					break;
				}
			}
		}
	}

	public void onStill() {
		if (kind == 3) {
			// Returns kind 3 to state 0 on the seventh call, when idleTicks is 6.
			if (idleTicks++ > 5) {
				setState((short) 0);
				idleTicks = 0;
			}
		}
	}

	public boolean hitTargets() {
		boolean hit = false;

		for (int i = 0; i < GameWorld.heroes.length; i++) {
			// Every hero under the attack box receives the hit; the result is true if at least one
			// onHitBy call accepts it.
			if (Chance.overlaps(getAttackBox(),
					GameWorld.heroes[i].getBodyBox())) {
				if (GameWorld.heroes[i].onHitBy(this)) {
					hit = true;
				}
			}
		}

		return hit;
	}

	public boolean isPlayerInRange() {
		short[] area = getBox();

		// The player's position is tested against this monster's box, the same area kind 2 uses to
		// bound its shot.
		return Chance.pointInRect(GameWorld.player.stats[8],
				GameWorld.player.stats[9],
				area[0],
				area[1],
				area[2],
				area[3]);
	}

	public byte[][] getDataTables() {
		return new byte[][] {
				Sprite.validStates,
				new byte[0] };
	}

	public void paint(Graphics g, int xOffset, int yOffset) {
		switch (kind) {
		case 0:
		case 1:
			super.paint(g, xOffset, yOffset);
			break;
		case 2:
			super.paint(g, xOffset, yOffset);

			// Draws the shot at its world position minus the camera, mirrored when the monster
			// faces direction 1, and only while attacking.
			if (stats[3] == 5) {
				Sprite.animations[stats[6]]
				        .paintFrame(g,
								1,
								0,
								shotX
										- GameWorld.cameraX,
								shotY
										- GameWorld.cameraY,
								stats[14] == 1);
			}
			break;
		case 3:
			super.paint(g, xOffset, yOffset);

			if (stats[3] == 1) {
				Sprite.animations[stats[6]]
						.paintFrame(g,
								1,
								frameState[0],
								shotX
										- GameWorld.cameraX,
								shotY
										- GameWorld.cameraY,
								stats[14] == 1);
			}
			break;
		}
	}
}
