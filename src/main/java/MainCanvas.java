import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. Its loop ticks and paints the current screen; keys come in as the game's
 * codes (digits as their number, arrows as 2/4/6/8, FIRE as 5, the soft keys as SOFT_LEFT and
 * SOFT_RIGHT) and go to the screen on top: battle, shop, status menu, city map, world map.
 */
public class MainCanvas extends Canvas implements Runnable {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Layout uses this fixed 240x320, not the canvas's reported size.
     */
    public static int canvasWidth = 240;
    public static int canvasHeight = 320;
    public static boolean soundOn = true;
    public static int frameCount;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    // Game.stage for each city of the world map
    public static final int[] CITY_STAGES = {4, 5, 6, 9, 13, 17};
    private static Image cornerImage2 = Util.loadImage("/ui/bei2.png");

    public BigMapScreen bigMap = new BigMapScreen();
    public TileMap cityMap;
    public ShopDialog shop;
    public StatusScreen status;
    public FightScreen fight;
    public int steps;
    private boolean escapeTried;
    public boolean running = true;

    public MainCanvas() {
        setFullScreenMode(true);
        // The party must exist before any screen reads it.
        GameData.init();
    }

    public void run() {
        // A frame is one tick and one paint, then an 80 ms sleep; serviceRepaints waits for the
        // paint, so frames never overlap.
        while (running) {
            tick();
            repaint();
            serviceRepaints();
            frameCount++;
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    /**
     * Runs the battle a frame and leaves it when it is over: an escape that succeeds and a
     * victory go back to the city map, a defeat to the world map.
     */
    public synchronized void tick() {
        // tick, onKey and paint are synchronized on the canvas, so a key never lands halfway
        // through a tick or a paint.
        if (fight == null) {
            return;
        }
        fight.tick();
        // One roll per battle: escapeTried stays set until walk starts the next battle, so a later
        // escapeChosen is not rolled again.
        if (fight.escapeChosen && !escapeTried) {
            escapeTried = true;
            // Even odds: 0 escapes, 1 fails.
            if (Util.random(0, 1) == 0) {
                leaveFight();
            } else {
                fight.escapeFailed = true;
            }
        } else if (fight.victoryShown) {
            // storyStep stops at 31.
            Game.storyStep = Math.min(31, Game.storyStep + 1);
            leaveFight();
        } else if (fight.endFlag) {
            leaveFight();
            // A defeat also drops the city map, so paint falls back to the world map.
            cityMap = null;
        }
    }

    private void leaveFight() {
        fight.resetSlots();
        fight = null;
    }

    protected void keyPressed(int keyCode) {
        int key = keyCode;
        // Digit keys arrive as '0' to '9' and become 0 to 9, so 2 is both the digit and UP; soft
        // keys pass unchanged, and anything unmapped becomes -1.
        if (keyCode >= '0' && keyCode <= '9') {
            key = keyCode - '0';
        } else if (keyCode != SOFT_LEFT && keyCode != SOFT_RIGHT) {
            int action = getGameAction(keyCode);
            key = action == UP ? 2 : action == LEFT ? 4 : action == RIGHT ? 6 : action == DOWN ? 8 : action == FIRE ? 5 : -1;
        }
        onKey(key);
    }

    public synchronized void onKey(int key) {
        // Only the topmost screen gets the key: battle, then shop, then status menu, then city
        // map, then world map.
        if (fight != null) {
            // the right soft key is the battle's back key, 0
            fight.handleKey(key == SOFT_RIGHT ? 0 : key);
        } else if (shop != null) {
            // State 0 is the button row: button 2 closes the shop, buttons 0 and 1 open the buy or
            // sell list.
            if (shop.state == 0 && key == 5) {
                if (shop.selectedButton == 2) {
                    shop = null;
                } else {
                    Shop.init();
                    // Set after init, which resets mode to 0.
                    Shop.mode = shop.selectedButton;
                    shop.state = 1;
                }
            } else if (shop.state == 1 && key == SOFT_RIGHT) {
                shop.state = 0;
                shop.confirmOpen = false;
                shop.quantityOpen = false;
            } else {
                shop.onKey(key);
            }
        } else if (status != null) {
            // While the exit confirmation shows, only the soft keys act: left leaves to the world
            // map, right dismisses it.
            if (status.exitConfirmShown) {
                if (key == SOFT_LEFT) {
                    status = null;
                    cityMap = null;
                } else if (key == SOFT_RIGHT) {
                    status.exitConfirmShown = false;
                }
            } else if (key == SOFT_RIGHT && !status.focused) {
                status = null;
            } else if ((key == 5 || key == SOFT_LEFT) && status.focused && status.tab == 4 && status.selectedIndex == 3) {
                status.exitConfirmShown = true;
            } else {
                // the soft keys stand for the menu's 确定 (5) and 返回 (1)
                status.handleKey(key == SOFT_LEFT ? 5 : key == SOFT_RIGHT ? 1 : key);
            }
        } else if (cityMap != null) {
            if (key == 5) {
                // The shop opens for the city the world map has selected.
                shop = new ShopDialog(canvasWidth, canvasHeight, bigMap.selectedCity);
            } else if (key == SOFT_LEFT) {
                status = new StatusScreen(canvasWidth, canvasHeight);
            } else if (key == SOFT_RIGHT) {
                cityMap = null;
            } else if (key == 2 || key == 4 || key == 6 || key == 8) {
                walk(key);
            }
        } else if (key == 5) {
            // The stage is set before the map loads, so the city's battles read it.
            Game.stage = CITY_STAGES[bigMap.selectedCity];
            cityMap = new TileMap("/map/city.map", "/map/tiles.png", canvasWidth, canvasHeight, 16);
        } else {
            bigMap.onKey(key);
        }
    }

    /**
     * Scrolls the city map one tile, never past its edges; every tenth step starts a battle.
     */
    private void walk(int key) {
        // Moving right (6) scrolls the map left: from scrollX 0 with 16-wide tiles it goes to -16.
        int x = cityMap.scrollX + (key == 4 ? cityMap.tileWidth : key == 6 ? -cityMap.tileWidth : 0);
        int y = cityMap.scrollY + (key == 2 ? cityMap.tileHeight : key == 8 ? -cityMap.tileHeight : 0);
        // The scroll stays between 0 and the screen size less the map size; with 40 tiles of 16
        // across, scrollX runs 0 to -400. A blocked move is not a step.
        if (x > 0 || y > 0 || x < canvasWidth - cityMap.mapWidth * cityMap.tileWidth || y < canvasHeight - cityMap.mapHeight * cityMap.tileHeight) {
            return;
        }
        cityMap.setScroll(x, y, 0);
        // steps is never reset, so the count carries across cities and battles.
        if (++steps % 10 == 0) {
            // Stats go to PartyData before FightScreen is built from them.
            GameData.refreshStats();
            fight = new FightScreen();
            escapeTried = false;
        }
    }

    public synchronized void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        // A battle paints the whole screen and nothing else.
        if (fight != null) {
            fight.paintAll(g);
            return;
        }
        if (cityMap == null) {
            bigMap.paint(g);
            return;
        }
        cityMap.drawBaseLayer(g);
        cityMap.drawOverlayLayer(g);
        Util.drawText(g, bigMap.cityNames[bigMap.selectedCity], canvasWidth / 2, 4, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
        if (shop != null) {
            shop.paint(g);
        }
        if (status != null) {
            status.paint(g);
        }
    }

    /**
     * Puts count of catalogue item id into GameData.items, onto its stack when there is one. type
     * is the caller's kind of item; the id alone picks it.
     */
    public static void addItem(int type, int id, int count) {
        for (int i = 0; i < GameData.items.size(); i++) {
            Item item = (Item) GameData.items.elementAt(i);
            if (item.id == id) {
                item.count += count;
                return;
            }
        }
        GameData.items.addElement(ItemTable.create(id, count));
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h,
	    boolean filled) {

	if (filled) {
	    // The fill sits 3 px inside the border, under its edges.
	    Util.fillTranslucentRect(g, x + 3, y + 3, w - 6,
		    h - 6, 0xC85C4B3A);
	}

	// Each edge is a 3 px dark band with a 1 px light line along its middle; the edges stop 12 px
	// short at the sides and 8 px at top and bottom, where the corners go.
	g.setColor(0x3B0003);
	g.fillRect(x + 12, y, w - 24, 3);
	g.setColor(0xfff7c9);
	g.fillRect(x + 12, y + 1, w - 24, 1);

	g.setColor(0x3B0003);
	g.fillRect(x + 12, y + h - 3, w - 24, 3);
	g.setColor(0xfff7c9);
	g.fillRect(x + 12, y + h - 3 + 1, w - 24, 1);

	g.setColor(0x3B0003);
	g.fillRect(x, y + 8, 3, h - 16);
	g.setColor(0xfff7c9);
	g.fillRect(x + 1, y + 8, 1, h - 16);

	g.setColor(0x3B0003);
	g.fillRect(x + w - 3, y + 8, 3, h - 16);
	g.setColor(0xfff7c9);
	g.fillRect(x + w - 3 + 1, y + 8, 1, h - 16);

	// cornerImage2 holds four 12x8 corners. Each one is clipped into place.
	g.setClip(x, y, 12, 8);
	// Anchor 20 is TOP|LEFT. The sheet is drawn shifted so only the wanted 12x8 quarter falls
	// inside each clip.
	g.drawImage(cornerImage2, x, y, 20);
	g.setClip(x + w - 12, y, 12, 8);
	g.drawImage(cornerImage2, x + w - 24, y, 20);
	g.setClip(x, y + h - 8, 12, 8);
	g.drawImage(cornerImage2, x, y + h - 16, 20);
	g.setClip(x + w - 12, y + h - 8, 12,
		8);
	g.drawImage(cornerImage2, x + w - 24,
		y + h - 16, 20);
	// The clip ends as the whole screen, not whatever the caller had set.
	g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }
}
