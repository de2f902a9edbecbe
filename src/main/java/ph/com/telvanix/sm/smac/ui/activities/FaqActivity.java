/*
 * Shows the FAQ screen: the topic list is loaded once the activity is created, and each edit of
 * the search box sends a search whose results replace the topics in the same list. Both kinds of
 * request go through enqueueCall and return to handleSuccess or handleClientError, which tell them
 * apart by the integer tag set on the call. A search response is applied only if the Y-Search-Term
 * header of its request equals mCurrentQuery, so a late reply for an older term cannot overwrite
 * newer results. Two header views stay above whichever adapter is set, and clicking a topic opens
 * FaqTopicActivity.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.SmacService;
import ph.com.telvanix.sm.smac.data.faq.Topic;
import ph.com.telvanix.sm.smac.data.faq.TopicItem;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.DgfApiCall;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseDgfApiActivity;
import ph.com.telvanix.smac.core.utils.AsciiFilter;
import ph.com.telvanix.smac.core.utils.UiUtils;

import retrofit2.Response;

public class FaqActivity extends BaseDgfApiActivity<List<?>>
        implements AdapterView.OnItemClickListener, TextWatcher {

    private static final String TAG = "smac_FaqA";

    /**
     * Tags let the shared callbacks tell topic calls from search calls; the two values only need
     * to differ.
     */
    private static final int TAG_TOPICS = 478;
    private static final int TAG_SEARCH = 1514;

    private ListView mMasterView;

    private SmacService mService;

    private TopicAdapter mTopicAdapter;

    private SearchResultAdapter mSearchResultAdapter;

    private TextView mHeader;

    private TextView mResultCount;

    /**
     * Updated on every text change and compared with each search response's term; starts empty,
     * matching the cleared input.
     */
    private String mCurrentQuery = "";

    public FaqActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mService = AppController.getApiService(SmacService.class);

        setContentView(R.layout.activity_faq);

        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);

        setupViews();
    }

    private void setupViews() {
        // Throws NullPointerException if no support action bar exists at this point, which is why
        // this runs after setToolbar in onCreate.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        SmacAccount account = AppController
                .getAccountManager()
                .getLoggedInAccount();

        // With no logged-in account the guest name is used; otherwise the first name on the
        // primary card.
        String greetingMsg = getString(R.string.format_greeting, account == null
                ? getString(R.string.name_guest)
                : account.getPrimaryCard().getFirstName());
        ((TextView) findViewById(R.id.greeting)).setText(greetingMsg);

        setupContactUsLink();

        EditText input = findViewById(R.id.input_search);
        input.addTextChangedListener(this);
        // ArrayUtils.add returns a new array with AsciiFilter appended, so filters already on the
        // field are kept rather than replaced.
        input.setFilters(ArrayUtils.add(input.getFilters(), AsciiFilter.getInstance()));
        mMasterView = findViewById(R.id.master);

        // Inflated against the list for its layout params but not attached; addHeaderView attaches
        // it.
        mHeader = (TextView) LayoutInflater.from(mMasterView.getContext())
                .inflate(R.layout.stub_faq_header, mMasterView, false);

        mResultCount = (TextView) LayoutInflater.from(mMasterView.getContext())
                .inflate(R.layout.stub_faq_result_count, mMasterView, false);

        // Passing false makes the headers unselectable, so clicks on them do not reach
        // onItemClick. Headers stay in place when setAdapter later swaps adapters.
        mMasterView.addHeaderView(mHeader, null, false);
        mMasterView.addHeaderView(mResultCount, null, false);

        mTopicAdapter = new TopicAdapter(mMasterView.getContext());
        mSearchResultAdapter = new SearchResultAdapter(mMasterView.getContext());

        mMasterView.setAdapter(mTopicAdapter);
        mMasterView.setOnItemClickListener(this);
    }

    private void setupContactUsLink() {
        String msg = getString(R.string.msg_faq_contact_us);
        String linkLabel = getString(R.string.link_faq_contact_us);

        // If the label is not found, indexOf gives -1 and setSpan throws. For a 21-character
        // message with a 10-character label at index 11, the span covers 11 to 21.
        int linkStart = msg.indexOf(linkLabel);
        int linkEnd = linkStart + linkLabel.length();

        Spannable spannableString = new SpannableString(msg);
        spannableString.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(@NonNull View view) {
                                        // The span's click comes from LinkMovementMethod, not the
                                        // view's own click handling, so the sound and
                                        // accessibility event are sent here.
                                        view.playSoundEffect(SoundEffectConstants.CLICK);
                                        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                                        startActivity(new Intent(view.getContext(), ContactUsActivity.class));
                                    }
                                },
                linkStart, linkEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        TextView contactUsLink = findViewById(R.id.link_contact_us);
        // Without LinkMovementMethod the ClickableSpan would not receive touches.
        contactUsLink.setMovementMethod(LinkMovementMethod.getInstance());
        contactUsLink.setText(spannableString);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Fetched here, after onCreate has built the adapters that handleSuccess fills.
        retrieveTopics();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String query = s.toString();
        // Trimmed like the Y-Search-Term header that OkHttp sends, which the responses are matched by.
        mCurrentQuery = query.trim();

        // The untrimmed text is tested, so clearing the box restores the topic list without a
        // request. Any pending search reply is then dropped because mCurrentQuery is empty while
        // the reply's term is not.
        if (query.isEmpty()) {
            mHeader.setText(R.string.label_all_topics);
            mResultCount.setText("");

            mMasterView.setAdapter(mTopicAdapter);
            mSearchResultAdapter.clear();
        } else {
            searchTopics(query);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void retrieveTopics() {
        DgfApiCall<List<Topic>> call = mService.getTopics();
        call.setTag(TAG_TOPICS);

        enqueueCall(call);
    }

    private void searchTopics(String searchTerm) {
        DgfApiCall<List<TopicItem>> call = mService.searchTopics(searchTerm, searchTerm);
        call.setTag(TAG_SEARCH);

        enqueueCall(call);
    }

    @Override
    protected void handleSuccess(@NonNull DgfApiCall call, @NonNull List<?> data) {
        if (call.getTag() == TAG_TOPICS) {
            mTopicAdapter.clear();
            // The unchecked cast holds because only calls tagged TAG_TOPICS come from getTopics;
            // contents are replaced, not appended.
            mTopicAdapter.addAll((Collection<? extends Topic>) data);
        } else if (call.getTag() == TAG_SEARCH) {
            // Example: typing "card" then "cards" sends two searches; if the "card" reply arrives
            // after mCurrentQuery became "cards", it is dropped below.
            String searchTerm = call.request().header("Y-Search-Term");
            // Results for a term that no longer matches the input are dropped.
            if (!mCurrentQuery.equals(searchTerm)) {
                return;
            }
            mHeader.setText(getString(R.string.label_search_results, searchTerm));
            mResultCount.setText(getResources().getQuantityString(R.plurals.search_results_count,
                    data.size(), data.size()));

            mSearchResultAdapter.clear();
            mSearchResultAdapter.addAll((Collection<? extends TopicItem>) data);
            // The adapter is swapped only when results arrive, so the previous list stays visible
            // while a search is pending.
            mMasterView.setAdapter(mSearchResultAdapter);
        }
    }

    @Override
    protected void handleClientError(@NonNull DgfApiCall call, @NonNull Response response) {
        // A 404 from a search is shown as zero results, with the same stale-term check; every
        // other client error goes to the base handler.
        if (call.getTag() == TAG_SEARCH && response.code() == 404) {
            String searchTerm = call.request().header("Y-Search-Term");
            if (!mCurrentQuery.equals(searchTerm)) {
                return;
            }
            mHeader.setText(getString(R.string.label_search_results, searchTerm));
            mResultCount.setText(R.string.search_results_count_zero);

            mSearchResultAdapter.clear();
            mMasterView.setAdapter(mSearchResultAdapter);
        } else {
            super.handleClientError(call, response);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the two headers; getItemAtPosition resolves through the list's
        // header-wrapping adapter. Only Topic rows open a topic; TopicItem search results do
        // nothing on click.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Topic) {
            Intent intent = new Intent(this, FaqTopicActivity.class);
            // FaqTopicActivity requires this extra and reads it back as a Parcelable.
            intent.putExtra(FaqTopicActivity.EXTRA_TOPIC, (Topic) item);

            startActivity(intent, UiUtils.makeScaleUpAnimation(view));
        }
    }

    /**
     * Uses ArrayAdapter's default row binding, which fills the single text view of
     * simple_list_item_1 from each Topic's toString().
     */
    private static class TopicAdapter extends ArrayAdapter<Topic> {

        public TopicAdapter(Context context) {
            // Backed by a growable list so clear and addAll work.
            super(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        }

        @NonNull
        @Override
        public Topic getItem(int position) {
            // Narrows ArrayAdapter's nullable getItem; throws if a null entry was added.
            return Objects.requireNonNull(super.getItem(position));
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids rely on getId being unique among the items shown.
            return true;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }
    }

    private static class SearchResultAdapter extends ArrayAdapter<TopicItem> {

        public SearchResultAdapter(Context context) {
            // Resource 0 because getView inflates its own row layout.
            super(context, 0, new ArrayList<>());
        }

        @NonNull
        @Override
        public TopicItem getItem(int position) {
            return Objects.requireNonNull(super.getItem(position));
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TopicItem item = getItem(position);

            View itemView = convertView;
            // Reuses the recycled row and inflates only when none is given.
            if (itemView == null) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_faq_search_result, parent, false);
            }

            ((TextView) itemView.findViewById(R.id.question)).setText(item.getQuestion());
            ((TextView) itemView.findViewById(R.id.answer)).setText(item.getAnswer());

            return itemView;
        }
    }
}
