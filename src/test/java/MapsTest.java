import static org.junit.Assert.*;

import org.junit.Test;

public class MapsTest extends Phone {
    @Test
    public void choosingACityAndEnteringIt() {
        frames(1);
        // City selection starts at 0, each 4 adds one and each 6 takes one, so 4, 4, 6 ends on
        // city 1.
        press(digit(4), digit(4), digit(6));
        assertEquals(1, canvas.bigMap.selectedCity);
        assertNull(canvas.cityMap);
        press(digit(5));
        assertNotNull(canvas.cityMap);
        assertEquals(5, Game.stage);
        frames(1);
        // cell (0, 0) is empty in the base layer and holds tile 2 in the overlay layer
        assertEquals(0x4a8a3a, pixel(8, 8));
        assertEquals(0, pixel(8, 24));
    }

    @Test
    public void theCityMapScrollsWithinItsEdgesAndOpensTheShopAndTheMenu() {
        enterCity(0);
        TileMap map = canvas.cityMap;
        // the top-left corner: up and left go nowhere and are no steps
        press(digit(2), digit(4));
        assertEquals(0, map.scrollX);
        assertEquals(0, map.scrollY);
        press(digit(6), digit(8));
        // Each step scrolls one 16 px tile, so the map offset goes negative.
        assertEquals(-16, map.scrollX);
        assertEquals(-16, map.scrollY);
        // the bottom-right corner of the 30x40 map of 16 px tiles
        map.setScroll(240 - 480, 320 - 640, 0);
        press(digit(6), digit(8));
        assertEquals(-240, map.scrollX);
        assertEquals(-320, map.scrollY);
        // Only the two moves that scrolled count as steps, and the four blocked presses add none.
        assertEquals(2, canvas.steps);
        press(digit(5));
        assertNotNull(canvas.shop);
        press(digit(2), digit(5));
        assertNull(canvas.shop);
        press(LEFT_SOFT);
        assertNotNull(canvas.status);
        press(RIGHT_SOFT);
        assertNull(canvas.status);
        // With the status menu closed, a second right soft key leaves the city.
        press(RIGHT_SOFT);
        assertNull(canvas.cityMap);
    }
}
