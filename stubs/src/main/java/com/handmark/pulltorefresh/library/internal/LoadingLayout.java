// Stand-in for Android-PullToRefresh's header/footer view (com.handmark.pulltorefresh, a modified
// fork served by no registry): a label for the pull state and a "last updated" line, built in code.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;

/**
 * Builds its views in code: a spinner, hidden except while refreshing, beside a state label and a
 * last-updated line hidden while empty; each state call sets the spinner and shows its label, so a
 * label set later appears only at the next state call.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {

    private final ProgressBar progress;
    private final TextView headerText;
    private final TextView subHeaderText;
    private CharSequence pullLabel = "Pull to refresh";
    private CharSequence refreshingLabel = "Loading...";
    private CharSequence releaseLabel = "Release to refresh";
    private CharSequence shownLabel;

    public LoadingLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        headerText = new TextView(context);
        subHeaderText = new TextView(context);
        subHeaderText.setVisibility(View.GONE);
        texts.addView(headerText);
        texts.addView(subHeaderText);
        addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        reset();
    }

    public final int getContentSize() {
        return getHeight();
    }

    public CharSequence getShownLabel() {
        return shownLabel;
    }

    private void show(CharSequence label) {
        shownLabel = label;
        headerText.setText(label);
    }

    public void pullToRefresh() {
        progress.setVisibility(View.GONE);
        show(pullLabel);
    }

    public void releaseToRefresh() {
        progress.setVisibility(View.GONE);
        show(releaseLabel);
    }

    public void refreshing() {
        progress.setVisibility(View.VISIBLE);
        show(refreshingLabel);
    }

    public void reset() {
        progress.setVisibility(View.GONE);
        show(pullLabel);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        subHeaderText.setText(label);
        subHeaderText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setPullLabel(CharSequence label) {
        pullLabel = label;
    }

    @Override
    public void setRefreshingLabel(CharSequence label) {
        refreshingLabel = label;
    }

    @Override
    public void setReleaseLabel(CharSequence label) {
        releaseLabel = label;
    }
}
