/*
 * Collects feedback text and posts it to the server. A TextWatcher keeps the input within 150
 * units, as counted by StringHelper.getCharacterLen, and shows how many remain. Submitting checks
 * the network and rejects blank text. It then sends a single "message" parameter through
 * AsyncClient, and the results arrive at mHandlerListener's callbacks. The back button and the
 * Back key both close the screen with a right-slide transition.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarel.http.AnyncHandler;
import com.taltarel.http.AsyncClient;
import com.taltarel.utils.NetHelper;
import com.taltarel.utils.StringHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingsSuggest extends Activity {
	
	//ui variable
	private EditText Watcher_edit;
	private TextView Watcher_tv;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_suggest);
        
        TextView act_summary = (TextView)findViewById(R.id.act_summary);
		act_summary.setText("意见反馈");
        
		Watcher_edit = (EditText)findViewById(R.id.suggest_edit_text);
        Watcher_tv = (TextView)findViewById(R.id.tv_text_limit);
		// The watcher reads Watcher_edit and Watcher_tv, so it must be attached only after both
		// views are looked up.
		Watcher_edit.addTextChangedListener(mTextWatcher);
	}
	
	//文本观察：超过150字符时删除多余输入
    private TextWatcher mTextWatcher = new TextWatcher() {
    	// These hold the caret range at the moment of the change and move left as characters are
    	// cut off.
    	private int editStart;
        private int editEnd;
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        	editStart = Watcher_edit.getSelectionStart();
            editEnd = Watcher_edit.getSelectionEnd();

        	// Each pass removes the character just before the caret until the length fits. For
        	// example, typing at the end that gives length 152 with the caret at 152 removes the
        	// characters at 151 and then at 150, if each removal lowers the length by one.
        	while (StringHelper.getCharacterLen(s.toString())>150)
        	{
        		s.delete(editStart-1, editEnd);
                editStart--;
                editEnd--;
        	}
        	// Puts the caret back where the trimming left it, so input continues at the cut point.
        	Watcher_edit.setSelection(editStart);
        	setLeftCount();
        }
	};
	
	private void setLeftCount() {
		// Remaining = 150 minus the current length; for example, 120 units typed shows 30.
		Watcher_tv.setText(String.valueOf(150-getInputCount()));
    }
	private long getInputCount() {
        return StringHelper.getCharacterLen(Watcher_edit.getText().toString());
    }
	
	//提交按钮
	public void btnSubmit(View v){
		if(NetHelper.getNetworkState(this) == NetHelper.NETWORN_NONE){
			Toast.makeText(this,"请检查网络...",Toast.LENGTH_SHORT).show();
		}else{
			// The text is trimmed, so input made only of whitespace counts as empty and is
			// rejected.
			String message = Watcher_edit.getText().toString().trim();
			if(message.equals("")){
				Toast.makeText(this,"内容不能为空....",Toast.LENGTH_SHORT).show();
			}else{
				ArrayList<NameValuePair> parameter = new ArrayList<NameValuePair>();
				parameter.add(new BasicNameValuePair("message",message));
				// The target is built from BaseApplication.mDomain, so that field must be set
				// before a submit.
				String url = BaseApplication.mDomain+"/express-android-mail.php";
				
				// The post runs asynchronously and the method returns at once; feedback to the
				// user comes only through mHandlerListener's callbacks.
				AsyncClient.post(url,parameter,mHandlerListener);
			}
		}
	}
	
	//回调函数
	AnyncHandler.HandlerListener mHandlerListener = new AnyncHandler.HandlerListener() {
		
		@Override
		public void onStart() {
			Toast.makeText(SettingsSuggest.this,"开始提交....",Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onFinish() {
		}
		
		@Override
		public void onSuccess(String content) {
			// The input is cleared only once the server has taken it; after a failure it stays.
			Watcher_edit.setText("");
			Toast.makeText(SettingsSuggest.this,content,Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onFailure(Throwable error, String msg) {
			// On failure, the toast shows the message passed with the error, and the input text is
			// kept.
			Toast.makeText(SettingsSuggest.this,msg,Toast.LENGTH_SHORT).show();
		}
	 };
	
	//退出按钮
	public void btnBack(View v){
		closewin();
	}
	
	//退出窗口
	private void closewin() {
		finish();
		// The slide transition is set right after finish() so that it applies to this activity's
		// exit.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
		boolean result=false;
    	switch (keyCode)
    	{
    		case KeyEvent.KEYCODE_BACK:
    			// Back is consumed here so that closing always uses the same custom transition as
    			// the back button.
    			closewin();
    			result = true;
    		break;
    		default:
    			result = super.onKeyDown(keyCode, event);
    		break;
    	}
    	return result;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
