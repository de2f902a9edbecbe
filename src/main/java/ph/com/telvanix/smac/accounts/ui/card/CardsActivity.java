/*
 * Shows the logged-in account's cards in a list and refreshes them from the account service.
 * onCreate sets up the service, the account, the layout and the list. onPostCreate then enqueues
 * the account-data call. On success, the account's cards are replaced, the updated account is
 * stored and the adapter is refilled; on a network error, the adapter is refilled with the cards
 * already held. The add-card menu item opens the add screen, an OK result triggers another fetch,
 * and tapping a row opens a dialog for that card.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.AccountDataRequestParams;
import ph.com.telvanix.smac.accounts.api.model.AccountDataResponse;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.data.Card;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciApiActivity;
import ph.com.telvanix.smac.core.utils.ThrowableUtils;

/**
 * Lists user's cards and enables card management features.
 */
public class CardsActivity extends BaseMciApiActivity<AccountDataResponse>
    implements AdapterView.OnItemClickListener {

  private static final String TAG = "smac_CardsA";

  /**
   * Request code that marks results from the add-card screen in onActivityResult.
   */
  private static final int REQ_ADD_CARD = 0xAC;

  private SmacAccountService mAccountService;
  private CardAdapter mCardAdapter;
  /**
   * Local copy of the logged-in account; replaced with a rebuilt copy whenever fresh cards arrive.
   */
  private SmacAccount mAccount;

  public CardsActivity() {
    super(TAG);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mAccountService = AppController.getApiService(SmacAccountService.class);
    // Must be set before onPostCreate calls retrieveCards, which reads the account's email.
    mAccount = requireLoggedInAccount();
    setContentView(R.layout.accounts_activity_cards);
    // Installs the toolbar that setupViews later fetches as the action bar; without it that
    // requireNonNull would throw.
    setToolbar(R.id.toolbar);
    setProgressIndicator(R.id.overlay_throbber);
    setupViews();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    // Add-card results are handled here and not passed to super; a cancelled add leaves the list
    // unchanged.
    if (requestCode == REQ_ADD_CARD) {
      if (resultCode == RESULT_OK) retrieveCards();
    } else super.onActivityResult(requestCode, resultCode, data);
  }

  private void setupViews() {
    Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
    mCardAdapter = new CardAdapter(this);
    AbsListView listView = findViewById(R.id.list_cards);
    listView.setAdapter(mCardAdapter);
    listView.setOnItemClickListener(this);
  }

  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Runs after onCreate has created the adapter, so the response handlers have one to fill.
    retrieveCards();
  }

  private void retrieveCards() {
    AccountDataRequestParams params = new AccountDataRequestParams(mAccount.getEmail());
    enqueueCall(mAccountService.getAccountData(params));
  }

  @Override
  protected void handleSuccess(@NonNull MciApiCall call, @NonNull AccountDataResponse response) {
    // Builds a copy of the account holding the fetched cards, which is then passed to
    // updateLoggedInAccount.
    mAccount = mAccount.newBuilder().cards(response.getCards()).build();
    // Clearing first keeps a repeated fetch, such as after adding a card, from duplicating rows.
    mCardAdapter.clear();
    mCardAdapter.addAll(mAccount.getCards());
    updateLoggedInAccount(mAccount);
  }

  @Override
  protected void handleNetworkError(@NonNull MciApiCall<? extends AccountDataResponse> call,
                                    @NonNull ThrowableUtils.Result result) {
    // Just display known cards when there are errors.
    mCardAdapter.clear();
    mCardAdapter.addAll(mAccount.getCards());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_cards, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_add_card) {
      startActivityForResult(new Intent(this, CardAddActivity.class), REQ_ADD_CARD);
      return true;
    }
    // Other menu items are not consumed here.
    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Uses the adapter's card at the tapped position; no fragment tag is given.
    CardDialog.newInstance(mCardAdapter.getItem(position))
        .show(getSupportFragmentManager(), null);
  }

  private static class CardAdapter extends ArrayAdapter<Card> {

    public CardAdapter(Context context) {
      // Resource id 0 is never used because getView inflates its own row layout.
      super(context, 0, new ArrayList<>());
    }

    @Override
    @NonNull
    public Card getItem(int position) {
      // Turns a null slot into a NullPointerException so callers always get a non-null Card.
      return Objects.requireNonNull(super.getItem(position));
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public long getItemId(int position) {
      // Ids are the card number read as a long, so a number "1234567890" gives id 1234567890.
      return Long.parseLong(getItem(position).getNumber());
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
      // Reuses a recycled row when given one; each field below is rewritten because it may still
      // hold another card's values.
      if (convertView == null)
        convertView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.accounts_item_card_list, parent, false);

      Card card = getItem(position);
      // Card type 2 is the prestige card
      int typeImageRes = (card.getType() == 2)
          ? R.drawable.accounts_card_prestige : R.drawable.accounts_card_smac;
      ImageView typeImage = convertView.findViewById(R.id.type_image);
      typeImage.setImageResource(typeImageRes);
      // The image's enabled state mirrors whether the card is active.
      typeImage.setEnabled(card.isActive());
      ((TextView) convertView.findViewById(R.id.name)).setText(card.getNameOnCard());
      ((TextView) convertView.findViewById(R.id.number)).setText(card.getSegmentedNumber());

      // Same type check as the image, so picture and label always agree.
      int typeTextRes = (card.getType() == 2)
          ? R.string.accounts_type_prestige : R.string.accounts_type_smac;
      ((TextView) convertView.findViewById(R.id.type_text)).setText(typeTextRes);

      TextView status = convertView.findViewById(R.id.status);
      Integer statusText = card.getStatusText();
      // Both branches set visibility because a recycled row may have been hidden or shown for
      // another card.
      if (statusText == null) status.setVisibility(View.GONE);
      else {
        status.setText(statusText.intValue());
        status.setVisibility(View.VISIBLE);
      }
      return convertView;
    }
  }

}
