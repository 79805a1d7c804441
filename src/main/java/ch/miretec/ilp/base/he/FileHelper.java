package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.fo.NSURLRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;

/**
 * Static file and resource helpers. Most methods log a failure and report it through a false or
 * null result; the read and write methods instead pass IOException on to the caller.
 */
public class FileHelper {

	public static int MAX_FILENAME_LENGTH = 255;

	/**
	 * Used for logging purposes
	 */
	private static ILogger logger = ILPLogManager.getLogger(FileHelper.class);

	/**
	 * Tries different ways to convert a urlString to a local file.
	 * 
	 * @param urlString
	 * @return The extracted file
	 */
	public static File convertToLocalFile(String urlString) {
		try {
			if (urlString != null && urlString.startsWith("file:")) {
				String localPath = removeFilePrefix(urlString);
				File file = new File(localPath);
				// A path that exists exactly as written is returned without URL parsing, so
				// percent escapes in it are left as they are.
				if (file.exists()) {
					return file;
				}
				// Otherwise the URL overload decodes escapes and handles host names. A malformed
				// string is logged and falls through to a File built from the raw string, with the
				// prefix still in it.
				return convertToLocalFile(new URL(urlString));
			}
		} catch (MalformedURLException e) {
			logger.error("Could not convert urlString: " + urlString + " to local file", e);
		}
		return new File(urlString);
	}

	/**
	 * Tries different ways to convert a url to a local file.
	 * 
	 * @param url
	 * @return The extracted file
	 */
	public static File convertToLocalFile(URL url) {
		try {
			URI uri = url.toURI();
			if (uri.getAuthority() != null && uri.getAuthority().length() > 0) {
				url = new URL("file://" + url.toExternalForm().substring("file:".length())).toURI().toURL();
			}
		} catch (Exception e) {
			logger.error("Could not convert url: " + url + " to unc compatible url", e);
		}
		String internal = removeFilePrefix(url.toExternalForm());
		// When the URL still has a host that matches the leading segment of the stripped path, the
		// host is joined to the rest with ":/". The result is percent-decoded, so %20 becomes a
		// space.
		internal = StringHelper.decodeFromPercentEscapeString((url.getHost() != null && url.getHost().length() > 0)
				&& url.getHost().equals(StringHelper.extractStringFrom_until(internal, "/")) ? url.getHost() + ":/" + StringHelper.extractString_after(internal, "/") : internal);
		return new File(internal);
	}

	public static String removeFilePrefix(String internal) {
		internal = internal.startsWith("file://") ? StringHelper.extractString_after(internal, "file://") : (internal.startsWith("file:/") ? StringHelper.extractString_after(internal, "file:")
				: StringHelper.extractString_after(internal, "file:"));
		return internal;
	}

	// ================================================================
	// Reading Files
	// ================================================================

	/**
	 * Check if filename is given within an image extension
	 * 
	 * @param filename
	 * @return true if the extension is considered to be an image
	 */
	public static boolean isImageFilename(String filename) {
		String extension = "";
		int i = filename.lastIndexOf('.');
		// i > 0 rather than i >= 0, so a name that only starts with a dot, such as ".png", has no
		// extension and is not an image. The match ignores case.
		if (i > 0) {
			extension = filename.substring(i + 1).toLowerCase();
		}
		if (!("jpg".equals(extension) || "jpeg".equals(extension) || "png".equals(extension) || "bmp".equals(extension) || "tiff".equals(extension) || "tif".equals(extension) || "gif"
				.equals(extension))) {
			return false;
		}
		return true;
	}

	/**
	 * Check if filename is within a video extension
	 * 
	 * @param filename
	 * @return true if the extension is considered to be a video
	 */
	public static boolean isVideoFilename(String filename) {
		String extension = "";
		int i = filename.lastIndexOf('.');
		if (i > 0) {
			extension = filename.substring(i + 1).toLowerCase();
		}
		return "mp4".equals(extension);
	}

	public static URL urlForResourceSynchFile(String name) throws MalformedURLException {
		URL result = null;
		if (name == null) {
			return null;
		}
		File file = new File(ILPBaseTypes.getWorkspaceResourceSynchFolder(), name);
		try {
			if (file.exists()) {
				result = file.toURI().toURL();
			}
		} catch (MalformedURLException e) {
		}
		return result;
	}

	public static URL urlForFileSynchFile(String name) throws MalformedURLException {
		URL result = null;
		if (name == null) {
			return null;
		}
		File file = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), name);
		try {
			if (file.exists()) {
				result = file.toURI().toURL();
			}
		} catch (MalformedURLException e) {
		}
		return result;
	}

	public static String pathForResourcesFile(String name) {
		return new File(ILPBaseRegistry.instance().getResourcesDirectory(), name).toString();
	}

	public static URL urlForBundleResource(String name) throws MalformedURLException {
		// With no resources URL configured, the prefix is just "/". new URL then has no protocol
		// and throws MalformedURLException. Backslashes in the name become slashes, so
		// Windows-style relative paths also work.
		String urlPrefix = ILPBaseRegistry.instance().getResourcesURL() != null ? ILPBaseRegistry.instance().getResourcesURL().toExternalForm() : "";
		urlPrefix = urlPrefix.endsWith("/") ? urlPrefix : urlPrefix + "/";
		String urlString = (urlPrefix + name).replace("\\", "/");
		URL result;
		result = new URL(urlString);
		return result;
	}

	public static URL urlForBundleResource(String appResourceBundleName, String name) throws MalformedURLException {
		// Both arguments are inserted as given, and any backslashes in them become slashes.
		String urlString = String.format("platform:/plugin/%s/resources/%s", appResourceBundleName, name).replace("\\", "/");
		URL result;
		result = new URL(urlString);
		return result;
	}

	public static URL urlForImageCacheResource(String name) {
		URL result = null;
		if (name == null) {
			return null;
		}
		File file = new File(ILPBaseTypes.getWorkspaceImageResourcesFolder(), name);
		try {
			if (file.exists()) {
				result = file.toURI().toURL();
			}
		} catch (MalformedURLException e) {
		}
		return result;
	}

	public static NSURLRequest urlRequestForBundleResource(String name) {
		NSURLRequest result;
		try {
			result = NSURLRequest.requestWithURL(urlForBundleResource(name));
		} catch (Exception e) {
			result = null;
			Helper.logActionText_withException("Resource not found: " + name, e);
		}
		return result;
	}
	
	public static NSURLRequest urlRequestForBundleResource(String appResourceBundleName, String name) {
		NSURLRequest result;
		try {
			result = NSURLRequest.requestWithURL(urlForBundleResource(appResourceBundleName, name));
		} catch (Exception e) {
			result = null;
			Helper.logActionText_withException("Resource not found: " + name, e);
		}
		return result;
	}

	public static boolean fileExistsAtPath(String string) {
		if (string == null) {
			return false;
		}
		return new File(string).exists();
	}

	public static boolean containsFiles(String path) {
		File f = new File(path);
		// The isDirectory check runs first, so list is only called on a directory.
		return f.isDirectory() && f.list().length > 0;
	}

	public static boolean containsFiles(File path) {
		return path.isDirectory() && path.list().length > 0;
	}

	public static boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	/**
	 * Creates the directory at path or does nothing it it already exists
	 * 
	 * @param path
	 */
	public static void createDirectory(String path) {
		if (path != null) {
			createDirectory(new File(path));
		}
	}

	public static void createDirectory(File path) {
		if (path != null) {
			try {
				FileUtils.forceMkdir(path);
			} catch (IOException e) {
				logger.error("Directory could not be created: " + path + ". Reason: " + e);
			}
		}
	}

	public static boolean deleteDirectory(File path) {
		try {
			FileUtils.deleteDirectory(path);
			return true;
		} catch (IOException e) {
			logger.error("Directory could not be deleted: " + path + ". Reason: " + e);
			return false;
		}
	}

	public static boolean removeDirectory(String path) {
		return removeDirectory(new File(path));
	}

	public static boolean removeDirectory(File dir) {
		try {
			// A missing directory counts as removed. An existing path that is a plain file is left
			// alone and reports false.
			if (!dir.exists()) {
				return true;
			}
			if (dir.isDirectory()) {
				FileUtils.deleteDirectory(dir);
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			logger.error("Could not delete directory " + dir);
		}
		return false;
	}

	public static boolean moveDirectoryFromPath_toPath(String fromPath, String toPath) {
		return moveDirectoryFrom_to(new File(fromPath), new File(toPath));
	}

	public static boolean moveDirectoryFrom_to(File source, File target) {
		if (source.exists()) {
			try {
				FileUtils.moveDirectory(source, target);
				return true;
			} catch (IOException e) {
				logger.error("Could not move directory: " + source + " to: " + target, e);
			}
		} else {
			logger.warn(String.format("Cannot move from %s to %s since the former path does not exist", source, target));
		}
		return false;
	}

	public static void deleteAllFilesInFolder_matching_keepFilesWithPrefix(File directory, final String fileFilterToDelete, final String fileFilterToKeep) {
		String[] children = directory.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// The keep prefix takes priority over the delete prefix. A blank delete prefix
				// matches every name that is not kept.
				if (StringUtils.isNotBlank(fileFilterToKeep) && name.startsWith(fileFilterToKeep)) {
					return false;
				} else if (StringUtils.isBlank(fileFilterToDelete) || name.startsWith(fileFilterToDelete)) {
					return true;
				}
				return false;
			}
		});
		// list returns null when directory is not a directory or cannot be read, and then nothing
		// is deleted.
		if (children != null) {
			for (String s : children) {
				File file = new File(directory, s);
				if (!FileUtils.deleteQuietly(file)) {
					logger.warn("Could not delete file at path: " + file);
				}
			}
		}
	}

	public static void deleteAllFilesInFolder(File directory) {
		try {
			FileUtils.cleanDirectory(directory);
		} catch (IOException e) {
			logger.warn("Could not clean directory at path: " + directory);
		}
	}

	/**
	 * Recursively deletes empty folders
	 * 
	 * @param file
	 * @throws FileNotFoundException
	 */
	public static void deleteEmptyFoldersRecursive(File file) throws FileNotFoundException {
		// Only the starting folder can be missing. Subfolders are reached through listFiles, so
		// they exist when visited.
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		try {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					if (f.isDirectory()) {
						deleteEmptyFoldersRecursive(f);
					}
				}
			}
			// This check runs after the recursion, so a folder whose subfolders were all just
			// removed is deleted in the same pass.
			if (file.isDirectory() && file.list().length == 0) {
				file.delete();
			}
		} catch (Exception ex) {
			logger.error("Could not delete empty folders of: " + file, ex);
		}
	}

	public static boolean removeFileAtPath(String path) {
		File file = new File(path);
		// A path that does not exist counts as successfully removed.
		if (file.exists()) {
			return FileUtils.deleteQuietly(file);
		} else {
			return true;
		}
	}

	/**
	 * @param fromPath
	 * @param toPath
	 * @return true if the file could be successfully renamed
	 */
	public static boolean renameFileAtPath_toPath(String fromPath, String toPath) {
		try {
			FileUtils.moveFile(new File(fromPath), new File(toPath));
			return true;
		} catch (IOException e) {
			logger.error("Could not move file: " + fromPath + " to: " + toPath, e);
			return false;
		}
	}

	/**
	 * 
	 * @param path
	 *          a path pointing to a file or a path where the last component will be considered as a file
	 */
	public static void assureDirectoryExistsForFilePath(String path) {
		File file = new File(path);
		assureDirectoryExistsForPath(file.getParentFile());
	}

	public static void assureDirectoryExistsForFilePath(File path) {
		assureDirectoryExistsForPath(path.getParentFile());
	}

	public static void assureDirectoryExistsForPath(File path) {
		path.mkdirs();
	}

	/**
	 * Convert the url to a file path. If two equal urls are passed as parameter, the same filePath will be returned.
	 * 
	 * @param url
	 * @param dataPath
	 * @return a string containing the filePath defined by the url and the data path
	 */
	public static String filePathFromURL_dataPath(URL url, String dataPath) {
		if (url.getProtocol().equals("file")) {
			return url.getPath();
		}
		// File URLs return their own path, and dataPath is ignored for them. Other URLs are
		// encoded the same way every time, so equal URLs give equal paths. The name is trimmed to
		// 255 minus the length of dataPath, which keeps the joined path within
		// MAX_FILENAME_LENGTH. dataPath must therefore be shorter than that limit.
		return StringHelper.stringByAppendingPathComponent(dataPath, StringHelper.trimUnique_toLength(encodeURLString(url.toString()), MAX_FILENAME_LENGTH - dataPath.length()));
	}

	/**
	 * Convert the url to a file path. Query parameters are removed from the url before it is encoded.
	 * 
	 * @param url
	 * @param dataPath
	 * @return a string containing the filePath defined by the url and the data path
	 */
	public static String filePathWithoutQueryParamFromURL_dataPath(URL url, String dataPath) {
		if (url == null) {
			return null;
		}
		if (url.getProtocol().equals("file")) {
			return url.getPath();
		}
		// The query is removed before encoding, so URLs that differ only in their parameters share
		// one file path.
		return StringHelper.stringByAppendingPathComponent(dataPath, StringHelper.trimUnique_toLength(encodeURLString(StringHelper.removeURLParams(url.toExternalForm())), MAX_FILENAME_LENGTH
				- dataPath.length()));
	}

	/**
	 * Convert the url to a file path with a readable, unique file name. Query parameters are removed from the url first.
	 * 
	 * @param url
	 * @param dataPath
	 * @param subPath
	 *          an optional sub directory of dataPath
	 * @return a string containing the filePath defined by the url and the data path
	 */
	public static String filePathNiceWithoutQueryParamFromURL_dataPath(URL url, String dataPath, String subPath) {
		if (url == null) {
			return null;
		}
		if (url.getProtocol().equals("file")) {
			return url.getPath();
		}
		// The readable last path component is kept, and uniqueness comes from the hash of the full
		// URL without its query.
		String niceFileName = FileHelper.uniqueFileName(StringHelper.removeURLParams(url.toExternalForm()));
		return StringHelper.stringByAppendingPathComponent(StringUtils.isNotEmpty(subPath) ? StringHelper.stringByAppendingPathComponent(dataPath, subPath) : dataPath, niceFileName);
	}

	public static String uniqueFileName(String path) {
		String filename = StringHelper.lastPathComponent(path);
		String extension = StringHelper.pathExtension(filename);
		// For example, ".../x/img.png" becomes "img_<hash>.png". String.hashCode can be negative,
		// which gives names such as "img_-42.png". Umlauts in the base name are replaced.
		return String.format("%s_%d.%s", StringHelper.fixUmlautCharacters(StringHelper.stringByDeletingPathExtension(filename)), Long.valueOf(path.hashCode()), extension);
	}

	/**
	 * @param name
	 *          the path of the file to read relative to /resources directory. Like: "config/GroupPermissions.plist"
	 * @return the content of the file at bundleRelativePath
	 */
	public static String contentsOfConfigBundleResource(String name) {
		ClassLoader cl = ILPBaseRegistry.instance().getConfigClassLoader();
		return contentsOfBundleResource_classLoader_bundleName(name, cl, "ch.miretec.ilp.config");
	}

	/**
	 * @param name
	 *          the path of the file to read relative to /resources directory. Like: "config/GroupPermissions.plist"
	 * @return the content of the file at bundleRelativePath
	 */
	public static String contentsOfAppConfigBundleResource(String name) {
		ClassLoader cl = ILPBaseRegistry.instance().getAppConfigClassLoader();
		return contentsOfBundleResource_classLoader_bundleName(name, cl, ILPBaseTypes.bundleNameForConfigAppCode());
	}

	public static InputStream streamForAppConfigBundleResource(String name) {
		ClassLoader cl = ILPBaseRegistry.instance().getAppConfigClassLoader();
		return streamForBundleResource_classLoader_bundleName(name, cl, ILPBaseTypes.bundleNameForConfigAppCode());
	}

	public static InputStream streamForConfigBundleResource(String name) {
		ClassLoader cl = ILPBaseRegistry.instance().getConfigClassLoader();
		return streamForBundleResource_classLoader_bundleName(name, cl, "ch.miretec.ilp.config");
	}

	public static InputStream streamForBundleResource_classLoader_bundleName(String name, ClassLoader classLoader, String bundleName) {
		InputStream inputStream = null;
		try {
			if (classLoader != null) {
				// The class loader is tried first. If it is null or cannot find the resource, the
				// resource helper looks the name up in the named bundle. Errors are logged and
				// null is returned. The caller owns and must close the returned stream.
				inputStream = classLoader.getResourceAsStream(name);
			}
			if (inputStream == null) {
				inputStream = ILPBaseRegistry.instance().getResourceHelper().streamForBundleResource(name, bundleName);
			}
		} catch (Exception e) {
			logger.warn("Could not load bundleResource: " + name + " from bundle: " + bundleName + " using classLoader: " + classLoader, e);
		} 
		return inputStream;
	}

	public static String contentsOfBundleResource_classLoader_bundleName(String name, ClassLoader classLoader, String bundleName) {
		InputStream inputStream = null;
		try {
			inputStream = streamForBundleResource_classLoader_bundleName(name, classLoader, bundleName);
			if (inputStream == null) {
				return null;
			}
			return contentsOfFile(inputStream);
		} catch (Exception e) {
			logger.warn("Could not load bundleResource: " + name + " from bundle: " + bundleName + " using classLoader: " + classLoader, e);
			return null;
		} finally {
			// The stream is closed on success and on failure. Close errors are ignored because the
			// content has already been read.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public static String localizedContentsOfAppConfigBundleResource(String name) {
		ClassLoader cl = ILPBaseRegistry.instance().getAppConfigClassLoader();
		return localizedContentsOfBundleResource_classLoader_bundleName(name, cl, ILPBaseTypes.bundleNameForConfigAppCode());
	}

	public static String localizedContentsOfBundleResource_classLoader_bundleName(String name, ClassLoader classLoader, String bundleName) {
		// first check for locale specific file
		String filePathName = ILPBaseSettingsHelper.instance().appLanguageCode() + "/" + name;
		String contents = contentsOfBundleResource_classLoader_bundleName(filePathName, classLoader, bundleName);
		if (contents == null) {
			// second check for default file
			contents = contentsOfBundleResource_classLoader_bundleName(name, classLoader, bundleName);
			if (contents == null) {
				// finally check for a /webResource file
				contents = contentsOfBundleResource_classLoader_bundleName("webResources/" + name, classLoader, bundleName);
				if (contents == null) {
					logger.warn("Could not load contents from " + filePathName + ", nor " + name);
				}
			}
		}
		return contents;
	}

	public static String contentsOfFile(InputStream file) throws IOException {
		return contentsOfFile(file, "UTF-8");
	}

	public static String contentsOfFile(InputStream file, String charset) throws IOException {
		byte[] bytes = readFile(file);
		return new String(bytes, charset);
	}

	public static String contentsOfFile(File file) throws IOException {
		return contentsOfFile(file, "UTF-8");
	}

	public static String contentsOfFile(File file, String charset) throws IOException {
		byte[] bytes = readFile(file);
		return new String(bytes, charset);
	}

	/**
	 * @param url
	 *          the url of the file to read
	 * @return the content of the file at filepath
	 */
	public static String contentsOfFile(URL url) throws IOException {
		return contentsOfFile(url, "UTF-8");
	}

	/**
	 * @param url
	 *          the url of the file to read
	 * @param charset
	 *          the charset of the file
	 * @return the content of the file at filepath
	 */
	public static String contentsOfFile(URL url, String charset) throws IOException {
		byte[] bytes = readFile(url);
		return new String(bytes, charset);
	}

	/**
	 * Read the content of a file.
	 * 
	 * @param file
	 *          the path of the file
	 * @return the content of the file at filepath
	 * @throws IOException
	 */
	public static byte[] readFile(File file) throws IOException {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return readFile(is);
		} catch (FileNotFoundException ex) {
			logger.error("Could not open file: " + StringHelper.removeURLParams(file.toString()), ex);
			throw ex;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					// nothing
				}
			}
		}
	}

	/**
	 * Read the content at a given url.
	 * 
	 * @param url
	 *          the url to read
	 * @return inputStream byteArray of the resource located at the path
	 * @throws IOException
	 */
	public static byte[] readUrl(URL url) throws IOException {
		InputStream is = null;
		try {
			is = url.openStream();
			return readFile(is);
		} catch (FileNotFoundException ex) {
			logger.error("Could not open file: " + StringHelper.removeURLParams(url.toString()), ex);
			throw ex;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					// nothing
				}
			}
		}
	}

	/**
	 * Reads the string from the bundleUrl "name"
	 * 
	 * @param name
	 * @return the content of the bundleResource as String or null if the name does not point to a resource
	 * @throws IOException
	 */
	public static String contentsOfBundleResource(String name) throws IOException {
		try {
			return contentsOfFile(urlForBundleResource(name));
		} catch (FileNotFoundException e) {
			logger.error("Could not load bundle resource: " + name, e);
			return null;
		}
	}

	/**
	 * Read the content of an input stream
	 * 
	 * @param is
	 *          the given input stream
	 * @return the byte array of the input stream passed in
	 * @throws IOException
	 */
	public static byte[] readFile(InputStream is) throws IOException {
		byte[] byteBuffer = null;
		try {
			final int bufferSize = 16384; // 16K
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] sBuff = new byte[bufferSize];
			// Reads in 16K chunks until read returns -1. The stream is not closed here; the caller
			// that opened it closes it.
			for (int i; (i = is.read(sBuff, 0, bufferSize)) != -1;) {
				bos.write(sBuff, 0, i);
			}
			bos.flush();
			byteBuffer = bos.toByteArray();
		} catch (IOException ex) {
			logger.error("Could not read inputstream: " + StringHelper.removeURLParams(ex.getMessage()));
			throw ex;
		}
		return byteBuffer;
	}

	/**
	 * Read the content of a given URL
	 * 
	 * @param url
	 * @return the byte array of the url given
	 * @throws IOException
	 */
	public static byte[] readFile(URL url) throws IOException {
		try (InputStream is = url.openStream()) {
			return readFile(is);
		}
	}

	// ================================================================
	// Writing Files
	// ================================================================

	public static void appendFile(File file, String contents) throws IOException {
		FileUtils.write(file, contents, Charset.forName("UTF-8"), true);
	}

	public static void writeFile(File file, String contents) throws IOException {
		FileUtils.write(file, contents, Charset.forName("UTF-8"));
	}

	/**
	 * Writes the contents of the reader to the file
	 * 
	 * @param file
	 * @param reader
	 * @throws IOException
	 */
	public static void writeFile(File file, BufferedReader reader) throws IOException {
		// The old file is deleted first because every line is appended. readLine drops line
		// terminators, so a line separator is written after each line.
		FileUtils.deleteQuietly(file);
		String str;
		while ((str = reader.readLine()) != null) {
			FileUtils.write(file, str + System.lineSeparator(), true);
		}
	}

	/**
	 * Writes a byte array to the file
	 * 
	 * @param file
	 * @param byteArray
	 * @throws IOException
	 */
	public static void writeFile(File file, byte[] byteArray) throws IOException {
		FileUtils.writeByteArrayToFile(file, byteArray);
	}

	/**
	 * Writes a NSData object to the file
	 * 
	 * @param data
	 * @param file
	 * @throws IOException
	 */
	public static void writeFile(File file, NSMutableData data) throws IOException {
		writeFile(file, data.getData());
	}

	// ================================================================
	// Copy Files,Dir
	// ================================================================
	/**
	 * Copy a file at sourcePath to the file targetPath
	 * 
	 * @param sourcePath
	 * @param targetPath
	 */
	public static boolean copyItemAtPath_targetPath(String sourcePath, String targetPath) {
		try {
			File sourceFile = new File(sourcePath);
			File targetFile = new File(targetPath);
			// Directories are copied recursively. A file is copied only onto an existing file,
			// which is overwritten, or into an existing directory. Any other target, such as a
			// path that does not exist yet, returns false.
			if (sourceFile.isDirectory()) {
				FileUtils.copyDirectory(sourceFile, targetFile);
			} else if (sourceFile.exists() && targetFile.isFile()) {
				FileUtils.copyFile(new File(sourcePath), new File(targetPath));
			} else if (sourceFile.exists() && targetFile.isDirectory()) {
				FileUtils.copyFileToDirectory(new File(sourcePath), new File(targetPath));
			} else {
				return false;
			}
			return true;
		} catch (IOException e) {
			logger.warn("Could not copy file from " + StringHelper.removeURLParams(sourcePath) + " to " + targetPath);
			return false;
		}
	}

	public static boolean backupFile(File file) {
		File targetPath = null;
		try {
			// The backup sits next to the file with ".bak" appended, so "/a/b.xml" is backed up as
			// "/a/b.xml.bak".
			targetPath = new File(file.getAbsolutePath() + ".bak");
			FileUtils.copyFile(file, targetPath);
			return true;
		} catch (IOException e) {
			logger.warn("Could not backup file from " + file + " to " + targetPath);
			return false;
		}
	}

	public static boolean restoreFile(File file) {
		File targetPath = null;
		try {
			targetPath = new File(file.getAbsolutePath() + ".bak");
			// Restoring copies the backup over the file and keeps the backup. removeBackup deletes
			// it and returns false when no backup exists.
			FileUtils.copyFile(targetPath, file);
			return true;
		} catch (IOException e) {
			logger.warn("Could not restore file from " + file + " to " + targetPath);
			return false;
		}
	}

	public static boolean removeBackup(File file) {
		File backup = new File(file.getAbsolutePath() + ".bak");
		if (backup.exists()) {
			return backup.delete();
		}
		return false;
	}

	/**
	 * @param url
	 * @return the external form of the given url
	 */
	public static String encodeURL(URL url) {
		return url.toExternalForm();
	}

	/**
	 * Encodes a urlString by replacing the characters "?", ".", ":" and "%20" within the path by an underscore and "/" by a dash
	 * 
	 * @param urlString
	 * @return an encoded urlString that can directly be used as part of a path
	 */
	public static String encodeURLString(String urlString) {
		String extension = StringHelper.pathExtension(urlString);
		String result = StringHelper.stringByDeletingPathExtension(urlString);
		result = result.replace("?", "_");
		result = result.replace("/", "-");
		result = result.replace(".", "_");
		result = result.replace(":", "_");
		result = result.replace("%20", "_");
		return extension.length() > 0 ? String.format(Locale.ENGLISH, "%s.%s", result, extension) : result;
	}

	public static boolean copyFromBundle_intoDir_atRelativePath_overwrite(String bundlePath, String basePath, String targetRelativePath, boolean overwrite) {
		try {
			String targetItemPath = targetRelativePath != null ? StringHelper.stringByAppendingPathComponent(basePath, targetRelativePath) : basePath;
			File targetItemFile = new File(targetItemPath);
			if (targetItemFile.exists()) {
				// Only an existing file is removed before the copy. An existing directory stays in
				// place. A failed removal is just logged, and the copy is still attempted.
				if (overwrite && !targetItemFile.isDirectory()) {
					if (!FileHelper.removeFileAtPath(targetItemPath)) {
						logger.warn("Could not remove existing file: " + targetItemPath);
					}
				}
			}
			boolean copied = ILPBaseRegistry.instance().getResourceHelper().copyItemfromBundleUrl_toTargetPath(bundlePath, targetItemFile);
			if (copied) {
				logger.info(String.format(Locale.ENGLISH, "Copied bundle file %s to %s", bundlePath, targetItemPath));
			} else {
				logger.error("Could not copy bundle " + bundlePath);
			}
			return copied;
		} catch (Exception ex) {
			logger.error("Exception while copying bundle file: " + bundlePath + ": " + ex.getMessage(), ex);
			return false;
		}
	}

	public static boolean copyFromBundle_intoLibraryPrivateDocumentsPath_overwrite(String bundlePath, String subPath, boolean overwrite) {
		return FileHelper.copyFromBundle_intoDir_atRelativePath_overwrite(bundlePath, SystemHelper.libraryPrivateDocumentsDirectory(), subPath, overwrite);
	}

	public static boolean copyFromBundle_intoDocumentsPath_overwrite(String bundleUrl, String targetRelativePath, boolean overwrite) {
		return copyFromBundle_intoDir_atRelativePath_overwrite(bundleUrl, SystemHelper.documentDirectory(), targetRelativePath, overwrite);
	}

	// ***** Files to zip
	public static void zipFiles(Collection<File> files, File zipFileName) throws IOException {
		// The parent folders are created first because FileOutputStream does not create
		// directories.
		zipFileName.getParentFile().mkdirs();
		ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(zipFileName));
		for (File f : files) {
			try (FileInputStream fileInputStream = new FileInputStream(f)) {
				// Entries are named only by file name. Two files with the same name in different
				// folders collide, and ZipOutputStream rejects the duplicate with a ZipException.
				// That exception is caught and logged, and the file is left out of the archive.
				ZipEntry zipEntry = new ZipEntry(f.getName());
				zipFile.putNextEntry(zipEntry);

				byte[] bytes = new byte[1024];
				int numberOfBytes;
				while ((numberOfBytes = fileInputStream.read(bytes)) > 0) {
					zipFile.write(bytes, 0, numberOfBytes);
				}
				fileInputStream.close();
				zipFile.closeEntry();
			} catch (Exception e) {
				logger.error("Could not add file: " + f + " to zipFile: " + zipFileName + ". Reson: " + e);
			}
		}
		zipFile.close();
	}

	/**
	 * @param pathName
	 * @return the date/time when the file was last modified
	 */
	public static Date getFileModificationDate(String pathName) {
		File file = new File(pathName);
		// lastModified returns 0 for a missing file, so that case gives the epoch rather than an
		// error.
		Date date = new Date(file.lastModified());
		return date;
	}

	public static Date getFileCreationDate(File file) {
		try {
			BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
			return new Date(attributes.creationTime().toMillis());
		} catch (IOException e) {
			logger.error("Could not detect creationDate of file: " + file, e);
		}
		// Returns null when the attributes cannot be read.
		return null;
	}

	/**
	 * Sets the last modified date of a specified file to {@code creationDate}
	 * 
	 * @param pathName
	 * @param creationDate
	 */
	public static void modifyFileAtPath_creationDate(String pathName, Date creationDate) {
		File file = new File(pathName);
		file.setLastModified(creationDate.getTime());
	}

	// ================================================================
	// Create File
	// ================================================================
	public static void createFileAtPath(String path) throws IOException {
		createFileAtPath(new File(path));
	}

	public static void createFileAtPath(File pathFile) throws IOException {
		pathFile.createNewFile();
	}

	// *** Retrieving MS-DOS Filenames

	/*
	 * Asks CMD.EXE for the short (8.3) form of the absolute path. Returns null if cmd returned nothing and the given name
	 * if an exception occurred.
	 */
	public static String getMSDOSName(String sFilename) {
		Process process = null;
		try {
			String absolutePath = getAbsolutePath(sFilename);
			// The for loop's %~fsI modifier expands the quoted absolute path to its short (8.3)
			// form. The quotes keep paths with spaces together as one item. This needs cmd, so it
			// runs only on Windows.
			process = Runtime.getRuntime().exec("cmd /c for %I in (\"" + absolutePath + "\") do @echo %~fsI");
			// The process is waited for first, so the single read below sees the output. The short
			// name is one line and fits easily in the 64 KiB buffer.
			process.waitFor();
			int iAvailableBytes = 65536;
			byte[] aBuffer = new byte[iAvailableBytes];
			iAvailableBytes = process.getInputStream().read(aBuffer);
			if (iAvailableBytes > 0) {
				// The echo output ends in CRLF, which is stripped so that a bare path is returned.
				return (new String(aBuffer, 0, iAvailableBytes).replaceAll("\\r\\n", ""));
			}
			iAvailableBytes = 65536;
			aBuffer = new byte[iAvailableBytes];
			iAvailableBytes = process.getErrorStream().read(aBuffer);
			String stError = iAvailableBytes > 0 ? new String(aBuffer, 0, iAvailableBytes) : "";
			logger.error("Could not get MSDOS filename for: " + sFilename + ". cmd returned an empty result. Exit value: " + process.exitValue() + ", error: " + stError);
			return null;
		} catch (Exception ex) {
			logger.error("Could not get MSDOS filename for: " + sFilename, ex);
			return sFilename;
		} finally {
			if (process != null) {
				IOUtils.closeQuietly(process.getOutputStream());
				IOUtils.closeQuietly(process.getInputStream());
				IOUtils.closeQuietly(process.getErrorStream());
				process.destroy();
			}
		}
	}

	public static String getAbsolutePath(String sFilename) throws IOException {
		File file = new File(sFilename);
		String path = file.getAbsolutePath();
		if (!file.exists()) {
			file = new File(path);
		}
		String pathCan = file.getCanonicalPath();
		// append '/' if directory:
		if (file.isDirectory() && (!pathCan.endsWith(File.separator))) {
			pathCan += File.separator;
		}
		return pathCan;
	}

	public static boolean isDownloadableFileUrl(String urlAsString) {
		String urlNoParams = StringHelper.extractStringFrom_until(urlAsString, "?");
		String url = StringHelper.extractStringFrom_until(urlNoParams, "&");
		return url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".ppt") || url.endsWith(".pptx") || url.endsWith(".xls") || url.endsWith(".xlsx") || url.endsWith(".zip");
	}

	/**
	 * Removes the BOM mark from the file if it exists
	 * 
	 * @param file
	 */
	public static void removeBOM(File file) {
		try {
			File tempFile = File.createTempFile(file.getName(), "tmp");
			// Passing false makes BOMInputStream drop a leading BOM. The content goes to a temp
			// file, which then replaces the original by delete and rename. A file with no BOM is
			// rewritten unchanged.
			BOMInputStream in = new BOMInputStream(new FileInputStream(file), false);
			FileUtils.copyInputStreamToFile(in, tempFile);
			in.close();
			file.delete();
			tempFile.renameTo(file);
		} catch (IOException e) {
			logger.error("Could not remove BOM on file: " + file, e);
		}
	}

	/**
	 * Splits a file into its path components by "\" or "/"
	 * 
	 * @param myFile
	 * @return the path components of a file
	 */
	public static String[] splitPath(File myFile) {
		String path = myFile.getAbsolutePath();
		return splitPath(path);
	}

	/**
	 * Splits a file into its path components by "\" or "/"
	 * 
	 * @param file
	 * @return the path components of a file
	 */
	public static String[] splitPath(String file) {
		String path = file;
		// replace \\
		path = path.replaceAll("\\\\", "/");
		// remove head if starts with /
		path = StringUtils.removeStart(path, "/");
		path = StringUtils.removeEnd(path, "/");
		String[] pathSegments = path.split("/");
		return pathSegments;
	}

	/**
	 * convert a file to a valid AWS S3 key by replacing backslashes with slashes.
	 * 
	 * @param f
	 * @return a valid S3 key
	 */
	public static String fileToValidS3Key(File f) {
		return stringToValidS3Key(f.toString());
	}

	/**
	 * convert a string to a valid AWS S3 key by replacing backslashes with slashes.
	 * 
	 * @param filename
	 * @return a valid S3 key
	 */
	public static String stringToValidS3Key(String filename) {
		String s3Filename = filename;
		// replace \\ with /
		s3Filename = s3Filename.replaceAll("\\\\", "/");
		return s3Filename;
	}

	/**
	 * @param f
	 * @return the mimeType of {@code f}
	 */
	public static String getMimeTypeOfFile(File f) {
		Tika tika = new Tika();
		try {
			// Tika may inspect both the name and the content. Failure gives an empty string, not
			// null.
			return tika.detect(f);
		} catch (IOException e) {
			logger.error("Could not determine mime type of file: " + f.getAbsolutePath(), e);
			return "";
		}
	}

	/**
	 * Checks if a file is in use by another process
	 * 
	 * @param f
	 * @return true if in use or not found
	 */
	public static boolean isFileLocked(File f) {
		// Renaming a file onto its own path changes nothing on disk, so the call serves only as a
		// probe. Any failure counts as locked, and that includes a file that does not exist.
		return !f.renameTo(f);
	}
}
