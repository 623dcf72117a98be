/*
 * Hashes strings, byte arrays and files with a named MessageDigest algorithm and returns the
 * digest as text from StrUtils.Bytes2Hex, with null standing for any failure. The check methods
 * compare that text with an expected value, so the expected string must use the letter case
 * Bytes2Hex produces.
 */
package com.syrovex.servutils.commtool.encryptutils;

import android.util.Log;

import com.syrovex.servutils.commtool.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaUtils {
    //获取MD5加密对象
    public static final String MD5 = "MD5";

    //用户数字指纹算法
    public static final String SHA1 = "SHA-1";
    /**
     * Each constant is a standard MessageDigest algorithm name; any other name the platform
     * provides is accepted as well.
     */
    public static final String SHA256 = "SHA-256";
    public static final String SHA384 = "SHA-384";
    public static final String SHA512 = "SHA-512";

    public static String Encrypt(String shatype,String strSrc)
    {
        // Uses the platform default charset, so the same text can hash differently where charsets
        // differ; a null strSrc throws NullPointerException.
        return Encrypt(shatype,strSrc.getBytes());
    }
    public static String Encrypt(String shatype,byte []bytes)
    {
        MessageDigest md = null;
        String strDes = null;
        try {
            md = MessageDigest.getInstance(shatype);
            md.update(bytes);
            strDes = StrUtils.Bytes2Hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            /* 未找到算法时进行异常捕获操作 */
            return null;
        }
        return strDes;
    }

    public static String EncryptFile(String shatype,File file)
    {
        MessageDigest md = null;
        String restr = null;
        FileInputStream in = null;
        byte buffer[] = new byte[4096];
        if(file == null)
        {
            return null;
        }
        try {
            md = MessageDigest.getInstance(shatype);
            in = new FileInputStream(file);
            // DigestInputStream feeds every byte read into md, so the buffer contents are never
            // used and the loop below only drains the file.
            DigestInputStream digestinputStream = new DigestInputStream(in, md);
            //一次读4KB，反复读进数字指纹中
            while(digestinputStream.read(buffer) > 0);
            restr = StrUtils.Bytes2Hex(md.digest());
            // A failure while closing also lands in the IOException branch, which discards the
            // finished digest and returns null.
            in.close();
        } catch (NoSuchAlgorithmException e) {
            /* 未找到算法时进行异常捕获操作 */
            return null;
        } catch (IOException e) {
            try {
                if(in != null)
                    in.close();
            }
            catch(Exception err) // 关闭文件
            {}
            return null;
        }
        return restr;
    }

    public static String EncryptFile(String shatype,String Path)
    {
        return EncryptFile(shatype,new File(Path));
    }

    public static boolean CheckString(String shatype,String str,String shaStr)
    {
        String s = Encrypt(shatype,str);
        // A null hash from an unknown algorithm counts as a mismatch rather than an error.
        return s != null && s.equals(shaStr);
    }

    /**
     * Returns 0 on match, 1 when path does not exist, 2 when hashing fails and 3 on mismatch; a
     * null shaStr gives 3.
     */
    public static int CheckFile(String shatype,String path,String shaStr)
    {
        File pathFile = new File(path);
        if(pathFile.exists() == false)
            return 1;
        String tstr = EncryptFile(shatype,path);
        if(tstr == null)
            return 2;
        if(tstr.equals(shaStr) == false)
            return 3;
        return 0;
    }

    /**
     * Demonstration only: hashes a fixed string and then a fixed file with MD5, logs under the tag
     * MD5 and stops at the first null result.
     */
    public static void Usage()
    {
        String cont = "0123456789ASDFGHJKLQWERTYUIOPZXCVBNM";
        String res = ShaUtils.Encrypt(MD5,cont);
        if(res == null)
        {
            Log.i(MD5,"--->Fail to Encrypt SHA256!");
            return ;
        }
        String filepath = "/mnt/usb/sda1/3.png";
        res = ShaUtils.EncryptFile(MD5,filepath);
        if(res == null)
        {
            Log.i(MD5,"--->Fail to EncryptFile SHA256!");
            return ;
        }
        Log.i(MD5,"res111:"+res);
    }
}
