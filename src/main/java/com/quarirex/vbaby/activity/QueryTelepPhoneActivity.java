/*
 * Keeps a chat-style log of phone-balance and data-usage queries for the current device. On start
 * it loads saved entries for mAck from QueryPhoneDBOpener into the list shared with QueryAdapter
 * and scrolls to the newest one. Each button press stores a sent entry in the database and the
 * list, then queries the server through NetWorkManager. The reply sets the sent entry's
 * uploadstatus to 1 or 2 in memory and in the database, and appends either the server's first
 * result or a failure message as a received entry. Each change ends with notifyDataSetChanged and
 * a scroll to the last row.
 */
package com.quarirex.vbaby.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.QueryAdapter;
import com.quarirex.vbaby.database.QueryPhoneDBOpener;
import com.quarirex.vbaby.entity.QueryPhoneBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTelepPhoneActivity extends BaseActivity implements View.OnClickListener{

    private QueryAdapter mAdapter;
    private ListView mListView;
    /**
     * Passed by reference to QueryAdapter, so every change to it must be followed by
     * mAdapter.notifyDataSetChanged.
     */
    private List<QueryPhoneBean> list = new ArrayList<QueryPhoneBean>();
    /**
     * Gives the time of every entry, both sent entries and received ones.
     */
    private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_telephone);
        initTitleBar();
        // Must come before initData, which uses mAdapter and mListView.
        initView();
        setListener();
        initData();
    }

    private void initData() {
        List<QueryPhoneBean> tempList =QueryPhoneDBOpener.getInstance(this).queryAll(mAck);
        // A null or empty result leaves the list and adapter untouched.
        if (tempList != null && tempList.size() > 0) {
            list.clear();
            for(QueryPhoneBean queryPhoneBean:tempList){
                list.add(queryPhoneBean);
            }
            mAdapter.notifyDataSetChanged();
            // Scrolls to list.size() - 1, the newest entry.
            mListView.setSelection(list.size() - 1);
        }
    }

    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(getString(R.string.query_phone_flow));
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setListener() {
        findViewById(R.id.btn_queryfl).setOnClickListener(this);
        findViewById(R.id.btn_querytl).setOnClickListener(this);
    }

    private void initView() {
        mListView = (ListView)findViewById(R.id.lv);
        mAdapter = new QueryAdapter(this, list);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // btn_querytl sends type "1" (phone charge) and btn_queryfl sends "2" (flow charge);
            // the same string goes to the server and picks the labels.
            case R.id.btn_querytl:
                queryCharge("1");
                break;

            case R.id.btn_queryfl:
                queryCharge("2");
                break;

            default:
                break;
        }
    }


    /**
     * The sent entry is stored with uploadstatus 0 and shown before the request goes out; its
     * rowId is kept final so the callback can update that same row.
     */
    private void queryCharge(final String type) {
        final QueryPhoneBean bean = new QueryPhoneBean();
        bean.receivecontent = "1".equals(type) ? getString(R.string.phone_charge) : getString(R.string.flow_charge);
        bean.text_type = QueryPhoneBean.SEND_TEXT;
        Date date=new Date();
        bean.time=sdf.format(date);
        bean.uploadstatus=0;
        bean.sn=mAck.sn;
        bean.userid=new StringBuilder().append(mAck.userId).toString();
        final int rowId = QueryPhoneDBOpener.getInstance(QueryTelepPhoneActivity.this).insertQueryPhone(bean);
        bean.rowId=rowId;
        Log.d("taxi", bean.receivecontent+"--->插入时的rowId:"+bean.rowId);
        list.add(bean);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(list.size() - 1);
        NetWorkManager.getInstance().checkFlowByHttp(mAck.sn, String.valueOf(mAck.userId), type, mAck.mobileNo, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        // retCode is read as a string and compared with "0"; if the key is
                        // missing, getString throws and the catch marks the query failed.
                        String retCode = jo.getString("retCode");
                        String message = jo.optString("message", getString(R.string.request_error));
                        if("0".equals(retCode)) {
                            bean.uploadstatus=1;
                            QueryPhoneDBOpener.getInstance(QueryTelepPhoneActivity.this).updateQueryBean(rowId, 1);
                            // Only the first parsed item is shown; a non-empty list whose first
                            // item is null adds nothing, yet the sent entry stays at status 1.
                            List<QueryPhoneBean> tempList =HttpResultParser.parseQueryPhone(jo.getString("data"));
                            if (tempList != null && tempList.size() > 0) {
                                // This bean shadows the sent entry; its content and identifiers
                                // come from the parser, and only type, time and status are set
                                // here.
                                QueryPhoneBean bean = tempList.get(0);
                                if (bean != null) {
                                    bean.text_type=QueryPhoneBean.RECEIVER_TEXT;
                                    Date date=new Date();
                                    bean.time=sdf.format(date);
                                    bean.uploadstatus=1;
                                    // Shadows the outer rowId, so the sent entry's row is not
                                    // touched here.
                                    int rowId=QueryPhoneDBOpener.getInstance(QueryTelepPhoneActivity.this).insertQueryPhone(bean);
                                    bean.rowId=rowId;
                                    list.add(bean);
                                }
                            } else {
                                addFailBean(type);
                            }
                        }else{
                            // On a non-zero retCode the failure entry is added, the sent row is
                            // set to 2, and the server's message, or the generic error text, is
                            // toasted.
                            addFailBean(type);
                            bean.uploadstatus=2;
                            QueryPhoneDBOpener.getInstance(QueryTelepPhoneActivity.this).updateQueryBean(rowId, 2);
                            ToastUtils.showShort(QueryTelepPhoneActivity.this,message);
                        }
                    } catch (JSONException e) {
                        // Any JSON error counts as a failed query for both the sent row and the
                        // display.
                        e.printStackTrace();
                        bean.uploadstatus=2;
                        QueryPhoneDBOpener.getInstance(QueryTelepPhoneActivity.this).updateQueryBean(rowId, 2);
                        addFailBean(type);
                    }
                } else {
                    bean.uploadstatus=2;
                    QueryPhoneDBOpener.getInstance(QueryTelepPhoneActivity.this).updateQueryBean(rowId, 2);
                    addFailBean(type);
                }
                // Runs on every path, so the list redraws with whatever the reply added and
                // scrolls to the end.
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(list.size() - 1);
            }
            // Adds a received entry whose text names the query type; it is stored with
            // uploadstatus 1 and inserted into the database, so initData shows it again later.
            private void addFailBean(String type){
                QueryPhoneBean receiveBean=new QueryPhoneBean();
                receiveBean.text_type = QueryPhoneBean.RECEIVER_TEXT;
                Date date=new Date();
                receiveBean.time=sdf.format(date);
                receiveBean.uploadstatus=1;
                receiveBean.sn=mAck.sn;
                receiveBean.userid=String.valueOf(mAck.userId);
                String s=("1".equals(type) ? getString(R.string.phone_charge) : getString(R.string.flow_charge));
                receiveBean.receivecontent = getString(R.string.query_phone_flow_fail,s);
                int rowID=QueryPhoneDBOpener.getInstance(QueryTelepPhoneActivity.this).insertQueryPhone(receiveBean);
                receiveBean.rowId=rowID;
                list.add(receiveBean);
            }
        });
    }

    class QueryTelephoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
