/*
 * Runs the startup step behind the splash screen and gates the app on the server's content
 * response. Once the activity exists, the fragment observes the view model's response, passes each
 * value to the interaction listener, and calls retry. Retry starts a background thread. That
 * thread loads the page and element tag CSV files into TagMap.mapping, posts to the content
 * endpoint, and compares the server's app_version with the local one. If the server version is not
 * newer, the terms and privacy data go into GlobalData on the UI thread, then the FCM token is
 * fetched and the view model is executed. Otherwise a forced-update panel is shown.
 */
package ph.com.telvanix.sm.smac.ui.splash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.opencsv.CSVReader
import java.io.IOException
import java.text.SimpleDateFormat
import org.jetbrains.anko.alert
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.ElementTag
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.PageTag
import ph.com.telvanix.sm.smac.data.TagMap
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.util.Logger

class SplashFragment : BaseFragment() {

    private lateinit var viewModel: SplashViewModel
    /**
     * Set in onCreateView; the forced-update branch reads it from the UI thread after the network
     * call.
     */
    lateinit var rootView: View
    private lateinit var contentLoadingProgressBar: ProgressBar

    companion object {

        fun newInstance(): SplashFragment {
            return SplashFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_main, container, false)
        contentLoadingProgressBar =
            rootView.findViewById<View>(R.id.content_loading_bar) as ProgressBar
        // The bar spins with no progress value while the background work runs.
        contentLoadingProgressBar.isIndeterminate = true
        val tvVersion = rootView.findViewById<TextView>(R.id.tv_version)
        tvVersion.text = getString(R.string.app_version)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)

        // Each non-null response is passed to the listener together with this fragment; a null
        // value would throw at r!!.
        viewModel.response.observe(viewLifecycleOwner, Observer<Any> { r ->
            this.onFragmentInteractionListener?.onFragmentInteraction(this, r!!)
        })

        retry()
    }


    /**
     * Re-runs the whole sequence, so the CSV rows are loaded again and overwrite the same keys in
     * TagMap.mapping.
     */
    override fun retry() {
        checkUpdates()
    }

    @Throws(IOException::class)
    fun loadPageTags() {
        // Called on the background thread; if the fragment is detached by then, activity!! throws
        // and the caller reports an internet problem.
        val bufferedReader = activity!!.assets.open("SMAC_page_tag.csv").bufferedReader()
        val reader = CSVReader(bufferedReader)
        var nextLine = reader.readNext()

        while (nextLine != null) {
            // Each row needs at least five columns, or indexing throws and the whole check fails.
            // A later row with the same uid replaces the earlier one.
            val pageTag =
                PageTag(nextLine[0], nextLine[1], nextLine[2], nextLine[3], nextLine[4])
            TagMap.mapping[pageTag.uid] = pageTag
            nextLine = reader.readNext()
        }

        reader.close()
        bufferedReader.close()
    }

    @Throws(IOException::class)
    fun loadElementTags() {
        val bufferedReader = activity!!.assets.open("SMAC_element_tag.csv").bufferedReader()
        val reader = CSVReader(bufferedReader)
        var nextLine = reader.readNext()

        while (nextLine != null) {
            // Columns 6 and 7 are skipped, so each row needs at least nine columns. Entries share
            // TagMap.mapping with page tags, so a matching uid overwrites a page tag.
            val elementTag =
                ElementTag(
                    nextLine[0],
                    nextLine[1],
                    nextLine[2],
                    nextLine[3],
                    nextLine[4],
                    nextLine[5],
                    nextLine[8]
                )
            TagMap.mapping[elementTag.uid] = elementTag
            nextLine = reader.readNext()
        }

        reader.close()
        bufferedReader.close()
    }

    private fun checkUpdates() {
        val updateRunnable = Runnable {
            // Any failure here (asset read, HTTP, JSON keys or a short CSV row) ends in
            // onInternetProblem. When success is false, neither branch runs and the splash stays
            // as it is.
            try {
                loadPageTags()
                loadElementTags()
                val immediateContent = "platform=android"
                val formatContent = "application/x-www-form-urlencoded"
                val url = "${MainApplication.endpoint}/v1/content"
                val response = HttpClientHelper.doPost(url, immediateContent, formatContent)
                val immediateContentJson = JSONObject(response.responseData as String)
                if (immediateContentJson.getBoolean("success")) {
                    val data = immediateContentJson.getJSONObject("data")
                    val aver = data.getString("app_version")
                    // A server version above the local one forces an update
                    val currentVersion = compareVersions("5.0", aver)
                    // Example: compareVersions("5.0", "5.1") compares 5 with 5, then 0 with 1, and
                    // returns -1, so the update panel shows. A server value of "5" or "5.0"
                    // returns 0 and startup continues.
                    if (currentVersion >= 0) {
                        // This block runs later on the UI thread, so its exceptions are not caught
                        // by the outer catch. It has its own handler instead.
                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                try {
                                    val tcJson =
                                        immediateContentJson.getJSONObject("data")
                                            .getJSONObject("terms_and_conditions")
                                    val ppJson =
                                        immediateContentJson.getJSONObject("data")
                                            .getJSONObject("privacy_policy")
                                    GlobalData.addData("loaded_tc", tcJson)
                                    GlobalData.addData("loaded_pp", ppJson)
                                    val tcVersion = tcJson.getString("version")
                                    val ppVersion = ppJson.getString("version")
                                    val tcDate = tcJson.getString("release_date")
                                    val ppDate = ppJson.getString("release_date")
                                    // Release dates arrive as "yyyy-MM-dd HH:mm:ss" and are
                                    // rewritten as a full month name, day and year for the
                                    // combined tc_version label.
                                    val myFormat =
                                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    val reFormat =
                                        SimpleDateFormat("MMMM dd, yyyy")
                                    val tcReleaseDate = reFormat.format(myFormat.parse(tcDate))
                                    val ppReleaseDate = reFormat.format(myFormat.parse(ppDate))
                                    // A version such as "v2" becomes "TC V2 PUBLISHED" followed by
                                    // the reformatted date.
                                    val tcDetail = "TC ${tcVersion.toUpperCase()} PUBLISHED $tcReleaseDate"
                                    val ppDetail = "PP ${ppVersion.toUpperCase()} PUBLISHED $ppReleaseDate"
                                    GlobalData.addData("tc_version", "$tcDetail | $ppDetail")
                                    getFcmToken()
                                } catch (e: Exception) {
                                    Logger.logErrorMessage(e.message)
                                    // If parsing fails, the user is told and can still continue.
                                    // tc_version is then not set by this pass, but the loaded_tc
                                    // and loaded_pp entries stay if they were stored before the
                                    // failure.
                                    activity?.alert {
                                        message =
                                            "Error retrieving privacy policy or terms and conditions"
                                        positiveButton("Continue"){
                                            it.dismiss()
                                            getFcmToken()
                                        }
                                        show()
                                    }
                                }
                            }
                        })

                    } else {
                        // Hides the version text and shows the forced-update layout. Its button
                        // opens the store listing, and nothing else moves startup forward.
                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                rootView.findViewById<TextView>(R.id.tv_version).visibility =
                                    View.GONE
                                requireView().findViewById<RelativeLayout>(R.id.force_dialog_layout).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.updateButton).setOnClickListener {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.mci.mysmac.sm")
                                        )
                                    )
                                }
                            }
                        })
                    }
                }
            } catch (e: Exception) {
                onInternetProblem()
            }
        }

        val updateThread = Thread(updateRunnable)
        updateThread.start()
    }

    /**
     * Compares dot-separated parts numerically from left to right. Missing or non-numeric parts
     * count as 0, so "5" equals "5.0" and "5.x" equals "5.0". The first unequal part decides the
     * sign.
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split(".")
        val pb = b.split(".")
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val y = pb.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /**
     * The token is cached in GlobalData, so a retry skips the Firebase call and goes straight to
     * the view model.
     */
    fun getFcmToken() {
        if (GlobalData.getData("fcm_token_key") == null) {
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // If the token request fails, the hosting activity is closed and the view
                        // model is never executed.
                        activity?.finish()
                        return@OnCompleteListener
                    }

                    // A null result is still stored under the key. getData would then return null,
                    // so the next call requests a token again.
                    val token = task.result?.token
                    GlobalData.addData("fcm_token_key", token)
                    // The view model runs with the host activity and an empty string. Its result
                    // arrives through the response observer set up in onActivityCreated.
                    viewModel.execute<Any>(activity, "")
                })
        } else {
            viewModel.execute<Any>(activity, "")
        }
    }
}
