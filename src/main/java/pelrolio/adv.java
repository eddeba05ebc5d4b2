/*
 * Keeps name–value text fetched from a remote text file and uses it to add links to WML pages.
 * loadFile reads the whole file into the static localFile, and getMsg cuts values out of it by
 * marker. Loadfile must run before any lookup, or every lookup returns an empty string.
 * AddBannerToFile copies a WML page into temppage.wml with link lines built from four of those
 * values. howManyRegisterUsers asks a second remote endpoint for a count.
 */
package pelrolio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

public class adv {

    clsDef objDef = new clsDef();
    private static String local_page = "";
    /**
     * Static, so text loaded through any adv object is seen by all of them, and each load appends
     * to what is already held.
     */
    private static String localFile = "";

    public void Loadfile() {
        loadFile();
    }

    /**
     * Upper-cases the name and returns the text between the first NAMESTART and the first NAMEEND;
     * the offset name.length()+5 skips the name plus the five letters of START. Example: localFile
     * "XSTARThiXEND" with name "x" gives txt_s 0 and txt_e 8, and 8 > 6, so the result is "hi".
     */
    public String getMsg(String name) {
        String msg = "";
        int txt_s = 0, txt_e = 0;

        name = name.toUpperCase();

        txt_s = localFile.indexOf(name + "START");
        txt_e = localFile.indexOf(name + "END");
        // A missing marker, an empty value, or an END found before the value would start all give
        // the empty string.
        if (txt_s >= 0 && txt_e > txt_s + name.length() + 5) {
            msg = localFile.substring(txt_s + name.length() + 5, txt_e);
            // Only &amp; is unescaped; other entities stay as they are.
            msg = msg.replace("&amp;", "&");
        } else {
            msg = "";
        }
        return msg;
    }

    /**
     * Only names whose last dot comes after the first character and whose extension is .wml, in
     * any case, are rewritten, and the result is always the fixed name temppage.wml, which each
     * call overwrites. Any other name is returned as given, and nothing is written.
     */
    public String AddBannerToFile(String fn) throws IOException {
        String fnNew = fn;
        int ind = fn.lastIndexOf('.');
        String ext = null;
        // if extension exists

        if (ind > 0) {
            ext = fn.substring(ind);
            ext = ext.toUpperCase();
        }

        if (".WML".equals(ext)) {
            fnNew = "temppage.wml";
            Writer writer = null;
            BufferedReader in = null;
            try {
                String linkText;
                String linkUrl;
                String topLinkText;
                String topLinkUrl;

                linkText = getMsg("SUPERLINKMSG");
                linkUrl = getMsg("SUPERLINKURL");
                topLinkText = getMsg("SUPERLINKTOPMSG");
                topLinkUrl = getMsg("SUPERLINKTOPURL");

                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(fnNew), "UTF8"));

                File inFile = new File(fn);

                if (inFile.exists()) {
                    String str = "";

                    in = new BufferedReader(
                            new InputStreamReader(
                            new FileInputStream(fn), "UTF8"));


                    while ((str = in.readLine()) != null) {
                        // A matching line is replaced whole: the rest of its text is not copied.
                        if (str.contains("</p>")) {
                            writer.write("<a href=\"" + linkUrl + '"' + ">" + linkText + "</a><br/>\r");
                            writer.write("</p>\r");
                        } else if (str.contains("<p align=\"left\">")) {
                            writer.write("<p align=\"left\"><br/>\r");
                            writer.write("<a href=\"" + topLinkUrl + '"' + ">" + topLinkText + "</a><br/>\r");
                        } else {
                            writer.write(str + "\r");
                        }
                    }
                }

            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // a missing page leaves temppage.wml empty; both files are closed either way
                if (in != null) {
                    in.close();
                }
                if (writer != null) {
                    writer.close();
                }
            }


        }
        return fnNew;
    }

    /**
     * Reads with the platform default charset and joins lines with no separator, so a marker split
     * across two lines still matches. Failures are printed, and localFile keeps whatever was read
     * before the failure.
     */
    private void loadFile() {
        // read from file

        try {
            URL url = new URL("http://www.defhost.example/def/def16.txt");
            String str = "";

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()));

            try {
                while ((str = in.readLine()) != null) {
                    localFile += str;
                }
            } finally {
                in.close();
            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The last line starting with $$$ wins, trimmed after the prefix, and the value is not checked
     * to be numeric.
     */
    public String howManyRegisterUsers() {
        String count = "0";

        try {

            URL url = new URL("http://www.defhost.example/reg/count_users.php");
            String str = "";

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()));

            try {
                while ((str = in.readLine()) != null) {
                    if (str.startsWith("$$$")) {
                        count = str.substring(3).trim();
                    }
                }
            } finally {
                in.close();
            }

        } catch (MalformedURLException ex) {
            // ignored; the count stays "0"
        } catch (IOException ex) {
            // ignored; the count stays "0"
        }
        return count;
    }
}
