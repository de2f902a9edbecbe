package ph.com.telvanix.sm.smac.ui.util

import android.text.TextUtils
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.util.regex.Matcher
import java.util.regex.Pattern
import ph.com.telvanix.sm.smac.R

/**
 * Utility class to validate [EditText] input
 */
object EditTextValidator {
    val EMAIL_ADDRESS = Pattern.compile(
        "[a-zA-Z0-9\\.\\_\\-]{1,256}" +
                "\\@" +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(" +
                "\\." +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                ")+"
    )!!

    @Suppress("KDocMissingDocumentation")
    val MOBILE_NUMBER = Pattern.compile("(?:\\+?63|0)?(9\\d{9})")!!

    /**
     * Returns true if the input from this view after it has been stripped of spaces and has non-zero length.
     */
    fun isInputNotBlank(editText: EditText, errorMessageIfBlank: String): Boolean {
        // Trimming drops every char up to ' ', including control characters, so "  \t" counts as
        // blank.
        if (editText.text.toString().trim { it <= ' ' }.isEmpty()) {
            editText.error = errorMessageIfBlank
            return false
        }
        return true
    }

    fun isInputNotBlank(editText: EditText, errorMessageIfBlank: String?, errorLayout: TextInputLayout?): Boolean {
        if (editText.text.toString().trim { it <= ' ' }.isEmpty()) {
            // With a null layout, the result is still false but no message is shown.
            errorLayout?.let {
                setError(errorLayout, errorMessageIfBlank)
            }
            return false
        }
        return true
    }

    fun isInputNotBlank(editText: EditText, errorMessageIfBlank: String?, error: TextView): Boolean {
        if (editText.text.toString().trim { it <= ' ' }.isEmpty()) {
            setErrorMessageAndDefaultDrawable(errorMessageIfBlank,error)
            return false
        }
        return true
    }

    fun isValidPhoneNumber(target: String, input: EditText, errorMessageIfNotValid: String,   errorLayout: TextView?): Boolean {
        var isValid: Boolean

        // Stricter than MOBILE_NUMBER: only "09" or "+639" followed by nine digits (11 or 13
        // characters in total). "9123456789" and "639123456789" fail here.
        val PATTERN = "^(09|\\+639)\\d{9}$"
        val pattern = Pattern.compile(PATTERN)
        val matcher = pattern.matcher(target)

        if(!matcher.matches()) {
            isValid =  false
            errorLayout?.let {
                setErrorMessageAndDefaultDrawable(errorMessageIfNotValid,errorLayout)
            }
        }
        else{
            isValid = true
        }
        return isValid
    }


    fun isValidEmail(editText: EditText, errorMessageIfNotValid: String?, errorLayout: TextInputLayout?): Boolean {
        val text = editText.text.toString()
        // Besides the pattern, total length is capped at 50, although the pattern alone allows far
        // longer addresses.
        if (isValidEmail(text) && text.length in 1..50) {
            return true
        }
        errorLayout?.let {
            setError(errorLayout, errorMessageIfNotValid)
        }
        return false
    }

    fun isValidEmail(editText: EditText, errorMessageIfNotValid: String?, errorLayout: TextView): Boolean {
        val text = editText.text.toString()
        if (isValidEmail(text) && text.length in 1..50) {
            return true
        }
        setErrorMessageAndDefaultDrawable(errorMessageIfNotValid,errorLayout)
        return false
    }

    /**
     * Returns true if the input from this [EditText] is a valid mobile number.
     */
    fun isValidMobile(editText: EditText, errorMessageIfNotValid: String?): Boolean {
        // The overload below already sets the error on a mismatch. Setting it again here repeats
        // the same message.
        if (isValidPhoneNumber(editText.text.toString(), editText, errorMessageIfNotValid)) {
            return true
        }
        editText.error = errorMessageIfNotValid
        return false
    }

    /**
     * Returns true if the input from this [EditText] is a valid phone number.
     */
    fun isValidPhoneNumber(target: String, input: EditText, errorMessageIfNotValid: String?): Boolean {
        val matcher = MOBILE_NUMBER.matcher(target)
        if (matcher.matches()) {
            return true
        }

        input.error = errorMessageIfNotValid
        return false
    }

    /**
     * Returns true if this text is not empty and matches the email pattern.
     */
    fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && EMAIL_ADDRESS.matcher(target).matches()
    }

    /**
     * Returns true if the input from this view matches the password conditions.
     */
    fun isValidPassword(editText: EditText, errorLayout: TextView): Boolean {
        if (isValidPassword(editText.text.toString())) {
            return true
        }

        setErrorMessageAndDefaultDrawable("6 characters or longer with at least one number or special character (@.-_)",errorLayout)
        return false
    }

    /**
     * Returns true if the input from this view has non-zero length.
     * @param text the [EditText] to check.
     * @param error the error that is displayed if text is empty.
     */
    fun isNotEmpty(text: EditText, error: String): Boolean {
        // Unlike isInputNotBlank, nothing is trimmed, so whitespace-only text counts as not empty.
        val isEmpty = TextUtils.isEmpty(text.text)
        if (isEmpty) {
            text.error = error
        }
        return !isEmpty
    }

    /**
     * Returns true if this text matches the password conditions:
     * - 6 to 30 characters without whitespace, with at least one letter
     *   and at least one number or symbol
     * - otherwise, 6 to 30 characters that either start with a number
     *   or do not match the alphanumeric-start pattern
     */
    private fun isValidPassword(password: String): Boolean {
        var pattern: Pattern
        var matcher: Matcher
        val PASSWORD_PATTERN =
            "^(?=.*[a-zA-Z])(?=.*[0-9@#\$%^&+=!])(?=\\S+\$).{6,30}\$"
        // at least one letter and one number or symbol
        pattern = Pattern.compile(PASSWORD_PATTERN)
        matcher = pattern.matcher(password)
        val firstTesResult = matcher.matches()
        if (firstTesResult) {
            return firstTesResult
        } else if (password.length >= 6 && password.length <= 30) {
            val PASSWORD_PATTERN2 = "^[0-9].{5,29}\$"
            // starts with a number
            pattern = Pattern.compile(PASSWORD_PATTERN2)
            matcher = pattern.matcher(password)
            val secondTesResult = matcher.matches()
            if (secondTesResult) {
                return secondTesResult
            }
            val PASSWORD_PATTERN3 = "^[a-zA-Z0-9].{5,29}\$"
            // starts with a letter or number
            pattern = Pattern.compile(PASSWORD_PATTERN3)
            matcher = pattern.matcher(password)
            val thirdTestResult: Boolean = matcher.matches()
            // Returns the negation of the third match.
            return !thirdTestResult
        }
        return false
    }

    /**
     * Sets this [TextInputLayout] error message, default error drawable, and default text alignment.
     * @param error the error that will be displayed on this [TextInputLayout]
     * @param isTextCentered true if the error text should be centered
     */
    fun setError(textInputLayout: TextInputLayout, error: CharSequence?, isTextCentered: Boolean = true) {
        textInputLayout.error = error
        // A null error disables the error area and leaves the error view untouched.
        if (error == null) {
            textInputLayout.isErrorEnabled = false
            return
        }

        // if error is not null then error view will not be null
        val errorView = textInputLayout.findViewById<TextView>(R.id.textinput_error)
        setErrorMessageAndDefaultDrawable(error,errorView,isTextCentered)
    }

    fun setErrorMessageAndDefaultDrawable(error: CharSequence?, errorView: TextView, isCentered: Boolean = true) {
        // Resource id 0 removes the start drawable, so clearing the message also clears the icon.
        errorView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (error == null) 0 else R.drawable.ic_error, 0, 0, 0
        )
        errorView.compoundDrawablePadding = errorView.resources.getDimensionPixelSize(R.dimen.space_small)
        // Uncentered text is start-aligned but stays vertically centered beside the icon.
        errorView.gravity = if (isCentered) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
        errorView.text = error
    }
}
