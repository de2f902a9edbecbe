package ph.com.telvanix.smac.core.utils;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;

public final class UiUtils
{
    /**
     * Options for an activity start that scales the new activity up from the given view's bounds.
     *
     * @param source the view the animation starts from; null gives no options (default animation)
     */
    @Nullable
    public static Bundle makeScaleUpAnimation(@Nullable View source)
    {
        if (source == null)
            return null;

        return ActivityOptionsCompat.makeScaleUpAnimation(source, 0, 0, source.getWidth(), source.getHeight())
                .toBundle();
    }

    private UiUtils() {}
}
