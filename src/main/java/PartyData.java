/**
 * The party's stats as a battle reads them when Actor.setKind builds a hero. Actor.maxHp is the
 * current value and Actor.hp the cap, so maxHps holds the current hp and hps the cap;
 * GameData.refreshStats fills every array.
 */
public class PartyData {
    public static int[] levels;
    // read into Actor.baseAttack, which no battle code uses; nothing fills it
    public static int[] baseAttacks = new int[3];
    public static int[] hps;
    public static int[] maxHps;
    /**
     * Swapped like hp: mps is the cap and maxMps the current mp.
     */
    public static int[] mps;
    public static int[] maxMps;
    public static int[] attacks;
    public static int[] defenses;
    public static int[] hitRates;
    public static int[] dodgeRates;
    public static int[] critRates;
    public static int[] counterRates;
    public static int[] comboRates;
    /**
     * GameData's own array, so equipping during a battle changes the party.
     */
    public static Item[][] equipment;
}
