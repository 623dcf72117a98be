/*
 * Runs HTTP downloads and uploads with okhttp for LoadList.LoadInfo entries keyed by XID,
 * reporting progress and results to one LoadCBfun. Request keeps its own LoadInfo in InfoList and
 * the live Call in ReqList, then enqueues it; callbacks on okhttp threads write the body to the
 * target file and drop the entry after success. Download progress is saved as a Gson-serialized
 * LoadList in ConfigFilePath, so a later Request for a kept entry continues from its saved
 * position. SetCBfun and SetConfigFilePath belong before Request, since interceptors and file
 * saving only act once set. Both lists are shared with okhttp threads and guarded by synchronizing
 * on the list itself.
 */
package com.syrovex.servutils.commtool.ldutils;

import android.util.Log;

import com.google.gson.Gson;
import com.syrovex.servutils.commtool.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

public class FileLoad {
    private static final String TAG = "FileLoad";
    private DownLoadInterceptor DownLoadinter = null;
    private ArrayList<Reqmanger> ReqList = null;
    /**
     * One entry per XID; the callbacks hold these same objects, so position updates made here are
     * seen by them.
     */
    private ArrayList<LoadList.LoadInfo> InfoList = null;
    private LoadCBfun loadcbfun;
    private OkHttpClient.Builder builder;
    /**
     * After SetCBfun, myclient carries the download interceptor and upclient the upload one;
     * before that both are the same plain client.
     */
    private OkHttpClient myclient;
    private OkHttpClient upclient;
    private String ConfigFilePath;

    /**
     * Stores a download's position in its entry and rewrites the whole file with every entry,
     * under the InfoList lock so the JSON reflects one state of the list. Does nothing when no
     * path is set or the XID is not listed.
     */
    private void SaveInfoBPointToFile(String xid,long pos)
    {
        String fpath = ConfigFilePath;
        if(fpath == null)
            return ;
        synchronized (InfoList)
        {
            LoadList.LoadInfo info = getInfoByID(xid);
            if(info == null)
                return ;
            info.setCurrPos(""+pos);
            LoadList list = new LoadList();
            list.setInfoList(InfoList);
            list.EditedEnd();
            Gson gson = new Gson();
            String result = gson.toJson(list);
            FileUtils.WriteToFile(fpath,result);
        }
    }

    /**
     * Same as the position save, but marks the entry finished with Res.
     */
    private void SaveInfoFinishToFile(String xid,String Res)
    {
        String fpath = ConfigFilePath;
        if(fpath == null)
            return ;
        synchronized (InfoList)
        {
            LoadList.LoadInfo info = getInfoByID(xid);
            if(info == null)
                return ;
            info.setFinish(Res);
            LoadList list = new LoadList();
            list.setInfoList(InfoList);
            list.EditedEnd();
            Gson gson = new Gson();
            String result = gson.toJson(list);
            FileUtils.WriteToFile(fpath,result);
        }
    }
    /**
     * Rewrites the file from the list as it stands, used after an entry is removed.
     */
    private void SaveInfoFinishToFile()
    {
        String fpath = ConfigFilePath;
        if(fpath == null)
            return ;

        synchronized (InfoList)
        {
            LoadList list = new LoadList();
            list.setInfoList(InfoList);
            list.EditedEnd();
            Gson gson = new Gson();
            String result = gson.toJson(list);
            FileUtils.WriteToFile(fpath,result);
        }
    }
    /**
     * Linear scan returning the first entry with an equal XID, or null; callers must hold the
     * InfoList lock, since this method takes none.
     */
    private LoadList.LoadInfo getInfoByID(String xid)
    {
        if(xid == null)
            return null;
        int size = InfoList.size();
        if(size == 0)
            return null;
        for(int temp = 0; temp< size ;temp++)
        {
            LoadList.LoadInfo info = InfoList.get(temp);
            if(xid.equals(info.getXID()))
            {
                return info;
            }
        }
        return null;
    }
    /**
     * Any earlier entry with the same XID is removed and the new one appended, so each XID appears
     * once and a re-request starts from the state in info rather than the old entry.
     */
    private LoadList.LoadInfo addInfoToList(LoadList.LoadInfo info)
    {
        LoadList.LoadInfo tinfo = null;
        synchronized (InfoList)
        {
            tinfo = getInfoByID(info.getXID());
            if(tinfo == null)
            {
                tinfo = new LoadList.LoadInfo(info);
            }
            else
            {
                InfoList.remove(tinfo);
                tinfo = new LoadList.LoadInfo(info);
            }
            InfoList.add(tinfo);
        }
        return tinfo;
    }
    private void RemoveInfoFromList(String xid)
    {
        LoadList.LoadInfo tinfo = null;
        synchronized (InfoList)
        {
            tinfo = getInfoByID(xid);
            if(tinfo == null)
            {
                return ;
            }
            InfoList.remove(tinfo);
        }
    }

    /**
     * Links a queued Call to its entry so it can be found by XID and cancelled.
     */
    class Reqmanger
    {
        LoadList.LoadInfo info;
        Call mycall;
        Callback callback;
        int   enable;

        public Reqmanger(LoadList.LoadInfo info,Call call,Callback callback)
        {
            this.info = info;
            this.mycall = call;
            this.callback = callback;
        }

        public String getXID()
        {
            if(info == null)
                return null;
            return info.getXID();
        }
    }

    public FileLoad()
    {

        // Connect timeout 15 s, read and write 20 s each; clients derived in SetCBfun keep these
        // settings.
        builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);

        myclient = builder.build();
        upclient = myclient;
        ReqList = new ArrayList<>();
        InfoList = new ArrayList<>();

    }

    public void SetConfigFilePath(String filepath)
    {
        ConfigFilePath = filepath;
    }

    /**
     * A null cbfun is ignored. Each client is rebuilt from the current one, so interceptors from
     * earlier calls stay and a new one is added beside them; upclient is built from itself, never
     * from myclient, so it never carries the download interceptor.
     */
    public void SetCBfun(LoadCBfun cbfun)
    {
        if(cbfun == null)
            return ;
        loadcbfun = cbfun;
        DownLoadinter =  new DownLoadInterceptor(loadcbfun);
        myclient = myclient.newBuilder().addNetworkInterceptor(DownLoadinter).build();
        upclient = upclient.newBuilder().addNetworkInterceptor(new UpLoadInterceptor(loadcbfun)).build();
    }

    /**
     * Returns 0 when queued, -1 for null or finished info, -2 when no request can be built and -3
     * when no call is made. Results arrive asynchronously on DownLoadCallback, or UpLoadCallback
     * for an upload, from an okhttp thread.
     */
    public int Request(LoadList.LoadInfo info)
    {
        if(info == null)
            return -1;
        // A finished entry is refused, so a completed download is not fetched again.
        if(info.getFinish_B())
            return -1;
        // From here on tinfo is the list's entry; the callbacks get tinfo, so their position
        // updates reach the saved JSON.
        LoadList.LoadInfo tinfo = addInfoToList(info);
        if(tinfo == null)
            return -1;
        Request request = ReqBuilder.ReqBulid(tinfo);
        if(request == null)
            return -2;
        // Uploads go through their own client, so that only the Upload callbacks report them.
        boolean upload = LoadList.UPLOAD.equals(tinfo.getLoadType());
        Call mcall = (upload ? upclient : myclient).newCall(request);
        if(mcall == null)
            return -3;

        Callback tcallback = upload ? new UpLoadCallback(tinfo,loadcbfun) : new DownLoadCallback(tinfo,loadcbfun);
        // The manager holds the caller's info, not tinfo; cancelling matches by XID only, so
        // either works.
        FileLoad.Reqmanger req  = new FileLoad.Reqmanger(info,mcall,tcallback);

        // Listed before enqueue, so a callback that fires at once still finds the call to remove.
        synchronized (ReqList)
        {
            ReqList.add(req);
        }

        mcall.enqueue(tcallback);

        return 0;
    }

    /**
     * Queues each entry in order and returns only the last result: results 0, -2, 0 give 0.
     */
    public int Request(ArrayList<LoadList.LoadInfo> list)
    {
        if(list == null)
            return -1;

        if(list.size() <= 0)
            return -2;
        int res = 0;
        LoadList.LoadInfo info = null;
        for(int i = 0; i< list.size(); i++)
        {
            info = list.get(i);
            res = Request(info);
        }
        return res;
    }

    public int CancelRequest(String xid)
    {
        return cancelrequest(xid, 1);
    }

    /**
     * Cancels and drops the first ReqList entry for xid. With clean nonzero the entry also leaves
     * InfoList and the file is rewritten without it, ending any resume; with clean 0 the saved
     * position stays for a later Request. Always returns 0.
     */
    private int cancelrequest(String xid,int clean)
    {
        Reqmanger manger = null;

        if(xid == null)
            return 0;

        synchronized (ReqList)
        {
            for(int i =0;i<ReqList.size();i++)
            {
                manger = ReqList.get(i);
                if(xid.equals(manger.getXID()))
                {
                    // A call cancelled before its response arrives is reported to its callback's
                    // onFailure, which then finds nothing left in ReqList.
                    manger.mycall.cancel();
                    ReqList.remove(i);
                    break;
                }
            }
        }
        if(clean != 0)
        {
            RemoveInfoFromList(xid);
            SaveInfoFinishToFile();
        }
        return 0;
    }

    public int CancelAllRequest()
    {
        Reqmanger manger = null;

        synchronized (ReqList)
        {
            // cancelrequest removes entries from ReqList, so walk it from the end
            for(int i = ReqList.size() - 1;i >= 0;i--)
            {
                // cancelrequest locks ReqList again, which Java allows on the same thread. It
                // removes the first entry with that XID, which may lie before i when XIDs repeat,
                // so the list can shrink past i; this check skips such indexes.
                if(i >= ReqList.size())
                    continue;
                manger = ReqList.get(i);
                cancelrequest(manger.getXID(), 1);
            }
        }
        return 0;
    }

    class DownLoadCallback implements Callback
    {
        private final LoadList.LoadInfo info;
        private final LoadCBfun  mylistener;

        public DownLoadCallback(LoadList.LoadInfo info,LoadCBfun mylistener) {
            this.info = info;
            this.mylistener = mylistener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // clean is 0, so the entry and its saved position remain and a new Request resumes
            // from there.
            cancelrequest(info.getXID(), 0);
            if(mylistener == null)
                return ;
            mylistener.DownloadFailure(info,LoadCBfun.ST_REPLY,"Failed",e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            long currpos;
            String responeRange;
            int res;
            // A non-success status closes the response, keeps the entry as a failure does and
            // reports the status code.
            if(!response.isSuccessful())
            {
                response.close();
                cancelrequest(info.getXID(), 0);
                if(mylistener != null)
                    mylistener.DownloadFailure(info,LoadCBfun.ST_REPLY,"Failed","Error_"+response.code());
                return ;
            }
            // currpos is where writing starts, the last position saved for this entry.
            currpos = info.getCurrPos_L();
            responeRange = response.headers().get("Content-Range");
            Log.i(TAG, "headers:" + response.headers());
            // without Content-Range the server sends the whole file from the start
            if(responeRange == null)
            {
                // Without Content-Range the body is the whole file, so writing restarts at 0,
                // save() deletes the old file and the saved position goes back to 0 as well.
                if(currpos != 0)
                    SaveInfoBPointToFile(info.getXID(), 0);
                currpos = 0;
            }

            if(mylistener != null)
                mylistener.DownloadResponse(info,LoadCBfun.ST_STORES,null,null);

            res = save(response,currpos);

            // Success removes the entry and its record from the file, so the YES mark written by
            // save is not kept; failure keeps the entry so the download can resume.
            if(res == 0)
                CancelRequest(info.getXID());
            else
                cancelrequest(info.getXID(), 0);
            if(mylistener == null)
                return ;

            if (res == 0) {
                mylistener.DownloadResponse(info,LoadCBfun.ST_STOREE,"Succeed",info.getTargetFile());
            } else
            {
                mylistener.DownloadFailure(info,LoadCBfun.ST_STOREE,"Failed","Error_"+res);
            }

        }

        /**
         * Writes the body into the target file from startsPoint and saves a position each time
         * another whole unit has been written. Example, unit 5242880 from 0: after 5242880 bytes
         * it saves 5242880, after 10485760 it saves 10485760; a failure at 11000000 resumes from
         * 10485760. A unit length of 0 makes the divisions throw ArithmeticException.
         */
        private int save(Response response, long startsPoint) {
            ResponseBody body = response.body();
            InputStream in = body.byteStream();
            FileChannel channelOut = null;
            long writebytes = 0;
            int len;
            int res = 0;
            int unum;
            int unitnum = (int)(startsPoint/info.getUnitLength_I());

            // A fresh start deletes the old file so no bytes of a longer earlier file remain past
            // the new end.
            if (startsPoint == 0)
            {
                File file = new File(info.getTargetFile());
                if (file.exists())
                {
                    file.delete();
                }
            }
            RandomAccessFile randomAccessFile = null;
            try
            {
                // rwd mode writes each chunk through to storage synchronously, so bytes are on
                // disk before a position past them is saved.
                randomAccessFile = new RandomAccessFile(info.getTargetFile(), "rwd");
                randomAccessFile.seek(startsPoint);
                channelOut = randomAccessFile.getChannel();
                byte[] buffer = new byte[1024*4];

                while ((len = in.read(buffer)) != -1)
                {
                    randomAccessFile.write(buffer, 0, len);
                    writebytes += len;
                    unum = (int)(writebytes/info.getUnitLength_I());
                    // unitnum starts from startsPoint but unum counts only this response's bytes,
                    // so on a resume the first chunk makes them differ and saves startsPoint again
                    // before the later unit saves.
                    if(unitnum != unum)
                    {
                        unitnum = unum;
                        SaveInfoBPointToFile(info.getXID(), startsPoint + unitnum*info.getUnitLength_I());
                    }
                }
                // Reached only when the body was read to its end without an exception.
                SaveInfoFinishToFile(info.getXID(),LoadList.YES);

            } catch (IOException e)
            {
                // 1 means a read or write failure; a close failure below turns any result into 2,
                // even after the entry was marked finished.
                res = 1;
                e.printStackTrace();
            } finally
            {
                try
                {
                    in.close();
                    if (channelOut != null)
                    {
                        channelOut.close();
                    }
                    if (randomAccessFile != null)
                    {
                        randomAccessFile.close();
                    }
                }
                catch (IOException e)
                {
                    res = 2;
                    e.printStackTrace();
                }
            }

            return res;
        }
    }

    class UpLoadCallback implements Callback
    {
        private final LoadList.LoadInfo info;
        private final LoadCBfun  mylistener;

        public UpLoadCallback(LoadList.LoadInfo info,LoadCBfun mylistener) {
            this.info = info;
            this.mylistener = mylistener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            cancelrequest(info.getXID(), 0);
            if(mylistener == null)
                return ;
            mylistener.UploadFailure(info,"Failed",e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read in full before the status is checked; okhttp closes the response
            // once string() returns.
            String reply = response.body().string();
            boolean ok = response.isSuccessful();
            // A finished upload leaves the lists as a finished download does; a failed one stays.
            if(ok)
                CancelRequest(info.getXID());
            else
                cancelrequest(info.getXID(), 0);
            if(mylistener == null)
                return ;
            if(ok)
                mylistener.UploadResponse(info,"Succeed",reply);
            else
                mylistener.UploadFailure(info,"Failed","Error_"+response.code());
        }
    }

    /**
     * 重写okhttp的拦截器
     */
    class DownLoadInterceptor implements Interceptor
    {
        private final LoadCBfun mylistener;

        public DownLoadInterceptor(LoadCBfun listener) {
            mylistener = listener;
        }

        /**
         * As a network interceptor it wraps each response body so that reads by save() report
         * DownloadUpdate. The request tag must be the entry's LoadInfo; a null tag fails at
         * Info.getXID().
         */
        @Override
        public Response intercept(Chain chain) throws IOException
        {
            Request request = chain.request();
            LoadList.LoadInfo Info = (LoadList.LoadInfo) request.tag();
            Response originalResponse = chain.proceed(request);
            Log.d("LDDEBUG", "host :" + request.url().host()+" XID :"+Info.getXID());
            //包装响应体并返回
            PRResponseBody iprbody = new PRResponseBody(originalResponse.body(), Info,mylistener);
            return originalResponse.newBuilder().body(iprbody).build();
        }
    }

    class UpLoadInterceptor implements Interceptor
    {
        private final LoadCBfun mylistener;

        public UpLoadInterceptor(LoadCBfun listener) {
            mylistener = listener;
        }

        @Override
        public Response intercept(Chain chain) throws IOException
        {
            // Replaces the body with a counting wrapper and keeps the method; the tag is again
            // expected to be the LoadInfo.
            Request original = chain.request();
            LoadList.LoadInfo info = (LoadList.LoadInfo) original.tag();
            Request request = original.newBuilder()
                    .method(original.method(), new PRRequestBody(original.body(),info,mylistener))
                    .build();
            return chain.proceed(request);
        }
    }

    class PRResponseBody extends ResponseBody
    {
        private LoadList.LoadInfo Info;
        //实际的待包装响应体
        private final ResponseBody resBody;
        //进度回调接口
        private final LoadCBfun  loadcb;
        //包装完成的BufferedSource
        private BufferedSource bufferedSource = null;

        public PRResponseBody(ResponseBody responseBody,LoadList.LoadInfo Info,LoadCBfun cbfun)
        {
            this.Info = Info;
            this.loadcb = cbfun;
            this.resBody = responseBody;
            bufferedSource = null;
        }

        @Override
        public MediaType contentType() {
            return resBody.contentType();
        }

        @Override
        public long contentLength() {
            return resBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and cached, so every reader shares one counting source and its counters.
            if (bufferedSource == null)
                {
                bufferedSource = Okio.buffer(source(resBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead;
                long startsPoint;
                //重写read(Buffer sink, long byteCount)方法。
                //每次读取都会将读取到的字节数进行累加和保存，并通过接口暴露给调用者
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // Every read, including the last one returning -1 with finish true, triggers
                    // one DownloadUpdate. Total is the start offset plus this response's length:
                    // resuming at 10485760 with 2000000 bytes left gives 12485760; an unknown
                    // length of -1 gives startsPoint - 1.
                    long bytesRead = super.read(sink, byteCount);
                    //增加当前读取到的字节数，如果读取完成了bytesRead会返回-1
                    boolean finish = (bytesRead == -1);
                    if(!finish)
                        totalBytesRead += bytesRead;
                    //回调，如果contentLength()不知道长度，会返回-1
                    if(loadcb != null)
                        loadcb.DownloadUpdate(Info, finish, totalBytesRead, startsPoint+resBody.contentLength());
                    return bytesRead;
                }
                {
                    // Runs when the wrapper is created, so both counters begin at the entry's
                    // position at that moment and curr reports absolute file offsets.
                    totalBytesRead = Info.getCurrPos_L();
                    startsPoint = Info.getCurrPos_L();
                }
            };
        }
    }

    private class PRRequestBody extends RequestBody
    {
        private LoadList.LoadInfo Info;
        //实际的待包装请求体
        private final RequestBody requestBody;
        //进度回调接口
        private final LoadCBfun  loadcb;
        //包装完成的BufferedSink
        private BufferedSink bufferedSink;
        public PRRequestBody(RequestBody requestBody,LoadList.LoadInfo Info,LoadCBfun loadcb)
        {
            this.Info = Info;
            this.loadcb = loadcb;
            this.requestBody = requestBody;
        }

        /**
         * 重写调用实际的响应体的contentType
         * @return MediaType
         */
        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        /**
         * 重写调用实际的响应体的contentLength
         * @return contentLength
         * @throws IOException 异常
         */
        @Override
        public long contentLength() throws IOException {
            return requestBody.contentLength();
        }


        /**
         * 重写进行写入
         * @param sink BufferedSink
         * @throws IOException 异常
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The wrapping sink is made on the first writeTo and reused by later calls.
            if (bufferedSink == null) {
                //包装
                bufferedSink = Okio.buffer(sink(sink));
            }
            //写入
            requestBody.writeTo(bufferedSink);
            //必须调用flush，否则最后一部分数据可能不会被写入
            bufferedSink.flush();

        }

        /**
         * 写入，回调进度接口
         * @param sink Sink
         * @return Sink
         */
        private Sink sink(Sink sink) {
            // bytesWritten starts at the entry's position and grows by each write's byteCount;
            // contentLength is fetched on the first write, and over turns true when the two match,
            // e.g. position 0 and a 10000-byte body reach it on the write that brings the count to
            // 10000.
            return new ForwardingSink(sink) {
                //当前写入字节数
                long bytesWritten=Info.getCurrPos_L();
                //总字节长度，避免多次调用contentLength()方法
                long contentLength = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    if (contentLength == 0) {
                        //获得contentLength的值，后续不再调用
                        contentLength = contentLength();
                    }
                    //增加当前写入的字节数
                    bytesWritten += byteCount;
                    //回调

                    boolean over = (bytesWritten == contentLength);
                    if(loadcb != null)
                        loadcb.UploadUpdate(Info,over,bytesWritten, contentLength);
                }
            };
        }
    }

}
