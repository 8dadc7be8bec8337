import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// World triggers in scene 0 (actors as tools/MakeData.java lists them), played with keys: the lever (1), the crate
// (2), the scripted PlayerUnit (3), the horse keeper (4), the quest NPCs (5, 6) and the cutscene zone (9).
public class TriggerTest {
    private static Sprite actor(int id) {
        // Indexed by actor id, in the order MakeData writes the scene 0 actors.
        return GameWorld.units[id];
    }

    // Places the hero (saves walking) and lets any attack he was in end.
    private static void stand(PlayerHero hero, int x, int y) {
        hero.setPosition((short) x, (short) y);
        // Ten ticks let any attack animation started earlier run out.
        Phone.ticks(10);
    }

    @Test
    public void leverOpensAndDropsItsLootOnlyWhenFacedWithinATileAndFiveIsPressed() {
        PlayerHero hero = Phone.newGame();
        Sprite lever = actor(1); // at 40,120
        int gold = hero.getGold();
        int potions = hero.itemCounts[0];
        // The new hero faces right, and setPosition does not turn him.
        stand(hero, 40, 104); // the tile above it, but facing right
        Phone.press('5');
        stand(hero, 40, 86); // facing it, two tiles off
        // One press of down turns him to face the lever below.
        Phone.press(Phone.DOWN);
        Phone.press('5');
        stand(hero, 40, 104); // facing it, within a tile, no key
        // The lever is still closed (state 0) after the three tries above.
        assertEquals(0, lever.stats[3]);
        assertEquals(gold, hero.getGold());
        Phone.press('5');
        // The loot drops when the opening action ends.
        Phone.ticks(10);
        assertEquals(2, lever.stats[3]); // open
        Phone.hold(Phone.DOWN, 4); // over the loot: 20 gold and a 金疮药 (item 100), once
        // A second press of 5 must neither reopen the lever nor add loot. The checks below expect
        // exactly one drop.
        Phone.press('5');
        Phone.ticks(10);
        assertEquals(gold + 20, hero.getGold());
        assertEquals(potions + 1, hero.itemCounts[0]);
    }

    @Test
    public void crateBreaksWhenTheHerosAttackHitsItAndDropsItsLoot() {
        PlayerHero hero = Phone.newGame();
        Sprite crate = actor(2); // at 88,120
        int gold = hero.getGold();
        int potions = hero.itemCounts[0];
        // 48 px from the crate's 88.
        stand(hero, 136, 120); // facing it, out of the swing's reach
        Phone.press(Phone.LEFT);
        Phone.press('5');
        Phone.ticks(10);
        assertEquals(0, crate.stats[3]);
        // The record flags are 24, which include 8. Flag 8 stays set while the crate is in play
        // and is cleared when it breaks.
        assertTrue(crate.hasFlag(8));
        assertEquals(gold, hero.getGold());
        // 16 px from the crate.
        stand(hero, 104, 120); // a tile off: the swing hits
        Phone.press('5');
        Phone.ticks(10);
        assertTrue(crate.hasFlag(256)); // broken and gone from play
        assertFalse(crate.hasFlag(8));
        Phone.hold(Phone.LEFT, 4); // over the loot
        assertEquals(gold + 20, hero.getGold());
        assertEquals(potions + 1, hero.itemCounts[0]);
    }

    @Test
    public void enteringTheZonePlaysItsTrackAloneThenPlayResumes() {
        PlayerHero hero = Phone.newGame();
        Sprite zone = actor(9); // box 176,224 - 208,256; track: the hero from 192,240 towards 222,240
        // 10 px left of the box's left edge, 176.
        hero.setPosition((short) 166, (short) 240);
        CMIDlet.gameWorld.keyPressed(Phone.RIGHT);
        // At most 10 ticks of walking right until the zone takes the focus.
        for (int i = 0; i < 10 && GameWorld.focus == null; i++) {
            Phone.ticks(1);
        }
        CMIDlet.gameWorld.keyReleased(Phone.RIGHT);
        assertSame(zone, GameWorld.focus);
        assertEquals(0, GameWorld.trackIndex);
        CMIDlet.gameWorld.keyPressed(Phone.LEFT); // held all through the cutscene: ignored
        Phone.ticks(1);
        // After one tick the hero is at the first keyframe, whatever his position before.
        assertEquals(192, hero.stats[8]); // the first keyframe
        assertEquals(240, hero.stats[9]);
        int x = hero.stats[8];
        // At most 40 ticks. Along the track x never decreases and y stays at 240.
        for (int i = 0; i < 40 && GameWorld.trackIndex >= 0; i++) {
            Phone.ticks(1);
            assertTrue(hero.stats[8] + " after " + x, hero.stats[8] >= x);
            assertEquals(240, hero.stats[9]);
            x = hero.stats[8];
        }
        assertEquals(-1, GameWorld.trackIndex);
        assertEquals(null, GameWorld.focus);
        // The last applied key is at 222, so the hero ends beyond 192 and not past 222.
        assertTrue(x > 192 && x <= 222);
        assertEquals(40, actor(1).stats[8]); // actors off the track stay where they were
        assertEquals(120, actor(1).stats[9]);
        // The zone's trigger has run once, so walking left through the box again starts no
        // cutscene.
        Phone.ticks(6); // the held key moves the hero again, back across the box, which does not replay
        CMIDlet.gameWorld.keyReleased(Phone.LEFT);
        Phone.ticks(1);
        assertTrue(hero.stats[8] + "", hero.stats[8] < 208);
        assertEquals(-1, GameWorld.trackIndex);
    }

    @Test
    public void keySevenRidesTheHorseOnlyOnceTheKeepersTriggerSetFlag56() {
        PlayerHero hero = Phone.newGame();
        // Before flag 56 is set, 7 leaves the hero on foot: anim 6, speed 6.
        Phone.press('7');
        assertEquals(6, hero.stats[6]);
        assertEquals(6, hero.attrs[2]);
        // The keeper is at 40,168, and its trigger point is (40, 168 + 16).
        stand(hero, 40, 184); // the tile below the horse keeper (actor 4)
        Phone.press('5');
        assertEquals(1, GameWorld.gameFlags[56]);
        Phone.ticks(10);
        Phone.press('7');
        assertEquals(52, hero.stats[6]); // the horse
        assertEquals(12, hero.attrs[2]);
        int x = hero.stats[8];
        Phone.hold(Phone.RIGHT, 3); // a tick to start walking, then two steps
        // One tick starts the walk, then two steps of the horse speed 12: 2 × 12 = 24 px.
        assertEquals(x + 24, hero.stats[8]);
        Phone.press('7');
        assertEquals(6, hero.stats[6]);
        assertEquals(6, hero.attrs[2]);
        // Mounted again, so the check after newGame shows the ride does not outlast the game.
        Phone.press('7');
        hero = Phone.newGame(); // the ride ends with the game: the new hero is on foot and may jump
        Phone.press('3');
        assertEquals(9, hero.stats[3]);
    }

    @Test
    public void talkingToTheQuestNpcsSetsTheTaskStateOnce() {
        PlayerHero hero = Phone.newGame();
        assertTrue(GameWorld.isTaskState(0, (byte) 0));
        // 16 px below the trigger point (88, 184), beyond the 8 px reach.
        stand(hero, 88, 200); // a tile too far below the quest giver (actor 5)
        Phone.press('5');
        stand(hero, 88, 184); // by him, no key
        assertTrue(GameWorld.isTaskState(0, (byte) 0));
        Phone.press('5');
        assertTrue(GameWorld.isTaskState(0, (byte) 1));
        // Actor 6 is at 136,168, with its trigger point at (136, 184).
        stand(hero, 136, 184); // actor 6 ends it
        Phone.press('5');
        assertTrue(GameWorld.isTaskState(0, (byte) 100));
        stand(hero, 88, 184); // the giver's trigger ran once: talking again does not take the task back
        Phone.press('5');
        assertTrue(GameWorld.isTaskState(0, (byte) 100));
    }

    @Test
    public void scriptedPlayerUnitRunsItsOwnUpdateAndIgnoresTheKeys() {
        PlayerHero hero = Phone.newGame();
        Sprite unit = actor(3); // kind 0 at 168,120, flag 0x800
        assertTrue(unit instanceof PlayerUnit);
        unit.attrs[4] = 1; // hurt
        // The displayed piece is recorded so the next tick can show it changes.
        short piece = unit.frameState[1];
        Phone.ticks(1);
        assertTrue(piece != unit.frameState[1]); // it animates
        Phone.press('5');
        assertEquals(0, unit.stats[3]); // no attack
        int heroY = hero.stats[9];
        Phone.hold(Phone.DOWN, 14);
        assertTrue(hero.stats[9] > heroY);
        assertEquals(168, unit.stats[8]); // the keys moved the hero only
        assertEquals(120, unit.stats[9]);
        assertEquals(0, unit.stats[3]);
        assertTrue(unit.attrs[4] > 1); // its regeneration ticks
        // The push comes from 160,120, 8 px to its left. Moving 8 px away from it gives 168 + 8 =
        // 176.
        unit.computeHeading(160, 120, true); // a push from its left, as a blow's knock-back moves it
        assertTrue(unit.moveAlongHeading(8));
        assertEquals(176, unit.stats[8]);
    }
}
