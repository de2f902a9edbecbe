/*
 * Sorts notifications newest first by dateTime; a null dateTime on either side throws
 * NullPointerException.
 */
package ph.com.telvanix.sm.smac.ui.activities

import ph.com.telvanix.sm.smac.data.Notification

object NotificationDateComparator : Comparator<Notification> {
    override fun compare(o1: Notification, o2: Notification): Int {
        val t1 = o1.dateTime!!
        val t2 = o2.dateTime!!
        return if (t2 < t1) -1 else if (t2 == t1) 0 else +1
    }
}
