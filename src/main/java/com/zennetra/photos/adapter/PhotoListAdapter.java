/*
 * Feeds a list of Photo objects to a URecyclerView as thumbnail images. Pages of photos are
 * appended in place with addList, which notifies only the newly inserted range. Images are loaded
 * during the prepare bind phase: the thumbnail URL is rewritten through RegexUtils and handed to a
 * Fresco SimpleDraweeView, while the delayed bind hooks do nothing.
 */
package com.zennetra.photos.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sky.shadowui.widget.URecyclerView;
import com.zennetra.photos.R;
import com.zennetra.photos.bean.Photo;
import com.zennetra.photos.bean.ThumbNail;
import com.zennetra.photos.utils.RegexUtils;

import java.util.List;

/**
 * 照片列表Adapter
 */
public class PhotoListAdapter extends URecyclerView.UAdapter<PhotoListAdapter.PhotoViewHolder> {
    private List<Photo> photoList;
    private Context context;

    public PhotoListAdapter(Context context, List<Photo> photoList) {
        this.context = context;
        this.photoList = photoList;
    }

    // 添加照片数据
    public void addList(List<Photo> photoList) {
        // An empty page triggers no notification; with 20 photos present and 10 added, positions
        // 20 to 29 are reported as inserted.
        if (!photoList.isEmpty()) {
            int positionStart = this.photoList.size();
            int itemCount = photoList.size();
            // Appends to the same list given to the constructor, so the caller's list and
            // getPhotoList see the new photos too.
            this.photoList.addAll(photoList);
            notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    // 获取照片数据
    public List<Photo> getPhotoList() {
        return photoList;
    }

    public Photo getItem(int position) {
        // An out-of-range position returns a new empty Photo rather than null.
        if (position >= 0 && position < getItemCount()) {
            return photoList.get(position);
        }
        return new Photo();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onPrepareBindViewHolder(PhotoViewHolder viewHolder, int position) {
        ThumbNail thumbNail = photoList.get(position).getThumbNail();
        // With no thumbnail or an empty url1 nothing is set, so a reused holder keeps the image it
        // showed before.
        if (null != thumbNail && !TextUtils.isEmpty(thumbNail.getUrl1())) {
            String thumbnailUrl = thumbNail.getUrl1();
            String url = RegexUtils.replace(thumbnailUrl, "size", "c237_u177");
            url = RegexUtils.removeQueryString(url, "dp-logid");
            viewHolder.setImage(url);
        }
    }

    @Override
    public void onDelayBindViewHolder(PhotoViewHolder photoViewHolder, int position) {

    }

    @Override
    public void onUnBindDelayViewHolder(PhotoViewHolder photoViewHolder) {

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return photoList != null ? photoList.size() : 0;
    }

    class PhotoViewHolder extends URecyclerView.UViewHolder {
        private SimpleDraweeView draweeView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            // The root view of item_photo must be a SimpleDraweeView, or this cast fails.
            draweeView = (SimpleDraweeView) itemView;
        }

        // 设置photo
        public void setImage(String url) {
            if (!TextUtils.isEmpty(url)) {
                draweeView.setImageURI(url);
            }
        }
    }


}
