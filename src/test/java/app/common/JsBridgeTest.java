/*
 * Checks that JsBridge.callJsFunction hands a JsArgument to the page as a javascript: URL, where
 * the argument travels as Base64 text that the page turns back into UTF-8 inside a try/catch that
 * logs and rethrows the error.
 */
package app.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
	@Test
	public void aStringArgumentTravelsBase64EncodedInsideTheErrorGuard() {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		// The text holds quotes, an apostrophe and a non-ASCII heart, which would break a string
		// literal written in raw. It is also long enough that Base64 with line wrapping would put
		// a newline into the URL, which the next assertions rule out.
		String text = "{\"msg\":\"it's \\\"ok\\\" \u2665\",\"note\":\"long enough for Base64 to pass 76 characters\"}";
		JsBridge.callJsFunction(webView, "resumeGame", new JsArgument(text));
		String url = shadowOf(webView).getLastLoadedUrl();
		String prefix = "javascript:try { resumeGame(decodeURIComponent(escape(atob(\"", suffix = "\")))); } catch(e) { console.log(e); throw e; }";
		assertTrue(url, url.startsWith(prefix) && url.endsWith(suffix) && !url.contains("\n"));
		String encoded = url.substring(prefix.length(), url.length() - suffix.length());
		assertEquals(text, new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
	}
}
