package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for the SimpleTooltip library (not served): a popup with the text under its anchor view;
 * a tap on it dismisses it, and the dismiss listener is then called.
 */
public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder builder;
    private final PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        TextView text = new TextView(builder.context);
        text.setText(builder.text);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xFF075E54);
        text.setPadding(24, 16, 24, 16);
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (SimpleTooltip.this.builder.onDismissListener != null) {
                    SimpleTooltip.this.builder.onDismissListener.onDismiss(SimpleTooltip.this);
                }
            }
        });
    }

    public void show() {
        popup.showAsDropDown(builder.anchorView);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * Gravity, animation and the overlay are ignored here: the popup opens wherever
         * PopupWindow.showAsDropDown puts it, with no animation and no overlay, whereas the
         * library places it by gravity, can animate it and draws an overlay behind it.
         */
        public Builder gravity(int gravity) {
            return this;
        }

        public Builder animated(boolean animated) {
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
