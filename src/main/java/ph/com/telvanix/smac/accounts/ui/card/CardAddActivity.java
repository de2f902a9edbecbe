/*
 * Collects a card number and a name on the card, then links that card to the logged-in account
 * through two server calls. Tapping the action button hides the keyboard and sends an ownership
 * check. handleSuccess tells the replies apart by tag and sends the add request, built from the
 * two fields, only when the check succeeds. A successful add returns RESULT_OK to the caller and
 * closes the screen.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.card.CardAddRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.CardOwnershipVerRequestParams;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciFormActivity;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;

public class CardAddActivity extends BaseMciFormActivity<BaseMciResponse> {
    private static final String TAG = "smac_CardAddA";

    /**
     * These tags are set on each call so handleSuccess can tell the verification reply from the
     * add reply; the two values only need to differ.
     */
    private static final int TAG_VERIFY = 204;
    private static final int TAG_ADD    = 172;

    private SmacAccountService mAccountService;
    /**
     * The logged-in account is read once in onCreate. Its email identifies the owner in both
     * requests, and its primary card supplies the birth date for the ownership check.
     */
    private SmacAccount        mAccount;

    private EditText mCardNumberInput;
    private EditText mCardNameInput;

    public CardAddActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        mAccountService = AppController.getApiService(SmacAccountService.class);
        mAccount = AppController.getAccountManager().getLoggedInAccount();
        setContentView(R.layout.accounts_activity_card_add);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
    }

    private void setupViews() {
        mCardNumberInput = findAndSetupInputField(R.id.input_card_number);
        mCardNameInput   = findAndSetupInputField(R.id.input_card_name);

        findViewById(R.id.btn_action).setOnClickListener((view) -> addCard());
    }

    @Override
    protected boolean checkInput(EditText inputView) {
        // This does no validation: it reads the field, clears any shown error and returns false
        // every time.
        getText(inputView);
        setError(inputView, null);
        return false;
    }

    @Override
    public boolean onEditorAction(TextView inputView, int actionId, KeyEvent event) {
        // Returning false leaves the editor action unconsumed, so the keyboard action keeps its
        // default handling.
        return checkInput((EditText) inputView);
    }

    private void addCard() {
        String cardNumber = getText(mCardNumberInput);
        String cardName = getText(mCardNameInput);
        // The keyboard is hidden only when the focused view is an EditText; with no focus,
        // getCurrentFocus returns null and the check skips it.
        View view = getCurrentFocus();
        if (view instanceof EditText) {
            SoftKeyboard.hide((EditText) view);
        }
        // Ownership is checked against the member's birth date (the form has no such field); the
        // add call follows in handleSuccess.
        MciApiCall<BaseMciResponse> call = mAccountService.verifyCardOwnership(new CardOwnershipVerRequestParams(
                mAccount.getEmail(), cardNumber, cardName, mAccount.getPrimaryCard().getBirthDate()));
        call.setTag(TAG_VERIFY);
        enqueueCall(call);
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call, @NonNull BaseMciResponse result) {
        if (call.getTag() == TAG_VERIFY) {
            // A failed verification ends the flow here without sending the add request. The fields
            // are read again at this point, so the add uses whatever they hold when the reply
            // arrives.
            if (result.isSuccess()) {
                CardAddRequestParams params
                        = new CardAddRequestParams(mAccount.getEmail(), getText(mCardNumberInput), getText(mCardNameInput));
                MciApiCall<BaseMciResponse> call2 = mAccountService.addCard(params);
                call2.setTag(TAG_ADD);
                enqueueCall(call2);
            }
        } else if (call.getTag() == TAG_ADD) {
            if (result.isSuccess()) {
                // Only a successful add reports RESULT_OK and closes the screen; a failed add does
                // nothing in this method.
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
