/*
 * Acts as a vertical pager: onLayout stacks the children top to bottom, and the view scrolls
 * between them in page-sized steps, with a Scroller driving the animated moves through
 * computeScroll. onInterceptTouchEvent claims clearly vertical gestures. onTouchEvent then drags
 * the content, damps dragging past either end and, on release, flings or snaps to a page. Child 0
 * serves as a pull-to-refresh header whose label and icon flip while dragging; releasing while the
 * label shows pull_end asks the hosting MainActivity to refresh. Page 0 is turned into page 1 when
 * chosen as a target, so snapping past the header settles on the first content page.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.sellaza.R;
import com.sellaza.net.RequestHelper;
import com.sellaza.util.AppUtils;
import com.sellaza.util.DateUtil;

@SuppressLint("ViewConstructor")
public class PullPageLayout extends ViewGroup{

    /**
     * Stays -1 until scrollToPage or resetPage runs; the touch code treats values below 2 as being
     * next to the header.
     */
    private int currentPage = -1;
    private float downX = 0.0f;
    private float downY = 0.0f;
    private float startY = 0.0f;


    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private float touchSlop;
    private boolean dragging;
    private int minFlingVelocity = 200;
    
    private Context context;
    
    private int pageHeight,pageIndex;
    private View pullView;
    private TextView pullText;
    private TextView pullPic;
    
    private MainApp app;
    
    private static final int INTERCEPT_NO = 0;
    private static final int INTERCEPT_YES = 1;
    /**
     * Holds INTERCEPT_YES while this view owns the current gesture; up or cancel resets it to
     * INTERCEPT_NO.
     */
    private int interceptState = INTERCEPT_NO;
    
    public PullPageLayout(Context context,int pageWidth, int pageHeight,int pageIndex) {
        super(context);
        this.context = context;
        this.pageHeight = pageHeight;
        this.pageIndex = pageIndex;
        initState();
    }

    private void initState() {
        scroller = new Scroller(context, new LinearInterpolator());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The starting value of 200 goes through DateUtil.dipToPixels, and the result is the
        // threshold compared against release velocities in onTouchEvent.
        minFlingVelocity = (int) DateUtil.dipToPixels(getContext(),
                minFlingVelocity);
        // The hosting Context must be a BaseActivity; the app reference supplies the header
        // typeface and the handler for the report request.
        app = ((BaseActivity) getContext()).app;
    }

    /**
     * Looks up the header's two views once and caches them, with a non-null pullPic marking the
     * lookup as done. Returns false when there are no children or when a view is missing on the
     * first lookup.
     */
    private boolean ensurePullViews() {
          boolean have = false;
          if (getChildCount() > 0) {
              if(pullPic == null){
                  pullView = getChildAt(0);
                  pullText = (TextView) pullView.findViewById(R.id.pull_text);
                  pullPic =  (TextView) pullView.findViewById(R.id.pull_pic);
                  pullPic.setTypeface(app.getTypeface());
                  have = pullText != null && pullPic !=null;
              }else{
                  have=true;
              }
          }
          return have;
      }

    private void snapToNearestPage() {
        int scrollY = getScrollY();
        // Adding half a page before the integer division rounds to the nearest page. With
        // pageHeight 800, scrollY 1250 gives (1250 + 400) / 800 = 2, while 1150 gives 1.
        int whichScreen = (scrollY + (pageHeight / 2)) / (pageHeight);
        scrollToPage(whichScreen);
    }
    
    void snapToPageBoundary() {
        if(scroller!=null){
            // Moves back by the remainder when it is at most half a page, or forward to the next
            // boundary otherwise. With pageHeight 800 and scrollY 1300, offset 500 becomes -300,
            // so the scroll goes +300 to 1600.
            int offset = getScrollY() % pageHeight;
            if (offset > pageHeight / 2)
            {
                offset -= pageHeight;
            }
    
            scroller.startScroll(0, getScrollY(), 0, -offset, 200);
        }
    }
    

    protected void scrollToPage(int whichScreen) {
        currentPage = whichScreen;
        // Clamps to the last child and replaces page 0 with page 1, so the header is never a
        // resting page.
        if (currentPage > getChildCount() - 1) { 
            currentPage = getChildCount() - 1;
        }else if(currentPage == 0){
            currentPage=1;
        }
        // Targets here use getHeight(), while the snapping methods use pageHeight, so the paging
        // math relies on the view being one page tall.
        final int targetScrollY          = getHeight() * currentPage;
        final int currentScrollY = getScrollY();
        final int dy                       = targetScrollY - currentScrollY;
        // The animation lasts one third of the distance in milliseconds: a 900-pixel move takes
        // 300 ms.
        final int duration              = Math.abs(dy);
        scroller.startScroll(0, currentScrollY, 0, dy, duration/3);
        invalidate();
    }
    
    protected void resetPage(){
        // Jumps without animation to page 1, just below the header.
        this.scrollTo(0, this.pageHeight);
        currentPage=1;
        invalidate();
    }
    
    @Override
    public void computeScroll() {
        super.computeScroll();
        // While the Scroller runs, each frame applies its position and posts another redraw; this
        // loop is what makes a startScroll visible.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    
   
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        
            int action = event.getAction();
            // Once the gesture is claimed, later MOVE events skip the analysis and are intercepted
            // directly.
            if (action != MotionEvent.ACTION_MOVE || interceptState == INTERCEPT_NO) {
                final float x = event.getX();
                final float y = event.getY();
    
                switch (action) {
                case MotionEvent.ACTION_MOVE:
                    int diffX = (int) Math.abs(downX - x);
                    int diffY = (int) Math.abs(downY - y);
                    // Within touch slop nothing changes. A move counts as vertical only when the
                    // vertical distance exceeds slop and is more than twice the horizontal: dy 40
                    // with dx 15 intercepts, while dy 40 with dx 25 does not. A mainly horizontal
                    // move beyond slop is left to the children.
                    if (diffX < touchSlop && diffY < touchSlop) {
                    } else if (diffY > touchSlop && diffY * 0.5f > diffX) {
                        interceptState = INTERCEPT_YES;
                    } 
                    else if (diffX > touchSlop) {
                        return false;
                    }
    
                    break;
    
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    startY = y;
                    dragging = false;
                    // A touch that lands while an animation is still running is claimed at once,
                    // so the user can catch the page mid-scroll.
                    interceptState = scroller.isFinished() ? INTERCEPT_NO : INTERCEPT_YES;
                    break;
    
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    interceptState = INTERCEPT_NO;
                    break;
                }
    
                return  (interceptState == INTERCEPT_YES);
            }
            return true;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int t, final int right, final int bottom) {
        final int childCount = getChildCount();
        int childTop = 0;
        // Each child starts where the previous one ends, at its measured height, with no gaps
        // between them.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int childWidth        = child.getMeasuredWidth();
            int childHeight      = child.getMeasuredHeight();
            child.layout(0, childTop, 0 + childWidth, childTop + childHeight);
            childTop   += childHeight;
        }
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // Every child is measured with this view's own specs, so each can be as large as the
            // whole view.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        // The view takes the full size its parent offers, whatever the children measure.
        setMeasuredDimension(width, height);
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        
        // The tracker is created lazily on the first event and recycled on up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        
        final float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Touching during an animation stops it in place, so the drag continues from the
            // current position.
            if (scroller != null && !scroller.isFinished()) {
                scroller.abortAnimation();
            }
            dragging = false;
            downY = y;
            startY =y;
            break;
        case MotionEvent.ACTION_MOVE:
            // The delta is measured from the previous event, since downY is updated after every
            // move, so each scrollBy is incremental.
            final int deltaY = (int) (downY - y);
            if (!dragging) {
                // Dragging begins only once the finger is more than touch slop from startY; until
                // then, false is returned and the event is not consumed.
                boolean canDrag = Math.abs(startY -  y) >  touchSlop;
                if (canDrag) {
                    dragging = true;
                } else {
                    return false;
                }
            }
            //判断 移动位置
            if(currentPage < 2 && ensurePullViews()){
                if(getScrollY() < pageHeight - pullPic.getHeight() * 1.25f){
                    if(pullText.getText().toString().equals(getResources().getString(R.string.pull_start))){
                        pullText.setText(getResources().getString(R.string.pull_end));
                        Animation rotateAnimation =AnimationUtils.loadAnimation(context, R.anim.rotate_to_down);
                        pullPic.startAnimation(rotateAnimation);
                    }
                }else if(getScrollY() > pageHeight - pullPic.getHeight() * 1.2f){
                    if(pullText.getText().toString().equals(getResources().getString(R.string.pull_end))){
                        pullText.setText(getResources().getString(R.string.pull_start));
                        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_to_up);
                       pullPic.startAnimation(rotateAnimation);
                    }
                }
            }
            // Dragging toward the header, or past the last page, moves only a third of the finger
            // distance, and integer division drops moves under 3 pixels.
            if (currentPage <= 1 && deltaY < 0) {
                if(getScrollY() < (getHeight() / 3) * 4){
                    scrollBy(0, deltaY / 3);
                }
            } else  if (currentPage >= getChildCount() - 1 && deltaY > 0) { //最后一个
                // Past the last page, drag stops adding once scrollY reaches a third of a page
                // beyond it: with height 800 and 3 children, the limit is 1600 + 266 = 1866.
                if(getScrollY() < getHeight() * (getChildCount() - 1) + getHeight() / 3 ){
                    scrollBy(0, deltaY / 3);
                }
            } else {
                scrollBy(0, deltaY);
            }
            downY = y;
            break;
        case MotionEvent.ACTION_CANCEL:
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
            interceptState = INTERCEPT_NO;
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                return false;
            }
            // Releasing while the label shows pull_end starts a realtime refresh and a report
            // request through the host, which must be a MainActivity. If its loading dialog is
            // already visible, only a toast is shown.
            if((currentPage < 2 && ensurePullViews()) && pullText.getText().equals(getResources().getString(R.string.pull_end))){
 
                if(!((MainActivity) context).isLoadingVisible()){
                    ((MainActivity) context).showLoadingDialog();
                    ((MainActivity) context).refreshRealtime(AppPrefs.getDefaultCityId(context));
                    new RequestHelper().sendReport(AppPrefs.getDefaultCityId(getContext()),app, app.handler);
                }else{
                	AppUtils.showToast(getContext(), "请等待当前联网结束");
                }
                
            }
            // Velocity is in pixels per second, and a positive value means the finger moved down.
            velocityTracker.computeCurrentVelocity(1000);
            int velocityY = (int) velocityTracker.getYVelocity();
            // A fast downward fling goes back one page, but stays on the current page when scrollY
            // is already past its top. With height 800 on page 2, scrollY 1500 goes to page 1 and
            // 1700 returns to page 2. Upward flings mirror this, and slow releases snap to the
            // nearest page.
            if (velocityY > minFlingVelocity && currentPage > 1) {
                if(getScrollY() > currentPage * getHeight()){
                    scrollToPage(currentPage);
                }else{
                    scrollToPage(currentPage - 1);
                }
            } else if (velocityY < -minFlingVelocity && currentPage < getChildCount() - 1) {
                if(getScrollY() < currentPage * getHeight()){
                    scrollToPage(currentPage);
                }else{
                    scrollToPage(currentPage + 1);
                }
            } else {
                snapToNearestPage();
            }
            if (velocityTracker != null) {
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;
            }
            // Resetting here lets the next gesture be judged afresh in onInterceptTouchEvent.
            interceptState = INTERCEPT_NO;
            break;
        }
        return true;
    }
    

}
