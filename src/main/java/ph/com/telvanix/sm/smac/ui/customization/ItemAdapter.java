/*
 * Adapts a list of (stable id, PersonalizationItem) pairs to the drag-and-drop list library so the
 * user can reorder items. Each row shows a 1-based rank, the item name and the item's background
 * colour. The layout, grab handle id and long-press drag setting are given to the constructor and
 * passed to every view holder.
 */
package ph.com.telvanix.sm.smac.ui.customization;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.register.data.PersonalizationItem;

class ItemAdapter extends DragItemAdapter<Pair<Long, PersonalizationItem>, ItemAdapter.ViewHolder> {

  private int mLayoutId;
  private int mGrabHandleId;
  private boolean mDragOnLongPress;

  /**
   * The list is handed to the library through setItemList, which later reads it as mItemList.
   */
  ItemAdapter(ArrayList<Pair<Long, PersonalizationItem>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
    mLayoutId = layoutId;
    mGrabHandleId = grabHandleId;
    mDragOnLongPress = dragOnLongPress;
    setItemList(list);
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View view = layoutInflater.inflate(mLayoutId, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    // The superclass bind is kept first because the drag library sets up its own per-row state
    // there.
    super.onBindViewHolder(holder, position);

    PersonalizationItem item = mItemList.get(position).second;
    // The rank is derived from the adapter position, so position 0 shows "1"; after a drag the
    // rows show their new ranks once they are bound again.
    holder.rank.setText("" + (1 + position));
    holder.mText.setText(item.getName());
    holder.background.setBackgroundColor(item.getBackgroundColor());

    // The whole pair is stored as the row's tag, so code holding only the view can recover its id
    // and item.
    holder.itemView.setTag(mItemList.get(position));
  }

  @Override
  public long getUniqueItemId(int position) {
    // Pair.first is the stable id the library uses to track an item while it is being dragged.
    return mItemList.get(position).first;
  }

  class ViewHolder extends DragItemAdapter.ViewHolder {
    TextView rank;
    TextView mText;
    View background;

    ViewHolder(final View itemView) {
      super(itemView, mGrabHandleId, mDragOnLongPress);
      rank = (TextView) itemView.findViewById(R.id.rank);
      mText = (TextView) itemView.findViewById(R.id.text);
      // background points at the same view as mText, so the item colour is painted behind the text
      // view itself.
      background = mText;
    }

    @Override
    public void onItemClicked(View view) {

    }

    /**
     * Returning true consumes the long click.
     */
    @Override
    public boolean onItemLongClicked(View view) {
      return true;
    }
  }
}
