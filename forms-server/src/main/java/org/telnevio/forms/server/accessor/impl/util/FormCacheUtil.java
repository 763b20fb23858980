/*
 * Keeps what is read from form definitions in one concurrent map, so threads can share a single
 * instance. Each entry is keyed by a kind string, the form id, the locale and the deployment date
 * in milliseconds, so a new deployment date never hits entries stored under an older one. A get
 * returns null on a miss, and null values are never stored, so a null result always means read
 * again.
 */
package org.telnevio.forms.server.accessor.impl.util;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telnevio.forms.client.model.FormWidget;

/**
 * Cache of what is read from the form definitions of one tenant, by form, locale and deployment date of the
 * application. A missing value is not stored.
 */
public class FormCacheUtil {

    private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    /**
     * Returns the value stored under the same kind, form, locale and date, or null.
     */
    protected Object get(final String kind, final String formId, final String locale, final Date deploymentDate) {
        return cache.get(getKey(kind, formId, locale, deploymentDate));
    }

    protected void store(final String kind, final String formId, final String locale, final Date deploymentDate, final Object value) {
        if (value != null) {
            cache.put(getKey(kind, formId, locale, deploymentDate), value);
        }
    }

    private String getKey(final String kind, final String formId, final String locale, final Date deploymentDate) {
        // For example kind widgets, form f1, locale en and a date of 1000 ms give the key
        // widgets/f1/en/1000; a null locale appears as the text null, and a null deploymentDate
        // throws NullPointerException.
        return kind + "/" + formId + "/" + locale + "/" + deploymentDate.getTime();
    }

    @SuppressWarnings("unchecked")
    public List<FormWidget> getFormWidgets(final String formId, final String locale, final Date deploymentDate) {
        // The unchecked cast holds only because storeFormWidgets is the one writer of the widgets
        // kind.
        return (List<FormWidget>) get("widgets", formId, locale, deploymentDate);
    }

    public void storeFormWidgets(final String formId, final String locale, final Date deploymentDate, final List<FormWidget> widgets) {
        store("widgets", formId, locale, deploymentDate, widgets);
    }

}
