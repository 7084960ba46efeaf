/*
 * Draws and drives a tabbed status screen on a MIDP Graphics canvas. Its pages cover hero stats
 * and skills, an item list, equipped gear, a meridian upgrade page and a system menu with help,
 * sound and info sub-pages. paint draws the shared frame and tab strip, then the page chosen by
 * tab, then the soft-key labels and any popup. handleKey takes key codes 1, 2, 4, 5, 6 and 8 and
 * changes the tab, the focus, the selections and GameData. The two work only through shared
 * fields: selection indices, menu flags, scroll counters and the wrappedLines cache, which
 * handleKey sets to null whenever the text behind it changes. Animation counters advance inside
 * paint, so they move once per frame drawn, and stat or item changes go straight into the static
 * GameData arrays for GameData.currentHero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusScreen {
    /**
     * Filled behind every drawFrame call; drawFrame draws it at the screen origin and clips it to
     * the frame, so each frame shows the part of the image that lies under it.
     */
    public Image panelBackground;
    /**
     * A vertical strip of 24 by 12 pixel cells; drawIcon picks cell n by moving the image up n
     * times 12 pixels.
     */
    public Image wordIcon;

    /**
     * drawFrame treats this as a 2 by 2 grid of 15 by 15 quadrants and shows one quadrant at each
     * corner of a frame.
     */
    public Image cornerImage;
    /**
     * Two 7 pixel wide marks side by side; drawPulseFrame shows the left one at a frame's left end
     * and the right one at its right end.
     */
    public Image decorImage;

    /**
     * Digit images handed to Util.drawDigits: the large set for level and stat values, the small
     * set for the current/maximum pairs beside the bars.
     */
    public Image largeNumbers;
    public Image smallNumbers;
    /**
     * Drawn behind the meridian dots by drawProgressDots.
     */
    public Image personImage;
    /**
     * Holds two 4 by 4 cells: drawProgressDots first draws the cell at x 4 at every dot position,
     * then the cell at x 0 over the positions already reached.
     */
    public Image dotImage;
    /**
     * Not all colors: entries 0 and 1 are the corner width and height (15 px) that drawFrame keeps
     * clear of border lines, entries 2 to 4 are the three border line colors from outer to inner,
     * and entry 5 is the fill color.
     */
    private int[] colors = {15, 15, 16777215, 15845484, 3816506, 11381912};
    /**
     * Pages 0 to 4 are reached with left and right and each has an icon in the tab strip; 5 is the
     * skill detail opened from page 0, and 6, 7 and 8 are the hint, sound and info pages opened
     * from the page 4 menu.
     */
    public int tab;
    /**
     * Horizontal shift of the selected tab icon; drawWithBob swings it between -4 and 4 while
     * unfocused and pins it at -4 while focused.
     */
    public int bobOffset;
    /**
     * How many pixels the description text has moved up inside its clip window; paint adds 2 per
     * frame while focused and wraps it to 0.
     */
    public int textScroll;
    boolean bobUp;
    /**
     * False means left and right switch tabs and key 5 only focuses; true means the keys act
     * inside the current page.
     */
    boolean focused;
    /**
     * pulse runs from -2 to 2 and back, and pulseUp gives its direction; every animated
     * drawPulseFrame call advances it one step.
     */
    public boolean pulseUp;
    public int pulse;
    private int screenWidth;
    private int screenHeight;
    /**
     * The panel is centered on the screen; on a 240 by 320 screen its top-left corner is at (32,
     * 26).
     */
    private int panelWidth = 176;

    private int panelHeight = 268;

    /**
     * Highlighted skill row on page 0, kept in 0..2 by the up and down keys, and the skill that
     * page 5 describes.
     */
    private int selectedSlot;

    /**
     * Turns on the pulsing of the marks around the hero name; it is set when the page is focused
     * and cleared when focus leaves.
     */
    boolean arrowVisible = false;

    /**
     * Shows the two-line use/back card on the item page; subSelection is its row (0 or 1).
     */
    private boolean actionMenuOpen;

    /**
     * Shows the hero chooser on the item page; handleKey clears actionMenuOpen whenever it opens
     * this, so the two cards are never open together through handleKey.
     */
    private boolean subMenuOpen;
    /**
     * Its meaning depends on the page: item row on 1, equipment slot on 2, meridian on 3 and menu
     * row on 4, so the key handlers reset or clamp it when a page changes.
     */
    public int selectedIndex;

    /**
     * Row in whichever card is open: 0 or 1 in the action card, 0..GameData.lastRoleIndex in the
     * hero chooser.
     */
    public int subSelection;

    /**
     * Rows that fit in the list clip window on pages 1 and 2; the down key scrolls once the
     * selection passes row visibleRows - 1.
     */
    private int visibleRows = 5;

    /**
     * Y offset of the list clip window; listScrollY starts here and moves by one font height per
     * scroll step.
     */
    private int listTop = 0;

    /**
     * Y offset of the list's first row, relative to the list origin; it drops below listTop as the
     * list scrolls down, so row n is drawn at listScrollY + n * font height.
     */
    private int listScrollY = listTop;

    /**
     * Cached result of Util.wrapText for the text the current page shows; null forces paint to
     * wrap it again, so any change of item, slot, hero, meridian level or page must set it to
     * null.
     */
    private String[] wrappedLines;
    /**
     * While true, handleKey ignores every key and paint ends by covering the whole canvas with the
     * exit prompt.
     */
    public boolean exitConfirmShown = false;
    /**
     * Set when gear needs a higher level than the hero has; paint shows a popup for a fixed number
     * of frames, and handleKey ignores keys until it clears.
     */
    boolean levelLowShown;
    /**
     * First wrapped line shown on the info page (tab 8); lineLimit is the number of lines drawn
     * from there.
     */
    int textOffset = 0;
    int lineLimit = 9;
    /**
     * Set when a meridian can't be raised; paint shows the matching popup and clears it after its
     * timer runs out.
     */
    boolean potentialLowShown;
    /**
     * Frame counter shared by both popups, which handleKey never raises at the same time.
     */
    int popupTimer;
    /**
     * Vertical shift of the selected tab icon: -4 while focused, and back to 0 once the unfocused
     * swing first reaches an end.
     */
    public int bobY;


    /**
     * Stores the screen size, selects hero 0 in the shared GameData so the screen opens on the
     * first hero, and loads every image the drawing methods use.
     */
    public StatusScreen(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        GameData.currentHero = 0;
        wrappedLines = null;

        panelBackground = Util.loadImage("/menu/bei.png");
        cornerImage = Util.loadImage("/ui/bei1.png");
        wordIcon = Util.loadImage("/ui/word.png");
        decorImage = Util.loadImage("/ui/ch.png");
        largeNumbers = Util.loadImage("/ui/num2.png");
        smallNumbers = Util.loadImage("/ui/num.png");
        personImage = Util.loadImage("/ui/ren.png");
        dotImage = Util.loadImage("/ui/dian.png");
    }

    /**
     * Shows one meridian's progress as ten dots over the figure image. index picks which group of
     * ten positions to use (0..3), and count is the meridian value: count - 1 dots show as
     * reached. For example, count 4 marks 3 dots and count 11 marks all 10. count must stay at or
     * below 11, or the second loop reads the next meridian's positions, or past the table for
     * index 3.
     */
    public void drawProgressDots(Graphics graphics, int x, int y, int index, int count) {
        MainCanvas.drawPanel(graphics, x, y, 68, 139, true);
        graphics.drawImage(personImage, x, y, 0);
        // Forty offsets from (x, y), ten per meridian in the order the meridians are listed on
        // page 3; entry dot + index * 10 is dot number dot of meridian index.
        int[][] dotPos = {
            {32, 4}, {32, 11}, {30, 22}, {26, 32}, {34, 39}, {30, 48}, {26, 52}, {34, 56}, {38, 61}, {41, 68},
            {44, 26}, {38, 31}, {42, 38}, {36, 43}, {30, 48}, {39, 51}, {33, 56}, {41, 61}, {43, 68}, {43, 75}, 
            {32, 19}, {27, 24}, {20, 26}, {14, 29}, {12, 35}, {10, 41}, {8, 47}, {6, 55}, {6, 63}, {7, 70}, 
            {26, 53}, {32, 58}, {25, 63}, {23, 71}, {21, 78}, {20, 86}, {18, 94}, {16, 101}, {14, 108}, {13, 117}
        };
        for (int dot = 0; dot < 10; dot++) {
            graphics.drawRegion(dotImage, 4, 0, 4, 4, 0, x + dotPos[dot + index * 10][0], y + dotPos[dot + index * 10][1], 0);
        }
        // Draws over the same positions with the other cell; with count 1 or less this loop does
        // not run, so no dot shows as reached.
        for (int dot = 0; dot < count - 1; dot++) {
            graphics.drawRegion(dotImage, 0, 0, 4, 4, 0, x + dotPos[dot + index * 10][0], y + dotPos[dot + index * 10][1], 0);
        }
    }

    /**
     * Draw order matters: the frame and tab strip come first, the page body next, then the
     * soft-key labels, then the popups, and the exit prompt last so it covers everything. The page
     * code and the popups also advance textScroll, pulse and popupTimer, so each call is one
     * animation step.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(MainCanvas.font);
        // All page coordinates below are built from the same centered origin, (screenWidth -
        // panelWidth) / 2 and (screenHeight - panelHeight) / 2; the tab strip takes its first 16
        // rows, so page panels start at +17.
        drawFrame(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight, true);
        // Draws the tab strip with the bob values from the previous frame, then steps them for the
        // next one.
        drawWithBob(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
        switch (tab) {
            case 0: {
                // Per-hero sums of attack, defense and hpBonus over every equipped item. The
                // arrays have three entries, so GameData.equipment must have at most three rows,
                // one per hero.
                int[] sumA = {0, 0, 0};
                int[] sumB = {0, 0, 0};
                int[] sumC = {0, 0, 0};
                for (int row = 0; row < GameData.equipment.length; row++) {
                    for (int col = 0; col < GameData.equipment[row].length; col++) {
                        sumA[row] += GameData.equipment[row][col].attack;
                        sumB[row] += GameData.equipment[row][col].defense;
                        sumC[row] += GameData.equipment[row][col].hpBonus;
                    }
                }
                // Four stacked panels, 60, 80, 30 and 80 pixels high: name and bars, stats, skills
                // heading, and skill list.
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17, panelWidth, 60, true);
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 60, panelWidth, 80, true);
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 60 + 80, panelWidth, 30, true);
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 60 + 80 + 30, panelWidth, 80, true);
                Util.drawText(graphics, GameData.heroNames[GameData.currentHero], (screenWidth - panelWidth) / 2 + 20 - 10, (screenHeight - panelHeight) / 2 + 17 + 20, 0, 0xffffff, 0);
                // Puts the pulsing marks around the hero name, 75 pixels apart; they animate only
                // while arrowVisible is set.
                drawPulseFrame(graphics, (screenWidth - panelWidth) / 2 + 20 - MainCanvas.font.getHeight() / 2 - 4 - 5, (screenHeight - panelHeight) / 2 + 17 + 20 + 6, 75, arrowVisible);
                // Four label icons (cells 5 to 8) and the icon in cell 19 beside each, 14 pixels
                // apart, at absolute x positions 105 and 131 rather than relative to the panel.
                for (int row = 0; row < 4; row++) {
                    drawIcon(graphics, 105, (screenHeight - panelHeight) / 2 + 20 + row * 14, 5 + row);
                    drawIcon(graphics, 131, (screenHeight - panelHeight) / 2 + 20 + row * 14, 19);
                }
                Util.drawDigits(graphics, largeNumbers, "" + GameData.level[GameData.currentHero], 143, (screenHeight - panelHeight) / 2 + 20 + 0, 11);
                int yShift = 2;
                // Each bar row is drawn in three steps: a black 36 by 3 strip, then a clip cut to
                // the filled width, then the colored bevel drawn through that clip. The clip's x
                // of 150 is the bar's left edge, 143 + 7.
                drawBar(graphics, 143, (screenHeight - panelHeight) / 2 + 20 + 14 + 1 + yShift);
                // The clip width scales 36 px by current/max using integer division. For example,
                // 50 of 200 experience gives 9 px. nextLevelExp must be non-zero.
                graphics.setClip(150, (screenHeight - panelHeight) / 2 + 20 + 14 + 2 + yShift, 36 * GameData.experience[GameData.currentHero] / GameData.nextLevelExp[GameData.currentHero], 3);
                // drawProgressBar draws the bevel before its end marks because drawPulseFrame
                // replaces the clip; the bevel is the only part cut to the fill width.
                drawProgressBar(graphics, 143, (screenHeight - panelHeight) / 2 + 20 + 14 + yShift, 1);
                drawBar(graphics, 143, (screenHeight - panelHeight) / 2 + 20 + 28 + 1 + yShift);
                // The HP maximum includes the equipment hpBonus sum; for example 90 HP of 100 + 20
                // gives 36 * 90 / 120 = 27 pixels. The maximum must be non-zero.
                graphics.setClip(150, (screenHeight - panelHeight) / 2 + 20 + 28 + 2 + yShift, 36 * GameData.hp[GameData.currentHero] / (GameData.maxHp[GameData.currentHero] + sumC[GameData.currentHero]), 3);
                drawProgressBar(graphics, 143, (screenHeight - panelHeight) / 2 + 20 + 28 + yShift, 2);
                drawBar(graphics, 143, (screenHeight - panelHeight) / 2 + 20 + 42 + 1 + yShift);
                // MP uses the same rule without any equipment bonus, so maxMp must be non-zero.
                graphics.setClip(150, (screenHeight - panelHeight) / 2 + 20 + 42 + 2 + yShift, 36 * GameData.mp[GameData.currentHero] / GameData.maxMp[GameData.currentHero], 3);
                drawProgressBar(graphics, 143, (screenHeight - panelHeight) / 2 + 20 + 42 + yShift, 3);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Prints current/maximum over each bar in the small digits; the HP pair uses the
                // same equipment-boosted maximum as the bar.
                drawLabeledValue(graphics, "" + GameData.experience[GameData.currentHero], "" + GameData.nextLevelExp[GameData.currentHero], 150, (screenHeight - panelHeight) / 2 + 20 + 14 + 2 + yShift);
                drawLabeledValue(graphics, "" + GameData.hp[GameData.currentHero], "" + (GameData.maxHp[GameData.currentHero] + sumC[GameData.currentHero]), 150, (screenHeight - panelHeight) / 2 + 20 + 28 + 2 + yShift);
                drawLabeledValue(graphics, "" + GameData.mp[GameData.currentHero], "" + GameData.maxMp[GameData.currentHero], 150, (screenHeight - panelHeight) / 2 + 20 + 42 + 2 + yShift);
                int yAdj = 3;
                // Left column of stat labels, 14 pixels apart, using the label cells 9, 11, 13, 14
                // and 12 in drawing order.
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 20, (screenHeight - panelHeight) / 2 + 85 - yAdj, 8);
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 20, (screenHeight - panelHeight) / 2 + 85 + 14 - yAdj, 10);
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 20, (screenHeight - panelHeight) / 2 + 85 + 28 - yAdj, 12);
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 20, (screenHeight - panelHeight) / 2 + 85 + 42 - yAdj, 13);
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 20, (screenHeight - panelHeight) / 2 + 85 + 56 - yAdj, 11);
                int xGap = 75;
                // Right column, xGap pixels to the right, with four labels.
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 20 + xGap, (screenHeight - panelHeight) / 2 + 85 - yAdj, 15);
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 20 + xGap, (screenHeight - panelHeight) / 2 + 85 + 14 - yAdj, 16);
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 20 + xGap, (screenHeight - panelHeight) / 2 + 85 + 28 - yAdj, 17);
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 20 + xGap, (screenHeight - panelHeight) / 2 + 85 + 42 - yAdj, 14);
                int xVal = 36;
                int yVal = 1;
                // Attack adds the equipment attack sum and defense the defense sum; constitution
                // adds sumC, the same hpBonus sum that raises maximum HP.
                Util.drawDigits(graphics, largeNumbers, "" + (GameData.attack[GameData.currentHero] + sumA[GameData.currentHero]), (screenWidth - panelWidth) / 2 + 20 + xVal, (screenHeight - panelHeight) / 2 + 85 - yAdj + 0 + yVal, 11);
                Util.drawDigits(graphics, largeNumbers, "" + (GameData.constitution[GameData.currentHero] + sumC[GameData.currentHero]), (screenWidth - panelWidth) / 2 + 20 + xVal, (screenHeight - panelHeight) / 2 + 85 - yAdj + 14 + yVal, 11);
                Util.drawDigits(graphics, largeNumbers, "" + (GameData.defense[GameData.currentHero] + sumB[GameData.currentHero]), (screenWidth - panelWidth) / 2 + 20 + xVal, (screenHeight - panelHeight) / 2 + 85 - yAdj + 28 + yVal, 11);
                // Rate values get a percent sign appended; all values are drawn xVal pixels right
                // of their label.
                Util.drawDigits(graphics, largeNumbers, GameData.hitRate[GameData.currentHero]+"%", (screenWidth - panelWidth) / 2 + 20 + xVal, (screenHeight - panelHeight) / 2 + 85 - yAdj + 42 + yVal, 11);
                Util.drawDigits(graphics, largeNumbers, "" + GameData.potential[GameData.currentHero], (screenWidth - panelWidth) / 2 + 20 + xVal, (screenHeight - panelHeight) / 2 + 85 - yAdj + 56 + yVal, 11);
                Util.drawDigits(graphics, largeNumbers, GameData.critRate[GameData.currentHero]+"%", (screenWidth - panelWidth) / 2 + 20 + xGap + xVal, (screenHeight - panelHeight) / 2 + 85 - yAdj + 0 + yVal, 11);
                Util.drawDigits(graphics, largeNumbers, GameData.counterRate[GameData.currentHero]+"%", (screenWidth - panelWidth) / 2 + 20 + xGap + xVal, (screenHeight - panelHeight) / 2 + 85 - yAdj + 14 + yVal, 11);
                Util.drawDigits(graphics, largeNumbers, GameData.comboRate[GameData.currentHero]+"%", (screenWidth - panelWidth) / 2 + 20 + xGap + xVal, (screenHeight - panelHeight) / 2 + 85 - yAdj + 28 + yVal, 11);
                Util.drawDigits(graphics, largeNumbers, GameData.dodgeRate[GameData.currentHero]+"%", (screenWidth - panelWidth) / 2 + 20 + xGap + xVal, (screenHeight - panelHeight) / 2 + 85 - yAdj + 42 + yVal, 11);
                // Centers the skills heading on the whole screen rather than the panel; it sits 4
                // pixels into the 30 pixel panel.
                Util.drawText(graphics, "技能", (screenWidth - MainCanvas.font.stringWidth("技能")) / 2, (screenHeight - panelHeight) / 2 + 17 + 60 + 80 + 4, 0, 0xffffff, 0);
                graphics.setColor(0, 180, 225);
                // Blue band under the selected skill row; rows are one font height apart, starting
                // 32 pixels below the heading panel's top.
                graphics.fillRect((screenWidth - panelWidth) / 2 + 2, (screenHeight - panelHeight) / 2 + 17 + 60 + 80 + 32 + selectedSlot * MainCanvas.font.getHeight(), 172, MainCanvas.font.getHeight());
                for (int line = 0; line < GameData.skillNames[GameData.currentHero].length; line++) {
                    // skillData holds the per-skill bracketed value from index 9 onward and the
                    // percentage from index 6 onward. Skill row n reads entries 9+n and 6+n.
                    Util.drawText(graphics, GameData.skillNames[GameData.currentHero][line]+"("+GameData.skillData[GameData.currentHero][9 + line]+")", (screenWidth - panelWidth) / 2 + 5, (screenHeight - panelHeight) / 2 + 17 + 60 + 80 + 32 + line * MainCanvas.font.getHeight(), 0, 0xffffff, 0);
                    // Right-aligns the percentage 4 pixels inside the panel's right edge by
                    // subtracting the string's width.
                    Util.drawText(graphics, GameData.skillData[GameData.currentHero][6 + line] + "%", (screenWidth - panelWidth) / 2 - 4 + (panelWidth - MainCanvas.font.stringWidth(GameData.skillData[GameData.currentHero][6 + line] + "%")), (screenHeight - panelHeight) / 2 + 17 + 60 + 80 + 32 + line * MainCanvas.font.getHeight(), 0, 0xffffff, 0);
                }
                break;
            }
            case 1: {
                // The two frames overlap by 2 pixels (the second starts at +38 while the first is
                // 40 high), which puts their borders on top of each other.
                drawFrame(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17, panelWidth, 40, true);
                drawFrame(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 38, panelWidth, 120, true);
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 38 + 38 + 80, panelWidth, 80, true);
                drawStatLabel(graphics, (screenWidth - panelWidth) / 2 + 5, (screenHeight - panelHeight) / 2 + 17 + 15, 20);
                // Shows the silver amount after the label in cell 21.
                Util.drawDigits(graphics, largeNumbers, "" + GameData.silver, (screenWidth - panelWidth) / 2 + 5 + 36, (screenHeight - panelHeight) / 2 + 17 + 15 + 1, 11);
                graphics.setColor(0, 180, 225);
                // The highlight uses the same origin and listScrollY as the rows, so it moves with
                // the list as it scrolls.
                graphics.fillRect((screenWidth - panelWidth) / 2 + 2, (screenHeight - 220) / 2 - 12 + 52 + listScrollY + selectedIndex * MainCanvas.font.getHeight(), panelWidth - 4, MainCanvas.font.getHeight());
                graphics.setColor(0, 0, 0);
                // Clips the list to visibleRows rows starting at listTop, so rows moved above or
                // below the window are cut off.
                graphics.setClip((screenWidth - 176) / 2 + 3, (screenHeight - 220) / 2 - 12 + 52 + listTop, panelWidth, visibleRows * MainCanvas.font.getHeight());
                if (GameData.items.size() <= 0) {
                    // An empty inventory draws one placeholder line and no rows.
                    graphics.drawString("没有任何物品", (screenWidth - 176) / 2 + 6, (screenHeight - 220) / 2 - 12 + 52 + listTop, 0);
                } else {
                    for (int row = 0; row < GameData.items.size(); row++) {
                        Item item = (Item) GameData.items.elementAt(row);
                        graphics.drawString(item.name, (screenWidth - 176) / 2 + 6, (screenHeight - 220) / 2 - 12 + 52 + listScrollY + row * MainCanvas.font.getHeight(), 0);
                        // Right-aligns the count as "x" plus the number, 6 pixels inside the
                        // panel's right edge.
                        graphics.drawString(new StringBuffer().append("x").append(item.count).toString(), (screenWidth - 176) / 2 - 6 + 176 - MainCanvas.font.stringWidth(new StringBuffer().append("x").append(item.count).toString()), (screenHeight - 220) / 2 - 12 + 52 + listScrollY + row * MainCanvas.font.getHeight(), 0);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Wraps the selected item's description once and keeps it until handleKey clears
                // the cache; with no items the cache stays null and no text is drawn.
                if (GameData.items.size() > 0) {
                    if (wrappedLines == null) {
                        wrappedLines = Util.wrapText(((Item) GameData.items.elementAt(selectedIndex)).description, screenWidth - 105);
                    }
                }
                graphics.setColor(15845484);
                int pad = 20;
                // The description window is 156 by 56 pixels, and pad pushes it 20 pixels lower.
                graphics.setClip((screenWidth - 166) / 2 + 5, (screenHeight - 220) / 2 - 12 + 150 + 5 + pad, 156, 56);
                if (wrappedLines != null) {
                    if (focused) {
                        // The text moves up 2 pixels per frame while focused, until it has
                        // travelled its own height plus two lines, then starts over. For example,
                        // 3 lines with a 16 pixel font gives a limit of 5 * 18 = 90, reached after
                        // 45 frames.
                        if (textScroll < wrappedLines.length * (MainCanvas.font.getHeight() + 2) + 2 * (MainCanvas.font.getHeight() + 2)) {
                            textScroll += 2;
                        } else {
                            textScroll = 0;
                        }
                    }
                    // Starts the text at the bottom of the window, 67 pixels below the base, and
                    // moves it up by textScroll, so the text scrolls up through the window.
                    Util.drawLines(graphics, wrappedLines, (screenWidth - 166) / 2 + 5, (screenHeight - 220) / 2 - 12 + 150 + 67 - textScroll + pad, 0, 20, MainCanvas.font);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The cards are drawn after the clip is reset so they can cover the list and the
                // description.
                if (actionMenuOpen) {
                    drawTwoLineCard(graphics, "使用", "返回", this.subSelection);
                }
                if (subMenuOpen) {
                    // The hero chooser lists three names when lastRoleIndex exceeds 1, otherwise
                    // two. subSelection wraps over 0..lastRoleIndex to match.
                    if (GameData.lastRoleIndex > 1) {
                        drawThreeLineCard(graphics, GameData.heroNames[0], GameData.heroNames[1], GameData.heroNames[2], this.subSelection);
                        break;
                    } else {
                        drawTwoLineCard(graphics, GameData.heroNames[0], GameData.heroNames[1], this.subSelection);
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Same layout as the item page, but with a taller second frame; the text panel
                // sits 30 pixels lower.
                drawFrame(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17, panelWidth, 40, true);
                drawFrame(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 38, panelWidth, 150, true);
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 38 + 38 + 80 + 30, panelWidth, 80, true);
                Util.drawText(graphics, GameData.heroNames[GameData.currentHero], (screenWidth - MainCanvas.font.stringWidth(GameData.heroNames[GameData.currentHero])) / 2, (screenHeight - panelHeight) / 2 + 17 + 20 - 6, 0, 0xffffff, 0);
                // Centers the marks on the name: they start 11 pixels left of the name and span 80
                // pixels.
                drawPulseFrame(graphics, (screenWidth - MainCanvas.font.stringWidth(GameData.heroNames[GameData.currentHero])) / 2 - 11, (screenHeight - panelHeight) / 2 + 17 + 20, 80, arrowVisible);
                graphics.setColor(0, 180, 225);
                graphics.fillRect((screenWidth - panelWidth) / 2 + 2, (screenHeight - 220) / 2 - 12 + 52 + listScrollY + selectedIndex * MainCanvas.font.getHeight(), panelWidth - 4, MainCanvas.font.getHeight());
                graphics.setColor(0, 0, 0);
                graphics.setClip((screenWidth - 176) / 2 + 3, (screenHeight - 220) / 2 - 12 + 52 + listTop, panelWidth, visibleRows * MainCanvas.font.getHeight());
                graphics.setColor(0, 0, 0);
                // One label per equipment slot in slot order 0 to 5; each hero's equipment row
                // must have at most six entries.
                String[] labels = {"头部：", "身体：", "手部：", "脚部：", "饰品：", "武器："};
                for (int row = 0; row < GameData.equipment[GameData.currentHero].length; row++) {
                    graphics.drawString(labels[row] + GameData.equipment[GameData.currentHero][row].name, (screenWidth - 176) / 2 + 6, (screenHeight - 220) / 2 - 12 + 52 + listScrollY + row * MainCanvas.font.getHeight(), 0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Wraps the description of the item in the selected slot; it is set to null on
                // hero change, so the text follows the shown hero.
                if (wrappedLines == null) {
                    wrappedLines = Util.wrapText(GameData.equipment[GameData.currentHero][selectedIndex].description, screenWidth - 105);
                }
                graphics.setColor(15845484);
                // The description window here sits 50 pixels lower than on the item page.
                graphics.setClip((screenWidth - 166) / 2 + 5, (screenHeight - 220) / 2 - 12 + 150 + 5 + 20 + 30, 156, 56);
                if (wrappedLines != null) {
                    if (focused) {
                        if (textScroll < wrappedLines.length * (MainCanvas.font.getHeight() + 2) + 2 * (MainCanvas.font.getHeight() + 2)) {
                            textScroll += 2;
                        } else {
                            textScroll = 0;
                        }
                    }
                    Util.drawLines(graphics, wrappedLines, (screenWidth - 166) / 2 + 5, (screenHeight - 220) / 2 - 12 + 150 + 67 - textScroll + 20 + 30, 0, 20, MainCanvas.font);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            }
            case 3: {
                // The meridian page opens only from stage 5 on; earlier it shows one centered line
                // instead. handleKey uses the same gate before raising a meridian.
                if (Game.stage >= 5) {
                    MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17, 100, 40, true);
                    // The figure panel sits to the right of a 100 pixel name panel and shows the
                    // selected meridian's dots.
                    drawProgressDots(graphics, (screenWidth - panelWidth) / 2 + 102, (screenHeight - panelHeight) / 2 + 17, selectedIndex, GameData.meridians[GameData.currentHero][selectedIndex]);
                    drawFrame(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 41, 100, 97, true);
                    MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 41 + 98, panelWidth, 90, true);
                    Util.drawText(graphics, GameData.heroNames[GameData.currentHero], (screenWidth - panelWidth) / 2 + (100 - MainCanvas.font.stringWidth(GameData.heroNames[GameData.currentHero])) / 2, (screenHeight - panelHeight) / 2 + 17 + 20 - 6, 0, 0xffffff, 0);
                    drawPulseFrame(graphics, (screenWidth - panelWidth) / 2 + (100 - MainCanvas.font.stringWidth(GameData.heroNames[GameData.currentHero])) / 2 - 11, (screenHeight - panelHeight) / 2 + 17 + 20, 80, arrowVisible);
                    String[] veinNames = {"任脉", "督脉", "带脉", "冲脉"};
                    graphics.setColor(0, 180, 225);
                    // Highlight inside the 100 pixel left column, 50 pixels below the page top,
                    // one font height per meridian.
                    graphics.fillRect((screenWidth - panelWidth) / 2 + 4, (screenHeight - panelHeight) / 2 + 17 + 50 + selectedIndex * MainCanvas.font.getHeight(), 94, MainCanvas.font.getHeight());
                    for (int row = 0; row < veinNames.length; row++) {
                        // A meridian value of 11 is the top; it shows the name alone and the
                        // completed text on the right. Below 11 the level shown is value - 1, and
                        // the right column shows the cost of the next step, value * 500; for
                        // example, value 3 shows level 2 and cost 1500.
                        if (GameData.meridians[GameData.currentHero][row] == 11) {
                            Util.drawText(graphics, veinNames[row], (screenWidth - panelWidth) / 2 + 4, (screenHeight - panelHeight) / 2 + 17 + 50 + row * MainCanvas.font.getHeight(), 0, 0xffffff, 0);
                        } else {
                            Util.drawText(graphics, veinNames[row] + "(" + (GameData.meridians[GameData.currentHero][row] - 1) + ")", (screenWidth - panelWidth) / 2 + 4, (screenHeight - panelHeight) / 2 + 17 + 50 + row * MainCanvas.font.getHeight(), 0, 0xffffff, 0);
                        }
                        if (GameData.meridians[GameData.currentHero][row] == 11) {
                            Util.drawText(graphics, "已打通", (screenWidth - panelWidth) / 2 + 100 - 4 - MainCanvas.font.stringWidth("已打通"), (screenHeight - panelHeight) / 2 + 17 + 50 + row * MainCanvas.font.getHeight(), 0, 0xffffff, 0);
                        } else {
                            Util.drawText(graphics, "" + GameData.meridians[GameData.currentHero][row] * 500, (screenWidth - panelWidth) / 2 + 100 - 4 - MainCanvas.font.stringWidth("" + GameData.meridians[GameData.currentHero][row] * 500), (screenHeight - panelHeight) / 2 + 17 + 50 + row * MainCanvas.font.getHeight(), 0, 0xffffff, 0);
                        }
                    }
                    // General text per meridian, shown while its value is still 1. At higher
                    // values the text is built from effectParts around the two scaled numbers.
                    String[] effectNames = {"影响人物防御力与反击率", "影响人物攻击力与暴击率", "影响人物命中率与躲闪率", "影响人物的连击率"};
                    String[][] effectParts = {{"%防御力和", "%反击率"}, {"攻击力和", "%暴击率"}, {"%命中率和", "%躲闪率"}, {"", "%连击率"}};
                    // Each row holds the per-level multipliers for the two numbers in the effect
                    // text, as handleKey applies them; meridian 0's differ by hero. A -1 in the
                    // first column means that meridian has only the second number. For example,
                    // with a value of 4 on meridian 1, the text reads 15 and 18 (3*5 and 3*6).
                    int[][] firstMeridianScale = {{3, 4}, {4, 4}, {2, 2}};
                    // Row 0 takes the current hero's pair from firstMeridianScale, so
                    // GameData.currentHero must be 0, 1 or 2.
                    int[][] effectScale = {firstMeridianScale[GameData.currentHero], {5, 6}, {2, 1}, {-1, 7}};
                    graphics.setColor(15845484);
                    graphics.setClip((screenWidth - 166) / 2 + 5, (screenHeight - 220) / 2 - 12 + 150 + 5 + 20 - 25, 156, 81);
                    if (wrappedLines == null) {
                        // Value 1 means no step taken yet, so the general description is shown
                        // instead of a zero bonus.
                        if (GameData.meridians[GameData.currentHero][selectedIndex] == 1) {
                            wrappedLines = Util.wrapText(effectNames[selectedIndex], screenWidth - 105);
                        } else if (effectScale[selectedIndex][0] > -1) {
                            wrappedLines = Util.wrapText("增加" + ((GameData.meridians[GameData.currentHero][selectedIndex] - 1) * effectScale[selectedIndex][0]) + effectParts[selectedIndex][0] + ((GameData.meridians[GameData.currentHero][selectedIndex] - 1) * effectScale[selectedIndex][1]) + effectParts[selectedIndex][1], screenWidth - 95);
                        } else {
                            // Meridian 3 has -1 in its first column, so only the combo number is
                            // built; its first part is empty.
                            wrappedLines = Util.wrapText("增加" + effectParts[selectedIndex][0] + ((GameData.meridians[GameData.currentHero][selectedIndex] - 1) * effectScale[selectedIndex][1]) + effectParts[selectedIndex][1], screenWidth - 95);
                        }
                    }
                    if (wrappedLines != null) {
                        if (focused) {
                            // Allows four extra lines of travel instead of two, because this
                            // window is 81 pixels high.
                            if (textScroll < wrappedLines.length * (MainCanvas.font.getHeight() + 2) + 4 * (MainCanvas.font.getHeight() + 2)) {
                                textScroll += 2;
                            } else {
                                textScroll = 0;
                            }
                        }
                        Util.drawLines(graphics, wrappedLines, (screenWidth - 166) / 2 + 5, (screenHeight - 220) / 2 - 12 + 150 + 67 - textScroll + 20, 0, 20, MainCanvas.font);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    break;
                } else {
                    graphics.setColor(0, 0, 0);
                    // Drawn at the vertical middle of the screen; the anchor value 20 is
                    // Graphics.TOP | Graphics.LEFT.
                    graphics.drawString("经脉未开启", (screenWidth - MainCanvas.font.stringWidth("经脉未开启")) / 2, screenHeight / 2, 20);
                    break;
                }
            }
            case 4: {
                // Frame inset 4 pixels on each side, holding four menu rows.
                drawFrame(graphics, (screenWidth - panelWidth) / 2 + 4, (screenHeight - panelHeight) / 2 + 17 + 40, panelWidth - 8, 140, true);
                String[] menuItems = {"提示说明", "音效设定", "沙场训练", "返回主选单"};
                graphics.setColor(0, 180, 225);
                // Menu rows are the font height plus 10 pixels apart; the band and the text use
                // the same spacing.
                graphics.fillRect((screenWidth - panelWidth) / 2 + 6, (screenHeight - panelHeight) / 2 + 17 + 40 + 20 + selectedIndex * (MainCanvas.font.getHeight() + 10), panelWidth - 8 - 6, MainCanvas.font.getHeight());
                graphics.setColor(0, 0, 0);
                for (int row = 0; row < menuItems.length; row++) {
                    graphics.drawString("" + menuItems[row], (screenWidth - MainCanvas.font.stringWidth("" + menuItems[row])) / 2, (screenHeight - panelHeight) / 2 + 17 + 40 + 20 + row * (MainCanvas.font.getHeight() + 10), 0);
                }
                break;
            }
            case 5:
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17, panelWidth, 30, true);
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 30, panelWidth, 180, true);
                // Title built as the skill name and its bracketed value inside angle brackets,
                // centered on the screen.
                Util.drawText(graphics, "<"+GameData.skillNames[GameData.currentHero][selectedSlot]+"("+GameData.skillData[GameData.currentHero][9 + selectedSlot]+")"+">", (screenWidth - MainCanvas.font.stringWidth("<"+GameData.skillNames[GameData.currentHero][selectedSlot]+"("+GameData.skillData[GameData.currentHero][9 + selectedSlot]+")"+">")) / 2, (screenHeight - panelHeight) / 2 + 17 + 4, 0, 0xffffff, 0);
                graphics.setColor(0, 0, 0);
                // Wraps the selected skill's description to the panel width minus 30, starting 15
                // pixels in.
                Util.drawWrappedText(graphics, GameData.skillDescriptions[GameData.currentHero][selectedSlot], panelWidth - 30, (screenWidth - panelWidth) / 2 + 15, (screenHeight - panelHeight) / 2 + 17 + 35, 0, 20);
                break;
            case 6:
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17, panelWidth, 30, true);
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17 + 30, panelWidth, 220, true);
                Util.drawText(graphics, "<提示说明>", (screenWidth - MainCanvas.font.stringWidth("<提示说明>")) / 2, (screenHeight - panelHeight) / 2 + 17 + 4, 0, 0xffffff, 0);
                if (wrappedLines == null) {
                    // The hint text is picked by the current game stage, so ItemTable.hints needs
                    // an entry for every stage value.
                    wrappedLines = Util.wrapText(ItemTable.hints[Game.stage], screenWidth - 95);
                }
                if (wrappedLines != null) {
                    Util.drawLines(graphics, wrappedLines, (screenWidth - panelWidth) / 2 + 3, (screenHeight - panelHeight) / 2 + 17 + 30 + 5, 0, 20, MainCanvas.font);
                }
                break;
            case 7: {
                // Both states are centered using the width of the "on" string.
                if (MainCanvas.soundOn) {
                    Util.drawText(graphics, "音乐：<开>", (screenWidth - MainCanvas.font.stringWidth("音乐：<开>")) / 2, (screenHeight - MainCanvas.font.getHeight()) / 2 - 20, 0, 0xffffff, 0);
                } else {
                    Util.drawText(graphics, "音乐：<关>", (screenWidth - MainCanvas.font.stringWidth("音乐：<开>")) / 2, (screenHeight - MainCanvas.font.getHeight()) / 2 - 20, 0, 0xffffff, 0);
                }
                String text = "<按左右键调整>";
                Util.drawText(graphics, text, (screenWidth - MainCanvas.font.stringWidth(text)) / 2, (screenHeight - MainCanvas.font.getHeight()) / 2 + 20, 0, 0xffffff, 0);
                break;
            }
            case 8:
                MainCanvas.drawPanel(graphics, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + 17, panelWidth, panelHeight - 17, true);
                // A fresh wrap also moves the view back to the first line.
                if (wrappedLines == null) {
                    textOffset = 0;
                    wrappedLines = Util.wrapText("[游戏名称]\n凤舞三国红颜拔剑\n[内容简介]\n问天、问地、问情！问世间几人能够潇洒以对！红颜奇缘，又有几人不为之动容！她＝红颜+名女人！他＝英雄+？。如果今生没有相遇，那生命会像一口枯井了无生趣！但是，上天如此垂青于你！怎奈，情路坎坷！还要你好好把握。\n[操作说明]\n数字键2向上移动\n数字键4向左移动\n数字键6向右移动\n数字键8向下移动\n数字键5确定\n左软键：调出选项菜单\n[公司名称]\n示例工作室\n[客服电话]\n000-00000000\n[客服邮箱]\nsupport@studio.example\n", panelWidth - 60);
                }
                graphics.setColor(255, 255, 255);
                if (wrappedLines != null) {
                    // Draws lineLimit lines starting at line textOffset; the down key moves
                    // textOffset.
                    Util.drawLines(graphics, wrappedLines, (screenWidth - panelWidth) / 2 + 20, (screenHeight - panelHeight) / 2 + 17 + 15, textOffset, lineLimit, MainCanvas.font);
                }
                break;
            default:
                break;
        }
        // Soft-key labels sit at the bottom corners, 4 pixels above the bottom edge.
        Util.drawText(graphics, "确定", 0, screenHeight - MainCanvas.font.getHeight() - 4, 0, 0xffffff, 0);
        Util.drawText(graphics, "返回", screenWidth - MainCanvas.font.stringWidth("返回"), screenHeight - MainCanvas.font.getHeight() - 4, 0, 0xffffff, 0);
        // The popup counts frames: each paint adds 1 until the timer reaches 10, then the next
        // paint resets it and clears the flag while still drawing. The popup is therefore drawn
        // for 11 frames, and handleKey ignores keys the whole time.
        if (levelLowShown) {
            if (popupTimer < 10) {
                popupTimer++;
            } else {
                popupTimer = 0;
                levelLowShown = false;
            }
            // A 169 by 40 box centered on the screen, with its message centered 10 pixels below
            // its top.
            MainCanvas.drawPanel(graphics, (screenWidth - 169) / 2, (screenHeight - 40) / 2, 169, 40, true);
            graphics.setColor(15845484);
            graphics.drawString("等级不足！", (screenWidth - 169) / 2 + (169 - MainCanvas.font.stringWidth("等级不足！")) / 2, (screenHeight - 40) / 2 + 10, 0);
        }
        if (potentialLowShown) {
            if (popupTimer < 10) {
                popupTimer++;
            } else {
                popupTimer = 0;
                potentialLowShown = false;
            }
            MainCanvas.drawPanel(graphics, (screenWidth - 169) / 2, (screenHeight - 40) / 2, 169, 40, true);
            graphics.setColor(15845484);
            // The same flag serves two cases: a meridian already at 11 shows the completed
            // message, and any other value shows the not-enough-potential message.
            if (GameData.meridians[GameData.currentHero][selectedIndex] < 11) {
                graphics.drawString("潜力不足！", (screenWidth - 169) / 2 + (169 - MainCanvas.font.stringWidth("潜力不足！")) / 2, (screenHeight - 40) / 2 + 10, 0);
            } else {
                graphics.drawString("已打通！", (screenWidth - 169) / 2 + (169 - MainCanvas.font.stringWidth("已打通！")) / 2, (screenHeight - 40) / 2 + 10, 0);
            }
        }
        // Drawn last so the full-screen prompt covers the page and any popup.
        if (exitConfirmShown) {
            drawExitConfirm(graphics);
        }
    }

    /**
     * Uses MainCanvas.canvasWidth and canvasHeight rather than this screen's stored size, so it
     * fills the whole canvas.
     */
    private void drawExitConfirm(Graphics graphics) {
        graphics.setColor(98, 98, 98);
        graphics.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        MainCanvas.drawPanel(graphics, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight, true);
        graphics.setColor(255, 255, 255);
        graphics.drawString("是否返回主菜单", (MainCanvas.canvasWidth - MainCanvas.font.stringWidth("是否返回主菜单")) / 2, (MainCanvas.canvasHeight - MainCanvas.font.getHeight()) / 2, 0);
        graphics.drawString("是", 3, MainCanvas.canvasHeight - MainCanvas.font.getHeight() - 4, 0);
        graphics.drawString("否", MainCanvas.canvasWidth - MainCanvas.font.stringWidth("否") - 3, MainCanvas.canvasHeight - MainCanvas.font.getHeight() - 4, 0);
    }

    /**
     * Draws a 60 by 70 card centered on the screen with two outline rectangles. slot picks one of
     * three 23 pixel bands to highlight: slot 2 fills rows 46 to 68 of the card. The text lines
     * are font height + 3 apart from 4 pixels down, so they line up with the bands only for fonts
     * of about 20 pixels.
     */
    private void drawThreeLineCard(Graphics graphics, String line1, String line2, String line3, int slot) {
        graphics.setColor(15845484);
        graphics.drawRect((screenWidth - 62) / 2, (screenHeight - 72) / 2, 62, 72);
        graphics.setColor(0xffffff);
        graphics.drawRect((screenWidth - 64) / 2, (screenHeight - 74) / 2, 64, 74);
        graphics.setColor(12234125);
        graphics.fillRect((screenWidth - 60) / 2, (screenHeight - 70) / 2, 61, 71);
        graphics.setColor(0, 180, 225);
        graphics.fillRect((screenWidth - 60) / 2, (screenHeight - 70) / 2 + slot * 23, 61, 23);
        graphics.setColor(0, 0, 0);
        graphics.drawString(line1, (screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(line1)) / 2, (screenHeight - 70) / 2 + 4 + 0 * (MainCanvas.font.getHeight() + 3), 0);
        graphics.drawString(line2, (screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(line2)) / 2, (screenHeight - 70) / 2 + 4 + 1 * (MainCanvas.font.getHeight() + 3), 0);
        graphics.drawString(line3, (screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(line3)) / 2, (screenHeight - 70) / 2 + 4 + 2 * (MainCanvas.font.getHeight() + 3), 0);
    }

    /**
     * Same card as the three-line one, but both the band and the first line are pushed down by
     * half the font height. The second line is moved up by half a font height plus 5, so the two
     * lines sit near the card's vertical middle.
     */
    private void drawTwoLineCard(Graphics graphics, String line1, String line2, int slot) {
        graphics.setColor(15845484);
        graphics.drawRect((screenWidth - 62) / 2, (screenHeight - 72) / 2, 62, 72);
        graphics.setColor(0xffffff);
        graphics.drawRect((screenWidth - 64) / 2, (screenHeight - 74) / 2, 64, 74);
        graphics.setColor(12234125);
        graphics.fillRect((screenWidth - 60) / 2, (screenHeight - 70) / 2, 61, 71);
        graphics.setColor(0, 180, 225);
        graphics.fillRect((screenWidth - 60) / 2, (screenHeight - 70) / 2 + slot * 23 + MainCanvas.font.getHeight() / 2, 61, 23);
        graphics.setColor(0, 0, 0);
        graphics.drawString(line1, (screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(line1)) / 2, (screenHeight - 70) / 2 + 4 + 0 * (MainCanvas.font.getHeight() + 3) + MainCanvas.font.getHeight() / 2, 0);
        graphics.drawString(line2, (screenWidth - 60) / 2 + (60 - MainCanvas.font.stringWidth(line2)) / 2, (screenHeight - 70) / 2 + 4 + 2 * (MainCanvas.font.getHeight() + 3) - MainCanvas.font.getHeight() / 2 - 5, 0);
    }

    /**
     * Key codes follow the keypad: 2, 4, 6 and 8 move, 5 selects and 1 backs out. Other codes do
     * nothing. Nothing happens while any popup or the exit prompt is shown.
     */
    public void handleKey(int key) {
        if (exitConfirmShown) {
            return;
        }
        if (potentialLowShown) {
            return;
        }
        if (levelLowShown) {
            return;
        }
        switch (key) {
            case 1: {
                // Back does nothing unless a page is focused. From the sub-pages it goes to their
                // parent page and keeps focus: 5 goes to 0, and 6, 7 and 8 go to 4.
                if (focused) {
                    if (tab == 5) {
                        tab = 0;
                        return;
                    }
                    if (tab == 6 || tab == 7 || tab == 8) {
                        tab = 4;
                        wrappedLines = null;
                        return;
                    }
                    // Leaving focus on pages 0, 2, 3 and 4 resets every selection, scroll and
                    // cache field, so the page starts at the top when it is focused again.
                    if (tab == 0 || tab == 2 || tab == 3 || tab == 4) {
                        selectedIndex = 0;
                        subSelection = 0;
                        selectedSlot = 0;
                        wrappedLines = null;
                        textScroll = 0;
                        listTop = 0;
                        listScrollY = listTop;
                        textOffset = 0;
                        focused = false;
                        arrowVisible = false;
                        return;
                    }
                    // On the item page the selection and scroll are reset first. Then back closes
                    // the innermost open card, or leaves focus if no card is open. Closing the
                    // chooser also closes the action card.
                    if (tab == 1) {
                        selectedIndex = 0;
                        subSelection = 0;
                        selectedSlot = 0;
                        wrappedLines = null;
                        textScroll = 0;
                        listTop = 0;
                        listScrollY = listTop;
                        textOffset = 0;
                        if (!actionMenuOpen && !subMenuOpen) {
                            focused = false;
                            subSelection = 0;
                            arrowVisible = false;
                            return;
                        }
                        if (actionMenuOpen) {
                            subSelection = 0;
                            actionMenuOpen = false;
                            return;
                        }
                        if (subMenuOpen) {
                            subMenuOpen = false;
                            subSelection = 0;
                            actionMenuOpen = false;
                            return;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                // Up moves within the open card first; the hero chooser wraps to the last hero and
                // the action card wraps from 0 to 1.
                if (subMenuOpen) {
                    if (subSelection > 0) {
                        subSelection--;
                    } else {
                        // Moving up from the first hero wraps to the last hero, at index
                        // lastRoleIndex.
                        subSelection = GameData.lastRoleIndex;
                    }
                }
                if (actionMenuOpen && !subMenuOpen) {
                    if (subSelection > 0) {
                        subSelection--;
                    } else {
                        subSelection = 1;
                    }
                }
                // Page movement applies only when no card is open, so moving inside a card doesn't
                // also move the list behind it.
                if (focused && !actionMenuOpen && !subMenuOpen) {
                    if (tab == 0) {
                        if (selectedSlot > 0) {
                            selectedSlot--;
                        } else {
                            // Skill rows wrap from 0 to 2, so page 0 assumes three skills.
                            selectedSlot = 2;
                        }
                    }
                    // The item list does not wrap: at row 0 it stays put. Either way the cache and
                    // text scroll are reset.
                    if (tab == 1 && GameData.items.size() > 0) {
                        wrappedLines = null;
                        if (selectedIndex <= 0) {
                            selectedIndex = 0;
                            textScroll = 0;
                        } else {
                            selectedIndex--;
                            textScroll = 0;
                            // Scrolls the list down one row when the new selection would sit above
                            // the clip window's top.
                            if (listScrollY + selectedIndex * MainCanvas.font.getHeight() < listTop) {
                                listScrollY += MainCanvas.font.getHeight();
                            }
                        }
                    }
                    if (tab == 2) {
                        wrappedLines = null;
                        if (selectedIndex <= 0) {
                            selectedIndex = 0;
                            textScroll = 0;
                        } else {
                            selectedIndex--;
                            textScroll = 0;
                            if (listScrollY + selectedIndex * MainCanvas.font.getHeight() < listTop) {
                                listScrollY += MainCanvas.font.getHeight();
                            }
                        }
                    }
                    // The meridian selection wraps over 0..3, and the effect text is wrapped again
                    // for the new meridian.
                    if (tab == 3) {
                        textScroll = 0;
                        wrappedLines = null;
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            selectedIndex = 3;
                        }
                    }
                    if (tab == 4) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            selectedIndex = 3;
                        }
                    }
                    // Moves the info text back one line and stops at the first line.
                    if (tab == 8 && textOffset > 0) {
                        textOffset--;
                    }
                }
                break;
            }
            case 4: {
                // When unfocused, left steps to the previous tab, wrapping 0 to 4, and goes back
                // to hero 0, because each page's cached text depends on both.
                if (!focused) {
                    wrappedLines = null;
                    GameData.currentHero = 0;
                    if (tab > 0) {
                        tab--;
                    } else {
                        tab = 4;
                    }
                }
                if (focused) {
                    if (tab == 0 || tab == 2 || tab == 3) {
                        // Page 0 draws straight from GameData each frame and keeps no cache, so
                        // only pages 2 and 3 clear theirs.
                        if (tab == 3 || tab == 2) {
                            wrappedLines = null;
                            textScroll = 0;
                        }
                        // While focused on tabs 0, 2 or 3, left and right cycle through heroes
                        // 0..lastRoleIndex. Tabs 2 and 3 drop their cached text because it depends
                        // on the hero.
                        if (GameData.currentHero > 0) {
                            GameData.currentHero--;
                        } else {
                            GameData.currentHero = GameData.lastRoleIndex;
                        }
                    }
                    // Left and right both flip the sound setting, which gives the on/off page a
                    // two-state switch.
                    if (tab == 7) {
                        MainCanvas.soundOn = !MainCanvas.soundOn;
                    }
                }
                break;
            }
            case 5: {
                // The first select press only focuses the page and starts the name marks; the page
                // action needs a second press.
                if (!focused) {
                    focused = true;
                    arrowVisible = true;
                    return;
                }
                if (focused) {
                    // From the system menu, rows 0, 1 and 2 open the hint, sound and info pages;
                    // row 3 changes nothing here.
                    if (tab == 4) {
                        if (selectedIndex == 0) {
                            tab = 6;
                            wrappedLines = null;
                        }
                        if (selectedIndex == 1) {
                            tab = 7;
                        }
                        if (selectedIndex == 2) {
                            tab = 8;
                            wrappedLines = null;
                            textOffset = 0;
                        }
                        if (selectedIndex == 3) {
                        }
                        return;
                    }
                    if (tab == 3 && Game.stage >= 5) {
                        // A step needs the meridian below 11 and the hero's potential at least
                        // value * 500. For example, value 3 costs 1500 potential and raises the
                        // value to 4.
                        if (GameData.meridians[GameData.currentHero][selectedIndex] < 11) {
                            if (GameData.potential[GameData.currentHero] >= GameData.meridians[GameData.currentHero][selectedIndex] * 500) {
                                GameData.potential[GameData.currentHero] -= GameData.meridians[GameData.currentHero][selectedIndex] * 500;
                                GameData.meridians[GameData.currentHero][selectedIndex]++;
                                // The stat gains per step match the effectScale multipliers paint
                                // uses, so the text's total equals the sum of all steps; meridian
                                // 0's gain differs by hero.
                                if (selectedIndex == 0) {
                                    if (GameData.currentHero == 0) {
                                        GameData.defense[GameData.currentHero] += 3;
                                        GameData.counterRate[GameData.currentHero] += 4;
                                    }
                                    if (GameData.currentHero == 1) {
                                        GameData.defense[GameData.currentHero] += 4;
                                        GameData.counterRate[GameData.currentHero] += 4;
                                    }
                                    if (GameData.currentHero == 2) {
                                        GameData.defense[GameData.currentHero] += 2;
                                        GameData.counterRate[GameData.currentHero] += 2;
                                    }
                                }
                                if (selectedIndex == 1) {
                                    GameData.attack[GameData.currentHero] += 5;
                                    GameData.critRate[GameData.currentHero] += 6;
                                }
                                if (selectedIndex == 2) {
                                    GameData.hitRate[GameData.currentHero] += 2;
                                    GameData.dodgeRate[GameData.currentHero] += 1;
                                }
                                if (selectedIndex == 3) {
                                    GameData.comboRate[GameData.currentHero] += 7;
                                }
                                // Restarts the text and rebuilds it, because the effect numbers
                                // depend on the new value.
                                textScroll = 0;
                                wrappedLines = null;
                            } else {
                                // Too little potential and an already completed meridian both
                                // raise the same popup; paint picks the message by the value.
                                potentialLowShown = true;
                            }
                        } else {
                            potentialLowShown = true;
                        }
                    }
                    // Select on page 0 opens the selected skill's detail page. Util.wrapCache is
                    // cleared along with wrappedLines so the detail text is wrapped fresh.
                    if (tab == 0) {
                        Util.wrapCache = null;
                        wrappedLines = null;
                        tab = 5;
                        return;
                    }
                    if (tab == 5) {
                        tab = 0;
                        arrowVisible = true;
                        return;
                    }
                    // The item page is a three-step chain: the first select opens the use/back
                    // card, choosing "use" (row 0) opens the hero chooser, and a choice there
                    // makes that hero current and uses the item.
                    if (tab == 1) {
                        wrappedLines = null;
                        textScroll = 0;
                        if (subMenuOpen) {
                            GameData.currentHero = subSelection;
                            // Mode 1 means use; mode 0 in applyItem sells instead.
                            applyItem(1);
                            subMenuOpen = false;
                            subSelection = 0;
                            actionMenuOpen = false;
                            return;
                        }
                        if (!actionMenuOpen && !subMenuOpen) {
                            actionMenuOpen = true;
                            return;
                        }
                        if (!subMenuOpen) {
                            if (subSelection == 0 && actionMenuOpen) {
                                subMenuOpen = true;
                                actionMenuOpen = false;
                                subSelection = 0;
                                return;
                            }
                            // Row 1 of the action card just closes it.
                            if (subSelection == 1) {
                                actionMenuOpen = false;
                                subSelection = 0;
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                break;
            }
            case 6: {
                // When unfocused, right steps to the next tab, wrapping 4 to 0, with the same hero
                // and cache reset as left.
                if (!focused) {
                    wrappedLines = null;
                    GameData.currentHero = 0;
                    if (tab < 4) {
                        tab++;
                    } else {
                        tab = 0;
                    }
                }
                if (focused) {
                    if (tab == 0 || tab == 2 || tab == 3) {
                        if (tab == 3 || tab == 2) {
                            wrappedLines = null;
                            textScroll = 0;
                        }
                        // Heroes cycle forward over 0..GameData.lastRoleIndex and wrap to 0.
                        if (GameData.currentHero < GameData.lastRoleIndex) {
                            GameData.currentHero++;
                        } else {
                            GameData.currentHero = 0;
                        }
                    }
                    if (tab == 7) {
                        MainCanvas.soundOn = !MainCanvas.soundOn;
                    }
                }
                break;
            }
            case 8: {
                // Down in the chooser wraps from the last hero to 0; in the action card it toggles
                // between rows 0 and 1.
                if (subMenuOpen) {
                    if (subSelection < GameData.lastRoleIndex) {
                        subSelection++;
                    } else {
                        subSelection = 0;
                    }
                }
                if (actionMenuOpen && !subMenuOpen) {
                    if (subSelection < 1) {
                        subSelection++;
                    } else {
                        subSelection = 0;
                    }
                }
                if (focused && !actionMenuOpen && !subMenuOpen) {
                    // Scrolling the info text stops 3 lines past the point where the last line
                    // reaches the bottom of the view. For example, 20 lines with lineLimit 9
                    // allows textOffset up to 14. Text shorter than lineLimit does not scroll at
                    // all.
                    if (tab == 8 && Util.lineCount >= lineLimit && textOffset < Util.lineCount - lineLimit + 3) {
                        textOffset++;
                    }
                    if (tab == 0) {
                        if (selectedSlot < 2) {
                            selectedSlot++;
                        } else {
                            selectedSlot = 0;
                        }
                    }
                    if (tab == 1 && GameData.items.size() > 0) {
                        wrappedLines = null;
                        // The list clamps at its last item instead of wrapping.
                        if (selectedIndex >= GameData.items.size() - 1) {
                            selectedIndex = GameData.items.size() - 1;
                            textScroll = 0;
                        } else {
                            selectedIndex++;
                            textScroll = 0;
                            // Scrolls up one row when the new selection would fall below the last
                            // visible row. For example, with a 16 pixel font, listScrollY 0 and
                            // five rows, selecting row 5 gives 80 > 64, so listScrollY becomes -16
                            // and row 5 is drawn in the last visible row.
                            if (listScrollY + selectedIndex * MainCanvas.font.getHeight() > listTop + (visibleRows - 1) * MainCanvas.font.getHeight()) {
                                listScrollY -= MainCanvas.font.getHeight();
                            }
                        }
                    }
                    if (tab == 2) {
                        wrappedLines = null;
                        // Clamps to the current hero's last equipment slot.
                        if (selectedIndex >= GameData.equipment[GameData.currentHero].length - 1) {
                            selectedIndex = GameData.equipment[GameData.currentHero].length - 1;
                            textScroll = 0;
                        } else {
                            selectedIndex++;
                            textScroll = 0;
                            if (listScrollY + selectedIndex * MainCanvas.font.getHeight() > listTop + (visibleRows - 1) * MainCanvas.font.getHeight()) {
                                listScrollY -= MainCanvas.font.getHeight();
                            }
                        }
                    }
                    if (tab == 3) {
                        wrappedLines = null;
                        textScroll = 0;
                        if (selectedIndex < 3) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    // The system menu wraps over its four rows; the break leaves the switch at
                    // once.
                    if (tab == 4) {
                        if (selectedIndex < 3) {
                            selectedIndex++;
                            break;
                        } else {
                            selectedIndex = 0;
                            break;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // Draws the label icon at the given index, followed by the separator icon.
    public void drawStatLabel(Graphics graphics, int x, int y, int index) {
        drawIcon(graphics, x, y, index + 1);
        drawIcon(graphics, x + 26, y, 19);
    }

    /**
     * Draws "top, divider icon, bottom" around x + 15. top is moved left 5 pixels per character so
     * it ends near that point, and bottom starts 5 pixels after it; for example, "120" starts at
     * x. Both are drawn 7 pixels above y.
     */
    public void drawLabeledValue(Graphics graphics, String top, String bottom, int x, int y) {
        int gap = 7;
        Util.drawDigits(graphics, smallNumbers, top, (x + 15) - top.length() * 5, y - gap, 10);
        drawIcon(graphics, x + 15, y - gap, 20);
        Util.drawDigits(graphics, smallNumbers, bottom, (x + 15) + 5, y - gap, 10);
    }

    /**
     * The black 36 by 3 track behind a bar; it is drawn before the clip is cut so the whole track
     * shows.
     */
    public void drawBar(Graphics graphics, int x, int y) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x + 7, y + 2, 36, 3);
    }

    /**
     * The colored fill sits one row below the track's top, and the end marks are 50 pixels apart.
     * The fill must come first, because drawPulseFrame resets the clip to the whole screen.
     */
    public void drawProgressBar(Graphics graphics, int x, int y, int style) {
        drawBevel(x + 7, y + 2 + 1, 36, style, graphics);
        drawPulseFrame(graphics, x, y, 50, false);
    }

    /**
     * Draws three 1 pixel rows in style 1, 2 or 3's colors, which gives the bar a shaded look; any
     * other style draws nothing.
     */
    private static void drawBevel(int x, int y, int width, int style, Graphics graphics) {
        if (style == 1) {
            graphics.setColor(11009985);
            graphics.fillRect(x, y, width, 1);
            graphics.setColor(65357);
            graphics.fillRect(x, y + 1, width, 1);
            graphics.setColor(27937);
            graphics.fillRect(x, y + 2, width, 1);
            return;
        }
        if (style == 2) {
            graphics.setColor(16754599);
            graphics.fillRect(x, y, width, 1);
            graphics.setColor(16711680);
            graphics.fillRect(x, y + 1, width, 1);
            graphics.setColor(7143424);
            graphics.fillRect(x, y + 2, width, 1);
            return;
        }
        if (style == 3) {
            graphics.setColor(10998783);
            graphics.fillRect(x, y, width, 1);
            graphics.setColor(32767);
            graphics.fillRect(x, y + 1, width, 1);
            graphics.setColor(13933);
            graphics.fillRect(x, y + 2, width, 1);
        }
    }

    /**
     * Draws the two marks from decorImage at x and at x + width - 7. With animate set, each call
     * first steps pulse through 0, 1, 2, 1, 0, -1, -2 and back. The left mark then moves by +pulse
     * and the right by -pulse, so they move toward and away from each other. Ends with the clip
     * reset to the whole screen.
     */
    public void drawPulseFrame(Graphics graphics, int x, int y, int width, boolean animate) {
        if (animate) {
            if (pulseUp) {
                if (++pulse == 2) {
                    pulseUp = false;
                }
            } else if (--pulse == -2) {
                pulseUp = true;
            }
            graphics.setClip(x + pulse, y, 7, 7);
            // The image is drawn at the clip's left edge, so the clip shows its left 7 columns.
            graphics.drawImage(decorImage, x + pulse, y, 20);
            graphics.setClip((x + width) - 7 - pulse, y, 7, 7);
            // Drawing the image 14 pixels left of the right end lets the 7 pixel clip show its
            // right-hand mark, columns 7 to 13.
            graphics.drawImage(decorImage, ((x + width) - 14) - pulse, y, 20);
        } else {
            graphics.setClip(x, y, 7, 7);
            graphics.drawImage(decorImage, x, y, 20);
            graphics.setClip((x + width) - 7, y, 7, 7);
            graphics.drawImage(decorImage, (x + width) - 14, y, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * Fills a 15 pixel strip with a 16 pixel outline and puts five tab icons 32 pixels apart; icon
     * i is cell i of wordIcon.
     */
    public void drawTabs(Graphics graphics, int x, int y) {
        graphics.setColor(4473924);
        graphics.fillRect(x, y, panelWidth, 15);
        graphics.setColor(0);
        graphics.drawRect(x, y, panelWidth, 16);
        for (int i = 0; i < 5; i++) {
            // Only the selected tab's icon takes the bob offsets, which makes it the one that
            // moves.
            if (i == tab) {
                drawIcon(graphics, x + 10 + i * 32 + bobOffset, y + 2 + bobY, i);
            } else {
                drawIcon(graphics, x + 10 + i * 32, y + 2, i);
            }
        }
    }

    /**
     * Draws a bordered box. With withImage it first lays down the fill and the background image.
     * It then draws three nested 1 pixel border lines, each side kept 15 pixels short at both
     * ends, and puts a quadrant of cornerImage into each of those corner gaps.
     */
    private void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean withImage) {
        if (withImage) {
            graphics.setColor(colors[5]);
            graphics.fillRect(x, y, width, height);
            graphics.setClip(x, y, width, height);
            graphics.drawImage(panelBackground, 0, 0, 20);
            // Resets the clip to a fixed 240 by 320 rather than the stored screen size.
            graphics.setClip(0, 0, 240, 320);
        }
        graphics.setColor(colors[2]);
        // Each side is drawn with fillRect as a 1 pixel strip, so width - 30 of each top and
        // bottom line is drawn; frames narrower than 30 pixels get no horizontal lines.
        graphics.fillRect(x + colors[0], y, width - (colors[0] << 1), 1);
        graphics.fillRect(x + colors[0], (y + height) - 1, width - (colors[0] << 1), 1);
        graphics.fillRect(x, y + colors[1], 1, height - (colors[1] << 1));
        graphics.fillRect((x + width) - 1, y + colors[1], 1, height - (colors[1] << 1));
        graphics.setColor(colors[3]);
        graphics.fillRect(x + colors[0], y + 1, width - (colors[0] << 1), 1);
        graphics.fillRect(x + colors[0], (y + height) - 2, width - (colors[0] << 1), 1);
        graphics.fillRect(x + 1, y + colors[1], 1, height - (colors[1] << 1));
        graphics.fillRect((x + width) - 2, y + colors[1], 1, height - (colors[1] << 1));
        graphics.setColor(colors[4]);
        graphics.fillRect(x + colors[0], y + 2, width - (colors[0] << 1), 1);
        graphics.fillRect(x + colors[0], (y + height) - 3, width - (colors[0] << 1), 1);
        graphics.fillRect(x + 2, y + colors[1], 1, height - (colors[1] << 1));
        graphics.fillRect((x + width) - 3, y + colors[1], 1, height - (colors[1] << 1));
        // Each corner clips to a 15 by 15 box and shifts the image so the matching quadrant falls
        // in it. For example, the top-right corner clips at x + width - 15 and draws the image at
        // x + width - 30, so the image's right half shows.
        graphics.setClip(x, y, colors[0], colors[1]);
        graphics.drawImage(cornerImage, x, y, 20);
        graphics.setClip(x + width - colors[0], y, colors[0], colors[1]);
        graphics.drawImage(cornerImage, (x + width) - (colors[0] << 1), y, 20);
        graphics.setClip(x, (y + height) - colors[1], colors[0], colors[1]);
        graphics.drawImage(cornerImage, x, (y + height) - (colors[1] << 1), 20);
        graphics.setClip(x + width - colors[0], (y + height) - colors[1], colors[0], colors[1]);
        graphics.drawImage(cornerImage, (x + width) - (colors[0] << 1), (y + height) - (colors[1] << 1), 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows one 24 by 12 cell of wordIcon at (x, y): the clip keeps only that box, and the image
     * is moved up by index * 12 so cell index lands in it.
     */
    public void drawIcon(Graphics graphics, int x, int y, int index) {
        graphics.setClip(x, y, 24, 12);
        graphics.drawImage(wordIcon, x, y - index * 12, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Acts on the item at selectedIndex for GameData.currentHero: mode 0 sells one, and any other
     * mode uses or equips it by its kind. If its count then reaches 0 or less, the item leaves the
     * list. Callers must set selectedIndex to a valid row first; an empty list does nothing.
     */
    public void applyItem(int mode) {
        // The equipment sums are taken before any change, so the HP cap below uses the hpBonus of
        // the gear worn before this item.
        int[] sumA = {0, 0, 0};
        int[] sumB = {0, 0, 0};
        int[] sumC = {0, 0, 0};
        for (int row = 0; row < GameData.equipment.length; row++) {
            for (int col = 0; col < GameData.equipment[row].length; col++) {
                sumA[row] += GameData.equipment[row][col].attack;
                sumB[row] += GameData.equipment[row][col].defense;
                sumC[row] += GameData.equipment[row][col].hpBonus;
            }
        }
        if (GameData.items.size() > 0) {
            Item item = (Item) GameData.items.elementAt(selectedIndex);
            if (mode == 0) {
                // Selling gives half the price, rounded down by integer division (a price of 35
                // gives 17); a negative price sells nothing and keeps the count.
                if (item.price >= 0) {
                    item.count--;
                    GameData.silver += item.price / 2;
                }
            } else {
                switch (item.kind) {
                    case 0: {
                        // Kind 0 is used up: HP and MP are restored, then capped at their maxima,
                        // with HP's maximum including the equipment hpBonus.
                        GameData.hp[GameData.currentHero] += item.hpRestore;
                        GameData.mp[GameData.currentHero] += item.mpRestore;
                        if (GameData.hp[GameData.currentHero] > GameData.maxHp[GameData.currentHero] + sumC[GameData.currentHero]) {
                            GameData.hp[GameData.currentHero] = GameData.maxHp[GameData.currentHero] + sumC[GameData.currentHero];
                        }
                        if (GameData.mp[GameData.currentHero] > GameData.maxMp[GameData.currentHero]) {
                            GameData.mp[GameData.currentHero] = GameData.maxMp[GameData.currentHero];
                        }
                        item.count--;
                        break;
                    }
                    case 1: {
                        // Kinds 1 to 6 equip into a fixed slot (1 to slot 5, 2 to 0, 3 to 2, 4 to
                        // 1, 5 to 3, 6 to 4) after a level check. A failed check raises the popup
                        // and returns before the count or the list change.
                        if (item.requiredLevel > GameData.level[GameData.currentHero]) {
                            levelLowShown = true;
                            return;
                        }
                        // The old item's id is passed to MainCanvas.addItem before the slot is
                        // overwritten, because after the next line it can't be read.
                        MainCanvas.addItem(3, GameData.equipment[GameData.currentHero][5].id, 1);
                        GameData.equipment[GameData.currentHero][5] = item;
                        item.count--;
                        break;
                    }
                    case 2: {
                        if (item.requiredLevel > GameData.level[GameData.currentHero]) {
                            levelLowShown = true;
                            return;
                        }
                        MainCanvas.addItem(3, GameData.equipment[GameData.currentHero][0].id, 1);
                        GameData.equipment[GameData.currentHero][0] = item;
                        item.count--;
                        break;
                    }
                    case 3: {
                        if (item.requiredLevel > GameData.level[GameData.currentHero]) {
                            levelLowShown = true;
                            return;
                        }
                        MainCanvas.addItem(3, GameData.equipment[GameData.currentHero][2].id, 1);
                        GameData.equipment[GameData.currentHero][2] = item;
                        item.count--;
                        break;
                    }
                    case 4: {
                        if (item.requiredLevel > GameData.level[GameData.currentHero]) {
                            levelLowShown = true;
                            return;
                        }
                        MainCanvas.addItem(3, GameData.equipment[GameData.currentHero][1].id, 1);
                        GameData.equipment[GameData.currentHero][1] = item;
                        item.count--;
                        break;
                    }
                    case 5: {
                        if (item.requiredLevel > GameData.level[GameData.currentHero]) {
                            levelLowShown = true;
                            return;
                        }
                        MainCanvas.addItem(3, GameData.equipment[GameData.currentHero][3].id, 1);
                        GameData.equipment[GameData.currentHero][3] = item;
                        item.count--;
                        break;
                    }
                    case 6: {
                        if (item.requiredLevel > GameData.level[GameData.currentHero]) {
                            levelLowShown = true;
                            return;
                        }
                        MainCanvas.addItem(3, GameData.equipment[GameData.currentHero][4].id, 1);
                        GameData.equipment[GameData.currentHero][4] = item;
                        item.count--;
                        break;
                    }
                    // Any other kind changes nothing, but the count check below still runs.
                    default:
                        break;
                }
            }
            // Removal shifts the later items up one row. If the removed item was the last row,
            // selectedIndex would point past the end, so it and the scroll go back to the top; for
            // example, removing row 2 of 3 leaves a size of 2 and resets to row 0.
            if (item.count <= 0) {
                GameData.items.removeElementAt(selectedIndex);
                if (selectedIndex == GameData.items.size()) {
                    selectedIndex = 0;
                    listScrollY = listTop;
                }
            }
        }
    }

    /**
     * Draws the tab strip, then steps the bob for the next frame. While focused the selected icon
     * is held at (-4, -4). Once unfocused, the horizontal offset swings from -4 to 4 and back, one
     * pixel per frame, and the vertical offset drops to 0 at the first turn.
     */
    public void drawWithBob(Graphics graphics, int x, int y) {
        drawTabs(graphics, x, y);
        if (focused) {
            bobOffset = -4;
            bobY = -4;
            bobUp = true;
        } else if (bobUp) {
            if (++bobOffset == 4) {
                bobY = 0;
                bobUp = false;
            }
        } else if (--bobOffset == -4) {
            bobY = 0;
            bobUp = true;
        }
    }
}
