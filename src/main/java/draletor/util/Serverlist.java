/*
 * Downloads the dplogin.com server list when constructed and splits each entry into an ip list and
 * a port list that share indexes. It reads at most 100 lines and keeps those that come more than
 * two lines before the first line equal to "X". Each kept line is parsed as host:port. A read
 * failure is rethrown as UncheckedIOException, so the constructor fails, while a malformed URL is
 * only printed.
 */
package draletor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Serverlist {

    /**
     * Parallel to ports: the entry at index i of each list comes from the same line.
     */
    private final ArrayList<String> ips = new ArrayList<String>();
    private final ArrayList<String> ports = new ArrayList<String>();

    public Serverlist() {
        getServerlist();
    }

    public ArrayList<String> getIps() {
        return ips;
    }

    public ArrayList<String> getPorts() {
        return ports;
    }

    private void getServerlist() {
        InputStream is = null;
        int index = 0;
        String[] list = new String[100];

        try {
            URL url = new URL("http://dplogin.com/serverlist.php");
            is = url.openStream();  // throws an IOException
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line;
            int counter = 0;
            // The counter is checked first, so no line is read once the 100 slots are full.
            while (counter < list.length && (line = br.readLine()) != null) {
                list[counter] = line;
                counter++;
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new UncheckedIOException(ioe);
        } finally {

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }
        index = Math.max(0, indexOf("X", list) - 2);
        String[] newList = new String[index];
        for (int i = 0; i < index; i++) {
            newList[i] = list[i];
        }
        parseAddress(newList);
    }

    /**
     * Uses only the first two colon-separated tokens of each line. A line with no colon makes the
     * second nextToken throw NoSuchElementException.
     */
    public void parseAddress(String[] list) {
        for (int i = 0; i < list.length; i++) {
            StringTokenizer st = new StringTokenizer(list[i], ":");
            ips.add(st.nextToken());
            ports.add(st.nextToken());
        }
    }

    /**
     * A linear scan that returns the first matching index or -1. A null search matches the first
     * empty slot.
     */
    public int indexOf(String search, String[] data) {
        int result = -1;
        for (int i = 0; i < data.length; i++) {
            if ((data[i] != null && data[i].equals(search))
                    || (search == null && data[i] == null)) {
                result = i;
                break;
            }
        }
        return result;
    }
}
