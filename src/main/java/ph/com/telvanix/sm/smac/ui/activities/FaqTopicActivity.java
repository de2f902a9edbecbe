/*
 * Shows the question-and-answer items of one FAQ topic passed in the launching intent. onCreate
 * reads the required Topic and sets up the title and list, then onPostCreate requests that topic's
 * items by id. A successful reply replaces the list contents, a 404 empties it, and other client
 * errors go to the base class handler.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.SmacService;
import ph.com.telvanix.sm.smac.data.faq.Topic;
import ph.com.telvanix.sm.smac.data.faq.TopicItem;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.DgfApiCall;
import ph.com.telvanix.smac.core.ui.BaseDgfApiActivity;

import retrofit2.Response;

public class FaqTopicActivity extends BaseDgfApiActivity<List<TopicItem>> {

    /**
     * Key under which callers put the Topic as a Parcelable.
     */
    public static final String EXTRA_TOPIC = "smac.extra.TOPIC";

    private static final String TAG = "smac_FaqTopicA";

    private SmacService mService;

    private TopicItemAdapter mTopicItemAdapter;

    private Topic mTopic;

    public FaqTopicActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mService = AppController.getApiService(SmacService.class);

        Topic topic = getIntent().getParcelableExtra(EXTRA_TOPIC);
        // Fails with NullPointerException, its message set to the key, if the activity is started
        // without the extra, before any layout is set.
        mTopic = Objects.requireNonNull(topic, EXTRA_TOPIC);

        setContentView(R.layout.activity_faq_topic);

        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);

        setupViews();
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.topic)).setText(mTopic.getName());

        ListView detailView = findViewById(R.id.detail);

        mTopicItemAdapter = new TopicItemAdapter(detailView.getContext());
        detailView.setAdapter(mTopicItemAdapter);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Requested after onCreate has built the adapter that handleSuccess fills.
        retrieveTopicItems();
    }

    private void retrieveTopicItems() {
        DgfApiCall<List<TopicItem>> call = mService.getTopicItems(mTopic.getId());
        // Only one kind of call is made here, so no tag is needed to route its reply.
        enqueueCall(call);
    }

    @Override
    protected void handleSuccess(@NonNull DgfApiCall call, @NonNull List<TopicItem> data) {
        // Clearing first makes a repeated load replace the items instead of appending.
        mTopicItemAdapter.clear();
        mTopicItemAdapter.addAll(data);
    }

    @Override
    protected void handleClientError(@NonNull DgfApiCall call, @NonNull Response response) {
        // A 404 is treated as a topic with no items rather than an error.
        if (response.code() == 404) {
            mTopicItemAdapter.clear();
        } else {
            super.handleClientError(call, response);
        }
    }

    private static class TopicItemAdapter extends ArrayAdapter<TopicItem> {

        public TopicItemAdapter(Context context) {
            // Resource 0 because getView inflates item_topic_item itself; the list is growable so
            // clear and addAll work.
            super(context, 0, new ArrayList<>());
        }

        @NonNull
        @Override
        public TopicItem getItem(int position) {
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

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TopicItem item = getItem(position);

            View itemView = convertView;
            // Reuses the recycled row and inflates only when none is given.
            if (itemView == null) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_topic_item, parent, false);
            }

            ((TextView) itemView.findViewById(R.id.question)).setText(item.getQuestion());
            ((TextView) itemView.findViewById(R.id.answer)).setText(item.getAnswer());

            return itemView;
        }
    }
}
