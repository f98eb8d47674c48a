package com.pririvia.co.common.remote;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A command that the server asks the app to run. It travels as JSON; its type says which
 * command it is.
 */
public abstract class RemoteCommand {

    @SerializedName("id")
    protected int id;

    @SerializedName("type")
    protected int type;

    public RemoteCommand(int id, int type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Runs the command and returns its result code.
     */
    public abstract int execute(Context context);

    public String toJson() {
        return new Gson().toJson(this);
    }
}
