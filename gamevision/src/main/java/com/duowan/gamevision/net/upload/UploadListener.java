package com.duowan.gamevision.net.upload;

import com.duowan.gamevision.bean.LocalVideo;

public interface UploadListener {
    void onProgressUpdate(LocalVideo video, int progress);

    void onTaskSuccessed(LocalVideo video);

    void onTaskFaild(LocalVideo video);
}
