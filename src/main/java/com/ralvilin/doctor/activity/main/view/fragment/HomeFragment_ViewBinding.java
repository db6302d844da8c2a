/*
 * Connects HomeFragment's layout to its fields, from the title and announcement bar through the
 * banner carousel and four business tiles down to the message list and its empty layout. Clicks on
 * the more button, the announcement bar and its close button all go to the fragment's one
 * onViewClicked, which tells them apart by the clicked view; the listeners are debounced, so a
 * quick repeat is dropped. unbind nulls every field and detaches these listeners, and may run only
 * once.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.AlwaysMarqueeTextView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.youth.banner.Banner;

/**
 * Binds HomeFragment's views inside the fragment's root view, and its more, announcement and
 * announcement-close handlers.
 * Every lookup is required: a missing id or a wrong widget type throws while the view is created.
 * The quoted field names only appear in that exception message.
 * Each view that gets a click listener is also kept in a field here, so unbind() can detach the
 * listener.
 */
public class HomeFragment_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; null marks the binding as already released.
     */
    private HomeFragment target;

    private View viewHomeFragmentMore;
    private View viewHomeFragmentAnnouncement;
    private View viewHomeFragmentAnnouncementClose;

    /**
     * source is the fragment's inflated root view and every id below is searched inside it, so
     * this must run after inflation.
     */
    public HomeFragment_ViewBinding(final HomeFragment target, View source) {
        this.target = target;

        View view;
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.home_fragment_title, "field 'mTitle'", TextView.class);
        view = Utils.findRequiredView(source, R.id.home_fragment_more, "field 'mMore' and method 'onViewClicked'");
        // castView checks that the more view found above is an ImageButton; a mismatch throws
        // before any listener is set.
        target.mMore = Utils.castView(view, R.id.home_fragment_more, "field 'mMore'", ImageButton.class);
        viewHomeFragmentMore = view;
        // Each listener captures the final target and forwards the clicked view unchanged.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The whole announcement bar is clickable; its close button, bound next, has its own
        // listener, so a tap on that button reaches onViewClicked with the close view.
        view = Utils.findRequiredView(source, R.id.home_fragment_announcement, "field 'mAnnouncement' and method 'onViewClicked'");
        target.mAnnouncement = Utils.castView(view, R.id.home_fragment_announcement, "field 'mAnnouncement'", LinearLayout.class);
        viewHomeFragmentAnnouncement = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The marquee text is the project's AlwaysMarqueeTextView; a plain TextView in the layout
        // would fail the type check.
        target.mAnnouncementContent = Utils.findRequiredViewAsType(source, R.id.home_fragment_announcement_content, "field 'mAnnouncementContent'", AlwaysMarqueeTextView.class);
        view = Utils.findRequiredView(source, R.id.home_fragment_announcement_close, "field 'mAnnouncementClose' and method 'onViewClicked'");
        target.mAnnouncementClose = Utils.castView(view, R.id.home_fragment_announcement_close, "field 'mAnnouncementClose'", LinearLayout.class);
        viewHomeFragmentAnnouncementClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Banner here is the carousel widget from com.youth.banner, not the bean class of the same
        // name, which is why that bean is not imported.
        target.mBanner = Utils.findRequiredViewAsType(source, R.id.home_fragment_banner, "field 'mBanner'", Banner.class);
        // mBusiness is the tile row; each of the four tiles then gets a container, an icon and a
        // label, numbered 1 to 4 in the ids and field names.
        target.mBusiness = Utils.findRequiredViewAsType(source, R.id.home_fragment_business, "field 'mBusiness'", LinearLayout.class);
        target.mBusinessContainer1 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_container_1, "field 'mBusinessContainer1'", LinearLayout.class);
        target.mBusinessIv1 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_iv_1, "field 'mBusinessIv1'", ImageView.class);
        target.mBusinessTv1 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_tv_1, "field 'mBusinessTv1'", TextView.class);
        target.mBusinessContainer2 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_container_2, "field 'mBusinessContainer2'", LinearLayout.class);
        target.mBusinessIv2 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_iv_2, "field 'mBusinessIv2'", ImageView.class);
        target.mBusinessTv2 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_tv_2, "field 'mBusinessTv2'", TextView.class);
        target.mBusinessContainer3 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_container_3, "field 'mBusinessContainer3'", LinearLayout.class);
        target.mBusinessIv3 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_iv_3, "field 'mBusinessIv3'", ImageView.class);
        target.mBusinessTv3 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_tv_3, "field 'mBusinessTv3'", TextView.class);
        target.mBusinessContainer4 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_container_4, "field 'mBusinessContainer4'", LinearLayout.class);
        target.mBusinessIv4 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_iv_4, "field 'mBusinessIv4'", ImageView.class);
        target.mBusinessTv4 = Utils.findRequiredViewAsType(source, R.id.home_fragment_business_tv_4, "field 'mBusinessTv4'", TextView.class);
        // The message list is a swipe-menu RecyclerView from the yanzhenjie library.
        target.mContentRv = Utils.findRequiredViewAsType(source, R.id.home_fragment_rv, "field 'mContentRv'", SwipeMenuRecyclerView.class);
        target.mLlEmptyData = Utils.findRequiredViewAsType(source, R.id.home_fragment_empty_data, "field 'mLlEmptyData'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        HomeFragment target = this.target;
        // A second unbind throws rather than doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is nulled, so the fragment holds none of these views
        // once unbind has run.
        target.mTitle = null;
        target.mMore = null;
        target.mAnnouncement = null;
        target.mAnnouncementContent = null;
        target.mAnnouncementClose = null;
        target.mBanner = null;
        target.mBusiness = null;
        target.mBusinessContainer1 = null;
        target.mBusinessIv1 = null;
        target.mBusinessTv1 = null;
        target.mBusinessContainer2 = null;
        target.mBusinessIv2 = null;
        target.mBusinessTv2 = null;
        target.mBusinessContainer3 = null;
        target.mBusinessIv3 = null;
        target.mBusinessTv3 = null;
        target.mBusinessContainer4 = null;
        target.mBusinessIv4 = null;
        target.mBusinessTv4 = null;
        target.mContentRv = null;
        target.mLlEmptyData = null;

        // The listeners are removed through the kept views, since the fragment's fields were
        // nulled above; this drops the listeners' references to the fragment.
        viewHomeFragmentMore.setOnClickListener(null);
        viewHomeFragmentMore = null;
        viewHomeFragmentAnnouncement.setOnClickListener(null);
        viewHomeFragmentAnnouncement = null;
        viewHomeFragmentAnnouncementClose.setOnClickListener(null);
        viewHomeFragmentAnnouncementClose = null;
    }
}
