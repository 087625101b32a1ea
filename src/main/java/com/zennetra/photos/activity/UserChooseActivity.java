/*
 * Lists the stored accounts as a horizontal row that always ends with an extra "add user" entry,
 * and drives account binding and unbinding from it. Clicking that last entry runs Baidu
 * authorization, then AccountManager fetches user info and binds the device, and the row is
 * rebuilt when that completes. Clicking a stored user opens AlbumActivity with its token, or
 * authorizes again if the stored authorization has expired. The menu key on a focused user enters
 * menu mode, where a click sends an unbind request through TaskDispatcher; its success callback
 * deletes that user from the database and rebuilds the row. The fields isMenuMode, position and
 * unbindUser carry this state between the key, click and network callbacks.
 */
package com.zennetra.photos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sky.clientcommon.BaseResult;
import com.sky.clientcommon.HttpCallback;
import com.sky.clientcommon.HttpTask;
import com.sky.clientcommon.RequestIdGenFactory;
import com.sky.clientcommon.TaskDispatcher;
import com.sky.shadowui.widget.USimpleHorizontalListView;
import com.zennetra.photos.PhotoApp;
import com.zennetra.photos.R;
import com.zennetra.photos.UserDao;
import com.zennetra.photos.adapter.UserAdapter;
import com.zennetra.photos.baidu.authorize.Baidu;
import com.zennetra.photos.baidu.authorize.BaiduDialog;
import com.zennetra.photos.baidu.authorize.BaiduDialogError;
import com.zennetra.photos.baidu.authorize.BaiduException;
import com.zennetra.photos.bean.StateCode;
import com.zennetra.photos.bean.User;
import com.zennetra.photos.manager.AccountManager;
import com.zennetra.photos.manager.DeviceUnbindRequest;
import com.zennetra.photos.manager.DeviceUnbindResult;
import com.zennetra.photos.utils.Prefs;
import com.zennetra.photos.view.SkyLoadingView;
import com.zennetra.photos.view.UserItemView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class UserChooseActivity extends BaseActivity implements USimpleHorizontalListView.OnItemClickListener,
        USimpleHorizontalListView.OnItemFocusChangedListener, HttpCallback {
    private static final String TAG = "UserChooseActivity";
    private String clientId = "YOUR_BAIDU_CLIENT_ID";
    /**
     * Replaced on every startAuthorize; getUserInfo reads its token and expiry, so it is only
     * meaningful after authorization has completed.
     */
    private Baidu baidu;
    private USimpleHorizontalListView userListview;
    private UserAdapter userAdapter;
    private AccountManager accountManager;
    private boolean isMenuMode = false; // 判断是否已经进入了menu状态
    /**
     * Index of the focused item, kept current by onItemFocusChanged and read by the menu and back
     * key handling.
     */
    private int position = 0;
    private SkyLoadingView loadingView;
    /**
     * Remembered at click time because the unbind callbacks only receive a request id and a
     * result, not the user to delete.
     */
    private User unbindUser;
    /**
     * Generated once per activity instance and reused for every unbind task; the callbacks below
     * do not check it.
     */
    private int unbindRequestId = RequestIdGenFactory.gen();
    /**
     * The same list object is given to the adapter, so click positions index straight into it and
     * its last element is the placeholder.
     */
    private List<User> userList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_choose);
        initView();
        // initView must run first because loadUser sets the adapter on userListview.
        loadUser();
    }

    /**
     * Rebuilds the list from the database and installs a new adapter on every call; with two
     * stored users the row has three entries and the add entry sits at index 2.
     */
    private void loadUser() {
        UserDao dao = PhotoApp.getInstance().getDaoSession().getUserDao();
        // 查询所有用户，按时间降序排列
        QueryBuilder<User> qb = dao.queryBuilder();
        qb.orderDesc(UserDao.Properties.CreateTime);
        this.userList = qb.list();
        if (this.userList == null) {
            this.userList = new ArrayList<>();
        }
        // 添加一个空用户，在画面上展现可添加用户框
        this.userList.add(getAddUser());
        // A new adapter is built on each reload instead of notifying the old one, so the row is
        // fully recreated.
        userAdapter = new UserAdapter(this, this.userList);
        userListview.setAdapter(userAdapter);
    }

    private void initView() {
        loadingView = (SkyLoadingView) findViewById(R.id.loading_view);
        userListview = (USimpleHorizontalListView) findViewById(R.id.user_listview);
        userListview.setOnItemClickListener(this);
        userListview.setOnItemFocusChangedListener(this);
    }

    // 显示loading画面
    private void showLoadingView(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;
        loadingView.setVisibility(visibility);
    }

    // 创建添加用户空实例
    private User getAddUser() {
        User temp = new User();
        temp.setUname(getString(R.string.add_user));
        // 设置空用户的头像
        temp.setPortrait("res:///" + R.drawable.ic_add_user);
        return temp;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);

    }

    /**
     * Only onComplete continues the flow; the error and cancel callbacks just log, and the loading
     * view has not been shown at that point.
     */
    private void startAuthorize() {
        // 百度服务初始化
        baidu = new Baidu(clientId, this);
        // 百度授权
        baidu.authorize(this, true, true, new BaiduDialog.BaiduDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                Log.i(TAG, "authorize complete:");
                getUserInfo();
            }

            @Override
            public void onBaiduException(BaiduException e) {
                Log.i(TAG, "authorize error:" + e.toString());
            }

            @Override
            public void onError(BaiduDialogError e) {
                Log.e(TAG, "authorize error:" + e.toString());
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "authorize cancel");
            }
        });
    }

    private void getUserInfo() {
        // On success the loading view is hidden and the row reloaded, so a newly bound user
        // appears in it.
        accountManager = new AccountManager(this, new AccountManager.AccountBindListener() {
            @Override
            public void onComplete() {
                showLoadingView(false);
                loadUser();
            }

            @Override
            public void onFail(int errorStep, String reason) {
                Log.i(TAG, "errorStep:" + errorStep + "  reason:" + reason);
                String err = null;
                // Maps the failing step to a message and appends the reason, e.g. FAIL_DEVICE_BIND
                // with reason r yields the bind-failed text followed by ":" and r.
                if (errorStep == AccountManager.FAIL_GET_USER_INFO) {
                    err = getString(R.string.failed_get_user_info);
                } else if (errorStep == AccountManager.FAIL_DEVICE_REGISTER) {
                    err = getString(R.string.failed_register_device);
                } else if (errorStep == AccountManager.FAIL_DEVICE_BIND) {
                    err = getString(R.string.failed_bind_device);
                }
                err += ":" + reason;
                Toast.makeText(UserChooseActivity.this, err, Toast.LENGTH_LONG).show();
                showLoadingView(false);
            }
        });
        // Passes the token and expiry from the authorization that just completed; the loading view
        // is shown once the request has been started.
        accountManager.getUserInfo(baidu.getAccessToken(), baidu.getExpireTime());
        loadingView.setLoadingText(R.string.bind_device);
        showLoadingView(true);
    }

    @Override
    public void onItemClick(ViewGroup parent, int position) {
        // The last index is always the add placeholder; with three entries, a click on position 2
        // starts authorization.
        if (position == userAdapter.getItemCount() - 1) {
            startAuthorize();
        } else {
            // 查询当前用户，根据menu的状态执行解绑设备或显示相册列表功能
            User user = userList.get(position);
            if (isMenuMode) {
                // Stored before sending so onRequestSuccess knows which record to delete.
                unbindUser = user;
                loadingView.setLoadingText(R.string.unbind_device);
                showLoadingView(true);
                unbindDevice(user);
            } else {
                // The expiry is compared with the current epoch milliseconds, so a stored expiry
                // in the past triggers a fresh authorization.
                if (user.getExpireTime() < System.currentTimeMillis()) {
                    Toast.makeText(this, R.string.authorize_expire, Toast.LENGTH_SHORT).show();
                    // 如果授权过期，让用户重新授权
                    startAuthorize();
                } else {
                    Intent intent = new Intent(this, AlbumActivity.class);
                    intent.putExtra("token", user.getAccessToken());
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onItemFocusChanged(ViewGroup viewGroup, int position, boolean hasFocus) {
        this.position = position;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 进入menu状态
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // The menu key is ignored before the adapter exists or when the add entry has focus;
            // otherwise it is consumed so the base class does not handle it.
            if (null != userAdapter && (position != userAdapter.getItemCount() - 1)) {
                isMenuMode = true;
                updateItemView(isMenuMode, position);
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // In menu mode left and right are consumed so focus cannot leave the item whose menu
            // is open.
            if (isMenuMode) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // 如果处于menu状态并且再次按下返回键则退出menu状态
        if (isMenuMode) {
            isMenuMode = false;
            updateItemView(false, position);
        } else {
            // 退出界面
            finish();
        }

    }

    // 更新menu按钮的状态
    private void updateItemView(boolean isMenuMode, int position) {
        int visibility = isMenuMode ? View.VISIBLE : View.GONE;
        // Takes the child at the adapter position, so this relies on child index and list position
        // matching.
        UserItemView itemView = (UserItemView) userListview.getChildAt(position);
        itemView.setMenuVisibility(visibility);
    }

    // 执行解绑设备的动作
    private void unbindDevice(User unbindUser) {
        // 获取结果，并发起request
        DeviceUnbindResult result = new DeviceUnbindResult(this);
        // The result object is handed to the request and comes back in the callbacks, which is why
        // onRequestFail can cast it to DeviceUnbindResult.
        DeviceUnbindRequest request = new DeviceUnbindRequest(this, result, unbindUser.getAccessToken(),
                Prefs.getDeviceId(this));
        HttpTask task = new HttpTask(this, request, this, unbindRequestId);
        TaskDispatcher.getInstance().dispatch(task);
    }

    @Override
    public void onRequestSuccess(int id, BaseResult result) {
        // 解绑成功之后，删除数据库数据，并刷新列表
        isMenuMode = false;
        showLoadingView(false);
        PhotoApp.getInstance().getDaoSession().getUserDao().delete(unbindUser);
        loadUser();
    }

    @Override
    public void onRequestFail(int id, BaseResult result) {
        showLoadingView(false);
        DeviceUnbindResult unbindResult = (DeviceUnbindResult) result;
        StateCode code = unbindResult.getStateCode();
        String failMessage = null;
        // When a state code is present its number and message are logged and its message is shown
        // to the user.
        if (null != code) {
            Log.i(TAG, "unbind failed:" + code.getErrorNo() + " " + code.getErrorMsg());
            failMessage = code.getErrorMsg();
        }
        Toast.makeText(this, "unbind failed:" + failMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestCancel(int id) {

    }
}
