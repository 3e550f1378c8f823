package draletor.util;

import java.util.Comparator;

import draletor.model.Player;

/**
 * Sorts Red players first, then Blue, then any other team, with Connecting players last.
 */
public class TeamComparator implements Comparator<Player> {

    @Override
    public int compare(Player o1, Player o2) {
        if (o1.getPlayerteam().equals(o2.getPlayerteam())) {
            return 0;
        }
        // Red and Connecting are tested together, so a Red player against a Connecting one gives
        // -1 in one order and 1 in the other, which keeps the order consistent.
        if (o1.getPlayerteam().equals("Red") || o2.getPlayerteam().equals("Connecting")) {
            return -1;
        }
        if (o2.getPlayerteam().equals("Red") || o1.getPlayerteam().equals("Connecting")) {
            return 1;
        }
        if (o1.getPlayerteam().equals("Blue")) {
            return -1;
        }
        if (o2.getPlayerteam().equals("Blue")) {
            return 1;
        }
        return 0;

    }
}
