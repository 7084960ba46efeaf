import java.util.Vector;

/**
 * The party: three heroes, their stats, skills, meridians and equipment, and the items and
 * silver they carry. init sets the starting party.
 */
public class GameData {
    public static String[] heroNames = new String[]{"秦良玉", "慕容雪", "南宫媚"};
    // index of the last hero in the party
    public static int lastRoleIndex;
    public static int currentHero;
    public static int silver;
    /**
     * Each element is an Item whose count is the size of its stack.
     */
    public static Vector items;
    // per hero, the slots 头部 身体 手部 脚部 饰品 武器
    public static Item[][] equipment;
    public static int[] level;
    public static int[] experience;
    public static int[] nextLevelExp;
    // current hp and mp; maxHp is the cap before the equipment's hpBonus
    public static int[] hp;
    public static int[] maxHp;
    public static int[] mp;
    public static int[] maxMp;
    public static int[] attack;
    public static int[] defense;
    public static int[] constitution;
    public static int[] hitRate;
    public static int[] critRate;
    public static int[] counterRate;
    public static int[] comboRate;
    public static int[] dodgeRate;
    public static int[] potential;
    // 1 when no point of a meridian is opened, 11 when all are
    public static int[][] meridians;
    public static String[][] skillNames = new String[][]{
        {"白杆枪法", "破阵冲锋", "白杆神威"},
        {"飞雪剑", "寒冰掌", "雪舞千秋"},
        {"回春术", "媚影针", "天魅诀"}
    };
    public static String[][] skillDescriptions = new String[][]{
        {"以白杆长枪刺向一名敌人，造成150%的伤害。", "率先冲入敌阵，造成200%的伤害。", "白杆兵的绝技，造成260%的伤害。"},
        {"剑光如雪，造成150%的伤害。", "掌力带寒气，造成200%的伤害。", "雪花漫天的剑舞，造成260%的伤害。"},
        {"为一名同伴恢复生命。", "飞针伤敌，造成180%的伤害。", "魅惑之术，造成240%的伤害。"}
    };
    // per hero: columns 0-2 power (%; the heal's amount), 3-5 mp cost, 6-8 mastery %, 9-11 level,
    // 12-14 cost growth
    public static int[][] skillData;

    public static void init() {
        lastRoleIndex = 2;
        currentHero = 0;
        silver = 500;
        items = new Vector();
        // Three 金创药 (id 0) and two 回气丹 (id 1).
        items.addElement(ItemTable.create(0, 3));
        items.addElement(ItemTable.create(1, 2));
        equipment = new Item[3][6];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                // Ids 2 to 7 fit slots 0 to 5 in order, 布巾 on the head to 铁剑 in the hand; each
                // hero gets its own copies.
                equipment[i][j] = ItemTable.create(2 + j, 1);
            }
        }
        level = new int[]{1, 1, 1};
        experience = new int[3];
        // 100 experience reaches level 2.
        nextLevelExp = new int[]{100, 100, 100};
        maxHp = new int[]{600, 520, 480};
        // full: the cap plus the starting jade's hpBonus of 20
        hp = new int[]{620, 540, 500};
        maxMp = new int[]{120, 180, 220};
        mp = new int[]{120, 180, 220};
        attack = new int[]{230, 215, 200};
        defense = new int[]{40, 35, 30};
        constitution = new int[]{20, 16, 14};
        hitRate = new int[]{85, 88, 82};
        critRate = new int[]{5, 6, 4};
        counterRate = new int[]{10, 8, 5};
        comboRate = new int[]{10, 15, 8};
        dodgeRate = new int[]{5, 8, 10};
        potential = new int[3];
        meridians = new int[][]{{1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}};
        // Every skill starts at mastery 0 and level 1; hero 0's first skill hits for 150% and
        // costs 30 mp.
        skillData = new int[][]{
            {150, 200, 260, 30, 50, 80, 0, 0, 0, 1, 1, 1, 10, 20, 30},
            {150, 200, 260, 30, 50, 80, 0, 0, 0, 1, 1, 1, 10, 20, 30},
            {150, 180, 240, 30, 40, 70, 0, 0, 0, 1, 1, 1, 10, 20, 30}
        };
    }

    /**
     * Hands the party's stats to PartyData in the meaning a battle gives them.
     */
    public static void refreshStats() {
        // Arrays are handed over, not copied, so a write through PartyData changes GameData's
        // array.
        PartyData.levels = level;
        // Current hp goes to maxHps and the cap to hps, as PartyData names them; mp is swapped the
        // same way.
        PartyData.maxHps = hp;
        PartyData.hps = maxHp;
        PartyData.maxMps = mp;
        PartyData.mps = maxMp;
        PartyData.attacks = attack;
        PartyData.defenses = defense;
        PartyData.hitRates = hitRate;
        PartyData.dodgeRates = dodgeRate;
        PartyData.counterRates = counterRate;
        PartyData.comboRates = comboRate;
        PartyData.critRates = critRate;
        PartyData.equipment = equipment;
    }
}
