package ph.com.telvanix.smac.core.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Base of the app's dialogs: a title-less dialog in the host's dialog theme whose content comes
 * from the subclass's onCreateView.
 */
public class BaseDialog extends AppCompatDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

}
