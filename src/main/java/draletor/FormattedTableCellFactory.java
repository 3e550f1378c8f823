/*
 * Builds table cells that carry a CSS style class chosen from the team of the row's Player, so a
 * stylesheet can colour players by team. On each update the cell first drops all six team classes,
 * because cells are reused across rows and would otherwise keep an earlier player's colour. It
 * then adds the class for the current team and shows item.toString, or blank text for null.
 */
package draletor;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import draletor.model.Player;

public class FormattedTableCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {
	@Override
	public TableCell<S, T> call(final TableColumn<S, T> column) {
		TableCell<S, T> cell = new TableCell<S, T>() {
			@SuppressWarnings("unchecked")
			@Override
			protected void updateItem(Object item, boolean empty) {
				String blueStyle = "blue";
				String redStyle = "red";
				String purpleStyle = "purple";
				String yellowStyle = "yellow";
				String observerStyle = "observer";
				String connectingStyle = "connecting";
				String cssStyle="";
				Player player = null;

				// A cell can be updated before it is attached to a row, in which case no player is
				// read.
				if (this.getTableRow() != null) {
					player = (Player) this.getTableRow().getItem();
				}
				this.getStyleClass().remove(blueStyle);
				this.getStyleClass().remove(redStyle);
				this.getStyleClass().remove(purpleStyle);
				this.getStyleClass().remove(yellowStyle);
				this.getStyleClass().remove(observerStyle);
				this.getStyleClass().remove(connectingStyle);

				super.updateItem((T) item, empty);
				
				if (player != null) {
					
					switch (player.getPlayerteam()) {
					case "Red": cssStyle = redStyle; break;
					case "Blue": cssStyle = blueStyle; break;
					case "Yellow": cssStyle = yellowStyle; break;
					case "Purple": cssStyle = purpleStyle; break;
					case "Observer": cssStyle = observerStyle; break;
					case "Connecting": cssStyle = connectingStyle; break;
					}
				}
				
				this.getStyleClass().add(cssStyle);

				if (item != null) {
					setText(item.toString());
				} else {
					setText("");
				}
			}
		};
		return cell;
	}
}
