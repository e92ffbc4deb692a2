// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.domain.data;

import com.ur.urcap.api.domain.value.Pose;

import java.util.HashMap;
import java.util.Map;

/**
 * A node's saved settings. Each value keeps its type: get gives the stored value only when it has
 * the type of the default, else the default.
 */
public final class DataModel {

    private final Map<String, Object> values = new HashMap<>();

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void set(String key, int value) {
        values.put(key, value);
    }

    public void set(String key, double value) {
        values.put(key, value);
    }

    public void set(String key, boolean value) {
        values.put(key, value);
    }

    public void set(String key, Pose value) {
        values.put(key, value);
    }

    public String get(String key, String defaultValue) {
        return get(key, String.class, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    public double get(String key, double defaultValue) {
        return get(key, Double.class, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }

    public Pose get(String key, Pose defaultValue) {
        return get(key, Pose.class, defaultValue);
    }

    private <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
