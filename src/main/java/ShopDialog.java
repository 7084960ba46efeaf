/*
 * Shows a city shop as centred popups and passes keys on to Shop. In state 0 paint draws a
 * three-item chooser moved by keys 2 and 8. In state 1 it draws the framed panel, lets Shop paint,
 * then layers the confirm popup, the quantity popup and any result banner on top. In state 1,
 * onKey walks from the list to the confirm popup to the quantity popup, one step per key 5. It
 * reads Shop.mode, Shop.canSell and the Shop result flags, and paint clears those flags after a
 * fixed number of frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal shop screen for one city. state 0 shows the buy/sell/leave chooser and state 1 shows the
 * shop list, with confirmOpen and quantityOpen as its nested popups.
 */
public class ShopDialog {
    private Image background;
    private Image cornerImage;
    private int screenWidth;
    private int screenHeight;
    private int cityIndex;

    /**
     * Mixed table: entries 0 and 1 are the corner width and height (15) used by drawFrame; entries
     * 2 to 5 are colours for the three border lines and the background fill.
     */
    private int[] palette = new int[]{0x0f, 0x0f, 0xffffff, 0xf1c86c, 0x3a3c3a, 0xadac98};

    /**
     * Highlighted row of the state-0 chooser, 0 to 2, wrapping at both ends.
     */
    public int selectedButton;

    /**
     * Nothing in this class changes state; it is public and starts at 0.
     */
    public int state;
    public boolean confirmOpen = false;
    public boolean quantityOpen = false;
    /**
     * Highlighted row of the confirm popup: 0 for the action, 1 for going back. It keeps its value
     * between openings.
     */
    public int confirmChoice;

    /**
     * Frame counter shared by all three result banners. While it is non-zero, onKey ignores every
     * state-1 key.
     */
    public int animFrame;

    public ShopDialog(int width, int height, int city) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.cityIndex = city;
        this.background = Util.loadImage("/menu/bei.png");
        this.cornerImage = Util.loadImage("/ui/bei1.png");
        // Shop.init runs for every new dialog, before any paint or key.
        Shop.init();
    }

    public void paint(Graphics g) {
        if (this.state == 0) {
            this.drawThreeButtons(g, "购买", "出售", "离开", this.selectedButton);
        }
        if (this.state == 1) {
            this.paintMain(g);
            Shop.paint(g);
            if (this.confirmOpen) {
                // The first label of the confirm popup follows Shop.mode, 0 or 1.
                if (Shop.mode == 0) {
                    this.drawTwoButtons(g, "购买", "返回", this.confirmChoice);
                }
                if (Shop.mode == 1) {
                    this.drawTwoButtons(g, "出售", "返回", this.confirmChoice);
                }
            }
            if (this.quantityOpen) {
                MainCanvas.drawPanel(g, (this.screenWidth - 100) / 2, (this.screenHeight - 100) / 2, 100, 100, true);
                g.setColor(255, 255, 255);
                Shop.paintQuantity(g);
            }
            // Each banner counts animFrame up to 20, then on the next paint resets it and clears
            // its Shop flag, so it is drawn 21 times. The banner is a 169x40 panel centred on the
            // screen, at (35, 140) on 240x320, with its text centred across it 10 pixels down.
            if (Shop.buySucceeded) {
                if (this.animFrame < 20) {
                    this.animFrame++;
                }
                else {
                    this.animFrame = 0;
                    Shop.buySucceeded = false;
                }
                MainCanvas.drawPanel(g, (this.screenWidth - 169) / 2, (this.screenHeight - 40) / 2, 169, 40, true);
                g.setColor(0xf1c86c);
                g.drawString("购买成功！", (this.screenWidth - 169) / 2 + (169 - MainCanvas.font.stringWidth("购买成功！")) / 2, (this.screenHeight - 40) / 2 + 10, 0);
            }
            if (Shop.sellSucceeded) {
                if (this.animFrame < 20) {
                    this.animFrame++;
                }
                else {
                    this.animFrame = 0;
                    Shop.sellSucceeded = false;
                }
                MainCanvas.drawPanel(g, (this.screenWidth - 169) / 2, (this.screenHeight - 40) / 2, 169, 40, true);
                g.setColor(0xf1c86c);
                g.drawString("出售成功！", (this.screenWidth - 169) / 2 + (169 - MainCanvas.font.stringWidth("出售成功！")) / 2, (this.screenHeight - 40) / 2 + 10, 0);
            }
            if (Shop.insufficientFunds) {
                if (this.animFrame < 20) {
                    this.animFrame++;
                }
                else {
                    this.animFrame = 0;
                    Shop.insufficientFunds = false;
                }
                MainCanvas.drawPanel(g, (this.screenWidth - 169) / 2, (this.screenHeight - 40) / 2, 169, 40, true);
                g.setColor(0xf1c86c);
                g.drawString("金额不足！", (this.screenWidth - 169) / 2 + (169 - MainCanvas.font.stringWidth("金额不足！")) / 2, (this.screenHeight - 40) / 2 + 10, 0);
            }
        }
    }

    public void paintMain(Graphics g) {
        // The frame is 176x220, centred and lifted 12 pixels; on 240x320 its corner is (32, 38).
        // The rules 27, 52 and 142 pixels down split it into bands, and the lower panel starts 150
        // down.
        this.drawFrame(g, (this.screenWidth - 176) / 2, (this.screenHeight - 220) / 2 - 12, 176, 220, true);
        MainCanvas.drawPanel(g, (this.screenWidth - 166) / 2, (this.screenHeight - 220) / 2 - 12 + 150, 166, 47, true);
        g.setColor(0xf1c86c);
        g.fillRect((this.screenWidth - 176) / 2 + 2, (this.screenHeight - 220) / 2 - 12 + 27, 172, 2);
        g.fillRect((this.screenWidth - 176) / 2 + 2, (this.screenHeight - 220) / 2 - 12 + 52, 172, 2);
        g.fillRect((this.screenWidth - 176) / 2 + 2, (this.screenHeight - 220) / 2 - 12 + 142, 172, 2);
        g.setColor(0xadac98);
        // The grey 1-pixel line sits just below the first two gold rules and just above the third.
        g.fillRect((this.screenWidth - 176) / 2 + 2, (this.screenHeight - 220) / 2 - 12 + 27 + 1, 172, 1);
        g.fillRect((this.screenWidth - 176) / 2 + 2, (this.screenHeight - 220) / 2 - 12 + 52 + 1, 172, 1);
        g.fillRect((this.screenWidth - 176) / 2 + 2, (this.screenHeight - 220) / 2 - 12 + 142 - 1, 172, 1);
        Util.drawText(g, "<" + Cities.names[this.cityIndex] + ">", (this.screenWidth - 176) / 2 + (176 - MainCanvas.font.stringWidth("<" + Cities.names[this.cityIndex] + ">")) / 2, (this.screenHeight - 220) / 2 - 12 + 5, 0, 0xffffff, 0);
        Util.drawText(g, "拥有银两:" + GameData.silver, (this.screenWidth - 176) / 2 + 5, (this.screenHeight - 220) / 2 - 12 + 27 + 4, 0, 0xffffff, 0);
        // The label is right-aligned 3 pixels in from the frame's bottom-right corner, using the
        // font's width and height.
        Util.drawText(g, "返回", (this.screenWidth - 176) / 2 + 176 - MainCanvas.font.stringWidth("返回") - 3, (this.screenHeight - 220) / 2 - 12 + 220 - MainCanvas.font.getHeight() - 3, 0, 0xffffff, 0);
    }

    /**
     * Same box as drawThreeButtons but with two rows. The highlight and both labels are offset by
     * half the font height so the pair spreads over the 71-pixel box; index picks the 23-pixel
     * highlighted band.
     */
    private void drawTwoButtons(Graphics g, String one, String two, int index) {
        g.setColor(0xf1c86c);
        g.drawRect((this.screenWidth - 62) / 2, (this.screenHeight - 72) / 2, 62, 72);
        g.setColor(0xffffff);
        g.drawRect((this.screenWidth - 64) / 2, (this.screenHeight - 74) / 2, 64, 74);
        g.setColor(0xbaad8d);
        g.fillRect((this.screenWidth - 60) / 2, (this.screenHeight - 70) / 2, 61, 71);
        g.setColor(0, 180, 225);
        g.fillRect((this.screenWidth - 60) / 2, (this.screenHeight - 70) / 2 + index * 23 + MainCanvas.font.getHeight() / 2, 61, 23);
        g.setColor(0, 0, 0);
        g.drawString(one, (this.screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(one)) / 2, (this.screenHeight - 70) / 2 + 4 + 0 * (MainCanvas.font.getHeight() + 3) + MainCanvas.font.getHeight() / 2, 0);
        g.drawString(two, (this.screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(two)) / 2, (this.screenHeight - 70) / 2 + 4 + 2 * (MainCanvas.font.getHeight() + 3) - MainCanvas.font.getHeight() / 2 - 5, 0);
    }

    /**
     * Draws a 61x71 centred fill with a gold outline and a white one a pixel further out. A cyan
     * 23-pixel band sits at index times 23, and three labels are each centred across 60 pixels,
     * stepping down by font height plus 3. On 240x320 the fill starts at (90, 125).
     */
    private void drawThreeButtons(Graphics g, String one, String two, String three, int index) {
        g.setColor(0xf1c86c);
        g.drawRect((this.screenWidth - 62) / 2, (this.screenHeight - 72) / 2, 62, 72);
        g.setColor(0xffffff);
        g.drawRect((this.screenWidth - 64) / 2, (this.screenHeight - 74) / 2, 64, 74);
        g.setColor(0xbaad8d);
        g.fillRect((this.screenWidth - 60) / 2, (this.screenHeight - 70) / 2, 61, 71);
        g.setColor(0, 180, 225);
        g.fillRect((this.screenWidth - 60) / 2, (this.screenHeight - 70) / 2 + index * 23, 61, 23);
        g.setColor(0, 0, 0);
        g.drawString(one, (this.screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(one)) / 2, (this.screenHeight - 70) / 2 + 4 + 0 * (MainCanvas.font.getHeight() + 3), 0);
        g.drawString(two, (this.screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(two)) / 2, (this.screenHeight - 70) / 2 + 4 + 1 * (MainCanvas.font.getHeight() + 3), 0);
        g.drawString(three, (this.screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(three)) / 2, (this.screenHeight - 70) / 2 + 4 + 2 * (MainCanvas.font.getHeight() + 3), 0);
    }

    /**
     * Draws three nested 1-pixel lines in palette colours 2, 3 and 4, from the outside in, each
     * stopping 15 pixels short of every corner. A piece of cornerImage then fills each 15x15
     * corner.
     */
    private void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean hasBG) {
        if (hasBG) {
            graphics.setColor(this.palette[5]);
            graphics.fillRect(x, y, width, height);
            graphics.setClip(x, y, width, height);
            // The background is drawn at the screen origin, not at the frame, and only shows
            // through the clip.
            graphics.drawImage(this.background, 0, 0, 20);
            graphics.setClip(0, 0, 240, 320);
        }
        graphics.setColor(this.palette[2]);
        graphics.fillRect(x + this.palette[0], y, width - (this.palette[0] << 1), 1);
        graphics.fillRect(x + this.palette[0], y + height - 1, width - (this.palette[0] << 1), 1);
        graphics.fillRect(x, y + this.palette[1], 1, height - (this.palette[1] << 1));
        graphics.fillRect(x + width - 1, y + this.palette[1], 1, height - (this.palette[1] << 1));
        graphics.setColor(this.palette[3]);
        graphics.fillRect(x + this.palette[0], y + 1, width - (this.palette[0] << 1), 1);
        graphics.fillRect(x + this.palette[0], y + height - 2, width - (this.palette[0] << 1), 1);
        graphics.fillRect(x + 1, y + this.palette[1], 1, height - (this.palette[1] << 1));
        graphics.fillRect(x + width - 2, y + this.palette[1], 1, height - (this.palette[1] << 1));
        graphics.setColor(this.palette[4]);
        graphics.fillRect(x + this.palette[0], y + 2, width - (this.palette[0] << 1), 1);
        graphics.fillRect(x + this.palette[0], y + height - 3, width - (this.palette[0] << 1), 1);
        graphics.fillRect(x + 2, y + this.palette[1], 1, height - (this.palette[1] << 1));
        graphics.fillRect(x + width - 3, y + this.palette[1], 1, height - (this.palette[1] << 1));
        graphics.setClip(x, y, this.palette[0], this.palette[1]);
        graphics.drawImage(this.cornerImage, x, y, 20);
        // For the right and bottom corners the image is placed 30 pixels in from the edge while
        // the clip starts 15 in, so the clip shows the image's pixels 15 to 30 on that axis. The
        // left and top corners show pixels 0 to 15.
        graphics.setClip(x + width - this.palette[0], y, this.palette[0], this.palette[1]);
        graphics.drawImage(this.cornerImage, x + width - (this.palette[0] << 1), y, 20);
        graphics.setClip(x, y + height - this.palette[1], this.palette[0], this.palette[1]);
        graphics.drawImage(this.cornerImage, x, y + height - (this.palette[1] << 1), 20);
        graphics.setClip(x + width - this.palette[0], y + height - this.palette[1], this.palette[0], this.palette[1]);
        graphics.drawImage(this.cornerImage, x + width - (this.palette[0] << 1), y + height - (this.palette[1] << 1), 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void onKey(int key) {
        if (this.state == 0) {
            if (key == 2) {
                if (this.selectedButton > 0) {
                    this.selectedButton--;
                }
                else {
                    this.selectedButton = 2;
                }
            }
            if (key == 8) {
                if (this.selectedButton < 2) {
                    this.selectedButton++;
                }
                else {
                    this.selectedButton = 0;
                }
            }
        }
        // Requiring animFrame == 0 blocks all state-1 input while a result banner is counting.
        if (this.state == 1 && this.animFrame == 0) {
            // Keys 2 and 8 go to Shop only when no popup is open. In the confirm popup they toggle
            // confirmChoice, and in the quantity popup keys 4 and 6 go to Shop instead.
            if (!this.confirmOpen && !this.quantityOpen) {
                if (key == 2) {
                    Shop.onKey(2);
                }
                if (key == 8) {
                    Shop.onKey(8);
                }
            }
            if (this.confirmOpen) {
                if (key == 2) {
                    if (this.confirmChoice > 0) {
                        this.confirmChoice--;
                    }
                    else {
                        this.confirmChoice = 1;
                    }
                }
                if (key == 8) {
                    if (this.confirmChoice < 1) {
                        this.confirmChoice++;
                    }
                    else {
                        this.confirmChoice = 0;
                    }
                }
            }
            if (this.quantityOpen) {
                if (key == 4) {
                    Shop.onKey(4);
                }
                if (key == 6) {
                    Shop.onKey(6);
                }
            }
            // Only key 5 goes further. Each branch below returns after changing popups, so one
            // press advances a single step: the press that opens the quantity popup is not also
            // passed to Shop.
            if (key != 5) {
                return;
            }
            if (!this.confirmOpen && !this.quantityOpen) {
                // In sell mode the confirm popup opens only if Shop.canSell returns true; in buy
                // mode it always opens.
                if (Shop.mode != 1 || Shop.canSell()) {
                    this.confirmOpen = true;
                }
                return;
            }
            if (this.confirmOpen) {
                if (this.confirmChoice == 0) {
                    this.quantityOpen = true;
                    this.confirmOpen = false;
                    return;
                }
                if (this.confirmChoice == 1) {
                    this.quantityOpen = false;
                    this.confirmOpen = false;
                    return;
                }
            }
            // In the quantity popup, key 5 is handed to Shop, then both popups close and input
            // goes back to the list.
            if (this.quantityOpen) {
                Shop.onKey(5);
                this.quantityOpen = false;
                this.confirmOpen = false;
            }
        }
    }
}
