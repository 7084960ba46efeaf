/**
 * An item: kind 0 restores hpRestore and mpRestore; kinds 1-6 are equipment for the slots 5, 0,
 * 2, 1, 3 and 4 (weapon, head, hands, body, feet, accessory), adding attack, defense and
 * hpBonus. A price below 0 means it cannot be sold.
 */
public class Item {
    public int id;
    public String name;
    public String description;
    public int kind;
    public int price;
    public int requiredLevel;
    public int attack;
    public int defense;
    public int hpBonus;
    public int hpRestore;
    public int mpRestore;
    /**
     * Stack size; 0 on catalogue entries, set by ItemTable.create.
     */
    public int count;

    /**
     * count is left at 0.
     */
    public Item(int id, String name, int kind, int price, int requiredLevel, int attack, int defense, int hpBonus, int hpRestore, int mpRestore, String description) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.price = price;
        this.requiredLevel = requiredLevel;
        this.attack = attack;
        this.defense = defense;
        this.hpBonus = hpBonus;
        this.hpRestore = hpRestore;
        this.mpRestore = mpRestore;
        this.description = description;
    }
}
