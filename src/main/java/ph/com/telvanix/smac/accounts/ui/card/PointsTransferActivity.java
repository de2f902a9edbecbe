/*
 * Runs a points transfer from one of the logged-in account's cards to another card. Cards come
 * from saved state or an account-data call, fill a spinner, and the card passed as an extra is
 * preselected; blocked cards lock the form. Transferring takes two server calls in order. First a
 * verification call returns the destination's name on card, which must match the typed name before
 * TransactionCheckpointActivity is launched. Only when that activity returns RESULT_OK is the
 * transfer call sent. Responses are routed by type, and the dialogs report back through
 * PointsDialogListener.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import ph.com.telvanix.smac.accounts.AmountFormatter;
import ph.com.telvanix.smac.accounts.AmountKeyListener;
import ph.com.telvanix.smac.accounts.EmailNotificationSender;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.AccountDataRequestParams;
import ph.com.telvanix.smac.accounts.api.model.AccountDataResponse;
import ph.com.telvanix.smac.accounts.api.model.card.PointsTransferRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.PointsTransferVerRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.PointsTransferVerResponse;
import ph.com.telvanix.smac.accounts.ui.security.TransactionCheckpointActivity;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.Card;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciFormActivity;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;
import ph.com.telvanix.smac.core.utils.ThrowableUtils;
import ph.com.telvanix.smac.core.utils.TitleCaseFormatter;

public class PointsTransferActivity extends BaseMciFormActivity<BaseMciResponse>
            implements AdapterView.OnItemSelectedListener, PointsDialogListener {

   /**
    * Intent extra holding the source card number to preselect; it is compared against each card's
    * getNumber().
    */
   public static final String EXTRA_CARD_NUMBER = "sm.extra.CARD_NUMBER";

   private static final String TAG = "smac_PointsTransferA";

   /**
    * Bundle key under which the fetched card list is kept across recreation, so rotating does not
    * refetch.
    */
   private static final String SS_CARDS = "sm.state.CARDS";
   /**
    * Set on the account-data call so handleNetworkError can send card-fetch failures to the base
    * handling and keep the timeout dialog for verify and transfer calls.
    */
   private static final int TAG_RETRIEVE_CARDS = 108;

   /**
    * Request code for the checkpoint screen; onActivityResult passes any other code to super.
    */
   private static final int REQ_CONFIRM_POINTS_TRANSFER = 12;

   private SmacAccountService mAccountService;

   /**
    * Locale-aware parser for the amount field, shared by validation and by getTransferAmount so
    * both read the text the same way.
    */
   private DecimalFormat mAmountFormat;

   private Spinner mSourceCardSelector;
   private EditText mDestCardNameInput;
   private EditText mDestCardNumberInput;
   private EditText mAmountInput;
   private Button mTransferButton;

   private SmacAccount mAccount;

   /**
    * Same cards as the adapter, in the same order; selectDefaultCard indexes it as spinner
    * positions, and it is null until cards arrive.
    */
   private ArrayList<Card> mRetrievedCards;

   private CardAdapter mCardAdapter;

   public PointsTransferActivity() {
      super(TAG);
   }

   @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      mAccountService = AppController.getApiService(SmacAccountService.class);

      mAccount = requireLoggedInAccount();

      // Default-locale number format switched to BigDecimal parsing, so grouped input such as
      // "1,250" in a comma-grouping locale parses to 1250 with no floating-point rounding.
      mAmountFormat = (DecimalFormat) NumberFormat.getNumberInstance();
      mAmountFormat.setParseBigDecimal(true);

      setContentView(R.layout.accounts_activity_points_transfer);

      setToolbar(R.id.toolbar);
      setProgressIndicator(R.id.overlay_throbber);

      setupViews();

      populateViews(savedInstanceState);
   }

   private void setupViews() {
      Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

      mCardAdapter = new CardAdapter(this);

      mSourceCardSelector = findViewById(R.id.selector_source_card);
      mSourceCardSelector.setAdapter(mCardAdapter);
      mSourceCardSelector.setOnItemSelectedListener(this);

      mDestCardNameInput = findAndSetupInputField(R.id.input_card_name);
      TitleCaseFormatter.attachTo(mDestCardNameInput);

      mDestCardNumberInput = findAndSetupCardNumberField(R.id.input_card_number);

      int maxAmountDigits = getResources().getInteger(R.integer.accounts_max_amount_digits);

      mAmountInput = findAndSetupInputField(R.id.input_amount);
      mAmountInput.setKeyListener(AmountKeyListener.newInstance(maxAmountDigits));
      mAmountInput.addTextChangedListener(new AmountFormatter());

      mTransferButton = findViewById(R.id.btn_transfer);
      mTransferButton.setOnClickListener(v -> verifyPointsTransfer());

      // Debug builds only: a long press on the card-name layout copies the selected source card
      // into the destination fields, and returning false leaves the long click unconsumed.
      if (AppController.isInDebugMode()) {
         findViewById(R.id.inputLayout_card_name).setOnLongClickListener(v -> {
            mDestCardNameInput.setText(getSourceCard().getNameOnCard());
            mDestCardNumberInput.setText(getSourceCard().getNumber());
            return false;
         });
      }
   }

   /**
    * Restored cards go straight into the adapter; otherwise, or if none were saved before the
    * fetch ended, the cards are fetched and the adapter is filled on success.
    */
   private void populateViews(@Nullable Bundle savedInstanceState) {
      if (savedInstanceState != null) {
         mRetrievedCards = savedInstanceState.getParcelableArrayList(SS_CARDS);
      }
      if (mRetrievedCards == null) {
         retrieveCards();
      } else {
         mCardAdapter.addAll(mRetrievedCards);
         selectDefaultCard();
      }
   }

   @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
      super.onSaveInstanceState(outState);

      // May store null when the fetch had not finished, which makes populateViews fetch again.
      outState.putParcelableArrayList(SS_CARDS, mRetrievedCards);
   }

   /**
    * Strips separators from the typed number, so verification and transfer are sent digits only.
    */
   private String getDestinationCardNumber() {
      return DataUtils.extractDigits(getText(mDestCardNumberInput));
   }

   private Card getSourceCard() {
      return (Card) mSourceCardSelector.getSelectedItem();
   }

   /**
    * Only called after checkTransferAmount has accepted the same text; it returns the full
    * BigDecimal, fraction included.
    */
   private BigDecimal getTransferAmount() {
      try {
         return (BigDecimal) mAmountFormat.parse(getText(mAmountInput));
      } catch (ParseException p) {
         // Should be successfully parsed at this point.
         throw new IllegalStateException(p);
      }
   }

   /**
    * Called for each selection, including the first one the spinner makes after the adapter is
    * filled, so the form state always follows the selected card.
    */
   @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
      // If there is only a single card, disable the spinner.
      if (mCardAdapter.getCount() <= 1) {
         // With one card or none there is nothing to choose, so the spinner is locked and shown
         // with the disabled background, its padding copied from that drawable's own insets.
         mSourceCardSelector.setEnabled(false);

         Drawable background = ContextCompat.getDrawable(this, R.drawable.spinner_bg_boxed_disabled);
         mSourceCardSelector.setBackground(background);
         Rect backgroundPadding = new Rect();
         Objects.requireNonNull(background).getPadding(backgroundPadding);
         mSourceCardSelector.setPadding(backgroundPadding.left, backgroundPadding.top,
                     backgroundPadding.right, backgroundPadding.bottom);
      }

      // A blocked card (adapter isEnabled false) disables every input and the button, and the
      // button then shows that card's status text instead of the action label.
      boolean canTransferPoints = mCardAdapter.isEnabled(position);

      v.setEnabled(canTransferPoints);

      mDestCardNameInput.setEnabled(canTransferPoints);
      mDestCardNumberInput.setEnabled(canTransferPoints);
      mAmountInput.setEnabled(canTransferPoints);

      mTransferButton.setEnabled(canTransferPoints);

      if (canTransferPoints) {
         mTransferButton.setText(R.string.accounts_action_transfer_points);
      } else {
         // Relies on blocked cards always having a status text; requireNonNull throws otherwise.
         int transferButtonTextId = Objects.requireNonNull(mCardAdapter.getItem(position).getStatusText());
         mTransferButton.setText(transferButtonTextId);
      }
   }

   private void retrieveCards() {
      MciApiCall<AccountDataResponse> call = mAccountService.getAccountData(
                  new AccountDataRequestParams(mAccount.getEmail()));
      call.setTag(TAG_RETRIEVE_CARDS);
      enqueueCall(call);
   }

   /**
    * Checks in order: blank, not a valid card number, then equal to the selected source card's
    * number. Only the first failure is reported, and null means valid.
    */
   private Integer checkDestinationCardNumber(CharSequence value) {
      if (StringUtils.isBlank(value)) return R.string.error_card_number_required;
      if (!DataUtils.isValidCardNumber(value)) return R.string.error_card_number_invalid;
      if (getSourceCard().getNumber().contentEquals(value)) return R.string.accounts_error_source_dest_same;
      return null;
   }

   private static Integer checkDestinationCardName(CharSequence value) {
      if (StringUtils.isBlank(value)) return R.string.error_card_name_required;
      return null;
   }

   /**
    * Order of checks: blank, below the configured minimum, above the source card's balance. The
    * minimum compares intValue(), which drops the fraction, so with a minimum of 10 the input
    * "9.9" gives 9 and fails. The balance check compares the exact BigDecimal. parse(String) reads
    * from the start, so only text with no leading number reaches the invalid-points case.
    */
   private Integer checkTransferAmount(CharSequence value) {
      if (StringUtils.isBlank(value)) return R.string.accounts_error_points_required;
      try {
         int minAmount = getResources().getInteger(R.integer.accounts_min_amount);

         BigDecimal amount = (BigDecimal) mAmountFormat.parse(value.toString());

         if (amount.intValue() < minAmount) return R.string.accounts_error_points_too_few;

         Card sourceCard = getSourceCard();
         if (sourceCard.getCurrentPointsBalance().compareTo(amount) < 0)
            return R.string.accounts_error_points_too_much;
      } catch (ParseException p) {
         return R.string.accounts_error_points_invalid;
      }
      return null;
   }

   /**
    * Returns true when the field has an error, after showing or clearing that field's error
    * message; fields other than the three inputs are only cleared.
    */
   @Override protected boolean checkInput(EditText editText) {
      String value = getText(editText);
      Integer errorStringResId = null;

      if (editText == mDestCardNameInput) errorStringResId = checkDestinationCardName(value);
      else if (editText == mDestCardNumberInput) errorStringResId = checkDestinationCardNumber(value);
      else if (editText == mAmountInput) errorStringResId = checkTransferAmount(value);

      if (errorStringResId == null) {
         setError(editText, null);
         return false;
      }

      setError(editText, getString(errorStringResId));
      return true;
   }

   /**
    * An invalid field returns true, which tells the caller the editor action was handled.
    */
   @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      return checkInput((EditText) v);
   }

   /**
    * Validates all three fields at once so every error shows together. Error fields are collected
    * in screen order: name, number, amount.
    */
   private void verifyPointsTransfer() {
      String destName = getText(mDestCardNameInput);
      String destNumber = getDestinationCardNumber();
      String amountStr = getText(mAmountInput);

      List<EditText> errorFields = new ArrayList<>(3);
      Integer errorStringResId = checkDestinationCardName(destName);
      if (errorStringResId == null) setError(mDestCardNameInput, null);
      else {
         setError(mDestCardNameInput, getString(errorStringResId));
         errorFields.add(mDestCardNameInput);
      }

      errorStringResId = checkDestinationCardNumber(destNumber);
      if (errorStringResId == null) setError(mDestCardNumberInput, null);
      else {
         setError(mDestCardNumberInput, getString(errorStringResId));
         errorFields.add(mDestCardNumberInput);
      }

      errorStringResId = checkTransferAmount(amountStr);
      if (errorStringResId == null) setError(mAmountInput, null);
      else {
         setError(mAmountInput, getString(errorStringResId));
         errorFields.add(mAmountInput);
      }

      View currentFocus = getCurrentFocus();

      // The amount is checked here but not sent; verification only needs the email and the two
      // card numbers.
      if (errorFields.isEmpty()) {
         if (currentFocus instanceof EditText) SoftKeyboard.hide((EditText) currentFocus);

         String sourceCardNumber = ((Card) mSourceCardSelector.getSelectedItem()).getNumber();

         PointsTransferVerRequestParams params = new PointsTransferVerRequestParams(
                     mAccount.getEmail(), sourceCardNumber, destNumber);
         enqueueCall(mAccountService.verifyPointsTransfer(params));
      } else if (!errorFields.contains(currentFocus)) {
         EditText errorField = errorFields.get(0);
         SoftKeyboard.show(errorField);
      }
   }

   /**
    * The checkpoint screen's result decides whether the transfer call is sent; see
    * onActivityResult.
    */
   private void confirmPointsTransfer() {
      Intent intent = new Intent(this, TransactionCheckpointActivity.class);
      startActivityForResult(intent, REQ_CONFIRM_POINTS_TRANSFER);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
      if (requestCode == REQ_CONFIRM_POINTS_TRANSFER) {
         if (resultCode == RESULT_OK) {
            // Posted to the button's queue so the transfer call is queued after onActivityResult
            // returns, not inside it.
            mTransferButton.post(this::transferPoints);
         }
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   /**
    * Reads the fields again, so they must be unchanged since verification; getTransferAmount
    * throws if the amount text no longer parses.
    */
   private void transferPoints() {
      String sourceCardNumber = getSourceCard().getNumber();
      String destCardNumber = getDestinationCardNumber();
      BigDecimal amountInIntegerPoints = getTransferAmount();

      PointsTransferRequestParams params = new PointsTransferRequestParams(mAccount.getEmail(),
                  sourceCardNumber, destCardNumber, amountInIntegerPoints);
      enqueueCall(mAccountService.transferPoints(params));
   }

   /**
    * Routed by response type; any type other than account data or verification is treated as the
    * transfer response.
    */
   @Override protected void handleSuccess(@NonNull MciApiCall call, @NonNull BaseMciResponse r) {
      if (r instanceof AccountDataResponse) onAccountDataReceived((AccountDataResponse) r);
      else if (r instanceof PointsTransferVerResponse) onVerified((PointsTransferVerResponse) r);
      else onPointsTransferred();
   }

   /**
    * Card-fetch errors use the base handling; verification and transfer errors first check for
    * known message codes.
    */
   @Override protected void handleClientError(@NonNull MciApiCall call, @NonNull BaseMciResponse r) {
      if (r instanceof AccountDataResponse) super.handleClientError(call, r);
      else if (r instanceof PointsTransferVerResponse) onVerificationFailed(call, r);
      else onPointsTransferFailed(call, r);
   }

   @Override protected void handleNetworkError(@NonNull MciApiCall<? extends BaseMciResponse> call,
                                               @NonNull ThrowableUtils.Result result) {
      // For verify and transfer calls, a socket timeout, or a message containing "Connection timed
      // out", shows the timeout dialog instead of the generic error.
      if (call.getTag() == TAG_RETRIEVE_CARDS) super.handleNetworkError(call, result);
      else {
         Throwable cause = result.getCause();

         if (cause instanceof SocketTimeoutException
                     || StringUtils.containsIgnoreCase(cause.getMessage(), "Connection timed out")) {
            PointsTransferTimeoutDialog dialog = PointsTransferTimeoutDialog.newInstance();
            dialog.show(getSupportFragmentManager(), null);
         } else {
            super.handleNetworkError(call, result);
         }
      }
   }

   /**
    * Stores a rebuilt account with the fresh cards as the logged-in account, then refills the
    * spinner and applies the preselected card.
    */
   private void onAccountDataReceived(AccountDataResponse response) {
      mAccount = mAccount.newBuilder().cards(response.getCards()).build();

      updateLoggedInAccount(mAccount);

      loadCardsFromAccount();
      selectDefaultCard();
   }

   private void loadCardsFromAccount() {
      mCardAdapter.clear();
      mCardAdapter.addAll(mAccount.getCards());

      // Copied so the saved list does not share the account's list.
      mRetrievedCards = new ArrayList<>(mAccount.getCards());
   }

   /**
    * If no extra was passed, or no card matches it, the spinner keeps its current selection, which
    * is the first card after a refill.
    */
   private void selectDefaultCard() {
      String passedCardNumber = getIntent().getStringExtra(EXTRA_CARD_NUMBER);
      if (TextUtils.isEmpty(passedCardNumber)) {
         Log.w(TAG, "No default Card Number passed");
         return;
      }

      int cardCount = mRetrievedCards.size();
      for (int i = 0; i < cardCount; i++) {
         Card card = mRetrievedCards.get(i);
         if (card.getNumber().contentEquals(passedCardNumber)) {
            mSourceCardSelector.setSelection(i);
            break;
         }
      }
   }

   /**
    * Names match ignoring case, so "card holder" typed against "CARD HOLDER" from the server
    * passes; a mismatch flags both destination fields with the same message.
    */
   private void onVerified(PointsTransferVerResponse response) {
      if (getText(mDestCardNameInput).equalsIgnoreCase(response.getDestinationNameOnCard())) {
         confirmPointsTransfer();
      } else {
         mDestCardNameInput.selectAll();
         mDestCardNumberInput.selectAll();

         String errorMsg = getString(R.string.accounts_error_name_number_mismatch);

         setError(mDestCardNameInput, errorMsg);
         setError(mDestCardNumberInput, errorMsg);

         SoftKeyboard.show(mDestCardNameInput);
      }
   }

   /**
    * For the two message codes listed, the server's error text goes on both destination fields;
    * any other code gets the base client-error handling.
    */
   private void onVerificationFailed(MciApiCall call, BaseMciResponse r) {
      if ("SMACAPI-2031".contentEquals(r.getMessageCode())
                  || "SMACAPI-2033".contentEquals(r.getMessageCode())) {
         mDestCardNameInput.selectAll();
         mDestCardNumberInput.selectAll();

         CharSequence errorMsg = getErrorText(r);
         setError(mDestCardNameInput, errorMsg);
         setError(mDestCardNumberInput, errorMsg);

         SoftKeyboard.show(mDestCardNameInput);
      } else {
         super.handleClientError(call, r);
      }
   }

   /**
    * Sends the notification email, then shows the success dialog, both built from the current
    * field values and the selected source card.
    */
   private void onPointsTransferred() {
      EmailNotificationSender.sendPointsTransferredEmail(this, getSourceCard(), getText(mDestCardNameInput),
                  getText(mDestCardNumberInput), getTransferAmount(), mAccount.getEmail());

      PointsTransferredDialog dialog = PointsTransferredDialog.newInstance(getTransferAmount(),
                  getText(mDestCardNameInput));
      dialog.show(getSupportFragmentManager(), null);
   }

   private void onPointsTransferFailed(MciApiCall call, BaseMciResponse r) {
      // This one message code is shown as the too-many-points error on the amount field; any other
      // code gets the base handling.
      if ("SMACAPI-2028".contentEquals(r.getMessageCode())) {
         mAmountInput.selectAll();
         setError(mAmountInput, getString(R.string.accounts_error_points_too_much));
         SoftKeyboard.show(mAmountInput);
      } else {
         super.handleClientError(call, r);
      }
   }

   /**
    * Refetches the cards so balances reflect the transfer, and clears the destination and amount
    * fields.
    */
   @Override public void onTransferMorePoints() {
      retrieveCards();
      mDestCardNameInput.setText("");
      mDestCardNumberInput.setText("");
      mAmountInput.setText("");
   }

   @Override public void onReturnToProfile() {
      AppController.goToMainScreen(this);
   }

   @Override public void onNothingSelected(AdapterView<?> adapterView) {
      // Nothing to do
   }

   /**
    * Spinner adapter that draws each card with its image, name, segmented number, balance and
    * status, and disables blocked cards.
    */
   private static class CardAdapter extends ArrayAdapter<Card> {

      public CardAdapter(Context context) {
         // Resource id 0 is never inflated by the base class because getView inflates its own row
         // layout.
         super(context, 0, new ArrayList<>());
      }

      @Override
      @NonNull
      public Card getItem(int position) {
         return Objects.requireNonNull(super.getItem(position));
      }

      /**
       * The id is the card number parsed as a long, so numbers must be all digits and fit in a
       * long or this throws NumberFormatException; this is what makes hasStableIds true.
       */
      @Override public long getItemId(int position) {
         return Long.parseLong(getItem(position).getNumber());
      }

      @Override
      @NonNull
      public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
         // A recycled row is reused and every field is set again below, so no value from the
         // previous card stays on screen.
         if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.accounts_item_card_points_transfer, parent, false);
         }

         Card card = getItem(position);

         int cardImageId;
         if (card.getType() == 2) {
            cardImageId = R.drawable.accounts_card_prestige;
         } else {
            cardImageId = R.drawable.accounts_card_smac;
         }
         ((ImageView) convertView.findViewById(R.id.type_image)).setImageResource(cardImageId);
         ((TextView) convertView.findViewById(R.id.name)).setText(card.getNameOnCard());
         ((TextView) convertView.findViewById(R.id.number)).setText(card.getSegmentedNumber());

         BigDecimal pointsBalance = card.getCurrentPointsBalance();
         Resources resources = getContext().getResources();
         String pointsBalanceString;
         // The balance is shown as a whole number; any value whose intValue() is 0, such as 0.5,
         // uses the zero-points string.
         if (pointsBalance.intValue() == 0) {
            pointsBalanceString = resources.getString(R.string.accounts_quantity_points_zero);
         } else {
            pointsBalanceString = resources.getString(R.string.accounts_quantity_points, pointsBalance.intValue());
         }
         ((TextView) convertView.findViewById(R.id.balance)).setText(pointsBalanceString);

         TextView statusView = convertView.findViewById(R.id.status);
         // Cards with no status text hide the status line; blocked cards show their status here
         // too.
         Integer statusTextId = card.getStatusText();
         if (statusTextId == null) {
            statusView.setVisibility(View.GONE);
         } else {
            statusView.setText(statusTextId);
            statusView.setVisibility(View.VISIBLE);
         }

         return convertView;
      }

      @Override
      public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
         View view = getView(position, convertView, parent);
         // Blocked rows look disabled in the dropdown, matching isEnabled.
         view.setEnabled(isEnabled(position));

         int paddingDims = getContext().getResources().getDimensionPixelSize(R.dimen.space_small);
         view.setPaddingRelative(0, paddingDims, paddingDims, paddingDims);

         return view;
      }

      @Override public boolean isEnabled(int position) {
         return !getItem(position).isBlocked();
      }

      /**
       * Returning false makes the spinner ask isEnabled for each row, so blocked cards cannot be
       * picked from the dropdown.
       */
      @Override public boolean areAllItemsEnabled() {
         return false;
      }

      @Override public boolean hasStableIds() {
         return true;
      }
   }
}
