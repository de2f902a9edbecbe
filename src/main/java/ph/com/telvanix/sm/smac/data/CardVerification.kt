/*
 * Carries card status and activity codes from a check, with message code and text empty by
 * default.
 */
package ph.com.telvanix.sm.smac.data

class CardVerification(val cardStatusCode: String, val cardActivityCode: String, val messageCode: String = "", val messageText: String = "") {
}
