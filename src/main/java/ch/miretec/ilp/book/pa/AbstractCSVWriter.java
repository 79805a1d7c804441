/*
 * Abstract base for CSV dumpers of an issue's topics: subclasses write a header row and one row
 * per topic, handing each row's cells to writeRow_asComment with a flag for a leading tabulator.
 * Encoding and delimiter start at UTF-8 and a comma.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.CsvWriter;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.nio.charset.Charset;
import java.util.List;

public abstract class AbstractCSVWriter {

    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    /**
     * Protected so subclasses can reuse the comma as their separator.
     */
    protected static final char DEFAULT_DELIMITER = ',';
    protected CsvWriter csvWriter;
    private ILogger logger = ILPLogManager.getLogger(AbstractCSVWriter.class);

    private Charset encoding = DEFAULT_CHARSET;
    private char delimiter = DEFAULT_DELIMITER;

    public void writeRow_asComment(List<?> elivivoHint, boolean startWithTabluator) {
    }

    public abstract void dumpHeader();

    public abstract void dumpTopicsOfIssue(ILPIssueDef pIssue) throws PersistenceException;

    public abstract void dumpTopic(ILPTopic pTopic);
}
