/*
 * Packages the inputs of a customer-product visit search so that
 * MainActivity.searchCustomerProductVisits can be started later through the Runnable interface.
 * The constructor stores references, and run makes the call.
 */
package com.jalroza.inventory;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CustomerProductVisitSearchRunnable implements Runnable {
	public final MainActivity activity;
	public final Button searchButton;
	public final long[] customerIds;
	public final long[] productIds;
	public final EditText dateFromInput;
	public final EditText dateToInput;
	public final LinearLayout resultContainer;
	public final TextView countView;

	public CustomerProductVisitSearchRunnable(MainActivity activity, Button searchButton, long[] customerIds, long[] productIds, EditText dateFromInput, EditText dateToInput, LinearLayout resultContainer, TextView countView) {
		this.activity = activity;
		this.searchButton = searchButton;
		this.customerIds = customerIds;
		this.productIds = productIds;
		this.dateFromInput = dateFromInput;
		this.dateToInput = dateToInput;
		this.resultContainer = resultContainer;
		this.countView = countView;
	}

	@Override
	public void run() {
		activity.searchCustomerProductVisits(searchButton, customerIds, productIds, dateFromInput, dateToInput, resultContainer, countView);
	}
}
