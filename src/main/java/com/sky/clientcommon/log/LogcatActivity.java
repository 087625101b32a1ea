/*
 * Lists the crash log files found in the directory given by CrashLogUtils.logWriteDir and shows a
 * chosen file as an HTML page in a web view. The activity swaps between two layouts: the file list
 * and the log page. The file list is backed by two aligned lists, one of files and one of display
 * labels. The log page is shown after a row is tapped and hidden again by Back. Deleting asks for
 * confirmation, tries to delete each entry in the directory, then rebuilds the list through the
 * same scan used at start-up.
 */
package com.sky.clientcommon.log;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sky.clientcommon.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看存储在本地的log
 */
public class LogcatActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = FormatDebuger.closelyCallOuterClassName();
    private static final FormatDebuger D = new FormatDebuger(TAG);

    private View mLayoutLogFiles = null;
    private View mLayoutDisplayLog = null;
    private ListView mLogView = null;
    private WebView mWebView = null;

    /**
     * Files in the same order as the rows of mLogList, so a list position picks its file directly;
     * stays empty when the list only holds a status message.
     */
    private List<File> mLogFiles = new ArrayList<File>();
    /**
     * Row labels shown by the list view; mLogAdapter wraps this very list, so changes here show
     * after notifyDataSetChanged.
     */
    private List<String> mLogList = new ArrayList<String>();
    private BaseAdapter mLogAdapter = null;

    public static void start(Context context) {
        Intent it = new Intent(context, LogcatActivity.class);
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views take it.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        setContentView(R.layout.activity_logcat);

        // initUi must run first: findLogfiles ends with mLogAdapter.notifyDataSetChanged, and the
        // adapter is created in initUi.
        initUi();

        findLogfiles();
    }

    private void initUi() {
        mLogView = (ListView)findViewById(R.id.lv_logcats);
        mLogAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mLogList);
        mLogView.setAdapter(mLogAdapter);
        mLogView.setOnItemClickListener(this);

        mWebView = (WebView)findViewById(R.id.wv_display_logcat);

        mLayoutLogFiles = findViewById(R.id.layout_show_logfiles);
        mLayoutDisplayLog = findViewById(R.id.layout_display_logcat);

        findViewById(R.id.btn_clean_files).setOnClickListener(this);
        findViewById(R.id.btn_sendlog).setOnClickListener(this);

        findViewById(R.id.btn_umeng_meta).setOnClickListener(this);

    }

    /**
     * Rebuilds both lists from the log directory. A missing or unwritable directory, a failed
     * listing or an empty directory each yields a single message row and no files, which
     * onItemClick then treats as out of bounds.
     */
    private void findLogfiles() {

        mLogFiles.clear();
        mLogList.clear();

        String logpath = CrashLogUtils.logWriteDir(this);
        File logdir = new File(logpath);

        if (!(logdir.exists() && logdir.canWrite())) {

            mLogList.add("没有发现崩溃日志目录");

        } else {

            File[] childs = logdir.listFiles();
            if (childs == null) {

                mLogList.add("获取崩溃日志文件列表失败");

            } else {

                int size = childs.length;
                if (size == 0) {

                    mLogList.add("崩溃文件存储数量: " + size);

                } else {

                    // Each file is inserted at the front of both lists, which reverses the listing
                    // order and keeps the two lists aligned. With three entries a, b, c the rows
                    // end as "1 c", "2 b", "3 a" and mLogFiles as c, b, a.
                    for (int i=0; i<size; ++i) {
                        File f = childs[i];
                        mLogFiles.add(0, f);
                        mLogList.add(0, (size-i) + "  " + f.getAbsolutePath());
                    }
                }
            }
        }

        mLogAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back while a log is open returns to the file list and consumes the key instead of
        // leaving the activity; other keys, and Back on the list, go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mLayoutDisplayLog.getVisibility() == View.VISIBLE) {

                mLayoutDisplayLog.setVisibility(View.INVISIBLE);
                mLayoutLogFiles.setVisibility(View.VISIBLE);

                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btn_clean_files) {

            D.debug("clean logs");
            showDeleteLogDialog();

        } else if (view.getId() == R.id.btn_sendlog) {

            D.debug("send log");

        } else if (view.getId() == R.id.btn_umeng_meta) {

            showUmengMetaDialog();
        }
    }

    private void showUmengMetaDialog() {
    }

    /**
     * Deletion only happens through the positive button; the negative one just dismisses the
     * dialog.
     */
    private void showDeleteLogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否删除崩溃日志?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteLogFiles();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Tries to delete each entry of the log directory, logging any that fail, and rescans so the
     * list shows whatever remains. Nothing is refreshed when the directory is absent, unwritable
     * or cannot be listed.
     */
    private void deleteLogFiles() {
        String logpath = CrashLogUtils.logWriteDir(this);
        File logdir = new File(logpath);

        if (logdir.exists() && logdir.canWrite()) {

            File[] childs = logdir.listFiles();
            if (childs != null) {
                for (File f : childs) {
                    if (!f.delete()) {
                        Log.e(TAG, "deleteLogFiles delete file: \"" + f.getAbsolutePath() + "\" failed.");
                    }
                }

                findLogfiles();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        String text = "";
        // A position past the end of mLogFiles happens when the list shows a status row; the
        // message goes to the web view and the layouts are left as they are.
        if (mLogFiles.size() - 1 < position) {

            text = "out of bound, mLogFiles size: " + mLogFiles.size() + ", position: " + position;
            mWebView.loadData(text, "text/html", "utf-8");

        } else {

            File f = mLogFiles.get(position);
            // A file removed since the last scan is ignored and the list stays shown.
            if (f.exists()) {

                InputStream inputStream = null;
                InputStreamReader streamReader = null;
                BufferedReader reader = null;

                // Each line becomes its own paragraph of the page. If reading fails, text stays
                // empty and an empty page is still shown.
                try {
                    inputStream = new FileInputStream(f);
                    streamReader = new InputStreamReader(inputStream, "utf-8");
                    reader = new BufferedReader(streamReader);

                    String lineStr = null;
                    StringBuilder builder = new StringBuilder();
                    builder.append("<html><body>");
                    while ( (lineStr = reader.readLine()) != null ) {
                        builder.append("<p>");
                        // log lines are plain text, escape them before embedding in HTML
                        builder.append(TextUtils.htmlEncode(lineStr));
                        builder.append("</p>");
                    }
                    builder.append("</body></html>");
                    text = builder.toString();

                } catch (IOException e) {
                    e.printStackTrace();

                } finally {

                    // Closed outermost first; any of the three may be null if its constructor
                    // failed, hence the checks.
                    try {
                        if (reader != null) reader.close();
                        if (streamReader != null) streamReader.close();
                        if (inputStream != null) inputStream.close();

                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }

                // loadDataWithBaseURL takes the page as it is, so '%', '#' and non-ASCII text in
                // the log need no URL encoding.
                mWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

                // Shows the log page in place of the list; Back in dispatchKeyEvent swaps them
                // back.
                mLayoutDisplayLog.setVisibility(View.VISIBLE);
                mLayoutLogFiles.setVisibility(View.INVISIBLE);
            }
        }
    }
}
