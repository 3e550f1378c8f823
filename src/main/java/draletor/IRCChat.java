/*
 * Embeds a web view showing a browser-based IRC chat, with the nickname and channel passed in the
 * query string.
 */
package draletor;

import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class IRCChat extends Region {
	
	WebView webView = new WebView();
	WebEngine webEngine = webView.getEngine();
	
	public IRCChat() {
		webEngine.load("http://webchat.globalgamers.net/?nick=DPSurfer&channels=paintball&prompt=1");
        getChildren().add(webView);
    }
}
