/*
 * A single getLocalHost call resolves the machine's own host name, and the address that name maps
 * to is returned as text. An UnknownHostException is printed rather than thrown.
 */
package pelrolio;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Finds this machine's IP address, which the chat invitation sends to the phone.
 */
public class frmGetIP {

    /**
     * Returns the local host's address as text, or "" when it can't be found.
     */
    public String getIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
