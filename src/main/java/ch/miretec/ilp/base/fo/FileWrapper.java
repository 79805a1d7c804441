package ch.miretec.ilp.base.fo;

import java.io.File;

/**
 * A file to hand on (print, open externally), optionally with its content already in memory.
 */
public class FileWrapper {

	private final File file;
	private final byte[] data;
	private final String mimetype;

	public FileWrapper(File file, byte[] data, String mimetype) {
		this.file = file;
		this.data = data;
		this.mimetype = mimetype;
	}

	public File getFile() {
		return file;
	}

	/**
	 * In-memory content, or null when the file itself holds it.
	 */
	public byte[] getData() {
		return data;
	}

	public String getMimetype() {
		return mimetype;
	}
}
