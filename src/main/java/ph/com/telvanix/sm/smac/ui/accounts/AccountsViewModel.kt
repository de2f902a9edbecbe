/*
 * Base view model for account screens; its execute hook only returns null.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import ph.com.telvanix.sm.smac.ui.base.BaseViewModel

open class AccountsViewModel : BaseViewModel() {

    override fun <T> execute(vararg params: Any?): T? {
        return null
    }
}
