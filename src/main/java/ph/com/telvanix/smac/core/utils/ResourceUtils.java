/*
 * Returns the platform's own close-button string id when the system has one, and this module's
 * action_close string otherwise.
 */
package ph.com.telvanix.smac.core.utils;

import android.content.res.Resources;

import androidx.annotation.StringRes;

import ph.com.telvanix.smac.core.R;

public final class ResourceUtils
{
    @StringRes
    public static int getCloseButtonText()
    {
        // get the resource id from system
        int id = Resources.getSystem().getIdentifier("close_button_text", "string", "android");

        // default
        return id == 0 ? R.string.action_close : id;
    }

    private ResourceUtils() {}
}
