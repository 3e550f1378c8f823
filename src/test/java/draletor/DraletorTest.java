package draletor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import draletor.model.DPServer;
import draletor.model.Friend;
import draletor.util.Serverlist;

/**
 * Drives the program's main window, as Draletor starts it, against the stand-ins of stubs/.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DraletorTest {
	private static final Path LOG = Path.of("paintball2.log");
	private static Process standIn;
	private static Path game;
	private static Stage stage;
	private static TabPane tabs;

	@BeforeAll
	public static void startDraletor() throws Exception {
		// inheritIO puts the helper's output in the test output; stopStandIn destroys the process
		// after all tests.
		standIn = new ProcessBuilder("python3", "../stubs/standin.py").inheritIO().start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8080");
		// One "id / name" line per friend; test 1 expects these two names in this order.
		Files.writeString(Path.of("friends.txt"), "101 / Skater\n103 / Sleepy\n");
		// From a classes folder, Join runs the game that stands beside the classes.
		game = Path.of(DraletorController.class.getResource(".").toURI()).resolve("paintball2.exe");
		// REPLACE_EXISTING lets a rerun overwrite the earlier copy, and COPY_ATTRIBUTES keeps the
		// source's attributes, such as its execute permission.
		Files.copy(Path.of("../stubs/paintball2.exe"), game, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		// Boots the JavaFX toolkit once without Application.launch, so start can be called
		// directly with a Stage made on the FX thread.
		Platform.startup(() -> {});
		// Holds off building the window until the server list URL reports available, giving the
		// helper time to start.
		waitFor(() -> DraletorController.isAvailable("http://dplogin.com/serverlist.php"));
		stage = fx(() -> {
			Stage primaryStage = new Stage();
			new Draletor().start(primaryStage);
			return primaryStage;
		});
		tabs = (TabPane) stage.getScene().lookup(".tab-pane");
	}

	@AfterAll
	public static void stopStandIn() {
		standIn.destroy();
	}

	@Test
	@Order(1)
	public void startOpensTheMainWindowWithTheFriends() throws Exception {
		assertEquals("[Servers, Friends, IRC chat, Rent server]", fx(() -> tabs.getTabs().stream().map(tab -> tab.getText()).collect(Collectors.toList())).toString());
		for (String table : new String[] {"#serverTable", "#playersTable", "#friendsTable"}) {
			assertTrue(stage.getScene().lookup(table) instanceof TableView);
		}
		assertEquals("[Skater, Sleepy]", fx(() -> names()).toString());
	}

	@Test
	@Order(2)
	public void refreshListsTheAnsweringServersByPlayers() throws Exception {
		fx(() -> click(tab(0), "Refresh"));
		waitFor(() -> servers().getItems().size() == 3);
		Thread.sleep(1500); // the silent server's query times out after a second
		assertEquals("[4 / 16, 3 / 10, 0 / 8]", fx(() -> servers().getItems().stream().map(DPServer::getPlayers).collect(Collectors.toList())).toString());
		assertEquals("Stand-in CTF", servers().getItems().get(0).getServername());

		// With the proxy moved to port 1 the refresh and a fresh Serverlist both fail; the port is
		// then restored and the list reloaded so later tests again see three servers.
		System.setProperty("http.proxyPort", "1");
		fx(() -> click(tab(0), "Refresh"));
		assertEquals(" Failed to receive serverlist. Probably no internet connection.", DraletorController.statusLabel.getText());
		assertThrows(UncheckedIOException.class, Serverlist::new);
		System.setProperty("http.proxyPort", "8080");
		fx(() -> click(tab(0), "Refresh"));
		waitFor(() -> servers().getItems().size() == 3);
	}

	@Test
	@Order(3)
	public void selectingAServerShowsItsDetailsAndPlayers() throws Exception {
		fx(() -> select(servers(), "Stand-in CTF"));
		// Address, red and blue scores, time left, location and admin of the selected server,
		// joined by spaces.
		assertEquals("127.0.0.1:27910 Red:3 Blue:1 12:00 Lab tester", fx(() -> List.of("#addressLabel", "#scoresLabel", "#timeleftLabel", "#locationLabel", "#adminLabel")
				.stream().map(id -> ((Label) stage.getScene().lookup(id)).getText()).collect(Collectors.joining(" "))));
		// The map preview arrives after selection, so it is polled for: the map's jpg here, the
		// -no-preview- image for a server without one.
		waitFor(() -> preview().endsWith("/airtime.jpg"));
		waitFor(() -> stage.getScene().lookup("#playersTable").lookupAll(".table-cell").stream()
				.anyMatch(cell -> "<ABC>sk8r".equals(((TableCell<?, ?>) cell).getText()) && cell.getStyleClass().contains("blue")));
		assertEquals("joejoe Red, redfox Red, <ABC>sk8r Blue, watcher Observer", fx(() -> Draletor.getPlayersData().stream()
				.map(player -> player.getPlayername() + " " + player.getPlayerteam()).collect(Collectors.joining(", "))));

		fx(() -> select(servers(), "Stand-in Empty"));
		waitFor(() -> preview().endsWith("/-no-preview-.jpg"));
	}

	@Test
	@Order(4)
	public void joinStartsTheGameOnTheSelectedServer() throws Exception {
		// Deleting the log first keeps an earlier run's file from satisfying the wait below.
		Files.deleteIfExists(LOG);
		fx(() -> select(servers(), "Stand-in Elim"));
		fx(() -> click(tab(0), "Join"));
		// The status is set before the game is launched, so it can be checked at once, while the
		// game's log is polled for.
		assertEquals(" " + game + " +connect 127.0.0.1:27911", DraletorController.statusLabel.getText());
		waitFor(() -> Files.exists(LOG) && Files.readString(LOG).equals("+connect 127.0.0.1:27911\n"));
	}

	@Test
	@Order(5)
	public void connectIPStartsTheGameOnTheAddressGiven() throws Exception {
		Files.deleteIfExists(LOG);
		// runLater rather than fx: showAndWait keeps this action from returning until the dialog
		// closes, so fx would wait on it; dialog() polls for the new window instead.
		Platform.runLater(() -> click(tab(0), "Connect IP"));
		Parent dialog = dialog();
		fx(() -> {
			((TextField) dialog.lookup(".text-field")).setText("127.0.0.1:27999");
			return click(dialog, "OK");
		});
		waitFor(() -> Files.exists(LOG) && Files.readString(LOG).equals("+connect 127.0.0.1:27999\n"));
	}

	@Test
	@Order(6)
	public void addFriendRefusesEmptyFieldsAndUnknownIDsAndSavesAKnownOne() throws Exception {
		Platform.runLater(() -> click(tab(1), "Add"));
		Parent dialog = dialog();
		fx(() -> click(dialog, "OK"));
		// Both empty fields are reported together, and the dialog stays open for the next tries.
		assertEquals(" No valid DPLogin ID! No valid name! ", DraletorController.statusLabel.getText());
		fx(() -> enter(dialog, "999", "Nobody"));
		assertEquals(" This DPLogin ID doesn't exist! ", DraletorController.statusLabel.getText());
		fx(() -> enter(dialog, "102", "Fox"));
		// A known ID is added and closes the dialog, both covered by one wait, before friends.txt
		// is checked.
		waitFor(() -> names().contains("Fox") && !dialog.getScene().getWindow().isShowing());
		assertTrue(Files.readAllLines(Path.of("friends.txt")).contains("102 / Fox"));
	}

	@Test
	@Order(7)
	public void friendsPlayingShowOnlineAfterATabChange() throws Exception {
		// Waits until Skater's nicks hold abcsk8r, then marks every friend offline and changes
		// tab, so the statuses checked next come from the tab change.
		waitFor(() -> friend("Skater").getNicks().contains("abcsk8r"));
		fx(() -> {
			Draletor.getFriendsData().forEach(friend -> friend.setStatus(false));
			tabs.getSelectionModel().select(1);
			return null;
		});
		assertEquals("Online Stand-in CTF", friend("Skater").getStatus() + " " + friend("Skater").getServer());
		assertEquals("Offline", friend("Sleepy").getStatus());
	}

	@Test
	@Order(8)
	public void joinFriendConnectsToTheFriendsServer() throws Exception {
		Files.deleteIfExists(LOG);
		fx(() -> select(friends(), "Skater"));
		fx(() -> click(tab(1), "Join"));
		// Skater is online on the CTF server, so Join launches the game at its address; Sleepy is
		// offline and only gets a status message.
		waitFor(() -> Files.exists(LOG) && Files.readString(LOG).equals("+connect 127.0.0.1:27910\n"));
		fx(() -> select(friends(), "Sleepy"));
		fx(() -> click(tab(1), "Join"));
		assertEquals(" The selected friend isn't playing.", DraletorController.statusLabel.getText());
	}

	@Test
	@Order(9)
	public void deleteRemovesTheFriendAndSaves() throws Exception {
		fx(() -> select(friends(), "Sleepy"));
		fx(() -> click(tab(1), "Delete"));
		assertFalse(fx(() -> names()).contains("Sleepy"));
		assertFalse(Files.readAllLines(Path.of("friends.txt")).contains("103 / Sleepy"));
	}

	@Test
	@Order(10)
	public void chatAndRentTabsShowTheirPages() throws Exception {
		// Found by type selector; their pages load on their own, so the text is polled.
		IRCChat chat = (IRCChat) stage.getScene().lookup("IRCChat");
		RentServer rent = (RentServer) stage.getScene().lookup("RentServer");
		waitFor(() -> text(chat.webEngine).contains("nick: DPSurfer") && text(chat.webEngine).contains("channels: paintball"));
		waitFor(() -> text(rent.webEngine).contains("www.server-rental.example/server/"));
	}

	private static String text(WebEngine engine) {
		// An empty string until a document has loaded, so waitFor can poll before the page
		// arrives.
		return engine.getDocument() == null ? "" : engine.getDocument().getDocumentElement().getTextContent();
	}

	private static String preview() {
		return ((ImageView) stage.getScene().lookup("#mappreviewImage")).getImage().getUrl();
	}

	@SuppressWarnings("unchecked")
	private static TableView<DPServer> servers() {
		return (TableView<DPServer>) stage.getScene().lookup("#serverTable");
	}

	@SuppressWarnings("unchecked")
	private static TableView<Friend> friends() {
		return (TableView<Friend>) stage.getScene().lookup("#friendsTable");
	}

	private static List<String> names() {
		return Draletor.getFriendsData().stream().map(Friend::getName).collect(Collectors.toList());
	}

	private static Friend friend(String name) {
		return Draletor.getFriendsData().stream().filter(friend -> friend.getName().equals(name)).findFirst().get();
	}

	private static <S> Object select(TableView<S> table, String text) {
		// Friends match by name and servers by server name; get throws when no row has that text.
		table.getSelectionModel().select(table.getItems().stream().filter(item -> item instanceof Friend
				? ((Friend) item).getName().equals(text) : ((DPServer) item).getServername().equals(text)).findFirst().get());
		return null;
	}

	private static Node tab(int index) {
		return tabs.getTabs().get(index).getContent();
	}

	private static Object click(Node parent, String text) {
		// Fires the first button under parent with exactly this text; the null return lets it
		// serve as a Callable for fx.
		parent.lookupAll(".button").stream().map(node -> (Button) node).filter(button -> button.getText().equals(text)).findFirst().get().fire();
		return null;
	}

	private static Object enter(Parent dialog, String dplogin, String name) {
		((TextField) dialog.lookup("#dploginField")).setText(dplogin);
		((TextField) dialog.lookup("#nameField")).setText(name);
		return click(dialog, "OK");
	}

	/** Waits for a window beside the main one to open, and gives its content. */
	private static Parent dialog() throws Exception {
		// Any showing window other than the main stage counts as the dialog, so only one may be
		// open at a time.
		waitFor(() -> Window.getWindows().stream().anyMatch(window -> window != stage && window.isShowing()));
		return fx(() -> Window.getWindows().stream().filter(window -> window != stage).findFirst().get().getScene().getRoot());
	}

	/**
	 * Runs the task on the JavaFX thread and waits up to 20 seconds; an exception in the task
	 * comes back wrapped from get.
	 */
	private static <T> T fx(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		Platform.runLater(future);
		return future.get(20, TimeUnit.SECONDS);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 100 tries 100 ms apart, about ten seconds, then one last assert so a timeout fails
		// the test.
		for (int i = 0; i < 100 && !fx(condition); i++) {
			Thread.sleep(100);
		}
		assertTrue(fx(condition));
	}
}
