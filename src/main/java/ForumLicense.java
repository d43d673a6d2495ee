/*
 * class ForumLicense
 *
 */

public final class ForumLicense {
  // defaults
  public static String domain = new String(",,");
  /**
   * Both defaults are public static and can be replaced at run time.
   */
  public static String domainAd = new String(",,");
}
