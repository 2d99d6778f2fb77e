/**
 * Colours of the minigames, each an r, g, b triple.
 */
public class LevelData {

    /** Goal Run's tile bands and status strip. */
    public static final int[] imageTable = {30, 96, 190};
    /** Goal Run's text. */
    public static final int[] frameTable = {255, 255, 255};
    /** Keep It Up's status strip. */
    public static final int[] keepItUp = {8, 36, 96};
}
