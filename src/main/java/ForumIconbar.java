/*
 * Draws the forum's toolbar of image buttons (new, answer, reload, and for admins update and
 * delete), highlights the button under the mouse with a bevel and a tooltip, and on a click fills
 * the Forum's shared dialog and opens it. The constructor loads the icons and blocks until they
 * arrive. mouseMove sets iSelected and paint reads it, and both mouse handlers do nothing while
 * the tree or message view is loading or a dialog is open. Drawing goes through an offscreen image
 * that is kept until the canvas is resized.
 */
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.net.URL;

/*
 * class ForumIconbar
 *
 *   optimized icon bar
 *
 */

public final class ForumIconbar extends Canvas implements ImageObserver {
  private Image imgOffScreen;
  private Graphics gOffScreen;
  private int wOld, hOld;
  private Forum Applet;
  public MediaTracker tracker;
  private Image imgNew, imgReply, imgReplyDisabled;
  private Image imgUpdate, imgUpdateDisabled;
  private Image imgDelete, imgDeleteDisabled;
  private Image imgReload;
  /**
   * Highlighted button: 1 new, 2 answer, 3 reload, 4 update, 5 delete; -1 means none.
   */
  private int iSelected = -1;

  /*
   * constructor, initialisation
   */

  public ForumIconbar(Forum a)
  {
    URL url;

    Applet = a;

    // mediatracker
    tracker = new MediaTracker(this);
    // Each image gets its own tracker ID, and IDs 3 to 6 are registered only for admins.
    // waitForAll blocks the constructor until every registered image has loaded. Any exception
    // silently ends loading, so images after the failing one stay unset.
    try {
      url = new URL(Applet.getCodeBase(), "ForumNew.gif");
      imgNew = Applet.getImage(url);
      tracker.addImage(imgNew, 0);

      url = new URL(Applet.getCodeBase(), "ForumReply.gif");
      imgReply = Applet.getImage(url);
      tracker.addImage(imgReply, 1);

      url = new URL(Applet.getCodeBase(), "ForumReplyDisabled.gif");
      imgReplyDisabled = Applet.getImage(url);
      tracker.addImage(imgReplyDisabled, 2);

      if(Applet.fIsAdmin) {
        url = new URL(Applet.getCodeBase(), "ForumUpdate.gif");
        imgUpdate = Applet.getImage(url);
        tracker.addImage(imgUpdate, 3);

        url = new URL(Applet.getCodeBase(), "ForumUpdateDisabled.gif");
        imgUpdateDisabled = Applet.getImage(url);
        tracker.addImage(imgUpdateDisabled, 4);

        url = new URL(Applet.getCodeBase(), "ForumDelete.gif");
        imgDelete = Applet.getImage(url);
        tracker.addImage(imgDelete, 5);

        url = new URL(Applet.getCodeBase(), "ForumDeleteDisabled.gif");
        imgDeleteDisabled = Applet.getImage(url);
        tracker.addImage(imgDeleteDisabled, 6);
      }

      url = new URL(Applet.getCodeBase(), "ForumReload.gif");
      imgReload = Applet.getImage(url);
      tracker.addImage(imgReload, 7);

      tracker.waitForAll();
    }
    catch(Exception e) {
    }
  }

  /*
   * paint
   */

  public void paint(Graphics g)
  {
    int w = this.size().width;
    int h = this.size().height;

    g.setColor(Applet.colFgIconbar);
    g.fillRect(0, 0, w, h);

    // icons
    Applet.ForumDrawImage(g, imgNew, 8, 2, this);

    // Answer and the admin buttons are shown in their disabled form until a tree item is selected.
    if(Applet.tree.itemSelected != null)
      Applet.ForumDrawImage(g, imgReply, 48, 2, this);
    else
      Applet.ForumDrawImage(g, imgReplyDisabled, 48, 2, this);

    Applet.ForumDrawImage(g, imgReload, 108, 2, this);

    if(Applet.fIsAdmin) {
      if(Applet.tree.itemSelected != null) {
        Applet.ForumDrawImage(g, imgUpdate, 168, 2, this);
        Applet.ForumDrawImage(g, imgDelete, 208, 2, this);
      }
      else {
        Applet.ForumDrawImage(g, imgUpdateDisabled, 168, 2, this);
        Applet.ForumDrawImage(g, imgDeleteDisabled, 208, 2, this);
      }
    }

    // selektiert?
    if(iSelected > 0) {
      String strMsg = "";
      int x = 0;

      switch(this.iSelected) {
        case 1: x = 6; strMsg = "new entry"; break;
        case 2: x = 46; strMsg = "answer"; break;
        case 3: x = 106; strMsg = "reload"; break;
        case 4: x = 166; strMsg = "update"; break;
        case 5: x = 206; strMsg = "delete"; break;
      }

      // 3D
      g.setColor(Applet.colShade2);
      g.drawLine(x, 0, x + 27, 0);
      g.drawLine(x, 0, x, h - 2);

      g.setColor(Applet.colShade1);
      g.drawLine(x + 28, 0, x + 28, h - 1);
      g.drawLine(x, h - 1, x + 28, h - 1);

      // msg: tooltip
      int wMsg = Applet.FMHelp.stringWidth(strMsg);
      x += 24;

      g.setColor(Applet.colShade1);
      g.fillRoundRect(x - 1, 1, wMsg + 6, 13, 10, 10);

      g.setColor(Applet.colHelpBg);
      g.fillRoundRect(x - 2, 2, wMsg + 6, 13, 10, 10);

      g.setColor(Applet.colMsg);
      g.drawRoundRect(x - 2, 2, wMsg + 6, 13, 10, 10);

      g.setFont(Applet.fontHelp);
      g.drawString(strMsg, x + 1, 12);
    }
  }

  /*
   * update
   */

  public void update(Graphics g)
  {
    int w = this.size().width;
    int h = this.size().height;

    // The offscreen buffer is recreated only on first paint or after a resize, and the old
    // Graphics is disposed.
    if(imgOffScreen == null || w != wOld || h != hOld) {
      imgOffScreen = Applet.ForumCreateImage(w, h);
      if(gOffScreen != null) gOffScreen.dispose();
      gOffScreen   = imgOffScreen.getGraphics();
      hOld         = h;
      wOld         = w;
    }

    paint(gOffScreen);
    Applet.ForumDrawImage(g, imgOffScreen, 0, 0, this);
  }

  /*
   * mouseDown
   */

  public boolean mouseDown(Event evt, int x, int y)
  {
    // nicht wenn msg bar oder tree laedt
    if(!Applet.tree.fLoading &&
       !Applet.message.fLoading &&
       !Applet.fDialogOpen) {

      // new
      if(x >= 8 && x <= 32 && y >= 2 && y <= 26) {
        // nur wenn tree und msg o.k.
        if(!Applet.tree.fError && !Applet.message.fError) {
          // A new entry has no parent item and an empty message, and opens with iFunction 1.
          Applet.dialog.setParent(null);
          Applet.dialog.cMessage.select(3);
          Applet.dialog.strMsgType = "";
          Applet.dialog.tMessage.setText("");
          Applet.dialog.bOk.setLabel("Ok");
          Applet.dialog.iFunction = 1;
          Applet.showDialog("");

          iSelected = -1;
          repaint();
        }
      }

      // answer
      if(x >= 48 && x <= 72 && y >= 2 && y <= 26) {
        // nur wenn tree und msg o.k.
        if(!Applet.tree.fError && !Applet.message.fError) {
          // nur wenn selektiert!!!
          if(Applet.tree.itemSelected != null) {
            // Quotes the selected message by putting "> " before the first line and after each
            // newline. For "a\nb" the loop finds the newline at 3, builds "> a\n> b", searches
            // again from 4 and stops at -1.
            String strMsg = "> "+ Applet.tree.itemSelected.msg;
            int l = 0;
            while(l >= 0) {
              l = strMsg.indexOf('\n', l);
              if(l != -1) {
                strMsg = strMsg.substring(0, l) + "\n> " + strMsg.substring(l + 1);
                l++;
              }
            }

            // An answer is parented to the selected item and opens with iFunction 2.
            Applet.dialog.setParent(Applet.tree.itemSelected);
            Applet.dialog.cMessage.select(1);
            Applet.dialog.strMsgType = "Answer";
            Applet.dialog.bOk.setLabel("Ok");
            Applet.dialog.tMessage.setText(strMsg);
            Applet.dialog.iFunction = 2;
            // A title that already starts with "Re:" is kept, so "Re: Hi" stays as it is while
            // "Hi" becomes "Re: Hi". The length check keeps substring from failing on titles
            // shorter than three characters.
            if(Applet.tree.itemSelected.text.length() >= 3 &&
               Applet.tree.itemSelected.text.substring(0, 3).equals("Re:"))
              Applet.showDialog(Applet.tree.itemSelected.text);
            else
              Applet.showDialog("Re: " + Applet.tree.itemSelected.text);

            // Clears the highlight so the bar redraws without it while the dialog is shown.
            iSelected = -1;
            repaint();
          }
        }
      }

      // reload
      if(x >= 108 && x <= 132 && y >= 2 && y <= 26) {
        // Reload is the only button that still works when the tree or message view reports an
        // error.
        Applet.tree.reloadTree();

        iSelected = -1;
        repaint();
      }

      // update
      if(x >= 168 && x <= 192 && y >= 2 && y <= 26) {
        // nur wenn tree und msg o.k.
        if(!Applet.tree.fError && !Applet.message.fError) {
          // nur wenn selektiert!!!
          if(Applet.tree.itemSelected != null && Applet.fIsAdmin) {
            // Update and delete both prefill the dialog with the selected item's name, email, URL
            // and message. They differ only in the button label and in iFunction, 3 or 4.
            String strMsg = Applet.tree.itemSelected.msg;

            Applet.dialog.setParent(Applet.tree.itemSelected);
            Applet.dialog.cMessage.select(1);
            Applet.dialog.strMsgType = "Answer";
            Applet.dialog.bOk.setLabel("Update");
            Applet.dialog.tName.setText(Applet.tree.itemSelected.name);
            Applet.dialog.tEMail.setText(Applet.tree.itemSelected.email);
            Applet.dialog.tURL.setText(Applet.tree.itemSelected.url);
            Applet.dialog.tMessage.setText(strMsg);
            Applet.dialog.iFunction = 3;
            Applet.showDialog(Applet.tree.itemSelected.text);

            iSelected = -1;
            repaint();
          }
        }
      }

      // delete
      if(x >= 208 && x <= 232 && y >= 2 && y <= 26) {
        // nur wenn tree und msg o.k.
        if(!Applet.tree.fError && !Applet.message.fError) {
          // nur wenn selektiert!!!
          if(Applet.tree.itemSelected != null && Applet.fIsAdmin) {
            String strMsg = Applet.tree.itemSelected.msg;

            Applet.dialog.setParent(Applet.tree.itemSelected);
            Applet.dialog.cMessage.select(1);
            Applet.dialog.strMsgType = "Answer";
            Applet.dialog.bOk.setLabel("Delete");
            Applet.dialog.tName.setText(Applet.tree.itemSelected.name);
            Applet.dialog.tEMail.setText(Applet.tree.itemSelected.email);
            Applet.dialog.tURL.setText(Applet.tree.itemSelected.url);
            Applet.dialog.tMessage.setText(strMsg);
            Applet.dialog.iFunction = 4;
            Applet.showDialog(Applet.tree.itemSelected.text);

            iSelected = -1;
            repaint();
          }
        }
      }
    }

    return true;
  }

  /*
   * mouseMove
   */

  public boolean mouseMove(Event evt, int x, int y)
  {
    int i;

    // nicht wenn msg bar oder tree laedt
    if(!Applet.tree.fLoading &&
       !Applet.message.fLoading &&
       !Applet.fDialogOpen) {

      // Keeps the old highlight so the bar is repainted only when the value changes. Each branch
      // uses the same conditions mouseDown acts on, so a button is highlighted only when a click
      // on it would do something.
      i = this.iSelected;

      // new
      if(x >= 8 && x <= 32 && y >= 2 && y <= 26 &&
         !Applet.tree.fError && !Applet.message.fError)
        iSelected = 1;

      // answer, nur wenn selektiert!!!
      else if(x >= 48 && x <= 72 && y >= 2 && y <= 26 &&
              !Applet.tree.fError && !Applet.message.fError &&
              Applet.tree.itemSelected != null)
        iSelected = 2;

      // reload
      else if(x >= 108 && x <= 132 && y >= 2 && y <= 26) {
        iSelected = 3;
      }

      // update, nur wenn selektiert!!!
      else if(x >= 168 && x <= 192 && y >= 2 && y <= 26 &&
              !Applet.tree.fError && !Applet.message.fError &&
              Applet.tree.itemSelected != null && Applet.fIsAdmin)
        iSelected = 4;

      // delete, nur wenn selektiert!!!
      else if(x >= 208 && x <= 232 && y >= 2 && y <= 26 &&
              !Applet.tree.fError && !Applet.message.fError &&
              Applet.tree.itemSelected != null && Applet.fIsAdmin)
        iSelected = 5;

      // nothing hit
      else
        iSelected = -1;

      // repaint only if the selection changed
      if(this.iSelected != i)
        repaint();
    }

    return true;
  }

  /*
   * mouseExit
   */

  public boolean mouseExit(Event evt, int x, int y)
  {
    // Clears any highlight when the mouse leaves, whatever the loading state.
    if(iSelected != -1) {
      iSelected = -1;
      repaint();
    }

    return true;
  }
}
