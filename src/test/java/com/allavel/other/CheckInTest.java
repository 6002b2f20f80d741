/*
 * Exercises the check-in screen and the CheckInMethods repeat rules against the backend, with an
 * account set up through UserAccountHelper. Each test opens CheckInActivity with asset and item
 * ids, a name, a key built from the ids and an image URL. It then submits through the comment box
 * and waits on toasts, dialogs or the list's row count. Data from other users, such as extra
 * check-ins or votes, is posted straight to the backend URLs first, so the screen has to page
 * through and count it.
 */
package com.allavel.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.allavel.R;
import com.allavel.Wait;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.StringUtil;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.UserForVideoActivity;
import com.allavel.user.UserService;
import com.allavel.user.account.UserAccountHelper;

import weibo4j.Weibo;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		UserService.getInstance().init(app);
	}

	private void login(String user, String password) {
		UserAccountHelper.getInstance().addAccount(user, password, 1, app);
	}

	/**
	 * The "assetKey" extra joins the two ids with an underscore, so open(102, 10202, ...) sends
	 * "102_10202"; code "GG" and type "16" are the same in every test.
	 */
	private CheckInActivity open(long assetid, long itemid, String name) {
		Intent intent = new Intent(app, CheckInActivity.class).putExtra("assetid", assetid).putExtra("itemid", itemid)
				.putExtra("assetname", name).putExtra("assetcode", "GG").putExtra("assettype", "16")
				.putExtra("assetKey", assetid + "_" + itemid).putExtra("bigimageurl", "http://download.example/images/" + assetid + ".png");
		return Robolectric.buildActivity(CheckInActivity.class, intent).setup().get();
	}

	private void toast(final String text) throws Exception {
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Waits for an exact count, not a minimum, so a list that loads too many rows never satisfies
	 * it.
	 */
	private void rows(final CheckInActivity activity, final int count) throws Exception {
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getListAdapter().getCount() == count;
			}
		});
	}

	private void checkIn(CheckInActivity activity, String comment) {
		((EditText) activity.findViewById(R.id.checkin_content)).setText(comment);
		activity.findViewById(R.id.checkin_submitbtn).performClick();
	}

	@Test
	public void checksInWithOrWithoutACommentAndRefusesARepeat() throws Exception {
		login("zhang", "123456");
		CheckInActivity activity = open(102, 10202, "故宫");
		rows(activity, 0);
		checkIn(activity, "值得一看");
		toast("签到成功");
		assertEquals(1, activity.getListAdapter().getCount());
		// A second submit right after a success on the same item must be refused with the
		// short-interval warning.
		checkIn(activity, "再看一次");
		toast("请勿短时间内重复签到");

		// Another item under the same asset counts separately, and an empty comment is still
		// accepted.
		CheckInActivity other = open(102, 10201, "故宫");
		checkIn(other, "");
		toast("签到成功");
		CheckInActivity reopened = open(102, 10201, "故宫");
		rows(reopened, 1);
		// ListView creates its row views only during layout, so measure and layout run by hand
		// before getChildAt(0) can return the first row.
		reopened.getListView().measure(0, 0);
		reopened.getListView().layout(0, 0, 480, 2000);
		TextView comment = (TextView) reopened.getListView().getChildAt(0).findViewById(R.id.text_comments);
		// With no comment, the row text is built from the user name, the check-in number and the
		// asset name in double angle brackets.
		assertEquals("zhang第1次签到了<<故宫>>", comment.getText().toString());
	}

	@Test
	public void countsEachCheckInThatIsNoRepeat() throws Exception {
		CheckInMethods methods = CheckInMethods.getInstance();
		// Each pass expects isNotRepeatCheckin to return false and checkinCount to give the pass
		// number, 1 then 2, both reading the JSON record stored under this key in these
		// preferences.
		String prefs = "com.allavel.checkin", key = "zhao_101_10103";
		for (int n = 1; n <= 2; n++) {
			assertFalse(methods.isNotRepeatCheckin(2, app, prefs, key, 1));
			assertEquals(n, methods.checkinCount(app, prefs, key, 1));
			// three minutes pass
			JSONObject record = new JSONObject(app.getSharedPreferences(prefs, 0).getString(key, ""));
			// Moves the stored "currtime" back by 3 * 60 * 1000 = 180000 ms, so the next pass sees
			// the last check-in as three minutes old without the test having to wait.
			record.put("currtime", record.getLong("currtime") - 3 * 60 * 1000);
			app.getSharedPreferences(prefs, 0).edit().putString(key, record.toString()).commit();
		}
	}

	@Test
	public void notSignedInAsksToLogIn() throws Exception {
		UserAccountHelper.getInstance().removeAccount(app);
		CheckInActivity activity = open(101, 10101, "蓝色星球");
		checkIn(activity, "hello");
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals("您尚未登录,请先登录...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pagesOnScrollAndVotesUsefulOnce() throws Exception {
		// Posts 25 check-ins for item 10302 from "fan 1" to "fan 25", with names and comments
		// URL-encoded for the form; each reply must be "0".
		for (int i = 1; i <= 25; i++) {
			Map<String, Object> form = new HashMap<String, Object>();
			form.put("assetid", 103);
			form.put("itemid", 10302);
			form.put("username", URLEncoder.encode("fan " + i, "UTF-8"));
			form.put("text_comments", URLEncoder.encode("评论" + i, "UTF-8"));
			assertEquals("0", StringUtil.getStringURLtoPost(BaseInterfaceConstants.CHECKIN_ADD_PREFIXURL, form));
		}
		login("li", "abcdef");
		CheckInActivity activity = open(103, 10302, "舌尖上的中国");
		// The first page holds 20 rows; the scroll calls below report 21 visible of 21 items and
		// then a touch scroll, after which the other 5 rows must be added for 25.
		rows(activity, 20);
		AbsListView list = activity.getListView();
		activity.onScrollListener.onScroll(list, 0, 21, 21);
		activity.onScrollListener.onScroll(list, 0, 21, 21);
		activity.onScrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		rows(activity, 25);

		// nine other users found it useful first
		int id = ((CheckIn) activity.getListAdapter().getItem(0)).getId();
		// The votes go to the first row's check-in id through the backend URL template, filling
		// {uid}, {username} and {comment}.
		for (int i = 0; i < 9; i++) {
			StringUtil.getStringFromURL(BaseInterfaceConstants.CHECKIN_ADDCOMMENT_PREFIXURL.replace("{uid}", "" + id).replace("{username}", "fan" + i)
					.replace("{comment}", "useful"));
		}
		activity.FriendOnItemClickListener.onItemClick(list, null, 0, 0);
		// Tapping a row opens an options dialog whose entry at index 2 is the vote; the same vote
		// a second time must be refused.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		toast("点评成功");
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		// Layout is run first so the row view exists; its useful count must then read "1".
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.useful)).getText().toString());
		activity.FriendOnItemClickListener.onItemClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		toast("您已经点评过此评论!");
	}

	@Test
	public void hintsFillTheCommentAndSyncGoesToABoundWeibo() throws Exception {
		login("wang", "wang2012");
		CheckInActivity activity = open(101, 10102, "蓝色星球");
		final CheckInActivity a = activity;
		Wait.until(new Callable<Boolean>() {
			// The hint button is clicked on every poll until a dialog appears, so a click made
			// before the hints are ready is simply repeated.
			public Boolean call() {
				a.findViewById(R.id.checkin_hint_content_button).performClick();
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		// Picking the hint at index 1 must copy its text into the comment box.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("解说很专业", ((EditText) activity.findViewById(R.id.checkin_content)).getText().toString());

		CheckBox sina = (CheckBox) activity.findViewById(R.id.checkin_sinaweibo_cbox);
		// Ticking the box with no bound account shows a bind prompt and disables the box.
		sina.setChecked(true);
		toast("请先绑定新浪微博");
		assertFalse(sina.isEnabled());

		// Binds an account through UserForVideoActivity and waits until UserService lists exactly
		// one share target; a new CheckInActivity is opened instead of reusing the one whose box
		// was disabled.
		UserForVideoActivity binding = Robolectric.buildActivity(UserForVideoActivity.class).setup().get();
		((EditText) binding.findViewById(R.id.sina_username)).setText("wang_sina");
		((EditText) binding.findViewById(R.id.sina_password)).setText("pw");
		binding.findViewById(R.id.sina_bind).performClick();
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return UserService.getInstance().getShareList().size() == 1;
			}
		});
		CheckInActivity again = open(101, 10102, "蓝色星球");
		CheckBox sinaAgain = (CheckBox) again.findViewById(R.id.checkin_sinaweibo_cbox);
		sinaAgain.setChecked(true);
		checkIn(again, "解说很专业");
		toast("签到成功");
		// The text posted to Weibo.posts must contain the asset name in double angle brackets
		// followed by the comment.
		String post = Weibo.posts.get(Weibo.posts.size() - 1).getText();
		assertTrue(post, post.contains("<<蓝色星球>>, 解说很专业"));
	}
}
