/*
 * Checks the home tab's article list, the article detail screen and the favourites screen. Each
 * activity is built with Robolectric and its views are found by type and exact text. Screens
 * reached by a click are built from the intent the previous screen started, so extras such as the
 * article id carry over. Collecting on the detail screen is expected to show up in the favourites
 * list, and un-collecting to empty it once that screen resumes.
 */
package com.rennovan.xumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the home tab, the article screen and 我的收藏. */
public class HomeJobsTest extends AppTestBase {
    /**
     * Titles of three served articles, used to locate their list rows.
     */
    private static final String COW = "冬季牛舍保温的五个要点", PIG = "生猪出栏前如何控制料肉比",
            SILAGE = "青贮玉米收割与窖贮的注意事项";

    /** The first view under root of the given type, or whose text is exactly text. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Pre-order depth-first search. With a null text only the type has to match. With a text,
        // the cast assumes the type is a TextView or a subclass of it.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The list row (a direct child of rv) that shows the title, or null while none does. */
    private static View row(RecyclerView rv, String title) {
        // Only rows currently laid out are children of the RecyclerView, so callers scroll or wait
        // before a row can be found.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (find(rv.getChildAt(i), TextView.class, title) != null) return rv.getChildAt(i);
        }
        return null;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Throws if no activity was started. The assertion checks the target class before the same
        // intent, extras included, builds the next activity.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    private static RecyclerView homeList(MainActivity main, ViewGroup[] tabs) {
        // The tabs array is an out parameter: its first slot receives the tab content frame (child
        // 1 of the main layout), so a test can later check which tab is visible.
        ViewGroup mainLayout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        tabs[0] = (ViewGroup) mainLayout.getChildAt(1);
        return find(tabs[0].getChildAt(0), RecyclerView.class, null);
    }

    @Test
    public void homeListsArticlesWithThumbnailsAndHeaderOpensEarnTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup[] tabs = new ViewGroup[1];
        RecyclerView rv = homeList(main, tabs);
        waitFor(() -> row(rv, COW) != null);
        View cow = row(rv, COW);
        assertNotNull(find(cow, TextView.class, "气温骤降时，牛舍既要保暖又要通风，垫料、饮水和饲喂都需要跟着调整。"));
        assertNotNull(find(cow, TextView.class, "养牛"));
        assertNotNull(find(cow, TextView.class, "2024-12-02 · 畜牧站 李技术员 · 1286阅读"));
        ImageView thumb = find(cow, ImageView.class, null);
        // The thumbnail is set asynchronously, so the test waits for a bitmap drawable before
        // reading it.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());

        // The last article has no imageUrl: no thumbnail, and its frame is hidden.
        rv.scrollToPosition(5);
        waitFor(() -> row(rv, SILAGE) != null);
        ImageView none = find(row(rv, SILAGE), ImageView.class, null);
        assertNull(none.getDrawable());
        assertEquals(View.GONE, ((View) none.getParent()).getVisibility());

        rv.scrollToPosition(0);
        waitFor(() -> find(rv, TextView.class, "去赚钱 ›") != null);
        ((View) find(rv, TextView.class, "去赚钱 ›").getParent()).performClick();
        assertEquals(View.GONE, tabs[0].getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, tabs[0].getChildAt(1).getVisibility());
    }

    @Test
    public void articleOpensAndCollectTogglesItInFavorites() throws Exception {
        loginAs("13900000601");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = homeList(main, new ViewGroup[1]);
        waitFor(() -> row(rv, PIG) != null);
        // A row click should start ArticleDetailActivity, which next() asserts before building it.
        row(rv, PIG).performClick();

        ArticleDetailActivity detail = next(main, ArticleDetailActivity.class);
        TextView content = detail.findViewById(R.id.tv_content);
        Button collect = detail.findViewById(R.id.btn_collect);
        waitFor(() -> content.getText().toString().startsWith("育肥后期猪的增重速度放缓"));
        assertEquals(PIG, ((TextView) detail.findViewById(R.id.tv_article_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_meta)).getText().toString()
                .startsWith("养猪 · 2024-11-26 · 王家庄养殖合作社 · "));
        assertEquals("收藏", collect.getText().toString());
        collect.performClick();
        // The label flips only after the collect request succeeds, hence the wait.
        waitFor(() -> "已收藏".equals(collect.getText().toString()));

        // 我的收藏 lists it; a click opens it there, un-collecting it empties the list on return.
        ActivityController<FavoriteActivity> favs = Robolectric.buildActivity(FavoriteActivity.class).setup();
        RecyclerView list = favs.get().findViewById(R.id.rv_favorites);
        waitFor(() -> row(list, PIG) != null);
        row(list, PIG).performClick();
        ArticleDetailActivity again = next(favs.get(), ArticleDetailActivity.class);
        Button collect2 = again.findViewById(R.id.btn_collect);
        waitFor(() -> "已收藏".equals(collect2.getText().toString()));
        collect2.performClick();
        waitFor(() -> "收藏".equals(collect2.getText().toString()));
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming makes the favourites screen reload, so the article un-collected on
        // the detail screen disappears from it.
        favs.pause().resume();
        TextView empty = favs.get().findViewById(R.id.tv_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertNull(row(list, PIG));
    }

    @Test
    public void emptyFavoritesAndLoggedOutCollect() throws Exception {
        loginAs("13900000602");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The favourites entry on the profile screen opens FavoriteActivity, and a new account has
        // nothing in it.
        profile.findViewById(R.id.btn_favorites).performClick();
        FavoriteActivity favs = next(profile, FavoriteActivity.class);
        TextView empty = favs.findViewById(R.id.tv_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("暂无收藏，去首页看看吧", empty.getText().toString());

        // Logged out, the article still reads, but collecting asks for a login.
        data().edit().remove("token").commit();
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent(context(), ArticleDetailActivity.class).putExtra(ArticleDetailActivity.EXTRA_ID, 101L))
                .setup().get();
        Button collect = detail.findViewById(R.id.btn_collect);
        // The click happens only after the button is enabled.
        waitFor(collect::isEnabled);
        collect.performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // A logged-out collect both toasts the prompt and starts the login screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
