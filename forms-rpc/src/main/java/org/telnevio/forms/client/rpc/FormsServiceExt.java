package org.telnevio.forms.client.rpc;

import java.util.List;
import java.util.Map;

import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.ReducedFormFieldAvailableValue;
import org.telnevio.forms.client.model.ReducedFormWidget;
import org.telnevio.forms.client.model.ReducedRedirectionURL;
import org.telnevio.forms.client.model.exception.FormAlreadySubmittedException;
import org.telnevio.forms.client.model.exception.RPCException;
import org.telnevio.forms.client.model.exception.SessionTimeoutException;

/**
 * Service used to interact with the server side extension
 * 
 *
 */
public interface FormsServiceExt extends FormsService {

	/**
	 * Allows to get a new value for the widget field, after the update action
	 * @param formId
	 * @param formContext
	 * @param changedWidget
	 * @param fieldsValues
	 * @return
	 * @throws RPCException
	 * @throws SessionTimeoutException
	 */
	FormFieldValue getFormFieldUpdatedValue(String formId,
			Map<String, Object> formContext, ReducedFormWidget changedWidget,
			Map<String, FormFieldValue> fieldsValues) throws RPCException, SessionTimeoutException;

	/**
	 * Allows to get the available values for a widget field where input values are available
	 * @param formId
	 * @param formContext
	 * @param changedWidget
	 * @param fieldsValues
	 * @return
	 * @throws RPCException
	 * @throws SessionTimeoutException
	 */
	List<ReducedFormFieldAvailableValue> getFormFieldUpdatedAvailableValues(
			String formId, Map<String, Object> formContext,
			ReducedFormWidget changedWidget, Map<String, FormFieldValue> fieldsValues) throws RPCException, SessionTimeoutException;

	/**
	 * Allows to get the available values for a table widget where input values are available
	 * @param formId
	 * @param formContext
	 * @param changedWidget
	 * @param fieldsValues
	 * @return
	 * @throws RPCException
	 * @throws SessionTimeoutException
	 */
	List<List<ReducedFormFieldAvailableValue>> getFormFieldUpdatedTableAvailableValues(String formId,
			Map<String, Object> formContext, ReducedFormWidget changedWidget,
			Map<String, FormFieldValue> fieldsValues) throws RPCException, SessionTimeoutException;

	/**
	 * Allow to redirect to an extern URL instead of a defined page.
	 * @param formId
	 * @param formContext
	 * @return
	 * @throws RPCException
	 * @throws SessionTimeoutException
	 */
	ReducedRedirectionURL getFormRedirectionURL(String formId,
			Map<String, Object> formContext) throws RPCException, SessionTimeoutException;
	
	/**
	 * Execute the redirection actions from the form context
	 * @param formId
	 * @param formContext
	 * @param fieldsValues
	 * @return
	 */
	Map<String, Object> executeRedirectionActions(String formId,
			Map<String, Object> formContext, Map<String, FormFieldValue> fieldsValues) throws RPCException, SessionTimeoutException, FormAlreadySubmittedException;

	
}
