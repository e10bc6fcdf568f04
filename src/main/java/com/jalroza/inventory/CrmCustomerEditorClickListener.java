/*
 * Binds one customer editor to MainActivity.saveCrmCustomer: the constructor keeps the customer
 * id, the editor's views and its status choices, and each click forwards them with the clicked
 * view.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public final class CrmCustomerEditorClickListener implements View.OnClickListener {
	public final MainActivity activity;
	/**
	 * A primitive copied at construction, so each listener stays tied to one customer id for its
	 * lifetime. Saving a different customer needs a new listener.
	 */
	public final long customerId;
	public final EditText nameInput;
	public final EditText contactInput;
	public final EditText addressInput;
	public final String[] statusOptions;
	public final Spinner statusSpinner;
	public final EditText emailInput;
	public final EditText remarkInput;
	public final EditText phoneInput;
	public final Button saveButton;

	public CrmCustomerEditorClickListener(MainActivity activity, long customerId, EditText nameInput, EditText contactInput, EditText addressInput, String[] statusOptions, Spinner statusSpinner, EditText emailInput, EditText remarkInput, EditText phoneInput, Button saveButton) {
		this.activity = activity;
		this.customerId = customerId;
		this.nameInput = nameInput;
		this.contactInput = contactInput;
		this.addressInput = addressInput;
		this.statusOptions = statusOptions;
		this.statusSpinner = statusSpinner;
		this.emailInput = emailInput;
		this.remarkInput = remarkInput;
		this.phoneInput = phoneInput;
		this.saveButton = saveButton;
	}

	@Override
	public void onClick(View view) {
		// Six EditText arguments appear here, so a swapped pair would compile yet send the wrong
		// text. Match saveCrmCustomer's parameter order.
		activity.saveCrmCustomer(customerId, nameInput, contactInput, addressInput, statusOptions, statusSpinner, emailInput, remarkInput, phoneInput, saveButton, view);
	}
}
