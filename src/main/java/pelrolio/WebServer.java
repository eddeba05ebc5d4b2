package pelrolio;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * A mini web server. Listens for connections on the configured port and hands
 * each connection to a pooled Worker, starting an additional Worker when none
 * is free.
 */
class WebServer implements HttpConstants {

    static {
        // adv data comes first: frmChat's constructor reads CHATBANNERURL
        new adv().Loadfile();
    }

    public static rmtwmp wmp = new rmtwmp();
    public static frmChat chat = new frmChat();
    frmGetIP getip = new frmGetIP();
    public static groupsms gsms = new groupsms();
    ESMS esms = new ESMS();
    adv ADV = new adv();
    clsTest myTest = new clsTest();
    static DefaultListModel localModel = new DefaultListModel();
    static DefaultListModel log_model = new DefaultListModel();
    clsDef objDef = new clsDef();

    /**
     * set internal PORT parameter with PORT from external classes
     */
    static int localWebPort = 80;
    
    public void setWebPort(int PORT) {
       localWebPort = PORT;
    }

    /**
     * display a line of text on the console
     */
    protected static void p(String s) {
        System.out.println(s);
    }

    /**
     * logging is disabled; only synchronizes on the log stream
     */
    protected static void log(String s) {
        synchronized (log) {
        }
    }

    //Local SMS Model to pass data to chat form
    public void setModel(DefaultListModel model) {
        localModel = model;
    }

    /**
     * holds the last ERROR message
     */
    static String localErrorMessage = "";

    /**
     * Close the WMP routine
     */
    public void closeRmtwmp() {
        wmp.closeRmtwmp();
    }

    /**
     * return the last ERROR message
     */
    public String getErrorMessage() {
        return localErrorMessage;
    }

    /**
     * clear the last error message
     */
    public void clearErrorMessage() {
        localErrorMessage = "";
    }

    /**
     * The output stream to which log entries are sent
     *
     */
    static PrintStream log = System.out;

    static Vector threads = new Vector();
    String curDir = System.getProperty("user.dir");

    static int timeout = 5000;
    static int workers = 5;
    static String homepage = "index.wml";

    /**
     * Entry point. An optional first argument replaces localWebPort; a non-numeric one makes
     * parseInt throw before any worker starts. Once bound, the accept loop never ends.
     */
    public static void main(String[] a) throws Exception {
        if (a != null && a.length > 0) {
            localWebPort = Integer.parseInt(a[0]);
        }
        // Pre-starts a fixed pool of workers, each registered in threads as idle.
        for (int i = 0; i < workers; ++i) {
            Worker w = new Worker();
            (new Thread(w, "worker #" + i)).start();
            threads.addElement(w);
        }

        ServerSocket ss;
        try {
            // On a bind failure the text is kept in localErrorMessage for getErrorMessage, and
            // main returns without accepting anything.
            ss = new ServerSocket(localWebPort);
        } catch (IOException ex) {
            ex.printStackTrace();
            localErrorMessage = ex.toString();
            return;
        }
        Socket s;

        // Both forms get the same localModel instance, so entries added by either end up in one
        // list.
        chat.setSMSModel(localModel);
        gsms.setSMSModel(localModel);

        while (true) {
            s = ss.accept();
            Worker w = null;
            // hand the connection to an idle worker, or start an additional one if none is free
            synchronized (threads) {
                // An empty pool means every pooled worker is busy. The extra worker handles this
                // one socket and is not added to threads here.
                if (threads.isEmpty()) {
                    Worker ws = new Worker();
                    ws.setSocket(s);
                    (new Thread(ws, "additional worker")).start();
                } else {
                    // Takes the oldest idle worker. The check and the removal sit under one lock
                    // on threads, so they happen as a single step.
                    w = (Worker) threads.elementAt(0);
                    threads.removeElementAt(0);
                    w.setSocket(s);
                }
            }
        }
    }
}
