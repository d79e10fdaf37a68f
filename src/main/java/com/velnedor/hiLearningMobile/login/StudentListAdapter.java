/*
 * Shows the student list as a picker in a RecyclerView, where the row nearest the middle of the
 * visible range is the selection. Blank padding rows are added at both ends of a displayed copy of
 * the list so the end rows can also reach the middle. The first view-tree scroll event, via
 * onScrollChanged, works out how many padding rows the visible range needs, inserts them and hands
 * tracking to an OnScrollListener that selects the centered row. A click highlights the row and
 * scrolls it toward the center. getSelectedIndex subtracts the padding to turn the clicked or
 * centered position back into an index of the original list.
 */
package com.velnedor.hiLearningMobile.login;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velnedor.hiLearningMobile.R;

import java.util.ArrayList;
import java.util.List;

public class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.ViewHolder> implements View.OnClickListener, ViewTreeObserver.OnScrollChangedListener {
    private static final int VIEW_TYPE_PADDING = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    /**
     * Number of blank rows at each end of stringListShown. It starts at 0 and only grows in
     * onScrollChanged.
     */
    private int paddingCount = 0;
    /**
     * Shown position treated as selected. It starts as the given index clamped to 0 and follows
     * the centered row once scrolling is tracked.
     */
    private int rosterID;
    private Context context;
    private List<String> stringListShown;
    private List<String> studentList;
    private ViewHolder previousHolder = null;
    private RecyclerView recyclerView;
    private int selectedIndex;
    private boolean firstScroll = true;
    /**
     * True after a click until the next onScrolled call. It decides whether getSelectedIndex uses
     * clickPosition or rosterID.
     */
    private boolean isClick = false;
    private int clickPosition = 0;
    private int paddingHeight;

    public StudentListAdapter(Context context, List<String> strings, int selectedIndex, int paddingHeight) {
        this.context = context;
        this.studentList = strings;
        this.rosterID = (selectedIndex < 0) ? 0 : selectedIndex;
        // A copy, so the padding inserted later leaves the caller's list unchanged.
        this.stringListShown = new ArrayList<String>(strings);
        this.paddingHeight = paddingHeight;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows in [paddingCount, size - paddingCount) are students. For example, size 7 with
        // padding 2 makes positions 2 to 4 items and 0, 1, 5 and 6 padding.
        if (position >= paddingCount && position < stringListShown.size() - paddingCount)
            return VIEW_TYPE_ITEM;
        else
            return VIEW_TYPE_PADDING;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                                             .inflate(R.layout.studen_list_item, parent, false);
        v.setOnClickListener(this);
        return new ViewHolder(v);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        
        // The stored view is what onClick and onScrollChanged query. The tree observer calls
        // onScrollChanged when the view tree scrolls.
        this.recyclerView = recyclerView;
        this.recyclerView.getViewTreeObserver().addOnScrollChangedListener(this);
        this.recyclerView.scrollToPosition(0);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = getItemViewType(position);
        String info = "";

        if (type == VIEW_TYPE_ITEM) {
            info = stringListShown.get(position);
            holder.studentInfo.setText(info);
    
            // make selected student readable no matter attached or detached
            if (this.rosterID >= 0 && position == this.rosterID) {
                if (previousHolder != null) {
                    previousHolder.studentInfo.setSelected(false);
                }
                holder.studentInfo.setSelected(true);

                previousHolder = holder;
            }else {
                holder.studentInfo.setSelected(false);
            }
        } else {
            // Padding rows show a blank with no backgrounds.
            holder.studentInfoContainer.setBackground(null);
            holder.studentInfo.setBackground(null);
            holder.studentInfo.setText(" ");
        }

        // The tags carry the adapter position that onClick reads back.
        holder.studentInfo.setTag(position);
        holder.itemView.setTag(position);
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        
        // This range equals the item rows, since the shown size is the student count plus twice
        // paddingCount.
        if (position >= paddingCount && position < studentList.size() + paddingCount) {
            isClick = true;
            // remove previous selected
            for (int i = 0; i < stringListShown.size(); i++) {
                // Clears every holder currently laid out; positions with no holder return null and
                // are skipped.
                previousHolder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                if (previousHolder != null) {
                    previousHolder.studentInfo.setSelected(false);
                }
            }

            previousHolder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            previousHolder.studentInfo.setSelected(true);
            previousHolder.studentInfo.setTag(position);
            previousHolder.itemView.setTag(position);
            clickPosition = position;

            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

            int firstVisible = llm.findFirstCompletelyVisibleItemPosition();
            int lastVisible = llm.findLastCompletelyVisibleItemPosition();
            int viewCount = lastVisible - firstVisible;
            // For example, first 2 and last 6 give viewCount 4, center 4 and shiftLevel 2, so
            // clicking 6 scrolls to 8 and pulls 6 toward the middle. A click below center scrolls
            // to position minus shiftLevel, but only when that is not negative.
            int center = viewCount / 2 + firstVisible;
            
            int shiftLevel = (viewCount / 2 % 2 == 0) ? (viewCount / 2) : (viewCount / 2 + 1);
            
            // clicked position > center, shift postion
            if (position > center) {
                recyclerView.smoothScrollToPosition(position + shiftLevel);
            } else if (position < center) {
                if (position - shiftLevel >= 0)
                    recyclerView.smoothScrollToPosition(position - shiftLevel);
            }
        }
    }
    
    @Override
    public void onScrollChanged() {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        
        int firstVisible = llm.findFirstCompletelyVisibleItemPosition();
        int lastVisible = llm.findLastCompletelyVisibleItemPosition();
        int viewCount = lastVisible - firstVisible;
        // For example, first 0 and last 5 give viewCount 5 and an odd sum, so shiftLevel is 3.
        int shiftLevel = ((firstVisible + lastVisible) % 2 == 0) ? (viewCount / 2) : (viewCount / 2 + 1);
        
        // if padding is not enough, add and reset recyclerview.
        if (shiftLevel > paddingCount) {
            int settingCount = shiftLevel - paddingCount;
            paddingCount = shiftLevel;
            // Each pass inserts one blank at the front and one at the matching slot from the end.
            // For A,B,C with two passes, the list becomes two blanks, A, B, C, then two blanks.
            for (int i = 0; i < settingCount ; i ++) {
                stringListShown.add(i, "");
                stringListShown.add(stringListShown.size() - i, "");
            }
            // The tree listener removes itself so padding is added at most once. The scroll
            // listener added next takes over selection tracking.
            recyclerView.getViewTreeObserver().removeOnScrollChangedListener(this);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    isClick = false;
                    LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    
                    int firstVisible = llm.findFirstCompletelyVisibleItemPosition();
                    int lastVisible = llm.findLastVisibleItemPosition();

                    // The midpoint of the first completely visible and the last visible position
                    // becomes the selection; for example, 3 and 8 give 5.
                    int newSelectedIndex = (firstVisible + lastVisible) / 2;
                    rosterID = newSelectedIndex;
                    if (previousHolder != null) {
                        previousHolder.studentInfo.setSelected(false);    
                    }

                    // make select roster dark color
                    if (rosterID >= firstVisible && rosterID <= lastVisible) {
                        previousHolder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(rosterID);
                        previousHolder.studentInfo.setSelected(true);

                        selectedIndex = rosterID;
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            
            notifyDataSetChanged();
            // Shifts rosterID by the new padding less one, then scrolls to rosterID plus
            // settingCount. For example, rosterID 3 with 2 new rows becomes 4 and scrolls to 6.
            rosterID = rosterID + settingCount - 1;
            recyclerView.smoothScrollToPosition(rosterID + settingCount);
        }
    }

    @Override
    public int getItemCount() {
        return stringListShown.size();
    }

    public int getSelectedIndex() {
        // Converts a shown position back to a studentList index; for example, rosterID 5 with
        // padding 2 gives 3.
        if (isClick)
            return clickPosition - paddingCount;
        else
            return rosterID - paddingCount;
    }

    /**
     * Caches the text view and its container from the studen_list_item layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView studentInfo;
        public PercentRelativeLayout studentInfoContainer;
        
        public ViewHolder(View v) {
            super(v);
            studentInfo = (TextView) v.findViewById(R.id.student_info);
            studentInfoContainer = (PercentRelativeLayout) v.findViewById(R.id.student_info_container);
        }
    }
}
