/*
 * Handles taps on the navigation drawer's menu for MainActivity. It first closes the drawer, then
 * maps the item id to one action: starting another activity, pushing a fragment through the
 * activity's own back stack, clicking a bottom tab, or showing a sign-out confirmation. It keeps
 * no state apart from the activity it was built with. It returns true for every item, including
 * ids it does not handle.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.app.AlertDialog
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import kotlin.jvm.internal.Ref

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Prefs
import ph.com.telvanix.sm.smac.ui.accounts.MyAccountPerks
import ph.com.telvanix.smac.accounts.ui.card.CardsActivity
import ph.com.telvanix.smac.core.AppController
import ph.com.telvanix.smac.core.ui.WebContentActivity

class DrawerItemSelectedListener(private val activity: MainActivity): NavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(it: MenuItem): Boolean {
        // Closing first means the drawer is not left open over a pushed fragment, or over this
        // screen when the user comes back from a started activity.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        when (it.itemId) {
            R.id.nav_contact_us -> activity.startActivity(Intent(activity, ContactUsActivity::class.java))
            R.id.nav_help -> activity.startActivity(Intent(activity, FaqActivity::class.java))
            // Cards open only when the stored account JSON and the loaded cards data
            // both exist; otherwise a system error is shown.
            R.id.nav_manage_my_card -> if(GlobalData.hasData("acc_json") && GlobalData.hasData("loaded_cards_key")) {
                activity.startActivity(Intent(activity, CardsActivity::class.java))
            } else { activity.onSystemError("System Error", "We are experiencing problems with your card accounts. Please try again later.") }
            // Perks are pushed with addToBackStack, so they get the sub-screen toolbar and are
            // popped by the activity's own back handling.
            R.id.nav_my_perks -> activity.addToBackStack(MyAccountPerks())
            R.id.nav_privacy_policy ->
                activity.startActivity(Intent(activity, WebContentActivity::class.java)
                    .setData(AppController.getPrivacyPolicyUri()))
            // Settings is reached by clicking the bottom tab, so the tab's handler does the
            // toolbar, icon and back-stack work in one place.
            R.id.nav_settings -> activity.findViewById<LinearLayout>(R.id.tab_settings).performClick()
            R.id.nav_sign_out -> {
                // Shared holder so the cancel listener can reach the dialog once it is created
                val confirmLogoutDialog = Ref.ObjectRef<AlertDialog?>()
                confirmLogoutDialog.element = null
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                val dialogView: View = activity.layoutInflater
                    .inflate(R.layout.confirm_logout_dialog, null)
                // Confirming hands off to SignOutClickListener with the activity. Cancelling only
                // dismisses, through the shared holder.
                dialogView.findViewById<TextView>(R.id.confirm_logout).setOnClickListener(SignOutClickListener(activity))
                dialogView.findViewById<TextView>(R.id.cancel_logout).setOnClickListener(DismissAlertClickListener(confirmLogoutDialog))
                builder.setView(dialogView)
                // The holder's element is filled before show(), so the cancel button always finds
                // the dialog by the time it can be tapped.
                confirmLogoutDialog.element = builder.create()
                confirmLogoutDialog.element!!.show()
            }
            R.id.nav_terms_and_conditions ->
                activity.startActivity(Intent(activity, WebContentActivity::class.java)
                    .setData(AppController.getTermsAndConditionsUri()))
        }
        // Returning true tells NavigationView to show the tapped item as selected.
        return true
    }

}
