/*
 * Collects the app's shared constants: flag values, message type codes, string keys, broadcast
 * action names, activity request codes, electronic fence radius bounds, server command names and
 * upload type names.
 */
package com.quarirex.vbaby.utils;

public class Constant {

    /**
     * The three flags are consecutive values from 0x100001, so each stays distinct from the
     * others.
     */
    public static final int FLAG_UN_BIND_DEVICE = 0x100001;
    public static final int FLAG_RESET_PWD = 0x100002;
    public static final int FLAG_HAS_NEW_MSG = 0x100003;

    /**
     * The type codes are not consecutive (1, 2, 30, 5), so they are matched by exact value, not by
     * range.
     */
    public static final int TYPE_OTHER_DEVICE_LOGIN = 1;
    public static final int TYPE_MSG_CENTER = 2;//消息中心
    public static final int TYPE_PASSIVE_MSG = 30;//一堆短消息
    public static final int TYPE_TALK_BACK = 5;

    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_HEAD_ICON = "user_head_icon";

    public static final String KEY_SN = "sn";
    public static final String KEY_IS_ADMIN = "isAdmin";
    public static final String KEY_UNNORMAL_TO_MAIN = "unnormal_to_main";
    public static final String KEY_UN_BIND_DEVICE = "un_bind_device";
    public static final String KEY_TO_MSG_CENTER = "to_msg_center";//跳转到消息中心
    public static final String KEY_DIS_TALK_HAS_NEW = "discover_talk_has_new";
    public static final String KEY_DIS_RECORD_HAS_NEW = "discover_record_has_new";
    public static final String KEY_TARGET_STEP_NUM = "target_step_num";

    public static final String NAME_TALK_BACK = "name_talk_back";
    /**
     * CommonHelper's camera and gallery requests use these two codes, so they must stay distinct
     * for the two results to be told apart.
     */
    public final static int REQUEST_CODE_CAMERA = 18;
    public final static int REQUEST_CODE_PICTURE = 19;

    /**
     * Every action string starts with this prefix. For example, ACTION_PUSH_MSG is
     * "LvMeng_action_push_msg". Changing the prefix changes every action, so senders and receivers
     * must both use these constants.
     */
    private static final String BASE = "LvMeng_";
    public static final String ACTION_SET_USER_BEAN = BASE + "set_user_bean";
    public static final String ACTION_BABY_INFO_CHANGE = BASE + "baby_info_change";
    public static final String ACTION_PUSH_MSG = BASE + "action_push_msg";
    public static final String ACTION_UPGRADE = BASE + "action_upgrade";
    public static final String ACTION_APK_UNFULL = BASE + "apk_unfull";
    public static final String ACTION_FINISH_ALL_ACTIVITY = BASE + "action_finish_all_activity";
    public static final String ACTION_DEVICE_CONNECT_SUCC = BASE + "action_device_repair_succ";
    public static final String ACTION_DEVICE_CONNECT_FAIL = BASE + "action_device_repair_fail";
    public static final String ACTION_CHANGE_SN = BASE + "action_change_sn";
    public static final String ACTION_PWD_RESET_SUCC = BASE + "pwd_reset_succ";
    public static final String ACTION_HAS_NEW_MSG = BASE + "action_has_new_msg";
    public static final String ACTION_DEVICE_WISH_NOTICE = BASE + "device_wish_notice";

    public static final String ACTION_SOUND_RECORD = BASE + "action_sound_record";
    public static final String ACTION_HIDE_SOUND_RECORD = BASE + "action_hide_sound_record";

    public static final String ACTION_TALK_BACK = BASE + "action_talk_back";
    public static final String ACTION_HIDE_TALK_BALCK = BASE + "action_hide_talk_balck";

    public static final String ACTION_RECEIVE_INSTRUCT_RESULT = BASE + "receive_instruct_result";
    public static final String ACTION_TRIGGER_INSTRUCT_ISSUED = BASE + "trigger_instruct_issued";
    /**
     * The fence radius bounds are in metres and give an allowed range of 300 to 10000.
     */
    public static final int MIN_RADIUS_ELEC_FENCE = 300;//单位:m
    public static final int MAX_RADIUS_ELEC_FENCE = 10000;//单位:m

    /**
     * None of these command names is declared in the Command enum, so Command.containsCommand
     * returns false for all of them.
     */
    public static final String COMMAND_TALK_BACK = "watch_leave_start";
    public static final String COMMAND_SOUND_RECORD = "watch_record_end";//录音结束
    public static final String COMMAND_REPAIR_NETWORK = "watch_repair_network";//修复网络
    public static final String COMMAND_DEVICE_OFFLINE = "watch_offline";//手表离线
    public static final String COMMAND_WISH_NOTICE = "wish_notice";//心愿列表有更新

    public static final String COMMAND_UN_BIND = "watch_unBind";//解除绑定
    public static final String COMMAND_BECOME_ADMIN = "watch_become_admin";//成为管理员
    public static final String COMMAND_BIND_DEVICE = "watch_bind_device";//增加绑定

    /**
     * This is the only command name here with the "app_" prefix. The others start with "watch_" or
     * "wish_".
     */
    public static final String COMMAND_CHECKFLOW = "app_checkFlow";

    //上传文件类型 p_appPic/p_appVoice
    public static final String TYPE_UPLOAD_PIC = "p_appPic";
    public static final String TYPE_UPLOAD_VICOR = "p_appVoice";
}
