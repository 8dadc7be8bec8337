import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The enemies of scene 0 (actor ids as tools/MakeData.java lists them) fight the hero through their own
// update(), die to key 5, give experience and drops; a status attack, a thrown shot, a pit fall, the escort.
public class CombatTest {
    /**
     * Set by each test through Phone.newGame(); the helpers below read it, so a test must assign
     * it before calling them.
     */
    private static PlayerHero hero;

    private static Sprite actor(int id) {
        return GameWorld.units[id];
    }

    private static void place(Sprite s, int x, int y) {
        s.setPosition((short) x, (short) y);
    }

    // The hero 18 px in front of the actor, as it faces (0 left, 1 right, 2 up, 3 down).
    private static void faceOff(Sprite e) {
        int dir = e.stats[14];
        // Example: an actor at 300,200 facing right (1) puts the hero at 318,200; facing up (2)
        // puts it at 300,182.
        place(hero, e.stats[8] + (dir == 0 ? -18 : dir == 1 ? 18 : 0), e.stats[9] + (dir == 2 ? -18 : dir == 3 ? 18 : 0));
    }

    // Ticks the world until the hero has lost HP (the hero regenerates, so it is watched tick by tick).
    private static boolean heroHurtWithin(int ticks) {
        int hp = hero.attrs[4];
        for (int t = 0; t < ticks; t++) {
            Phone.ticks(1);
            if (hero.attrs[4] < hp) {
                return true;
            }
            // Compared with the previous tick, not the first, so regeneration between hits cannot
            // hide a hit smaller than what was regained.
            hp = hero.attrs[4];
        }
        return false;
    }

    private static boolean hurtFacingOff(Sprite e) {
        // The actor moves between rounds, so the hero is put in front of it again every 10 ticks,
        // up to 200 ticks in all.
        for (int round = 0; round < 20; round++) {
            faceOff(e);
            if (heroHurtWithin(10)) {
                return true;
            }
        }
        return false;
    }

    // Float texts rise in turn as the canvas paints: true if text is drawn within 20 paints.
    private static boolean shown(String text) {
        for (int i = 0; i < 20; i++) {
            // Each screenText() call is one paint, so the text gets 20 paints to come into view.
            if (Phone.screenText().indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static int owned() {
        int n = 0;
        for (int i = 0; i < hero.itemCounts.length; i++) {
            n += hero.itemCounts[i];
        }
        for (Enumeration e = hero.items.elements(); e.hasMoreElements();) {
            // Bag items count by stats[18] and stacked goods by itemCounts, so a drop of either
            // kind raises the total by one.
            n += ((Item) e.nextElement()).stats[18];
        }
        return n;
    }

    @Test
    public void everyEnemyWithHpHurtsTheHeroAndDiesToKey5ForExperienceLevelUpAndDrops() {
        int[] ids = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}; // Unit(0..3), Monster, Boss(0), Boss(2), Ranged, Melee, Archer
        for (int k = 0; k < ids.length; k++) {
            hero = Phone.newGame();
            Sprite e = actor(ids[k]);
            String name = ids[k] + " " + e.getClass().getName();
            assertTrue(name + " hurts the hero", hurtFacingOff(e));

            if (ids[k] != 15) { // Boss(0)'s experience alone is a level at 40
                hero.attrs[10] = (short) (hero.attrs[24] - 1); // one point short of level 41
            }
            // This is -1 after the short-of-41 setup. Experience carries past the threshold: with
            // exp -1 and a kill worth 50, attrs[10] ends at 49.
            int exp = hero.attrs[10] - hero.attrs[24];
            int gold = hero.getGold();
            int owned = owned();
            Phone.attackUntilDead(e);
            // State 8 is the dead state; the hero's own death reaches it too.
            assertEquals(name + " dies", 8, e.stats[3]);
            // Every actor ends at 41, from a new game's level 40.
            assertEquals(name, 41, hero.attrs[0]);
            assertEquals(name, exp + e.attrs[10], hero.attrs[10]);
            assertTrue(name, shown("\u5347\u81f341\u7ea7")); // 升至41级

            for (int t = 0; t < 40 && !e.hasFlag(256); t++) {
                Phone.ticks(1);
            }
            assertTrue(name + " removed", e.hasFlag(256));
            int size = TileMap.tileWidth(); // the drops lie at opposite corners of its tile: stand in the middle
            // Example: with 16 px tiles, an actor at 203,90 puts the hero at 200,88.
            place(hero, e.stats[8] / size * size + size / 2, e.stats[9] / size * size + size / 2);
            Phone.ticks(1);
            // Any Pickup left in the unit table means a drop was not collected.
            for (int i = 0; i < GameWorld.units.length; i++) {
                assertFalse(name + " drops picked up", GameWorld.units[i] instanceof Pickup);
            }
            assertEquals(name, gold + 20, hero.getGold());
            assertEquals(name, owned + 1, owned());
            assertTrue(name, shown("\u91d1\u94b120")); // 金钱20
        }
    }

    // Two float texts in a row: the second rises paint by paint (once a paint) while the first ends at age 8.
    @Test
    public void floatTextsAgeOnceAPaintWhileAnEarlierOneEnds() {
        hero = Phone.newGame();
        hero.addFloatText(0, "\u91d1\u94b120"); // 金钱20
        hero.addFloatText(0, "\u5347\u81f341\u7ea7"); // 升至41级, one line below: drawn from its age 1 to 8
        String drawn = "", expected = "";
        for (int paint = 1; paint <= 30; paint++) {
            if (Phone.screenText().indexOf("\u5347\u81f341\u7ea7") >= 0) {
                drawn += paint + " ";
            }
            // Example: with lineHeight 12, the second text is expected at paints 13 to 20 only.
            if (paint > UiStyle.lineHeight && paint <= UiStyle.lineHeight + 8) {
                expected += paint + " ";
            }
        }
        assertEquals(expected, drawn);
    }

    // At level 70 experience past the threshold leaves level, max HP, MP and skill points as they are.
    @Test
    public void experienceAtLevel70RaisesNothing() {
        hero = Phone.newGame();
        hero.setLevel((short) 70, true);
        // These are level, max HP, max MP, attack and skill points, as the menu tests read them.
        short[] before = {hero.attrs[0], hero.attrs[5], hero.attrs[7], hero.attrs[8], hero.attrs[25]};
        // Experience sits exactly at the threshold, so any kill crosses it.
        hero.attrs[10] = hero.attrs[24];
        Phone.attackUntilDead(actor(10));
        assertTrue(shown("\u5df2\u5347\u81f3\u6700\u9ad870\u7b49\u7ea7")); // 已升至最高70等级
        short[] after = {hero.attrs[0], hero.attrs[5], hero.attrs[7], hero.attrs[8], hero.attrs[25]};
        assertArrayEquals(before, after);
    }

    // Monster2 and PatrolUnit have no HP: key 5 passes through them; each does its own thing.
    @Test
    public void hplessMonsterChargesThenStrikesPatrolWandersAndKey5LeavesThemBe() {
        hero = Phone.newGame();
        Sprite m2 = actor(21);
        int x = m2.stats[8];
        boolean hurt = false;
        int comboEnd = -1;
        for (int t = 0; t < 100 && !hurt; t++) {
            if (m2.stats[3] <= 1) { // idle or walking: the hero 136 px ahead in its row
                place(hero, m2.stats[8] + (m2.stats[14] == 0 ? -136 : 136), m2.stats[9]);
            } else if (m2.stats[3] == 9) { // its seventh charge is over: the hero within reach
                place(hero, m2.stats[8] + (m2.stats[14] == 0 ? -24 : 24), m2.stats[9]);
            }
            // The distance from the start is taken only the first time state 11 is seen.
            if (comboEnd < 0 && m2.stats[3] == 11) {
                comboEnd = Math.abs(m2.stats[8] - x);
            }
            // Each pass is one tick, and the loop ends at the first hit.
            hurt = heroHurtWithin(1);
        }
        assertTrue("Monster2 strikes", hurt);
        assertTrue("its third charge ends the combo", comboEnd >= 40 && comboEnd <= 56);
        int exp = hero.attrs[10];
        for (int i = 0; i < 5; i++) {
            // Five blows from 14 px to its left; none may bring experience.
            place(hero, m2.stats[8] - 14, m2.stats[9]);
            Phone.press('5');
        }
        assertEquals(exp, hero.attrs[10]);
        assertTrue(m2.hasFlag(8) && !m2.hasFlag(128));

        hero = Phone.newGame();
        exp = hero.attrs[10];
        Sprite patrol = actor(20);
        x = patrol.stats[8];
        int y = patrol.stats[9];
        boolean moved = false;
        for (int t = 0; t < 60 && !moved; t++) {
            Phone.ticks(1);
            moved = patrol.stats[8] != x || patrol.stats[9] != y;
        }
        assertTrue("PatrolUnit walks", moved);
        // It stands 16 px above and beside it for 40 ticks, and no damage at all is allowed.
        place(hero, patrol.stats[8] - 14, patrol.stats[9] - 16);
        assertFalse("PatrolUnit never strikes", heroHurtWithin(40));
        place(hero, patrol.stats[8] - 14, patrol.stats[9]);
        Phone.press('5');
        assertEquals(exp, hero.attrs[10]);
        assertTrue(patrol.hasFlag(8) && !patrol.hasFlag(128));
    }

    // The only thrown attack in the code: Monster3 kind 2 drops its shot (action 1) down its area; it flies, hits
    // the hero below and ends. (No class puts a Projectile of the pool in flight.)
    @Test
    public void monster3ShotFliesDownItsAreaAndHitsTheHero() {
        hero = Phone.newGame();
        Sprite m3 = actor(22);
        place(hero, 72, 488); // inside its area 48,384 - 96,512, 96 px below it
        Phone.ticks(1);
        assertEquals("shot thrown", 5, m3.stats[3]);
        // The shot takes more than 8 ticks to cover the 96 px, then must land within 30 more.
        assertFalse("still in flight", heroHurtWithin(8));
        assertTrue("shot hits", heroHurtWithin(30));
        assertEquals("shot ends", 0, m3.stats[3]);
    }

    // RangedUnit's special attack (state 5, kind 1) draws the afterimages of its last poses, none from before it.
    @Test
    public void rangedSpecialAttackDrawsOnlyItsOwnAfterimages() {
        hero = Phone.newGame();
        final Sprite r = actor(17);
        r.attrs[26] = 100; // its special every time
        for (int t = 0; t < 100 && r.stats[3] != 5; t++) {
            faceOff(r);
            Phone.ticks(1);
        }
        assertEquals(1, r.attackKind);
        // This is the screen position: the actor is painted with the camera offset taken off.
        final int x = r.stats[8] - GameWorld.cameraX, y = r.stats[9] - GameWorld.cameraY;
        final boolean[] astray = {false};
        // Only drawRegion is overridden; a one-element array lets the anonymous class record a
        // stray draw.
        r.paint(new Phone.TextGraphics(Image.createImage(240, 320).getGraphics()) {
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int dx, int dy, int anchor) {
                // Any piece drawn more than 64 px from the actor on either axis counts as an
                // afterimage from before this attack.
                astray[0] |= Math.abs(dx - x) > 64 || Math.abs(dy - y) > 64;
            }
        }, x, y);
        assertFalse(astray[0]);
    }

    @Test
    public void meleeStatusAttackSlowsTheHeroAndWearsOff() {
        hero = Phone.newGame();
        assertEquals(6, hero.attrs[2]);
        assertTrue(hurtFacingOff(actor(18)));
        assertTrue("slowed", hero.effectFlags[0]);
        // The status halves attrs[2], from 6 to 3.
        assertEquals(3, hero.attrs[2]);
        place(hero, 72, 72); // back in the fenced start area
        // At 15 ticks a second.
        Phone.ticks(75); // 5 s
        assertFalse("worn off", hero.effectFlags[0]);
        assertEquals(6, hero.attrs[2]);
    }

    @Test
    public void knockBackIntoAPitKillsWithTheFallEffect() {
        hero = Phone.newGame();
        Sprite guard = actor(26);
        int exp = hero.attrs[10];
        Phone.attackUntilDead(guard);
        assertEquals(8, guard.stats[3]);
        // HP left over shows the blows alone did not kill it.
        assertTrue("killed by the fall, not the blows", guard.attrs[4] > 0);
        // Tile flag 4 is the pit under its body.
        assertEquals(4, TileMap.getTileFlags(guard.stats[8], guard.stats[9]));
        assertEquals(exp + guard.attrs[10], hero.attrs[10]);
        int effect = guard.effectId;
        assertTrue("fall effect plays", effect >= 0 && !GameWorld.isEffectDone(effect));
        Phone.ticks(30);
        // An effectId of -1 means the effect has been handed back.
        assertEquals("effect released", -1, guard.effectId);
        assertTrue(guard.hasFlag(256));
    }

    @Test
    public void escortWalksItsWaypointsSetsFlag50AndLosesBarWidthWhenHit() {
        hero = Phone.newGame();
        Sprite escort = actor(23);
        boolean passed24 = false;
        // attrs[26] becomes -1 once the last waypoint is reached; the loop allows at most 200
        // ticks.
        for (int t = 0; t < 200 && escort.attrs[26] != -1; t++) {
            Phone.ticks(1);
            // The waypoint at 552,280 must be passed on the way, not only the end point.
            passed24 |= Chance.isNear(escort.stats[8], escort.stats[9], 552, 280);
        }
        assertTrue(passed24);
        assertTrue(Chance.isNear(escort.stats[8], escort.stats[9], 488, 280));
        for (int t = 0; t < 40 && escort.stats[3] != 1; t++) {
            Phone.ticks(1);
        }
        assertEquals("chain done", 1, GameWorld.gameFlags[50]);

        Sprite unit = actor(10);
        int bar = SupportUnit.barWidth;
        // The loop stops at the first change, so the assert sees exactly one hit's loss of 2.
        for (int t = 0; t < 200 && SupportUnit.barWidth == bar; t++) {
            if (t % 10 == 0) { // the escort by the hero, in front of the Unit: its blows reach both
                faceOff(unit);
                place(escort, hero.stats[8], hero.stats[9]);
            }
            Phone.ticks(1);
        }
        assertEquals(bar - 2, SupportUnit.barWidth);
    }
}
