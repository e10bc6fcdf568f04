/*
 * End-to-end CRM scenarios run as the admin user. Each test drives screens through the AppTestBase
 * helpers, waits for the toasts or list rows that confirm the outcome, then reads StubServer
 * tables to check what was stored. newCustomer and newContract are shared steps. newContract
 * leaves the waiting to its caller because the same submission can succeed or be rejected.
 */
package com.jalroza.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;

public class CrmTest extends AppTestBase {
    private void newCustomer(String name) {
        // Opens the customer page only when its add button is not already shown, so the helper can
        // be called again straight from the list.
        if (views(Button.class, "新增客户").isEmpty()) open("客户管理", "新增客户");
        click("新增客户");
        type("客户名称", name);
        type("联系人", name + "联系人");
        click("保存客户");
        waitForToast("客户已保存");
        // List rows show the name and the contact separated by two spaces.
        waitForText(name + "  " + name + "联系人");
    }

    private void newContract(String customer, String code, String start, String end, String... products) {
        open("新建合同", "合同产品");
        pick(customer, 0);
        for (String product : products) pick(product, 0);
        type("合同标题", customer + "年度合同");
        type("合同编号", code);
        type("开始日期", start);
        type("结束日期", end);
        click("保存合同");
    }

    @Test
    public void customerIsCreatedThenEdited() throws Exception {
        loginAsAdmin();
        newCustomer("王记商行");
        click("编辑");
        type("电话", "13800000000");
        click("保存客户");
        waitForToast("客户已保存");
        waitForText("王记商行联系人  13800000000");
        // Editing updates the existing record, so the table still holds one customer.
        assertEquals(1, server.table("customers").length());
        assertEquals("13800000000", server.table("customers").getJSONObject(0).getString("phone"));
    }

    @Test
    public void newFollowUpJoinsTheRecordsAndTheList() throws Exception {
        loginAsAdmin();
        newCustomer("王记商行");
        click("跟进");
        waitForText("王记商行 的跟进记录");
        click("新增跟进");
        type("跟进内容", "电话确认需求");
        click("保存跟进");
        // Exactly one button holds the new content once the list refreshes; after the edit below,
        // the count is checked again to show that no duplicate row was added.
        waitFor(() -> views(Button.class, "电话确认需求").size() == 1);
        assertEquals(1, server.table("followups").length());
        views(Button.class, "电话确认需求").get(0).performClick();
        type("结果", "下周上门");
        click("保存跟进");
        waitForToast("跟进已保存");
        waitForText("王记商行 的跟进记录");
        assertEquals(1, views(Button.class, "电话确认需求").size());
        assertTrue(view("电话确认需求").getText().toString().contains("电话确认需求"));
        assertEquals("下周上门", server.table("followups").getJSONObject(0).getString("result"));
    }

    @Test
    public void quotationTotalsAndTheCustomersValidOne() throws Exception {
        loginAsAdmin();
        newCustomer("王记商行");
        click("报价");
        waitForText("报价商品");
        pick("激光打印机", 0);
        pick("复印纸", 0);
        type("每种商品数量", "2");
        views(RadioButton.class, "13%").get(0).setChecked(true);
        type("运费", "50");
        click("计算并保存报价");
        // With quantity 2 per product and no unit price typed, lines use the sale price: 2 × (1200
        // + 25) = 2450.00; 13% tax is 318.50; the total adds the 50 freight, 2450.00 + 318.50 + 50
        // = 2818.50.
        assertEquals("2450.00", views(EditText.class, "小计").get(0).getText().toString());
        assertEquals("318.50", views(EditText.class, "税额").get(0).getText().toString());
        assertEquals("2818.50", views(EditText.class, "总计").get(0).getText().toString());
        waitForToast("报价单已保存，总计 2818.50");
        JSONObject first = server.table("quotations").getJSONObject(0);
        assertEquals(13, first.getInt("taxRate"));
        assertEquals(2, first.getJSONArray("lines").length());
        assertEquals(1200, first.getJSONArray("lines").getJSONObject(0).getDouble("price"), 0);
        // A second quotation with a price entered replaces the customer's valid one.
        waitForText("王记商行  王记商行联系人");
        click("报价");
        waitForText("报价商品");
        pick("硒鼓", 0);
        type("每种商品数量", "1");
        // An entered unit price overrides the sale price: 1 × 150 gives the 150.00 total.
        type("单价（留空按商品售价）", "150");
        click("计算并保存报价");
        waitForToast("总计 150.00");
        JSONObject second = server.table("quotations").getJSONObject(1);
        // The replacement links back through validId, clears the first quotation's valid flag and
        // becomes the customer's validQuotationId.
        assertEquals(first.getLong("id"), second.getLong("validId"));
        assertFalse(server.table("quotations").getJSONObject(0).getBoolean("valid"));
        assertEquals(second.getLong("id"), server.table("customers").getJSONObject(0).getLong("validQuotationId"));
    }

    @Test
    public void contractChecksDatesAndDuplicateCode() throws Exception {
        loginAsAdmin();
        newCustomer("王记商行");
        // Leaves the customer page so that open can find the contract menu button.
        activity.onBackPressed();
        // A start date later than the end date is refused before saving; the form keeps its other
        // fields, so only the end date is retyped.
        newContract("王记商行", "HT-001", "2027-01-01", "2026-12-31", "激光打印机");
        waitForToast("开始日期不能晚于结束日期");
        type("结束日期", "2027-12-31");
        click("保存合同");
        waitForToast("合同已保存");
        JSONObject contract = server.table("contracts").getJSONObject(0);
        assertEquals("HT-001", contract.getString("code"));
        assertEquals(1, contract.getJSONArray("productIds").getLong(0));
        newContract("王记商行", "HT-001", "2027-01-01", "2027-12-31", "复印纸");
        waitForToast("合同编号已存在：HT-001");
        // The rejected duplicate code leaves the table at one contract.
        assertEquals(1, server.table("contracts").length());
    }

    @Test
    public void visitsAreSavedPerPickAndSearchedByCustomerAndDates() throws Exception {
        loginAsAdmin();
        newCustomer("王记商行");
        newCustomer("李氏五金");
        activity.onBackPressed();
        newContract("王记商行", "HT-001", "2026-01-01", "2026-12-31", "激光打印机", "复印纸");
        waitForToast("合同已保存");
        newContract("李氏五金", "HT-002", "2026-01-01", "2026-12-31", "硒鼓");
        waitForToast("合同已保存");
        open("客户产品拜访", "尚未选择客户产品");
        // Visit rows pair a contract's customer with each of its products; two picks register two
        // visits with a single submit.
        pick("王记商行 / 激光打印机", 0);
        pick("王记商行 / 复印纸", 0);
        type("拜访日期", "2026-12-01");
        type("拜访记录", "试用反馈良好");
        click("登记拜访");
        waitForToast("已登记 2 条拜访");
        open("客户产品拜访", "尚未选择客户产品");
        pick("李氏五金 / 硒鼓", 0);
        type("拜访日期", "2026-12-10");
        type("拜访记录", "补货");
        click("登记拜访");
        waitForToast("已登记 1 条拜访");
        // With no filter set, the query page counts all three visits.
        open("拜访查询", "共 3 条拜访");
        pick("王记商行", 0);
        click("查询");
        waitForText("共 2 条拜访");
        // Tapping the same customer row again deselects it, so the next query filters by dates
        // only. The range ends on the second customer's visit day and still returns that visit, so
        // the end date is inclusive, while the earlier visits fall outside.
        pick("王记商行", 0);
        type("开始日期", "2026-12-02");
        type("结束日期", "2026-12-10");
        click("查询");
        waitForText("共 1 条拜访");
        assertTrue(view("2026-12-10  李氏五金  硒鼓").isShown());
    }

    @Test
    public void serviceFeedbackScoresTheCheckedBoxes() throws Exception {
        loginAsAdmin();
        // A confirmed stock-out yields the order that the dispatch page lists.
        stockOut("总仓", "1", true, "硒鼓");
        waitForToast("出库成功");
        open("派车", "待派车订单");
        confirmDispatch("张师傅");
        waitForToast("派车成功");
        activity.onBackPressed();
        open("服务评价", "派车单");
        // Submitting with no dispatch ticket picked is refused with a warning.
        click("提交评价");
        waitForToast("请选择派车单");
        pick("张师傅", 0);
        views(CheckBox.class, "速度快").get(0).setChecked(true);
        views(CheckBox.class, "准时").get(0).setChecked(true);
        type("评价内容", "送货及时");
        click("提交评价");
        // The score equals the number of boxes checked: two here.
        waitForToast("评价已提交，得分 2");
        JSONObject feedback = server.table("feedback").getJSONObject(0);
        assertEquals(server.table("dispatches").getJSONObject(0).getLong("id"), feedback.getLong("ticketId"));
        assertEquals(2, feedback.getInt("score"));
        assertTrue(feedback.getJSONObject("ratings").getBoolean("punctuality"));
        // A box left unchecked is stored as false in ratings.
        assertFalse(feedback.getJSONObject("ratings").getBoolean("quality"));
    }
}
