/*
 * Drives the main window by binding the server, player and friend tables to static lists on
 * Draletor and launching the game client with +connect. A refresh clears the servers, fetches a
 * fresh address list and resets every friend to offline. It then starts one thread per address;
 * each thread queries its server, adds it on the FX thread and marks matching friends online.
 * Friends persist as "dplogin / name" lines in friends.txt, loaded in initialize and rewritten on
 * add or delete. setDraletor must run before the connect-IP and add-friend handlers, which use the
 * stored reference.
 */
package draletor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import draletor.model.DPServer;
import draletor.model.Friend;
import draletor.model.Player;
import draletor.util.IntegerComparator;
import draletor.util.PlayersComparator;
import draletor.util.Serverlist;
import draletor.util.StringComparator;

public class DraletorController {
	@FXML private TableView<DPServer> serverTable;
	@FXML private TableView<Player> playersTable;
	@FXML private TableView<Friend> friendsTable;
	@FXML private TableColumn<DPServer, String> passwordColumn;
	@FXML private TableColumn<DPServer, String> servernameColumn;
	@FXML private TableColumn<DPServer, String> mapColumn;
	@FXML private TableColumn<DPServer, String> modeColumn;
	@FXML private TableColumn<DPServer, String> playersColumn;
	@FXML private TableColumn<DPServer, Integer> pingColumn;
	@FXML private TableColumn<Player, String> playernameColumn;
	@FXML private TableColumn<Friend, String> statusColumn;
	@FXML private TableColumn<Friend, Integer> dploginColumn;
	@FXML private TableColumn<Friend, String> nameColumn;
	@FXML private TableColumn<Friend, String> serverColumn;
	@FXML private Label addressLabel;
	@FXML private Label scoresLabel;
	@FXML private Label timeleftLabel;
	@FXML private Label locationLabel;
	@FXML private Label adminLabel;
	/**
	 * Static so other controllers, such as the add-friend dialog, can call setStatus without a
	 * reference to this controller.
	 */
	@FXML public static Label statusLabel;
	@FXML private ImageView mappreviewImage;
	private Draletor draletor;

	@SuppressWarnings("unchecked")
	@FXML
	private void initialize() {
		// Loads friends.txt into the shared list first, so the friends table already has rows once
		// setDraletor binds it.
		loadFriends();
		// Initialize the server table with the columns.
		passwordColumn.setCellValueFactory(new PropertyValueFactory<DPServer, String>("password"));
		servernameColumn.setCellValueFactory(new PropertyValueFactory<DPServer, String>("servername"));
		mapColumn.setCellValueFactory(new PropertyValueFactory<DPServer, String>("map"));
		modeColumn.setCellValueFactory(new PropertyValueFactory<DPServer, String>("mode"));
		playersColumn.setCellValueFactory(new PropertyValueFactory<DPServer, String>("players"));
		pingColumn.setCellValueFactory(new PropertyValueFactory<DPServer, Integer>("ping"));
		// PropertyValueFactory resolves each name to a matching property method or getter on the
		// row class; a name matching neither leaves that column's cells empty.
		playernameColumn.setCellValueFactory(new PropertyValueFactory<Player, String>("playername"));
		statusColumn.setCellValueFactory(new PropertyValueFactory<Friend, String>("status"));
		dploginColumn.setCellValueFactory(new PropertyValueFactory<Friend, Integer>("dplogin"));
		nameColumn.setCellValueFactory(new PropertyValueFactory<Friend, String>("name"));
		serverColumn.setCellValueFactory(new PropertyValueFactory<Friend, String>("server"));
		
		// Starts with the placeholder preview. Any exception from loading it is swallowed so the
		// window still opens.
		try {
			Image image = new Image("http://rockitude.com/images/mappreviews/-no-preview-.jpg");
			mappreviewImage.setImage(image);
		} catch (Exception e) {}
		
		// The constrained policy divides each table's width among its columns instead of allowing
		// extra width and horizontal scrolling.
		serverTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		playersTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		friendsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		
		// Clears the detail labels and the players list until a server row is selected.
		showServerDetails(null);
		showPlayers(null);

		// Every selection change, including a cleared selection (null), refreshes both the detail
		// labels and the players list.
		serverTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<DPServer>() {
			@Override
			public void changed(ObservableValue<? extends DPServer> observable, DPServer oldValue, DPServer newValue) {
				showServerDetails(newValue);
				showPlayers(newValue);
			}
		});
		
		// These custom comparators replace the column defaults; sort() relies on the players
		// comparator to order servers by player count.
		pingColumn.setComparator(new IntegerComparator());
		playersColumn.setComparator(new PlayersComparator());
		servernameColumn.setComparator(new StringComparator());
		mapColumn.setComparator(new StringComparator());
		dploginColumn.setComparator(new IntegerComparator());
		nameColumn.setComparator(new StringComparator());
		serverColumn.setComparator(new StringComparator());

		
		// Each later threshold test overrides the earlier colour: a ping of 80 stays yellow, 150
		// turns orange, 180 red and 250 dark red.
		pingColumn.setCellFactory(new Callback<TableColumn<DPServer, Integer>, TableCell<DPServer,Integer>>() {
			@Override
            public TableCell call(TableColumn column) {
                return new TableCell<DPServer, Integer>() {
                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!isEmpty()) {
                        	setTextFill(Color.YELLOW);
                        	if (item > 100) {
                        		setTextFill(Color.ORANGE);
                        	}
                        	if (item > 160) {
                        		setTextFill(Color.RED);
                        	}
                        	if (item > 200) {
                        		setTextFill(Color.DARKRED);
                        	}
                        	
                        	setText(String.valueOf(item));	
                        }
                    }
                };
            }
        });
		
		// Only the exact text "Online" is green; any other status text is red.
		statusColumn.setCellFactory(new Callback<TableColumn<Friend, String>, TableCell<Friend,String>>() {
			@Override
            public TableCell call(TableColumn column) {
                return new TableCell<Friend, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!isEmpty()) {
                        	setTextFill(Color.RED);
                        	if (item.equals("Online")) {
                        		setTextFill(Color.GREEN);
                        	}
                        	
                        	setText(String.valueOf(item));	
                        }
                    }
                };
            }
        });
		
		// Starts the first fetch; the server table fills in as the background queries return.
		handleRefreshServers();
	}
	
	/**
	 * Detaching and reattaching each items list, with a refresh in between, redraws rows whose
	 * model values changed in place. The sort order is rebuilt so it ends with exactly one column:
	 * players descending for servers, server descending for friends.
	 */
	public void sort () {
		//The following sorts the server table
		serverTable.setItems(null);
		serverTable.refresh();
		serverTable.setItems(Draletor.getServerData());
		
		// Adding and then clearing leaves the order empty, so only the descending column remains
		// in it afterwards.
		serverTable.getSortOrder().add(servernameColumn);
		serverTable.getSortOrder().clear();
		playersColumn.setSortType(TableColumn.SortType.DESCENDING);
		serverTable.getSortOrder().add(playersColumn);
		
		//The following sorts the friends table
		friendsTable.setItems(null);
		friendsTable.refresh();
		friendsTable.setItems(Draletor.getFriendsData());
		
		friendsTable.getSortOrder().add(nameColumn);
		friendsTable.getSortOrder().clear();
		serverColumn.setSortType(TableColumn.SortType.DESCENDING);
		friendsTable.getSortOrder().add(serverColumn);
	}

	/**
	 * Gives the controller a reference to the main application.
	 */
	public void setDraletor(Draletor draletor) {
		this.draletor = draletor;
		// Add servers and friends to the table.
		serverTable.setItems(Draletor.getServerData());
		playersTable.setItems(Draletor.getPlayersData());
		friendsTable.setItems(Draletor.getFriendsData());
	}

	/**
	 * Fills all text fields to show details about the server. If the specified
	 * server is null, all text fields are cleared.
	 */
	private void showServerDetails(DPServer server) {
		if (server != null) {
			// Fill the labels with info from the server.
			addressLabel.setText(server.getAddress());
			scoresLabel.setText(server.getInfo("_scores"));
			timeleftLabel.setText(server.getInfo("TimeLeft"));
			locationLabel.setText(server.getInfo("location"));
			adminLabel.setText(server.getInfo("admin"));
			// Selecting a server clears any earlier status message.
			setStatus(null);
			// Show the map preview
			loadMapPreview(server);
		} else {
			// Server is null, remove all the text.
			addressLabel.setText("");
			scoresLabel.setText("");
			timeleftLabel.setText("");
			locationLabel.setText("");
			adminLabel.setText("");
		}
	}
	
	/**
	 * Runs on its own thread because isAvailable opens a network connection. When the map's image
	 * cannot be opened, the placeholder image is shown instead.
	 */
	private void loadMapPreview(final DPServer server){
		Thread thread = new Thread() {
			@Override
			public void run() {
				String map = server.getMap();
				// The map name becomes the file name, so a map named foo is fetched as foo.jpg
				// from the preview directory.
				String url = "http://rockitude.com/images/mappreviews/"+map+".jpg";
				String nopreview = "http://rockitude.com/images/mappreviews/-no-preview-.jpg";
				Image image;
				if (isAvailable(url)) {
					image = new Image(url);
				} else {
					image = new Image(nopreview);
				}
				mappreviewImage.setImage(image);
		    } 
		};
		thread.start();
	}
	
	/**
	 * Non-null text gets a leading space; null empties the label.
	 */
	public static void setStatus(String text){
		if (text != null) {
			statusLabel.setText(" "+text);
		} else {
			statusLabel.setText("");
		}
	}

	/**
	 * Fills the list of players with the players of the specified server. If
	 * the specified server is null, the list is cleared.
	 */
	private void showPlayers(DPServer server) {
		if (server != null) {
			// Add the players of the server to the list.
			Draletor.getPlayersData().clear();
			// Copies the selected server's players into the shared list behind playersTable,
			// replacing the previous server's players.
			ArrayList<Player> playerlist = server.getPlayerlist();
			for (int i=0;i<playerlist.size();i++) {
				Player player = playerlist.get(i);
				Draletor.getPlayersData().add(player);
			}

		} else {
			// The server is null
			Draletor.getPlayersData().clear();
		}
	}

	/**
	 * Called when the user clicks the refresh button.
	 */
	@FXML
	private void handleRefreshServers() {
		// addData clears the servers and refetches them asynchronously, so rows appear after this
		// method returns.
		addData();
		try {
			Image image = new Image("http://rockitude.com/images/mappreviews/-no-preview-.jpg");
			mappreviewImage.setImage(image);
		} catch (Exception e) {}
		// Reattaching the items redraws friends whose status changed, and the saved index
		// reselects the same row position; the index is -1 when nothing was selected.
		int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
		friendsTable.setItems(null);
		friendsTable.refresh();
		friendsTable.setItems(Draletor.getFriendsData());
		friendsTable.getSelectionModel().select(selectedIndex);
	}
	
	@FXML
	private void handleTabChange(){
		// Friends are rematched against the current server list before both tables are re-sorted.
		updateFriends();
		sort();
	}
	
	/**
	 * Checks if one of the players on all servers is a friend in the Friends tab.
	 */
	private void updateFriends() {
		// For every server
		for (int x=0;x<Draletor.serverData.size();x++){
			// Friends are only set online here, never reset; addData clears them before each
			// refetch. When a friend matches on several servers, the last server in serverData
			// wins.
			ArrayList<Player> players = Draletor.serverData.get(x).getPlayerlist();
			// For every player
			for (int i=0;i<players.size();i++){
				Player player = players.get(i);
				String nick = player.getPlayername().trim();
				
				// The nick is lower-cased, stripped of everything except letters, digits and ^,
				// and then stripped of ^. For example "^1Foo-Bar 7" becomes "1foobar7".
				nick = nick.toLowerCase().replaceAll("[^a-zA-Z^\\d]", "");
				nick = nick.replace("^", "");
				System.out.println(nick);
				// For every friend
				for (int j=0;j<Draletor.getFriendsData().size();j++){
					// If a current friend matches one of the player's nicknames on the server
					if (Draletor.getFriendsData().get(j).getNicks().contains(nick)) {
						// Fill in the address, status etc. of the player
						Draletor.getFriendsData().get(j).setAddress(Draletor.serverData.get(x).getAddress());
						Draletor.getFriendsData().get(j).setServer(Draletor.serverData.get(x).getServername());
						Draletor.getFriendsData().get(j).setStatus(true);
					}
				}
			}
		}
		int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
		friendsTable.setItems(null);
		friendsTable.refresh();
		friendsTable.setItems(Draletor.getFriendsData());
		friendsTable.getSelectionModel().select(selectedIndex);
	}


	/**
	 * Called when the user clicks the join button.
	 */
	@FXML
	private void handleJoinServer() {
		// The index refers to the table's items, which are the bound server list in its current
		// sorted order.
		int selectedIndex = serverTable.getSelectionModel().getSelectedIndex();
		if (selectedIndex >= 0) {
			DPServer server = serverTable.getItems().get(selectedIndex);
			
			// Looks for the client executable in the directory this class was loaded from. When
			// that resource lookup returns null, the bare name is used and left to the operating
			// system to find.
			URL path = this.getClass().getResource(".");
			String executable = path == null ? "paintball2.exe" : new File(URI.create(path+"paintball2.exe")).getPath();
			// The joined string is only shown in the status label. The process is started from the
			// argument array, so the address is passed as one separate argument.
			String command = executable+" +connect "+server.getAddress();
			setStatus(command);
			try {Runtime.getRuntime().exec(new String[] {executable, "+connect", server.getAddress()}); } catch (IOException e) {}
		}
	}
	
	@FXML
	private void handleConnectIP() {
		draletor.showConnectIP();
	}

	@FXML
	private void handleAddFriend() {
		// The dialog has already appended the new friend when it returns true, so this step only
		// rematches, saves and redraws.
		boolean okClicked = draletor.showAddFriend();
		if (okClicked) {
			updateFriends();
			saveFriends();
			int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
			friendsTable.setItems(null);
			friendsTable.refresh();
			friendsTable.setItems(Draletor.getFriendsData());
			friendsTable.getSelectionModel().select(selectedIndex);
		}
	}
		
	@FXML
	private void handleDeleteFriend() {
		int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
		if (selectedIndex >= 0) {
			// The table's items are the shared friends list bound in setDraletor, so this removes
			// the friend from the list that saveFriends writes.
			friendsTable.getItems().remove(selectedIndex);
			saveFriends();
		}
	}
	
	/**
	 * Check if a website exists
	 */
	public static boolean isAvailable(String link) {
		URL url = null;
		try {url = new URL(link);} catch (MalformedURLException e1) {}
		// Opening and closing the stream counts as available. Any I/O failure, including an HTTP
		// error status, returns false.
		try {url.openStream().close(); return true;} catch (IOException e) {}
		return false;	
	}
	
	@FXML
	private void handleJoinFriend() {
		int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
		if (selectedIndex < 0) {
			return;
		}
		Friend friend = friendsTable.getItems().get(selectedIndex);
		// Without an address the status line explains why nothing happens, and the next check
		// stops the launch.
		if (friend.getAddress()==null || friend.getAddress().equals("")) {
			setStatus("The selected friend isn't playing.");
		}
		if (selectedIndex >= 0 && friend.getAddress() != null && !friend.getAddress().equals("")) {
			
			URL path = this.getClass().getResource(".");
			String executable = path == null ? "paintball2.exe" : new File(URI.create(path+"paintball2.exe")).getPath();
			String command = executable+" +connect "+friend.getAddress();
			setStatus(command);
			try {Runtime.getRuntime().exec(new String[] {executable, "+connect", friend.getAddress()}); } catch (IOException e) {}
		}
	}
	/**
	 * Clears the friends and reloads them from friends.txt. The reload is posted to the FX thread
	 * because it changes a list bound to the table.
	 */
	public void startUpdateFriends(){
		Thread thread = new Thread() {
			@Override
			public void run() {
				Platform.runLater(new Runnable() {
					public void run() {
						Draletor.getFriendsData().clear();
						loadFriends();
					}
				});
		    } 
		};
		thread.start();
	}
	
	private void saveFriends() {
		ArrayList<String> lines = new ArrayList<>();
		String line;
		for (int i=0;i<Draletor.getFriendsData().size();i++) {
			String dplogin = String.valueOf(Draletor.getFriendsData().get(i).getDplogin());
			String name = Draletor.getFriendsData().get(i).getName();
			// Each friend is written as, for example, "12345 / Name", using the same separator
			// that loadFriends splits on.
			line = dplogin + " / " + name;
			lines.add(line);
		}
		try {
			// This relative path resolves against the process working directory. The file is
			// overwritten each time, not appended.
			File file = new File("friends.txt");
			FileWriter writer = new FileWriter(file);
			for(int i=0;i<lines.size();i++){
				writer.write(lines.get(i));
				writer.write(System.getProperty("line.separator"));
			}
			writer.flush();
			writer.close();
		} catch (IOException ioe) {}
	}

	private void loadFriends() {
		try{
			// A missing file raises FileNotFoundException, an IOException, so the friends list is
			// left as it was.
			BufferedReader reader = new BufferedReader( new FileReader ("friends.txt"));
			String line = null;
			while( ( line = reader.readLine() ) != null ) {
				// Only the first two parts are used: "12345 / Name" gives dplogin "12345" and name
				// "Name".
				String[] seq = line.split(" / ");
				Draletor.getFriendsData().add(new Friend(seq[0], seq[1]));
				sort();
			}
			reader.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Queries the server at index i of Draletor.ips and ports on its own thread. Only a server
	 * that answered is added, through runLater because serverData backs the table. Players on that
	 * server are then matched to friends using the same nick normalisation as updateFriends.
	 */
	public void startAdd(final int i){
		Thread thread = new Thread() {
			@Override
			public void run() {
				final DPServer server = new DPServer(Draletor.ips.get(i), Integer.parseInt(Draletor.ports.get(i)));
				if (server.received()) {
					Platform.runLater(new Runnable() {
						public void run() {
							Draletor.serverData.add(server);
							sort();
						}
					});

					ArrayList<Player> players = server.getPlayerlist();
					for (int playerIndex=0;playerIndex<players.size();playerIndex++){
						Player player = players.get(playerIndex);
						String nick = player.getPlayername().trim();
						
						nick = nick.toLowerCase().replaceAll("[^a-zA-Z^\\d]", "");
						nick = nick.replace("^", "");
						for (int j=0;j<Draletor.getFriendsData().size();j++){
							// If a current friend matches one of the player's nicknames on the server
							if (Draletor.getFriendsData().get(j).getNicks().contains(nick)) {
								// Fill in the address, status etc. of the player
								Draletor.getFriendsData().get(j).setAddress(server.getAddress());
								Draletor.getFriendsData().get(j).setServer(server.getServername());
								Draletor.getFriendsData().get(j).setStatus(true);
							}
						}
					}
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Every friend is reset to offline before any query starts, so each refetch works out who is
	 * playing from scratch. Any exception while getting the address list shows a connection
	 * message in the status label.
	 */
	public void addData() {
		try{
			Draletor.getServerData().clear();
			Serverlist addresses = new Serverlist();
			Draletor.ips = addresses.getIps();
			Draletor.ports = addresses.getPorts();
			for (int i=0;i<Draletor.getFriendsData().size();i++) {
				Draletor.getFriendsData().get(i).setAddress("");
				Draletor.getFriendsData().get(i).setServer("");
				Draletor.getFriendsData().get(i).setStatus(false);
			}
			for (int i=0;i<Draletor.ips.size();i++){
				startAdd(i);			
			}
		} catch (Exception e) {
			setStatus("Failed to receive serverlist. Probably no internet connection.");
		}
	}
}
