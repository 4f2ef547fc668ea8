// Stand-in for the video SDK's media selection and editor screens (outside code, not rebuilt): asks
// the device's picker for media, composes the picked items with the SDK core, one scene each in the
// picked order, exports to the app's video folder and shows the user how the export ended.
package com.rd.veuisdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.rd.lib.utils.FileUtils;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.VideoConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SelectMediaActivity extends Activity {
    /** 1: one video, 0: one image; absent: several images and videos. */
    static final String EXTRA_TYPE = "type";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return; // the picker is already open
        }
        int type = getIntent().getIntExtra(EXTRA_TYPE, -1);
        Intent pick;
        if (type < 0) {
            pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            pick = new Intent(Intent.ACTION_PICK).setType(type == 1 ? "video/*" : "image/*");
        }
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Uri> picked = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                picked.add(clip.getItemAt(i).getUri());
            }
            if (clip == null && data.getData() != null) {
                picked.add(data.getData());
            }
        }
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        VirtualVideo video = new VirtualVideo();
        try {
            for (int i = 0; i < picked.size(); i++) {
                Scene scene = VirtualVideo.createScene();
                scene.addMedia(copyToFile(picked.get(i), i));
                video.addScene(scene);
            }
        } catch (IOException | InvalidArgumentException e) {
            end("导出失败：" + e.getMessage(), RESULT_CANCELED);
            return;
        }
        // Named as the my-videos list expects: AJJ_VIDEO_<time>.mp4
        final File out = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                "AJJ_VIDEO_" + System.currentTimeMillis() + ".mp4");
        video.export(this, out.getPath(), new VideoConfig(), new ExportListener() {
            @Override
            public void onExportStart() {
            }

            @Override
            public boolean onExporting(int progress, int max) {
                return true;
            }

            @Override
            public void onExportEnd(int result) {
                if (result >= VirtualVideo.RESULT_SUCCESS) {
                    end("已保存：" + out.getPath(), RESULT_OK);
                } else {
                    end("导出失败：" + result, RESULT_CANCELED);
                }
            }
        });
    }

    private void end(String message, int result) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(result);
        finish();
    }

    /** A file in the cache the SDK can open, with the extension of the item's MIME type. */
    private String copyToFile(Uri uri, int index) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        File file = new File(getCacheDir(), "picked_" + index + "." + extension);
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            FileUtils.copy(in, out);
        } finally {
            out.close();
            in.close();
        }
        return file.getPath();
    }
}
