/*
 * Checks DPServer's query against a UDP socket on a free loopback port that a thread answers once
 * with a fixed reply, then against a port with nothing listening.
 */
package draletor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * DPServer's status query, against a game server made up in the test.
 */
public class DPServerTest {

    @Test
    public void queryReadsServerinfoPlayersAndTeams() throws Exception {
        try (DatagramSocket game = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The thread checks the request bytes and replies to the sender's address, so the
            // reply reaches DPServer's own socket.
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[64], 64);
                    game.receive(request);
                    assertEquals("\377\377\377\377status\n", new String(request.getData(), 0, request.getLength(), StandardCharsets.ISO_8859_1));
                    // Team keys list player line indexes: !3 makes red one Red, !2 makes blue one
                    // Blue and !1 makes watcher Observer, while newbie at index 0 is in no team.
                    byte[] reply = ("\377\377\377\377print\n\\hostname\\Test server\\mapname\\airtime\\maxclients\\16\\needpass\\1\\pr\\!3\\pb\\!2\\po\\!1\n"
                            + "1 99 \"newbie\"\n0 35 \"watcher\"\n5 40 \"blue one\"\n2 61 \"red one\"\n").getBytes(StandardCharsets.ISO_8859_1);
                    game.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();
            DPServer server = new DPServer("127.0.0.1", game.getLocalPort());
            assertTrue(server.received());
            assertEquals("127.0.0.1:" + game.getLocalPort() + " Test server airtime 4 / 16 Yes", server.getAddress() + " "
                    + server.getServername() + " " + server.getMap() + " " + server.getPlayers() + " " + server.getPassword());
            assertEquals("", server.getInfo("location"));
            // Expected in TeamComparator order, Red, Blue, Observer, then the unassigned player,
            // whose team reads Connecting.
            assertEquals("red one 2 61 Red, blue one 5 40 Blue, watcher 0 35 Observer, newbie 1 99 Connecting", server.getPlayerlist().stream()
                    .map(player -> player.getPlayername() + " " + player.getKills() + " " + player.getPing() + " " + player.getPlayerteam())
                    .collect(Collectors.joining(", ")));
        }
        // Nothing answers on a port just closed.
        int port;
        try (DatagramSocket closed = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // The socket is closed before the query, so no reply comes within the one-second timeout
        // and received stays false.
        assertFalse(new DPServer("127.0.0.1", port).received());
    }
}
