// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk.MiPushCommandMessage): the result of a
// push command such as registration (resultCode 0 is success; the arguments carry the reg id).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private String command;
    private long resultCode;
    private final List<String> commandArguments = new ArrayList<>();

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public void setResultCode(long resultCode) {
        this.resultCode = resultCode;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", resultCode=" + resultCode
                + ", commandArguments=" + commandArguments + "}";
    }
}
