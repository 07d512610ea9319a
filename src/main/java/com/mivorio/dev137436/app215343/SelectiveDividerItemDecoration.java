/*
 * Offsets list items in a RecyclerView and paints the theme's listDivider drawable in the gap
 * before chosen items, for a vertical or horizontal linear layout. getItemOffsets reserves the
 * space and onDraw paints into it. Both ask shouldDivide for each child, so the reserved gap and
 * the drawn divider stay in step. A ViewHolder opts in by implementing DividerFilter, and any
 * other holder follows showAll. An extra offset the size of the padding is also added before the
 * first content item and after the last item.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends
        RecyclerView.ItemDecoration {
    /**
     * Single-entry attribute array, so index 0 in the constructor reads listDivider from the given
     * attrs or the theme.
     */
    private static final int[] ATTRS = new int[]{
        android.R.attr.listDivider
    };

    private Drawable divider;
    private int orientation;
    private int padding;
    private int offset;
    private boolean hasHeader;
    private boolean showAll;

    /**
     * Implemented by a ViewHolder to decide, item by item, whether a divider is drawn before it.
     */
    public interface DividerFilter {
        boolean shouldDivide();
    }

    /**
     * orientation must be LinearLayoutManager.HORIZONTAL or VERTICAL or the constructor throws.
     * hasHeader is set, so position 1, not 0, counts as the first content item. offset and padding
     * both take the material_padding dimension in pixels.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;

        Resources r = context.getResources();
        padding = r.getDimensionPixelOffset(R.dimen.material_padding);
        offset = padding;
    }

    /**
     * Holders that do not implement DividerFilter fall back to showAll, whose default is false.
     */
    private boolean shouldDivide(View v, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(v);
        if (vh instanceof DividerFilter) {
            return ((DividerFilter)vh).shouldDivide();
        } else {
            return showAll;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int topOffset = 0;
        int bottomOffset = 0;

        // Example with hasHeader true and 16px padding: position 1 gets topOffset 16 and the last
        // position gets bottomOffset 16. Because this is else-if, a single content item at
        // position 1 that is also last gets only the top offset.
        if (position == (hasHeader ? 1 : 0)) {
            topOffset = offset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottomOffset = offset;
        }

        // A dividing item's leading gap is the edge offset plus the padding plus the divider's
        // size. With padding 16 and a 1px divider, position 1 gets 16 + 16 + 1 = 33px on top and a
        // middle item gets 17px.
        if (position > 0 && shouldDivide(view, parent)) {
            topOffset += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, topOffset + divider.getIntrinsicHeight(), 0, bottomOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(topOffset + divider.getIntrinsicWidth(), 0, bottomOffset, 0);
            }
        } else {
            // Items without a divider keep only the edge offsets, on top and bottom or on left and
            // right depending on orientation.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topOffset, 0, bottomOffset);
            } else {
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        }
    }

    /**
     * Paints beneath the children, once for each visible child. It uses the same position and
     * shouldDivide test as getItemOffsets, so each divider lands in space that was reserved for
     * it.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // As in getItemOffsets, adapter position 0 never gets a divider.
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Adding 0.5 before the int cast rounds a non-negative translation to the
                    // nearest pixel, so dividers follow items while they animate.
                    final int childTranslateY = (int) (child.getTranslationY() + 0.5f);
                    // The divider's bottom edge is the top of the child's margin box, so it lies
                    // in the space getItemOffsets reserves, and it spans the parent's padded width.
                    final int top = child.getTop() - params.topMargin + childTranslateY - dividerHeight;
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal dividers span the parent's height inside its top and bottom padding.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    final int childTranslateX = (int) (child.getTranslationX() + 0.5f);
                    // The divider's right edge is the left of the child's margin box, offset by the
                    // rounded horizontal translation.
                    final int left = child.getLeft() - params.leftMargin + childTranslateX - dividerWidth;
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
