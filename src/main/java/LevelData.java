/**
 * Colours of the minigames, each an r, g, b triple.
 */
public class LevelData {

    /** Goal Run's tile bands and status strip. */
    public static final int[] goalRunColor = {30, 96, 190};
    /** Goal Run's text. */
    public static final int[] goalRunTextColor = {255, 255, 255};
    /** Keep It Up's status strip. */
    public static final int[] keepItUpColor = {8, 36, 96};
}
