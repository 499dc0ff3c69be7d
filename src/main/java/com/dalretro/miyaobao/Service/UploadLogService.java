/*
 * Uploads the locally stored business logs to a server URL given in the start intent, then stops
 * itself. onStartCommand stores the URL in a field and starts an UploadThread. The thread reads
 * logs through DBManager, posts them as JSON through HttpUtil and sends an outcome code to the
 * handler. The handler runs on the main thread and ends the service; after an empty server reply
 * it also asks AppConfig to start the upload again.
 */
package com.dalretro.miyaobao.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.BusinessLog;
import com.dalretro.miyaobao.db.DBManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UploadLogService extends Service{
	/**
	 * Written by onStartCommand and read by every upload thread at each post, so a later start
	 * command changes the URL used by threads still running.
	 */
	private String uploadLogPath = "";
	private static final int UPLOAD_ERROR = -1;// 上传出错
	private static final int UPLOAD_FAIL = 0;// 上传失败

	private static final int UPLOAD_OK = 1;// 上传成功

	protected AppConfig app;

	@Override
	public void onCreate() {
		super.onCreate();
		// getApplication() is only available once the service is attached
		app = (AppConfig) getApplication();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the "uploadLogPath" extra is read; the null intent of a restart by the system has
		// none, so that upload fails and the service stops. Each start command spawns a separate
		// upload thread, so repeated starts can upload concurrently.
		uploadLogPath = intent != null ? intent.getStringExtra("uploadLogPath") : "";
		createThread(); 
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void createThread() {
		UploadThread uploadThread = new UploadThread();
		uploadThread.start();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	private class UploadThread extends Thread{

		@Override
		public void run() {
			Message msg = new Message();
			try{
				DBManager dbm = new DBManager(UploadLogService.this);
				String requestJson = "";
				Gson gson = new Gson();
				
				int businessLogCount = dbm.queryBusinessLogCount();
				// 查询业务日志，发送到后台
				int lastPass = businessLogCount/100;
				for (int i = 0; i <= lastPass; i++) {
					List<BusinessLog> businessLogList = dbm.queryBusinessLog();
					
					Type type = new TypeToken<List<BusinessLog>>(){}.getType();
					requestJson = gson.toJson(businessLogList,type);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("businessLogJson", requestJson);
					
					HttpUtil httpUtil = new HttpUtil();
					String responseJson = httpUtil.post(uploadLogPath, map);
					if (!CommonUtil.isEmpty(responseJson)) {
						// Only the exact body "true" marks the sent logs as uploaded and deletes
						// them. Any other non-empty reply leaves the table unchanged and sends no
						// message, and the loop moves on.
						if ("true".equals(responseJson)) {
							for (Iterator<BusinessLog> it = businessLogList.iterator();it.hasNext();) {
								BusinessLog businessLog = it.next();
								businessLog.setIsUp("1");
								dbm.updateBusinessLog(businessLog);
							}
							// 删除数据库数据
							dbm.deleteBusinessLog();
						}
					} else {
						msg.what = UPLOAD_FAIL;
						// Message.obtain(msg) sends a copy, so the one msg can be reused; an empty
						// reply on several passes queues several UPLOAD_FAIL messages.
						handler.sendMessage(Message.obtain(msg));
					}
					
				}
				// Success is judged by the table being empty after all passes, not by the replies;
				// if rows are left, no message is sent here.
				if (dbm.queryBusinessLogCount() == 0) {
					msg.what = UPLOAD_OK;
					handler.sendMessage(Message.obtain(msg));
				}
			}catch (Exception e) {
				e.printStackTrace();
				msg.what = UPLOAD_ERROR;
				handler.sendMessage(Message.obtain(msg));
			}
		}
	}
	/**
	 * Created without a Looper argument while the service is built on the main thread, so
	 * handleMessage runs there and can call stopSelf and AppConfig on the results of the upload
	 * threads.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_OK:
				stopSelf();
				break;
			case UPLOAD_FAIL:// 上传失败时关闭本服务，再次启动上传服务重新上传
				stopSelf();
				app.startUpLog(UploadLogService.this);
				break;
			case UPLOAD_ERROR:// 出错时只关闭本服务
				stopSelf();
				break;
			}
		}
	};
}
