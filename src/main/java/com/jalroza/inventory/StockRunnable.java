/*
 * Defers a call to MainActivity.queryStock, holding the id arrays, inputs, button, result
 * container and total view until something invokes run.
 */
package com.jalroza.inventory;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StockRunnable implements Runnable {
	public final MainActivity activity;
	public final Button button;
	public final long[] warehouseIds;
	public final EditText keywordInput;
	public final long[] productIds;
	public final EditText quantityInput;
	public final LinearLayout container;
	public final TextView totalView;

	public StockRunnable(MainActivity activity, Button button, long[] warehouseIds, EditText keywordInput, long[] productIds, EditText quantityInput, LinearLayout container, TextView totalView) {
		this.activity = activity;
		this.button = button;
		this.warehouseIds = warehouseIds;
		this.keywordInput = keywordInput;
		this.productIds = productIds;
		this.quantityInput = quantityInput;
		this.container = container;
		this.totalView = totalView;
	}

	@Override
	public void run() {
		// Only references were stored, so each run uses the arrays' elements and the inputs' text
		// as they are at that moment.
		activity.queryStock(button, warehouseIds, keywordInput, productIds, quantityInput, container, totalView);
	}
}
