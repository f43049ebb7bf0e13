/*
 * Shows a message received as HTML in a WebView under a given title, with a "don't show again"
 * checkbox and an OK button. The title, message and message ID come from intent extras, and the ID
 * and the checkbox are handed to ServerMessageOkClickListener, which handles the OK click.
 */
package com.at.ewalk.commons.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.at.ewalk.plugin.ign.R;

import androidx.appcompat.app.AppCompatActivity;

public class ServerMessageActivity extends AppCompatActivity {
	public static final int DEFAULT_CODE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_message);

		String title = getIntent().getStringExtra("EXTRA_TITLE");
		String message_html = getIntent().getStringExtra("EXTRA_MESSAGE");
		// -1 stands for a missing ID and is passed unchanged to the OK listener.
		int id = getIntent().getIntExtra("EXTRA_ID", -1);

		// Page title
		setTitle(title);

		// HTML message rendering
		WebView webView = findViewById(R.id.webview);
		// The message is placed inside a fixed page whose CSS sets fonts, spacing and heading
		// colours, so the message needs only body markup; the div opened here is closed by the
		// suffix added at load time.
		String html_content = "<html>" +
							  	"<head>" +
								  "<style>" +
								  // font loading
								  "@font-face { font-family: Roboto; src: url(file:///android_asset/html/fonts/RobotoTTF/Roboto-Regular.ttf); }" +
								  "@font-face { font-family: Roboto; src: url(file:///android_asset/html/fonts/RobotoTTF/Roboto-Bold.ttf); font-weight: bold; }" +
								  "@font-face { font-family: Roboto; src: url(file:///android_asset/html/fonts/RobotoTTF/Roboto-Italic.ttf); font-style: italic; }" +
								  // common CSS
								  "* { color: #00000099; font-family: Roboto; }" +
								  "html { margin: 0px; padding: 0px; width: 100%; height: 100%; background-color: #f4f4f4; overflow-x: hidden; word-wrap: break-word; }" +
								  "body { margin: 0px; padding: 16px; }" +
								  "h1 { margin: 0; padding: 0; margin-bottom: 16px; font-weight: normal; font-size: 24px; color: #FF9800; }" +
								  "h1:not(:first-child) { margin-top: 16px; }" +
								  "h3 { margin: 0; padding: 0; margin-bottom: 16px; font-weight: normal; font-size: 20px; color: #00838F; }" +
								  "h3:not(:first-child) { margin-top: 16px; }" +
								  "p { margin-top: 16px; font-weight: normal; font-size: 16px; }" +
								  "p:first-child { margin-top: 0px; }" +
								  "ul { padding: 0px; }" +
								  "ul li { list-style-position: outside; margin-left: 16px; }" +
								  "ul li:not(:last-of-type) { margin-bottom: 8px; }" +
								  "a { text-decoration: none; color: #0097A7; }" +
								  "img { max-width: 100%; }" +
								  ".inline_icon { height: 16px; vertical-align: bottom; }" +
								  "</style>" +
								  "</head>" +
								  "<body><div>";
		// A null base URL is enough here because the font URLs are absolute asset paths. If the
		// message extra is absent, string concatenation puts the literal text null into the body.
		webView.loadDataWithBaseURL(null, html_content + message_html + "</div></body></html>",
				"text/html", "UTF-8", null);

		// "Don't show again" checkbox
		CheckBox dontShowAgainCheckBox = findViewById(R.id.dont_show_again_checkbox);

		// "OK" button
		findViewById(R.id.ok_button)
				.setOnClickListener(new ServerMessageOkClickListener(this, dontShowAgainCheckBox, id));
	}
}
