/*
 * Demonstrates the ldutils and RSAUtils calls against fixed local paths. Test starts or resumes
 * one download through FileLoad, taking its state from a JSON breakpoint file that FileLoad is
 * then told to keep updating, and FileLoadCBfun logs what FileLoad reports. The signing methods
 * sign text or a file with a private key read from storage and check signatures with a public key
 * file.
 */
package com.syrovex.servutils.commtool.ldutils;

import android.util.Log;

import com.google.gson.Gson;
import com.syrovex.servutils.commtool.encryptutils.RSAUtils;
import com.syrovex.servutils.commtool.fileutils.FileUtils;

public class Example {
    /**
     * Created lazily in Test and kept, so later calls reuse the same FileLoad and its entry list.
     */
    private FileLoad LoadServ = null;
    private FileLoadCBfun floadcbfun = null;
    private static final String TAG  = "Example";
    private String publickeyPath = "/mnt/usb/sda1/update01.pub";
    private String contSignPath = "/mnt/usb/sda1/sign.sig";
    private String privatekeyPath = "/mnt/usb/sda1/update01_pkcs8.pem";

    public void Test()
    {
        String XID_CONF = "XID_CONF";
        String sfpath = "/mnt/usb/sda1/865.txt";
        String Url = "http://10.118.4.222:3000/download/swupgrade.cnf";
        String filepath = "/data/misc/acme/breakpoint.txt";

        if(LoadServ == null)
            LoadServ = new FileLoad();

        LoadList.LoadInfo info = null;
        LoadList list = null;
        // The breakpoint file holds a LoadList serialized with Gson, as FileLoad writes it; a
        // saved XID_CONF entry carries its position, so the download resumes from there.
        String contt = FileUtils.ReadFileToStr(filepath);
        if(contt != null)
        {
            Gson gson = new Gson();
            list = gson.fromJson(contt,LoadList.class);
            if(list != null)
            {
                info = list.getLoadInfo(XID_CONF);
            }
        }
        // With no saved entry a fresh one is built: breakpoints on, download type, and a position
        // saved after every 5242880 bytes (5 MiB) written.
        if(info == null)
        {
            info = new LoadList.LoadInfo();
            info.setXID(XID_CONF);
            info.setTargetFile(sfpath);
            info.setSupportBP(LoadList.YES);
            info.setLoadType(LoadList.DOWNLOAD);
            info.setUnitLength("5242880");
            info.setUrl(Url);
        }

        // The callback must be set before Request, because SetCBfun rebuilds the clients with the
        // progress interceptors; the config path is the file read above, so saved positions feed
        // the next Test.
        floadcbfun = new FileLoadCBfun();
        LoadServ.SetCBfun(floadcbfun);
        LoadServ.SetConfigFilePath(filepath);

        LoadServ.Request(info);
    }

    class FileLoadCBfun extends LoadCBfun
    {
        /**
         * curr counts from the resume offset and total is that offset plus the response length, as
         * PRResponseBody reports them.
         */
        @Override
        public void DownloadUpdate(LoadList.LoadInfo info,boolean finish, long curr, long total) {
            Log.i(TAG,"DownloadUpdate curr :"+curr+"  total:"+total);
        }
        @Override
        public void UploadUpdate(LoadList.LoadInfo info,boolean finish, long curr, long total) {
            if(info == null)
                return;
        }

        @Override
        public void UploadFailure(LoadList.LoadInfo info,String result, String param) {
            if(info == null)
                return;
        }
        @Override
        public void UploadResponse(LoadList.LoadInfo info,String result, String param) {
            if(info == null)
                return;
        }

        @Override
        public void DownloadFailure(LoadList.LoadInfo info,String step,String result, String errcode) {
            Log.i(TAG,"========DownloadFailure==================:"+errcode);
        }


        /**
         * Called with ST_STORES and a null param before the body is saved, and with ST_STOREE and
         * the target path after a successful save.
         */
        @Override
        public void DownloadResponse(LoadList.LoadInfo info,String step,String result, String param) {
            Log.i(TAG,"DownloadResponse:"+param);

            if(!step.equals(LoadCBfun.ST_STOREE))
                return;
        }
    }

    public void SignVerificate_test()
    {
        String publickeyf = FileUtils.ReadFileToStr(publickeyPath);
        String cont = "Hello World!";
        String contSign = FileUtils.ReadFileToStr(contSignPath);
        Log.i(TAG,"cont byte:"+cont.getBytes());
        // Checks the signature text read from contSignPath against the plain string, using the
        // public key file's text.
        Boolean right = RSAUtils.SignVerificate(publickeyf,contSign,cont);

        if (right) {
            Log.i(TAG,"--->File Key Succeed to SignVerificate!");
        } else {
            Log.i(TAG,"--->File Key Fail to SignVerificate!");
        }
    }

    public void Sign_test()
    {
        String path = "/mnt/usb/sda1/contSign11.txt";
        //签名内容
        String cont = "Hello World!";
        String privatekeyS = FileUtils.ReadFileToStr(privatekeyPath);
        // A null signature is only logged; nothing is written.
        String contSign = RSAUtils.Sign(privatekeyS,cont);
        Log.i(TAG,"contSign:"+contSign);
        if(contSign == null)
            return ;
        FileUtils.WriteToFile(path,contSign);
    }

    public void fileSign_test()
    {
        String privatekeyPath = "/mnt/usb/sda1/update01_pkcs8.pem"; //私钥
        String publicPath = "/mnt/usb/sda1/update01.pub";//公钥
        String signFilePath = "/mnt/usb/sda1/ACME_USB_UPDATE_FORCE.zip";//待签名文件
        String privatekey = FileUtils.ReadFileToStr(privatekeyPath);
        String publickey = FileUtils.ReadFileToStr(publicPath);
        // Round trip: signs the whole file, stores the signature text, then checks it at once with
        // the public key file.
        String contSign = RSAUtils.FileSign(privatekey,signFilePath);
        Log.i(TAG,"contSign:"+contSign);
        FileUtils.WriteToFile("/mnt/usb/sda1/fileSign.txt",contSign);
        boolean right = RSAUtils.FileSignVerificate(publickey,contSign,signFilePath);
        if(right)
        {
            Log.i(TAG,"--->Succeed to SignVerificate!");
        }
        else
        {
            Log.i(TAG,"--->Fail to SignVerificate!");
        }
    }
}
