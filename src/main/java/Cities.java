/**
 * The six cities of the world map, in BigMapScreen's order, without its brackets.
 */
public class Cities {
    /**
     * Index i is BigMapScreen.selectedCity i, and MainCanvas.CITY_STAGES[i] is its stage.
     */
    public static String[] names = new String[]{"北京城", "百鬼山寨", "娘子关", "\u7e64\u6c5f\u519b\u8425", "宣慰山庄", "播州战场"};
}
