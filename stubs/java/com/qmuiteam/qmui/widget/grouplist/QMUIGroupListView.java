package com.qmuiteam.qmui.widget.grouplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for QMUI 1.0.x's QMUIGroupListView (QMUI 1.0.x on the support library is served by no registry): a vertical
 * list of sections; each section adds its item views, with a gap above it, and can be removed again.
 */
public class QMUIGroupListView extends LinearLayout {
    private final List<Section> mSections = new ArrayList<>();

    public QMUIGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public static Section newSection(Context context) {
        return new Section(context);
    }

    /** A horizontal item with the given title and no accessory, to be added through a Section. */
    public QMUICommonListItemView createItemView(CharSequence title) {
        QMUICommonListItemView item = new QMUICommonListItemView(getContext());
        item.setText(title);
        return item;
    }

    public int getSectionCount() {
        return mSections.size();
    }

    public Section getSection(int index) {
        return mSections.get(index);
    }

    public static class Section {
        private final Context mContext;
        private final List<QMUICommonListItemView> mItemViews = new ArrayList<>();
        private View mGap;

        Section(Context context) {
            mContext = context;
        }

        /** Adds the item; a tap on the item view itself goes to the listener. */
        public Section addItemView(QMUICommonListItemView itemView, View.OnClickListener onClickListener) {
            if (onClickListener != null) {
                itemView.setOnClickListener(onClickListener);
            }
            mItemViews.add(itemView);
            return this;
        }

        public void addTo(QMUIGroupListView groupListView) {
            mGap = new View(mContext);
            groupListView.addView(mGap, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (16 * mContext.getResources().getDisplayMetrics().density)));
            for (QMUICommonListItemView itemView : mItemViews) {
                groupListView.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            groupListView.mSections.add(this);
        }

        public void removeFrom(QMUIGroupListView groupListView) {
            groupListView.removeView(mGap);
            for (QMUICommonListItemView itemView : mItemViews) {
                groupListView.removeView(itemView);
            }
            groupListView.mSections.remove(this);
        }
    }
}
