/*
 * Checks the stock query, stock-out, dispatch, product variant and multi-select picker screens.
 * Each result is compared with the server's tables. The stock helper reads quantities straight
 * from the server, so a refused action can be shown to leave every row unchanged.
 */
package com.jalroza.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InventoryTest extends AppTestBase {
    /**
     * Returns the quantity of the first row matching both ids, or 0 when none matches, so a
     * missing row and an empty one look alike.
     */
    private long stock(long warehouseId, long productId) throws Exception {
        JSONArray stock = server.table("stock");
        for (int i = 0; i < stock.length(); i++) {
            JSONObject line = stock.getJSONObject(i);
            if (line.getLong("warehouseId") == warehouseId && line.getLong("productId") == productId) return line.getLong("quantity");
        }
        return 0;
    }

    @Test
    public void stockQueryFiltersByPickersAndCeiling() {
        loginAsAdmin();
        open("库存查询", "仓库");
        // Unfiltered: 5 rows totalling 685. 东区仓 alone: 2 rows, 5 printers and 120 paper, totalling
        // 125. A ceiling of 10 keeps only the row of 5.
        waitForText("5 条 / 合计 685");
        pick("东区仓", 0);
        click("查询");
        waitForText("2 条 / 合计 125");
        type("库存不超过", "10");
        click("查询");
        waitForText("1 条 / 合计 5");
        assertTrue(view("东区仓  激光打印机  库存 5").isShown());
    }

    @Test
    public void stockOutTakesEachPickedProductFromTheWarehouse() throws Exception {
        loginAsAdmin();
        stockOut("总仓", "3", true, "激光打印机", "复印纸");
        waitForToast("出库成功");
        // Taking 3 of each from 总仓 (id 1) leaves 17 and 497, so they started at 20 and 500. One
        // order covers both lines.
        assertEquals(17, stock(1, 1));
        assertEquals(497, stock(1, 2));
        assertEquals(1, server.table("orders").length());
    }

    @Test
    public void stockOutRefusalsChangeNothing() throws Exception {
        loginAsAdmin();
        // With the confirm box unticked nothing is sent. Three refusals follow in turn, and stock
        // and orders must be untouched after all of them.
        stockOut("东区仓", "6", false, "激光打印机", "复印纸");
        waitForToast("请先勾选确认出库");
        views(CheckBox.class, "确认出库").get(0).setChecked(true);
        type("出库数量", "");
        click("出库");
        waitForToast("请填写数量");
        // 复印纸 has 120 there, but the printer's 5 are too few, so neither line leaves.
        type("出库数量", "6");
        click("出库");
        waitForToast("库存不足：激光打印机 现有 5，需要 6");
        assertEquals(5, stock(2, 1));
        assertEquals(120, stock(2, 2));
        assertEquals(0, server.table("orders").length());
    }

    @Test
    public void dispatchAssignsCheckedOrdersOnce() throws Exception {
        loginAsAdmin();
        stockOut("总仓", "2", true, "硒鼓");
        waitForToast("出库成功");
        open("派车", "待派车订单");
        // A second phone has the same order on its screen.
        MainActivity first = activity;
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity = second;
        loginAsAdmin();
        open("派车", "待派车订单");
        activity = first;
        confirmDispatch("张师傅");
        waitForToast("派车成功");
        // The dispatched order leaves the first screen's list, and the dispatch row names the
        // driver and that order's id.
        assertTrue(views(CheckBox.class, "出库单").isEmpty());
        JSONObject dispatch = server.table("dispatches").getJSONObject(0);
        assertEquals("张师傅", dispatch.getString("driver"));
        assertEquals(server.table("orders").getJSONObject(0).getLong("id"), dispatch.getJSONArray("orderIds").getLong(0));
        // The second screen still shows the old order; confirming it is refused and no second
        // dispatch row appears.
        activity = second;
        confirmDispatch("李师傅");
        waitForToast("已经派车");
        assertEquals(1, server.table("dispatches").length());
    }

    @Test
    public void variantIsSavedAndDuplicateSkuRefused() throws Exception {
        loginAsAdmin();
        open("商品规格", "P-1001-STD");
        click("新增规格");
        type("规格名称", "高速版");
        type("SKU", "P-1001-PRO");
        type("售价", "1500");
        type("库存", "8");
        click("保存规格");
        waitForToast("规格已保存");
        JSONObject saved = server.table("products").getJSONObject(0).getJSONArray("variants").getJSONObject(1);
        assertEquals("P-1001-PRO", saved.getString("sku"));
        assertEquals(1500, saved.getDouble("price"), 0);
        assertEquals(8, saved.getLong("stock"));
        waitForText("高速版  P-1001-PRO");
        // Index 1 is the second 新增规格 button. Reusing the first product's SKU there is refused, and
        // the second product keeps zero variants.
        views(android.widget.Button.class, "新增规格").get(1).performClick();
        type("规格名称", "整箱");
        type("SKU", "P-1001-STD");
        click("保存规格");
        waitForToast("SKU已存在：P-1001-STD");
        assertEquals(0, server.table("products").getJSONObject(1).getJSONArray("variants").length());
    }

    @Test
    public void pickerTogglesSelectionIdsAndCount() {
        loginAsAdmin();
        open("库存查询", "仓库");
        type("搜索名称", 0, "仓");
        type("筛选规格", 0, "东");
        // Searching 仓 and filtering 东 leaves one unticked candidate row.
        assertEquals(1, views(TextView.class, "☐").stream().filter(v -> v.getText().toString().contains("仓")).count());
        TextView row = view("☐ 东区仓");
        PickerCandidateClickListener listener = (PickerCandidateClickListener) shadowOf(row).getOnClickListener();
        pick("东区仓", 0);
        // Picking 东区仓 sets ids[0] to its id 2, clears both inputs, shows a count of 1 and hides
        // the empty placeholder.
        assertEquals(2, listener.ids[0]);
        assertEquals("", listener.searchInput.getText().toString());
        assertEquals("", listener.filterInput.getText().toString());
        assertEquals("已选 1 项", listener.countView.getText().toString());
        assertEquals(View.GONE, listener.emptyContainer.getVisibility());
        // Adding 总仓 makes ids[0] 1. Unpicking 东区仓 keeps 1. Unpicking 总仓 gives 0, an empty
        // selection, a count of 0 and the placeholder again.
        pick("总仓", 0);
        assertEquals(1, listener.ids[0]);
        pick("东区仓", 0);
        assertEquals(1, listener.ids[0]);
        pick("总仓", 0);
        assertEquals(0, listener.ids[0]);
        assertTrue(listener.selected.isEmpty());
        assertEquals("已选 0 项", listener.countView.getText().toString());
        assertEquals(View.VISIBLE, listener.emptyContainer.getVisibility());
    }
}
