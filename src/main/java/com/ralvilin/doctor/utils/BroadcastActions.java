/*
 * Holds the action strings used to send and match broadcasts in the app. Every value but one is
 * SessionManager.appTag plus an underscore plus a fixed name, built once when this class is
 * initialized. A later SessionManager.setAppTag call does not change strings already built, so a
 * tag meant to apply here has to be set before this class is first used.
 */
package com.ralvilin.doctor.utils;

@SuppressWarnings("unused")
public class BroadcastActions {

    /**
     * Read from SessionManager.appTag once, during class initialization. With the default tag
     * "yxj" it is "yxj_", so ACTION_EXIT becomes "yxj_action_exit".
     */
    private static String PREFIX = SessionManager.appTag + "_";
    // hd actions:
    public static final String ACTION_HD_RETURN_MAIN = PREFIX + "action_hd_return_main";
    public static final String ACTION_HD_EXIT_LOGON = PREFIX + "action_hd_exit_logon";
    // rong actions:
    public static final String ACTION_RONG_SEND_PICTURE = PREFIX + "action_rong_send_picture";


    /**
     * These fields are final, yet they are not compile-time constants because PREFIX is computed
     * at run time. So none of them can be a switch case label, and receivers compare with equals.
     * This value is also the start of ACTION_REFRESH_IM_NOT_BOTTOM's value, so a startsWith match
     * would catch both actions.
     */
    public static final String ACTION_REFRESH_IM = PREFIX + "action_refresh_im";
    public static final String ACTION_REFRESH_IM_NOT_BOTTOM = PREFIX + "action_refresh_im_not_bottom";
    public static final String ACTION_SEND_CONSULTATION_PROGRESS = PREFIX + "action_send_consultation_progress";
    public static final String ACTION_REFRESH_MEDICAL_DYNAMIC = PREFIX + "action_refresh_medical_dynamic";
    /**
     * This value is the start of the next one's value; only an exact equals tells the two apart.
     */
    public static final String ACTION_REFRESH_SELF_INFO = PREFIX + "action_refresh_self_info";
    public static final String ACTION_REFRESH_SELF_INFO_NEW_YUNXIN_TOKEN = PREFIX + "action_refresh_self_info_new_yunxin_token";


    /**
     * From here most fields are not final, so code anywhere could reassign them. Each one still
     * carries PREFIX.
     */
    public static String ACTION_EXIT = PREFIX + "action_exit";                                              // 退出应用
    public static String ACTION_CONSULTATION_SUCCESS = PREFIX + "action_consultation_success";              // 发起会诊
    /**
     * This value is also the start of ACTION_REFRESH_MAIN_DATA_INITIATIVE's value.
     */
    public static String ACTION_REFRESH_MAIN_DATA = PREFIX + "action_refresh_main_data";                    // 刷新主页数据
    public static String ACTION_REFRESH_LOCAL_MAIN_DATA = PREFIX + "action_refresh_local_main_data";        // 刷新本地主页数据
    public static String ACTION_REFRESH_MAIN_DATA_INITIATIVE = PREFIX + "action_refresh_main_data_initiative";                      // 刷新主页数据
    public static String ACTION_REFRESH_MAIN_ANNOUNCEMENT = PREFIX + "action_refresh_main_announcement";    // 刷新主页公告
    public static String ACTION_UPDATE_APP = PREFIX + "action_update_app";                                  // 更新版本
    public static String ACTION_INSTALL_APP = PREFIX + "action_install_app";                                // 安装新版本
    public static String ACTION_CHECK_VERSION = PREFIX + "action_check_version";
    public static String ACTION_SYNC_DATA = PREFIX + "action_sync_data";                                    // 同步数据
    public static String ACTION_CHECK_STATUS = PREFIX + "action_check_status";                              // 检查审核状态
    public static String ACTION_LOGIN_REQUIRED = PREFIX + "action_login_required";                          // 需要重新登录
    public static String ACTION_HOME_REFRESH = PREFIX + "action_home_refresh";                              // 刷新首页
    public static String ACTION_INTO_CONVERSATION = PREFIX + "action_into_conversation";                    // 到对话界面
    public static String ACTION_VIDEO_CALL_REPORT = PREFIX + "action_video_call_report";                    // 音/视频通话报告

    public static String ACTION_VIDEO_CALL = PREFIX + "action_video_call";
    public static String ACTION_NEW_RESOURCE = PREFIX + "action_new_resource";                              // 资源


    public static String ACTION_STAT_LOGIN_EVENT = PREFIX + "action_stat_login_event";

    public static String ACTION_SEND_CONSULTATION_STATUS = PREFIX + "action_send_consultation_status";

    public static String ACTION_ADD_CONSULTATION_UPLOAD_PICTURE = PREFIX + "action_add_consultation_upload_picture";      // 影像文件上传
    /**
     * This value is the start of the _SUCCESS action's value that follows.
     */
    public static String ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE = PREFIX + "action_add_consultation_del_check_image";        // 删除检查影像
    public static String ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE_SUCCESS = PREFIX + "action_add_consultation_del_check_image_success";    // 删除检查影像回调
    public static String ACTION_ADD_CONSULTATION_UPLOADING = PREFIX + "action_add_consultation_uploading";                  // 正在上传影像文件中
    public static String ACTION_ADD_CONSULTATION_SAVE_DRAFT_TIPS = PREFIX + "action_add_consultation_save_draft_tips";      // 返回会诊草稿界面提示保存
    public static String ACTION_ADD_CONSULTATION_SUCCESS_TIPS = PREFIX + "action_add_consultation_success_tips";

    public static String ACTION_ADD_FRIEND = PREFIX + "action_add_friend";                          // 添加好友
    public static String ACTION_AGREE_ADD_FRIEND = PREFIX + "action_agree_add_friend";

    /**
     * This value is likewise the start of ACTION_USER_PASS_CHECK_FINISH's value.
     */
    public static String ACTION_USER_PASS_CHECK = PREFIX + "action_user_pass_check";                    // 跳转审核界面
    public static String ACTION_USER_PASS_CHECK_FINISH = PREFIX + "action_user_pass_check_finish";      // 用户审核通过

    public static String ACTION_SWITCH_TO_CONTACT = PREFIX + "action_switch_to_contact";                // 切换到好友
    public static String ACTION_SWITCH_TO_MAIN = PREFIX + "action_switch_to_main";                      // 切换到主页
    public static String ACTION_LOAD_DEFAULT_CONTACT = PREFIX + "action_load_default_contact";          // 刷新联系人列表
    public static String ACTION_NOTIFICATION_CALLBACK = PREFIX + "action_notification_callback";        // 消息通知

    public static String ACTION_REFRESH_MAIN_RONG_IM = PREFIX + "action_refresh_main_rong_im";          // 在独立界面接收消息，刷新主页融云IM
    public static String ACTION_RECONTENT_RONG_IM = PREFIX + "action_recontent_rong_im";                // 会诊咨询失败重发

    public static String ACTION_REFRESH_LABORATORY = PREFIX + "action_refresh_laboratory";              // 刷新检验单/检查单
    /**
     * The one action built without PREFIX. Its value is the bare name and does not change with
     * appTag.
     */
    public static String ACTION_REFRESH_ATTACH_PROGRESS = "action_refresh_attach_progress";

    public static String ACTION_REFRESH_MAIN_IDS_DATA = PREFIX + "action_refresh_main_ids_data";                            // 刷新会诊、咨询、消息界面数据
    public static String ACTION_REFRESH_MAIN_IDS_LIST = PREFIX + "action_refresh_main_ids_list";                          // 刷新会诊、咨询、消息界面列表

    /**
     * Final like the first group, unlike the fields around it.
     */
    public static final String ACTION_REFRESH_ALL_IM_NOT_BOTTOM = PREFIX + "action_refresh_all_im_not_bottom";             // 刷新消息界面

    public static String ACTION_REFRESH_MAIN_MESSAGES = PREFIX + "action_refresh_main_messages";             // 刷新消息列表

    public static String ACTION_ADD_CONSULTATION_PREPARE_UPLOAD = PREFIX +"action_add_consultation_prepare_upload";     // 添加影像文件，准备上传

    public static String ACTION_ADD_CONSULTATION_UPDATE_ID = PREFIX + "action_add_consultation_update_id";         // 添加会诊成功，更新会诊ID
}
