package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.pa.AbstractSpreadSheetReader;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The abstract persistent reader does not handle any syntactical parsing of the input
 * as opposed to its parent. It makes sure that the parent's parsing runs inside a
 * DB transaction.
 * Your specific parsing should be executable inside a doParse method with a single
 * database connection.
 */
public abstract class AbstractPersistentCSVReader extends AbstractSpreadSheetReader {

    private ILogger logger = ILPLogManager.getLogger(AbstractPersistentCSVReader.class);


    /**
     * Parsing within a transaction.
     */
    @Override
    protected void doParse() throws DataException {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        int processed = parseSpreadSheet();
                        finalizeParsing();
                        logger.info(String.format(Locale.ENGLISH, "Processed %d objects", processed));
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Could not parse CSV file: " + e);
            throw new DataException(e);
        }
    }
}
