// Stand-in for anko-commons' alert(...) builder function (anko is not served here): runs the block on an
// AlertBuilder over a real android.app.AlertDialog and returns the builder (callers call show() inside or after).
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply { init() }
