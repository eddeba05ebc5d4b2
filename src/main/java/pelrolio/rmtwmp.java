/*
 * Starts a helper program on Windows and sends it text commands over a local TCP socket.
 * startRmtwmp runs only when the adv value RMTWMP is ON, launches the program, waits four seconds
 * and then connects. sendData writes raw strings over that link, and closeRmtwmp sends a stop
 * request and closes it. The flag, socket and writer are static, so all instances share one link.
 */
package pelrolio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class rmtwmp {

    public final static int RMTWMP_Port = 45454;
    /**
     * isWorkingLocal is true from the moment a start is attempted until close or a failed connect.
     */
    static boolean isWorkingLocal = false, isRmtwmpWorking = false;
    Runtime rt = Runtime.getRuntime();
    String s_rmtwmp = "rmtwmp.exe";
    String os = System.getProperty("os.name").toLowerCase();
    static BufferedWriter wr = null;
    static Socket socket = null;
    adv ad = new adv();

    public boolean isWorking() {
        return isWorkingLocal;
    }

    public void closeRmtwmp() {
        try {
            // When no start has set the flag, nothing is sent and the socket, if any, stays open.
            if (isWorkingLocal == true) {
                isWorkingLocal = false;

                // Send "stopsoftware" to WMP
                if (socket != null) {
                    try {
                        // A new writer is wrapped around the same socket, and closing it also
                        // closes the socket's output stream.
                        wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                        wr.write("GET /do.asp?action=stopsoftware&wmpstatus=ok HTTP/1.1");
                        wr.flush();
                        wr.close();
                    } finally {
                        socket.close();
                        wr = null;
                    }
                }

            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void startRmtwmp() {
        if (ad.getMsg("RMTWMP").equalsIgnoreCase("ON")) {
            try {
                if (isWorkingLocal == false) {
                    // The flag is set before launching, so repeated calls do nothing while it
                    // stays true; a failed start clears it, so the next call tries again.
                    isWorkingLocal = true;
                    // On other systems the flag is still set but nothing is launched, so wr stays
                    // null and sendData writes nothing.
                    if (os.contains("windows")) {
                        rt.exec(s_rmtwmp);
                        // Fixed wait so the launched program can open its port; a slower start
                        // makes the connect fail.
                        Thread.sleep(4000);
                        socket = new Socket("127.0.0.1", RMTWMP_Port);
                        wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    }
                }
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                isWorkingLocal = false;
                ex.printStackTrace();
            }
        }
    }

    /**
     * Deletes rmtwmp.wml on every call, even when no link is open.
     */
    public void sendData(String sMsg) {
        File f = new File("rmtwmp.wml");
        f.delete();

        try {
            if (wr != null) {
                wr.write(sMsg);
                wr.flush();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
