package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Singleton view of the running device: JVM and system properties, plus network-derived
 * identifiers used to tie a stored value to this machine.
 */
public class UIDevice {
	private static ILogger logger = ILPLogManager.getLogger(UIDevice.class);
	/**
	 * Created eagerly when the class loads, so currentDevice() never returns null.
	 */
	private static UIDevice instance = new UIDevice();
	private List<String> macAddresses;
	private static final long GET_MAC_TIMEOUT_SECS = 10;

	/**
	 * Returns the singleton instance of UIDevice.
	 * 
	 * @return UIDevice the singleton instance of UIDevice.
	 */
	public static UIDevice currentDevice() {
		return instance;
	}

	/**
	 * Returns the device's computer architecture, e.g. amd64, arm64, i386, etc..
	 * 
	 * @return String the device computer architecture.
	 */
	public String platform() {
		return System.getProperty("os.arch");
	}

	/**
	 * Returns the device's operating system name, e.g. Windows 10, Linux, etc..
	 * 
	 * @return String the device's operating system name.
	 */
	public String systemName() {
		return System.getProperty("os.name");
	}

	/**
	 * Returns the device's operating system version.
	 * 
	 * @return String the device's operating system version.
	 */
	public String systemVersion() {
		return System.getProperty("os.version");
	}

	/**
	 * Returns the device's Java version.
	 * 
	 * @return String the device's Java version.
	 */
	public String javaVersion() {
		return System.getProperty("java.version");
	}

	/**
	 * Returns the maximum amount of memory (RAM) that the Java virtual machine will
	 * attempt to use, measured in bytes. If there is no inherent limit then the
	 * value java.lang.Long.MAX_VALUE will be returned.
	 * 
	 * @return long the maximum amount of memory (RAM) in bytes.
	 */
	public long totalMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * Returns an estimate of the amount of memory (RAM) that is unused by the user
	 * (not necessarily reusable), measured in bytes.
	 * 
	 * @return long the amount of (user) memory (RAM) in bytes.
	 */
	public long userMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * Returns the number of available processor cores of the Java virtual machine.
	 * 
	 * @return String the number of available processor cores.
	 */
	public String model() {
		return Runtime.getRuntime().availableProcessors() + " cores";
	}

	/**
	 * Returns the device's name, which is the Java vendor.
	 * 
	 * @return String the device's name.
	 */
	public String name() {
		return System.getProperty("java.vm.vendor");
	}

	/**
	 * Returns the current user name.
	 * 
	 * @return String the current user name.
	 */
	public String userName() {
		return System.getProperty("user.name");
	}

	/**
	 * Returns the cached MAC list itself, extended with the resource helper's device serial when
	 * one is set and not blank. Because the list is shared, the contains check keeps repeated
	 * calls from adding the serial twice.
	 */
	public List<String> deviceIdentifiers() {
		List<String> macAddresses = macAddresses();

		if (ILPBaseRegistry.instance().getResourceHelper() != null) {
			String deviceSerial = ILPBaseRegistry.instance().getResourceHelper().getDeviceSerial();

			if (StringUtils.isNotBlank(deviceSerial) && !macAddresses.contains(deviceSerial)) {
				macAddresses.add(deviceSerial);
			}
		}
		return macAddresses;
	}

	/**
	 * Computed once and then cached for the life of the singleton, even when the result is empty.
	 * On Android the native command is skipped. The Java interface scan is only a fallback when
	 * the native scan finds nothing, and on macOS it runs only when the network is reported
	 * available.
	 */
	public List<String> macAddresses() {
		if (macAddresses == null) {
			macAddresses = new ArrayList<>();

			if (!SystemHelper.isAndroidSystem()) {
				macAddresses = macAddressesNative();
			}

			if (macAddresses.size() == 0) {
				if (!SystemUtils.IS_OS_MAC || UIDevice.currentDevice().networkAvailable(false)) {
					macAddresses = macAddressesJava();
				}
			}
		}
		return macAddresses;
	}

	/**
	 * Each entry is the raw hardware-address bytes wrapped in a String with the default charset,
	 * not hex text. Loopback interfaces and interfaces without an address are left out. A failure
	 * ends the scan and returns what was collected so far.
	 */
	public List<String> macAddressesJava() {
		List<String> result = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface nic = e.nextElement();
				if (!nic.isLoopback() && nic.getHardwareAddress() != null) {
					byte[] mac = nic.getHardwareAddress();
					result.add(new String(mac));
				}
			}
		} catch (Exception e) {
			logger.error("Could not detect macaddress: " + e.getLocalizedMessage(), e);
		}
		return result;
	}

	public List<String> macAddressesNative() {
		List<String> result = new ArrayList<String>();
		String sysName = System.getProperty("os.name");
		String exeCmd;

		if (sysName.startsWith("Windows")) {
			exeCmd = "getmac";
		} else if (sysName.startsWith("Linux") || sysName.startsWith("Mac") || sysName.startsWith("HP-UX")) {
			exeCmd = "/sbin/ifconfig";
		} else {
			logger.warn("The current operating system '" + sysName + "' does not support native device info.");
			return result;
		}

		// Matches six groups of one or two hex digits joined by '-' or ':', e.g.
		// "00-1A-2B-3C-4D-5E" or "0:1a:2b:3c:4d:5e". Only the first match on each line is used.
		Pattern macPattern = Pattern.compile("([a-fA-F0-9]{1,2}(-|:)){5}[a-fA-F0-9]{1,2}");

		try {
			Process proc = Runtime.getRuntime().exec(exeCmd);
			// Output is read only after the process has exited. If it runs longer than 10 seconds,
			// the method returns an empty list.
			if (proc.waitFor(GET_MAC_TIMEOUT_SECS, TimeUnit.SECONDS) == false) {
				logger.warn("Did not get device info after delay");
				proc.destroy();
				return result;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = macPattern.matcher(line);
				if (m.find()) {
					String macString = m.group();
					// Separators are stripped before conversion, so "00-1A-2B-3C-4D-5E" becomes
					// "001A2B3C4D5E". The bytes are then wrapped in a String the same way as in
					// macAddressesJava. A value that fails to convert drops only that address.
					String macRaw = macString.replace(":", "");
					macRaw = macRaw.replace("-", "");

					if (!macString.startsWith("00-00-00-00-00-00") && !macString.startsWith("00:00:00:00:00:00")
							&& !macString.startsWith("0:0:0:0:0:0")) { // Skip
																		// dummy
						try {
							// Convert to binary array
							byte[] macBin = StringHelper.convertHexToBytes(macRaw);
							// Convert back to string for later binary use
							String macStr = new String(macBin);
							result.add(macStr);
						} catch (Exception e) {
							// Ignore
						}
					}
				}
			}
		} catch (Exception e) {
			logger.debug("Native call not supported " + e);
		}
		return result;
	}

	/**
	 * Sorting makes the result independent of interface order. For identifiers ["B","A"] and
	 * bundle identifier X, the hex of "ABX" is produced. The sort reorders the cached list in
	 * place.
	 */
	public String createUniqueDeviceIdentifier() {
		List<String> deviceIdentifiers = UIDevice.currentDevice().deviceIdentifiers();

		String bundleIdentifier = ApplicationConfig.instance()
				.getString("ILPBase.system.application.bundleIdentifier");
		Collections.sort(deviceIdentifiers);
		StringBuffer unify = new StringBuffer();
		for (String deviceIdentifier : deviceIdentifiers) {
			unify.append(deviceIdentifier);
		}
		unify.append(bundleIdentifier);
		return StringHelper.toHex(unify.toString());
	}

	/**
	 * Passes when the stored value contains the hex of the bundle identifier and the hex of at
	 * least one current identifier. It therefore still passes after network cards are added or
	 * removed, as long as one original card remains. With no identifiers at all it passes without
	 * checking the bundle identifier.
	 */
	public boolean verifyUniqueDeviceIdentifier(String uniqueDeviceIdentifier) {
		if (StringUtils.isBlank(uniqueDeviceIdentifier)) {
			logger.warn("Empty stored uniqueDeviceIdentifier");
			return false;
		}

		String bundleIdentifier = ApplicationConfig.instance()
				.getString("ILPBase.system.application.bundleIdentifier");
		bundleIdentifier = StringHelper.toHex(bundleIdentifier);

		List<String> deviceIdentifiers = UIDevice.currentDevice().deviceIdentifiers();

		if (deviceIdentifiers.size() == 0) {
			logger.warn("Computer has no network cards");
			return true;
		}

		int matches = 0;
		for (String deviceIdentifier : deviceIdentifiers) {
			final String hex = StringHelper.toHex(deviceIdentifier);
			if (uniqueDeviceIdentifier.contains(hex)) {
				matches++;
			}
		}
		boolean containsOneMacAddress = matches >= 1;
		if (matches == 0) {
			logger.warn("No device matches out of current identifiers: " + deviceIdentifiers.size());
		}

		boolean containsBundleIdentifier = uniqueDeviceIdentifier.contains(bundleIdentifier);

		boolean verified = containsOneMacAddress && containsBundleIdentifier;
		return verified;
	}

	/**
	 * Get whether network is available true = available, false = not available
	 * 
	 * @param validateIOS
	 *            true to check with the platform reachability API (might take
	 *            time)
	 * 
	 * @return whether network is available
	 */
	public boolean networkAvailable(boolean validateIOS) {
		// Requires a registered resource helper. Unlike deviceIdentifiers, there is no null check
		// here.
		return ILPBaseRegistry.instance().getResourceHelper().networkAvailable(validateIOS);
	}

	/**
	 * Tries four endpoints in order: two services, each over HTTPS first and then HTTP. The first
	 * success is returned. Returns null when the network is reported unavailable or when all four
	 * attempts fail.
	 */
	public String externalIPAddress() {
		if (!networkAvailable(false)) {
			return null;
		}

		// The system property "ilp.externalip.url" replaces the four services (e.g. a local stand-in).
		if (System.getProperty("ilp.externalip.url") != null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(System.getProperty("ilp.externalip.url")).openStream()))) {
				return reader.readLine();
			} catch (Exception e) {
				logger.error("Could not get external IP Address: " + e);
				return null;
			}
		}

		try {
			URL externalAddress = new URL("https://api.ipify.org");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(externalAddress.openStream()))) {
				return reader.readLine();
			}
		} catch (Exception e) {
			// if anything goes wrong try http again
		}

		try {
			URL externalAddress = new URL("http://api.ipify.org");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(externalAddress.openStream()))) {
				return reader.readLine();
			}
		} catch (Exception e) {
			// if anything goes wrong try other services
			logger.warn("Could not get external IP Address, trying other service: " + e);
		}

		try {
			URL externalAddress = new URL("https://checkip.amazonaws.com");
			return NSURLConnection.sendSynchronousRequest(NSURLRequest.requestWithURL(externalAddress),
					new NSURLResponseHolder(), new NSErrorHolder(), true).toString();
		} catch (Exception e) {
			// if anything goes wrong try http again
		}

		try {
			URL externalAddress = new URL("http://checkip.amazonaws.com");
			return NSURLConnection.sendSynchronousRequest(NSURLRequest.requestWithURL(externalAddress),
					new NSURLResponseHolder(), new NSErrorHolder(), true).toString();
		} catch (Exception e) {
			logger.error("Could not get external IP Address: " + e);
			return null;
		}
	}

	/**
	 * True as soon as a file named "su" exists in any of the listed absolute directories.
	 */
	public boolean isAndroidDeviceRooted() {
		File f = null;
		final String kSuSearchPaths[] = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
				"/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };

		for (int i = 0; i < kSuSearchPaths.length; i++) {
			f = new File(kSuSearchPaths[i] + "su");
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}
}
