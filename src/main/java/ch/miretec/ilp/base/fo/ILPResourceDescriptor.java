package ch.miretec.ilp.base.fo;

/**
 * Names a resource shipped with the application: an optional bundle, a folder inside it and a file
 * name, e.g. (null, "databases", "ilp.sqlite") or ("workspace", "workspace.zip").
 */
public class ILPResourceDescriptor {

	private String bundleName;
	private String folder;
	private String filename;

	public ILPResourceDescriptor(String folder, String filename) {
		this(null, folder, filename);
	}

	public ILPResourceDescriptor(String bundleName, String folder, String filename) {
		this.bundleName = bundleName;
		this.folder = folder;
		this.filename = filename;
	}

	public String getBundleName() {
		return bundleName;
	}

	public String getFolder() {
		return folder;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Folder and file name joined with "/", e.g. "databases/ilp.sqlite"; just the file name without a folder.
	 */
	public String getPath() {
		return folder == null || folder.isEmpty() ? filename : folder + "/" + filename;
	}

	@Override
	public String toString() {
		return "ILPResourceDescriptor [bundleName=" + bundleName + ", path=" + getPath() + "]";
	}
}
