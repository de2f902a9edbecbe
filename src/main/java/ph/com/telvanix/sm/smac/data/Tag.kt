/*
 * Empty marker type; TagMap stores its values by string key.
 */
package ph.com.telvanix.sm.smac.data

interface Tag {

}
