package ch.miretec.ilp.android.base.co;

import android.app.Activity;
import android.webkit.WebResourceResponse;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURL;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPResourceHtmlEmbedder;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.uam.ILPAssetExchangeManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AndroidWebResourceInterceptor {

	private static ILogger logger = ILPLogManager.getLogger(AndroidWebResourceInterceptor.class);

	private UIWebView webViewAdapter;
	/**
	 * Null when the one-argument constructor is used. In that case the asset-resource branch
	 * throws at activity.getCacheDir(); the error is caught and logged, and that request ends with
	 * null.
	 */
	private Activity activity;

	public AndroidWebResourceInterceptor(UIWebView webViewAdapter) {
		super();
		this.webViewAdapter = webViewAdapter;
	}

	public AndroidWebResourceInterceptor(UIWebView webViewAdapter, Activity activity) {
		super();
		this.webViewAdapter = webViewAdapter;
		this.activity = activity;
	}

	public WebResourceResponse shouldInterceptRequest(String url) {
		WebResourceResponse webResourceResponse = null;
		URL resourceUrl = null;
		String bundleUrlPrefix = "http://localhost/bundle";
		String pkUrlPrefix = "http://localhost/";

		// Cuts the URL at "?" so a query string does not change prefix or file-extension matching.
		url = StringHelper.extractStringFrom_until(url, "?");
		if (url.startsWith("data:"))
			return null;
		try {
			InputStream inputStream = null;
			if (url != null && url.startsWith(bundleUrlPrefix)) {
				// A leading slash is dropped so the path is relative to the bundle root, for
				// example "/icons/a.png" becomes "icons/a.png".
				String resourcePath = StringHelper.extractStringFrom_after_until(url, bundleUrlPrefix, "\"");
				if (resourcePath.startsWith("/"))
					resourcePath = resourcePath.substring(1);
				// For image file names, a copy in the image cache wins over any bundle copy. On a
				// miss, the later sources are tried.
				if (FileHelper.isImageFilename(resourcePath)) {
					URL imageResourceURL = FileHelper.urlForImageCacheResource(resourcePath);
					if (imageResourceURL != null) {
						webResourceResponse = loadFileFromTarget(imageResourceURL.openStream(), resourcePath);
						if (webResourceResponse != null)
							return webResourceResponse;
					}

				}
				// Paths starting with "fileSynch" or "resourceSynch" are looked up in synchronized
				// storage using the rest of the path. On a miss, the bundle lookup below still
				// runs. The full URL is passed as the path, so the MIME type comes from its
				// extension.
				if (resourcePath.startsWith("fileSynch")) {
					URL eFileSynchURL = FileHelper
							.urlForFileSynchFile(StringHelper.extractStringFrom_after(resourcePath, "fileSynch"));
					if (eFileSynchURL != null) {
						webResourceResponse = loadFileFromURL(eFileSynchURL, url);
						if (webResourceResponse != null)
							return webResourceResponse;
					}
				}
				if (resourcePath.startsWith("resourceSynch")) {
					webResourceResponse = loadFileFromURL(FileHelper
							.urlForResourceSynchFile(StringHelper.extractStringFrom_after(resourcePath, "resourceSynch")),
							url);
					if (webResourceResponse != null)
						return webResourceResponse;
				}

				// Sources are tried in a fixed order: bundle, app-config bundle, then config
				// bundle. The first non-null stream is served. loadFileFromTarget returns null
				// only when the stream is null or the response cannot be built.
				inputStream = ILPBaseRegistry.instance().getResourceHelper().streamForBundleResource(resourcePath);
				webResourceResponse = loadFileFromTarget(inputStream, resourcePath);
				if (webResourceResponse != null)
					return webResourceResponse;
				webResourceResponse = loadFileFromTarget(FileHelper.streamForAppConfigBundleResource(resourcePath),
						url);
				if (webResourceResponse != null)
					return webResourceResponse;
				webResourceResponse = loadFileFromTarget(FileHelper.streamForConfigBundleResource(resourcePath), url);
				if (webResourceResponse != null)
					return webResourceResponse;
				// make sure that icons are loaded
				String placeholderPath = null;
				// Every cluster type other than release gets the debug placeholder.
				if (ILPBaseSettingsHelper.instance()
						.currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_RELEASE) {
					placeholderPath = "icons/common/placeholder.png";
				} else {
					placeholderPath = "icons/common/placeholder_debug.png";
				}
				logger.warn("Resource not found in bundle: " + url);
				inputStream = ILPBaseRegistry.instance().getResourceHelper().streamForBundleResource(placeholderPath);
				webResourceResponse = loadFileFromTarget(inputStream, placeholderPath);
				if (webResourceResponse != null)
					return webResourceResponse;
				// Reached only when the placeholder stream is missing too. Control then falls
				// through to the final return null.
				logger.warn("Resource not found in bundle: " + url);

			} else if (url.startsWith("/filesystem/")) {
				// The rest of the URL is used as a file path as it stands. If opening fails, the
				// exception reaches the outer catch and the method returns null.
				String path = StringHelper.extractStringFrom_after(url, "/filesystem/");
				File file = new File(path);
				resourceUrl = file.toURL();
				webResourceResponse = loadFileFromTarget(resourceUrl.openStream(), path);
				if (webResourceResponse != null)
					return webResourceResponse;

			} else if (url.startsWith(ILPBaseTypes.localhostUrlString() + "imageresource/")) {
				String path = StringHelper.extractStringFrom_after(url, "imageresource/");
				String fullPath = StringHelper.decodeFromPercentEscapeString(path);

				final String userDataDir = (ILPBookRegistry.instance().getCloudService().getUserDataDirectory()
						.getAbsolutePath()) + "/";
				final String sharedDataDir = (ILPBookRegistry.instance().getCloudService().getSharedDataDirectory()
						.getAbsolutePath()) + "/";
				if (fullPath.startsWith("userData://")) {
					fullPath = fullPath.replace("userData://", userDataDir);
				}
				if (fullPath.startsWith("sharedData://")) {
					fullPath = fullPath.replace("sharedData://", sharedDataDir);
				}
				// The whole image is loaded into memory and served from its bytes. The MIME type
				// comes from the extension in fullPath.
				UIImage image = UIImage.fullsizeImageFromPath(fullPath);
				ByteArrayInputStream stream = null;
				if (image != null) {
					stream = new ByteArrayInputStream(image.getData());
					webResourceResponse = loadFileFromTarget(stream, fullPath);
					if (webResourceResponse != null)
						return webResourceResponse;

				}
				return null;

			} else if (url.startsWith(ILPBaseTypes.localhostUrlString() + "assetExchange/")) {
				// The last path segment is the asset id. A local file is used when the asset
				// exists on the device; otherwise the remote URL is opened.
				String assetId = StringHelper.extractTrailingString_after(url, "/");
				ILPLink link = ILPCourseManager.instance().fetchLinkByFileReference(assetId);
				String assetUrl = ILPAssetExchangeManager.instance().getUrl(link);

				if (ILPAssetExchangeManager.doesAssetExistLocally(link)) {
					final File assetFile = new File(assetUrl);
					resourceUrl = assetFile.toURI().toURL();
				} else {
					resourceUrl = new URL(assetUrl);
				}
				if (resourceUrl != null) {
					webResourceResponse = loadFileFromURL(resourceUrl, url);
					if (webResourceResponse != null) {
						return webResourceResponse;
					}
				}

				return null;

			} else if (url.startsWith(pkUrlPrefix)) {
				String resourcePKhref = StringHelper.extractString_after(url, pkUrlPrefix);
				if (resourcePKhref.length() == 0)
					return null;
				ILPResource resource = null;
				ILPResourceHtmlEmbedder resourceEmbedder = new ILPResourceHtmlEmbedder();
				// Embedded pk URLs are resolved first. If that fails, the error is only logged and
				// the href lookup below is tried.
				if (resourceEmbedder.isEmbeddedPkUrl(resourcePKhref)) {
					try {
						resource = resourceEmbedder.fetchResourceByPkUrl(resourcePKhref);
					} catch (Exception e) {
						logger.warn("Could not retrieve resource by its pk: " + resourcePKhref, e);
					}
				}
				ILPIssueDef currentIssue = ILPBookRegistry.instance().getCurrentIssue();
				// Favicon and video hrefs are never served here, even if the embedded lookup
				// already found a resource.
				if (resourcePKhref.endsWith("favicon.ico"))
					return null;
				if (resourcePKhref.contains("/videos/"))
					return null;
				// The incremental href lookup in the current issue runs only when the embedded
				// lookup gave nothing.
				resource = resource != null ? resource
						: ILPCourseManager.instance().fetchResourceIncrementallyWithHRef_issue(resourcePKhref,
								currentIssue);

				if (resource != null) {
					InputStream stream = null;
					// Data held in memory is served directly with the resource's own media type,
					// not a type guessed from the href.
					if (resource.getData() != null) {
						stream = new ByteArrayInputStream(resource.getData());
						webResourceResponse = new WebResourceResponse(resource.getMediaType(), "UTF-8", stream);
						return webResourceResponse;
					}
				}

				// An asset resource without in-memory data is copied from its opening URL into a
				// temp file in the cache directory. The temp file's extension is derived from the
				// MIME type of the URL's file name.
				if (resource != null && resource.isAssetResource()) {
					try {
						resourceUrl = ILPResourceManager.instance().urlForOpeningResource(resource);
						File file = null;
						String fileExtension = ConverterUtil.getFileExtensionForMimeType(ConverterUtil
								.mimeTypeForFilename(resourceUrl.getFile()));
						File outputDir = activity.getCacheDir(); // context
																	// being
																	// the
																	// Activity
																	// pointer
						file = File.createTempFile("tempFile", "." + fileExtension, outputDir);
						try (BufferedInputStream bufferedStream = new BufferedInputStream(resourceUrl.openStream());
								FileOutputStream fileOS = new FileOutputStream(file)) {
							// Copies in 1024-byte chunks. If the copy fails, the partial temp file
							// is deleted and null is returned.
							byte data[] = new byte[1024];
							int byteContent;
							while ((byteContent = bufferedStream.read(data, 0, 1024)) != -1) {
								fileOS.write(data, 0, byteContent);
							}
						} catch (Exception e) {
							logger.error("Could not steam asset resource from url: " + resourceUrl, e);
							file.delete();
							return null;
						}
						final FileInputStream stream = new FileInputStream(file);
						// the open stream keeps the data readable after the directory entry is removed
						file.delete();
						webResourceResponse = new WebResourceResponse(resource.getMediaType(), "UTF-8", stream);
						return webResourceResponse;

					} catch (Exception e) {
						logger.error("Could not stream asset resource", e);
					}
				}

				// When no resource matches, the href is treated as a file path. If opening it
				// throws, a second attempt strips "/filesystem/" and the localhost prefix from the
				// original URL.
				if (resource == null) {
					// in this case, show the image as is, it is not part of any
					// bundle, but rather some bundle content
					String filePathWithoutLocalhostOrSlash = url.replace(pkUrlPrefix, "");
					resourceUrl = NSURL.fileURLWithPath(filePathWithoutLocalhostOrSlash);
					if (resourceUrl != null) {
						try {
							webResourceResponse = loadFileFromTarget(resourceUrl.openStream(),
									filePathWithoutLocalhostOrSlash);
							if (webResourceResponse != null)
								return webResourceResponse;
						} catch (Exception e) {
							logger.warn("Could not load resource from url: " + url
									+ ", calling fallback reason: " + e);
							String file = url.replace("/filesystem/", "");
							file = file.replace(pkUrlPrefix, "");
							resourceUrl = NSURL.fileURLWithPath(file);
							if (resourceUrl != null) {
								try {
									webResourceResponse = loadFileFromTarget(resourceUrl.openStream(), file);
									if (webResourceResponse != null)
										return webResourceResponse;
								} catch (Exception ex) {
									logger.warn("Could not load resource from url: " + url
											+ ". replacing localhost and filesystem,  reason: " + ex);
								}
							}
						}
					}
				}

				return null;
			}

		} catch (Exception e) {
			// Any exception escaping a branch ends up here, is logged, and leads to null, so the
			// web view tries the URL itself.
			logger.error("Could not load resource from url: " + url, e);
		}

		return null;
	}

	/**
	 * path is used only for logging and for picking the MIME type. An IOException from openStream
	 * gives null instead of propagating.
	 */
	private WebResourceResponse loadFileFromURL(URL url, String path) {
		WebResourceResponse webResourceResponse;
		if (url == null)
			return null;
		logger.debug("loading file from url: " + path);
		try {
			webResourceResponse = loadFileFromTarget(url.openStream(), path);
			if (webResourceResponse != null)
				return webResourceResponse;
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	/**
	 * "UTF-8" is passed as the encoding for every MIME type, binary ones included. The stream is
	 * handed to the response and is not closed here.
	 */
	private WebResourceResponse loadFileFromTarget(InputStream stream, String path) {
		WebResourceResponse webResourceResponse;
		if (stream == null)
			return null;
		String mimeType = ConverterUtil.mimeTypeForFilename(path);
		try {
			webResourceResponse = new WebResourceResponse(mimeType, "UTF-8", stream);
		} catch (Exception e) {
			webResourceResponse = null;
			logger.warn("Resource: " + path + " could not be written to response: " + e);
		}
		return webResourceResponse;
	}

	public UIWebView getWebViewAdapter() {
		return webViewAdapter;
	}

	public void setWebViewAdapter(UIWebView webViewAdapter) {
		this.webViewAdapter = webViewAdapter;
	}
}
