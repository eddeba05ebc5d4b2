/*
 * displayURL picks the launcher from the os.name property: rundll32's FileProtocolHandler when the
 * name contains "windows" in any letter case, and xdg-open otherwise. A launcher that fails to
 * start only prints its stack trace.
 */
package pelrolio;

import java.io.IOException;

/**
 * Opens a URL in the desktop's browser.
 */
public class BrowserControl {

    public static void displayURL(String url) {
        try {
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } else {
                Runtime.getRuntime().exec(new String[] {"xdg-open", url});
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
