import static org.junit.Assert.*;

import org.junit.Test;

public class MapsTest extends Phone {
    @Test
    public void choosingACityAndEnteringIt() {
        frames(1);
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
}
