/*
 * Opens the status menu from a city and checks the effects of equipping, potions, meridians and
 * the system pages. openTab presses LEFT_SOFT, steps right with 6 to the tab and enters it, then
 * paints a frame. The checks read static GameData fields and the StatusScreen's flags.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StatusTest extends Phone {
    // the city's status menu on tab (0-4), entered
    StatusScreen openTab(int city, int tab) {
        enterCity(city);
        press(LEFT_SOFT);
        for (int i = 0; i < tab; i++) {
            press(digit(6));
        }
        press(LEFT_SOFT);
        frames(1);
        return canvas.status;
    }

    @Test
    public void equippingAPieceOnAHero() {
        // Two added pieces raise the inventory to 4 stacks; after equipping, the removed piece
        // goes to the end, so the size stays 4.
        MainCanvas.addItem(1, 8, 1);
        MainCanvas.addItem(1, 10, 1);
        StatusScreen status = openTab(0, 1);
        // 精钢剑 (attack 45): 使用, on 秦良玉
        press(digit(8), digit(8), digit(5), digit(5), digit(5));
        frames(1);
        assertEquals("精钢剑", GameData.equipment[0][5].name);
        assertEquals("铁剑", ((Item) GameData.items.lastElement()).name);
        assertEquals(4, GameData.items.size());
        // Called before the Actor is built so its attack includes the new sword: 230 base + 45.
        GameData.refreshStats();
        assertEquals(230 + 45, new Actor(0, new Animation("/fightRole/0.sprite", "/fightRole/0.png")).attack);
        // 青锋剑 needs level 5: 等级不足！
        press(digit(5), digit(5), digit(5));
        assertTrue(status.levelLowShown);
        assertEquals("精钢剑", GameData.equipment[0][5].name);
        assertEquals(4, GameData.items.size());
    }

    @Test
    public void aPotionRestoresHpUpToTheMaximum() {
        // 490 HP; a 200 potion would give 690 but stops at 520 + 20 = 540.
        GameData.hp[1] = 540 - 50;
        openTab(0, 1);
        // 金创药 (200) on 慕容雪: her maximum is 520 and the jade's 20
        press(digit(5), digit(5), digit(8), digit(5));
        assertEquals(540, GameData.hp[1]);
        // The first stack drops from 3 to 2.
        assertEquals(2, ((Item) GameData.items.elementAt(0)).count);
    }

    @Test
    public void openingAMeridianSpendsPotential() {
        GameData.potential[0] = 600;
        StatusScreen status = openTab(1, 3);
        press(digit(5));
        frames(1);
        // 600 - 500 leaves 100.
        assertEquals(100, GameData.potential[0]);
        assertEquals(2, GameData.meridians[0][0]);
        assertEquals(43, GameData.defense[0]);
        assertEquals(14, GameData.counterRate[0]);
        // the next point costs 1000: 潜力不足！
        press(digit(5));
        assertTrue(status.potentialLowShown);
        assertEquals(100, GameData.potential[0]);

        // before stage 5 the meridians are closed (经脉未开启)
        newGame();
        GameData.potential[0] = 600;
        openTab(0, 3);
        press(digit(5));
        assertEquals(600, GameData.potential[0]);
        assertEquals(1, GameData.meridians[0][0]);
    }

    @Test
    public void systemPages() {
        StatusScreen status = openTab(0, 4);
        // 音效设定: left and right switch the music
        press(digit(8), digit(5), digit(4));
        assertFalse(MainCanvas.soundOn);
        press(digit(6));
        assertTrue(MainCanvas.soundOn);
        // 沙场训练, the help text, pages with 8 and 2
        press(RIGHT_SOFT, digit(8), digit(5));
        frames(1);
        // More lines than fit, so the text can page; 8, 8 then 2 leaves the offset at 2 - 1 = 1.
        assertTrue(Util.lineCount > status.lineLimit);
        press(digit(8), digit(8), digit(2));
        assertEquals(1, status.textOffset);
        press(RIGHT_SOFT, digit(2), digit(2), digit(5));
        frames(1);
        assertEquals(6, status.tab);
    }

    @Test
    public void theExitPromptAnswersBothWays() {
        openTab(0, 4);
        // 返回主选单
        press(digit(8), digit(8), digit(8), LEFT_SOFT);
        assertTrue(canvas.status.exitConfirmShown);
        press(RIGHT_SOFT);
        assertFalse(canvas.status.exitConfirmShown);
        // back out of the tab, then out of the menu
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertNull(canvas.status);
        assertNotNull(canvas.cityMap);

        // Reopens the menu, goes to the system tab, confirms the exit prompt, and ends with both
        // the status screen and the city map cleared.
        press(LEFT_SOFT, digit(4), LEFT_SOFT, digit(8), digit(8), digit(8), digit(5), LEFT_SOFT);
        assertNull(canvas.status);
        assertNull(canvas.cityMap);
    }
}
