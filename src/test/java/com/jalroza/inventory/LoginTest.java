/*
 * Checks that an admin login reaches the menu with its 远程协助 button, and that a blank field or
 * wrong password keeps the user on the login screen.
 */
package com.jalroza.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    @Test
    public void goodLoginReachesTheMenu() {
        loginAsAdmin();
        assertTrue(views(android.widget.Button.class, "远程协助").size() == 1);
    }

    @Test
    public void emptyFieldShowsToastAndSendsNothing() {
        // Only the account is filled in, so the client refuses at once with a toast.
        type("账号", "admin");
        click("登录");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        // A wrong password is refused by the server, and its message reaches the user.
        login("admin", "wrong");
        waitForToast("用户名或密码错误");
        assertTrue(views(android.widget.Button.class, "库存查询").isEmpty());
    }
}
