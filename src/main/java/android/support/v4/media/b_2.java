package android.support.v4.media;

public final class b_2 {
    public static String f(String a, String b) {
        return a + b;
    }
}
