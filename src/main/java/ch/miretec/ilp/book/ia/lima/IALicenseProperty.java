package ch.miretec.ilp.book.ia.lima;

/**
 * A property of a licence as held by ILPLicenseDetail (element type of its licenseProperty list).
 */
public class IALicenseProperty {
}
