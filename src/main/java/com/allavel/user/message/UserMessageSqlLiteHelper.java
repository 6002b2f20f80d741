/*
 * Stores user messages in one SQLite table inside a private app database, creating the table when
 * the helper is built. The constructor opens the database and runs createTable, so every later
 * query, insert or delete runs against an existing table. Each operation catches its own
 * exceptions, and a failed call logs and returns rather than throwing.
 */
package com.allavel.user.message;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allavel.common.Log;

import java.util.ArrayList;
import java.util.List;

public class UserMessageSqlLiteHelper {
	
	public static final String DATABASE_NAME = "ks_sql.db";
	
	public static final String TABLE_NAME = "user_message";
	
	
	public static final String COLUMN_ID = "ID";
	
	public static final String COLUMN_TYPE = "TYPE";
	
	public static final String COLUMN_CONTENT = "CONTENT";
	
	public static final String COLUMN_MSGDATE = "MSGDATE";
	
	public static final String COLUMN_FROMUSERNAME = "FROMUSERNAME";
	
	public static final String COLUMN_TOUSERNAME = "TOUSERNAME";
	
	public static final String COLUMN_STATUS = "STATUS";
	
	Context context;
	
	private SQLiteDatabase db;

	public UserMessageSqlLiteHelper(Context context) {
		this.context = context;
		// Opens the file in the app's private storage, creating it on first use, and keeps this
		// handle for all later calls.
		db = this.context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
		createTable();
		Log.v("UserMessageSqlLiteHelper", "db path="+db.getPath());
	}
	
	/**
	 * Runs caller-supplied SQL with bound params and maps each row to a UserMessage. The SQL must
	 * select all seven named columns. No rows gives an empty list. An exception mid-scan returns
	 * the rows already mapped.
	 */
	public List<UserMessage> query(String sql,String[] params){
		Log.v("UserMessageSqlLiteHelper", "query sql:"+sql);
		List<UserMessage> list = new ArrayList<UserMessage>();
		try{
			Cursor cursor = db.rawQuery(sql, params);
			int total =  cursor.getCount();
			Log.v("UserMessageSqlLiteHelper", "total:"+total);
			int i=0;
			// Rows are read by count from the first position, so moveToFirst must come before the
			// loop.
			cursor.moveToFirst();
			while(i<total){
				UserMessage userMessage = new UserMessage();
				userMessage.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
				userMessage.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
				userMessage.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT)));
				userMessage.setDate(cursor.getString(cursor.getColumnIndex(COLUMN_MSGDATE)));
				userMessage.setFromusername(cursor.getString(cursor.getColumnIndex(COLUMN_FROMUSERNAME)));
				userMessage.setTousername(cursor.getString(cursor.getColumnIndex(COLUMN_TOUSERNAME)));
				userMessage.setStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));
				cursor.moveToNext();
				i++;
				list.add(userMessage);
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
			
		}
		return list;
	}
	
	/**
	 * The row's STATUS is always written as 1, whatever status the message holds. ID is the
	 * primary key, so an existing ID makes execSQL throw, which is caught, and nothing is stored.
	 */
	public void insert(UserMessage userMessage){
		try{
			String sql = "insert into "+TABLE_NAME+
					" ("+COLUMN_ID+","+COLUMN_TYPE+","+COLUMN_CONTENT+","+
					COLUMN_MSGDATE+","+COLUMN_FROMUSERNAME+","+COLUMN_TOUSERNAME+","+COLUMN_STATUS+") values " +
							"(?,?,?,?,?,?,?)";
			Object[] o = new Object[]{userMessage.getId(),userMessage.getType(),userMessage.getContent(),userMessage.getDate()
					,userMessage.getFromusername(),userMessage.getTousername(),1};
			Log.v("UserMessageSqlLiteHelper", "insert sql:"+sql);
			db.execSQL(sql, o);
		}catch(Exception e){
			e.printStackTrace();
			Log.v("UserMessageSqlLiteHelper", "insert Exception");
			
		}
	}
	
	/**
	 * Takes IDs as one comma-separated string. For "3, 7" it builds "in(?,?)" and binds the
	 * trimmed values "3" and "7". A null string throws inside the try and is only logged.
	 */
	public void delete(String ids){
		try{
			String[] idList = ids.split(",");
			StringBuilder placeholders = new StringBuilder();
			Object[] args = new Object[idList.length];
			for(int i=0;i<idList.length;i++){
				if(i>0)
					placeholders.append(",");
				placeholders.append("?");
				args[i] = idList[i].trim();
			}
			String sql = "delete from "+TABLE_NAME+" where "+COLUMN_ID+" in("+placeholders+")";
			Log.v("UserMessageSqlLiteHelper", "delete sql:"+sql);
			
			db.execSQL(sql, args);
		}catch(Exception e){
			Log.v("UserMessageSqlLiteHelper", "delete Exception");
			
		}
	}
	
	
	
	
	/**
	 * Uses a plain create without an existence check, so every construction after the first
	 * reaches the catch below.
	 */
	public void createTable(){
		try{
			String DATABASE_CREATE_TABLE = "create table "+TABLE_NAME+" ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY,"
				+ COLUMN_TYPE + " INTEGER,"
				+ COLUMN_STATUS + " INTEGER,"
				+ COLUMN_FROMUSERNAME + " TEXT,"
				+ COLUMN_TOUSERNAME + " TEXT,"
				+ COLUMN_MSGDATE + " TEXT,"
				+ COLUMN_CONTENT + " TEXT);";
			db.execSQL(DATABASE_CREATE_TABLE);
		}catch(Exception e){
			// fails when the table already exists
			Log.v("UserMessageSqlLiteHelper", "Create Table t_user err,table exists.");
			
		}
	}

}
