/*
 * Drives AcuteScroller through the example page that the local forum server serves over http,
 * acting as a page script would (loadMain, loadTemp, goToSection) and as a user would with mouse
 * and keys. The checks go by the applet's public layout vectors (itemValues, itemKinds,
 * itemBounds, itemProps, sectionBounds, sectionStarts, sectionHeights) and by pixels read from
 * frames it has drawn. One page and one applet are opened for the whole class, so each test first
 * replaces the content with show() and waits for the new layout, and the @After hook clears any
 * mouse state the test left behind.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * AcuteScroller on the example page, opened in the applet host over http from
 * the forum server, driven as a page script and the user's mouse and keys do.
 */
public class AcuteScrollerTest {
  static AppletPage page;
  static AcuteScroller s;
  /**
   * Set while open() waits, so that unregisteredNoticeOverHttpOnly can check the notice after it
   * is no longer on screen.
   */
  static boolean sawNotice;
  static int noticeColor;

  @BeforeClass
  public static void open() throws Exception
  {
    Pages.startServer(0, 2048);
    page = Pages.open(Pages.base() + "scroller.html");
    s = (AcuteScroller)Pages.applet(page, "AcuteScroller");
    // Polls until the first layout exists; on the first poll that finds the unregistered flag, it
    // samples one pixel of the drawn frame once and keeps it.
    Pages.waitFor("the content", 20000, () -> {
      if(s.unregistered && !sawNotice) {
        sawNotice = true;
        noticeColor = Pages.rgb(Pages.frame(s), 5, 5);
      }
      return s.sectionBounds != null;
    });
  }

  @AfterClass
  public static void close() throws Exception
  {
    page.close();
    Pages.stopServer();
  }

  @After
  public void mouseAway()
  {
    // Moves the mouse out and releases any button, so that hover or pressed state from one test
    // does not carry over into the next test on the shared applet.
    Pages.mouse(s, MouseEvent.MOUSE_EXITED, 0, 0);
    Pages.pause(100);
    Pages.mouse(s, MouseEvent.MOUSE_RELEASED, 0, 0);
  }

  // loads new main content as a page script does, and waits until it is laid out
  static void show(String message, String style)
  {
    // loadMain is expected to replace sectionBounds with a new object, so comparing references
    // tells old layout from new even when both have the same size.
    final Object before = s.sectionBounds;
    s.loadMain(message, style);
    // Equal counts of section bounds and section starts are taken to mean that the layout is
    // complete; the short pause afterwards gives painting time to catch up.
    Pages.waitFor("new content", 10000, () -> s.sectionBounds != before &&
                  s.sectionBounds.size() > 0 && s.sectionBounds.size() == s.sectionStarts.size());
    Pages.pause(120);
  }

  // the frame once it stays the same
  static BufferedImage settled()
  {
    // Returns only when two frames taken 120 ms apart are identical, and fails after 5 seconds, so
    // content that is still scrolling never counts as settled.
    BufferedImage a = Pages.frame(s);
    long end = System.currentTimeMillis() + 5000;
    while(System.currentTimeMillis() < end) {
      Pages.pause(120);
      BufferedImage b = Pages.frame(s);
      if(ForumTest.same(a, b)) return b;
      a = b;
    }
    throw new AssertionError("the content does not settle");
  }

  /**
   * Joins only the String items; font, property table, rule, image and bullet entries in the same
   * vector are skipped.
   */
  static String text()
  {
    String text = "";
    for(int i = 0; i < s.itemValues.size(); i++)
      if(s.itemValues.elementAt(i) instanceof String) text += s.itemValues.elementAt(i);
    return text;
  }

  /**
   * Returns the first matching item, so a word that occurs twice always resolves to its earliest
   * occurrence.
   */
  static int index(String word)
  {
    for(int i = 0; i < s.itemValues.size(); i++)
      if(word.equals(s.itemValues.elementAt(i))) return i;
    throw new AssertionError("no item " + word);
  }

  // where a word of the section at the top edge stands in the applet
  static Point at(String word)
  {
    // Item bounds are relative to their section, and the offset is always taken from section 0, so
    // this holds only for words of the section at the top edge.
    Rectangle b = (Rectangle)s.itemBounds.elementAt(index(word));
    Rectangle area = (Rectangle)s.sectionBounds.elementAt(0);
    return new Point(area.x + b.x + b.width / 2, area.y + b.y + b.height / 2);
  }

  static void hover(String word)
  {
    Point p = at(word);
    Pages.mouse(s, MouseEvent.MOUSE_ENTERED, p.x, p.y);
    Pages.mouse(s, MouseEvent.MOUSE_MOVED, p.x, p.y);
    Object props = s.itemProps.elementAt(index(word));
    // Waits until the applet reports the word's own property table as the hovered one, because
    // clicks before then would land on stale hover state.
    Pages.waitFor("hover on " + word, 2000, () -> props.equals(s.hoveredProps));
  }

  static void clickOn(String word)
  {
    hover(word);
    Point p = at(word);
    Pages.mouse(s, MouseEvent.MOUSE_PRESSED, p.x, p.y);
    Pages.mouse(s, MouseEvent.MOUSE_RELEASED, p.x, p.y);
  }

  static int firstInkRow(BufferedImage img)
  {
    for(int y = 0; y < img.getHeight(); y++)
      for(int x = 0; x < img.getWidth(); x++) {
        int c = Pages.rgb(img, x, y);
        // A pixel counts as ink when its three channels sum to less than 300, e.g. 0x404080 gives
        // 64 + 64 + 128 = 256 and counts, while white gives 765 and does not; -1 means the image
        // has no ink.
        if((c >> 16) + ((c >> 8) & 0xFF) + (c & 0xFF) < 300) return y;
      }
    return -1;
  }

  static int corner()
  {
    // Reads the pixel at 290,190, near the lower right corner and away from the text, so it shows
    // the section's background colour.
    return Pages.rgb(Pages.frame(s), 290, 190);
  }

  static void waitForCorner(int color)
  {
    Pages.waitFor("colour " + Integer.toHexString(color), 3000, () -> corner() == color);
  }

  static Font fontOf(String word)
  {
    // Walks back from the word to the nearest preceding "font" item, which is the font in effect
    // for it; null if no font item comes before.
    for(int i = index(word); i >= 0; i--)
      if(s.itemKinds.elementAt(i).equals("font")) return (Font)s.itemValues.elementAt(i);
    return null;
  }

  static Hashtable propsOf(String word)
  {
    for(int i = index(word); i >= 0; i--)
      if(s.itemKinds.elementAt(i).equals("proptable")) return (Hashtable)s.itemValues.elementAt(i);
    return null;
  }

  // three sections that stay at the top edge, each in its own colour
  static void showSections(String body)
  {
    show("<s section-name='one' background-color='ff0000'>" + body + "</s>" +
         "<s section-name='two' background-color='00ff00'>" + body + "</s>" +
         "<s section-name='three' background-color='0000ff'>" + body + "</s>",
         "<s section-header='true' scroll-pause='-1' scroll-speed='50'>");
    settled();
    assertEquals(0xFF0000, corner());
  }

  static Object header(String property)
  {
    int start = ((Integer)s.sectionStarts.elementAt(0)).intValue();
    // The item at a section's start index holds that section's property table, so this reads
    // section 0's settings.
    return ((Hashtable)s.itemValues.elementAt(start)).get(property);
  }

  @Test
  public void pageMessageScrollsUpAndRepeats()
  {
    // Shows the page's own Message and style parameters, which are expected to hold three
    // sections.
    show(s.getParameter("Message"), s.getParameter("style"));
    assertTrue(text().contains("AcuteScroller"));
    assertEquals(3, s.sectionCount);
    // First waits until ink appears below row 0, then expects the first ink row to be higher 400
    // ms later, which shows upward scrolling.
    Pages.waitFor("text at the bottom edge", 3000, () -> firstInkRow(Pages.frame(s)) > 0);
    int first = firstInkRow(Pages.frame(s));
    Pages.pause(400);
    assertTrue(firstInkRow(Pages.frame(s)) < first);

    // With no scroll break the text is expected to repeat: once the first copy reaches the top
    // edge, the strip at rows 170 to 199 must hold ink too.
    show("<r scroll-break='none' scroll-speed='20'>Repeat</r>", " ");
    Pages.waitFor("the top edge", 3000, () -> firstInkRow(Pages.frame(s)) < 20);
    Pages.pause(500);
    BufferedImage img = Pages.frame(s);
    assertTrue(firstInkRow(img) < 20);
    assertTrue(firstInkRow(img.getSubimage(0, 170, 300, 30)) != -1);
  }

  @Test
  public void filesAreReadRelativeToThePage()
  {
    // The "file:" prefix has the applet read message and style from files next to the page on the
    // server.
    show("file:scroller-more.txt", "file:fast-style.txt");
    assertTrue(text().contains("Another message"));
    assertEquals(new Integer(40), header("scroll-speed"));
    // A missing file is expected to log Error 12 and to put a message that names the file in place
    // of the content.
    show("file:missing.txt", " ");
    assertTrue(s.errorLog.contains("Error 12"));
    assertTrue(text().contains("missing.txt"));
  }

  @Test
  public void markupSetsFontsColoursAndAlignment()
  {
    show("<b>Bold</b> <i>Italic</i> <big>Big <red>Red</red></big> Plain<br><c>Centered</c>",
         "<big text-size='20'><red text-color='ff0000'><c align='center'>");
    assertTrue(fontOf("Bold").isBold());
    assertTrue(fontOf("Italic").isItalic());
    assertEquals(20, fontOf("Big").getSize());
    assertEquals(20, fontOf("Red").getSize());
    assertEquals(new java.awt.Color(0xFF0000), propsOf("Red").get("text-color"));
    // 12 is the size expected for text outside any sized tag.
    assertEquals(12, fontOf("Plain").getSize());
    Rectangle centered = (Rectangle)s.itemBounds.elementAt(index("Centered"));
    Rectangle plain = (Rectangle)s.itemBounds.elementAt(index("Plain"));
    assertTrue(centered.y > plain.y);
    // Centered means equal room left and right within one pixel, e.g. a 60 pixel word at x 120
    // leaves 300 - 60 - 120 = 120.
    assertEquals(300 - centered.width - centered.x, centered.x, 1);
  }

  @Test
  public void layoutPadsWrapsRulesImagesBulletsMarginsBorders()
  {
    String words = "";
    for(int i = 0; i < 40; i++) words += "word ";
    show("<m>" + words + "<hr><img><li>Point</li>",
         "<m margin-left='20' border-type='full' border-width='3' border-color='00ff00' padding-left='5'" +
         " scroll-pause='-1' scroll-speed='50'>" +
         "<hr rule-color='0000ff' rule-width='50' rule-height='4'><img image='ForumQuestion.gif'>" +
         "<li bullet-text='#' bullet-indent='15' text-color='c00000'>");
    Rectangle area = (Rectangle)s.sectionBounds.elementAt(0);
    // 23 is margin-left 20 plus border-width 3, and 3 at the top is the border width alone.
    assertEquals(23, area.x);
    assertEquals(3, area.y);
    int lines = 0, lastY = -1;
    for(int i = 0; i < s.itemValues.size(); i++) {
      Rectangle b = (Rectangle)s.itemBounds.elementAt(i);
      if("word".equals(s.itemValues.elementAt(i))) {
        // Words must stay between padding-left 5 and 300 - 23 - 3 = 274, and forty words must need
        // more than three lines.
        assertTrue(b.x >= 5 && b.x + b.width <= 300 - 23 - 3);
        if(b.y != lastY) lines++;
        lastY = b.y;
      }
      if(s.itemKinds.elementAt(i).equals("rule")) {
        // A rule-width of 50 takes half the width that remains: 300 - 23 - 3 - 10 - 5 = 259,
        // halved with integer division gives 129.
        assertEquals((300 - 23 - 3 - 10 - 5) / 2, b.width);
        assertEquals(4, b.height);
      }
      if(s.itemKinds.elementAt(i).equals("image")) assertEquals(new Rectangle(b.x, b.y, 16, 16), b);
    }
    assertTrue(lines > 3);
    Rectangle bullet = null;
    for(int i = 0; i < s.itemValues.size(); i++)
      if(s.itemKinds.elementAt(i).equals("bullet-text")) bullet = (Rectangle)s.itemBounds.elementAt(i);
    assertEquals(bullet.x + 15, ((Rectangle)s.itemBounds.elementAt(index("Point"))).x);
    BufferedImage img = settled();
    assertEquals(0x00FF00, Pages.rgb(img, 1, 100));
    // The bullet character is expected in its text-color across the full 15 pixel bullet indent.
    assertTrue(Pages.holds(img, area.x + bullet.x, area.y + bullet.y, 15, bullet.height, 0xC00000));

    show("<m> </m>", "<m background-image='ForumInfo.gif' background-image-repeat='true'" +
         " foreground-image='ForumNew.gif' foreground-image-x='250' foreground-image-y='150'>");
    // Waits for a pixel of the foreground image placed at 250,150, then checks a pixel of the
    // repeated background image in the middle.
    Pages.waitFor("the images", 3000, () -> Pages.rgb(Pages.frame(s), 260, 160) == 0x2050A0);
    assertEquals(0xE08020, Pages.rgb(Pages.frame(s), 100, 100));
  }

  @Test
  public void linksOpenUrlsAndLoadMainAndTemporaryContent()
  {
    show("<s scroll-pause='-1' scroll-speed='50'>" +
         "<link url='forum.html' url-frame='_blank'>Url</link> " +
         "<link load-temp-message='scroller-temp.txt' load-temp-style='fast-style.txt'>Temp</link> " +
         "<link load-main-message='scroller-more.txt' load-main-style='fast-style.txt'>Main</link>", " ");
    settled();
    // Pages.mark and Pages.since bracket the host calls made in between, so only showDocument
    // calls caused by this click are seen.
    int mark = Pages.mark();
    clickOn("Url");
    assertTrue(Pages.since(mark).contains("showDocument " + Pages.base() + "forum.html _blank"));

    clickOn("Temp");
    // A temporary message shows, then the main message is expected to return on its own with no
    // further call.
    Pages.waitFor("the temporary message", 5000, () -> text().contains("Shown once"));
    Pages.waitFor("the main message again", 10000, () -> text().contains("Url"));

    settled();
    clickOn("Main");
    Pages.waitFor("the new main message", 5000, () -> text().contains("Another message"));
    assertEquals(new Integer(40), header("scroll-speed"));
  }

  @Test
  public void sectionLinksBringTheirSectionToTheTop()
  {
    showSections("<link link-section-name='three'>Three</link> <link link-next-section='true'>Next</link>" +
                 " <link link-previous-section='true'>Prev</link>");
    clickOn("Three");
    waitForCorner(0x0000FF);
    // Next from the third section wraps around to the first, and Prev from the second goes back to
    // the first.
    clickOn("Next");
    waitForCorner(0xFF0000);
    clickOn("Next");
    waitForCorner(0x00FF00);
    clickOn("Prev");
    waitForCorner(0xFF0000);
  }

  @Test
  public void hoverAndPressChangeTheLookAndCursor()
  {
    show("<s scroll-pause='-1' scroll-speed='50' background-color='ffffff' background-color-over='00ff00'" +
         " background-color-click='0000ff'><link url='page.html'>Hover</link>", " ");
    settled();
    assertEquals(0xFFFFFF, corner());
    hover("Hover");
    waitForCorner(0x00FF00);
    assertEquals(Cursor.HAND_CURSOR, s.getCursor().getType());
    Point p = at("Hover");
    Pages.mouse(s, MouseEvent.MOUSE_PRESSED, p.x, p.y);
    waitForCorner(0x0000FF);
    Pages.mouse(s, MouseEvent.MOUSE_RELEASED, p.x, p.y);
    // Moving to the corner, away from the link, must clear both hover colour and hand cursor.
    Pages.mouse(s, MouseEvent.MOUSE_MOVED, 290, 190);
    waitForCorner(0xFFFFFF);
    assertEquals(Cursor.DEFAULT_CURSOR, s.getCursor().getType());
  }

  @Test
  public void scrollBreakPauseAndDragging()
  {
    show("<x scroll-break='full'>A</x><y scroll-break='none'>B</y><z>C</z>",
         "<x section-header='true'><y section-header='true'><z section-header='true'>");
    int h = ((Rectangle)s.itemBounds.elementAt(index("B"))).height;
    // A full break is expected to add 200 pixels below the item, no break adds nothing, and a
    // section with only the default break is expected to be exactly 200.
    assertEquals(h + 200, ((Integer)s.sectionHeights.elementAt(0)).intValue());
    assertEquals(h, ((Integer)s.sectionHeights.elementAt(1)).intValue());
    assertEquals(200, ((Integer)s.sectionHeights.elementAt(2)).intValue());

    show("<p scroll-pause='600' scroll-speed='50'>Pause</p>", " ");
    BufferedImage stay = settled();
    // A 600 ms pause keeps the frame still long enough for settled() to return, and the frame must
    // then change on its own.
    Pages.waitFor("the pause to end", 3000, () -> !ForumTest.same(stay, Pages.frame(s)));

    show("<p scroll-pause='-1' scroll-speed='50'>Stay</p>", " ");
    int row = firstInkRow(settled());
    // With scrolling held by scroll-pause -1, dragging down by 30 pixels must move the content
    // down by exactly 30 rows.
    Pages.mouse(s, MouseEvent.MOUSE_MOVED, 150, 100);
    Pages.mouse(s, MouseEvent.MOUSE_PRESSED, 150, 100);
    Pages.pause(120);
    Pages.mouse(s, MouseEvent.MOUSE_DRAGGED, 150, 130);
    Pages.pause(200);
    assertEquals(row + 30, firstInkRow(Pages.frame(s)));
  }

  @Test
  public void markupErrorsReplaceTheContent()
  {
    // The markup is malformed in several places; codes 01 to 05 and 11 are expected in the log,
    // and an error message is expected in place of the content.
    show("<a text-size=12>A<b colour='1'>B<c text-size='big'>C<d image='missing.gif'>D <e<!-- open", " ");
    for(int i = 1; i <= 5; i++) assertTrue(s.errorLog.contains("Error 0" + i));
    assertTrue(s.errorLog.contains("Error 11"));
    assertTrue(text().contains("Error 03"));
  }

  @Test
  public void f1ShowsTheInfoScreen()
  {
    show("Main", " ");
    // F1 is dispatched straight to the applet as a key press.
    s.dispatchEvent(new KeyEvent(s, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F1,
                                 KeyEvent.CHAR_UNDEFINED));
    Pages.waitFor("the info screen", 5000, () -> text().contains("AcuteScroller v2.03"));
    assertTrue(text().contains("localhost"));
  }

  @Test
  public void loadingScreenWhileImagesLoad() throws Exception
  {
    // The socket is never accepted and never answers, so the image request hangs and the loading
    // screen stays up until the socket is closed, after which the image is expected to fail with
    // Error 11.
    ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    s.loadMain("<x image='http://localhost:" + slow.getLocalPort() + "/slow.gif'>", " ");
    Pages.waitFor("the loading screen", 5000, () -> s.loading);
    BufferedImage img = Pages.frame(s);
    assertEquals(0xFFFFE0, Pages.rgb(img, 5, 5));
    assertTrue(Pages.holds(img, 0, 80, 300, 40, 0x404080));
    slow.close();
    Pages.waitFor("the end of loading", 5000, () -> !s.loading && s.errorLog.contains("Error 11"));
  }

  @Test
  public void unregisteredNoticeOverHttpOnly() throws Exception
  {
    assertTrue(sawNotice);
    assertEquals(0x404040, noticeColor);

    File file = File.createTempFile("scroller", ".html");
    FileWriter out = new FileWriter(file);
    out.write("<applet code=AcuteScroller width=300 height=100><param name=Message value=Local></applet>");
    out.close();
    // Over a file URL the unregistered flag must stay false during the whole load, unlike the http
    // page used by open().
    AppletPage local = Pages.open(file.toURI().toString());
    AcuteScroller l = (AcuteScroller)Pages.applet(local, "AcuteScroller");
    try {
      long end = System.currentTimeMillis() + 4000;
      while(l.sectionBounds == null && System.currentTimeMillis() < end) {
        assertFalse(l.unregistered);
        Pages.pause(20);
      }
      assertNotNull(l.sectionBounds);
    }
    finally {
      local.close();
      file.delete();
    }
  }

  @Test
  public void pageScriptCalls()
  {
    show("<s scroll-pause='-1' scroll-speed='50'>Main</s>", " ");
    // The last argument delays the switch: after 200 of 400 ms the main text is still shown, and
    // unloadTemp(300) likewise leaves the temporary text for the first 150 ms.
    s.loadTemp("<t scroll-pause='-1' scroll-speed='50'>Temp</t>", " ", 400);
    Pages.pause(200);
    assertEquals("Main", text());
    Pages.waitFor("the temporary message", 3000, () -> text().equals("Temp"));
    s.unloadTemp(300);
    Pages.pause(150);
    assertEquals("Temp", text());
    Pages.waitFor("the main message", 3000, () -> text().equals("Main"));

    showSections("Section");
    s.goToSection("two");
    waitForCorner(0x00FF00);
    s.goToNextSection();
    waitForCorner(0x0000FF);
    s.goToPreviousSection();
    waitForCorner(0x00FF00);
  }

  @Test
  public void entitiesCommentsAndEndTags()
  {
    // Expects &lt;, &gt; and #amp; to become characters, comments to be dropped, and a bare end
    // tag to close only the innermost open tag, so Both keeps bold and size 20 while Small is back
    // to 12 after the big tag ends.
    show("&lt;x&gt; #amp; <!-- hidden --><big>Big <b>Both</></big> Small", "<big text-size='20'>");
    assertTrue(text().contains("<x> &"));
    assertFalse(text().contains("hidden"));
    assertTrue(fontOf("Both").isBold());
    assertEquals(20, fontOf("Both").getSize());
    assertEquals(12, fontOf("Small").getSize());
  }
}
