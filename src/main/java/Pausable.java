/**
 * The pause of device builds; MenuMIDlet's device switch never selects it in this build.
 */
interface Pausable {
    void pause();
}
