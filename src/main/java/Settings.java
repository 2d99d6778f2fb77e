/**
 * Player settings kept while the MIDlet runs.
 */
public class Settings {

    /** 0 is silent, 3 the loudest; the menu's Sound item cycles it. */
    int soundLevel = 3;

    public int getSoundLevel() {
        return soundLevel;
    }
}
