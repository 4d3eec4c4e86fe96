/*
 * Drives the free board through AppHost, with each test starting HeartsFree afresh. The tests feed
 * it page messages, menu clicks and dialog buttons, then check the JavaScript sent back, the
 * dialogs shown, the intents started and the stored prefs. Engine replies come back as
 * checkCommandStream calls, each holding an events list and the resulting game, and the tests
 * chain them: each play uses the "game" of the stream before it. finishGame plays a debug win to
 * its end, so the tests that need no running game can check the New Game and page-load paths.
 */
package app.hearts;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static app.hearts.AppHost.click;
import static app.hearts.AppHost.dialog;
import static app.hearts.AppHost.dialogText;
import static app.hearts.AppHost.event;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import app.common.SoundPlayer;
import app.settings.SettingsLoader;
import com.calvovel.json.JSONPrefs.JSONListActivity;
import com.calvovel.json.JSONPrefs.JSONSettingsActivity;
import com.calvovel.system.WebviewActivity;
import com.dorletec.hearts.HeartsJNI;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The board's jobs, each from the free app's start, with the page stood in by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {
	/**
	 * Each test builds a fresh host, so every test starts its activity from the beginning.
	 */
	AppHost host;

	@Before
	public void start() {
		// The settings field is static and outlives a single test, so it is cleared before each
		// start; this way no test begins with a value left by an earlier one.
		SettingsLoader.settings = null;
		host = new AppHost();
	}

	/** Plays the sure-win scenario to its end, so that no game is running. */
	List<JSONObject> finishGame() throws Exception {
		// The sure-win scenario arrives through resumeGame, and playOut keeps playing the first
		// legal card until the phase is no longer "play".
		host.menu(BoardActivity.MenuId.DEBUG_SURE_WIN);
		return host.playOut(host.lastCall("resumeGame"));
	}

	@Test
	public void startShowsTheFullScreenBoardAndWelcomesOnce() throws Exception {
		assertEquals("file:///android_asset/client/board.html", host.page().getLastLoadedUrl());
		assertTrue(host.app.webView.getChildAt(0) instanceof ImageButton);
		assertNotEquals(0, host.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals("Welcome!", shadowOf(dialog()).getTitle());
		// Stored prefs merged with the description; the free app disables graphics and rules.
		assertEquals("scanned", host.app.prefs.getJSONObject("graphics").getString("deck"));
		assertEquals(100, host.app.prefs.getJSONObject("rules").getInt("endScore"));
		// format is the settings description with the free app's disabled marks. findSetting
		// searches one level only, so a nested entry is reached through its parent.
		JSONObject graphics = SettingsLoader.findSetting(host.app.format, "graphics");
		assertTrue(SettingsLoader.findSetting(graphics, "card_back").getBoolean("disabled"));
		assertTrue(SettingsLoader.findSetting(SettingsLoader.findSetting(host.app.format, "rules"), "endScore").getBoolean("disabled"));
		// optBoolean gives false for a missing key, so this passes whether sounds has no disabled
		// flag or has it set to false.
		assertFalse(SettingsLoader.findSetting(host.app.format, "sounds").optBoolean("disabled"));

		// After pausing and clearing the static settings and the shown dialogs, a second start
		// must show no welcome, so the app has to remember across starts that the welcome was
		// already shown.
		host.controller.pause();
		SettingsLoader.settings = null;
		ShadowAlertDialog.reset();
		new AppHost();
		assertNull(dialog());
	}

	@Test
	public void pageLoadSendsBackgroundsAndDeckThenWaitsForANewGame() throws Exception {
		// Draining sent() first leaves only the page-load calls to compare. With no game running,
		// the load ends in waitForNewGameClick, whereas the pause test shows that a saved game is
		// resumed instead.
		finishGame();
		host.sent();
		host.pageLoaded();
		assertEquals(List.of("App.initialize('android')", "setBackgrounds('green.png');",
				"setDeck('210h/transparent_decks/scanned/','preloadimages', 'backs/blue.png');", "waitForNewGameClick()"),
				host.sent());
	}

	@Test
	public void newGameDialogStartsAGameWithTheRulesOrReArmsTheClick() throws Exception {
		finishGame();
		host.menu(BoardActivity.MenuId.NEW_GAME);
		assertEquals("New Game: Start a new game?", dialogText());
		// The negative button declines the dialog and re-arms the page's wait for a new-game
		// click.
		click(BUTTON_NEGATIVE);
		assertEquals(List.of("waitForNewGameClick()"), host.sent());

		// endScore is changed in the live prefs before the game starts, and startGame carries 50,
		// so the rules are read when the game starts and not when the app started.
		host.app.prefs.getJSONObject("rules").put("endScore", 50);
		host.send("promptForNewGame", null, null);
		click(BUTTON_NEUTRAL);
		JSONObject game = host.lastCall("startGame");
		assertEquals(13, game.getJSONArray("cards").length());
		assertEquals(50, game.getInt("endScore"));
		assertTrue(HeartsJNI.gameIsRunning());

		// Once a game is running, the same menu item warns about it instead of offering a new
		// game.
		host.menu(BoardActivity.MenuId.NEW_GAME);
		assertTrue(dialogText().contains("There is a game already running"));
	}

	@Test
	public void aHandPlaysOutAndAnIllegalCardIsRefused() throws Exception {
		// A startNewGame message from the page starts the game without a dialog.
		host.send("startNewGame", null, null);
		JSONObject game = host.lastCall("startGame");
		List<JSONObject> streams = new java.util.ArrayList<>();
		// The first hand may begin with a pass. cards.toString() looks like ["2C","5D","9H",...,
		// and every card is two characters, so its first 15 characters are the bracket plus three
		// quoted cards with their commas (1+4+1+4+1+4). Appending "]}" then closes the array of
		// the first three cards.
		if (game.getString("phase").equals("pass")) {
			String cards = game.getJSONArray("cards").toString();
			host.send("pass3", "data", "{\"cmd\":3001,\"cards\":" + cards.substring(0, 15) + "]}");
			streams.add(host.lastCall("checkCommandStream"));
			// The receive event holds the three cards passed in from another seat.
			assertEquals(3, event(streams, "receive").getJSONArray("cards").length());
			game = streams.get(0).getJSONObject("game");
		}
		boolean refused = false;
		// The loop plays until a hand ends or the phase leaves "play", for example when a moon
		// choice is due.
		while (event(streams, "handOver") == null && game.getString("phase").equals("play")) {
			String legal = game.getJSONArray("legal").toString();
			String illegal = null;
			// Looks for a card in the hand that is not in the legal list; a two-character card
			// cannot match across the quotes of the legal array's text.
			for (int i = 0; i < game.getJSONArray("cards").length(); i++)
				if (!legal.contains(game.getJSONArray("cards").getString(i)))
					illegal = game.getJSONArray("cards").getString(i);
			// At most once per test, an illegal card is played first. The refusal must be a single
			// error event, and its game must be identical to the state before the play.
			if (illegal != null && !refused) {
				host.play(illegal);
				JSONObject refusal = host.lastCall("checkCommandStream");
				assertEquals("error", refusal.getJSONArray("events").getJSONObject(0).getString("type"));
				assertEquals(game.toString(), refusal.getJSONObject("game").toString());
				refused = true;
			}
			host.play(game.getJSONArray("legal").getString(0));
			streams.add(host.lastCall("checkCommandStream"));
			assertNull(event(streams, "error"));
			game = streams.get(streams.size() - 1).getJSONObject("game");
		}
		// The test relies on at least one turn where the hand held a card outside the legal list.
		assertTrue(refused);
		JSONObject handOver = event(streams, "handOver");
		int points = 0;
		for (int s = 0; s < 4; s++)
			points += handOver.getJSONArray("handScores").getInt(s);
		// A hand holds 26 points, 13 hearts at one each plus 13 for the queen of spades. If a
		// computer shoots the moon, the other three seats take 26 each, which gives 78.
		assertTrue(points == 26 || points == 78);
	}

	@Test
	public void moonShotAsksAddOrSubtractAndTheEngineScoresTheChoice() throws Exception {
		// The human-moonshoot scenario ends its play with a moon event for seat 0, and the final
		// stream's next is "moon", which waits on the human's choice.
		host.menu(BoardActivity.MenuId.DEBUG_HUM_MOONSHOOT);
		List<JSONObject> streams = host.playOut(host.lastCall("resumeGame"));
		assertEquals(0, event(streams, "moon").getInt("seat"));
		assertEquals("moon", streams.get(streams.size() - 1).getString("next"));

		host.send("chooseMoonPoints", null, null);
		// The dialog cannot be cancelled, so the hand cannot be left unscored; Add sends the moon
		// choice to the engine.
		assertFalse(shadowOf(dialog()).isCancelable());
		assertEquals("Add", dialog().getButton(BUTTON_POSITIVE).getText());
		click(BUTTON_POSITIVE);
		JSONObject handOver = event(List.of(host.lastCall("checkCommandStream")), "handOver");
		assertEquals("[20,56,66,76]", handOver.getJSONArray("scores").toString());
	}

	@Test
	public void finishedGamesAddUpInShowStats() throws Exception {
		// The stats of a finished sure-win game are sent twice, and a third copy is changed into a
		// loss with a score of 120. The shown totals are then 3 played, 2 won and 1 lost, and Best
		// Score stays 10, so a higher score does not count as best. Hands Played 15 means each
		// stats object counts 5 hands.
		JSONObject stats = event(finishGame(), "gameOver").getJSONObject("stats");
		host.send("stats", "stats", stats.toString());
		host.send("stats", "stats", stats.toString());
		host.send("stats", "stats", stats.put("gamesWon", 0).put("gamesLost", 1).put("score", 120).toString());
		// A session start 5,000,000 ms ago is 5000 s, which is 1.389 h and is shown as Hours
		// Played 1.39.
		host.app.sessionStart = new Date(new Date().getTime() - 5000_000);
		host.menu(BoardActivity.MenuId.SHOW_STATS);
		assertEquals("Stats: (updated at the end of games)\n\nHours Played: 1.39\nGames Played: 3\nGames Won: 2\n"
				+ "Games Lost: 1\nHands Played: 15\nTricks Taken: 0\nBest Score: 10\nMoonshoots: 0", dialogText());
	}

	@Test
	public void soundsPlayOnlyWhenSwitchedOn() throws Exception {
		// Reflection reaches the Robolectric shadow of the SoundPool inside the player, to count
		// the sounds it played.
		Object pool = ReflectionHelpers.getField(SoundPlayer.getInstance(), "soundPool");
		List<?> played = ReflectionHelpers.getField(Shadow.extract(pool), "playedSounds");
		// One sound plays while both switches are on. Turning off the per-sound flag mutes it, and
		// turning off masterSwitch mutes it even with the sound's own flag back on; the count
		// stays at 1.
		host.send("playSound", "sound", "trickTaken");
		assertEquals(1, played.size());
		host.app.prefs.getJSONObject("sounds").put("trickTaken", false);
		host.send("playSound", "sound", "trickTaken");
		host.app.prefs.getJSONObject("sounds").put("trickTaken", true).put("masterSwitch", false);
		host.send("playSound", "sound", "trickTaken");
		assertEquals(1, played.size());
	}

	/** Taps a row of a settings screen; returns the screen it started, if any. */
	static Intent tap(ListActivity screen, int row) {
		// Builds the row's view and clicks it as a tap would. Idling the looper lets posted work
		// run, and the next started intent is returned, or null if none was started.
		View view = screen.getListAdapter().getView(row, null, screen.getListView());
		screen.getListView().performItemClick(view, row, row);
		AppHost.idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	static JSONSettingsActivity open(Intent screen) {
		return Robolectric.buildActivity(JSONSettingsActivity.class, screen).setup().get();
	}

	@Test
	public void settingsShowTheUpsellThenTheScreenWhoseChangesAreStoredOnPause() throws Exception {
		// The page is loaded first, so a later resume has a page to resend the deck to.
		host.pageLoaded();
		host.menu(BoardActivity.MenuId.SETTINGS);
		// In the free app, Settings shows an upsell dialog and also starts the settings screen,
		// whose intent is taken before the dialog's positive button opens the store.
		assertEquals("Full Version: Some settings disabled in the free version.", dialogText());
		ActivityController<JSONSettingsActivity> screen = Robolectric.buildActivity(JSONSettingsActivity.class, host.nextStarted()).setup();
		JSONSettingsActivity root = screen.get();
		click(BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.hearts", host.nextStarted().getDataString());

		// Root row 0 opens the sounds screen, and tapping its row 1 switches cardPlayed off; the
		// change shows at once in the board activity's prefs.
		tap(open(tap(root, 0)), 1);
		assertFalse(host.app.prefs.getJSONObject("sounds").getBoolean("cardPlayed"));
		JSONSettingsActivity graphics = open(tap(root, 1));
		// Rows 1 and 2 of the graphics screen start no further screen.
		assertNull(tap(graphics, 1));
		assertNull(tap(graphics, 2));
		// Recreating the root screen checks that it survives a configuration change with its title
		// intact.
		root = screen.recreate().get();
		assertEquals("Settings", root.getTitle());
		// Row 0 of the screen opened from root row 3 prompts with an EditText dialog, and "Bo"
		// becomes the stored name.
		tap(open(tap(root, 3)), 0);
		((EditText) shadowOf(dialog()).getView()).setText("Bo");
		click(BUTTON_POSITIVE);

		host.sent();
		// Pausing writes the prefs as JSON under "jsonprefs" in the "hearts" preferences. Resuming
		// resends only the deck, because the page is already loaded.
		host.controller.pause().resume();
		String stored = host.app.getSharedPreferences("hearts", Context.MODE_PRIVATE).getString("jsonprefs", "");
		assertTrue(stored.contains("\"cardPlayed\":false") && stored.contains("\"name\":\"Bo\""));
		assertEquals(List.of("setDeck('210h/transparent_decks/scanned/','preloadimages', 'backs/blue.png');"), host.sent());
	}

	@Test
	public void aListChoiceLandsInTheCallersPrefsWithItsType() throws Exception {
		JSONObject rules = host.app.prefs.getJSONObject("rules");
		JSONObject endScore = SettingsLoader.findSetting(SettingsLoader.findSetting(host.app.format, "rules"), "endScore");
		// The chosen value is written into the rules object passed in, keeping the list's type, so
		// the result is the int 50 and not a string. Row 1 is the list's second entry.
		JSONListActivity.launch("End Score", "endScore", rules, endScore.getJSONArray("list"), host.app);
		JSONListActivity list = Robolectric.buildActivity(JSONListActivity.class, host.nextStarted()).setup().get();
		ViewGroup row = (ViewGroup) list.getListAdapter().getView(1, null, list.getListView());
		list.getListView().performItemClick(row, 1, 1);
		assertEquals(50, rules.get("endScore"));
		assertTrue(((RadioButton) row.getChildAt(1)).isChecked());
	}

	@Test
	public void aboutShowsTheVersionAndHelpOpensTheHelpPage() throws Exception {
		// The About message is the app name and version followed by the contact lines. The neutral
		// button opens the help page, which the help activity loads into its WebView.
		host.menu(BoardActivity.MenuId.ABOUT);
		assertEquals("About: Hearts Free 1.0\ncontact@cardgames.example\nhttps://cardgames.example", dialogText());
		click(BUTTON_NEUTRAL);
		Intent help = host.nextStarted();
		assertEquals("file:///android_asset/help/help.html", help.getStringExtra("url"));
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, help).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/help/help.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void multiplayerAsksForANameOnceAndOpensTheBoardUrl() throws Exception {
		// The first Multiplayer asks for a name. Positive opens the board URL with the name
		// URL-encoded (a space becomes %20), the stored uuid and paid=false for the free app, and
		// asks for landscape and fullscreen.
		host.menu(BoardActivity.MenuId.MULTIPLAYER);
		assertEquals("Multiplayer Name", shadowOf(dialog()).getTitle());
		((EditText) shadowOf(dialog()).getView()).setText("Ann Lee");
		click(BUTTON_POSITIVE);
		Intent page = host.nextStarted();
		String uuid = host.app.prefs.getJSONObject("multiplayer").getString("uuid");
		assertEquals("https://www.cardgames.example/hearts/webhearts_lnk/board.html?os=android&name=Ann%20Lee&uuid="
				+ uuid + "&paid=false", page.getStringExtra("url"));
		assertTrue(page.getBooleanExtra("landscape", false) && page.getBooleanExtra("fullscreen", false));

		ShadowAlertDialog.reset();
		// Once a name is stored, a second Multiplayer shows no dialog and reuses the same name and
		// uuid.
		host.menu(BoardActivity.MenuId.MULTIPLAYER);
		assertNull(dialog());
		assertTrue(host.nextStarted().getStringExtra("url").contains("name=Ann%20Lee&uuid=" + uuid + "&"));
	}

	@Test
	public void getFullVersionOpensTheStorePage() throws Exception {
		// A view intent on a market: URI opens the store page for the app's own package.
		host.menu(BoardActivity.MenuId.GET_FULL_VERSION);
		Intent store = host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.hearts", store.getDataString());
	}

	@Test
	public void pauseSavesTheGameAndTheNextPageLoadResumesIt() throws Exception {
		host.send("startNewGame", null, null);
		JSONObject game = host.lastCall("startGame");
		// A session start 90,500 ms ago makes the pause add 90 to timePlayed, because 90.5 s
		// counts as 90 whole seconds.
		host.app.sessionStart = new Date(new Date().getTime() - 90_500);
		host.controller.pause();
		assertTrue(new File(host.app.getFilesDir(), "game.json").exists());
		assertEquals(90, host.app.prefs.getJSONObject("stats").getInt("timePlayed"));

		// Replacing the engine's game shows that the cards the next page load sends come from
		// game.json and not from the live engine.
		HeartsJNI.newGame("{}");
		AppHost next = new AppHost();
		next.pageLoaded();
		assertEquals(game.getJSONArray("cards").toString(), next.lastCall("resumeGame").getJSONArray("cards").toString());
	}

	@Test
	public void debugScenariosPlayOutAsNamed() throws Exception {
		// The sure-win and sure-loss scenarios end as named. The human moonshoot reaches the moon
		// choice in its second stream.
		assertTrue(event(finishGame(), "gameOver").getBoolean("won"));

		host.menu(BoardActivity.MenuId.DEBUG_SURE_LOSS);
		assertFalse(event(host.playOut(host.lastCall("resumeGame")), "gameOver").getBoolean("won"));

		host.menu(BoardActivity.MenuId.DEBUG_HUM_MOONSHOOT);
		assertEquals("moon", host.playOut(host.lastCall("resumeGame")).get(1).getString("next"));

		host.menu(BoardActivity.MenuId.DEBUG_COMP_MOONSHOOT);
		JSONObject game = host.lastCall("resumeGame");
		// The computer-moonshoot scenario resumes in mid-trick with seats 1 to 3 already played,
		// so seat 0 plays to complete the trick.
		assertEquals("[{\"seat\":1,\"card\":\"KH\"},{\"seat\":2,\"card\":\"5H\"},{\"seat\":3,\"card\":\"7H\"}]",
				game.getJSONArray("trick").toString());
		List<JSONObject> streams = host.playOut(game);
		assertEquals(1, event(streams, "moon").getInt("seat"));
		// Seat 1 shoots the moon, so it takes 0 for the hand and every other seat takes 26.
		assertEquals("[36,20,56,66]", event(streams, "handOver").getJSONArray("scores").toString());

		host.menu(BoardActivity.MenuId.DEBUG_TIE_WIN);
		JSONObject over = event(host.playOut(host.lastCall("resumeGame")), "gameOver");
		// Seats 0 and 1 tie for the lowest score at 53, and the tie still counts as a win for the
		// human.
		assertEquals("[53,53,90,105]", over.getJSONArray("scores").toString());
		assertTrue(over.getBoolean("won"));
	}

	@Test
	public void pageNotesAndUnknownMessagesShowANote() throws Exception {
		// An alert from the page shows its msg in a Note dialog, and an unknown cmd is named in a
		// Note.
		host.send("alert", "msg", "You must follow suit.");
		assertEquals("Note: You must follow suit.", dialogText());
		host.send("shuffle", null, null);
		assertEquals("Note: Unknown message received: shuffle", dialogText());
	}
}
