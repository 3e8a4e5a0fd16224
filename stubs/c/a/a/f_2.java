// Stand-in for the material-style dialog library: a plain Dialog built from title, custom view and one button.
package c.a.a;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class f_2 extends Dialog {

    f_2(Context context) {
        super(context);
    }

    /** Called when a dialog button is pressed; which is DialogInterface.BUTTON_POSITIVE. */
    public interface a_2 {
        void a(f_2 dialog, int which);
    }

    public static class d_2 {
        private final Context context;
        private CharSequence title;
        private int layoutRes;
        private boolean wrapInScroll;
        private Integer backgroundColor;
        private int titleColorRes;
        private CharSequence positiveText;
        private Integer positiveColor;
        private boolean autoDismiss;
        private a_2 callback;

        public d_2(Context context) {
            this.context = context;
        }

        public d_2 b(CharSequence title) {
            this.title = title;
            return this;
        }

        public d_2 a(int layoutRes, boolean wrapInScroll) {
            this.layoutRes = layoutRes;
            this.wrapInScroll = wrapInScroll;
            return this;
        }

        public d_2 a(int color) {
            backgroundColor = color;
            return this;
        }

        public d_2 d(int colorRes) {
            titleColorRes = colorRes;
            return this;
        }

        public d_2 a(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public d_2 b(int color) {
            positiveColor = color;
            return this;
        }

        public d_2 c() {
            autoDismiss = true;
            return this;
        }

        public d_2 a(a_2 callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Unlike the library, which inflates its own themed layout, this stub builds the dialog in
         * code with fixed pixel padding and text size, supports only a title, one custom view and
         * a positive button, and closes on that button only if c() was called.
         */
        public f_2 a() {
            f_2 dialog = new f_2(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(48, 32, 48, 16);
            if (backgroundColor != null) {
                root.setBackgroundColor(backgroundColor);
            }
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            if (titleColorRes != 0) {
                titleView.setTextColor(context.getColor(titleColorRes));
            }
            root.addView(titleView);
            if (layoutRes != 0) {
                View custom = LayoutInflater.from(context).inflate(layoutRes, root, false);
                if (wrapInScroll) {
                    ScrollView scroll = new ScrollView(context);
                    scroll.addView(custom);
                    custom = scroll;
                }
                root.addView(custom);
            }
            if (positiveText != null) {
                Button button = new Button(context);
                button.setText(positiveText);
                if (positiveColor != null) {
                    button.setTextColor(positiveColor);
                }
                button.setOnClickListener(v -> {
                    if (callback != null) {
                        callback.a(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    if (autoDismiss) {
                        dialog.dismiss();
                    }
                });
                root.addView(button);
            }
            dialog.setContentView(root);
            return dialog;
        }
    }
}
