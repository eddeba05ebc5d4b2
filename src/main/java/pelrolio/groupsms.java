/*
 * The field starts with an empty model of its own. setSMSModel swaps in the caller's model, so
 * later additions land in that shared list.
 */
package pelrolio;

import javax.swing.DefaultListModel;

/**
 * Group SMS. Holds the outgoing SMS queue that WebServer shares with frmChat.
 */
public class groupsms {

    DefaultListModel SMSModel = new DefaultListModel();

    public void setSMSModel(DefaultListModel localModel) {
        SMSModel = localModel;
    }
}
