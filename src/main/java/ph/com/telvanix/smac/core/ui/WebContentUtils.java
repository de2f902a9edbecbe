/*
 * Builds the consent message from string resources with the facility name filled in, then turns
 * the terms-and-conditions and privacy-policy phrases inside it into tappable links. Each link
 * opens WebContentActivity with its address as the Intent data.
 */
package ph.com.telvanix.smac.core.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.R;

public final class WebContentUtils
{
    public static void setupConsentView(@NonNull TextView consentView, @StringRes int facilityRes)
    {
        Context context = consentView.getContext();
        String originalMessage = context.getString(R.string.msg_consent,  context.getString(facilityRes));
        SpannableString message = new SpannableString(originalMessage);

        // The phrase is searched in the formatted string, so both link texts must appear verbatim
        // in msg_consent after formatting.
        setLink(originalMessage, context.getString(R.string.link_consent_tc), message,
                AppController.getTermsAndConditionsUri());
        setLink(originalMessage, context.getString(R.string.link_consent_pp), message,
                AppController.getPrivacyPolicyUri());

        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        consentView.setMovementMethod(LinkMovementMethod.getInstance());
        consentView.setText(message);
    }

    public static void setLink(@NonNull String message, @NonNull String textToLink, @NonNull Spannable span,
                               @NonNull Uri link)
    {
        // Only the first occurrence is linked. If textToLink is absent, start is -1 and the span
        // range is out of bounds, so callers must pass text contained in message.
        int start = message.indexOf(textToLink), end = start + textToLink.length();
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view)
            {
                Intent intent = new Intent(view.getContext(), WebContentActivity.class);
                intent.setData(link);
                // A span's onClick bypasses the view's own click handling, so the click sound and
                // accessibility event are sent here by hand.
                view.playSoundEffect(SoundEffectConstants.CLICK);
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                view.getContext().startActivity(intent);
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    private WebContentUtils() {}
}
