/*
 * Shows one deal and lets the user redeem it. onCreateView reads the deal from the arguments.
 * onActivityCreated then fills the header and either shows a barcode image or wires a redemption
 * form made of a store spinner, a pincode field and an amount field. Submitting URL-encodes the
 * form into a body for RedeemViewModel, whose response LiveData is routed to onResponseReceived.
 * That method shows a success dialog that finishes the activity, or puts the server's errors on
 * the fields or in an alert.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputLayout

import org.jetbrains.anko.alert
import org.json.JSONObject

import java.net.URLEncoder

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Mall
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem
import ph.com.telvanix.sm.smac.ui.widgets.RoundedImageView

/**
 * Bundle key shared by newInstance, which writes the deal, and onCreateView, which reads it back.
 */
private const val ARG_DEAL_ITEM = "Deal Item"

class RedeemDealFragment : BaseFragment() {
    companion object {
        @JvmStatic
        fun newInstance(dealItem: DealItem) = RedeemDealFragment().apply {
            arguments = Bundle(1).apply { putParcelable(ARG_DEAL_ITEM, dealItem) }
        }
    }

    /**
     * Holds an empty DealItem until onCreateView replaces it with the argument. The success dialog
     * later sets its redeemStatus to 1.
     */
    var dealItem = DealItem()

    private var rootView: View? = null
    private lateinit var viewModel: RedeemViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The deal must be read here, before onActivityCreated uses dealItem to fill the views.
        arguments?.getParcelable<DealItem>(ARG_DEAL_ITEM)?.let { dealItem = it }
        rootView = inflater.inflate(R.layout.fragment_redeem_deal_page, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        rootView?.findViewById<View>(com.mci.mysmac.sm.R.id.save_to_wishlist_button)?.visibility = View.GONE

        val imageView = rootView?.findViewById<RoundedImageView?>(R.id.deal_thumbnail)
        // An empty image URL leaves a plain light-grey placeholder instead of loading anything.
        if (dealItem.imageUrl.isNotEmpty()) {
            imageView?.loadImage(dealItem.imageUrl)
        } else {
            imageView?.setBackgroundColor(Color.LTGRAY)
        }

        requireView().findViewById<TextView>(R.id.deals_name).text = dealItem.headLine

        try {
            val selectedBranch = dealItem.startsOn
            // If startsOn has no comma, indexOf returns -1 and substring(0, -1) throws. For
            // example, startsOn "start, extra" with endsOn "end" gives "start - end".
            val beforeCommaIdx = dealItem.startsOn.indexOf(",")
            val validUntilString = "${selectedBranch.substring(0, beforeCommaIdx)} - ${dealItem.endsOn}"

            requireView().findViewById<TextView>(R.id.deals_description).text = validUntilString
        } catch (e: Exception) {
            // keep the default description when the start date has no comma
        }
        // A null category passes null text, which leaves this view blank.
        requireView().findViewById<TextView>(R.id.deals_valid_until).text = dealItem.category?.name

        val redeemType = dealItem.redeemType
        // Uses non-short-circuit `and`, so every test is evaluated. A null redeemType makes equals
        // return false. Only a barcode-type deal with a non-empty barcode image takes this branch.
        // In that case the form is never wired and viewModel stays uninitialised.
        if(!redeemType.isNullOrEmpty() and redeemType.equals("barcode", true) and !dealItem.barcodeImage.isNullOrEmpty()){
            requireView().findViewById<RelativeLayout>(R.id.deal_item_info_section)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.perk_barcode_layout)?.visibility = View.VISIBLE
            requireView().findViewById<RoundedImageView>(R.id.barcode_image)?.loadImage(dealItem.barcodeImage)
        }else{
            requireView().findViewById<TextView>(R.id.btn_submit).setOnClickListener {
                //input validation
                requireView().findViewById<TextInputLayout>(R.id.deal_merchant_code_input_layout).isErrorEnabled = false
                requireView().findViewById<TextInputLayout>(R.id.deal_total_amount_input_layout).isErrorEnabled = false

                val spnStoreBranch = requireView().findViewById<Spinner>(R.id.store_branch_input)
                // The adapter holds only Mall items, so this cast matches. Position 0 is the "-1"
                // placeholder.
                val spnStroreBranchDataVal = spnStoreBranch!!.selectedItem as Mall

                // The placeholder means no store was chosen, so the request is not sent.
                if (spnStroreBranchDataVal.id == "-1") {
                    setErrorMessageAndDefaultDrawable("Please select store", requireView().findViewById<TextView>(R.id.store_branch_input_layout))
                    return@setOnClickListener
                }

                // The watcher enables the button only while this key has data, so a click normally
                // finds a Card here.
                val card = GlobalData.getData("loaded_card_key") as Card
                val key1 = "email=" + URLEncoder.encode(card.email, "UTF-8")
                // The id and mall values are appended without URL encoding, unlike the typed field
                // values.
                val key2 = "id=" + dealItem.id
                val key3 = "pincode=" + URLEncoder.encode(requireView().findViewById<EditText>(R.id.deal_merchant_code_input).text.toString(), "UTF-8")
                val key4 = "mall=" + spnStroreBranchDataVal.id
                val key5 = "amount=" + URLEncoder.encode(requireView().findViewById<EditText>(R.id.deal_total_amount_input).text.toString(), "UTF-8")

                // Builds a form-style body "email=…&id=…&pincode=…&mall=…&amount=…" in this fixed
                // order from the URL-encoded field text.
                val finalPost = "$key1&$key2&$key3&$key4&$key5"

                // The loading state shown here is cleared by doneLoadingFragment when the response
                // arrives.
                loadingFragment()
                viewModel.execute<Any>(activity, finalPost)
            }

            // One watcher is shared by both input fields, so a change in either one re-checks the
            // whole form.
            val inputChange = object : TextWatcher{
                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<TextInputLayout>(R.id.deal_merchant_code_input_layout)?.error = null
                    requireView().findViewById<TextInputLayout>(R.id.deal_total_amount_input_layout)?.error = null

                    // The button is enabled only when both fields are non-empty, a card is loaded
                    // and redeemStatus is 0. A deal with redeemStatus 1 never becomes submittable.
                    requireView().findViewById<TextView>(R.id.btn_submit).isEnabled =
                            (requireView().findViewById<EditText>(R.id.deal_total_amount_input).text.isNotEmpty()) and
                            (requireView().findViewById<EditText>(R.id.deal_merchant_code_input).text.isNotEmpty()) and
                            GlobalData.hasData("loaded_card_key") and
                            (dealItem.redeemStatus == 0)

                    requireView().findViewById<EditText>(R.id.deal_total_amount_input).hint = "Php 0.00"
                    requireView().findViewById<EditText>(R.id.deal_merchant_code_input).hint = "ex. 1234-SMAC"
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            }

            requireView().findViewById<EditText>(R.id.deal_merchant_code_input)?.addTextChangedListener(inputChange)
            requireView().findViewById<EditText>(R.id.deal_total_amount_input)?.addTextChangedListener(inputChange)

            // The button starts disabled because the watcher runs only after the first text
            // change.
            requireView().findViewById<TextView>(R.id.btn_submit).isEnabled = false

            // The mall list is copied, so inserting the placeholder does not change
            // dealItem.mallList.
            val array = ArrayList<Mall>(dealItem.mallList)
            // This entry with id "-1" is the "not selected" marker that the click handler checks.
            array.add(0, Mall("-1", "", "Select Store", "", "", ""))

            val spnAdapterStoreBranch = object : ArrayAdapter<Mall>(requireContext(), android.R.layout.simple_list_item_1, array) {

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    var view = convertView
                    if (view == null) {
                        // The cast below requires the root of search_item_layout to be a
                        // CheckedTextView, or it throws.
                        view = layoutInflater?.inflate(R.layout.search_item_layout, parent, false)
                    }

                    val ctv = view as CheckedTextView

                    val item: Mall = getItem(position)!!

                    // The closed spinner shows "store - brand" for real stores and the bare
                    // "Select Store" text for the placeholder.
                    if (position > 0) {
                        ctv.text = "${item.name} - ${dealItem.brandName}"
                    } else {
                        ctv.text = item.name
                    }

                    return view
                }

                // Dropdown rows show only the mall name, without the brand suffix.
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                    var view = convertView
                    if (view == null) {
                        view = layoutInflater?.inflate(R.layout.search_item_layout, parent, false)
                    }

                    val ctv = view as CheckedTextView
                    ctv.text = getItem(position)!!.name

                    return ctv
                }
            }

            requireView().findViewById<Spinner>(R.id.store_branch_input).adapter = spnAdapterStoreBranch
            // Starting on the placeholder makes a submit without choosing a store hit the "Please
            // select store" error.
            requireView().findViewById<Spinner>(R.id.store_branch_input).setSelection(0)

            // The view model is created after the click listener is attached but before any click
            // can run, so execute finds it set.
            viewModel = ViewModelProviders.of(this).get(RedeemViewModel::class.java)
            // Observing with viewLifecycleOwner stops delivery once this fragment's view is
            // destroyed.
            viewModel.response.observe(viewLifecycleOwner, Observer { onResponseReceived(it) })
        }
    }

    override fun onResponseReceived(data: Any?) {
        // The spinner is cleared first, so it goes away whether the response succeeds, fails or
        // fails to parse.
        doneLoadingFragment()

        try {
            // Data that is not a JSONObject, or that lacks "success", throws and ends in
            // onInternetProblem.
            val jsonObject = data as JSONObject
            if (jsonObject.getBoolean("success")) {
                val view = layoutInflater.inflate(R.layout.redeem_dialog_success, null)

                val builder = AlertDialog.Builder(activity)
                builder.setView(view)

                val alert = builder.create()

                view.findViewById<View>(R.id.done_button).apply {
                    setOnClickListener {
                        alert.dismiss()

                        // The deal is marked redeemed and RESULT_OK is returned before the hosting
                        // activity closes.
                        dealItem.redeemStatus = 1
                        requireActivity().setResult(Activity.RESULT_OK)
                        requireActivity().finish()
                    }
                }

                alert.show()
            } else {
                // When an "errors" object is present, pincode and amount messages go to their own
                // fields, and both can show at once.
                val errors = jsonObject.optJSONObject("errors")
                if (errors != null) {
                    var errorShown = false

                    if (errors.has("pincode")) {
                        setError(requireView().findViewById<TextInputLayout>(R.id.deal_merchant_code_input_layout), errors.getString("pincode"))
                        errorShown = true
                    }

                    if (errors.has("amount")) {
                        setError(requireView().findViewById<TextInputLayout>(R.id.deal_total_amount_input_layout), errors.getString("amount"))
                        errorShown = true
                    }

                    // Error keys other than pincode or amount are shown as the raw JSON text of
                    // the errors object.
                    if (!errorShown) {
                        activity?.alert {
                            message = errors.toString()
                            positiveButton("OKAY") {
                                it.dismiss()
                            }
                        }?.show()
                    }
                } else {
                    // With no errors object, the top-level "message" is shown. If it is missing,
                    // getString throws into the catch below.
                    activity?.alert {
                        message = jsonObject.getString("message")
                        positiveButton("OKAY") {
                            it.dismiss()
                        }
                    }?.show()
                }
            }
        } catch (e: Exception) {
            // Every failure here, including cast and JSON errors, is reported as an internet
            // problem.
            onInternetProblem()
        }
    }
}
