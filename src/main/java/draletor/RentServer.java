/*
 * Region holding a single web view that loads the server rental page when constructed.
 */
package draletor;

import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class RentServer extends Region {
	
	WebView webView = new WebView();
	WebEngine webEngine = webView.getEngine();
	
	public RentServer() {
        webEngine.load("http://www.server-rental.example/server/");
        getChildren().add(webView);
    }
}
