/*
 * Holds seven string fields describing a tagged element as a Tag value, and its toString prints
 * every field wrapped in single quotes.
 */
package ph.com.telvanix.sm.smac.data

data class ElementTag(
    val uid: String,
    val desc: String,
    val site: String,
    val elementId: String,
    val elementType: String,
    val elementName: String,
    val category: String
) : Tag {
    override fun toString(): String {
        return "ElementTag(uid='$uid', desc='$desc', site='$site', elementId='$elementId', elementType='$elementType', elementName='$elementName', category='$category')"
    }
}
