/*
 * Keeps a fixed pool of 40 projectiles; attributes[0] holds a slot's index while active and -1
 * while free. updateAll advances each live one: it plays the animation, tests the hit box against
 * heroes or units according to bit flags in attributes[2], then moves it by a velocity that gains
 * acceleration every tick. While it moves, layer 3 of the TileMap cell under it holds a marker,
 * which is cleared on every move and on destroy. finish either frees the slot at once or switches
 * to an end animation that plays out before destroy.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile {
	/**
	 * Indices used here: 0 slot, 1 ending phase, 2 flags, 3 animation, 4 action, 5 end action or
	 * -1, 6-7 position, 8 speed, 9 acceleration, 10-11 velocity, 12-13 acceleration vector, 14-15
	 * angle.
	 */
	public int[] attributes = new int[18];

	private String label;

	private Sprite owner;

	public short[] frameState = new short[2];

	public static Projectile[] pool = new Projectile[40];
	private static int lowestFreeIndex = 0;
	public static int activeCount = 0;

	static {
		int i = pool.length;
		while (i-- > 0) {
			pool[i] = new Projectile();
			pool[i].attributes[0] = -1;
		}
	}

	public Projectile() {
	}

	public static void destroyAll() {
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].attributes[0] >= 0) {
				pool[i].destroy();
			}
		}
	}

	public void finish() {
		// With an end action, the projectile keeps its slot; setting attributes[1] makes updateAll
		// only animate it until the end action finishes, and then destroy it.
		if (attributes[5] == -1) {
			destroy();
		} else {
			attributes[4] = attributes[5];
			attributes[1] = 1;
		}
	}

	private void destroy() {
		// Keeps lowestFreeIndex at or below any slot freed here.
		if (attributes[0] < lowestFreeIndex) {
			lowestFreeIndex = attributes[0];

			if (attributes[0] < 0) {
				System.out.println("destroy(): error!");
			}
		}
		attributes[0] = -1;
		label = null;
		owner = null;
		activeCount--;
		// Clears the marker this projectile left in map layer 3 at its current position.
		TileMap.setCell((byte) 3,
				attributes[6], attributes[7], (byte) 0);
	}

	private boolean isFrameEnd() {
		// The animation cursor is back at frame 0 with no time left, which marks the end of the
		// current action.
		if (frameState[0] == 0 && frameState[1] == 0) {
			return true;
		}
		return false;
	}

	private void animate() {
		Sprite.animations[attributes[3]]
				.advanceCursor((short) attributes[4], frameState);
	}

	public void render(Graphics g, int xOffset, int yOffset) {
		Sprite.animations[attributes[3]].paintFrame(g,
				attributes[4], frameState[0],
				xOffset, yOffset, (attributes[2] & 0x20) == 32);
	}

	public static void updateAll() {
		short[] cBox;
		boolean finished = false;

		Sprite collider = null;
		int k = pool.length;
		while (k-- > 0) {
			if (pool[k].attributes[0] >= 0) {
				Projectile proj = pool[k];

				// BEGIN ANIMATION-RELATED
				proj.animate();

				if (proj.attributes[1] == 1) {
					if (proj.isFrameEnd()) {
						proj.destroy();
					}
					continue;
				}
				// END ANIMATION-RELATED

				finished = false;
				cBox = Sprite.animations[proj.attributes[3]]
						.getFrameBox((byte) 2, proj.attributes[4],
								proj.frameState[0]);

				Chance.offsetRect(cBox, proj.attributes[6],
						proj.attributes[7]);

				// do collision detection
				if ((proj.attributes[2] & 4) == 4) {
					for (int i = 0; i < GameWorld.heroes.length; i++) {
						if (Chance.overlaps(cBox, GameWorld.heroes[i].getBodyBox()) && (GameWorld.heroes[i].onHitBy(proj.owner))) {
							if ((proj.attributes[2] & 0x40) != 64) {
								finished = true;
							}
							
						}
					}
				}
				// Bits 8 and 16 make it hit units whose type has bit 1 set in typeFlags and that
				// lack flag 128; a non-piercing projectile stops at the first accepted hit.
				if ((proj.attributes[2] & 8) == 8
						|| (proj.attributes[2] & 0x10) == 16) {
					collider = null;
					for (int i = 0; i < GameWorld.activeUnitCount; i++) {
						collider = GameWorld.units[GameWorld.activeUnits[i]];
						if (collider != null) {
							if (!collider.hasFlag(128)
									|| !collider
											.hasFlag(256)) {
								if ((GameWorld.typeFlags[collider.stats[0]] & 1) == 1) {
									if (!collider.hasFlag(128)) {
										if (Chance.overlaps(cBox,
												collider.getBodyBox())) {
											if (collider.onHitBy(proj.owner)) {
												if ((proj.attributes[2] & 0x40) != 64) {
													finished = true;
													break;
												}
											}
										}
									}
								}
							}
						}
					}
					collider = null;
				}
				// A piercing projectile ends when its animation completes, not on a hit.
				if ((proj.attributes[2] & 0x40) == 64) {
					if (proj.isFrameEnd()) {
						finished = true;
					}
				}

				if (!finished) {
					// Homing: each tick the angle to the player is measured again, and both speed
					// and acceleration are pointed along it.
					if ((proj.attributes[2] & 0x100) == 256) {
						// aim at the player
						int distX = GameWorld.player.stats[8]
								- proj.attributes[6];
						int distY = GameWorld.player.stats[9]
								- proj.attributes[7];
						int angle = Chance.angleOf(distX, distY);

						proj.attributes[14] = angle;
						proj.attributes[15] = angle;

						int accel = proj.attributes[9];
						int speed = proj.attributes[8];

						proj.attributes[12] = Chance.offsetX(accel, angle);
						proj.attributes[13] = Chance.offsetY(accel, angle);

						proj.attributes[10] = Chance.offsetX(speed, angle);
						proj.attributes[11] = Chance.offsetY(speed, angle);
					}

					int baseX = proj.attributes[6];
					int baseY = proj.attributes[7];

					// The move uses the current velocity, and acceleration is added afterwards;
					// e.g. x 10, velocity 3, acceleration 1 moves to 13 with velocity 4.
					int nextX = baseX + proj.attributes[10];
					int nextY = baseY + proj.attributes[11];

					proj.attributes[10] += proj.attributes[12];
					proj.attributes[11] += proj.attributes[13];

					if (Chance.pointInRect(nextX, nextY, GameWorld.worldBounds[0],
							GameWorld.worldBounds[1], GameWorld.worldBounds[2],
							GameWorld.worldBounds[3])

					) {
						// Inside the world, the projectile moves if bit 1 is set, or if bit 2 is
						// set and the target tile has no flags; otherwise it finishes.
						if (((proj.attributes[2] & 1) != 1)
								&& (((proj.attributes[2] & 2) != 2) || (TileMap
										.getTileFlags(nextX, nextY) != 0))) {
							proj.finish();
						} else {
							TileMap.setCell(
									(byte) 3,
									proj.attributes[6],
									proj.attributes[7],
									(byte) 0);
							proj.attributes[6] = nextX;
							proj.attributes[7] = nextY;
							// The marker is the slot index minus 127 as a byte: slot 0 gives -127
							// and slot 39 gives -88.
							TileMap
									.setCell(
											(byte) 3,
											proj.attributes[6],
											proj.attributes[7],
											(byte) (proj.attributes[0] - 127));
						}
					} else {
						proj.finish();
					}
				} else {
					proj.finish();
				}

			}
			collider = null;
		}
	}

}
