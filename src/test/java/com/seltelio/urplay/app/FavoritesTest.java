/*
 * Builds three favorites by opening a.html, b.html and c.html and using the add-favorite menu item
 * on each, then opens FavoritesActivity from the intent MainActivity started. The tests check that
 * rows appear in the order they were added, and that a tap sends the url back to MainActivity as
 * the url extra. They also check that a long press with confirmation removes one entry from both
 * the list and the stored string.
 */
package com.seltelio.urplay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seltelio.urplay.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavoritesTest extends SiteTest {
	FavoritesActivity favorites;
	ListView list;

	@Before
	public void addFavorites() throws Exception {
		for (String name : new String[] {"a", "b", "c"}) {
			serve(name + ".html", page("Sida " + name, ""));
			open("http://urplay.se/" + name + ".html");
			// Each add appends to the stored string, so the three pages end up in this order.
			shadowOf(activity).clickMenuItem(MainActivity.MENU_ADD_FAVORITE);
		}
		shadowOf(activity).clickMenuItem(MainActivity.MENU_FAVORITES);
		// Built from the intent MainActivity started, as the system would launch it.
		favorites = Robolectric.buildActivity(FavoritesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		list = (ListView) favorites.findViewById(R.id.mylist);
	}

	String rows() {
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemname)).getText() + ";";
		return rows;
	}

	@Test
	public void addedPagesShowInOrder() {
		assertEquals("Sida a;Sida b;Sida c;", rows());
	}

	@Test
	public void tapOpensFavoriteInMainActivity() throws Exception {
		// Position 1 is the second row, Sida b.
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(favorites).getNextStartedActivity();
		assertEquals("http://urplay.se/b.html", open.getStringExtra("url"));
		// A MainActivity started with that intent loads the url extra instead of the root page.
		activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		idleUntil(() -> "Sida b".equals(activity.customWeb.getCurrentPageTitle()));
	}

	@Test
	public void removingMiddleKeepsTheOthers() {
		View row = list.getChildAt(1);
		float x = row.getLeft() + 1, y = row.getTop() + 1;
		// A down event, a one-second wait on the main looper, then an up event at the same point
		// make a long press rather than a tap, so no activity starts and a confirm dialog appears.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(favorites).getNextStartedActivity());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sida a;Sida c;", rows());
		// The stored string keeps the remaining items in order, with the middle one cut out.
		assertEquals("<item><url>http://urplay.se/a.html</url><title>Sida a</title></item>"
				+ "<item><url>http://urplay.se/c.html</url><title>Sida c</title></item>",
				activity.getSharedPreferences("Favorites", 0).getString("list", null));
		// After the removal, position 1 is c.html, so rows and urls stay aligned.
		list.performItemClick(null, 1, 1);
		assertEquals("http://urplay.se/c.html", shadowOf(favorites).getNextStartedActivity().getStringExtra("url"));
	}
}
