/*
 * Shows a bubble-shaped popup tooltip above the clicked view and hides it again after five
 * seconds. The popup is built on the first click and reused, and a click while it is showing does
 * nothing. Each show centres the bubble over the view, moves its arrow toward the view, and
 * re-arms a single reusable dismiss callback.
 */
package ph.com.telvanix.smac.accounts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.daasuu.bl.BubbleLayout;

public class TooltipPopper implements View.OnClickListener {

    private final CharSequence mTooltipText;

    private PopupWindow mTooltipWindow;
    private Runnable mDismissTooltip;

    public TooltipPopper(@NonNull CharSequence tooltipText) {
        mTooltipText = tooltipText;
    }

    @Override
    public void onClick(View v) {
        if (mTooltipWindow == null) {
            mTooltipWindow = makeTooltip(v.getContext(), mTooltipText);
        }
        if (!mTooltipWindow.isShowing()) {
            showTooltip(v);
        }
    }

    private static PopupWindow makeTooltip(Context context, CharSequence text) {
        @SuppressLint("InflateParams")
        View rootView = View.inflate(context, R.layout.accounts_stub_tooltip, null);
        TextView message = rootView.findViewById(android.R.id.message);
        message.setText(text);
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        PopupWindow window = new PopupWindow(context);
        window.setContentView(rootView);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        return window;
    }

    private void showTooltip(View click) {
        click.removeCallbacks(mDismissTooltip);

        BubbleLayout tooltipView = (BubbleLayout) mTooltipWindow.getContentView();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6,
                click.getResources().getDisplayMetrics());
        // Example: a 100 px view, a 200 px bubble and a 20 px arrow give (100 + 200 - 20) / 2 =
        // 140, less the view's right padding and 6 dp.
        float arrowPosition = (
                click.getMeasuredWidth() + tooltipView.getMeasuredWidth() -
                tooltipView.getArrowWidth()
        ) / 2.0f - click.getPaddingRight() - px;
        tooltipView.setArrowPosition(arrowPosition);

        // showAsDropDown places the popup below the anchor. With a 48 px view and a 60 px bubble,
        // an offset of -108 puts the bubble just above the view, and xOffset centres it.
        int xOffset = (click.getMeasuredWidth() - tooltipView.getMeasuredWidth()) / 2;
        int yOffset = -(click.getMeasuredHeight() + tooltipView.getMeasuredHeight());
        mTooltipWindow.showAsDropDown(click, xOffset, yOffset);

        // The same Runnable is kept so that removeCallbacks at the start of the next show finds
        // and cancels the earlier pending dismiss.
        if (mDismissTooltip == null) {
            mDismissTooltip = mTooltipWindow::dismiss;
        }
        click.postDelayed(mDismissTooltip, 5000L);
    }
}
