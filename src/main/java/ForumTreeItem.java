import java.awt.Image;
import java.net.URL;

/*
 * class ForumTreeItem
 *
 *   one entry of the message tree
 *
 */

public final class ForumTreeItem {
  // id, depth and number of all sub-entries
  public int id;
  public int level;
  public int subitems;

  // tree links
  public ForumTreeItem parent;
  public ForumTreeItem child;
  public ForumTreeItem next;

  // title, author, e-mail, homepage, date; msg stays null until known
  public String text;
  public String name;
  public String email;
  public String url;
  public String date;
  public String msg;

  // icon of the entry's type
  public Image image;
  public Image imageOpen;
  public int imgWidth, imgHeight;
  public int imgOpenWidth, imgOpenHeight;

  // mailto- and homepage-url
  public URL urlEMail;
  public URL urlHomepage;

  // a new entry is closed and not selected
  public boolean isSelected;
  public boolean isExpanded;

  // hit boxes of plus/minus symbol, title and image, width of title
  public int Symbolx1, Symboly1, Symbolx2, Symboly2;
  public int Textx1, Texty1, Textx2, Texty2;
  public int Imagex1, Imagey1;
  public int twidth;
}
