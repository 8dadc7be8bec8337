/*
 * Manages collectible units dropped into free slots of GameWorld.units: an item picked at random,
 * an item by id, or gold. spawn fills in the unit's stats and chooses the kind and frame. Each
 * update checks whether the player is within one tile on both axes, then grants the reward and
 * frees the slot. An unclaimed pickup clears its slot once its lifetime runs out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Pickup extends Sprite {
	/**
	 * Chosen in spawn: kind -1 from the caller gives 0 or 1, and 2 gives gold.
	 */
	private int kind; // 0 = item, 1 = item by id, 2 = gold
	private Item item;

	/**
	 * For kind 1 it is the item id parsed from randomDrop's output list; for gold it is the sum.
	 */
	private short amount;

	private int lifetime = 10000;

	/**
	 * Ensures the full-inventory message is shown at most once for this pickup, however long the
	 * player stands on it.
	 */
	private boolean fullWarned;

	public static final Pickup spawn(byte kind, int kindId) {
		// Returns null when GameWorld has no free unit slot.
		int index = GameWorld.findFreeSlot();
		if (index == -1) {
			return null;
		}
		Pickup pickup = new Pickup();
		GameWorld.units[index] = pickup;
		pickup.stats = new short[15];
		// unitType
		pickup.stats[0] = 4;
		// unitNumber
		pickup.stats[1] = (short) index;
		// The same defaults appear in defaultAttributes; stats[7] is replaced below with a frame
		// that shows what was dropped.
		pickup.stats[4] = 0;
		pickup.stats[5] = -1;
		pickup.stats[6] = (short) GameWorld.spriteIds[4];
		pickup.stats[7] = 0;
		// x
		pickup.stats[8] = 0;
		// y
		pickup.stats[9] = 0;
		pickup.setFlag(8);
		pickup.setFlag(16);
		pickup.fullWarned = true;

		boolean result = true;

		if (pickup != null) {
			switch (kind) {
			case -1: // item
				Vector list = new Vector();
				pickup.item = Item.randomDrop(kindId, list);
				// An id written into the list by randomDrop makes this a kind 1 pickup, and that
				// id is used as the amount.
				if (list.size() > 0) {
					pickup.amount = (short) Integer.parseInt((String) list
							.elementAt(0));
					pickup.stats[7] = 12;
					pickup.kind = 1;
				} else if (pickup.item != null) {
					pickup.item = Item.randomDrop(kindId, null);
					switch (pickup.item.getKind()) {
					case 0:
						pickup.stats[7] = 8;
						break;
					case 1:
						pickup.stats[7] = 9;
						break;
					case 2:
						pickup.stats[7] = 10;
						break;
					case 3:
						pickup.stats[7] = 11;
						break;
					}
					pickup.kind = 0;
				} else {
					// With no drop at all, the slot taken above is freed and null is returned.
					result = false;
				}
				break;
			case 2: // gold
				pickup.amount = (short) kindId;
				pickup.stats[7] = 13;
				pickup.kind = 2;
				break;
			}

			if (result) {
				return pickup;
			}
		}
		GameWorld.units[index] = null;
		return null;
	}

	public void initState() {

	}

	public void applyFrame() {

	}

	public boolean update() {
		boolean unitDestroyed = false;

		boolean pickedUp = false;

		// The pickup range is strictly under one tile width and one tile height from the player's
		// position.
		if (Math.abs(getPlayer().stats[8] - stats[8]) < TileMap.tileWidth()
				&& Math.abs(getPlayer().stats[9] - stats[9]) < TileMap.tileHeight()) {
			// pick up
			switch (kind) {
			case 0: // item
				pickedUp = getPlayer().addItem(item);
				if (pickedUp) {
					getPlayer().addFloatText(0,
							item.getName());
				}
				break;
			case 1:
				pickedUp = getPlayer().addItemCount(amount, 1);
				if (pickedUp) {
					getPlayer().addFloatText(0,
							Item.itemDescriptions[amount][0]);
				}
				break;
			case 2: // gold
				pickedUp = getPlayer().addGold(amount);
				if (pickedUp) {
					getPlayer().addFloatText(0,
							"\u91d1\u94b1" + amount);
				}
				break;
			}

			if (!pickedUp && fullWarned) {
				GameWorld.player.addFloatText(0,
						"\u88c5\u5907\u680f\u5df2\u6ee1\uff01");
				fullWarned = false;
			} else if (pickedUp) {
				unitDestroyed = true;
			}
		}

		// Starting at 10000, the post-decrement first sees -1 on the 10002nd update, which then
		// removes the pickup.
		if (lifetime-- < 0) {
			unitDestroyed = true;
		}

		if (unitDestroyed) {
			// The slot comes from stats[1], which spawn set to this unit's index.
			GameWorld.units[stats[1]] = null;
		}

		return true;
	}

	public PlayerHero getPlayer() {
		return GameWorld.player;
	}

	public byte[][] getDataTables() {
		return null;
	}

	public void paint(Graphics g, int x, int y) {

		super.paint(g, x, y);

	}

	private static final short[] defaultAttributes = new short[15];
	static {
		defaultAttributes[4] = 0;
		defaultAttributes[5] = -1;
		defaultAttributes[6] = (short) GameWorld.spriteIds[4];
		defaultAttributes[7] = 0;
		defaultAttributes[8] = 0;
		defaultAttributes[9] = 0;

	}
}
