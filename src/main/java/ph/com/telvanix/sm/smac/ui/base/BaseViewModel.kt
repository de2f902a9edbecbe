/*
 * Abstract ViewModel that implements CommandInterface and exposes a MutableLiveData response
 * holding values of any type.
 */
package ph.com.telvanix.sm.smac.ui.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ph.com.telvanix.sm.smac.httpclient.CommandInterface

abstract class BaseViewModel: ViewModel(), CommandInterface{

    lateinit var response: MutableLiveData<Any>

    init {
        if (!::response.isInitialized) {
            response = MutableLiveData()
        }
    }
}
