/*
 * Names of fixed debug game setups, which BoardActivity maps from debug menu entries and passes to
 * the engine's loadDebugScenario.
 */
package app.hearts;

public class DebugScenario {
    public static String sureWin = "sure_win";
    public static String sureLoss = "sure_loss";
    public static String sureHumanMoonshoot = "sure_human_moonshoot";
    public static String sureComputerMoonshoot = "sure_computer_moonshoot";
    public static String sureTieWin = "sure_tie_win";
}
