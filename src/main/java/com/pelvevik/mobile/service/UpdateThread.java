/*
 * Downloads the client package over HTTP on whichever thread runs it, writes it under the given
 * directory and reports through the handler. EmMainActivity.isPersonalAccount selects both the
 * download URL and the local file name. While reading, it writes a 0 to 100 percentage into
 * DownloadService.total. When the download finishes it sends what=1 with the full path under the
 * key "file". A non-200 status or any exception sends what=2.
 */
package com.pelvevik.mobile.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvevik.mobile.activity.EmMainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * *继承Runnable接口     下载更新文件
 * 
 */
class UpdateThread implements Runnable
{
    Handler handler;
    String path;

    /**
     * *new出此类对象时 执行此类构造函数
     * 
     * @param handler
     * @param path
     *            下载存放地址
     */
    public UpdateThread(Handler handler, String path)
    {
        this.handler = handler;
        this.path = path;
    }

    @Override
    public void run()
    {
        /****************** 判断是否为个人助理 **********************/
        String url = "http://apps.example/client.apk";
        if (EmMainActivity.isPersonalAccount)
        {
            url = "http://apps.example/client_personal.apk";
        }

        String str_fileName = "";
        if (EmMainActivity.isPersonalAccount)
        {
            str_fileName = "/263EM_personal.apk";
        }
        else
        {
            str_fileName = "/263EM.apk";
        }

        // The target path is the directory from the constructor plus the name chosen above, which
        // starts with a slash, so path itself should not end in one.
        File file = new File(path + str_fileName);
        // Any earlier file at this path is removed before the request, and the result of delete is
        // ignored, so a missing file is not an error.
        file.delete();

        HttpGet getRequest = new HttpGet(url);
        try
        {
            HttpResponse httpResponse = new DefaultHttpClient()
                    .execute(getRequest);
            int status_code = httpResponse.getStatusLine().getStatusCode();
            if (status_code == 200)
            {
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                float total_length = httpEntity.getContentLength();

                BufferedInputStream bis = new BufferedInputStream(is);
                FileOutputStream fos = new FileOutputStream(path + str_fileName);
                byte[] bytes = new byte[1024];
                int len = 0;
                float length = 0.0f;
                while ((len = bis.read(bytes)) != -1)
                {
                    fos.write(bytes, 0, len);
                    length = length + len;
                    // The percentage is bytes read over the declared length, for example 512 of
                    // 2048 bytes gives 100 * 512 / 2048 = 25. Float arithmetic keeps small
                    // fractions from rounding to 0 before the cast.
                    DownloadService.total =(int) (100 * length / total_length);
                }
                fos.close();
                is.close();

                Message m = new Message();
                m.what = 1; // 下载完成
                Bundle bundle = new Bundle();
                // The receiver reads the saved file's full path from the "file" key of the bundle.
                bundle.putString("file", path + str_fileName);
                m.setData(bundle);
                handler.sendMessage(m);
            }
            else
            {
                Message m = new Message();
                m.what = 2; // 服务器错误
                handler.sendMessage(m);
            }
        }
        catch (Exception e)
        {
            Message m = new Message();
            m.what = 2; // 下载失败
            handler.sendMessage(m);
        }
    }
}
