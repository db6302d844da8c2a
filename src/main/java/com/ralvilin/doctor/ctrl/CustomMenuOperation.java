/*
 * Shows a copy menu as a transparent dialog above or below a TextView when the TextView is
 * long-pressed. showMenu installs the long-click listener. Each long press calls onBeforeShow,
 * builds a new MenuDialog, shows it, and then attaches it to the view and the caller's
 * MenuOperation. Showing must come first, because onCreate sets the content view and finds
 * menuLayout, which attachTo uses. After the menu is laid out it is moved next to the text, and
 * the caller gets onItemSelected (1 for copy, 0 for cancel) followed by onDismissed.
 */
package com.ralvilin.doctor.ctrl;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.utils.Utils2;

public class CustomMenuOperation {
    /**
     * Shared instance; the outer class holds no fields of its own, so one object can serve every
     * caller.
     */
    public static CustomMenuOperation instance = new CustomMenuOperation();

    public void showMenu(final Context context, final TextView textView,
                         final MenuOperation operation) {
        textView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                operation.onBeforeShow();
                MenuDialog dialog = new MenuDialog(context, R.style.Theme_Transparent_Dialog);
                try {
                    // attachTo throws when textView or operation is null; the exception is only
                    // printed and the long press still returns.
                    dialog.showDialog().attachTo(textView, operation).setCancelOnTouch(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false reports the long click as not consumed.
                return false;
            }
        });
    }

    class MenuDialog extends Dialog {
        private Context context;
        private Button copyButton;
        private LinearLayout menuLayout;
        private int menuWidth = 0;
        private boolean cancelOnTouch = false;

        public MenuDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        /**
         * Copies the view's current size into margin params and wraps them as RelativeLayout
         * params, so the left and top margins act as the view's offset inside its parent.
         */
        private void placeView(View view, int left, int top) {
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
            layoutParams.setMargins(left, top, 0, 0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
            view.setLayoutParams(params);
        }

        public MenuDialog showDialog() {
            this.show();
            return this;
        }

        public MenuDialog attachTo(final TextView textView, final MenuOperation operation) throws Exception {
            if (textView == null) {
                throw new Exception("TextView is null.Please check it.");
            }
            if (operation == null) {
                throw new Exception("IMenuOperation is null.Please check it.");
            }
            // The position can only be worked out after the menu is measured, so this waits for
            // the first global layout. It removes itself at once so later layouts do not move the
            // menu again.
            menuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @TargetApi(16)
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    menuLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Stays -1 when the platform resource is not found. It is subtracted from the
                    // screen y to get a top margin inside the dialog window.
                    int statusBarHeight = -1;
                    int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resId > 0) {
                        statusBarHeight = context.getResources().getDimensionPixelSize(resId);
                    }
                    int[] pos = new int[2];
                    textView.getLocationOnScreen(pos);
                    int x = pos[0];
                    int y = pos[1];
                    int textW = textView.getWidth();
                    int textH = textView.getHeight();
                    int popHeight = menuLayout.getMeasuredHeight();
                    int popWeight = menuLayout.getMeasuredWidth();
                    // If there is no room above the text for the menu plus the status bar, the
                    // menu goes below the text; otherwise it goes above. In both cases it sits 2
                    // dp away and is centred on the text. Example: y = 100, menu height 120 and
                    // status bar 60 give 100 < 180, so the menu goes below. With x = 50, text
                    // width 200 and menu width 100, the left margin is 50 + (200 - 100) / 2 = 100.
                    if (y < (popHeight + statusBarHeight)) {// 向下走
                        placeView(menuLayout, x + (textW - popWeight) / 2, y + textH + Utils2.dpToPx(context, 2.0F) - statusBarHeight);
                    } else {// 向上走
                        placeView(menuLayout, x + (textW - popWeight) / 2, y - popHeight - Utils2.dpToPx(context, 2.0F) - statusBarHeight);
                    }
                }

            });
            copyButton = (Button) findViewById(R.id.btnCopy);
            copyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Copy reports index 1 and then dismisses. Dismissing does not run the cancel
                    // listener, so index 0 is not sent as well.
                    operation.onItemSelected(1);
                    operation.onDismissed();
                    dismiss();
                }

            });
            // A cancel, from the back key or from a touch that cancelOnTouch turns into a cancel,
            // reports index 0 and then onDismissed.
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    operation.onItemSelected(0);
                    operation.onDismissed();
                }
            });
            return this;
        }

        public MenuDialog setCancelOnTouch(boolean cancelOnTouch) {
            this.cancelOnTouch = cancelOnTouch;
            return this;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ml_dialog_consultation_menu_oper);
            Window window = getWindow();
            Display display = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = window.getAttributes();
            // The window fills the whole display from the top-left corner, so the margins set in
            // placeView line up with screen positions, less the status bar.
            params.height = 1 * display.getHeight();
            params.width = menuWidth = 1 * display.getWidth();
            params.x = 0;
            params.y = 0;
            window.setGravity(Gravity.LEFT | Gravity.TOP);
            window.setAttributes(params);
            menuLayout = (LinearLayout) findViewById(R.id.llMenu);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches that no child view handles cancel the dialog when cancelOnTouch is set. The
            // event is reported as handled either way.
            if (cancelOnTouch) {
                this.cancel();
            }
            return true;
        }

    }

    public interface MenuOperation {
        void onBeforeShow();

        void onItemSelected(int index);

        void onDismissed();
    }

}
