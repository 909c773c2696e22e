/*
 * Lays out two weather pages side by side and lets the user swipe between them. A side menu can be
 * pulled in from the left or right edge over a darkening shade. Children are added in a fixed
 * order: pages at indexes 0 and 1, then the shade at 2 and the menu at 3, and onLayout and the
 * touch code rely on that order. onInterceptTouchEvent decides which gestures belong here,
 * onTouchEvent moves the pages or the menu with the finger, and on release a Scroller animation
 * starts whose steps computeScroll applies. menuState records which menu, if any, is showing.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.sellaza.R;
import com.sellaza.provider.WeatherRecord;
import com.sellaza.util.AppUtils;
import com.sellaza.util.DateUtil;

import java.util.List;

@SuppressLint("ViewConstructor")
public class SlidingPageLayout extends ViewGroup {
    /**
     * Each page is built from these layouts in array order. Child 1 of each page is later cast to
     * a container.
     */
    private static final int[] firstPageLayouts = new int[] { R.layout.main_01, R.layout.main_02 };
    private static final int[] secondPageLayouts = new int[] { R.layout.main_01, R.layout.index_02 };
    /**
     * 0 means no menu, 1 the left menu, 2 the right menu. Most position, drag and release logic
     * branches on it.
     */
    int menuState;
    /**
     * Index of the shown page, kept to 0 or 1 by scrollToPage.
     */
    private int currentPage = 0;
    /**
     * Set from view-relative X in onInterceptTouchEvent but from raw screen X in onTouchEvent.
     * There it is reset on each move, so deltas cover one event.
     */
    private float touchStartX = 0.0F;
    private float touchStartY = 0.0F;
    /**
     * Given in dip here. initState converts it to pixels for comparison with velocities in px per
     * second.
     */
    private int flingThreshold = 200;
    private boolean isHorizontalDrag;
    private boolean isVerticalDrag;
    /**
     * Press X in view coordinates, compared on release to tell a tap from a drag.
     */
    private float pressX;
    private Scroller scroller;
    private float touchSlop;
    private VelocityTracker velocityTracker;
    private RelativeLayout menuView;
    private RelativeLayout shadeView;
    private MenuController menuController;
    private View rightShadow;
    private View leftShadow;
    /**
     * True when the last page scroll went to a lower index. computeScroll uses it to reload
     * weather on arriving back at page 0.
     */
    private boolean scrolledBackward;
    private int menuWidth;
    private int menuHeight;
    private boolean menuOpen;
    /**
     * X of the menu's left edge in this layout's coordinates. onLayout places the menu there, so a
     * change needs requestLayout to show.
     */
    private int menuScrollX;
    private LayoutInflater inflater;
    private boolean useTranslation;
    private WeatherRecord cityData;
    private Context context;
    private int pageWidth;
    private int pageHeight;

    public SlidingPageLayout(Context context, int w, int h) {
        super(context);
        this.context = context;
        this.pageWidth = w;
        this.pageHeight = h;
        initState();
    }

    /**
     * Adds each layout at full page size in array order, so child i of the page is layouts[i].
     */
    private ViewGroup inflatePages(PullPageLayout page, int[] layouts) {
        int i = 0;
        while (i < layouts.length) {
            page.addView(inflater.inflate(layouts[i], null),
                    new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(pageWidth, pageHeight)));
            postInvalidate();
            i += 1;
        }
        page.resetPage();
        return page;
    }

    /**
     * Treats currentX as a tap position. A tap right of an open left menu, or left of an open
     * right menu, animates that menu shut by its width.
     */
    private void alignMenu(float currentX) {
        if (menuState == 1) {
            if (currentX > menuWidth) {
                scrollMenuBy(-menuWidth, 0);
            }
        } else if (menuState == 2 && currentX < getWidth() - menuWidth) {
            scrollMenuBy(menuWidth, 0);
        }
    }

    /**
     * Sets an absolute content offset. With translation on API 11+, it moves the view the opposite
     * way by setting negative X and Y; otherwise it scrolls.
     */
    @TargetApi(11)
    private void moveContent(float currentX, float currentY) {
        if (AppUtils.isSdkAtLeast(11) && useTranslation) {
            setX(-currentX);
            setY(-currentY);
            return;
        }
        scrollTo((int) currentX, (int) currentY);
    }

    /**
     * Rounds to the nearest page. With pageWidth 1080, an offset of 700 gives (700 + 540) / 1080 =
     * 1, and 500 gives 0.
     */
    private void snapToPage(int speed) {
        scrollToPage((getViewX() + (pageWidth / 2)) / pageWidth, speed);
    }

    /**
     * Relative form of moveContent. The Y translation is skipped when dy is zero.
     */
    @TargetApi(11)
    private void translateContent(float dx, float dy) {
        if (AppUtils.isSdkAtLeast(11) && useTranslation) {
            setX(getX() - dx);
            if (dy != 0.0F) {
                setY(getY() - dy);
            }
            return;
        }
        scrollBy((int) dx, (int) dy);
    }

    /**
     * Animates menuScrollX by dx with a duration of |dx| / 3 ms, so a 540 px move takes 180 ms.
     * computeScroll applies each step.
     */
    private void scrollMenuBy(int dx, int expectTime) {
        scroller.startScroll(menuScrollX, 0, dx, 0, Math.abs(dx) / 3);
        requestLayout();
        postInvalidate();
    }

    /**
     * The inflater must be set before initPages, because inflatePages uses it. The linear
     * interpolator gives the scroller a constant speed.
     */
    private void initState() {
        inflater = LayoutInflater.from(context);
        scroller = new Scroller(context, new LinearInterpolator());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        flingThreshold = (int) DateUtil.dipToPixels(getContext(), flingThreshold);
        initPages();
    }

    /**
     * Runs after both pages are added, so the shade becomes child 2 and the menu child 3.
     */
    private void initMenu() {
        shadeView = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(pageWidth, pageHeight));
        shadeView.setLayoutParams(params);
        shadeView.setBackgroundColor(0xff000000);
        shadeView.setVisibility(View.GONE);
        addView(shadeView, params);
        menuWidth = pageWidth / 2;
        menuHeight = pageHeight;
        menuView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.menu, null);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(menuWidth, menuHeight));
        rightShadow = menuView.findViewById(R.id.menu_shadowr);
        leftShadow = menuView.findViewById(R.id.menu_shadowl);
        menuView.setLayoutParams(menuParams);
        menuView.setVisibility(View.GONE);
        menuController = new MenuController(getContext(), (ListView) menuView.findViewById(R.id.lv), menuWidth);
        loadMenuData(menuController);

        // Parks the menu one menu width left of x 0, fully hidden. With menuState 0, the shade
        // alpha stays 0.
        setMenuX(-menuWidth);
        addView(menuView, menuParams);
    }

    private void initPages() {
        int i = 0;
        while (i < 2) {
            PullPageLayout page = new PullPageLayout(getContext(), pageWidth, pageHeight, i);
            page.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
            String cityId = AppPrefs.getDefaultCityId(getContext());
            // cityData is a field reset on each pass. The layout listeners below read it when they
            // fire, not when they are registered.
            cityData = null;
            if (cityId == null) {
                cityId = CityStore.loadFirstCityId(getContext());
            }
            if (cityId != null) {
                cityData = CityStore.loadCity(getContext(), cityId);
            } else if (i == 0) {
                ((MainActivity) getContext()).showLoadingView();
                SelectActivity.locateCity((MainActivity) getContext(), 107);
            }
            switch (i) {
            case 0:
                ViewGroup firstPage = inflatePages(page, firstPageLayouts);
                // The cast needs child 1 of the first page, its second inflated layout, to be a
                // FrameLayout.
                final FrameLayout content = (FrameLayout) firstPage.getChildAt(1);

                ((MainActivity) getContext()).realContainer = content;
                ((MainActivity) getContext()).cityMenuLayout = this;
                firstPage.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
						// The listener runs on every layout pass. The widget is built only while
						// the container is still empty.
						if(content.getChildCount()==0){
							((MainActivity) getContext()).weatherWidget = new WeatherWidget(content);
							if (cityData!=null){
								((MainActivity) getContext()).weatherWidget.onDataUpdate(cityData);
							}
						}
                    }
                });
                break;
            case 1:
                ViewGroup secondPage = inflatePages(page, secondPageLayouts);
                final LinearLayout forecastContainer = (LinearLayout) secondPage.getChildAt(1);

                ((MainActivity) getContext()).forecastContainer = forecastContainer;
                secondPage.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Same guard as the first page: forecast cards are rendered only into an
                        // empty container.
                        if (forecastContainer.getChildCount() == 0) {
                            WeatherCardRenderer weatherCardRenderer = new WeatherCardRenderer(forecastContainer);
                            if (cityData != null) {
                                weatherCardRenderer.showCity(cityData);
                            }
                        }
                    }
                });
                break;
            }
            // Pages become children 0 and 1 in loop order.
            addView(page);
            i += 1;
        }
        initMenu();
    }

    /**
     * Hides the menu and shade and resets to no menu. menuScrollX is left where it was.
     */
    private void closeMenu() {
        menuView.setVisibility(View.GONE);
        shadeView.setVisibility(View.GONE);
        menuOpen = false;
        menuState = 0;
    }

    /**
     * Gives the view's X in translation mode, else its scroll X.
     */
    @TargetApi(11)
    private int getViewX() {
        if (AppUtils.isSdkAtLeast(11) && useTranslation) {
            return (int) getX();
        }
        return getScrollX();
    }

    /**
     * Shows the left menu at its closed position, just left of the current page. A drag or
     * openMenuAnimated then slides it in.
     */
    private void openLeftMenu() {
        menuState = 1;
        setMenuX(currentPage * getWidth() - menuWidth);
        rightShadow.setVisibility(View.VISIBLE);
        leftShadow.setVisibility(View.GONE);
        menuView.setVisibility(View.VISIBLE);
        shadeView.setVisibility(View.VISIBLE);
    }

    /** Moves the menu and darkens the shade according to how far the menu is pulled out. */
    private void setMenuX(int x) {
        menuScrollX = x;
        int alpha = 0;
        // Menu offset from the current page's left edge. Only the shade alpha uses the clamped
        // value; menuScrollX keeps the raw x.
        int menuX = menuScrollX - currentPage * getWidth();
        if (menuState == 1) {
            if (menuX > 0) {
                menuX = -menuWidth;
            } else if (menuX < -menuWidth) {
                menuX = -menuWidth;
            }
            // Fully open (menuX 0) gives 255. With menuWidth 540 and menuX -270 it gives 127.
            // Out-of-range values become -menuWidth and give 0.
            alpha = (int) ((menuWidth + menuX) / (float) menuWidth * 255);
        } else if (menuState == 2) {
            if (menuX > getWidth()) {
                menuX = getWidth();
            } else if (menuX < getWidth() - menuWidth) {
                menuX = getWidth();
            }
            // Mirror of the left case: menuX of getWidth() - menuWidth gives 255, and getWidth()
            // gives 0.
            alpha = (int) ((getWidth() - menuX) / (float) menuWidth * 255);
        }
        if (shadeView != null) {
            // The shade tops out at 55% of full alpha, so 255 becomes 140.
            shadeView.setBackgroundColor(Color.argb((int) (alpha * 0.55F), 0, 0, 0));
        }
    }

    /**
     * Any Throwable from reloading is printed and not rethrown, so the caller continues.
     */
    public void reloadMenu() {
        try {
            loadMenuData(menuController);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the direction before clamping the page to at most 1. It then animates from the
     * current offset to page * width over distance / 3 ms. From offset 300 to page 1 with width
     * 1080, that is 780 px over 260 ms.
     */
    protected void scrollToPage(int toPage, int velocity) {
        if (currentPage > toPage) {
            scrolledBackward = true;
        } else {
            scrolledBackward = false;
        }
        currentPage = toPage;
        if (currentPage > 1) {
            currentPage = 1;
        }
        int distance = currentPage * getWidth() - getViewX();
        scroller.startScroll(getViewX(), 0, distance, 0, Math.abs(distance) / 3);
        invalidate();
    }

    public void loadMenuData(MenuController menuController) {
    	// Returns quietly when the menu or its list is not built yet.
    	if(menuController==null||menuController.getMenuList()==null) return;
        List<WeatherRecord> cityList = CityStore.loadAllCities(getContext());
        new CityListView(menuController.getMenuList(), cityList, menuWidth, AppPrefs.getDefaultCityId(getContext()))
                .populateList();
    }

    /**
     * Closes whichever menu is showing, but only when no animation runs. The positions passed lie
     * 50 px outside the menu, so alignMenu takes its closing branch.
     */
    void settleAfterScroll() {
        if ((scroller == null) || (!scroller.isFinished())) {
            return;
        }
        if (menuState == 1) {
            alignMenu(menuWidth + 50);
            return;
        }
        if (menuState == 2) {
            alignMenu(getWidth() - menuWidth - 50);
        }
    }
    /**
     * Slides the left menu open from its closed position by one menu width. It does nothing while
     * an animation runs.
     */
    public void openMenuAnimated() {
        if ((this.scroller == null) || (!this.scroller.isFinished())) {
            return;
        }
        openLeftMenu();
        scrollMenuBy(this.menuWidth, 500);

    }
    @Override
    public void computeScroll() {
        super.computeScroll();
        // During a menu animation only the menu moves; otherwise the animation moves the page
        // content.
        if (scroller.computeScrollOffset()) {
            if (menuState == 1 || menuState == 2) {
                setMenuX(scroller.getCurrX());
                if (scroller.isFinished()) {
                    // On page 0 with width 1080 and menuWidth 540, a left menu at 0 or a right
                    // menu at 540 counts as open. At -540 or 1080 it is closed and hidden.
                    if (menuScrollX > (currentPage * getWidth() - menuWidth) && menuScrollX < (currentPage + 1) * getWidth()) {
                        menuOpen = true;

                    } else {
                        closeMenu();
                    }
                }
                requestLayout();
                postInvalidate();
            } else {
                moveContent(scroller.getCurrX(), scroller.getCurrY());
                postInvalidate();
                if (scroller.isFinished()) {
                    // Once a page scroll stops, the shown page settles its own scroll.
                    PullPageLayout view = ((PullPageLayout) getChildAt(currentPage));
                    if (view != null) {
                        view.snapToPageBoundary();
                    }
                    // Arriving back at page 0 shows a toast and reloads the weather.
                    if (currentPage == 0 && scrolledBackward) {
                        AppUtils.showToast(getContext().getApplicationContext(), "实时天气已经最新");

                        ((MainActivity) context).loadWeather(false);

                    }
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // ACTION_MASK drops the pointer index from multi-touch actions.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Release ends any drag. A release with no drag while a menu is open is a tap, which
        // alignMenu turns into a close when it lands outside the menu.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            if (!(isHorizontalDrag || isVerticalDrag || !menuOpen)) {
                alignMenu(event.getX());
            }
            isHorizontalDrag = false;
            isVerticalDrag = false;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            return false;
        }
        // Once classified, a horizontal drag stays with this layout. A vertical one stays only
        // while a menu is open; otherwise it reaches the pages.
        if (action != MotionEvent.ACTION_DOWN) {
            if (isHorizontalDrag) {
                return true;
            }
            if (isVerticalDrag) {
                return menuOpen;
            }
        }
        float x = event.getX();
        float y = event.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            touchStartX = x;
            touchStartY = y;
            isVerticalDrag = false;
            if (menuState != 0) {
                // Touches outside the open menu, or while it is still moving, go to this layout
                return (menuState == 1 ? x > menuWidth : menuState == 2 && x < getWidth() - menuWidth)
                        || !scroller.isFinished();
            }
            if (!scroller.isFinished()) {
                return true;
            }
            if (scroller != null && !scroller.isFinished()) {
                scroller.abortAnimation();
            }
            // A press at the left or right edge, above the hot keys bar, pulls out a menu
            if (touchStartX <= touchSlop * 2 && touchStartY < pageHeight - WeatherWidget.hotKeysHeight) {
                openLeftMenu();
                return true;
            }
            if (touchStartX >= getWidth() - touchSlop * 2 && touchStartY < pageHeight - WeatherWidget.hotKeysHeight) {
                // The right menu starts just right of the current page, at its closed position.
                menuState = 2;
                setMenuX(currentPage * getWidth() + getWidth());
                rightShadow.setVisibility(View.GONE);
                leftShadow.setVisibility(View.VISIBLE);
                menuView.setVisibility(View.VISIBLE);
                shadeView.setVisibility(View.VISIBLE);
                return true;
            }
            menuState = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            int dx = (int) Math.abs(touchStartX - x);
            int dy = (int) Math.abs(touchStartY - y);
            if (dx >= touchSlop || dy >= touchSlop) {
                // A horizontal drag needs dx above the slop and more than twice dy. For example,
                // dx 40 with dy 15 counts as horizontal; dx 40 with dy 25 does not.
                if (dx > touchSlop && dx * 0.5F > dy) {
                    isHorizontalDrag = true;
                } else if (dy > touchSlop) {
                    isVerticalDrag = true;
                    if (!menuOpen) {
                        return false;
                    }
                }
            }
            break;
        default:
            break;
        }
        // True once the gesture is horizontal, which takes the gesture from the children.
        return isHorizontalDrag;
    }

    @Override
    protected void onLayout(boolean change, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int x = 0;
        int y = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (i == 2) {
                // Shade over the current page
                child.layout(currentPage * child.getMeasuredWidth(), y,
                        currentPage * child.getMeasuredWidth() + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            } else if (i == 3) {
                // Menu at its current position
                child.layout(menuScrollX, 0, menuScrollX + child.getMeasuredWidth(), child.getMeasuredHeight());
            } else {
                // Pages sit side by side from x 0, so page n starts at n times its width.
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Each child is measured against this layout's specs and its own layout params.
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker lives from the first event of a gesture until release or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        // Raw screen X keeps the delta unaffected by this view's own scroll or translation.
        float currentX = event.getRawX();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchStartX = currentX;
            pressX = event.getX();
            if (scroller != null && !scroller.isFinished()) {
                scroller.abortAnimation();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Finger movement since the previous event, positive when moving left.
            int deltaX = (int) (touchStartX - currentX);
            if (menuState == 0) {
                // Beyond the first page's left edge, content follows at a third of the finger's
                // speed, so a 30 px drag moves it 10 px.
                if (currentPage <= 0 && deltaX < 0) {
                    if (getViewX() < getWidth() / 3) {
                        translateContent(deltaX / 3, 0.0F);
                    } else {
                        translateContent(deltaX, 0.0F);
                    }
                } else if (currentPage >= getChildCount() - 3 && deltaX > 0) {
                    if (getViewX() > (-getWidth()) * (getChildCount() - 3) - getWidth() / 3) {
                        translateContent(deltaX / 3, 0.0F);
                    } else {
                        translateContent(deltaX, 0.0F);
                    }
                } else {
                    translateContent(deltaX, 0.0F);
                }
            } else {
                if (menuState == 1) {
                    // menuScrollX at or past the page's left edge means the left menu is fully
                    // out. Then only leftward drags move it back.
                    if (menuScrollX >= currentPage * getWidth()) {
                        if (menuScrollX > currentPage * getWidth() - menuWidth && deltaX > 0) {
                            setMenuX(menuScrollX - deltaX);
                        }
                    } else if (menuScrollX < currentPage * getWidth()) {
                        if (menuScrollX > currentPage * getWidth() - deltaX) {
                            setMenuX(currentPage * getWidth());
                        } else if (menuScrollX - deltaX <= currentPage * getWidth()) {
                            setMenuX(menuScrollX - deltaX);
                        } else {
                            setMenuX(currentPage * getWidth());
                        }
                        requestLayout();
                        postInvalidate();
                    }
                } else if (menuState == 2) {
                    // Mirror for the right menu, whose open position is the page's right edge
                    // minus menuWidth.
                    if (menuScrollX <= currentPage * getWidth() + getWidth() - menuWidth) {
                        if (menuScrollX < currentPage * getWidth() + getWidth() && deltaX < 0) {
                            setMenuX(menuScrollX - deltaX);
                        }
                    } else if (menuScrollX > currentPage * getWidth() + getWidth() - menuWidth) {
                        if (menuScrollX < currentPage * getWidth() + getWidth() - menuWidth - deltaX) {
                            setMenuX(currentPage * getWidth() + getWidth() - menuWidth);
                        } else if (menuScrollX - deltaX >= currentPage * getWidth() + getWidth() - menuWidth) {
                            setMenuX(menuScrollX - deltaX);
                        } else {
                            setMenuX(currentPage * getWidth() + getWidth() - menuWidth);
                        }
                        requestLayout();
                        postInvalidate();
                    }
                }
            }
            // Reset so the next move's delta covers only that event.
            touchStartX = currentX;
            break;
        case MotionEvent.ACTION_UP:
            float upX = event.getX();
            // Velocity in px per second, compared against the converted fling threshold.
            velocityTracker.computeCurrentVelocity(1000);
            int xVelocity = (int) velocityTracker.getXVelocity();
            if (menuState == 0) {
				// A rightward fling goes back a page unless the content already sits past the
				// current page. A leftward fling goes forward. Anything slower snaps to the
				// nearest page.
				if (xVelocity > flingThreshold && currentPage > 0) {
					if (getViewX() > currentPage * getWidth()) {
						scrollToPage(currentPage, xVelocity);
					} else {
						scrollToPage(currentPage - 1, xVelocity);
					}
				} else if (xVelocity < -flingThreshold && currentPage < 2) {
					if (getViewX() < currentPage * getWidth()) {
						scrollToPage(currentPage, xVelocity);
					} else {
						scrollToPage(currentPage + 1, xVelocity);
					}
				} else {
					snapToPage(500);
				}
			} else {
				if (menuState == 1) {
					// A tap closes the left menu. Otherwise a rightward release, or a menu beyond
					// its closed position, opens it fully, and a leftward one closes it. For
					// example, on page 0 with menuScrollX -200, a rightward release moves 200 px
					// over 66 ms.
					if (Math.abs(pressX - upX) <= touchSlop) {
						scrollMenuBy(currentPage * getWidth() - menuWidth - menuScrollX, xVelocity);
					} else if (xVelocity >= 0 || menuScrollX < currentPage * getWidth() - menuWidth) {
						scrollMenuBy(currentPage * getWidth() - menuScrollX, xVelocity);
					} else {
						scrollMenuBy(currentPage * getWidth() - menuWidth - menuScrollX, xVelocity);
					}
				} else if (menuState == 2) {
					// Mirror for the right menu: a tap closes it, and a leftward release opens it.
					if (Math.abs(pressX - upX) <= touchSlop) {
						scrollMenuBy(currentPage * getWidth() + getWidth() - menuScrollX, xVelocity);
					} else if (xVelocity <= 0 || menuScrollX > currentPage * getWidth() + getWidth()) {
						scrollMenuBy(currentPage * getWidth() + getWidth() - menuWidth - menuScrollX, xVelocity);
					} else {
						scrollMenuBy(currentPage * getWidth() + getWidth() - menuScrollX, xVelocity);
					}
				}
			}
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            // Clears the flag set during interception, so the next gesture is classified afresh.
            isHorizontalDrag = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            isHorizontalDrag = false;
            break;
        }
        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }
}
