/*
 * Writes an issue's topics as CSV rows. dumpTopicsOfIssue first writes a column header, then
 * queries the issue's topics sorted by title through the persistence manager's topic DAO. Each
 * topic then becomes one row with its title, its resource data string, and newline-separated link
 * URLs and link names. Cells reach the output through the inherited writeRow_asComment.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dumps the topics of an issue into CSV
 */
public class ILPBasicDefinitionDumper extends AbstractCSVWriter {

    private static ILogger logger = ILPLogManager.getLogger(ILPBasicDefinitionDumper.class);
    /**
     * Holds the last query result; dumpTopicsOfIssue sets it and reads it for the count it logs.
     */
    private List<ILPTopic> topics;
    private ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    @Override
    public void dumpTopicsOfIssue(ILPIssueDef pIssue) throws PersistenceException {
        dumpHeader();
        try {
            // Filters the ZISSUE column by the issue's primary key and sorts ascending on ZTITLE.
            topics = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZISSUE", pIssue.getPk()).query();
            for (ILPTopic dto : topics) {
                dumpTopic(dto);
            }
        } catch (SQLException e) {
            logger.debug("Could not query topics of issue: " + e); //$NON-NLS-1$
            // The SQLException is only logged at debug level, and the thrown PersistenceException
            // carries no cause.
            throw new PersistenceException();
        }

        logger.debug("Dumped " + topics.size() + " topics"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Null cells become empty strings so every row keeps its column count; for example, a topic
     * with a null title still fills the Name column with an empty value.
     */
    public void addTo_object(List<Object> content, Object string) {
        if (string != null) {
            content.add(string);
        } else {
            content.add(""); //  //$NON-NLS-1$
        }
    }

    @Override
    public void dumpHeader() {
        List<Object> content = new ArrayList<Object>();
        content.add("Name");
        content.add("Definition");
        content.add("Links");
        content.add("Linktitel");

        // true gives the header row a leading tabulator; topic rows pass false.
        super.writeRow_asComment(content, true);
    }

    @Override
    public void dumpTopic(ILPTopic pTopic) {
        ArrayList<Object> content = new ArrayList<Object>();

        addTo_object(content, pTopic.getTitle());

        addTo_object(content, pTopic.getResource().getDataString());

        StringBuffer links = new StringBuffer(150);
        StringBuffer linkNames = new StringBuffer(50);

        // Each link appends its URL and its name, each followed by a newline, so the two cells
        // line up line by line. A null URL or name adds an empty line, and two links give a Links
        // cell of url1, newline, url2, newline.
        if (pTopic.getLinks().size() > 0) {

            for (ILPLink link : pTopic.getLinks()) {
                links.append(link.getUrl() != null ? link.getUrl() : ""); //$NON-NLS-1$
                String linkName = ""; //$NON-NLS-1$

                if (link.getName() != null) {
                    linkName = link.getName();
                }
                linkNames.append(linkName);
                linkNames.append("\n");

                links.append("\n");

            }
        }
        // The buffers are never null, so a topic without links gets empty Links and Linktitel
        // cells rather than missing ones.
        addTo_object(content, links);
        addTo_object(content, linkNames);

        super.writeRow_asComment(content, false);
    }

}
