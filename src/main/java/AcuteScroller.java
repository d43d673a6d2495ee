/*
 * Renders tag-based markup with style sheets as a looping, vertically scrolling display split into
 * sections, with hover and click effects and links. A single background thread (run) owns the
 * work: it takes due load requests, reads and parses the style and message text into a flat list
 * of words and property tables, lays these out into positioned items grouped by section, and then
 * draws each frame into a back buffer that it swaps to the front. Event handling and the public
 * methods loadMain, loadTemp, unloadTemp and the goTo methods only set request fields under the
 * object lock, and the thread consumes them on its next frame. Property lookups go through
 * per-item tables, with "-over" and "-click" variants picked from the hover and mouse state. A
 * temporary message replaces the main one until it scrolls past its end, and then the main message
 * slides back in.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Runnable side is the scroll thread created in start(); every load, layout and frame happens
 * on that thread.
 */
public final class AcuteScroller extends Applet implements Runnable {

    /**
     * Shown in the console line, in the F1 information message and on the unregistered notice.
     */
    private String banner ="AcuteScroller v2.03";

    /**
     * run draws each frame into backBuffer and then swaps the two references; paint only ever
     * copies frontBuffer to the screen.
     */
    private Image backBuffer, frontBuffer;

    /**
     * Set from the component size in init; both offscreen buffers are created at this size and
     * never resized.
     */
    int appWidth = 1, appHeight = 1;

    /**
     * Non-null while the thread is running; paint shows the notice screen instead of content while
     * it is null.
     */
    private Thread scrollThread = null;

    /**
     * Last pointer position from move and drag events, in applet coordinates; updateHover tests it
     * and run uses mouseY for dragging.
     */
    int mouseX = 0, mouseY = 0;
    /**
     * mouseDown makes getProp prefer "-click" variants, hovering turns hit testing on, and loading
     * or unregistered make paint draw the notice screen.
     */
    boolean mouseDown = false, hovering = false, loading = false, unregistered = false;

    // Shows the unregistered notice unless one of the Domain-Keys matches the hash of the host's last two labels.
    private final void checkDomain() {
        // Runs on the scroll thread before any content loads, so the notice and its seven-second
        // sleep delay the first display.
        URL documentBase = getDocumentBase();
        if (documentBase.getProtocol().equalsIgnoreCase("file"))
            return;
        String host = documentBase.getHost().toLowerCase();
        int firstDelim = host.lastIndexOf(".");
        if (firstDelim != -1) {
            int secondDelim = host.lastIndexOf(".", firstDelim - 1);
            if (secondDelim != -1)
                host = host.substring(secondDelim + 1);
        }
        if (host.equals(""))
            return;
        char c[] = host.toCharArray();
        // Each character is shifted left by its index modulo 8 and XORed into x; the result is
        // compared with every key listed in the parameter.
        int x = 0x3b29;
        for (int i = 0; i < c.length; ++i)
            x ^= (((int) c[i]) << (i % 8));
        String spxValue = getParameter("Domain-Keys");
        if (spxValue == null)
            spxValue = "";
        // Keys are comma-separated decimal integers; whitespace around each one is trimmed before
        // parsing, and the first match returns.
        StringTokenizer st = new StringTokenizer(spxValue, ",");
        while (st.hasMoreTokens()) {
            int sx = Integer.parseInt(st.nextToken().trim());
            if (x == sx)
                return;
        }
        // paint reads this flag and draws the notice into the front buffer, then the flag is
        // cleared after the sleep.
        unregistered = true;
        Graphics g = getGraphics();
        paint(g);
        g.dispose();
        try { Thread.sleep(7000); } catch (InterruptedException ee) { }
        unregistered = false;
    }

    /**
     * Link property table of the item under the pointer, or null. run clears it each frame before
     * hit testing, and getProp, paint (hand cursor) and the mouse-up handler all read it.
     */
    Hashtable hoveredProps = null;

    /**
     * Places the section exactly as paintSection does, with left as the slide offset and top as
     * the section's scroll position, then tests the pointer against each item's bounds relative to
     * that origin.
     */
    private final void updateHover(int sectionNum, int left, int top) {
        if (!hovering)
            return;

        Rectangle sectionBounds = (Rectangle) this.sectionBounds.elementAt(0);
        left += sectionBounds.x;
        top += sectionBounds.y;

        String vertical = (String) getSectionProp(sectionNum, "vertical-align");
        int height = ((Integer) sectionHeights.elementAt(sectionNum)).intValue();
        // Vertical alignment shifts the section inside the first section's area; for example an
        // area height of 200 and a section height of 120 move "center" down 40 and "bottom" down
        // 80.
        if (vertical.equalsIgnoreCase("center")) 
            top += (sectionBounds.height - height) / 2;
        else if (vertical.equalsIgnoreCase("bottom"))
            top += sectionBounds.height - height;

        int start = ((Integer) sectionStarts.elementAt(sectionNum)).intValue();
        int end = ((Integer) sectionEnds.elementAt(sectionNum)).intValue();
        // Scans the section's items from start to end inclusive; only a hit on an item carrying
        // link properties ends the search, so a hit on plain text keeps looking.
        for (int i = start; i <= end; ++i) {
            Rectangle itemBounds = (Rectangle) this.itemBounds.elementAt(i);
            if (itemBounds.inside(mouseX - left, mouseY - top)) {
                hoveredProps = (Hashtable) itemProps.elementAt(i);
                if (hoveredProps != null)
                    return;
            }
        }
    }

    /**
     * Draws one section's items offset by left and top, clipped to the first section's area. Font
     * and proptable items change the Graphics state for the items after them, so the items must be
     * walked in order from the section start.
     */
    private final void paintSection(int sectionNum, int left, int top, Graphics g) {
        Rectangle sectionBounds = (Rectangle) this.sectionBounds.elementAt(0);
        g.clipRect(
            sectionBounds.x, 
            sectionBounds.y, 
            sectionBounds.width, 
            sectionBounds.height
        );

        left += sectionBounds.x;
        top += sectionBounds.y;

        String vertical = (String) getSectionProp(sectionNum, "vertical-align");
        int height = ((Integer) sectionHeights.elementAt(sectionNum)).intValue();
        if (vertical.equalsIgnoreCase("center")) 
            top += (sectionBounds.height - height) / 2;
        else if (vertical.equalsIgnoreCase("bottom"))
            top += sectionBounds.height - height;

        int start = ((Integer) sectionStarts.elementAt(sectionNum)).intValue();
        int end = ((Integer) sectionEnds.elementAt(sectionNum)).intValue();
        // Set by each proptable item and applied to every text item after it until the next
        // proptable item.
        boolean underline = false;
        for (int i = start; i <= end; ++i) {
            Object itemValue = itemValues.elementAt(i);
            String itemKind = (String) itemKinds.elementAt(i);

            if (itemKind.equals("font")) {
                g.setFont((Font) itemValue);
                continue;
            }

            if (itemKind.equals("proptable")) {
                Hashtable itemProps = (Hashtable) itemValue;
                g.setColor((Color) getProp(itemProps, "text-color"));
                underline = ((Boolean) getProp(itemProps, "text-underline")).booleanValue();
                continue;
            }

            Rectangle itemBounds = (Rectangle) this.itemBounds.elementAt(i);
            int x = itemBounds.x + left;
            int y = itemBounds.y + top;
            int h = itemBounds.height;
            int w = itemBounds.width;

            // Items wholly outside the area are skipped; a width of at least 1 keeps zero-width
            // items such as bullets and blanked spaces in the intersection test.
            if (new Rectangle(x, y, Math.max(w, 1), h).intersects(sectionBounds)) { 
                if (itemKind.equals("text")) {
                    String itemString = (String) itemValue;
                    // Item y is the top of its box, while drawString takes a baseline, so the font
                    // ascent is added.
                    int headOffset = g.getFontMetrics().getAscent();
                    g.drawString(itemString, x, y + headOffset);
                    if (underline)
                        g.drawLine(x, y + 1 + headOffset, x + w, y + 1 + headOffset);
                }
                else if (itemKind.equals("bullet-text")) {
                    String itemString = (String) getProp((Hashtable) itemValue, "bullet-text");
                    g.drawString(itemString, x, y + g.getFontMetrics().getAscent());
                }
                else if (itemKind.equals("rule")) {
                    Color oldColor = g.getColor();
                    Color newColor = (Color) getProp((Hashtable) itemValue, "rule-color"); 
                    g.setColor(newColor);
                    g.fillRect(x, y, w, h);
                    g.setColor(oldColor);
                }
                else if (itemKind.equals("image")) {
                    Image img = (Image) getProp((Hashtable) itemValue, "image");
                    g.drawImage(img, x, y, this);
                    getToolkit().sync();
                }
                else if (itemKind.equals("bullet-image")) {
                    Image img = (Image) getProp((Hashtable) itemValue, "bullet-image");
                    g.drawImage(img, x, y, this);
                    getToolkit().sync();
                }
            }
        }
    }

    /**
     * Clears the whole applet to the section's background color, then draws its background image
     * once at the given offset or tiled from that offset to the right and bottom edges.
     */
    private final void paintBackground(int sectionNum, Graphics g) {
        g.clipRect(0, 0, appWidth, appHeight);
        Color backgroundColor = (Color) getSectionProp(sectionNum, "background-color");
        g.setColor(backgroundColor);
        g.fillRect(0, 0, appWidth, appHeight);

        Image backgroundImage = (Image) getSectionProp(sectionNum, "background-image");
        if (backgroundImage != null) {
            boolean tile = ((Boolean) getSectionProp(sectionNum, "background-image-repeat")).booleanValue();
            int x = ((Integer) getSectionProp(sectionNum, "background-image-x")).intValue(),
                y = ((Integer) getSectionProp(sectionNum, "background-image-y")).intValue();
            if (tile) {
                // Columns start at x and rows at y, and j returns to y after each column; a 40x30
                // image at 0,0 in a 100x70 applet is drawn at x 0, 40, 80 and y 0, 30, 60.
                for (int i = x, j = y; i < appWidth; i += backgroundImage.getWidth(this)) {
                    for (; j < appHeight; j += backgroundImage.getHeight(this)) {
                        g.drawImage(backgroundImage, i, j, this);
                        getToolkit().sync();
                    }
                    j = y;
                }
            }
            else {
                g.drawImage(backgroundImage, x, y, this);
                getToolkit().sync();
            }
        }
    }

    /**
     * Draws the section's foreground image at its offset, then border lines border-width pixels
     * thick inward from the applet edges; layoutItems adds the same width to the margins so
     * content stays inside.
     */
    private final void paintForeground(int sectionNum, Graphics g) {
        g.clipRect(0, 0, appWidth, appHeight);

        Image foregroundImage = (Image) getSectionProp(sectionNum, "foreground-image");
        if (foregroundImage != null) {
            g.drawImage(foregroundImage, 
                ((Integer) getSectionProp(sectionNum, "foreground-image-x")).intValue(), 
                ((Integer) getSectionProp(sectionNum, "foreground-image-y")).intValue(), 
                this);
            getToolkit().sync();
        }

        Color borderColor = (Color) getSectionProp(sectionNum, "border-color");
        g.setColor(borderColor);
        String borderType = (String) getSectionProp(sectionNum, "border-type");
        int width = ((Integer) getSectionProp(sectionNum, "border-width")).intValue();
        // "full" draws both pairs of sides, "vertical" only left and right, "horizontal" only top
        // and bottom; any other value draws no border.
        if (borderType.equalsIgnoreCase("full") || borderType.equalsIgnoreCase("vertical")) {
            // Each pass draws one line per side, one pixel further in; a width of 2 in a 100-wide
            // applet gives lines at x 0, 1 and 99, 98.
            for (int i = 0; i < width; ++i) {
                g.drawLine(i, 0, i, appHeight - 1);
                g.drawLine(appWidth - i - 1, 0, appWidth - i - 1, appHeight - 1);
            }
        }
        if (borderType.equalsIgnoreCase("full") || borderType.equalsIgnoreCase("horizontal")) {
            for (int i = 0; i < width; ++i) {
                g.drawLine(0, i, appWidth - 1, i);
                g.drawLine(0, appHeight - i - 1, appWidth - 1, appHeight - i - 1);
            }
        }
    }

    /**
     * Always returns true, so every event counts as handled. The mouse fields written here are
     * read by the scroll thread each frame without locking.
     */
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
        case Event.MOUSE_DOWN:

            mouseDown = true;
        break;

        case Event.MOUSE_UP:

            mouseDown = false;

            // Only one action runs, in this order: URL, main load, temporary load, named section,
            // next, previous. The link is read once, as the scroll thread clears and sets it
            // again each frame.
            Hashtable clickedProps = hoveredProps;
            if (clickedProps != null) {
                URL url = (URL) getProp(clickedProps, "url");
                String frame = (String) getProp(clickedProps, "url-frame");
                String mainMsg = (String) getProp(clickedProps, "load-main-message");
                String mainStyle = (String) getProp(clickedProps, "load-main-style");
                String tempMsg = (String) getProp(clickedProps, "load-temp-message");
                String tempStyle = (String) getProp(clickedProps, "load-temp-style");
                String linked = (String) getProp(clickedProps, "link-section-name");
                if (url != null)
                    getAppletContext().showDocument(url, frame);
                else if (mainMsg != null || mainStyle != null) {
                    // The "file:" prefix makes loadFileText fetch the named location relative to
                    // the document base instead of using the value as literal text.
                    if (mainMsg != null) mainMsg = "file:" + mainMsg;
                    if (mainStyle != null) mainStyle = "file:" + mainStyle;
                    loadMain(mainMsg, mainStyle); 
                }
                else if (tempMsg != null || tempStyle != null) {
                    if (tempMsg != null) tempMsg = "file:" + tempMsg;
                    if (tempStyle != null) tempStyle = "file:" + tempStyle;
                    // A pause of 0 makes the temporary load due at once.
                    loadTemp(tempMsg, tempStyle, 0);
                }
                else if (linked != null) 
                    goToSection(linked);
                else if (((Boolean) getProp(clickedProps, "link-next-section")).booleanValue())
                    goToNextSection();
                else if (((Boolean) getProp(clickedProps, "link-previous-section")).booleanValue())
                    goToPreviousSection();
            }
        break;

        case Event.MOUSE_DRAG:
        case Event.MOUSE_MOVE:             

            mouseX = evt.x;
            mouseY = evt.y;
        break;

        case Event.MOUSE_ENTER:
            hovering = true;
        break;

        case Event.MOUSE_EXIT:
            hovering = false;
        break;

        case Event.KEY_PRESS: 
        case Event.KEY_ACTION:

            // F1 shows a temporary message with the banner, the page host and the key parameter;
            // the empty style makes loadTemp use the main style.
            if (evt.key == Event.F1)
                loadTemp(
                    banner + 
                    "<br>Domain: <b>" + getDocumentBase().getHost().toLowerCase() + "</b>" +
                    "<br>Keys: <b>" + getParameter("Domain-Keys") + "</b>",
                    "",
                    0);
        break;

        }
        return true;
    }

    /**
     * Section request: -1 none, -2 next, -3 previous, otherwise a section index. Set by the goTo
     * methods and read and cleared by takeSection, all under the object lock.
     */
    int pendingSection = -1;
    /**
     * A due time of Long.MAX_VALUE means not scheduled, since it never compares at or below the
     * current time.
     */
    private final synchronized void resetState() {
        mainMessage = "";
        mainStyle = "";
        mainLoadTime = Long.MAX_VALUE;

        tempMessage = "";
        tempStyle = "";
        tempLoadTime = Long.MAX_VALUE;
        tempUnloadTime = Long.MAX_VALUE;
        tempActive = false;
    }
    /**
     * A main load is due when its own time has passed or when a showing temporary message's unload
     * time has passed; either way the temporary state ends and the current main pair is returned.
     * Each due time is reset so a request is taken once; null means nothing is due.
     */
    private final synchronized String[] takeMainLoad() {
        boolean newLoad = false;
        long time = System.currentTimeMillis();
        if (tempActive && tempUnloadTime <= time) {
            tempUnloadTime = Long.MAX_VALUE;
            newLoad = true;
        }
        if (mainLoadTime <= time) {
            mainLoadTime = Long.MAX_VALUE;
            newLoad = true;
        }
        if (newLoad) {
            tempActive = false;
            String messageStyle[] = new String[2];
            messageStyle[0] = mainMessage;
            messageStyle[1] = mainStyle;
            return messageStyle;
        }
        return null;
    }
    /**
     * Returns the pending section request and clears it, so each request is acted on by one frame
     * only.
     */
    private final synchronized int takeSection() {
        int section = pendingSection;
        pendingSection = -1;
        return section;
    }
    /**
     * Message and style of the temporary content last taken, so a repeated identical request while
     * it is still showing is dropped.
     */
    String activeTempMessage = "", activeTempStyle = "";
    /**
     * Returns the temporary message and style once its due time passes, unless the same pair is
     * already showing; null otherwise.
     */
    private final synchronized String[] takeTempLoad() {
        long time = System.currentTimeMillis();
        if (tempLoadTime <= time) {
            tempLoadTime = Long.MAX_VALUE;
            if (tempActive && activeTempMessage.equalsIgnoreCase(tempMessage) && activeTempStyle.equalsIgnoreCase(tempStyle))
                return null;
            tempActive = true;
            activeTempMessage = tempMessage;
            activeTempStyle = tempStyle;
            String messageStyle[] = new String[2];
            messageStyle[0] = tempMessage;
            messageStyle[1] = tempStyle;
            return messageStyle;
        }
        return null;
    }

    /**
     * Stores a request code that run resolves on its next frame against the section currently at
     * the top edge.
     */
    public final synchronized void goToNextSection() {
        pendingSection = -2;
    }

    public final synchronized void goToPreviousSection() {
        pendingSection = -3;
    }

    /**
     * Matches section names without regard to case; when several sections share a name the last
     * one wins, and an unknown name leaves any pending request unchanged.
     */
    public final synchronized void goToSection(String sectionName) {
        if (sectionName == null)
            return;
        for (int i = 0; i < sectionCount; ++i) {
            String name = (String) getSectionProp(i, "section-name");
            if (name != null && name.equalsIgnoreCase(sectionName))
                pendingSection = i;
        }
    }

    /**
     * Distinct image URLs in the order added; each URL's index is its MediaTracker id, which
     * imagesLoaded uses to name failures.
     */
    Vector imageUrls;
    /**
     * Returns false while any tracked image is still loading; statusAll(true) also starts loads
     * not yet begun. When all are done, each failed id adds an error 11 entry and the method
     * returns true, so failures do not block.
     */
    private final boolean imagesLoaded() {
        if ((mediaTracker.statusAll(true) & MediaTracker.LOADING) != 0)
            return false;
        for (int i = 0; i < imageUrls.size(); ++i) {
            if ((mediaTracker.statusID(i, false) & MediaTracker.ERRORED) != 0) {
                errorLog += "<b>Error 11: </b>Unable to load image:<br>";
                errorLog += "'" + encodeEntities(((URL) imageUrls.elementAt(i)).toString()) + "'<br>";
            }
        }
        return true;
    }
    /**
     * Replaces each image-typed value in the element's property tables, including "-over" and
     * "-click" variants, with an Image in place, and registers each distinct URL with a fresh
     * tracker. Word strings in the element are skipped.
     */
    private final void loadImages(Vector element) {
        mediaTracker = new MediaTracker(this);
        imageUrls = new Vector();
        for (int i = 0; i < element.size(); ++i) {
            Object o = element.elementAt(i);
            if (!o.getClass().getName().equals("java.util.Hashtable")) 
                continue;
            Hashtable propTable = (Hashtable) o;
            Enumeration e = propTable.keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                String modifier = name;
                // The suffix is stripped to find the base property, so "image-over" is typed as
                // "image".
                if (name.endsWith("-over")) {
                    modifier = name.substring(0, name.length() - 5);
                }
                if (name.endsWith("-click")) {
                    modifier = name.substring(0, name.length() - 6);
                }
                // parseTag stores only properties whose base name is defined, so the type lookup
                // finds an entry for each key.
                int type = ((Integer) propertyTypes.get(modifier)).intValue();
                if (type != TYPE_IMAGE) 
                    continue;
                URL url = (URL) propTable.get(name);

                Image image = getImage(url);
                propTable.put(name, image);

                boolean urlInList = false;
                for (int j = 0; j < imageUrls.size(); ++j) {
                    if (imageUrls.elementAt(j).equals(url)) {
                        urlInList = true;
                        break;
                    }
                }
                // A repeated URL keeps its first tracker id, so each URL is tracked and logged
                // only once.
                if (!urlInList) {
                    mediaTracker.addImage(image, imageUrls.size());
                    imageUrls.addElement(url);
                }
            }
        }
    }
    MediaTracker mediaTracker;

    /**
     * Retries until the size can be read, then waits 100 ms once before creating the two buffers
     * at that size.
     */
    public final void init() {
        while (true) {
            try {
                appWidth = size().width;
                appHeight = size().height;
                Thread.sleep(100);
                break;
            }
            catch (Exception e) { }
        }
        backBuffer = createImage(appWidth, appHeight);
        frontBuffer = createImage(appWidth, appHeight);
    }

    /**
     * Main request: message and style text and the time it becomes due.
     */
    String mainMessage, mainStyle; long mainLoadTime;
    /**
     * Temporary request: its load and unload due times, and tempActive set while temporary content
     * is the one on screen.
     */
    String tempMessage, tempStyle; long tempLoadTime, tempUnloadTime; boolean tempActive;

    /**
     * Error text collected during one load; when non-empty after layout, it is laid out and shown
     * instead of the content.
     */
    String errorLog;
    /**
     * Final item tables, parallel vectors indexed by item: value, bounds relative to the section
     * origin, kind, and link properties.
     */
    Vector itemValues;
    Vector itemBounds;
    Vector itemKinds;
    Vector itemProps;

    /**
     * Working vectors filled by addItem during layout; ascents and aligns are used only by
     * flushLine and are not kept afterwards.
     */
    Vector buildValues, buildBounds, buildKinds, buildProps, buildAscents, buildAligns;
    /**
     * Layout cursor: lineWidth is the width placed on the current line, cursorY the top of that
     * line within its section, and wrapWidth the width between the section margins.
     */
    int sectionCount, lineWidth, cursorY, leftPad, rightPad, bulletIndent, alignMode, wrapWidth;
    FontMetrics fontMetrics;
    /**
     * Link table attached to each item added while it is set.
     */
    Hashtable linkProps;

    /**
     * Walks the parsed element list: word strings become text items and wrap onto lines, while
     * property tables change fonts, padding, alignment and links and may add padding, rule, bullet
     * or image items. flushLine gives each finished line its y and alignment; the results replace
     * the item vectors at the end.
     */
    private final void layoutItems(Vector element) {
        lineWidth = 0;
        cursorY = 0;
        leftPad = 0;
        rightPad = 0;
        bulletIndent = 0;
        alignMode = 0;
        wrapWidth = 0;
        // Metrics of the component's current font serve only until the first property table sets a
        // font, and parseMarkup always puts a table first.
        Graphics g = getGraphics();
        fontMetrics = g.getFontMetrics();
        g.dispose();
        linkProps = null;          
        buildValues = new Vector();
        buildBounds = new Vector();
        buildKinds = new Vector();
        buildProps = new Vector();
        buildAscents = new Vector();
        buildAligns = new Vector();

        Enumeration e = element.elements();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o.getClass().getName().equals("java.lang.String")) {
                String s = (String) o;
                // A space at the start of a line is dropped.
                if (s.equals(" ") && lineWidth == 0)
                    continue;

                // A word wider than a whole line is cut into line-sized pieces. The inner loop
                // stops at the first prefix reaching maxWidth, and one character less is taken;
                // with maxWidth 80 and 7-pixel characters, 12 characters reach 84, so an
                // 11-character, 77-pixel piece is placed.
                while (leftPad + bulletIndent + fontMetrics.stringWidth(s) + rightPad > wrapWidth) {
                    int maxWidth = wrapWidth - leftPad - bulletIndent - lineWidth - rightPad;
                    int length = 1;
                    while (fontMetrics.stringWidth(s.substring(0, length)) < maxWidth)
                        ++length;
                    --length;
                    String subString = s.substring(0, length);
                    s = s.substring(length);
                    addItem(subString, fontMetrics.stringWidth(subString), fontMetrics.getHeight(), "text");
                    flushLine();
                }

                int stringWidth = fontMetrics.stringWidth(s);
                // A space never starts a new line, so one can end a line; flushLine then blanks
                // it.
                if (!s.equals(" ") && leftPad + bulletIndent + lineWidth + stringWidth + rightPad > wrapWidth)
                    flushLine();
                addItem(s, stringWidth, fontMetrics.getHeight(), "text");
                lineWidth += stringWidth;
                continue;
            }
            Hashtable propTable = (Hashtable) o;

            // A section header starts a fresh layout. Its border width is added to the matching
            // margins and written back into its table, so buildSections and later lookups see the
            // grown margins; margin-left 5 with a full border of width 2 becomes 7.
            if (((Boolean) getProp(propTable, "section-header")).booleanValue()) {
                flushLine();
                cursorY = 0;
                leftPad = 0;
                rightPad = 0;
                bulletIndent = 0;
                alignMode = 0;
                int marginLeft = ((Integer) getProp(propTable, "margin-left")).intValue();
                int marginRight = ((Integer) getProp(propTable, "margin-right")).intValue();
                int marginTop = ((Integer) getProp(propTable, "margin-top")).intValue();
                int marginBottom = ((Integer) getProp(propTable, "margin-bottom")).intValue();
                int borderWidth = ((Integer) getProp(propTable, "border-width")).intValue();
                String borderType = (String) getProp(propTable, "border-type");
                if (borderType.equalsIgnoreCase("full")) {
                    marginLeft += borderWidth;
                    marginRight += borderWidth;
                    marginTop += borderWidth;
                    marginBottom += borderWidth;
                }
                if (borderType.equalsIgnoreCase("vertical")) {
                    marginLeft += borderWidth;
                    marginRight += borderWidth;
                }
                if (borderType.equalsIgnoreCase("horizontal")) {
                    marginTop += borderWidth;
                    marginBottom += borderWidth;
                }
                propTable.put("margin-left", new Integer(marginLeft));
                propTable.put("margin-right", new Integer(marginRight));
                propTable.put("margin-top", new Integer(marginTop));
                propTable.put("margin-bottom", new Integer(marginBottom));
                wrapWidth = appWidth - marginLeft - marginRight;
            }

            // Positive top padding becomes an empty item of that height on a line of its own; zero
            // or negative padding moves cursorY directly, a negative value pulling the next line
            // up.
            if (propTable.containsKey("padding-top")) {
                flushLine();
                int paddingTop = ((Integer) getProp(propTable, "padding-top")).intValue();
                if (paddingTop > 0) {
                    addItem(new Rectangle(), 0, paddingTop, "padding");
                    flushLine();
                }
                else
                    cursorY += paddingTop;
            }
            // Padding is read from every table; it is inheritable, so nested tags keep the
            // enclosing values unless they set their own.
            leftPad = ((Integer) getProp(propTable, "padding-left")).intValue();
            rightPad = ((Integer) getProp(propTable, "padding-right")).intValue();

            String align = (String) getProp(propTable, "align");
            int newAlignMode = ALIGN_LEFT;
            if (align.equalsIgnoreCase("center"))
                newAlignMode = ALIGN_CENTER;
            else if (align.equalsIgnoreCase("right"))
                newAlignMode = ALIGN_RIGHT;
            // A change of alignment ends the current line, because flushLine aligns a whole line
            // with a single mode.
            if (newAlignMode != alignMode) {
                alignMode = newAlignMode;
                flushLine();
            }
            // A table carrying any link property becomes the link for the items after it; the next
            // table without one ends the link.
            if (propTable.containsKey("url") || 
                propTable.containsKey("load-main-message") || 
                propTable.containsKey("load-main-style") || 
                propTable.containsKey("load-temp-message") || 
                propTable.containsKey("load-temp-style") || 
                propTable.containsKey("link-section-name") || 
                propTable.containsKey("link-next-section") || 
                propTable.containsKey("link-previous-section")) 
                linkProps = propTable;
            else
                linkProps = null;

            // This item carries the text color and underline state that paintSection applies to
            // the items after it.
            addItem(propTable, 0, 0, "proptable");

            // Style flags add up, so bold and italic give Font.BOLD + Font.ITALIC.
            String fontName = (String) getProp(propTable, "text-font");
            int fontStyle = Font.PLAIN;
            if (((Boolean) getProp(propTable, "text-bold")).booleanValue())
                fontStyle += Font.BOLD;
            if (((Boolean) getProp(propTable, "text-italic")).booleanValue())
                fontStyle += Font.ITALIC;
            int fontSize = ((Integer) getProp(propTable, "text-size")).intValue();
            Font font = new Font(fontName, fontStyle, fontSize);
            addItem(font, 0, 0, "font");
            // Following words are measured with the new font's metrics.
            fontMetrics = getFontMetrics(font);

            if (propTable.containsKey("rule-color")) {
                int percentWidth = ((Integer) getProp(propTable, "rule-width")).intValue();
                int pixelHeight = ((Integer) getProp(propTable, "rule-height")).intValue();
                int oldAlignMode = alignMode;
                String ruleAlign = (String) getProp(propTable, "rule-align");
                if (ruleAlign.equalsIgnoreCase("center"))
                    alignMode = ALIGN_CENTER;
                else if (ruleAlign.equalsIgnoreCase("right"))
                    alignMode = ALIGN_RIGHT;
                else
                    alignMode = ALIGN_LEFT;
                // The rule width is a percentage of the space inside the paddings and indent; with
                // wrapWidth 280, paddings 10 and 10 and no indent, rule-width 50 gives 130 pixels.
                // It sits on its own line with rule-align, then the old alignment returns.
                int pixelWidth = (wrapWidth - leftPad - bulletIndent - rightPad) * percentWidth / 100;
                flushLine();
                addItem(propTable, pixelWidth, pixelHeight, "rule");
                lineWidth += pixelWidth;
                flushLine();
                alignMode = oldAlignMode;
            }

            // The bullet marker is placed on a new line at indent 0, and the indent is then set so
            // the text after it starts beside the marker.
            if (propTable.containsKey("bullet-indent")) {
                if (propTable.containsKey("bullet-image")) {
                    flushLine();
                    bulletIndent = 0;
                    Image bulletImage = (Image) getProp(propTable, "bullet-image");
                    addItem(propTable, 0, bulletImage.getHeight(this), "bullet-image");
                }
                if (propTable.containsKey("bullet-text")) {
                    flushLine();
                    bulletIndent = 0;
                    addItem(propTable, 0, fontMetrics.getHeight(), "bullet-text");
                }
                bulletIndent = ((Integer) getProp(propTable, "bullet-indent")).intValue();
            }
            else {
                // Leaving bulleted text ends its line and clears the indent.
                if (bulletIndent != 0)
                    flushLine();
                bulletIndent = 0;
            }

            // An image takes a line of its own, aligned by image-align when given, and the
            // previous alignment is restored afterwards.
            if (propTable.containsKey("image")) {
                Image image = (Image) getProp(propTable, "image");
                int oldAlignMode = alignMode;
                String imageAlign;
                if (propTable.containsKey("image-align")) {
                    imageAlign = (String) getProp(propTable, "image-align");
                    if (imageAlign.equalsIgnoreCase("center"))
                        alignMode = ALIGN_CENTER;
                    else if (imageAlign.equalsIgnoreCase("right"))
                        alignMode = ALIGN_RIGHT;
                    else
                        alignMode = ALIGN_LEFT;
                }
                flushLine();
                addItem(propTable, image.getWidth(this), image.getHeight(this), "image");
                lineWidth += image.getWidth(this);
                flushLine();
                alignMode = oldAlignMode;
            }
            if (((Boolean) getProp(propTable, "line-break")).booleanValue())
                flushLine();
            if (propTable.containsKey("padding-bottom")) {
                flushLine();
                int paddingBottom = ((Integer) getProp(propTable, "padding-bottom")).intValue();
                if (paddingBottom > 0) {
                    addItem(new Rectangle(), 0, paddingBottom, "padding");
                    flushLine();
                }
                else
                    cursorY += paddingBottom;
            }
            // Line feeds count lines of the current font height; an unfinished line uses up one of
            // them, so line-feed 2 in mid-line flushes and adds one more line height.
            if (propTable.containsKey("line-feed")) {
                int lineFeed = ((Integer) getProp(propTable, "line-feed")).intValue();
                if (lineWidth != 0) { 
                    flushLine();
                    --lineFeed;
                }
                lineFeed = Math.max(lineFeed, 0);
                cursorY += lineFeed * fontMetrics.getHeight();
            }
        }
        // Places the last, unfinished line before the results are published.
        flushLine();
        // The finished vectors replace the item tables in one step each, after all lines have been
        // placed.
        itemValues = buildValues;
        itemBounds = buildBounds;
        itemKinds = buildKinds;
        itemProps = buildProps;
    }
    private final void addItem(Object value, int width, int height, String kind) {
        // y stays -999 until flushLine places the item on a finished line
        Rectangle bounds = new Rectangle(lineWidth + leftPad + bulletIndent, -999, width, height);
        buildValues.addElement(value);
        buildBounds.addElement(bounds);
        buildKinds.addElement(kind);
        buildProps.addElement(linkProps);
        // Text uses the font ascent so words in different fonts share a baseline; other items use
        // their full height and so sit on the baseline.
        if (kind.equals("text") || kind.equals("bullet-text"))
            buildAscents.addElement(new Integer(fontMetrics.getAscent()));
        else
            buildAscents.addElement(new Integer(height));
        buildAligns.addElement(new Integer(alignMode));
    }
    /**
     * The items of the current line are the trailing run whose y is still -999. flushLine blanks a
     * trailing space, takes the line's width, height and largest ascent, sets each item's y so
     * baselines line up, and shifts x by the alignment of the line's first non-empty word.
     */
    private final void flushLine() {
        // The local lineWidth is the summed width of the line's items; the field of the same name
        // is reset at the end through this.
        int lineHeight = 0, maxAscent = 0, rightMost = buildValues.size() - 1, alignIndex = rightMost;
        int lineNum = 0, lineWidth = 0;
        // Walks back from the newest item; the last assignment leaves alignIndex at the leftmost
        // non-empty word, or at the newest item when there is none.
        for (lineNum = 0; 
             rightMost - lineNum >= 0 &&
             ((Rectangle) buildBounds.elementAt(rightMost - lineNum)).y == -999; 
             lineNum++) {
                Object value = buildValues.elementAt(rightMost - lineNum);
                if (value.getClass().getName().equals("java.lang.String") && !((String) value).equals(""))
                    alignIndex = rightMost - lineNum;
        }
        int leftMost = rightMost - lineNum + 1;
        if (lineNum != 0) {
            // Only the last string on the line is checked; a single space there is emptied and its
            // width set to 0.
            for (int i = rightMost; i >= leftMost; --i) {
                Object value = buildValues.elementAt(i);
                if (value.getClass().getName().equals("java.lang.String")) {
                    String s = (String) value;
                    if (s.equals(" ")) {
                        buildValues.setElementAt("", i);
                        ((Rectangle) buildBounds.elementAt(i)).width = 0;
                    }
                    break;
                }
            }

            for (int i = leftMost; i <= rightMost; ++i) {
                Rectangle bounds = (Rectangle) buildBounds.elementAt(i);
                lineWidth += bounds.width;
                lineHeight = Math.max(lineHeight, bounds.height);
                maxAscent = Math.max(maxAscent, ((Integer) buildAscents.elementAt(i)).intValue());
            }

            for (int i = leftMost; i <= rightMost; ++i) {
                Rectangle bounds = (Rectangle) buildBounds.elementAt(i);
                // For example a line with ascents 10 and 14 puts the 10-ascent item 4 pixels
                // lower, so both baselines sit 14 below cursorY.
                bounds.y = cursorY + maxAscent - ((Integer) buildAscents.elementAt(i)).intValue();
                int alignMode = ((Integer) buildAligns.elementAt(alignIndex)).intValue();
                // Alignment 0, 1 or 2 times half the free width gives left, center or right; 60
                // free pixels give offsets 0, 30 and 60, and with 61 free pixels integer division
                // makes right 60.
                bounds.x += alignMode * (
                    (wrapWidth - leftPad - bulletIndent - rightPad - lineWidth) / 2
                );
            }
        }
        // An empty call still resets the line and adds a height of 0, so repeated flushes add no
        // space.
        this.lineWidth = 0;
        cursorY += lineHeight;
    }

    Vector sectionStarts, sectionEnds, sectionHeights, sectionBounds;

    /**
     * Every proptable item marked section-header starts a section that ends just before the next
     * one. A section's height is the lowest item bottom in it, and its area is the applet size
     * minus its margins; margins 10, 5, 10, 5 in a 300x200 applet give 10, 5, 280, 190.
     */
    private final void buildSections() {
        sectionStarts = new Vector();
        for (int i = 0; i < itemValues.size(); ++i) {
            Object o = itemValues.elementAt(i);
            if (o.getClass().getName().equals("java.util.Hashtable") &&
                itemKinds.elementAt(i).equals("proptable") && 
                ((Boolean) getProp((Hashtable) o, "section-header")).booleanValue()) {
                sectionStarts.addElement(new Integer(i));
            }
        }
        sectionEnds = new Vector();
        for (int i = 1; i < sectionStarts.size(); ++i) {
            int end = ((Integer) sectionStarts.elementAt(i)).intValue() - 1;
            sectionEnds.addElement(new Integer(end));
        }
        sectionEnds.addElement(new Integer(itemValues.size() - 1));
        sectionCount = sectionStarts.size();

        sectionHeights = new Vector();
        sectionBounds = new Vector();
        for (int i = 0; i < sectionCount; ++i) {
            int start = ((Integer) sectionStarts.elementAt(i)).intValue();
            int end = ((Integer) sectionEnds.elementAt(i)).intValue();
            int height = 0;
            for (int j = start; j <= end; ++j) {
                Rectangle bounds = (Rectangle) itemBounds.elementAt(j);
                height = Math.max(height, bounds.y + bounds.height);
            }
            sectionHeights.addElement(new Integer(height));
            Rectangle bounds = new Rectangle(0, 0, appWidth, appHeight);
            bounds.x = ((Integer) getSectionProp(i, "margin-left")).intValue();
            bounds.y = ((Integer) getSectionProp(i, "margin-top")).intValue();
            bounds.width = appWidth - bounds.x - ((Integer) getSectionProp(i, "margin-right")).intValue();
            bounds.height = appHeight - bounds.y - ((Integer) getSectionProp(i, "margin-bottom")).intValue();
            sectionBounds.addElement(bounds);
        }
    }

    /**
     * Registers a property's type, whether nested tags inherit it and whether it accepts "-over"
     * and "-click" variants; a null default is not stored, so getProp then returns null.
     */
    private final void defineProperty(String property, int type, Object defaults, Boolean inherits, Boolean hoverable) {
        propertyTypes.put(property, new Integer(type));
        propertyInherits.put(property, inherits);
        propertyHoverable.put(property, hoverable);
        if (defaults != null)
            propertyDefaults.put(property, defaults);
    }

    /**
     * A null or empty argument keeps the previous value, so a call giving only a style reloads the
     * current message with it; the load is due at once.
     */
    public final synchronized void loadMain(String message, String style) {
        if (message == null)
            message = "";
        if (style == null)
            style = "";
        if (!message.equals(""))
            mainMessage = message;
        if (!style.equals(""))
            mainStyle = style;
        mainLoadTime = System.currentTimeMillis();
    }
    /**
     * Does nothing without a message. A missing style falls back to the main style, the load
     * becomes due after pause milliseconds, and any pending return to the main message is
     * cancelled.
     */
    public final synchronized void loadTemp(String message, String style, int pause) {
        if (message == null)
            message = "";
        if (style == null)
            style = "";
        if (!message.equals("")) {
            if (style.equals(""))
                style = mainStyle;
            tempMessage = message;
            tempStyle = style;
            tempLoadTime = System.currentTimeMillis() + pause;
            tempUnloadTime = Long.MAX_VALUE;
        }
    }
    /**
     * While temporary content shows, the return to the main message is scheduled pause
     * milliseconds ahead; otherwise a pending temporary load is cancelled.
     */
    public final synchronized void unloadTemp(int pause) {
        if (tempActive) {
            tempLoadTime = Long.MAX_VALUE;
            tempUnloadTime = System.currentTimeMillis() + pause;
        }
        else {
            tempLoadTime = Long.MAX_VALUE;
            tempUnloadTime = Long.MAX_VALUE;
        }
    }

    /**
     * Copies only keys missing from table1, so values already in table1 take precedence.
     */
    private final static void mergeInto(Hashtable table1, Hashtable table2) {
        for (Enumeration e = table2.keys(); e.hasMoreElements();) {
            String property = (String) e.nextElement();
            if (!table1.containsKey(property))
                table1.put(property, table2.get(property));
        }
    }

    /**
     * Property registry keyed by base name, filled by defineProperty and read by parseTag,
     * getProp, loadImages and dropNonInheritable.
     */
    private Hashtable propertyTypes = new Hashtable();
    private Hashtable propertyInherits = new Hashtable();
    private Hashtable propertyDefaults = new Hashtable();
    private Hashtable propertyHoverable = new Hashtable();
    /**
     * Type codes double as indexes into typeNames for error text.
     */
    private static final int TYPE_INTEGER = 0, TYPE_BOOLEAN = 1, TYPE_STRING = 2, TYPE_COLOR = 3, TYPE_URL = 4, TYPE_IMAGE = 5;
    private static final String typeNames[] = {
        "integer", "boolean", "string", "color", "url", "image"
    };
    /**
     * Values are the multipliers of half the free line width that flushLine uses as the line
     * offset.
     */
    private static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;

    /**
     * Built-in tag styles, parsed on every load and merged under the page's own style sheet.
     */
    private String defaultMarkup = null;

    /**
     * Each pair maps an entity form to its character; both "#name;" and "&name;" forms decode, and
     * encoding writes the first matching form, so "<" encodes to "#lt;".
     */
    String entities[][] = {
        {"#amp;",   "&"     },
        {"#lt;",    "<"     },
        {"#gt;",    ">"     },
        {"#apos;",  "'"     },
        {"#quot;",  "\""    },
        {"#nbsp;",  " "     },
        {"&amp;",   "&"     },
        {"&lt;",    "<"     }, 
        {"&gt;",    ">"     },
        {"&apos;",  "'"     },
        {"&quot;",  "\""    },
        {"&nbsp;",  " "     }
    };
    /**
     * Blocks removed before parsing, one delimiter pair at a time in this order; "<!--" and
     * "<![CDATA[" go before the general "<!" so their own end markers are used.
     */
    String commentDelimiters[][] = { 
        {"<!--", "-->"}, 
        {"<![CDATA[", "]]>"}, 
        {"<!", ">"},
        {"<?", "?>"}
    };

    /**
     * Replaces each entity form in table order; a match found no further right than the previous
     * one ends that entry's loop.
     */
    private final String decodeEntities(String text) {
        for (int i = 0; i < entities.length; ++i) {

            int lastIndex = -1, index;
            while ((index = text.indexOf(entities[i][0])) != -1 && index > lastIndex) {                
                lastIndex = index;
                text =  text.substring(0, lastIndex) + 
                        entities[i][1] + 
                        text.substring(lastIndex + entities[i][0].length());
            }
        }
        return text;
    }
    /**
     * Inverse of decodeEntities for text placed in the error log, under the same left-to-right
     * rule.
     */
    private final String encodeEntities(String text) {
        for (int i = 0; i < entities.length; ++i) {
            int lastIndex = -1, index;
            while ((index = text.indexOf(entities[i][1])) != -1 && index > lastIndex) {                
                lastIndex = index;
                text =  text.substring(0, lastIndex) + 
                        entities[i][0] + 
                        text.substring(lastIndex + entities[i][1].length());
            }
        }
        return text;
    }
    /**
     * A section's properties live in the header table at its first item.
     */
    private final Object getSectionProp(int sectionNum, String property) {
        int sectionStart = ((Integer) sectionStarts.elementAt(sectionNum)).intValue();
        Hashtable sectionProps = (Hashtable) itemValues.elementAt(sectionStart);
        return getProp(sectionProps, property);
    }
    /**
     * When a link is hovered, the hovered link's table and every section header use hover
     * variants: with the mouse down "-click" when present, else "-over" when present, else the
     * plain name. With text-color-over present and the mouse down, "text-color-over" is read. A
     * missing value falls back to the registered default, otherwise null.
     */
    private final Object getProp(Object o, String property) {
        Hashtable propTable = (Hashtable) o;
        String dash = "";
        if (hoveredProps != null && (hoveredProps == propTable || propTable.containsKey("section-header"))) {
            if (mouseDown)
                dash = "-click";
            else
                dash = "-over";
            if (dash.equals("-click") && !propTable.containsKey(property + dash))
                dash = "-over";
            if (dash.equals("-over") && !propTable.containsKey(property + dash))
                dash = "";
        }
        property += dash;
        Object value = propTable.get(property);
        if (value != null)
            return value;

        if (propertyDefaults.containsKey(property)) 
            return propertyDefaults.get(property);
        return null;
    }
    /**
     * Columns: name, type, default, inherited by nested tags, and whether "-over" and "-click"
     * variants are accepted.
     */
    private final void defineProperties() {
        defineProperty("image",              TYPE_IMAGE,   null,                Boolean.FALSE, Boolean.TRUE);
        defineProperty("image-align",        TYPE_STRING,  new Integer(0),      Boolean.FALSE, Boolean.FALSE);
        defineProperty("rule-color",         TYPE_COLOR,   null,                Boolean.FALSE, Boolean.TRUE);
        defineProperty("rule-width",         TYPE_INTEGER, new Integer(100),    Boolean.FALSE, Boolean.FALSE);
        defineProperty("rule-height",        TYPE_INTEGER, new Integer(1),      Boolean.FALSE, Boolean.FALSE);
        defineProperty("rule-align",         TYPE_STRING,  "center",            Boolean.FALSE, Boolean.FALSE);
        defineProperty("text-font",          TYPE_STRING,  "Helvetica",         Boolean.TRUE,  Boolean.FALSE);
        defineProperty("text-size",          TYPE_INTEGER, new Integer(12),     Boolean.TRUE,  Boolean.FALSE);
        defineProperty("text-bold",          TYPE_BOOLEAN, Boolean.FALSE,       Boolean.TRUE,  Boolean.FALSE);
        defineProperty("text-italic",        TYPE_BOOLEAN, Boolean.FALSE,       Boolean.TRUE,  Boolean.FALSE);
        defineProperty("text-underline",     TYPE_BOOLEAN, Boolean.FALSE,       Boolean.TRUE,  Boolean.TRUE );
        defineProperty("text-color",         TYPE_COLOR,   Color.black,         Boolean.TRUE,  Boolean.TRUE );
        defineProperty("bullet-indent",      TYPE_INTEGER, new Integer(13),     Boolean.TRUE,  Boolean.FALSE);
        defineProperty("bullet-text",        TYPE_STRING,  null,                Boolean.FALSE, Boolean.TRUE );
        defineProperty("bullet-image",       TYPE_IMAGE,   null,                Boolean.FALSE, Boolean.TRUE );
        defineProperty("line-break",         TYPE_BOOLEAN, Boolean.FALSE,       Boolean.FALSE, Boolean.FALSE);
        defineProperty("line-feed",          TYPE_INTEGER, null,                Boolean.FALSE, Boolean.FALSE);
        defineProperty("padding-left",       TYPE_INTEGER, new Integer(10),     Boolean.TRUE,  Boolean.FALSE); 

        defineProperty("padding-right",      TYPE_INTEGER, new Integer(10),     Boolean.TRUE,  Boolean.FALSE); 
        defineProperty("align",              TYPE_STRING,  "left",              Boolean.TRUE,  Boolean.FALSE); 
        defineProperty("vertical-align",     TYPE_STRING,  "top",               Boolean.FALSE, Boolean.FALSE); 

        defineProperty("padding-top",        TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.FALSE); 
        defineProperty("padding-bottom",     TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.FALSE); 
        defineProperty("url",                TYPE_URL,     null,                Boolean.TRUE,  Boolean.FALSE); 
        defineProperty("url-frame",          TYPE_STRING,  "_self",             Boolean.TRUE,  Boolean.FALSE);

        defineProperty("load-main-message",  TYPE_STRING,  null,                Boolean.TRUE,  Boolean.FALSE);
        defineProperty("load-main-style",    TYPE_STRING,  null,                Boolean.TRUE,  Boolean.FALSE);
        defineProperty("load-temp-message",  TYPE_STRING,  null,                Boolean.TRUE,  Boolean.FALSE);
        defineProperty("load-temp-style",    TYPE_STRING,  null,                Boolean.TRUE,  Boolean.FALSE);
        defineProperty("link-section-name",  TYPE_STRING,  null,                Boolean.TRUE,  Boolean.FALSE);
        defineProperty("link-next-section",  TYPE_BOOLEAN, Boolean.FALSE,       Boolean.TRUE,  Boolean.FALSE);
        defineProperty("link-previous-section", 
                                             TYPE_BOOLEAN, Boolean.FALSE,       Boolean.TRUE,  Boolean.FALSE);
        defineProperty("section-header",     TYPE_BOOLEAN, Boolean.FALSE,       Boolean.FALSE, Boolean.FALSE);
        defineProperty("border-type",        TYPE_STRING,  "none",              Boolean.FALSE, Boolean.TRUE);
        defineProperty("border-color",       TYPE_COLOR,   Color.black,         Boolean.FALSE, Boolean.TRUE);
        defineProperty("border-width",       TYPE_INTEGER, new Integer(1),      Boolean.FALSE, Boolean.TRUE);
        defineProperty("background-color",   TYPE_COLOR,   Color.white,         Boolean.FALSE, Boolean.TRUE);
        defineProperty("background-image",   TYPE_IMAGE,   null,                Boolean.FALSE, Boolean.TRUE);
        defineProperty("background-image-x", TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.TRUE);
        defineProperty("background-image-y", TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.TRUE);
        defineProperty("background-image-repeat", 
                                             TYPE_BOOLEAN, Boolean.FALSE,       Boolean.FALSE, Boolean.TRUE);
        defineProperty("foreground-image",   TYPE_IMAGE,   null,                Boolean.FALSE, Boolean.TRUE);
        defineProperty("foreground-image-x", TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.TRUE);
        defineProperty("foreground-image-y", TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.TRUE);
        defineProperty("margin-left",        TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.TRUE);
        defineProperty("margin-top",         TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.TRUE);
        defineProperty("margin-right",       TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.TRUE);
        defineProperty("margin-bottom",      TYPE_INTEGER, new Integer(0),      Boolean.FALSE, Boolean.TRUE);
        defineProperty("section-name",       TYPE_STRING,  null,                Boolean.FALSE, Boolean.FALSE);

        // Built-in tags br, b, i, u, h, link and default; link carries hover and click color
        // variants, and "default" is the base style for every message.
        defaultMarkup = 
            "<br Line-Feed='1'>" + 
            "<b text-Bold='true'><i text-italic='true'>" +
            "<u text-Underline='true'>" +
            "<h text-Size='14' text-Color='800000' text-Bold='true' Line-Break='true'></h Line-Break='true'>" +
            "<link text-Underline='true' text-Color='2222d0' text-Color-Over='dd0000' text-Color-Click='500000'>" +
            "<default background-color='ffffff'>";
    }

    // Text starting with "file:" is read from that location relative to the document base.
    private final String loadFileText(String location) {
        // Text without the prefix is returned trimmed and used as literal content.
        String text = location.trim();
        if (text.length() >= 5 && text.substring(0, "file:".length()).equalsIgnoreCase("file:")) {
            location = text.substring("file:".length());
            DataInputStream in = null;
            try {
                URL url = new URL(getDocumentBase(), location); 
                URLConnection urlConnection = url.openConnection();
                urlConnection.setDoInput(true);
                // Caching is turned off, so every load reads the resource again.
                urlConnection.setUseCaches(false);
                in = new DataInputStream(urlConnection.getInputStream());
                text = "";
                String line;
                while ((line = in.readLine()) != null)
                    text += line + "\n";
                in.close();
                return text;
            }
            catch (Exception ee) {
                // A failed read logs error 12 and yields empty text; loadContent turns an empty
                // message into a single space.
                errorLog += "<b>Error 12: </b>Unable to load file:<br>";
                errorLog += "'" + location + "'<br>";
                text = "";
                // A read that failed partway closes its stream too.
                try { if (in != null) in.close(); } catch (Exception e) { }
            }
        }
        return text;
    }

    /**
     * Splits the text into words, single spaces and one property table per tag. A tag's table
     * merges its own attributes, then its named style, then the inherited context, with earlier
     * values winning. Two parallel stacks record each open tag's name and the context before it,
     * so a close tag restores that context; styles must hold "default".
     */
    private final Vector parseMarkup(String markup, Hashtable styles) {
        markup = stripComments(markup);
        Hashtable defaultStyle = (Hashtable) styles.get("default");

        Vector element = new Vector();
        Hashtable defaultProps = defaultStyle, tagProps, newDefault;
        Vector openTagStack = new Vector(),                      
            openStyleStack = new Vector();
        String tag, space;
        String token;
        Object item[];
        int index;
        boolean lastWasSpace = false;
        while (true) {
            index = markup.indexOf("<");
            int textEnd;
            if (index == -1)
                textEnd = markup.length();
            else
                textEnd = index;
            space = markup.substring(0, textEnd);
            markup = markup.substring(textEnd);
            if (!space.equals("")) {
                // Delimiters are returned as tokens, and lastWasSpace carries across tags, so any
                // run of whitespace becomes one " "; "a  b" gives "a", " ", "b".
                StringTokenizer tokenizer = new StringTokenizer(space, " \t\r\n\f", true); 
                while (tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                    switch (token.charAt(0)) {
                    case ' ': case '\t': case '\r': case '\n': case '\f': 
                        if (!lastWasSpace)
                            element.addElement(" ");
                        lastWasSpace = true;
                    break;
                    default:
                        element.addElement(decodeEntities(token));
                        lastWasSpace = false;
                    break;
                    }
                }
            }
            if (index == -1)
                break;
            item = parseTag(markup);
            tag = (String) item[0];
            tagProps = (Hashtable) item[1];
            markup = (String) item[2];

            // "</>" closes the innermost tag, "</name>" the nearest open tag of that name and
            // everything opened after it; an unmatched close tag restores an empty context.
            if (tag.startsWith("/")) {
                String endTag = tag.substring(1).trim();
                if (endTag.equals(""))
                    index = openTagStack.size() - 1;
                else
                    index = openTagStack.lastIndexOf(endTag); 
                if (index != -1) {
                    newDefault = (Hashtable) openStyleStack.elementAt(index);

                    // Removing from the top down keeps lower stack indexes valid.
                    for (int i = openTagStack.size() - 1; i >= index; --i) {
                        openTagStack.removeElementAt(i);
                        openStyleStack.removeElementAt(i);
                    }
                }
                else
                    newDefault = new Hashtable();

                {
                    // The stored context is cloned before non-inherited keys are dropped, then
                    // merged under the close tag's own attributes, which take precedence.
                    newDefault = (Hashtable) newDefault.clone();
                    newDefault = dropNonInheritable(newDefault);
                    mergeInto(tagProps, newDefault);
                }
                // A style named "/name" adds properties to the matching close tag.
                if (styles.containsKey("/" + endTag))
                    mergeInto(tagProps, (Hashtable) styles.get("/" + endTag));
            }
            else {
                if (!tag.equals("") && styles.containsKey(tag))

                    mergeInto(tagProps, (Hashtable) styles.get(tag));
                // A section header resets the context to the default style and clears both stacks,
                // so tags opened in one section are not closed from the next.
                if (((Boolean) getProp(tagProps, "section-header")).booleanValue()) {
                    defaultProps = defaultStyle;
                    openTagStack = new Vector();
                    openStyleStack = new Vector();
                }
                mergeInto(tagProps, defaultProps);
                openTagStack.addElement(tag);
                openStyleStack.addElement(defaultProps);
            }           

            // The next text's context is this tag's table minus properties that do not inherit.
            defaultProps = (Hashtable) tagProps.clone();
            defaultProps = dropNonInheritable(defaultProps);
            element.addElement(tagProps);
        }
        // The first element is forced to be a table marked as section header, so buildSections
        // always finds section 0; text-first content gets a clone of the default style in front.
        if (element.size() != 0) {
            Object o = element.firstElement();
            if (!o.getClass().getName().equals("java.util.Hashtable"))

                element.insertElementAt(defaultStyle.clone(), 0);
            ((Hashtable) element.firstElement()).put("section-header", Boolean.TRUE);
        }
        return element;
    }
    // Returns the tag name, its property table and the text following the tag.
    private final Object[] parseTag(String declaration) {
        // A missing ">" logs error 02 and returns an empty name, an empty table and no remaining
        // text, which ends both callers' loops.
        declaration = declaration.trim();
        int endTag = declaration.indexOf(">");
        if (endTag == -1 || !declaration.startsWith("<")) {
            errorLog += "<b>Error 02: </b>Missing end of style declaration:<br>";
            errorLog += "'" + encodeEntities(declaration.trim()) + "'<br>";
            Object item[] = new Object[3];
            item[0] = "";
            item[1] = new Hashtable();
            item[2] = "";
            return item;
        }
        String tag = declaration.substring(1, endTag).trim();
        declaration = declaration.substring(endTag + 1);
        String property, value;
        // A trailing "/" is dropped, so "<br/>" gives the name "br"; a tag of "/" alone stays an
        // empty close tag.
        if (tag.endsWith("/") && tag.length() > 1)
            tag = tag.substring(0, tag.length() - 1);

        String tagName = "";           
        Hashtable props = new Hashtable();
        int propCount = 0;
        while (!tag.trim().equals("")) {            
            ++propCount;
            StringTokenizer tokenizer = new StringTokenizer(tag);

            // The next token ends at whitespace or "="; the tag text is then advanced past it.
            property = tokenizer.nextToken(" \t\f\n\r=");
            tag = tag.substring(property.length()).trim();

            // Only the first token without "=" is the tag name; every later token is read as a
            // property.
            if (tag.startsWith("=") || propCount != 1) {
                property = property.trim().toLowerCase();

                tag = tag.substring(1).trim();
                value = tag;
                boolean delimited = false;
                int index = -1;
                if (tag.startsWith("\"")) {
                    tag = tag.substring(1);
                    index = tag.indexOf("\"");
                    delimited = true;
                }
                else if (tag.startsWith("'"))  {
                    tag = tag.substring(1);
                    index = tag.indexOf("'");
                    delimited = true;
                }
                if (index != -1) {
                    value = tag.substring(0, index);
                    tag = tag.substring(index + 1).trim();
                }          
                // An unquoted or unterminated value logs error 03 and stops the tag, keeping
                // properties already parsed.
                if (!delimited || index == -1) {
                    errorLog += "<b>Error 03: </b>Missing delimiter character (' or \") for property value of ";
                    errorLog += "<i>" + encodeEntities(property) + "</i>:<br>";
                    errorLog += 
                        encodeEntities(value.substring(0, Math.min(value.length(), 10))) + 
                        "...<br>";
                    break;
                }
                String dash = "";
                String modifier = property;
                if (property.endsWith("-over")) {
                    modifier = property.substring(0, property.length() - 5);
                    dash = "-over";
                }
                if (property.endsWith("-click")) {
                    modifier = property.substring(0, property.length() - 6);
                    dash = "-click";
                }
                // For a property without hover support the suffix stays part of the name, so
                // "text-font-over" fails the lookup below with error 04.
                if (propertyHoverable.containsKey(modifier)) {
                    Boolean hoverable = (Boolean) propertyHoverable.get(modifier);
                    if (!hoverable.booleanValue()) {
                        modifier = property;
                        dash = "";
                    }

                }
                if (!propertyTypes.containsKey(modifier)) {
                    errorLog += "<b>Error 04: </b>Unknown property name <i>" + property + "</i>.<br>";
                    continue;
                }
                // Entities in the value are decoded before conversion.
                value = decodeEntities(value);
                int type = ((Integer) propertyTypes.get(modifier)).intValue();
                Object v = null;
                try {
                    // Integers are decimal, booleans are true only for "true" in any case, colors
                    // are hexadecimal RGB, and URLs and images resolve against the document base;
                    // a conversion failure logs error 05 and skips the property.
                    switch (type) {
                    case TYPE_INTEGER:
                        v = new Integer(Integer.parseInt(value));
                    break;
                    case TYPE_BOOLEAN:
                        v = new Boolean(value);
                    break;
                    case TYPE_STRING:
                        v = value;
                    break;
                    case TYPE_COLOR:
                        v = new Color(Integer.parseInt(value, 16));
                    break;
                    case TYPE_URL:
                    case TYPE_IMAGE:

                        v = new URL(getDocumentBase(), value);
                    break;
                    }
                }
                catch (Exception e) {
                    errorLog += "<b>Error 05: </b>Invalid " + typeNames[type] + " value for <i>";
                    errorLog += property + "</i>:<br>" + "'" + encodeEntities(value) + "'<br>"; 
                    continue;
                }
                // Stored under the lower-cased full name including any suffix, which getProp looks
                // up later.
                props.put(property, v);
            }
            else 
                tagName = property.trim().toLowerCase();
        }
        Object item[] = new Object[3];
        item[0] = tagName;
        item[1] = props;
        item[2] = declaration;
        return item;
    }
    private final Hashtable parseStyles(String style) {
        Object item[];
        int start;
        style = stripComments(style);
        Hashtable styles = new Hashtable();
        while ((start = style.indexOf("<")) != -1) {
            item = parseTag(style.substring(start));
            String tag = (String) item[0];
            Hashtable props = (Hashtable) item[1];
            style = (String) item[2];
            // Each tag in a style sheet defines a named style; tags with no name or no valid
            // properties are ignored, and a later tag of the same name replaces an earlier one.
            if (!tag.equals("") && !props.isEmpty())
                styles.put(tag, props);
        }
        return styles;
    }
    private final Hashtable dropNonInheritable(Hashtable element) {
        Vector keys = new Vector();
        // Keys are collected first, so the table is not changed while its own keys are being
        // enumerated.
        for (Enumeration e = element.keys(); e.hasMoreElements();)
            keys.addElement(e.nextElement());
        for (Enumeration e = keys.elements(); e.hasMoreElements();) {
            String p = (String) e.nextElement();
            String modifier = p;
            if (modifier.endsWith("-over")) {
                modifier = p.substring(0, p.length() - 5);
            }
            if (p.endsWith("-click")) {
                modifier = p.substring(0, p.length() - 6);
            }
            // section-header does not inherit, so a header mark never reaches the tags after it.
            Boolean b = (Boolean) propertyInherits.get(modifier);
            if (!b.booleanValue())
                element.remove(p);
        }
        return element;
    }
    private final String stripComments(String element) {
        int index; 
        int index2;
        for (int i = 0; i < commentDelimiters.length; ++i) 
            while ((index = element.indexOf(commentDelimiters[i][0])) != -1) {
                // Each block is removed from its start to the first end marker after it; an
                // unterminated block logs error 01 and cuts the text at its start.
                index2 = element.indexOf(commentDelimiters[i][1], index);
                if (index2 == -1) {
                    errorLog += "<b>Error 01: </b>Missing end of block started with ";
                    errorLog += "'" + encodeEntities(commentDelimiters[i][0]) + "'." + "<br>";
                    return element.substring(0, index);
                }
                else
                    element = element.substring(0, index) + 
                        element.substring(index2 + commentDelimiters[i][1].length());
            }
        return element;
    }

    /**
     * Sets the cursor when the runtime does not report a 1.0 version: wait while loading, a hand
     * over a link. While loading, unregistered or with no thread, it first draws a centered notice
     * into frontBuffer; it then copies frontBuffer to the screen, for both the scroll thread and
     * AWT.
     */
    public final void paint(Graphics g) {
        if (!System.getProperty("java.version").startsWith("1.0")) {
            int cursorType = Cursor.DEFAULT_CURSOR;
            if (loading)
                cursorType = Cursor.WAIT_CURSOR;
            else if (hoveredProps != null)
                cursorType = Cursor.HAND_CURSOR;
            setCursor(new Cursor(cursorType));
        }
        if (loading || unregistered || scrollThread == null) {
            // Colors come from hexadecimal applet parameters; a missing or invalid value keeps the
            // default.
            Color background = Color.white, textColor = new Color(0x505050);
            String text = "";
            try {
                background = new Color(Integer.parseInt(getParameter("loading-background-color"), 16));
            }
            catch (Exception e) { }
            try {
                textColor = new Color(Integer.parseInt(getParameter("loading-text-color"), 16));
            }
            catch (Exception e) { }
            if (loading) {
                text = getParameter("loading-text"); 
                if (text == null)
                    text = "(loading)";
            }
            if (unregistered) {
                text = banner + "\n" +
                    "Unregistered version\nFor evaluation use only!\n" + 
                    "www.vendor.example"; 
                background = Color.darkGray;
                textColor = Color.white;
            }
            Graphics frontGraphics = frontBuffer.getGraphics();
            frontGraphics.setColor(background);
            frontGraphics.fillRect(0, 0, appWidth, appHeight);
            Font font = new Font("Helvetica", Font.PLAIN, 9);
            frontGraphics.setFont(font);
            frontGraphics.setColor(textColor);
            FontMetrics fontMetrics = frontGraphics.getFontMetrics(font);
            StringTokenizer tokenizer = new StringTokenizer(text, "\n");
            // Centers the block of lines; with height 100, line height 12, 3 lines and ascent 9
            // the first baseline is at 50 - 18 + 9 = 41.
            int y = appHeight / 2 - fontMetrics.getHeight() * tokenizer.countTokens() / 2
                + fontMetrics.getAscent();
            while (tokenizer.hasMoreTokens()) {
                String line = tokenizer.nextToken();
                frontGraphics.drawString(line, (appWidth - fontMetrics.stringWidth(line)) / 2, y);
                y += fontMetrics.getHeight();
            }
            frontGraphics.dispose();
        }
        g.drawImage(frontBuffer, 0, 0, this);
        getToolkit().sync();
    }

    /**
     * The default background clear is skipped, as paint covers the whole area with the buffer.
     */
    public final void update(Graphics g) {
        paint(g);
    }
    /**
     * Runs a whole load on the scroll thread: resolve file text, parse both style sheets, parse
     * the markup, wait for images while showing the loading screen, lay out, then build sections.
     */
    private final void loadContent(String newMessage, String newStyle) {
        errorLog = "";
        newMessage = loadFileText(newMessage);

        newStyle = loadFileText(newStyle);
        // A single space keeps the element list non-empty, so at least one section exists.
        if (newMessage.equals(""))
            newMessage = " ";
        Hashtable defaultStyles = parseStyles(defaultMarkup);
        Hashtable styles = parseStyles(newStyle);

        // The page's styles take precedence: a built-in style is added only under names the page
        // lacks, or merged beneath the page's own properties.
        for (Enumeration e = defaultStyles.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (!styles.containsKey(name))
                styles.put(name, defaultStyles.get(name));
            else 
                mergeInto((Hashtable) styles.get(name), (Hashtable) defaultStyles.get(name));
        }

        Vector element = parseMarkup(newMessage, styles);
        loadImages(element);
        while (true) {
            if (!imagesLoaded()) {
                loading = true;
                Graphics g = getGraphics();
                paint(g);
                g.dispose();
                try { Thread.sleep(20); } catch (InterruptedException ee) { }
            }
            else
                break;
        }
        loading = false;
        layoutItems(element);
        // Any error replaces the laid-out content with the error text, parsed with the built-in
        // styles alone.
        if (!errorLog.equals(""))

            layoutItems(parseMarkup(errorLog, defaultStyles));
        buildSections();
    }

    public final void run() {
        defineProperties();
        // Scroll properties neither inherit nor take hover variants; they are registered before
        // the first load so parseTag accepts them.
        defineProperty("scroll-break", TYPE_STRING,  "half", Boolean.FALSE, Boolean.FALSE);
        defineProperty("scroll-pause", TYPE_INTEGER, new Integer(0), Boolean.FALSE, Boolean.FALSE);
        defineProperty("scroll-speed", TYPE_INTEGER, new Integer(1), Boolean.FALSE, Boolean.FALSE);

        System.out.println(banner + " (http://www.vendor.example).");

        checkDomain();

        // The loading screen shows until the first frame is drawn.
        loading = true;
        Graphics g = getGraphics();
        paint(g);
        g.dispose();

        resetState();

        // The first main load is due at once; the loop below takes it on its first pass.
        loadMain(getParameter("Message"), getParameter("style"));

        // mainContent keeps the last main pair for the return after temporary content; showing
        // means content is on screen, and loadPending means a load waits for the old content to
        // slide out.
        String mainContent[] = null, loadNext[] = null;
        boolean showing = false, loadPending = false, nextIsTemp = false, showingTemp = false;
        pendingSection = -1;
        boolean pausing = false;
        long pauseEnd = 0;
        int scrollY = 0, slideX = 0;
        boolean mouseWasDown = false;
        int lastMouseY = 0;
        Rectangle rectBounds = null;
        int totalHeight = 0, contentEnd = 0;
        while (true) {

            // The main load is checked first, so it wins over a temporary load due in the same
            // frame.
            if (!loadPending) {
                loadNext = takeMainLoad();
                if (loadNext != null) {
                    mainContent = loadNext;
                    loadPending = true;
                    nextIsTemp = false;
                }
                else {
                    loadNext = takeTempLoad();
                    if (loadNext != null) {
                        loadPending = true;
                        nextIsTemp = true;
                    }
                }
            }

            // New content is only loaded once the previous one has slid out.
            if (loadPending && !showing) {
                loadContent(loadNext[0], loadNext[1]);
                showingTemp = nextIsTemp;
                loadPending = false;
                showing = true;

                // Pads each section by scroll-break: "full" adds a whole area height, "none" adds
                // nothing, and any other value fills up to the area height; with area height 200
                // and a section of 120, 80 is added. totalHeight is one full loop and contentEnd
                // the bottom of the last section's content.
                rectBounds = (Rectangle) sectionBounds.elementAt(0);
                totalHeight = 0;
                for (int i = 0; i < sectionStarts.size(); ++i) {
                    int sectionHeight = ((Integer) sectionHeights.elementAt(i)).intValue();
                    int extraPadding = 0;                                         
                    String scrollBreak = (String) getSectionProp(i, "scroll-break");
                    if (scrollBreak.equalsIgnoreCase("full"))
                        extraPadding = ((Rectangle) sectionBounds.elementAt(i)).height;
                    else if (scrollBreak.equalsIgnoreCase("none"))
                        extraPadding = 0;
                    else
                        extraPadding = Math.max(0, rectBounds.height - sectionHeight);
                    sectionHeights.setElementAt(new Integer(sectionHeight + extraPadding), i);
                    contentEnd = totalHeight + sectionHeight;
                    totalHeight = contentEnd + extraPadding;
                    // Removing vertical-align makes drawing and hit testing fall back to the
                    // default "top", as scroll positions now place each section.
                    int start = ((Integer) sectionStarts.elementAt(i)).intValue();
                    ((Hashtable) itemValues.elementAt(start)).remove("vertical-align");
                }
                pausing = false;
                // Content starts just below the visible area and scrolls in from the bottom.
                scrollY = rectBounds.height;
                slideX = 0;
            }
            // A section request puts that section's top on the top edge. Next and previous count
            // from the section at the top edge and wrap around.
            int request = takeSection();
            if (request != -1) {
                int count = sectionStarts.size(), offset = 0, atTop = 0, top = 0;
                // Brings the scroll position into one loop; with totalHeight 500 a scrollY of -620
                // gives 120.
                if (totalHeight != 0)
                    offset = ((-scrollY) % totalHeight + totalHeight) % totalHeight;
                // Finds the section covering that offset; heights 200 and 300 with offset 250 give
                // section 1, so next and previous both lead to section 0.
                while (atTop < count - 1 && top + ((Integer) sectionHeights.elementAt(atTop)).intValue() <= offset)
                    top += ((Integer) sectionHeights.elementAt(atTop++)).intValue();
                if (request == -2)
                    request = (atTop + 1) % count;
                else if (request == -3)
                    request = (atTop + count - 1) % count;
                // Puts the requested section's top on the top edge by summing the heights before
                // it.
                scrollY = 0;
                for (int i = 0; i < request; ++i)
                    scrollY -= ((Integer) sectionHeights.elementAt(i)).intValue();
                pausing = false;
            }
            // Hit testing walks sections from scrollY, wrapping the list, until the area bottom.
            // firstVisible is the first section whose top is at or below the top edge, and
            // lastVisible the last one begun above the bottom.
            int y = scrollY;
            int section = 0;
            hoveredProps = null;
            int firstVisible = 0, firstVisibleY = y;
            boolean firstFound = false;
            int lastVisible = 0;
            while (y < rectBounds.height) {
                if (y >= 0 && !firstFound) {
                    firstVisible = section;
                    firstVisibleY = y;
                    firstFound = true;
                }
                lastVisible = section;
                int sectionHeight = ((Integer) sectionHeights.elementAt(section)).intValue();
                // Only sections whose bottom has not gone above the top edge are tested.
                if (rectBounds.inside(mouseX, mouseY) && y >= -sectionHeight)
                    updateHover(section, slideX, y);
                y += sectionHeight;
                section = (section + 1) % sectionStarts.size();
            }
            long frameStart = System.currentTimeMillis();
            // The background and borders come from the lowest visible section.
            // Each part gets a Graphics of its own, disposed when drawn, as each sets its own clip.
            Graphics backGraphics = backBuffer.getGraphics();
            paintBackground(lastVisible, backGraphics);
            backGraphics.dispose();
            y = scrollY; 
            section = 0;    
            // Main content wraps its section index and repeats down the area; temporary content
            // stops after its last section.
            while (y < rectBounds.height && section < sectionStarts.size()) {
                if (y + ((Integer) sectionHeights.elementAt(section)).intValue() > 0) {
                    backGraphics = backBuffer.getGraphics();
                    paintSection(section, slideX, y, backGraphics);
                    backGraphics.dispose();
                }
                y += ((Integer) sectionHeights.elementAt(section)).intValue();
                ++section; 
                if (!showingTemp)
                    section %= sectionStarts.size();
            }
            backGraphics = backBuffer.getGraphics();
            paintForeground(lastVisible, backGraphics);
            backGraphics.dispose();
            // Swap buffers so the finished frame becomes frontBuffer, which paint copies to the
            // screen.
            Image newImage = frontBuffer;
            frontBuffer = backBuffer;
            backBuffer = newImage;
            g = getGraphics();
            paint(g);
            g.dispose();

            // Aims at one frame per 40 ms, sleeping at least 10 ms; a frame that took 15 ms sleeps
            // 25.
            try { Thread.sleep(Math.max(10, frameStart + 40 - System.currentTimeMillis())); } catch (InterruptedException ee) { } 

            // The pause belongs to the first visible section and begins when its top sits exactly
            // on the edge.
            int scrollPause = ((Integer) getSectionProp(firstVisible, "scroll-pause")).intValue();
            // A pause of -1 means stay until something else moves the content. The sum for pauseEnd
            // is a long, so Integer.MAX_VALUE does not overflow.
            if (scrollPause == -1)
                scrollPause = Integer.MAX_VALUE;
            // A pause starts once per arrival and then runs until its end time.
            if (firstVisibleY == 0 && scrollPause != 0 && !pausing) {
                pauseEnd = System.currentTimeMillis() + scrollPause;
                pausing = true;
            }
            if (pauseEnd <= System.currentTimeMillis())
                pausing = false;
            // While a load waits, the old content slides out instead of scrolling, and no pause
            // holds it.
            if (loadPending) {
                // The old content slides right 30 pixels per frame. For example, a 300-wide area
                // takes 10 frames before the pending load runs.
                if (slideX < rectBounds.width)
                    slideX += 30;
                else {
                    slideX = 0;
                    showing = false;
                }
                pausing = false;
            }
            else if (mouseDown) {
                // Dragging moves the content by the pointer's movement since the last frame; the
                // first frame of a press only records the position.
                if (mouseWasDown) {
                    int mouseDY = mouseY - lastMouseY;
                    scrollY += mouseDY;
                    if (mouseDY != 0)
                        pausing = false;
                }
            }
            else if (!pausing) {
                // Scroll speed is taken from the lowest visible section.
                int speed = ((Integer) getSectionProp(lastVisible, "scroll-speed")).intValue();
                // With a pause set, the step is capped at the distance to the top edge, so the
                // section top lands exactly on 0 and the pause fires. For example, speed 5 with
                // firstVisibleY 3 moves 3.
                if (scrollPause != 0 && firstVisibleY >= 0) {
                    speed = Math.min(speed, firstVisibleY);
                    speed = Math.max(speed, 1);
                }
                scrollY -= speed;
                // After more than ten loops the position is reduced by whole loops, which shows
                // the same view; with totalHeight 500, -5600 becomes -5100.
                if (scrollY < -totalHeight * 10 && totalHeight != 0)
                    scrollY = -(-scrollY % totalHeight) - totalHeight * 10;
            }
            // Remembered for the next frame's drag step.
            lastMouseY = mouseY;
            mouseWasDown = mouseDown;
            // A temporary message returns to the main one after scrolling past its end.
            if (showingTemp && !mouseDown && scrollY < -contentEnd) {
                // The saved main pair reloads once this temporary content has slid out.
                loadNext = mainContent;
                nextIsTemp = false;
                loadPending = true;
                showing = false;
                // Clearing tempActive lets a later request for the same temporary message load
                // again.
                tempActive = false;
            }
        }
    }

    /**
     * Creates the scroll thread once; while it runs, further calls do nothing.
     */
    public final void start() {
        if (scrollThread == null) {
            scrollThread = new Thread(this);
            scrollThread.start();
        }
    }

    /**
     * Clearing the field lets the next start create a new thread, which runs the whole of run
     * again, including the domain check and the first load.
     */
    public final void stop() {
        if (scrollThread != null) {
            scrollThread.stop();
            scrollThread = null;
        }
    }
}
