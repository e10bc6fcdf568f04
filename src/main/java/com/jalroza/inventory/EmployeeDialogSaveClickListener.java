/*
 * Handles a dialog button by forwarding an employee record, a password string, nine permission
 * checkboxes, the dialog and the pressed button's identifier to MainActivity.createEmployee.
 */
package com.jalroza.inventory;

import android.content.DialogInterface;
import android.widget.CheckBox;

import org.json.JSONObject;

public final class EmployeeDialogSaveClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final JSONObject employee;
	/**
	 * Unlike the checkboxes, which are live views, this String is fixed when the listener is
	 * built. A later change to wherever it came from is not seen unless a new listener is created.
	 */
	public final String password;
	public final CheckBox adminBox;
	public final CheckBox salesBox;
	public final CheckBox warehouseBox;
	public final CheckBox financeBox;
	public final CheckBox hrBox;
	public final CheckBox purchaseBox;
	public final CheckBox serviceBox;
	public final CheckBox reportBox;
	public final CheckBox auditBox;

	public EmployeeDialogSaveClickListener(MainActivity activity, JSONObject employee, String password, CheckBox adminBox, CheckBox salesBox, CheckBox warehouseBox, CheckBox financeBox, CheckBox hrBox, CheckBox purchaseBox, CheckBox serviceBox, CheckBox reportBox, CheckBox auditBox) {
		this.activity = activity;
		this.employee = employee;
		this.password = password;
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
		// Same argument shape as EmployeeDialogClickListener, with the password inserted second.
		activity.createEmployee(employee, password, adminBox, salesBox, warehouseBox, financeBox, hrBox, purchaseBox, serviceBox, reportBox, auditBox, dialog, which);
	}
}
