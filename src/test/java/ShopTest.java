/*
 * Drives a city's shop with key presses and checks the silver, stack counts and inventory size
 * kept in static GameData. openShop enters city 0, opens the shop with 5, moves down to the mode
 * and confirms it. Each test then checks Shop's static result flags and the totals.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends Phone {
    /**
     * Reads the inventory stack at index; the cast assumes every element is an Item.
     */
    Item item(int index) {
        return (Item) GameData.items.elementAt(index);
    }

    // in the city's shop, 购买 (0) or 出售 (1)
    void openShop(int mode) {
        enterCity(0);
        press(digit(5));
        for (int i = 0; i < mode; i++) {
            press(digit(8));
        }
        press(digit(5));
        assertEquals(1, canvas.shop.state);
        assertEquals(mode, Shop.mode);
    }

    @Test
    public void buyingTwoPotionsThroughTheKeys() {
        openShop(0);
        // 金创药 at 50: confirm 购买, quantity 2, buy
        press(digit(5), digit(5), digit(6), digit(5));
        assertTrue(Shop.buySucceeded);
        assertEquals(400, GameData.silver);
        assertEquals(5, item(0).count);
        assertEquals(2, GameData.items.size());
        frames(22);
        assertFalse(Shop.buySucceeded);
        // 返回 to the chooser, then 离开
        press(RIGHT_SOFT, digit(2), digit(5));
        assertNull(canvas.shop);
        assertNotNull(canvas.cityMap);
    }

    @Test
    public void sellingGivesHalfThePriceAndRemovesAnEmptyStack() {
        openShop(1);
        press(digit(5), digit(5), digit(5));
        assertTrue(Shop.sellSucceeded);
        // Starts at 500 and gains half of the 50 price.
        assertEquals(500 + 25, GameData.silver);
        assertEquals(2, item(0).count);
        // 22 frames are enough for the sold flag to clear before the next sale.
        frames(22);
        // all the 回气丹 (2 at 60): the quantity stops at the count
        press(digit(8), digit(5), digit(5), digit(6), digit(6), digit(6), digit(5));
        // Two at 60 each return 2 * 30 on top of the 525.
        assertEquals(525 + 2 * 30, GameData.silver);
        assertEquals(1, GameData.items.size());
    }

    @Test
    public void tooLittleSilverBuysNothing() {
        // One below the 50 price of the first item.
        GameData.silver = 49;
        openShop(0);
        press(digit(5), digit(5), digit(5));
        assertTrue(Shop.insufficientFunds);
        assertEquals(49, GameData.silver);
        assertEquals(3, item(0).count);
    }

    @Test
    public void anItemPricedBelowZeroCannotBeSold() {
        // Adds a third stack; the count of 3 afterwards shows that it was not sold.
        MainCanvas.addItem(6, 6, 1);
        openShop(1);
        press(digit(8), digit(8), digit(5));
        assertFalse(canvas.shop.confirmOpen);
        assertEquals(3, GameData.items.size());
    }
}
