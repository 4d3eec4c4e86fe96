/*
 * Declares native entry points from the heartsjni library, which the static block loads when the
 * class is first initialized, before any native method can run.
 */
package com.dorletec.hearts;

public class HeartsJNI {

    static {
        System.loadLibrary("heartsjni");
    }

    public static native String getGame(String path);

    public static native String newGame(String rules);

    public static native String inputTurn(String info) ;

    public static native void loadGame(String path);

    public static native String loadDebugScenario(String name);

    public static native boolean gameIsRunning();

    public static native void saveGame(String path);
}
