/*
 * Runs a three-step account setup over HTTP. First it fetches the logged-in user's profile with an
 * access token. Next it gets a device id, registering a new one only when Prefs holds none. Then
 * it binds that device to the token and saves the assembled User through the DAO. Each step wraps
 * a request/result pair in an HttpTask tagged with that step's request id and dispatches it; the
 * HttpCallback methods route each reply by id and start the next step. The accessToken and
 * expireTime fields carry state between steps, so getUserInfo must run first for the saved User to
 * be complete.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sky.clientcommon.BaseResult;
import com.sky.clientcommon.HttpCallback;
import com.sky.clientcommon.HttpTask;
import com.sky.clientcommon.RequestIdGenFactory;
import com.sky.clientcommon.TaskDispatcher;
import com.zennetra.photos.PhotoApp;
import com.zennetra.photos.bean.Device;
import com.zennetra.photos.bean.StateCode;
import com.zennetra.photos.bean.User;
import com.zennetra.photos.utils.Prefs;

public class AccountManager implements HttpCallback {
    private static final String TAG = AccountManager.class.getSimpleName();
    /**
     * Step codes passed to AccountBindListener.onFail, one for each request in the chain.
     */
    public static final int FAIL_GET_USER_INFO = 1;
    public static final int FAIL_DEVICE_REGISTER = 2;
    public static final int FAIL_DEVICE_BIND = 3;

    private String accessToken;
    private long expireTime;

    private TaskDispatcher dispatcher;
    private Context context;
    /**
     * Each instance draws its three ids once at construction; the callbacks match replies to steps
     * by comparing against these ids.
     */
    private int userInfoRequestId = RequestIdGenFactory.gen();
    private int deviceRegisterRequestId = RequestIdGenFactory.gen();
    private int deviceBindRequestId = RequestIdGenFactory.gen();
    /**
     * Filled in across steps: profile fields on user-info success, then createTime on bind
     * success, just before it is saved.
     */
    private User user;

    private AccountBindListener listener;

    public interface AccountBindListener {
        void onComplete();
        void onFail(int step, String errorMessage);
    }

    /**
     * With no listener the chain still runs and saves the user, but completion and failure go
     * unreported.
     */
    public AccountManager(Context context) {
        dispatcher = TaskDispatcher.getInstance();
        this.context = context;

        user = new User();
    }

    public AccountManager(Context context, AccountBindListener listener) {
        dispatcher = TaskDispatcher.getInstance();
        this.context = context;
        this.listener = listener;

        user = new User();
    }

    public void getUserInfo(String accessToken, long expireTime) {
        // Kept in fields because the register and bind steps and the saved User read them later,
        // not from arguments.
        this.accessToken = accessToken;
        this.expireTime = expireTime;

        UserInfoResult result = new UserInfoResult(context);
        UserInfoRequest request = new UserInfoRequest(context, result, accessToken);

        HttpTask task = new HttpTask(context, request, this, userInfoRequestId);

        dispatcher.dispatch(task);
    }

    public void registerDevice() {
        registerDevice(null);
    }
    /**
     * With a stored id, registration is skipped and bind runs at once, but only for a non-empty
     * token; with a stored id and a null or empty token nothing is dispatched and no listener
     * callback fires.
     */
    public void registerDevice(String accessToken) {
        this.accessToken = accessToken;
        String deviceId = Prefs.getDeviceId(context);
        Log.i(TAG, "registerDevice:" + deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            DeviceRegisterResult result = new DeviceRegisterResult(context);
            DeviceRegisterRequest request = new DeviceRegisterRequest(context, result);

            HttpTask task = new HttpTask(context, request, this, deviceRegisterRequestId);

            dispatcher.dispatch(task);
        } else {
            if (!TextUtils.isEmpty(accessToken)) bindDevice(accessToken, deviceId);
        }
    }

    public void bindDevice(String accessToken, String deviceId) {
        DeviceBindResult result = new DeviceBindResult(context);
        DeviceBindRequest request = new DeviceBindRequest(context, result, accessToken, deviceId);

        HttpTask task = new HttpTask(context, request, this, deviceBindRequestId);

        dispatcher.dispatch(task);
    }

    public void unbindDevice() {

    }

    @Override
    public void onRequestSuccess(int requestId, BaseResult baseResult) {
        Log.i(TAG, "onRequestSuccess");
        // baseResult is cast to the result type created for the step whose id matched.
        if (userInfoRequestId == requestId) {
            UserInfoResult.BaiduUser baiduUser = ((UserInfoResult)baseResult).getUser();
            user.setUid(baiduUser.getUid());
            user.setUname(baiduUser.getUserName());
            // The reply's portrait value is appended to a fixed image URL prefix to form a full
            // link.
            user.setPortrait("http://tb.himg.baidu.com/sys/portrait/item/" + baiduUser.getPortrait());
            user.setAccessToken(accessToken);
            user.setExpireTime(expireTime);
            // Uses the token kept from getUserInfo, so bind follows either a fresh registration or
            // a stored id.
            registerDevice(accessToken);
        } else if (deviceRegisterRequestId == requestId) {
            Device device = ((DeviceRegisterResult)baseResult).getDevice();
            // Saved before binding, so a later run finds the id and skips registration even if
            // this bind fails.
            Prefs.saveDeviceId(context, device.getDeviceId());
            bindDevice(accessToken, device.getDeviceId());
        } else if (deviceBindRequestId == requestId) {
            // Stamped only after bind succeeds; insertOrReplace replaces a stored entry with the
            // same key rather than adding another.
            user.setCreateTime(System.currentTimeMillis());
            PhotoApp.getInstance().getDaoSession().getUserDao().insertOrReplace(user);
            if (listener != null) listener.onComplete();
        }
    }

    @Override
    public void onRequestFail(int requestId, BaseResult baseResult) {
        Log.i(TAG, "onRequestFail");
        String errorMessage = null;
        // A reply whose id matches none of the three is reported as FAIL_GET_USER_INFO with a null
        // message. A step with no parsed reply (e.g. no connection) also gets a null message.
        int step = FAIL_GET_USER_INFO;
        if (userInfoRequestId == requestId) {
            step = FAIL_GET_USER_INFO;
            UserInfoResult.BaiduUser baiduUser = ((UserInfoResult)baseResult).getUser();
            errorMessage = baiduUser == null ? null : baiduUser.getErrorMsg();
        } else if (deviceRegisterRequestId == requestId) {
            step = FAIL_DEVICE_REGISTER;
            Device device = ((DeviceRegisterResult)baseResult).getDevice();
            errorMessage = device == null ? null : device.getErrorMsg();
        } else if (deviceBindRequestId == requestId) {
            step = FAIL_DEVICE_BIND;
            StateCode code = ((DeviceBindResult)baseResult).getStateCode();
            errorMessage = code == null ? null : code.getErrorMsg();
        }
        if (listener != null) listener.onFail(step, errorMessage);
    }

    /**
     * Cancellation is only logged; the listener gets neither onComplete nor onFail.
     */
    @Override
    public void onRequestCancel(int requestId) {
        Log.i(TAG, "onRequestCancel");
    }
}
