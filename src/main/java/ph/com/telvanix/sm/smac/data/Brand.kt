/*
 * Holds a brand's id, name and logo; its string form is the name alone.
 */
package ph.com.telvanix.sm.smac.data

data class Brand(
        val id : String,
        var name : String = "",
        var logo : String = ""
) {
    override fun toString(): String {
        return name
    }
}
