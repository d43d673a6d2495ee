/*
 * Runs a threaded discussion forum as an applet, with a tree of entries above a message pane, each
 * with its own scroll bars, and an icon bar on top. init loads the icons, checks the page's domain
 * against ForumLicense, reads the page parameters and lays out the child components by hand. start
 * begins a background thread that reloads the tree and the selected message whenever fLoadTree is
 * set. showDialog and removeDialog swap the viewing components for the entry dialog and back.
 * Painting draws into an off-screen buffer that update recreates on resize, then copies it to the
 * screen.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

//-----------------------------------------------------------------------------

public class Forum extends Applet implements Runnable, ImageObserver {

   /**
    * Worker thread running run(); start creates it only when null, and stop clears it so the loop
    * ends.
    */
   private Thread t;

   // Doublebuffer
   public Image imgOffScreen;
   /**
    * Graphics of imgOffScreen, replaced together with the image whenever the applet size changes.
    */
   private Graphics gOffScreen;

   // Parameter
   public String domain;
   public String name;
   public String cginame;
   public String cgidir;
   public int    maxentries;

   // Farben
   public Color colBg        = new Color(0xBF, 0xBF, 0xBF);
   public Color colFgIconbar = new Color(0xBF, 0xBF, 0xBF);
   public Color colBgScroll  = new Color(0xE8, 0xE8, 0xE8);
   public Color colFgScroll  = new Color(0xBF, 0xBF, 0xBF);
   public Color colLine1     = new Color(0x00, 0x00, 0x00);
   public Color colLine2     = new Color(0xDF, 0xDF, 0xDF);
   public Color colShade1    = new Color(0x7F, 0x7F, 0x7F);
   public Color colShade2    = new Color(0xFF, 0xFF, 0xFF);
   public Color colArrow     = new Color(0x00, 0x00, 0x00);
   public Color colMsg       = new Color(0x00, 0x00, 0x00);
   public Color colLink      = new Color(0x00, 0x00, 0xDF);
   public Color colMsgBg     = new Color(0xFF, 0xFF, 0xFF);
   public Color colTreeBg    = new Color(0xFF, 0xFF, 0xFF);
   public Color colTreeText  = new Color(0x00, 0x00, 0x00);
   public Color colTreeRev   = new Color(0xFF, 0xFF, 0xFF);
   public Color colTreeLine  = new Color(0x00, 0x00, 0x00);
   public Color colTreePlus  = new Color(0x00, 0x00, 0x00);
   public Color colHelpBg    = new Color(0xFF, 0xFF, 0xB8);

   // Fonts
   public Font fontMsg  = new Font("Arial", Font.PLAIN, 12);
   public Font fontTree = new Font("Arial", Font.BOLD,  12);
   public Font fontHelp = new Font("Arial", Font.PLAIN, 10);

   /**
    * Filled in init from the three fonts; paint uses FMTree to center the licence error text.
    */
   public FontMetrics FMMsg;
   public FontMetrics FMTree;
   public FontMetrics FMHelp;

   // UI-Components
   public ForumIconbar    iconbar;
   public ForumTree       tree;
   public ForumHScroll    hscrollTree;
   public ForumVScroll    vscrollTree;
   public ForumMessageInfo messageInfo;
   public ForumMessage    message;
   public ForumHScroll    hscrollMsg;
   public ForumVScroll    vscrollMsg;
   public ForumDialog     dialog;

   /**
    * Cleared in start before each reload of the tree.
    */
   public ForumTreeItem TreeAnchor;

   public MediaTracker tracker;
   /**
    * Size of the current off-screen buffer; update compares against these to decide whether to
    * rebuild it.
    */
   private int wOld;
   private int hOld;

   /**
    * Layout in pixels: y* are top edges and h* heights of the icon bar, tree and message areas,
    * and xOff is the left and right margin; init recomputes hTree, yMsg and hMsg from the applet
    * height.
    */
   public int yIB   = 4;         // Iconbar
   public int hIB   = 32;
   public int hMI   = 38;
   public int yTree = 40;        // Tree
   public int hTree = 186;
   public int yMsg  = 230;       // Message
   public int hMsg  = 246;
   public int xOff  = 4;

   public Image imgQuestion;
   public Image imgAnswer;
   public Image imgInfo;

   /**
    * Set while the dialog replaces the tree and message components; paint then draws their last
    * buffered images instead.
    */
   public boolean fDialogOpen = false;
   /**
    * Polled by run every 200 ms; setting it to true makes the thread reload the tree.
    */
   public boolean fLoadTree = true;
   public boolean fLicense;
   public boolean fIsAdmin;

   //------------------------------------------------------------------------

   public void init() {

      super.init();

      String param;

      System.out.println("Forum 1.23 (Build 51)");
      // The images get tracker ids 0, 1 and 2, and waitForAll blocks until all three finish or
      // fail; any exception is swallowed, so a missing image leaves init running.
      fLoadTree = true;

      // Fonts holen
      tracker = new MediaTracker(this);

      FMMsg = getFontMetrics(fontMsg);
      FMTree = getFontMetrics(fontTree);
      FMHelp = getFontMetrics(fontHelp);

      // Bilder laden
      try {
         imgQuestion = getImage(new URL(getCodeBase(), "ForumQuestion.gif"));
         tracker.addImage(imgQuestion, 0);
         imgAnswer = getImage(new URL(getCodeBase(), "ForumAnswer.gif"));
         tracker.addImage(imgAnswer, 1);
         imgInfo = getImage(new URL(getCodeBase(), "ForumInfo.gif"));
         tracker.addImage(imgInfo, 2);
         tracker.waitForAll();
      } catch (Exception e) {}

      // aktuelle Domain holen
      domain = getDocumentBase().toExternalForm().toLowerCase();
      // The document URL is lowercased and cut at its first slash, giving the string searched for
      // in the licence lists.
      int k = domain.indexOf("/", 0);
      if (k > 0) domain = domain.substring(0, k);

      // keine gueltige Domain, warten bis Werbebanner vorhanden ist (max. 120s
      // lang)
      if (ForumLicense.domain.toLowerCase().indexOf(domain) == -1) {
         // Up to 120 passes, one second apart, look for a sibling applet whose getAppletInfo is
         // "ForumAd", whose width equals this applet's and is at least 600, and whose height is
         // exactly 52. Once fLicense is set, the loop still runs its remaining passes but skips
         // the pause.
         for (int i = 0; i < 120; i++) {
            Enumeration e = getAppletContext().getApplets();
            while (e.hasMoreElements()) {
               Applet a = (Applet)e.nextElement();
               if (a != null) {

                  String info = a.getAppletInfo();
                  if (info != null) {

                     if (info.equals("ForumAd") &&
                         a.size().width == size().width &&
                         a.size().width >= 600 &&
                         a.size().height == 52) {
                            fLicense = true;
                     }
                  }
               }
            }
            if (!fLicense) wait(1000);
         }
      } else fLicense = true;

      // Lizenz gueltig, Parameter pruefen
      if (fLicense) {

         // Pruefen, ob Administrator
         if ( (param = getParameter("isadmin")) != null) {
            // Admin mode needs the exact uppercase value "YES"; any other value leaves fIsAdmin
            // false.
            if (param.equals("YES")) fIsAdmin = true;
         }

         // CGI-Directory
         cgidir = getParameter("cgidir");
         if (cgidir == null) cgidir = "cgi-bin";

         // CGI-Programm
         cginame = getParameter("cginame");
         if (cginame == null) cginame = "Forum.pl";

         // Max-Entries
         param = getParameter("maxentries");
         // A non-numeric maxentries parameter makes Integer.parseInt throw out of init.
         if (param == null) maxentries = 200;
         else maxentries = Integer.parseInt(param);

         // Name
         name = getParameter("name");
         if (name == null) name = "forum";

         // Domains vergleichen
         String domainHTML = getCodeBase().toExternalForm().toLowerCase();
         k = domainHTML.indexOf("/", 0);
         if (k > 0) domainHTML = domainHTML.substring(0, k);
         // When the code base differs from the document domain, the forum name must be listed for
         // this domain in one of the two licence strings; a match also replaces maxentries with
         // the listed limit.
         if (!domain.equals(domainHTML)) {

             boolean fFound = checkName(ForumLicense.domain, name);
             if (!fFound) fFound = checkName(ForumLicense.domainAd, name);
             if (!fFound) fLicense = false;
         }
      }

      // Without a layout manager, every child keeps exactly the size and position set below.
      setLayout(null);

      // The tree takes 40% of the height and the message area the rest. For a height of 500: hTree
      // = 200, yMsg = 40 + 4 + 200 = 244, hMsg = 500 - 244 - 4 = 252.
      hTree = (int)(size().height * 0.4);
      yMsg = yTree + 4 + hTree;
      hMsg = size().height - yMsg - 4;

      iconbar = new ForumIconbar(this);
      tree = new ForumTree(this);
      hscrollTree = new ForumHScroll(this, 100, 50, 10, false);
      vscrollTree = new ForumVScroll(this, 100, 50, 10, false);
      messageInfo = new ForumMessageInfo(this);
      message = new ForumMessage(this);
      hscrollMsg = new ForumHScroll(this, 100, 50, 10, true);
      vscrollMsg = new ForumVScroll(this, 100, 50, 10, true);
      // The dialog is built here but only added by showDialog.
      dialog = new ForumDialog(this, size().width-xOff-xOff-48,
                               size().height-hIB-48);

      iconbar.resize(size().width-xOff-xOff-4, hIB-4);
      iconbar.move(xOff+2, yIB+2);
      tree.resize(size().width-xOff-xOff-20, hTree-20);
      tree.move(xOff+2, yTree+2);
      hscrollTree.resize(size().width-xOff-xOff-4, 16);
      hscrollTree.move(xOff+2, yTree+hTree-18);
      vscrollTree.resize(16, hTree-20);
      vscrollTree.move(size().width-xOff-18, yTree+2);
      messageInfo.resize(size().width-xOff-xOff-4, hMI);
      messageInfo.move(xOff+2, yMsg+2);
      message.resize(size().width-xOff-xOff-20, hMsg-hMI-20);
      message.move(xOff+2, yMsg+hMI+2);
      hscrollMsg.resize(size().width-xOff-xOff-4, 16);
      hscrollMsg.move(xOff+2, yMsg+hMsg-18);
      vscrollMsg.resize(16, hMsg-hMI-20);
      vscrollMsg.move(size().width-xOff-18, yMsg+hMI+2);
      dialog.resize(size().width-xOff-xOff-48, size().height-hIB-48);
      dialog.move(xOff+16, hIB+16);

      // Without a licence no child is added, so paint's error text is all that shows.
      if (fLicense) {
         add(iconbar);
         add(tree);
         add(vscrollTree);
         add(hscrollTree);
         add(messageInfo);
         add(message);
         add(vscrollMsg);
         add(hscrollMsg);
      }

      // All four scroll bars start at setValues(100, 0, 100); the tree and message components may
      // reset them once content is loaded.
      hscrollTree.setValues(100, 0, 100);
      vscrollTree.setValues(100, 0, 100);

      message.paintMessage("");

      hscrollMsg.setValues(100, 0, 100);
      vscrollMsg.setValues(100, 0, 100);
   }

   //------------------------------------------------------------------------

   // Eintrag der Domain nach dem Forumnamen durchsuchen, max. Eintraege
   // uebernehmen
   private final boolean checkName(String sDomain, String sForum) {

      boolean fFound = false;

      // The licence string is searched for the domain, then for the '|' and ',' that follow it;
      // the text between them is searched for ";name:" and the number up to the next ';' becomes
      // maxentries. Example: a section "|;forum:300;," with name "forum" gives maxentries 300 and
      // true. A non-numeric limit makes parseInt throw.
      int iStart = sDomain.toLowerCase().indexOf(domain);
      if (iStart != -1) {

         int iStart2 = sDomain.indexOf("|", iStart+1);
         int iEnd2 = sDomain.indexOf(",", iStart+1);

         if (iStart2 != -1 && iEnd2 != -1) {

            sDomain = sDomain.toLowerCase().substring(iStart2+1, iEnd2);
            iStart = sDomain.indexOf(";" + sForum.toLowerCase() + ":");
            if (iStart != -1) {
               iStart2 = sDomain.indexOf(":", iStart+1);
               iEnd2 = sDomain.indexOf(";", iStart+1);

               if (iStart2 != -1 && iEnd2 != -1) {
                  String sMax = sDomain.substring(iStart2+1, iEnd2);
                  fFound = true;
                  maxentries = Integer.parseInt(sMax);
               }
            }
         }
      }

      return fFound;
   }

   // URL Weiterentwickeln
   public final URL getURL(String sURL) {
      // An absolute URL is used as is; otherwise sURL is resolved against the document base, so
      // "help.html" gives that file in the page's directory. Null is returned only if both
      // attempts fail.
      boolean fSuccess = true;
      URL url = null;
      try {
         url = new URL(sURL);
      } catch (MalformedURLException e) {
         fSuccess = false;
      }
      if (!fSuccess) {
         try {
            url = new URL(getDocumentBase(), sURL);
         } catch (MalformedURLException e) {
            url = null;
         }
      }
      return url;
   }

   public String getAppletInfo() {
      return "Forum 1.21, (c) 1999 by Max Mustermann";
   }

   //------------------------------------------------------------------------

   public void paint(Graphics g) {
      int w = size().width;
      int h = size().height;

      // Without a licence, only a red two-line message, centered with FMTree, is drawn.
      if (!fLicense) {
         g.setColor(colTreeBg);
         g.fillRect(0, 0, w, h);
         g.setColor(Color.red);
         g.setFont(fontTree);
         g.drawString("Error", (w-FMTree.stringWidth("Error"))/2, h/2);
         g.drawString("no license", (w-FMTree.stringWidth("no license"))/2,
                      h/2 + 16);
         return;
      }

      // Hintergrund zeichnen
      g.setColor(colBg);
      g.fillRect(0, 0, w, h);

      // Iconbar
      g.setColor(colShade1);
      // Raised bevel around the icon bar: a shade1 rectangle with shade2 highlight lines.
      g.drawRect(xOff, yIB, w-xOff-xOff-2, hIB-2);
      g.setColor(colShade2);
      g.drawLine(xOff, yIB+hIB-1, w-xOff-1, yIB+hIB-1);
      g.drawLine(xOff+1, yIB+1, w-xOff-3, yIB+1);
      g.drawLine(xOff+1, yIB+1, xOff+1, yIB+hIB-3);
      g.drawLine(w-xOff-1, yIB, w-xOff-1, yIB+hIB-1);

      // Tree-Border
      g.setColor(colLine1);
      // Sunken bevel: dark lines on the top and left edges, light lines on the bottom and right,
      // each doubled one pixel inwards.
      g.drawLine(xOff, yTree, w-xOff-1, yTree);
      g.drawLine(xOff, yTree, xOff, yTree+hTree-1);
      g.setColor(colShade1);
      g.drawLine(xOff+1, yTree+1, w-xOff-2, yTree+1);
      g.drawLine(xOff+1, yTree+1, xOff+1, yTree+hTree-2);
      g.setColor(colLine2);
      g.drawLine(xOff, yTree+hTree-1, w-xOff-1, yTree+hTree-1);
      g.drawLine(w-xOff-1, yTree, w-xOff-1, yTree+hTree-1);
      g.setColor(colShade2);
      g.drawLine(xOff+1, yTree+hTree-2, w-xOff-2, yTree+hTree-2);
      g.drawLine(w-xOff-2, yTree+1, w-xOff-2, yTree+hTree-2);

      // Message-Border
      g.setColor(colLine1);
      g.drawLine(xOff, yMsg, w-xOff-1, yMsg);
      g.drawLine(xOff, yMsg, xOff, yMsg+hMsg-1);
      g.setColor(colShade1);
      g.drawLine(xOff+1, yMsg+1, w-xOff-2, yMsg+1);
      g.drawLine(xOff+1, yMsg+1, xOff+1, yMsg+hMsg-2);
      g.setColor(colLine2);
      g.drawLine(xOff, yMsg+hMsg-1, w-xOff-1, yMsg+hMsg-1);
      g.drawLine(w-xOff-1, yMsg, w-xOff-1, yMsg+hMsg-1);
      g.setColor(colShade2);
      g.drawLine(xOff+1, yMsg+hMsg-2, w-xOff-2, yMsg+hMsg-2);
      g.drawLine(w-xOff-2, yMsg+1, w-xOff-2, yMsg+hMsg-2);

      // While the dialog is open, the tree, message and scroll bar components are removed, so
      // their last off-screen images are drawn here, each clipped to its own area, as a static
      // backdrop behind the dialog.
      if (fDialogOpen) {
         Graphics g2;
         g2 = g.create();
         g2.clipRect(xOff+2, yTree+2, size().width-xOff-xOff-21, hTree-21);
         ForumDrawImage(g2, tree.imgOffScreen, xOff+2, yTree+2, this);
         g2.dispose();

         g2 = g.create();
         g2.clipRect(xOff+2, yMsg+2, size().width-xOff-xOff-5, hMI);
         ForumDrawImage(g2, messageInfo.imgOffScreen, xOff+2, yMsg+2, this);
         g2.dispose();

         g2 = g.create();
         g2.clipRect(xOff+2, yMsg+hMI+2, size().width-xOff-xOff-21,
                     hMsg-hMI-21);
         ForumDrawImage(g2, message.imgOffScreen, xOff+2, yMsg+hMI+2, this);
         g2.dispose();

         g2 = g.create();
         g2.clipRect(xOff+2, yTree+hTree-19, size().width-xOff-xOff-5, 16);
         ForumDrawImage(g2, hscrollTree.imgOffScreen, xOff+2, yTree+hTree-19,
                        this);
         g2.dispose();

         g2 = g.create();
         g2.clipRect(size().width-xOff-19, yTree+2, 16, hTree-21);
         ForumDrawImage(g2, vscrollTree.imgOffScreen, size().width-xOff-19,
                        yTree+2, this);
         g2.dispose();

         g2 = g.create();
         g2.clipRect(xOff+2, yMsg+hMsg-19, size().width-xOff-xOff-5, 16);
         ForumDrawImage(g2, hscrollMsg.imgOffScreen, xOff+2, yMsg+hMsg-19,
                        this);
         g2.dispose();

         g2 = g.create();
         g2.clipRect(size().width-xOff-19, yMsg+hMI+2, 16, hMsg-hMI-21);
         ForumDrawImage(g2, vscrollMsg.imgOffScreen,
                        size().width-xOff-19, yMsg+hMI+2,
                        this);
         g2.dispose();
      }
   }

   // Update ohne clearen
   public void update(Graphics g) {
      int w = size().width;
      int h = size().height;

      // falls Zeichenflaeche nicht existiert oder Groesse geaendert, neu erstellen
      if (imgOffScreen == null || w != wOld || h != hOld) {
         imgOffScreen = ForumCreateImage(w, h);
         if (gOffScreen != null) gOffScreen.dispose();
         gOffScreen = imgOffScreen.getGraphics();
         hOld = h;
         wOld = w;
      }

      paint(gOffScreen);
      ForumDrawImage(g, imgOffScreen, 0, 0, this);
   }

   //------------------------------------------------------------------------

   public void run() {

      // Polls every 200 ms until stop clears t. The selection is reset before loading, so a
      // message is loaded only if loadTree selects an item.
      while (t != null) {
         if (fLoadTree) {
            tree.iSelected = -1;
            tree.loadTree();
            fLoadTree = false;

            if (tree.iSelected != -1) {
               tree.loadMessage(tree.itemSelected);
            }
         }
         wait(200);
      }
   }

   public void start() {
      // Each start clears the anchor and flags a reload; the worker thread is created only if none
      // is running, so a second start does not add another.
      TreeAnchor = null;
      fLoadTree = true;

      validate();
      iconbar.repaint();
      vscrollTree.repaint();
      hscrollTree.repaint();
      tree.repaint();
      vscrollMsg.repaint();
      hscrollMsg.repaint();
      messageInfo.repaint();
      message.repaint();
      if (t == null) {
         t = new Thread(this);
         t.start();
      }
   }

   public void showDialog(String sHeader) {
      dialog.tTitle.setText(sHeader);
      // iFunction below 3 clears the name, e-mail and URL fields; 3 and above clear the password
      // and add its label and field. Only 4 adds the delete checkbox and makes all text fields
      // read-only; the other values add the message label and choice instead. removeDialog undoes
      // exactly these additions, so both must test iFunction the same way.
      if (dialog.iFunction < 3) {
         dialog.tName.setText("");
         dialog.tEMail.setText("");
         dialog.tURL.setText("");
      } else {
         dialog.tPwd.setText("");
         dialog.add(dialog.lPwd);
         dialog.add(dialog.tPwd);
      }
      if (dialog.iFunction == 4) {
         dialog.add(dialog.cDelTree);
         dialog.cDelTree.setState(false);
         dialog.tTitle.setEditable(false);
         dialog.tName.setEditable(false);
         dialog.tEMail.setEditable(false);
         dialog.tURL.setEditable(false);
         dialog.tMessage.setEditable(false);
      } else {
         dialog.add(dialog.lMessage);
         dialog.add(dialog.cMessage);
      }
      // The viewing components are taken out while the dialog is shown; paint keeps showing their
      // buffered images.
      remove(tree);
      remove(vscrollTree);
      remove(hscrollTree);
      remove(messageInfo);
      remove(message);
      remove(vscrollMsg);
      remove(hscrollMsg);
      add(dialog);
      dialog.tTitle.setCaretPosition(0);
      dialog.tName.setCaretPosition(0);
      dialog.tEMail.setCaretPosition(0);
      dialog.tURL.setCaretPosition(0);
      dialog.tMessage.setCaretPosition(0);
      fDialogOpen = true;
      // A short pause before repainting the applet and the dialog.
      wait(100);
      repaint();
      dialog.repaint();
   }

   public void removeDialog() {
      remove(dialog);
      // Mirrors showDialog, so iFunction must not change while the dialog is open; the read-only
      // fields become editable again for the next dialog.
      if (dialog.iFunction >= 3) {
         dialog.remove(dialog.lPwd);
         dialog.remove(dialog.tPwd);
      }
      if (dialog.iFunction == 4) {
         dialog.remove(dialog.cDelTree);
         dialog.tTitle.setEditable(true);
         dialog.tName.setEditable(true);
         dialog.tEMail.setEditable(true);
         dialog.tURL.setEditable(true);
         dialog.tMessage.setEditable(true);
      } else {
         dialog.remove(dialog.lMessage);
         dialog.remove(dialog.cMessage);
      }
      add(tree);
      add(vscrollTree);
      add(hscrollTree);
      add(messageInfo);
      add(message);
      add(vscrollMsg);
      add(hscrollMsg);
      // The flag is cleared before the repaint, so paint stops drawing the buffered backdrop and
      // the re-added components repaint themselves.
      fDialogOpen = false;
      repaint();
      vscrollTree.repaint();
      hscrollTree.repaint();
      tree.repaint();
      vscrollMsg.repaint();
      hscrollMsg.repaint();
      messageInfo.repaint();
      message.repaint();
   }

   public void stop() {
      if (t != null) {
         // run() ends once t is cleared; the interrupt cuts its pause short
         Thread old = t;
         t = null;
         old.interrupt();
      }
      System.gc();
   }

   /**
    * An interrupt from stop ends the sleep early and is swallowed, so the caller just continues.
    */
   public void wait(int mSec) {
      try {
         Thread.sleep(mSec);
      } catch (InterruptedException e) {
      }
   }

   //------------------------------------------------------------------------

   public String decodeLine(String s) {
      // Each "%XX" becomes the character with hex value XX: "a%41b" decodes to "aAb". The search
      // resumes one position after the inserted character, so a '%' produced by "%25" is not
      // decoded again. Every '%' must be followed by two characters, or substring throws.
      int i = s.indexOf('%', 0);
      String sCode;

      while (i >= 0) {
         sCode = s.substring(i+1, i+3);
         char c = (char)(hex2dec(sCode.charAt(0)) * 16 +
                         hex2dec(sCode.charAt(1)));
         s = s.substring(0, i) + c + s.substring(i+3);
         i = s.indexOf('%', i+1);
      }
      return s;
   }

   /**
    * Accepts both upper and lower case hex digits; any other character counts as 0.
    */
   private int hex2dec(char c) {
      if (c >= '0' && c <= '9') return(c - '0');
      if (c >= 'A' && c <= 'F') return(c - 'A' + 10);
      if (c >= 'a' && c <= 'f') return(c - 'a' + 10);
      return 0;
   }

   //------------------------------------------------------------------------

   public Image ForumCreateImage(int width, int height) {

      Image image = this.createImage(width, height);

      // prepareImage returns true when the image is already ready; otherwise checkImage is polled
      // every millisecond until it reports all bits, an error or an abort.
      if (!this.prepareImage(image, this)) {
         while ((this.checkImage(image, this) & (ALLBITS | ERROR | ABORT)) == 0) {
            this.wait(1);
         }
      }

      return image;
   }

   //------------------------------------------------------------------------

   public void ForumDrawImage(Graphics g, Image image, int x, int y,
                          ImageObserver observer) {
      // A null Graphics or image is skipped silently; Toolkit.sync flushes the drawing to the
      // screen at once.
      if (g == null || image == null) return;

      g.drawImage(image, x, y, observer);
      getToolkit().sync();
   }

   //------------------------------------------------------------------------

   // draws a component at once, as a repaint would later
   public void ForumUpdate(Component c) {
      // Graphics from getGraphics is disposed here because this method created it.
      Graphics g = c.getGraphics();
      c.update(g);
      if (g != null) g.dispose();
   }

   //------------------------------------------------------------------------
}
