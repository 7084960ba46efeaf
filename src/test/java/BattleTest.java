/*
 * Plays battles through the canvas's key handling and frame loop, using the helpers inherited from
 * Phone, then checks FightScreen's fields and the party in GameData. Each test walks ten steps on
 * a city map to start a battle. rollAlways steers the random rolls: true puts every roll at its
 * maximum and false at its minimum. An Actor's maxHp and maxMp hold the current values, and hp
 * holds the cap.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends Phone {
    // enters the city and walks ten steps, the tenth starting a battle
    FightScreen startBattle(int city) {
        enterCity(city);
        // MainCanvas.walk starts a battle only on a tenth step that moves, so all nine presses
        // must scroll the map; the null check that follows proves no battle came early.
        for (int i = 0; i < 9; i++) {
            press(digit(6));
        }
        assertNull(canvas.fight);
        press(digit(6));
        assertNotNull(canvas.fight);
        return canvas.fight;
    }

    @Test
    public void aBattleFromTheCityMapIsWonThroughTheKeys() {
        FightScreen fight = startBattle(0);
        // Pressing 5 every fourth frame keeps confirming until tick clears canvas.fight, with a
        // limit of 5000 frames.
        for (int frame = 0; frame < 5000 && canvas.fight != null; frame++) {
            if (frame % 4 == 0) {
                press(digit(5));
            }
            frames(1);
        }
        assertNull("battle over", canvas.fight);
        assertNotNull("back in the city", canvas.cityMap);
        assertTrue(fight.expGained > 0 && fight.silverGained > 0 && fight.potentialGained > 0);
        assertEquals(500 + fight.silverGained, GameData.silver);
        for (int i = 0; i < 3; i++) {
            assertEquals(fight.expGained, GameData.experience[i]);
            assertEquals(fight.potentialGained, GameData.potential[i]);
        }
        // tick adds one story step for each victory, up to 31.
        assertEquals(1, Game.storyStep);
    }

    @Test
    public void damageIsAttackLessDefenseAndAtLeastOne() {
        FightScreen fight = startBattle(0);
        Actor hero = fight.slots[0];
        Actor enemy = fight.slots[fight.firstEnemy];
        // a hero's damage is attack 230 plus the sword's 20
        assertEquals(250, hero.attack);
        int hp = enemy.maxHp;
        fight.applyHit(enemy, hero);
        assertEquals(hp - (250 - enemy.defense), enemy.maxHp);
        fight.applySkillHit(enemy, hero);
        // The first skill's power is 150%: 250 * 150 / 100 = 375, less the enemy's defense.
        assertEquals(250 * 150 / 100 - enemy.defense, enemy.shakeOffset);
        hero.attack = 10;
        hp = enemy.maxHp;
        // An attack of 10 leaves the hit at its floor of 1.
        fight.applyHit(enemy, hero);
        assertEquals(hp - 1, enemy.maxHp);
    }

    @Test
    public void victoryLevelsUpWhoReachesTheNextLevel() {
        FightScreen fight = startBattle(0);
        GameData.experience = new int[]{99, 0, 99};
        fight.remaining = 0;
        frames(1);
        assertEquals(1, GameData.level[1]);
        assertEquals(2, GameData.level[0]);
        assertEquals(0, GameData.experience[0]);
        // At level 2 the threshold grows by 2 * 27 to 154, the cap to 618, mp to 131, attack to
        // 238 and defense to 56.
        assertEquals(100 + 2 * 27, GameData.nextLevelExp[0]);
        assertEquals(600 + 4 + 2 * 7, GameData.maxHp[0]);
        assertEquals(120 + 1 + 2 * 5, GameData.maxMp[0]);
        assertEquals(230 + 8, GameData.attack[0]);
        assertEquals(40 + 16, GameData.defense[0]);
        // hp is refilled to the new cap of 618 plus the jade's hpBonus of 20.
        assertEquals(618 + 20, GameData.hp[0]);
    }

    @Test
    public void theHealRestoresAnAllyUpToItsCapForMp() {
        rollAlways(true);
        FightScreen fight = startBattle(0);
        // Heroes 0 and 1 each spend their turn with 5, 5, so hero 2, 南宫媚, acts next.
        for (int hero = 0; hero < 2; hero++) {
            press(digit(5), digit(5));
            frames(30);
            assertTrue(fight.slots[hero].boss);
        }
        Actor ally = fight.slots[0];
        ally.maxHp = ally.hp - 50;
        // 南宫媚: skill (menu 1), her first skill, then the ally (hero 0) to heal
        press(digit(6), digit(5), digit(5), digit(5));
        frames(2);
        // The heal's power exceeds the missing 50, so hp stops at the cap, and mp drops by the
        // skill's cost of 30.
        assertEquals(ally.hp, ally.maxHp);
        assertEquals(220 - 30, fight.slots[2].maxMp);
    }

    @Test
    public void itemsInBattle() {
        rollAlways(true);
        MainCanvas.addItem(1, 7, 1);
        FightScreen fight = startBattle(0);
        Actor hero = fight.slots[0];
        // item (menu 3), the sword: 不能使用噢！
        press(digit(4), digit(5), digit(8), digit(8), digit(5), digit(5));
        assertTrue(fight.cannotUseShown);
        // The sword can't be used, so it is not consumed.
        assertEquals(3, GameData.items.size());
        frames(12);
        // back to the list, the potion: restores 200 hp, no more than the cap
        press(RIGHT_SOFT, digit(2), digit(2), digit(5));
        hero.maxHp = hero.hp - 100;
        press(digit(5));
        frames(2);
        // A restore of 200 hp against 100 missing stops at the cap, and the 金创药 stack drops from 3
        // to 2.
        assertEquals(hero.hp, hero.maxHp);
        assertEquals(2, ((Item) GameData.items.elementAt(0)).count);
    }

    @Test
    public void aSkillNeedsItsMp() {
        rollAlways(true);
        FightScreen fight = startBattle(0);
        // 29 is one short of the first skill's 30 mp; exactly 30 is enough and leaves 0.
        fight.slots[0].maxMp = 29;
        press(digit(6), digit(5), digit(5));
        assertTrue(fight.noPowerShown);
        fight.slots[0].maxMp = 30;
        frames(12);
        press(digit(5), digit(5));
        frames(2);
        assertEquals(0, fight.slots[0].maxMp);
    }

    @Test
    public void anEnemyStrikeRollsItsHitInPercent() {
        // the enemy starts; then every roll is its max: a single strike on hero 2, hit roll 100
        rollAlways(false);
        FightScreen fight = startBattle(0);
        rollAlways(true);
        Actor enemy = fight.slots[fight.firstEnemy];
        enemy.comboRate = 0;
        enemy.hitRate = 50;
        fight.slots[2].dodgeRate = 10;
        int hp = fight.slots[2].maxHp;
        frames(200);
        // At a roll of 100, a hit chance of 50 misses, so hero 2's hp is untouched.
        assertEquals(hp, fight.slots[2].maxHp);
    }

    @Test
    public void anEnemyFelledByACounterIsTheOneFinished() {
        // three monsters start; each strikes hero 0 and takes its counter
        Game.storyStep = 7;
        rollAlways(false);
        FightScreen fight = startBattle(0);
        // With every roll at its minimum, a counter rate of 1 makes hero 0 counter each strike,
        // and only the 1-hp monster falls.
        fight.slots[0].counterRate = 1;
        for (int i = 0; i < 3; i++) {
            fight.slots[fight.firstEnemy + i].comboRate = 0;
            fight.slots[fight.firstEnemy + i].maxHp = i == 1 ? 1 : 100000;
        }
        frames(800);
        assertTrue(fight.slots[fight.firstEnemy].alive);
        assertFalse(fight.slots[fight.firstEnemy + 1].alive);
        assertTrue(fight.slots[fight.firstEnemy + 2].alive);
        // remaining counts the living enemies, here down from 3 to 2.
        assertEquals(2, fight.remaining);
    }

    @Test
    public void escapeSucceedsOrFailsOnARoll() {
        rollAlways(true);
        FightScreen fight = startBattle(0);
        press(digit(8), digit(8), digit(5));
        frames(1);
        // A maximum roll makes Util.random(0, 1) return 1, so the escape fails and the battle goes
        // on.
        assertTrue(fight.escapeFailed);
        assertSame(fight, canvas.fight);

        newGame();
        rollAlways(true);
        startBattle(0);
        rollAlways(false);
        // A minimum roll of 0 leaves the battle and returns to the city map.
        press(digit(8), digit(8), digit(5));
        frames(1);
        assertNull(canvas.fight);
        assertNotNull(canvas.cityMap);
    }

    @Test
    public void defeatEndsTheGameOnTheWorldMap() {
        FightScreen fight = startBattle(0);
        for (int i = 0; i < 3; i++) {
            // maxHp is the current hp, so all three heroes fall, and tick's defeat branch clears
            // both the battle and the city map.
            fight.slots[i].maxHp = 0;
        }
        frames(12);
        assertTrue(fight.endFlag);
        assertNull(canvas.fight);
        assertNull(canvas.cityMap);
    }

    @Test
    public void aStoryStepTakesItsFixedLineup() {
        Game.storyStep = 11;
        // City 2 is 娘子关, stage 6. Story step 11 brings a fixed lineup of five level-10 monsters
        // with 长孙无后 in the middle.
        FightScreen fight = startBattle(2);
        int[] kinds = {3, 3, 6, 3, 3};
        for (int i = 0; i < 5; i++) {
            Actor enemy = fight.slots[fight.firstEnemy + i];
            assertEquals(kinds[i], enemy.kind);
            assertEquals(10, enemy.level);
            assertEquals(i == 2 ? "长孙无后" : "山贼", enemy.name);
        }
    }
}
