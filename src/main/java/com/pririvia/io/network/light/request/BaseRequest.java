/*
 * Subclasses fill in response from inside doRequest, usually in an HttpUtils listener, and provide
 * generateFailedResponse for the case where none was set. The four settings, followed by each
 * subclass's own fields, travel through a Parcel in a fixed order.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One call to the server. doRequest makes the call and leaves its answer in response;
 * LightRequest runs it off the main thread and hands the response to the caller.
 */
public abstract class BaseRequest implements Parcelable {

    private final int requestType;
    private final int retries;
    private final boolean urgent;
    private final boolean unique;

    protected BaseResponse response;

    public BaseRequest(int requestType, int retries, boolean urgent, boolean unique) {
        this.requestType = requestType;
        this.retries = retries;
        this.urgent = urgent;
        this.unique = unique;
    }

    public BaseRequest(Parcel in) {
        // Must read in the order that writeToParcel writes: type, retries, urgent, unique; the
        // booleans travel as 1 or 0.
        requestType = in.readInt();
        retries = in.readInt();
        urgent = in.readInt() == 1;
        unique = in.readInt() == 1;
    }

    public abstract void doRequest();

    public abstract void generateFailedResponse();

    public int getRequestType() {
        return requestType;
    }

    public BaseResponse getResponse() {
        return response;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and decodes the whole result as UTF-8 at
     * once, so a multibyte character split across two chunks still decodes correctly. The stream
     * is not closed here.
     */
    protected String readResponse(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    /**
     * Sends the payload as the "stub" part of a multipart POST.
     */
    protected void upload(String url, String payload, HttpUtils.ResponseListener listener) throws IOException {
        HttpUtils.postMultipart(url, 5000, 10000, payload, null, listener);
    }

    @Override
    public boolean equals(Object o) {
        // Two requests are equal when they have the same class and type, whatever their other
        // fields. So two ConfigRequests for different configs are equal, while a 705 and a 706
        // StatusRequest are not.
        return o != null && o.getClass() == getClass() && ((BaseRequest) o).requestType == requestType;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only class and type.
        return requestType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestType);
        dest.writeInt(retries);
        dest.writeInt(urgent ? 1 : 0);
        dest.writeInt(unique ? 1 : 0);
    }
}
