/*
 * Base for strategies that fetch a topic definition's resource and load it. createStrategyFrom
 * chooses the subclass by the type definition's format, subclasses implement process, and
 * getDesEncrypter offers a decrypter for DES64-encrypted topics.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.mo.ILPTopicTypeDefinition;

import java.net.URL;

/**
 * Each instance of this Strategy knows how to fetch a topic definition
 * and read its content into objects.
 */
public abstract class ILPAbstractTopicDefinitionStrategy {

    protected static final ILogger logger = ILPLogManager.getLogger(ILPAbstractTopicDefinitionStrategy.class);

    // ============================================================================================
    // Attributes

    protected ILPTopicDefinition topicDefinition;

    public ILPAbstractTopicDefinitionStrategy(ILPTopicDefinition topicDefinition) {
        this.topicDefinition = topicDefinition;
    }

    /**
     * EPUB2 and EPUB3 share the EPub strategy and FORMAT_CSV gets the CSV one. Any other format
     * returns null without a log entry, so callers must check for null.
     */
    public static ILPAbstractTopicDefinitionStrategy createStrategyFrom(ILPTopicDefinition topicDefinition) {
        ILPTopicTypeDefinition typeDef = topicDefinition.getTopicTypeDefinition();
        if("FORMAT_EPUB2".equals(typeDef.getFormat()) || "FORMAT_EPUB3".equals(typeDef.getFormat())){
            return new ILPTopicDefinitionEPubStrategy(topicDefinition);
        }else if("FORMAT_CSV".equals(typeDef.getFormat())){
            return new ILPTopicDefinitionCSVStrategy(topicDefinition);
        }
        return null;
    }

    public abstract void process(URL resourceURL, ILPProgressIndicator progressIndicator);

    /**
     * Checks for ENCRYPTION_TYPE_DES64, not the Content variant used for exercises. Returns null
     * when no definition is set or when the encryption type differs.
     */
    public DESEncrypter getDesEncrypter() {
        DESEncrypter result = null;

        if (topicDefinition != null &&
                topicDefinition.getTopicTypeDefinition().getEncryptionTypeEnum() == ILPBaseTypes.EncryptionType.ENCRYPTION_TYPE_DES64) {
            result = ILPBaseTypes.createAssetEncrypter();
        }

        return result;
    }
}
