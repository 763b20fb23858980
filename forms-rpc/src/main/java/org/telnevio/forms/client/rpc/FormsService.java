package org.telnevio.forms.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * Service used to interact with the server side
 */
@RemoteServiceRelativePath("formsService")
public interface FormsService extends RemoteService {

}
