/*
 * Builds a form panel for writing, editing or deleting a forum entry and sends it to a server-side
 * script. The constructor places each control at fixed coordinates derived from the dialog size.
 * handleEvent enables Ok as the fields fill and, on submit, runs storeMessage, which turns the
 * fields into a query string, passes it to sendCommand and then updates the tree held by the Forum
 * applet. sendCommand reports failures through the shared fError flag and the lError label, which
 * handleEvent reads to either show the red error strip or close the dialog.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

public final class ForumDialog extends Panel implements ImageObserver
{
    public Color  colLine1 = new Color(  0,   0,   0); // black
    public Color  colLine2 = new Color(127, 127, 127); // dark gray
    public Color  colLine3 = new Color(191, 191, 191); // gray ("konstruieren" Farbe)
    public Color  colLine4 = new Color(223, 223, 223); // light gray
    public Color  colLine5 = new Color(255, 255, 255); // white
    public Color  colDlgBg = new Color(191, 191, 191); // dialog background color
    public Color  colText = new Color(0, 0, 0); // text color
    public Color  colTextHead = new Color(255, 255, 255); // dialog title text color
    public Color  colDlgHead = new Color(0, 0, 170); // dialog title background color
    
    private Image     imgOffScreen;
    private Graphics  gOffScreen;
    private int       wOld, hOld;
    /**
     * The owning applet, which supplies fonts, type icons, the script location, name and
     * maxentries values, the entry tree and removeDialog.
     */
    private Forum         Applet;
    private Label     lTitle, lName, lEMail, lURL;
    public Label      lMessage, lError, lPwd;
    public TextField   tTitle, tName, tEMail, tURL, tError, tPwd;
    public TextArea   tMessage;
    public Choice      cMessage;
    public Checkbox   cDelTree;
    public Button     bOk;
    private Button    bCancel;
    /**
     * Dialog size given to the constructor; every bottom-anchored control is placed from hDlg.
     */
    private int       wDlg, hDlg;
    /**
     * Label of the chosen entry type, kept in step with cMessage by handleEvent; storeMessage maps
     * it to the TYPE number and paint maps it to the icon.
     */
    public  String    strMsgType = "";
    /**
     * When null, the title reads New Entry and storeMessage sends -1 as the parent or target id.
     */
    private ForumTreeItem item; // parent item
    /**
     * Set by sendCommand or storeMessage on failure, and cleared by handleEvent before each
     * submit.
     */
    public  boolean   fError;
    /**
     * Selects the request storeMessage builds: 1 and 2 post a new entry, 3 updates one with a
     * password, and 4 deletes one. Any other value sends only the length parameter, "&L=4".
     */
    public  int       iFunction;

    // constructor

    public ForumDialog(Forum A, int w, int h) 
    {
        Applet = A;
        wDlg = w; hDlg = h;
        fError = false;
        lTitle = new Label("Title");
        lName = new Label("Name");
        lEMail = new Label("E-Mail");
        lURL = new Label("Homepage");
        lMessage = new Label("Message");
        lPwd = new Label("Password");
        lError = new Label("");
        tTitle = new TextField(80);
        tName = new TextField(80);
        tEMail = new TextField(80);
        tURL = new TextField(80);
        tPwd = new TextField(20);
        tMessage = new TextArea();
        cMessage = new Choice();
        cDelTree = new Checkbox("");
        bOk = new Button("Ok");
        bCancel = new Button("Cancel");
        // layout and placement
        setLayout(null);
        cMessage.addItem("Question");
        cMessage.addItem("Answer");
        cMessage.addItem("Information");
        cDelTree.setLabel("Delete all sub-entries");
        cMessage.addItem("");
        // Index 3 is the empty item just added, so the type starts blank and the type check keeps
        // Ok disabled until a real type is picked.
        cMessage.select(3);
        lTitle.move(12, 40);
        lTitle.resize(80, 18);
        lTitle.setFont(Applet.fontTree);
        lTitle.setBackground(colDlgBg);
        tTitle.move(100, 38);
        // Text fields run from x=100 to 16 pixels short of the right edge; with wDlg=500 they are
        // 384 wide.
        tTitle.resize(wDlg-100-16, 22);
        tTitle.setFont(Applet.fontTree);
        lName.move(12, 68);
        lName.resize(80, 18);
        lName.setFont(Applet.fontMsg);
        lName.setBackground(colDlgBg);
        tName.move(100, 66);
        tName.resize(wDlg-100-16, 22);
        tName.setFont(Applet.fontMsg);
        lEMail.move(12, 96);
        lEMail.resize(80, 18);
        lEMail.setFont(Applet.fontMsg);
        lEMail.setBackground(colDlgBg);
        tEMail.move(100, 94);
        tEMail.resize(wDlg-100-16, 22);
        tEMail.setFont(Applet.fontMsg);
        lURL.move(12, 124);
        lURL.resize(80, 18);
        lURL.setFont(Applet.fontMsg);
        lURL.setBackground(colDlgBg);
        tURL.move(100, 122);
        tURL.resize(wDlg-100-16, 22);
        tURL.setFont(Applet.fontMsg);
        lMessage.move(12, 160);
        lMessage.resize(80, 18);
        lMessage.setFont(Applet.fontMsg);
        lMessage.setBackground(colDlgBg);
        cMessage.move(120, 158);
        cMessage.resize(100, 22);
        cMessage.setFont(Applet.fontMsg);
        cMessage.setBackground(Color.white);
        tMessage.move(12, 186);
        // The message area fills the space down to the button row: with hDlg=400 it is
        // 400-186-64=150 high.
        tMessage.resize(wDlg-12-16, hDlg-186-64);
        tMessage.setFont(Applet.fontMsg);
        cDelTree.move(12, 158);
        cDelTree.resize(300, 22);
        cDelTree.setBackground(colDlgBg);
        cDelTree.setFont(Applet.fontMsg);
        bOk.move(12, hDlg-56);
        bOk.resize(80, 24);
        bOk.setFont(Applet.fontTree);
        // Ok starts disabled; handleEvent enables it once the required fields are filled.
        bOk.enable(false);
        bCancel.move(112, hDlg-56);
        bCancel.resize(80, 24);
        bCancel.setFont(Applet.fontTree);
        lPwd.move(242, hDlg-53);
        lPwd.resize(70, 18);
        lPwd.setFont(Applet.fontMsg);
        lPwd.setBackground(colDlgBg);
        tPwd.move(312, hDlg-55);
        tPwd.resize(140, 22);
        tPwd.setFont(Applet.fontMsg);
        lError.move(6, hDlg-22);
        // A zero size hides the error strip; showError and handleEvent reveal it by resizing
        // rather than by toggling visibility.
        lError.resize(0, 0);
        lError.setAlignment(Label.CENTER);
        lError.setFont(Applet.fontTree);
        lError.setBackground(Color.red);
        lError.setForeground(Color.white);
        // Only the components added here become children of the panel; lMessage, cMessage,
        // cDelTree, lPwd and tPwd are placed but appear only if added elsewhere.
        add(lTitle);
        add(lName);
        add(lEMail);
        add(lURL);
        add(tTitle);
        add(tName);
        add(tEMail);
        add(tURL);
        add(tMessage);
        add(bOk);
        add(bCancel);
        add(lError);
    }

    // event handling

    public boolean handleEvent(Event e)
    {
        switch(e.id) {
            case Event.KEY_PRESS:
            case Event.ACTION_EVENT:
                // Any button, or Enter in a text field while Ok is enabled, submits the form.
                // Cancel only closes the dialog.
                if((e.target instanceof Button)||((e.target instanceof TextField)&&(e.key== Event.ENTER)&&bOk.isEnabled())) {
                    if(e.target == bCancel) {
                        Applet.removeDialog();
                    }
                    else {
                        // Clears the previous error and keeps Ok disabled for as long as the
                        // blocking request runs.
                        fError = false;
                        lError.resize(0, 0);
                        bOk.disable();
                        storeMessage();
                        bOk.enable();
                        // On failure the dialog stays open, with the error strip 12 pixels
                        // narrower than the panel.
                        if(fError) {
                            lError.resize(size().width-12, 16);
                        }
                        else {
                            Applet.removeDialog();
                        }
                    }
                }
                // Picking a type re-checks title, message and type, and repaints only when the
                // type really changed, so the icon follows it.
                if(e.target instanceof Choice) {
                    if((tTitle.getText().length() > 0) 
                    && (tMessage.getText().length() > 0) 
                    && (cMessage.getSelectedItem().length() > 0)) {
                        bOk.enable(true);
                    }
                    else {
                        bOk.enable(false);
                    }
                    if(! cMessage.getSelectedItem().equals(strMsgType)) {
                        strMsgType = cMessage.getSelectedItem();
                        repaint();
                    }
                }
                break;
            case Event.KEY_RELEASE:
                // Ok needs a password for functions 3 and up, and a title, message and type for
                // every function except delete. A delete with only a password typed enables Ok,
                // while an update needs all four.
                if(((iFunction >= 3) && (tPwd.getText().length() <= 0))
                  ||((iFunction != 4)&& (tTitle.getText().length() <= 0))
                  ||((iFunction != 4)&&(tMessage.getText().length() <= 0))
                  ||((iFunction != 4)&&(cMessage.getSelectedItem().length() <= 0))) {
                    bOk.enable(false);
                }
                else {
                    bOk.enable(true);
                }
                break;
        }
        // Returning false lets each event continue to the parent container.
        return false;
    }

    private void storeMessage() 
    {
        String cmd = "";
        String newId = "1";
        String delTree = "0";
        int id =-1;
        int type = 1;
        String dateStr = "";
        Date date;
        String minStr = "";
        String hourStr = "";
        String month = "";
        int intMonth =0;
        String day = "";
        String url = "";
        
        try {
            if(item != null) {
                id = item.id;
            }
            // Only a delete sends DELTREE=1, and only when the checkbox is ticked.
            if((iFunction == 4) && cDelTree.getState()) {
                delTree = "1";
            }
            // Question and a blank type both stay 1.
            if(strMsgType.equals("Answer")) {
                type = 2;
            }
            else if(strMsgType.equals("Information")) {
                type = 3;
            }
            date = new Date();
            // getMonth counts from 0 and getYear from 1900, so both are adjusted. Each part is
            // zero-padded to two digits, turning month index 2 and hour 9 into 03 and 09.
            intMonth = date.getMonth();
            intMonth ++;
            if(date.getDate() < 10) {
                day = "0"+ date.getDate();
            }
            else {
                day = ""+ date.getDate();
            }
            if(intMonth < 10) {
                month = "0"+ intMonth;
            }
            else {
                month = ""+ intMonth;
            }
            if(date.getHours() < 10) {
                hourStr = "0"+ date.getHours();
            }
            else {
                hourStr = ""+ date.getHours();
            }
            if(date.getMinutes()< 10) {
                minStr = "0"+ date.getMinutes();
            }
            else {
                minStr = ""+ date.getMinutes();
            }
            dateStr = month+ "/"+ day+ "/"+ (1900+ date.getYear())+ " "+ hourStr+ ":"+ minStr;
            url = tURL.getText();
            if(url.length() > 0) {
                if(url.length()< 8) {
                    url = "http://" + url;
                }
                else if(url.toLowerCase().indexOf("http://")== -1 && url.toLowerCase().indexOf("https://")== -1) {
                    url = "http://"+ url;
                }
            }
            switch(iFunction) 
            {
                case 1:
                case 2:
                    cmd = "NAME="+ Applet.name;
                    cmd += "&MAXENTRIES="+ Applet.maxentries;
                    cmd += "&ACTION=PUTMSG";
                    cmd += "&PARENT="+ id;
                    cmd += "&TYPE="+ type;
                    // The one-argument URLEncoder.encode uses the platform default charset.
                    cmd += "&DATE="+ URLEncoder.encode(dateStr);
                    cmd += "&TITLE="+ URLEncoder.encode(tTitle.getText());
                    cmd += "&PERSON="+ URLEncoder.encode(tName.getText());
                    cmd += "&EMAIL="+ URLEncoder.encode(tEMail.getText());
                    cmd += "&URL="+ URLEncoder.encode(url);
                    cmd += "&MSG="+ URLEncoder.encode(tMessage.getText());
                    // if you changed the sequence of parameters, then 
                    // check if this change affects the "line" variable below
                    break;
                case 3:
                    cmd = "NAME="+ Applet.name;
                    cmd += "&MAXENTRIES="+ Applet.maxentries;
                    cmd += "&ACTION=UPDATEMSG";
                    cmd += "&PWD="+ URLEncoder.encode(tPwd.getText());
                    cmd += "&ID="+ id;
                    cmd += "&TYPE="+ type;
                    cmd += "&TITLE="+ URLEncoder.encode(tTitle.getText());
                    cmd += "&PERSON="+ URLEncoder.encode(tName.getText());
                    cmd += "&EMAIL="+ URLEncoder.encode(tEMail.getText());
                    cmd += "&URL="+ URLEncoder.encode(url);
                    cmd += "&MSG="+ URLEncoder.encode(tMessage.getText());
                    break;
                case 4:
                    cmd = "NAME="+ Applet.name;
                    cmd += "&MAXENTRIES="+ Applet.maxentries;
                    cmd += "&ACTION=DELETEMSG";
                    cmd += "&PWD="+ URLEncoder.encode(tPwd.getText());
                    cmd += "&DELTREE="+ delTree;
                    cmd += "&ID="+ id;
                    break;
                default:
                    break;
            }
            // the length parameter counts the whole command including "&L=" and its own digits
            int len = cmd.length()+3+Long.toString(cmd.length()+3, 10).length();
            cmd += "&L="+ (cmd.length()+3+Long.toString(len, 10).length());
            // sendCommand returns the last ':' value of the reply, or 1; the insert branch below
            // uses it as the new entry's id.
            newId = sendCommand(cmd);
			// Encoded once up front, so the pieces below are cut from the encoded text and sent as
			// they are.
			String msg = URLEncoder.encode(tMessage.getText());
			// A reply containing ,APPEND asks for the fields to follow in separate APPENDMSG
			// requests: person, e-mail and homepage one each, then the message in pieces.
			int pos = newId.indexOf(",APPEND");
			if(!fError && (pos != -1)) {
				newId = newId.substring(0, pos);
				cmd = "NAME="+ Applet.name;
				cmd += "&ACTION=APPENDMSG";
				cmd += "&ID="+ newId;
                cmd += "&PERSON="+ URLEncoder.encode(tName.getText());
				sendCommand(cmd);
				cmd = "NAME="+ Applet.name;
				cmd += "&ACTION=APPENDMSG";
				cmd += "&ID="+ newId;
                cmd += "&EMAIL="+ URLEncoder.encode(tEMail.getText());
				sendCommand(cmd);
				cmd = "NAME="+ Applet.name;
				cmd += "&ACTION=APPENDMSG";
				cmd += "&ID="+ newId;
                cmd += "&URL="+ URLEncoder.encode(url);
				sendCommand(cmd);
                // The encoded message goes in pieces of up to 128 characters, and only the last
                // piece carries L=1. With 300 characters the pieces are 0-127, 128-255 and
                // 256-299, but a piece that would end inside a %XX ends before its '%'. An empty
                // message sends no piece.
                for(int i=0, j, k; i<msg.length(); i=j) {
                    j = Math.min(i+128, msg.length());
                    // If the last '%' before j sits in one of the final two positions, its escape
                    // would be split, so the piece stops before it.
                    k = msg.lastIndexOf('%', j-1);
                    if(k > j-3) j = k;
                    cmd = "NAME="+ Applet.name;
                    cmd += "&ACTION=APPENDMSG";
                    cmd += "&ID="+ newId;
                    if(j < msg.length()) {
                        cmd += "&MSG="+ msg.substring(i, j);
                    }
                    else {
                        cmd += "&MSG="+ msg.substring(i);
                        cmd += "&L=1";
                    }
                    sendCommand(cmd);
                }
            } 
            // A failed request, including any append, skips the tree update and leaves the dialog
            // open.
            if(fError) {
                return;
            }
            if(iFunction < 3) { // handle insert of a new entry
                // For a new entry the tree is extended locally from the form fields, joined with
                // '|', and item titles are recomputed before the redraw.
                String line = newId+ "|"+ id+ "|"+ type+ "|"+ tTitle.getText()+ "|"+ tName.getText();
                line += "|"+ tEMail.getText()+ "|"+ url+ "|"+ dateStr+ "|";
                line += tMessage.getText();
                Applet.tree.parseLine(line);
                Applet.tree.setItemTitles(Applet.TreeAnchor);
                Applet.tree.updateTree();
            }
            else if(iFunction == 4) { // handle delete of an entry
                // The selection is dropped before reloading, because that entry was just deleted.
                Applet.tree.itemSelected = null;
                Applet.tree.reloadTree();
            }
            else { // handle update of an entry
                Applet.tree.reloadTree();
                // After an update the selected entry's message is loaded again, so the shown text
                // matches the change.
                if(iFunction == 3 && Applet.tree.itemSelected != null) {
                    Applet.tree.loadMessage(Applet.tree.itemSelected);
                }
            }
        }
        catch(Exception e) {
            // Any other exception ends the submit with a generic message; requests already sent
            // are not undone.
            fError = true;
            lError.setText("general internal error");
        }
    }

    public String sendCommand(String str)
    {

        URL url;
        URLConnection urlConn;
        DataInputStream input = null;
        String tmpStr;
        // Returned when the reply carries no ':' line.
        String result = "1";
        boolean contents = false;

        try {
            // The leading slash resolves the script path from the root of the code base's host,
            // and the command becomes the query string of a GET request.
            url = new URL(Applet.getCodeBase(), "/"+ Applet.cgidir+ "/"+ Applet.cginame+ "?"+ str);
            if (url != null) {
                urlConn = url.openConnection();
                if(urlConn != null) {
                    // Caching is off, so each command reaches the script.
                    urlConn.setUseCaches(false);
                    input = new DataInputStream(urlConn.getInputStream());
                    if (input != null) {
                        // Lines before the one containing --begin message-- are ignored. After it,
                        // a line starting with '=' is an error text and a line starting with ':'
                        // is a result, with the last result winning; single-character lines are
                        // skipped.
                        while(null != ((tmpStr = input.readLine()))) {
                            if(contents) {
                                if((tmpStr.length()> 1)&&(tmpStr.charAt(0) == '=')) {
                                    fError = true;
                                    lError.setText(tmpStr.substring(1));
                                }
                                else if ((tmpStr.length()> 1)&&(tmpStr.charAt(0) == ':')) {
                                    result = tmpStr.substring(1);
                                }
                            }
                            else {
                                if(tmpStr.indexOf("--begin message--") != -1) {
                                    contents = true;
                                }
                            }
                        }
                        input.close();
                        input = null;
                    }
                    tmpStr = null;
                    urlConn = null;
                }
            } 
            else {
                fError = true;
                lError.setText("communication error (invalid CGI script address)");
            }
            url = null;
        }
        catch (IOException e) {
            // Network failures and other exceptions both set fError and show their text in lError,
            // and the method still returns the current result.
            System.out.println(e.toString());
            fError = true;
            lError.setText("communication error ("+ e.toString()+ ")");
        }
        catch (Exception e) {
            System.out.println(e.toString());
            fError = true;
            lError.setText("internal error ("+ e.toString()+ ")");
        }
        finally {
            // a failed request closes its stream too
            try { if(input != null) input.close(); } catch(IOException e) { }
        }
        return result;
    }
    
    public void showError()
    {
        // Shows the error strip across the panel; hideError shrinks it back to nothing.
        lError.resize(size().width-12, 16);
    }
    
    public void hideError()
    {
        lError.resize(0, 0);
    }

    public void paint(Graphics g)
    {
        int w = size().width;
        int h = size().height;

        // Draws a six-pixel bevelled border, light on the top and left and dark on the bottom and
        // right, around a dark blue title bar at (6,6) that is 20 pixels high.
        g.setColor(colDlgBg);
        g.fillRect(0, 0, w, h);
        g.setColor(colDlgHead);
        g.fillRect(6, 6, w-12, 20);
        g.setColor(colLine1);
        g.drawLine(0, h-1, w-1, h-1);
        g.drawLine(w-1, h-1, w-1, 0);
        g.setColor(colLine2);
        g.drawLine(1, h-2, w-2, h-2);
        g.drawLine(w-2, h-2, w-2, 1);
        g.setColor(colLine3);
        g.drawLine(2, h-3, w-3, h-3);
        g.drawLine(3, h-4, w-4, h-4);
        g.drawLine(w-3, h-3, w-3, 2);
        g.drawLine(w-4, h-4, w-4, 3);
        g.setColor(colLine5);
        g.drawLine(4, h-5, w-5, h-5);
        g.drawLine(w-5, h-5, w-5, 4);
        g.setColor(colLine4);
        g.drawLine(5, h-6, w-6, h-6);
        g.drawLine(w-6, h-6, w-6, 5);
        g.setColor(colLine4);
        g.drawLine(0, 0, w-2, 0);
        g.drawLine(0, 0, 0, h-2);
        g.setColor(colLine5);
        g.drawLine(1, 1, w-3, 1);
        g.drawLine(1, 1, 1, h-3);
        g.setColor(colLine3);
        g.drawLine(2, 2, w-4, 2);
        g.drawLine(3, 3, w-5, 3);
        g.drawLine(2, 2, 2, h-3);
        g.drawLine(3, 3, 3, h-4);
        g.setColor(colLine2);
        g.drawLine(4, 4, w-6, 4);
        g.drawLine(4, 4, 4, h-5);
        g.setColor(colLine1);
        g.drawLine(5, 5, w-7, 5);
        g.drawLine(5, 5, 5, h-6);
        g.setColor(colTextHead);
        g.setFont(Applet.fontTree);
        // The title reads Answer whenever a parent item is set, whatever iFunction is.
        if(item == null) {
            g.drawString("New Entry", 12, 20);
        }
        else {
            g.drawString("Answer", 12, 20);
        }
        // The type icon sits right of the Message label, except for a delete.
        if(iFunction < 4) {
            if(strMsgType.equals("Question")) {
                Applet.ForumDrawImage(g, Applet.imgQuestion, 100, 162, this); 
            }
            else if(strMsgType.equals("Answer")) {
                Applet.ForumDrawImage(g, Applet.imgAnswer, 100, 162, this); 
            }
            else if(strMsgType.equals("Information")) {
                Applet.ForumDrawImage(g, Applet.imgInfo, 100, 162, this); 
            }
        }
    }

	public void update(Graphics g)
    {
        int w = size().width;
        int h = size().height;
	
        // The buffer is rebuilt only on a size change and copied out in one drawImage, the same
        // double buffering the banner applet uses.
        if(imgOffScreen == null ||w != wOld ||h != hOld) {
            imgOffScreen = Applet.ForumCreateImage(w, h);
            if(gOffScreen != null) gOffScreen.dispose();
            gOffScreen = imgOffScreen.getGraphics();
            hOld = h;
            wOld = w;
        }
        paint(gOffScreen);
        Applet.ForumDrawImage(g, imgOffScreen, 0, 0, this);
    }

    public boolean mouseDown(Event e, int x, int y) 
    {
        return true;
    }

    public boolean mouseMove(Event e, int x, int y) 
    {
        return true;
    }

    public boolean mouseExit(Event e, int x, int y) 
    {
        return true;
    }

    public void setParent(ForumTreeItem referenced) 
    {
        // Sets the entry that decides the title and the id storeMessage sends; null means a new
        // top-level entry.
        item = referenced;
    }

    public void setMessage(String msg) 
    {
        tMessage.setText(msg);
    }

}
