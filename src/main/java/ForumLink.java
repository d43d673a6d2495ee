import java.net.URL;

/*
 * class ForumLink
 *
 *   one clickable address in a message
 *
 */

public final class ForumLink {
  // text and address of the link
  public String strLink;
  public URL link;

  // bounds in the message image, baseline
  public int x1, x2;
  public int y1, y2;
  public int y;
}
