package ir.peltetia.vending;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
