/*
 * Starts the JavaFX launcher window from Draletor.fxml and keeps, in static observable lists, the
 * servers, players and friends that the getters hand to other classes. start puts a fresh status
 * Label into the FXML namespace, loads the scene, then hands the controller this instance. Both
 * dialog methods block until their dialog closes: one reports whether OK was chosen, the other
 * launches the game executable with a +connect argument.
 */
package draletor;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Modality;
import javafx.stage.Stage;

import draletor.model.DPServer;
import draletor.model.Friend;
import draletor.model.Player;

public class Draletor extends Application {
	public static ObservableList<DPServer> serverData = FXCollections.observableArrayList();
	public static ObservableList<Player> playersData = FXCollections.observableArrayList();
	public static ObservableList<Friend> friendsData = FXCollections.observableArrayList();
	public static ArrayList<String> ips = new ArrayList<String>();
	public static ArrayList<String> ports = new ArrayList<String>();

	public static ObservableList<DPServer> getServerData() {
		return serverData;
	}

	public static ObservableList<Player> getPlayersData() {
		return playersData;
	}

	public static ObservableList<Friend> getFriendsData() {
		return friendsData;
	}

	@Override
	public void start(Stage primaryStage) throws IOException {
		FXMLLoader loader = new FXMLLoader(Draletor.class.getResource("Draletor.fxml"));
		// FXMLLoader doesn't inject static fields, so the status label is handed to the view.
		loader.getNamespace().put("statusLabel", DraletorController.statusLabel = new Label());
		// The namespace entry has to be in place before load(), which resolves references while
		// building the scene, and the controller only exists once load() has run.
		primaryStage.setScene(new Scene(loader.load()));
		DraletorController controller = loader.getController();
		controller.setDraletor(this);
		primaryStage.setTitle("Draletor");
		primaryStage.show();
	}

	/**
	 * Shows the dialog to add a friend; returns true when the user clicked OK.
	 */
	public boolean showAddFriend() {
		FXMLLoader loader = new FXMLLoader(Draletor.class.getResource("AddFriend.fxml"));
		Stage dialogStage = new Stage();
		dialogStage.setTitle("Add friend");
		// Application-modal, so the main window takes no input while this is open, and showAndWait
		// below blocks until it closes before isOkClicked is read.
		dialogStage.initModality(Modality.APPLICATION_MODAL);
		try {
			dialogStage.setScene(new Scene(loader.load()));
		} catch (IOException e) {
			// A dialog that cannot load is reported as cancelled.
			return false;
		}
		AddFriendController controller = loader.getController();
		controller.setDialogStage(dialogStage);
		dialogStage.showAndWait();
		return controller.isOkClicked();
	}

	/**
	 * Asks for a server address and starts the game connecting to it.
	 */
	public void showConnectIP() {
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle("Connect IP");
		dialog.setHeaderText("Server address (ip:port)");
		Optional<String> address = dialog.showAndWait();
		// Cancel gives an empty Optional and a blank entry a zero-length string; neither launches
		// anything.
		if (address.isPresent() && address.get().length() != 0) {
			URL path = Draletor.class.getResource(".");
			// getResource(".") gives this package's folder URL, to which the executable name is
			// appended and turned into a file path; with no such URL the bare name is left to the
			// launcher to resolve.
			String executable = path == null ? "paintball2.exe" : new File(URI.create(path+"paintball2.exe")).getPath();
			DraletorController.setStatus(executable+" +connect "+address.get());
			try {Runtime.getRuntime().exec(new String[] {executable, "+connect", address.get()}); } catch (IOException e) {}
		}
	}

	public static void main(String[] args) {
		launch(args);
	}
}
