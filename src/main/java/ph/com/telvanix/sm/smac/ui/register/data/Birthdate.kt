/*
 * Holds birthdate parts as text; month "03", day "5", year "1990" prints as "03 5, 1990".
 */
package ph.com.telvanix.sm.smac.ui.register.data

data class Birthdate(val month: String, val dayOfMonth: String, val year: String) {
    override fun toString(): String {
        return "$month $dayOfMonth, $year"
    }
}
