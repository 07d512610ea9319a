/*
 * Exercises the app's custom views and helpers inside one Robolectric activity: the selective
 * RecyclerView divider, the sliding panel, the scrim insets layout, the tintable image, the
 * nested-scrolling web view, the texture-size layout, AnimationStarter and ScrollingTextView. Each
 * test builds its view directly, lays it out or feeds it events by hand, then checks offsets,
 * pixels, visibility or recorded values. Two tests use native graphics so that drawn pixels can be
 * read back. Holder, ScrollParent and touchesSeen supply a per-row divider filter, a nested scroll
 * parent that records its calls, and a hook on the touches the web engine receives.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own activity. setup() takes
     * it through resume, so setContentView attaches views to a live window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Holder answers the decoration's DividerFilter question for its row.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean shouldDivide() {
            // Of the four rows, only the one bound at position 3, the last, refuses a divider.
            return getAdapterPosition() != 3;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividerOffsetsFollowHeaderEndsAndFilter() {
        // The app theme supplies the listDivider drawable that the expected offsets are built
        // from.
        activity.setTheme(R.style.AppTheme);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(activity);
                row.setText("row");
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Four rows: the expectations treat position 0 as a header, 1 as the first item, 2
                // as a middle item and 3 as the last.
                return 4;
            }
        });
        activity.setContentView(list);
        // A real measure and layout at 480x800 gives each child a top, which the pixel checks
        // after onDraw rely on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null,
                LinearLayoutManager.VERTICAL);
        // The expected values come from the theme's divider height and material_padding, not fixed
        // numbers. With padding 16 and divider 2, the first item's top would be 34, the middle
        // item's 18, and the last item's bottom 16.
        TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect[] expected = {
            new Rect(0, 0, 0, 0), // the header: no divider, no space
            new Rect(0, padding + padding + divider, 0, 0), // first item: leading space and a divider
            new Rect(0, padding + divider, 0, 0), // a middle item with a divider
            new Rect(0, 0, 0, padding), // the last item, whose holder asks for no divider
        };
        for (int i = 0; i < 4; i++) {
            Rect out = new Rect();
            // The decoration receives each child view and has to work out its position and holder
            // from the list itself.
            decoration.getItemOffsets(out, list.getChildAt(i), list, new RecyclerView.State());
            assertEquals("position " + i, expected[i], out);
        }
        // The divider goes in the space reserved above its item, not over the item.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // onDraw paints into an empty ARGB bitmap. The pixel one row above child 2's top must be
        // painted, and the pixel at its top must stay clear.
        decoration.onDraw(new Canvas(bitmap), list, new RecyclerView.State());
        int top = list.getChildAt(2).getTop();
        assertTrue(Color.alpha(bitmap.getPixel(240, top - 1)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(240, top)));

        try {
            // 7 is neither VERTICAL nor HORIZONTAL, so the constructor is expected to throw
            // IllegalArgumentException.
            new SelectiveDividerItemDecoration(activity, null, 7);
            throw new AssertionError("orientation 7 accepted");
        } catch (IllegalArgumentException expectedFailure) {
        }
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
        // The panel's own listener is attached to fade, so the end of the animation reaches the
        // panel.
        fade.setAnimationListener(panel.animationListener);
        activity.setContentView(panel);
        panel.startAnimation(fade);
        long now = SystemClock.uptimeMillis();
        // The first getTransformation call starts the animation at now, so the panel is still
        // visible.
        fade.getTransformation(now, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A call 1000 ms later must be past the end of fade: the listener's end callback fires and
        // the panel becomes GONE.
        fade.getTransformation(now + 1000, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutConsumesInsetsAndPaintsThem() {
        // insetForeground is opaque blue, which the pixel checks read back.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000ff").build());
        // The layout doesn't draw until it has insets. Consuming them returns true and turns
        // drawing on.
        assertTrue(layout.willNotDraw());
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 20)));
        assertFalse(layout.willNotDraw());

        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // The insets are 10 at the top and 20 at the bottom of a 100 px view. y=5 lies in the top
        // strip and y=90 in the bottom strip (80 to 100), both blue; y=50 between them stays
        // transparent.
        assertEquals(Color.BLUE, bitmap.getPixel(50, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 90));
    }

    @Test
    public void tintFollowsDrawableStateAndBinding() {
        TintableImageView image = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff00ff00").build());
        // The tint attribute alone gives an SRC_IN filter in green as soon as the view is built.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), image.getColorFilter());

        // The first state matches when pressed and gives red; the empty state matches anything
        // else and gives blue. The filter follows each state change.
        image.setTintList(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.RED, Color.BLUE}), PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), image.getColorFilter());

        // bindTint with an ObservableInt replaces the state list with the single bound colour.
        TintableImageView.bindTint(image, new ObservableInt(Color.YELLOW));
        assertEquals(new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    /**
     * ScrollParent takes only vertical nested scrolls and adds up every dy it is offered.
     */
    static class ScrollParent extends FrameLayout implements NestedScrollingParent {
        int preScrollDy;
        /**
         * Starts at 0, so the parent takes nothing until a test sets it.
         */
        int take; // of drags up, what the parent takes by moving its child up
        int consumedDy;
        int unconsumedDy;

        ScrollParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            preScrollDy += dy;
            // consumed[1] is clamped to between 0 and take, so a drag down (negative dy) is never
            // taken. With take 30 and dy 30, all 30 px are consumed and take drops to 0, so a
            // later dy of 30 consumes 0.
            consumed[1] = Math.max(0, Math.min(take, dy));
            take -= consumed[1];
            // The target moves up by what the parent took, so the view follows the finger.
            target.offsetTopAndBottom(-consumed[1]);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumedDy += dyConsumed;
            unconsumedDy += dyUnconsumed;
        }
    }

    /** Records the y of each touch that reaches the page, behind Robolectric's stand-in web engine. */
    private static List<Float> touchesSeen(WebView web) {
        List<Float> seen = new ArrayList<>();
        // mProvider is swapped for a proxy whose getViewDelegate returns a recording proxy. Every
        // other call goes to the real engine, and every delegate call goes to the real delegate
        // after any onTouchEvent y is noted. The list returned fills in as touches arrive, so it
        // must be taken before the events are sent.
        WebViewProvider engine = ReflectionHelpers.getField(web, "mProvider");
        WebViewProvider.ViewDelegate page = engine.getViewDelegate();
        Object recorder = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onTouchEvent")) {
                        seen.add(((MotionEvent) args[0]).getY());
                    }
                    // Arguments are passed on unchanged, so the page behaves as it would without
                    // the hook.
                    return method.invoke(page, args);
                });
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getViewDelegate") ? recorder : method.invoke(engine, args)));
        return seen;
    }

    @Test
    public void webViewOffersVerticalDragsToItsParent() {
        ScrollParent parent = new ScrollParent(activity);
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        activity.setContentView(parent);
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN starts the nested scroll, which is how the web view finds ScrollParent.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
        assertTrue(web.hasNestedScrollingParent());
        // Dragging down at the top: the web view can't scroll, so all 30 px are left to the parent.
        web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 530, 0));
        // dy is the previous y minus the new y: 500 - 530 = -30, a drag down. ScrollParent takes
        // none of it.
        assertEquals(-30, parent.preScrollDy);
        assertEquals(0, parent.consumedDy);
        assertEquals(-30, parent.unconsumedDy);
        web.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 530, 0));
        // ACTION_UP ends the nested scroll, so the parent link is dropped.
        assertFalse(web.hasNestedScrollingParent());

        // The finger goes up 30 px, which the parent takes by moving the view up 30 px; then the
        // finger goes up 30 px more, and the page sees it stay put, as the lift then says.
        List<Float> seen = touchesSeen(web);
        parent.take = 30;
        web.onTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_DOWN, 10, 500, 0));
        web.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 10, 470, 0));
        web.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 470, 0));
        web.onTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 10, 470, 0));
        // DOWN reaches the page at 500. Every later event reaches it at 440, its y less the 30 px
        // the parent took.
        assertEquals(Arrays.asList(500f, 440f, 440f, 440f), seen);
    }

    @Test
    public void textureLimitsAreReadFromTheFirstHardwareCanvas() {
        // The layout starts out drawing, so its first onDraw gets the chance to read the canvas.
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        // A canvas that claims hardware acceleration and fixed maximum sizes; only these three
        // methods are overridden.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // The limits land in static MaxTextureSize fields, so every later reader in the same
        // process sees them.
        assertEquals(4096, MaxTextureSize.maxWidth);
        assertEquals(2048, MaxTextureSize.maxHeight);
        // Once the limits are read, the layout stops drawing, so onDraw isn't called again.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void animationStarterSkipsGoneViewsAndMissingAnimations() {
        View view = new View(activity);
        Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
        view.setVisibility(View.GONE);
        // Nothing starts on a GONE view or with a null animation. Only a visible view with a real
        // animation gets one.
        new AnimationStarter(view, fade).run();
        assertNull(view.getAnimation());
        view.setVisibility(View.VISIBLE);
        new AnimationStarter(view, null).run();
        assertNull(view.getAnimation());
        new AnimationStarter(view, fade).run();
        assertSame(fade, view.getAnimation());
    }

    @Test
    public void scrollingTextKeepsFocusWhenAnotherViewTakesIt() {
        FrameLayout root = new FrameLayout(activity);
        ScrollingTextView text = new ScrollingTextView(activity);
        TextView other = new TextView(activity);
        other.setFocusable(true);
        root.addView(text);
        root.addView(other);
        activity.setContentView(root);
        other.requestFocus();
        assertTrue(other.hasFocus());
        // Both views report focus at once; ScrollingTextView keeps isFocused true even after the
        // other view has taken focus.
        assertTrue(text.isFocused());
    }
}
