/*
 * Part of the Robolectric host that stands in for a device screen: stacks the top activity's
 * windows (its own, its dialogs, popup menus) as a device does, finds views by id name in the
 * windows that a tap reaches, taps them, sends back and taps outside to dialogs and popups, and
 * prints what the screen shows (with the resource name of an image view's icon, and the text of
 * each shown web page).
 */
package com.mirero.webtomht.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Screen {

    /**
     * Shown windows of the top activity (the one that the last shown window was added under),
     * topmost first, as a device stacks them: the activity's own window at the bottom, its dialogs
     * above it, and each window's popups right above that window.
     */
    public static List<View> windows() {
        View latest = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                latest = root;
            }
        }
        List<View> windows = new ArrayList<>();
        if (latest != null) {
            for (View window : windowsOf(activityToken(latest))) {
                if (window.isShown()) {
                    windows.add(0, window);
                }
            }
        }
        return windows;
    }

    /** The token of the activity that the window was added under, through the windows that it stands on. */
    private static IBinder activityToken(View window) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root != window && root.getWindowToken() == params(window).token) {
                return activityToken(root);
            }
        }
        return params(window).token;
    }

    /** The activity's windows, bottom first; on a device they go when the activity is destroyed. */
    public static List<View> windowsOf(Activity activity) {
        return windowsOf(activity.getWindow().getAttributes().token);
    }

    /** The windows added with this token, ordered by type, each followed by the windows above it. */
    private static List<View> windowsOf(IBinder token) {
        List<View> children = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (token != null && params(root).token == token) {
                children.add(root);
            }
        }
        children.sort(Comparator.comparingInt(root -> params(root).type));
        List<View> stack = new ArrayList<>();
        for (View child : children) {
            stack.add(child);
            stack.addAll(windowsOf(child.getWindowToken()));
        }
        return stack;
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /**
     * The windows that a tap reaches, topmost first: down to the first one that takes every touch
     * (the activity's window, a dialog, a focusable popup).
     */
    private static List<View> reachable() {
        List<View> reached = new ArrayList<>();
        for (View window : windows()) {
            reached.add(window);
            if ((params(window).flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0) {
                break;
            }
        }
        return reached;
    }

    /**
     * A tap outside the topmost window when it is a dialog or popup: it gets the touch, and a
     * cancelable one closes. False when the activity's own window is on top.
     */
    public static boolean tapOutside() {
        List<View> reached = reachable();
        View top = reached.isEmpty() ? null : reached.get(reached.size() - 1);
        if (top == null || params(top).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
            return false;
        }
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        top.dispatchTouchEvent(outside);
        outside.recycle();
        printIfClosed(top);
        return true;
    }

    /**
     * Back: the topmost dialog or popup that takes keys gets the back key, and a cancelable one
     * closes. False when the activity's own window is on top, whose activity then gets back.
     */
    public static boolean back() {
        for (View window : windows()) {
            if ((params(window).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                if (params(window).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    return false;
                }
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                printIfClosed(window);
                return true;
            }
        }
        return false;
    }

    /** Prints that the dialog or popup was cancelled once it has closed (a popup closes after its exit transition). */
    private static void printIfClosed(View window) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (!window.isShown()) {
            int type = params(window).type;
            System.out.println(type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? "[popup] cancelled" : "[dialog] cancelled");
        }
    }

    /** The shown view with this id name or text in the windows that a tap reaches, topmost first; null if none. */
    public static View find(String idName) {
        for (View window : reachable()) {
            View view = find(window, idName);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View find(View view, String idName) {
        if (!view.isShown()) {
            return null;
        }
        if (idName.equals(idName(view))
                || view instanceof TextView && idName.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The web view drawn on top in the topmost window that a tap reaches and that shows one; null if none. */
    public static WebView topWebView() {
        for (View window : reachable()) {
            WebView top = topWebView(window);
            if (top != null) {
                return top;
            }
        }
        return null;
    }

    private static WebView topWebView(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                WebView found = topWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with this id name or text (or the row holding it); false when there is none. */
    public static boolean click(String idNameOrText) {
        View view = find(idNameOrText);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null && view.performClick();
    }

    /** Picks the item with this id name in the shown popup menu; false when there is none. */
    public static boolean clickMenuItem(String idName) {
        for (View window : windows()) {
            for (ListView list : lists(window, new ArrayList<>())) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof MenuItem && idName.equals(idName(window.getResources(), ((MenuItem) item).getItemId()))) {
                        AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
                        listener.onItemClick(list, null, i, list.getAdapter().getItemId(i));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static List<ListView> lists(View view, List<ListView> found) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            found.add((ListView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Each shown window, then each shown view with an id or text: "id: text". */
    public static String describe() {
        StringBuilder out = new StringBuilder();
        for (View window : windows()) {
            out.append("[window]\n");
            describe(window, 1, out);
            for (ListView list : lists(window, new ArrayList<>())) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof MenuItem) {
                        out.append("  menu item ").append(idName(window.getResources(), ((MenuItem) item).getItemId()))
                                .append(": ").append(((MenuItem) item).getTitle()).append('\n');
                    }
                }
            }
        }
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        int childDepth = depth;
        if (id != null && !id.startsWith("action_bar_root") && !id.equals("content") || text != null && text.length() > 0) {
            childDepth++;
            out.append("  ".repeat(depth)).append(id != null ? id : view.getClass().getSimpleName());
            if (text != null) {
                out.append(": ").append(text.toString().replace('\n', ' '));
            }
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                String icon = idName(view.getResources(), shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
                out.append(icon != null ? " [" + icon + "]" : "");
            }
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
            if (!view.isEnabled()) {
                out.append(" [disabled]");
            }
            out.append('\n');
        }
        if (view instanceof WebView) {
            describePage((WebView) view, childDepth, out);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!coveredByWebView(group, i)) {
                    describe(group.getChildAt(i), childDepth, out);
                }
            }
        }
    }

    /** Whether a shown web view drawn later in the group covers the child, as the reader view covers the page. */
    private static boolean coveredByWebView(ViewGroup group, int child) {
        View covered = group.getChildAt(child);
        for (int i = child + 1; i < group.getChildCount(); i++) {
            View above = group.getChildAt(i);
            if (above instanceof WebView && above.isShown() && above.getLeft() <= covered.getLeft()
                    && above.getTop() <= covered.getTop() && above.getRight() >= covered.getRight()
                    && above.getBottom() >= covered.getBottom()) {
                return true;
            }
        }
        return false;
    }

    /** The text of the page that the renderer stand-in shows, a line for each block. */
    private static void describePage(WebView view, int depth, StringBuilder out) {
        String html = ((ShadowRendererWebView) Shadow.extract(view)).getPageHtml();
        if (html == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int nodeDepth) {
                if (node instanceof TextNode) {
                    text.append(((TextNode) node).text());
                } else if (node instanceof Element && (((Element) node).isBlock() || node.nameIs("br"))) {
                    text.append('\n');
                }
            }

            @Override
            public void tail(Node node, int nodeDepth) {
                if (node instanceof Element && ((Element) node).isBlock()) {
                    text.append('\n');
                }
            }
        }, Jsoup.parse(html).body());
        for (String line : text.toString().split("\n")) {
            if (!line.isBlank()) {
                out.append("  ".repeat(depth)).append(line.strip().replaceAll("\\s+", " ")).append('\n');
            }
        }
    }

    private static String idName(View view) {
        return idName(view.getResources(), view.getId());
    }

    private static String idName(Resources resources, int id) {
        if (id == View.NO_ID || id == Resources.ID_NULL || resources == null) {
            return null;
        }
        try {
            return resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
