package constants;

public class Constants {
    public static String value = "";
}
