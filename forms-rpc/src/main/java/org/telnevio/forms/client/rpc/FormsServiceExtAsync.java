package org.telnevio.forms.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Map;

import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.ReducedFormFieldAvailableValue;
import org.telnevio.forms.client.model.ReducedFormWidget;
import org.telnevio.forms.client.model.ReducedRedirectionURL;

/**
 * Service used to interact with the server side extension
 * 
 *
 */
public interface FormsServiceExtAsync extends FormsServiceAsync {

	/**
	 * Allows to get a new value for the widget field, after the update action
	 * @param formId
	 * @param formContext
	 * @param changedWidget
	 * @param fieldsValues
	 * @param callback
	 */
	void getFormFieldUpdatedValue(String formId,
			Map<String, Object> formContext, ReducedFormWidget changedWidget,
			Map<String, FormFieldValue> fieldsValues,
			AsyncCallback<FormFieldValue> callback);

	/**
	 * Allows to get the available values for a widget field where input values are available
	 * @param formId
	 * @param formContext
	 * @param changedWidget
	 * @param fieldsValues
	 * @param callback
	 */
	void getFormFieldUpdatedAvailableValues(String formId,
			Map<String, Object> formContext, ReducedFormWidget changedWidget,
			Map<String, FormFieldValue> fieldsValues,
			AsyncCallback<List<ReducedFormFieldAvailableValue>> callback);

	/**
	 * Allows to get the available values for a table widget where input values are available
	 * @param formId
	 * @param formContext
	 * @param changedWidget
	 * @param fieldsValues
	 * @param callback
	 */
	void getFormFieldUpdatedTableAvailableValues(String formId,
			Map<String, Object> formContext, ReducedFormWidget changedWidget,
			Map<String, FormFieldValue> fieldsValues,
			AsyncCallback<List<List<ReducedFormFieldAvailableValue>>> callback);

	/**
	 * Allow to redirect to an extern URL instead of a defined page.
	 * @param formId
	 * @param formContext
	 * @param callback
	 */
	void getFormRedirectionURL(String formId,
			Map<String, Object> formContext,
			AsyncCallback<ReducedRedirectionURL> callback);

	/** Execute the redirection actions from the form context **/
	void executeRedirectionActions(String formId,
			Map<String, Object> formContext, Map<String, FormFieldValue> fieldsValues, AsyncCallback<Map<String,Object>> callback);
	
}
