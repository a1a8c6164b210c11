/*
 * Wraps the kc instance held in field a and forwards each public call to it, returning whatever
 * the delegate returns. The two static factories do not use the constructor: they build the
 * wrapper through kc.a(...).f(). One takes a Context alone, and the other also takes an app id, an
 * app version, a gmp app id and a Bundle. No state is kept besides the delegate, so calls can come
 * in any order the delegate allows.
 */
package com.google.android.gms.measurement.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import c.a.b.a.e.g.kc;

import java.util.List;
import java.util.Map;

public class a_2 {
    private final kc a;

    public a_2(kc measurementDelegate) {
        this.a = measurementDelegate;
    }

    public static a_2 a(Context context) {
        return kc.a(context).f();
    }

    public long a() {
        return a.a();
    }

    public List<Bundle> a(String label, String resetPrefixOrParams) {
        return a.a(label, resetPrefixOrParams);
    }

    public Map<String, Object> a(String userPropertyName, String key, boolean filterName) {
        return a.a(userPropertyName, key, filterName);
    }

    public void a(Activity activity, String screen, String name) {
        a.a(activity, screen, name);
    }

    public static a_2 a(Context context, String app_id, String app_version, String gmp_app_id, Bundle params) {
        return kc.a(context, app_id, app_version, gmp_app_id, params).f();
    }

    /**
     * Calls the two-argument delegate method with false and drops its result; b(Bundle) below
     * makes the same call with true and returns the Bundle.
     */
    public void a(Bundle userPropertySettings) {
        a.a(userPropertySettings, false);
    }

    public void a(String userId) {
        a.a(userId);
    }

    public void a(String name, String orgin, Bundle params) {
        a.a(name, orgin, params);
    }

    public void a(String origin, String name, Object userId) {
        a.a(origin, name, userId);
    }

    public Bundle b(Bundle userPropertySettings) {
        return a.a(userPropertySettings, true);
    }

    public String b() {
        return a.b();
    }

    public void b(String newValue) {
        a.b(newValue);
    }

    public void b(String name, String origin, Bundle params) {
        a.b(name, origin, params);
    }

    public int c(String className) {
        return a.c(className);
    }

    /**
     * c(), d(), e() and f() forward to delegate methods with different names (c() to g(), d() to
     * c(), e() to d(), f() to e()).
     */
    public String c() {
        return a.g();
    }

    /**
     * Goes to the one-argument a(Bundle) on the delegate, not the two-argument form used by
     * a(Bundle) and b(Bundle).
     */
    public void c(Bundle defaultEventParameters) {
        a.a(defaultEventParameters);
    }

    public String d() {
        return a.c();
    }

    public String e() {
        return a.d();
    }

    public String f() {
        return a.e();
    }
}
