/*
 * Runs one turn-based battle between the party and up to five monsters, drawing it and turning key
 * presses into actions. The constructor loads images and calls loadRoles, which fills slots with
 * party actors at indices 0 to lastRoleIndex, then monsters from firstEnemy on, then three hidden
 * effect actors whose indices land in barSlotA, barSlotB and allySlot. Each tick updates the
 * living actors and steps either the active member's effectFrame state machine through updateAlly
 * or, while enemyTurn is set, the monster at turnCounter through updateEnemy. handleKey moves
 * through flags such as skillOpen, itemOpen, itemMode, targetMode and actionOpen, and
 * confirmTarget chooses which effectFrame branch the next action follows. In battle an actor's
 * maxHp and maxMp hold the running values that damage and costs change, while hp and mp hold the
 * caps they are clamped to and that the bars divide by.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FightScreen {
    /**
     * Loaded once in the constructor; several are sheets that the draw methods cut into cells with
     * setClip.
     */
    private Image background;
    private Image buttonImage;
    private Image chImage;
    private Image numImage;
    private Image woImage;
    private Image wordImage;
    private Image separatorImage;
    private Image cornerImage;
    private Image chipImage;
    private Image digitImage;
    /**
     * One portrait sheet per party member; drawBackground shows its top 35-pixel row for a
     * standing member and the row below for a fallen one.
     */
    private Image[] roleImages;
    /**
     * Shared by the timed panels in paintAll, which advance it once per paint call and reset it
     * when their time is up.
     */
    private int frameTimer;
    /**
     * Both arrays have capacity entries. sprites is indexed by kind: 0 to 2 for party members,
     * monster index plus 3 for kinds 3 to 8, and 9 to 11 for the effect animations. slots holds
     * actors in insertion order, party first, then monsters, then effects.
     */
    int capacity = 20;
    public Actor[] slots = new Actor[capacity];
    public Animation[] sprites = new Animation[capacity];
    /**
     * Entries 0 and 1 are the corner width and height drawFrame cuts from cornerImage; entries 2
     * to 4 are the colors of its three border lines from outside in.
     */
    private int[] frameColors = new int[] { 15, 15, 0xffffff, 15845484, 3816506, 11381912 };
    /**
     * While true, tick hands the turn to updateEnemy and handleKey ignores input.
     */
    private boolean enemyTurn;
    /**
     * When true, the four-button menu is neither drawn nor moved.
     */
    private boolean menuBlocked;
    /**
     * Selected entry of the four-button menu, 0 to 3, wrapping both ways. confirmTarget maps 0 to
     * a strike, 1 to a skill and 3 to an item; handleKey answers 2 by setting escapeChosen.
     */
    private int menuIndex;
    /**
     * escapeFailed only opens a timed panel in paintAll; escapeChosen is set the first time menu
     * entry 2 is confirmed and blocks it from being taken again.
     */
    public boolean escapeFailed;
    public boolean escapeChosen;
    /**
     * Index of the party member whose turn it is; also the row read in skillData, skillNames,
     * skillDescriptions and allyPositions.
     */
    private int activeSlot;
    /**
     * skillIndex wraps over 0 to 2 in handleKey, while itemIndex is clamped to the ends of
     * GameData.items.
     */
    private int skillIndex;
    private boolean skillOpen;
    private boolean itemOpen;
    private int itemIndex;
    /**
     * One less than the number of random monsters in an ordinary battle; loadRoles overrides it
     * for some story steps.
     */
    private int extraMonsters;
    /**
     * Number of filled entries in slots; loops over actors stop here rather than at capacity.
     */
    private int slotCount = 0;
    /**
     * visibleRows is how many item rows the list clip shows. listScroll is the list's pixel
     * offset; it starts at listBase and drops by one font height each time the highlight would
     * pass the last visible row.
     */
    private int visibleRows = 4;
    private int listBase = 0;
    private int listScroll = listBase;
    /**
     * Wrapped description of the highlighted item or skill, built on the first paint and cached
     * until set back to null; textScroll is how far it has scrolled up in pixels.
     */
    String[] textLines;
    int textScroll;
    /**
     * One row per counted monster; only its length is read here, as the wrap limit for gridCursor.
     */
    private int[][] grid;
    /**
     * Slot indices of the three effect actors, set in loadRoles. barSlotA is shown over a member
     * for items and healing, barSlotB over a monster for skills, and allySlot is the finishing
     * effect over a defeated monster.
     */
    public int barSlotA;
    public int barSlotB;
    public int allySlot;
    public int firstEnemy;
    /**
     * Set when a cursor was stepped; tick keeps stepping gridCursor past hidden monsters until it
     * lands on a living one.
     */
    boolean gridMoving = false;
    /**
     * True from confirmTarget until an effectFrame path in updateAlly ends the action.
     */
    private boolean acting;
    /**
     * Horizontal shake from -1 to 1 that drawBackground adds to the background's x.
     */
    public int randValue;
    /**
     * targetA is the party index chosen for the kind 2 member's skill 0; targetMode shows that
     * choice is open, and targetAMoving lets tick skip fallen members.
     */
    public int targetA;
    public boolean targetMode;
    public boolean targetAMoving;
    /**
     * Set when a member's action closes; tick then moves activeSlot on.
     */
    public boolean switchTurn;
    private boolean actionOpen;
    /**
     * Offset of the selected monster from firstEnemy, wrapping over grid.length.
     */
    private int gridCursor;
    /**
     * Party index chosen for an item; itemMode is true while that choice is open.
     */
    public int targetB;
    /**
     * A skill aimed at a monster was chosen and the monster cursor is open.
     */
    public boolean moveSelected;
    public boolean itemMode;
    public boolean targetBMoving;
    /**
     * Opens the timed panel for a skill whose cost exceeds the member's running mp.
     */
    public boolean noPowerShown;
    /**
     * Sum of the hpBonus of each member's equipment, added to the member's max hp whenever it is
     * refilled.
     */
    int[] roleTotalHp = new int[] { 0, 0, 0 };
    /**
     * Position in line of the monster whose turn it is. It is static, so the constructor resets it
     * for each battle.
     */
    public static int turnCounter;
    /**
     * Counts every addMonster call, including any past the five that are placed.
     */
    public int enemyCount;
    /**
     * Home spots of up to five monsters, indexed by position in line; turnCounter and gridCursor
     * index it.
     */
    public int[][] slotPositions = new int[][] { { 40, 150 }, { 40, 190 },
                        { 40, 230 }, { 110, 175 }, { 110, 205 } };
    /**
     * Home spots of up to three party members, to the right of the monsters.
     */
    public int[][] allyPositions = new int[][] { { 215, 160 }, { 215, 220 },
                        { 185, 190 } };
    /**
     * Reward totals that addRole adds to for each monster created; tick pays them out on victory.
     */
    public int expGained = 0;
    public int potentialGained = 0;
    public int silverGained = 0;
    /**
     * True while the finishing effect plays over a defeated monster; input, both state machines
     * and the cursor skipping in tick wait for it.
     */
    public boolean blockingAnim = false;
    /**
     * During the enemy turn, true means the monster at turnCounter is carrying out its attack;
     * false means its attack ended and the next updateEnemy call passes the turn on.
     */
    public boolean finishing;
    /**
     * Party index the current monster attacks.
     */
    public int enemyPick;
    /**
     * Set when a defeated monster is skipped and turnCounter was already moved on, so the next
     * pass does not move it a second time.
     */
    boolean retreating;
    /**
     * battleOver is set once after victory and gameOver once every member is down; both stop actor
     * updates and input.
     */
    boolean battleOver;
    boolean victoryShown;
    boolean gameOver;
    /**
     * Monsters not yet finished off; tick declares victory when it reaches 0.
     */
    public int remaining;
    /**
     * Calls of updateEnemy left before the next monster may act.
     */
    public int cooldown;
    /**
     * Raised once the game-over panel has shown for its set time.
     */
    public boolean endFlag;
    boolean cannotUseShown;
    /**
     * Loads every image, builds the actors, totals each member's equipment bonus and decides who
     * opens the battle.
     */
    public FightScreen() {
	turnCounter = 0;
	blockingAnim = false;
	separatorImage = Util.loadImage("/fight/uuu.png");
	digitImage = Util.loadImage("/ui/num.png");
	cornerImage = Util.loadImage("/ui/bei1.png");
	background = Util.loadImage("/fight/changjing.png");
	buttonImage = Util.loadImage("/fight/but.png");
	chImage = Util.loadImage("/fight/ch.png");
	numImage = Util.loadImage("/fight/num1.png");
	woImage = Util.loadImage("/fight/wo.png");
	wordImage = Util.loadImage("/fight/word.png");
	chipImage = Util.loadImage("/ui/ch.png");
	// Sized from lastRoleIndex, so a two-member party loads portraits 0 and 1 only.
	roleImages = new Image[GameData.lastRoleIndex + 1];
	for (int i = 0; i < roleImages.length; i++) {
	    roleImages[i] = Util.loadImage("/fight/" + i + ".png");
	}
	loadRoles();
	// roleTotalHp has three entries, one per member, and the equipment row with the same index is
	// summed into it.
	for (int i = 0; i < GameData.equipment.length; i++) {
	    for (int j = 0; j < GameData.equipment[i].length; j++) {
		roleTotalHp[i] += GameData.equipment[i][j].hpBonus;
	    }
	}
	// When Util.random(0, 1) returns 0 the monsters open the battle; finishing is set too, so the
	// first updateEnemy call goes straight into the first monster's attack.
	if (Util.random(0, 1) == 0) {
	    enemyTurn = true;
	    finishing = true;
	} else {
	    enemyTurn = false;
	}
    }
    /**
     * Empties slots and sprites, then refills hp and mp of each member whose experience is exactly
     * 0 to max plus the equipment bonus before GameData.refreshStats runs.
     */
    public void resetSlots() {
	for (int i = 0; i < slots.length; i++) {

	    slots[i] = null;
	}
	for (int i = 0; i < sprites.length; i++) {

	    sprites[i] = null;
	}
	for (int i = 0; i < GameData.lastRoleIndex + 1; i++) {
	    if (GameData.experience[i] == 0) {
		GameData.hp[i] = GameData.maxHp[i] + roleTotalHp[i];
		GameData.mp[i] = GameData.maxMp[i];
	    }
	}

	GameData.refreshStats();
    }
    /**
     * Fills slots in the fixed order the rest of the class relies on: party, then monsters, then
     * the three effect actors. Story steps 11, 17, 25 and 31 add five set monsters, step 7 adds
     * monster 0 three times because extraMonsters is forced to 2, and any other step adds
     * extraMonsters + 1 random ones.
     */
    public void loadRoles() {
	extraMonsters = Util.random(0, 4);
	if (Game.storyStep == 7) {
	    extraMonsters = 2;
	}
	if (Game.storyStep == 11) {
	    extraMonsters = 4;
	}
	if (Game.storyStep == 17) {
	    extraMonsters = 4;
	}
	if (Game.storyStep == 25 || Game.storyStep == 31) {
	    extraMonsters = 4;
	}

	// Two-member parties stand on allyPositions 0 and 1; larger parties also use position 2.
	if (GameData.lastRoleIndex < 2) {
	    sprites[0] = new Animation("/fightRole/0.sprite",
		    "/fightRole/0.png");
	    sprites[1] = new Animation("/fightRole/1.sprite",
		    "/fightRole/1.png");
	    addRole(0, Actor.STATE_IDLE, allyPositions[0][0], allyPositions[0][1]);
	    addRole(1, Actor.STATE_IDLE, allyPositions[1][0], allyPositions[1][1]);
	} else {
	    sprites[0] = new Animation("/fightRole/0.sprite",
		    "/fightRole/0.png");
	    sprites[1] = new Animation("/fightRole/1.sprite",
		    "/fightRole/1.png");
	    sprites[2] = new Animation("/fightRole/2.sprite",
		    "/fightRole/2.png");
	    addRole(0, Actor.STATE_IDLE, allyPositions[0][0], allyPositions[0][1]);
	    addRole(1, Actor.STATE_IDLE, allyPositions[1][0], allyPositions[1][1]);
	    addRole(2, Actor.STATE_IDLE, allyPositions[2][0], allyPositions[2][1]);
	}
	// The scripted steps 11, 17, 25 and 31 add nothing here; their fixed line-ups follow.
	for (int i = 0; i < extraMonsters + 1; i++) {
	    if (Game.storyStep != 17 && Game.storyStep != 25 && Game.storyStep != 31
		    && Game.storyStep != 11) {
		if (Game.storyStep == 7) {
		    addMonster(0);
		} else {
		    addMonster(Util.random(0, 4));
		}
	    }
	}
	if (Game.storyStep == 11) {
	    addMonster(0);
	    addMonster(0);
	    addMonster(3);
	    addMonster(0);
	    addMonster(0);
	}
	if (Game.storyStep == 31) {
	    addMonster(2);
	    addMonster(2);
	    addMonster(5);
	    addMonster(2);
	    addMonster(2);
	}
	if (Game.storyStep == 25) {
	    addMonster(4);
	    addMonster(4);
	    addMonster(1);
	    addMonster(4);
	    addMonster(4);
	}
	if (Game.storyStep == 17) {
	    addMonster(0);
	    addMonster(0);
	    addMonster(0);
	    addMonster(0);
	    addMonster(1);
	}

	grid = new int[enemyCount][2];
	for (int i = 0; i < grid.length; i++) {
	    grid[i][0] = 1;
	    grid[i][1] = i;
	}
	// Monsters were appended right after the party, so monster n sits at firstEnemy + n.
	firstEnemy = GameData.lastRoleIndex + 1;
	// Effect animations use kinds 9 to 11, after the monster kinds 3 to 8.
	sprites[9] = new Animation("/xg/0.sprite", "/xg/0.png");
	sprites[10] = new Animation("/xg/1.sprite", "/xg/1.png");
	sprites[11] = new Animation("/xg/2.sprite", "/xg/2.png");
	addRole(9, 0, 0, 0);
	addRole(10, 0, 0, 0);
	addRole(11, 0, 0, 0);
	// addRole makes the effect actors alive, so this loop hides them again and records where each
	// landed. No earlier actor has these kinds, so they were appended and slotIndex equals their
	// position.
	for (int i = 0; i < slotCount; i++) {
	    if (slots[i].alive == true && (slots[i].kind == 9
		    || slots[i].kind == 10 || slots[i].kind == 11)) {
		slots[i].alive = false;
		if (slots[i].kind == 9) {
		    barSlotA = slots[i].slotIndex;
		}
		if (slots[i].kind == 10) {
		    barSlotB = slots[i].slotIndex;
		}
		if (slots[i].kind == 11) {
		    allySlot = slots[i].slotIndex;
		}
	    }
	}
	remaining = enemyCount;
    }
    /**
     * Loads the sprite of monster index once into sprites[3 + index] and places a new actor at the
     * next free slotPositions entry. Only the first five calls place an actor, yet each call
     * raises enemyCount.
     */
    public void addMonster(int index) {
	if (sprites[3 + index] == null) {
	    sprites[3 + index] = new Animation("/monster/" + index + ".sprite",
		    "/monster/" + index + ".png");
	}
	if (enemyCount < 5) {
	    addRole(3 + index, Actor.DIR_DOWN,
		    slotPositions[enemyCount][0],
		    slotPositions[enemyCount][1]);
	}
	enemyCount++;
    }
    /**
     * Copies each member's running battle hp and mp back into GameData; a value of exactly 0 is
     * raised to 1 so a fallen member leaves the battle with 1 hp.
     */
    public void syncStats() {
	if (GameData.lastRoleIndex < 2) {
	    GameData.hp[0] = slots[0].maxHp;
	    GameData.hp[1] = slots[1].maxHp;
	    GameData.mp[0] = slots[0].maxMp;
	    GameData.mp[1] = slots[1].maxMp;
	    if (GameData.hp[0] == 0) {
		GameData.hp[0] = 1;
	    }
	    if (GameData.hp[1] == 0) {
		GameData.hp[1] = 1;
	    }
	} else {
	    GameData.hp[0] = slots[0].maxHp;
	    GameData.hp[1] = slots[1].maxHp;
	    GameData.hp[2] = slots[2].maxHp;
	    GameData.mp[0] = slots[0].maxMp;
	    GameData.mp[1] = slots[1].maxMp;
	    GameData.mp[2] = slots[2].maxMp;
	    if (GameData.hp[0] == 0) {
		GameData.hp[0] = 1;
	    }
	    if (GameData.hp[1] == 0) {
		GameData.hp[1] = 1;
	    }
	    if (GameData.hp[2] == 0) {
		GameData.hp[2] = 1;
	    }
	}
    }
    /**
     * Runs the active party member once per call. While acting is false it parks the member at
     * home, picks its stand animation, plays the finishing effect over a defeated target and
     * closes the member's action; while acting is true it steps the effectFrame path that
     * confirmTarget chose. Each path ends by clearing acting and randValue, and the next call sees
     * actionStarted and hands the turn on.
     */
    private void updateAlly(Actor current) {
	if (current.kind == 0 || current.kind == 1 || current.kind == 2) {
	    // party member's turn
	    if (!acting) {
		// Re-applied on every idle call, which brings the member home after a strike moved it
		// beside its target.
		current.posX = allyPositions[activeSlot][0];
		current.posY = allyPositions[activeSlot][1];
		// Below half the cap plays the hurt animation and above half the idle one. Example: cap
		// 100 and running value 40 gives 40 < 50, so hurt; exactly 50 matches neither test and the
		// animation stays as it was.
		if (current.maxHp < current.hp / 2 && current.maxHp > 0) {
		    current.setAnimation(Actor.STATE_HURT);
		}
		if (current.maxHp > current.hp / 2 && current.maxHp > 0) {
		    current.setAnimation(Actor.STATE_IDLE);
		}
		// A fallen member is flagged boss, which the turn checks here and in tick count as already
		// done for this round.
		if (current.maxHp <= 0) {
		    current.boss = true;
		    current.setAnimation(Actor.STATE_SKILL);
		}
		// The monster under gridCursor is at 0 or below: the effect actor at allySlot is shown
		// just below it and blockingAnim pauses the battle. Frame 8 of the effect hides the
		// monster, and frame 15 of animation 0 ends the effect and lowers remaining by one.
		if (slots[firstEnemy + gridCursor].maxHp <= 0) {
		    if (slots[allySlot].alive == false
			    && slots[firstEnemy + gridCursor].alive == true) {
			blockingAnim = true;
			slots[allySlot].alive = true;
			slots[allySlot].setAnimation(0);
			slots[allySlot].setFrame(0);
			slots[allySlot].posX =
				slots[firstEnemy + gridCursor].posX;
			slots[allySlot].posY =
				slots[firstEnemy + gridCursor].posY + 5;
		    }
		    if (slots[allySlot].alive == true) {
			if (slots[allySlot].sprite.frameIndex == 8) {
			    slots[firstEnemy + gridCursor].alive = false;
			}
			if (slots[allySlot].animState == 0
				&& slots[allySlot].sprite.frameIndex == 15) {
			    blockingAnim = false;
			    slots[allySlot].alive = false;
			    remaining--;
			}
		    }
		}
		// actionStarted is set by confirmTarget when an action starts. Clearing it here ends this
		// member's action. When every party member is flagged, the enemy turn starts after the
		// 80-frame cooldown.
		if (current.actionStarted) {
		    current.actionStarted = false;
		    current.boss = true;
		    switchTurn = true;
		    actionOpen = false;
		    if (GameData.lastRoleIndex < 2) {
			if (slots[0].boss && slots[1].boss) {
			    enemyTurn = true;
			    setCooldown();
			    finishing = true;
			}
		    } else {
			if (slots[0].boss && slots[1].boss
				&& slots[2].boss) {
			    enemyTurn = true;
			    setCooldown();
			    finishing = true;
			}
		    }
		}
	    } else {
		if (blockingAnim) {
		    return;
		}
		// effectFrame 0 to 5 are the strike paths, 6 uses an item on targetB, 7 casts a skill on
		// the monster at gridCursor and 8 casts a skill on the member at targetA.
		switch (current.effectFrame) {
		    // The member moves 40 pixels right of its target and 5 lower before the roll.
		    case 0:
			current.posX =
				slots[firstEnemy + gridCursor].posX + 40;
			current.posY =
				slots[firstEnemy + gridCursor].posY + 5;
			// A comboRate roll picks the multi-strike branch (effectFrame 4/5) over the single
			// strike with a possible counter (1..3).
			if (Util.random(0, 100) < current.comboRate) {
			    current.selected = true;
			} else {
			    current.selected = false;
			}
			if (current.selected == true) {
			    if (current.animState != Actor.STATE_FLEE) {
				current.setAnimation(Actor.STATE_FLEE);
				current.effectFrame = 4;
			    }
			} else {
			    if (current.selected == false
				    && current.animState != Actor.STATE_STUN) {
				current.setAnimation(Actor.STATE_STUN);
				current.effectFrame = 1;
			    }
			}
			break;
		    case 1:
			// The hit chance in percent is hitRate minus the target's dodgeRate. On a miss, hitRate
			// bands 70..79, 80..89 and exactly 90 still land unless a roll below 10, 6 or 3 makes
			// the target flash. Rates outside these bands just miss.
			if (Util.random(0, 100) < current.hitRate
				- slots[firstEnemy + gridCursor].dodgeRate) {

			    applyHit(
				    slots[firstEnemy + gridCursor],
				    current);

			    slots[firstEnemy + gridCursor].setAnimation(Actor.DIR_LEFT);
			    rollRandom();
			} else {
			    int pct = Util.random(
				    0, 100);
			    if (current.hitRate >= 70 && current.hitRate < 80) {
				if (pct < 10) {
				    slots[firstEnemy + gridCursor].flashActive = true;
				} else {
				    applyHit(
					    slots[firstEnemy + gridCursor],
					    current);

				    slots[firstEnemy + gridCursor].setAnimation(Actor.DIR_LEFT);
				    rollRandom();
				}
			    } else if (current.hitRate >= 80
				    && current.hitRate < 90) {
				if (pct < 6) {
				    slots[firstEnemy + gridCursor].flashActive = true;
				} else {
				    applyHit(
					    slots[firstEnemy + gridCursor],
					    current);

				    slots[firstEnemy + gridCursor].setAnimation(Actor.DIR_LEFT);
				    rollRandom();
				}
			    } else if (current.hitRate == 90) {
				if (pct < 3) {
				    slots[firstEnemy + gridCursor].flashActive = true;
				} else {
				    applyHit(
					    slots[firstEnemy + gridCursor],
					    current);

				    slots[firstEnemy + gridCursor].setAnimation(Actor.DIR_LEFT);
				    rollRandom();
				}
			    }
			}
			// Reached after every outcome of the roll, so this path resolves one strike per
			// action.
			current.effectFrame = 2;
			break;
		    case 2:
			rollRandom();
			if (current.animState == Actor.STATE_STUN
				&& current.sprite.frameIndex == 8) {
			    // After the strike animation reaches frame 8, the target counterattacks with a
			    // chance equal to its counterRate in percent.
			    if (Util.random(0, 100) < slots[firstEnemy + gridCursor]
				    .counterRate) {
				current.effectFrame = 3;
				slots[firstEnemy + gridCursor]
					.setAnimation(Actor.DIR_RIGHT);
				current.setAnimation(Actor.STATE_ATTACK);

				applyHit(current,
					slots[firstEnemy + gridCursor]);

			    } else {
				// Without a counter the action ends here, with the target back on animation
				// DIR_DOWN and the shake cleared.
				slots[firstEnemy + gridCursor]
					.setAnimation(Actor.DIR_DOWN);
				current.setAnimation(Actor.STATE_IDLE);
				acting = false;
				randValue = 0;
			    }
			}
			break;
		    // Waits for the target's counter animation to reach frame 8 before ending the action.
		    case 3:
			rollRandom();
			if (slots[firstEnemy + gridCursor].animState == Actor.DIR_RIGHT
				&& slots[firstEnemy + gridCursor].sprite.frameIndex == 8) {
			    slots[firstEnemy + gridCursor].setAnimation(Actor.DIR_DOWN);
			    acting = false;
			    randValue = 0;
			}
			break;
		    // Each pass is one hit roll with no counter chance; a miss only flashes the target.
		    case 4:
			rollRandom();
			if (Util.random(0, 100) < current.hitRate
				- slots[firstEnemy + gridCursor].dodgeRate) {

			    applyHit(
				    slots[firstEnemy + gridCursor],
				    current);

			    slots[firstEnemy + gridCursor].setAnimation(Actor.DIR_LEFT);
			    rollRandom();
			} else {
			    slots[firstEnemy + gridCursor].flashActive = true;
			}
			current.effectFrame = 5;
			break;
		    // Chains three attack animations, each switching at frame 8 and returning to case 4
		    // for another roll, so this path rolls three hits before the action ends.
		    case 5:
			if (current.animState == Actor.STATE_FLEE
				&& current.sprite.frameIndex == 8) {
			    current.setAnimation(Actor.STATE_SPAWN);
			    current.effectFrame = 4;
			} else if (current.animState == Actor.STATE_SPAWN
				&& current.sprite.frameIndex == 8) {
			    current.setAnimation(Actor.STATE_COUNT);
			    current.effectFrame = 4;
			} else if (current.animState == Actor.STATE_COUNT
				&& current.sprite.frameIndex == 8) {
			    slots[firstEnemy + gridCursor].setAnimation(Actor.DIR_DOWN);
			    current.setAnimation(Actor.STATE_IDLE);
			    acting = false;
			    randValue = 0;
			}
			break;
		    // Runs once on entering STATE_MOVE: useItem(1) applies the selected item to targetB
		    // and the effect at barSlotA is shown 10 pixels above that member.
		    case 6:
			if (current.animState != Actor.STATE_MOVE) {
			    current.setAnimation(Actor.STATE_MOVE);
			    useItem(1);
			    slots[barSlotA].alive = true;
			    slots[barSlotA].setAnimation(0);
			    slots[barSlotA].posX =
				    slots[targetB].posX;
			    slots[barSlotA].posY =
				    slots[targetB].posY - 10;
			}
			// At frame 8 the item list state is reset, so the next opening starts at the top with
			// fresh description text.
			if (current.animState == Actor.STATE_MOVE
				&& current.sprite.frameIndex == 8) {
			    slots[barSlotA].alive = false;
			    itemMode = false;
			    acting = false;
			    randValue = 0;
			    listBase = 0;
			    listScroll = listBase;
			    textLines = null;
			    textScroll = 0;
			    itemIndex = 0;
			}
			break;
		    // Entering STATE_CAST spends the cost, deals damage and trains the skill. skillData
		    // columns per skill: power at skillIndex, cost at 3 + skillIndex, progress at 6, level
		    // at 9 and a cost step at 12. Progress rises by 5 per use; on reaching 100 it returns
		    // to 0, level rises by 1, power by 10 and cost by half the cost step. Example:
		    // progress 95 becomes 100, so that use levels the skill.
		    case 7:
			rollRandom();
			if (current.animState != Actor.STATE_CAST) {
			    current.setAnimation(Actor.STATE_CAST);
			    current.maxMp -=
				    GameData.skillData[activeSlot][3 + skillIndex];
			    applySkillHit(
				    slots[firstEnemy + gridCursor], current);

			    if (GameData.skillData[activeSlot][6 + skillIndex] < 100) {
				GameData.skillData[activeSlot][6 + skillIndex] +=
					5;
			    }
			    if (GameData.skillData[activeSlot][6 + skillIndex] >= 100) {
				GameData.skillData[activeSlot][6 + skillIndex] = 0;
				GameData.skillData[activeSlot][9 + skillIndex]++;
				GameData.skillData[activeSlot][skillIndex] += 10;
				GameData.skillData[activeSlot][3 + skillIndex] +=
					GameData.skillData[activeSlot][12
					+ skillIndex] / 2;
				GameData.refreshStats();
			    }
			    slots[barSlotB].alive = true;
			    slots[barSlotB].setAnimation(0);
			    slots[barSlotB].posX =
				    slots[firstEnemy + gridCursor].posX;
			    slots[barSlotB].posY =
				    slots[firstEnemy + gridCursor].posY + 5;
			}
			// The effect at barSlotB stays shown until the cast reaches frame 8.
			if (current.animState == Actor.STATE_CAST
				&& current.sprite.frameIndex == 8) {
			    slots[barSlotB].alive = false;
			    moveSelected = false;
			    acting = false;
			    randValue = 0;
			}
			break;
		    // Heals the member at targetA by the skill power, clamped to that member's cap, and
		    // trains the skill like case 7 but without calling refreshStats. Example: cap 120,
		    // running 100 and power 30 give 130, clamped to 120.
		    case 8:
			if (current.animState != Actor.STATE_CAST) {
			    current.setAnimation(Actor.STATE_CAST);
			    slots[targetA].maxHp +=
				    GameData.skillData[activeSlot][skillIndex];
			    if (slots[targetA].maxHp > slots[targetA].hp) {
				slots[targetA].maxHp = slots[targetA].hp;
			    }
			    current.maxMp -=
				    GameData.skillData[activeSlot][3 + skillIndex];
			    if (GameData.skillData[activeSlot][6 + skillIndex] < 100) {
				GameData.skillData[activeSlot][6 + skillIndex] +=
					5;
			    }
			    if (GameData.skillData[activeSlot][6 + skillIndex] >= 100) {
				GameData.skillData[activeSlot][6 + skillIndex] = 0;
				GameData.skillData[activeSlot][9 + skillIndex]++;
				GameData.skillData[activeSlot][skillIndex] += 10;
				GameData.skillData[activeSlot][3 + skillIndex] +=
					GameData.skillData[activeSlot][12
					+ skillIndex] / 2;
			    }
			    slots[barSlotA].alive = true;
			    slots[barSlotA].setAnimation(0);
			    slots[barSlotA].posX =
				    slots[targetA].posX;
			    slots[barSlotA].posY =
				    slots[targetA].posY - 10;
			}
			if (current.animState == Actor.STATE_CAST
				&& current.sprite.frameIndex == 8) {
			    slots[barSlotA].alive = false;
			    itemMode = false;
			    acting = false;
			    randValue = 0;
			    listBase = 0;
			    listScroll = listBase;
			    textLines = null;
			    textScroll = 0;
			    itemIndex = 0;
			}
			break;
		}
	    }
	}
    }

    /**
     * randValue comes from Util.random(-1, 1); drawBackground adds it to the background's x, so
     * each call can shift the scene sideways, and each action's end sets it back to 0.
     */
    public void rollRandom() {
	randValue = Util.random(-1, 1);
    }

    /**
     * Skill damage scales attacker.attack by the skill power in percent, then subtracts
     * target.defense, with at least 1 point dealt. Example: attack 50, power 120 gives 60. With
     * defense 20 the target loses 40.
     */
    public void applySkillHit(Actor target, Actor attacker) {
	target.showDamage = true;
	target.flashFrame = 0;
	target.damageValue = 0;
	int rawDamage = attacker.attack
		* GameData.skillData[activeSlot][skillIndex]
		/ 100;
	target.shakeOffset = rawDamage - target.defense > 0
		? rawDamage - target.defense
		: 1;

	// The running value may drop below zero; callers test for 0 or below, and drawBackground
	// clamps party members to 0.
	target.maxHp -= target.shakeOffset;
    }

    /**
     * Plain hit damage is attacker.attack - target.defense, never below 1. Example: 30 - 12 =
     * 18. 10 - 15 gives 1.
     */
    public void applyHit(Actor target, Actor attacker) {
	target.damageValue = 0;
	target.flashFrame = 0;
	target.showDamage = true;
	target.shakeOffset = attacker.attack - target.defense > 0
		? attacker.attack - target.defense
		: 1;

	target.maxHp -= target.shakeOffset;
    }
    /**
     * Each updateEnemy call takes one off, and tick makes that call once per slot, so the wait
     * lasts 80 divided by slotCount ticks, rounded up; with 10 slots that is 8 ticks.
     */
    public void setCooldown() {
	cooldown = 80;
    }

    /**
     * Runs the enemy turn for the monster at firstEnemy + turnCounter. While finishing is true the
     * monster carries out its attack through the effectFrame cases; when the attack ends finishing
     * is cleared, and the next call parks the monster, refreshes the attacked member's animation,
     * moves turnCounter on and sets finishing again for the next monster. Once turnCounter passes
     * the last monster the turn goes back to the party.
     */
    private void updateEnemy(Actor currentEnemy) {
	// The finishing effect keeps running here, and while it is alive the rest of the enemy turn
	// waits.
	if (slots[allySlot].alive) {
	    if (slots[allySlot].sprite.frameIndex == 8) {
		slots[firstEnemy + gridCursor].alive = false;
	    }

	    if (slots[allySlot].animState == 0
		    && slots[allySlot].sprite.frameIndex == 15) {
		blockingAnim = false;
		slots[allySlot].alive = false;
		remaining--;
	    }
	}
	if (slots[allySlot].alive) {
	    return;
	}

	// cooldown comes from setCooldown, or is 5 after a skipped monster.
	if (cooldown > 0) {
	    cooldown--;
	    return;
	}
	// Only monster kinds act; for any other kind the call does nothing more.
	if (currentEnemy.kind == 3 || currentEnemy.kind == 4
		|| currentEnemy.kind == 5 || currentEnemy.kind == 6
		|| currentEnemy.kind == 7 || currentEnemy.kind == 8) {
	    if (!finishing) {
		// Puts the monster back on its own spot after its attack moved it beside a member.
		currentEnemy.posX = slotPositions[turnCounter][0];
		currentEnemy.posY = slotPositions[turnCounter][1];
		// An enemy at or below zero plays its fall and the finishing effect over it. The effect
		// hides and counts the enemy at gridCursor, so the cursor moves onto this one.
		if (currentEnemy.maxHp <= 0) {
		    if (currentEnemy.animState != Actor.DIR_DOWN) {
			currentEnemy.setAnimation(Actor.DIR_DOWN);
			blockingAnim = true;
			gridCursor = turnCounter;
			slots[allySlot].alive = true;
			slots[allySlot].setAnimation(0);
			slots[allySlot].posX = currentEnemy.posX;
			slots[allySlot].posY = currentEnemy.posY + 5;
		    }
		    if (currentEnemy.animState == Actor.DIR_DOWN
			    && currentEnemy.sprite.frameIndex == 8) {
			currentEnemy.alive = false;
		    }

		    if (slots[allySlot].animState == 0
			    && currentEnemy.sprite.frameIndex == 16) {
			blockingAnim = false;
			slots[allySlot].alive = false;
		    }

		} else {
		    if (currentEnemy.animState != Actor.DIR_DOWN) {
			currentEnemy.setAnimation(Actor.DIR_DOWN);
		    }

		}
		// Refreshes the stand animation of the member attacked last, with the same half-cap rule
		// as updateAlly.
		if (slots[enemyPick].maxHp < slots[enemyPick].hp / 2
			&& slots[enemyPick].maxHp > 0) {
		    slots[enemyPick].setAnimation(Actor.STATE_HURT);
		}
		if (slots[enemyPick].maxHp > slots[enemyPick].hp / 2
			&& slots[enemyPick].maxHp > 0) {
		    slots[enemyPick].setAnimation(Actor.STATE_IDLE);
		}
		if (slots[enemyPick].maxHp <= 0) {
		    slots[enemyPick].boss = true;
		    slots[enemyPick].setAnimation(Actor.STATE_SKILL);
		}

		// When retreating is set, turnCounter was already moved on while skipping a defeated
		// monster, so it is not raised again here.
		if (turnCounter <= enemyCount - 1) {
		    if (!retreating) {
			turnCounter++;
			setCooldown();
		    }
		    currentEnemy.effectFrame = 0;
		    finishing = true;
		}

		// The last monster has acted. Boss flags are cleared only when every member carries one,
		// which marks a finished round, and the menu flags are reset so the party starts with the
		// four-button menu.
		if (turnCounter > enemyCount - 1 && enemyTurn) {
		    if (GameData.lastRoleIndex < 2) {
			if (slots[0].boss && slots[1].boss) {
			    slots[0].boss = false;
			    slots[1].boss = false;
			}
		    } else {
			if (slots[0].boss && slots[1].boss
				&& slots[2].boss) {
			    slots[0].boss = false;
			    slots[1].boss = false;
			    slots[2].boss = false;
			}
		    }

		    actionOpen = false;
		    itemMode = false;
		    moveSelected = false;
		    targetMode = false;
		    enemyTurn = false;
		    turnCounter = 0;

		    if (slots[enemyPick].maxHp <= 0) {
			slots[enemyPick].boss = true;
			slots[enemyPick].setAnimation(Actor.STATE_SKILL);
		    }
		}
		if (retreating) {
		    retreating = false;
		}

	    } else {

		// A monster that is no longer alive is skipped: turnCounter moves on with a cooldown of 5,
		// retreating is set for the next pass, and if it was the last monster the enemy turn
		// closes as above.
		if (!currentEnemy.alive) {
		    retreating = true;
		    if (turnCounter <= enemyCount - 1) {
			turnCounter++;
			finishing = false;
			cooldown = 5;
			currentEnemy.effectFrame = 0;
		    }
		    if (turnCounter > enemyCount - 1 && enemyTurn) {

			if (GameData.lastRoleIndex < 2) {
			    if (slots[0].boss && slots[1].boss) {
				slots[0].boss = false;
				slots[1].boss = false;
			    }
			} else {
			    if (slots[0].boss && slots[1].boss
				    && slots[2].boss) {
				slots[0].boss = false;
				slots[1].boss = false;
				slots[2].boss = false;
			    }
			}

			actionOpen = false;
			itemMode = false;
			moveSelected = false;
			targetMode = false;
			enemyTurn = false;
			turnCounter = 0;

			if (slots[enemyPick].maxHp <= 0) {
			    slots[enemyPick].boss = true;
			    slots[enemyPick].setAnimation(Actor.STATE_SKILL);
			}
		    }
		    return;
		}

		if (blockingAnim) {
		    return;
		}
		switch (currentEnemy.effectFrame) {
		    case 0:
			// Picks a party index with Util.random(0, firstEnemy - 1); a fallen pick leaves
			// effectFrame at 0, so the next call picks again.
			enemyPick = Util.random(0, firstEnemy
				- 1);
			if (slots[enemyPick].maxHp > 0) {
			    currentEnemy.effectFrame = 1;
			}
			break;
		    case 1:
			// Stands 40 pixels left of the member, mirroring the party's stance to the right of
			// its target.
			currentEnemy.posX =
				slots[enemyPick].posX - 40;
			currentEnemy.posY =
				slots[enemyPick].posY + 5;
			// The comboRate roll chooses the three-hit path in cases 5 and 6 over the single hit
			// in case 2 with its counter chance.
			if (Util.random(0, 100) < currentEnemy.comboRate) {
			    currentEnemy.selected = true;
			} else {
			    currentEnemy.selected = false;
			}
			if (currentEnemy.selected == true) {
			    if (currentEnemy.animState != Actor.DIR_UP) {
				currentEnemy.setAnimation(Actor.DIR_UP);
				currentEnemy.effectFrame = 5;
			    }
			} else {
			    if (currentEnemy.selected == false
				    && currentEnemy.animState != Actor.DIR_RIGHT) {
				currentEnemy.setAnimation(Actor.DIR_RIGHT);
				currentEnemy.effectFrame = 2;
			    }
			}
			break;
		    // Hit chance in percent is hitRate minus the member's dodgeRate; unlike the party's
		    // single strike there is no second roll on a miss.
		    case 2:
			if (Util.random(0, 100) < currentEnemy.hitRate
				- slots[enemyPick].dodgeRate) {
			    applyHit(slots[enemyPick],
				    currentEnemy);

			    slots[enemyPick].setAnimation(Actor.DIR_LEFT);
			    rollRandom();
			} else {
			    slots[enemyPick].flashActive = true;
			}
			currentEnemy.effectFrame = 3;
			break;
		    case 3:
			rollRandom();
			if (currentEnemy.animState == Actor.DIR_RIGHT
				&& currentEnemy.sprite.frameIndex == 8) {
			    // The party member counterattacks with a chance equal to its counterRate.
			    if (Util.random(0, 100) < slots[enemyPick].counterRate) {
				currentEnemy.effectFrame = 4;
				slots[enemyPick]
					.setAnimation(Actor.STATE_STUN);
				currentEnemy.setAnimation(Actor.DIR_LEFT);

				applyHit(currentEnemy,
					slots[enemyPick]);

			    } else {
				slots[enemyPick].setAnimation(Actor.STATE_IDLE);
				currentEnemy.setAnimation(Actor.DIR_DOWN);
				finishing = false;
				randValue = 0;
			    }
			}
			break;
		    // Waits until the member's counter animation reaches frame 8 before ending the attack.
		    case 4:
			rollRandom();
			if (slots[enemyPick].animState == Actor.STATE_STUN
				&& slots[enemyPick].sprite.frameIndex == 8) {
			    slots[enemyPick].setAnimation(Actor.STATE_IDLE);
			    finishing = false;
			    randValue = 0;
			}
			break;
		    // One hit roll per pass; case 6 switches through three animations at frame 8 and comes
		    // back here each time, so three hits are rolled.
		    case 5:
			rollRandom();
			if (Util.random(0, 100) < currentEnemy.hitRate
				- slots[enemyPick].dodgeRate) {
			    applyHit(slots[enemyPick],
				    currentEnemy);

			    slots[enemyPick].setAnimation(Actor.DIR_LEFT);
			    rollRandom();
			} else {
			    slots[enemyPick].flashActive = true;
			}
			currentEnemy.effectFrame = 6;
			break;
		    case 6:
			if (currentEnemy.animState == Actor.DIR_UP
				&& currentEnemy.sprite.frameIndex == 8) {
			    currentEnemy.setAnimation(Actor.DIR_NONE);
			    currentEnemy.effectFrame = 5;
			} else if (currentEnemy.animState == Actor.DIR_NONE
				&& currentEnemy.sprite.frameIndex == 8) {
			    currentEnemy.setAnimation(Actor.DIR_ALL);
			    currentEnemy.effectFrame = 5;
			} else if (currentEnemy.animState == Actor.DIR_ALL
				&& currentEnemy.sprite.frameIndex == 8) {
			    slots[enemyPick].setAnimation(Actor.DIR_DOWN);
			    currentEnemy.setAnimation(Actor.STATE_IDLE);
			    finishing = false;
			    randValue = 0;
			}
			break;
		}
	    }
	}
    }

    /**
     * Advances the battle by one frame: updates each living actor, runs the turn logic, settles
     * victory and defeat, then moves the turn and target cursors past fallen actors one step per
     * call.
     */
    public void tick() {
	// The turn update sits inside the slot loop, so updateAlly or updateEnemy runs slotCount times
	// per tick.
	for (int i = 0; i < slotCount; i++) {
	    if (slots[i].alive == true && battleOver == false
		    && gameOver == false) {
		slots[i].update();
	    }
	    if (battleOver == false && gameOver == false) {
		if (enemyTurn == false) {
		    updateAlly(slots[activeSlot]);
		} else {
		    updateEnemy(slots[firstEnemy + turnCounter]);
		}
	    }
	}

	// Victory is applied only once, guarded by battleOver. The battle's values are written back
	// through syncStats, then each member gains experience, potential and silver, and a member
	// that reaches the threshold levels up and is refilled.
	if (battleOver == false && remaining == 0) {
	    noPowerShown = false;
	    cannotUseShown = false;

	    // Members whose running value is above 0 are switched to STATE_DEAD; fallen members keep
	    // their animation.
	    if (GameData.lastRoleIndex < 2) {
		if (slots[0].maxHp > 0) {
		    slots[0].setAnimation(Actor.STATE_DEAD);
		}
		if (slots[1].maxHp > 0) {
		    slots[1].setAnimation(Actor.STATE_DEAD);
		}
	    } else {
		if (slots[0].maxHp > 0) {
		    slots[0].setAnimation(Actor.STATE_DEAD);
		}
		if (slots[1].maxHp > 0) {
		    slots[1].setAnimation(Actor.STATE_DEAD);
		}
		if (slots[2].maxHp > 0) {
		    slots[2].setAnimation(Actor.STATE_DEAD);
		}
	    }

	    if (!battleOver) {
		syncStats();
		// Each member gains expGained and, at or above nextLevelExp, goes back to 0 experience and
		// gains one level. Example at new level 4: nextLevelExp rises by 108, max hp by 32, max mp
		// by 21, attack by 8 and defense by 16, and hp is refilled including the equipment bonus.
		// Experience above the threshold is dropped, so one battle gives at most one level.
		for (int i = 0; i < GameData.lastRoleIndex
			+ 1; i++) {
		    GameData.experience[i] += expGained;
		    if (GameData.experience[i] >= GameData.nextLevelExp[i]) {
			GameData.experience[i] = 0;
			GameData.level[i]++;
			GameData.nextLevelExp[i] =
				GameData.nextLevelExp[i] + (GameData.level[i] * 27);
			GameData.maxHp[i] =
				GameData.maxHp[i] + 4
				+ (GameData.level[i] * 7);
			GameData.maxMp[i] =
				GameData.maxMp[i] + 1
				+ (GameData.level[i] * 5);
			GameData.attack[i] = GameData.attack[i] + 8;
			GameData.defense[i] = GameData.defense[i] + 16;
			GameData.hp[i] = GameData.maxHp[i]
				+ roleTotalHp[i];
			GameData.mp[i] = GameData.maxMp[i];
		    }

		    GameData.potential[i] += potentialGained;
		}

		GameData.silver += silverGained;
	    }

	    battleOver = true;
	}

	// Defeat is checked even after victory and needs every party member at 0 or below.
	if (gameOver == false) {
	    if (GameData.lastRoleIndex < 2) {
		if (slots[0].maxHp <= 0 && slots[1].maxHp <= 0) {
		    gameOver = true;
		}
	    } else {
		if (slots[0].maxHp <= 0 && slots[1].maxHp <= 0
			&& slots[2].maxHp <= 0) {
		    gameOver = true;
		}
	    }
	}

	// After an action activeSlot steps cyclically through the party, for example from 2 back to 0
	// in a party of three. A fallen member is flagged boss and switchTurn stays set, so the next
	// tick steps again until a living member clears it.
	if (!enemyTurn && !blockingAnim && switchTurn) {
	    if (activeSlot < firstEnemy - 1) {
		activeSlot++;
	    } else {
		activeSlot = 0;
	    }
	    if (slots[activeSlot].maxHp <= 0) {
		slots[activeSlot].boss = true;
	    }
	    if (slots[activeSlot].maxHp > 0) {
		switchTurn = false;
	    }
	}
	// targetA, targetB and gridCursor each move one step per tick past fallen or hidden actors
	// after advanceSelection stepped them, and stop on the first that qualifies.
	if (targetAMoving && !blockingAnim) {
	    if (slots[targetA].maxHp <= 0) {
		if (targetA < GameData.lastRoleIndex) {
		    targetA++;
		} else {
		    targetA = 0;
		}
	    } else if (slots[targetA].maxHp > 0) {
		targetAMoving = false;
	    }
	}
	if (targetBMoving && !blockingAnim) {
	    if (slots[targetB].maxHp <= 0) {
		if (targetB < GameData.lastRoleIndex) {
		    targetB++;
		} else {
		    targetB = 0;
		}
	    } else if (slots[targetB].maxHp > 0) {
		targetBMoving = false;
	    }
	}
	if (gridMoving && !blockingAnim) {
	    if (slots[firstEnemy
		    + gridCursor].alive == false) {
		if (gridCursor < grid.length - 1) {
		    gridCursor++;
		} else {
		    gridCursor = 0;
		}
	    } else if (slots[firstEnemy
		    + gridCursor].alive == true) {
		gridMoving = false;
	    }
	}
    }

    // draws the roles ordered by their y position
    private void drawSortedRoles(Graphics g) {
	// Exchange sort on posY, ascending, with sortedIndices kept in step, so actors lower on screen
	// are drawn later and overlap those above. Example: posY 190, 150 and 205 give the draw order
	// 1, 0, 2.
	int rowCount = 0;
	int[] sortedIndices = new int[slotCount];
	int[] posBuf = new int[slotCount];
	for (int i = 0; i < posBuf.length; i++) {
	    posBuf[rowCount] = slots[i].posY;
	    sortedIndices[rowCount] = i;
	    rowCount++;
	}
	for (int i = 0; i < rowCount; i++) {
	    for (int j = i + 1; j < rowCount; j++) {
		if (posBuf[i] > posBuf[j]) {
		    int tt = posBuf[i];
		    posBuf[i] = posBuf[j];
		    posBuf[j] = tt;
		    int ti = sortedIndices[i];
		    sortedIndices[i] = sortedIndices[j];
		    sortedIndices[j] = ti;
		}
	    }
	}
	for (int i = 0; i < rowCount; i++) {
	    if (slots[sortedIndices[i]] != null
		    && slots[sortedIndices[i]].alive == true) {
		slots[sortedIndices[i]].draw(g, 0, 0);
	    }
	}
    }

    /**
     * Draws the image 2 pixels higher except when MainCanvas.frameCount is a multiple of 4, which
     * makes the cursor bob.
     */
    private void drawBlinkImage(Graphics g, Image img, int x, int y) {
	if (MainCanvas.frameCount % 4 == 0) {
	    g.drawImage(img, x, y, 0);
	} else {
	    g.drawImage(img, x, y - 2, 0);
	}
    }
    /**
     * Clips a 19-pixel fill to the share of the cap left, then draws a 20 by 5 outline around it.
     * Example: running value 30 of cap 60 gives a clip 9 pixels wide, and a value of 0 gives no
     * fill.
     */
    public void drawHpBar(Graphics g, Actor target) {
	int px = target.posX;
	int py = target.posY;
	g.setClip(px - 9, py - 0,
		19 * target.maxHp / target.hp, 4);
	g.setColor(1874688);
	g.fillRect(px - 9, py - 0, 19, 4);
	Util.resetClip(g);
	g.setColor(0);
	g.drawRect(px - 10, py - 1, 20, 5);
    }
    /**
     * Paints one frame in layers: scene and party panels, actors by depth, the command menu,
     * damage and hit overlays, turn and target markers, then the timed panels. The panels count
     * their own display time, so they close after a set number of paint calls rather than ticks.
     */
    public void paintAll(Graphics g) {
	g.setFont(MainCanvas.font);
	drawBackground(g);
	drawSortedRoles(g);
	// The command menu shows only while the party is idle: no finishing effect, no open target or
	// action state and the battle still running.
	if (!slots[allySlot].alive && !enemyTurn
		&& !actionOpen && !itemMode
		&& !moveSelected && !targetMode
		&& !gameOver && !battleOver) {
	    drawMenu(g);
	}
	for (int i = 0; i < slotCount; i++) {
	    if (slots[i] != null && slots[i].alive == true) {
		slots[i].drawDamageText(g, numImage, slots[i].posX,
			slots[i].posY - 60, false);

		slots[i].drawHitEffect(g, woImage, slots[i].posX,
			slots[i].posY - 60, false);

	    }
	}
	if (enemyTurn == false && gameOver == false && battleOver == false) {
	    g.setColor(255, 255, 255);
	    g.drawString(
		    slots[activeSlot].name + "-\u884c\u52a8\u4e2d",
		    MainCanvas.font.stringWidth(slots[activeSlot].name
			    + "-\u884c\u52a8\u4e2d"),
		    5,
		    0);
	}
	if (enemyTurn == false && gameOver == false && battleOver == false) {
	    // Cursors over party members are placed from allyPositions, so they point at a member's
	    // home spot even while that member has moved.
	    if (targetMode == true && !acting) {
		drawBlinkImage(g, chImage,
			allyPositions[targetA][0] - 5,
			allyPositions[targetA][1] - 60);
	    }
	    if (itemMode == true && !acting) {
		drawBlinkImage(g, chImage,
			allyPositions[targetB][0] - 5,
			allyPositions[targetB][1] - 60);
	    }
	    // Shows the selected monster's name and level right-aligned 30 pixels down, the cursor
	    // above its slotPositions spot and its hp bar.
	    if (actionOpen == true && !gridMoving && !acting
		    && !itemMode) {
		g.setColor(255, 255, 255);
		g.drawString(slots[firstEnemy + gridCursor].name
			+ "(" + slots[firstEnemy
			+ gridCursor].level + ")", MainCanvas.canvasWidth
			- MainCanvas.font.stringWidth(
				slots[firstEnemy + gridCursor].name
					+ "(" + slots[firstEnemy
					+ gridCursor].level + ")"), 30,
			0);

		drawBlinkImage(g, chImage,
			slotPositions[gridCursor][0] - 5,
			slotPositions[gridCursor][1] - 60);
		for (int i = 0; i < slotCount; i++) {
		    if (slots[i].alive == true
			    && (slots[i].kind == 3 || slots[i].kind == 4
				    || slots[i].kind == 5
				    || slots[i].kind == 6
				    || slots[i].kind == 7
				    || slots[i].kind == 8)) {
			drawHpBar(g, slots[firstEnemy + gridCursor]);
		    }
		}
	    }
	}
	// Each short panel shows for 11 paint calls: frameTimer counts from 0 to 10, then resets and
	// clears the panel's flag.
	if (noPowerShown) {
	    if (frameTimer < 10) {
		frameTimer++;
	    } else {
		frameTimer = 0;
		noPowerShown = false;
	    }
	    // 169 by 40 panel centered on the canvas, with the message centered across its width and
	    // 10 pixels below its top.
	    MainCanvas.drawPanel(g, (MainCanvas.canvasWidth - 169) / 2,
		    (MainCanvas.canvasHeight - 40) / 2, 169, 40, true);
	    g.setColor(15845484);
	    g.drawString("\u5185\u529b\u4e0d\u8db3\uff01",
		    ((MainCanvas.canvasWidth - 169) / 2)
			    + ((169 - MainCanvas.font
				    .stringWidth("\u5185\u529b\u4e0d\u8db3\uff01")) / 2),
		    ((MainCanvas.canvasHeight - 40) / 2) + 10,
		    0);
	}
	if (cannotUseShown) {
	    if (frameTimer < 10) {
		frameTimer++;
	    } else {
		frameTimer = 0;
		cannotUseShown = false;
	    }
	    MainCanvas.drawPanel(g, (MainCanvas.canvasWidth - 169) / 2,
		    (MainCanvas.canvasHeight - 40) / 2, 169, 40, true);
	    g.setColor(15845484);
	    g.drawString("\u4e0d\u80fd\u4f7f\u7528\u5662\uff01",
		    ((MainCanvas.canvasWidth - 169) / 2)
			    + ((169 - MainCanvas.font
				    .stringWidth("\u4e0d\u80fd\u4f7f\u7528\u5662\uff01")) / 2),
		    ((MainCanvas.canvasHeight - 40) / 2) + 10,
		    0);
	}

	// The reward panel stays as long as battleOver is set; after 61 paint calls victoryShown
	// becomes true.
	if (battleOver) {
	    if (frameTimer < 60) {
		frameTimer++;
	    } else {
		frameTimer = 0;
		if (!victoryShown) {
		    victoryShown = true;
		}
	    }
	    MainCanvas.drawPanel(g, (MainCanvas.canvasWidth - 128) / 2,
		    (MainCanvas.canvasHeight - 128) / 2, 128, 128, true);
	    g.setColor(15845484);
	    // Rows are spaced one font height apart inside a 128-pixel square, with member levels
	    // starting on the fourth row.
	    g.drawString(
		    "\u7ecf\u9a8c\u589e\u52a0\uff1a" + expGained,
		    ((MainCanvas.canvasWidth - 128) / 2) + 3,
		    ((MainCanvas.canvasHeight - 128) / 2) + 3,
		    0);

	    g.drawString(
		    "\u6f5c\u529b\u589e\u52a0\uff1a"
			    + potentialGained,
		    ((MainCanvas.canvasWidth - 128) / 2) + 3,
		    ((MainCanvas.canvasHeight - 128) / 2) + 3
			    + MainCanvas.font.getHeight(),
		    0);

	    g.drawString(
		    "\u94f6\u4e24\u589e\u52a0\uff1a" + silverGained,
		    ((MainCanvas.canvasWidth - 128) / 2) + 3,
		    ((MainCanvas.canvasHeight - 128) / 2) + 3
			    + (2 * MainCanvas.font.getHeight()),
		    0);

	    if (GameData.lastRoleIndex < 2) {
		g.drawString(
			slots[0].name + "\u7b49\u7ea7"
				+ GameData.level[0],
			((MainCanvas.canvasWidth - 128) / 2) + 3,
			((MainCanvas.canvasHeight - 128) / 2) + 3
				+ (3 * MainCanvas.font.getHeight()),
			0);

		g.drawString(
			slots[1].name + "\u7b49\u7ea7"
				+ GameData.level[1],
			((MainCanvas.canvasWidth - 128) / 2) + 3,
			((MainCanvas.canvasHeight - 128) / 2) + 3
				+ (4 * MainCanvas.font.getHeight()),
			0);
	    } else {
		g.drawString(
			slots[0].name + "\u7b49\u7ea7"
				+ GameData.level[0],
			((MainCanvas.canvasWidth - 128) / 2) + 3,
			((MainCanvas.canvasHeight - 128) / 2) + 3
				+ (3 * MainCanvas.font.getHeight()),
			0);
		g.drawString(
			slots[1].name + "\u7b49\u7ea7"
				+ GameData.level[1],
			((MainCanvas.canvasWidth - 128) / 2) + 3,
			((MainCanvas.canvasHeight - 128) / 2) + 3
				+ (4 * MainCanvas.font.getHeight()),
			0);

		g.drawString(
			slots[2].name + "\u7b49\u7ea7"
				+ GameData.level[2],
			((MainCanvas.canvasWidth - 128) / 2) + 3,
			((MainCanvas.canvasHeight - 128) / 2) + 3
				+ (5 * MainCanvas.font.getHeight()),
			0);
	    }
	}
	// endFlag is raised after 11 paint calls, and the panel keeps showing afterwards.
	if (gameOver) {
	    if (frameTimer < 10) {
		frameTimer++;
	    } else {
		frameTimer = 0;
		endFlag = true;
	    }
	    MainCanvas.drawPanel(g, (MainCanvas.canvasWidth - 169) / 2,
		    (MainCanvas.canvasHeight - 40) / 2, 169, 40, true);
	    g.setColor(15845484);
	    g.drawString("\u6e38\u620f\u7ed3\u675f\uff01",
		    ((MainCanvas.canvasWidth - 169) / 2)
			    + ((169 - MainCanvas.font
				    .stringWidth("\u6e38\u620f\u7ed3\u675f\uff01")) / 2),
		    ((MainCanvas.canvasHeight - 40) / 2) + 10,
		    0);
	}
	if (escapeFailed) {
	    if (frameTimer < 10) {
		frameTimer++;
	    } else {
		frameTimer = 0;
		escapeFailed = false;
	    }
	    MainCanvas.drawPanel(g, (MainCanvas.canvasWidth - 169) / 2,
		    (MainCanvas.canvasHeight - 40) / 2, 169, 40, true);
	    g.setColor(15845484);
	    g.drawString("\u9003\u8dd1\u5931\u8d25\uff01",
		    ((MainCanvas.canvasWidth - 169) / 2)
			    + ((169 - MainCanvas.font
				    .stringWidth("\u9003\u8dd1\u5931\u8d25\uff01")) / 2),
		    ((MainCanvas.canvasHeight - 40) / 2) + 10,
		    0);
	}

    }
    /**
     * Starts the active member's action once its target is chosen; it needs actionOpen, no action
     * already started and nothing acting. It sets acting and actionStarted, which updateAlly uses
     * to run and later close the action, and picks the entry case from menuIndex: 0 goes to the
     * strike in case 0, 1 to the monster skill in case 7 and 3 to the item in case 6.
     */
    public void confirmTarget() {
	if (actionOpen == true && slots[activeSlot].actionStarted == false
		&& !acting) {
	    acting = true;
	    actionOpen = false;
	    slots[activeSlot].actionStarted = true;
	    if (menuIndex == 1) {
		// For member kind 2 with skill 0 the target is a party member: with targetMode already on,
		// as handleKey leaves it, case 8 is chosen; otherwise targetMode is only switched on.
		if (slots[activeSlot].kind == 2 && skillIndex == 0) {
		    if (targetMode == false) {
			targetMode = true;
		    } else if (targetMode == true) {
			slots[activeSlot].effectFrame = 8;
		    }
		    return;
		} else {
		    slots[activeSlot].effectFrame = 7;
		}
	    }
	    if (menuIndex == 0) {
		slots[activeSlot].effectFrame = 0;
	    }

	    if (menuIndex == 3) {
		slots[activeSlot].effectFrame = 6;
	    }
	}
    }

    /**
     * Steps each open selection by one, wrapping: the monster cursor over grid, and the item and
     * skill targets over the party. The moving flags let tick carry the step on past fallen or
     * hidden targets.
     */
    public void advanceSelection() {
	if (actionOpen == true) {
	    gridMoving = true;
	    if (gridCursor < grid.length - 1) {
		gridCursor++;
	    } else {
		gridCursor = 0;
	    }
	}
	if (itemMode == true) {
	    targetBMoving = true;
	    if (targetB < GameData.lastRoleIndex) {
		targetB++;
	    } else {
		targetB = 0;
	    }

	}
	if (targetMode == true) {
	    targetAMoving = true;
	    if (targetA < GameData.lastRoleIndex) {
		targetA++;
	    } else {
		targetA = 0;
	    }
	}
    }
    /**
     * Maps key codes to menu actions while the party may act: 0 backs out of the innermost open
     * state, 2 and 8 step the menu, skill or item lists backward and forward, 4 and 6 step only
     * the four-button menu, and 5 confirms. Input is ignored during a finishing effect, after the
     * battle ends, during the enemy turn, once an action has started and while a message panel is
     * open.
     */
    public void handleKey(int key) {
	if (blockingAnim) {
	    return;

	}
	if (gameOver == true || battleOver == true) {

	    return;
	}
	if (noPowerShown == false && enemyTurn == false && escapeFailed == false
		&& slots[activeSlot].actionStarted == false && cannotUseShown == false) {
	    switch (key) {
		case 0:
		    if (skillOpen == true) {
			skillOpen = false;
			textLines = null;
			textScroll = 0;
			skillIndex = 0;
			return;
		    }
		    if (itemOpen == true) {
			itemOpen = false;
			listBase = 0;
			listScroll = listBase;
			textLines = null;
			textScroll = 0;
			itemIndex = 0;
			return;
		    }
		    // Leaving item targeting reopens the item list without returning, so the checks below
		    // still run on this press.
		    if (itemMode == true) {
			itemMode = false;
			itemOpen = true;
		    }
		    if (moveSelected == true) {
			skillOpen = true;
			moveSelected = false;
			gridMoving = false;
			actionOpen = false;
			return;
		    }
		    if (actionOpen == true) {
			actionOpen = false;
			return;
		    }
		    if (targetMode == true) {
			targetMode = false;
			skillOpen = true;
			moveSelected = false;
			gridMoving = false;
			actionOpen = false;
			return;
		    }
		    break;
		case 2:
		    if (itemMode == false && targetMode == false) {
			if (menuBlocked != true && skillOpen == false
				&& itemOpen == false
				&& actionOpen == false) {
			    if (menuIndex > 0) {
				menuIndex--;
			    } else {
				menuIndex = 3;
			    }
			}
			if (skillOpen == true) {
			    textLines = null;
			    textScroll = 0;
			    if (skillIndex > 0) {
				skillIndex--;
			    } else {
				skillIndex = 2;
			    }
			}
			// Moves the highlight up; when the row would sit above the visible area, listScroll
			// grows by one font height so the list slides down.
			if (itemOpen == true && GameData.items.size() > 0) {
			    textLines = null;
			    if (itemIndex <= 0) {
				itemIndex = 0;
				textScroll = 0;
			    } else {
				itemIndex--;
				textScroll = 0;
				if (listScroll
					+ (itemIndex * MainCanvas.font
						.getHeight()) < listBase) {
				    listScroll += MainCanvas.font.getHeight();
				}
			    }
			}
		    }
		    advanceSelection();
		    break;
		case 4:
		    if (itemMode == false && targetMode == false
			    && menuBlocked != true && skillOpen == false
			    && itemOpen == false && actionOpen == false) {
			if (menuIndex > 0) {
			    menuIndex--;
			} else {
			    menuIndex = 3;
			}
		    }
		    advanceSelection();
		    break;
		case 5:
		    if (skillOpen == true) {
			if (moveSelected == false) {
			    // The skill can be chosen only when the running mp covers its cost at column 3 +
			    // skillIndex; otherwise the noPowerShown panel opens.
			    if (slots[activeSlot].maxMp >= GameData.skillData[activeSlot][3
				    + skillIndex]) {
				if (slots[activeSlot].kind == 2
					&& skillIndex == 0) {
				    targetMode = true;
				    skillOpen = false;
				} else {
				    skillOpen = false;
				    moveSelected = true;
				    if (actionOpen == false) {
					gridMoving = true;
					actionOpen = true;
				    }
				}
			    } else {
				noPowerShown = true;
			    }
			}
			return;
		    }
		    if (moveSelected == true) {
			actionOpen = true;
			confirmTarget();
			return;
		    }
		    if (targetMode == true) {
			actionOpen = true;
			confirmTarget();
			return;
		    }
		    if (itemOpen == true) {
			if (itemMode == false && GameData.items.size() > 0) {
			    itemOpen = false;
			    itemMode = true;
			}
			return;
		    }
		    // Only items of kind 0 can be used in battle; any other kind opens the cannotUseShown
		    // panel.
		    if (itemMode == true) {
			if (GameData.items.size() > 0) {
			    if (((Item) GameData.items
				    .elementAt(itemIndex))
				    .kind != 0) {
				cannotUseShown = true;
			    }
			}
			if (cannotUseShown) {
			    return;
			}
			if (!cannotUseShown) {
			    actionOpen = true;
			    confirmTarget();
			}
			return;
		    }
		    // Top-level menu: with menuIndex 0 the first press opens the monster cursor and the
		    // next press reaches confirmTarget with actionOpen set, starting the strike. Entries 1
		    // and 3 open the skill or item list with fresh description text.
		    if (menuBlocked == false && skillOpen == false
			    && itemOpen == false && itemMode == false
			    && targetMode == false) {
			// menuIndex 2 only sets the flags, and only once, because of escapeChosen.
			if (menuIndex == 2 && !escapeChosen) {
			    slots[activeSlot].actionStarted = true;
			    escapeChosen = true;
			    return;
			}
			confirmTarget();
			if (menuIndex == 0 && itemMode == false
				&& actionOpen == false) {
			    gridMoving = true;
			    actionOpen = true;
			    return;
			}
			if (menuIndex == 1 && itemMode == false
				&& skillOpen == false) {
			    textLines = null;
			    textScroll = 0;
			    skillOpen = true;
			}
			if (menuIndex == 3 && itemMode == false
				&& itemOpen == false) {
			    textLines = null;
			    textScroll = 0;
			    itemOpen = true;
			}
		    }
		    break;
		case 6:
		    if (itemMode == false && targetMode == false
			    && menuBlocked != true && skillOpen == false
			    && itemOpen == false && actionOpen == false) {
			if (menuIndex < 3) {
			    menuIndex++;
			} else {
			    menuIndex = 0;
			}
		    }
		    advanceSelection();
		    break;
		case 8:
		    if (itemMode == false && targetMode == false) {
			if (menuBlocked != true && skillOpen == false
				&& itemOpen == false
				&& actionOpen == false) {
			    if (menuIndex < 3) {
				menuIndex++;
			    } else {
				menuIndex = 0;
			    }
			}
			if (skillOpen == true) {
			    textLines = null;
			    textScroll = 0;
			    if (skillIndex < 2) {
				skillIndex++;
			    } else {
				skillIndex = 0;
			    }
			}
			if (itemOpen == true && GameData.items.size() > 0) {
			    textLines = null;
			    if (itemIndex >= GameData.items.size() - 1) {
				itemIndex = GameData.items.size()
					- 1;
				textScroll = 0;
			    } else {
				itemIndex++;
				textScroll = 0;
				// Keeps the highlight within visibleRows. Example with font height 12: moving from
				// row 3 to row 4 at listScroll 0 gives 0 + 48 > 0 + 36, so listScroll becomes -12
				// and row 4 is drawn in the last visible line.
				if (listScroll
					+ (itemIndex * MainCanvas.font
						.getHeight()) > listBase
					+ ((visibleRows - 1)
						* MainCanvas.font.getHeight())) {
				    listScroll -= MainCanvas.font.getHeight();
				}
			    }
			}
		    }
		    advanceSelection();
		    break;
	    }
	}
    }
    /**
     * Draws one 17-pixel cell from wordImage: frame picks the row, and flipH true shows the left
     * column while false shows the one to its right; drawMenu passes true for the selected entry's
     * label.
     */
    private void drawPanel(Graphics g, int x, int y, int frame,
	    boolean flipH) {
	g.setClip(x, y, 17, 17);
	if (flipH) {
	    g.drawImage(wordImage, x, y - (frame * 17), 20);
	} else {
	    g.drawImage(wordImage, x - 17, y - (frame * 17), 20);
	}
	g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    /**
     * Draws one 40-pixel cell from buttonImage: flipH true shows the second column, which drawMenu
     * uses for the selected button, false the first.
     */
    private void drawButton(Graphics g, int x, int y, boolean flipH) {
	g.setClip(x, y, 40, 40);
	if (flipH) {
	    g.drawImage(buttonImage, x - 40, y, 20);
	} else {
	    g.drawImage(buttonImage, x, y, 20);
	}
	g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }
    /**
     * Paints the black canvas, the scene shifted by randValue, a 25-pixel top bar and the status
     * area below the scene, split into three equal panels, one per member. Each panel shows a
     * portrait and a woImage label chosen by state, then the hp and mp bars.
     */
    public void drawBackground(Graphics g) {
	g.setColor(0, 0, 0);
	g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
	g.drawImage(background, 0 + randValue, 0, 0);
	MainCanvas.drawPanel(g, 0, 0, MainCanvas.canvasWidth, 25, true);
	drawFrame(g, 0, background.getHeight(), MainCanvas.canvasWidth,
		MainCanvas.canvasHeight - background.getHeight(), true);
	for (int i = 0; i < GameData.lastRoleIndex + 1; i++) {
	    drawFrame(g, 3 + i * ((MainCanvas.canvasWidth - 6) / 3),
		    background.getHeight() + 3, (MainCanvas.canvasWidth - 6) / 3,
		    MainCanvas.canvasHeight - background.getHeight() - 6, true);
	    // Below half the cap shows the portrait's top row with woImage's second 13-pixel row,
	    // above half the top row with the first, and at 0 or below the portrait's second row;
	    // exactly half draws no portrait.
	    if (slots[i].maxHp < slots[i].hp / 2 && slots[i].maxHp > 0) {
		g.drawRegion(roleImages[i], 0, 0,
			70, 35, 0, 7 + i * ((MainCanvas.canvasWidth - 6) / 3),
			(background.getHeight() + 3) + 3, 0);
		g.drawRegion(woImage, 0, 13, 31, 13, 0,
			7 + i * ((MainCanvas.canvasWidth - 6) / 3)
				+ (((MainCanvas.canvasWidth - 6) / 3 - 31) / 2),
			(background.getHeight() + 3) + 3 + 35, 0);
	    }
	    if (slots[i].maxHp > slots[i].hp / 2 && slots[i].maxHp > 0) {
		g.drawRegion(roleImages[i], 0, 0,
			70, 35, 0, 7 + i * ((MainCanvas.canvasWidth - 6) / 3),
			(background.getHeight() + 3) + 3, 0);
		g.drawRegion(woImage, 0, 0, 31, 13, 0,
			7 + i * ((MainCanvas.canvasWidth - 6) / 3)
				+ (((MainCanvas.canvasWidth - 6) / 3 - 31) / 2),
			(background.getHeight() + 3) + 3 + 35, 0);
	    }
	    if (slots[i].maxHp <= 0) {
		// Clamps the running value to 0 so the bars and numbers drawn next show 0 instead of a
		// negative amount.
		slots[i].maxHp = 0;
		g.drawRegion(roleImages[i], 0, 35,
			70, 35, 0, 7 + i * ((MainCanvas.canvasWidth - 6) / 3),
			(background.getHeight() + 3) + 3, 0);
		g.drawRegion(woImage, 0, 13, 31, 13, 0,
			7 + i * ((MainCanvas.canvasWidth - 6) / 3)
				+ (((MainCanvas.canvasWidth - 6) / 3 - 31) / 2),
			(background.getHeight() + 3) + 3 + 35, 0);
	    }
	    drawRoleBars(g, 7 + i * ((MainCanvas.canvasWidth - 6) / 3)
		    + (((MainCanvas.canvasWidth - 6) / 3) - 36) / 2 - 10,
		    (background.getHeight() + 3) + 3 + 35 + 13 + 5, i);
	}
    }
    /**
     * Draws the hp bar and, 14 pixels lower, the mp bar, each fill clipped to 36 pixels times the
     * share left, then the running value and cap as digit pairs. Example: 45 of 90 hp clips the
     * fill to 18 pixels. The clip is set before drawRowBar, which draws the stripes under it and
     * then resets it while drawing the tabs.
     */
    private void drawRoleBars(Graphics g, int px, int py, int i) {
	drawMiniBar(g, px, 1 + py);
	g.setClip(px + 7, 2 + py,
		36 * slots[i].maxHp / slots[i].hp, 3);
	drawRowBar(g, px, py, 2);
	drawMiniBar(g, px, 1 + py + 14);
	g.setClip(px + 7, 2 + py + 14,
		36 * slots[i].maxMp / slots[i].mp, 3);
	drawRowBar(g, px, py + 14, 3);
	g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
	drawNumberPair(g, "" + slots[i].maxHp,
		"" + slots[i].hp, px + 7, 2 + py);

	drawNumberPair(g, "" + slots[i].maxMp,
		"" + slots[i].mp, px + 7, 2 + py + 14);
    }

    /**
     * Draws num1 right-aligned to end at x + 15 with 5-pixel digits, the separator at x + 15 and
     * num2 from x + 20, all 7 pixels above y. Example: "120" starts at x and "8" at x + 10.
     */
    public void drawNumberPair(Graphics g, String num1, String num2,
	    int x, int y) {
	int topY = 7;
	Util.drawDigits(g, digitImage, num1, x + 15 - (num1.length() * 5),
		y - topY, 10);
	g.drawImage(separatorImage, x + 15, y - topY, 20);
	Util.drawDigits(g, digitImage, num2, x + 15 + 5, y - topY,
		10);
    }

    /**
     * Fills three one-pixel rows in light, full and dark shades of one of three color sets;
     * drawRoleBars uses variant 2 for hp and 3 for mp, and values other than 1 to 3 draw nothing.
     */
    private static void drawStripes(int x, int y, int width, int variant,
	    Graphics g) {
	if (variant == 1) {
	    g.setColor(0xa7ffc1);
	    g.fillRect(x, y, width, 1);
	    g.setColor(0xff4d);
	    g.fillRect(x, y + 1, width, 1);
	    g.setColor(0x6D21);
	    g.fillRect(x, y + 2, width, 1);
	    return;
	}
	if (variant == 2) {
	    g.setColor(0xFFA7A7);
	    g.fillRect(x, y, width, 1);
	    g.setColor(0xff0000);
	    g.fillRect(x, y + 1, width, 1);
	    g.setColor(0x6D0000);
	    g.fillRect(x, y + 2, width, 1);
	    return;
	}
	if (variant == 3) {
	    g.setColor(0xa7d3ff);
	    g.fillRect(x, y, width, 1);
	    g.setColor(0x7fff);
	    g.fillRect(x, y + 1, width, 1);
	    g.setColor(0x366d);
	    g.fillRect(x, y + 2, width, 1);
	}
    }

    /**
     * charge is passed on as the stripe variant; the stripes start 7 pixels right of x and 3 below
     * y, inside the black strip from drawMiniBar, and the tabs span 50 pixels.
     */
    public void drawRowBar(Graphics g, int x, int y, int charge) {
	int barWidth = 36;
	drawStripes(x + 7, y + 2 + 1, barWidth, charge, g);
	drawCornerTabs(g, x, y, 50);
    }

    /**
     * Shows the left 7-pixel cell of chipImage at x and, by drawing the image 14 pixels left of
     * the right edge, its second cell in the last 7 pixels of width.
     */
    public void drawCornerTabs(Graphics g, int x, int y, int width) {
	g.setClip(x, y, 7, 7);
	g.drawImage(chipImage, x, y, 20);
	g.setClip(x + width - 7, y, 7, 7);
	g.drawImage(chipImage, x + width - 14, y, 20);
	g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    /**
     * Black 36 by 3 strip drawn before the clipped fill, so the empty part of a bar shows black.
     */
    public void drawMiniBar(Graphics g, int x, int y) {
	g.setColor(0, 0, 0);

	g.fillRect(x + 7, y + 2, 36, 3);
    }

    private void drawFrame(Graphics g, int x, int y, int w, int h,
	    boolean flag) {
	int[] iFrame = frameColors;
	g.setColor(128, 128, 128);
	if (flag) {
	    g.setColor(iFrame[5]);
	    g.setColor(90, 90, 90);
	    g.fillRect(x, y, w, h);
	    g.setClip(x, y, w, h);
	    g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
	    g.setClip(0, 0, 240, 320);
	}

	g.setColor(iFrame[2]);
	g.fillRect(x + iFrame[0], y, w - (iFrame[0] << 1), 1);
	g.fillRect(x + iFrame[0], y + h - 2,
		w - (iFrame[0] << 1), 1);
	g.fillRect(x, y + iFrame[1], 1, h - (iFrame[1] << 1));
	g.fillRect(x + w - 1, y + iFrame[1], 1,
		h - (iFrame[1] << 1));

	g.setColor(iFrame[3]);
	g.fillRect(x + iFrame[0], y + 1, w - (iFrame[0] << 1), 1);
	g.fillRect(x + iFrame[0], y + h - 1,
		w - (iFrame[0] << 1), 1);
	g.fillRect(x + 1, y + iFrame[1], 1, h - (iFrame[1] << 1));
	g.fillRect(x + w - 2, y + iFrame[1], 1,
		h - (iFrame[1] << 1));

	g.setColor(iFrame[4]);
	g.fillRect(x + iFrame[0], y + 2, w - (iFrame[0] << 1), 1);
	g.fillRect(x + iFrame[0], y + h - 3,
		w - (iFrame[0] << 1), 1);
	g.fillRect(x + 2, y + iFrame[1], 1, h - (iFrame[1] << 1));
	g.fillRect(x + w - 3, y + iFrame[1], 1,
		h - (iFrame[1] << 1));

	// Each corner clips a 15-pixel square and offsets the image so that square shows the matching
	// quadrant; the right corners draw the image 30 pixels left of the right edge.
	g.setClip(x, y, iFrame[0], iFrame[1]);
	g.drawImage(cornerImage, x, y, 20);
	g.setClip(x + w - iFrame[0], y, iFrame[0],
		iFrame[1]);
	g.drawImage(cornerImage,
		x + w - (iFrame[0] << 1), y, 20);
	g.setClip(x, y + h - iFrame[1], iFrame[0],
		iFrame[1]);
	g.drawImage(cornerImage,
		x, y + h - (iFrame[1] << 1), 20);
	g.setClip(x + w - iFrame[0],
		y + h - iFrame[1], iFrame[0],
		iFrame[1]);
	g.drawImage(cornerImage,
		x + w - (iFrame[0] << 1),
		y + h - (iFrame[1] << 1), 20);
	g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }
    /**
     * Draws the four buttons in a diamond, top for menuIndex 0, right 1, bottom 2 and left 3, with
     * the selected one and its label in their highlighted cells, then the item or skill list when
     * open.
     */
    public void drawMenu(Graphics g) {
	if (menuBlocked != true && skillOpen == false) {
	    if (menuIndex == 0) {
		drawButton(g, 100, 84, true);
		drawButton(g, 100, 138, false);
		drawButton(g, 73, 111, false);
		drawButton(g, 127, 111, false);
		drawPanel(g, 111, 93, 0, true);
		drawPanel(g, 141, 122, 1, false);
		drawPanel(g, 111, 152, 3, false);
		drawPanel(g, 83, 122, 2, false);
	    }
	    if (menuIndex == 1) {
		drawButton(g, 100, 84, false);
		drawButton(g, 100, 138, false);
		drawButton(g, 73, 111, false);
		drawButton(g, 127, 111, true);
		drawPanel(g, 111, 93, 0, false);
		drawPanel(g, 141, 122, 1, true);
		drawPanel(g, 111, 152, 3, false);
		drawPanel(g, 83, 122, 2, false);
	    }
	    if (menuIndex == 2) {
		drawButton(g, 100, 84, false);
		drawButton(g, 100, 138, true);
		drawButton(g, 73, 111, false);
		drawButton(g, 127, 111, false);
		drawPanel(g, 111, 93, 0, false);
		drawPanel(g, 141, 122, 1, false);
		drawPanel(g, 111, 152, 3, true);
		drawPanel(g, 83, 122, 2, false);
	    }
	    if (menuIndex == 3) {
		drawButton(g, 100, 84, false);
		drawButton(g, 100, 138, false);
		drawButton(g, 73, 111, true);
		drawButton(g, 127, 111, false);
		drawPanel(g, 111, 93, 0, false);
		drawPanel(g, 141, 122, 1, false);
		drawPanel(g, 111, 152, 3, false);
		drawPanel(g, 83, 122, 2, true);
	    }
	}

	// Item list in a centered 176 by 220 frame; the highlight bar and names start 43 pixels below
	// the frame top, are offset by listScroll and are clipped to visibleRows rows.
	if (itemOpen) {
	    drawFrame(g, (MainCanvas.canvasWidth - 176) / 2,
		    (MainCanvas.canvasHeight - 220) / 2, 176, 220, true);
	    drawFrame(g, (MainCanvas.canvasWidth - 176) / 2,
		    (MainCanvas.canvasHeight - 220) / 2, 176, 30, true);
	    drawFrame(g, (MainCanvas.canvasWidth - 176) / 2,
		    (MainCanvas.canvasHeight - 220) / 2 + 30, 176, 100, true);
	    Util.drawText(g, "\u836f\u54c1",
		    (MainCanvas.canvasWidth - MainCanvas.font
			    .stringWidth("\u836f\u54c1")) / 2,
		    (MainCanvas.canvasHeight - 220) / 2 + 8, 0, 0xffffff, 0);
	    g.setColor(0, 180, 225);
	    g.fillRect(3 + (MainCanvas.canvasWidth - 176) / 2,
		    10 + (MainCanvas.canvasHeight - 220) / 2 + 33 + listScroll
			    + (itemIndex * MainCanvas.font.getHeight()),
		    170, MainCanvas.font.getHeight());
	    g.setColor(0, 0, 0);
	    g.setClip(3 + (MainCanvas.canvasWidth - 176) / 2,
		    10 + (MainCanvas.canvasHeight - 220) / 2 + 33,
		    170, visibleRows * MainCanvas.font.getHeight());
	    if (GameData.items.size() > 0) {
		for (int i = 0; i < GameData.items.size(); i++) {
		    Item tmp = (Item) GameData.items.elementAt(i);

		    g.drawString(tmp.name,
			    3 + (MainCanvas.canvasWidth - 176) / 2, 10
				    + (MainCanvas.canvasHeight - 220)
					/ 2
				    + 33 + listScroll
				    + (i * MainCanvas.font.getHeight()),
			    0);

		    g.drawString("x" + tmp.count,
			    3 + (MainCanvas.canvasWidth - 176) / 2 + 176
				    - 5
				    - MainCanvas.font
					    .stringWidth("x" + tmp.count)
				    - 3,
			    10 + (MainCanvas.canvasHeight - 220)
				    / 2
				    + 33 + listScroll
				    + (i * MainCanvas.font.getHeight()),
			    0);
		}
	    }
	    g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
	    g.setColor(15845484);
	    g.setClip(5 + (MainCanvas.canvasWidth - 176) / 2,
		    -12 + (MainCanvas.canvasHeight - 220) / 2
			    + 150 + 5 + 20
			    - 25,
		    176, 76);
	    // The wrapped description stays cached in textLines until a key press clears it, and
	    // textScroll moves it up 2 pixels per paint, starting over once all lines plus four more
	    // have passed. Example: 3 lines at font height 12 restart after 98 pixels, that is 49
	    // paints.
	    if (GameData.items.size() > 0 && textLines == null) {
		textLines = Util.wrapText(
			((Item) GameData.items.elementAt(
				itemIndex)).description,
			MainCanvas.canvasWidth - 95);
	    }
	    if (textLines != null) {
		if (textScroll < textLines.length * (MainCanvas.font.getHeight()
			+ 2) + 4 * (MainCanvas.font.getHeight() + 2)) {
		    textScroll += 2;
		} else {
		    textScroll = 0;
		}
		Util.drawLines(g, textLines,
			5 + (MainCanvas.canvasWidth - 166) / 2,
			-12 + (MainCanvas.canvasHeight - 220) / 2 + 150
				+ 67 - textScroll + 20,
			0, 20,
			MainCanvas.font);
	    }
	    g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
	}

	// Skill list for the active member: each name with its level from column 9 + i in parentheses,
	// and its cost from column 3 + i right-aligned.
	if (skillOpen) {
	    drawFrame(g, (MainCanvas.canvasWidth - 176) / 2,
		    (MainCanvas.canvasHeight - 220) / 2, 176, 220, true);
	    drawFrame(g, (MainCanvas.canvasWidth - 176) / 2,
		    (MainCanvas.canvasHeight - 220) / 2, 176, 30, true);
	    drawFrame(g, (MainCanvas.canvasWidth - 176) / 2,
		    (MainCanvas.canvasHeight - 220) / 2 + 30, 176, 100, true);
	    Util.drawText(g, "\u6280\u80fd",
		    (MainCanvas.canvasWidth - MainCanvas.font
			    .stringWidth("\u6280\u80fd")) / 2,
		    (MainCanvas.canvasHeight - 220) / 2 + 8, 0, 0xffffff, 0);
	    int px = 3 + (MainCanvas.canvasWidth - 176) / 2;
	    int py = 10 + (MainCanvas.canvasHeight - 220) / 2 + 33;
	    g.setColor(0, 180, 225);
	    g.fillRect(px, py + (skillIndex * MainCanvas.font.getHeight()),
		    170, MainCanvas.font.getHeight());
	    g.setColor(255, 255, 255);
	    for (int i = 0; i < GameData.skillNames[activeSlot].length; i++) {

		g.drawString(
			GameData.skillNames[activeSlot][i] + "("
				+ GameData.skillData[activeSlot][9 + i]
				+ ")", px,
			py + (i * MainCanvas.font.getHeight()),
			0);

		g.drawString("" + GameData.skillData[activeSlot][3
			+ i], px + 176 - 5
			- MainCanvas.font.stringWidth(
				"" + GameData.skillData[activeSlot][3 + i])
			- 3,
			py + (i * MainCanvas.font.getHeight()),
			0);
	    }

	    g.setColor(15845484);

	    g.setClip(5 + (MainCanvas.canvasWidth - 176) / 2,
		    -12 + (MainCanvas.canvasHeight - 220) / 2 + 150 + 5 + 20 - 25,
		    176, 76);

	    // Same cached and scrolling description as the item list, taken from skillDescriptions.
	    if (textLines == null) {

		textLines = Util.wrapText(GameData.skillDescriptions[activeSlot][skillIndex],
			MainCanvas.canvasWidth - 95);
	    }
	    if (textLines != null) {
		if (textScroll < textLines.length * (MainCanvas.font.getHeight() + 2)
			+ 4 * (MainCanvas.font.getHeight() + 2)) {
		    textScroll += 2;
		} else {
		    textScroll = 0;
		}
		Util.drawLines(g, textLines, 5 + (MainCanvas.canvasWidth - 166) / 2,
			-12 + (MainCanvas.canvasHeight - 220) / 2 + 150 + 67
				- textScroll + 20,
			0, 20,
			MainCanvas.font);
	    }
	    g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
	}
    }
    /**
     * Applies the selected item: type 0 sells one for half its price with integer division, so
     * price 15 adds 7 silver; any other type uses a kind 0 item on targetB, adding hpRestore and
     * mpRestore clamped to that member's caps.
     */
    public void useItem(int type) {
	if (GameData.items.size() > 0) {
	    Item selected = ((Item) GameData.items
		    .elementAt(itemIndex));
	    if (type == 0) {
		if (selected.price >= 0) {
		    selected.count--;
		    GameData.silver += selected.price / 2;
		}
	    } else {
		if (selected.kind == 0) {
		    slots[targetB].maxHp +=
			    selected.hpRestore;
		    slots[targetB].maxMp +=
			    selected.mpRestore;
		    if (slots[targetB].maxHp > slots[targetB].hp) {
			slots[targetB].maxHp = slots[targetB].hp;
		    }
		    if (slots[targetB].maxMp > slots[targetB].mp) {
			slots[targetB].maxMp = slots[targetB].mp;
		    }
		    selected.count--;
		}
	    }
	    // An item whose count reaches 0 or below leaves the list; if it was the last entry the
	    // cursor and scroll return to the top. Example: three items with the third used up leave
	    // two and itemIndex 0.
	    if (selected.count <= 0) {
		GameData.items.removeElementAt(itemIndex);
		if (itemIndex == GameData.items.size()) {
		    itemIndex = 0;
		    listScroll = listBase;
		}
	    }
	}
    }
    /**
     * Creates a role for sprite slot kindIndex and places it in the first dead slot of the same
     * kind, or appends it. A reused slot keeps its index in slots. slotIndex records slotCount at
     * the moment of insertion.
     */
    public void addRole(int kindIndex, int dir, int x, int y) {
	boolean added = false;
	Actor m = new Actor(kindIndex, sprites[kindIndex]);
	m.posX = x;
	m.posY = y;
	m.setAnimation(dir);
	m.alive = true;
	// Monster kinds add their rewards when created, so the totals cover every monster placed for
	// this battle.
	if (kindIndex == 3 || kindIndex == 4 || kindIndex == 5
		|| kindIndex == 6 || kindIndex == 7 || kindIndex == 8) {
	    expGained += m.expValue;
	    potentialGained += m.potentialValue;
	    silverGained += m.silverValue;
	}
	// Reuse looks only for a dead actor of the same kind; when none exists the actor is appended
	// at slotCount.
	for (int i = 0; i < slotCount; i++) {
	    if (slots[i].kind == kindIndex && slots[i].alive == false) {
		slots[i] = m;
		slots[i].slotIndex = slotCount;
		added = true;
		break;
	    }
	}
	if (added == false) {
	    m.slotIndex = slotCount;
	    slots[slotCount++] = m;
	}
    }
}
