/*
 * Turns a LoadList.LoadInfo into an okhttp Request, choosing POST or GET by LoadType. A resumable
 * download also gets a Range header built from its saved position.
 */
package com.syrovex.servutils.commtool.ldutils;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds the okhttp request of a LoadInfo, tagged with the info itself for the interceptors.
 */
public class ReqBuilder {

    /**
     * An upload POSTs the TargetFile's bytes; a download GETs the Url and, when the server supports
     * breakpoints and a position is saved, asks for the rest from CurrPos. Null for a bad Url.
     */
    public static Request ReqBulid(LoadList.LoadInfo info)
    {
        HttpUrl url = HttpUrl.parse(info.getUrl());
        if(url == null)
            return null;
        Request.Builder builder = new Request.Builder().url(url).tag(info);
        if(LoadList.UPLOAD.equals(info.getLoadType()))
        {
            File file = new File(info.getTargetFile());
            // okhttp reads the file when the body is written, so a missing TargetFile fails during
            // the call rather than here.
            return builder.post(RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
        }
        // A saved position of 1000 sends "bytes=1000-", which asks for byte 1000 to the end. At
        // position 0 the header is left off and the whole file is fetched.
        if(info.getSupportBP_B() && info.getCurrPos_L() > 0)
            builder.header("Range", "bytes=" + info.getCurrPos_L() + "-");
        return builder.build();
    }
}
