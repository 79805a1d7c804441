package ch.miretec.ilp.book.ia.lima;

import ch.miretec.ilp.book.lima.model.LicenseGetForUserDetailDTO1;
import ch.miretec.ilp.book.mo.ILPLicense;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The Class ILPLicenseDetail.
 */
public class ILPLicenseDetail {

	/** The license code. */
	private String licenseCode;
	
	/** The max devices. */
	private Integer maxDevices;
	
	/** The activation date. */
	private DateTime activationDate;
	
	/** The expiration date. */
	private DateTime expirationDate;
	
	/** The last consolidation date. */
	private DateTime lastConsolidationDate;
	
	/** The license property. */
	private List<IALicenseProperty> licenseProperty;
	
	/** The license strategy. */
	private ILPLicense.LicenseStrategy licenseStrategy;
	
	/** The origin ip addresses. */
	private String originIpAddresses;
	
	/** The product reference. */
	private String productReference;
	
	/** The mandant identifier. */
	private String mandantIdentifier;
	
	/** The mandant config file reference. */
	private String mandantConfigFileReference;
	
	/** The license policy. */
	private String licensePolicy;

	/**
	 * Every value is taken from detailDto.getLicenseDto(), so a null detailDto or license DTO
	 * throws a NullPointerException before any field is set. The strategy arrives as a name and is
	 * mapped to the enum through getByName; the other values are copied as strings or Integer
	 * without change. expirationDate, lastConsolidationDate and licenseProperty are not read from
	 * the DTO at all. They stay null until their setters are called, so callers must not expect
	 * them to be filled by construction.
	 */
	public ILPLicenseDetail(LicenseGetForUserDetailDTO1 detailDto) {
		this.licenseCode = detailDto.getLicenseDto().getLicenseCode();
		this.maxDevices = detailDto.getLicenseDto().getMaxDevices();
		detailDto.getLicenseDto().getActivationDate().toString();
		this.licenseStrategy = ILPLicense.LicenseStrategy.getByName(detailDto.getLicenseDto().getLicenseStrategy());
		this.originIpAddresses = detailDto.getLicenseDto().getOriginIpAddresses();
		this.productReference = detailDto.getLicenseDto().getProductReference();
		this.mandantIdentifier = detailDto.getLicenseDto().getMandantIdentifier();
		this.mandantConfigFileReference = detailDto.getLicenseDto().getMandantConfigFileReference();
		this.licensePolicy = detailDto.getLicenseDto().getLicensePolicy();
	}

	/**
	 * Gets the license code.
	 *
	 * @return the license code
	 */
	public String getLicenseCode() {
		return licenseCode;
	}

	/**
	 * Sets the license code.
	 *
	 * @param licenseCode the new license code
	 */
	public void setLicenseCode(String licenseCode) {
		this.licenseCode = licenseCode;
	}

	/**
	 * Gets the max devices.
	 *
	 * @return the max devices
	 */
	public Integer getMaxDevices() {
		return maxDevices;
	}

	/**
	 * Sets the max devices.
	 *
	 * @param maxDevices the new max devices
	 */
	public void setMaxDevices(Integer maxDevices) {
		this.maxDevices = maxDevices;
	}

	/**
	 * Gets the activation date.
	 *
	 * @return the activation date
	 */
	public DateTime getActivationDate() {
		return activationDate;
	}

	/**
	 * Sets the activation date.
	 *
	 * @param activationDate the new activation date
	 */
	public void setActivationDate(DateTime activationDate) {
		this.activationDate = activationDate;
	}

	/**
	 * Gets the expiration date.
	 *
	 * @return the expiration date
	 */
	public DateTime getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Sets the expiration date.
	 *
	 * @param expirationDate the new expiration date
	 */
	public void setExpirationDate(DateTime expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * Gets the last consolidation date.
	 *
	 * @return the last consolidation date
	 */
	public DateTime getLastConsolidationDate() {
		return lastConsolidationDate;
	}

	/**
	 * Sets the last consolidation date.
	 *
	 * @param lastConsolidationDate the new last consolidation date
	 */
	public void setLastConsolidationDate(DateTime lastConsolidationDate) {
		this.lastConsolidationDate = lastConsolidationDate;
	}

	/**
	 * Gets the license strategy.
	 *
	 * @return the license strategy
	 */
	public ILPLicense.LicenseStrategy getLicenseStrategy() {
		return licenseStrategy;
	}

	/**
	 * Sets the license strategy.
	 *
	 * @param licenseStrategy the new license strategy
	 */
	public void setLicenseStrategy(ILPLicense.LicenseStrategy licenseStrategy) {
		this.licenseStrategy = licenseStrategy;
	}

	/**
	 * Gets the origin ip addresses.
	 *
	 * @return the origin ip addresses
	 */
	public String getOriginIpAddresses() {
		return originIpAddresses;
	}

	/**
	 * Sets the origin ip addresses.
	 *
	 * @param originIpAddresses the new origin ip addresses
	 */
	public void setOriginIpAddresses(String originIpAddresses) {
		this.originIpAddresses = originIpAddresses;
	}

	/**
	 * Gets the licenseProperty.
	 *
	 * @return the licenseProperty
	 */
	public List<IALicenseProperty> getLicenseProperty() {
		return licenseProperty;
	}

	/**
	 * Sets the licenseProperty.
	 *
	 * @param licenseProperty the new licenseProperty
	 */
	public void setLicenseProperty(List<IALicenseProperty> licenseProperty) {
		this.licenseProperty = licenseProperty;
	}

	/**
	 * @return the productReference
	 */
	public String getProductReference() {
		return productReference;
	}

	/**
	 * @param productReference the productReference to set
	 */
	public void setProductReference(String productReference) {
		this.productReference = productReference;
	}

	/**
	 * @return the mandantIdentifier
	 */
	public String getMandantIdentifier() {
		return mandantIdentifier;
	}

	/**
	 * @param mandantIdentifier the mandantIdentifier to set
	 */
	public void setMandantIdentifier(String mandantIdentifier) {
		this.mandantIdentifier = mandantIdentifier;
	}

	/**
	 * @return the mandantConfigFileReference
	 */
	public String getMandantConfigFileReference() {
		return mandantConfigFileReference;
	}

	/**
	 * @param mandantConfigFileReference the mandantConfigFileReference to set
	 */
	public void setMandantConfigFileReference(String mandantConfigFileReference) {
		this.mandantConfigFileReference = mandantConfigFileReference;
	}

	/**
	 * @return the licensePolicy
	 */
	public String getLicensePolicy() {
		return licensePolicy;
	}

	/**
	 * @param licensePolicy the licensePolicy to set
	 */
	public void setLicensePolicy(String licensePolicy) {
		this.licensePolicy = licensePolicy;
	}

}
