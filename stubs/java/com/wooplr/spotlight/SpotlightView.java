/*
 * Stand-in for the Spotlight library (not served by any registry here): a mask over the activity
 * that rings the target view and shows a heading and a sub-heading. Each usage id is shown once
 * (remembered across starts); a click calls the listener with that id and takes the mask away.
 */
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

public class SpotlightView extends FrameLayout {

    private static final String PREFERENCES = "spotlight_view_preferences";

    private final View target;
    private final View ring;

    private SpotlightView(final Builder builder) {
        super(builder.activity);
        target = builder.target;
        final SpotlightConfig config = builder.config;
        setBackgroundColor(config.maskColor);
        setClickable(true);

        GradientDrawable stroke = new GradientDrawable();
        // The ring is a rectangular outline kept around the target in onLayout, not the real
        // library's circle with its animated line and arc.
        stroke.setStroke(dp(3), builder.lineAndArcColor != null ? builder.lineAndArcColor : config.lineAndArcColor);
        ring = new View(getContext());
        ring.setBackground(stroke);
        addView(ring);

        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(24), dp(24), dp(24), dp(24));
        TextView heading = new TextView(getContext());
        heading.setText(builder.heading);
        heading.setTextColor(config.headingTvColor);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        TextView subHeading = new TextView(getContext());
        subHeading.setText(builder.subHeading);
        // The sub-heading is always white here, while the real library takes its colour from the
        // configuration.
        subHeading.setTextColor(0xFFFFFFFF);
        subHeading.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.subHeadingSize);
        texts.addView(heading);
        texts.addView(subHeading);
        texts.setAlpha(0f);
        texts.animate().alpha(1f).setDuration(config.fadingTextDuration);
        // Both texts sit centred in the mask and only fade in, wherever the target is, rather than
        // being placed next to the spot.
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(SpotlightView.this);
                if (config.performClick) {
                    target.performClick();
                }
                if (builder.listener != null) {
                    builder.listener.onUserClicked(builder.usageId);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] spot = new int[2];
        int[] own = new int[2];
        target.getLocationInWindow(spot);
        getLocationInWindow(own);
        int x = spot[0] - own[0];
        int y = spot[1] - own[1];
        ring.layout(x - dp(6), y - dp(6), x + target.getWidth() + dp(6), y + target.getHeight() + dp(6));
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Activity activity;
        private SpotlightConfig config = new SpotlightConfig();
        private View target;
        private String heading;
        private String subHeading;
        private int subHeadingSize = 16;
        private String usageId;
        private Integer lineAndArcColor;
        private SpotlightListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setConfiguration(SpotlightConfig config) {
            this.config = config;
            return this;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        public Builder headingTvText(String heading) {
            this.heading = heading;
            return this;
        }

        public Builder subHeadingTvSize(int size) {
            this.subHeadingSize = size;
            return this;
        }

        public Builder subHeadingTvText(String subHeading) {
            this.subHeading = subHeading;
            return this;
        }

        public Builder usageId(String usageId) {
            this.usageId = usageId;
            return this;
        }

        public Builder lineAndArcColor(int color) {
            this.lineAndArcColor = color;
            return this;
        }

        public Builder setListener(SpotlightListener listener) {
            this.listener = listener;
            return this;
        }

        /** Shows the spotlight unless its usage id was shown before; returns null then. */
        public SpotlightView show() {
            SharedPreferences shown = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (shown.getBoolean(usageId, false)) {
                return null;
            }
            shown.edit().putBoolean(usageId, true).apply();
            SpotlightView view = new SpotlightView(this);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
