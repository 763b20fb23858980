package org.telnevio.forms.server.api.impl.util;

import java.io.File;
import java.io.IOException;

/**
 * The tenants' folders: the uploaded files of a tenant wait in ROOT/TENANT_ID/tmp, ROOT being named by the system
 * property {@value #TENANTS_FOLDER} (the temporary folder by default).
 */
public class TenantFolder {

    public static final String TENANTS_FOLDER = "forms.tenants.dir";

    /**
     * @return the uploaded file of this name in the tenant's temporary folder
     * @throws IOException
     *             when the name leads out of that folder
     */
    public File getTempFile(final String uri, final long tenantId) throws IOException {
        final File tempFolder = new File(new File(System.getProperty(TENANTS_FOLDER, System.getProperty("java.io.tmpdir")), Long.toString(tenantId)), "tmp");
        final File tempFile = new File(tempFolder, uri);
        if (!tempFile.getCanonicalPath().startsWith(tempFolder.getCanonicalPath() + File.separator)) {
            throw new IOException("The file " + uri + " is not in the temporary folder of the tenant " + tenantId);
        }
        return tempFile;
    }

}
