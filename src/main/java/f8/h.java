package f8;

/** The signed-in account: k provider server URL, m user, n password, F panel endpoint. */
public class h {
    public static String k = "";
    public static String m = "";
    public static String n = "";
    public static String F = "";
}
