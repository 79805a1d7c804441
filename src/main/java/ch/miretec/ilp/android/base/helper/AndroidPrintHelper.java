/*
 * Prints an item by handing its content to FileProvider to be opened externally. It handles two
 * item types, UIImage and FileWrapper, each taken either from in-memory bytes or from a file. The
 * MIME type comes from the file extension, or from the wrapper for FileWrapper items without
 * bytes. Other item types are logged and ignored. Any exception is logged and rethrown as
 * SystemException.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.FileWrapper;
import ch.miretec.ilp.base.fo.NSURL;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.PrintHelper;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.File;

public class AndroidPrintHelper extends PrintHelper {
	
	private static ILogger logger = ILPLogManager.getLogger(AndroidPrintHelper.class);
	
	private Activity activity;

	public AndroidPrintHelper(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void printItem_jobName(Object aitem, String ajobName, int firstPage, int lastPage)
			throws SystemException {
		try {
			if (aitem instanceof UIImage) {
				UIImage uiImage = (UIImage)aitem;
				String imageName = uiImage.getName();
				byte[] data = uiImage.getData();
				FileProvider fileProvider = new FileProvider(this.activity);
				// With bytes, the image name serves as the file name; without them, the name is
				// taken as a file path.
				if (data != null) {
					fileProvider.provideDataAndOpenExternally(data, imageName, ConverterUtil.getMimeTypeForFileExtension(StringHelper.pathExtension(imageName)));
				} else {
					fileProvider.provideFileAndOpenExternally(NSURL.fileURLWithPath(imageName), ConverterUtil.getMimeTypeForFileExtension(StringHelper.pathExtension(imageName)));
				}
			} else if (aitem instanceof FileWrapper) {
				FileWrapper fileWrapper = (FileWrapper)aitem;
				FileProvider fileProvider = new FileProvider(this.activity);
				byte[] data = fileWrapper.getData();
				File file = fileWrapper.getFile();
				if (data != null) {
					// The bytes are passed under the wrapper file's absolute path, and the MIME
					// type is derived from that path's extension.
					String fileName = file.getAbsolutePath();
					fileProvider.provideDataAndOpenExternally(data, fileName, ConverterUtil.getMimeTypeForFileExtension(StringHelper.pathExtension(fileName)));
				} else {
					// Without bytes, the file is opened from its URL with the MIME type stored in
					// the wrapper, not one derived from the extension.
					fileProvider.provideFileAndOpenExternally(fileWrapper.getFile().toURL(), fileWrapper.getMimetype());
				}
			} else {
				logger.error("Unrecognized item to print: " + aitem + " for job: " + ajobName);
			}
		} catch (Exception e) {
			logger.error("Could not print job: " + ajobName, e);
			throw new SystemException("Unable to print job: " + ajobName, e);
		}
	}
}
