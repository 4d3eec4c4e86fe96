package com.dorletec.hearts;

public class HeartsJNI {

    static {
        // Runs once, on first use of the class. If loading fails, that first use throws
        // UnsatisfiedLinkError.
        System.loadLibrary("heartsjni");
    }

    public static native String getGame(String gameId);

    public static native String newGame(String newGamePlayers);

    public static native String inputTurn(String info) ;

    public static native void loadGame(String json);

    public static native String loadDebugScenario(String json);

    public static native boolean gameIsRunning();

    public static native void saveGame(String json);
}
