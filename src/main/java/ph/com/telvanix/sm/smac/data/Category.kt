/*
 * Holds a category's id, name and optional font and background colors.
 */
package ph.com.telvanix.sm.smac.data

data class Category(
        val id : String,
        var name: String,
        val fontColor: String = "",
        val bgColor: String = ""
)
