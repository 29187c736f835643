package org.zennoza.app.VoiceRecording;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A horizontal row of rounded bars whose heights are re-randomized every 150 ms while animating.
 */
public class CustomVisualizerBar extends LinearLayout {

    private final List<View> bars = new ArrayList<>();
    private final Handler handler = new Handler();
    private boolean isAnimating = false;
    private int barColor = 0xFF888888; // default grey

    public CustomVisualizerBar(Context context) {
        super(context);
        init();
    }

    public CustomVisualizerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomVisualizerBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);

        int barCount = 50; // Number of bars in the visualizer
        // 50 bars × (10 + 2 × 6) px gives 1100 px of total width.
        int barWidth = 10; // Width of each bar in pixels
        int barSpacing = 6; // Margin on each side of a bar in pixels
        int barMaxHeight = 100; // Maximum height of the bars in pixels

        Random random = new Random();
        for (int i = 0; i < barCount; i++) {
            View bar = new View(getContext());

            // Generate a random initial height
            int randomHeight = random.nextInt(barMaxHeight - 20) + 20;

            LayoutParams params = new LayoutParams(barWidth, randomHeight);
            params.setMargins(barSpacing, 0, barSpacing, 0);
            bar.setLayoutParams(params);

            // Apply rounded background
            bar.setBackground(createRoundedBarDrawable(barColor));

            bars.add(bar);
            addView(bar);
        }
    }

    /**
     * Starts the update loop, replacing one that is already scheduled.
     */
    public void startAnimating() {
        isAnimating = true;
        handler.removeCallbacksAndMessages(null);
        animateBars();
    }

    public void stopAnimating() {
        isAnimating = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void animateBars() {
        // stopAnimating clears the flag and the posted callback, which ends the loop.
        if (!isAnimating) return;

        Random random = new Random();

        for (View bar : bars) {
            // Randomizing the height between a minimum value and a maximum value
            int minHeight = 20;
            int maxHeight = 69;
            // nextInt(50) + 20 gives 20..69 px inclusive, lower than the 20..99 used for the
            // initial heights.
            int newHeight = random.nextInt((maxHeight - minHeight) + 1) + minHeight;

            ViewGroup.LayoutParams params = bar.getLayoutParams();
            params.height = newHeight;
            bar.setLayoutParams(params);

            // Reapply rounded background when height changes
            bar.setBackground(createRoundedBarDrawable(barColor));
        }

        handler.postDelayed(this::animateBars, 150); // Animate every 150ms
    }

    public void setBarColor(int color) {
        barColor = color;
        for (View bar : bars) {
            bar.setBackground(createRoundedBarDrawable(barColor));
        }
    }

    private GradientDrawable createRoundedBarDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The pairs are top-left, top-right, bottom-right, bottom-left. Only the top corners are
        // rounded, with a 4 px radius.
        drawable.setCornerRadii(new float[]{4, 4, 4, 4, 0, 0, 0, 0});
        return drawable;
    }
}
