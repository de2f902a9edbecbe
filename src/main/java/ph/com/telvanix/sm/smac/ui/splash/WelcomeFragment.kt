/*
 * Shows the welcome screen: an onboarding pager, a notification prompt and three entry buttons.
 * Once the activity exists, it checks whether notifications are enabled. If they are not, a dialog
 * that cannot be cancelled offers to open the system settings. Each button tap is forwarded to the
 * interaction listener with the tag "login", "register" or "guest". The adapter builds its pages
 * from two resource arrays and reuses page views that the pager has discarded.
 */
package ph.com.telvanix.sm.smac.ui.splash

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.jetbrains.anko.alert
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import java.util.LinkedList
import java.util.Queue

/**
 * A simple [Fragment] subclass.
 *
 */
class WelcomeFragment : BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance() = WelcomeFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_welcome, container, false)
        val viewPager = view.findViewById<ViewPager>(R.id.onboarding)
        // requireContext throws if the fragment is not attached.
        viewPager.adapter = OnboardingAdapter(requireContext())

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The !! throws if the fragment has no activity at this point.
        val notificationsAllowed =
            NotificationManagerCompat.from(this.activity!!).areNotificationsEnabled()

        if (!notificationsAllowed){
            activity?.alert{
                message = "SMAC would like to send you notifications."
                positiveButton("Allow"){
                    // The settings screen is opened for this fixed package name.
                    val appId = "com.mci.mysmac.sm"
                    val intent: Intent
                    // On API 26 and above there is a dedicated notification settings screen that
                    // reads EXTRA_APP_PACKAGE. Older versions open the app details page,
                    // identified by a "package:" URI. The extra is added in both cases.
                    if (Build.VERSION.SDK_INT>= 26){
                        intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    } else {
                        intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.fromParts("package", appId, null)
                    }
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, appId)
                    // If no activity can handle the intent, its message is shown in a toast rather
                    // than crashing.
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this@WelcomeFragment.activity, e.message,
                            Toast.LENGTH_LONG).show()
                    }

                    it.dismiss()
                }
                negativeButton("Don't Allow"){
                    it.dismiss()
                }
                // Back presses and outside taps cannot close the dialog, so the user must choose
                // one of the two buttons.
                isCancelable = false
                show()
            }

        }

        // The view is non-null here because onActivityCreated runs after onCreateView has returned
        // it.
        view!!.run {
            findViewById<TextView>(R.id.login_button).setOnClickListener {
                onFragmentInteractionListener?.onFragmentInteraction(this@WelcomeFragment, "login")
            }

            findViewById<TextView>(R.id.register_button).setOnClickListener {
                onFragmentInteractionListener?.onFragmentInteraction(this@WelcomeFragment, "register")
            }

            findViewById<TextView>(R.id.continue_as_guest_button).setOnClickListener {
                onFragmentInteractionListener?.onFragmentInteraction(this@WelcomeFragment, "guest")
            }
        }
    }

    private class OnboardingAdapter constructor(context: Context) : PagerAdapter() {

        /**
         * Drawables are read by page position, while the count comes from descriptions, so
         * onboarding_images needs at least as many entries as onboarding_texts.
         */
        private val imageRes = context.resources.obtainTypedArray(R.array.onboarding_images)
        private val descriptions = context.resources.getTextArray(R.array.onboarding_texts)
        /**
         * destroyItem queues the views it removes, and instantiateItem takes from this queue
         * before inflating a new view.
         */
        private val recycleBin: Queue<View> = LinkedList<View>()

        override fun getCount(): Int = descriptions.size

        /**
         * The object for each page is the page view itself, so identity equality is enough.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = recycleBin.poll() ?: LayoutInflater.from(container.context)
                .inflate(R.layout.item_onboarding, container, false)

            view.findViewById<ImageView>(R.id.image).setImageDrawable(imageRes.getDrawable(position))
            view.findViewById<TextView>(R.id.text).text = descriptions[position]
            container.addView(view, 0)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            val view = item as View
            container.removeView(view)
            // The drawable is cleared so that a queued view does not keep its old image in memory.
            view.findViewById<ImageView>(R.id.image).setImageDrawable(null)
            recycleBin.offer(view)
        }
    }
}
