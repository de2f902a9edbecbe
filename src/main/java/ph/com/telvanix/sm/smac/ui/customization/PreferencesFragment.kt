package ph.com.telvanix.sm.smac.ui.customization

import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.woxthebox.draglistview.DragListView

import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails
import ph.com.telvanix.sm.smac.ui.register.data.PersonalizationItem

/**
 * Promo interests: every category from the server, the member's saved ones first in their saved
 * order, ranked by dragging. Save sends the category ids in rank order, comma separated, and hands
 * the server's reply to the host.
 */
class PreferencesFragment : BaseFragment() {

    private lateinit var viewModel: PreferencesViewModel
    private var adapter: ItemAdapter? = null

    // All three calls answer through the one response LiveData; this tells which one did.
    private var pending = LOAD_ALL
    private var categories = ArrayList<Pair<Long, PersonalizationItem>>()

    /** The signed-in member, or during registration the member being registered. */
    private val email: String?
        get() = GlobalData.getData("users_logged_in") as? String
                ?: (MainApplication.importantApiResult as? MemberDetails)?.email

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_preferences, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val dragListView = requireView().findViewById<DragListView>(R.id.preferences_list)
        dragListView.setLayoutManager(LinearLayoutManager(context))
        dragListView.setCanDragHorizontally(false)
        dragListView.setDragListListener(object : DragListView.DragListListenerAdapter() {
            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                // ranks are shown from the position, so every row between the two moved
                if (fromPosition != toPosition) adapter?.notifyDataSetChanged()
            }
        })

        requireView().findViewById<View>(R.id.save_preferences_button).setOnClickListener { save() }

        viewModel = ViewModelProviders.of(this).get(PreferencesViewModel::class.java)
        viewModel.response.observe(viewLifecycleOwner, Observer { onResponseReceived(it) })
        retry()
    }

    override fun retry() {
        pending = LOAD_ALL
        loadingFragment()
        viewModel.execute<Any>()
    }

    private fun save() {
        val ids = adapter?.itemList?.joinToString(",") { it.second.rank.toString() } ?: return
        pending = SAVE
        loadingFragment()
        viewModel.execute<Any>(email ?: "", ids)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onResponseReceived(data: Any?) {
        when (pending) {
            LOAD_ALL -> {
                if (data !is ArrayList<*>) {
                    doneLoadingFragment()
                    onInternetProblem()
                    return
                }
                categories = data as ArrayList<Pair<Long, PersonalizationItem>>
                val member = email
                if (member == null) {
                    showCategories(ArrayList())
                } else {
                    pending = LOAD_SAVED
                    viewModel.loadSavedPrefs(member)
                }
            }
            // no saved preferences (or a failed call) leaves the server's order
            LOAD_SAVED -> showCategories((data as? ArrayList<Pair<Long, PersonalizationItem>>) ?: ArrayList())
            SAVE -> {
                doneLoadingFragment()
                onFragmentInteractionListener?.onFragmentInteraction(this, data ?: "")
            }
        }
    }

    /** Shows the categories with the saved ones first, in their saved order. */
    private fun showCategories(saved: ArrayList<Pair<Long, PersonalizationItem>>) {
        pending = IDLE
        doneLoadingFragment()
        val savedIds = saved.map { it.second.rank }
        val ordered = categories.sortedBy { savedIds.indexOf(it.second.rank).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        // the key is the drag id, so it stays unique per category whatever the order
        val list = ArrayList(ordered)
        adapter = ItemAdapter(list, R.layout.preferences_list_item, R.id.text, true)
        requireView().findViewById<DragListView>(R.id.preferences_list).setAdapter(adapter, true)
    }

    companion object {
        private const val IDLE = 0
        private const val LOAD_ALL = 1
        private const val LOAD_SAVED = 2
        private const val SAVE = 3

        @JvmStatic
        fun newInstance(): PreferencesFragment {
            return PreferencesFragment()
        }
    }
}
