/*
 * Searches for courier outlets through the Baidu Place search web API, either inside a chosen city
 * or within 5000 m of the device's position from the Baidu location SDK. The search buttons set
 * query, curpage and islocation, then call QuerySearch, which builds the request URL and hands it
 * to AsyncClient.get with mHandlerListener. That listener parses the JSON reply into Networks
 * items, adds a distance label when a position is known, and sends them to the list widget. The
 * fields curpage, pagetotal, lati and lngi are shared by all these paths, and a latitude of 0
 * means no fix yet. Location runs from onResume until the first fix or onPause, and pulling the
 * list footer loads the next page.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.taltarel.data.Networks;
import com.taltarel.http.AnyncHandler;
import com.taltarel.http.AsyncClient;
import com.taltarel.utils.NetHelper;
import com.taltarel.view.ViewPullRefresh;
import com.taltarel.widget.NetworksList;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworksIndex extends Activity implements ViewPullRefresh.RefreshListener {

	//		//控件
	private TextView city;
	/**
	 * Optional extra term that is appended after the fixed query prefix.
	 */
	private EditText keyword;
	private TextView pagenum;
	private ProgressBar refresh_progress;
	private ImageView refresh_ic;
	private ViewPullRefresh listBox;
	private NetworksList networksList;
	//		//查询条件
	private String region;
	private String query;
	private TextView adtext;
	private String tips;
	static final String TAG = "NetworksIndex";

	private LocationClient mLocationClient = null;
	private MLocationListenner mLocationListener = new MLocationListenner();

	/**
	 * addData holds only the page just parsed, while listData keeps every parsed page added one
	 * after another.
	 */
	private ArrayList<Networks> addData;
	private ArrayList<Networks> listData;
	//		//分页设定
	private Integer curpage = 0;
	private Integer pagetotal = 0;
	/**
	 * True sends a radius search around lati/lngi, false sends a search by region.
	 */
	private boolean islocation = true;
	private final double BAIDU_RADIUS = 6366000d; //地球半径
	/**
	 * Stays 0 until the location listener gets a fix, so code tests lati == 0 to mean "not
	 * located".
	 */
	private double lati = 0.0d; // 纬度
	private double lngi = 0.0d;// 经度

	//AsyncHttp
	AnyncHandler.HandlerListener mHandlerListener = new AnyncHandler.HandlerListener() {

		@Override
		public void onStart() {
			// A new search always starts at page 0, so the old rows and page counter are cleared
			// only then; later pages are added to what is shown.
			if (curpage == 0) {
				networksList.clearData();
				pagenum.setText("");
				pagetotal = 0;
			}

			refresh_ic.setVisibility(View.GONE);
			refresh_progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onFinish() {
			refresh_progress.setVisibility(View.GONE);
			refresh_ic.setVisibility(View.VISIBLE);
		}

		@Override
		public void onSuccess(String content) {
			// An empty body only shows a toast, and no list change is made beyond what onStart
			// already did.
			if (content == null || content.equals("")) {
				Toast.makeText(NetworksIndex.this, "数据错误", Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					JSONObject jsonData = new JSONObject(content);
					String message = jsonData.getString("message");
					// If message is anything other than "ok", the reply is ignored without a
					// message.
					if (message.equals("ok")) {
						double total = Double.valueOf(jsonData
								.getString("total"));
						if (total > 0) {

							//设置总页数
							pagetotal = (int) (Math.ceil(total / 10));
							//设置当前页号码，从第1页开始
							pagenum.setText(String.valueOf(curpage + 1) + "/"
									+ String.valueOf(pagetotal));

							addData = new ArrayList<Networks>();

							JSONArray results = jsonData
									.getJSONArray("results");

							for (int i = 0; i < results.length(); i++) {
								JSONObject result;
								String telephone = "";
								// An entry that is not a JSON object is skipped, while a missing
								// telephone just leaves it empty. A missing name, address, uid or
								// location throws to the outer catch, so the whole page is dropped
								// and onFailure shows a toast.
								try {
									result = results.getJSONObject(i);
									//电话号码不是必须的，所以try catch
									try {
										telephone = result
												.getString("telephone");
									} catch (JSONException e2) {
									}
								} catch (JSONException e) {
									continue;
								}
								String title = result.getString("name");
								String summ = "";
								if (telephone.equals("")) {
									summ = "地址:"
											+ result.getString("address");
								} else {
									summ = "地址:"
											+ result.getString("address")
											+ " 电话:" + telephone;
								}
								JSONObject locationJson = result
										.getJSONObject("location");
								Networks outlet = new Networks();
								outlet.uid = result.getString("uid");
								outlet.title = title;
								outlet.summary = summ;
								// Without a fix the distance shows "-" instead of a value computed
								// from (0,0).
								if (lati != 0) {
									double bd = getDistanceFromXtoY(lati,
											lngi,
											locationJson.getDouble("lat"),
											locationJson.getDouble("lng"));
									outlet.bddis = "距离:" + (int) bd + "米";
								} else {
									outlet.bddis = "-";
								}

								addData.add(outlet);
							}
							// setData receives only the new page, so how earlier pages stay
							// visible depends on NetworksList.
							networksList.setData(addData);
							listData.addAll(addData);
						} else {
							pagenum.setText("0");
						}
					}
				} catch (JSONException e) {
					onFailure(e, "数据获取失败");
				}
			}

		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(NetworksIndex.this, content, Toast.LENGTH_SHORT)
					.show();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//接口初始化
		mLocationClient = new LocationClient(getApplicationContext());
		// The same key string is sent again as the ak parameter in QuerySearch.
		mLocationClient.setAK("YOUR_BAIDU_AK");
		mLocationClient.registerLocationListener(mLocationListener);

		setContentView(R.layout.networks_index);

		TextView act_summary = (TextView) findViewById(R.id.act_summary);
		act_summary.setText("快递网点");
		adtext = (TextView) findViewById(R.id.ad_text);
		tips = "*关键字 例如  申通 天桥区";
		adtext.setText(tips);
		city = (TextView) findViewById(R.id.city);
		keyword = (EditText) findViewById(R.id.keyword);
		pagenum = (TextView) findViewById(R.id.pagenum);
		refresh_progress = (ProgressBar) findViewById(R.id.btn_refresh_progress);
		refresh_ic = (ImageView) findViewById(R.id.btn_refresh_ic);
		//搜索结果列表实例化
		listBox = (ViewPullRefresh) findViewById(R.id.networks_list_box);
		listBox.setOnRefreshListener(this);
		networksList = (NetworksList) findViewById(R.id.networks_list);
		listData = new ArrayList<Networks>();
	}

	//城市选择按钮
	public void btnCity(View view) {
		Intent intent = new Intent(NetworksIndex.this, NetworksCity.class);
		// Request code 2 is the value onActivityResult checks to read the chosen city.
		startActivityForResult(intent, 2);
		getParent().overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}

	//	百度地图获取gps
	private void btnLocation(boolean open) {
		setLocationOption(open);
		if (open) {
			if (!mLocationClient.isStarted()) {
				mLocationClient.start();
			}
			if (mLocationClient.isStarted()) {
				mLocationClient.requestLocation();
			}
		} else if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	private void setLocationOption(boolean isopen) {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(isopen);
		option.setCoorType("bd09ll");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setAddrType("all");
		// A 3000 ms scan span asks for repeated fixes, but the listener stops the client after the
		// first one.
		option.setScanSpan(3000);
		option.setPriority(2);
		option.disableCache(true);
		mLocationClient.setLocOption(option);
	}

	/**
	 * Spherical law of cosines: t1 + t2 = cos(a1)cos(b1)cos(a2 - b2), so acos gives the central
	 * angle in radians and multiplying by the radius gives metres. Two points 0.01° apart in
	 * latitude give 0.01/57.2958 ≈ 1.745e-4 rad × 6366000 ≈ 1111 m.
	 */
	private double getDistanceFromXtoY(double lat_a, double lng_a,
			double lat_b, double lng_b) {
		double pk = 180 / Math.PI;
		double a1 = lat_a / pk;
		double a2 = lng_a / pk;
		double b1 = lat_b / pk;
		double b2 = lng_b / pk;
		double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
		double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
		double t3 = Math.sin(a1) * Math.sin(b1);
		double tt = Math.acos(t1 + t2 + t3);
		return (BAIDU_RADIUS * tt);
	}

	public void btnSearchReg(View view) {

		region = city.getText().toString().trim();
		// A city is required because the region parameter is built from it.
		if (region.equals("")) {
			Toast.makeText(NetworksIndex.this, "请选择城市...", Toast.LENGTH_SHORT)
					.show();
		} else {
			String word = keyword.getText().toString().trim();
			if (word.equals(""))
				query = "快递";
			else
				query = "快递," + word;
			curpage = 0;
			// Resetting curpage to 0 makes onStart clear earlier results before the new request.
			islocation = false;
			QuerySearch();
		}
	}

	public void btnSearchLoc(View view) {
		// Location searches need a fix, and 0 latitude is taken to mean none has arrived.
		if (lati == 0) {
			Toast.makeText(NetworksIndex.this, "未定位...", Toast.LENGTH_SHORT)
					.show();
		} else {
			String word = keyword.getText().toString().trim();
			if (word.equals(""))
				query = "快递";
			else
				query = "快递," + word;
			curpage = 0;
			islocation = true;
			QuerySearch();
		}
	}

	public void QuerySearch() {
		// Without a connection no request is sent and the list keeps its current contents.
		if (NetHelper.getNetworkState(NetworksIndex.this) == NetHelper.NETWORN_NONE) {
			Toast.makeText(NetworksIndex.this, "请检查网络...", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String sk = "YOUR_BAIDU_AK";
		String url = "";
		if (islocation) {
			// Checked again here because footer paging also calls this method, not only
			// btnSearchLoc.
			if (lati == 0) {
				Toast.makeText(NetworksIndex.this, "未定位...", Toast.LENGTH_SHORT)
						.show();
				networksList.clearData();
				pagenum.setText("");
				return;
			} else {
				// The 5 km notice appears only on the first page, not on each later page.
				if (curpage == 0)
					Toast.makeText(NetworksIndex.this, "搜索当前位置5公里内的快递网点...",
							Toast.LENGTH_SHORT).show();
				// The radius of 5000 metres is what the toast above refers to.
				url = "http://api.map.baidu.com/place/v2/search?ak=" + sk
						+ "&output=json&query=" + URLEncoder.encode(query)
						+ "&page_size=10&page_num=" + curpage
						+ "&scope=1&location=" + lati + "," + lngi
						+ "&radius=5000";
			}
		} else {
			url = "http://api.map.baidu.com/place/v2/search?ak=" + sk
					+ "&output=json&query=" + URLEncoder.encode(query)
					+ "&page_size=10&page_num=" + curpage + "&scope=1"
					+ "&region=" + URLEncoder.encode(region);
		}
		AsyncClient.get(url, mHandlerListener);
	}

	public void btnUser(View view) {
		Intent intent = new Intent(NetworksIndex.this, MainUser.class);
		startActivity(intent);
		getParent().overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the city picker (code 2) are used; a missing extras bundle leaves the
		// city unchanged.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					city.setText(extras.getString("String_cityname"));
				}
			} else {
				Log.i(TAG, "empty1");
			}
		} else {
			Log.i(TAG, "empty2");
		}

	}

	@Override
	public void onFooterRefresh() {
		listBox.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Pages run from 0 to pagetotal - 1: with 3 pages, curpage 1 moves to 2, but
				// curpage 2 gives 3 > 2 and stops. The one-second delay lets the pull animation
				// show before the footer is reset.
				if (curpage + 1 > pagetotal - 1) {
					Toast.makeText(NetworksIndex.this, "已经是最后一页了",
							Toast.LENGTH_SHORT).show();
				} else {
					curpage++;
					QuerySearch();
				}
				listBox.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh() {
		// Header pull reloads nothing; it only resets the header after a second.
		listBox.postDelayed(new Runnable() {
			@Override
			public void run() {
				listBox.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Returning false marks every key event as not handled, whatever the superclass did with
		// it.
		return false;
	}

	@Override
	protected void onResume() {
		// Starting location on each resume means a new fix replaces lati/lngi after the user
		// returns.
		btnLocation(true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		btnLocation(false);
		// Stops location and asks AsyncClient to cancel its tasks while the screen is not in
		// front.
		AsyncClient.cancelTasks();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public class MLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				lati = location.getLatitude();
				lngi = location.getLongitude();
				// The street hint and the automatic city fill happen only for network-based fixes,
				// and the city is filled only when the user has not set one. The coordinates are
				// stored for every fix type.
				if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					adtext.setText(tips + "; 定位:" + location.getStreet());
					String citystr = city.getText().toString().trim();
					if ("".equals(citystr)) {
						city.setText(location.getCity());
					}
				}
				// Stops the client after the first non-null fix, so positions are updated again
				// only on the next resume.
				btnLocation(false);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {}
	}

}
