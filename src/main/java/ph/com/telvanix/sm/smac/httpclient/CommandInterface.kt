/*
 * Generic command taking any nullable arguments; the caller chooses T, returned nullable.
 */
package ph.com.telvanix.sm.smac.httpclient

interface CommandInterface {
    fun <T> execute(vararg params: Any?): T?
}
