package vn.bririvex.karatuberemote;

import android.content.Context;

/**
 * The player's discovery and search values are hidden in a native library that is not part of
 * this project. Each one is read from the system property named after its method, and none is
 * written here.
 */
public class JNI {
    private static JNI instance;

    /**
     * Created on first use. The lock gives every thread the same instance.
     */
    public static synchronized JNI getInstance() {
        if (instance == null) {
            instance = new JNI();
        }
        return instance;
    }

    /**
     * True when the context belongs to this app, so a copy under another package name stays at
     * the connecting dialog.
     */
    public boolean f01(Context context) {
        // Exact match only: any other application id returns false, even one that only adds a
        // suffix.
        return context.getPackageName().equals(JNI.class.getPackage().getName());
    }

    /** Word appended to a search query. */
    public String f02() {
        // Each getter returns null when its property is unset.
        return System.getProperty("jni.f02");
    }

    /** Discovery address. */
    public String f04() {
        return System.getProperty("jni.f04");
    }

    /** Discovery request. */
    public String f05() {
        return System.getProperty("jni.f05");
    }

    /** Start of the player's discovery reply. */
    public String f06() {
        return System.getProperty("jni.f06");
    }

    /** Discovery port. */
    public int f07() {
        // Throws NumberFormatException when the property is unset or not a number.
        return Integer.parseInt(System.getProperty("jni.f07"));
    }

    /** A query holding this already asks for what f02 adds. */
    public String f10() {
        return System.getProperty("jni.f10");
    }

    /** Prefix removed from a query. */
    public String f11() {
        return System.getProperty("jni.f11");
    }
}
