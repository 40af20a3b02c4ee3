package com.meltelix.wibmo.setting;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;

import org.robolectric.RuntimeEnvironment;

import stubs.wallet.WalletServer;

/** Test helper: the seeded wallet user logged in against the stand-in, and waits for background work. */
public final class SettingsHost {
    public static final String MOBILE = "9876543210";
    public static final String PIN = "1234";
    public static final String PROGRAM = com.meltelix.wibmo.main.BuildConfig.PROGRAM_ID;

    private SettingsHost() {
    }

    public static Context login() throws Exception {
        return login(MOBILE, PIN);
    }

    public static Context login(String mobile, String pin) throws Exception {
        WalletServer.stop(); // each test begins from the seed, whatever an earlier test left there
        WalletServer.start();
        // ButterKnife turns clicks back on with a runnable on the main looper; one an earlier test left
        // queued is dropped with that test's looper, which would leave every bound click ignored
        java.lang.reflect.Field clicks = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.setBoolean(null, true);
        // a phone that has been on for a while (the app's double-click guard counts from boot)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        Context context = RuntimeEnvironment.getApplication();
        // the user granted what login asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // MyApplication sets up crash reporting on a background thread at start
        await("crash reporting set up", () -> {
            try {
                com.bugsnag.android.Bugsnag.getClient();
                return true;
            } catch (IllegalStateException e) {
                return false;
            }
        });
        UserSession.setCountryCode(context, "IN");
        UserSession.switchUser(context, mobile);
        UserSession.setProgramId(PROGRAM);
        WibmoApi.refreshProgramList(context);
        WibmoApi.loginWithPassword(context, pin, PROGRAM);
        UserSession.resolveBankAccount(context); // as the login screen does next
        return context;
    }

    /** The session lives in static fields that outlast the test's application: drop it for the next test. */
    public static void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    /** Runs the main looper until the condition holds (background calls post their results there). */
    public static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError("timed out waiting for " + what + " (last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                + ", last alert: " + (alert == null ? null : shadowOf(alert).getMessage()) + ")");
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lays the screen out at phone size (480x800), leaves it in target/<name>.png (drawn under native graphics),
     *  and fails when a visible text, field, tappable view or list with items gets 0 px there or lies outside the screen,
     *  or when a shown tappable view, check box or field says nothing: no text (a field: no hint), no picture in it, and no label beside it. */
    public static android.view.View phone(Activity screen, String name) throws Exception {
        return phone(screen.getWindow(), name);
    }

    /** The same for a dialog's window. */
    public static android.view.View phone(android.view.Window window, String name) throws Exception {
        android.view.View root = window.getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        try (java.io.OutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        java.util.List<String> hidden = new java.util.ArrayList<>();
        java.util.List<String> wordless = new java.util.ArrayList<>();
        hiddenAtPhoneSize(root, root, hidden, wordless);
        if (!hidden.isEmpty() || !wordless.isEmpty()) {
            throw new AssertionError(name + " at 480x800 hides " + hidden + ", shows no word on " + wordless);
        }
        return root;
    }

    /** Visible texts, fields, tappable views and lists with items under the view (none of a view collapsed to 0x0 on purpose) that get 0 px or lie outside what shows of their screen. */
    private static void hiddenAtPhoneSize(android.view.View view, android.view.View root, java.util.List<String> hidden, java.util.List<String> wordless) {
        android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
        if (view.getVisibility() != android.view.View.VISIBLE || params != null && params.width == 0 && params.height == 0) {
            return; // left out, or collapsed on purpose (0x0 layout params)
        }
        boolean needed = view instanceof android.widget.EditText || view.hasOnClickListeners()
                || view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().trim().length() > 0
                || view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getCount() > 0 // a list at 0 px makes no rows
                || view instanceof android.support.v7.widget.RecyclerView && ((android.support.v7.widget.RecyclerView) view).getAdapter() != null
                && ((android.support.v7.widget.RecyclerView) view).getAdapter().getItemCount() > 0;
        String id = view.getId() == android.view.View.NO_ID || view.getId() >>> 24 == 0 ? "" : view.getResources().getResourceEntryName(view.getId());
        if (needed && !shows(view, root)) {
            String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
            hidden.add(view.getClass().getSimpleName() + " " + id + text + " " + view.getWidth() + "x" + view.getHeight());
        } else if (control(view) && !says(view, true) && !labelled(view) && !(view instanceof android.widget.EditText && rowLabelled(view))) {
            wordless.add(view.getClass().getSimpleName() + " " + id);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hiddenAtPhoneSize(group.getChildAt(i), root, hidden, wordless);
            }
        }
    }

    /** Whether the view has a size and overlaps each parent's bounds up to the screen; what a scrolling parent holds can be scrolled to. */
    private static boolean shows(android.view.View view, android.view.View root) {
        android.graphics.Rect rect = new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight());
        for (android.view.View v = view; v != root; ) {
            if (rect.isEmpty()) {
                return false;
            }
            android.view.View parent = (android.view.View) v.getParent();
            boolean scrolls = parent instanceof android.widget.ScrollView || parent instanceof android.widget.HorizontalScrollView
                    || parent instanceof android.support.v4.widget.NestedScrollView || parent instanceof android.widget.AdapterView
                    || parent instanceof android.support.v7.widget.RecyclerView || parent instanceof android.support.v4.view.ViewPager;
            rect.offset(v.getLeft() - parent.getScrollX(), v.getTop() - parent.getScrollY());
            if (scrolls) {
                rect.set(0, 0, parent.getWidth(), parent.getHeight());
            } else if (!rect.intersect(0, 0, parent.getWidth(), parent.getHeight())) {
                return false;
            }
            v = parent;
        }
        return !rect.isEmpty();
    }

    /** A view a user taps or fills: one with a click listener, a check box or switch the user taps, a field. */
    private static boolean control(android.view.View view) {
        return view.hasOnClickListeners() || view instanceof android.widget.CompoundButton && view.isClickable() || view instanceof android.widget.EditText;
    }

    /** Whether the shown view, or what it holds, shows a text, a field's hint or (where pictures count) a picture; a plain shape or colour is none. */
    private static boolean says(android.view.View view, boolean pictures) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        if (view instanceof android.widget.TextView) {
            android.widget.TextView text = (android.widget.TextView) view;
            boolean icon = false;
            for (android.graphics.drawable.Drawable drawable : text.getCompoundDrawables()) {
                icon |= pictures && picture(drawable);
            }
            boolean typed = view instanceof android.widget.EditText; // what the user types there tells nothing of what the field takes
            return icon || !typed && text.getText().toString().trim().length() > 0 || text.getHint() != null && text.getHint().toString().trim().length() > 0;
        }
        if (pictures && view instanceof android.widget.ImageView && picture(((android.widget.ImageView) view).getDrawable())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (says(group.getChildAt(i), pictures)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean picture(android.graphics.drawable.Drawable drawable) {
        android.graphics.drawable.Drawable shown = drawable == null ? null : drawable.getCurrent();
        return shown != null && !(shown instanceof android.graphics.drawable.GradientDrawable || shown instanceof android.graphics.drawable.ColorDrawable
                || shown instanceof android.graphics.drawable.ShapeDrawable);
    }

    /** Whether a field's row has a label beside it: a field may sit in a row under its label, or alone in wrappers (a dialog's own view under its message). */
    private static boolean rowLabelled(android.view.View field) {
        android.view.View up = field;
        do {
            if (!(up.getParent() instanceof android.view.ViewGroup)) {
                return false;
            }
            up = (android.view.View) up.getParent();
            if (labelled(up)) {
                return true;
            }
        } while (((android.view.ViewGroup) up).getChildCount() == 1);
        return false;
    }

    /** Whether a view lies over a label, or a field, image or frame has one right beside it: a sibling that is no control and holds none, and shows a word
     *  (beside it: the next shown sibling before or after it). A text line, button or check box carries its own. */
    private static boolean labelled(android.view.View view) {
        if (!(view.getParent() instanceof android.view.ViewGroup)) {
            return false;
        }
        android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) { // a tap area laid over its label
            android.view.View sibling = parent.getChildAt(i);
            if (sibling != view && !holdsControl(sibling) && says(sibling, false)
                    && android.graphics.Rect.intersects(new android.graphics.Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()),
                    new android.graphics.Rect(sibling.getLeft(), sibling.getTop(), sibling.getRight(), sibling.getBottom()))) {
                return true;
            }
        }
        if (view instanceof android.widget.TextView && !(view instanceof android.widget.EditText)) {
            return false;
        }
        int at = parent.indexOfChild(view);
        for (int step = -1; step <= 1; step += 2) {
            int i = at + step;
            while (i >= 0 && i < parent.getChildCount() && parent.getChildAt(i).getVisibility() != android.view.View.VISIBLE) {
                i += step;
            }
            if (i >= 0 && i < parent.getChildCount() && !holdsControl(parent.getChildAt(i)) && says(parent.getChildAt(i), false)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the view is a control or holds one (a group of radio buttons is no label). */
    private static boolean holdsControl(android.view.View view) {
        if (control(view)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == android.view.View.VISIBLE && holdsControl(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
