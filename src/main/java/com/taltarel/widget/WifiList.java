/*
 * Turns a Wi-Fi scan into a list of rows, each showing signal level, a lock state, a connected
 * mark and a channel summary, and opens a detail dialog when a row is tapped. setData converts
 * each ScanResult in loadData, using getSecurity for the security class and WifiChannel for the
 * channel. It sorts the rows with comp and stores them in mData, then initList attaches the inner
 * adapter and the click listener. The adapter reads mData with no null check, so setData must run
 * before the list is laid out.
 */
package com.taltarel.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltarel.data.Wifi;
import com.taltarel.kdsearch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiList extends ListView {
    /**
     * Drawable state sets passed to setImageState; the empty STATE_NO clears these states so a
     * recycled row does not keep a lock or connected mark from its previous network.
     */
    private static final int[] STATE_SECURED = { R.attr.state_encrypted };
    private static final int[] STATE_NO = { };
    private static final int[] STATE_CONNECTED = { R.attr.state_connected };

    private ListAdapter listAdapter;
    private ArrayList<Wifi> mData;
    private Context mContext;
    private AlertDialog mDialog;

    public WifiList(Context context) {
        this(context, null);
    }

    public WifiList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * mContext must be assigned before the adapter is built, because ListAdapter's field
     * initializer creates its inflater from mContext during construction.
     */
    void init(Context context) {
        this.mContext = context;
        this.listAdapter = new ListAdapter();
    }

    /**
     * Each call rebuilds mData and re-attaches the adapter and the listener; curSsid is matched by
     * exact equals against the raw SSID, so any quoting must match.
     */
    public void setData(List<ScanResult> wifiList, String curSsid) {
        this.mData = this.loadData(wifiList, curSsid);
        this.initList();
    }

    /**
     * The position indexes the sorted mData, not the original scan order.
     */
    public Wifi getItem(int position) {
        return this.listAdapter.getItem(position);
    }

    public void initList() {
        this.setAdapter(listAdapter);
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                try {
                    Wifi row = getItem(position);
                    // signal here is the 0–4 level computed in loadData, and cap is the raw
                    // capabilities string.
                    String mes = "标识:" + row.title;
                    mes += "\n信号强度:" + row.signal;
                    mes += "\n加密方式:" + row.cap;
                    mes += "\n" + row.summary;
                    // 显示该网络详情的对话框
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(
                            mContext);

                    // 将视图用到AlertDialog里面
                    final LayoutInflater factory = LayoutInflater
                            .from(mContext);
                    View dlg_layout = factory.inflate(
                            R.layout.wifi_child_item_dlg, null);

                    // 显示 TextView
                    TextView tv = (TextView) dlg_layout
                            .findViewById(R.id.tv_content);
                    // 将这个View放到AlertDialog
                    mBuilder.setView(dlg_layout);
                    mBuilder.setNegativeButton(R.string.app_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Every tap builds a new dialog; mDialog keeps only the most recent one.
                    mDialog = mBuilder.create();
                    mDialog.show();
                    // The text is set after show, which still updates the visible dialog because
                    // tv belongs to the layout passed to setView.
                    tv.setText(mes);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 0: 开放, 1: WEP, 2: PSK, 3: EAP
    private int getSecurity(ScanResult result) {
        // The order of checks decides overlaps: a string containing both WEP and PSK counts as 1.
        // For example, "[WPA2-PSK-CCMP][ESS]" gives 2 and "[ESS]" gives 0.
        if (result.capabilities.contains("WEP")) {
            return 1;
        } else if (result.capabilities.contains("PSK")) {
            return 2;
        } else if (result.capabilities.contains("EAP")) {
            return 3;
        }
        return 0;
    }

    public ArrayList<Wifi> loadData(List<ScanResult> wifiList, String curSsid) {
        ArrayList<Wifi> list = new ArrayList<Wifi>();
        // Null or empty input yields an empty, non-null list, so the adapter shows zero rows.
        if (wifiList == null || wifiList.isEmpty()) {
            return list;
        }
        for (int i = 0; i < wifiList.size(); i++) {
            ScanResult item = wifiList.get(i);
            Wifi wifi = new Wifi();
            String itemSsid = item.SSID;
            wifi.title = itemSsid;
            // Buckets the RSSI in dBm into 5 levels, 0 to 4; the adapter uses this value directly
            // as the image level.
            wifi.signal = WifiManager.calculateSignalLevel(item.level, 5);
            wifi.secured = getSecurity(item);
            wifi.summary = "信道:" + WifiChannel(item.frequency);
            // itemSsid is the receiver of equals, so a null curSsid simply gives false.
            wifi.connected = (itemSsid.equals(curSsid));
            wifi.cap = item.capabilities;
            list.add(wifi);
        }
        // comp orders rows by ascending signal, so the weakest networks come first;
        // Collections.sort is stable, so equal levels keep their scan order.
        Collections.sort(list, comp);
        return list;
    }

    // 信道
    private int WifiChannel(int frequency) {
        int wifiChannel = 0;
        // Maps 2.4 GHz centre frequencies in MHz to channel numbers. Channels 1–13 are 5 MHz apart
        // starting at 2412, so 2437 gives 6, and channel 14 sits at 2484. Any other value,
        // including every 5 GHz frequency, yields 0.
        switch (frequency) {
            case 2412:
                wifiChannel = 1;
                break;
            case 2417:
                wifiChannel = 2;
                break;
            case 2422:
                wifiChannel = 3;
                break;
            case 2427:
                wifiChannel = 4;
                break;
            case 2432:
                wifiChannel = 5;
                break;
            case 2437:
                wifiChannel = 6;
                break;
            case 2442:
                wifiChannel = 7;
                break;
            case 2447:
                wifiChannel = 8;
                break;
            case 2452:
                wifiChannel = 9;
                break;
            case 2457:
                wifiChannel = 10;
                break;
            case 2462:
                wifiChannel = 11;
                break;
            case 2467:
                wifiChannel = 12;
                break;
            case 2472:
                wifiChannel = 13;
                break;
            case 2484:
                wifiChannel = 14;
                break;
            default:
                wifiChannel = 0;
                break;
        }
        return wifiChannel;
    }

    private Comparator<Wifi> comp = new Comparator<Wifi>() {
        @Override
        public int compare(Wifi object1, Wifi object2) {
            int first = object1.signal;
            int second = object2.signal;
            // Returns 1 when the first row is stronger, which gives the ascending order; for
            // example, levels 3 and 1 return 1, so the level-1 row sorts first.
            return first > second ? 1 : (first < second ? -1 : 0);
        }
    };
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(mContext);

        public int getCount() {
            return mData.size();
        }

        public Wifi getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the holder pattern: a new row is inflated and its subviews are cached in a
         * ViewHolder stored as the view's tag, while a recycled convertView reuses that tag and
         * skips findViewById.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.wifi_child_item, null);
                holder.signal = (ImageView)convertView.findViewById(R.id.signal);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.summary = (TextView)convertView.findViewById(R.id.summary);
                holder.pref_islinked = (ImageView)convertView.findViewById(R.id.pref_islinked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            Wifi wifi = getItem(position);
            // The resource, level and state are set on every bind because the view may be recycled
            // from another network.
            holder.signal.setImageResource(R.drawable.wifi_signal);
            holder.signal.setImageLevel(wifi.signal);
            int secured = wifi.secured;
            // Any nonzero security class (WEP, PSK or EAP) shows the encrypted state.
            if (secured > 0) {
                holder.signal.setImageState(STATE_SECURED, true);
            } else {
                holder.signal.setImageState(STATE_NO, true);
            }

            holder.title.setText(wifi.title);
            holder.summary.setText(wifi.summary);
            holder.pref_islinked.setImageResource(R.drawable.icon_linked);
            boolean connected = wifi.connected;
            if (connected) {
                holder.pref_islinked.setImageState(STATE_CONNECTED, true);
            } else {
                holder.pref_islinked.setImageState(STATE_NO, true);
            }
            if (connected) {
                holder.pref_islinked.setOnClickListener(new  View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Holds the four subviews of one row so getView can rebind them without searching the view
     * tree again.
     */
    public final class ViewHolder {
        public ImageView signal;
        public TextView title;
        public TextView summary;
        public ImageView pref_islinked;
    }
}
