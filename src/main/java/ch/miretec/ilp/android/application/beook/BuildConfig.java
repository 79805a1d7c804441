package ch.miretec.ilp.android.application.beook;

public final class BuildConfig {
	public static final boolean DEBUG = false;

	public static final String BUILD_TYPE = "release";

	public static final String APPLICATION_ID = "ch.miretec.ilp.android.application.beook";

	public static final int VERSION_CODE = 237;

	public static final String VERSION_NAME = "8.3.8";
}
