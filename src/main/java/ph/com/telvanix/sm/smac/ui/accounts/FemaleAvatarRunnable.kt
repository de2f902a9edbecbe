/*
 * Sets the female avatar on the given ImageView and redraws it. A null view does nothing.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.widget.ImageView
import ph.com.telvanix.sm.smac.R

class FemaleAvatarRunnable(private val avatar: ImageView?) : Runnable {
    override fun run() {
        avatar?.setImageResource(R.drawable.profile_avatar_female)
        avatar?.invalidate()
    }
}
