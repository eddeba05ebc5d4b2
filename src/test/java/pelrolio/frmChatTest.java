/*
 * Drives frmChat as a user would. find walks the component tree depth-first and returns the first
 * match, and click sends a synthetic MOUSE_CLICKED on the event thread. The test types a nick,
 * sends six lines, and then checks the log list, the cleared input box and chatnow.wml. It expects
 * that page to keep only the last five lines, write < as &lt; and double $.
 */
package pelrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The chat window, used through its own buttons.
 */
public class frmChatTest {

    /**
     * Returns the first component of the type below c, with the given text when text is not null.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            // text is compared through AbstractButton.getText, so a text should be passed only
            // when type is a button class.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            // Every Swing component is a Container, so the search descends everywhere, and the
            // first match in depth-first order wins.
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the button labelled text, as the mouse does, on the Swing event thread.
     */
    static void click(final Container c, String text, boolean wait) throws Exception {
        final AbstractButton button = find(c, AbstractButton.class, text);
        Runnable click = new Runnable() {
            public void run() {
                // Only MOUSE_CLICKED is sent, without press and release, so the click reaches
                // mouse listeners but does not arm the button model or fire action listeners.
                button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, 5, 5, 1, false));
            }
        };
        // wait is false for buttons whose handler opens a modal dialog, because invokeAndWait
        // would not return until that dialog closed.
        if (wait) {
            EventQueue.invokeAndWait(click);
        } else {
            EventQueue.invokeLater(click);
        }
    }

    @Test
    public void sendPublishesTheLastFiveLinesEscaped() throws Exception {
        final frmChat[] chat = new frmChat[1];
        // The frame is built and shown on the event thread.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                chat[0] = new frmChat();
                chat[0].setChatVisible(true);
            }
        });
        find(chat[0], JTextField.class, null).setText("Ann");
        // Six lines are sent so that the first drops out of the five the page keeps.
        String[] sent = {"line 1", "line 2", "line 3", "line 4", "line 5", "a<b $5"};
        for (String text : sent) {
            find(chat[0], JTextArea.class, null).setText(text);
            click(chat[0], "Send Message", true);
        }

        JList log = find(chat[0], JList.class, null);
        Object last = log.getModel().getElementAt(log.getModel().getSize() - 1);
        // The log holds the raw text behind the nick and the time, with no escaping.
        assertTrue(last.toString(), last.toString().matches("Ann: \\d\\d:\\d\\d a<b \\$5"));
        assertEquals("", find(chat[0], JTextArea.class, null).getText());

        String page = new String(Files.readAllBytes(Paths.get("chatnow.wml")), "UTF8");
        assertFalse(page, page.contains("line 1"));
        assertTrue(page, page.matches("(?s).*Ann: \\d\\d:\\d\\d line 2<br/>.*line 5<br/>.*Ann: \\d\\d:\\d\\d a&lt;b \\$\\$5<br/>.*"));
        assertTrue(page, page.contains("<a href=\"chatnow.wml\">"));
    }
}
