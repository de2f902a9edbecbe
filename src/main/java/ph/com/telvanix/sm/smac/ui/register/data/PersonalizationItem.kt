/*
 * Holds a ranked, named entry with colour ints; rank alone is mutable, and text colour defaults to
 * black.
 */
package ph.com.telvanix.sm.smac.ui.register.data

import android.graphics.Color

data class PersonalizationItem(var rank: Int, val name: String, val backgroundColor: Int, val forecolor : Int = Color.BLACK) {
    override fun toString(): String {
        return "PersonalizationItem(rank=$rank, name=$name, backgroundColor=$backgroundColor, forecolor=$forecolor)"
    }
}
