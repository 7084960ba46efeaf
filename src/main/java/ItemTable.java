/**
 * The item catalogue, indexed by Item.id, and the hint for each stage (Game.stage).
 */
public class ItemTable {
    /**
     * Each entry sits at the index equal to its id, which create and GameData.init rely on: init
     * equips ids 2 to 7 in slots 0 to 5, so 布巾 (kind 2) goes to the head slot and 铁剑 (kind 1) to
     * the weapon slot. 玉佩's price of -1 keeps it out of the shop's list.
     */
    public static Item[] catalogue = new Item[]{
        new Item(0, "金创药", 0, 50, 1, 0, 0, 0, 200, 0, "疗伤良药，恢复200点生命。"),
        new Item(1, "回气丹", 0, 60, 1, 0, 0, 0, 0, 100, "调息之丹，恢复100点内力。"),
        new Item(2, "布巾", 2, 40, 1, 0, 3, 0, 0, 0, "寻常布巾，防御+3。"),
        new Item(3, "布衣", 4, 60, 1, 0, 5, 0, 0, 0, "粗布衣衫，防御+5。"),
        new Item(4, "护腕", 3, 30, 1, 0, 2, 0, 0, 0, "皮制护腕，防御+2。"),
        new Item(5, "布鞋", 5, 30, 1, 0, 2, 0, 0, 0, "轻便布鞋，防御+2。"),
        new Item(6, "玉佩", 6, -1, 1, 0, 0, 20, 0, 0, "家传玉佩，生命+20，不可出售。"),
        new Item(7, "铁剑", 1, 80, 1, 20, 0, 0, 0, 0, "普通铁剑，攻击+20。"),
        new Item(8, "精钢剑", 1, 300, 1, 45, 0, 0, 0, 0, "精钢打造，攻击+45。"),
        new Item(9, "皮甲", 4, 200, 1, 0, 12, 0, 0, 0, "坚韧皮甲，防御+12。"),
        new Item(10, "青锋剑", 1, 800, 5, 80, 0, 0, 0, 0, "锋利无比，攻击+80，需等级5。")
    };

    private static String roam = "在城中行走会遇到敌人，胜利可获得经验、潜力和银两。";

    /**
     * Indexed by Game.stage: the cities' stages 4, 5, 6, 9, 13 and 17 have their own hints, and
     * every other index shares roam.
     */
    public static String[] hints = new String[]{
        roam, roam, roam, roam,
        "北京城附近的敌人较弱，可在此熟悉战斗，并到商店购买药品。",
        "百鬼山寨山贼众多，经脉已可打通，潜力足够时可在选单中修炼。",
        "娘子关敌人更强，记得为每个人换上更好的装备。",
        roam, roam,
        "此地敌人凶悍，战斗前请补足生命与内力。",
        roam, roam, roam,
        "宣慰山庄高手如云，多用技能，及时治疗同伴。",
        roam, roam, roam,
        "播州战场是最后的决战，祝你好运！"
    };

    /**
     * A new item made from catalogue entry id, count of it.
     */
    public static Item create(int id, int count) {
        Item p = catalogue[id];
        // A copy, so changing a stack's count never touches the catalogue entry.
        Item item = new Item(p.id, p.name, p.kind, p.price, p.requiredLevel, p.attack, p.defense, p.hpBonus, p.hpRestore, p.mpRestore, p.description);
        item.count = count;
        return item;
    }
}
