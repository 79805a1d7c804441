package ch.miretec.ilp.base.he;

/**
 * Levenshtein distance: the number of single-character insertions, deletions and substitutions
 * that turn one string into the other.
 */
public class StringLevenshtein {

	/**
	 * @return the distance between the two strings (a null string counts as empty); 0 means equal
	 */
	public float compareDifferenceWithString(String string, String other) {
		String a = string == null ? "" : string, b = other == null ? "" : other;
		int[] previous = new int[b.length() + 1], current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[b.length()];
	}
}
