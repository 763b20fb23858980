/*
 * Builds the forms server's API objects, a new one on every call. Form definition APIs get their
 * tenant's form cache, which is created on first use and then kept in a static map, so all
 * definition APIs of one tenant share one cache for as long as the class is loaded.
 */
package org.telnevio.forms.server.api;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telnevio.forms.server.accessor.impl.util.FormCacheUtilExt;
import org.telnevio.forms.server.api.impl.FormDefinitionAPIExtImpl;
import org.telnevio.forms.server.api.impl.FormExpressionsAPIExtImpl;
import org.telnevio.forms.server.api.impl.FormExpressionsAPIImpl;
import org.telnevio.forms.server.api.impl.FormWorkflowAPIImpl;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Document;

/**
 * Hands out the APIs of the forms server.
 */
public class FormAPIFactory {

    /**
     * Keyed by tenant id. Entries are added here and never removed. Because the map is concurrent,
     * computeIfAbsent creates at most one cache per tenant, even under parallel requests.
     */
    private static final Map<Long, FormCacheUtilExt> TENANTS_FORM_CACHE = new ConcurrentHashMap<Long, FormCacheUtilExt>();

    /**
     * @return the API on a form definition document, with the form cache of the tenant
     */
    public static IFormDefinitionAPI getFormDefinitionAPI(final long tenantId, final Document formDefinitionDocument,
            final Date applicationDeploymentDate, final String locale) throws InvalidFormDefinitionException {
        return new FormDefinitionAPIExtImpl(tenantId, formDefinitionDocument, TENANTS_FORM_CACHE.computeIfAbsent(tenantId, id -> new FormCacheUtilExt()),
                applicationDeploymentDate, locale);
    }

    public static FormExpressionsAPIImpl getFormExpressionsAPI() {
        return new FormExpressionsAPIExtImpl();
    }

    public static IFormWorkflowAPI getFormWorkflowAPI() {
        return new FormWorkflowAPIImpl();
    }

}
