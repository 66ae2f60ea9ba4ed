/*
 * Drives the express company picker from the express tab and checks how stored and server rows
 * merge. It writes three companies into the local database, opens the picker from the company
 * field and waits for the merged six-row list. It then checks titles, the phone line and the
 * logos, picks the YTO row and hands its result back into the form. It finishes by opening the
 * picker again offline, where only the stored rows show. The request code is peeked before the
 * picker is fetched so that deliverResult can match it.
 */
package com.taltarel.kdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltarel.data.Corp;
import com.taltarel.data.DBManager;
import com.taltarel.widget.CorpList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CorpTest {

	@Test
	public void pickCompanyFillsFormAndKeepsList() throws Throwable {
		MainHome home = TestSupport.startHome();
		DBManager db = new DBManager(home);
		db.addCorp(corp(1, "SF", "shunfeng", "顺丰", 1)); // server's version 1 is not higher: stays
		db.addCorp(corp(3, "YTO", "yuantong", "圆通", 1)); // server's version 2: updated
		db.addCorp(corp(99, "LOC", "nosuch", "本地快递", 1)); // no logo on the server: warn
		// The rows are written and the database closed before the tab is used, so the picker reads
		// a finished table.
		db.close();

		ExpressIndex index = TestSupport.tab(home, 1);
		index.findViewById(R.id.expname).performClick();
		int request = shadowOf((Activity) home).peekNextStartedActivityForResult().requestCode;
		ExpressCorp picker = TestSupport.<ExpressCorp>next(home).get();
		CorpList list = picker.findViewById(R.id.corp_list);
		// Six rows are the three stored ones plus three more the server adds. Waiting for more
		// than three children makes sure rows 0 to 3 exist before the loop reads them by index.
		TestSupport.await(() -> list.getAdapter().getCount() == 6 && list.getChildCount() > 3);
		// Order and titles expected: SF keeps its stored name 顺丰, while YTO carries the server's
		// newer name 圆通快递.
		String[] names = { "顺丰", "圆通快递", "本地快递", "申通快递", "中通快递", "韵达快递" };
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(names[i], text(list.getChildAt(i), R.id.title));
		}
		View yto = list.getChildAt(1);
		assertEquals("电话:95554", text(yto, R.id.summary));
		ImageView logo = yto.findViewById(R.id.signal);
		ImageView none = list.getChildAt(2).findViewById(R.id.signal);
		// Logos load later than the rows, so the test waits until YTO holds a bitmap and LOC shows
		// the warn resource.
		TestSupport.await(() -> logo.getDrawable() instanceof BitmapDrawable
				&& shadowOf(none.getDrawable()).getCreatedFromResId() == R.drawable.warn);

		// Position 1 and id 1 both point at the YTO row fetched above.
		list.performItemClick(yto, 1, 1);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		TestSupport.deliverResult(home, index, request, picker);
		assertEquals("YTO", text(index.getWindow().getDecorView(), R.id.expcode));
		assertEquals("圆通快递", text(index.getWindow().getDecorView(), R.id.expname));

		// Offline: the stored list shows with no answer at all, the loading image first.
		TestSupport.offline(home);
		index.findViewById(R.id.expname).performClick();
		ExpressCorp again = TestSupport.<ExpressCorp>next(home).get();
		CorpList stored = again.findViewById(R.id.corp_list);
		assertEquals("请检查网络...", ShadowToast.getTextOfLatestToast());
		assertEquals(6, stored.getAdapter().getCount());
		assertEquals("圆通快递", text(stored.getChildAt(1), R.id.title));
		// getView with a null convertView builds a fresh row, so its icon is still the loading
		// drawable rather than a logo shown earlier.
		ImageView loading = stored.getAdapter().getView(1, null, stored).findViewById(R.id.signal);
		assertEquals(R.drawable.progress_style, shadowOf(loading.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Builds a stored row whose charfix is the first letter of code, for example "YTO" gives "Y".
	 * servtel is fixed at "0", so the 95554 checked above can only come from the server's update.
	 */
	private static Corp corp(int id, String code, String spell, String name, int version) {
		Corp c = new Corp();
		c.expid = id;
		c.charfix = code.substring(0, 1);
		c.code = code;
		c.spellname = spell;
		c.textname = name;
		c.servtel = "0";
		c.version = version;
		return c;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
