/*
 * A registration step that has the user confirm a one-time code sent to the member's mobile
 * number. The shared MainApplication.importantApiResult must hold a MemberDetails, because both
 * requests read the mobile and card numbers from it. Resend, Continue and the other-way button
 * each check connectivity first, then call viewModel.generateOtp or viewModel.validateOtp. The
 * results come back through onResponseReceived, and actionCode tells which request was sent last.
 * A 30-second CountDownTimer keeps Resend disabled between sends, and resends stop after three.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails
import ph.com.telvanix.sm.smac.ui.util.Logger
import ph.com.telvanix.sm.smac.ui.widgets.PinEntryEditText

/**
 * A simple [Fragment] subclass.
 */
open class OtpFragment : RegisterFragment() {

    /**
     * Compared case-insensitively in the try-other-way handler: "aa" reports "otherWay" to the
     * listener, "ba" or "bs" opens the hotline dialog, and any other value does nothing. It is
     * also passed to the listener when validation succeeds.
     */
    var flow = "AA"
    /**
     * Set just before each request, 1 for generate and 0 for validate; onResponseReceived acts on
     * the reply only while this is 0.
     */
    var actionCode: Int = 0
    /**
     * Set to 0, 1 or 2 by the resend, continue and try-other-way handlers.
     */
    private var action = 0
    /**
     * Counts generateOtp calls only; the first code shown on screen does not go through
     * generateOtp. Three resends are allowed, and the fourth click is refused.
     */
    private var tries: Int = 0
    /**
     * Counts failed validation replies; from the third onward, the fallback message tells the user
     * to resend.
     */
    var wrongInput: Int = 0
    /**
     * Captured before any timer greys the button, so onFinish can restore the original color;
     * onFinish unwraps it with !!.
     */
    private var defaultResendTextColor: Int? = null
    private var resendTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_otp, container, false)
    }

    override fun onDestroyView() {
        // The timer callbacks dereference view!!, so they must not fire after the view is gone.
        resendTimer?.cancel()
        resendTimer = null
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run before runResendTimer, because the tick handler overwrites the color with
        // LTGRAY.
        defaultResendTextColor = view!!.findViewById<TextView>(R.id.resend_code_button)?.currentTextColor

        //set resend code events
        view!!.findViewById<TextView>(R.id.resend_code_button)?.setOnClickListener {
            setErrorMessageAndDefaultDrawable(null, view!!.findViewById(R.id.error_pin_code))

            // Example: after three resends tries is 3, so the next click greys Resend, disables
            // Continue, shows the error icon and sends no request.
            if (tries >= 3) {
                view!!.findViewById<TextView>(R.id.resend_code_button)?.setTextColor(Color.LTGRAY)
                view!!.findViewById<TextView>(R.id.btn_continue)?.isEnabled = false
                view!!.findViewById<ImageView>(R.id.show_retry_error)?.visibility = View.VISIBLE

                return@setOnClickListener
            }

            action = 0
            if (!hasInternetConnectivity()) {
                onInternetProblem()
                return@setOnClickListener
            }

            //generate otp
            generateOtp()
            // Stays disabled until the timer's onFinish re-enables it 30 seconds later.
            view!!.findViewById<TextView>(R.id.resend_code_button)?.isEnabled = false
            runResendTimer()
        }

        //set invisible error icon
        view!!.findViewById<ImageView>(R.id.show_retry_error)?.visibility = View.INVISIBLE
        // Tapping the icon shows a bubble explaining the retry limit.
        view!!.findViewById<ImageView>(R.id.show_retry_error)?.setOnClickListener(TooltipListener())

        //set action on continue button
        view!!.findViewById<TextView>(R.id.btn_continue)?.setOnClickListener {
            action = 1
            if (!hasInternetConnectivity()) {
                onInternetProblem()
                return@setOnClickListener
            }

            //validate otp
            validateOtp()
        }

        //set action on try other way
        view!!.findViewById<TextView>(R.id.try_otherway_button)?.setOnClickListener {

            action = 2
            if (!hasInternetConnectivity()) {
                onInternetProblem()
                return@setOnClickListener
            }

            // Connectivity was already checked above, so the else branch here only runs if the
            // connection drops in between.
            if (flow.equals("aa", true)) {
                if (hasInternetConnectivity()) onFragmentInteractionListener?.onFragmentInteraction(
                    this,
                    "otherWay"
                )
                else onInternetProblem()

            } else if (flow.equals("ba", true) || flow.equals("bs", true)) {
                //call hotline
                showHotline()
            }
        }

        // Continue is enabled only while the field holds at least 6 characters.
        view!!
            .findViewById<PinEntryEditText>(R.id.digit_code_input)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val input = view!!
                        .findViewById<PinEntryEditText>(R.id.digit_code_input)
                        ?.text
                        ?.toString()

                    //enable continue
                    view!!.findViewById<TextView>(R.id.btn_continue)?.isEnabled =
                            input != null && input.length >= 6
                }
            })

        //disable button on start
        view!!.findViewById<TextView>(R.id.btn_continue)?.isEnabled = false

        //get data of member
        if (MainApplication.importantApiResult is MemberDetails) {
            // Only a MemberDetails result sets up the screen; otherwise the mobile label stays
            // unset and no timer starts.
            val member: MemberDetails = MainApplication.importantApiResult as MemberDetails
            // Without a mobile number, the screen falls through to the try-other-way logic, with
            // the same connectivity check and flow routing.
            if (member.mobileNumber == null || member.mobileNumber!!.isEmpty()) {
                view!!.findViewById<TextView>(R.id.try_otherway_button)?.performClick()
            } else {
                try {
                    // Example: "9171234567" shows the fixed masked prefix plus "67". A
                    // one-character number makes substring throw, and the catch sends the user the
                    // other way.
                    val mobile = "+63XXXXXXXX" + member.mobileNumber!!.substring(
                        member.mobileNumber!!.length - 2
                    )
                    view!!.findViewById<TextView>(R.id.label3)?.text = mobile

                    // The first code is treated as already sent, so only the resend cooldown
                    // starts here.
                    runResendTimer()
                } catch (ex: Exception) {
                    view!!.findViewById<TextView>(R.id.try_otherway_button)?.performClick()
                }

            }
        }
    }

    private fun runResendTimer() {
        view!!.findViewById<TextView>(R.id.resend_code_button)?.isEnabled = false

        resendTimer?.cancel()
        // 30 seconds with 1-second ticks. Integer division shows whole seconds, for example 29400
        // ms becomes "Resend code (29)".
        resendTimer = object : CountDownTimer((30 * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                try {
                    view!!.findViewById<TextView>(R.id.resend_code_button)?.setTextColor(Color.LTGRAY)
                    val count = millisUntilFinished / 1000
                    view!!.findViewById<TextView>(R.id.resend_code_button)?.text = "Resend code ($count)"
                } catch (ex: Exception) {
                    Logger.logErrorMessage(ex.message)
                }

            }

            override fun onFinish() {
                view!!.findViewById<TextView>(R.id.resend_code_button)?.setTextColor(defaultResendTextColor!!)
                view!!.findViewById<TextView>(R.id.resend_code_button)?.text =
                    getString(R.string.accounts_action_resend_code)
                view!!.findViewById<TextView>(R.id.resend_code_button)?.isEnabled = true
            }
        }.start()

    }

    /**
     * Writes otpMethod onto the shared member object. The cast requires importantApiResult to be a
     * MemberDetails and throws otherwise.
     */
    private fun generateOtp() {
        tries++

        //show loading
        loadingFragment()

        actionCode = 1

        //generate otp
        val member: MemberDetails = MainApplication.importantApiResult as MemberDetails
        member.otpMethod = "mobile"
        viewModel.generateOtp(member.mobileNumber, member.cardNumber)

    }


    @SuppressLint("SetTextI18n")
    private fun validateOtp() {

        val input = view!!.findViewById<PinEntryEditText>(R.id.digit_code_input)?.text?.toString()
        // Anything shorter than 6 characters, including empty or null, shows an error and sends
        // nothing.
        if (input == null || input.isEmpty() || input.length < 6) {
            setErrorMessageAndDefaultDrawable(
                "Pincode is required",
                view!!.findViewById(R.id.error_pin_code),
                true
            )
            return
        }

        //show loading
        loadingFragment()

        //set action code
        actionCode = 0

        //validate otp
        val member: MemberDetails = MainApplication.importantApiResult as MemberDetails
        // The argument order differs from generateOtp: code, card number, mobile number.
        viewModel.validateOtp(input, member.cardNumber, member.mobileNumber)

    }

    /**
     * Display call hotline fragment
     */
    private fun showHotline() {
        CallHotlineFragment().show(childFragmentManager, "callhotline")
    }

    override fun onResponseReceived(data: Any?) {
        // Loading is dismissed first, so every exit path below leaves the screen usable.
        doneLoadingFragment()

        try {
            // A non-String payload or invalid JSON throws, and the catch below handles it.
            val json = JSONObject(data as String)

            if (actionCode == 0) {
                val message = json.optString("MessageText")
                // Any case of "success" anywhere in MessageText counts as success.
                if (message.contains("success", true)) {
                    onFragmentInteractionListener!!.onFragmentInteraction(this, flow)
                } else {
                    // getString throws if MessageCode is absent, which ends up as the system-error
                    // dialog.
                    val code = json.getString("MessageCode")
                    // Server text registered in GlobalData for the code takes priority. Otherwise
                    // the first and second failures get the retry message and the third onward
                    // gets the resend message.
                    wrongInput++
                    setErrorMessageAndDefaultDrawable(
                        if (GlobalData.hasData(code)) GlobalData.getData(code) as String else if (wrongInput < 3) "Oops! You entered an invalid OTP. Please try again." else "Oops! You’ve entered the wrong code 3 times. Please click Resend Code to generate a new OTP.",
                        view!!.findViewById(R.id.error_pin_code)
                    )
                }
            }
        } catch (ex: Exception) {
            // The connectivity check decides whether the failure is shown as a server error or as
            // a network problem.
            if (hasInternetConnectivity()) {
                onFragmentInteractionListener?.onSystemError(
                    "System Error",
                    "There was an error processing your request. The server might be down or did not respond properly."
                )
            } else {
                onInternetProblem()
            }
        }

    }

    /**
     * Builds the popup lazily on first tap and reuses it afterwards; a tap while it is already
     * showing is ignored.
     */
    private inner class TooltipListener : View.OnClickListener {

        internal var tooltip: PopupWindow? = null
        internal var dismissTooltip: Runnable? = null

        override fun onClick(v: View) {
            if (tooltip == null) {
                tooltip = makeTooltip(v.context)
            }
            if (!tooltip!!.isShowing) {
                showTooltip(v)
            }
        }

        @SuppressLint("InflateParams")
        private fun makeTooltip(ctx: Context): PopupWindow {
            // Prefers text registered in GlobalData under that key and falls back to the string
            // resource.
            val errorText = (if (GlobalData.hasData("ERROR-400-07")
            ) GlobalData.getData("ERROR-400-07") as String else activity?.getString(R.string.accounts_error_otp))

            val layout = View.inflate(ctx, R.layout.bubble_tip, null)
            (layout.findViewById<TextView>(android.R.id.message)).text = errorText
            // Measured up front so that showTooltip can read measuredWidth and measuredHeight
            // before the popup is ever displayed.
            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

            val tooltip = PopupWindow(ctx)
            tooltip.contentView = layout
            // -2 is WRAP_CONTENT, so the popup sizes to the measured bubble layout.
            tooltip.width = -2
            tooltip.height = -2
            // A transparent background leaves only the bubble layout visible.
            tooltip.setBackgroundDrawable(ColorDrawable(0x00000000))
            tooltip.isTouchable = true
            tooltip.isOutsideTouchable = true
            return tooltip
        }

        private fun showTooltip(anchor: View) {
            // Hide the tip in 5 seconds.
            anchor.removeCallbacks(dismissTooltip)

            val contentView = tooltip!!.contentView
            // Centers horizontally, for example anchor 40 wide and bubble 200 wide gives an x
            // offset of -80. The y offset lifts the bubble above the anchor, for example anchor 40
            // high and bubble 60 high gives -100.
            val popupX = (anchor.measuredWidth - contentView.measuredWidth) / 2
            val popupY = -anchor.measuredHeight - contentView.measuredHeight
            tooltip!!.showAsDropDown(anchor, popupX, popupY)

            // Created once and reused, so removeCallbacks receives the same Runnable instance that
            // was posted.
            if (dismissTooltip == null) dismissTooltip = Runnable { tooltip!!.dismiss() }

            anchor.postDelayed(dismissTooltip, 5000)
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): OtpFragment {
            return OtpFragment()
        }
    }
}
