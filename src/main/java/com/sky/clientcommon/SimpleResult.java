/*
 * Result type that reads a response body as text. parseResponse reads the whole stream into
 * respondText and, when a save name was set beforehand, also writes the text to a timestamped JSON
 * file on external storage. Write errors are printed and swallowed, so parsing still reports
 * success.
 */
package com.sky.clientcommon;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import okio.BufferedSink;
import okio.Okio;

public class SimpleResult extends BaseResult {

    private static final String TAG = SimpleResult.class.getSimpleName();

    private String respondText = null;
    private String saveFileName = null;

    public SimpleResult(final Context context) {
        super(context);
    }

    public String getRespondText() {
        return respondText;
    }

    public void setSaveFileName(final String name){
        saveFileName = name;
    }

    @Override
    protected boolean parseResponse(InputStream is) throws Exception {
        respondText = CommonUtils.readStream(is, false);
        MLog.d(TAG, respondText);
        if (!CommonUtils.isStringInvalid(saveFileName))
            writeJsonToDevice(context, saveFileName, respondText);
        // Returns true whenever reading finished; any exception from reading leaves through the
        // throws clause instead.
        return true;
    }

    private void writeJsonToDevice(Context context, String saveName, String json) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // The file name is the save name, then the time in the pattern yyyy-MM-dd_HH-mm-ss, then
        // ".json". Because the time resolves only to the second, two saves in the same second
        // share one file name.
        String fileName = saveName + df.format(Calendar.getInstance().getTime()) + ".json";
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(file));
            sink.writeString(json, Charset.forName("utf-8"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CommonUtils.silentClose(sink);
            MLog.d(TAG, "write file: " +file.getAbsolutePath());
            MLog.d(TAG, "write file[sdcard]: " +"/sdcard/" + file.getName());
        }
    }
}
