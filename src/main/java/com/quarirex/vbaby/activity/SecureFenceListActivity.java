/*
 * Shows the safe areas stored on the server for the bound device sn and lets the user add, edit
 * and delete them. initFence fills fenceList from a search request, and SucureFenceAdapter draws
 * each FenceInfo and wires the per-row delete, delete-all and edit buttons. Adding and editing
 * both open AddFenceActivity with a FenceBaseInfo stored under BASE_CHAGE_INFO, and new fences
 * carry the default id, radius and type. Any RESULT_OK return reloads the list. Deletes send one
 * request per fence and remove the entry once the server answers with retCode 0.
 */
package com.quarirex.vbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.FenceAck;
import com.quarirex.vbaby.entity.FenceBaseInfo;
import com.quarirex.vbaby.entity.FenceInfo;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.DensityUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安全区域
 * 
 */
public class SecureFenceListActivity extends BaseActivity {
    /**
     * Extra key under which a FenceBaseInfo is put into the intent for AddFenceActivity, for both
     * new and existing fences.
     */
    public static final String BASE_CHAGE_INFO = "base_change_info";
    
    /**
     * Id given to an unsaved fence. The single-delete button ignores rows that still carry it.
     */
    protected static final int DEFAULT_FENCEID = -1;
    
    protected static final int DEFAULT_MINDTYPE = 0;
    
    /**
     * Radius preset on a new fence before the editor opens.
     */
    protected static final int DEFAULT_RADIUS = 300;
    
    private List<FenceInfo> fenceList = new ArrayList<FenceInfo>();
    
    private SwipeListView mSwipeListView;
    
    private SucureFenceAdapter mAdapter;
    
    private Button btnAddFence;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_fence_list);
        initTitleBar();
        btnAddFence = fView(R.id.add_fence_btn);
        btnAddFence.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecureFenceListActivity.this, AddFenceActivity.class);
                // A new fence starts with fenceId -1, radius 300 and mindType 0. Only the base
                // info is passed, not a FenceInfo.
                FenceBaseInfo info = new FenceBaseInfo();
                info.fenceId = DEFAULT_FENCEID;
                info.radius = DEFAULT_RADIUS;
                info.mindType = DEFAULT_MINDTYPE;
                intent.putExtra(BASE_CHAGE_INFO, info);
                startActivityForResult(intent, 1);
            }
        });
        TextView tvEmpty = fView(R.id.id_nodata);
        
        mSwipeListView = (SwipeListView) fView(R.id.id_swipelistview);
        mSwipeListView.setEmptyView(tvEmpty);
        // The offset is the screen width less 90 dp in pixels, the same as in the reminder list.
        int px = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
        mSwipeListView.setOffsetLeft(px);
        mAdapter = new SucureFenceAdapter();
        mSwipeListView.setAdapter(mAdapter);
        
        /**
         * 从服务器端获取安全区域
         */
        initFence();
    }
    
    /**
     * With no sn bound, a toast is shown, no request is sent and fenceList keeps its contents.
     * Otherwise a retCode of 0 replaces the list, leaving it empty when the data is null or empty.
     * Other codes and a null body keep the old entries. The adapter is notified after every reply.
     */
    private void initFence() {
        if (TextUtils.isEmpty(mAck.sn)) {
            ToastUtils.showLong(SecureFenceListActivity.this, R.string.unbind_device);
        }
        else {
            NetWorkManager.getInstance().searchFence(mAck.sn, new NetResult() {
                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    if (null != data) {
                        FenceAck ack = HttpResultParser.paserSearchFence(new String(data));
                        if (ack.retCode == 0) {
                            List<FenceInfo> list = ack.data;
                            fenceList.clear();
                            if (list != null && list.size() > 0) {
                                fenceList.addAll(list);
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    protected void delAllFence() {
        // Walks a copy of fenceList because each delete callback removes its bean from fenceList.
        // One request, with its own progress dialog, is started for each fence, and no fenceId
        // check is made here, unlike the row's delete button.
        for (FenceInfo bean : new ArrayList<FenceInfo>(fenceList)) {
            delSucureFence(mAck, bean);
        }
    }
    
    private void delSucureFence(final UserBean ack, final FenceInfo bean) {
        // Shows progress and asks the server to delete the fence by the user's id, the fence id
        // and the device sn, then closes progress as soon as any reply arrives. On retCode "0" the
        // bean is removed and the adapter is set again to redraw the list. Other codes, bad JSON
        // and a null body only show a failure toast.
        CommonHelper.showProgress(SecureFenceListActivity.this, getString(R.string.fs_deling_area));
        NetWorkManager.getInstance().deleteFence(ack.userId, bean.baseInfo.fenceId, ack.sn, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    JSONObject jo;
                    try {
                        jo = new JSONObject(new String(data));
                        if (jo != null) {
                            String retCode = jo.getString("retCode");
                            if ("0".equals(retCode)) {
                                ToastUtils.showLong(SecureFenceListActivity.this,R.string.deleted_success);
                                fenceList.remove(bean);
                                mSwipeListView.setAdapter(mAdapter);
                            }
                            else {
                                ToastUtils.showLong(SecureFenceListActivity.this,R.string.fs_del_area_fail);
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(SecureFenceListActivity.this,R.string.fs_del_area_fail);
                    }
                }
                else {
                    ToastUtils.showLong(SecureFenceListActivity.this,R.string.fs_del_area_fail);
                }
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            /**
             * 从服务器端重新获取安全区域列表
             */
            initFence();
        }
    }
    
    @Override
    protected void onDestroy() {
        CommonHelper.closeProgress();
        super.onDestroy();
    }
    
    /**
     * 设置标题栏
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.secure_area);
        findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }
    
    /**
     * 安全区域列表的适配器
     * 
     * 
     */
    class SucureFenceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return fenceList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return fenceList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Reuses convertView and its tagged MyViewHolder when one is supplied, and inflates a new
         * row only when it is null. Listeners are reassigned on every call because a recycled row
         * may have been bound to a different fence; each one captures the bean at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            final FenceInfo bean = fenceList.get(position);
            if (null == convertView) {
                convertView = LayoutInflater.from(SecureFenceListActivity.this).inflate(
                        R.layout.item_securefencelist, null);
                holder = new MyViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (MyViewHolder) convertView.getTag();
            }
            holder.tv_name.setText(bean.baseInfo.desc);
            // The radius is formatted into the item_sucurefencelist_raduis string; for example, a
            // radius of 300 fills that string's format argument.
            holder.tv_radius.setText(getString(R.string.item_sucurefencelist_raduis, bean.baseInfo.radius));
            holder.tv_addr.setText(bean.baseInfo.baidu_address);
            holder.btn_del.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // A delete is sent only when a user is loaded, the base info is present and
                    // the fence id is real. A row still at -1 does nothing.
                    if (mAck != null && bean.baseInfo != null && bean.baseInfo.fenceId != DEFAULT_FENCEID) {
                        delSucureFence(mAck, bean);
                    } 
                }
            });
            holder.btn_delAll.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Each row has its own delete-all button, and every one of them does the same
                    // thing: it deletes each fence in the list.
                    if (mAck != null) {
                        delAllFence();
                    }
                }
            });
            // Tapping the front layout edits this fence, passing its existing base info rather
            // than the defaults used for a new fence.
            holder.ll_id_front.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SecureFenceListActivity.this, AddFenceActivity.class);
                    intent.putExtra(BASE_CHAGE_INFO, bean.baseInfo);
                    startActivityForResult(intent, 1);
                }
            });
            return convertView;
        }
        
        /**
         * Holds the row's views, looked up once when the row is inflated.
         */
        class MyViewHolder {
            public MyViewHolder(View view) {
                tv_name = (TextView)view.findViewById(R.id.tv_item_sucurelist_name);
                tv_radius = (TextView)view.findViewById(R.id.tv_item_sucurelist_arearadius);
                tv_addr = (TextView)view.findViewById(R.id.tv_item_sucurelist_address);
                btn_del = (Button)view.findViewById(R.id.item_unbind);
                btn_delAll = (Button)view.findViewById(R.id.item_delAll);
                ll_id_front = view.findViewById(R.id.fornt_content_layout);
            }
            
            TextView tv_name;
            
            TextView tv_radius;
            
            TextView tv_addr;
            
            View ll_id_front;
            
            Button btn_del;
            
            Button btn_delAll;
        }
    }
}
