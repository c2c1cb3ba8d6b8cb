package ix.com.android.VirtualRecorderDonate;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
