package app.hearts;

/**
 * Process-wide app state. HeartsFree sets isFree before the board starts.
 */
public class AppState {
	public static boolean isFree;
}
