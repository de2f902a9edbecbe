/*
 * Lets the logged-in member pick one of their cards and block it after a confirmation dialog and a
 * security checkpoint screen. Cards come from saved state when present, otherwise from an
 * account-data request. A successful reply replaces the account's cards and updates the logged-in
 * account, while a network failure on that request falls back to the cards already stored on the
 * account. Confirming the dialog opens TransactionCheckpointActivity, and an OK result sends the
 * block request for the selected card. A successful block, or a client error saying the card is
 * already blocked, sends an email notification and shows CardBlockedDialog, whose buttons either
 * reload the cards or go to the main screen.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Objects;

import ph.com.telvanix.smac.accounts.EmailNotificationSender;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.AccountDataRequestParams;
import ph.com.telvanix.smac.accounts.api.model.AccountDataResponse;
import ph.com.telvanix.smac.accounts.api.model.card.CardBlockRequestParams;
import ph.com.telvanix.smac.accounts.ui.security.TransactionCheckpointActivity;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.Card;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciApiActivity;
import ph.com.telvanix.smac.core.utils.ThrowableUtils;

public class CardBlockActivity extends BaseMciApiActivity<BaseMciResponse> implements
        AdapterView.OnItemSelectedListener,
        CardBlockConfirmDialog.Listener,
        CardBlockedDialog.Listener
{
    private static final          String TAG                   = "smac_CardBlockA";
    /**
     * This is an optional card number from the launching intent, used only to preselect the
     * matching card.
     */
    public static final @NonNull String EXTRA_CARD_NUMBER     = "smac.extra.CARD_NUMBER";
    /**
     * Only the card-list request carries this tag and the block request is untagged, so
     * handleNetworkError uses it to tell the two apart.
     */
    private static final         int    TAG_RETRIEVE_CARDS    = 108;
    private static final @NonNull String SS_CARDS              = "smac.state.CARDS";
    /**
     * This is the request code for TransactionCheckpointActivity; onActivityResult passes every
     * other code to the base class.
     */
    private static final         int    REQ_CONFIRM_CARD_BLOCK = 188;
    // Members
    private SmacAccountService mAccountService;
    private SmacAccount        mAccount;
    /**
     * Holds the cards shown in the selector. It stays null until loaded and is saved across
     * recreation, so a restored screen skips the request.
     */
    private ArrayList<Card>    mRetrievedCards;
    private CardAdapter        mCardAdapter;
    private Spinner            mCardSelector;
    private Button             mBlockButton;

    public CardBlockActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        mAccountService = AppController.getApiService(SmacAccountService.class);
        mAccount = requireLoggedInAccount();
        setContentView(R.layout.accounts_activity_card_block);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
        populateViews(savedState);
    }

    private void setupViews() {
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        mCardAdapter = new CardAdapter(this);
        mCardSelector = findViewById(R.id.selector_card);
        mCardSelector.setAdapter(mCardAdapter);
        mCardSelector.setOnItemSelectedListener(this);
        // Keeps the dropdown as wide as the spinner itself: with left 16 and right 336, the
        // dropdown width becomes 320.
        mCardSelector.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) -> {
                    mCardSelector.setDropDownWidth(r - l);
                }
        );
        mBlockButton = findViewById(R.id.btn_block);

        mBlockButton.setOnClickListener((view) -> confirmBlockCard());
    }

    private void populateViews(@Nullable Bundle savedState) {
        if (savedState != null) {
            mRetrievedCards = savedState.getParcelableArrayList(SS_CARDS);
        }

        // A restored list fills the adapter without a request. The cards are fetched only when
        // nothing was saved or the saved list was null.
        if (mRetrievedCards == null) {
            retrieveCards();
        } else {
            mCardAdapter.addAll(mRetrievedCards);
            selectDefaultCard();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This may store null when the cards were never loaded, which makes populateViews fetch
        // them again after recreation.
        outState.putParcelableArrayList(SS_CARDS, mRetrievedCards);
    }

    private Card getCard() {
        // Returns the card selected in the spinner at call time; blockCard and onCardBlocked both
        // rely on the selection as it stands when they run.
        return (Card) mCardSelector.getSelectedItem();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // With at most one card, the selector is locked and given the disabled background. The
        // drawable's own padding is copied onto the spinner so its content keeps the inset that
        // background defines.
        if (mCardAdapter.getCount() <= 1) {
            // Disable for single card
            mCardSelector.setEnabled(false);
            Drawable d = ContextCompat.getDrawable(this, R.drawable.spinner_bg_boxed_disabled);
            mCardSelector.setBackground(d);
            Rect pad = new Rect();
            Objects.requireNonNull(d).getPadding(pad);
            mCardSelector.setPadding(pad.left, pad.top, pad.right, pad.bottom);
        }
        // A null status text means the card can be blocked; otherwise the button is disabled and
        // shows that status text as its label.
        Integer statusText = mCardAdapter.getItem(pos).getStatusText();
        if (statusText == null) {
            // Can block the selected card
            view.setEnabled(true);
            mBlockButton.setEnabled(true);
            mBlockButton.setText(R.string.accounts_action_block_card);
        } else {
            // Cannot block the selected card
            view.setEnabled(false);
            mBlockButton.setEnabled(false);
            mBlockButton.setText(statusText);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    private void retrieveCards() {
        MciApiCall<AccountDataResponse> call
                = mAccountService.getAccountData(new AccountDataRequestParams(mAccount.getEmail()));
        call.setTag(TAG_RETRIEVE_CARDS);
        enqueueCall(call);
    }

    private void confirmBlockCard() {
        // The dialog reports the member's choice back through onBlockCardConfirmed.
        CardBlockConfirmDialog.newInstance().show(getSupportFragmentManager(), null);
    }

    @Override
    public void onBlockCardConfirmed() {
        Intent intent = new Intent(this, TransactionCheckpointActivity.class);
        startActivityForResult(intent, REQ_CONFIRM_CARD_BLOCK);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, @Nullable Intent data) {
        if (reqCode == REQ_CONFIRM_CARD_BLOCK) {
            if (resCode == RESULT_OK) {
                // The block request is posted to the button's queue, so it starts after
                // onActivityResult returns; a cancelled checkpoint sends nothing.
                mBlockButton.post(this::blockCard);
            }
        } else {
            super.onActivityResult(reqCode, resCode, data);
        }
    }

    private void blockCard() {
        // Blocks whichever card is selected at the moment this runs.
        CardBlockRequestParams params = new CardBlockRequestParams(mAccount.getEmail(), getCard().getNumber());
        enqueueCall(mAccountService.blockCard(params));
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call, @NonNull BaseMciResponse result) {
        // Replies are told apart by type: only the card-list request returns AccountDataResponse,
        // so any other success is the block reply.
        if (result instanceof AccountDataResponse) {
            onAccountDataReceived(((AccountDataResponse) result));
        } else {
            onCardBlocked();
        }
    }

    @Override
    protected void handleClientError(@NonNull MciApiCall call, @NonNull BaseMciResponse result) {
        // The message code is compared by content, and any other client error gets the base
        // class's handling.
        if ("SMACAPI-1007".contentEquals(result.getMessageCode())) {
            // Card is already blocked
            onCardBlocked();
        } else {
            super.handleClientError(call, result);
        }
    }

    @Override
    protected void handleNetworkError(@NonNull MciApiCall<? extends BaseMciResponse> call, @NonNull ThrowableUtils.Result result) {
        if (call.getTag() == TAG_RETRIEVE_CARDS) {
            // When the card list cannot be fetched, the cards already stored on the account are
            // shown instead; network errors on the block request go to the base class.
            loadCardsFromAccount();
            selectDefaultCard();
        } else {
            super.handleNetworkError(call, result);
        }
    }

    private void onAccountDataReceived(AccountDataResponse response) {
        // Builds a new account with the fetched cards and stores it as the logged-in account, so
        // the change outlives this screen.
        mAccount = mAccount.newBuilder().cards(response.getCards()).build();
        updateLoggedInAccount(mAccount);
        loadCardsFromAccount();
        selectDefaultCard();
    }

    private void loadCardsFromAccount() {
        mCardAdapter.clear();
        mCardAdapter.addAll(mAccount.getCards());
        // Copies the cards into the saved list, which lets selectDefaultCard and
        // onSaveInstanceState work after a network fallback too.
        mRetrievedCards = new ArrayList<>(mAccount.getCards());
    }

    /**
     * Selects the card passed in the intent as the default selection.
     */
    private void selectDefaultCard() {
        String cardNumber = getIntent().getStringExtra(EXTRA_CARD_NUMBER);
        // Without the extra, the spinner keeps its default selection. With an extra that matches
        // no card, the loop ends without changing the selection.
        if (TextUtils.isEmpty(cardNumber)) {
            Log.w(TAG, "No default Card Number passed");
            return;
        }
        // This needs mRetrievedCards filled; every caller loads it first.
        int itemCount = mRetrievedCards.size();

        Card card;
        for (int i = 0; i < itemCount; i++) {
            card = mRetrievedCards.get(i);
            if (card.getNumber().contentEquals(cardNumber)) {
                mCardSelector.setSelection(i);
                break;
            }
        }
    }

    private void onCardBlocked() {
        // The notification email uses the first name and number of the card selected now.
        EmailNotificationSender.sendCardBlockedNotification(
                this, mAccount.getEmail(), getCard().getFirstName(), getCard().getNumber());
        CardBlockedDialog.newInstance(mAccount.getEmail())
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public void onBlockMoreCards() {
        // Fetches the cards again, so the adapter shows their updated statuses after the block.
        retrieveCards();
    }

    @Override
    public void onReturnToAccount() {
        AppController.goToMainScreen(this);
    }

    /**
     * Layout resource 0 is never used, because both view methods inflate their own row layout.
     */
    private static class CardAdapter extends ArrayAdapter<Card> {
        public CardAdapter(Context context) {
            super(context, 0, new ArrayList<>());
        }

        @Override
        @NonNull
        public Card getItem(int pos) {
            // Narrows the nullable base result so callers can use the item directly; a null item
            // throws NullPointerException.
            return Objects.requireNonNull(super.getItem(pos));
        }

        @Override
        public long getItemId(int pos) {
            // The card number parsed as a long serves as the row id behind hasStableIds. A number
            // with non-digits, or too long for a long, throws NumberFormatException.
            return Long.parseLong(getItem(pos).getNumber());
        }

        @NonNull
        @Override
        public View getView(int pos, @Nullable View cv, @NonNull ViewGroup parent) {
            // The closed spinner reuses the dropdown row and hides its type text, status and
            // checkmark, leaving only the image, name and number.
            View view = getDropDownView(pos, cv, parent);
            // Hide a bunch of extra info
            view.findViewById(R.id.type_text).setVisibility(View.GONE);
            view.findViewById(R.id.status).setVisibility(View.GONE);
            view.findViewById(R.id.checkmark).setVisibility(View.GONE);
            return view;
        }

        @Override
        public View getDropDownView(int pos, @Nullable View cv, @NonNull ViewGroup parent) {
            View view = cv;
            // Recycled rows are rebound in full, including status visibility and enabled state, so
            // nothing carries over from the previous card.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.accounts_item_card_block, parent, false);
            }
            Card card = getItem(pos);
            // Type 2 is a Prestige card
            int imgRes = card.getType() == 2
                    ? R.drawable.accounts_card_prestige : R.drawable.accounts_card_smac;
            ((ImageView) view.findViewById(R.id.type_image)).setImageResource(imgRes);
            ((TextView) view.findViewById(R.id.name)).setText(card.getNameOnCard());
            ((TextView) view.findViewById(R.id.number)).setText(card.getSegmentedNumber());
            int cardType = card.getType() == 2 ? R.string.accounts_type_prestige : R.string.accounts_type_smac;
            ((TextView) view.findViewById(R.id.type_text)).setText(cardType);

            TextView status = view.findViewById(R.id.status);
            Integer statusTxt = card.getStatusText();
            if (statusTxt == null) {
                status.setVisibility(View.GONE);
            } else {
                status.setText(statusTxt);
                status.setVisibility(View.VISIBLE);
            }
            // Disable inactive
            view.setEnabled(isEnabled(pos));

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Inactive cards cannot be picked from the dropdown.
            return getItem(position).isActive();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row instead of treating every
            // row as enabled.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from card numbers, which stay with the same card across reloads.
            return true;
        }
    }
}
