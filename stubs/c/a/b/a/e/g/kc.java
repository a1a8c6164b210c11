package c.a.b.a.e.g;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.a.a_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain in-memory stand-in for the measurement service's delegate. It holds exactly the members
 * a_2 calls, keeps what it is given in memory (one instance per process) and gives it back from
 * the matching getters. Nothing is sent anywhere.
 */
public class kc {
    private static kc instance;

    private a_2 wrapper;
    private long lastEventId;
    private String userId;
    private String value;          // set by b(String), read by b()
    private String gmpAppId;
    private String screenName;
    private String screenClass;
    private final Map<String, Integer> screenViews = new LinkedHashMap<>();
    /** User properties by name; each entry is {origin, value}. */
    private final Map<String, Object[]> userProperties = new LinkedHashMap<>();
    /** Conditional user properties, Bundles with the keys "origin", "name" and "value". */
    private final List<Bundle> conditionalUserProperties = new ArrayList<>();
    /** Logged events, each a copy of its parameters plus "_name", "_origin" and "_id". */
    private final List<Bundle> events = new ArrayList<>();
    private Bundle defaultEventParameters = new Bundle();

    private kc() {
    }

    public static synchronized kc a(Context context) {
        if (instance == null) {
            instance = new kc();
        }
        return instance;
    }

    /** Same instance as a(Context); keeps gmp_app_id (for g()). app_id, app_version and params have no getter and are not kept. */
    public static kc a(Context context, String appId, String appVersion, String gmpAppId, Bundle params) {
        kc k = a(context);
        synchronized (k) {
            if (gmpAppId != null) {
                k.gmpAppId = gmpAppId;
            }
        }
        return k;
    }

    /** One a_2 over this kc. */
    public synchronized a_2 f() {
        if (wrapper == null) {
            wrapper = new a_2(this);
        }
        return wrapper;
    }

    /** A new event id, one more than the last; logged events take their ids from the same counter. */
    public synchronized long a() {
        return ++lastEventId;
    }

    /** Conditional user properties whose origin is origin (null or "" = any) and whose name starts with namePrefix (null or "" = all). */
    public synchronized List<Bundle> a(String origin, String namePrefix) {
        List<Bundle> out = new ArrayList<>();
        for (Bundle b : conditionalUserProperties) {
            if (matches(b.getString("origin"), origin) && startsWith(b.getString("name"), namePrefix)) {
                out.add(new Bundle(b));
            }
        }
        return out;
    }

    /**
     * User properties as name -> value. a_2 names the arguments (userPropertyName, key,
     * filterName); read here as: when filterName is true only names starting with
     * userPropertyName are kept, and key, when not null or "", keeps only that origin.
     */
    public synchronized Map<String, Object> a(String namePrefix, String origin, boolean filterName) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object[]> e : userProperties.entrySet()) {
            if ((!filterName || startsWith(e.getKey(), namePrefix))
                    && matches((String) e.getValue()[0], origin)) {
                out.put(e.getKey(), e.getValue()[1]);
            }
        }
        return out;
    }

    /**
     * Current screen: screen is the screen name (read by c()), name the screen class (read by
     * d()), the activity's class name when name is null. Also counts a view of that class for
     * c(String).
     */
    public synchronized void a(Activity activity, String screen, String name) {
        screenName = screen;
        screenClass = name != null ? name : (activity != null ? activity.getClass().getName() : null);
        if (screenClass != null) {
            Integer n = screenViews.get(screenClass);
            screenViews.put(screenClass, n == null ? 1 : n + 1);
        }
    }

    /**
     * Sets a conditional user property (a copy of the Bundle; one with the same origin and name
     * is replaced). Returns the stored copy when the flag is true, null otherwise.
     */
    public synchronized Bundle a(Bundle property, boolean returnResult) {
        if (property == null) {
            return null;
        }
        Bundle copy = new Bundle(property);
        removeConditional(copy.getString("name"), copy.getString("origin"));
        conditionalUserProperties.add(copy);
        return returnResult ? new Bundle(copy) : null;
    }

    /** Sets the user id (read back by g()). */
    public synchronized void a(String userId) {
        this.userId = userId;
    }

    /**
     * Logs an event: a_2 passes (name, origin, params) in that order. The stored copy has the
     * default event parameters under its own ones and takes the next id from a().
     */
    public synchronized void a(String name, String origin, Bundle params) {
        Bundle e = new Bundle(defaultEventParameters);
        if (params != null) {
            e.putAll(params);
        }
        e.putString("_name", name);
        e.putString("_origin", origin);
        e.putLong("_id", ++lastEventId);
        events.add(e);
    }

    /** Sets the user property name from origin to value; a null value removes it. */
    public synchronized void a(String origin, String name, Object value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, new Object[] {origin, value});
        }
    }

    /** a_2 names only the setter's argument (newValue); kept as a plain string, set by b(String). */
    public synchronized String b() {
        return value;
    }

    public synchronized void b(String newValue) {
        value = newValue;
    }

    /** Clears the conditional user property name (of origin, any when null); params are not kept. */
    public synchronized void b(String name, String origin, Bundle params) {
        removeConditional(name, origin);
    }

    /** How many times a screen of this class was set as current through a(Activity, String, String). */
    public synchronized int c(String className) {
        Integer n = screenViews.get(className);
        return n == null ? 0 : n;
    }

    /** User id (a_2.c()). */
    public synchronized String g() {
        return userId;
    }

    /** Current screen name (a_2.d()). */
    public synchronized String c() {
        return screenName;
    }

    /** Current screen class (a_2.e()). */
    public synchronized String d() {
        return screenClass;
    }

    /** gmp_app_id given to a(Context, String, String, String, Bundle), else null (a_2.f()). */
    public synchronized String e() {
        return gmpAppId;
    }

    /** Sets the default event parameters (a copy; null clears them). */
    public synchronized void a(Bundle parameters) {
        defaultEventParameters = parameters == null ? new Bundle() : new Bundle(parameters);
    }

    private void removeConditional(String name, String origin) {
        for (Iterator<Bundle> it = conditionalUserProperties.iterator(); it.hasNext(); ) {
            Bundle b = it.next();
            String n = b.getString("name");
            if ((n == null ? name == null : n.equals(name)) && matches(b.getString("origin"), origin)) {
                it.remove();
            }
        }
    }

    private static boolean matches(String actual, String wanted) {
        return wanted == null || wanted.isEmpty() || wanted.equals(actual);
    }

    private static boolean startsWith(String actual, String prefix) {
        return prefix == null || prefix.isEmpty() || (actual != null && actual.startsWith(prefix));
    }
}
