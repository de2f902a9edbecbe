/*
 * Holds three name parts; toString joins only the first and last.
 */
package ph.com.telvanix.sm.smac.ui.register.data

data class Name(var firstName : String, var middleName : String, var lastName : String){
    override fun toString(): String {
        return "$firstName $lastName"
    }
}
