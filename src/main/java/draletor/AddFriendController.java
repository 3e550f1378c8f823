/*
 * Backs the add-friend dialog. OK validates both fields, checks the login ID against a remote
 * member page, and only then appends a new Friend to the shared friends list and closes the stage.
 * Failures are shown in the main window's static status label, not in the dialog. The caller
 * passes in the stage beforehand and reads isOkClicked afterwards to decide whether to refresh and
 * save.
 */
package draletor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import draletor.model.Friend;

public class AddFriendController {
	@FXML private TextField dploginField;
	@FXML private TextField nameField;
	private Stage dialogStage;
	/**
	 * Stays false on cancel or failed validation, which is how the caller tells a confirmed add
	 * from a dismissed dialog.
	 */
	private boolean okClicked = false;

	@FXML
	private void initialize() {
	}

	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	public boolean isOkClicked() {
		return okClicked;
	}

	@FXML
	private void handleOk() {
		if (isInputValid()) {
			String dplogin = dploginField.getText();
			String name = nameField.getText();

			okClicked = true;
			dialogStage.close();
			
			Friend newFriend = new Friend(dplogin, name);
			Draletor.getFriendsData().add(newFriend);
		}
	}

	@FXML
	private void handleCancel() {
		dialogStage.close();
	}

	private boolean isInputValid() {
		String errorMessage = "";

		if (dploginField.getText() == null || dploginField.getText().length() == 0) {
			errorMessage += "No valid DPLogin ID! ";
		}
		if (nameField.getText() == null || nameField.getText().length() == 0) {
			errorMessage += "No valid name! ";
		}
		// The remote lookup runs first. The length test then keeps an empty ID, already reported
		// above, from adding a second message.
		if (!dploginExists(dploginField.getText()) && dploginField.getText().length() != 0) {
			errorMessage += "This DPLogin ID doesn't exist! ";
		}

		if (errorMessage.length() == 0) {
			return true;
		} else {
			// Show the error message.
			DraletorController.setStatus(errorMessage);
			return false;
		}
	}
	
	/**
	 * Check if the DPLogin ID exists.
	 */
	private boolean dploginExists(String dploginid) {
		InputStream is = null;
		try {
			URL url = new URL("http://dplogin.com/index.php?action=viewmember&playerid="+dploginid);
			is = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				// A page counts as an existing member if any line contains this marker. End of
				// stream, a bad URL or any I/O error all fall through to false.
				if (line.contains("registered:")) {
					return true;
				}
			}
		} catch (MalformedURLException mue) {
		} catch (IOException ioe) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
			}
		}
		return false;
	}
}
