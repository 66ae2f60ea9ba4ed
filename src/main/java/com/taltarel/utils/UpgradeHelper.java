/*
 * Checks a server for a newer app version and offers to download it. checkUpdate fetches
 * BaseApplication.mServerLatestUrl asynchronously. The listener parses the XML reply into
 * versionHashMap and compares its version entry with BaseApplication.mVersionCode. When the server
 * is newer, it shows a confirm dialog whose positive button starts DownService with the name and
 * url from the same map. ShowTip decides whether the progress and result toasts appear, so a
 * silent check shows only the dialog.
 */
package com.taltarel.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.taltarel.http.AnyncHandler;
import com.taltarel.http.AsyncClient;
import com.taltarel.kdsearch.BaseApplication;
import com.taltarel.kdsearch.R;
import com.taltarel.widget.DownService;

import java.util.HashMap;

public class UpgradeHelper {
	/**
	 * Filled by onSuccess and read later by showDownloadDialog, so the download uses the reply
	 * from the latest check.
	 */
	HashMap<String, String> versionHashMap;
	private Context mContext;
	private boolean ShowTip = true;
	
	public UpgradeHelper(Context context){
		mContext = context;
	}

	public void checkUpdate(boolean showtip){
		// Stored before the request is sent, because every listener callback reads it.
		this.ShowTip = showtip;
		//query the server version
		AsyncClient.get(BaseApplication.mServerLatestUrl, mHandlerListener);
	}

	private AnyncHandler.HandlerListener mHandlerListener = new AnyncHandler.HandlerListener(){

		@Override
		public void onStart() {
			if(ShowTip)
				Toast.makeText(mContext, R.string.check_new_version_message, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onFinish() {
			
		}

		@Override
		public void onSuccess(String content) {
			//get the old version		
			int versionCode = BaseApplication.mVersionCode;
			XmlHelper xmlHelper = new XmlHelper();
            //transfer the data to a HashMap
	        try {
	        	versionHashMap = xmlHelper.parseXml(content);
	        } catch (Exception e) {
	        	// Parse errors take the same path as request failures, so their toast also depends
	        	// on ShowTip.
	        	onFailure(e, "数据获取失败");
	        	return;
	        }	
	        //判断版本信息
	        if(null != versionHashMap){
				// For example, server version 12 against local 11 shows the dialog. A server
				// version of 11 or lower shows the up-to-date toast, and only when ShowTip is set.
				int serviceCode = Integer.valueOf(versionHashMap.get("version"));
			    // 版本判断
			    if (serviceCode > versionCode){
			        // 显示提示对话框
			        showNoticeDialog();
			    } else {
			    	if(ShowTip)
			    		Toast.makeText(mContext, "已经是最新版本!", Toast.LENGTH_SHORT).show();
			    }			    
	        }
		}

		@Override
		public void onFailure(Throwable error,String content) {
			if(ShowTip)
				Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
		}
		
	};
	
	private void showNoticeDialog() {
	    // 构造对话框
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle(R.string.app_notice);
	    builder.setMessage(R.string.check_new_version);
	    // 更新
	    builder.setPositiveButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // 显示下载对话框
	            showDownloadDialog();
	            dialog.dismiss();
	        }
	    });
	    // 稍后更新
	    builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    Dialog noticeDialog = builder.create();
	    noticeDialog.show();
	}
	
	private void showDownloadDialog() {

		/*
		 * 启动一个service用于管理下载任务
		 */

		String downloadName = String.valueOf(versionHashMap.get("name"))+".apk";
		String downloadUrl = String.valueOf(versionHashMap.get("url"));
		// The file name is the map's name entry plus .apk, so a name of app gives app.apk, and
		// autoInstall is always true here.
		Intent intent = new Intent(mContext, DownService.class);
		intent.putExtra("downloadName", downloadName);
		intent.putExtra("downloadUrl", downloadUrl);
		intent.putExtra("autoInstall", true);
		//启动Service
		mContext.startService(intent);
	}
	
			
}
