/*
 * Drives MainActivity through Robolectric, opened on its earn tab, and checks each earning job
 * against the server's counters. The jobs covered are ad watching with its cooldown and daily
 * limit, a single fallback when an ad's show fails, treasure boxes, check-in, the spin wheel and
 * meal-time punches, plus the login prompts shown when logged out. Each test logs in and sets the
 * server's limits before openEarnTab. Views are then found by scanning the live window for text
 * prefixes, so every lookup reflects what the screen shows at that moment.
 */
package com.rennovan.xumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the earning jobs of MainActivity's earn tab, with the ad SDK stand-ins. */
public class EarnJobsTest extends AppTestBase {
    /**
     * Set by openEarnTab and walked by texts(), so openEarnTab must run before any view lookup.
     */
    private MainActivity main;

    /** Opens the earn tab by the "tab" extra and waits for its daily status. */
    private void openEarnTab() {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context(), MainActivity.class).putExtra("tab", 1)).setup().get();
        // Besides the balance card being shown, the watched counter must have left its "0 / 60"
        // text. With a server limit of 60 and nothing watched, this condition would never become
        // true.
        waitFor(() -> view("我的金币").isShown() && !text(view("赚钱页已看")).equals("赚钱页已看 0 / 60"));
    }

    /**
     * Breadth-first walk from the decor view that collects every TextView, Buttons included since
     * they extend TextView. view() therefore returns the shallowest match, and among equal depths
     * the earlier sibling.
     */
    private List<TextView> texts() {
        List<TextView> out = new ArrayList<>();
        List<View> todo = new ArrayList<>(List.of(main.getWindow().getDecorView()));
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v instanceof TextView) out.add((TextView) v);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        return out;
    }

    /** The first text view (or button) whose text starts with prefix, or null. */
    private TextView view(String prefix) {
        // Each call rescans the whole window. A short prefix such as the one used for the ad
        // button can match several views, and callers that dereference the result throw when
        // nothing matches.
        for (TextView t : texts()) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    private static String text(TextView t) {
        // Mapping null to "" keeps waitFor conditions false, rather than throwing, while a view is
        // not yet on screen.
        return t == null ? "" : t.getText().toString();
    }

    private String balance() {
        // The balance is read as the second child of the layout that holds the balance title, so
        // it depends on that card's child order.
        ViewGroup card = (ViewGroup) view("我的金币").getParent();
        return text((TextView) card.getChildAt(1));
    }

    /** The button of the task row titled title. */
    private TextView rowButton(String title) {
        // Climbs two levels from the title text to the row and takes the row's second child. A
        // title not on screen makes view() return null and this line throw.
        ViewGroup row = (ViewGroup) view(title).getParent().getParent();
        return (TextView) row.getChildAt(1);
    }

    private static void toast(String expected) {
        // Only the latest toast is compared, so a matching toast followed by any other toast no
        // longer satisfies the wait.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void balanceAndDailyProgressShow() throws Exception {
        loginAs("13606000001");
        server.addCoins("13606000001", 1234);
        server.earnDailyLimit = 7;
        openEarnTab();
        waitFor(() -> balance().equals("1234"));
        assertEquals("赚钱页已看 0 / 7", text(view("赚钱页已看")));
        // The daily limit of 7 must appear twice: in the header counter and in the ad row's own
        // counter, which is the second child of the row title's parent.
        assertEquals("已看 0 / 7", text((TextView) ((ViewGroup) view("💰 赚钱页").getParent()).getChildAt(1)));
        assertEquals("看广告赚金币", text(view("看广告")));
    }

    @Test
    public void watchAdCreditsThenCoolsDownAndStopsAtDailyLimit() throws Exception {
        loginAs("13606000002");
        server.earnDailyLimit = 2;
        server.earnCooldownSec = 2;
        openEarnTab();
        TextView watch = view("看广告赚金币");
        watch.performClick();
        // With a limit of 2 and a 2 s cooldown, the first watch pays 200 coins.
        toast("🎬 广告完成，获得 200 金币");
        assertEquals("200", balance());
        // The pattern allows a single digit of seconds, which fits the 2 s cooldown set above.
        waitFor(() -> text(watch).matches("冷却 \\d秒"));
        assertFalse(watch.isEnabled());
        assertEquals("赚钱页已看 1 / 2", text(view("赚钱页已看")));
        // The button comes back only when the server's cooldown is over, so the next ad is paid.
        waitFor(watch::isEnabled);
        watch.performClick();
        waitFor(() -> balance().equals("400"));
        // The second paid watch brings the count to the limit of 2, so the button switches to the
        // limit text instead of a new countdown.
        waitFor(() -> text(watch).equals("赚钱页今日已达上限"));
        assertFalse(watch.isEnabled());
        // performClick calls the listener even on a disabled view, so the handler itself must
        // answer with the limit toast and pay nothing.
        watch.performClick();
        assertEquals("今日已达上限", ShadowToast.getTextOfLatestToast());
        assertEquals("400", balance());
    }

    @Test
    public void showFailureFallsBackOnce() throws Exception {
        loginAs("13606000007");
        openEarnTab();
        view("看广告赚金币").performClick();
        // The loaded ad finds its screen closing, so its show fails and the backup network takes over.
        main.finish();
        waitFor(() -> !server.fallbackLogs.isEmpty());
        // The half-second pause gives a second fallback, if one were started, time to reach the
        // server before the count of exactly one is checked.
        Thread.sleep(500);
        assertEquals(1, server.fallbackLogs.size());
    }

    @Test
    public void treasureOpensCoolsDownUntilAllAreOpened() throws Exception {
        loginAs("13606000003");
        // Two boxes with a 2 s cooldown: each open pays 300, so the balance goes 300 and then 600.
        server.treasureCount = 2;
        server.treasureCooldownSec = 2;
        openEarnTab();
        TextView box = view("🎁 开宝箱");
        waitFor(() -> text(box).equals("🎁 开宝箱（今日 0/2）"));
        box.performClick();
        toast("🎁 宝箱开启，获得 300 金币");
        // The "0:0" prefix fits a countdown under ten seconds shown as minutes and seconds, and it
        // must appear together with the first payout.
        waitFor(() -> text(box).startsWith("🎁 宝箱冷却中 0:0") && balance().equals("300"));
        assertFalse(box.isEnabled());
        waitFor(() -> text(box).equals("🎁 开宝箱（今日 1/2）"));
        box.performClick();
        waitFor(() -> text(box).equals("🎁 今日宝箱已开完（2/2）") && balance().equals("600"));
        assertFalse(box.isEnabled());
    }

    @Test
    public void checkinCreditsOncePerDayAndShowsStreak() throws Exception {
        loginAs("13606000004");
        openEarnTab();
        TextView btn = view("签到");
        // Clicking only after the check-in prompt appears ensures the status has loaded before the
        // tap.
        waitFor(() -> text(view("点击签到")).startsWith("点击签到领金币"));
        btn.performClick();
        toast("签到成功！获得 100 金币");
        waitFor(() -> balance().equals("100"));
        assertEquals("已连续签到 1 天", text(view("已连续签到")));
        assertEquals("已签到", text(btn));
        assertFalse(btn.isEnabled());

        // A fresh activity has to rebuild the checked-in state and the balance from the server. A
        // second check-in is then refused with the server's message, and the balance stays at 100.
        openEarnTab();
        waitFor(() -> text(view("已签到")).equals("已签到") && balance().equals("100"));
        view("已签到").performClick();
        toast("签到失败: 今天已经签到过了");
        assertEquals("100", balance());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void spinCreditsTurnsWheelRecordsHistoryAndCoolsDown() throws Exception {
        loginAs("13606000005");
        // Setting min and max to the same value fixes the spin reward at 88 coins.
        server.turntableMinReward = server.turntableMaxReward = 88;
        openEarnTab();
        View wheel = (View) view("🎰").getParent();
        // The tappable wheel is the third child of the container that holds the 🎰 label.
        View lottery = ((ViewGroup) wheel).getChildAt(2);
        // The snapshot needs a laid-out view, since a bitmap cannot be created with zero width.
        waitFor(() -> lottery.getWidth() > 0);
        Bitmap before = draw(lottery);
        lottery.performClick();
        waitFor(() -> view("第1次  +88  ") != null && balance().equals("88"));
        assertEquals("累计已转 1 次", text(view("累计已转")));
        waitFor(() -> text(view("冷却 ")).matches("冷却 \\d+秒"));
        // A different rendering after the spin shows the wheel has turned. This relies on the
        // native graphics mode declared above, which actually draws pixels.
        assertFalse(draw(lottery).sameAs(before));
        // Once the wheel has stopped, a tap while it cools down shows no ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView result = view("冷却 ");
        lottery.performClick();
        assertTrue(text(result).startsWith("冷却 "));
        // The spin is also kept in preferences under spin_history, beginning with the same "第1次
        // +88  " line the screen lists.
        assertTrue(data().getString("spin_history", "").startsWith("第1次  +88  "));
    }

    private static Bitmap draw(View v) {
        // Renders the view at its current size into an ARGB_8888 bitmap, which sameAs can compare
        // pixel by pixel.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void punchCreditsOnlyInsideItsHoursAndOnce() throws Exception {
        loginAs("13606000006");
        openEarnTab();
        // The open meal window is picked by Shanghai hour: breakfast 5–8, lunch 11–13, dinner
        // 17–19, late night from 23, otherwise none. At 12:30, for example, lunch is open and
        // dinner is used as the closed one; at 15:00 nothing is open.
        int h = LocalTime.now(ZoneId.of("Asia/Shanghai")).getHour();
        String open = h >= 5 && h < 9 ? "🌅 早餐打卡" : h >= 11 && h < 14 ? "🌤 午餐打卡"
                : h >= 17 && h < 20 ? "🌆 晚餐打卡" : h >= 23 ? "🌙 夜宵打卡" : null;
        String closed = "🌤 午餐打卡".equals(open) ? "🌆 晚餐打卡" : "🌤 午餐打卡";
        rowButton(closed).performClick();
        toast("当前不在打卡时间，无法打卡");
        // Outside every window, only the refusal of the closed punch is checked.
        if (open == null) return;
        TextView btn = rowButton(open);
        waitFor(() -> btn.isEnabled());
        btn.performClick();
        // The late-night punch pays 150 coins and the others 100.
        int reward = open.contains("夜宵") ? 150 : 100;
        toast(open + "成功！获得 " + reward + " 金币");
        waitFor(() -> text(btn).equals("已完成") && balance().equals(String.valueOf(reward)));
        btn.performClick();
        // The repeat refusal ends with the title's text after its emoji and space, for example
        // "午餐打卡".
        toast(open + "失败: 今日已完成" + open.substring(open.indexOf(' ') + 1));
        assertEquals(String.valueOf(reward), balance());
    }

    @Test
    public void walletOpensAndLoggedOutButtonsAskForLogin() {
        // No loginAs here, so the activity runs without a token.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context(), MainActivity.class).putExtra("tab", 1)).setup().get();
        waitFor(() -> view("查看钱包").isShown());
        view("查看钱包").performClick();
        assertEquals(WalletActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        for (String b : new String[] {"看广告赚金币", "🎁 开宝箱", "签到"}) {
            // Each reset clears the previous button's toast, so a stale login prompt cannot pass
            // the next assertion.
            ShadowToast.reset();
            view(b).performClick();
            assertEquals(b, "请先登录", ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        rowButton("🌆 晚餐打卡").performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) view("🎰").getParent()).getChildAt(2).performClick();
        // The wheel answers with its own wording, unlike the other buttons.
        assertEquals("请先登录后再看广告", ShadowToast.getTextOfLatestToast());
    }
}
