package ph.com.telvanix.smac.core.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

/**
 * The button of a step that waits on progress elsewhere (such as a resend countdown). It is an
 * ordinary button, declared by its class name in layouts.
 */
public class ProgressButton extends AppCompatButton {

    public ProgressButton(@NonNull Context context) {
        super(context);
    }

    public ProgressButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
