/*
 * Fetches a version JSON file from UPDATE_URL on a background thread and reports the outcome on
 * the main thread. checkUpdate first posts runnables that show the progress bar and status text,
 * then starts a thread running CheckTask, which reads and parses the response and posts either
 * ResultRunnable or ErrorRunnable to the same main-looper handler. Because the show runnables are
 * posted before the thread starts, the single handler queue runs them before any result.
 * ResultRunnable compares the server's version_code with the code passed to the constructor and,
 * when it is newer, shows a dialog whose update button opens download_url through a view intent.
 */
package com.example.susuzhushou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateManager {

    /**
     * Static and non-final, so every instance reads the same address; checkUpdate logs it and
     * CheckTask connects to it.
     */
    private static String UPDATE_URL = "https://update.example:8899/version.json";
    /**
     * Used for toasts, the dialog builder and startActivity, all of which run on the main thread
     * through the handler.
     */
    private Context context;
    private int currentVersionCode;
    private Handler handler;

    public UpdateManager(Context context, int currentVersionCode) {
        this.context = context;
        this.currentVersionCode = currentVersionCode;
        // Bound to the main looper so views touched by posted runnables are changed on the UI
        // thread even when the post comes from the worker thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 检查更新
     * @param showToast 是否显示进度条和提示信息
     * @param statusText 状态文本（可选）
     * @param updateProgress 进度条（可选）
     */
    public void checkUpdate(final boolean showToast, final TextView statusText, final ProgressBar updateProgress) {
        Log.d("UpdateManager", "开始检查更新，当前版本代码: " + currentVersionCode);
        Log.d("UpdateManager", "请求URL: " + UPDATE_URL);
        
        // 显示进度条
        if (showToast && updateProgress != null) {
            // The bar is shown only when both showToast is true and the bar exists, but the result
            // and error paths hide any non-null bar whatever showToast was.
            handler.post(new ShowProgressRunnable(updateProgress));
        }

        // 更新状态文本
        if (statusText != null) {
            // The status text is updated whenever it is given, independent of showToast.
            handler.post(new ShowStatusRunnable(statusText));
        }

        // Each call starts its own thread with no guard, so overlapping calls each fetch and each
        // may open a dialog.
        new Thread(new CheckTask(updateProgress, statusText, showToast)).start();
    }

    /**
     * 检查更新的异步任务
     */
    private class CheckTask implements Runnable {
        /**
         * These views and the flag are handed unchanged to whichever result runnable is posted, so
         * the UI that was prepared is the UI that gets reset; showProgress carries the caller's
         * showToast.
         */
        private final ProgressBar progressBar;
        private final TextView statusText;
        private final boolean showProgress;

        CheckTask(ProgressBar progressBar, TextView statusText, boolean showProgress) {
            this.progressBar = progressBar;
            this.statusText = statusText;
            this.showProgress = showProgress;
        }

    @Override
        public void run() {
        try {
                Log.d("UpdateManager", "正在连接服务器...");
                // 网络请求
                HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
                // Both timeouts are 8000 ms; a timeout raises an exception that reaches the catch
                // below, where ErrorRunnable looks for "timeout" in its message.
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                
                // getResponseCode sends the request; for an error status getInputStream below
                // throws, which also ends in the catch.
                Log.d("UpdateManager", "连接状态码: " + connection.getResponseCode());
                Log.d("UpdateManager", "连接响应信息: " + connection.getResponseMessage());

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                try {
                    // readLine strips line breaks, so the body is joined without separators before
                    // parsing.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    // Closing and disconnecting in finally releases the connection even when
                    // reading fails partway.
                    reader.close();
                    connection.disconnect();
                }

                Log.d("UpdateManager", "服务器响应: " + response.toString());

                JSONObject json = new JSONObject(response.toString());
                // getInt and getString throw when a key is missing, sending the whole check to the
                // error path; only force_update is optional and defaults to false.
                int serverVersionCode = json.getInt("version_code");
                String serverVersionName = json.getString("version_name");
                String downloadUrl = json.getString("download_url");
                String updateLog = json.getString("update_log");
                boolean forceUpdate = json.optBoolean("force_update", false);

                Log.d("UpdateManager", "服务器版本代码: " + serverVersionCode);
                Log.d("UpdateManager", "服务器版本名称: " + serverVersionName);
                Log.d("UpdateManager", "下载链接: " + downloadUrl);

                // 在主线程中处理UI更新
                handler.post(new ResultRunnable(
                    progressBar, statusText, serverVersionCode, serverVersionName, 
                    updateLog, downloadUrl, forceUpdate, showProgress));

            } catch (Exception e) {
                // Any failure, network or JSON, is caught here and reported through ErrorRunnable
                // on the main thread.
                e.printStackTrace();
                Log.e("UpdateManager", "检查更新失败: " + e.getMessage());
                handler.post(new ErrorRunnable(progressBar, statusText, showProgress, e));
            }
        }

        /**
         * 结果处理
         */
        private class ResultRunnable implements Runnable {
            /**
             * Values parsed on the worker thread are captured in final fields so the main-thread
             * run sees them without further synchronisation.
             */
            private final ProgressBar progressBar;
            private final TextView statusText;
            private final int serverVersionCode;
            private final String serverVersionName;
            private final String updateLog;
            private final String downloadUrl;
            private final boolean forceUpdate;
            private final boolean showProgress;

            ResultRunnable(ProgressBar progressBar, TextView statusText, int serverVersionCode, 
                         String serverVersionName, String updateLog, String downloadUrl, 
                         boolean forceUpdate, boolean showProgress) {
                this.progressBar = progressBar;
                this.statusText = statusText;
                this.serverVersionCode = serverVersionCode;
                this.serverVersionName = serverVersionName;
                this.updateLog = updateLog;
                this.downloadUrl = downloadUrl;
                this.forceUpdate = forceUpdate;
                this.showProgress = showProgress;
            }

            @Override
        public void run() {
                // 隐藏进度条
                if (progressBar != null) {
                    // Hides the bar even if showToast was false and it was never shown.
                    progressBar.setVisibility(View.GONE);
                }
                
                // 更新状态文本
                if (statusText != null) {
                    // Pattern MM-dd HH:mm gives month-day and 24-hour time, prefixed with the
                    // last-checked label.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
                    String currentTime = sdf.format(new Date());
                    statusText.setText("上次检查：" + currentTime);
                }
                
                // 比较版本号
                Log.d("UpdateManager", "比较版本: 本地=" + currentVersionCode + ", 服务器=" + serverVersionCode);
                // Only a strictly larger server code counts as an update; with local 12 and server
                // 12 the else branch runs.
                if (serverVersionCode > currentVersionCode) {
                    Log.d("UpdateManager", "发现新版本，显示更新对话框");
                    showUpdateDialog(serverVersionName, updateLog, downloadUrl, forceUpdate);
                } else {
                    Log.d("UpdateManager", "当前已是最新版本");
                    // A silent check (showProgress false) says nothing when already up to date,
                    // while a newer version shows the dialog either way.
                    if (showProgress) {
                        Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * 错误处理
         */
        private class ErrorRunnable implements Runnable {
            private final ProgressBar progressBar;
            private final TextView statusText;
            private final boolean showProgress;
            private final Exception exception;

            ErrorRunnable(ProgressBar progressBar, TextView statusText, boolean showProgress, Exception exception) {
                this.progressBar = progressBar;
                this.statusText = statusText;
                this.showProgress = showProgress;
                this.exception = exception;
            }


            @Override
            public void run() {
                // 隐藏进度条
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                
                // 更新状态文本
                if (statusText != null) {
                    // The status text shows the failure label whether or not a toast follows.
                    statusText.setText("检查失败");
                }
                
                if (showProgress) {
                    // The message is chosen by substring, checked in order: null keeps the generic
                    // text, "timeout" maps to the timeout text, "Unable to resolve host" to the
                    // cannot-reach-server text, and anything else is shown raw after the error
                    // prefix.
                    String errorMessage = "检查更新失败";
                    if (exception.getMessage() != null) {
                        if (exception.getMessage().contains("timeout")) {
                            errorMessage = "网络连接超时";
                        } else if (exception.getMessage().contains("Unable to resolve host")) {
                            errorMessage = "无法连接到服务器";
                        } else {
                            errorMessage = "错误: " + exception.getMessage();
                        }
                    }
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 显示进度条
     */
    private class ShowProgressRunnable implements Runnable {
        private final ProgressBar progressBar;

        ShowProgressRunnable(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void run() {
            // Dereferences without a null check; checkUpdate posts this only when the bar is
            // non-null.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
    }

    /**
     * 显示状态文本
     */
    private class ShowStatusRunnable implements Runnable {
        private final TextView statusText;

        ShowStatusRunnable(TextView statusText) {
            this.statusText = statusText;
        }

        @Override
        public void run() {
            // Like the progress runnable, this is posted only when the view is non-null.
            statusText.setText("正在检查更新...");
        }
    }

    /**
     * 显示更新对话框
     */
    private void showUpdateDialog(String versionName, String updateLog, String downloadUrl, boolean forceUpdate) {
        Log.d("UpdateManager", "显示更新对话框，版本: " + versionName);
        
        // Runs on the main thread because it is called only from ResultRunnable.run.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("发现新版本 v" + versionName);
        
        // 构建更新日志
        StringBuilder message = new StringBuilder();
        message.append("更新内容：\n\n");
        // Each line of update_log becomes a bullet: "Fix A\nAdd B" yields "• Fix A\n• Add B\n";
        // split drops trailing empty pieces, so a final newline adds no empty bullet.
        String[] logLines = updateLog.split("\n");
        for (String line : logLines) {
            message.append("• ").append(line).append("\n");
        }
        
        builder.setMessage(message.toString());
        
        builder.setPositiveButton("立即更新", new DownloadClickListener(downloadUrl));
        
        // A forced update offers no dismiss button, and with setCancelable false the back key and
        // outside taps cannot close the dialog, leaving the update button as the only exit.
        if (!forceUpdate) {
            builder.setNegativeButton("以后再说", null);
        }
        
        builder.setCancelable(!forceUpdate);
        builder.show();
    }

    /**
     * 下载按钮点击监听器
     */
    private class DownloadClickListener implements DialogInterface.OnClickListener {
        /**
         * Kept as the raw string from the JSON and parsed into a Uri only when clicked.
         */
        private final String downloadUrl;

        DownloadClickListener(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d("UpdateManager", "用户点击更新，下载链接: " + downloadUrl);
            try {
                // 使用浏览器打开下载链接
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                // ACTION_VIEW lets the system choose a handler for the link; if starting it
                // throws, for example when nothing can handle the Uri, the catch shows a short
                // toast instead.
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("UpdateManager", "打开下载链接失败: " + e.getMessage());
                Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
