/*
 * Shows a list of query messages as chat bubbles of two kinds, sent and received, chosen from each
 * QueryPhoneBean's text_type. getView inflates the matching layout, shows an upload spinner on
 * sent rows, cleans the text with stringFilter, and shows a timestamp only when a row is not close
 * in time to the row above it. A long press opens a popup whose buttons post a message to
 * mHandler. handleMessage then deletes the record, or every record, from the database before
 * changing the shared list and refreshing the view.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarirex.vbaby.database.QueryPhoneDBOpener;
import com.quarirex.vbaby.entity.QueryPhoneBean;
import com.quarirex.vbaby.utils.DateUtils;
import com.txtws.lvmeng.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("rawtypes") public class QueryAdapter extends BaseAdapter {

    /**
     * Owned by the caller and changed here by the delete handlers. Every row's time must follow
     * the sdf pattern.
     */
    private List<QueryPhoneBean> list;
    private Context context;

    public QueryAdapter(Context context,List<QueryPhoneBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public QueryPhoneBean getItem(int position) {
        Log.d("taxi", "list.size() = " + list.size() + " , position = " + position);
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Message codes for mHandler. DELETE_SIGLE carries the bean in obj, while DELETE_ALL carries
     * null.
     */
    private static final int DELETE_SIGLE = 0;
    private static final int DELETE_ALL = 1;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the adapter. List
     * changes and notifyDataSetChanged therefore happen on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELETE_SIGLE:
                    QueryPhoneBean bean = (QueryPhoneBean) msg.obj;

                    // The row is removed from the database first, then from the list. list.remove
                    // removes the first entry equal to the bean.
                    delete(bean);

                    list.remove(bean);
                    notifyDataSetChanged();
                    break;
                case DELETE_ALL:
                    // Every remaining row is deleted from the database one by one before the
                    // in-memory list is emptied in a single step.
                    for(int i =0 ;i <list.size();i++){
                        delete(list.get(i));
                    }
                    list.clear();
                    notifyDataSetChanged();
                    break;
            }

        }
    };
    /**
     * 从数据库中删除该条记录
     * @param bean
     */
    protected void delete(QueryPhoneBean bean) {
        QueryPhoneDBOpener.getInstance(context).deleteQueryBean(bean);
    }

    /**
     * Posts a delete request instead of acting at once, so the change runs later from the
     * Handler's queue.
     */
    protected void sendMessage(QueryPhoneBean bean,int what){
        Message obtainMessage = mHandler.obtainMessage();
        obtainMessage.what = what;
        obtainMessage.obj = bean;
        mHandler.sendMessage(obtainMessage);
    }
    /**
     * Parses each bean.time. The same instance is shared by every getView call.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    @SuppressWarnings("unchecked") @Override public View getView(final int position, View convertView, ViewGroup parent) {
        final QueryPhoneBean bean = getItem(position);
        // The view type decides which layout is inflated. It comes from text_type and matches
        // getViewTypeCount.
        int type = getItemViewType(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createViewByType(type);
            // Only the sent layout is searched for a ProgressBar, so on received rows pb stays
            // null.
            if (type == SEND_TEXT) {
                holder.pb = ((ProgressBar) fView(convertView, R.id.pb));
            }
            holder.iv_head = ((ImageView) fView(convertView, R.id.iv_head));
            holder.tv_timestamp = ((TextView) fView(convertView, R.id.tv_timestamp));
            holder.item_text_tv = ((TextView) fView(convertView, R.id.item_text_tv));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (type == SEND_TEXT && holder.pb != null) {
            // An uploadstatus of 0 shows the spinner. Any other value hides it.
            if (bean.uploadstatus == 0) {
                holder.pb.setVisibility(View.VISIBLE);
            } else {
                holder.pb.setVisibility(View.GONE);

            }
        }
        // stringFilter is applied for display only. The stored text is not changed.
        holder.item_text_tv.setText(stringFilter(bean.receivecontent));
        holder.item_text_tv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showLongclickWindow(v,bean,position);
                // Returning false leaves the long press unconsumed, so other long-press handling
                // on the view can still run.
                return false;
            }

        });

        // The first row always shows its timestamp. Later rows compare their time with the
        // previous row's time.
        if (position == 0) {
            try {
                holder.tv_timestamp.setText(DateUtils.getTimestampString(context, sdf.parse(bean.time)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            holder.tv_timestamp.setVisibility(View.VISIBLE);
        } else {
            QueryPhoneBean preMessage = getItem(position - 1);
            try{
                Date date_current = sdf.parse(bean.time);
                Date date_pre = sdf.parse(preMessage.time);
                // DateUtils.isCloseEnough decides grouping. When two rows are close, the later one
                // hides its timestamp, so a run of close messages shows only the first time.
                if (preMessage != null && DateUtils.isCloseEnough(date_current.getTime(), date_pre.getTime())) {
                    holder.tv_timestamp.setVisibility(View.GONE);
                }else{
                    holder.tv_timestamp.setText(DateUtils.getTimestampString(context, sdf.parse(bean.time)));
                    holder.tv_timestamp.setVisibility(View.VISIBLE);
                }
            }catch (ParseException e){
                e.printStackTrace();
            }
        }
        return convertView;
    }

    protected void showLongclickWindow(View v, final QueryPhoneBean bean, final int position) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.talkback_del_pop, null);
        // Wraps its content. A background drawable plus outside-touchable lets a tap outside the
        // popup dismiss it.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        contentView.findViewById(R.id.del_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage(bean, DELETE_SIGLE);
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.del_all_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage(null, DELETE_ALL);
                popupWindow.dismiss();
            }
        });

        // Example: for an anchor 200 px wide, xoff is 100, so a sent row's popup shifts 100 px
        // left. For a received row, xoff becomes -50, so the popup shifts 50 px right.
        int xoff = v.getWidth() / 2;
        int type = getItemViewType(position);
        if (type == RECEIVER_TEXT) {
            xoff = -xoff / 2;
        }
        // Example: for an anchor 80 px tall, yoff is 200, which lifts the popup from below the
        // anchor to about 120 px above its top.
        int yoff = v.getHeight() + 120;
        popupWindow.showAsDropDown(v, -xoff, -yoff);
    }

    @Override public int getItemViewType(int position) {
        QueryPhoneBean bean = getItem(position);
        // A text_type of 0 is a sent row, QueryPhoneBean.RECEIVER_TEXT is a received row, and any
        // other value falls back to a sent row. The switch compiles only if
        // QueryPhoneBean.RECEIVER_TEXT differs from 0.
        switch (bean.text_type) {
            case 0:
                return SEND_TEXT;
            case QueryPhoneBean.RECEIVER_TEXT:
                return RECEIVER_TEXT;
        }
        return SEND_TEXT;
    }

    @Override public int getViewTypeCount() {
        // Must match the two view-type constants, 0 and 1, because the list requires each type to
        // be below this count.
        return 2;
    }

    public static final int RECEIVER_TEXT = 0;
    public static final int SEND_TEXT = 1;

    class ViewHolder{
        TextView tv_timestamp;
        ImageView iv_head;
        TextView item_text_tv;
        ProgressBar pb;
    }

    /**
     * Unknown types inflate the sent layout, the same as the fallback in getItemViewType.
     */
    private View createViewByType(int type){
        View view = null;
        switch (type) {
            case RECEIVER_TEXT:
                view =  LayoutInflater.from(context).inflate(R.layout.item_query_receiver_tex, null);
                break;
            case SEND_TEXT:
                view =  LayoutInflater.from(context).inflate(R.layout.item_query_send_tex, null);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.item_query_send_tex, null);
                break;
        }
        return view;
    }
    @SuppressWarnings("unchecked")
    private <T extends View> T fView(View view,int id){
        View result ;
        try {
            result = view.findViewById(id);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return (T) result;
    }

    /**
     * Requires non-null content. Example: "【A】：B！" becomes "[A]:B!". The listed full-width marks
     * are converted to ASCII before 『 and 』 are removed and the ends trimmed.
     */
    public static String stringFilter(String content){
        content = content.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!").replaceAll("：", ":");//替换中文标号
        String regEx="[『』]"; // 清除掉特殊字符
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(content);
        return m.replaceAll("").trim();
   }
}
