/*
 * Fetches a remote file into an amr folder under DirectoryUtil's root directory, reusing a
 * non-empty local copy, and reports the local path or a failure to one OnDownloadListener. down
 * runs download on a new thread, and download posts 0 for success or 1 for failure to the Handler,
 * which calls the listener on the Handler's own thread. The listener is read only when the message
 * arrives and is skipped when null, so setListener should come before down.
 */
package com.ixtalix.cloudbdoctor.service;

import android.os.Handler;
import android.os.Message;

import com.pelvafen.utils.DirectoryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下載文件
 */
public class DownloadFile {

    /**
     * The no-argument Handler binds to the creating thread's Looper, so this object has to be
     * built on a thread that has one, usually the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (listener != null) {
                if (msg.what == 0) {
                    listener.onSuccess(localFilePath);
                } else {
                    listener.onError();
                }

            }
        };
    };
    /**
     * Written by download before any message is sent and read back by the Handler, so the listener
     * receives the path of the latest download call.
     */
    String localFilePath;
    private OnDownloadListener listener;

    public void download(String path) {
        URL url = null;
        String fileName = getFilenameFromPath(path);
        String dir = DirectoryUtil.getRootDirectory() + "amr";
        localFilePath = dir + File.separator + fileName;
        File file = new File(localFilePath);
        // 本地已有文件则直接返回
        if(file.length() > 0)
        {
            handler.sendEmptyMessage(0);
        }else
        {
            try {
                url = new URL(path);
            } catch (MalformedURLException e) {
               e.printStackTrace();
               handler.sendEmptyMessage(1);
               return;
            }
            try {
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                if (conn != null) {
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // 如果文件夾不存在,則創建
                    File fileDir = new File(dir);
                    if (!fileDir.exists()) {
                        // mkdir creates only the last folder, so the root directory must already
                        // exist.
                        fileDir.mkdir();
                    }
                    FileOutputStream os = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    while (true) {
                        int numread = is.read(buf);
                        if (numread > 0) {
                            os.write(buf, 0, numread);
                        }else
                        {
                            break;
                        }
                    }
                    handler.sendEmptyMessage(0);
                    os.close();
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // 不完整的文件不能留作下次的缓存
                file.delete();
                handler.sendEmptyMessage(1);
            }
        }
    }

    public String getFilenameFromPath(String path) {
        String fileName = path.substring(path.lastIndexOf("/"));
        return fileName;
    }

    public void down(final String path) {
        new Thread() {
            public void run() {
                download(path);
            }
        }.start();
    }

    public interface OnDownloadListener {
        public void onSuccess(String localFilePath);

        public void onError();
    }

    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }
}
