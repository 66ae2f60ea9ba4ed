/*
 * Lets the user pick a city in two steps and returns the chosen name to the caller as the
 * String_cityname extra with RESULT_OK. The first level (upid 0) is read from the local database
 * when it holds exactly 31 rows; otherwise it is fetched from the server and cached row by row.
 * The second level is always fetched for the chosen parent id. _upid and _level record which list
 * is showing, so the refresh button, the up arrow and the back key all reload or step back from
 * that state. Pending requests are cancelled in onPause and the database is closed in onDestroy.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarel.data.City;
import com.taltarel.data.DBManager;
import com.taltarel.http.AnyncHandler;
import com.taltarel.http.AsyncClient;
import com.taltarel.utils.NetHelper;
import com.taltarel.widget.CityList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworksCity extends Activity {
	private ImageView refresh_ic,upback;
	private ProgressBar refresh_progress;
	private TextView  nametxt;
	private CityList cityList;
	private DBManager mDBManager;
	private ArrayList<City>listData;
	
	/**
	 * _level is 1 for the top-level list and 2 for the children of _upid; backme resets them to 0
	 * and 1.
	 */
	private Integer _upid = 0, _level = 1;
	private String _name = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.networks_city);	
		((TextView)findViewById(R.id.act_summary)).setText("选择城市");
		
		refresh_progress = (ProgressBar) this.findViewById(R.id.btn_refresh_progress);
		refresh_ic 		 = (ImageView) this.findViewById(R.id.btn_refresh_ic);
		nametxt 	 = (TextView) this.findViewById(R.id.curpos);
		upback 		 = (ImageView)this.findViewById(R.id.upback);		
		cityList     = (CityList) this.findViewById(R.id.city_list);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					City row = cityList.getItem(position);
					_name = row.name;
					if (_level==1) {
						// These four names are returned directly from level 1 without loading a
						// second level.
						if(_name.equals("北京市")||_name.equals("天津市")||_name.equals("重庆市")||_name.equals("上海市")){
							Intent intent = new Intent();
					        //添加data到Intent中,返回到调用方法的Activity
					        intent.putExtra("String_cityname", _name);
					        //设置响应码
					        NetworksCity.this.setResult(Activity.RESULT_OK, intent);
					        //关闭NetworksCity
					        NetworksCity.this.finish();  
					        NetworksCity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
				
						}else{
							// Any other top-level pick becomes the parent for a level-2 request;
							// for example, a row with cid 5 requests ?upid=5&level=2.
							_upid = row.cid; _level = 2;
							nametxt.setText(_name);
							RequestDetail(_upid);
							upback.setVisibility(View.VISIBLE);
						}
					}else{						
						//new Intent对象，用于返回数据
				        Intent intent = new Intent();
				        //添加data到Intent中,返回到调用方法的Activity
				        intent.putExtra("String_cityname", _name);
				        //设置响应码
				        NetworksCity.this.setResult(Activity.RESULT_OK, intent);
				        //关闭NetworksCity
				        NetworksCity.this.finish();      
				        NetworksCity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}											
			}			
		});
		
		// Created before the first RequestDetail because the top-level path reads its city count
		// from the database.
		mDBManager = new DBManager(this);
		
		RequestDetail(_upid);
	}
	
	public void upback(View view){
		backme();
	}
	
	private void backme() {
		upback.setVisibility(View.GONE);
		_upid = 0;_level =1;
		nametxt.setText("");
		RequestDetail(_upid);				
	}

	/**
	 * Parses level-2 responses; unlike mTopLevelListener it writes nothing to the database.
	 */
	AnyncHandler.HandlerListener mHandlerListener = new AnyncHandler.HandlerListener(){
		
		 @Override
		 public void onStart(){
			 refresh_ic.setVisibility(View.GONE);
			 refresh_progress.setVisibility(View.VISIBLE);				
		 }
		 @Override
		 public void onFinish(){
			 refresh_progress.setVisibility(View.GONE);
			 refresh_ic.setVisibility(View.VISIBLE);						
		 }
		 @Override
		 public void onSuccess(String result) {
			if(result!=null && !result.equals("")){
				listData = new ArrayList<City>();

				try {
					JSONObject jsonData = new JSONObject(result);
					String _message = jsonData.getString("message");

					// A message other than ok returns before setData, so the previous list stays
					// on screen.
					if(!_message.equals("ok")){
						return;
					}
					JSONArray mArray = jsonData.getJSONArray("results");            	    
					//unpack  
					for(int i = 0;i < mArray.length();i++){
						JSONObject row;
						try {
							row = mArray.getJSONObject(i);
						} catch (JSONException e) {
							// Entries that are not objects are skipped, but a row missing id,
							// name, level or upid throws out of the whole loop.
							continue;
						}
						
						City city = new City();
						city.cid  = row.getInt("id"); 
						city.name = row.getString("name");
						city.level  = row.getInt("level"); 
						city.upid  = row.getInt("upid"); 
						listData.add(city);
					}	
					
				}  catch (JSONException e) {
					// After this toast, setData still runs with the rows parsed so far; if the
					// third row lacks level, the first two are shown.
					onFailure(e,"数据处理失败");
				}		           
				cityList.setData(listData);
			}else{
				Toast.makeText(NetworksCity.this, "数据加载失败，请刷新...", Toast.LENGTH_SHORT).show();
			}
		 }
		 
		@Override
		 public void onFailure(Throwable error, String content) {  
			 Toast.makeText(NetworksCity.this, "数据加载失败，请刷新...", Toast.LENGTH_SHORT).show();
		 }
	};
	
	AnyncHandler.HandlerListener mTopLevelListener = new AnyncHandler.HandlerListener(){
				
		@Override
		public void onStart(){
			 refresh_ic.setVisibility(View.GONE);
			 refresh_progress.setVisibility(View.VISIBLE);				
		}
		@Override
		public void onFinish(){
			 refresh_progress.setVisibility(View.GONE);
			 refresh_ic.setVisibility(View.VISIBLE);						
		}
		 @Override
		 public void onSuccess(String result) {
			
			if(result!=null && !result.equals("")){
				listData = new ArrayList<City>();
				try {
					JSONObject jsonData = (JSONObject) new JSONTokener(result).nextValue();
					String _message = jsonData.getString("message");
					if(!_message.equals("ok")){
						return;
					}
					JSONArray mArray = jsonData.getJSONArray("results"); 	            	    
					//unpack     	        
					for(int i = 0;i < mArray.length();i++){
						JSONObject row;
						try {
							row = mArray.getJSONObject(i);
						} catch (JSONException e) {
							continue;
						}

						City city = new City();
						city.cid = row.getInt("id");
						city.name = row.getString("name");
						city.level  = row.getInt("level"); 
						city.upid  = row.getInt("upid"); 	        		
						listData.add(city);
						
						// findCity returns an object whose _id is null when the id is not stored,
						// so each city is inserted once and repeated loads add no duplicates.
						City stored = mDBManager.findCity(city.cid);
						if(stored._id==null){
							mDBManager.addCity(city);
						}
					}
					
				}catch (JSONException e) {
					onFailure(e, "数据获取失败");
				}catch (Throwable  throwable) {
					onFailure(throwable, "数据获取失败");
				}
				cityList.setData(listData);
			}else{
				Toast.makeText(NetworksCity.this, "初始失败，请刷新...", Toast.LENGTH_SHORT).show();			
			}
		 }
		
		@Override
		 public void onFailure(Throwable error, String content) {  
			 Toast.makeText(NetworksCity.this, "初始失败，请刷新...", Toast.LENGTH_SHORT).show();
		 }
	};
	
	/**
	 * Chooses the source of the list: with no network only a toast is shown, upid 0 uses the cache
	 * or the top-level request, and any other upid requests that parent's children.
	 */
	private void RequestDetail(Integer upid) {
		if (NetHelper.getNetworkState(this) == NetHelper.NETWORN_NONE) {
			Toast.makeText(this, "请检查网络...", Toast.LENGTH_SHORT).show();
		}else if(upid==0){
			// Only a count of exactly 31 reads from the database; any other count, including a
			// partly filled table, refetches the whole level.
			if(mDBManager.countCity() != 31){				
				String getUrl = BaseApplication.mDomain + "/express-android-city.php"
						+ "?upid=0&level=1";
				AsyncClient.get(getUrl, mTopLevelListener);
			}else{
				try {
					listData  = mDBManager.queryCity();
					cityList.setData(listData);
				} catch (Throwable e) {
					Toast.makeText(this, "数据加载失败，请刷新...", Toast.LENGTH_SHORT).show();
				}
			}
			
		}else {			
			String getUrl = BaseApplication.mDomain + "/express-android-city.php"
					+ "?upid=" + upid +"&level=2";
			AsyncClient.get(getUrl, mHandlerListener);
		}
	}

	public void btnBack(View view){
		closewin();
	}
	/**
	 * Reloads whatever list is current, since _upid is 0 at level 1 and the parent id at level 2.
	 */
	public void btnReScan(View view){
		RequestDetail(_upid);
	}
	
	private void closewin(){
		this.finish();
		this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {       
			// At level 2 the back key returns to the top-level list instead of closing the screen.
			if (_level==2) {
				backme();
			}else{
				closewin();
			}				
            return true;
       } else {
           return super.onKeyDown(keyCode, event);
       }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Requests still running are cancelled here; a list interrupted this way can be reloaded
		// with btnReScan.
		AsyncClient.cancelTasks();		
		super.onPause();

	}

	@Override
	protected void onDestroy() {	
		// Closed here, so no listener or RequestDetail call may use mDBManager after this point.
		mDBManager.close();	
		super.onDestroy();

	}
}
