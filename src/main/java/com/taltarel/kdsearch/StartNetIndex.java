/*
 * Shows the network switches screen, with toggles for Wi-Fi, mobile data and Bluetooth, plus an
 * option to rescan Wi-Fi on a timer. Each toggle flips based on a static state flag rather than on
 * the button, and calls WifiHelper or NetHelper. Only on success do the button, the icon and the
 * flag change. While the screen is resumed, two broadcast receivers redraw the Wi-Fi icon and
 * connection text when the Wi-Fi state or the signal strength changes. The WifiManager, the
 * WifiHelper and the flags are static, so they are shared by every instance of this activity.
 */
package com.taltarel.kdsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.taltarel.utils.NetHelper;
import com.taltarel.utils.WifiHelper;
import com.taltarel.widget.WifiList;

@SuppressLint("ShowToast")
public class StartNetIndex extends Activity {
	
	//ui variable
	private ImageView wifiState,gprsState,bloothState;
	private TextView wifilist_ad_box;
	private ToggleButton btnWifi,btnGprs,btnBlooth;
	private CheckBox btnStartScan;
	private WifiList wifiList;
	
	/**
	 * Both receivers are registered in onResume and unregistered in onPause, so they only run
	 * while the screen is in the foreground.
	 */
	private WifiStateReceiver mWifiStateReceiver = new WifiStateReceiver();
	private WifiRssiReceiver mWifiRssiReceiver = new WifiRssiReceiver();
	
	//系统wifi相关
	private static WifiManager mWifiManager=null;
	private static WifiHelper mWifiConnect;
	//wifi显示加锁
	private static final int[] STATE_SECURED = { R.attr.state_encrypted };
	private static final int[] STATE_NO = { };
	
	//变量
	private static boolean wifiStateVal = false;
	private static boolean gprsStateVal = false;
	private static boolean bloothStateVal = false;
	
	/**
	 * The handler is created during field setup on the thread that builds the activity, so the
	 * scan task runs on that thread's looper.
	 */
	private Handler WifiHandler = new Handler();
	private Runnable WifiRunnable; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startnet_index);
		
        TextView act_summary = (TextView)findViewById(R.id.act_summary);
		act_summary.setText(R.string.startnet_title);
        
		//初始化
		wifiState = (ImageView)findViewById(R.id.wifiState);
		gprsState = (ImageView)findViewById(R.id.gprsState);
		bloothState = (ImageView)findViewById(R.id.bloothState);
		btnWifi = (ToggleButton)findViewById(R.id.btnWifi);
		btnGprs = (ToggleButton)findViewById(R.id.btnGprs);
		btnBlooth = (ToggleButton)findViewById(R.id.btnBlooth);
		btnStartScan = (CheckBox)findViewById(R.id.btnStartScan);
	
		wifilist_ad_box = (TextView)findViewById(R.id.ad_text);
		wifilist_ad_box.setText("等待连接！");
        //设置wifiList显示
        wifiList = (WifiList)findViewById(R.id.wifi_list);
        
		//获取wifi服务
		mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// initialize WifiConnect object to access and connect to a wifi network
        mWifiConnect = new WifiHelper(mWifiManager);
        
        //检查网络
        checkNetWorks();
        
	    //每10秒刷新一次wifi列表
	    WifiRunnable = new Runnable(){
	        @Override
	        public void run() {
	        	updateWifiList();  
	        	
	 		    // The task posts itself again after each run, so it repeats every 10 seconds until
	 		    // removeCallbacks is called.
	 		    WifiHandler.postDelayed(this, 10000);  
	        }  
	    };
        
        //WIFI按钮事件
		btnWifi.setOnClickListener(new ToggleButton.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The new state is the opposite of the stored flag, not of the button's own
				// checked state.
				boolean mflag = true;
				
				if(wifiStateVal){
					mflag = false;
				}
				
				boolean ret = setWifiEnabled(mflag);
				if(ret){
					if(mflag){
						btnWifi.setChecked(true);
						Toast.makeText(StartNetIndex.this, "WIFI开启", Toast.LENGTH_SHORT).show();
						wifiStateVal = true;
					}else{
						btnWifi.setChecked(false);
						Toast.makeText(StartNetIndex.this, "WIFI关闭", Toast.LENGTH_SHORT).show();
						// Unchecking the scan box fires its listener, which stops the periodic
						// scan once Wi-Fi is off.
						btnStartScan.setChecked(false);
						wifiStateVal = false;
					}
				}else{
					// On failure the button is forced unchecked whichever way the switch was
					// going, and the flag is left unchanged.
					btnWifi.setChecked(false);
					Toast.makeText(StartNetIndex.this, "WIFI操作失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		//GPRS按钮事件
		btnGprs.setOnClickListener(new ToggleButton.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean mflag = true;
				
				if(gprsStateVal){
					mflag = false;
				}
				
				// Mobile data success also swaps the gprs icon; the Wi-Fi icon is driven by the
				// receivers instead.
				boolean ret = NetHelper.setMobileEnabled(StartNetIndex.this, mflag);
				if(ret){
					if(mflag){
						btnGprs.setChecked(true);
						updateState(gprsState,R.drawable.widget_gprs_on);
						gprsStateVal = true;
						Toast.makeText(StartNetIndex.this, "GPRS开启", Toast.LENGTH_SHORT).show();
					}else{
						btnGprs.setChecked(false);
						updateState(gprsState,R.drawable.widget_gprs_off);
						gprsStateVal = false;
						Toast.makeText(StartNetIndex.this, "GPRS关闭", Toast.LENGTH_SHORT).show();
					}
				}else{
					btnGprs.setChecked(false);
					Toast.makeText(StartNetIndex.this, "GPRS操作失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		//蓝牙按钮事件
		btnBlooth.setOnClickListener(new ToggleButton.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean mflag = true;
				
				if(bloothStateVal){
					mflag = false;
				}
				
				boolean ret = NetHelper.setBloothEnabled(mflag);
				if(ret){
					if(mflag){
						btnBlooth.setChecked(true);
						updateState(bloothState,R.drawable.widget_bluetooth_on);
						bloothStateVal = true;
						Toast.makeText(StartNetIndex.this, "蓝牙开启", Toast.LENGTH_SHORT).show();
					}else{
						btnBlooth.setChecked(false);
						updateState(bloothState,R.drawable.widget_bluetooth_off);
						bloothStateVal = false;
						Toast.makeText(StartNetIndex.this, "蓝牙关闭", Toast.LENGTH_SHORT).show();
					}
				}else{
					btnBlooth.setChecked(false);
					Toast.makeText(StartNetIndex.this, "蓝牙操作失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//wifi信号检测按钮事件
		btnStartScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if(mWifiManager !=null && mWifiManager.isWifiEnabled()){
						// The first scan runs after 3 seconds; after that, the task itself repeats
						// every 10 seconds.
						WifiHandler.postDelayed(WifiRunnable,3000);
						Toast.makeText(StartNetIndex.this, "WIFI扫描已开启", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(StartNetIndex.this, "WIFI未开启...", Toast.LENGTH_SHORT).show();
						// Unchecking here re-enters this listener with false, which runs the stop
						// branch and its toast.
						btnStartScan.setChecked(false);
					}
				} else {
					WifiHandler.removeCallbacks(WifiRunnable);
					Toast.makeText(StartNetIndex.this, "WIFI扫描已关闭", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	//快递查询名称推荐
	public void btnRecommend(View v){
		Intent intent = new Intent(StartNetIndex.this, MainHotSoft.class);
		startActivity(intent);
		this.getParent().overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}
	
	//检查移动网络、Wifi、蓝牙的当前状态
	private void checkNetWorks(){
		//检查移动网络
    	if(NetHelper.getMobileState(this)){
    		btnGprs.setChecked(true);
    		updateState(gprsState,R.drawable.widget_gprs_on);
			gprsStateVal = true;
    	}
    	//检查Wifi网络
    	if(mWifiManager!=null && mWifiManager.isWifiEnabled()){
    		btnWifi.setChecked(true);
    		wifiState.setEnabled(true);
			wifiStateVal = true;
    	}
    	//检查蓝牙状态
    	if(NetHelper.getBlueToothState()){
    		btnBlooth.setChecked(true);
    		updateState(bloothState,R.drawable.widget_bluetooth_on);
			bloothStateVal = true;
    	}
	}
	//TAG状态更新
	private void updateState(ImageView btn,int img){
		btn.setImageDrawable(getResources().getDrawable(img));
	}
	
	//Open/close Wifi
	private boolean setWifiEnabled(boolean enable){
		boolean done = false;
		
		// With no WifiManager the switch reports failure, so the caller shows the failure toast.
		if(mWifiManager==null){
			done = false;
		}else{
			if(enable){
	        	done = mWifiConnect.Open();
	        }else{
	        	done = mWifiConnect.Close();
	        }
		}
		
		return done;
	}
		
	//更新wifi列表
	private void updateWifiList(){
		// Asks the helper to start a scan, then passes its current list and the connected SSID to
		// the list view for display.
		mWifiConnect.StartScan(); //自动刷新
		wifiList.setData(mWifiConnect.getWifiList(),mWifiConnect.getSsid());
	}
	
    //wifi开启关闭
    private void WifiSate(){
    	if(mWifiManager!=null && mWifiManager.isWifiEnabled()){
    		wifiState.setEnabled(true);
    	}else{
    		wifiState.setEnabled(false);
    		wifilist_ad_box.setText("等待连接!");
    	}
    }
    
    //wifi信号改变 
    private void RssiState(){
    	if(mWifiManager!=null && mWifiManager.isWifiEnabled()){
	    	// A null SSID is treated as not connected, so only the waiting text is shown.
	    	if(mWifiConnect.getSsid()==null){
	    		wifilist_ad_box.setText("等待连接！");
	    	}else{
	    		wifilist_ad_box.setText("已连接: "+mWifiConnect.getSsid()+" 速度: "+mWifiConnect.getSpeed());
	    		int[] state = STATE_NO;
	    		int security = 0;
	    		// The saved configuration for the current SSID is looked up; if none is found,
	    		// security stays 0 and the icon is shown unlocked.
	    		WifiConfiguration curConfig = mWifiConnect.IsExsits(mWifiConnect.getSsid());
	    		if(curConfig != null){
	    			security = mWifiConnect.getSecurity(curConfig.allowedKeyManagement);
	    		}
	    		if (security > 0) {
	    			state = STATE_SECURED;
	    		}
	    		// The signal strength is scaled by the helper to a level from 5 steps, which
	    		// selects the icon's level drawable.
	    		wifiState.setImageLevel(mWifiConnect.getStrength(5));
	    		// true merges the lock state into the icon's base drawable states instead of
	    		// replacing them.
	    		wifiState.setImageState(state, true);
	    	}
    	}
    }    
    
   //wifi开关状态变化
   class WifiStateReceiver extends BroadcastReceiver{
	   @Override
	   public void onReceive(Context context, Intent intent) {
		   // Any Wi-Fi state broadcast just re-reads isWifiEnabled; the intent's extras are not
		   // used.
		   WifiSate();
	   }
   }
   //wifi信号变化
   class WifiRssiReceiver extends BroadcastReceiver{

	    @Override
	    public void onReceive(Context context, Intent intent) {
		  // Every signal-strength broadcast redraws the connection text, the signal level and the
		  // lock state.
		  RssiState();
	    }
	    
	}
   
   //============================================接口函数
   @Override
   public void onResume() {
	   this.registerReceiver(mWifiStateReceiver, 
		   new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	   this.registerReceiver(mWifiRssiReceiver,  
		   new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
	   //更新状态
	   RssiState();
	   super.onResume();
   }
	
   @Override
   public void onPause() {
	   // These calls match the registrations in onResume; each receiver is registered exactly once
	   // per resume.
	   this.unregisterReceiver(mWifiStateReceiver);
	   this.unregisterReceiver(mWifiRssiReceiver);
	   super.onPause();
   }
   
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
		super.onKeyDown(keyCode, event);
    	return false;
    }
	
   @Override
   protected void onDestroy() {
	   // Stops the self-posting scan task so it does not keep running after the activity is
	   // destroyed.
	   WifiHandler.removeCallbacks(WifiRunnable);
	   super.onDestroy();
   }
}
