package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that folds a long text to its max lines, ending in "...展开"; a tap unfolds it (ending in
 * "收起") and a second tap folds it again. setLayoutWidth gives the width to measure lines with,
 * since the text is usually set before the view is laid out.
 */
public class ExpandTextView extends TextView {

    private static final String ELLIPSIS = "...";
    private static final String EXPAND = "展开";
    private static final String CLOSE = "收起";

    private int layoutWidth = 0;
    private int collapsedLines = Integer.MAX_VALUE;
    private boolean expanded = false;
    private String fullText = "";

    public ExpandTextView(Context context) {
        this(context, null);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                showText();
            }
        });
    }

    public void setLayoutWidth(int width) {
        this.layoutWidth = width;
    }

    /**
     * Sets the text, shown folded.
     */
    public void setCloseText(String text) {
        this.fullText = text == null ? "" : text;
        if (!expanded && getMaxLines() > 0) {
            collapsedLines = getMaxLines();
        }
        expanded = false;
        showText();
    }

    private StaticLayout measure(CharSequence text) {
        int width = layoutWidth > 0 ? layoutWidth : getWidth() - getPaddingLeft() - getPaddingRight();
        return new StaticLayout(text, getPaint(), Math.max(width, 1), Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }

    private void showText() {
        StaticLayout layout = measure(fullText);
        if (collapsedLines == Integer.MAX_VALUE || layout.getLineCount() <= collapsedLines) {
            setMaxLines(collapsedLines);
            setText(fullText);
            return;
        }
        if (expanded) {
            setMaxLines(Integer.MAX_VALUE);
            setText(fullText + CLOSE);
            return;
        }
        int end = layout.getLineEnd(collapsedLines - 1);
        String folded = fullText.substring(0, end);
        while (folded.length() > 0 && measure(folded + ELLIPSIS + EXPAND).getLineCount() > collapsedLines) {
            folded = folded.substring(0, folded.length() - 1);
        }
        setMaxLines(collapsedLines);
        setText(folded + ELLIPSIS + EXPAND);
    }
}
