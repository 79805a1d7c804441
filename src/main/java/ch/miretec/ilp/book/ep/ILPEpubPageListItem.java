package ch.miretec.ilp.book.ep;

/**
 * One entry of an EPUB3 page list: the page number shown and the content file it links to.
 */
public class ILPEpubPageListItem {

	String pageNumber;
	private String fileName;

	public ILPEpubPageListItem(String fileName, String pageNumber) {
		this.fileName = fileName;
		this.pageNumber = pageNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPageNumber() {
		return pageNumber;
	}
}
