import javax.microedition.lcdui.Graphics;

public class Monster3 extends Sprite {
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
	private int cooldown;
	private int turnTimer;
	private int turnInterval = 75;

	private int startX;
	private int startY;

	private int fallSpeed;

	public Monster3(int kind) {
		this.kind = kind;
	}

	public void initState() {
		values = new short[23];

		stats[14] = stats[14];

		values[2] = stats[15];
		values[8] = stats[20];

		values[21] = stats[22];
		values[22] = 20; // cooldown
	}

	public void applyFrame() {
		byte c = 0;
		switch (stats[3]) {
		case 5:
			c = variant;
			break;
		}

		switch (kind) {
		case 0:
			super.setFrame(stillFrames[stats[3]][(c << 2)
					+ stats[14]]);
			break;
		case 1:
			super.setFrame(ladderFrames[stats[3]][(c << 2)
					+ stats[14]]);
			break;
		case 2:
			super.setFrame(deathFrames[stats[3]][(c << 2)
					+ stats[14]]);
			break;
		case 3:
			super.setFrame(bounceFrames[stats[3]][(c << 2)
					+ stats[14]]);
			break;
		}
	}

	public boolean update() {
		if (cooldown > 0) {
			cooldown--;
		}

		if (super.update()) {
			return true;
		}

		return false;
	}

	public void checkTrigger() {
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
				if (cooldown == 0) {
					startX = stats[8];
					startY = stats[9];
					setState((short) 5);
				}
			}
			break;
		case 3:
			if (isPlayerInRange()) {
				startX = stats[8];
				startY = GameWorld.cameraY
						- 10;
				fallSpeed = 0;

				setState((short) 1);
			}
			break;
		}
	}

	public void fall() {
		startY += values[2];
		startY += fallSpeed;
		fallSpeed += 2;

		if (startY > stats[9]) {
			setState((short) 5);
		}
	}

	public void updateBehaviour() {
		if (kind == 2) {
			startY += values[2];

			if (Chance.intersects(getBoxAt(
					stats[6], (short) 1, (short) 0, (short) startX,
					(short) startY), GameWorld.player.getCollisionBox())) {
				GameWorld.player.onTouch(this);
				setState((short) 0);

				cooldown = values[22];
			} else if (!Chance.contains(startX, startY,
					getActiveArea()[0],
					getActiveArea()[1],
					getActiveArea()[2],
					getActiveArea()[3])) {
				setState((short) 0);

				cooldown = values[22];
			}
		} else {
			if (kind == 0) {
				if (!canMove(stats[14])) {
					setFacing((short) getReverseFacing());
				}

				if (turnTimer++ > turnInterval) {
					setState((short) 8);

					turnTimer = 0;
				}
			}

			if (isWalking()) {
				if (canStep()) {
					if (!this.hitsAnyObject()) {
						frameState[1] += getStepSize();
					}
				}
			}

			if (isAnimationDone()) {
				switch (kind) {
				case 1:
					setState((short) 0);

					cooldown = values[22];
					break;
				case 3:
					setState((short) 2);
					break;
				}
			}
		}
	}

	public void tickBounce() {
		if (kind == 3) {
			if (idleTicks++ > 5) {
				setState((short) 0);
				idleTicks = 0;
			}
		}
	}

	public boolean hitsAnyObject() {
		boolean obstructed = false;

		for (int i = 0; i < GameWorld.obstacles.length; i++) {
			if (Chance.intersects(getHitBox(),
					GameWorld.obstacles[i].getCollisionBox())) {
				if (GameWorld.obstacles[i].onTouch(this)) {
					obstructed = true;
				}
			}
		}

		return obstructed == true;
	}

	public boolean isPlayerInRange() {
		short[] area = getActiveArea();

		return Chance.contains(GameWorld.player.stats[8],
				GameWorld.player.stats[9],
				area[0],
				area[1],
				area[2],
				area[3]);
	}

	public byte[][] getImageData() {
		return new byte[][] {
				Sprite.sharedImage,
				new byte[0] };
	}

	public void render(Graphics g, int xOffset, int yOffset) {
		switch (kind) {
		case 0:
		case 1:
			super.render(g, xOffset, yOffset);
			break;
		case 2:
			super.render(g, xOffset, yOffset);

			if (stats[3] == 5) {
				Sprite.animations[stats[6]]
				        .draw(g,
								1,
								0,
								startX
										- GameWorld.cameraX,
								startY
										- GameWorld.cameraY,
								stats[14] == 1);
			}
			break;
		case 3:
			super.render(g, xOffset, yOffset);

			if (stats[3] == 1) {
				Sprite.animations[stats[6]]
						.draw(g,
								1,
								frameState[0],
								startX
										- GameWorld.cameraX,
								startY
										- GameWorld.cameraY,
								stats[14] == 1);
			}
			break;
		}
	}
}
