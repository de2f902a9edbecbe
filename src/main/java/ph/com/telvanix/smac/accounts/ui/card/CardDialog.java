/*
 * Displays one card's details in a dialog: type image and label, name, segmented number, expiry
 * month, member-since month, and a status line when the card has one. The card travels as a
 * Parcelable in the fragment arguments, so the dialog must be created through newInstance.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import org.apache.commons.lang3.time.FastDateFormat;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.data.Card;
import ph.com.telvanix.smac.core.ui.BaseDialog;

public class CardDialog extends BaseDialog {
    private static final String ARG_CARD = "Card";

    public static CardDialog newInstance(@NonNull Card card) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_CARD, card);
        CardDialog dialog = new CardDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accounts_dialog_card, container, false);

        // The close button only dismisses; the dialog reports nothing back.
        view.findViewById(android.R.id.closeButton).setOnClickListener((v) -> dismiss());

        // Missing arguments or a missing card throw NullPointerException instead of showing an
        // empty dialog.
        Card card = Objects.requireNonNull(Objects.requireNonNull(getArguments())
                .getParcelable(ARG_CARD));
        // Type 2 is a Prestige card
        int imgRes = card.getType() == 2
                ? R.drawable.accounts_card_prestige : R.drawable.accounts_card_smac;

        ImageView typeImage = view.findViewById(R.id.type_image);
        typeImage.setImageResource(imgRes);
        // Inactive cards get the image's disabled state.
        typeImage.setEnabled(card.isActive());

        ((TextView) view.findViewById(R.id.name)).setText(card.getNameOnCard());
        ((TextView) view.findViewById(R.id.number)).setText(card.getSegmentedNumber());
        int cardType = card.getType() == 2 ? R.string.accounts_type_prestige : R.string.accounts_type_smac;
        ((TextView) view.findViewById(R.id.type_text)).setText(cardType);

        // Expiry and member-since show as a short month name and a four-digit year. FastDateFormat
        // caches its instances and uses the default locale and time zone.
        FastDateFormat formatter = FastDateFormat.getInstance("MMM yyyy");
        String formatted;
        formatted = formatter.format(card.getExpiry());
        ((TextView) view.findViewById(R.id.thru)).setText(formatted);

        formatted = formatter.format(card.getMemberSince());
        ((TextView) view.findViewById(R.id.since)).setText(formatted);

        TextView status = view.findViewById(R.id.status);
        Integer statusTxt = card.getStatusText();
        // The status line shows only when getStatusText returns a resource id; otherwise it is
        // hidden.
        if (statusTxt == null) {
            status.setVisibility(View.GONE);
        } else {
            status.setText(statusTxt);
            status.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
