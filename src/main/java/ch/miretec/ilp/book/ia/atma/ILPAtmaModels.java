package ch.miretec.ilp.book.ia.atma;

/**
 * Client-side models handed to ILPAtmaClient.
 */
public class ILPAtmaModels {

	/**
	 * One file configuration to save on atma for the asset exchange: remote path, reference, title,
	 * size in bytes and mime type.
	 */
	public class ATMAFileConfigExchangeSave {
		private String filePath;
		private String fileReference;
		private String title;
		private Integer fileSize;
		private String mimeType;

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public String getFileReference() {
			return fileReference;
		}

		public void setFileReference(String fileReference) {
			this.fileReference = fileReference;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public Integer getFileSize() {
			return fileSize;
		}

		public void setFileSize(Integer fileSize) {
			this.fileSize = fileSize;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
	}
}
