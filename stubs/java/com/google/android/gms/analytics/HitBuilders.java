// Stand-in for Google Analytics (see GoogleAnalytics): builds a hit as a map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * This stub keys fields by plain words and sets no hit type, unlike Google Analytics' own
     * parameter keys.
     */
    static final String CATEGORY = "category";
    static final String ACTION = "action";
    static final String LABEL = "label";

    public static class EventBuilder {

        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
        }

        public EventBuilder(String category, String action) {
            setCategory(category);
            setAction(action);
        }

        public EventBuilder setCategory(String category) {
            hit.put(CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put(ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put(LABEL, label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
