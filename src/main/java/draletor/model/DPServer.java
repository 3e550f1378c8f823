/*
 * Queries one game server over UDP as soon as it is constructed, so each new DPServer can block
 * for about a second. query sends one status request, times the reply for the ping, reads the
 * backslash-separated info into a map and one Player per later line, sets teams from the team
 * index keys and sorts the list with TeamComparator. Without a reply, received stays false and
 * getInfo gives "" for every key.
 */
package draletor.model;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import draletor.util.TeamComparator;

/**
 * A Paintball 2 server, asked for its status with the Quake 2 out-of-band query.
 */
public class DPServer {

    /**
     * Each team's info key and the team name its players get; a later entry overwrites an earlier
     * one if an index is listed under two keys.
     */
    private static final String[][] TEAMS = {{"pr", "Red"}, {"pb", "Blue"}, {"py", "Yellow"}, {"pp", "Purple"}, {"po", "Observer"}};

    private final String ip;
    private final int port;
    private final HashMap<String, String> info = new HashMap<String, String>();
    private final ArrayList<Player> playerlist = new ArrayList<Player>();
    private boolean received = false;
    private int ping;

    public DPServer(String ip, int port) {
        this.ip = ip;
        this.port = port;
        query();
    }

    private void query() {
        byte[] request = "\377\377\377\377status\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] buffer = new byte[65535];
        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        try (DatagramSocket socket = new DatagramSocket()) {
            // A silent server makes receive throw after one second, which ends query with received
            // false and nothing parsed.
            socket.setSoTimeout(1000);
            long sent = System.currentTimeMillis();
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(ip), port));
            socket.receive(reply);
            ping = (int) (System.currentTimeMillis() - sent);
            received = true;
        } catch (IOException e) {
            return;
        }
        // The reply: \377\377\377\377print, a line of \key\value pairs, then a line per player.
        String[] lines = new String(buffer, 0, reply.getLength(), StandardCharsets.ISO_8859_1).split("\n");
        // The info line starts with a backslash, so pairs[0] is empty and keys sit at odd indexes:
        // \hostname\Test server gives put(hostname, Test server), and a key without a value is
        // dropped.
        String[] pairs = lines.length > 1 ? lines[1].split("\\\\") : new String[0];
        for (int i = 1; i + 1 < pairs.length; i += 2) {
            info.put(pairs[i], pairs[i + 1]);
        }
        // Each line is kills, ping, then the quoted name; split stops at three parts so names keep
        // their spaces: 2 61 "red one" becomes Player(red one, 2, 61).
        for (int i = 2; i < lines.length; i++) {
            String[] seq = lines[i].split(" ", 3);
            playerlist.add(new Player(seq[2].replace("\"", ""), seq[0], seq[1]));
        }
        // The team keys hold !-separated indexes of the player lines.
        for (String[] team : TEAMS) {
            // A value like !3 splits into "" and 3; the empty part is skipped and the player at
            // list index 3, the fourth line, gets the team.
            for (String index : getInfo(team[0]).split("!")) {
                if (index.length() != 0) {
                    playerlist.get(Integer.parseInt(index)).setTeam(team[1]);
                }
            }
        }
        Collections.sort(playerlist, new TeamComparator());
    }

    public boolean received() {
        return received;
    }

    public String getAddress() {
        return ip + ":" + port;
    }

    public String getInfo(String key) {
        return info.getOrDefault(key, "");
    }

    public String getServername() {
        return getInfo("hostname");
    }

    public String getMap() {
        return getInfo("mapname");
    }

    public String getMode() {
        return getInfo("gamename");
    }

    public String getPlayers() {
        return playerlist.size() + " / " + getInfo("maxclients");
    }

    public int getPing() {
        return ping;
    }

    public String getPassword() {
        // A needpass of "" or 0 reads as No, anything else, such as 1, as Yes.
        return getInfo("needpass").matches("0?") ? "No" : "Yes";
    }

    public ArrayList<Player> getPlayerlist() {
        return playerlist;
    }
}
