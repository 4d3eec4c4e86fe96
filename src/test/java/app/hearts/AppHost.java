package app.hearts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import app.common.BaseWebActivity;
import com.dorletec.hearts.HeartsFree;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the free app as Android would and stands in for its board page: reports the page loaded,
 * relays the page's messages through androidApp, and reads the JavaScript that the board sends.
 */
public class AppHost {
	static final Pattern CALL = Pattern.compile("(\\w+)\\(decodeURIComponent\\(escape\\(atob\\(\"([^\"]*)\"\\)\\)\\)\\)");

	public final ActivityController<HeartsFree> controller = Robolectric.buildActivity(HeartsFree.class).setup();
	public final BoardActivity app = controller.get();
	int read;

	public RecordingWebView page() {
		return Shadow.extract(app.webView);
	}

	public void pageLoaded() {
		app.client.onPageFinished(app.webView, "file:///android_asset/client/board.html");
		idle();
	}

	/** A message from the page, as board.html sends it through androidApp.androidConnectJSON. */
	public void send(String cmd, String key, String value) throws Exception {
		JSONObject message = new JSONObject().put("cmd", cmd);
		if (key != null)
			message.put(key, value);
		((BaseWebActivity.JsInterface) page().getJavascriptInterface("androidApp")).androidConnectJSON(message.toString());
		idle();
	}

	public void menu(BoardActivity.MenuId id) {
		shadowOf(app).clickMenuItem(id.ordinal());
		idle();
	}

	/** The JavaScript sent to the page since the last call, Base64 arguments decoded. */
	public List<String> sent() {
		List<String> calls = new ArrayList<>(page().loaded.subList(read, page().loaded.size()));
		read = page().loaded.size();
		calls.replaceAll(AppHost::decode);
		return calls;
	}

	/** The decoded argument of the last call of the given page function since the last read. */
	public JSONObject lastCall(String function) throws Exception {
		String arg = null;
		for (String call : sent())
			if (call.startsWith(function + "("))
				arg = call.substring(function.length() + 1, call.length() - 1);
		return arg == null ? null : new JSONObject(arg);
	}

	static String decode(String url) {
		String js = url.replaceFirst("^javascript:try \\{ (.*); \\} catch\\(e\\).*$", "$1");
		Matcher m = CALL.matcher(js);
		if (!m.find())
			return js;
		byte[] bytes = Base64.decode(m.group(2), Base64.DEFAULT);
		return m.group(1) + "(" + new String(bytes, StandardCharsets.UTF_8) + ")";
	}

	/** Plays the first legal card while it is the human's turn; returns the streams that came back. */
	public List<JSONObject> playOut(JSONObject game) throws Exception {
		List<JSONObject> streams = new ArrayList<>();
		while (game.getString("phase").equals("play")) {
			play(game.getJSONArray("legal").getString(0));
			streams.add(lastCall("checkCommandStream"));
			game = streams.get(streams.size() - 1).getJSONObject("game");
		}
		return streams;
	}

	public void play(String card) throws Exception {
		send("playCard", "data", "{\"cmd\":3002,\"card\":\"" + card + "\"}");
	}

	/** The first event of that type in the streams, or null. */
	public static JSONObject event(List<JSONObject> streams, String type) throws Exception {
		for (JSONObject stream : streams)
			for (int i = 0; i < stream.getJSONArray("events").length(); i++)
				if (stream.getJSONArray("events").getJSONObject(i).getString("type").equals(type))
					return stream.getJSONArray("events").getJSONObject(i);
		return null;
	}

	public Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String dialogText() {
		return shadowOf(dialog()).getTitle() + ": " + shadowOf(dialog()).getMessage();
	}

	public static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}
}
