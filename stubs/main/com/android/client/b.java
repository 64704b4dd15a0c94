package com.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad SDK, which is not served and not rebuilt: init keeps the context, the
 * banner is a plain empty view, the full-screen ad and the lifecycle calls do nothing. No ads,
 * no network.
 */
public final class b {
    /** Init options; the SDK's own are not needed here. */
    public static class a {
    }

    private static Context context;

    public static void a(Activity activity, a options) {
        context = activity;
    }

    /** The banner for a placement: an empty view with no height, so the screen keeps its room. */
    public static View a(String placement) {
        if (context == null) return null;
        View banner = new View(context);
        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return banner;
    }

    /** Full-screen ad for a placement: shows nothing. */
    public static void b(String placement) {
    }

    public static void b(Activity activity) {
    }

    public static void c() {
    }

    public static void b() {
    }

    public static void a(int requestCode, int resultCode, Intent data) {
    }
}
