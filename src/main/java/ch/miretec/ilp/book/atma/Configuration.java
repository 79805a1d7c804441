package ch.miretec.ilp.book.atma;

/**
 * Holds the ApiClient that API classes built without one use.
 */
public class Configuration {
	private static ApiClient defaultApiClient = new ApiClient();

	public static ApiClient getDefaultApiClient() {
		return defaultApiClient;
	}
}
