/*
 * Text transformation and watcher that display every digit as X in a monospace font while the
 * stored text keeps its digits. getTransformation attaches a SettingsObserver span that follows
 * the system show-password setting; onTextChanged marks freshly typed characters with a Visible
 * span that removes itself after 1.5 seconds. CardNumberCharSequence reads the live text and
 * reveals a digit only when the setting allows it and the digit lies in the current selection or
 * under a Visible span. Losing focus removes every Visible span, so all digits mask at once.
 */
package ph.com.telvanix.smac.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.GetChars;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.UpdateLayout;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ArrayUtils;

public class DigitMasker implements TransformationMethod, TextWatcher
{

    @Override
    public CharSequence getTransformation(CharSequence source, View view)
    {
        if (source instanceof Spannable)
        {
            Spannable spannable = (Spannable) source;

            // Each call replaces observers left from earlier calls and unregisters them, so one
            // observer per text listens for setting changes.
            SettingsObserver[] observers = spannable.getSpans(0, spannable.length(), SettingsObserver.class);
            for (SettingsObserver observer : observers)
            {
                spannable.removeSpan(observer);
                view.getContext().getContentResolver().unregisterContentObserver(observer);
            }

            SpannableUtils.removeVisibleSpans(spannable);
            // A zero-length span at 0 marks the text without covering characters; canUnmask finds
            // it by searching the whole text.
            spannable.setSpan(new SettingsObserver(view.getContext()), 0, 0, Spanned.SPAN_POINT_POINT);
        }

        // Monospace gives X and every digit the same width, so revealing or masking a digit does
        // not shift the rest of the line.
        if (view instanceof TextView)
            ((TextView) view).setTypeface(Typeface.MONOSPACE);

        // The wrapper reads the source on every access, so later edits and span changes show
        // without a new transformation.
        return new CardNumberCharSequence(source);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        if (!(text instanceof Spannable)) return;

        Spannable spannable = (Spannable) text;

        // Deletions add nothing; an insertion first clears older Visible spans, so only the latest
        // input is revealed.
        if (lengthAfter > 0)
        {
            SpannableUtils.removeVisibleSpans(spannable);
            if (SpannableUtils.canUnmask(spannable))
            {
                // Example: typing one digit at offset 4 gives start 4 and lengthAfter 1, so only
                // the character at 4 shows until the span's timer removes it.
                spannable.setSpan(new Visible(spannable), start, lengthAfter + start,
                                  Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void onFocusChanged(View view, CharSequence text, boolean focused, int direction, Rect previouslyFocusedRect)
    {
        if (!focused && text instanceof Spannable)
        {
            // Leaving the field masks everything at once instead of waiting for pending timers.
            SpannableUtils.removeVisibleSpans((Spannable) text);
        }
    }

    @Override public void afterTextChanged(Editable s) {}
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


    private static class CardNumberCharSequence implements CharSequence, GetChars
    {
        private static final char MASK = 'X';

        private final CharSequence mSource;

        public CardNumberCharSequence(CharSequence source)
        {
            mSource = source;
        }

        @Override
        public int length()
        {
            return mSource.length();
        }

        @Override
        public char charAt(int index)
        {
            // Non-digits pass through. A digit shows only when the setting allows it and it lies
            // in the selection or under a Visible span; otherwise, and always for text without
            // spans, it becomes X.
            char c = mSource.charAt(index);
            if (!Character.isDigit(c)) return c;
            if (mSource instanceof Spanned)
            {
                Spanned spanned = (Spanned) mSource;
                boolean canUnmask = SpannableUtils.canUnmask(spanned);
                if (!canUnmask) return MASK;

                int start = Selection.getSelectionStart(spanned);
                int end = Selection.getSelectionEnd(spanned);
                boolean contains = (start <= index && index < end);
                if (contains) return c;

                Visible[] spans = spanned.getSpans(index, index + 1, Visible.class);
                return ArrayUtils.isEmpty(spans) ? MASK : c;
            }
            return MASK;
        }

        @Override
        public CharSequence subSequence(int start, int end)
        {
            // Built through getChars, so subSequence and toString apply the same masking as
            // charAt.
            char[] dData = new char[end - start];
            getChars(start, end, dData, 0);
            return new String(dData);
        }

        @NonNull
        @Override
        public String toString()
        {
            return subSequence(0, length()).toString();
        }

        @Override
        public void getChars(int start, int end, char[] dest, final int destOffset)
        {
            TextUtils.getChars(mSource, start, end, dest, destOffset);
            // All digits are masked first; the selection and Visible ranges are then copied again
            // from the source over the mask, restoring their digits.
            maskAllDigits(dest, destOffset, destOffset + (end - start));
            if (mSource instanceof Spannable)
            {
                Spanned spanned = (Spanned) mSource;
                boolean canUnmask = SpannableUtils.canUnmask(spanned);
                if (!canUnmask) return;

                unmaskSelection(dest, start, end, destOffset);
                unmaskVisible(dest, start, end, destOffset);
            }
        }

        private static void maskAllDigits(char[] dest, int start, int end)
        {
            for (int i = start; i < end; ++i)
            {
                if (Character.isDigit(dest[i]))
                    dest[i] = MASK;
            }
        }

        private void unmaskSelection(char[] dest, int start, int end, int final_destOffset)
        {
            Spanned spanned = (Spanned) mSource;

            int selection_start = Selection.getSelectionStart(spanned);
            int selection_end = Selection.getSelectionEnd(spanned);
            // The selection is clipped to the requested range; e.g. selection 2..6 with a request
            // for 4..10 copies source 4..6 to dest at destOffset through destOffset + 2.
            selection_start = Math.max(selection_start, start);
            selection_end = Math.min(selection_end, end);
            if (selection_start < selection_end)
            {
                int selection_dest = final_destOffset + (selection_start - start);
                TextUtils.getChars(mSource, selection_start, selection_end, dest, selection_dest);
            }
        }

        private void unmaskVisible(char[] dest, int start, int end, int destOffset)
        {
            Spanned spanned = (Spanned) mSource;

            int next = start, vstart, vend;
            final int begin = start;
            // Walks from one Visible span boundary to the next; a piece under a Visible span is
            // copied back from the source, any other piece keeps its mask.
            for (; next < end; start = next)
            {
                next = spanned.nextSpanTransition(start, end, Visible.class);
                Visible[] spans = spanned.getSpans(start, next, Visible.class);
                if (!ArrayUtils.isEmpty(spans))
                {
                    Visible visible = spans[0];
                    vstart = Math.max(spanned.getSpanStart(visible), start);
                    vend = Math.min(spanned.getSpanEnd(visible), end);

                    // begin keeps the original start because start moves each pass; e.g. request
                    // 3..9 with a Visible span at 5..7 copies source 5..7 into dest from
                    // destOffset + 2.
                    TextUtils.getChars(mSource, vstart, vend, dest, vstart - begin + destOffset);
                }
            }
        }
    }

    private static class SpannableUtils
    {
        private static void removeVisibleSpans(Spannable spannable)
        {
            Visible[] visibles = spannable.getSpans(0, spannable.length(), Visible.class);
            for (Visible visible : visibles)
            {
                spannable.removeSpan(visible);
            }
        }

        private static boolean canUnmask(Spanned spanned)
        {
            SettingsObserver[] observers = spanned.getSpans(0, spanned.length(), SettingsObserver.class);
            // Only the first observer span is consulted; with none, nothing is unmasked.
            return !ArrayUtils.isEmpty(observers) && observers[0].canShowPassword();
        }
    }

    /**
     * Span object indicating that the password characters for the attached text span
     * should be visible.
     */
    private static class Visible implements UpdateLayout, Runnable
    {
        private static final Handler sHandler = new Handler(Looper.getMainLooper());

        private final Spannable mText;

        public Visible(Spannable text)
        {
            mText = text;

            // Starts a 1.5 second countdown on the main looper, after which run detaches the span
            // and its characters mask again; as an UpdateLayout span, adding or removing it
            // refreshes the layout.
            sHandler.postDelayed(this, 1500);
        }

        @Override
        public void run()
        {
            mText.removeSpan(this);
        }
    }

    /**
     * NoCopySpan keeps this observer from being copied along with the text into other spannables.
     */
    private static class SettingsObserver extends ContentObserver implements NoCopySpan
    {
        private static final Handler sHandler = new Handler(Looper.getMainLooper());

        private boolean mShowPassword;

        private final WeakReference<ContentResolver> mResolver;

        public SettingsObserver(Context context)
        {
            super(sHandler);

            mResolver = new WeakReference<>(context.getContentResolver());
            context.getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, this);

            // Posts an onChange to the main-thread handler to read the initial value; until it
            // runs, mShowPassword is false and digits stay masked.
            dispatchChange(true, Settings.System.CONTENT_URI);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            ContentResolver resolver = mResolver.get();
            if (resolver != null)
            {
                // A missing setting counts as 1, so digits can show unless the option is off; any
                // positive value means on.
                mShowPassword = Settings.System.getInt(resolver, Settings.System.TEXT_SHOW_PASSWORD, 1) > 0;
            }
        }

        public boolean canShowPassword()
        {
            return mShowPassword;
        }
    }
}
