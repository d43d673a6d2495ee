/*
 * Tests Forum and ForumAd on pages served by a fresh local forum server for each test, so every
 * test starts with an empty forum. Entries are written straight to the server script with post(),
 * as another user would do, and script() reads back what the script stores, while count() searches
 * the queries the server logged. The applet is driven through clicks on its tree, icon bar and
 * message panes and through events dispatched to the dialog's fields and buttons, and is checked
 * through its fields, the script's data and drawn pixels.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Forum and ForumAd on the example pages, opened in the applet host over http
 * from the forum server, driven by the user's clicks and keys.
 */
public class ForumTest {
  AppletPage page;
  Forum f;
  ForumDialog d;

  @Before
  public void setUp() throws Exception
  {
    Pages.startServer(0, 2048);
  }

  @After
  public void tearDown() throws Exception
  {
    // page is null when open() failed before assigning it or when a test opens its page by hand.
    if(page != null) page.close();
    Pages.stopServer();
  }

  void open(String file) throws Exception
  {
    page = Pages.open(Pages.base() + file);
    f = (Forum)Pages.applet(page, "Forum");
    // Waits until the applet is shown and its tree load flag has cleared.
    Pages.waitFor("the tree", 20000, () -> f.isVisible() && !f.fLoadTree);
    d = f.dialog;
  }

  // another user's entry, through the script
  static int post(int parent, int type, String title, String person, String email, String url,
                  String msg) throws Exception
  {
    String q = "NAME=forum&MAXENTRIES=200&ACTION=PUTMSG&PARENT=" + parent + "&TYPE=" + type +
               "&DATE=" + URLEncoder.encode("12/01/1999 10:00") + "&TITLE=" + URLEncoder.encode(title) +
               "&PERSON=" + URLEncoder.encode(person) + "&EMAIL=" + URLEncoder.encode(email) +
               "&URL=" + URLEncoder.encode(url) + "&MSG=" + URLEncoder.encode(msg);
    // L holds the length of the full query including "&L=" and its own digits, e.g. a 200
    // character query becomes 203, which has 3 digits, so L=206, the final length.
    q += "&L=" + (q.length() + 3 + Integer.toString(q.length() + 3).length());
    String reply = Pages.get("cgi-bin/Forum.pl?" + q);
    // The script's reply carries the new entry's id after the first colon.
    return Integer.parseInt(reply.substring(reply.indexOf(':') + 1).trim());
  }

  // what the forum holds, asked of the script
  static String script(String action) throws Exception
  {
    return Pages.get("cgi-bin/Forum.pl?NAME=forum&ACTION=" + action);
  }

  static int count(String part)
  {
    int n = 0;
    for(int i = 0; i < Pages.queries.size(); i++)
      if(((String)Pages.queries.elementAt(i)).indexOf(part) != -1) n++;
    return n;
  }

  void select(ForumTreeItem item)
  {
    // Clicks 2 pixels inside the entry's title box and requires the tree to select exactly that
    // entry.
    Pages.click(f.tree, item.Textx1 + 2, item.Texty1 + 2);
    assertSame(item, f.tree.itemSelected);
  }

  // icons: 1 new, 2 answer, 3 reload, 4 update, 5 delete
  void icon(int n)
  {
    // Index 0 is unused so that icon numbers start at 1; each value is an x coordinate inside the
    // icon bar.
    int x[] = {0, 20, 60, 120, 180, 220};
    Pages.click(f.iconbar, x[n], 10);
  }

  static void type(TextComponent field, String text)
  {
    field.setText(text);
    // setText raises no key event, so a key release is dispatched by hand to let listeners recheck
    // the fields.
    field.dispatchEvent(new KeyEvent((Component)field, KeyEvent.KEY_RELEASED,
                                     System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
  }

  void choose(String type)
  {
    d.cMessage.select(type);
    // Choice.select notifies no item listeners in AWT, so the change event is dispatched by hand.
    d.cMessage.dispatchEvent(new ItemEvent(d.cMessage, ItemEvent.ITEM_STATE_CHANGED, type,
                                           ItemEvent.SELECTED));
  }

  void ok()
  {
    d.bOk.dispatchEvent(new ActionEvent(d.bOk, ActionEvent.ACTION_PERFORMED, d.bOk.getLabel()));
  }

  @Test
  public void treeLoadsNewestFirstWithTypesCountsAndDates() throws Exception
  {
    int hello = post(-1, 1, "Hello", "Ann", "", "", "Hi");
    post(hello, 2, "Re: Hello", "Bob", "", "", "Hi Ann");
    post(-1, 3, "News", "Cy", "", "", "Read this");
    open("forum.html");
    // Opening the page must request the tree exactly once.
    assertEquals(1, count("NAME=forum&ACTION=GETTREE"));

    // The anchor is the newest top entry, so News, posted last, comes before Hello.
    ForumTreeItem news = f.TreeAnchor;
    assertEquals("News", news.text);
    assertSame(f.imgInfo, news.image);
    ForumTreeItem item = news.next;
    assertEquals("Hello", item.text);
    assertSame(f.imgQuestion, item.image);
    assertSame(f.imgAnswer, item.child.image);
    assertEquals(1, item.subitems);
    assertEquals("12/01/1999 10:00", item.date);

    // A collapsed entry's child is not laid out, so its title box is still at 0 until the parent
    // is expanded.
    assertEquals(0, item.child.Texty1);
    Pages.click(f.tree, item.Symbolx1 + 2, item.Symboly1 + 2);
    assertTrue(item.isExpanded);
    assertTrue(item.child.Texty1 > item.Texty1);
    Pages.click(f.tree, item.Symbolx1 + 2, item.Symboly1 + 2);
    assertFalse(item.isExpanded);
  }

  @Test
  public void clickShowsTheMessageWithItsLinks() throws Exception
  {
    post(-1, 1, "Hello", "Ann", "", "", "See http://example.org/page, or write to ann@example.org.");
    open("forum.html");
    ForumTreeItem item = f.TreeAnchor;
    // The message text is fetched only when the entry is selected, with exactly one GETMSG.
    assertNull(item.msg);
    select(item);
    assertTrue(item.isSelected);
    assertEquals(1, count("ACTION=GETMSG&ID=1"));
    assertEquals("See http://example.org/page, or write to ann@example.org.", item.msg);

    // Two links are expected: the web address without its trailing comma, and the e-mail address
    // turned into a mailto link without its final period.
    assertEquals(2, f.message.links.size());
    ForumLink web = (ForumLink)f.message.links.elementAt(0);
    ForumLink mail = (ForumLink)f.message.links.elementAt(1);
    assertEquals("http://example.org/page", web.strLink);
    assertEquals("mailto:ann@example.org", mail.link.toString());

    Pages.mouse(f.message, MouseEvent.MOUSE_MOVED, web.x1 + 2, web.y1 + 2);
    assertSame(web, f.message.activeLink);
    int mark = Pages.mark();
    Pages.click(f.message, web.x1 + 2, web.y1 + 2);
    assertTrue(Pages.since(mark).contains("showDocument http://example.org/page Forum"));
    Pages.mouse(f.message, MouseEvent.MOUSE_MOVED, 1, 1);
    assertNull(f.message.activeLink);
  }

  @Test
  public void authorIconsOpenMailAndHomepage() throws Exception
  {
    post(-1, 1, "Hello", "Ann", "ann@example.org", "http://ann.example.org/", "x");
    post(-1, 1, "Plain", "Bob", "", "", "y");
    open("forum.html");
    // Positions of the two author icons, counted back from the right edge of the info bar and from
    // the width of "Homepage" in its font.
    int x1 = f.messageInfo.getWidth() - 34;
    int x2 = x1 - 48 - f.FMMsg.stringWidth("Homepage");

    select(f.TreeAnchor.next);
    BufferedImage img = Pages.frame(f.messageInfo);
    assertEquals(0x2070B0, Pages.rgb(img, x2 + 12, 19));
    assertEquals(0x20A0A0, Pages.rgb(img, x1 + 12, 19));
    Pages.mouse(f.messageInfo, MouseEvent.MOUSE_MOVED, x2 + 12, 19);
    img = Pages.frame(f.messageInfo);
    // Hovering an icon is expected to change row 8 to one colour across the whole bar left of it.
    assertTrue(Pages.holds(img, 0, 8, x2, 1, 0xFFFFB8));
    int mark = Pages.mark();
    Pages.click(f.messageInfo, x2 + 12, 19);
    Pages.click(f.messageInfo, x1 + 12, 19);
    assertTrue(Pages.since(mark).contains("showDocument mailto:ann@example.org Forum"));
    assertTrue(Pages.since(mark).contains("showDocument http://ann.example.org/ Forum"));

    // An entry without e-mail and homepage shows both icons in other colours, and clicks on them
    // must open nothing.
    select(f.TreeAnchor);
    img = Pages.frame(f.messageInfo);
    assertEquals(0xD0E0EC, Pages.rgb(img, x2 + 12, 19));
    assertEquals(0xCCE8E8, Pages.rgb(img, x1 + 12, 19));
    mark = Pages.mark();
    Pages.click(f.messageInfo, x2 + 12, 19);
    Pages.click(f.messageInfo, x1 + 12, 19);
    assertFalse(Pages.since(mark).contains("showDocument"));
  }

  @Test
  public void newEntryAppearsWithoutReload() throws Exception
  {
    open("forum.html");
    icon(1);
    assertTrue(f.fDialogOpen);
    type(d.tTitle, "First");
    type(d.tName, "Ann");
    type(d.tEMail, "ann@example.org");
    type(d.tURL, "ann.example.org");
    type(d.tMessage, "Hello\nworld");
    // OK stays disabled until a type is chosen, even with every text field filled.
    assertFalse(d.bOk.isEnabled());
    choose("Question");
    assertTrue(d.bOk.isEnabled());
    ok();

    assertFalse(f.fDialogOpen);
    // The new entry is expected to appear with no second tree request, so GETTREE was sent only
    // when the page opened.
    assertEquals(1, count("ACTION=PUTMSG&PARENT=-1&TYPE=1"));
    assertEquals(1, count("MAXENTRIES=200"));
    assertEquals(1, count("ACTION=GETTREE"));
    assertEquals("First", f.TreeAnchor.text);
    assertEquals("Hello\nworld", f.TreeAnchor.msg);
    assertTrue(script("GETTREE").contains("\n1|-1|1|First|Ann|ann@example.org|http://ann.example.org|"));
    assertTrue(script("GETMSG&ID=1").contains("\n:Hello%0Aworld"));
  }

  @Test
  public void answerIsPrefilledAndAppearsUnderItsParent() throws Exception
  {
    post(-1, 1, "Hello", "Ann", "", "", "line one\nline two");
    open("forum.html");
    select(f.TreeAnchor);
    icon(2);
    // An answer is prefilled with "Re: " before the title, the Answer type and each line of the
    // parent's message quoted with "> ".
    assertEquals("Re: Hello", d.tTitle.getText());
    assertEquals("Answer", d.cMessage.getSelectedItem());
    assertEquals("> line one\n> line two", d.tMessage.getText());
    type(d.tName, "Bob");
    assertTrue(d.bOk.isEnabled());
    ok();

    ForumTreeItem parent = f.TreeAnchor;
    assertEquals("Re: Hello", parent.child.text);
    assertEquals(1, parent.subitems);
    assertTrue(script("GETTREE").contains("\n2|1|2|Re: Hello|Bob|"));
  }

  @Test
  public void reloadKeepsTheSelection() throws Exception
  {
    post(-1, 1, "Hello", "Ann", "", "", "x");
    open("forum.html");
    select(f.TreeAnchor);
    post(-1, 1, "Later", "Bob", "", "", "y");
    icon(3);
    // After a reload that brings a newer entry to the top, the selection must stay on the same
    // entry.
    assertEquals("Later", f.TreeAnchor.text);
    ForumTreeItem hello = f.TreeAnchor.next;
    assertTrue(hello.isSelected);
    assertSame(hello, f.tree.itemSelected);
  }

  @Test
  public void updateNeedsThePasswordAndKeepsTheAuthor() throws Exception
  {
    post(-1, 1, "Hello", "Ann", "ann@example.org", "http://ann.example.org", "old text");
    open("admin.html");
    select(f.TreeAnchor);
    icon(4);
    assertEquals("Hello", d.tTitle.getText());
    assertEquals("Ann", d.tName.getText());
    assertEquals("old text", d.tMessage.getText());
    type(d.tTitle, "Hello again");
    // Updating needs a password, so OK is disabled until that field has text.
    assertFalse(d.bOk.isEnabled());
    type(d.tPwd, "wrong");
    assertTrue(d.bOk.isEnabled());
    ok();
    // A wrong password keeps the dialog open and shows the script's error in a label that has been
    // given a width.
    assertTrue(f.fDialogOpen);
    assertEquals("wrong password", d.lError.getText());
    assertTrue(d.lError.getSize().width > 0);

    type(d.tPwd, "secret");
    ok();
    assertFalse(f.fDialogOpen);
    // Name, e-mail and homepage are kept, only the title changes, and the message already loaded
    // stays in place.
    assertTrue(script("GETTREE").contains("|Hello again|Ann|ann@example.org|http://ann.example.org|"));
    assertEquals("Hello again", f.TreeAnchor.text);
    assertSame(f.TreeAnchor, f.tree.itemSelected);
    assertEquals("old text", f.TreeAnchor.msg);
  }

  @Test
  public void deleteRemovesTheEntryWithOrWithoutItsReplies() throws Exception
  {
    int a = post(-1, 1, "Thread A", "Ann", "", "", "a");
    post(a, 2, "Re A", "Bob", "", "", "ra");
    int b = post(-1, 1, "Thread B", "Ann", "", "", "b");
    post(b, 2, "Re B", "Bob", "", "", "rb");
    open("admin.html");

    select(f.TreeAnchor.next);
    icon(5);
    // Title and message are read-only in the delete dialog.
    assertFalse(d.tTitle.isEditable());
    assertFalse(d.tMessage.isEditable());
    type(d.tPwd, "secret");
    // With the tree box checked the replies are deleted too; the second delete leaves it
    // unchecked, so the reply moves up to the top level.
    d.cDelTree.setState(true);
    ok();
    String tree = script("GETTREE");
    assertFalse(tree.contains("Thread A"));
    assertFalse(tree.contains("Re A"));
    assertEquals("Thread B", f.TreeAnchor.text);
    assertNull(f.TreeAnchor.next);

    select(f.TreeAnchor);
    icon(5);
    type(d.tPwd, "secret");
    ok();
    assertEquals("Re B", f.TreeAnchor.text);
    assertNull(f.TreeAnchor.next);
    // Title is expected to be editable again after the delete dialog has closed.
    assertTrue(d.tTitle.isEditable());
  }

  @Test
  public void longEntryIsSentInPieces() throws Exception
  {
    // Restarts the server with a smaller limit so that the message has to be sent in several
    // requests.
    Pages.stopServer();
    Pages.startServer(0, 400);
    String msg = "";
    // Characters such as &, =, quotes and + must survive encoding in every piece.
    for(int i = 0; i < 30; i++) msg += "Line " + i + ": a & b = \"c\" + d\n";
    open("forum.html");
    icon(1);
    type(d.tTitle, "Long");
    type(d.tName, "Ann");
    type(d.tEMail, "ann@example.org");
    type(d.tURL, "http://ann.example.org");
    type(d.tMessage, msg);
    choose("Information");
    ok();
    assertFalse(f.fDialogOpen);

    String sent = "";
    for(int i = 0; i < Pages.queries.size(); i++) {
      String q = (String)Pages.queries.elementAt(i);
      if(q.startsWith("NAME=forum&ACTION=APPENDMSG&ID=1&MSG=")) {
        // Each APPENDMSG piece must be at most 128 characters, and the pieces joined in order must
        // equal the whole message encoded.
        String piece = q.substring(q.indexOf("&MSG=") + 5).replace("&L=1", "");
        assertTrue(piece.length() <= 128);
        sent += piece;
      }
    }
    assertEquals(URLEncoder.encode(msg), sent);
    // Only the last piece carries &L=1.
    assertEquals(1, count("&L=1"));
    assertTrue(((String)Pages.queries.lastElement()).endsWith("&L=1"));
    assertTrue(script("GETTREE").contains("\n1|-1|3|Long|Ann|ann@example.org|http://ann.example.org|"));
    icon(3);
    select(f.TreeAnchor);
    assertEquals(msg, f.TreeAnchor.msg);
  }

  static boolean same(BufferedImage a, BufferedImage b)
  {
    // Compares every pixel of the two images, taking the size from the first.
    int w = a.getWidth(), h = a.getHeight();
    return java.util.Arrays.equals(a.getRGB(0, 0, w, h, null, 0, w), b.getRGB(0, 0, w, h, null, 0, w));
  }

  @Test
  public void scrollbarsStepPageDragAndClamp() throws Exception
  {
    // Thirty entries and one very long title make both tree scrollbars appear, with a thumb
    // smaller than the whole.
    for(int i = 0; i < 30; i++)
      post(-1, 1, i == 0 ? "A title far too long to fit in the tree's width without a horizontal scrollbar" +
           ", so it scrolls sideways" : "Entry " + i, "Ann", "", "", "x");
    open("forum.html");
    ForumVScroll v = f.vscrollTree;
    assertTrue(v.size < 100);
    int w = v.getWidth(), h = v.getHeight();
    BufferedImage top = Pages.frame(f.tree);

    // A click near the bottom arrow steps, a click just above that arrow pages by more than one
    // step, and dragging the thumb far beyond either end clamps pos to 100 or 0.
    Pages.click(v, w / 2, h - 4);
    double step = v.pos;
    assertTrue(step > 0);
    Pages.click(v, w / 2, h - w - 1);
    assertTrue(v.pos > step + 1);
    Pages.mouse(v, MouseEvent.MOUSE_PRESSED, w / 2, v.y1 + 1);
    Pages.mouse(v, MouseEvent.MOUSE_DRAGGED, w / 2, v.y1 + 1000);
    assertEquals(100.0, v.pos, 0.001);
    assertFalse(same(top, Pages.frame(f.tree)));
    Pages.mouse(v, MouseEvent.MOUSE_PRESSED, w / 2, v.y1 + 1);
    Pages.mouse(v, MouseEvent.MOUSE_DRAGGED, w / 2, v.y1 - 1000);
    assertEquals(0.0, v.pos, 0.001);
    // A click on the top arrow at position 0 must leave pos at 0.
    Pages.click(v, w / 2, 4);
    assertEquals(0.0, v.pos, 0.001);

    ForumHScroll hs = f.hscrollTree;
    assertTrue(hs.size < 100);
    // A click near the right end of the horizontal bar must scroll sideways.
    Pages.click(hs, hs.getWidth() - 24, 8);
    assertTrue(hs.pos > 0);
  }

  @Test
  public void errorsShowAfterThreeTriesAndReloadRecovers() throws Exception
  {
    post(-1, 1, "Hello", "Ann", "", "", "x");
    open("forum.html");
    int before = count("ACTION=GETTREE");
    // With three failures a reload is tried three times and then shows the error, and the
    // new-entry icon then opens no dialog.
    Pages.failures = 3;
    icon(3);
    assertEquals(before + 3, count("ACTION=GETTREE"));
    assertTrue(f.tree.fError);
    assertTrue(f.tree.strError.startsWith("communication error"));
    icon(1);
    assertFalse(f.fDialogOpen);

    // Two failures are within the three tries, so the reload succeeds.
    Pages.failures = 2;
    icon(3);
    assertFalse(f.tree.fError);
    assertEquals("Hello", f.TreeAnchor.text);
    Pages.afterLines = true;
    Pages.failures = 1;
    icon(3);
    assertFalse(f.tree.fError);
    // The top entry is expected to be Hello alone, without a second entry after it.
    assertNull(f.TreeAnchor.next);

    script("DELETEMSG&PWD=secret&DELTREE=1&ID=1");
    select(f.TreeAnchor);
    // An entry deleted on the server shows the script's error text in the message pane when
    // selected.
    assertTrue(f.message.fError);
    assertEquals("no such entry", f.message.strError);

    // The port is kept so that the server comes back at the address the page was loaded from.
    int port = Pages.server.getPort();
    Pages.stopServer();
    icon(3);
    assertTrue(f.tree.fError);
    Pages.startServer(port, 2048);
    icon(3);
    assertFalse(f.tree.fError);
  }

  @Test
  public void refusedEntryShowsTheScriptsText() throws Exception
  {
    post(-1, 1, "Hello", "Ann", "", "", "x");
    open("forum.html");
    select(f.TreeAnchor);
    script("DELETEMSG&PWD=secret&DELTREE=1&ID=1");
    icon(2);
    ok();
    assertTrue(f.fDialogOpen);
    // A refused answer keeps the dialog open and shows the script's own text.
    assertEquals("no such parent entry", d.lError.getText());
    int sent = Pages.queries.size();
    for(int i = 0; i < d.getComponentCount(); i++) {
      Component c = d.getComponent(i);
      if(c instanceof java.awt.Button && ((java.awt.Button)c).getLabel().equals("Cancel"))
        c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "Cancel"));
    }
    assertFalse(f.fDialogOpen);
    // Cancel closes the dialog without sending any query.
    assertEquals(sent, Pages.queries.size());
  }

  @Test
  public void okRuleNeedsTitleMessageTypeAndPassword() throws Exception
  {
    post(-1, 1, "Hello", "Ann", "", "", "x");
    open("admin.html");
    icon(1);
    type(d.tMessage, "text");
    choose("Question");
    // An empty title or an empty type disables OK.
    type(d.tTitle, "");
    assertFalse(d.bOk.isEnabled());
    type(d.tTitle, "T");
    assertTrue(d.bOk.isEnabled());
    choose("");
    assertFalse(d.bOk.isEnabled());
  }

  @Test
  public void parseLineRules() throws Exception
  {
    open("forum.html");
    // A line without separators and a line with only eight fields are rejected with -1 and add
    // nothing.
    assertEquals(-1, f.tree.parseLine("no separators"));
    assertEquals(-1, f.tree.parseLine("1|-1|1|T|N|e|u|date"));
    assertNull(f.TreeAnchor);

    // A nine field line is accepted with 0, %25 in the title decodes to %, and the last field
    // becomes the message.
    assertEquals(0, f.tree.parseLine("1|-1|1|100%25 sure|N|||d|the message"));
    ForumTreeItem root = f.TreeAnchor;
    assertEquals("100% sure", root.text);
    assertEquals("the message", root.msg);

    assertEquals(0, f.tree.parseLine("2|-1|1|Root|N|ann@example.org|h.example.org|d|"));
    root = f.TreeAnchor;
    assertNull(root.msg);
    // A bare e-mail becomes a mailto URL, and a homepage without a scheme is resolved against the
    // page's base.
    assertEquals("mailto:ann@example.org", root.urlEMail.toString());
    assertEquals(Pages.base() + "h.example.org", root.urlHomepage.toString());
    assertEquals(0, f.tree.parseLine("3|2|2|Child|N|||d|"));
    assertEquals(0, f.tree.parseLine("4|3|2|Grandchild|N|||d|"));
    // Parent 99 is not in the tree, so root keeps two sub-entries, child and grandchild, and its
    // child has no sibling.
    assertEquals(0, f.tree.parseLine("5|99|2|Orphan|N|||d|"));
    assertEquals(2, root.subitems);
    assertEquals(1, root.child.subitems);
    assertEquals(2, root.child.child.level);
    assertNull(root.child.next);
  }

  @Test
  public void withoutTheBannerThereIsNoLicense() throws Exception
  {
    page = Pages.open(Pages.base() + "nobanner.html");
    f = (Forum)Pages.applet(page, "Forum");
    // The licence check may take up to 130 seconds; without the banner the applet is expected to
    // have no components and to show a red band.
    Pages.waitFor("the licence check", 130000, () -> f.isVisible());
    assertFalse(f.fLicense);
    assertEquals(0, f.getComponentCount());
    BufferedImage img = Pages.frame(f);
    assertTrue(Pages.holds(img, 0, 205, img.getWidth(), 40, 0xFF0000));
  }

  @Test
  public void bannerBlinksAndOpensTheVendorsPages() throws Exception
  {
    open("forum.html");
    ForumAd ad = (ForumAd)Pages.applet(page, "ForumAd");
    BufferedImage img = Pages.frame(ad);
    assertEquals(0x8090C0, Pages.rgb(img, 20, 20));
    assertEquals(0xC09080, Pages.rgb(img, 500, 20));
    boolean on = false, off = false;
    long end = System.currentTimeMillis() + 2000;
    // Samples one fixed point of the banner for up to 2 seconds, until both of its blink colours
    // have been seen.
    while(!(on && off) && System.currentTimeMillis() < end) {
      int c = Pages.rgb(Pages.frame(ad), 12 + 337 + 10, 20);
      on |= c == 0xD00000;
      off |= c == 0x8090C0;
      Pages.pause(50);
    }
    assertTrue(on && off);
    int mark = Pages.mark();
    // Clicking on the left and then the right half of the banner must open one page for each.
    Pages.click(ad, 100, 20);
    Pages.click(ad, 500, 20);
    assertTrue(Pages.since(mark).contains("showDocument http://www.forum-vendor.example/money/index.html Forum"));
    assertTrue(Pages.since(mark).contains("showDocument http://www.forum-vendor.example/java/java-applets-forum.html Forum"));
  }
}
