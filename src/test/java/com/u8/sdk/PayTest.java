/*
 * Tests the SDK's pay path. Each test first signs in through the plug-in's login screen, using
 * SdkTestBase, then calls pay. It then either presses a button on the plug-in's pay screen or
 * checks what the SDK did without opening that screen. A result is read from the last entry of
 * received, which the game listener in SdkTestBase appends to. The paid answer is switched on
 * through the plug-in's class loader, so the flag is set on the class the pay screen runs.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.bzsuper.sdk.PayParams;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends SdkTestBase {

    /**
     * A 24-digit order number. It passes the SDK's checks, while badOrdersOnlyShowAToast expects
     * "12345" and a 101-digit number to be rejected.
     */
    static final String ORDER = "202612180000000000000001";

    static PayParams order() {
        // The price 6 reaches the pay screen as totalAmount 600, so it is sent in cents (6 × 100).
        // Server id "3" becomes serviceId 3, and the server name "一区" ends up in the plug-in's
        // serviceInfo.
        return new PayParams(ORDER, "60钻石", 6, "勇者", "3", "一区");
    }

    String payOnScreen(String button) throws Exception {
        HongguoSDK.getInstance().pay(order());
        click(openPluginScreen(), button);
        // The click idles the main looper, so the answer to this payment is already the newest
        // entry in received.
        return received.get(received.size() - 1);
    }

    @Test
    public void payAnswersUnpaidPaidAndCancelled() throws Exception {
        loginAsGame();

        // PayActivity answers -1 for unpaid, 0 for paid and -400 for cancelled. The game sees
        // these as results 11, 10 and 33.
        assertEquals("result 11 支付失败", payOnScreen("支付"));
        pluginClass("com.torvenix.paysdk.PayActivity").getMethod("setAnswerPaid", boolean.class).invoke(null, true);
        assertEquals("result 10 支付成功", payOnScreen("支付"));
        assertEquals("result 33 支付取消", payOnScreen("取消"));
        // Paying hands the order's server name to the plug-in's reportServiceInfo.
        assertEquals("一区", pluginClass("com.torvenix.plugin.mvp.BmPluginInIt").getField("serviceInfo").get(null));
    }

    @Test
    public void payScreenGetsTheOrderInCentsWithGameAndEnvironment() throws Exception {
        loginAsGame();

        HongguoSDK.getInstance().pay(order());
        Activity screen = openPluginScreen();

        Bundle order = screen.getIntent().getBundleExtra("paysdk");
        assertEquals(600L, order.getLong("totalAmount"));
        assertEquals(3L, order.getLong("serviceId"));
        assertEquals(ORDER, order.getString("gameOrderNo"));
        assertEquals(GAME_ID, order.getInt("cpGameId"));
        assertEquals(1, order.getInt("pay_env"));
    }

    @Test
    public void payBeforeLoginAnswersCodeTwo() {
        initSdk();

        HongguoSDK.getInstance().pay(order());

        // Without a login the SDK answers code 2 and opens no screen, so no plug-in screen is
        // waited for.
        assertEquals("result 2 The sdk is not logined.", received.get(received.size() - 1));
    }

    @Test
    public void badOrdersOnlyShowAToast() throws Exception {
        loginAsGame();
        int results = received.size();
        // new char[65] holds 65 '\0' characters, and replace turns them into 65 'x'. The same is
        // done with 101 '1' for the order number.
        String longName = new String(new char[65]).replace('\0', 'x');
        String longOrder = new String(new char[101]).replace('\0', '1');
        // Each case pairs a bad order with the toast text the SDK is expected to show for it.
        Object[][] cases = {
                {new PayParams("12345", "60钻石", 6, "勇者", "3", "一区"), "订单号异常,请稍候重试"},
                {new PayParams(ORDER, longName, 6, "勇者", "3", "一区"), "商品名称为空或长度超限"},
                {new PayParams(ORDER, "60钻石", -1, "勇者", "3", "一区"), "商品价格不能为负数"},
                {new PayParams(longOrder, "60钻石", 6, "勇者", "3", "一区"), "订单号为空或长度超限"},
                {new PayParams(ORDER, "60钻石", 6, "", "3", "一区"), "游戏角色名称为空或长度超限"},
        };
        for (Object[] c : cases) {
            HongguoSDK.getInstance().pay((PayParams) c[0]);
            // Runs the main-thread work the SDK posted, so the toast exists before it is read.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // A rejected order must not start the pay screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        // No bad order produces any result for the game; the SDK only shows the toast.
        assertEquals(results, received.size());
    }
}
