/**
 * Provides invisible map zones that hand control to a scripted sequence. Kind 0 defers to
 * checkTrigger and returns false on ticks when that reports true. Kind 1, when it is not already
 * the focus and is either locked or has the player inside its box, makes itself GameWorld.focus.
 * It then sets the track index and target from stats[1], resets worldTime, puts every hero with
 * flag 8 back into idle and resets the keys. All other ticks return true.
 */
public class TriggerZone
extends Sprite {
    public int kind;
    public boolean locked = false;

    @Override
    public void initState() {
    }

    @Override
    public void applyFrame() {
    }

    public TriggerZone(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean update() {
        short[] box;
        if (this.kind == 0 && this.checkTrigger()) {
            return false;
        }
        if (this.kind == 1 && GameWorld.focus != this) {
            Sprite player = GameWorld.player;
            box = this.getBox();
            if (this.locked || Chance.pointInRect(player.stats[8], player.stats[9], box[0], box[1], box[2], box[3])) {
                // Any zone that was already the focus has its frameSet cleared to -1 before this
                // one takes over.
                if (GameWorld.focus != null && GameWorld.focus != this) {
                    GameWorld.focus.frameSet = -1;
                    this.setFlag(256);
                }
                GameWorld.trackIndex = GameWorld.findIndex(super.stats[1]);
                GameWorld.targetId = super.stats[1];
                GameWorld.focus = this;
                GameWorld.worldTime = -1;
                for (int i = 0; i < GameWorld.heroes.length; ++i) {
                    if (!GameWorld.heroes[i].hasFlag(8)) continue;
                    GameWorld.heroes[i].setState((short)0);
                }
                KeyState.reset();
                return true;
            }
        }
        return true;
    }

    @Override
    public byte[][] getDataTables() {
        if (this.kind == 1) {
            return new byte[][]{Sprite.validStates, new byte[0]};
        }
        return null;
    }
}
