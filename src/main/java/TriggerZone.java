public class TriggerZone
extends Sprite {
    public int phase;
    public boolean locked = false;

    @Override
    public void initTable() {
    }

    @Override
    public void applyFrame() {
    }

    public TriggerZone(int phase) {
        this.phase = phase;
    }

    @Override
    public boolean update() {
        short[] box;
        if (this.phase == 0 && this.hasContact()) {
            return false;
        }
        if (this.phase == 1 && GameWorld.focus != this) {
            Sprite player = GameWorld.player;
            box = this.targetBox();
            if (this.locked || Chance.inBox(player.stats[8], player.stats[9], box[0], box[1], box[2], box[3])) {
                if (GameWorld.focus != null && GameWorld.focus != this) {
                    GameWorld.focus.frameSet = -1;
                    this.addFlag(256);
                }
                GameWorld.targetIndex = GameWorld.findIndex(super.stats[1]);
                GameWorld.targetId = super.stats[1];
                GameWorld.focus = this;
                GameWorld.selectedSlot = -1;
                for (int i = 0; i < 1; ++i) {
                    if (!GameWorld.units[i].hasFlag(8)) continue;
                    GameWorld.units[i].setState((short)0);
                }
                KeyState.reset();
                return true;
            }
        }
        return true;
    }

    @Override
    public byte[][] getSprites() {
        if (this.phase == 1) {
            return new byte[][]{defaultSprites, new byte[0]};
        }
        return null;
    }
}
