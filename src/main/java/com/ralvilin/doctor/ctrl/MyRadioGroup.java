package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A RadioGroup that also finds RadioButtons nested in child layouts. It keeps one of them checked
 * and tells its listener when the checked button changes and when the checked button is tapped
 * again.
 */
public class MyRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);

        void onRechecked(MyRadioGroup group, int checkedId);
    }

    public interface RadioGroupListener {
        void onCheckedChanged2(MyRadioGroup group, int checkedId);

        void onCheckedCleared(MyRadioGroup group, int checkedId);
    }

    private int checkedId = View.NO_ID;
    // Whether the button being tapped was already checked when the finger went down; the click
    // comes after the button has checked itself.
    private boolean tappedWhileChecked = false;
    private boolean protectFromCheckedChange = false;
    private OnCheckedChangeListener onCheckedChangeListener;
    private RadioGroupListener radioGroupListener;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (protectFromCheckedChange || !isChecked) {
                return;
            }
            int id = buttonView.getId();
            if (checkedId != View.NO_ID && checkedId != id) {
                setCheckedStateForView(checkedId, false);
            }
            setCheckedId(id);
        }
    };

    private final View.OnClickListener childClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (tappedWhileChecked && id == checkedId) {
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onRechecked(MyRadioGroup.this, id);
                }
                if (radioGroupListener != null) {
                    radioGroupListener.onCheckedCleared(MyRadioGroup.this, id);
                }
            }
        }
    };

    private final View.OnTouchListener childTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                tappedWhileChecked = ((RadioButton) v).isChecked();
            }
            return false;
        }
    };

    public MyRadioGroup(Context context) {
        super(context);
    }

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    public void setOnCheckedChangeListener(RadioGroupListener listener) {
        this.radioGroupListener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        attachButtons(child);
    }

    private void attachButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            if (button.isChecked()) {
                if (checkedId != View.NO_ID && checkedId != button.getId()) {
                    setCheckedStateForView(checkedId, false);
                }
                checkedId = button.getId();
            }
            button.setOnCheckedChangeListener(childListener);
            button.setOnClickListener(childClickListener);
            button.setOnTouchListener(childTouchListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachButtons(group.getChildAt(i));
            }
        }
    }

    private void setCheckedId(int id) {
        checkedId = id;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, id);
        }
        if (radioGroupListener != null) {
            radioGroupListener.onCheckedChanged2(this, id);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        View view = findViewById(viewId);
        if (view instanceof RadioButton) {
            protectFromCheckedChange = true;
            ((RadioButton) view).setChecked(checked);
            protectFromCheckedChange = false;
        }
    }
}
