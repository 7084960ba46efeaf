/*
 * Draws a fixed full-screen map with six city markers and lets the player step through the cities.
 * Each paint draws the map, clipped pieces of one shared icon image for every city except the
 * selected one, two pieces drawn every time, then an animated character and the name of the
 * selected city. onKey only moves selectedCity, which the next paint reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BigMapScreen {
    public Image mapImage;
    public Image charImage;
    public Image iconImage;

    /**
     * Indexes cityNames and cityIconPositions without a check; onKey keeps it within 0 to 5.
     */
    public int selectedCity;

    public String[] cityNames = new String[]{"<北京城>", "<百鬼山寨>", "<娘子关>", "<\u7e64\u6c5f\u519b\u8425>", "<宣慰山庄>", "<播州战场>"};

    public int[][] cityIconPositions = new int[][]{{38, 120}, {102, 62}, {157, 11}, {149, 99}, {197, 149}, {138, 207}};
    public int[][] cityLabelPositions = new int[][]{{36, 138}, {105, 87}, {157, 20}, {152, 119}, {191, 169}, {137, 229}};

    public int[] spriteFrames;
    public int[] spriteTicks;

    public BigMapScreen() {
        this.mapImage = Util.loadImage("/bigmap/bigmap.png");
        this.charImage = Util.loadImage("/bigmap/ch.png");
        this.iconImage = Util.loadImage("/bigmap/big2.png");
        this.spriteFrames = new int[2];
        this.spriteTicks = new int[2];
    }

    public void paint(Graphics g) {
        g.drawImage(this.mapImage, 0, 0, 0);

        // Each block narrows the clip to one city's area and offsets the whole icon image so the
        // wanted part lands inside it; the selected city is skipped so the character sprite sits
        // on the plain map.
        if (this.selectedCity != 0) {
            g.setClip(23, 130, 60, 61);
            g.drawImage(this.iconImage, 23, 71, 20);
        }
        if (this.selectedCity != 1) {
            g.setClip(76, 93, 72, 43);
            g.drawImage(this.iconImage, 13, 93, 20);
        }
        if (this.selectedCity != 2) {
            g.setClip(141, 10, 63, 59);
            g.drawImage(this.iconImage, 141, 10, 20);
        }
        if (this.selectedCity != 3) {
            g.setClip(146, 122, 39, 43);
            g.drawImage(this.iconImage, 11, 122, 20);
        }
        if (this.selectedCity != 4) {
            g.setClip(193, 171, 37, 40);
            g.drawImage(this.iconImage, 130, 128, 20);
        }
        if (this.selectedCity != 5) {
            g.setClip(125, 232, 49, 31);
            g.drawImage(this.iconImage, 25, 189, 20);
        }
        g.setClip(23, 72, 24, 24);
        g.drawImage(this.iconImage, -127, 29, 20);
        g.setClip(71, 183, 53, 27);
        g.drawImage(this.iconImage, 11, 100, 20);
        g.setClip(0, 0, 240, 320);
        this.drawAnimatedSprite(this.charImage, this.cityIconPositions[this.selectedCity][0], this.cityIconPositions[this.selectedCity][1], 28, 43, g, 2, 0);
        g.setColor(0xffffff);
        // The name is centred on x=120.
        g.drawString(this.cityNames[this.selectedCity], 0x78, 0x12c, Graphics.HCENTER | Graphics.TOP);
    }

    public void onKey(int key) {
        switch (key) {
            case 4:
                // Post-increment compares the old value: from 5 it becomes 6 and is pulled back to
                // 5. Key 6 below likewise turns -1 back into 0.
                if (this.selectedCity++ > 4) {
                    this.selectedCity = 5;
                }
                break;
            case 6:
                if (this.selectedCity-- < 1) {
                    this.selectedCity = 0;
                }
        }
    }

    /**
     * Shows frame spriteFrames[index] of a strip of w-wide frames by clipping to a w by h window
     * and shifting the image left by w times that frame. Every fifth call advances the frame,
     * wrapping at frames; with frames 2 the picture changes every 5 paints. Anchor 20 is TOP|LEFT.
     */
    private void drawAnimatedSprite(Image img, int x, int y, int w, int h, Graphics g, int frames, int index) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - w * this.spriteFrames[index], y, 20);
        this.spriteTicks[index]++;

        if (this.spriteTicks[index] == 5) {
            this.spriteFrames[index]++;
            this.spriteTicks[index] = 0;
        }

        if (this.spriteFrames[index] == frames) {
            this.spriteFrames[index] = 0;
        }

        g.setClip(0, 0, 240, 320);
    }
}
