/*
 * Serves one HTTP request per connection from a pool of worker threads. WebServer passes a socket
 * through setSocket, which wakes the thread waiting in run; run then calls handleClient and puts
 * the worker back into the shared threads vector. handleClient reads the request line, sends any
 * query's msg to the chat window and hands /do.asp to the media-player helper. Anything else is
 * answered with a file from curDir, read through ADV.AddBannerToFile under a lock on adv.class.
 * send writes every reply as HTTP/1.0, and the socket is always closed when handleClient ends.
 */
package pelrolio;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Handles the connections that WebServer hands it, one at a time: serves the requested file of
 * the working folder, with banner links added to .wml pages.
 */
class Worker extends WebServer implements HttpConstants, Runnable {

    /**
     * The connection to handle; null while the worker is idle.
     */
    private Socket s = null;

    /**
     * Hands this worker a connection and wakes it.
     */
    synchronized void setSocket(Socket s) {
        this.s = s;
        // notify needs this object's monitor. run holds that monitor for its whole loop, so this
        // call blocks while the worker is busy and only gets through once run waits again.
        notify();
    }

    /**
     * After each connection the worker goes back into threads as idle while that pool holds fewer
     * than workers; otherwise it ends, as the additional worker does.
     */
    public synchronized void run() {
        while (true) {
            // The loop rechecks s after every wakeup, so a spurious wakeup sends the worker
            // straight back to waiting.
            while (s == null) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // An interrupt while idle ends the thread, and the worker does not rejoin the
                    // pool.
                    return;
                }
            }
            try {
                handleClient();
            } catch (Exception ex) {
                // A failing connection, such as a read timeout, is only logged, so the worker
                // stays usable for the next socket.
                ex.printStackTrace();
            }
            // s is cleared before the worker rejoins the pool, so the wait loop blocks until
            // setSocket hands over the next connection.
            s = null;
            // The size check and the add run under one lock on threads. Otherwise two finishing
            // workers could both see room for the last free place.
            synchronized (threads) {
                // With workers = 5 and five idle workers already in threads, this worker returns
                // and its thread ends. With four, it rejoins as the fifth.
                if (threads.size() >= workers) {
                    return;
                }
                threads.addElement(this);
            }
        }
    }

    /**
     * Answers one GET request and closes the socket. "/" means homepage; a missing file or a
     * folder gets 404, any other method 405. /do.asp is no file: it is handed to wmp.
     */
    void handleClient() throws Exception {
        // timeout bounds every blocking read. A client that sends nothing makes readLine throw,
        // and the finally still closes the socket.
        s.setSoTimeout(timeout);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
        PrintStream ps = new PrintStream(s.getOutputStream());
        try {
            String request = in.readLine();
            // the headers are read too, so that closing the socket does not reset the reply
            String header = request;
            while (header != null && header.length() > 0) {
                header = in.readLine();
            }
            // null means the client closed the connection before sending a line, so nothing is
            // written back.
            if (request == null) {
                return;
            }
            String[] parts = request.split(" ");
            // split always returns at least one element, so parts[0] exists. A request of just
            // "GET", or an empty line, gets 405 too.
            if (!parts[0].equals("GET") || parts.length < 2) {
                sendError(ps, HTTP_BAD_METHOD, "Method Not Allowed");
                return;
            }
            String path = parts[1];
            // The query is cut off before the path is decoded, so a %3F in a file name stays part
            // of the name. For example, /chatnow.wml?nick=Ann&msg=Hi%20there adds Ann's line and
            // then serves /chatnow.wml.
            int ind = path.indexOf('?');
            if (ind >= 0) {
                addChatMessage(path.substring(ind + 1));
                path = path.substring(0, ind);
            }
            path = URLDecoder.decode(path, "UTF8");
            if (path.equals("/do.asp")) {
                // a media player command goes to the helper as the request line that came
                wmp.startRmtwmp();
                wmp.sendData(request);
                send(ps, HTTP_NO_CONTENT, "No Content", null, null);
                return;
            }
            if (path.equals("/")) {
                path = homepage;
            }

            // java.io.File joins a child that starts with / onto the parent, so "/index.wml" is
            // looked up inside curDir.
            File f = new File(curDir, path);
            // isFile is false both for folders and for missing paths, so both get 404.
            if (!f.isFile()) {
                sendError(ps, HTTP_NOT_FOUND, "Not Found");
                return;
            }
            String ct = URLConnection.guessContentTypeFromName(f.getName());
            // A .wml suffix in any letter case overrides the guessed type, and any name with no
            // guess is sent as text/plain.
            if (f.getName().toUpperCase().endsWith(".WML")) {
                ct = "text/vnd.wap.wml";
            } else if (ct == null) {
                ct = "text/plain";
            }
            // a .wml page is sent as the copy that carries the banner links; every worker writes
            // that copy to the one temppage.wml, so writing and reading it is one step
            byte[] body;
            synchronized (adv.class) {
                // AddBannerToFile returns the path to read, which can differ from f's, so f is
                // replaced before its bytes are read.
                f = new File(ADV.AddBannerToFile(f.getPath()));
                body = Files.readAllBytes(f.toPath());
            }
            send(ps, HTTP_OK, "OK", ct, body);
        } finally {
            s.close();
        }
    }

    /**
     * A query with a non-empty msg is the phone user's line: it goes into the chat window, which
     * is shown so that the PC user can answer. Both happen on the Swing event thread before the
     * page is served, so chatnow.wml already holds the line. An empty nick becomes "Mobile".
     */
    private void addChatMessage(String query) throws Exception {
        String nick = "", msg = "";
        for (String pair : query.split("&")) {
            // The limit of 2 keeps any further = inside the value. Pairs with no = are skipped,
            // and a repeated nick or msg replaces the earlier value.
            String[] nv = pair.split("=", 2);
            if (nv.length == 2 && nv[0].equals("nick")) {
                nick = URLDecoder.decode(nv[1], "UTF8");
            } else if (nv.length == 2 && nv[0].equals("msg")) {
                msg = URLDecoder.decode(nv[1], "UTF8");
            }
        }
        if (msg.length() > 0) {
            // user and text are final copies so that the anonymous Runnable can read them.
            final String user = nick.length() > 0 ? nick : "Mobile", text = msg;
            // invokeAndWait blocks this worker until the event thread has run both calls, so the
            // page is served only after the chat holds the line.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    chat.add_msg(user, text);
                    chat.setChatVisible(true);
                }
            });
        }
    }

    private void sendError(PrintStream ps, int code, String text) throws IOException {
        // The status text doubles as the plain-text body. For example, 404 sends "Not Found" with
        // Content-Length 9.
        send(ps, code, text, "text/plain", text.getBytes());
    }

    /**
     * Writes an HTTP/1.0 reply; with a null body only the status line is sent.
     */
    private void send(PrintStream ps, int code, String text, String ct, byte[] body) throws IOException {
        // Line ends are written as \r\n explicitly, because println would use the platform's
        // separator.
        ps.print("HTTP/1.0 " + code + " " + text + "\r\n");
        if (body != null) {
            ps.print("Content-Type: " + ct + "\r\n");
            // Content-Length counts the body's bytes, not its characters.
            ps.print("Content-Length: " + body.length + "\r\n");
        }
        // The blank line ends the header block even without a body, as in 204 No Content.
        ps.print("\r\n");
        if (body != null) {
            ps.write(body);
        }
        // The flush pushes the reply out before handleClient's finally closes the socket.
        ps.flush();
    }
}
