/*
 * Arranges child views left to right in rows, starting a new row whenever the next child plus its
 * margins would pass the available width, and fills itself with one TextView per Tag. onMeasure
 * measures every child with its margins, adds up row heights and, while line limiting is on, stops
 * at the row limit and records overflow. onLayout then regroups the children into rows against the
 * view's actual width and places each one inside its margins. The showTags and showPreviewTags
 * methods clear the FlowLayout they are given and rebuild its tag views, but clicks are routed
 * through this instance's listener fields. After each draw, dispatchDraw notifies the overflow and
 * select listeners while line limiting is on.
 */
package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.DensityUtils;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自适应布局
 *
 */
public class FlowLayout extends ViewGroup {
    /**
     * One logger per instance; measuring, layout and drawing all log at debug level on every pass.
     */
    private Logger logger = LoggerFactory.getLogger(FlowLayout.class);

    // 行数
    private int lineLimit = 2;
    /**
     * When true, onMeasure stops counting rows at lineLimit and dispatchDraw calls the listeners;
     * setIsLimitLine sets it, and so does the selectable showTags when it is given a select
     * listener.
     */
    private boolean isLimitLine = false;
    /**
     * Cleared at the start of every onMeasure and set to true only when a child would start row
     * lineLimit + 1.
     */
    private boolean isOverFlow = false;
    /**
     * Called from dispatchDraw after each draw, but only while line limiting is on.
     */
    private OnOverFlowListener overFlowListener;
    /**
     * Assigned only when the selectable showTags receives a non-null listener, so a later call
     * that passes null keeps the earlier listener.
     */
    private OnTagSelectListener tagSelectListener;
    /**
     * Read when a click happens rather than when the views are built, so a listener set after
     * showTags still receives clicks.
     */
    public OnTagClickListener tagClickListener;

    /**
     * Only the inflation constructor exists, so the view is meant to be declared in XML.
     */
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 显示标签, 点击时回调 tagClickListener
     */
    public void showTags(final Context context, final List<Tag> tags, final FlowLayout flowLayout) {

        logger.debug("showTag 开始了!");
        // For null or empty input the old children are not removed; they are only hidden with
        // GONE.
        if (tags == null || tags.size() == 0) {
            flowLayout.setVisibility(GONE);
            return;
        }
        flowLayout.setVisibility(VISIBLE);
        // 10dp horizontal padding and 5dp margins and vertical padding, converted through the
        // application context rather than the context that was passed in.
        int leftPadding = DensityUtils.dp2px(App.getContext(), 10);
        int margin = DensityUtils.dp2px(App.getContext(), 5);

        // All tags share this one params object; LinearLayout.LayoutParams extends
        // MarginLayoutParams, so the casts in onMeasure and onLayout succeed.
        LinearLayout.LayoutParams flowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        flowLayoutParams.leftMargin = margin;
        flowLayoutParams.rightMargin = margin;
        flowLayoutParams.topMargin = margin;
        flowLayoutParams.bottomMargin = margin;

        // Clearing first makes a repeated call replace the tags instead of appending to them.
        flowLayout.removeAllViews();

        for (int i = 0; i < tags.size(); i++) {
            final Tag tag = tags.get(i);
            final TextView textView = new TextView(context);
            textView.setText(tag.name);
            textView.setPadding(leftPadding, margin, leftPadding, margin);
            // Long names stay on one line of at most 20 ems and end with an ellipsis.
            textView.setMaxEms(20);
            textView.setMaxLines(1);
            textView.setTextColor(context.getResources().getColor(R.color.tag_color));
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setBackgroundResource(R.drawable.bg_expert_video_label_normal);
            textView.setLayoutParams(flowLayoutParams);
            flowLayout.addView(textView);

            // A per-iteration final copy, so each anonymous listener reports its own index.
            final int position = i;

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tagClickListener != null) {
                        tagClickListener.onTagClick(textView, position, tag);
                    }
                }
            });
        }

        logger.debug("showTag 结束");
    }

    /**
     * 自适应控件的接口回调
     */
    public interface OnTagClickListener {
        /**
         * Receives the clicked view, its index in the list and its Tag.
         */
        void onTagClick(TextView textView, int position, Tag tag);
    }

    public interface OnOverFlowListener {
        /**
         * Called from dispatchDraw after every draw while line limiting is on.
         */
        boolean onOverFlow();
    }

    public static interface OnTagSelectListener{
        void onTagSelected(int position);

        /**
         * Like onOverFlow, this is called from dispatchDraw after every draw while line limiting
         * is on.
         */
        boolean canSelect();
    }

    public boolean isOverFlow() {

        // Reflects only the most recent measure pass.
        return isOverFlow;
    }

    public void setMaxLine(int n) {
    }

    public void setIsLimitLine(boolean isLine) {
        this.isLimitLine = isLine;
        // requestLayout makes onMeasure run again with the new limit.
        requestLayout();
        invalidate();
    }

    /**
     * 显示 标签 ,  可点击选择
     *
     * @param context 上下文
     * @param tags 标签
     * @param flowLayout 流式布局
     * @param tagSelectListener  标签点击回掉
     */
    public void showTags(final Context context, final List<Tag> tags, final FlowLayout flowLayout, OnTagSelectListener tagSelectListener, int limitLine, Tag selectedTag, boolean noCallBack ) {

        // Null or empty input hides the layout before any listener or limit is stored.
        if (tags == null || tags.size() == 0) {
            flowLayout.setVisibility(GONE);
            return;
        }

        if(tagSelectListener != null){
            this.tagSelectListener = tagSelectListener;
            this.isLimitLine = true;
        }
        // The limit is stored even when no select listener turned line limiting on, so it takes
        // effect only if limiting gets enabled later.
        this.lineLimit = limitLine;
        flowLayout.setVisibility(VISIBLE);
        int leftPadding = DensityUtils.dp2px(App.getContext(), 10);
        int margin = DensityUtils.dp2px(App.getContext(), 5);

        LinearLayout.LayoutParams flowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        flowLayoutParams.leftMargin = margin;
        flowLayoutParams.rightMargin = margin;
        flowLayoutParams.topMargin = margin;
        flowLayoutParams.bottomMargin = margin;

        flowLayout.removeAllViews();

        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            final TextView textView = new TextView(context);
            textView.setText(tag.name);
            textView.setPadding(leftPadding, margin, leftPadding, margin);
            textView.setMaxEms(20);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            // The index is saved on the view so that the click handler can read it back.
            textView.setTag(i);

            // 判断是否选中则设置对应的背景
            if(selectedTag != null){
                // A tag is highlighted when its name equals the selected name, or when it is the
                // "all tags" string and the selected name is empty; for example, a selected name
                // of "" highlights the tag named by R.string.str_all_tags. Every tag that matches
                // is highlighted.
                if(tag.name.equals(selectedTag.name)
                        || (context.getString(R.string.str_all_tags).equals(tag.name) && TextUtils.isEmpty(selectedTag.name))){
                    textView.setTextColor(context.getResources().getColor(R.color.tag_color));
                    textView.setBackgroundResource(R.drawable.bg_expert_video_label_normal);
                    // Unless noCallBack is set, onTagSelected fires while the list is still being
                    // built, once for each highlighted tag and before any later tags have been
                    // added.
                    if (!noCallBack) {
                        if( this.tagSelectListener != null ){
                            this.tagSelectListener.onTagSelected(i);
                        }
                    }
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.black));
                    textView.setBackgroundResource(R.drawable.bg_label_black_normal);
                }
            }else{
                // With no selected tag, the first tag is treated as the selected one.
                if (i == 0) {
                    textView.setTextColor(context.getResources().getColor(R.color.tag_color));
                    textView.setBackgroundResource(R.drawable.bg_expert_video_label_normal);
                    if (!noCallBack) {
                        if( this.tagSelectListener != null ){
                            this.tagSelectListener.onTagSelected(i);
                        }
                    }
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.black));
                    textView.setBackgroundResource(R.drawable.bg_label_black_normal);
                }
            }

            textView.setLayoutParams(flowLayoutParams);
            flowLayout.addView(textView);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index comes from the view's tag, which setTag(i) stored above.
                    int clickPosition = (int) v.getTag();
                    if( FlowLayout.this.tagSelectListener != null ){
                        FlowLayout.this.tagSelectListener.onTagSelected(clickPosition);
                    }
                }
            });
        }
    }

    /**
     *  显示预览标签
     * @return true:存在更多标签
     */
    public boolean showPreviewTags(final Context context, List<Tag> tags, final FlowLayout flowLayout, boolean showTitle) {

        // Returns true only when more than two tags exist, meaning that some were left out of the
        // preview.
        boolean hasMore = false;

        if (tags == null || tags.size() == 0) {
            flowLayout.setVisibility(GONE);
            return hasMore;
        }

        flowLayout.setVisibility(VISIBLE);
        List<Tag> previewTags = tags;
        if( tags.size() > 2 ){
            // subList gives a view of the first two tags.
            previewTags = tags.subList(0,2);
        }

        int leftPadding = DensityUtils.dp2px(App.getContext(), 10);
        int margin = DensityUtils.dp2px(App.getContext(), 5);
        // Preview tags use smaller 8dp by 2dp padding and 13sp text.
        int textPaddingLeftOrRight = DensityUtils.dp2px(App.getContext(),8);
        int textPaddingTopOrBottom = DensityUtils.dp2px(App.getContext(),2);

        LinearLayout.LayoutParams flowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flowLayoutParams.leftMargin = margin;
        flowLayoutParams.rightMargin = margin;
        flowLayoutParams.topMargin = margin;
        flowLayoutParams.bottomMargin = margin;

        flowLayout.removeAllViews();

        // The title is an ordinary child, so it takes the first slot in the flow ahead of the
        // tags.
        if(showTitle){
            TextView tvTitle = new TextView(context);
            tvTitle.setText("标签");
            tvTitle.setTextSize(14);
            tvTitle.setPadding(0,margin,0,0);
            tvTitle.setTextColor(context.getResources().getColor(R.color.black));
            tvTitle.setLayoutParams(flowLayoutParams);
            flowLayout.addView(tvTitle);
        }

        for (int i = 0; i < previewTags.size(); i++) {
            // i stays below previewTags.size(), which is at most 2, so tags.get(i) is the same
            // element as previewTags.get(i).
            Tag tag = tags.get(i);

            // 预览标签如果超过 10个字 只显示 5个字 + ...
            String tagName = tag.name;
            // A name longer than 10 by LengthLimitFilter.getByteLength is cut to its first 5 chars plus
            // "...". For example, a 12-char name becomes 5 chars + "...".
            if( tagName != null && LengthLimitFilter.getByteLength(tagName) > 10 ){
                // The cut steps back one char rather than split an emoji's surrogate pair.
                tagName = tagName.substring(0, Character.isHighSurrogate(tagName.charAt(4)) ? 4 : 5) + "...";
            }

            final TextView textView = new TextView(context);
            textView.setText(tagName);
            textView.setPadding(textPaddingLeftOrRight, textPaddingTopOrBottom, textPaddingLeftOrRight, textPaddingTopOrBottom);
            textView.setMaxEms(20);
            textView.setMaxLines(1);
            textView.setTextSize(13);
            textView.setTextColor(context.getResources().getColor(R.color.tag_color));
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setBackgroundResource(R.drawable.bg_expert_video_label_normal);
            textView.setLayoutParams(flowLayoutParams);
            flowLayout.addView(textView);
        }

        if(tags.size() > 2){
            hasMore = true;
        }

        return hasMore;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first; the callbacks then run after every draw, not only when
        // isOverFlow changes.
        super.dispatchDraw(canvas);
        logger.debug("dispatchDraw1:isOverFlow "+isOverFlow+","+isLimitLine+","+overFlowListener);
        // onOverFlow is called whether or not isOverFlow is true, so the listener has to check
        // isOverFlow itself.
        if (isLimitLine && overFlowListener != null) {
            logger.debug("dispatchDraw2:isOverFlow "+isOverFlow);
            overFlowListener.onOverFlow();
        }

        // canSelect is called under the same line-limit condition.
        if (isLimitLine && tagSelectListener != null) {
            logger.debug("dispatchDraw2:isOverFlow "+isOverFlow);
            tagSelectListener.canSelect();
        }
    }

    // 每一行的子view
    private List<List<View>> lines = new ArrayList<List<View>>();
    // 每一行中的最大行高
    private List<Integer> lineHeights = new ArrayList<Integer>();

    /**
     * 设置view的margin
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get MarginLayoutParams that fill the parent, which keeps
        // the margin casts valid.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Margins declared in XML for child views are read into MarginLayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Params of any other type are wrapped as MarginLayoutParams so that the casts in
        // onMeasure and onLayout hold.
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int lineWidth = 0;
        int lineHeight = 0;
        // The lines and lineHeights fields are rebuilt from scratch on every layout pass.
        lines.clear();
        lineHeights.clear();
        // Rows are split against the width actually assigned to the view, not against the measure
        // spec.
        int width = getWidth();

        List<View> lineViews = new ArrayList<View>();
        int cCount = getChildCount();
        int lineCount = 1;
        for (int i = 0; i < cCount; i++) {
            logger.debug("onMeasure:" + i);
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Example: with width 300 and three children that are each 120 wide including margins,
            // the first two sum to 240, and the third would make 360, which is over 300, so it
            // opens a second row.
            if (childWidth + lp.leftMargin + lp.rightMargin + lineWidth > width) {
                logger.debug("onLayout 需要换行 index:" + i + ",lineCount:" + lineCount);
                lineHeights.add(lineHeight);
                lines.add(lineViews);
                lineWidth = 0;
                lineHeight = 0;
                lineViews = new ArrayList<>();
                lineCount++;
            } else {
                logger.debug("onLayout 不换行 index:" + i + ",lineCount:" + lineCount);
            }
            lineWidth +=  childWidth + lp.leftMargin + lp.rightMargin;
            // A row's height is its tallest child plus that child's top and bottom margins.
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin);
            lineViews.add(child);
        }
        // The row still being filled is stored after the loop, so the last row is never lost.
        lineHeights.add(lineHeight);
        lines.add(lineViews);

        int left = 0;
        int top = 0;
        int lineNums = lines.size();
        for (int i = 0; i < lineNums; i++) {
            lineViews = lines.get(i);
            lineHeight = lineHeights.get(i);

            for (int j = 0; j < lineViews.size(); j++) {
                View child = lineViews.get(j);
                // GONE children are skipped when placed, but their sizes were already counted
                // toward their row's width and height above.
                if (child.getVisibility() == View.GONE) {
                    continue;
                }

                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int lc = left + lp.leftMargin;
                int tc = top + lp.topMargin;
                int rc = lc + child.getMeasuredWidth();
                int bc = tc + child.getMeasuredHeight();
                child.layout(lc, tc, rc, bc);
                // The next child starts after this child's width and both of its margins.
                left += child.getMeasuredWidth() + lp.rightMargin
                        + lp.leftMargin;
            }
            left = 0;
            // The next row starts below the tallest child of this row.
            top += lineHeight;
        }
    }

    /**
     * 设置布局大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets a default size that setMeasuredDimension below replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int width = 0;
        int height = 0;

        int lineWidth = 0;
        int lineHeight = 0;
        int cCount = getChildCount();
        int lineCount = 1;

        // Reset every pass, so overflow recorded by an earlier pass does not carry over.
        isOverFlow = false;

        for (int i = 0; i < cCount; i++) {
            logger.debug("onMeasure:" + i);
            View child = getChildAt(i);
            // Children are measured against this view's own specs, less its padding, before their
            // sizes are read.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // 换行
            if (lineWidth + childWidth > sizeWidth) {
                logger.debug("onMeasure 需要换行 index:" + i + ",lineCount:" + lineCount);
                // The reported width is the widest row seen so far, or a single child that is
                // wider than any row.
                width = Math.max(width, Math.max(lineWidth, childWidth));
                lineWidth = childWidth;
                height += lineHeight;
                lineHeight = childHeight;

                if (isLimitLine) {
                    logger.debug("onMeasure limitLineCount:" + lineLimit + ",lineCount:" + lineCount + ",index:" + i);
                    // Example with lineLimit 2: the first wrap sees lineCount 1 and moves on to
                    // row 2; the second wrap sees lineCount 2, marks overflow and breaks, so
                    // height holds exactly rows 1 and 2 and later children are not measured in
                    // this pass.
                    if (lineCount == lineLimit) {
                        logger.debug("setOverFlow(true)");
                        setOverFlow(true);
                        break;
                    }
                }
                lineCount++;
            } else { // 未换行
                logger.debug("onMeasure 不换行 index:" + i + ",lineCount:" + lineCount);
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }

            // 处理最后一个子view
            if (i == cCount - 1) {
                width = Math.max(width, lineWidth);
                height += lineHeight;
            }
        }

        // An EXACTLY spec keeps its given size; otherwise the size computed from the rows is used.
        setMeasuredDimension(modeWidth == MeasureSpec.EXACTLY ? sizeWidth
                : width, modeHeight == MeasureSpec.EXACTLY ? sizeHeight
                : height);
    }

    public void setOverFlow(boolean overFlow) {

        // Public, so code outside onMeasure can also set the flag; the next measure pass resets
        // it.
        isOverFlow = overFlow;
    }

    /**
     * 设置标签点击回调
     */
    public void setOnClickTagItemListener(OnTagClickListener onClickTagItemListener) {
        // The same field that public access to tagClickListener reaches; the plain showTags reads
        // it at click time.
        this.tagClickListener = onClickTagItemListener;
    }
}
