package renlevo.dutacristian;

/** How the player gets a track: the app streams every track from its address or asset. */
public enum PlayerType {
    STREAM
}
