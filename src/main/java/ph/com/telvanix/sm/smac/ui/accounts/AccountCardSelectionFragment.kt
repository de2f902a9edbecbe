/*
 * Shows the logged-in member's selected card (number, name and avatar) above a collapsible list of
 * their cards, with footer buttons to manage cards, block the selected card and open settings. On
 * activity creation it builds the list from the card list cached in GlobalData, then fetches fresh
 * data through MainViewModel, and the result arrives in onResponseReceived. A non-empty result
 * replaces both the cache and the adapter's contents. An empty list, an exception or a string
 * response is reported as an error instead. Choosing a card stores it in GlobalData under the
 * loaded-card key, where the refresh path and the block button read it.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.CardList
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Prefs
import ph.com.telvanix.sm.smac.event.CardNumberFormatter
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.ui.activities.SettingsActivity
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.main.MainViewModel
import ph.com.telvanix.smac.accounts.ui.card.CardBlockActivity
import ph.com.telvanix.smac.accounts.ui.card.CardsActivity
import ph.com.telvanix.smac.core.utils.UiUtils

class AccountCardSelectionFragment : BaseFragment() {

    companion object {
        fun newInstance() = AccountCardSelectionFragment()
    }

    /**
     * Public and not assigned in this class; when non-null, displayCard pushes each chosen card
     * into its response so that view model follows the selection.
     */
    var smacPointsViewModel: AccountSmacPointsViewModel? = null
    private lateinit var mainViewModel: MainViewModel

    private lateinit var rootView: View
    private lateinit var memberNameField: TextView
    private lateinit var memberCardNumberField: TextView
    private lateinit var memberStatusField: TextView
    private lateinit var listViewContainer: View
    private lateinit var listView: ListView
    private lateinit var selectedCardView: View
    private lateinit var accountSettingsButton: View
    private lateinit var cardIcon: ImageView
    private lateinit var dropDownButton: ImageView

    /**
     * Stays null until setupCardList finds a cached list, and onResponseReceived checks it to
     * decide whether the list still has to be built.
     */
    private var cardAdapter: CardAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // All lateinit views are bound here, before onActivityCreated, because setupCardList and
        // displayCard use them without checks.
        rootView = inflater.inflate(R.layout.account_card_selection_fragment, container, false)
        memberNameField = rootView.findViewById(R.id.name_on_card) as TextView
        memberCardNumberField = rootView.findViewById(com.mci.mysmac.sm.R.id.card_number) as TextView
        // The watcher runs on every text change, including each time displayCard sets a number.
        memberCardNumberField?.addTextChangedListener(CardNumberFormatter())
        memberStatusField = rootView.findViewById(R.id.card_status) as TextView
        listViewContainer = rootView.findViewById(R.id.card_listview_container)
        listView = listViewContainer.findViewById(R.id.card_listview) as ListView
        selectedCardView = rootView.findViewById(R.id.selected_card_view)
        accountSettingsButton = rootView.findViewById(R.id.account_settings_button)
        cardIcon = rootView.findViewById(R.id.profile_pic) as ImageView
        dropDownButton = rootView.findViewById(R.id.iv_show_card_list) as ImageView
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, and observing with viewLifecycleOwner removes
        // the observer when the view is destroyed.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        mainViewModel.context = getActivity()
        mainViewModel.response.observe(viewLifecycleOwner, Observer<Any> { data ->
            onResponseReceived(data)
        })
        // Order matters: setupCardList reads the cached list before retry removes it. Swapped, the
        // cache would already be cleared and the adapter would wait for the fetch.
        setupCardList()
        retry()
    }

    /**
     * Shows the loading state and requests the accounts for the stored user id; the answer comes
     * back through response to onResponseReceived. If no String user id is stored, nothing is
     * requested.
     */
    override fun retry() {
        loadingFragment()
        val userId = GlobalData.getData("users_logged_in")
        if (userId is String) {
            val key = "loaded_cards_key"
            // The cache is cleared before the request, so it only holds a list that came from the
            // latest non-empty fetch.
            GlobalData.removeData(key)
            mainViewModel.execute<Any>("get_acc", userId.toString())
        }

    }

    /**
     * Dispatches on the type of the result: a CardList with items refreshes the list, an empty
     * CardList or a String shows a system error, and an Exception is treated as a connection
     * problem.
     */
    override fun onResponseReceived(data: Any?) {
        doneLoadingFragment()
        if (data is CardList) {
            if (data.size() > 0) {
                val key = "loaded_cards_key"
                // The list is cached first and then read back, so the adapter and any later
                // setupCardList call see the same list.
                GlobalData.addData(key, data)
                var cardList: ArrayList<Card> = (GlobalData.getData("loaded_cards_key") as CardList).toArrayList()
                // Builds the adapter and listeners here when setupCardList found no cached list.
                if (cardAdapter == null) {
                    setupCardList()
                }
                // Clearing before adding replaces the contents: with three cached cards and a
                // fetch of two, the list ends with two.
                cardAdapter?.clear()
                cardAdapter?.addAll(cardList)
                cardAdapter?.notifyDataSetChanged()
                // Shows the previously chosen card again, so a refresh keeps the current selection
                // on screen.
                if (GlobalData.hasData("loaded_card_key")) {
                    displayCard(GlobalData.getData("loaded_card_key") as Card)
                }
            } else {
                onFragmentInteractionListener?.onSystemError("System Error", "Error retrieving list of cards. Please try again later.")
            }
        } else if (data is Exception) {
            onInternetProblem()
        } else if (data is String) {
            onFragmentInteractionListener?.onSystemError("System Error", "The server did not respond properly. Please try again later.")
        }
    }

    /**
     * Does nothing without a cached list, so the list, its footer and the toggle and settings
     * listeners are all wired later from onResponseReceived.
     */
    private fun setupCardList() {
        if (GlobalData.hasData("loaded_cards_key")) {

            var cardList: ArrayList<Card> = (GlobalData.getData("loaded_cards_key") as CardList).toArrayList()

            val adapter = CardAdapter(requireContext())
            cardAdapter = adapter
            adapter.addAll(cardList)
            listView.adapter = adapter

            listView.isNestedScrollingEnabled = true
            listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val card = adapter.getItem(position)
                    displayCard(card)
                    adapter.notifyDataSetChanged()
                    // The list is open when an item is tapped, so this simulated tap closes it
                    // again after the choice.
                    selectedCardView.performClick()
                }
            }
            // Footer with the add/remove and block card buttons
            val headerView = layoutInflater.inflate(R.layout.add_remove_card_layout, null)


            headerView.findViewById<View>(R.id.add_remove_card_button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val cardsIntent = Intent(context, CardsActivity::class.java)
                    val opts = UiUtils.makeScaleUpAnimation(v)
                    startActivity(cardsIntent, opts)
                }
            })

            headerView.findViewById<View>(com.mci.mysmac.sm.R.id.block_card_button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val blockIntent = Intent(context, CardBlockActivity::class.java)
                    // Uses the card displayCard stored under this key; does nothing if none yet.
                    val loadedCard = GlobalData.getData("loaded_card_key") as? Card ?: return
                    blockIntent.putExtra("smac.extra.CARD_NUMBER", loadedCard.number)
                    val opts = UiUtils.makeScaleUpAnimation(v)
                    startActivity(blockIntent, opts)
                }
            })
            // The footer goes after the card rows, so the buttons scroll with the list inside the
            // container.
            listView.addFooterView(headerView)

            // Tapping the selected card shows or hides the card list
            selectedCardView.setClickable(true)
            selectedCardView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // GONE is the state that opens the list; any other visibility closes it, and
                    // the arrow icon flips to match.
                    if (listViewContainer.visibility == View.GONE) {
                        dropDownButton.setImageResource(R.drawable.ic_dropup_dark)
                        listViewContainer.visibility = View.VISIBLE
                    } else {
                        dropDownButton.setImageResource(R.drawable.ic_dropdown_dark)
                        listViewContainer.visibility = View.GONE
                    }
                }
            })

            dropDownButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    selectedCardView.performClick()
                }
            })

            accountSettingsButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The tap does nothing when the hosting activity does not implement
                    // TransactionalFragment.
                    if (activity is TransactionalFragment) {
                        (activity as TransactionalFragment).addToBackStack(SettingsActivity.SettingsFragment())
                    }
                }
            })
        }
    }

    /**
     * Fills the card fields, chooses an avatar, stores the card as the current selection and
     * notifies the points view model.
     */
    private fun displayCard(card: Card) {
        memberCardNumberField.text = card?.number
        memberNameField.text = card?.name
        memberStatusField.text = card?.membershipStatus
        memberStatusField.visibility = View.GONE

        // With caching on and Prefs holding a "<number>-gender" key, the value under that key in
        // GlobalData overrides the card's gender: "2" gives "f" and anything else gives "m". For
        // card 1234 the key is "1234-gender".
        if (GlobalData.useGenderCaching && Prefs.prefs.contains(card.number + "-gender")) {
            when (GlobalData.getData(card.number + "-gender") as String) {
                "2" -> card.gender = "f"
                else -> card.gender = "m"
            }
        }

        // Only "m", in any case, gets the male avatar; every other value, including an empty one,
        // gets the female avatar.
        when (card.gender.toLowerCase()) {
            "m" -> cardIcon.setImageResource(R.drawable.profile_avatar_male)
            else -> cardIcon.setImageResource(R.drawable.profile_avatar_female)
        }

        renewSmacAccountWithCard(card)

        val key = "loaded_card_key"
        // Stored after the fields are set, so the block button and the redisplay in
        // onResponseReceived always use the card last shown.
        GlobalData.addData(key, card)

        smacPointsViewModel?.response?.value = card
    }
}
