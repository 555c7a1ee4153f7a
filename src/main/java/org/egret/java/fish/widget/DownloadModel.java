/*
 * Checks on a worker thread whether a newer app version exists and offers to download it. run
 * reads the first line of the response from MainActivity.DownloadUrl and passes it to the handler,
 * which parses it as JSON on the thread that created this object. If its versionCode is above the
 * installed version code, a non-cancelable dialog shows versionDetail. Confirming starts an Aria
 * download of url into the app's external files directory, and that download reports to the
 * listener given to the constructor. Construct this object on a thread with a Looper, because the
 * no-argument Handler binds to the creating thread's Looper.
 */
package org.egret.java.fish.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.util.AppUtils;
import com.arialyy.aria.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.egret.java.fish.MainActivity;
import org.json.JSONObject;

public class DownloadModel extends Thread{
	
	private Context mContext;
	private File file;
	private Aria.DownloadSchedulerListener mListener;
	public DownloadModel(Context context, Aria.DownloadSchedulerListener listener){
		this.mContext=context;
		this.mListener=listener;
	}

	@Override
	public void run() {
		HttpClient client=new DefaultHttpClient();
		Random random=new Random();
		// A random int appended as a query value, for example "?v=-12345", makes each request URL
		// differ, so a cache is unlikely to return an old response.
		int res=random.nextInt();
		String newUrl=MainActivity.DownloadUrl+"?v="+res;
		HttpGet get=new HttpGet(newUrl);
		try{
			HttpResponse response=client.execute(get);
			// A non-200 status sends no message, so nothing is shown.
			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity entity=response.getEntity();
				
				BufferedReader reader=new BufferedReader(new InputStreamReader(entity.getContent()));
				// Only the first line is read, so the server's JSON must fit on one line.
				String release=reader.readLine();
				Log.d("HTTP", "POST:"+release);
				
				Message message=Message.obtain();
				message.what=1;
				message.obj=release;
				// Hands the text to the handler's thread, so the dialog is built there and not on
				// this worker thread.
				handler.sendMessage(message);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Runs whether the request succeeded or threw.
			client.getConnectionManager().shutdown();
		}
	}
	
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				String release=(String)msg.obj;
				try{					
					JSONObject jsonObj=new JSONObject(release);
					int currentVersion=AppUtils.getAppVersionCode(mContext);
					Log.d("CURRENT_VERSION", "VERSION:"+currentVersion);
					int newVersion=jsonObj.getInt("versionCode");
					// For example, installed 5 and server 6 shows the dialog; 6 and 6 does
					// nothing.
					if(currentVersion<newVersion){
						String url=jsonObj.getString("url");
						String content=jsonObj.getString("versionDetail");
						Log.d("HTTP", "URL:"+url);
						File dir=mContext.getExternalFilesDir("fish");
						// For example, newVersion 7 gives a path ending in fish/fish_7.apk.
						String path=dir+"/fish_"+newVersion+".apk";
						showDialog(content, url, path);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * A non-cancelable prompt whose confirm button passes the file field to AppUtils.installApp.
	 */
	private void showInstallDialog(String content){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle("安装新版本");
		builder.setMessage(content);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.init(mContext);
				AppUtils.installApp(mContext, file);	
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	
	private void showDialog(String content, final String downloadUrl, final String path){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle("检查到新版本");
		builder.setMessage(content);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener is added before start so it receives this download's events. It is
				// added again on each confirm click.
				Aria.download(mContext)
					.addSchedulerListener(mListener);
				Aria.download(mContext)
					.load(downloadUrl)
					.setDownloadPath(path)
					.start();							
			}
		});
		// The back key cannot dismiss the dialog; only the confirm button closes it.
		builder.setCancelable(false);
		builder.show();
	}
}
