/*
 * Tag value for a page, whose toString lists all five fields by name for readable logging.
 */
package ph.com.telvanix.sm.smac.data

data class PageTag(val uid: String, val desc: String, val site: String, val pageId: String,
                   val category: String): Tag {
    override fun toString(): String {
        return "PageTag(uid='$uid', desc='$desc', site='$site', pageId='$pageId', category='$category')"
    }
}
