/*
 * Callback types for HttpClient. A plain ResponseCallback gets the response body as a string. A
 * FileDownloadCallback makes HttpClient stream the body to a file and pass back that File.
 */
package com.torvenix.sdk.http;

/**
 * 网络请求回调
 */
public class HttpCallbacks {

    public interface ResponseCallback {

        /** 响应内容：字符串，或下载回调保存的文件 */
        void onSuccess(Object response);

        void onFailure(int code, String msg);
    }

    /**
     * 文件下载回调：响应内容保存到 dir/fileName，onSuccess 收到该文件
     */
    public abstract static class FileDownloadCallback implements ResponseCallback {

        /**
         * Package-private so HttpClient can build the target path. The directory must already
         * exist, because the file is opened directly.
         */
        final String dir;
        final String fileName;

        public FileDownloadCallback(String dir, String fileName) {
            this.dir = dir;
            this.fileName = fileName;
        }
    }
}
