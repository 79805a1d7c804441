package ch.miretec.ilp.book.ia.lima;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.lima.model.DeviceInfoDTO1;

import java.util.Date;

/**
 * The Class ILPDeviceInfo.
 */
public class ILPDeviceInfo {
	private static ILogger logger = ILPLogManager.getLogger(ILPDeviceInfo.class);

	/** The dto id. */
	private String dtoId;
	
	/** The device identifier. */
	private String deviceIdentifier;

	/** The os name. */
	private String osName;

	/** The os version. */
	private String osVersion;

	/** The model. */
	private String model;

	/** The screen size. */
	private String screenSize;

	/** The simple ui. */
	private boolean simpleUi;

	/** The locale. */
	private String locale;

	/** The app version. */
	private String appVersion;

	/** The device registration date. */
	private Date deviceRegistrationDate;

	/** The last device update. */
	private Date lastDeviceUpdate;

	/** The total memory. */
	private String totalMemory;

	/** The touch device. */
	private Boolean touchDevice;

	/**
	 * Instantiates a new device info.
	 */
	public ILPDeviceInfo() {
		// All values are read inside one try block. If any call throws, the error is logged and
		// that field and every later one keep their defaults (null, or false for simpleUi). The
		// object is still created, only partly filled.
		try {
			this.dtoId = IACommunicationHelper.generateDtoId();
			this.deviceIdentifier = ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash();
			this.osName = UIDevice.currentDevice().systemName();
			this.osVersion = UIDevice.currentDevice().systemVersion();
			this.model = UIDevice.currentDevice().model();
			this.screenSize = ILPBaseRegistry.instance().getScreenResolution();
			this.simpleUi = SystemHelper.isUseSimpleUI();
			this.locale = ILPBaseSettingsHelper.instance().getUserLocale();
			this.appVersion = SystemHelper.programVersion();
			// The registration date is the moment this object is built, not a stored value.
			this.deviceRegistrationDate = new Date();
			this.lastDeviceUpdate = SystemHelper.lastInstallationDate();
			// maxMemory is in bytes, so two divisions by 1024 give whole mebibytes, truncated. For
			// example, 536870912 becomes "512" and 536870911 becomes "511". With no heap limit the
			// JVM reports Long.MAX_VALUE, which gives "8796093022207".
			this.totalMemory = String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024);
			// touchDevice takes the result of the Android check as it is; no separate touch test
			// is made.
			this.touchDevice = SystemHelper.isAndroidSystem();
		} catch (Exception e) {
			logger.error("Could not get all values of device info. ", e);
		}
	}
	
	/**
	 * Copies every field into the generated DTO, with Date values turned into offset date-times.
	 * The last update comes through the getter, so it is filled even when the field is null. The
	 * registration date can still be null if construction stopped early.
	 */
	public DeviceInfoDTO1 getSwaggerDeviceInfoDto() {
		DeviceInfoDTO1 deviceInfoDto = new DeviceInfoDTO1();
		deviceInfoDto.setAppVersion(this.getAppVersion());
		deviceInfoDto.setDeviceIdentifier(this.getDeviceIdentifier());
		deviceInfoDto.setDeviceRegistrationDate(IACommunicationHelper.toOffsetDateTime(this.getDeviceRegistrationDate()));
		deviceInfoDto.setDtoId(this.getDtoId());
		deviceInfoDto.setLastAppUpdate(IACommunicationHelper.toOffsetDateTime(this.getLastDeviceUpdate()));
		deviceInfoDto.setLocale(this.getLocale());
		deviceInfoDto.setModel(this.getModel());
		deviceInfoDto.setOsName(this.getOsName());
		deviceInfoDto.setOsVersion(this.getOsVersion());
		deviceInfoDto.setScreenSize(this.getScreenSize());
		deviceInfoDto.setSimpleUi(this.isSimpleUi());
		deviceInfoDto.setTouchDevice(this.getTouchDevice());
		// The " MB" suffix is always appended, so an unset totalMemory is sent as "null MB".
		deviceInfoDto.setRandomAccessMemory(this.totalMemory + " MB");
		return deviceInfoDto;
	}
	
	/**
	 * @return the dtoId
	 */
	public String getDtoId() {
		return this.dtoId;
	}

	/**
	 * @param dtoId the dtoId to set
	 */
	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	/**
	 * Gets the device identifier.
	 *
	 * @return the device identifier
	 */
	public String getDeviceIdentifier() {
		return this.deviceIdentifier;
	}

	/**
	 * Sets the device identifier.
	 *
	 * @param deviceIdentifier the new device identifier
	 */
	public void setDeviceIdentifier(String deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}

	/**
	 * Gets the os name.
	 *
	 * @return the os name
	 */
	public String getOsName() {
		return osName;
	}

	/**
	 * Sets the os name.
	 *
	 * @param osName the new os name
	 */
	public void setOsName(String osName) {
		this.osName = osName;
	}

	/**
	 * Gets the os version.
	 *
	 * @return the os version
	 */
	public String getOsVersion() {
		return osVersion;
	}

	/**
	 * Sets the os version.
	 *
	 * @param osVersion the new os version
	 */
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * Gets the model.
	 *
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * Sets the model.
	 *
	 * @param model the new model
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * Gets the screen size.
	 *
	 * @return the screen size
	 */
	public String getScreenSize() {
		return screenSize;
	}

	/**
	 * Sets the screen size.
	 *
	 * @param screenSize the new screen size
	 */
	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	/**
	 * Checks if is simple ui.
	 *
	 * @return true, if is simple ui
	 */
	public boolean isSimpleUi() {
		return simpleUi;
	}

	/**
	 * Sets the simple ui.
	 *
	 * @param simpleUi the new simple ui
	 */
	public void setSimpleUi(boolean simpleUi) {
		this.simpleUi = simpleUi;
	}

	/**
	 * Gets the locale.
	 *
	 * @return the locale
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * Sets the locale.
	 *
	 * @param locale the new locale
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Gets the app version.
	 *
	 * @return the app version
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Sets the app version.
	 *
	 * @param appVersion the new app version
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Gets the device registration date.
	 *
	 * @return the device registration date
	 */
	public Date getDeviceRegistrationDate() {
		return deviceRegistrationDate;
	}

	/**
	 * Sets the device registration date.
	 *
	 * @param deviceRegistrationDate the new device registration date
	 */
	public void setDeviceRegistrationDate(Date deviceRegistrationDate) {
		this.deviceRegistrationDate = deviceRegistrationDate;
	}

	/**
	 * Gets the last device update.
	 *
	 * @return the last device update
	 */
	public Date getLastDeviceUpdate() {
		// With no known installation date the current time is returned. That Date is new on every
		// call, so two calls can give different values.
		if (null != this.lastDeviceUpdate) {
			return lastDeviceUpdate;
		}

		return new Date();
	}

	/**
	 * Sets the last device update.
	 *
	 * @param lastDeviceUpdate the new last device update
	 */
	public void setLastDeviceUpdate(Date lastDeviceUpdate) {
		this.lastDeviceUpdate = lastDeviceUpdate;
	}

	/**
	 * Gets the touch device.
	 *
	 * @return the touch device
	 */
	public Boolean getTouchDevice() {
		return touchDevice;
	}

	/**
	 * Sets the touch device.
	 *
	 * @param touchDevice the new touch device
	 */
	public void setTouchDevice(Boolean touchDevice) {
		this.touchDevice = touchDevice;
	}

	/**
	 * @return the totalMemory
	 */
	public String getTotalMemory() {
		return totalMemory;
	}

	/**
	 * @param totalMemory the totalMemory to set
	 */
	public void setTotalMemory(String totalMemory) {
		this.totalMemory = totalMemory;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines ten fields in a fixed order, leaving out dtoId, deviceIdentifier and
		// deviceRegistrationDate. Two instances built at different times on the same device can
		// therefore hash alike. lastDeviceUpdate is read from the field, not the getter, so null
		// adds 0 here rather than the current time.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appVersion == null) ? 0 : appVersion.hashCode());
		result = prime * result + ((lastDeviceUpdate == null) ? 0 : lastDeviceUpdate.hashCode());
		result = prime * result + ((locale == null) ? 0 : locale.hashCode());
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		result = prime * result + ((osName == null) ? 0 : osName.hashCode());
		result = prime * result + ((osVersion == null) ? 0 : osVersion.hashCode());
		result = prime * result + ((screenSize == null) ? 0 : screenSize.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (simpleUi ? 1231 : 1237);
		result = prime * result + ((totalMemory == null) ? 0 : totalMemory.hashCode());
		result = prime * result + ((touchDevice == null) ? 0 : touchDevice.hashCode());
		return result;
	}
}
