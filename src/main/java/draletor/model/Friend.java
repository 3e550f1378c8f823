/*
 * Holds a tracked player's login id, display name, server, online status and address, and loads
 * the nicknames registered to that login from the dplogin.com member page on a background thread
 * that the constructor starts. The thread clears the nick list and adds each comma-separated
 * registered name. If the page names an active clan, it reads the clan page on the same thread and
 * appends a copy of every nick collected so far, prefixed with the clan tag reduced to lowercase
 * letters and digits. Callers share the same list through getNicks, so they can see it empty or
 * partly filled until the load ends.
 */
package draletor.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Friend {

    /**
     * Kept as text for the member URL and toString; getDplogin parses it, which throws
     * NumberFormatException if it is not an integer.
     */
    private final String dplogin;
    private String name;
    private ArrayList<String> nicks = new ArrayList<String>();
    private String server = "";
    private String status = "Offline";
    private String address = "";

    public Friend(String dplogin, String name) {
        this.dplogin = dplogin;
        this.name = name;
        // Every new Friend starts a network fetch at once, so nicks fills in after construction
        // returns.
        startLoadNicks();
    }

    public int getDplogin() {
        return Integer.parseInt(dplogin);
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Only these two strings are ever stored, and getStatus hands them back as they are.
     */
    public void setStatus(boolean online) {
        if (online) {
            status = "Online";
        } else {
            status = "Offline";
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return dplogin;
    }

    /**
     * Returns the live list that the loader thread writes into, not a copy.
     */
    public ArrayList<String> getNicks() {
        return nicks;
    }

    /**
     * Can be called again to reload, since the thread clears the list before fetching.
     */
    public void startLoadNicks() {
        new Thread() {

            @Override
            public void run() {
                InputStream is = null;
                nicks.clear();
                try {

                    URL url = new URL("http://dplogin.com/index.php?action=viewmember&playerid=" + dplogin);
                    is = url.openStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Strips the label markup for both the plural and the singular heading,
                        // then splits on commas, so "Abc, Def" adds "Abc" and "Def".
                        if (line.contains("registered:")) {
                            line = line.replace("<tr><td><b class=\"faqtitle\">Names registered:</b></td><td>", "");
                            line = line.replace("<tr><td><b class=\"faqtitle\">Name registered:</b></td><td>", "");
                            line = line.replace("</td></tr>", "");
                            line = line.trim();
                            String[] nicknames = line.split(",");
                            for (int i = 0; i < nicknames.length; i++) {
                                nicks.add(nicknames[i].trim());
                            }
                        }
                        if (line.contains("Active Clan:")) {
                            // seq[3] is the second double-quoted value on the line, which is
                            // joined to the site root as the clan page path.
                            String[] seq = line.split("\"");
                            String link = "http://dplogin.com" + seq[3];
                            // Runs in order on the same thread, so only nicks already added from
                            // earlier lines get a clan-prefixed copy.
                            getClanNicks(link);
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
                        // ignored
                    }

                }
            }
        }.start();
    }

    private void getClanNicks(String link) {
        InputStream is = null;
        try {

            URL url = new URL(link);
            is = url.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("Tag:")) {
                    line = line.replace("<tr><td><b class=\"faqtitle\">Clan Tag:</b></td><td>", "");
                    line = line.replace("</td></tr>", "");
                    // The size is taken before appending, so the loop prefixes only the original
                    // nicks. Without it the loop would keep reaching the entries it adds itself
                    // and would not end.
                    int length = nicks.size();
                    line = line.replace("&gt;", "");
                    line = line.replace("&lt;", "");
                    line = line.replace("^", "");
                    // For example "&lt;ABC&gt;^1" becomes "ABC1" after the entity and caret
                    // removal, then "abc1" here, and a nick "Foo" gains the entry "abc1Foo".
                    line = line.toLowerCase().replaceAll("[^a-zA-Z^\\d]", "");
                    line = line.trim();

                    for (int i = 0; i < length; i++) {

                        nicks.add(line + nicks.get(i));
                    }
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
                // ignored
            }

        }

    }
}
