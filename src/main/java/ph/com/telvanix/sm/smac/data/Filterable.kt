/*
 * Contract for narrowing shown content by a text query; MallListAdapter implements it by mall
 * name.
 */
package ph.com.telvanix.sm.smac.data

interface Filterable {
    fun filter(chars: String)
}
