package ch.miretec.ilp.base.he;

import java.text.Normalizer;

/**
 * Strips accents and umlaut dots, so that e.g. "Ä" and "É" sort and index as "A" and "E".
 */
public class NormalizedStringTransformer {

	public static String normalizeString(String string) {
		if (string == null) {
			return null;
		}
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
