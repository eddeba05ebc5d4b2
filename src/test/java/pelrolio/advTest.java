/*
 * Loads adv's data once through Loadfile from the stub server that AdvStub sets as proxy. The
 * tests then check getMsg on keyed text, AddBannerToFile on index.wml, and howManyRegisterUsers.
 * The getMsg test swaps the private static localFile by reflection and restores the loaded text in
 * a finally block, because the other tests read the same static.
 */
package pelrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * adv's keyed data, banner links and user count, read from the stand-in for the maker's server.
 */
public class advTest {

    @BeforeClass
    public static void load() throws Exception {
        AdvStub.start();
        new adv().Loadfile();
    }

    @Test
    public void getMsgReadsTheTextBetweenTheMarkers() throws Exception {
        Field data = adv.class.getDeclaredField("localFile");
        data.setAccessible(true);
        String loaded = (String) data.get(null);
        try {
            // The lower-case key link still finds LINKSTART…LINKEND, and &amp; comes back as &.
            data.set(null, "LINKSTARTa?b=1&amp;c=2LINKENDEMPTYSTARTEMPTYEND");
            assertEquals("a?b=1&c=2", new adv().getMsg("link"));
            assertEquals("", new adv().getMsg("EMPTY"));
            // An empty section and a missing key both give "".
            assertEquals("", new adv().getMsg("MISSING"));
        } finally {
            data.set(null, loaded);
        }
    }

    @Test
    public void bannerLinksGoAroundTheWmlPage() throws Exception {
        assertEquals("temppage.wml", new adv().AddBannerToFile("index.wml"));
        String page = new String(Files.readAllBytes(Paths.get("temppage.wml")), "UTF8");
        assertTrue(page, page.matches("(?s).*<p align=\"left\"><br/>\r"
                + "<a href=\"http://www.defhost.example/wap/top.wml\">Top link</a><br/>\r"
                + "<a href=\"chat.wml\">.*\r"
                + "<a href=\"http://www.defhost.example/wap/index.wml\">Bottom link</a><br/>\r</p>\r.*"));
        // A path that does not end in .wml comes back unchanged.
        assertEquals("../README.md", new adv().AddBannerToFile("../README.md"));
        // a missing page leaves temppage.wml empty, and no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 5; i++) {
            assertEquals("temppage.wml", new adv().AddBannerToFile("missing.wml"));
        }
        assertEquals(open, new File("/proc/self/fd").list().length);
        assertEquals(0, new File("temppage.wml").length());
    }

    @Test
    public void countsTheRegisteredUsers() throws Exception {
        assertEquals("3", new adv().howManyRegisterUsers());
        // A port that was bound and then closed refuses connections, so the count request fails
        // and gives "0".
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        closed.close();
        try {
            assertEquals("0", new adv().howManyRegisterUsers());
        } finally {
            // The proxy port is restored so that later tests reach the stub again.
            System.setProperty("http.proxyPort", Integer.toString(AdvStub.port));
        }
    }
}
