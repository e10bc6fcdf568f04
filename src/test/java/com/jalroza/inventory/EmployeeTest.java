/*
 * Drives the employee screens as admin: create an employee with sales permission, change
 * permissions, log in as the new account, refuse a duplicate username, and enter commissions. Each
 * step is checked against the server's stored rows.
 */
package com.jalroza.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EmployeeTest extends AppTestBase {
    /**
     * Confirms whichever alert dialog opened last, so it must run right after that dialog appears.
     */
    private void saveDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Fills the form, moves to the permission step, ticks only the first 销售 box and saves. The
     * password is always pw- plus the username, which the login at the end of the first test
     * relies on.
     */
    private void newEmployee(String name, String username) {
        click("新增员工");
        type("姓名", name);
        type("登录账号", username);
        type("登录密码", "pw-" + username);
        click("下一步：设置权限");
        views(CheckBox.class, "销售").get(0).setChecked(true);
        saveDialog();
    }

    @Test
    public void newEmployeeLogsInAndPermissionsChange() throws Exception {
        loginAsAdmin();
        open("员工管理", "新增员工");
        newEmployee("赵敏", "zhaomin");
        waitForToast("员工已创建");
        waitForText("赵敏（zhaomin）");
        // Index 1 because the admin already holds index 0; the duplicate test shows the table
        // starts with one row.
        JSONObject saved = server.table("employees").getJSONObject(1);
        assertTrue(saved.getJSONObject("permissions").getBoolean("sales"));
        assertFalse(saved.getJSONObject("permissions").getBoolean("admin"));
        // Changing the permissions keeps the password.
        click("赵敏（zhaomin）");
        assertTrue(views(CheckBox.class, "销售").get(0).isChecked());
        views(CheckBox.class, "仓库").get(0).setChecked(true);
        saveDialog();
        waitForToast("权限已保存");
        assertTrue(server.table("employees").getJSONObject(1).getJSONObject("permissions").getBoolean("warehouse"));
        assertEquals(2, server.table("employees").length());
        // A fresh activity starts logged out, so the new account's login runs on a clean screen.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        login("zhaomin", "pw-zhaomin");
        waitForText("你好，赵敏");
    }

    @Test
    public void duplicateUsernameIsRefused() throws Exception {
        loginAsAdmin();
        open("员工管理", "新增员工");
        newEmployee("另一个管理员", "admin");
        waitForToast("账号已存在");
        assertEquals(1, server.table("employees").length());
    }

    private void enterCommission(int employee, String sales, String rate) {
        ((Spinner) views(Spinner.class).get(0)).setSelection(employee);
        type("销售额", sales);
        type("提成比例", rate);
        type("底薪", "3000");
        type("奖金", "200");
        type("扣款", "50");
        click("计算并保存");
    }

    @Test
    public void commissionIsComputedAndReplacedPerPeriod() throws Exception {
        loginAsAdmin();
        open("员工管理", "新增员工");
        newEmployee("赵敏", "zhaomin");
        waitForToast("员工已创建");
        waitForText("赵敏（zhaomin）");
        activity.onBackPressed();
        open("提成录入", "提成比例");
        // Employees are chosen by index, so wait until the spinner holds both, admin at 0 and 赵敏
        // at 1.
        waitFor(() -> ((Spinner) views(Spinner.class).get(0)).getCount() == 2);
        enterCommission(0, "50000", "3");
        // Base 3000, bonus 200 and deduction 50 are fixed: 50000 at 3 percent is 1500.00, and 3000
        // + 1500 + 200 - 50 = 4650.00; for 赵敏, 20000 at 2.5 percent is 500, total 3650.
        assertEquals("1500.00", views(EditText.class, "提成金额").get(0).getText().toString());
        waitForToast("系统管理员 提成已保存，合计 4650.00");
        enterCommission(1, "20000", "2.5");
        waitForToast("赵敏 提成已保存，合计 3650.00");
        // Admin again: 60000 at 3 percent is 1800, total 4950. Only two rows remain, so the
        // earlier admin row was replaced, not added.
        enterCommission(0, "60000", "3");
        waitForToast("合计 4950.00");
        assertEquals(2, server.table("commissions").length());
        JSONObject admin = server.table("commissions").getJSONObject(0);
        assertEquals(1, admin.getLong("employeeId"));
        assertEquals(1800, admin.getDouble("amount"), 0);
        assertEquals(4950, admin.getDouble("total"), 0);
    }
}
