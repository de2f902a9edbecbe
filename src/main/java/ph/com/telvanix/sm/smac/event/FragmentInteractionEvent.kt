/*
 * Mutable holder pairing an optional command string with untyped optional data.
 */
package ph.com.telvanix.sm.smac.event

class FragmentInteractionEvent {
    var command: String? = null
    var data: Any? = null
}
