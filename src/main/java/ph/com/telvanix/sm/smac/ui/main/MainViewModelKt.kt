/*
 * Command keys that MainViewModel.execute matches against its first argument.
 */
package ph.com.telvanix.sm.smac.ui.main

const val GET_ACC: String = "get_acc"

const val LOAD_SECTIONS: String = "load_section"
