package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.fo.UIImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Loads images from URL strings (http, file, data URIs or plain paths), measures them through the
 * platform's resource helper, and fits sizes into boxes keeping the aspect ratio.
 */
public class ImageHelper {
	private static ILogger logger = ILPLogManager.getLogger(ImageHelper.class);

	private static boolean hasScheme(String urlString) {
		return urlString.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*");
	}

	/**
	 * @return the bytes at the URL string; a string without scheme is read as a file path
	 */
	private static byte[] dataWithUrlString(String urlString) throws IOException {
		if (urlString.startsWith("data:")) {
			return Base64.getDecoder().decode(StringHelper.extractString_after(urlString, ",").trim());
		}
		if (hasScheme(urlString)) {
			return FileHelper.readUrl(new URL(urlString));
		}
		return FileHelper.readFile(new File(urlString));
	}

	/**
	 * @return the image at the URL string, named by it and carrying it as URL when it has a scheme;
	 *         without data when they cannot be read (its size is then unknown)
	 */
	public static UIImage imageWithUrlString(String urlString) {
		UIImage image;
		try {
			image = UIImage.imageWithData(dataWithUrlString(urlString), urlString);
		} catch (Exception e) {
			logger.warn("Could not load image: " + StringHelper.removeURLParams(urlString) + ", " + e);
			image = new UIImage();
			image.setName(urlString);
		}
		try {
			if (hasScheme(urlString) && !urlString.startsWith("data:")) {
				image.setUrl(new URL(urlString));
			}
		} catch (Exception e) {
			// a name only
		}
		return image;
	}

	/**
	 * @return the pixel size of the image at the URL string, or null if it cannot be read
	 */
	public static CGSize imageSizeOfImageWithUrlString(String urlString) {
		try {
			return imageSizeOfImageWithData(dataWithUrlString(urlString));
		} catch (Exception e) {
			logger.warn("Could not read image size: " + StringHelper.removeURLParams(urlString) + ", " + e);
			return null;
		}
	}

	/**
	 * @return the pixel size of the encoded image, or null if it cannot be decoded
	 */
	public static CGSize imageSizeOfImageWithData(byte[] data) {
		return data == null ? null : imageSizeOfImage(UIImage.imageWithData(data));
	}

	/**
	 * @return the pixel size of the image, or null if there is none or it has no size
	 */
	public static CGSize imageSizeOfImage(UIImage image) {
		if (image == null) {
			return null;
		}
		CGSize size = image.size();
		return size != null && size.width > 0 && size.height > 0 ? size : null;
	}

	/**
	 * Scales the size down to fit into the box, keeping its aspect ratio; a size that fits is returned unchanged.
	 */
	public static CGSize fitSize_inSize(CGSize size, CGSize box) {
		if (size.width <= box.width && size.height <= box.height) {
			return size;
		}
		return forceFitSize_inSize(size, box);
	}

	/**
	 * Scales the size up or down so that it just fits into the box, keeping its aspect ratio.
	 */
	public static CGSize forceFitSize_inSize(CGSize size, CGSize box) {
		if (size.width <= 0 || size.height <= 0) {
			return size;
		}
		float scale = Math.min(box.width / size.width, box.height / size.height);
		return new CGSize(size.width * scale, size.height * scale);
	}

	/**
	 * Writes the image file at sourcePath to targetPath in the format named by the file extension
	 * (e.g. "png", "jpg").
	 */
	public static void convertFormat(String sourcePath, String targetPath, String fileExtension) throws IOException {
		BufferedImage image = ImageIO.read(new File(sourcePath));
		if (image == null) {
			throw new IOException("Could not read image: " + sourcePath);
		}
		if (image.getColorModel().hasAlpha() && fileExtension.matches("(?i)jpe?g|bmp")) {
			// these formats have no alpha channel: draw onto white
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
			image = rgb;
		}
		if (!ImageIO.write(image, fileExtension, new File(targetPath))) {
			throw new IOException("No image writer for format: " + fileExtension);
		}
	}
}
