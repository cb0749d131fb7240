/*
 * Shows a device's recorded driving track for a chosen day on a Baidu map and replays it point by
 * point. A date picked with the date text, the previous or next day buttons or a CalendarDialog
 * goes to requestDriveTrack. That method removes earlier overlays, fetches the day's points,
 * collapses consecutive duplicates and hands the result to drawTrackWalk, which places start, end
 * and device markers and posts a DrawRouteRunnable on mHandler. Each replay step sends messages
 * back to mHandler to add a line segment and a point marker, moves the device marker and progress
 * bar, then reposts itself after its speed delay. Tapping a marker that carries time and
 * location-type extras opens an info window whose address is filled by a reverse geocode, while
 * the phone location, the device's latest point and the list of recorded dates steer the camera
 * and the calendar.
 */
package com.quarirex.vbaby.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quarirex.vbaby.App;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DrivingTrackPointsAck;
import com.quarirex.vbaby.entity.GpsPointInfo;
import com.quarirex.vbaby.entity.LocationInfo;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.view.CircleImageView;
import com.quarirex.vbaby.view.calendar.CalendarDialog;
import com.quarirex.vbaby.view.calendar.OnCalendarListener;
import com.txtws.lvmeng.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrivedWayActivity extends BaseActivity implements View.OnClickListener, OnCalendarListener,
        BaiduMap.OnMarkerClickListener, BaiduMap.OnMapClickListener {

    private String TAG = "DrivedWayFragment";
    public BaiduMap baiduMap;
    /**
     * 地图View
     */
    private MapView mapview;
    /**
     * Message codes for mHandler; STOP, PAUSE and PLAY only swap the play/pause icon, while
     * ADD_POINT and ADD_LINE carry the data to draw in msg.obj.
     */
    private static final int TYPE_DRIVED_WAY_STOP = 1;
    private static final int TYPE_DRIVED_WAY_PAUSE = 2;
    private static final int TYPE_DRIVED_WAY_PLAY = 3;
    private static final int TYPE_DRIVED_WAY_ADD_POINT = 4;
    private static final int TYPE_DRIVED_WAY_ADD_LINE = 5;

    /**
     * Kept so the device marker can be rebuilt from the same anchor and position when the head
     * icon arrives and no marker reference is held.
     */
    private OverlayOptions deviceOptions;
    /**
     * 标记当前位置的ImageView
     */
    private CircleImageView ivBabyIcon;

    protected GeoCoder mSearch;
    private TextView playback_time_tv;
    /**
     * Midnight of the day the activity was created, in epoch milliseconds; the date watcher hides
     * the next-day button for any chosen date at or after it.
     */
    private long todayTimeMillis;
    private SimpleDateFormat startFormat;
    private TextView lastDayTv;
    private TextView nextDayTv;
    private View mPlaybackLayout;
    private TextView mTimeTv;
    private TextView mAddrTv;
    /**
     * One descriptor shared by every intermediate point marker added during replay.
     */
    BitmapDescriptor mBitmapDescriptor;
    private TextView mLocationTypeTv;
    private ImageView ivContral;
    private ProgressBar mProgressBar;
    /**
     * Bundle key under which each marker stores its raw gpstime string, read back in
     * onMarkerClick.
     */
    private static String POINT_TIME = "point_time";
    private Marker endMarker;
    /**
     * Replay step delays in milliseconds, read from preferences with defaults 500, 1000 and 1500;
     * the smallest delay gives the fastest replay.
     */
    private long speed_height;
    private long speed_middle;
    private long speed_low;
    private Button mSpeedBtn;
    private Overlay startOverlay;
    public View vBabyIcon;
    private View mInfoWindowV;
    /**
     * Colour of every replayed segment, set once in onCreate.
     */
    private int mLineColor;
    /**
     * Location type codes stored in marker extras and mapped to a label in showInfoWindow; any
     * other value keeps the LBS label.
     */
    private static final int LBS_TYPE = 0;
    private static final int GPS_TYPE = 1;
    private static final int WIFI_TYPE = 2;
    /**
     * Overlays added during replay, held so requestDriveTrack and clearAllOverlay can remove them
     * before a new track is drawn.
     */
    private List<Overlay> lineOverlayList = new ArrayList<Overlay>();
    private List<Overlay> pointOverlayList = new ArrayList<Overlay>();
    /**
     * Suffixes appended to the yyyy-MM-dd start and end dates so the request covers whole days,
     * from the first second of the start day to the last second of the end day.
     */
    private static String START_TIME = " 00:00:00";
    private static String END_TIME = " 23:59:59";
    private Marker mDeviceMarker;
    /**
     * Recreated on each tap of the date text and kept so other buttons can drive it while it is
     * showing and onPause can dismiss it.
     */
    CalendarDialog mCalendarDialog;
    private SimpleDateFormat dateFormat;
    /**
     * Bundle key for the integer location type stored with each marker.
     */
    private static String LOCATION_TYPE = "location_type";
    /**
     * Both set to today's date in setListener and used as the range in onEnter when the dialog
     * returns no date.
     */
    private String eDate;
    private String sDate;
    /**
     * Dates that have records, filled by getHasRecordDate and handed to each new CalendarDialog.
     */
    List<String> dates = new ArrayList<String>();
    /**
     * Replay in progress for the current track; null when no track is loaded or after
     * clearAllOverlay.
     */
    private DrawRouteRunnable mDrawRouteRunnable;
    private double lng;
    private App application;
    private double lat;
    private String city;
    private String addr;
    private float radius;
    /**
     * Latest device position from getCurDeviceLatlng; once set, phone location updates stop moving
     * the camera.
     */
    private LatLng mDeviceLatLng = null;
    /**
     * Serial number seen at the last onResume, used to notice a device switch; null before the
     * first resume, so the first resume triggers no reload.
     */
    private String lastSn = null;

    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main looper and all drawing it does runs on the UI thread. The replay runnable is
     * posted here too, so messages it sends are handled after the current step returns.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_DRIVED_WAY_STOP:
                    ivContral.setImageResource(R.drawable.sound_play_n);
                    break;
                case TYPE_DRIVED_WAY_PAUSE:
                    ivContral.setImageResource(R.drawable.sound_play_n);
                    break;
                case TYPE_DRIVED_WAY_PLAY:
                    ivContral.setImageResource(R.drawable.sound_stop_n);
                    break;
                // The point arrives in msg.obj from DrawRouteRunnable.run.
                case TYPE_DRIVED_WAY_ADD_POINT:
                    GpsPointInfo gpsPointInfo = (GpsPointInfo) msg.obj;
                    addPointOverlay(gpsPointInfo);
                    break;
                // msg.obj holds exactly two positions, the previous and the current point, so each
                // message adds one short polyline of width 4.
                case TYPE_DRIVED_WAY_ADD_LINE:
                    List<LatLng> points = (List<LatLng>) msg.obj;
                    OverlayOptions segmentOptions = new PolylineOptions().points(points).width(4).color(mLineColor);
                    lineOverlayList.add(baiduMap.addOverlay(segmentOptions));
                    break;

                // 定位结果
                case App.ACTION_LOCATION_CHANGE:
                    // Location updates come from the application object, which receives this
                    // handler in onCreate and drops it in onDestroy.
                    LocationInfo lacInfo = (LocationInfo) msg.obj;
                    setLocationInfo(lacInfo.lat, lacInfo.lon, lacInfo.city, lacInfo.addr, lacInfo.radius);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only the reverse geocode callback changes the UI; forward geocode results are received here
     * without any effect.
     */
    OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
        // 地理编码查询结果回调函数
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
            if (result != null) {
                if (SearchResult.ERRORNO.NO_ERROR != result.error) {
                }
            }
        }

        // Fills the address of the info window opened by showInfoWindow; the window is shown again
        // only while at least one intermediate point marker is on the map, so geocode results that
        // arrive after clearAllOverlay do nothing.
        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // 反地理编码查询结果回调函数
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR && pointOverlayList.size() > 0) {
                // Hiding first, then showing a new InfoWindow over the same view, redraws the
                // window with the new address text.
                baiduMap.hideInfoWindow();
                mAddrTv.setText(result.getAddress());
                InfoWindow mInfoWindow = new InfoWindow(mInfoWindowV, result.getLocation(), 0);
                // 显示InfoWindow
                baiduMap.showInfoWindow(mInfoWindow);
            }
        }

    };

    /**
     * Binds the map, the playback controls and the info window view, reads the replay delays,
     * then, when mAck is present, requests the recorded dates and the device position. setListener
     * runs last so the date watcher is in place before today's date is written.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivedway);
        initTitleBar();
        mapview = (MapView) findViewById(R.id.mapview);
        baiduMap = mapview.getMap();
        baiduMap.setOnMarkerClickListener(this);
        baiduMap.setOnMapClickListener(this);
        mapview.showZoomControls(false);

        // Results of mSearch arrive in listener; showInfoWindow is the only caller of
        // reverseGeoCode.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(listener);
        application = (App) getApplication();
        // From here on, location changes reach mHandler as App.ACTION_LOCATION_CHANGE messages.
        application.regestMyLocationListenerHandler(mHandler);
        mPlaybackLayout = findViewById(R.id.dw_play_layout);
        lastDayTv = (TextView) findViewById(R.id.last_day_tv);
        nextDayTv = (TextView) findViewById(R.id.next_day_tv);
        playback_time_tv = (TextView) findViewById(R.id.playback_time_tv);
        ivContral = (ImageView) findViewById(R.id.playback_contral);
        mProgressBar = (ProgressBar) findViewById(R.id.play_seek_bar);
        mProgressBar.setProgress(0);
        mSpeedBtn = (Button) findViewById(R.id.playback_speed_btn);
        mSpeedBtn.setOnClickListener(this);
        // Inflated once and reused for every info window; the three text views below are updated
        // in place before each show.
        mInfoWindowV = LayoutInflater.from(this).inflate(R.layout.infowindow_drivedway, null);
        mTimeTv = (TextView) mInfoWindowV.findViewById(R.id.info_time_tv);
        mAddrTv = (TextView) mInfoWindowV.findViewById(R.id.info_address_tv);
        mLocationTypeTv = (TextView) mInfoWindowV.findViewById(R.id.location_type_tv);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        startFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Preferences are stored as strings, so each value is converted; with no stored value the
        // defaults are 500, 1000 and 1500 ms.
        speed_height = ContextUtil
                .toInt(ConfigurationData.readSpDataString(this, "track_quick", "500"));
        speed_middle = ContextUtil.toInt(ConfigurationData.readSpDataString(this,
                "track_intermediate", "1000"));
        speed_low = ContextUtil
                .toInt(ConfigurationData.readSpDataString(this, "track_slow", "1500"));
        Log.e("app_config", "speed_height:" + speed_height + "=====" + "speed_middle:" + speed_middle + "=====" + "speed_low:" + speed_low);



        mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.history_slider_dot);
        mLineColor = Color.rgb(31, 147, 235);
        // Device head view that is rendered into a bitmap for the moving marker; the online
        // indicator is hidden since the marker shows playback only.
        vBabyIcon = LayoutInflater.from(this).inflate(R.layout.layout_device_map_headicon, null);
        ivBabyIcon = (CircleImageView) vBabyIcon.findViewById(R.id.device_head_iv);
        vBabyIcon.findViewById(R.id.device_online_iv).setVisibility(View.GONE);


        // 获取当前时间
        String todayDate = startFormat.format(new Date());
        // Formatting today as yyyy-MM-dd and parsing it back drops the time of day, so
        // todayTimeMillis is today's midnight.
        try {
            // 当前时间
            todayTimeMillis = startFormat.parse(todayDate).getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // mAck comes from BaseActivity; without it no dates or device position are requested.
        if (mAck != null) {
            getHasRecordDate(mAck.sn);
            getCurDeviceLatlng();
        }
        setListener();
    }

    /**
     * Adds the watcher before the first setText below, so the initial date already hides the
     * next-day button.
     */
    private void setListener() {
        playback_time_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An unparseable text leaves 0, which is before today, so the next-day button
                // stays visible.
                long curChooseDate = 0;
                try {
                    Date date = startFormat.parse(s.toString());
                    curChooseDate = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Compares whole days: a chosen date of today parses to the same midnight as
                // todayTimeMillis and hides the button.
                if (curChooseDate >= todayTimeMillis) {
                    nextDayTv.setVisibility(View.INVISIBLE);
                } else {
                    nextDayTv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The same Date is formatted three times, so sDate, eDate and the shown text all hold
        // today's date.
        Date date = new Date();
        eDate = startFormat.format(date);
        sDate = startFormat.format(date);
        playback_time_tv.setText(startFormat.format(date));
        playback_time_tv.setOnClickListener(this);
        lastDayTv.setOnClickListener(this);
        nextDayTv.setOnClickListener(this);
        ivContral.setOnClickListener(this);
    }

    /*
     * 设置当前位置信息
     */
    private void setLocationInfo(double lat, double lng, String city, String addr, float radius) {
        // Stores the phone's latest position and only recentres the map at zoom 17 while no device
        // position has been received.
        this.lat = lat;
        this.lng = lng;
        this.city = city;
        this.addr = addr;
        this.radius = radius;
        if (mDeviceLatLng == null) {
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
        }
    }

    /**
     * Restarts phone location and the map view; when the serial number differs from the one seen
     * last time, the recorded dates are reloaded and the previous device's track is removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        application.startLocation(false);
        mapview.onResume();
        if (mAck != null) {
            // Both conditions are needed: an empty lastSn means first resume, where onCreate has
            // already loaded the dates.
            if (!TextUtils.isEmpty(lastSn) && !lastSn.equals(mAck.sn)) {
                dates.clear();
                getHasRecordDate(mAck.sn);
                clearAllOverlay();
            }
            lastSn = mAck.sn;
        }
    }

    /**
     * Stops replay and drops its pending step so nothing draws while the activity is hidden; the
     * runnable keeps its index, so toggle resumes from the same point.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mDrawRouteRunnable != null) {
            ivContral.setImageResource(R.drawable.sound_play_n);
            mDrawRouteRunnable.stopDraw();
            mHandler.removeCallbacks(mDrawRouteRunnable);
        }
        // The dialog is dismissed here because it belongs to this activity's window.
        if (mCalendarDialog != null) {
            if (mCalendarDialog.isShowing()) {
                mCalendarDialog.dismiss();
            }
        }
        mapview.onPause();
        application.stopLocation();
    }

    /**
     * Closes the shared progress dialog, then removes overlays before the map view is destroyed,
     * since clearAllOverlay still calls into baiduMap.
     */
    @Override
    protected void onDestroy() {
        CommonHelper.closeProgress();//关闭这个Activity之前先关闭进度条
        super.onDestroy();
        clearAllOverlay();
        mSearch.destroy();
        mapview.onDestroy();
        application.unRegestMyLocationListenerHandler(mHandler);
    }


    /**
     * 发送给服务器请求行车路线
     *
     * @param sn
     * @param startTime
     * @param endTime
     */
    private void requestDriveTrack(String sn, String startTime, String endTime) {
        // Resets playback state and removes every overlay of the previous track before loading, so
        // a failed or empty response leaves an empty map. Unlike clearAllOverlay, the info window
        // is left as it is.
        mPlaybackLayout.setVisibility(View.GONE);
        mProgressBar.setProgress(0);
        // Stopping, removing callbacks and dropping the reference together ensure no step of the
        // old runnable can run against the new overlays.
        if (mDrawRouteRunnable != null) {
            mDrawRouteRunnable.stopDraw();
            mHandler.removeCallbacks(mDrawRouteRunnable);
            mDrawRouteRunnable = null;
        }
        if (startOverlay != null) {
            startOverlay.remove();
        }
        if (endMarker != null) {
            endMarker.remove();
        }
        if (mDeviceMarker != null) {
            mDeviceMarker.remove();
        }
        for (Overlay overlay : lineOverlayList) {
            overlay.remove();
        }
        lineOverlayList.clear();
        for (Overlay overlay : pointOverlayList) {
            overlay.remove();
        }
        pointOverlayList.clear();
        // The progress dialog is closed at the start of the callback, whatever the outcome.
        CommonHelper.showProgress(this, getString(R.string.isLoading));
        // startTime and endTime are yyyy-MM-dd strings; callers pass the same day for both, giving
        // a range from that day's 00:00:00 to 23:59:59.
        NetWorkManager.getInstance().findTrackHis(sn, startTime + START_TIME, endTime + END_TIME, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                // Outcomes: no data or an unparseable reply shows a load failure, a non-zero
                // resultCode shows the server message, an empty point list shows a no-route
                // notice, and only a non-empty list is drawn.
                if (data == null) {
                    Toast.makeText(DrivedWayActivity.this, R.string.df_load_fail, Toast.LENGTH_SHORT).show();
                } else {
                    DrivingTrackPointsAck driveTrackPointsAck = HttpResultParser.paserDrivingTrackPoint(new String(
                            data));
                    if (driveTrackPointsAck != null) {
                        if (driveTrackPointsAck.resultCode == 0) {
                            List<GpsPointInfo> drivingTrackPoints = driveTrackPointsAck.driveTrackPoints;
                            if (drivingTrackPoints != null && drivingTrackPoints.size() > 0) {
                                mPlaybackLayout.setVisibility(View.VISIBLE);
                                Log.d(TAG, "过滤前size=" + drivingTrackPoints.size());
                                // The list is non-empty here and filterTrackData keeps at least
                                // one point, so drawTrackWalk can read the first element.
                                drawTrackWalk(filterTrackData(drivingTrackPoints));
                                if (mCalendarDialog != null)
                                    mCalendarDialog.dismiss();
                            } else {
                                // 无行车路线
                                Toast.makeText(DrivedWayActivity.this, R.string.df_no_drived_way, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else {
                            // 请求失败
                            Toast.makeText(DrivedWayActivity.this, driveTrackPointsAck.mMsg, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        // 加载失败
                        Toast.makeText(DrivedWayActivity.this, R.string.df_load_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * 同经纬度过滤数据，连续相同的点只保留最后一个
     *
     * @param points
     * @return
     */
    private List<GpsPointInfo> filterTrackData(List<GpsPointInfo> points) {

        // An empty input returns an empty list; any non-empty input returns at least one point,
        // and the first point of each run of equal positions is replaced by the last one of that
        // run.
        List<GpsPointInfo> distancelist = new ArrayList<GpsPointInfo>();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                distancelist.add(points.get(i));
            } else {
                GpsPointInfo lastPoint = points.get(i - 1);
                GpsPointInfo curPoint = points.get(i);
                // Positions are compared with exact double equality, so points that differ in the
                // last digit are both kept. Example: positions A, A, B give [second A, B].
                if (lastPoint.lat == curPoint.lat && lastPoint.lng == curPoint.lng) {
                    if (lastPoint.lat == curPoint.lat && lastPoint.lng == curPoint.lng) {
                        // 同经纬度，用后一个点替换前一个点
                        distancelist.remove(distancelist.size() - 1);
                        distancelist.add(curPoint);
                    }

                } else {
                    distancelist.add(curPoint);
                }

            }
        }
        // The kept points keep their original order and objects, so each keeps its own gpstime and
        // locationType.
        return distancelist;
    }

    /**
     * 按时间间隔过滤行驶点
     *
     * @return
     */
    private List<GpsPointInfo> filterTrackDataByTimeInterval(List<GpsPointInfo> points) {
        // Thins points by time gap, measured from an anchor point to the next point; gpstime must
        // be in the yyyyMMddHHmmss form.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        List<GpsPointInfo> tempList = new ArrayList<GpsPointInfo>();
        // A single point is returned as is; an empty list skips the loop and returns an empty
        // list.
        if (points.size() == 1) {
            tempList.add(points.get(0));
        } else {
            int length = points.size();
            // index is the anchor compared with the point after i; it starts at the first point,
            // which is always kept.
            int index = 0;
            for (int i = 0; i < length; i++) {
                if (i == 0) {
                    tempList.add(points.get(i));
                }
                if (i + 1 < length) {
                    // The point after i is the candidate; the loop's last pass has no candidate
                    // and adds nothing.
                    GpsPointInfo firstPoint = points.get(index);
                    GpsPointInfo secoundPoint = points.get(i + 1);
                    try {
                        Date firstDate = format.parse(firstPoint.gpstime);
                        long firstInterval = firstDate.getTime();
                        Date secoundDate = format.parse(secoundPoint.gpstime);
                        long secoundInterval = secoundDate.getTime();
                        long interval = secoundInterval - firstInterval;
                        // Over 30 minutes, the candidate is kept and flagged, marking a long gap
                        // before it; from 1 to 30 minutes it is kept unflagged; either way it
                        // becomes the new anchor.
                        if (interval > 30 * 60 * 1000) {
                            secoundPoint.flag = true;
                            tempList.add(secoundPoint);
                            index = i + 1;
                        } else if (interval <= 30 * 60 * 1000 && interval > 60 * 1000) {
                            tempList.add(secoundPoint);
                            index = i + 1;
                        } else {
                            index = i;
                        }

                    } catch (ParseException e) {
                        // A pair whose time cannot be parsed adds nothing and leaves the anchor
                        // where it was.
                        e.printStackTrace();
                    }
                }
            }
        }
        return tempList;
    }

    /**
     * 按距离过滤坐标点
     *
     * @param points
     * @return
     */
    private List<GpsPointInfo> filterTrackDataByDistance(List<GpsPointInfo> points) {
        // Thins points by distance the same way the time filter does, keeping a candidate only
        // when it lies more than 50 m from the anchor.
        List<GpsPointInfo> tempList = new ArrayList<GpsPointInfo>();
        if (points.size() == 1) {
            tempList.add(points.get(0));
        } else {
            int length = points.size();
            // index starts at the first point, which is always kept; a single point is returned as
            // is and an empty list gives an empty list.
            int index = 0;
            for (int i = 0; i < length; i++) {
                if (i == 0) {
                    tempList.add(points.get(i));
                }
                if (i + 1 < length) {
                    GpsPointInfo firstPoint = points.get(index);
                    GpsPointInfo secoundPoint = points.get(i + 1);
                    if (distanceBetween(firstPoint.lat, firstPoint.lng, secoundPoint.lat, secoundPoint.lng) > 50) {
                        tempList.add(secoundPoint);
                        index = i + 1;
                    } else {
                        // A dropped candidate moves the anchor to the point at i, so the next
                        // comparison is made from the point just before the new candidate.
                        index = i;
                    }
                }
            }
        }
        return tempList;
    }

    /**
     * 两点间的距离(单位：米)
     */
    private double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        // 角度转弧度
        double dd = 0.017453292519943295;
        // x holds latitudes and y longitudes, both in radians.
        double x1 = lat1 * dd;
        double x2 = lat2 * dd;
        double y1 = lng1 * dd;
        double y2 = lng2 * dd;
        // Radius in metres, so the result is in metres.
        double R = 6.371004E06; // 地球半径
        // The square root is the chord between the two points on a unit sphere, and
        // 2*asin(chord/2) turns it into the central angle; times R gives the great-circle length.
        // Example: two equator points 0.001 degrees of longitude apart give about 111 m.
        return 2.0 * R * Math.asin(Math.sqrt(2.0 - 2.0 * Math.cos(x1) * Math.cos(x2) * Math.cos(y1 - y2)
                - 2.0 * Math.sin(x1) * Math.sin(x2)) / 2.0);
    }

    /**
     * 画行车路线
     *
     * @param points
     */
    protected void drawTrackWalk(List<GpsPointInfo> points) {
        // Requires a non-empty list. Adds start and end markers carrying time and location-type
        // extras, places the device marker on the start, starts loading the head icon and then
        // starts replay from the first point.
        if (baiduMap != null) {
            // One progress unit per point; the replay sets progress to the number of points drawn,
            // so progress equals max exactly when the last point has been reached.
            mProgressBar.setMax(points.size());
            mPlaybackLayout.setVisibility(View.VISIBLE);
            // The first point gives the start marker and the initial device position.
            GpsPointInfo gpi = points.get(0);
            Bundle extraBundle = new Bundle();
            extraBundle.putString(POINT_TIME, gpi.gpstime);
            extraBundle.putInt(LOCATION_TYPE, gpi.locationType);
            LatLng startLl = new LatLng(gpi.lat, gpi.lng);

            OverlayOptions startOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.point_start_b)).position(startLl)
                    .extraInfo(extraBundle);
            startOverlay = baiduMap.addOverlay(startOptions);

            // With a single point the end marker uses the same point and sits on the start marker.
            if (points.size() > 1) {
                gpi = points.get(points.size() - 1);
            }
            Bundle endExtraBundle = new Bundle();
            endExtraBundle.putString(POINT_TIME, gpi.gpstime);
            endExtraBundle.putInt(LOCATION_TYPE, gpi.locationType);
            LatLng endLl = new LatLng(gpi.lat, gpi.lng);
            OverlayOptions endOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.point_end_b)).position(endLl)
                    .extraInfo(endExtraBundle);
            endMarker = (Marker) baiduMap.addOverlay(endOptions);

            // The anchor lifts the icon so the lower part of the head view sits on the position.
            deviceOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromView(vBabyIcon)).position(startLl)
                    .anchor(0.5f, 0.75f);


            mDeviceMarker = (Marker) baiduMap.addOverlay(deviceOptions);

            // The marker icon is a bitmap taken from vBabyIcon, so after the image view changes
            // the icon must be rendered again with fromView for the marker to show it.
            BitmapCacheManager.getInstance(this).loadImage(CurDeviceInfo.getInstance().getHeadIconPath(),
                    new BitmapCacheManager.RetrieveBitmapListener() {
                        @Override
                        public void onBitmapRetrieve(Bitmap bitmap, String path) {
                            if (bitmap != null) {
                                ivBabyIcon.setImageBitmap(bitmap);
                            } else {
                                // Without a loaded image, sex 1 gets the boy icon and every other
                                // value the girl icon.
                                if (CurDeviceInfo.getInstance().getSex() == 1)
                                    ivBabyIcon.setImageResource(R.drawable.ic_boy);
                                else
                                    ivBabyIcon.setImageResource(R.drawable.ic_girl);
                            }
                            // Without a held marker, a new one is created at the start position,
                            // not where replay has moved to.
                            if (mDeviceMarker != null) {
                                mDeviceMarker.setIcon(BitmapDescriptorFactory.fromView(vBabyIcon));
                            } else {
                                deviceOptions = new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromView(vBabyIcon)).position(startLl)
                                        .anchor(0.5f, 0.75f);
                                mDeviceMarker = (Marker) baiduMap.addOverlay(deviceOptions);
                            }
                        }
                    });


            // Zoom 17 on the start point; later steps only pan and keep the zoom.
            MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLngZoom(startLl, 17);
            try {
                baiduMap.animateMapStatus(statusUpdate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted without delay, so the first step runs as soon as the main looper is free and
            // replay starts without a press of play.
            mDrawRouteRunnable = new DrawRouteRunnable(points);
            mHandler.post(mDrawRouteRunnable);

            ivContral.setImageResource(R.drawable.sound_stop_n);
        }
    }

    /**
     * add point overlay
     *
     * @param info
     */
    private void addPointOverlay(GpsPointInfo info) {
        // Intermediate markers carry the same extras as the start and end markers, so tapping any
        // of them opens an info window.
        Bundle bundle = new Bundle();
        bundle.putString(POINT_TIME, info.gpstime);
        bundle.putInt(LOCATION_TYPE, info.locationType);

        LatLng latLng = new LatLng(info.lat, info.lng);
        MarkerOptions option = new MarkerOptions().position(latLng).icon(mBitmapDescriptor).extraInfo(bundle)
                .anchor(0.5f, 0.5f);
        pointOverlayList.add(baiduMap.addOverlay(option));
    }

    /**
     * 逐点回放轨迹，未到最后一点时按 speed 毫秒延迟再次执行
     */
    class DrawRouteRunnable implements Runnable {

        /**
         * Points of the track in replay order; the list is read but never changed.
         */
        private List<GpsPointInfo> mPoints;
        /**
         * True from the start of run until stopDraw; the speed button and toggle use it to decide
         * whether to post the runnable again.
         */
        private boolean isPlay = false;
        /**
         * Starts at the middle delay, read when the runnable is built, so a new track always
         * begins at the middle speed.
         */
        private long speed = speed_middle;
        /**
         * Index of the next point to draw; it ends equal to mPoints.size() after the last step.
         */
        int i = 0;

        public DrawRouteRunnable(List<GpsPointInfo> points) {
            mPoints = points;
        }

        public boolean isPlaying() {
            return isPlay;
        }

        /**
         * Only clears the flag; callers must also remove the pending callback, or the next
         * scheduled step still runs and sets the flag again.
         */
        public void stopDraw() {
            isPlay = false;
        }

        public void setSpeed(long speed) {
            this.speed = speed;
        }

        public long getSpeed() {
            return speed;
        }

        /**
         * Used to rewind to 0; no bounds check, so callers pass an index within the list.
         */
        public void setProgress(int index) {
            if (mPoints != null)
                i = index;
        }

        @Override
        public void run() {
            // Draws the point at index i and schedules the next step. Example with three points:
            // step 1 moves the marker to point 0; step 2 adds segment 0 to 1 and a point marker at
            // 1; step 3 adds segment 1 to 2 but no marker, then sends STOP.
            isPlay = true;

            // A new list is built each step because the list object travels in the message and is
            // read later by the handler.
            final List<LatLng> points = new ArrayList<LatLng>();
            // When i is already at the end nothing is drawn, and the check below sends STOP at
            // once.
            if (i < mPoints.size()) {
                mHandler.sendEmptyMessage(TYPE_DRIVED_WAY_PLAY);
                final LatLng end = new LatLng(mPoints.get(i).lat, mPoints.get(i).lng);
                // The first point has no previous point, so no segment is drawn for it.
                if (i > 0) {
                    points.clear();
                    GpsPointInfo info = mPoints.get(i - 1);
                    points.add(new LatLng(info.lat, info.lng));
                    GpsPointInfo curInfo = mPoints.get(i);
                    points.add(new LatLng(curInfo.lat, curInfo.lng));
                    Message msg = mHandler.obtainMessage();
                    msg.what = TYPE_DRIVED_WAY_ADD_LINE;
                    msg.obj = points;
                    mHandler.sendMessage(msg);
                }

                // Start and end already have their own markers, so only inner points get the small
                // dot.
                if (i != 0 && i != mPoints.size() - 1) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TYPE_DRIVED_WAY_ADD_POINT;
                    msg.obj = mPoints.get(i);
                    mHandler.sendMessage(msg);
                }
                // Incremented before the UI block so the progress shown counts the point just
                // drawn.
                i++;

                // run executes on the main looper through mHandler, so this block runs right away,
                // after i has been incremented.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceMarker != null) {
                            mDeviceMarker.setPosition(end);
                        }
                        if (baiduMap != null) {
                            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(end));
                        }
                        // Reads i at run time, after the increment, so the bar shows the number of
                        // points drawn.
                        mProgressBar.setProgress(i);
                    }
                });
            }
            // After the last point the icon goes back to play and the flag clears; the index stays
            // at the end so toggle can detect a finished replay.
            if (i >= mPoints.size()) {
                mHandler.sendEmptyMessage(TYPE_DRIVED_WAY_STOP);
                stopDraw();
            } else {
                // Each later step waits the current speed delay; changing speed only affects steps
                // posted after the change.
                mHandler.postDelayed(this, speed);
            }
        }
    }

    /**
     * Routes the date, day-step, play and speed controls. Day steps act on the open calendar when
     * it is showing and load a track directly otherwise.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.last_day_tv:
                if (mCalendarDialog != null && mCalendarDialog.isShowing())
                    mCalendarDialog.chooseLastDay();
                else
                    chooseDay(-1);
                break;
            case R.id.next_day_tv:
                if (mCalendarDialog != null && mCalendarDialog.isShowing())
                    mCalendarDialog.chooseNextDay();
                else
                    chooseDay(1);
                break;
            // The date text toggles the calendar: a tap while it is showing closes it, otherwise a
            // new dialog opens on the displayed date with the recorded dates marked.
            case R.id.playback_time_tv:
                if (mCalendarDialog != null && mCalendarDialog.isShowing()) {
                    mCalendarDialog.dismiss();
                } else {
                    // dates 为有记录的日期
                    mCalendarDialog = new CalendarDialog(this, playback_time_tv, dates, this);
                    mCalendarDialog.showCustomDate(playback_time_tv.getText().toString());
                }
                break;
            case R.id.playback_contral:
                toggle();
                break;
            // Cycles the step delay from high to middle to low and back to high; a delay equal to
            // none of the three leaves it unchanged.
            case R.id.playback_speed_btn:
                if (mDrawRouteRunnable != null) {
                    // The pending step is removed so the new delay applies at once; a playing
                    // replay is reposted without delay, so one step runs immediately.
                    mHandler.removeCallbacks(mDrawRouteRunnable);
                    if (mDrawRouteRunnable.getSpeed() == speed_height) {
                        mDrawRouteRunnable.setSpeed(speed_middle);
                        mSpeedBtn.setBackgroundResource(R.drawable.btn_speed_2x);
                    } else if (mDrawRouteRunnable.getSpeed() == speed_middle) {
                        mDrawRouteRunnable.setSpeed(speed_low);
                        mSpeedBtn.setBackgroundResource(R.drawable.btn_speed_1x);
                    } else if (mDrawRouteRunnable.getSpeed() == speed_low) {
                        mDrawRouteRunnable.setSpeed(speed_height);
                        mSpeedBtn.setBackgroundResource(R.drawable.btn_speed_3x);
                    }
                    if (mDrawRouteRunnable.isPlaying()) {
                        mHandler.post(mDrawRouteRunnable);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the displayed date by dayOffset days and loads that day's track; an empty or
     * unparseable text falls back to the current date.
     */
    private void chooseDay(int dayOffset) {
        String curDate = playback_time_tv.getText().toString();
        Calendar cal = Calendar.getInstance();
        Date date = null;
        if (TextUtils.isEmpty(curDate))
            date = cal.getTime();
        else {
            try {
                date = startFormat.parse(curDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (date == null)
            date = cal.getTime();
        cal.setTime(date);
        // Calendar.add carries over month ends, so stepping forward from the last day of a month
        // gives the first day of the next.
        cal.add(Calendar.DAY_OF_MONTH, dayOffset);
        String newDate = startFormat.format(cal.getTime());
        playback_time_tv.setText(newDate);
        // The same day is used as start and end, so the request covers that one day.
        requestDriveTrack(mAck.sn, newDate, newDate);
    }

    /**
     * Shows the first day of the month the calendar moved to, with the month zero-padded: year Y
     * and month 3 give Y-03-01. Setting the text runs the date watcher but loads no track.
     */
    @Override
    public void onDateChange(int year, int month) {
        StringBuilder date = new StringBuilder();
        date.append(year);
        date.append("-");
        if (String.valueOf(month).length() == 1) {
            date.append(0);
        }
        date.append(month);
        date.append("-");
        date.append("01");
        playback_time_tv.setText(date.toString());

    }

    /**
     * A chosen date is shown and loaded; an empty choice loads the range from sDate to eDate, both
     * today's date.
     */
    @Override
    public void onEnter(String curChooseDate) {
        if (mAck != null) {
            if (!TextUtils.isEmpty(curChooseDate)) {
                playback_time_tv.setText(curChooseDate);
                requestDriveTrack(mAck.sn, curChooseDate, curChooseDate);
            } else {
                requestDriveTrack(mAck.sn, sDate, eDate);
            }
        }
    }


    /**
     * 控制播放暂停
     */
    public void toggle() {
        // Pauses a running replay, or resumes one; does nothing before any track is drawn.
        if (mDrawRouteRunnable != null) {
            if (mDrawRouteRunnable.isPlaying()) {
                ivContral.setImageResource(R.drawable.sound_play_n);
                mDrawRouteRunnable.stopDraw();
                mHandler.removeCallbacks(mDrawRouteRunnable);
            } else {
                // Hidden so an open info window is not left on the map while the device marker
                // moves on.
                baiduMap.hideInfoWindow();
                ivContral.setImageResource(R.drawable.sound_stop_n);
                // A finished replay has progress equal to max, so play restarts from the first
                // point; otherwise it continues from the stored index.
                if (mProgressBar.getProgress() == mProgressBar.getMax()) {
                    mDrawRouteRunnable.setProgress(0);
                }
                mHandler.post(mDrawRouteRunnable);
            }
        }
    }

    /**
     * 是否再播放
     *
     * @return
     */
    public boolean isPlaying() {
        // False when no track is loaded.
        if (mDrawRouteRunnable != null) {
            return mDrawRouteRunnable.isPlaying();
        }
        return false;
    }

    /**
     * 显示infowindow
     *
     * @param gpsTime
     * @param locationType
     * @param ll
     */
    private void showInfoWindow(String gpsTime, int locationType, LatLng ll) {
        // Opens the info window at once with the time and location type, shows a loading text for
        // the address, and starts a reverse geocode whose result fills the address later in
        // listener.
        try {
            mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
            // 获得日期
            String time = null;
            // gpstime is parsed as yyyyMMddHHmmss and shown as yyyy-MM-dd HH:mm; a parse failure
            // leaves time null.
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = format.parse(gpsTime);
                SimpleDateFormat formatOut = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                time = formatOut.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            baiduMap.hideInfoWindow();
            mTimeTv.setText(time);
            // Defaults to the LBS label, so an unknown type code is shown as LBS.
            int locationTypeId = R.string.lbs_location;
            switch (locationType) {
                case LBS_TYPE:
                    locationTypeId = R.string.lbs_location;
                    break;
                case GPS_TYPE:
                    locationTypeId = R.string.gps_location;
                    break;
                case WIFI_TYPE:
                    locationTypeId = R.string.wifi_location;
                    break;
                default:
                    break;
            }
            mLocationTypeTv.setText(locationTypeId);
            // Placeholder until onGetReverseGeoCodeResult sets the address.
            mAddrTv.setText(R.string.isLoading);
            InfoWindow mInfoWindow = new InfoWindow(mInfoWindowV, ll, 0);
            // 显示InfoWindow
            baiduMap.showInfoWindow(mInfoWindow);
        } catch (Exception e) {
            Log.e(TAG, "当GeoCoder 已经被销毁时，还调用此方法会导致异常!");
        }
    }

    /**
     * 清除所有覆盖物
     */
    private void clearAllOverlay() {
        // Resets progress, hides the controls and the info window, stops and drops the replay, and
        // removes every marker and line; used on device switch and in onDestroy.
        mProgressBar.setProgress(0);
        mPlaybackLayout.setVisibility(View.GONE);
        baiduMap.hideInfoWindow();
        if (mDrawRouteRunnable != null) {
            mDrawRouteRunnable.stopDraw();
            // The index is reset too, though the reference is dropped right after and the next
            // track builds a new runnable.
            mDrawRouteRunnable.setProgress(0);
            mHandler.removeCallbacks(mDrawRouteRunnable);
            mDrawRouteRunnable = null;
        }
        if (startOverlay != null) {
            startOverlay.remove();
        }
        if (endMarker != null) {
            endMarker.remove();
        }
        if (mDeviceMarker != null) {
            mDeviceMarker.remove();
        }
        for (Overlay overlay : lineOverlayList) {
            overlay.remove();
        }
        lineOverlayList.clear();
        for (Overlay overlay : pointOverlayList) {
            overlay.remove();
        }
        pointOverlayList.clear();
    }

    // 监听点点击
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Every tapped marker is centred; only markers with extras, which are the start, end and
        // point markers, open an info window, while the device marker carries none.
        Bundle bundle = marker.getExtraInfo();

        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(marker.getPosition()));

        if (bundle != null) {
            String gpsTime = bundle.getString(POINT_TIME);
            int locationType = bundle.getInt(LOCATION_TYPE);
            showInfoWindow(gpsTime, locationType, marker.getPosition());
        }

        return false;
    }

    /**
     * Asks the server which dates have records for the serial number; the list keeps each
     * non-empty uploadtime from the data array.
     */
    private void getHasRecordDate(String sn) {
        NetWorkManager.getInstance().getDataCurrent(sn, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                try {
                    if (data != null) {
                        JSONObject jo = new JSONObject(new String(data));
                        // retCode is read as a string and compared with "0"; a reply without it
                        // throws JSONException and leaves dates untouched.
                        String retCode = jo.getString("retCode");
                        // Cleared for any parsed reply, so a non-zero retCode leaves the calendar
                        // with no marked dates.
                        dates.clear();
                        if ("0".equals(retCode)) {
                            JSONArray array = jo.getJSONArray("data");
                            if (array != null) {

                                for (int i = 0; i < array.length(); i++) {
                                    String uploadTime = array.getJSONObject(i).optString("uploadtime");
                                    if (!TextUtils.isEmpty(uploadTime)) {
                                        dates.add(uploadTime);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the device's latest point and centres the map on it at zoom 17; from then on
     * setLocationInfo no longer moves the camera.
     */
    private void getCurDeviceLatlng() {
        NetWorkManager.getInstance().queryDriveTrack(mAck.sn, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    DrivingTrackPointsAck info = HttpResultParser.paserDrivingTrackPoint(new String(data));
                    if (info != null && info.driveTrackPoints != null && info.driveTrackPoints.size() > 0) {
                        // The first element of the reply is taken as the device's current
                        // position.
                        GpsPointInfo lastPointInfo = info.driveTrackPoints.get(0);
                        mDeviceLatLng = new LatLng(lastPointInfo.lat, lastPointInfo.lng);
                        if (baiduMap != null) {
                            if (mDeviceLatLng != null) {
                                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(mDeviceLatLng, 17));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A tap on empty map closes any open info window.
     */
    @Override
    public void onMapClick(LatLng arg0) {
        baiduMap.hideInfoWindow();
    }

    /**
     * POI taps are left to the map's default handling.
     */
    @Override
    public boolean onMapPoiClick(MapPoi arg0) {
        return false;
    }


    /**
     * Sets the title text and makes the back button finish this activity, which leads through
     * onPause and onDestroy cleanup.
     */
    private void initTitleBar() {
        TextView name_tv = (TextView) findViewById(R.id.title_tv);
        name_tv.setText(R.string.motion_playback);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }

        });

    }

}
