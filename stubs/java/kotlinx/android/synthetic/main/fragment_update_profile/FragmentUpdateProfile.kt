// Stand-in for the Kotlin Android Extensions synthetics of layout fragment_update_profile (kotlinx.android.synthetic.main.fragment_update_profile.*),
// whose compiler plugin needs Gradle and Kotlin 1.7 or older: the view accessors UpdateProfileFragment.kt uses, as extension
// properties on its Fragment over findViewById with R.id of the same name, typed with the view class the code uses.
@file:JvmName("FragmentUpdateProfileSynthetics")

package kotlinx.android.synthetic.main.fragment_update_profile

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import ph.com.telvanix.sm.smac.R

val Fragment.account_card_spinner: Spinner get() = requireView().findViewById(R.id.account_card_spinner)
val Fragment.btn_submit: TextView get() = requireView().findViewById(R.id.btn_submit)
val Fragment.email_address: EditText get() = requireView().findViewById(R.id.email_address)
val Fragment.email_address_in: TextView get() = requireView().findViewById(R.id.email_address_in)
val Fragment.mob: EditText get() = requireView().findViewById(R.id.mob)
val Fragment.mobile_input_error: TextView get() = requireView().findViewById(R.id.mobile_input_error)
val Fragment.first_name: EditText get() = requireView().findViewById(R.id.first_name)
val Fragment.first_name_in: TextInputLayout get() = requireView().findViewById(R.id.first_name_in)
val Fragment.other_brgy_input: EditText get() = requireView().findViewById(R.id.other_brgy_input)
val Fragment.other_brgy_input_layout: TextView get() = requireView().findViewById(R.id.other_brgy_input_layout)
