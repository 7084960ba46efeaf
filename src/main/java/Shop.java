/*
 * Buys and sells through static state: MainCanvas calls init and then sets mode, paint draws the
 * list and the selected item's description, paintQuantity the quantity and its total, and onKey
 * moves the selection and carries out a trade. When selling, the list is GameData.items itself, so
 * a sale changes the party's items directly; when buying, the list is rebuilt from the catalogue
 * on each call. The three flags are set only by onKey and cleared only by init.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The shop's list inside ShopDialog's frame: in mode 0 the catalogue's items for sale, bought for
 * their price; in mode 1 the party's items, sold for half of it. 2/8 move through the list, 4/6
 * set the quantity, 5 buys or sells it.
 */
public class Shop {
    /**
     * 0 buys and 1 sells. init puts it back to 0, so the caller must set it after init.
     */
    public static int mode;
    public static int selected;
    public static int top;
    /**
     * Never below 1, and when selling never above the selected stack's count.
     */
    public static int quantity;
    public static boolean buySucceeded;
    public static boolean sellSucceeded;
    public static boolean insufficientFunds;

    public static void init() {
        mode = 0;
        selected = 0;
        top = 0;
        quantity = 1;
        buySucceeded = false;
        sellSucceeded = false;
        insufficientFunds = false;
    }

    // the items the list shows
    private static Vector list() {
        if (mode == 1) {
            return GameData.items;
        }
        Vector forSale = new Vector();
        for (int i = 0; i < ItemTable.catalogue.length; i++) {
            if (ItemTable.catalogue[i].price >= 0) {
                forSale.addElement(ItemTable.catalogue[i]);
            }
        }
        return forSale;
    }

    // the price of one of item: the full price to buy, half of it to sell
    private static int unitPrice(Item item) {
        // Integer division: 金创药 at 50 sells for 25, and 布鞋 at 30 sells for 15.
        return mode == 0 ? item.price : item.price / 2;
    }

    public static boolean canSell() {
        // False on an empty bag and for an item priced below 0, such as 玉佩.
        return GameData.items.size() > 0 && ((Item) GameData.items.elementAt(selected)).price >= 0;
    }

    public static void paint(Graphics g) {
        Vector list = list();
        int x = (MainCanvas.canvasWidth - 176) / 2;
        int y = (MainCanvas.canvasHeight - 220) / 2 - 12;
        int rowHeight = MainCanvas.font.getHeight();
        // The frame is 176 by 220, centred and raised by 12. The rows share 86 pixels, so a font
        // height of 16 gives 5 rows.
        int rows = (142 - 56) / rowHeight;
        // the list scrolls to keep the selected row in view
        if (selected < top) {
            top = selected;
        }
        // With 5 rows, top 0 and selected 7, top becomes 3, so rows 3 to 7 show.
        if (selected >= top + rows) {
            top = selected - rows + 1;
        }
        g.setFont(MainCanvas.font);
        for (int i = top; i < list.size() && i < top + rows; i++) {
            Item item = (Item) list.elementAt(i);
            int rowY = y + 56 + (i - top) * rowHeight;
            if (i == selected) {
                g.setColor(0, 180, 225);
                g.fillRect(x + 2, rowY, 172, rowHeight);
            }
            String right = mode == 0 ? "" + item.price : "x" + item.count;
            Util.drawText(g, item.name, x + 6, rowY, 0, 0xffffff, 0);
            Util.drawText(g, right, x + 170 - MainCanvas.font.stringWidth(right), rowY, 0, 0xffffff, 0);
        }
        if (list.size() > 0) {
            g.setColor(0xf1c86c);
            Util.drawLines(g, Util.wrapText(((Item) list.elementAt(selected)).description, 156), (MainCanvas.canvasWidth - 166) / 2 + 5, y + 154, 0, 2, MainCanvas.font);
        }
    }

    public static void paintQuantity(Graphics g) {
        int x = (MainCanvas.canvasWidth - 100) / 2 + 10;
        int y = (MainCanvas.canvasHeight - 100) / 2 + 20;
        g.drawString("数量：" + quantity, x, y, 0);
        // Needs a selected item in the list, because elementAt throws when selected is out of
        // range. Selling 3 金创药 shows 25 x 3 = 75.
        g.drawString("金额：" + unitPrice((Item) list().elementAt(selected)) * quantity, x, y + MainCanvas.font.getHeight() + 4, 0);
        g.drawString("<左右键调整>", x - 6, y + 2 * (MainCanvas.font.getHeight() + 4), 0);
    }

    public static void onKey(int key) {
        Vector list = list();
        if (list.size() == 0) {
            return;
        }
        if (key == 2 && selected > 0) {
            selected--;
            quantity = 1;
        }
        if (key == 8 && selected < list.size() - 1) {
            selected++;
            quantity = 1;
        }
        if (key == 4 && quantity > 1) {
            quantity--;
        }
        // Buying has no upper bound; selling stops at the stack's count.
        if (key == 6 && (mode == 0 || quantity < ((Item) list.elementAt(selected)).count)) {
            quantity++;
        }
        if (key != 5) {
            return;
        }
        Item item = (Item) list.elementAt(selected);
        int total = unitPrice(item) * quantity;
        if (mode == 0) {
            // For example, 11 金创药 at 50 cost 550, more than the starting 500 silver, so only the
            // flag changes.
            if (GameData.silver >= total) {
                GameData.silver -= total;
                MainCanvas.addItem(item.kind, item.id, quantity);
                buySucceeded = true;
            } else {
                insufficientFunds = true;
            }
        } else {
            GameData.silver += total;
            item.count -= quantity;
            if (item.count <= 0) {
                GameData.items.removeElementAt(selected);
                // Keeps selected in range when the last row is emptied: with 3 stacks and row 2
                // sold out, selected becomes 1.
                if (selected > 0 && selected == GameData.items.size()) {
                    selected--;
                }
            }
            sellSucceeded = true;
        }
        // Reset after every attempt, whether or not it succeeded.
        quantity = 1;
    }
}
