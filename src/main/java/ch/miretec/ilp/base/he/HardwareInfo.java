/*
 * Builds a text fingerprint of the running installation and compares stored fingerprints against
 * it approximately. The string lists user and operating-system properties, each network interface
 * name with its hardware address, and the total size of the main file system root. It is built
 * once per instance, exposed in hex through hexInfo, and isSameHardware decodes such hex and
 * accepts it when the Levenshtein difference stays below 20, so small changes such as a new
 * interface do not break the match.
 */
package ch.miretec.ilp.base.he;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.lang3.SystemUtils;

public class HardwareInfo {
	
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static HardwareInfo instance = new HardwareInfo();
	private String info;
	
	/**
	 * @return a singleton instance of HardwareInfo.
	 */
	public static HardwareInfo getInstance() {
		return HardwareInfo.instance;
	}
	
	/**
	 * Creates the Hardware Info String for this installation only
	 *
	 * @return the Hardware Info String for this installation only
	 */
	public String getInfo() {
		// Built on the first call and cached, so later hardware changes are not seen by this
		// instance.
		if (info == null) {
			info = buildInfo();
		}
		return info;
	}
	
	public String buildInfo() {
		StringBuffer buffer = new StringBuffer(200);
		// Spaces inside values become underscores so that a space only separates entries, e.g. "
		// os.name=Windows_10".
		buffer.append(" "+"user.name"+"=").append(System.getProperty("user.name").replace(" ", "_"));
		buffer.append(" "+"user.home"+"=").append(System.getProperty("user.home").replace(" ", "_"));
		buffer.append(" "+"os.arch"+"=").append(System.getProperty("os.arch").replace(" ", "_"));
		buffer.append(" "+"os.name"+"=").append(System.getProperty("os.name").replace(" ", "_"));
		buffer.append(" "+"os.version"+"=").append(System.getProperty("os.version").replace(" ", "_"));

		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while(networkInterfaces != null && networkInterfaces.hasMoreElements()) {				
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				String displayName = networkInterface.getName();
				byte[] hardwareAddress = networkInterface.getHardwareAddress();
				// Interfaces without a hardware address, such as loopback, are left out.
				if(hardwareAddress == null) {
					continue;
				}
				StringBuilder sb  = new StringBuilder(18);
				for(byte hardwareAddressByte: hardwareAddress) {
					if(sb.length() > 0) {
						sb.append(':');
					}
					// Each byte is written as two lowercase hex digits, colon-separated, e.g.
					// bytes 0, 26 and 255 give "00:1a:ff".
					sb.append(String.format(Locale.ENGLISH, "%02x", hardwareAddressByte));      
				}
				String macAddress = sb.toString();
				
				// Interface entries are appended without the leading space that property entries
				// carry.
				buffer.append(displayName+"=");
				buffer.append(macAddress);
			}

		} catch (SocketException e) {
			//ignore MAC address 
		}

		// The root of the system drive on Windows, "/" elsewhere.
		String mainFileSystem = SystemUtils.IS_OS_WINDOWS ? "C:/" : "/"; 
		long totalSpace = new File(mainFileSystem).getTotalSpace(); 

		buffer.append(" "+"total.space"+"=").append(totalSpace);

		return buffer.toString();
	}
	
	public String hexInfo() {
		// Hex form of the cached fingerprint; this is the form isSameHardware expects as input.
		return StringHelper.toHex(getInfo());
	}

	public boolean isSameHardware(String hardwareInfo) {
		String info = getInfo();
		String compareTo = StringHelper.fromHex(hardwareInfo);
		StringLevenshtein levenshtein = new StringLevenshtein();
		float difference = levenshtein.compareDifferenceWithString(info, compareTo);
		// Anything below 20, as measured by StringLevenshtein, counts as the same hardware.
		return difference < 20;
	}
}
