/*
 * Inflates a header layout once, reserves its measured height above adapter position 0, and draws
 * it into that gap with optional parallax and a fading shadow. The Builder collects the view,
 * parallax factor and shadow size; getItemOffsets and onDraw both call measure(), so the gap and
 * the drawn header share one height.
 */
package com.alnenix.hpchydraulics.other;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a header view in the space reserved above the first row of a vertical list.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {

    private final View mView;
    /**
     * Scales how far the header follows the first row: unscrolled, the row's top equals the header
     * height and the shift is 0; scrolled 100 px, the shift is -100 px at 1, -50 px at 0.5 and 0
     * at 0, where the header stays put and the row slides over it.
     */
    private final float mParallax;
    private final float mShadowSize;
    private final Paint mShadowPaint;

    private HeaderDecoration(View view, float parallax, float shadowSize) {
        mView = view;
        mParallax = parallax;
        mShadowSize = shadowSize;
        mShadowPaint = new Paint();
        if (shadowSize > 0) {
            // The gradient fades from black at alpha 64 of 255 to transparent over shadowSize
            // pixels; with no shadow the paint is never used.
            mShadowPaint.setShader(new LinearGradient(0, 0, 0, shadowSize,
                    Color.argb(64, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP));
        }
    }

    public static Builder with(RecyclerView recyclerView) {
        return new Builder(recyclerView);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only adapter position 0 gets a gap, equal to the header's measured height.
        if (parent.getChildAdapterPosition(view) == 0) {
            measure(parent);
            outRect.set(0, mView.getMeasuredHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The header is drawn only while the child at position 0 is on screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                measure(parent);
                int height = mView.getMeasuredHeight();
                // The header is never attached to the list, so it is laid out here before it can
                // draw.
                mView.layout(0, 0, mView.getMeasuredWidth(), height);
                c.save();
                // Clipping at the row's top keeps the header out of the rows, whatever the
                // parallax shift.
                c.clipRect(0, 0, parent.getWidth(), child.getTop());
                c.translate(0, (child.getTop() - height) * mParallax);
                mView.draw(c);
                c.restore();
                if (mShadowSize > 0) {
                    c.save();
                    c.translate(0, child.getTop());
                    c.drawRect(0, 0, parent.getWidth(), mShadowSize, mShadowPaint);
                    c.restore();
                }
                break;
            }
        }
    }

    private void measure(RecyclerView parent) {
        // Measures again only when never measured or when the list's width changed, with the width
        // exact and the height unbounded so a wrap_content header gets its natural height.
        if (mView.getMeasuredHeight() == 0 || mView.getMeasuredWidth() != parent.getMeasuredWidth()) {
            ViewGroup.LayoutParams lp = mView.getLayoutParams();
            mView.measure(ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.EXACTLY), 0, lp.width),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, lp.height));
        }
    }

    public static class Builder {
        private final RecyclerView mRecyclerView;
        private View mView;
        private float mParallax = 1f;
        private float mShadowSize = 0;

        private Builder(RecyclerView recyclerView) {
            mRecyclerView = recyclerView;
        }

        public Builder inflate(@LayoutRes int layoutRes) {
            // Inflated against the list but not attached, so it carries layout params that
            // measure() reads; build() needs this call first, since the decoration uses the view
            // unchecked.
            mView = LayoutInflater.from(mRecyclerView.getContext()).inflate(layoutRes, mRecyclerView, false);
            return this;
        }

        public Builder parallax(float parallax) {
            mParallax = parallax;
            return this;
        }

        public Builder dropShadowDp(int dp) {
            // Converts dp to pixels: 4 dp at density 2.0 gives 8 px.
            mShadowSize = dp * mRecyclerView.getResources().getDisplayMetrics().density;
            return this;
        }

        public RecyclerView.ItemDecoration build() {
            return new HeaderDecoration(mView, mParallax, mShadowSize);
        }
    }
}
