/*
 * Checks the category panel on the index screen. When signed out, tapping the category button only
 * starts login and the panel stays hidden. Once signed in as a user whose categories hold one of
 * them, the panel opens with the two categories added with 1, in the order they were added, and
 * the user's own one ticked. Its back control then hides the panel and removes its fragment.
 */
package com.garsatix.kutou.android.social;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.LoginActivity_;
import com.garsatix.kutou.android.domain.Cate;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class CateTest extends SocialTest {

    @Test
    public void categoriesListTheValidOnesWithMineTickedAndBackCloses() {
        String sport = backend.addCate("运动", "跑步游泳", null, 1);
        backend.addCate("美食", "好吃的", null, 1);
        backend.addCate("旧分类", "停用", null, 0);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        View box = index.findViewById(R.id.cate_container);
        index.findViewById(R.id.cate).performClick();
        check(LoginActivity_.class, started());
        // Lets pending work run first, so a panel that showed up late would still fail the next
        // check.
        settle(100);
        assertEquals(View.GONE, box.getVisibility());

        Account a = account("分类甲", "13400000071");
        // The user's category list is set by reflection to hold only the id returned for sport;
        // the update below sends it and makes the returned user the logged one.
        ReflectionHelpers.setField(a.user, "cates", new ArrayList<>(asList(sport)));
        MainApp.getInstance().setLoggedUser(call((Answer<User> u) -> RestAdapterFactory.getUserService().update(a.user, u)));
        index.findViewById(R.id.cate).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        // The list view exists only once the panel's content is laid out, and its rows come from a
        // request, hence the two waits.
        waitFor(() -> box.findViewById(R.id.listview) != null);
        ListView list = (ListView) box.findViewById(R.id.listview);
        waitFor(() -> items(list, Cate.class).size() == 2);
        assertEquals(asList("运动", "美食"), items(list, Cate.class).stream().map(Cate::getName).collect(Collectors.toList()));
        // Row 0 is ticked because its id is in the user's list; row 1 is not.
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row(list, 1).findViewById(R.id.checkbox)).isChecked());

        box.findViewById(R.id.header_left).performClick();
        assertEquals(View.GONE, box.getVisibility());
        // Hiding the panel is immediate, while the fragment's removal completes later.
        waitFor(() -> index.getSupportFragmentManager().findFragmentById(R.id.cate_container) == null);
    }
}
