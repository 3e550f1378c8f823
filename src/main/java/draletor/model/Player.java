/*
 * Holds one player's nick, kills and ping as text, plus a team name that can change and reads as
 * "Connecting" until a team is set.
 */
package draletor.model;

public class Player {

    private final String nick;
    private final String kills;
    private final String ping;
    private String team = "No team";

    public Player(String nick, String kills, String ping) {
        this.nick = nick;
        this.kills = kills;
        this.ping = ping;
    }

    public String getPlayername() {
        return nick;
    }

    public String getKills() {
        return kills;
    }

    public String getPing() {
        return ping;
    }

    public void setTeam(String colour) {
        team = colour;
    }

    public String getPlayerteam() {
        // The comparison ignores case, so both the default and any "No Team" spelling report
        // "Connecting", the label that TeamComparator sorts last.
        if (team.toLowerCase().equals("no team")) {
            return ("Connecting");
        } else {
            return team;
        }
    }

    @Override
    public String toString() {
        return nick;
    }
}
