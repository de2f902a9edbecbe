/*
 * Process-wide mutable HashMap from string keys to Tag values, starting empty.
 */
package ph.com.telvanix.sm.smac.data

object TagMap {
    val mapping: HashMap<String, Tag> = HashMap<String, Tag>()
}
