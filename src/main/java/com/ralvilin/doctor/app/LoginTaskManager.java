/*
 * Singleton that runs IM login attempts, video-room leave attempts and a call auto-reset countdown
 * on one single-thread executor, so they execute strictly one after another in submission order.
 * Each login or leave task is stored as a Future keyed by its submit time. The task blocks,
 * polling a volatile flag that SDK callbacks set, for up to 30 seconds. On success a task cancels
 * and clears every other pending task of its kind. On failure it waits 3 seconds and submits a new
 * attempt: login until it succeeds or the right account is already online, leave for at most five
 * attempts in a row.
 */
package com.ralvilin.doctor.app;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.garlatro.yunxinkit.avchat.MessageProxy;
import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.ralvilin.doctor.activity.consultation_info.adapter.ConsultationState;
import com.ralvilin.doctor.activity.consultation_info.view.FloatingWindowService;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginTaskManager {

    public static Logger logger = LoggerFactory.getLogger(LoginTaskManager.class);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile LoginTaskManager instance = null;

    /**
     * One worker thread, so a task that waits up to 30 s for a callback holds back every task
     * queued behind it.
     */
    private static ExecutorService executor;
    /**
     * Keys are submit times in milliseconds; values are the Futures from executor.submit.
     */
    private LongSparseArray loginTasks; //登陆任务
    private LongSparseArray leaveRoomTasks; //离开房间任务
    /**
     * Consecutive leave attempts. It is incremented at the start of each LeaveRoomTask and reset
     * to 0 on success or after the fifth failure.
     */
    private int leaveRetryCount;
    /**
     * Together with autoResetTask, it tracks the one auto-reset countdown so that a later call can
     * extend it or end it early.
     */
    private Future resetFuture;  //自动置空
    private AutoResetTask autoResetTask;

    private LoginTaskManager() {
        executor = Executors.newSingleThreadExecutor();
        loginTasks = new LongSparseArray();
        leaveRoomTasks = new LongSparseArray();
        leaveRetryCount = 0;
    }

    public static LoginTaskManager getInstance()
    {
        if (instance == null)
        {
            synchronized (LoginTaskManager.class)
            {
                if (instance == null)
                    instance = new LoginTaskManager();
            }
        }
        return instance;
    }

    /**
     * Called by each task as its last step. After a successful task's cancel call has already
     * cleared the map, it removes nothing.
     */
    private synchronized void removeLoginTask(long taskTime)
    {
        loginTasks.remove(taskTime);
        logger.debug("login finish task: {}", taskTime);
    }

    private synchronized void removeLeaveRoomTask(long taskTime)
    {
        leaveRoomTasks.remove(taskTime);
        logger.debug("leave room finish task: {}", taskTime);
    }


    /**
     *
     * @param taskTime 作为键值比对，以此决定取消哪些task
     *                 有此id代表还会继续启动此id的获取数据request，不需取消
     */
    public synchronized void cancelLeaveRoomTasksExcept(long taskTime) {
        // cancel(true) interrupts a task that is running and stops a queued one from ever
        // starting. The clear below also drops the kept entry, which belongs to the task calling
        // this.
        if (leaveRoomTasks.size() > 0) {
            Future future;
            long t;
            for (int i = 0; i < leaveRoomTasks.size(); i++) {
                t = leaveRoomTasks.keyAt(i);
                if (t != taskTime) {
                    future = (Future)leaveRoomTasks.valueAt(i);
                    future.cancel(true);
                    logger.debug("login cancel task: {}", t);
                }
            }
        }
        leaveRoomTasks.clear();
    }

    public void login(boolean feedback)
    {
        // There are three cases. Online as the same user, or with a null account: no task is
        // submitted, and success is posted if feedback is set. Online as another account: log out,
        // then log in. Offline: log in.
        if (YunXinManager.isLoggedIn()) {
            if (YunXinManager.getAccount()!=null && !TextUtils.equals(SessionManager.userId, YunXinManager.getAccount())) {
                YunXinManager.logout2();
            } else {
                logger.debug("云信在线，不用登录");
                if (feedback)
                    EventBus.getDefault().post("event_bus_feedback_success");
                return;
            }
        }
        // Two calls in the same millisecond get the same key, and the later put replaces the
        // earlier Future in the map.
        final long taskTime = System.currentTimeMillis();
        final Future task = executor.submit(new LoginTask(taskTime, feedback));
        logger.debug("login add task: {}", taskTime);
        // Map changes lock on this, the same monitor as the synchronized cancel and remove
        // methods, because tasks call those from the executor thread.
        synchronized (this) {
            loginTasks.put(taskTime, task);
        }
    }

    public void loginWithoutFeedback()
    {
        login(false);
    }


    /**
     *
     * @param taskTime 作为键值比对，以此决定取消哪些task
     *                 有此id代表还会继续启动此id的获取数据request，不需取消
     */
    public synchronized void cancelLoginTasksExcept(long taskTime) {
        if (loginTasks.size() > 0) {
            Future future;
            long t;
            for (int i = 0; i < loginTasks.size(); i++) {
                t = loginTasks.keyAt(i);
                if (t != taskTime) {
                    future = (Future) loginTasks.valueAt(i);
                    future.cancel(true);
                    logger.debug("login cancel task: {}", t);
                }
            }
        }
        loginTasks.clear();
    }

    /**
     * Also called from inside a failed LeaveRoomTask. The new attempt then queues behind the task
     * that is still running.
     */
    public void submitLeaveRoom()
    {
        final long taskTime = System.currentTimeMillis();
        final Future task = executor.submit(new LeaveRoomTask(taskTime));
        logger.debug("leave room add task: {}", taskTime);
        synchronized (this) {
            leaveRoomTasks.put(taskTime, task);
        }
    }


    public void startAutoReset()
    {
        // A new countdown starts only when none is pending or running. Otherwise the running one's
        // counter goes back to 1, which gives it about 33 more seconds.
        if (resetFuture == null || resetFuture.isDone() || resetFuture.isCancelled()) {
            autoResetTask = new AutoResetTask();
            resetFuture = executor.submit(autoResetTask);
            logger.debug("AutoResetFlag add task");
        } else {
            if (autoResetTask != null)
            {
                autoResetTask.reset();
                logger.debug("AutoResetFlag resetCount");
            }
        }
    }

    public void interruptAutoReset()
    {
        // Acts only while a countdown is queued or running. A finished or absent one is left
        // alone.
        if (resetFuture != null && !resetFuture.isDone() && !resetFuture.isCancelled()) {
            if (autoResetTask != null)
            {
                autoResetTask.interrupt();
                logger.debug("AutoResetFlag interruptAutoReset");
            }
        }
    }


    private class LeaveRoomTask implements Runnable {

        /**
         * Written on SDK callback threads and read by the polling loop on the executor thread,
         * hence volatile.
         */
        private volatile int resultFlag = 0; //0-无返回结果，＞0 成功，＜0失败
        private long taskTime;

        LeaveRoomTask(long taskTime) {
            this.taskTime = taskTime;
        }

        @Override
        public void run() {
            leaveRetryCount++;
            // The floating window service is stopped before the room is left.
            if (Utils2.isServiceRunning(App.getInstance(), FloatingWindowService.class.getName())) {
                final Intent intent =
                        new Intent(App.getInstance(), FloatingWindowService.class);
                App.getInstance().stopService(intent);
            }
            logger.debug("start leave room task {}", taskTime);
            // The room id is read when the task runs, not when it was submitted.
            AVChatHelper.getInstance().leaveRoom(ConsultationState.roomId, new AVChatCallback() {
                @Override
                public void onSuccess(Object o) {
                    handleLeaveSuccess((Void)o);
                }

                public void handleLeaveSuccess(Void aVoid) {
                    logger.debug("task: {} 离开房间成功", taskTime);
                    resultFlag = 1;
                }

                @Override
                public void onFailed(int errerCode) {
                    logger.debug("task: {}  离开房间失败 --> {}", taskTime, errerCode);
                    resultFlag = -1;
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.error("task: {} 离开房间出错 --> {}", taskTime, throwable.getMessage());
                    throwable.printStackTrace();

                    // An exception whose message contains "not exist" counts as success, treating
                    // a room that no longer exists as already left.
                    if (throwable.getMessage() != null && throwable.getMessage().contains("not exist")) {
                        resultFlag = 1;
                    } else {
                        resultFlag = -1;
                    }
                }
            });

            // The wait is 600 × 50 ms = 30 s at most. It ends early once any callback sets the
            // flag.
            for (int i = 0; i < 600; i++) {
                SystemClock.sleep(50);
                if (resultFlag != 0)
                    break;
            }

            // 在指定的时间内未获取到回调
            if (resultFlag == 0) {
                logger.debug("30秒未回调离开房间接口 task:{}", taskTime);
            }

            // A failure or timeout waits 3 s before retrying. A success cancels the other queued
            // leave attempts.
            if (resultFlag > 0) {
                cancelLeaveRoomTasksExcept(taskTime);
                leaveRetryCount = 0;
            } else {
                SystemClock.sleep(3000);
                // The count is 1 on the first attempt. Failures 1 to 4 resubmit; the fifth failure
                // stops retrying and resets the count, giving at most five attempts per run of
                // failures.
                if (leaveRetryCount < 5) {
                    submitLeaveRoom();
                } else {
                    leaveRetryCount = 0;
                }
            }
            removeLeaveRoomTask(taskTime);
        }
    }

    private class AutoResetTask implements Runnable {

        /**
         * Seconds counter starting at 1. The loop runs while it is below 34, which is about 33
         * one-second checks unless reset, interrupt or an answered call ends it sooner.
         */
        private volatile int resetCount = 1; //每秒计数器

        private void reset() {
            resetCount = 1;
        }
        /**
         * Setting 34 ends the loop at its next check, after the current 1 s sleep. The final check
         * below still runs, so setControlTarget is still called unless callDuration exceeds 1.
         */
        private void interrupt() { resetCount = 34; }

        @Override
        public void run() {
            while (resetCount < 34) {
                SystemClock.sleep(1*1000);
                // A callDuration above 1 is taken as an answered call. It ends the countdown and
                // skips the control reset below.
                if (ConsultationState.callDuration > 1) {
                    logger.debug("自动置空状态任务判断到第 {} 次，视频已接听，被终止", resetCount);
                    break;
                } else {
                    logger.debug("自动置空状态任务判断到第 {} 次", resetCount);
                }

                resetCount++;
            }

            // Reached after the countdown runs out or after interrupt. In either case the control
            // target is reset unless the call was answered.
            if (ConsultationState.callDuration <= 1) {
                logger.debug("自动置空状态任务顺利终止");
                AVChatHelper.getInstance().setControlTarget(false, "", 1L);
            }
        }
    }


    private class LoginTask implements Runnable {

        /**
         * The flag is 1 on success, -1 on failure or exception, -302 on failure code 302, -2 when
         * no profile exists, and 0 while no callback has arrived.
         */
        private volatile int resultFlag = 0; //0-无返回结果，＞0 成功，＜0失败
        private long taskTime;
        private boolean feedback;

        LoginTask(long taskTime, boolean feedback) {
            this.taskTime = taskTime;
            this.feedback = feedback;
        }

        @Override
        public void run() {
            logger.debug("start login task {}", taskTime);
            // With no stored profile the SDK is never called. The flag becomes -2, so the wait
            // loop below exits after one 50 ms sleep.
            DoctorInfo doctorInfo = SessionManager.getUserProfile(App.getInstance().getApplicationContext());
            if (doctorInfo != null) {
                logger.debug("id:{} token:{} Icon:{} name:{}",
                        doctorInfo.getDoctorId(), "***", doctorInfo.getAvatarUrl(),
                        doctorInfo.getDoctorName());
                YunXinManager.login2(doctorInfo.getDoctorId(), doctorInfo.getImToken(), doctorInfo.getAvatarUrl(),
                        doctorInfo.getDoctorName(), new RequestCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                logger.debug("登陆云信成功 task: {}", taskTime);
                                resultFlag = 1;
                                if (feedback) {
                                    EventBus.getDefault().post("event_bus_feedback_success");
                                }
                                ChatMessageManager.getInstance().refreshRecentContacts();
                                MessageProxy.getInstance().registerObservers();
                                App.getInstance().sendBroadcast(new Intent(
                                        BroadcastActions.ACTION_REFRESH_ALL_IM_NOT_BOTTOM));
                            }

                            @Override
                            public void onFailed(int code) {
                                logger.debug("登陆云信失败 task: {} code:{}", taskTime, code);
                                // Code 302 gets its own value so the retry path asks for a profile
                                // refresh with a new IM token instead of a plain one.
                                resultFlag = (code == 302) ? -302 : -1;
                                if (feedback) {
                                    EventBus.getDefault().post("event_bus_feedback_failed");
                                }
                            }

                            @Override
                            public void onException(Throwable throwable) {
                                logger.debug("task: {} 登陆云信出错 {}", taskTime, throwable.toString());
                                resultFlag = -1;
                                if (feedback) {
                                    EventBus.getDefault().post("event_bus_feedback_exception");
                                }
                            }
                        });
            } else {
                // 个人信息拉取失败
                resultFlag = -2;
            }

            // The same 30 s bound as the leave task: 600 × 50 ms.
            for (int count = 0; count < 600; count++) {
                SystemClock.sleep(50);
                if (resultFlag != 0)
                    break;
            }

            // 在指定的时间内未获取到回调
            if (resultFlag == 0) {
                // A timeout posts the exception feedback here, because no callback posted any
                // feedback.
                logger.debug("30秒未回调登录接口 task:{}", taskTime);
                if (feedback) {
                    EventBus.getDefault().post("event_bus_feedback_exception");
                }

            } else if (resultFlag == -2) {
                // 个人信息拉取失败
                logger.debug("个人信息获取失败 task:{}", taskTime);
            }

            // Any non-positive flag, including a timeout or a missing profile, triggers a profile
            // refresh broadcast, a 3 s wait and a new attempt.
            if (resultFlag > 0) {
                cancelLoginTasksExcept(taskTime);
            } else {
                DoctorInfo.refreshing = false;
                // 更新个人信息
                if (resultFlag == -302) {
                    logger.debug("更新个人信息并刷新云信token");
                    App.getInstance().sendBroadcast(
                            new Intent(BroadcastActions.ACTION_REFRESH_SELF_INFO_NEW_YUNXIN_TOKEN));
                } else {
                    logger.debug("更新个人信息");
                    App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_SELF_INFO));
                }
                SystemClock.sleep(3000);
                // The retry goes through login(false), so it never posts feedback events. If the
                // right account is online by then, no new task is submitted.
                loginWithoutFeedback();
            }
            // Removes this task's own entry whether it succeeded or failed.
            removeLoginTask(taskTime);
        }
    }
}
