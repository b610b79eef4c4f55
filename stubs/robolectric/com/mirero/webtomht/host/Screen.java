/*
 * Part of the Robolectric host that stands in for a device screen: finds views by id name in every
 * shown window (activities, dialogs, popup menus), taps them, and prints what the screen shows
 * (with the resource name of an image view's icon).
 */
package com.mirero.webtomht.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.MenuItem;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Screen {

    /** Shown windows, topmost first, down to the top activity's own window. */
    public static List<View> windows() {
        List<View> all = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Collections.reverse(all);
        List<View> windows = new ArrayList<>();
        for (View root : all) {
            if (root.isShown()) {
                windows.add(root);
                if (((WindowManager.LayoutParams) root.getLayoutParams()).type
                        == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    break;
                }
            }
        }
        return windows;
    }

    /** The shown view with this id name or text, looked for in the topmost window first; null if none. */
    public static View find(String idName) {
        for (View window : windows()) {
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

    /** The web view drawn on top in the topmost window that shows one; null if none. */
    public static WebView topWebView() {
        for (View window : windows()) {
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
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), childDepth, out);
            }
        }
    }

    private static String idName(View view) {
        return idName(view.getResources(), view.getId());
    }

    private static String idName(Resources resources, int id) {
        if (id == View.NO_ID || resources == null) {
            return null;
        }
        try {
            return resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
