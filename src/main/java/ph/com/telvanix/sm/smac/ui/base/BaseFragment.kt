/*
 * Gives fragments shared plumbing: the host activity, if it implements
 * OnFragmentInteractionListener, is captured in onAttach and cleared in onDetach, and loading and
 * connectivity events are forwarded to it. Two inner AsyncTasks post a form-encoded email and
 * product id to wishlist endpoints. Each signals loading before the request and done after it on
 * the main thread, then hands the response to processWishlistResponse, which shows a failure
 * dialog unless the JSON body has "success" true. Helpers also update the stored account's primary
 * card, check connectivity, open a URL in a WebViewFragment and show a single-choice dialog.
 */
package ph.com.telvanix.sm.smac.ui.base

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout

import org.jetbrains.anko.alert
import org.json.JSONObject

import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.event.OnFragmentInteractionListener
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.util.EditTextValidator
import ph.com.telvanix.smac.core.AppController

import java.net.URLEncoder

/**
 * A fragment with network connectivity methods and basic behaviour for network error messages.
 * Methods to show error and option dialogs.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Null before onAttach, after onDetach, or when the host does not implement the interface, so
     * every forwarding call below checks it first.
     */
    var onFragmentInteractionListener: OnFragmentInteractionListener? = null
        protected set

    /**
     * Retry the call that caused the error
     */
    open fun retry() {

    }

    /**
     * Called when a wishlist removal response has been received
     */
    open fun onResponseReceived(data: Any?) {
    }

    /**
     * Renews the logged in user's primary card number based on the provided digital card
     * @param card
     */
    protected fun renewSmacAccountWithCard(card: Card) {
        val accountManager = AppController.getAccountManager()
        val loggedInAccount = accountManager.getLoggedInAccount()
        // If no account is logged in, the whole chain yields null and nothing is stored.
        val updatedAccount = loggedInAccount?.newBuilder()
        updatedAccount?.primaryCardNumber(card.number)
        val updatedAccountBuilded = updatedAccount?.build()
        if (updatedAccountBuilded != null) {
            AppController.getAccountManager().setLoggedInAccount(updatedAccountBuilded)
        }
    }

    /**
     * Returns false when the fragment has no context, the service is not a ConnectivityManager, or
     * there is no active network.
     */
    fun hasInternetConnectivity(): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = connectivityManager?.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    fun loadingFragment() {
        // The event carries the command "loading" and this fragment as data, and is dropped when
        // no listener is set.
        val fragmentInteractionEvent = FragmentInteractionEvent()
        fragmentInteractionEvent.command = "loading"
        fragmentInteractionEvent.data = this
        if (onFragmentInteractionListener != null)
            onFragmentInteractionListener!!.onFragmentLoading(fragmentInteractionEvent)
    }

    fun doneLoadingFragment() {
        // Mirrors loadingFragment with the command "finish loading".
        val fragmentInteractionEvent = FragmentInteractionEvent()
        fragmentInteractionEvent.command = "finish loading"
        fragmentInteractionEvent.data = this
        if (onFragmentInteractionListener != null)
            onFragmentInteractionListener!!.onFragmentFinishLoading(fragmentInteractionEvent)
    }

    /**
     * Called when there are no internet connectivity
     */
    fun onInternetProblem() {
        if (onFragmentInteractionListener != null)
            onFragmentInteractionListener!!.onInternetConnectionProblem()
    }

    /**
     * Validates the specified editText if it has error. Sets the corresponding error message and drawable
     * accordingly
     * @param textInputLayout
     * @param error
     * @param isTextCentered
     */
    protected open fun setError(
        textInputLayout: TextInputLayout,
        error: CharSequence?,
        isTextCentered: Boolean = true
    ) {
        EditTextValidator.setError(textInputLayout, error, isTextCentered)
    }

    protected open fun setErrorMessageAndDefaultDrawable(
        error: CharSequence?,
        errorView: TextView,
        isTextCentered: Boolean = true
    ) {
        EditTextValidator.setErrorMessageAndDefaultDrawable(error, errorView, isTextCentered)
    }

    /*
     ***************************************************************************************
     * Wishlist
     ***************************************************************************************
     ***************************************************************************************
     ***************************************************************************************
     ***************************************************************************************
    */

    protected open fun processWishlistResponse(result: HttpClientResponse?): Boolean {
        // A null result, a non-string payload, or a body without a boolean "success" throws here.
        // That case returns false and shows the same failure dialog.
        try {
            val jsonObject = JSONObject(result!!.responseData as String)
            val isSuccess = jsonObject.getBoolean("success")
            if (isSuccess) {
                return true
            }
        } catch (e: Exception) {
            // Any malformed response is treated as a failure
        }
        // Reached when "success" is false or parsing threw; no dialog appears if the fragment has
        // no activity.
        activity?.alert {
            title = "Oh no!"
            message = "We're unable to add this to your Saved Perks"
            positiveButton("DISMISS") { it.dismiss() }
        }?.show()
        return false
    }

    inner class SaveToWishlistTask : AsyncTask<Any, Void, HttpClientResponse?>() {
        override fun onPreExecute() {
            loadingFragment()
        }

        /**
         * Expects params[0] as the email and params[1] as the product id, both Strings; anything
         * else throws on the background thread.
         */
        override fun doInBackground(vararg params: Any): HttpClientResponse? {
            val baseUrl = MainApplication.endpoint.toString()
            val result = HttpClientResponse()

            val url = baseUrl + "/v1/members/add_to_wishlist"
            val email = params[0] as String
            val productId = params[1] as String

            val data = "email=" + URLEncoder.encode(email.toLowerCase(), "UTF-8") +
                    "&id=" + URLEncoder.encode(productId, "UTF-8")

            try {
                return HttpClientHelper.doPost(url, data, "application/x-www-form-urlencoded")
            } catch (e: Exception) {
                // The exception message becomes the body, which never parses as the expected JSON,
                // so the failure dialog follows.
                result.responseData = e.message
                return result
            }

        }

        override fun onPostExecute(result: HttpClientResponse?) {
            doneLoadingFragment()
            // The Boolean result is not used here.
            processWishlistResponse(result)
        }

    }

    inner class RemoveFromWishlistTask : AsyncTask<Any, Void, HttpClientResponse?>() {
        override fun onPreExecute() {
            loadingFragment()
        }

        override fun doInBackground(vararg params: Any): HttpClientResponse? {
            val baseUrl = MainApplication.endpoint.toString()
            val result = HttpClientResponse()

            val url = "$baseUrl/v1/members/remove_from_wishlist"
            val email = params[0] as String
            val productId = params[1] as String

            val data = "email=" + URLEncoder.encode(email.toLowerCase(), "UTF-8") +
                    "&id=" + URLEncoder.encode(productId, "UTF-8")

            try {
                return HttpClientHelper.doPost(url, data, "application/x-www-form-urlencoded")
            } catch (e: Exception) {
                result.responseData = e.message
                return result
            }

        }

        /**
         * Runs on the main thread, so the dialog and listener callbacks are safe to touch UI.
         */
        override fun onPostExecute(result: HttpClientResponse?) {
            doneLoadingFragment()
            processWishlistResponse(result)
            // Called with the raw response whether or not removal succeeded, after any failure
            // dialog has been built.
            onResponseReceived(result)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only hosts implementing the interface receive loading and connectivity events.
        if (context is OnFragmentInteractionListener) {
            onFragmentInteractionListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops later task callbacks from reaching a detached host.
        onFragmentInteractionListener = null
    }

    /**
     * Launches a url using self rendering webview
     * @param url
     */
    protected fun launchUrl(url: String) {
        // Does nothing when the host activity cannot take back-stack fragments.
        if (activity is TransactionalFragment) {
            val activity = activity as TransactionalFragment
            activity.addToBackStack(WebViewFragment.newInstance(url))
        }
    }

    fun showOptions(choices: Array<String>, title: String, onOptionSelectedListener: DialogInterface.OnClickListener) {
        // Throws if the fragment is not attached to an activity.
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(title)
        // -1 leaves every choice unchecked; the listener receives the tapped index.
        builder.setSingleChoiceItems(choices, -1, onOptionSelectedListener)
        val dialog = builder.create()
        dialog.show()
    }
}
