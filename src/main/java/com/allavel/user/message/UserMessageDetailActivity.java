/*
 * Shows the conversation with one user in one message category and lets the signed-in user reply,
 * delete messages and add the sender as a friend. onCreate reads the partner and category from the
 * launching intent and the current username. onResume calls getData only when the list is empty,
 * and the overrides beforeGetData, buildData and afterGetData supply the loading state, the rows
 * and the status text; buildRow draws each row. A long press stores the pressed row in
 * longClickUserMessage, which the pop-up menus, deleteOne, addFriend and replyMsg all read. Each
 * network action is an Asynchronous job with a process step, a callback that reads what process
 * stored through setCallbackParameter, and an exception handler; deletions the server confirms are
 * also removed from the local SQLite store.
 */
package com.allavel.user.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.activity.CommonListActivity;
import com.allavel.common.activity.CommonResultSet;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserMessageDetailActivity extends CommonListActivity
{
	/**
	 * Used only by the status log call in buildRow.
	 */
	private static String TAG = "UserMessageDetailActivity";
	private static final int MSG_MENU = Menu.FIRST;
	private static final int MSG_MENU2 = Menu.FIRST + 1;

	/**
	 * Alias for the activity, so anonymous listeners and Asynchronous steps can pass the activity
	 * where `this` would mean the inner object.
	 */
	private UserMessageDetailActivity context = this;
	private String friend_baseurl = "";
	
	private String fromuser;				// 消息来自用户
	private String type;					// 消息类别
	private String fu;						// 消息所属用户
	/**
	 * Holds the list returned by the last buildData; the delete dialog's labels and checkbox
	 * positions index into it, so dialog item i is messages.get(i).
	 */
	List messages = null;

	/**
	 * Set on each long press and cleared when deleteOne's callback runs or a reply succeeds; while
	 * it is set, a sent reply carries its id and type.
	 */
	private UserMessage longClickUserMessage ;
	/**
	 * Maps a message id string to its "id_type" token as sent to the delete service.
	 */
	private Map<String, String> allMsgIdsMap = new HashMap<String,String>();
	
	@Override
	protected void onResume() {
		// Loads only when there is no adapter or it has no rows, so coming back to a filled list
		// does not fetch again.
		if (getListAdapter() == null || getListAdapter().getCount() == 0)
		{
			getData();
		}
		StatisticsUtil.updateCount(this);
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	
	public void onPause() {
	    super.onPause();
	    MobclickAgentWrapper.onPause(this);
	}

	@Override
	protected void beforeGetData()
	{
		((ProgressBar) findViewById(R.id.statusProgress))
			.setVisibility(ProgressBar.VISIBLE);
		TextView loadingView = (TextView) findViewById(R.id.Loading);
		loadingView.setText(this.getString(R.string.getdata));
		((Button) findViewById(R.id.moreData)).setVisibility(Button.GONE);
	}

	@Override
	protected void afterGetData(BaseAdapter ba, CommonResultSet ars)
	{
		// With a null result set the spinner and loading text are left as beforeGetData set them.
		if (ars != null)
		{
			TextView statusView = (TextView) findViewById(R.id.Status);
			((ProgressBar) findViewById(R.id.statusProgress))
					.setVisibility(ProgressBar.GONE);
			((TextView) findViewById(R.id.Loading)).setText("");
			// An empty conversation reveals the input bar (msgLayout), so the user can write
			// without first picking a message.
			if (ars.getSize() == 0)
			{
				statusView.setText("没有消息");
				this.findViewById(R.id.msgLayout).setVisibility(View.VISIBLE);
			}
			else
			{
				statusView.setText("已加消息");
			}
		}
	}

	@Override
	protected void errorGetData()
	{
	}

	@Override
	protected CommonResultSet buildData()
	{
		CommonResultSet results = new CommonResultSet();
		// Keeps the fetched list in messages too, so the multi-choice delete dialog matches what
		// was loaded.
		messages = getMessage();
		results.setResults(messages);
		return results;
	}

	private List getMessage()
	{
		UserMessageService userMessageService = UserMessageService.getInstance();
		// type must be a numeric string; Integer.parseInt throws NumberFormatException on null or
		// non-numeric text.
		return userMessageService.getMessage(fromuser, Integer.parseInt(type), context);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
	}


	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagedetail);
		Intent intent = getIntent();
		// The launching intent must carry the "fromUser" and "type" extras; both are read as
		// strings.
		fromuser = intent.getStringExtra("fromUser");
		type = intent.getStringExtra("type");
		
		messages = new ArrayList();
		// The list starts with no rows; the first getData in onResume fills it.
		initList(context, new ArrayList(),R.layout.messagedetailrow, false, 2);
		
		UserService userService = UserService.getInstance();
		// fu is the signed-in username, compared with each message's sender to tell own messages
		// from received ones.
		fu = userService.getUsername();
		
		Button send_button = (Button)findViewById(R.id.send_button);
		send_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0)
			{
				EditText sendcontentEditText = (EditText)(findViewById(R.id.sendcontent));
				// Reads the username again at send time if it was empty or null when the activity
				// was created.
				if ("".equals(fu) || fu==null){
					UserService userService = UserService.getInstance();
					fu = userService.getUsername();
				}
				
				// Replies always go to the conversation partner, whichever message was
				// long-pressed.
				String tu = fromuser;
				String sendcontent = sendcontentEditText.getText().toString();
				replyMsg(fu, tu, sendcontent,type, context);
			}
		});
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long id)
			{
				// Stored before a menu opens, because every menu action reads this field rather
				// than the position.
				longClickUserMessage = (UserMessage) getItemObject(position);
				// Own messages get doDialog2 (delete one, delete all); other users' messages get
				// doDialog1, which also offers reply and add friend.
				if (longClickUserMessage.getFromusername().equals(fu)){
					Dialog dialog2 = doDialog2();
					dialog2.show();
				}else{
					Dialog dialog1 = doDialog1();
					dialog1.show();
				}
				
				// Returning true consumes the long press.
				return true;
			}
		});

		// The map starts empty for each created activity and is filled as rows are built.
		allMsgIdsMap = new HashMap<String, String>();
	}

	
	/**
	 * Sends every known "id_type" token in one request; on success removes the confirmed ids
	 * locally and opens UserMessageListActivity.
	 */
	private void deleteAll(){
		// Every loaded message is sent, whether or not its row has been drawn.
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			UserMessage loaded = (UserMessage)getItemObject(i);
			allMsgIdsMap.put(loaded.getId()+"", loaded.getId()+"_"+loaded.getType());
		}
		// When nothing is loaded the map stays empty and no job is started.
		if (allMsgIdsMap!=null && allMsgIdsMap.size()!=0){
			Asynchronous asynchronous = new Asynchronous(context);
			asynchronous.setLoadingMsg("删除中,请稍等...");
			asynchronous.asyncProcess(new AsyncProcess(){
				@Override
				public int process(Context c, Map<String, Object> inputparameter)
				{
					Set keySet = allMsgIdsMap.keySet();
					Iterator iter = keySet.iterator();
					// Joins the map values with ";" after each, for example ids 5 (type 0) and 7
					// (type 1) give "5_0;7_1;"; HashMap iteration order is not fixed.
					String deleteids = "";						
					while (iter.hasNext()){
						String key = (String)iter.next();
						String value = allMsgIdsMap.get(key);
						deleteids = deleteids + value + ";";
					}
					UserMessageService userMessageService = UserMessageService.getInstance();
					// The service returns the ids it reports as deleted; only those are removed
					// locally.
					List<String> successList = userMessageService.deleteMessage(c, deleteids);
					setCallbackParameter("successList", successList);
					return 0;
				}
			});
			
			asynchronous.asyncCallback(new AsyncCallback(){
				@Override
				public void callback(Context c,
						Map<String, Object> outputparameter, Message m)
				{
					List<String> successList = (List<String>)outputparameter.get("successList");
					// An empty list of confirmed ids counts as failure and only shows a toast.
					if (successList.size()>0){
						// 同步
						String mid = "";
						for (String id : successList)
						{
							mid += id + ",";
						}
						UserMessageService userMessageService = UserMessageService.getInstance();
						// Builds a comma list and appends "0" so it never ends in a comma, for
						// example ["5","7"] gives "5,7,0".
						userMessageService.deleteMessageSqlLite(c, mid + "0");
						Intent intent = new Intent();
						intent.setClass(context, UserMessageListActivity.class);
						// After deleting the whole conversation this opens UserMessageListActivity
						// instead of reloading this list.
						startActivity(intent);
						
					}else{
						Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();
					}
				}
			});

			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
				@Override
				public void handle(Context c, Exception e, Message m)
				{
					Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();
				}
			});

			
			asynchronous.start();
		}
	}

	/**
	 * Asks the server to add the sender of the long-pressed message as a friend; does nothing when
	 * no message is stored.
	 */
	private void addFriend(){
		if (longClickUserMessage!=null){
			Asynchronous asynchronous = new Asynchronous(context);
			asynchronous.setLoadingMsg("添加中,请稍等...");
			asynchronous.asyncProcess(new AsyncProcess(){
				@Override
				public int process(final Context context, Map<String, Object> inputparameter)
						throws Exception
				{					
					UserMessageService userMessageService = UserMessageService.getInstance();
					String res = userMessageService.addFriends(longClickUserMessage.getFromusername(), context);
					setCallbackParameter("result", res);
					
					return 0;
				}

			});
			
			asynchronous.asyncCallback(new AsyncCallback(){
				@Override
				public void callback(Context context,
						Map<String, Object> outputparameter, Message m)
				{
					String result = (String)outputparameter.get("result");
					// Success only when the reply, trimmed, equals "ok" ignoring case; any other
					// text shows the failure toast.
					if ("ok".equalsIgnoreCase(result.trim())){
						Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT).show();
					}
				}

			});

			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
				@Override
				public void handle(Context c, Exception e, Message m)
				{
					Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT).show();
				}
			});
			
			asynchronous.start();
		}
	}
	
	/**
	 * Menu for messages from other users: 0 enters reply mode, 1 deletes the pressed message, 2
	 * deletes everything, 3 adds the sender as a friend.
	 */
	protected Dialog doDialog1()
	{
		return new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setItems(R.array.mymessage_menu,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Choosing reply sends nothing; it reveals the input bar and
								// relabels it, and the send button later sends with
								// longClickUserMessage still set.
								if (which == 0)
								{
									if (longClickUserMessage != null) {
										findViewById(R.id.msgLayout).setVisibility(View.VISIBLE);
										((EditText)findViewById(R.id.sendcontent)).setHint("回复:");
										((Button)findViewById(R.id.send_button)).setText("回复");
									}
								}
								else if (which == 1)
								{
									deleteOne();
								}
								else if (which == 2)
								{
									deleteAll();
								}
								else if (which == 3)
								{
									if (longClickUserMessage!=null){
										addFriend();
									}
								}
							}
						}).create();
	}

	/**
	 * Menu for the user's own messages: 0 deletes the pressed message, 1 deletes everything.
	 */
	protected Dialog doDialog2()
	{
		return new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setItems(R.array.mymessage_menu2,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								if (which == 0)
								{
									if (longClickUserMessage != null) {
										deleteOne();
									}
								}
								else if (which == 1)
								{
									deleteAll();
								}
							}
						}).create();
	}
	
	/**
	 * Deletes only the long-pressed message, then removes it locally and reloads the list.
	 */
	private void deleteOne(){
		if (longClickUserMessage!=null){
			Asynchronous asynchronous = new Asynchronous(context);
			asynchronous.setLoadingMsg("删除中,请稍等...");
			asynchronous.asyncProcess(new AsyncProcess(){
				@Override
				public int process(Context c, Map<String, Object> inputparameter)
				{
					if (longClickUserMessage==null ){
						setCallbackParameter("deleteresult", Boolean.toString(true));											
					}else{
						// A single "id_type" token with no trailing ";", unlike the batch strings
						// built elsewhere.
						String msgid = longClickUserMessage.getId() + "_" + longClickUserMessage.getType();
						UserMessageService userMessageService = UserMessageService.getInstance();
						List<String> successList = userMessageService.deleteMessage(c, msgid);
						setCallbackParameter("successList", successList);
					}
					return 0;
				}
			});
			
			asynchronous.asyncCallback(new AsyncCallback(){
				@Override
				public void callback(Context c,
						Map<String, Object> outputparameter, Message m)
				{
					List<String> successList = (List<String>)outputparameter.get("successList");
					if (successList.size()>0){
						String mid = "";
						for (String id : successList)
						{
							mid += id + ",";
						}
						UserMessageService userMessageService = UserMessageService.getInstance();
						userMessageService.deleteMessageSqlLite(c, mid + "0");
						// Empties the adapter before getData, so the reload replaces the rows
						// instead of adding to them.
						clearRowAdapter();
						getData();
					}else{
						Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();							
					}
					
					// Cleared whatever the result, so a later reply is not tied to this message.
					longClickUserMessage = null;
				}
			});
			
			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
				@Override
				public void handle(Context c, Exception e, Message m)
				{
					Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();
				}
			});
			asynchronous.start();	
		}
	}
	
	
	/**
	 * Sends content from fromusername to tousername; the id and type of the stored long-pressed
	 * message go along when one is set.
	 */
	private void replyMsg(final String fromusername, final String tousername, final String content, final String type, Context context){
		Asynchronous asynchronous = new Asynchronous(context);
		asynchronous.setLoadingMsg("消息发送中,请稍等...");
		asynchronous.asyncProcess(new AsyncProcess(){
			@Override
			public int process(Context c, Map<String, Object> inputparameter)
			{
				// "0" for both id and type when no message was picked through the reply option.
				String broadcastid = "0";
				String mtype = "0";
				if (longClickUserMessage!=null){
					broadcastid = longClickUserMessage.getId() + "";
					mtype = longClickUserMessage.getType() + "";
				}
				UserMessageService userMessageService = UserMessageService.getInstance();
					String result = userMessageService.doReplyMsg(fromusername, tousername,mtype,  content, broadcastid, c);
					setCallbackParameter("result", result);
					return 0;
			}
		});
			
		asynchronous.asyncCallback(new AsyncCallback(){
			@Override
			public void callback(Context context, Map<String, Object> outputparameter, Message m)
			{
					String result = (String)outputparameter
							.get("result");
					// The list is reloaded for every result, before the outcome is shown.
					clearRowAdapter();
					getData();
					// "ok" clears the input, resets the button label and ends reply mode; "failed"
					// shows a generic toast; any other string is shown to the user as it came
					// back.
					if (result.equals("ok"))
					{
						Toast.makeText(context, "消息发成功",
								Toast.LENGTH_SHORT).show();
						EditText sendcontentEditText = (EditText)(findViewById(R.id.sendcontent));
						sendcontentEditText.setHint("");
						sendcontentEditText.setText("");
						((Button)findViewById(R.id.send_button)).setText("发送");
						longClickUserMessage = null;
					}
					else if(result.equals("failed"))
					{
						Toast.makeText(context, "消息发送败",
								Toast.LENGTH_SHORT).show();	
					}
					else
					{
						Toast.makeText(context,result,
								Toast.LENGTH_SHORT).show();	
					}
					// The input bar is hidden after every result, including failures.
					findViewById(R.id.msgLayout).setVisibility(View.GONE);
					
			}
			
		});
		
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
			@Override
			public void handle(Context c, Exception e, Message m)
			{
				Toast.makeText(c, "网络问题,注册失败",Toast.LENGTH_SHORT).show();
			}
		});
		
		asynchronous.start();
	}
	
	/**
	 * Fills one recycled row view and records the message in allMsgIdsMap; each view lookup is
	 * null-checked, so a row layout missing a field is skipped for that field.
	 */
	protected View buildRow(Object rowObj, int position, View v, ViewGroup parent)
	{
		UserMessage userMessage = (UserMessage)rowObj;
		if (userMessage != null) {
			// Every row that gets built records its message here as "id_type", keyed by id, so a
			// message redrawn while scrolling overwrites its own entry rather than adding a second
			// one.
			allMsgIdsMap.put(userMessage.getId()+"", userMessage.getId()+"_"+userMessage.getType());
            //这里取出layout里定义的textview控件
			TextView fromusername = (TextView)v.findViewById(R.id.fromusername);
			TextView msgdate = (TextView)v.findViewById(R.id.msgdate);
			TextView content = (TextView)v.findViewById(R.id.content);
			TextView msgstatus = (TextView)v.findViewById(R.id.msgstatus);
            //这里为控件设置数据，这里是个消息实体类，比较多的数据
			if (fromusername != null) {
				// The user's own messages are labelled "我：" instead of the sender's name.
				if (fu.equals(userMessage.getFromusername())){
					fromusername.setText("我：");
				}else{
					fromusername.setText(userMessage.getFromusername()+"：");
				}
			}
			if (msgdate != null) {
				// Parses the stored date in "yyyy-MM-dd HH:mm:ss" form and shows it as month, day,
				// hour and minute; if parsing fails the date field is set to an empty string.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		          
	            Date date;
	            String time = "";
				try
				{
					date = simpleDateFormat.parse(userMessage.getDate());
					SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("MM月dd日 HH:mm");//初始化Formatter的格式。 
		            
		            time = simpleDateFormat1.format(date);//调用Format 的format方法来转换时间。 
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
	           
				msgdate.setText(time);  
			}
			if (content != null) {
				String data = userMessage.getContent(); 
				content.setText(data);
				
				// Makes links in the content clickable; setFocusable(false) stops the text view
				// taking focus from the list row.
				content.setMovementMethod(LinkMovementMethod.getInstance());
				content.setFocusable(false);
			}
			if (msgstatus != null) {
				Log.v(TAG, "############"+userMessage.getStatus());
				// Status 0 shows the unread marker only on received messages whose type is not 1;
				// status 1 shows nothing; any other status leaves whatever text the recycled view
				// already had.
				if (userMessage.getStatus()==0){
					if (fu.equals(userMessage.getFromusername())){
						msgstatus.setText("");
					}else{
						if (userMessage.getType()==1){
							msgstatus.setText("");
						}else{
							msgstatus.setText(" (未读)");
						}
					}
				}else if (userMessage.getStatus()==1){
					msgstatus.setText("");
				}
			}
		}
		return v;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messagemenu, menu);
		return true;
	}
	
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Both menu items go through the same listeners a button would use, with the list view as
		// the clicked view.
		switch (item.getItemId())
		{	
			case R.id.menu_msg_delete:
				msgdeleteListener.onClick(getListView());
				return true;
			case R.id.menu_msg_deleteall:
				msgdeleteAllListener.onClick(getListView());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	View.OnClickListener msgdeleteListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			deleteDialog();
		}
	};

	View.OnClickListener msgdeleteAllListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			deleteAll();
		}
	};

	/**
	 * UserMessage objects ticked in the delete dialog; replaced with a new list each time the
	 * dialog opens.
	 */
	private List deleteList = new ArrayList();
	protected void deleteDialog()
	{
		String[] msgs = buildLabelArray();
		// Every checkbox starts unticked, so deleteList starts empty and matches the dialog.
		boolean[] checks = buildCheckArray();
		deleteList = new ArrayList();
		
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.mymessage_delete)
		        .setMultiChoiceItems(msgs, checks,
		          new DialogInterface.OnMultiChoiceClickListener() {
		          public void onClick(DialogInterface dialogInterface, int i, boolean b) {
		        	// Dialog index i maps straight into messages, since buildLabelArray made its
		        	// labels in the same order.
		        	UserMessage um = (UserMessage)messages.get(i);
		        	if (b) {
			    		deleteList.add(um);
			    	} else {
			    		// Unticking removes the same object from deleteList.
			    		deleteList.remove(um);
			    	}
		          }
		        })
		    .setPositiveButton(R.string.mymessage_delete, new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	deleteMessage();
                    }  
                })
            .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }  
                })
		    .create();
		alertDialog.show();
	}

	/**
	 * Joins each ticked message as "id_type;" and deletes them in one request; with nothing ticked
	 * it only stores "deleteresult", and the callback returns without changes.
	 */
	private void deleteMessage()
	{
		Asynchronous asynchronous = new Asynchronous(context);
		asynchronous.setLoadingMsg("删除中,请稍等...");
		asynchronous.asyncProcess(new AsyncProcess(){
			@Override
			public int process(Context c, Map<String, Object> inputparameter)
			{
				if (deleteList!=null
						&& deleteList.size()!=0){
					String msgids = "";
					for (int i=0; i<deleteList.size(); i++){
						UserMessage um = (UserMessage)deleteList.get(i);
						msgids += um.getId() +
								"_" +
								um.getType()
								+ ";";
					}
					UserMessageService userMessageService = UserMessageService.getInstance();
					List<String> successList = userMessageService.deleteMessage(c, msgids);
					setCallbackParameter("successList", successList);
				}else{
					setCallbackParameter("deleteresult", Boolean.toString(true));											
				}
				return 0;
			}
		});
		
		asynchronous.asyncCallback(new AsyncCallback(){
			@Override
			public void callback(Context c,
					Map<String, Object> outputparameter, Message m)
			{
				List<String> successList = (List<String>)outputparameter.get("successList");
				// nothing was selected, so nothing was deleted
				if (successList == null) {
					return;
				}
				if (successList.size()>0){
					// 同步
					String mid = "";
					for (String id : successList)
					{
						mid += id + ",";
					}
					UserMessageService userMessageService = UserMessageService.getInstance();
					userMessageService.deleteMessageSqlLite(c, mid + "0");
					clearRowAdapter();
					getData();
				}else{
					Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();
				}
			}
		});

		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
			@Override
			public void handle(Context c, Exception e, Message m)
			{
				Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();
			}
		});

		
		asynchronous.start();
	}

	/**
	 * Labels for the multi-choice dialog are the message contents, one per loaded message; empty
	 * when nothing is loaded.
	 */
	private String[] buildLabelArray()
	{
		String[] result;
		if (messages==null
				|| messages.size()==0){
			result=new String[0];
		}else {
			result=new String[messages.size()];	
		    for(int i=0;i<messages.size();i++){
		    	UserMessage um = (UserMessage)messages.get(i);
			    result[i]=um.getContent();
		    }
		}
		return result;
	}

	/**
	 * One flag per loaded message, each false, so the dialog opens with nothing ticked.
	 */
	private boolean[] buildCheckArray() 
	{
		boolean[] result;
		if (messages==null
				|| messages.size()==0){
			result=new boolean[0];
		}else {
			result=new boolean[messages.size()];
		    for(int i=0;i<messages.size();i++){
		    	result[i] = false;
		    }
		}
		return result;
	}
}
