/*
 * Stores and reads private chat messages in the private_msg table through one shared instance.
 * insertMessage writes rows, and later calls find a message by its sender id, recipient id and
 * message time together, which act as its key here. queryMessages rebuilds PrivateMessageDetail
 * objects from rows for one sender-to-recipient direction. The write methods return -1 when they
 * catch an exception instead of throwing it.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.meta.PrivateMessageDetail;
import com.netease.cloudmusic.meta.PrivatePicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;

public class PrivateMessageDao extends BaseDao {

	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static final PrivateMessageDao instance = new PrivateMessageDao();

	private PrivateMessageDao() {
	}

	public static PrivateMessageDao getInstance() {
		return instance;
	}
	
	/**
	 * Returns 1 once db.insert completes without throwing; the row id that db.insert returns is
	 * not checked. picture_url is left out of the row when picUrl is blank.
	 */
	public int insertMessage(PrivateMessageDetail msgDetail, String picUrl, int sendStatus) {
		try {
			ContentValues cv = new ContentValues();
			if (StringUtils.isNotBlank(picUrl))
				cv.put("picture_url", picUrl);
			cv.put("from_user_id", msgDetail.getFromUser().getUserId());
			cv.put("to_user_id", msgDetail.getToUser().getUserId());
			cv.put("message_type", msgDetail.getType());
			cv.put("message_time", msgDetail.getTime());
			cv.put("msg_content", msgDetail.getMsgContent());
			cv.put("send_status", sendStatus);
			db.insert("private_msg", null, cv);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Matches rows by sender, recipient and time, so the caller must pass the same message_time
	 * given to insertMessage. msg_content is overwritten together with the status.
	 */
	public int updateSendStatus(long from_user_id, long to_user_id, long msg_time, int sendStatus, String content) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_status", sendStatus);
			cv.put("msg_content", content);
			db.update("private_msg", cv, "from_user_id=" + from_user_id + " AND " + "to_user_id=" + to_user_id +  " AND " +"message_time=" + msg_time,
					null);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int deleteMessage(long from_user_id, long to_user_id, long msg_time) {
		try {
			return db.delete("private_msg", "from_user_id=" + from_user_id + " AND " + "to_user_id=" + to_user_id + " AND " + "message_time=" + msg_time, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Removes only messages sent from from_user_id to to_user_id; replies in the other direction
	 * stay unless this is called again with the ids swapped.
	 */
	public int deleteConversation(long from_user_id, long to_user_id) {
		try {
			return db.delete("private_msg", "from_user_id=" + from_user_id + " AND " + "to_user_id=" + to_user_id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public ArrayList<PrivateMessageDetail> queryMessages(long from_user_id, long to_user_id) {
		Cursor cursor = null;
		ArrayList<PrivateMessageDetail> messageDetails = new ArrayList<PrivateMessageDetail>();
		try {
			String sql = "SELECT * FROM private_msg WHERE from_user_id=" 
					+ from_user_id + " AND to_user_id=" + to_user_id + " " +
					"ORDER BY message_time ASC";
			cursor = db.rawQuery(sql, null);
			while(cursor.moveToNext()) {
				PrivateMessageDetail msgDetail = new PrivateMessageDetail();
				Profile p1 = new Profile();
				// The id column is read as a string and parsed. A non-numeric value throws and
				// ends the loop, and the rows read before it are still returned.
				p1.setUserId(Long.parseLong(cursor.getString(cursor.getColumnIndex("from_user_id"))));
				msgDetail.setFromUser(p1);
				
				Profile p2 = new Profile();
				p2.setUserId(Long.parseLong(cursor.getString(cursor.getColumnIndex("to_user_id"))));
				msgDetail.setToUser(p2);
				
				msgDetail.setTime(cursor.getLong(cursor.getColumnIndex("message_time")));
				msgDetail.setMsgContent(cursor.getString(cursor.getColumnIndex("msg_content")));
				// the send status is carried in the id field
				msgDetail.setId(cursor.getInt(cursor.getColumnIndex("send_status")));
				msgDetail.setType(cursor.getInt(cursor.getColumnIndex("message_type")));
				PrivatePicInfo picInfo = PrivatePicInfo.fromJsonString(cursor.getString(cursor.getColumnIndex("picture_url")));
				// The msg_content value is copied onto the parsed picture info as its id string.
				if (picInfo != null)
					picInfo.setPicIdStr(cursor.getString(cursor.getColumnIndex("msg_content")));
				msgDetail.setMsgObject(picInfo);
				messageDetails.add(msgDetail);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return messageDetails;
	}
	
}
