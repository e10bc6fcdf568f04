/*
 * Handles a dialog button by passing an employee record and nine permission checkboxes to
 * MainActivity.saveEmployeePermissions, together with the dialog and the pressed button's
 * identifier.
 */
package com.jalroza.inventory;

import android.content.DialogInterface;
import android.widget.CheckBox;

import org.json.JSONObject;

public final class EmployeeDialogClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final JSONObject employee;
	/**
	 * Only view references are stored, so the checked state when the button is pressed, not at
	 * construction, is what reaches the save.
	 */
	public final CheckBox adminBox;
	public final CheckBox salesBox;
	public final CheckBox warehouseBox;
	public final CheckBox financeBox;
	public final CheckBox hrBox;
	public final CheckBox purchaseBox;
	public final CheckBox serviceBox;
	public final CheckBox reportBox;
	public final CheckBox auditBox;

	public EmployeeDialogClickListener(MainActivity activity, JSONObject employee, CheckBox adminBox, CheckBox salesBox, CheckBox warehouseBox, CheckBox financeBox, CheckBox hrBox, CheckBox purchaseBox, CheckBox serviceBox, CheckBox reportBox, CheckBox auditBox) {
		this.activity = activity;
		this.employee = employee;
		this.adminBox = adminBox;
		this.salesBox = salesBox;
		this.warehouseBox = warehouseBox;
		this.financeBox = financeBox;
		this.hrBox = hrBox;
		this.purchaseBox = purchaseBox;
		this.serviceBox = serviceBox;
		this.reportBox = reportBox;
		this.auditBox = auditBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.saveEmployeePermissions(employee, adminBox, salesBox, warehouseBox, financeBox, hrBox, purchaseBox, serviceBox, reportBox, auditBox, dialog, which);
	}
}
