/*
 * Runs a chat window whose messages are also published as a WML page for phone browsers. Each
 * message passes through add_msg, which stamps the time, appends it to the static log_model and
 * then calls makeFile. makeFile rebuilds chatnow.wml from the template chattemp.wml, putting the
 * newest MAXLINE log entries where the template holds its marker line. Invitations are queued as
 * text entries in the shared SMSModel list for other code to send. The banner image and its link
 * come from adv data, so that data has to be loaded before this form is built.
 */
package pelrolio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

public class frmChat extends javax.swing.JFrame {

    Locale currentLocale = Locale.getDefault();
    private String localBannerUrl = "";
    private String localBannerLink = "";
    private boolean localIsVisible = false;
    /**
     * Static, so every frmChat instance shows and publishes the same message log.
     */
    private static DefaultListModel log_model = new DefaultListModel();
    /**
     * Replaced through setSMSModel with the list the server shares with groupsms; invitations are
     * added to whichever list was set last.
     */
    static DefaultListModel SMSModel = new DefaultListModel();
    private String ChatFile = "chatnow.wml";
    private String ChatTemp = "chattemp.wml";
    adv clsAdv = new adv();
    String guest = "";
    /**
     * Number of newest log entries copied into the published page.
     */
    final int MAXLINE = 5;
    private JOptionPane dlg = new JOptionPane();
    private static String localIPP = "0.0.0.0";
    frmGetIP getip = new frmGetIP();

    public frmChat() {
        initComponents();

        txtNickname.setText("");

        // Swaps out the placeholder items that initComponents puts in the list.
        lstMsg.setModel(log_model);

        String sU = clsAdv.getMsg("CHATBANNERURL");

        try {
            // With no CHATBANNERURL value the banner label stays empty; a malformed address is
            // printed and also leaves it empty.
            if (sU.length() > 0) {
                Banner.setIcon(new javax.swing.ImageIcon(new URL(sU)));
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }





    }

    /**
     * Tracks visibility in localIsVisible, which getVisble reports; calling setVisible directly,
     * as main does, leaves that flag unchanged.
     */
    public void setChatVisible(boolean isVisible) {
        localIsVisible = isVisible;
        super.setVisible(isVisible);
    }

    public void setSMSModel(DefaultListModel localModel) {
        SMSModel = localModel;
    }

    public void setLocalIP(String ipp) {
        localIPP = ipp;
    }

    public boolean getVisble() {
        return localIsVisible;
    }

    /**
     * Only stores the locale: the button texts were already read from the resource bundle when the
     * form was built, so they do not change, and the component's own locale is not set.
     */
    public void setLocale(Locale locale) {
        currentLocale = locale;
    }

    //show current time in LOG
    public String ShowTime() {

        // Zero-pads hour and minute to two digits on a 24-hour clock, so 9:05 in the morning gives
        // "09:05" and 21:30 gives "21:30".
        GregorianCalendar cal = new GregorianCalendar();
        int hour24 = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        String hour = Integer.toString(hour24);
        String minute = Integer.toString(min);

        if (hour.length() < 2) {
            hour = "0" + hour;
        }
        if (minute.length() < 2) {
            minute = "0" + minute;
        }
        return hour + ":" + minute;
    }

    /**
     * The timestamp always goes first. When the checkbox is ticked the nickname comes before it,
     * as "Ann: 14:02 hello"; otherwise the entry is "14:02 hello".
     */
    public void add_msg(String user, String sMsg) {
        try {
            sMsg = ShowTime() + " " + sMsg;
            if (chkShowNickname.isSelected()) {
                log_model.addElement(user + ": " + sMsg);
                // Selecting the new last entry with scrolling on keeps the newest message in view.
                lstMsg.setSelectedValue(log_model.lastElement(), true);
            } else {
                log_model.addElement(sMsg);
                lstMsg.setSelectedValue(log_model.lastElement(), true);
            }
            // The page is rebuilt on every message, so chatnow.wml always holds the latest lines.
            makeFile();



        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    private void makeFile() throws IOException {
        try {
            // The output is opened, and so emptied, before the template is checked; without
            // chattemp.wml the page is left empty.
            FileOutputStream fos = new FileOutputStream(ChatFile);
            Writer writer = new OutputStreamWriter(fos, "UTF8");

            File inFile = new File(ChatTemp);
            String str = "";

            int firstLine, lastLine, cap = log_model.getSize();

            lastLine = cap;
            // Picks the last MAXLINE entries. With 7 entries, firstLine is 2 and lastLine 7, so
            // entries 2 to 6 are written; with 3 entries, firstLine would be -2 and is clamped to
            // 0, so all three are written.
            firstLine = cap - MAXLINE;

            if (firstLine < 0) {
                firstLine = 0;
                lastLine = cap;
            }

            if (inFile.exists()) {

                // The template is read with the platform default charset, while the output is
                // written as UTF-8.
                BufferedReader in = new BufferedReader(new FileReader(ChatTemp));
                while ((str = in.readLine()) != null) {
                    // Any line holding the marker is replaced in full, and a template with more
                    // than one such line repeats the block at each of them.
                    if (str.contains("XXXXXXXXXX")) {
                        // the placeholder line is replaced by the last log lines
                        for (int i = firstLine; i < lastLine; i++) {
                            // Each entry is escaped for WML and followed by a blank break line;
                            // all lines end with a bare carriage return.
                            writer.write(escapeWml(String.valueOf(log_model.get(i))) + "<br/>" + "\r");
                            writer.write("<br/>\r");
                        }
                    } else {
                        writer.write(str + "\r");
                    }
                }
                in.close();
            }

            writer.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Escapes the XML specials, and doubles '$' because WML reads $ as a variable reference and
     * "$$" as a literal dollar. "a<b $5" becomes "a&lt;b $$5".
     */
    private static String escapeWml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '$': sb.append("$$"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        lstMsg = new javax.swing.JList();
        jScrollPane2 = new javax.swing.JScrollPane();
        txtMsg = new javax.swing.JTextArea();
        btnExit = new javax.swing.JButton();
        btnSendMessage = new javax.swing.JButton();
        btnClearLog = new javax.swing.JButton();
        Banner = new javax.swing.JLabel();
        btnClear = new javax.swing.JButton();
        txtNickname = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        chkShowNickname = new javax.swing.JCheckBox();
        btnInviteToChat = new javax.swing.JButton();

        setTitle("Private Chat");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder items only; the constructor replaces this model with log_model.
        lstMsg.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(lstMsg);

        txtMsg.setColumns(20);
        txtMsg.setFont(new java.awt.Font("Arial", 0, 14));
        txtMsg.setLineWrap(true);
        txtMsg.setRows(3);
        txtMsg.setWrapStyleWord(true);
        txtMsg.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                txtMsgKeyTyped(evt);
            }
        });
        jScrollPane2.setViewportView(txtMsg);

        btnExit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pelrolio/pics/24x24/shadow/bullet_square_yellow.png"))); // NOI18N
        // Button texts come from the pelrolio/properties bundle for currentLocale as it is when
        // the form is built; a missing key throws MissingResourceException and the form is not
        // built.
        btnExit.setText(java.util.ResourceBundle.getBundle("pelrolio/properties", currentLocale).getString("Exit"));
        btnExit.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                btnExitMouseClicked(evt);
            }
        });

        btnSendMessage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pelrolio/pics/24x24/shadow/bullet_triangle_green.png"))); // NOI18N
        btnSendMessage.setText(java.util.ResourceBundle.getBundle("pelrolio/properties", currentLocale).getString("Send_Message"));
        btnSendMessage.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                btnSendMessageMouseClicked(evt);
            }
        });

        btnClearLog.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pelrolio/pics/24x24/shadow/bullet_ball_red.png"))); // NOI18N
        btnClearLog.setText(java.util.ResourceBundle.getBundle("pelrolio/properties", currentLocale).getString("Clear_Log"));
        btnClearLog.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                btnClearLogMouseClicked(evt);
            }
        });

        Banner.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        Banner.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        Banner.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                BannerMouseClicked(evt);
            }
        });

        btnClear.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pelrolio/pics/24x24/shadow/bullet_ball_red.png"))); // NOI18N
        btnClear.setText(java.util.ResourceBundle.getBundle("pelrolio/properties", currentLocale).getString("Clear"));
        btnClear.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                btnClearMouseClicked(evt);
            }
        });

        txtNickname.setText("jTextField1");

        jLabel1.setText("Nickname");

        chkShowNickname.setSelected(true);
        chkShowNickname.setText(java.util.ResourceBundle.getBundle("pelrolio/properties", currentLocale).getString("Show_Nickname"));
        chkShowNickname.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkShowNickname.setMargin(new java.awt.Insets(0, 0, 0, 0));

        btnInviteToChat.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pelrolio/pics/24x24/shadow/woman2.png"))); // NOI18N
        btnInviteToChat.setText(java.util.ResourceBundle.getBundle("pelrolio/properties", currentLocale).getString("Chat_Invite"));
        btnInviteToChat.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        btnInviteToChat.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                btnInviteToChatMouseClicked(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 602, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 602, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(btnExit)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnClearLog)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnClear)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnInviteToChat)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 59, Short.MAX_VALUE)
                        .add(btnSendMessage))
                    .add(Banner, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 602, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(10, 10, 10)
                        .add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 63, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(txtNickname, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 419, Short.MAX_VALUE)
                        .add(15, 15, 15)
                        .add(chkShowNickname)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(Banner)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(chkShowNickname)
                    .add(txtNickname, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 80, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnExit)
                    .add(btnClearLog)
                    .add(btnClear)
                    .add(btnInviteToChat)
                    .add(btnSendMessage))
                .addContainerGap())
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Asks for a phone number and queues an invitation whose link points to chat.wml at the
     * address frmGetIP reports.
     */
    private void btnInviteToChatMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnInviteToChatMouseClicked
        String sMobile;

        sMobile = dlg.showInputDialog(null, "Enter mobile phone number", "Chat", JOptionPane.INFORMATION_MESSAGE);

        // Cancel returns null and OK with no text returns an empty string; both show an error and
        // queue nothing.
        if (sMobile == null || sMobile.length() == 0) {
            dlg.showMessageDialog(null, "Empty mobile phone number", "Chat", JOptionPane.ERROR_MESSAGE);
        } else {
            String msg = "Let's Chat http://" + getip.getIP() + "/chat.wml";
            // Entries take the form "number=message" in the shared SMS list; nothing is sent from
            // here.
            SMSModel.addElement(sMobile + "=" + msg);
            // The "#" user shows in the log only when nicknames are shown, and the notice is
            // published to the chat page like any message.
            add_msg("#", "SMS Invitation sent to mobile " + sMobile);
        }

    }//GEN-LAST:event_btnInviteToChatMouseClicked

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // The closing notice is logged and published, so phone users see that the PC side left.
        add_msg("PC", "Chat terminated by PC user");
    }//GEN-LAST:event_formWindowClosing

    private void txtMsgKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtMsgKeyTyped
        // Only the Enter key sends; other keys just edit the text.
        if (evt.getKeyChar() == '\n') {
            String user = txtNickname.getText();
            // A blank nickname is posted as "PC", the same rule as the Send button.
            if (user.length() == 0) {
                user = "PC";
            }
            add_msg(user, txtMsg.getText());
            txtMsg.setText("");
        }
    }//GEN-LAST:event_txtMsgKeyTyped

    private void btnSendMessageMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnSendMessageMouseClicked
        String user = txtNickname.getText();
        if (user.length() == 0) {
            user = "PC";
        }
        add_msg(user, txtMsg.getText());
        txtMsg.setText("");
    }//GEN-LAST:event_btnSendMessageMouseClicked

    private void btnClearMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnClearMouseClicked
        txtMsg.setText("");
    }//GEN-LAST:event_btnClearMouseClicked

    private void btnClearLogMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnClearLogMouseClicked
        // Clears only the on-screen log; chatnow.wml keeps its old lines until the next message
        // rebuilds it.
        log_model.clear();
    }//GEN-LAST:event_btnClearLogMouseClicked

    private void btnExitMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnExitMouseClicked
        // Hides the window without disposing of it, so the same form and its log can be shown
        // again.
        localIsVisible = false;
        super.setVisible(false);
    }//GEN-LAST:event_btnExitMouseClicked

    private void BannerMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_BannerMouseClicked
        // The link is read from adv data at click time, not stored when the banner is set.
        BrowserControl.displayURL(clsAdv.getMsg("CHATBANNERLINK"));
    }//GEN-LAST:event_BannerMouseClicked

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The banner is read from adv data, so that is loaded before the window is made.
        new adv().Loadfile();
        // The form is built and shown on the Swing event thread, after adv data has been loaded.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new frmChat().setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel Banner;
    private javax.swing.JButton btnClear;
    private javax.swing.JButton btnClearLog;
    private javax.swing.JButton btnExit;
    private javax.swing.JButton btnInviteToChat;
    private javax.swing.JButton btnSendMessage;
    private javax.swing.JCheckBox chkShowNickname;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JList lstMsg;
    private javax.swing.JTextArea txtMsg;
    private javax.swing.JTextField txtNickname;
    // End of variables declaration//GEN-END:variables
}
