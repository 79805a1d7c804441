/*
 * Defines the platform-neutral contract for resource work such as opening files and links outside
 * the program, clipboard access, image loading and resizing, bundle resources, file picking and
 * exchange-file transfer, with the platform code left to subclasses. Only a few methods are
 * concrete. openURLStringExternally chooses between the abstract URL and file openers, and
 * isExternalDocumentLink classifies a link by its suffix or media type. hasValidLastNetworkCheck
 * and updateLastNetworkCheck share lastNetworkCheck and lastNetworkCheckResult, so a recorded
 * network result counts as current for 10 seconds.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.fo.ILPResourceDescriptor;
import ch.miretec.ilp.base.fo.UIImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;

public abstract class ResourceHelper {
    /**
     * One logger is shared by every instance and subclass; it only records failures of
     * openURLStringExternally here.
     */
    private static ILogger logger = ILPLogManager.getLogger(ResourceHelper.class);

    /**
     * Passed as the progress argument of downloadExchangeFile, so that implementation can report
     * reset, abort, failure or success.
     */
    public interface Abortable {
        void reset();

        void abort();

        void failed();

        void successful();
    }

    /**
     * Passed to uploadExchangeFileToUserCloud to be told whether the upload finished or was
     * canceled.
     */
    public interface ILPFileExchangeUploadCallback {
        void finished();

        void canceled();
    }

    /**
     * Time after a recorded check during which that result still counts; 10000 ms is 10 seconds.
     */
    protected static final long NETWORKCHECK_GRACE_PERIOD_MS = 10000L;
    /**
     * Stays null until updateLastNetworkCheck first runs, so hasValidLastNetworkCheck returns
     * false before any check is recorded.
     */
    protected Date lastNetworkCheck = null;
    protected boolean lastNetworkCheckResult;

    protected static final int kReadTimeoutSecs = 5;

    public abstract boolean openFileExternally(File file);
    public abstract boolean openURLExternally(URL url);
    public abstract boolean openURIExternally(URI uri);
    public abstract void downloadAndOpenUrlOfResource(Object resource);
    public abstract boolean copyItemfromBundleUrl_toTargetPath(String bundlePath, File targetFile);
    public abstract boolean copyItemfromBundle_resourcePath_toTargetPath(String bundlePath, String resourcePath, final File targetFile);
    public abstract boolean copyResource_toTargetPath(ILPResourceDescriptor resourcePath, File targetFile);
    public abstract void copyImageToClipboard(UIImage image);
    public abstract void copyImageToClipboard(URL url);
    public abstract File readImageFromClipboard();
    public abstract void copyToClipboard(String s);
    public abstract String readTextFromClipboard(boolean complete);
    public abstract boolean networkAvailable(boolean forceCheck);
    public abstract String pickFile();
    public abstract void pickFileWithFilePickerContext(String[] extensions, ILPFilePickerContext ctx);
    public abstract void pickFileWithFilePickerContext(ILPFilePickerContext ctx);
    public abstract void pickFolderWithFilePickerContext(ILPFilePickerContext ctx);
    public abstract String getDeviceSerial();
    public abstract UIImage loadImageWithUrl(URL url);
    public abstract void synchExecute(Runnable r);
    public abstract void uploadExchangeFileToUserCloud(File selectedFileToSend, ILPFileExchangeUploadCallback exchangeUploadedCallback);
    public abstract void downloadExchangeFile(URL url, File f, Abortable progress);
    public abstract String platformImageKey(String string);
    public abstract String platformImageURI(String string);
    public abstract void logSignalStrength();
    public abstract Object loadImageFromPath(String path);
    public abstract UIImage loadThumbnailImageFromPath(String path);
    public abstract UIImage loadFullsizeImageFromPath(String path);
    public abstract Object loadImageFromData(byte[] data);
    public abstract String base64EncodeAsString(byte[] ba);
    public abstract byte[] base64Decode(String string);
    public abstract void disposeImage(Object image);
    public abstract CGSize imageSize(Object image);
    public abstract Object loadBundleImageNamed(String name);
    public abstract UIImage createUIImage();
    public abstract byte[] resizeFitHeight(byte[] image, String type, int newHeight);
    public abstract void resizeImage(File in, File out, float newLowerSideLength, Float reductionOfQualityInPercent) throws IOException;
    public abstract URL resolveBundleResource(String resourceName);
    public abstract URL resolveBundleResource(String resourceName, String bundleName);

    public boolean openURLStringExternally(String urlString) {
        if (urlString == null)
            return false;
        try {
            if (urlString.startsWith("http")) {
                return openURLExternally(new URL(urlString));
            } else {
                return openFileExternally(new File(urlString));
            }
        }
        catch (Exception ex) {
            logger.error("Could not load urlString externally: " + StringHelper.removeURLParams(urlString), ex);
            return false;
        }
    }

    public abstract String contentOfBundleResource(String resourceName);
    public abstract String contentOfBundleResource(String resourceName, String bundle);
    public abstract InputStream streamForBundleResource(String resourceName) throws IOException;
    public abstract InputStream streamForBundleResource(String resourceName, String bundle)  throws IOException;

    /**
     * url must be non-null because toLowerCase is called on it. The suffixes are matched without a
     * dot, so "Report.PDF" becomes "report.pdf" and matches "pdf", but a name like "mypdf" matches
     * as well. Audio and video are detected through the media type derived from the name.
     */
    public boolean isExternalDocumentLink(final String url) {
        final String mimeType = ConverterUtil.mimeTypeForFilename(url);
        return url.toLowerCase().endsWith("doc") ||
                url.toLowerCase().endsWith("docx") ||
                url.toLowerCase().endsWith("dot") ||
                url.toLowerCase().endsWith("dotx") ||
                url.toLowerCase().endsWith("xls") ||
                url.toLowerCase().endsWith("xlsx") ||
                url.toLowerCase().endsWith("xlt") ||
                url.toLowerCase().endsWith("xltx") ||
                url.toLowerCase().endsWith("ppt") ||
                url.toLowerCase().endsWith("pptx") ||
                url.toLowerCase().endsWith("pdf") ||
                url.toLowerCase().endsWith("pot") ||
                url.toLowerCase().endsWith("pst") ||
                url.toLowerCase().endsWith("properties") ||
                url.toLowerCase().endsWith("strings") ||
                url.toLowerCase().endsWith("odt") ||
                url.toLowerCase().endsWith("ost") ||
                url.toLowerCase().endsWith("ott") ||
                url.toLowerCase().endsWith("mm") ||
                SystemHelper.isAudioFormat(mimeType) ||
                SystemHelper.isVideoFormat(mimeType);
    }

    /**
     * True only when a check was recorded and less than 10 seconds have passed. Recorded at t=1000
     * ms, it holds through t=10999 ms and expires at t=11000 ms because the comparison is strict.
     */
    protected boolean hasValidLastNetworkCheck() {
        final Date now = new Date();
        return lastNetworkCheck != null && now.getTime() < lastNetworkCheck.getTime() + NETWORKCHECK_GRACE_PERIOD_MS;
    }

    /**
     * Time and result are written under the instance lock so they are set together. The result is
     * returned so a caller can record and return in one expression.
     */
    protected synchronized boolean updateLastNetworkCheck(final boolean result) {
        lastNetworkCheck = new Date();
        lastNetworkCheckResult = result;
        return result;
    }
}
