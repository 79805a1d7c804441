package ch.miretec.ilp.book.ep;

import ch.miretec.ilp.base.fo.NSError;
import ch.miretec.ilp.book.mo.ILPIssueDef;

/**
 * Callbacks a reader sends while processing an EPUB: start, issues as they are parsed,
 * post-processing, finish or failure.
 */
public interface ILPEPubReaderDelegate {
	public void ePubReaderDidStart(ILPEPubReader aEpubReader);
	
	public void ePubReaderDidFinish(ILPEPubReader aEpubReader);

	public void ePubReader_didFailWithError(ILPEPubReader aEpubReader, NSError anError);
	/**
	 * Same as the failure callback, plus a message code for the caller to use.
	 */
	public void ePubReader_didFailWithError_messageCode(ILPEPubReader aEpubReader, NSError anError, String aMessageCode);
	
	public void ePubReader_didParseIssue(ILPEPubReader aEpubReader, ILPIssueDef aIssueDef);

	/**
	 * Hook for the calling class to place additional post-processing code.
	 * 
	 * @param aEpubReader the reader that requests the post-processing
	 */
	public void ePubReaderHandlePostprocess(ILPEPubReader aEpubReader);
}
