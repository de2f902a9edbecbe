// Stand-in for the Kotlin Android Extensions synthetics of layout fragment_add_password (kotlinx.android.synthetic.main.fragment_add_password.*),
// whose compiler plugin needs Gradle and Kotlin 1.7 or older: the view accessors AddPasswordFragment.kt uses, as extension
// properties on its Fragment over findViewById with R.id of the same name, typed with the view class the code uses.
@file:JvmName("FragmentAddPasswordSynthetics")

package kotlinx.android.synthetic.main.fragment_add_password

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import ph.com.telvanix.sm.smac.R

val Fragment.continue_button: View get() = requireView().findViewById(R.id.continue_button)
val Fragment.textinput_login_email: EditText get() = requireView().findViewById(R.id.textinput_login_email)
val Fragment.textinput_mobile: EditText get() = requireView().findViewById(R.id.textinput_mobile)
val Fragment.textinput_password: EditText get() = requireView().findViewById(R.id.textinput_password)
val Fragment.textinput_confirm_password: EditText get() = requireView().findViewById(R.id.textinput_confirm_password)
val Fragment.email_address_in: TextView get() = requireView().findViewById(R.id.email_address_in)
val Fragment.mob_in: TextView get() = requireView().findViewById(R.id.mob_in)
val Fragment.inputLayout_password: TextView get() = requireView().findViewById(R.id.inputLayout_password)
val Fragment.inputLayout_confirm_password: TextView get() = requireView().findViewById(R.id.inputLayout_confirm_password)
val Fragment.label1: TextView get() = requireView().findViewById(R.id.label1)
val Fragment.i_agree_check: TextView get() = requireView().findViewById(R.id.i_agree_check)
val Fragment.show_password: ImageView get() = requireView().findViewById(R.id.show_password)
val Fragment.show_confirm_password: ImageView get() = requireView().findViewById(R.id.show_confirm_password)
