package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import ch.miretec.ilp.android.base.AndroidSystemHelper;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.fo.ILPResourceDescriptor;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.fo.UIFont;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ILPFilePickerContext;
import ch.miretec.ilp.base.he.ResourceHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.rm.ILPResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The ResourceHelper of Android. The bundle is the app's asset folder (file:///android_asset/),
 * which holds the resources of all bundles, so bundle names are not needed to find a resource.
 * Images are Bitmaps; files open in other apps through the app's FileProvider.
 */
public class AndroidResourceHelper extends ResourceHelper {
	private static ILogger logger = ILPLogManager.getLogger(AndroidResourceHelper.class);

	public static final String ASSET_URL_PREFIX = "file:///android_asset/";
	/** Request code of the file picker; the activity's onActivityResult hands the result to the picker context. */
	public static final int REQUEST_PICK_FILE = 78921;
	public static final int REQUEST_PICK_IMAGE = 78922;
	public static final int REQUEST_CAMERA = 78923;
	private static final int THUMBNAIL_SIZE = 256;

	private final String applicationId;
	private Activity activity;
	private File cameraFile;

	public AndroidResourceHelper(String applicationId, Activity activity) {
		this.applicationId = applicationId;
		this.activity = activity;
	}

	public void setCurrentActivity(Activity activity) {
		this.activity = activity;
	}

	private Context context() {
		return activity.getApplicationContext();
	}

	private String fileProviderAuthority() {
		return "ch.miretec.ilp." + activity.getPackageName() + ".fileprovider";
	}

	// ---------------------------------------------------------------------------------------------
	// Typefaces and colours of the platform
	// ---------------------------------------------------------------------------------------------

	public static Typeface asTypeface(UIFont font) {
		if (font == null) {
			return Typeface.DEFAULT;
		}
		int style = Typeface.NORMAL;
		if (font.getStyle() == UIFont.FontStyle.Bold) {
			style = Typeface.BOLD;
		} else if (font.getStyle() == UIFont.FontStyle.Italics) {
			style = Typeface.ITALIC;
		} else if (font.getStyle() == UIFont.FontStyle.BoldItalics) {
			style = Typeface.BOLD_ITALIC;
		}
		return Typeface.create(font.getFontName(), style);
	}

	public static int asAndroidColor(UIColor color) {
		return Color.argb(Math.round(color.alpha() * 255), color.getRed(), color.getGreen(), color.getBlue());
	}

	// ---------------------------------------------------------------------------------------------
	// Opening in other apps
	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean openFileExternally(File file) {
		if (file == null || !file.exists()) {
			logger.warn("Could not open missing file externally: " + file);
			return false;
		}
		try {
			new FileProvider(activity).provideFileAndOpenExternally(file.toURI().toURL(), ConverterUtil.mimeTypeForFilename(file.getName()));
			return true;
		} catch (Exception e) {
			logger.error("Could not open file externally: " + file, e);
			return false;
		}
	}

	@Override
	public boolean openURLExternally(URL url) {
		try {
			return openURIExternally(url.toURI());
		} catch (Exception e) {
			logger.error("Could not open url externally: " + url, e);
			return false;
		}
	}

	@Override
	public boolean openURIExternally(URI uri) {
		if ("file".equals(uri.getScheme())) {
			return openFileExternally(new File(uri));
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			logger.warn("No app to open uri: " + uri.getScheme());
			return false;
		}
	}

	/**
	 * True when an installed app takes a VIEW intent for the url, e.g. "mailto:" or "tel:".
	 */
	public boolean canExternalAppOpenURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return intent.resolveActivity(activity.getPackageManager()) != null;
	}

	/**
	 * Downloads the resource in the background into external storage and opens the copy in another
	 * app.
	 */
	@Override
	public void downloadAndOpenUrlOfResource(Object resource) {
		final URL url = ILPResourceManager.instance().urlForOpeningResource((ILPResource) resource);
		// a resource kept in the database has its bytes where the web views' interceptor reads them, not at its url
		final byte[] data = ((ILPResource) resource).getResourceLocation() == ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE ? ((ILPResource) resource).getData() : null;
		if (url == null) {
			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.asset.resourceNotFound");
			return;
		}
		ThreadPoolHandler.instance().execute(new Runnable() {
			public void run() {
				try {
					String name = new File(data != null ? ((ILPResource) resource).getHref() : url.getPath()).getName();
					final String path = new FileProvider(activity).copyFileToExternalStorage(data != null ? new ByteArrayInputStream(data) : url.openStream(), name);
					if (path != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								openFileExternally(new File(path));
							}
						});
					}
				} catch (Exception e) {
					logger.error("Could not download resource to open it: " + url.getPath(), e);
				}
			}
		});
	}

	/**
	 * Copies the content behind uri (e.g. a picked document) into external storage and returns the
	 * copy's path, or null.
	 */
	public String copyFileToExternalStorage(Uri uri) {
		String name = uri.getLastPathSegment();
		try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.warn("Could not read display name of: " + uri, e);
		}
		try {
			InputStream is = activity.getContentResolver().openInputStream(uri);
			return new FileProvider(activity).copyFileToExternalStorage(is, name);
		} catch (Exception e) {
			logger.error("Could not copy picked file: " + uri, e);
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Bundle (assets)
	// ---------------------------------------------------------------------------------------------

	private static String assetPath(String name) {
		String path = name.startsWith(ASSET_URL_PREFIX) ? name.substring(ASSET_URL_PREFIX.length()) : name;
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	private boolean assetExists(String path) {
		try {
			activity.getAssets().open(path).close();
			return true;
		} catch (IOException e) {
			try {
				String[] children = activity.getAssets().list(path);
				return children != null && children.length > 0;
			} catch (IOException e2) {
				return false;
			}
		}
	}

	/** Copies an asset file, or an asset folder with all it holds, to target. */
	private boolean copyAsset(String path, File target) {
		AssetManager assets = activity.getAssets();
		try {
			String[] children = assets.list(path);
			if (children != null && children.length > 0) {
				FileUtils.forceMkdir(target);
				boolean copied = true;
				for (String child : children) {
					copied &= copyAsset(path + "/" + child, new File(target, child));
				}
				return copied;
			}
			try (InputStream in = assets.open(path)) {
				FileUtils.copyInputStreamToFile(in, target);
			}
			return true;
		} catch (IOException e) {
			logger.info("Could not copy bundle item " + path + ": " + e);
			return false;
		}
	}

	@Override
	public boolean copyItemfromBundleUrl_toTargetPath(String bundlePath, File targetFile) {
		return copyAsset(assetPath(bundlePath), targetFile);
	}

	@Override
	public boolean copyItemfromBundle_resourcePath_toTargetPath(String bundlePath, String resourcePath, File targetFile) {
		return copyAsset(assetPath(resourcePath), targetFile);
	}

	/**
	 * Copies the described asset into the target folder under the descriptor's file name; false
	 * when the bundle has no such file.
	 */
	@Override
	public boolean copyResource_toTargetPath(ILPResourceDescriptor resourcePath, File targetFile) {
		return copyAsset(assetPath(resourcePath.getPath()), new File(targetFile, resourcePath.getFilename()));
	}

	@Override
	public URL resolveBundleResource(String resourceName) {
		String path = assetPath(resourceName);
		if (!assetExists(path)) {
			return null;
		}
		try {
			return new URL(ASSET_URL_PREFIX + path);
		} catch (IOException e) {
			logger.warn("Could not build url for bundle resource: " + path);
			return null;
		}
	}

	@Override
	public URL resolveBundleResource(String resourceName, String bundleName) {
		return resolveBundleResource(resourceName);
	}

	@Override
	public String contentOfBundleResource(String resourceName) {
		try (InputStream in = streamForBundleResource(resourceName)) {
			return in != null ? IOUtils.toString(in, StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			logger.warn("Could not read bundle resource: " + resourceName, e);
			return null;
		}
	}

	@Override
	public String contentOfBundleResource(String resourceName, String bundle) {
		return contentOfBundleResource(resourceName);
	}

	/**
	 * Returns null when the bundle has no such file, like a class loader does.
	 */
	@Override
	public InputStream streamForBundleResource(String resourceName) throws IOException {
		try {
			return activity.getAssets().open(assetPath(resourceName));
		} catch (java.io.FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public InputStream streamForBundleResource(String resourceName, String bundle) throws IOException {
		return streamForBundleResource(resourceName);
	}

	@Override
	public Object loadBundleImageNamed(String name) {
		try (InputStream in = streamForBundleResource(name)) {
			return in != null ? BitmapFactory.decodeStream(in) : null;
		} catch (IOException e) {
			logger.warn("Could not load bundle image: " + name);
			return null;
		}
	}

	@Override
	public String platformImageKey(String string) {
		return string;
	}

	@Override
	public String platformImageURI(String string) {
		return ASSET_URL_PREFIX + assetPath(platformImageKey(string));
	}

	// ---------------------------------------------------------------------------------------------
	// Clipboard
	// ---------------------------------------------------------------------------------------------

	private ClipboardManager clipboard() {
		return (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void copyToClipboard(String s) {
		clipboard().setPrimaryClip(ClipData.newPlainText(applicationId, s));
	}

	/**
	 * With complete the text of all clip items, else the first item's HTML (its plain text when it
	 * has none); null for an empty clipboard.
	 */
	@Override
	public String readTextFromClipboard(boolean complete) {
		ClipData clip = clipboard().getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return null;
		}
		if (!complete) {
			ClipData.Item item = clip.getItemAt(0);
			return item.getHtmlText() != null ? item.getHtmlText() : item.coerceToText(context()).toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < clip.getItemCount(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(clip.getItemAt(i).coerceToText(context()));
		}
		return sb.toString();
	}

	/** Puts the image (a copy in external storage) on the clipboard as a content uri. */
	private void copyImageStreamToClipboard(InputStream in, String name) {
		String path = new FileProvider(activity).copyFileToExternalStorage(in, name);
		if (path != null) {
			Uri uri = androidx.core.content.FileProvider.getUriForFile(activity, fileProviderAuthority(), new File(path));
			clipboard().setPrimaryClip(ClipData.newUri(activity.getContentResolver(), name, uri));
		}
	}

	@Override
	public void copyImageToClipboard(UIImage image) {
		String name = image.getName() != null && !image.getName().isEmpty() ? new File(image.getName()).getName() : "image.png";
		byte[] data = image.getData();
		if (data == null && image.getObject() instanceof Bitmap) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((Bitmap) image.getObject()).compress(Bitmap.CompressFormat.PNG, 100, out);
			data = out.toByteArray();
		}
		if (data != null) {
			copyImageStreamToClipboard(new java.io.ByteArrayInputStream(data), name);
		}
	}

	@Override
	public void copyImageToClipboard(URL url) {
		try {
			copyImageStreamToClipboard(url.openStream(), new File(url.getPath()).getName());
		} catch (IOException e) {
			logger.error("Could not copy image to clipboard: " + url.getPath(), e);
		}
	}

	/**
	 * Copies the image the clipboard's first item points at into a temporary file; null when the
	 * clipboard holds no uri.
	 */
	@Override
	public File readImageFromClipboard() {
		ClipData clip = clipboard().getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getUri() == null) {
			return null;
		}
		Uri uri = clip.getItemAt(0).getUri();
		String extension = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			File file = File.createTempFile("clipboard", "." + (extension != null ? extension : "png"), activity.getCacheDir());
			FileUtils.copyInputStreamToFile(in, file);
			return file;
		} catch (Exception e) {
			logger.error("Could not read image from clipboard", e);
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Network and device
	// ---------------------------------------------------------------------------------------------

	private NetworkCapabilities activeNetworkCapabilities() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = cm.getActiveNetwork();
		return network != null ? cm.getNetworkCapabilities(network) : null;
	}

	/**
	 * Without forceCheck a result of the last 10 s is reused.
	 */
	@Override
	public boolean networkAvailable(boolean forceCheck) {
		if (!forceCheck && hasValidLastNetworkCheck()) {
			return lastNetworkCheckResult;
		}
		NetworkCapabilities caps = activeNetworkCapabilities();
		return updateLastNetworkCheck(caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
	}

	@Override
	public void logSignalStrength() {
		NetworkCapabilities caps = activeNetworkCapabilities();
		if (caps == null) {
			logger.info("Signal strength: no active network");
		} else {
			logger.info("Signal strength: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? caps.getSignalStrength() : "unknown") + ", wifi: " + caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					+ ", cellular: " + caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
					+ ", downstream kbps: " + caps.getLinkDownstreamBandwidthKbps());
		}
	}

	@Override
	public String getDeviceSerial() {
		return AndroidSystemHelper.androidId(context());
	}

	/**
	 * Runs r on the UI thread and returns when it has run.
	 */
	@Override
	public void synchExecute(final Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Picking files and pictures
	// ---------------------------------------------------------------------------------------------

	/**
	 * Waits for the user's pick; only from a background thread, as the pick needs the UI thread.
	 */
	@Override
	public String pickFile() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			logger.error("pickFile must not be called on the UI thread");
			return null;
		}
		final String[] result = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		ILPFilePickerContext ctx = new ILPFilePickerContext();
		ctx.setCallback(new ILPFilePickerContext.ILPFilePickerCallback() {
			public void onSuccess(String filePath) {
				result[0] = filePath;
				done.countDown();
			}

			public void onFailure() {
				done.countDown();
			}
		});
		pickFileWithFilePickerContext(ctx);
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result[0];
	}

	/**
	 * Android's picker filters by MIME type, which extension patterns such as "*.dat" don't give, so
	 * every file is offered.
	 */
	@Override
	public void pickFileWithFilePickerContext(String[] extensions, ILPFilePickerContext ctx) {
		pickFileWithFilePickerContext(ctx);
	}

	/**
	 * The activity gets the pick in onActivityResult (REQUEST_PICK_FILE) and answers the context's
	 * callback.
	 */
	@Override
	public void pickFileWithFilePickerContext(final ILPFilePickerContext ctx) {
		ILPBookRegistry.instance().setFilePickerContext(ctx);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				try {
					ILPBaseRegistry.instance().setTemporaryDisableSynchronize(true);
					activity.startActivityForResult(intent, REQUEST_PICK_FILE);
				} catch (ActivityNotFoundException e) {
					logger.error("No app to pick a file");
					ctx.getCallback().onFailure();
				}
			}
		});
	}

	/**
	 * Android offers no plain folder path to pick; the app's documents folder in external storage,
	 * which the user can reach from outside, is answered.
	 */
	@Override
	public void pickFolderWithFilePickerContext(ILPFilePickerContext ctx) {
		File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		if (folder != null && (folder.isDirectory() || folder.mkdirs())) {
			ctx.getCallback().onSuccess(folder.getAbsolutePath());
		} else {
			ctx.getCallback().onFailure();
		}
	}

	/** Lets the user pick an image; the fragment's onActivityResult gets it (REQUEST_PICK_IMAGE). */
	public void presentImagePicker(Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		ILPBaseRegistry.instance().setTemporaryDisableSynchronize(true);
		fragment.startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	/** Takes a photo into a new file in external storage; the fragment's onActivityResult gets REQUEST_CAMERA. */
	public void presentCamera(Fragment fragment) {
		File folder = new File(activity.getExternalFilesDir(null), ILPBaseRegistry.instance().getApplicationName());
		folder.mkdirs();
		cameraFile = new File(folder, "photo_" + System.currentTimeMillis() + ".jpg");
		Uri uri = androidx.core.content.FileProvider.getUriForFile(activity, fileProviderAuthority(), cameraFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		ILPBaseRegistry.instance().setTemporaryDisableSynchronize(true);
		fragment.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * The path of the picked image (copied into external storage) or of the photo taken; null for
	 * other requests, failures and empty photos.
	 */
	public String getImagePathFromActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return null;
		}
		if (requestCode == REQUEST_CAMERA) {
			return cameraFile != null && cameraFile.length() > 0 ? cameraFile.getAbsolutePath() : null;
		}
		if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
			return copyFileToExternalStorage(data.getData());
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Exchange files of the user's cloud
	// ---------------------------------------------------------------------------------------------

	/**
	 * Uploads the file (relative to the workspace user folder) in the background to the same
	 * relative path under the user's cloud root; finished() runs when it is there.
	 */
	@Override
	public void uploadExchangeFileToUserCloud(final File selectedFileToSend, final ILPFileExchangeUploadCallback exchangeUploadedCallback) {
		ThreadPoolHandler.instance().execute(new Runnable() {
			public void run() {
				String relativePath = selectedFileToSend.toString().replace('\\', '/');
				try {
					File file = new File(ILPBaseTypes.getWorkspaceUserFolder(), relativePath);
					String remotePath = ILPBookRegistry.instance().getCloudService().getRemoteRootFolder() + relativePath;
					ILPBookRegistry.instance().getCloudService().getConnector().uploadFile(remotePath, file);
					exchangeUploadedCallback.finished();
				} catch (Exception e) {
					logger.error("Could not upload exchange file: " + relativePath, e);
					ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
				}
			}
		});
	}

	/**
	 * Downloads url into f before it returns and tells progress whether it worked.
	 */
	@Override
	public void downloadExchangeFile(URL url, File f, Abortable progress) {
		try {
			FileUtils.copyURLToFile(url, f, kReadTimeoutSecs * 1000, kReadTimeoutSecs * 1000 * 12);
			progress.successful();
		} catch (IOException e) {
			logger.error("Could not download exchange file to: " + f, e);
			progress.failed();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Images (Bitmaps)
	// ---------------------------------------------------------------------------------------------

	@Override
	public UIImage loadImageWithUrl(URL url) {
		try {
			return UIImage.imageFromURL(url);
		} catch (IOException e) {
			logger.warn("Could not load image from url: " + url.getPath());
			return null;
		}
	}

	@Override
	public Object loadImageFromPath(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decoded at a reduced size, so its longer side is at most twice THUMBNAIL_SIZE.
	 */
	@Override
	public UIImage loadThumbnailImageFromPath(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap != null ? UIImage.imageWithObject(bitmap, path) : null;
	}

	@Override
	public UIImage loadFullsizeImageFromPath(String path) {
		Object bitmap = loadImageFromPath(path);
		return bitmap != null ? UIImage.imageWithObject(bitmap, path) : null;
	}

	@Override
	public Object loadImageFromData(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@Override
	public String base64EncodeAsString(byte[] ba) {
		return Base64.encodeToString(ba, Base64.NO_WRAP);
	}

	@Override
	public byte[] base64Decode(String string) {
		return Base64.decode(string, Base64.DEFAULT);
	}

	@Override
	public void disposeImage(Object image) {
		if (image instanceof Bitmap) {
			((Bitmap) image).recycle();
		}
	}

	/**
	 * Size of a Bitmap, or of encoded image bytes; null for anything else.
	 */
	@Override
	public CGSize imageSize(Object image) {
		if (image instanceof Bitmap) {
			return new CGSize(((Bitmap) image).getWidth(), ((Bitmap) image).getHeight());
		}
		if (image instanceof byte[]) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray((byte[]) image, 0, ((byte[]) image).length, bounds);
			return new CGSize(bounds.outWidth, bounds.outHeight);
		}
		return null;
	}

	/**
	 * A blank 1 x 1 image, for when an image cannot be loaded.
	 */
	@Override
	public UIImage createUIImage() {
		return UIImage.imageWithObject(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "");
	}

	private static Bitmap.CompressFormat compressFormat(String type) {
		String t = type != null ? type.toLowerCase() : "";
		if (t.contains("png")) {
			return Bitmap.CompressFormat.PNG;
		}
		return t.contains("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
	}

	/**
	 * Scales the image to newHeight keeping its proportions and encodes it as type (e.g. "png",
	 * "image/jpeg"); the given bytes when they are no image.
	 */
	@Override
	public byte[] resizeFitHeight(byte[] image, String type, int newHeight) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bitmap == null || bitmap.getHeight() == 0) {
			return image;
		}
		int newWidth = Math.max(1, Math.round(bitmap.getWidth() * (float) newHeight / bitmap.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(compressFormat(type), 90, out);
		return out.toByteArray();
	}

	/**
	 * Writes in scaled to out. A newLowerSideLength up to 1 is a factor for both sides (callers pass
	 * 0.75), a larger one the new length of the shorter side. The quality is a fraction (0.8 gives
	 * 80 of 100); null keeps full quality.
	 */
	@Override
	public void resizeImage(File in, File out, float newLowerSideLength, Float reductionOfQualityInPercent) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(in.getAbsolutePath());
		if (bitmap == null) {
			throw new IOException("Not an image: " + in);
		}
		float factor = newLowerSideLength <= 1 ? newLowerSideLength : newLowerSideLength / Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
				Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
		int quality = reductionOfQualityInPercent != null ? Math.round(reductionOfQualityInPercent * 100) : 100;
		try (OutputStream os = new FileOutputStream(out)) {
			scaled.compress(compressFormat(out.getName()), quality, os);
		}
	}
}
