/*
 * Robolectric tests of the user messaging screens and their SQLite store, run against the backend
 * that setUp starts. Each test seeds messages through UserMessageService.doSendMsg and builds the
 * list, conversation or friend activity. It waits with Wait.until for rows or a toast, then reads
 * row text from a ListView laid out by hand. The static round counter changes sender names and
 * texts from test to test, so one test's messages don't match another's queries. setUp must run
 * before any send: it starts the server, initialises UserService and adds the receiving account.
 */
package com.allavel.user.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.allavel.R;
import com.allavel.Wait;
import com.allavel.user.UserService;
import com.allavel.user.account.UserAccountHelper;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * The Robolectric application, used as the Context for every service, store and activity call
	 * below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Static, because JUnit builds a new instance for each test method; it counts tests run in
	 * this JVM, so the first test sees 1.
	 */
	private static int round;
	/**
	 * The account that receives every seeded message and whose inbox the screens show.
	 */
	private final String me = "wang";

	@Before
	public void setUp() throws Exception {
		// The server has to be up before UserService is initialised and the account is added,
		// which is why it comes first.
		BackendServer.start();
		UserService.getInstance().init(app);
		UserAccountHelper.getInstance().addAccount(me, "wang2012", 1, app);
		round++;
	}

	private void send(String from, String to, String text) {
		// Asserts the reply here, so a failed send fails at once instead of showing up later as a
		// Wait.until timeout on rows that never arrive.
		assertEquals("ok", UserMessageService.getInstance().doSendMsg(from, to, "0", text, app));
	}

	/** waits until the screen's list has rows, or the toast reads as given */
	private void settle(final android.app.ListActivity screen, final String toast) throws Exception {
		// With toast null it waits for at least one adapter row; otherwise it waits until the
		// latest toast text equals the given one.
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return toast == null ? screen.getListAdapter().getCount() > 0 : toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private void waitForRows(final UserMessageDetailActivity detail, final int rows) throws Exception {
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				// Exact equality, so callers can wait for a count to fall after a delete or rise
				// after a reply.
				return detail.getListAdapter().getCount() == rows;
			}
		});
	}

	private String text(ListView list, int position, int id) {
		// A ListView makes no child views until it is measured and laid out; 480 by 4000 pixels is
		// tall enough to hold every row read here.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		// getChildAt counts visible children, so position equals the adapter row only while the
		// list is scrolled to the top and the row fits in the 4000 pixels.
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private UserMessageDetailActivity openConversation(String with) throws Exception {
		// The extras match those of the intent the list screen starts in the first test: type "0"
		// and the other user's name under fromUser.
		Intent intent = new Intent(app, UserMessageDetailActivity.class).putExtra("type", "0").putExtra("fromUser", with);
		UserMessageDetailActivity detail = Robolectric.buildActivity(UserMessageDetailActivity.class, intent).setup().get();
		// It sleeps and then drains the main looper so that the rows loaded after setup are in the
		// adapter before the caller counts them.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	private void longClick(ListView list, int position) {
		// The listener is called directly with a null view and id equal to position, so it must
		// read only the position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private int rowOf(ListView list, String sender) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(list, i, R.id.fromusername).equals(sender)) {
				return i;
			}
		}
		// -1 means no row shows that sender; callers pass the result on without checking it.
		return -1;
	}

	@Test
	public void listsSendersOpensAConversationAndReplies() throws Exception {
		String text = "你好" + round;
		String li = "li" + round;
		// Two messages from one sender; the second adds a link so the detail view can be checked
		// for a URLSpan.
		send(li, me, text);
		send(li, me, text + " http://web.example/");
		UserMessageListActivity list = Robolectric.buildActivity(UserMessageListActivity.class).setup().get();
		settle(list, null);
		int row = rowOf(list.getListView(), li);
		// The row for the new sender reads (2/2) for its two messages; the seeded broadcast
		// sender's row reads (1/1).
		assertEquals("(2/2)", text(list.getListView(), row, R.id.msgcount));
		assertEquals("(1/1)", text(list.getListView(), rowOf(list.getListView(), "纪录片频道"), R.id.msgcount));
		shadowOf(list.getListView()).performItemClick(row);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(li, opened.getStringExtra("fromUser"));

		UserMessageDetailActivity detail = Robolectric.buildActivity(UserMessageDetailActivity.class, opened).setup().get();
		settle(detail, null);
		ListView rows = detail.getListView();
		// Row 0 holds the newer message, the one with the link.
		assertEquals(text + " http://web.example/", text(rows, 0, R.id.content));
		TextView content = (TextView) rows.getChildAt(0).findViewById(R.id.content);
		// Exactly one clickable link span is expected over the whole content.
		assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class).length);
		assertEquals(li + "：", text(rows, 0, R.id.fromusername));
		assertEquals(" (未读)", text(rows, 0, R.id.msgstatus));
		// The query matches the content exactly, so only the first message counts; the second has
		// the link appended, which gives 1 row.
		List<UserMessage> stored = new UserMessageSqlLiteHelper(app).query("select * from user_message t where t.CONTENT=?", new String[] { text });
		assertEquals(1, stored.size());

		((EditText) detail.findViewById(R.id.sendcontent)).setText("回复" + round);
		detail.findViewById(R.id.send_button).performClick();
		// It waits for the success toast and then for the third row: two received messages plus
		// the reply, which lands at the top under the own-sender label.
		settle(detail, "消息发成功");
		waitForRows(detail, 3);
		assertEquals("回复" + round, text(detail.getListView(), 0, R.id.content));
		assertEquals("我：", text(detail.getListView(), 0, R.id.fromusername));
	}

	@Test
	public void deletesOneSelectedAndAll() throws Exception {
		String li = "li" + round;
		for (int i = 1; i <= 20; i++) {
			send(li, me, "d" + round + "-" + i);
		}
		UserMessageDetailActivity detail = openConversation(li);
		// The test reads the starting count from the adapter instead of assuming 20 and checks
		// each later step against it.
		int before = detail.getListAdapter().getCount();

		longClick(detail.getListView(), 0);
		// Item 1 of the long-click dialog deletes that one message, leaving before - 1 rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForRows(detail, before - 1);

		shadowOf(detail).clickMenuItem(R.id.menu_msg_delete);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Two items are ticked in the multi-choice dialog and then confirmed. Idling the looper
		// runs the click handlers, and two more rows go: before - 3.
		shadowOf(choose).clickOnItem(0);
		shadowOf(choose).clickOnItem(1);
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForRows(detail, before - 3);

		shadowOf(detail).clickMenuItem(R.id.menu_msg_deleteall);
		final UserMessageDetailActivity d = detail;
		// Deleting all returns to the message list, so the wait is for the next started activity
		// rather than for a row count.
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(d).peekNextStartedActivity() != null;
			}
		});
		assertEquals(UserMessageListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// After the delete-all the service returns no messages at all for that sender.
		assertEquals(0, UserMessageService.getInstance().getMessage(li, 0, app).size());
	}

	@Test
	public void addsAndDeletesAFriend() throws Exception {
		send("zhang", me, "hi" + round);
		UserMessageListActivity list = Robolectric.buildActivity(UserMessageListActivity.class).setup().get();
		settle(list, null);
		longClick(list.getListView(), rowOf(list.getListView(), "zhang"));
		// On the message list, item 0 of the long-click dialog adds the sender as a friend.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle(list, "好友添加成功");

		UserFriendListActivity friends = Robolectric.buildActivity(UserFriendListActivity.class).setup().get();
		settle(friends, null);
		// Exactly one friend is expected, so the delete at the end of this test must leave the
		// friend list empty for any later run.
		assertEquals(1, friends.getListAdapter().getCount());
		assertEquals("zhang", text(friends.getListView(), 0, R.id.friendsname));
		shadowOf(friends.getListView()).performItemClick(0);
		assertEquals("zhang", shadowOf(friends).getNextStartedActivity().getStringExtra("fromUser"));
		longClick(friends.getListView(), 0);
		// On the friend list, item 0 of the long-click dialog deletes the friend, and the adapter
		// drops to zero rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle(friends, "好友删除成功");
		assertEquals(0, friends.getListAdapter().getCount());
	}

	@Test
	public void pollCountsTheInboxAndNewBroadcastsAndNotifies() throws Exception {
		send("li", me, "poll" + round);
		final int[] count = { -1 };
		// The asserts follow doPoll with no wait, so the test relies on taskFinished having run
		// before doPoll returns.
		UserMessageService.getInstance().doPoll(app, me, new UserMessageService.NavBCallback() {
			public void taskFinished(int c) {
				count[0] = c;
			}
		});
		// the unread inbox plus the seeded broadcast, seen for the first time
		assertTrue(count[0] >= 2);
		// The polled count is also what getInboxCount reports afterwards.
		assertEquals(count[0], UserMessageService.getInstance().getInboxCount(app));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification under id 9999999 is expected after a poll that finds new messages.
		assertNotNull(shadowOf(nm).getNotification(9999999));

		// a user name outside ASCII reaches the server as it is
		final int[] before = { -1 };
		UserMessageService.getInstance().doPoll(app, "小王", new UserMessageService.NavBCallback() {
			public void taskFinished(int c) {
				before[0] = c;
			}
		});
		assertEquals("ok", UserMessageService.getInstance().doReplyMsg("li", "小王", "0", "poll" + round, "0", app));
		UserMessageService.getInstance().doPoll(app, "小王", new UserMessageService.NavBCallback() {
			public void taskFinished(int c) {
				count[0] = c;
			}
		});
		// One reply sent to that user between the two polls raises the count by exactly one.
		assertEquals(before[0] + 1, count[0]);
	}

	@Test
	public void theStoreKeepsOneRowPerIdAndDeletesByIdList() {
		UserMessageSqlLiteHelper store = new UserMessageSqlLiteHelper(app);
		for (long id = 1; id <= 3; id++) {
			UserMessage m = new UserMessage();
			m.setId(id);
			m.setContent("c" + id);
			store.insert(m);
		}
		UserMessage duplicate = new UserMessage();
		duplicate.setId(2);
		duplicate.setContent("other");
		// A second insert with id 2 but different content.
		store.insert(duplicate);
		List<UserMessage> all = store.query("select * from user_message t order by t.id", new String[] {});
		// Still three rows, and row 2 keeps "c2": an insert with an id already stored leaves the
		// first row as it was.
		assertEquals(3, all.size());
		assertEquals("c2", all.get(1).getContent());
		// The status was never set on these messages, yet it reads back as 1.
		assertEquals(1, all.get(0).getStatus());
		// The ids to delete go in as one comma-separated string; rows 1 and 3 go and only id 2 is
		// left.
		store.delete("1, 3");
		all = store.query("select * from user_message t", new String[] {});
		assertEquals(1, all.size());
		assertEquals(2, all.get(0).getId());
	}
}
