/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package ch.miretec.ilp.book.ia.msg;

public class IADestinationDiscover {
}
