package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class ILPAbstractModelExporter {

    private static ILogger logger = ILPLogManager.getLogger(ILPAbstractModelExporter.class);

    public static String CONTENT_VERSION = "1.1";

    private DESEncrypter desEncrypter;

    private boolean skipCloudEncryption = false;

    /**
     * Export an issue as a content document.
     * <p/>
     * The document root is a content element (timestamp, type, version) holding
     * a device element, an application element and a course element, which in
     * turn holds the issue element with the given data.
     *
     * @param issue    ILPIssueDef
     * @param element  element to add to the issue element
     * @param type     content type
     * @param filePath path where the file should be saved
     */
    public void exportIssue_element_contentType_filePath(ILPIssueDef issue, GDataXMLElement element, String type, String filePath) {
        List<GDataXMLElement> iceList = new ArrayList<GDataXMLElement>();
        iceList.add(element);

        exportIssue_element_contentType_filePath(issue, iceList, type, filePath);
    }

    /**
     * Export an issue as a content document.
     * <p/>
     * The document root is a content element (timestamp, type, version) holding
     * a device element, an application element and a course element, which in
     * turn holds the issue element with the given data.
     *
     * @param issue    ILPIssueDef
     * @param iceList  a list of elements to add to the issue element
     * @param type     content type
     * @param filePath path where the file should be saved
     */
    public void exportIssue_element_contentType_filePath(ILPIssueDef issue, List<GDataXMLElement> iceList, String type, String filePath) {
        GDataXMLElement issueElement = GDataXMLNode.elementWithName("issue");
        issueElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("issueId", issue.getIssueId()));
        issueElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("reference", issue.getReference()));
        for (GDataXMLElement ice : iceList) {
            issueElement.addChild(ice);
        }

        GDataXMLElement courseElement = GDataXMLNode.elementWithName("course");
        courseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("courseId", issue.getCourse().getCourseId()));
        courseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("reference", issue.getCourse().getReference()));
        courseElement.addChild(issueElement);

        exportCourseElement_contentType_filePath(courseElement, type, filePath);
    }

    public void exportCourseElement_contentType_filePath(GDataXMLElement courseElement, String type, String filePath) {
        List<GDataXMLElement> elements = new ArrayList<GDataXMLElement>();
        elements.add(buildDeviceElement());
        elements.add(buildAppElement());
        elements.add(courseElement);

        GDataXMLElement contentElement = buildContentElements(type, elements);
        GDataXMLDocument document = GDataXMLDocument.initWithRootElement(contentElement);

        writeXMLDocumentToFile(filePath, document, type);
    }

    protected void writeXMLDocumentToFile(String filePath, GDataXMLDocument document, String type) {
        if (!skipCloudEncryption) {
            if (desEncrypter == null) {
                desEncrypter = ILPBookSettingsHelper.instance().cloudDESEncrypter();
            }
            if (desEncrypter != null) {
                document.setDesEncrypter(desEncrypter);
                document.setZipContent(true);
            }
        }
        if (ILPBaseRegistry.instance().isDebugMode()) {
            logger.debug(String.format(Locale.ENGLISH, "Saving %s to %s...", type, filePath));
        }
        boolean success = document.outputTo(new File(filePath), true);

        if (!success) {
            logger.error(String.format(Locale.ENGLISH, "Could not write %s", type));
        }
    }

    protected GDataXMLElement buildContentElements(String type, List<GDataXMLElement> elements) {

        GDataXMLElement contentElement = GDataXMLNode.elementWithName("content");
        contentElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("timestamp", ConverterUtil.formatISOTimestamp(new Date())));
        contentElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("type", type));
        contentElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("version", CONTENT_VERSION));

        if (elements != null && elements.size() > 0) {
            contentElement.addChildren(elements);
        }
        return contentElement;
    }

    private GDataXMLElement buildAppElement() {
        GDataXMLElement appElement = GDataXMLNode.elementWithName("application");
        appElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("name", SystemHelper.applicationName()));
        appElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("version", SystemHelper.programVersion()));
        appElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("build", SystemHelper.programBuild()));
        appElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("installationDate", ConverterUtil.formatISOTimestamp(SystemHelper.lastInstallationDate())));
        appElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("starts", String.format(Locale.ENGLISH, "%d", SystemHelper.startCount())));

        return appElement;
    }

    private GDataXMLElement buildDeviceElement() {
        GDataXMLElement deviceElement = GDataXMLNode.elementWithName("device");
        deviceElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("systemName", UIDevice.currentDevice().systemName()));
        deviceElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("systemVersion", UIDevice.currentDevice().systemVersion()));
        deviceElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("guid", ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash()));
        deviceElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("platform", UIDevice.currentDevice().platform()));
        deviceElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("model", UIDevice.currentDevice().model()));
        deviceElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("name", UIDevice.currentDevice().name()));

        return deviceElement;
    }

    public void storeIssue_updateSyncDate(ILPIssueDef issue, DateTime syncDate) {
        issue.setLastSync(syncDate);
        try {
            ILPPersistenceManager.instance().getIssueDefDao().update(issue);
        } catch (Exception e) {
            Helper.logActionText_withException("Error saving issue for synched data", e);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.synchronize.error");
        }
    }

    /**
     * Sets the desEncryper.
     *
     * @param desEncryper the desEncryper to set
     */
    public void setDesEncryper(DESEncrypter desEncryper) {
        this.desEncrypter = desEncryper;
    }

    /**
     * @param skipCloudEncryption the skipCloudEncryption to set
     */
    public void setSkipEncryption(boolean skipCloudEncryption) {
        this.skipCloudEncryption = skipCloudEncryption;
    }

}
