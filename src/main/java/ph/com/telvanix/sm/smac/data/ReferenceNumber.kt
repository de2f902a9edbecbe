/*
 * Holds one reference number string; equality compares that string.
 */
package ph.com.telvanix.sm.smac.data

data class ReferenceNumber(val referenceNumberString: String) {

}
