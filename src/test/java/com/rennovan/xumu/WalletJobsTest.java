package com.rennovan.xumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: wallet figures, coin exchange, share, withdrawal and the record lists. */
public class WalletJobsTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void exchange(String token, int coins) throws Exception {
        call("POST", "https://app.example/api/user/exchange", token, new JSONObject().put("coins", coins));
    }

    private static WithdrawHistoryActivity history(String mode) {
        return Robolectric.buildActivity(WithdrawHistoryActivity.class,
                new Intent(context(), WithdrawHistoryActivity.class).putExtra("mode", mode)).setup().get();
    }

    @Test
    public void walletShowsBalanceCoinsAndIncome() throws Exception {
        String token = loginAs("13700000001");
        server.addCoins("13700000001", 25000);
        exchange(token, 20000);
        WalletActivity a = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tv_coins).equals("5000"));
        assertEquals("¥2.00", text(a, R.id.tv_balance));
        assertEquals("25000 金币", text(a, R.id.tv_today_income));
        assertEquals("25000 金币", text(a, R.id.tv_month_income));
        assertEquals("25000 金币", text(a, R.id.tv_total_earned));
    }

    @Test
    public void exchangeNeedsTenThousandCoinsThenMovesThemIntoBalance() throws Exception {
        loginAs("13700000002");
        server.addCoins("13700000002", 9000);
        WalletActivity a = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tv_coins).equals("9000"));
        a.findViewById(R.id.btn_exchange).performClick();
        assertEquals("金币不足10000，无法兑换", ShadowToast.getTextOfLatestToast());

        server.addCoins("13700000002", 6000);
        WalletActivity b = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> text(b, R.id.tv_coins).equals("15000"));
        b.findViewById(R.id.btn_exchange).performClick();
        waitFor(() -> text(b, R.id.tv_coins).equals("0"));
        assertEquals("兑换成功，15000金币 → ¥1.50", ShadowToast.getTextOfLatestToast());
        assertEquals("¥1.50", text(b, R.id.tv_balance));
        assertEquals("金币兑换", text(b, R.id.btn_exchange));
    }

    @Test
    public void shareSendsTextThroughChooser() {
        WalletActivity a = Robolectric.buildActivity(WalletActivity.class).setup().get();
        a.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://app.example/download"));
    }

    @Test
    public void withdrawFromWalletShowsPendingAndLowersBalance() throws Exception {
        String token = loginAs("13700000003");
        server.addCoins("13700000003", 20000);
        exchange(token, 20000);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        wallet.findViewById(R.id.btn_withdraw).performClick();
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals(WithdrawActivity.class.getName(), next.getComponent().getClassName());

        WithdrawActivity w = Robolectric.buildActivity(WithdrawActivity.class, next).setup().get();
        waitFor(() -> text(w, R.id.tv_balance).equals("¥2.00"));
        w.findViewById(R.id.rb_wechat).performClick();
        ((EditText) w.findViewById(R.id.et_account)).setText("wx_zhang");
        ((EditText) w.findViewById(R.id.et_name)).setText("张三");
        ((EditText) w.findViewById(R.id.et_amount)).setText("1.5");
        w.findViewById(R.id.btn_submit).performClick();
        waitFor(w::isFinishing);
        assertEquals("提现申请已提交，等待审核", ShadowToast.getTextOfLatestToast());

        WithdrawHistoryActivity h = history("withdraw");
        LinearLayout list = h.findViewById(R.id.records_container);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("自动提现", text(h, R.id.tv_type));
        assertEquals("¥1.50", text(h, R.id.tv_amount));
        assertEquals("状态：待审核", text(h, R.id.tv_remark));

        WalletActivity again = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> text(again, R.id.tv_balance).equals("¥0.50"));
    }

    @Test
    public void withdrawRulesRefusalAndExpiredLogin() throws Exception {
        String token = loginAs("13700000004");
        server.addCoins("13700000004", 10000);
        exchange(token, 10000);
        WithdrawActivity w = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        waitFor(() -> text(w, R.id.tv_balance).equals("¥1.00"));
        EditText account = w.findViewById(R.id.et_account), name = w.findViewById(R.id.et_name),
                amount = w.findViewById(R.id.et_amount);
        View submit = w.findViewById(R.id.btn_submit);

        amount.setText("0");
        submit.performClick();
        assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
        amount.setText("1.01");
        submit.performClick();
        assertEquals("提现金额不能超过可提现余额", ShadowToast.getTextOfLatestToast());
        amount.setText("1");
        submit.performClick();
        assertEquals("请填写收款账号", ShadowToast.getTextOfLatestToast());
        account.setText("zhang@example.com");
        submit.performClick();
        assertEquals("请填写真实姓名", ShadowToast.getTextOfLatestToast());
        name.setText("张三");

        // Another device spends the balance first: the server's refusal is shown.
        call("POST", "https://app.example/api/withdraw/apply", token, new JSONObject().put("amount", 0.5)
                .put("method", "alipay").put("account", "a").put("name", "b"));
        submit.performClick();
        waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("提交申请", text(w, R.id.btn_submit));

        data().edit().putString("token", "expired").commit();
        submit.performClick();
        waitFor(() -> data().getString("token", null) == null);
        assertEquals(LoginActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());

        WithdrawActivity out = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        ((EditText) out.findViewById(R.id.et_amount)).setText("0.5");
        out.findViewById(R.id.btn_submit).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordListsPageCoinLogAndShowEmpty() throws Exception {
        String token = loginAs("13700000005");
        for (int i = 0; i < 50; i++) server.addCoins("13700000005", 1000);
        exchange(token, 10000);

        WithdrawHistoryActivity income = history("income");
        LinearLayout list = income.findViewById(R.id.records_container);
        waitFor(() -> list.getChildCount() == 51);
        assertEquals("收入明细", text(income, R.id.tv_title));
        View newest = list.getChildAt(0);
        assertEquals("金币兑换", ((TextView) newest.findViewById(R.id.tv_type)).getText().toString());
        assertEquals("-10000", ((TextView) newest.findViewById(R.id.tv_amount)).getText().toString());
        assertEquals("+1000", ((TextView) list.getChildAt(50).findViewById(R.id.tv_amount)).getText().toString());

        WithdrawHistoryActivity ex = history("exchange");
        LinearLayout exList = ex.findViewById(R.id.records_container);
        waitFor(() -> exList.getChildCount() == 51);
        assertEquals("兑换明细", text(ex, R.id.tv_title));

        WithdrawHistoryActivity none = history("withdraw");
        waitFor(() -> none.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals("提现明细", text(none, R.id.tv_title));
    }
}
