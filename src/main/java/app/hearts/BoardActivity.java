/*
 * Hosts the Hearts board as a web page and connects it to a native game engine reached through
 * HeartsJNI. onCreate loads the settings (prefs), their description (format), the sounds and the
 * page. Once the page reports it has loaded, onJsonMessage sets backgrounds and deck and restores
 * a saved game. From then on it routes page commands to the engine and feeds each returned game
 * string back to JavaScript functions such as checkCommandStream, startGame or resumeGame. The
 * options menu and dialogs start games, multiplayer, settings and stats, all reading and writing
 * the shared prefs object. onPause saves the game file, adds elapsed play time to stats and writes
 * settings, while onResume restarts the play-time clock.
 */
package app.hearts;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dorletec.hearts.HeartsJNI;
import com.dorletec.heartsfree.R;
import com.calvovel.json.JSONPrefs.JSONSettingsActivity;
import com.calvovel.system.AboutDialog;
import com.calvovel.system.WebviewActivity;

import app.common.BaseWebActivity;
import app.common.DisplayUtils;
import app.common.Dialogs;
import app.common.JsArgument;
import app.common.JsBridge;
import app.common.Logger;
import app.common.SoundPlayer;
import app.settings.SettingsLoader;
import json.path.JsonPaths;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardActivity extends BaseWebActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			Logger.debugEnabled = false;
			Logger.debug("Starting board...");
			prefs = SettingsLoader.initSettings("hearts", "client/prefs/heartsFormat.json", this);
			format = SettingsLoader.readSettingsAsset("client/prefs/heartsFormat.json", this);
			
			// In the free build the graphics and rules groups of the settings description are
			// marked disabled through setAllEnabled before any settings screen reads format.
			if (AppState.isFree)
			{
				JSONObject graphics = SettingsLoader.findSetting(format, "graphics");
				SettingsLoader.setAllEnabled(graphics, false);
				
				JSONObject rules = SettingsLoader.findSetting(format, "rules");
				SettingsLoader.setAllEnabled(rules, false);
			}
			
			loadSounds();
			loadPage("client/board.html");
			
			// A transparent image button is placed over the web view so the menu can be opened
			// from the board itself; it goes through the overridden openOptionsMenu.
			ImageButton menuButton = new ImageButton(this);
			menuButton.setBackgroundColor(0);
			menuButton.setImageResource(R.drawable.menu_button);
			menuButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					openOptionsMenu();
				}
			});
			webView.addView(menuButton);
			
			// The welcomed flag limits the welcome alert to launches whose prefs lack it, and it
			// is set before the alert is shown.
			if (!prefs.optBoolean("welcomed", false))
			{
				prefs.put("welcomed", true);
				Dialogs.showAlert("Welcome!", "Welcome to Hearts. Press the Menu button in the upper left for options.", this);
			}
		}
		catch (Exception e)
		{
			Dialogs.showError(e, this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		Logger.debug("options menu created");
		
		// Each item id is its MenuId ordinal, which onOptionsItemSelected turns back into a MenuId
		// by indexing values(). Reordering the enum therefore changes both sides consistently.
		menu.add(0, MenuId.ABOUT.ordinal(), 0, "About");
		menu.add(0, MenuId.NEW_GAME.ordinal(), 0, "New Game");
		menu.add(0, MenuId.SHOW_STATS.ordinal(), 0, "Show Stats");
		menu.add(0, MenuId.SETTINGS.ordinal(), 0, "Settings");
		menu.add(0, MenuId.MULTIPLAYER.ordinal(), 0, "Multiplayer");
		
		if (AppState.isFree)
			menu.add(0, MenuId.GET_FULL_VERSION.ordinal(), 0, "Get Full Version");
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			Logger.debug("options menu item selected " + item.getItemId());
			// An id outside the enum range throws ArrayIndexOutOfBoundsException, which the catch
			// below reports before the method returns false.
			MenuId menuId = MenuId.values()[item.getItemId()];
			
			switch (menuId)
			{
				case ABOUT:
				{
					AboutDialog.AboutInfo aboutInfo = new AboutDialog.AboutInfo();
					String appName = AppState.isFree ? "Hearts Free" : "Hearts";
					aboutInfo.text = appName + " %version%\n"
							+ "contact@cardgames.example\n"
							+ "https://cardgames.example";
					aboutInfo.helpPath = "help/help.html";
					aboutInfo.context = this;
					AboutDialog.show(aboutInfo);
					return true;
				}
				
				case NEW_GAME:
				{
					promptNewGame();
					return true;
				}
				
				case SHOW_STATS:
				{
					showStats();
					return true;
				}
				
				case SETTINGS:
				{
					showSettings();
					return true;
				}
				
				case MULTIPLAYER:
				{
					startMultiplayer();
					return true;
				}
				
				case GET_FULL_VERSION:
				{
					String packageName = "com.example.hearts";
					DisplayUtils.openStorePage(packageName, this);
					return true;
				}

				// The debug entries share one handler that maps the menu entry to a scenario name.
				case DEBUG_SURE_WIN:
				case DEBUG_SURE_LOSS:
				case DEBUG_HUM_MOONSHOOT:
				case DEBUG_COMP_MOONSHOOT:
				case DEBUG_TIE_WIN:
				{
					loadDebugScenario(menuId);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Dialogs.showError(e, this);
		}
		
		// Every MenuId case returns true, so false is returned only after an exception was
		// reported.
		return false;
	}

	/**
	 * In the free build a two-button alert offering the store page is shown. The settings screen
	 * is then opened in either build with the shared prefs and the format description.
	 */
	void showSettings()
	{
		if (AppState.isFree)
		{
			String title = "Full Version";
			String msg = "Some settings disabled in the free version.";
			String negativeButton = "Cancel";
			String positiveButton = "Get Full App";
			
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int button)
				{
					if (button == DialogInterface.BUTTON_POSITIVE)
						DisplayUtils.openStorePage("com.example.hearts", BoardActivity.this);
				}
			};
			
			Dialogs.showTwoButtonAlert(title, msg, negativeButton, positiveButton, this, okListener);
		}
		
		JSONSettingsActivity.openSubsettings("Settings", prefs, format, this);
	}
	
	/**
	 * Ensures a multiplayer identity exists before connecting. A random UUID is created once and
	 * stored under multiplayer in prefs, so later calls reuse it. A multiplayer object must
	 * already exist in prefs, as getJSONObject throws JSONException otherwise.
	 */
	void startMultiplayer() throws JSONException
	{
		String uuid = prefs.getJSONObject("multiplayer").optString("uuid", "");
		
		if (uuid.length() == 0)
		{
			uuid = UUID.randomUUID().toString();
			prefs.getJSONObject("multiplayer").put("uuid", uuid);
		}
		
		String name = prefs.getJSONObject("multiplayer").optString("name", "Guest");
		
		// A missing name and the literal default Guest both prompt for a name. The chosen name is
		// saved and the page opened only after Connect; cancelling leaves the stored name
		// unchanged.
		if ("Guest".equals(name))
		{
			final EditText input = new EditText(this);
			
			String title = "Multiplayer Name";
			String msg = "Select a name to connect with:";
			String cancelButton = "Cancel";
			String okButton = "Connect";
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int button)
				{
					if (button == DialogInterface.BUTTON_POSITIVE)
					{
						try
						{
							String newName = input.getText().toString();
							prefs.getJSONObject("multiplayer").put("name", newName);
							openMultiplayerPage();
						}
						catch (Exception e)
						{
							Dialogs.showError(e, BoardActivity.this);
						}
					}
				}
			};
			
			Dialogs.showInputDialog(title, msg, cancelButton, okButton, input, this, listener);
		}
		else
		{
			openMultiplayerPage();
		}
	}

	/**
	 * Builds the multiplayer page URL from the stored name, UUID and paid flag. Only the name goes
	 * through Uri.encode, because a user-chosen name may contain spaces or reserved characters,
	 * while a UUID string holds only hex digits and hyphens. The page opens in a landscape,
	 * full-screen web view.
	 */
	void openMultiplayerPage() throws JSONException
	{
		String name = prefs.getJSONObject("multiplayer").optString("name", "Guest");
		String uuid = prefs.getJSONObject("multiplayer").optString("uuid", "");
		boolean paid = !AppState.isFree;
		String url = "https://www.cardgames.example/hearts/webhearts_lnk/board.html?os=android&name=" + Uri.encode(name) + "&uuid=" + uuid + "&paid=" + paid;
		
		WebviewActivity.WebviewConfig config = new WebviewActivity.WebviewConfig();
		config.url = url;
		config.landscape = config.fullscreen = true;
		WebviewActivity.start(config, this);
	}

	/**
	 * Adds the seconds since sessionStart to stats.timePlayed and then restarts the clock, so
	 * calls from both showStats and onPause never count the same interval twice. For example, a
	 * session started 90500 ms ago adds 90 seconds. Does nothing before the first onResume, while
	 * sessionStart is null.
	 */
	void saveTimePlayed() throws JSONException
	{
		if (sessionStart != null)
		{
			int timePlayed = (int)(new Date().getTime() - sessionStart.getTime()) / 1000;
			JSONObject stats = JsonPaths.getOrCreateObject(prefs, "stats");
			timePlayed += stats.optInt("timePlayed", 0);
			stats.put("timePlayed", timePlayed);
			Logger.debug("setting time played " + timePlayed);
			sessionStart = new Date();
		}
	}

	/**
	 * Saves pending play time first so the hours shown include the current session. Hours are
	 * rounded to two decimals by scaling: 4000 seconds gives 4000/3600*100 = 111.1, rounded to 111
	 * and shown as 1.11.
	 */
	void showStats() throws JSONException
	{
		saveTimePlayed();
		
		JSONObject stats = JsonPaths.getOrCreateObject(prefs, "stats");
		
		double timePlayed = stats.optDouble("timePlayed", 0.0);
		timePlayed = Math.round(timePlayed / 3600.0 * 100);
		double timePlayedHours = timePlayed / 100;
		
		String msg = "(updated at the end of games)\n\n";
		
		msg += "Hours Played: " + timePlayedHours + "\n";
		msg += "Games Played: " + stats.optInt("gamesPlayed", 0) + "\n";
		msg += "Games Won: " + stats.optInt("gamesWon", 0) + "\n";
		msg += "Games Lost: " + stats.optInt("gamesLost", 0) + "\n";
		msg += "Hands Played: " + stats.optInt("handsPlayed", 0) + "\n";
		msg += "Tricks Taken: " + stats.optInt("tricksTaken", 0) + "\n";
		// A missing best score shows as 0 here, while updateStats treats a missing one as 2000
		// when comparing.
		msg += "Best Score: " + stats.optInt("score", 0) + "\n";
		msg += "Moonshoots: " + stats.optInt("moonshoots", 0);
		
		Dialogs.showAlert("Stats", msg, this);
	}
	
	/**
	 * Offers Single Player on the neutral button and Multiplayer on the positive button. While a
	 * game is running, Cancel does nothing, so the current game stays. When no game is running,
	 * Cancel tells the page to wait for a new-game click.
	 */
	void promptNewGame()
	{
		if (HeartsJNI.gameIsRunning())
		{
			String title = "New Game";
			String msg = "There is a game already running. Discard the current game and start a new one?";
			String cancelButton = "Cancel";
			String singlePlayerButton = "Single Player";
			String multiplayerButton = "Multiplayer";
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int button)
				{
					try
					{
						if (button == DialogInterface.BUTTON_NEUTRAL)
							startNewGame();
						else if (button == DialogInterface.BUTTON_POSITIVE)
							startMultiplayer();
					}
					catch (Exception e)
					{
						Dialogs.showError(e, BoardActivity.this);
					}
				}
			};
			
			Dialogs.showThreeButtonAlert(title, msg, cancelButton, singlePlayerButton, multiplayerButton, this, listener);
		}
		else
		{
			String title = "New Game";
			String msg = "Start a new game?";
			String cancelButton = "Cancel";
			String singlePlayerButton = "Single Player";
			String multiplayerButton = "Multiplayer";
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int button)
				{
					try
					{
						if (button == DialogInterface.BUTTON_NEUTRAL)
						{
							startNewGame();
						}
						else if (button == DialogInterface.BUTTON_POSITIVE)
						{
							startMultiplayer();
						}
						else
						{
							JsBridge.runJavascript(webView, "waitForNewGameClick()");
						}
					}
					catch (Exception e)
					{
						Dialogs.showError(e, BoardActivity.this);
					}
				}
			};
			
			Dialogs.showThreeButtonAlert(title, msg, cancelButton, singlePlayerButton, multiplayerButton, this, listener);
		}
	}
	
	@Override
	public void onJsonMessage(JSONObject message) throws JSONException
	{
		String cmd = message.getString("cmd");
		
		if (cmd.equals("webpageLoadFinished"))
		{
			Logger.debug("Finished loading webpage");
			// The JavaScript side is initialized before backgrounds and deck are applied. The
			// saved game is loaded only after that, so resumeGame or waitForNewGameClick runs
			// against a prepared page.
			JsBridge.runJavascript(webView, "App.initialize('android')");
			JsBridge.runJavascript(webView, "setBackgrounds('" + getBackgroundNames() + "');");
			applyDeck();
			
			// Errors from loading the saved game file are ignored, so a missing or unreadable file
			// falls through to the gameIsRunning check.
			try
			{
				HeartsJNI.loadGame(getGameFilePath());
			}
			catch (Exception e)
			{
				// NOP
			}
			
			if (HeartsJNI.gameIsRunning())
				resumeGame();
			else
				JsBridge.runJavascript(webView, "waitForNewGameClick()");
		}
		else if (cmd.equals("startNewGame"))
		{
			startNewGame();
		}
		else if (cmd.equals("playSound"))
		{
			playSound(message.getString("sound"));
		}
		else if (cmd.equals("resumeGame"))
		{
			resumeGame();
		}
		else if (cmd.equals("pass3"))
		{
			String turn = HeartsJNI.inputTurn(message.getString("data"));
			JsBridge.callJsFunction(webView, "checkCommandStream", new JsArgument(turn));
		}
		else if (cmd.equals("playCard"))
		{
			String turn = HeartsJNI.inputTurn(message.getString("data"));
			JsBridge.callJsFunction(webView, "checkCommandStream", new JsArgument(turn));
		}
		else if (cmd.equals("stats"))
		{
			updateStats(message.getString("stats"));
		}
		else if (cmd.equals("alert"))
		{
			String alertMessage = message.getString("msg");
			Dialogs.showNote(alertMessage, this);
		}
		else if (cmd.equals("promptForNewGame"))
		{
			promptNewGame();
		}
		else if (cmd.equals("chooseMoonPoints"))
		{
			showMoonShootDialog();
		}
		else
		{
			Dialogs.showNote("Unknown message received: " + cmd, this);
		}
	}

	/**
	 * The map from menu entry to scenario name is rebuilt on each call. A MenuId without an entry
	 * makes get return null, and that null is passed to the engine.
	 */
	void loadDebugScenario(MenuId menuId)
	{
		Map<MenuId, String> scenarioMap = new HashMap<MenuId, String>();
		scenarioMap.put(MenuId.DEBUG_SURE_WIN, DebugScenario.sureWin);
		scenarioMap.put(MenuId.DEBUG_SURE_LOSS, DebugScenario.sureLoss);
		scenarioMap.put(MenuId.DEBUG_HUM_MOONSHOOT, DebugScenario.sureHumanMoonshoot);
		scenarioMap.put(MenuId.DEBUG_COMP_MOONSHOOT, DebugScenario.sureComputerMoonshoot);
		scenarioMap.put(MenuId.DEBUG_TIE_WIN, DebugScenario.sureTieWin);

		String game = HeartsJNI.loadDebugScenario(scenarioMap.get(menuId));
		JsBridge.callJsFunction(webView, "resumeGame", new JsArgument(game));
	}
	
	/**
	 * Merges one game's counters from the page into the accumulated stats by addition. getInt
	 * throws if the page omits a counter, leaving the earlier counters already updated. Lower
	 * scores are better, so the stored score is replaced only by a smaller one. With no stored
	 * score, the 2000 default makes any score below 2000 the first best.
	 */
	void updateStats(String gameStats) throws JSONException
	{
		JSONObject game = new JSONObject(gameStats);
		JSONObject stats = JsonPaths.getOrCreateObject(prefs, "stats");
		
		stats.put("gamesPlayed", stats.optInt("gamesPlayed", 0) + game.getInt("gamesPlayed"));
		stats.put("gamesWon", stats.optInt("gamesWon", 0) + game.getInt("gamesWon"));
		stats.put("gamesLost", stats.optInt("gamesLost", 0) + game.getInt("gamesLost"));
		stats.put("handsPlayed", stats.optInt("handsPlayed", 0) + game.getInt("handsPlayed"));
		stats.put("tricksTaken", stats.optInt("tricksTaken", 0) + game.getInt("tricksTaken"));
		stats.put("moonshoots", stats.optInt("moonshoots", 0) + game.getInt("moonshoots"));
		
		int bestScore = stats.optInt("score", 2000);
		int score = game.getInt("score");
		
		if (score < bestScore)
			stats.put("score", score);
	}
	
	/**
	 * The rules object from prefs is serialized and handed to the engine, and the returned game
	 * string starts the page through startGame. Errors are shown rather than thrown, so callers
	 * need no handling.
	 */
	void startNewGame()
	{
		try
		{
			JSONObject rules = prefs.getJSONObject("rules");
			Logger.info(rules.toString());
			
			String game = HeartsJNI.newGame(rules.toString());
			JsBridge.callJsFunction(webView, "startGame", new JsArgument(game));
		}
		catch (Exception e)
		{
			Dialogs.showError(e, this);
		}
	}
	
	/**
	 * The dialog is not cancelable, so it can only be closed by choosing Subtract (code 1) or Add
	 * (code 2).
	 */
	void showMoonShootDialog()
	{
		Dialogs.DialogConfig config = new Dialogs.DialogConfig();
		config.cancelable = false;
		config.title = "Moon Shoot";
		config.message = "Congratulations on shooting the moon! Would you like to subtract points from your score or add points to everyone else's score?";
		config.neutralButton = new Dialogs.DialogConfig.ButtonConfig("Subtract", 1);
		config.positiveButton = new Dialogs.DialogConfig.ButtonConfig("Add", 2);
		
		DialogInterface.OnClickListener listener = (dialog,which) -> onMoonPointsChosen(dialog, which);
		Dialogs.showConfigDialog(config, listener, this);
	}
	
	/**
	 * Sends the choice to the engine as a turn object with cmd 3003 and an add flag, then hands
	 * the reply to checkCommandStream like any other turn.
	 */
	void onMoonPointsChosen(DialogInterface dialog, int which)
	{
		try
		{
			// button code 2 is the "Add" button
			boolean add = Dialogs.getButtonCode(which) == 2;
			
			JSONObject turn = new JSONObject();
			turn.put("cmd", 3003);
			turn.put("add", add);
			
			String game = HeartsJNI.inputTurn(turn.toString());
			JsBridge.callJsFunction(webView, "checkCommandStream", new JsArgument(game));
		}
		catch (Exception e)
		{
			Dialogs.showError(e, this);
		}
	}
	
	/**
	 * Asks the engine for the current game, given the save path, and hands it to the page's
	 * resumeGame.
	 */
	void resumeGame()
	{
		String game = HeartsJNI.getGame(getGameFilePath());
		JsBridge.callJsFunction(webView, "resumeGame", new JsArgument(game));
	}
	
	public void loadSounds() throws IOException, JSONException
	{
		SoundPlayer.reset();
		SoundPlayer.getInstance().loadSounds("client/sounds", "soundmap.json", this);
	}
	
	/**
	 * A sound plays only when the master switch is on and the key itself is enabled. A key absent
	 * from prefs counts as disabled, but a missing masterSwitch throws.
	 */
	void playSound(String key) throws JSONException
	{
		JSONObject sounds = prefs.getJSONObject("sounds");
		
		if (!sounds.getBoolean("masterSwitch"))
			return;
		
		if (!sounds.optBoolean(key, false))
			return;
		
		SoundPlayer.getInstance().play(key);
	}
	
	/**
	 * Returns the file names of the enabled backgrounds as one comma-separated string for
	 * setBackgrounds. Each enabled key's displayImage from format is cut after its last slash, so
	 * bg/felt.jpg and bg/wood.png give felt.jpg,wood.png once the trailing comma is dropped. Keys
	 * whose lookup fails are skipped, and no enabled key yields an empty string.
	 */
	String getBackgroundNames() throws JSONException
	{
		JSONObject prefBackgrounds = prefs.getJSONObject("graphics").getJSONObject("backgrounds");
		JSONObject settingsRoot = SettingsLoader.findSetting(format, "graphics");
		JSONObject formatBackgrounds = SettingsLoader.findSetting(settingsRoot, "backgrounds");
		Iterator<String> keys = prefBackgrounds.keys();
		String bgList = "";
		
		while (keys.hasNext())
		{
			String key = keys.next();
			
			if (prefBackgrounds.getBoolean(key))
			{
				try
				{
				    JSONObject bgObj = SettingsLoader.findSetting(formatBackgrounds, key);
				    String displayImage = bgObj.getString("displayImage");
				    displayImage = displayImage.substring(displayImage.lastIndexOf('/') + 1);
					bgList += displayImage;
					bgList += ",";
				}
				catch (Exception e)
				{
					// NOP
				}
			}
		}

		if (bgList.length() > 0)
			bgList = bgList.substring(0, bgList.length() - 1);
		
		return bgList;
	}
	
	/**
	 * Builds the deck folder from graphics.deck, which defaults to scanned and gives
	 * 210h/transparent_decks/scanned/, and sends it with the card_back path. card_back must exist,
	 * because getString throws otherwise.
	 */
	public void applyDeck() throws JSONException
	{
		String transPath = "210h/transparent_decks/";
		String deckName = prefs.getJSONObject("graphics").optString("deck", "scanned");
		String deckPath = transPath + deckName + "/";
		String backPath = prefs.getJSONObject("graphics").getString("card_back");
		JsBridge.runJavascript(webView, "setDeck('" + deckPath + "','preloadimages', '" + backPath + "');");
	}
	
	/**
	 * Re-sends only the deck, not the backgrounds, when onResume finds the page ready.
	 */
	public void reapplyGraphics() throws JSONException
	{
		applyDeck();
	}

	/**
	 * Save file shared by loadGame, saveGame and getGame, inside the app's files directory.
	 */
	public String getGameFilePath()
	{
		return getFilesDir().getAbsolutePath() + "/game.json";
	}
	
	/**
	 * The game file is saved before play time is added. An exception in either is only logged and
	 * skips the rest of that block, so settings are still written afterwards.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		try
		{
			HeartsJNI.saveGame(getGameFilePath());
			saveTimePlayed();
		}
		catch (Exception e)
		{
			Logger.error(e);
		}

		Logger.debug("write prefs");
		SettingsLoader.saveSettings(this);
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			Logger.debug("on resume");
			// Restarting the clock here keeps time spent paused out of saveTimePlayed.
			sessionStart = new Date();
			
			if (isReady())
				reapplyGraphics();
		}	
		catch (Exception e)
		{
			Dialogs.showError(e, this);
		}
	}
	
	@Override
	public void openOptionsMenu() 
	{
		// Screen size lives in the SIZE_MASK bits of screenLayout, and its values grow with size,
		// so a greater-than comparison finds sizes above large.
		Configuration config = getResources().getConfiguration();

		// on screens larger than "large", temporarily report "large" while the menu opens
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			// The whole field is kept so that the restore below also brings back the non-size bits
			// that the temporary assignment clears.
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} 

		else 
		{
			super.openOptionsMenu();
		}

	}

	/**
	 * Start of the current unsaved play-time interval; null until the first onResume.
	 */
	Date sessionStart = null;
	/**
	 * Mutable settings tree read and written by every feature here, created in onCreate.
	 */
	JSONObject prefs;
	/**
	 * Settings description read from the same asset as prefs, used to disable groups and to look
	 * up background images.
	 */
	JSONObject format;
	
	/**
	 * The order defines the menu item ids, because ids are ordinals.
	 */
	enum MenuId
	{
		ABOUT,
		NEW_GAME,
		SHOW_STATS,
		SETTINGS,
		MULTIPLAYER,
		GET_FULL_VERSION,
		DEBUG_SURE_WIN,
		DEBUG_SURE_LOSS,
		DEBUG_HUM_MOONSHOOT,
		DEBUG_COMP_MOONSHOOT,
		DEBUG_TIE_WIN
	}

}
