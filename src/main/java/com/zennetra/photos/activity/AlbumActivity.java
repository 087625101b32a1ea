package com.zennetra.photos.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.widget.Toast;

import com.sky.clientcommon.BaseResult;
import com.sky.clientcommon.HttpCallback;
import com.sky.clientcommon.HttpTask;
import com.sky.clientcommon.RequestIdGenFactory;
import com.sky.clientcommon.TaskDispatcher;
import com.sky.shadowui.widget.URecyclerView;
import com.zennetra.photos.R;
import com.zennetra.photos.adapter.PhotoListAdapter;
import com.zennetra.photos.bean.Photo;
import com.zennetra.photos.bean.PhotoList;
import com.zennetra.photos.manager.GetPhotoRequest;
import com.zennetra.photos.manager.GetPhotoResult;
import com.zennetra.photos.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photos of the account whose token arrives in the "token" extra, one page at a time:
 * the first page on start, the next one each time the user reaches the bottom of the grid.
 */
public class AlbumActivity extends BaseActivity implements HttpCallback, URecyclerView.OnScrollEndListener {
    private static final String TAG = "AlbumActivity";
    /**
     * The page size GetPhotoRequest asks for; a shorter page is the last one.
     */
    private static final int PAGE_SIZE = 96;
    private static final int NUM_COLUMNS = 5;
    private URecyclerView photoListView;
    private PhotoListAdapter photoListAdapter;
    private String accessToken;
    private int photoRequestId = RequestIdGenFactory.gen();
    /**
     * False once a page came back shorter than PAGE_SIZE.
     */
    private boolean hasMore = true;
    private boolean isLoading = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        accessToken = getIntent().getStringExtra("token");
        photoListView = (URecyclerView) findViewById(R.id.photo_listview);
        photoListView.setLayoutManager(new GridLayoutManager(this, NUM_COLUMNS));
        photoListAdapter = new PhotoListAdapter(this, new ArrayList<Photo>());
        photoListView.setAdapter(photoListAdapter);
        photoListView.setOnScrollEndListener(this);
        loadPhotos(0);
    }

    /**
     * Asks for the page that starts at index, the number of photos already shown.
     */
    private void loadPhotos(int index) {
        isLoading = true;
        GetPhotoResult result = new GetPhotoResult(this);
        GetPhotoRequest request = new GetPhotoRequest(this, result, accessToken, Prefs.getDeviceId(this), index);
        HttpTask task = new HttpTask(this, request, this, photoRequestId);
        TaskDispatcher.getInstance().dispatch(task);
    }

    @Override
    public void onScrollToTop(int keyCode) {

    }

    @Override
    public void onScrollToBottom(int keyCode) {
        if (hasMore && !isLoading) {
            loadPhotos(photoListAdapter.getItemCount());
        }
    }

    @Override
    public void onRequestSuccess(int id, BaseResult result) {
        isLoading = false;
        List<Photo> page = ((GetPhotoResult) result).getPhotoList().getList();
        if (page == null) {
            page = new ArrayList<>();
        }
        hasMore = page.size() >= PAGE_SIZE;
        photoListAdapter.addList(page);
    }

    @Override
    public void onRequestFail(int id, BaseResult result) {
        isLoading = false;
        // No parsed reply (e.g. no connection) leaves the message text "null".
        PhotoList photoList = ((GetPhotoResult) result).getPhotoList();
        String failMessage = null;
        if (null != photoList) {
            Log.i(TAG, "get photos failed:" + photoList.getErrorNo() + " " + photoList.getErrorMsg());
            failMessage = photoList.getErrorMsg();
        }
        Toast.makeText(this, getString(R.string.failed_get_photos) + ":" + failMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestCancel(int id) {
        isLoading = false;
    }
}
