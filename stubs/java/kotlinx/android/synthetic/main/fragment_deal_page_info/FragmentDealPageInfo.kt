// Stand-in for the Kotlin Android Extensions synthetics of layout fragment_deal_page_info (kotlinx.android.synthetic.main.fragment_deal_page_info.*),
// whose compiler plugin needs Gradle and Kotlin 1.7 or older: the view accessors DealPageInfoFragment.kt uses, as extension
// properties on its Fragment over findViewById with R.id of the same name, typed with the view class the code uses.
@file:JvmName("FragmentDealPageInfoSynthetics")

package kotlinx.android.synthetic.main.fragment_deal_page_info

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.widgets.RoundedImageView

/**
 * Each accessor looks the view up again on every read. Through requireView, it throws
 * IllegalStateException before onCreateView or after onDestroyView. The plugin's synthetics
 * instead cache found views per fragment and give null when the fragment has no view.
 */
val Fragment.btn_redeem_deal: TextView get() = requireView().findViewById(R.id.btn_redeem_deal)
val Fragment.up_button: View get() = requireView().findViewById(R.id.up_button)
val Fragment.refresh_layout: TwinklingRefreshLayout get() = requireView().findViewById(R.id.refresh_layout)
val Fragment.brands_listview: ListView get() = requireView().findViewById(R.id.brands_listview)
val Fragment.deal_banner_imageview: ImageView get() = requireView().findViewById(R.id.deal_banner_imageview)
val Fragment.label1: TextView get() = requireView().findViewById(R.id.label1)
val Fragment.label2: TextView get() = requireView().findViewById(R.id.label2)
val Fragment.deal_item_profile_pic: RoundedImageView get() = requireView().findViewById(R.id.deal_item_profile_pic)
val Fragment.how_to_avail_show: TextView get() = requireView().findViewById(R.id.how_to_avail_show)
val Fragment.branches_show: TextView get() = requireView().findViewById(R.id.branches_show)
val Fragment.terms_conditions_show: TextView get() = requireView().findViewById(R.id.terms_conditions_show)
val Fragment.how_to_avail: WebView get() = requireView().findViewById(R.id.how_to_avail)
val Fragment.terms_conditions: WebView get() = requireView().findViewById(R.id.terms_conditions)
val Fragment.web_desc: WebView get() = requireView().findViewById(R.id.web_desc)
val Fragment.dti_permit: TextView get() = requireView().findViewById(R.id.dti_permit)
val Fragment.save_to_wishlist_button: TextView get() = requireView().findViewById(R.id.save_to_wishlist_button)
val Fragment.invite_friend_button: View get() = requireView().findViewById(R.id.invite_friend_button)
val Fragment.redeemed_layout: View get() = requireView().findViewById(R.id.redeemed_layout)
val Fragment.redeem_check: View get() = requireView().findViewById(R.id.redeem_check)
val Fragment.redeem_state_label: TextView get() = requireView().findViewById(R.id.redeem_state_label)
val Fragment.label_type_text: TextView get() = requireView().findViewById(R.id.label_type_text)
val Fragment.label_left: TextView get() = requireView().findViewById(R.id.label_left)
