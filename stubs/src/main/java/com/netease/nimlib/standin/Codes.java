// Stand-in support for the NetEase NIM SDK: the result codes the in-process stand-in gives.
package com.netease.nimlib.standin;

public final class Codes {
    private Codes() {
    }

    public static final int OK = 200;
    /** Account unknown or token wrong. */
    public static final int BAD_LOGIN = 302;
    /** Not allowed (no login for the call). */
    public static final int FORBIDDEN = 403;
    /** No such room, message or attachment. */
    public static final int NOT_FOUND = 404;
    /** The client is not online. */
    public static final int TIMEOUT = 408;
    /** A parameter is missing or a file can't be read. */
    public static final int BAD_PARAMETER = 414;
    /** A room of that name exists already. */
    public static final int ROOM_EXISTS = 417;
    /** Already in that room. */
    public static final int ALREADY_IN_ROOM = 9;
    /** A local exception; the callback gets it through onException. */
    public static final int LOCAL_EXCEPTION = 1000;
}
