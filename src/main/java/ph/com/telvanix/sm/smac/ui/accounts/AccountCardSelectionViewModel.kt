/*
 * Declares a view model that adds nothing to AccountsViewModel and inherits all of its behaviour.
 */
package ph.com.telvanix.sm.smac.ui.accounts

class AccountCardSelectionViewModel : AccountsViewModel() {
}
