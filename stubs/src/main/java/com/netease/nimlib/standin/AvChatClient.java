// Stand-in for the NetEase NIM AVChat client, in this process and without media: the state behind
// AVChatManager (RTC on/off, camera, mute and preview switches, renderers, the room this client is
// in) and the rooms kept by NimServer. Creating, joining and leaving answer through the callbacks;
// members joining or leaving and control commands reach the state and control observers.
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AvChatClient {
    private static final AvChatClient instance = new AvChatClient();

    public static AvChatClient get() {
        return instance;
    }

    private AvChatClient() {
    }

    private boolean rtcEnabled;
    private boolean videoEnabled;
    private boolean previewing;
    private boolean localVideoMuted;
    private boolean localAudioMuted;
    private boolean preferQuality;
    private AVChatCameraCapturer capturer;
    private final Map<String, Object> parameters = new HashMap<>();
    /** Renderer per account; the local one is under the key "". */
    private final Map<String, AVChatSurfaceViewRenderer> renders = new HashMap<>();
    /** The room this client is in, or null. */
    private NimServer.Room room;
    /** The last control command this client sent in its room. */
    private Byte lastCommand;

    private final List<AVChatStateObserver> stateObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AVChatControlEvent>> controlObservers = new CopyOnWriteArrayList<>();

    private static String me() {
        return NimClientImpl.get().getAccount();
    }

    // ----- switches -----

    public synchronized boolean enableRtc() {
        rtcEnabled = true;
        return true;
    }

    public synchronized boolean disableRtc() {
        rtcEnabled = false;
        videoEnabled = false;
        previewing = false;
        renders.clear();
        return true;
    }

    public synchronized boolean enableVideo() {
        videoEnabled = rtcEnabled;
        return videoEnabled;
    }

    public synchronized <T> void setParameter(AVChatParameters.Key<T> key, T value) {
        parameters.put(key.name(), value);
    }

    public synchronized void setVideoQualityStrategy(boolean preferQuality) {
        this.preferQuality = preferQuality;
    }

    public synchronized void setupVideoCapturer(AVChatCameraCapturer capturer) {
        this.capturer = capturer;
    }

    /** Binds a renderer to an account (null for the local one); refused while RTC is off. */
    public synchronized boolean setupRender(String account, AVChatSurfaceViewRenderer render) {
        if (!rtcEnabled) {
            return false;
        }
        renders.put(account == null ? "" : account, render);
        return true;
    }

    /**
     * Muting only sets a flag that isLocalVideoMuted returns; no video stream exists to stop, so
     * other members notice no change, whereas in the SDK they stop getting this client's video.
     */
    public synchronized void muteLocalVideo(boolean mute) {
        localVideoMuted = mute;
    }

    public synchronized boolean isLocalVideoMuted() {
        return localVideoMuted;
    }

    public synchronized void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public synchronized boolean isLocalAudioMuted() {
        return localAudioMuted;
    }

    /** Preview needs RTC with video and a camera capturer. */
    public synchronized boolean startVideoPreview() {
        previewing = rtcEnabled && videoEnabled && capturer != null;
        return previewing;
    }

    public synchronized boolean stopVideoPreview() {
        boolean was = previewing;
        previewing = false;
        return was;
    }

    // ----- rooms -----

    public void createRoom(String roomName, String extra, AVChatCallback<AVChatChannelInfo> callback) {
        String account = me();
        if (account == null) {
            fail(callback, Codes.FORBIDDEN);
            return;
        }
        long chatId = NimServer.createRoom(roomName, extra, account);
        if (chatId < 0) {
            fail(callback, Codes.ROOM_EXISTS);
            return;
        }
        succeed(callback, new AVChatChannelInfo(roomName, chatId));
    }

    public void joinRoom(String roomName, AVChatType type, AVChatCallback<AVChatData> callback) {
        final String account = me();
        if (account == null) {
            fail(callback, Codes.FORBIDDEN);
            return;
        }
        final NimServer.Room r = NimServer.room(roomName);
        if (r == null) {
            fail(callback, Codes.NOT_FOUND);
            return;
        }
        synchronized (this) {
            if (room == r) {
                fail(callback, Codes.ALREADY_IN_ROOM);
                return;
            }
            synchronized (NimServer.class) {
                r.members.add(account);
            }
            room = r;
            lastCommand = null;
        }
        succeed(callback, new AVChatData(r.chatId, r.creator, r.extra));
        final List<String> others = NimServer.othersIn(r, account);
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (AVChatStateObserver o : stateObservers) {
                    o.onJoinedChannel(Codes.OK, null, null, 0);
                }
                for (String other : others) {
                    for (AVChatStateObserver o : stateObservers) {
                        o.onUserJoined(other);
                    }
                }
                // The call counts as established once someone else is in the room.
                if (!others.isEmpty()) {
                    for (AVChatStateObserver o : stateObservers) {
                        o.onCallEstablished();
                    }
                }
            }
        });
    }

    public void leaveRoom(String roomName, AVChatCallback<Void> callback) {
        String account = me();
        NimServer.Room r = NimServer.room(roomName);
        synchronized (this) {
            if (r == null || r != room) {
                fail(callback, Codes.NOT_FOUND);
                return;
            }
            room = null;
            lastCommand = null;
        }
        NimServer.leave(r, account);
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (AVChatStateObserver o : stateObservers) {
                    o.onLeaveChannel();
                }
            }
        });
        succeed(callback, null);
    }

    /** The command goes to the other members of the room with that channel id. */
    public void sendControlCommand(long chatId, byte command, AVChatCallback<Void> callback) {
        synchronized (this) {
            if (room == null || room.chatId != chatId) {
                fail(callback, Codes.NOT_FOUND);
                return;
            }
            lastCommand = command;
        }
        succeed(callback, null);
    }

    public void observeState(AVChatStateObserver observer, boolean register) {
        if (observer == null) {
            return;
        }
        if (register) {
            if (!stateObservers.contains(observer)) {
                stateObservers.add(observer);
            }
        } else {
            stateObservers.remove(observer);
        }
    }

    public void observeControl(Observer<AVChatControlEvent> observer, boolean register) {
        if (observer == null) {
            return;
        }
        if (register) {
            if (!controlObservers.contains(observer)) {
                controlObservers.add(observer);
            }
        } else {
            controlObservers.remove(observer);
        }
    }

    // ----- events from NimServer (other accounts) -----

    private synchronized boolean inRoom(NimServer.Room r) {
        return room == r;
    }

    void onUserJoined(NimServer.Room r, final String account) {
        if (!inRoom(r)) {
            return;
        }
        final boolean first = NimServer.othersIn(r, me()).size() == 1;
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (AVChatStateObserver o : stateObservers) {
                    o.onUserJoined(account);
                }
                if (first) {
                    for (AVChatStateObserver o : stateObservers) {
                        o.onCallEstablished();
                    }
                }
            }
        });
    }

    void onUserLeft(NimServer.Room r, final String account) {
        if (!inRoom(r)) {
            return;
        }
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (AVChatStateObserver o : stateObservers) {
                    // 0: the member left by itself.
                    o.onUserLeave(account, 0);
                }
            }
        });
    }

    void onControlCommand(NimServer.Room r, String account, byte command) {
        if (!inRoom(r)) {
            return;
        }
        final AVChatControlEvent event = new AVChatControlEvent(AVChatEventType.CONTROL_NOTIFICATION,
                new AVChatData(r.chatId, account, r.extra), command);
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (Observer<AVChatControlEvent> o : controlObservers) {
                    o.onEvent(event);
                }
            }
        });
    }

    /** The last control command this client sent in its current room, or null. */
    public synchronized Byte lastControlCommand() {
        return lastCommand;
    }

    // ----- callbacks -----

    private static <T> void succeed(final AVChatCallback<T> callback, final T result) {
        if (callback == null) {
            return;
        }
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private static void fail(final AVChatCallback<?> callback, final int code) {
        if (callback == null) {
            return;
        }
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(code);
            }
        });
    }
}
