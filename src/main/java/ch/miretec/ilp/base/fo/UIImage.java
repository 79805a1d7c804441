/*
 * Wraps an image as optional raw bytes plus a native image object that the registry's resource
 * helper creates, sizes and disposes. Factory methods load the object from data, a path, a URL or
 * the bundle, and record whether this wrapper owns it. The cachedImage lookups try the workspace
 * image resources folder before the bundle. disposeImage and finalize release owned objects
 * through the same helper.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.FileHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class UIImage {
	private static ILogger logger = ILPLogManager.getLogger(UIImage.class);

	/**
	 * Raw bytes, set only by imageWithData; size() falls back to them when no native object is
	 * present.
	 */
	private byte[] data;
	private String name = "";
	/**
	 * Native image from the resource helper; disposeImage sets it back to null.
	 */
	private Object object;
	private URL url = null;
	/**
	 * True only for objects this class loaded from data, a path or a URL. It stays false for
	 * bundle images and for imageWithObject, so disposeImage leaves those objects alone.
	 */
	private boolean disposeResource;

	/**
	 * Always returns null.
	 */
	public static UIImage animatedImageWithAnimatedGIFData(byte[] gifData) {
		// not supported in java version
		return null;
	}

	public static String imageResourcesDirectory() {
		return ILPBaseTypes.getWorkspaceImageResourcesFolder().getAbsolutePath();
	}

	public static UIImage imageWithData(byte[] data) {
		return imageWithData(data, null);
	}

	public static UIImage imageWithObject(Object object, String name) {
		UIImage image = new UIImage();
		image.setObject(object);
		image.setName(name);

		return image;
	}

	/**
	 * Any Throwable is logged and swallowed. The image is still returned with data and name set,
	 * but with a null object and disposeResource false if the load failed.
	 */
	public static UIImage imageWithData(byte[] data, String name) {
		UIImage image = new UIImage();
		try {
			image.setData(data);
			image.setName(name);
			// create the native image object from the data
			Object object = ILPBaseRegistry.instance().getResourceHelper().loadImageFromData(data);
			image.setObject(object);
			image.disposeResource = true;
		} catch (Throwable e) {
			logger.error("Could not load image named: " + name, e);
		}
		return image;
	}

	/**
	 * Returns null when the helper yields no object. The path doubles as the image name.
	 */
	public static UIImage imageFromPath(String path) {
		Object object = ILPBaseRegistry.instance().getResourceHelper().loadImageFromPath(path);
		if (object != null) {
			UIImage image = new UIImage();
			image.setObject(object);
			image.setName(path);
			image.disposeResource = true;
			return image;
		}

		return null;
	}

	/**
	 * An IOException from reading the URL propagates to the caller. The image gets a URL but keeps
	 * the empty default name.
	 */
	public static UIImage imageFromURL(URL url) throws IOException {
		byte[] data = FileHelper.readUrl(url);
		Object object = ILPBaseRegistry.instance().getResourceHelper().loadImageFromData(data);
		if (object != null) {
			UIImage image = new UIImage();
			image.setObject(object);
			image.setUrl(url);
			image.disposeResource = true;
			return image;
		}

		return null;
	}

	public static boolean imageExistsAtPath(String path) {
		return new File(path).exists();
	}

	public static UIImage bundleImageNamed(String filename, String path) {
		return bundleImageNamed(new File(path, filename).toString());
	}

	public static UIImage bundleImageNamed(String filename) {
		try {
			Object object = ILPBaseRegistry.instance().getResourceHelper().loadBundleImageNamed(filename);
			if (object != null) {
				UIImage image = new UIImage();
				image.setObject(object);
				image.setName(filename);
				image.disposeResource = false;
				return image;
			}
		} catch (Exception e) {
			logger.error("Could not get bundleImageNamed with name: " + filename, e);
		}

		return null;
	}

	/**
	 * Backslashes become slashes before bundle resolution, so "img\\a.png" is looked up as
	 * "img/a.png".
	 */
	public static URL imageUrlFromPath(String path) {
		if (path == null) {
			return null;
		}

		// adapt path if necessary
		String translatedPath = path.replace("\\", "/");

		return ILPBaseRegistry.instance().getResourceHelper().resolveBundleResource(translatedPath);
	}

	public static UIImage fullsizeImageFromPath(String path) {
		return ILPBaseRegistry.instance().getResourceHelper().loadFullsizeImageFromPath(path);
	}

	public static UIImage thumbnailImageFromPath(String path) {
		return ILPBaseRegistry.instance().getResourceHelper().loadThumbnailImageFromPath(path);
	}

	public static void clearCache() {
		// not needed for java implementation
	}

	/**
	 * Load image with relative cache path, if not found from bundle path.
	 * 
	 * @param relativePath
	 * @return UIImage object
	 */
	public static UIImage cachedImage(String relativePath) {
		if (relativePath == null) {
			return null;
		}

		UIImage image = null;

		// 1. view path
		File imageFile = new File(imageResourcesDirectory(), relativePath);
		image = imageFromPath(imageFile.toString());
		if (image != null) {
			return image;
		}

		// 2. bundle path
		image = bundleImageNamed(relativePath);
		if (image != null) {
			return image;
		}

		return null;
	}

	/**
	 * Check if image exists at path relative to cache.
	 * 
	 * @param relativePath
	 * @return boolean
	 */
	public static boolean cachedImageExistsAtRelativePath(String relativePath) {
		if (relativePath == null) {
			return false;
		}

		// 1. view path
		File imageFile = new File(imageResourcesDirectory(), relativePath);
		if (imageExistsAtPath(imageFile.toString())) {
			return true;
		}

		// 2. bundle path
		if (imageExistsAtPath(relativePath)) {
			return true;
		}

		return false;
	}

	/**
	 * Load image with relative cache path in dir, otherwise from the bundle
	 * 
	 * @param relativePath
	 * @param dir
	 * @return UIImage object
	 */
	public static UIImage cachedImage(String relativePath, String dir) {
		UIImage image = null;

		// 1. view path, concatenating with dir
		File imageFile = new File(dir, relativePath);
		image = cachedImage(imageFile.toString());
		if (image != null) {
			return image;
		}

		image = cachedImage(relativePath);
		if (image != null) {
			return image;
		}

		image = bundleImageNamed(relativePath, dir);
		if (image != null) {
			return image;
		}

		if (!dir.startsWith("icons")) {
			image = bundleImageNamed(relativePath, "icons/" + dir);
			if (image != null) {
				return image;
			}
		}

		return image;
	}

	/**
	 * Check if image exists in dir relative to cache.
	 * 
	 * @param _th
	 * @param _dir
	 * @return boolean whether image exists
	 */
	public static boolean cachedImageExists(String _th, String _dir) {
		if (cachedImageExistsAtRelativePath(new File(_dir, _th).toString())) {
			return true;
		}

		if (cachedImageExistsAtRelativePath(_th)) {
			return true;
		}

		// 1. view path, concatenating with dir
		if (cachedImageExistsAtRelativePath(new File(_dir, _th).toString())) {
			return true;
		}

		if (!_dir.startsWith("icons")) {
			if (cachedImageExistsAtRelativePath(new File("icons/" + _dir, _th).toString())) {
				return true;
			}

			if (cachedImageExistsAtRelativePath(new File("icons/books/" + _dir, _th).toString())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns "" when the name is null or the bundle cannot resolve it. The name defaults to "",
	 * not null.
	 */
	@Deprecated
	/**
	 * Get the the bundle URL of this image.
	 * 
	 * @return String
	 */
	public String asImageUrlString() {
		// get the owner image by name
		if (name == null) {
			return "";
		}
		String adaptedPath = name;

		// adapt path if necessary
		adaptedPath = adaptedPath.replace("\\", "/");

		URL url = ILPBaseRegistry.instance().getResourceHelper().resolveBundleResource(adaptedPath);

		if (url != null) {
			return url.toExternalForm();
		} else {
			logger.warn("Could not find url for image: " + adaptedPath);
		}
		return "";
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public boolean hasURL() {
		return url != null;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	/**
	 * Releases only owned objects, then nulls the field so later calls and finalize do nothing
	 * more. Helper failures are logged, not thrown.
	 */
	public void disposeImage() {
		try {
			if (object != null && disposeResource) {
				ILPBaseRegistry.instance().getResourceHelper().disposeImage(object);
				object = null;
			}
		} catch (Exception e) {
			logger.warn("Error while disposing image in finalize: " + e);
		}
	}

	/**
	 * Makes this wrapper give up ownership, so neither disposeImage nor finalize will release the
	 * native object.
	 */
	public void disableDispose() {
		disposeResource = false;
	}

	/**
	 * Get the size.
	 * 
	 * @return CGSize the size of the image.
	 */
	public CGSize size() {
		try {
			if (object != null) {
				return ILPBaseRegistry.instance().getResourceHelper().imageSize(object);
			} else if (data != null) {
				return ILPBaseRegistry.instance().getResourceHelper().imageSize(data);
			}
		} catch (Exception e) {
			logger.warn("Could not get image size: " + e);
		}
		return new CGSize(0, 0);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		disposeImage();
	}
}
