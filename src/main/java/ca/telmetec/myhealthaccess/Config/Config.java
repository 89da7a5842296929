/*
 * Holds four public mutable static strings, each starting empty, shared app-wide.
 */
package ca.telmetec.myhealthaccess.Config;

public class Config {

    public static String imageUrl = "";

    public static String title = "";

    public static String content = "";

    public static String gameUrl = "";
}
