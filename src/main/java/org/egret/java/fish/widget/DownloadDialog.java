/*
 * A dialog that shows a title, message text, a progress bar and a button, built from the
 * dialog_download layout. Values given before the dialog is created are kept in fields and applied
 * to the views by initView during onCreate. Setters called later also update the views directly.
 * The progress and button-visibility setters do nothing until the views exist.
 */
package org.egret.java.fish.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.egret.java.fish.R;

public class DownloadDialog extends Dialog {
	
	private Context mContext;
	private String title;
	private String content;
	private TextView contentTxt;
	private TextView titleTxt;
	private ProgressBar progressBar;
	private Button install;
	private View.OnClickListener clickListener;
	
	public DownloadDialog(Context context){
		super(context);
		this.mContext=context;		
	}
	
	public DownloadDialog(Context context, int theme){
		super(context, theme);
		this.mContext=context;
	}
	
	public DownloadDialog(Context context, int theme, String content){
		super(context, theme);
		this.mContext=context;
		this.content=content;
	}
	
	protected DownloadDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		super(context, cancelable, cancelListener);
		this.mContext=context;
	}

	/**
	 * Returns this so calls can be chained. The title is only copied to its view in initView, so a
	 * call made after the dialog is created does not change the shown title.
	 */
	public DownloadDialog setTitle(String title){
		this.title=title;
		return this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_download);
		// Touches outside the window do not dismiss the dialog.
		this.setCanceledOnTouchOutside(false);
		initView();
	}
	
	/**
	 * Must run after setContentView, because findViewById searches the inflated layout. It copies
	 * the stored content, title and listener into the views.
	 */
	private void initView(){
		contentTxt=findViewById(R.id.tv);
		titleTxt=findViewById(R.id.title);
		progressBar=findViewById(R.id.progress_bar);
		install=findViewById(R.id.btn);
		contentTxt.setText(content);
		titleTxt.setText(title);
		install.setOnClickListener(clickListener);
	}
	
	/**
	 * The listener is stored so that initView attaches it when it is set before onCreate. When it
	 * is set after onCreate, it goes to the button at once.
	 */
	public void setListener(View.OnClickListener listener){
		this.clickListener=listener;		
		if(install!=null){
			install.setOnClickListener(listener);
		}
	}
	
	
	/**
	 * Calls made before onCreate are dropped rather than stored, unlike content and the listener.
	 */
	public void setProgressBarMax(int max){
		if(progressBar!=null){
			progressBar.setMax(max);
		}
	}
	
	public void setProgressBarCurrentProgress(int progress){
		if(progressBar!=null){
			progressBar.setProgress(progress);
		}
	}
	
	public void setContent(String content){
		this.content=content;
		if(contentTxt!=null){
			contentTxt.setText(content);
		}
	}
	
	public void btnVisibility(int visibility){
		if(install!=null){
			install.setVisibility(visibility);
		}
	}
	

}
