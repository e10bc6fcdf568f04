/*
 * Defers a call to MainActivity.assignDispatch, holding the dispatch record, its orders and the
 * assignment form's views until something invokes run.
 */
package com.jalroza.inventory;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchAssignRunnable implements Runnable {
	public final MainActivity activity;
	public final EditText driverInput;
	public final EditText plateInput;
	public final ArrayList assignees;
	public final LinearLayout container;
	public final JSONArray orders;
	public final Spinner vehicleSpinner;
	public final JSONObject dispatch;

	public DispatchAssignRunnable(MainActivity activity, EditText driverInput, EditText plateInput, ArrayList assignees, LinearLayout container, JSONArray orders, Spinner vehicleSpinner, JSONObject dispatch) {
		this.activity = activity;
		this.driverInput = driverInput;
		this.plateInput = plateInput;
		this.assignees = assignees;
		this.container = container;
		this.orders = orders;
		this.vehicleSpinner = vehicleSpinner;
		this.dispatch = dispatch;
	}

	@Override
	public void run() {
		// driverInput and plateInput are both EditText and come first, so swapping them would
		// compile unnoticed. Keep this order matched to assignDispatch.
		activity.assignDispatch(driverInput, plateInput, assignees, container, orders, vehicleSpinner, dispatch);
	}
}
