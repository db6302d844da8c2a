// Stand-in for the NetEase NIM client, in this process: one client per process that implements the
// auth, message and observer services NIMClient hands out. Login checks NimServer's account table;
// a sent message is stored locally, uploaded and routed by NimServer, and its status observers hear
// sending then success; a message for the logged-in account reaches the incoming observers, and its
// attachment is then downloaded (copied to a local file) with progress and status notices.
package com.netease.nimlib.standin;

import android.content.Context;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NimClientImpl implements AuthService, AuthServiceObserver, MsgService, MsgServiceObserve {

    private static final NimClientImpl instance = new NimClientImpl();

    public static NimClientImpl get() {
        return instance;
    }

    private NimClientImpl() {
    }

    private Context context;
    private SDKOptions options;
    private volatile StatusCode status = StatusCode.UNLOGIN;
    private String account;
    /** The account whose local message store queries read; stays after logout. */
    private String storeAccount;
    private final Map<String, Map<String, MessageImpl>> stores = new HashMap<>();

    private final List<Observer<StatusCode>> statusObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<IMMessage>> msgStatusObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<IMMessage>>> receiveObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<CustomNotification>> notificationObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AttachmentProgress>> progressObservers = new CopyOnWriteArrayList<>();

    public void init(Context context, SDKOptions options) {
        this.context = context;
        this.options = options;
    }

    public StatusCode getStatus() {
        return status;
    }

    /** The logged-in account, or null. */
    public synchronized String getAccount() {
        return status == StatusCode.LOGINED ? account : null;
    }

    // ----- observers -----

    private static <T> void observe(List<Observer<T>> list, Observer<T> observer, boolean register) {
        if (observer == null) {
            return;
        }
        if (register) {
            if (!list.contains(observer)) {
                list.add(observer);
            }
        } else {
            list.remove(observer);
        }
    }

    private static <T> void notify(final List<Observer<T>> list, final T event) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (Observer<T> o : list) {
                    o.onEvent(event);
                }
            }
        });
    }

    @Override
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        observe(statusObservers, observer, register);
    }

    @Override
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        observe(msgStatusObservers, observer, register);
    }

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        observe(receiveObservers, observer, register);
    }

    @Override
    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        observe(notificationObservers, observer, register);
    }

    @Override
    public void observeAttachmentProgress(Observer<AttachmentProgress> observer, boolean register) {
        observe(progressObservers, observer, register);
    }

    private void setStatus(StatusCode code) {
        status = code;
        notify(statusObservers, code);
    }

    // ----- auth -----

    @Override
    public AbortableFuture<LoginInfo> login(final LoginInfo info) {
        FutureImpl<LoginInfo> future = new FutureImpl<LoginInfo>() {
            @Override
            public synchronized void setCallback(RequestCallback<LoginInfo> callback) {
                super.setCallback(callback);
                // Messages kept while the account was away arrive after the login has been answered
                // (its callback, posted from a caller off the main thread, runs first).
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info != null && info.getAccount() != null && info.getAccount().equals(getAccount())) {
                            for (MessageImpl m : NimServer.takeInbox(info.getAccount())) {
                                receive(info.getAccount(), m);
                            }
                        }
                    }
                });
            }
        };
        if (info == null || info.getAccount() == null) {
            future.fail(Codes.BAD_PARAMETER);
            return future;
        }
        synchronized (this) {
            account = null;
        }
        setStatus(StatusCode.LOGINING);
        if (!NimServer.checkLogin(info.getAccount(), info.getToken())) {
            setStatus(StatusCode.PWD_ERROR);
            future.fail(Codes.BAD_LOGIN);
            return future;
        }
        final String acc = info.getAccount();
        synchronized (this) {
            account = acc;
            storeAccount = acc;
        }
        setStatus(StatusCode.LOGINED);
        future.succeed(new LoginInfo(info.getAccount(), info.getToken()));
        return future;
    }

    /**
     * The app asked for it, so the status observers are not told (they would take it for a lost
     * login and log in again).
     */
    @Override
    public void logout() {
        synchronized (this) {
            account = null;
        }
        status = StatusCode.UNLOGIN;
    }

    // ----- local store -----

    private synchronized Map<String, MessageImpl> store(String acc) {
        Map<String, MessageImpl> s = stores.get(acc);
        if (s == null) {
            s = new LinkedHashMap<>();
            stores.put(acc, s);
        }
        return s;
    }

    private synchronized void keep(String acc, MessageImpl m) {
        store(acc).put(m.getUuid(), m);
    }

    /** Local copy of a message in the current store, or null. */
    private synchronized MessageImpl stored(String uuid) {
        return storeAccount == null ? null : store(storeAccount).get(uuid);
    }

    // ----- messages -----

    @Override
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        FutureImpl<Void> future = new FutureImpl<>();
        MessageImpl m = (MessageImpl) message;
        String from = getAccount();
        m.setDirect(MsgDirectionEnum.Out);
        m.setStatus(MsgStatusEnum.sending);
        if (from == null) {
            // Offline: the message fails and stays in the last account's store for a resend.
            if (storeAccount != null) {
                keep(storeAccount, m);
            }
            m.setStatus(MsgStatusEnum.fail);
            notify(msgStatusObservers, (IMMessage) m);
            future.fail(Codes.TIMEOUT);
            return future;
        }
        m.setFromAccount(from);
        m.setTime(System.currentTimeMillis());
        keep(from, m);
        notify(msgStatusObservers, (IMMessage) m);
        try {
            NimServer.upload(m);
        } catch (IOException e) {
            m.setStatus(MsgStatusEnum.fail);
            notify(msgStatusObservers, (IMMessage) m);
            future.fail(Codes.BAD_PARAMETER);
            return future;
        }
        if (m.getAttachment() instanceof FileAttachment) {
            long size = ((FileAttachment) m.getAttachment()).getSize();
            notify(progressObservers, new AttachmentProgress(m.getUuid(), size, size));
        }
        m.setStatus(MsgStatusEnum.success);
        notify(msgStatusObservers, (IMMessage) m);
        future.succeed(null);
        NimServer.route(m);
        return future;
    }

    /** The conversation on screen, and the unread count of each recent conversation. */
    private String chattingAccount = MSG_CHATTING_ACCOUNT_NONE;
    private final Map<String, Integer> unreadCounts = new HashMap<>();

    @Override
    public synchronized void setChattingAccount(String account, SessionTypeEnum sessionType) {
        chattingAccount = account;
    }

    @Override
    public synchronized void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        if (unreadCounts.containsKey(account)) {
            unreadCounts.put(account, 0);
        }
    }

    @Override
    public synchronized void deleteRecentContact2(String account, SessionTypeEnum sessionType) {
        unreadCounts.remove(account);
    }

    /** Unread count of a conversation (for tests), 0 when it is not a recent contact. */
    public synchronized int unreadCount(String sessionId) {
        Integer count = unreadCounts.get(sessionId);
        return count == null ? 0 : count;
    }

    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListByUuid(List<String> uuids) {
        FutureImpl<List<IMMessage>> future = new FutureImpl<>();
        List<IMMessage> found = new ArrayList<>();
        if (uuids != null) {
            for (String uuid : uuids) {
                MessageImpl m = stored(uuid);
                if (m != null) {
                    found.add(m.copy());
                }
            }
        }
        future.succeed(found);
        return future;
    }

    /**
     * Copies the uploaded file of the message's attachment into the local storage folder and sets the
     * attachment's path; progress and status observers hear of it. The thumb flag makes no
     * difference: there is one file.
     */
    @Override
    public AbortableFuture<Void> downloadAttachment(IMMessage message, boolean thumb) {
        FutureImpl<Void> future = new FutureImpl<>();
        MessageImpl m = (MessageImpl) message;
        if (!(m.getAttachment() instanceof FileAttachment)) {
            future.fail(Codes.BAD_PARAMETER);
            return future;
        }
        FileAttachment a = (FileAttachment) m.getAttachment();
        File source = NimServer.uploadedFile(m.getUuid());
        MessageImpl local = stored(m.getUuid());
        if (source == null || !source.isFile()) {
            markAttach(m, local, AttachStatusEnum.fail, null);
            future.fail(Codes.NOT_FOUND);
            return future;
        }
        markAttach(m, local, AttachStatusEnum.transferring, null);
        File target = new File(downloadDir(), source.getName());
        try {
            NimServer.copyFile(source, target);
        } catch (IOException e) {
            markAttach(m, local, AttachStatusEnum.fail, null);
            future.fail(e);
            return future;
        }
        notify(progressObservers, new AttachmentProgress(m.getUuid(), target.length(), a.getSize()));
        markAttach(m, local, AttachStatusEnum.transferred, target.getAbsolutePath());
        future.succeed(null);
        return future;
    }

    /** Sets the attach state (and path when given) on the message and its stored copy, then tells the status observers. */
    private void markAttach(MessageImpl m, MessageImpl local, AttachStatusEnum state, String path) {
        m.setAttachStatus(state);
        if (path != null) {
            ((FileAttachment) m.getAttachment()).setPath(path);
        }
        if (local != null && local != m) {
            local.setAttachStatus(state);
            if (path != null && local.getAttachment() instanceof FileAttachment) {
                ((FileAttachment) local.getAttachment()).setPath(path);
            }
        }
        notify(msgStatusObservers, (IMMessage) m);
    }

    private File downloadDir() {
        File root;
        if (options != null && options.sdkStorageRootPath != null) {
            root = new File(options.sdkStorageRootPath);
        } else if (context != null) {
            root = context.getDir("nim", Context.MODE_PRIVATE);
        } else {
            root = new File(System.getProperty("java.io.tmpdir"), "nim-standin");
        }
        String acc = storeAccount == null ? "_" : storeAccount;
        File dir = new File(new File(root, acc), "file");
        dir.mkdirs();
        return dir;
    }

    /**
     * Called by NimServer with a received copy for an account. Returns false, and takes nothing,
     * when that account is not logged in here.
     */
    boolean receive(String to, final MessageImpl in) {
        if (!to.equals(getAccount())) {
            return false;
        }
        keep(to, in);
        synchronized (this) {
            Integer count = unreadCounts.get(in.getSessionId());
            boolean counts = !in.getSessionId().equals(chattingAccount)
                    && (in.getConfig() == null || in.getConfig().enableUnreadCount);
            unreadCounts.put(in.getSessionId(), (count == null ? 0 : count) + (counts ? 1 : 0));
        }
        notify(receiveObservers, Collections.<IMMessage>singletonList(in));
        if (in.getAttachment() instanceof FileAttachment) {
            // Attachments of received messages are fetched at once, as the SDK's preload does.
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    downloadAttachment(in, true);
                }
            });
        }
        return true;
    }

    /** Called by NimServer: a custom notification for an account, heard only if it is logged in here. */
    void receiveNotification(String to, CustomNotification notification) {
        if (to.equals(getAccount())) {
            notify(notificationObservers, notification);
        }
    }
}
