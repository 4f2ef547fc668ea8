/*
 * Runs video exports on EnhanceVideoEditor: a re-encoded reverse, a fast reverse, a fast save that
 * joins video sources, and two compressions. The compressions are a watermarking one and a trimmed
 * one with stall detection. Each entry turns its input into core media objects, sets up the
 * editor, starts a save and maps OnSaveListener callbacks onto ExportListener or
 * CompressVideoListener. The reverse, fast reverse, fast save and watermarking-compression editors
 * live in static fields so callbacks and cancelCompress can reach them. Each of these is released
 * and set to null in onSavePost. An ExportListener can stop a save by returning false from
 * onExporting.
 */
package com.rd.vecore.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.utils.subtitle.EditorPaths;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.EnhanceVideoEditor.OnSaveListener;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VideoEncodeConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 视频导出工具。
 */
public final class ExportUtils {

    /**
     * Each field holds the editor of the save of its kind that was started last. compressEditor is
     * the one cancelCompress reaches.
     */
    private static EnhanceVideoEditor reverseEditor,
            compressEditor, fastSaveEditor, fastReverseEditor;

    /**
     * 反转保存
     *
     * @param context
     * @param sourcePath     源文件地址
     * @param destFilePath    保存文件地址
     * @param videoConfig    编码参数，如果为null，使用默认编码参数
     * @param exportListener 回调监听
     */
    public static void reverseSave(Context context, String sourcePath,
                                   String destFilePath, VideoConfig videoConfig,
                                   ExportListener exportListener) {
        MediaObject mediaObject = EnhanceVideoEditor.createMediaObject(sourcePath);
        // The instanceof test also fails for null, so a path that cannot be opened or a non-video
        // object only reports RESULT_INVALID_PARAM through the listener and starts no save.
        if (mediaObject != null && mediaObject instanceof VideoObject) {
            VideoObject videoObject = (VideoObject) mediaObject;
            reverseExport(context, videoObject, destFilePath, videoConfig, exportListener);
        } else if (exportListener != null) {
            exportListener.onExportEnd(EnhanceVideoEditor.RESULT_INVALID_PARAM);
        }
    }

    /**
     * 反转保存
     *
     * @param context
     * @param importVideo    媒片信息
     * @param destFilePath    保存文件地址
     * @param videoConfig    编码参数，如果为null，使用默认编码参数
     * @param exportListener 回调监听
     */
    public static void reverseSave(Context context, com.rd.vecore.models.MediaObject importVideo,
                                   String destFilePath, VideoConfig videoConfig,
                                   ExportListener exportListener) {
        // importVideo must not be null. Only its path is opened as a core object, and its trim is
        // copied onto that object below.
        MediaObject mediaObject = EnhanceVideoEditor.createMediaObject(importVideo.getMediaPath());
        if (mediaObject != null && mediaObject instanceof VideoObject) {
            VideoObject videoObject = (VideoObject) mediaObject;
            // The trim start and end of importVideo are applied before the editor is built, so
            // only that span is reversed.
            setTrimRange(videoObject, importVideo);
            reverseExport(context, videoObject, destFilePath, videoConfig, exportListener);
        } else if (exportListener != null) {
            exportListener.onExportEnd(EnhanceVideoEditor.RESULT_INVALID_PARAM);
        }
    }


    /**
     * Builds the reverse editor, picks the encode settings and starts reverseSave. The anonymous
     * listener forwards start, progress and end, and it recycles the video object once the save is
     * over.
     */
    private static void reverseExport(Context context, final VideoObject videoObject, String destFilePath, VideoConfig videoConfig, final ExportListener exportListener) {
        reverseEditor = new EnhanceVideoEditor(context);
        reverseEditor.addDataSource(videoObject);
        VideoEncodeConfig config;
        // A caller's VideoConfig is used with its own decoder setting. Without one, a default
        // config with hardware decoding turned off is used.
        if (videoConfig != null) {
            config = videoConfig.getVideoConfiguration();
        } else {
            config = new VideoEncodeConfig();
            config.enableHWDecoder(false);
        }
        // Hardware encoding is turned off on both branches, including for a caller's config.
        config.enableHWEncoder(false);
        // The last argument is the caller's aspect ratio, or 0 when videoConfig is null.
        reverseEditor.reverseSave(destFilePath, config, null, new OnSaveListener() {
            // Set once the listener declines progress, so cancelSave runs only once and later
            // progress is not forwarded.
            private boolean cancelled = false;

            @Override
            public void onSaveStart(EnhanceVideoEditor videoEditor) {
                if (exportListener != null) {
                    exportListener.onExportStart();
                }
            }

            @Override
            public void onSaving(EnhanceVideoEditor videoEditor, int current,
                                 int max) {
                if (cancelled) return;
                // onExporting returning false asks the save to stop. A null listener never
                // cancels.
                if (exportListener != null && !exportListener.onExporting(current, max)) {
                    cancelled = true;
                    reverseEditor.cancelSave();
                }

            }

            @Override
            public void onSavePost(EnhanceVideoEditor videoEditor, int state) {
                // The editor is released and the field set to null before the listener hears the
                // end state, so the field no longer refers to a released editor while the listener
                // runs.
                reverseEditor.release();
                reverseEditor = null;
                if (exportListener != null) {
                    exportListener.onExportEnd(state);
                }
                // The source object is recycled only after the listener has been told the result.
                videoObject.recycle();
            }
        }, videoConfig != null ? videoConfig.getAspectRatio() : 0);
    }

    /**
     * 快速反转保存
     *
     * @param context
     * @param importVideo    媒片信息
     * @param destFilePath    保存文件地址
     * @param exportListener 回调监听
     */
    public static void fastReverseSave(Context context, com.rd.vecore.models.MediaObject importVideo,
                                       String destFilePath,
                                       final ExportListener exportListener) {

        // A null result or a non-video file reports -4, as reverseSave does.
        MediaObject mediaObject = EnhanceVideoEditor.createMediaObject(importVideo.getMediaPath());
        if (mediaObject instanceof VideoObject) {
            // Only a video object can take a trim range.
            setTrimRange((VideoObject) mediaObject, importVideo);
            fastReverseExport(context, mediaObject, destFilePath, exportListener);
        } else if (exportListener != null) {
            exportListener.onExportEnd(EnhanceVideoEditor.RESULT_INVALID_PARAM);
        }
    }

    /**
     * 快速反转保存
     *
     * @param context
     * @param sourcePath     源文件地址
     * @param destFilePath    保存文件地址
     * @param exportListener 回调监听
     */
    public static void fastReverseSave(Context context, String sourcePath,
                                       String destFilePath,
                                       final ExportListener exportListener) {
        MediaObject mediaObject = EnhanceVideoEditor.createMediaObject(sourcePath);
        // Unlike the path overload of reverseSave, any non-null media object is accepted here, not
        // only video.
        if (mediaObject != null) {
            fastReverseExport(context, mediaObject, destFilePath, exportListener);
        } else if (exportListener != null) {
            exportListener.onExportEnd(EnhanceVideoEditor.RESULT_INVALID_PARAM);
        }
    }

    /**
     * Same start, progress, cancel and end flow as reverseExport, but fastReverseSave takes no
     * encode config and no aspect ratio.
     */
    private static void fastReverseExport(Context context, final MediaObject mediaObject, String destFilePath, final ExportListener exportListener) {
        fastReverseEditor = new EnhanceVideoEditor(context);
        fastReverseEditor.addDataSource(mediaObject);
        fastReverseEditor.fastReverseSave(destFilePath, new OnSaveListener() {
            private boolean cancelled = false;

            @Override
            public void onSaveStart(EnhanceVideoEditor videoEditor) {
                if (exportListener != null) {
                    exportListener.onExportStart();
                }
            }

            @Override
            public void onSaving(EnhanceVideoEditor videoEditor, int current,
                                 int max) {
                if (cancelled) return;

                // A false from onExporting marks the save cancelled and calls cancelSave on the
                // shared field.
                if (exportListener != null && !exportListener.onExporting(current, max)) {
                    cancelled = true;
                    fastReverseEditor.cancelSave();
                }
            }

            @Override
            public void onSavePost(EnhanceVideoEditor videoEditor, int state) {
                // Release happens before the listener is told, matching the other save paths.
                fastReverseEditor.release();
                fastReverseEditor = null;
                if (exportListener != null) {
                    exportListener.onExportEnd(state);
                }
                // The source object is recycled last, as in reverseExport.
                mediaObject.recycle();
            }
        });
    }

    /**
     * 快速保存
     *
     * @param context
     * @param sources        媒片列表，仅视频类型参与保存
     * @param destFilePath    保存文件地址
     * @param exportListener 回调监听
     */
    public static void fastSave(Context context, ArrayList<com.rd.vecore.models.MediaObject> sources,
                                String destFilePath,
                                final ExportListener exportListener) {

        // The editor is created before the path is checked. Sources that are not MEDIA_VIDEO_TYPE
        // are skipped. If none qualify, the editor gets no data source.
        fastSaveEditor = new EnhanceVideoEditor(context);
        final ArrayList<VideoObject> videoObjects = new ArrayList<>();
        for (com.rd.vecore.models.MediaObject source : sources) {
            if (source.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                // The intrinsic duration in seconds becomes whole milliseconds by truncation, for
                // example 2.5 s gives 2500 and 1.0004 s gives 1000. Trim ranges of the sources are
                // not applied here.
                VideoObject mediaObject = new VideoObject(source.getMediaPath(), (int) (source.getIntrinsicDuration() * 1000), source.getWidth(), source.getHeight(), source.isHasAudio());
                fastSaveEditor.addDataSource(mediaObject);
                videoObjects.add(mediaObject);
            }
        }
        // A null or empty path throws after the sources have been added but before any save is
        // started, so no callback runs.
        if (TextUtils.isEmpty(destFilePath)) {
            throw new NullPointerException("The file name invalid while call fastSave..");
        }
        fastSaveEditor.fastSave(destFilePath, new OnSaveListener() {
            // Starts false. It is set on the first declined progress so cancelSave is called once.
            private boolean cancelled;

            @Override
            public void onSaveStart(EnhanceVideoEditor videoEditor) {
                if (exportListener != null) {
                    exportListener.onExportStart();
                }
            }

            @Override
            public void onSaving(EnhanceVideoEditor videoEditor, int current,
                                 int max) {
                if (cancelled)
                    return;
                if (exportListener != null && !exportListener.onExporting(current, max)) {
                    cancelled = true;
                    fastSaveEditor.cancelSave();
                }
            }

            @Override
            public void onSavePost(EnhanceVideoEditor videoEditor, int state) {
                fastSaveEditor.release();
                fastSaveEditor = null;
                if (exportListener != null) {
                    exportListener.onExportEnd(state);
                }

                // Every VideoObject built above is recycled after the listener has seen the end
                // state.
                for (VideoObject videoObject : videoObjects) {
                    videoObject.recycle();
                }
            }
        });
    }

    /**
     * Converts trim seconds to whole milliseconds by truncation, for example a trim of 1.25 to
     * 3.9999 becomes 1250 to 3999.
     */
    private static void setTrimRange(VideoObject videoObject, com.rd.vecore.models.MediaObject importVideo) {
        videoObject.setTimeRange((int) (importVideo.getTrimStart() * 1000), (int) (importVideo.getTrimEnd() * 1000));
    }

    /**
     * Opens the source, works out the output size, can add a watermark, then saves with the
     * compression settings. On success the source file is deleted. On failure the output file is
     * deleted and any error other than a cancel is reported.
     */
    public static void compressVideo(Context context, final String sourcePath, final String destFilePath, final CompressConfig config, final CompressVideoListener listener) {
        compressEditor = new EnhanceVideoEditor(context);
        MediaObject mediaObject = EnhanceVideoEditor.createMediaObject(sourcePath);
        if (mediaObject != null) {
            compressEditor.addDataSource(mediaObject);
            float ratio = 0;
            // A ratio is used only when both sizes are set, for example 720 by 1280 gives 0.5625.
            // Otherwise it stays 0.
            if (config.videoHeight != 0 && config.videoWidth != 0) {
                ratio = config.videoWidth / (float) config.videoHeight;
            }
            EnhanceVideoEditor.OutputSize outputSize = new EnhanceVideoEditor.OutputSize(0, 0);
            ArrayList<MediaObject> mediaObjects = new ArrayList<>();
            mediaObjects.add(mediaObject);
            // Fills outputSize from the source and ratio. That size places the watermark and fills
            // in any zero output width or height.
            EnhanceVideoEditor.getMediaObjectOutSize(mediaObjects, ratio, outputSize);
            if (config.enableWatermark) {
                String watermarkPath = null;
                // A caller path is used as given. Otherwise the bundled asset is copied out, and
                // it is skipped if the copy fails.
                if (config.watermarkPath != null) {
                    watermarkPath = config.watermarkPath;
                } else {
                    watermarkPath = getWatermarkPath(context, "watermark.png");
                }
                if (watermarkPath != null) {
                    ImageObject watermark = (ImageObject) EnhanceVideoEditor.createMediaObject(watermarkPath);
                    if (watermark != null) {
                        int w = watermark.getWidth();
                        int h = watermark.getHeight();
                        int ow = outputSize.width;
                        int oh = outputSize.height;
                        Rect stickerRect = new Rect();
                        int left = 0, top = 0;
                        // The watermark is scaled against a 1242 by 2208 reference, using the
                        // smaller of the two ratios. For a 720 by 1280 output both ratios are
                        // about 0.5797, so a 300 by 100 image becomes 173 by 57 after int
                        // truncation.
                        float scale = ow / 1242f;
                        float heightScale = oh / 2208f;
                        scale = scale < heightScale ? scale : heightScale;
                        w *= scale;
                        h *= scale;
                        // When a RectF is set, right and bottom scale the size further, and left
                        // and top are fractions of the free space. With ow 720, w 173 and left
                        // 0.5, left becomes 273.
                        if (config.compressWatermarkRectF != null) {
                            w *= config.compressWatermarkRectF.right;
                            h *= config.compressWatermarkRectF.bottom;
                            left = (int) ((ow - w) * config.compressWatermarkRectF.left);
                            top = (int) ((oh - h) * config.compressWatermarkRectF.top);
                        } else if (config.watermarkPosition == CompressConfig.WATERMARK_LEFT_BOTTOM) {
                            top = oh - h;
                        } else if (config.watermarkPosition == CompressConfig.WATERMARK_LEFT_TOP) {

                        } else if (config.watermarkPosition == CompressConfig.WATERMARK_RIGHT_TOP) {
                            left = ow - w;
                        } else if (config.watermarkPosition == CompressConfig.WATERMARK_RIGHT_BOTTOM) {
                            left = ow - w;
                            top = oh - h;
                        }
                        // The rectangle is in output pixels, and the same rectangle is passed as
                        // both arguments of setShowRectangle.
                        stickerRect.set(left, top, left + w, top + h);
                        SubtitleEffectsObject watermarkObj = new SubtitleEffectsObject(watermarkPath, w, h);
                        watermarkObj.setShowRectangle(stickerRect, stickerRect, w, h);
                        watermarkObj.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
                        int duration = mediaObject.getDuration();
                        watermarkObj.setTimelineRange(-duration, 0);
                        watermarkObj.setLayoutMode(0);
                        compressEditor.addDataSource(watermarkObj);
                        // The image object was only needed for its size. The effect is built from
                        // the path, so the image object is recycled here.
                        watermark.recycle();
                    }
                }
            }

            VideoEncodeConfig encodeConfig = new VideoEncodeConfig();
            // bitRate is in megabits per second, for example 4 becomes 4000000. A value of -1
            // keeps the encoder default.
            if (config.bitRate != -1) {
                encodeConfig.setVideoEncodingBitRate((int) (config.bitRate * 1000 * 1000));
            }
            encodeConfig.enableHWEncoder(config.enableHWCode);
            // Hardware decoding is always on here. Hardware encoding follows enableHWCode.
            encodeConfig.enableHWDecoder(true);
            // A zero width or height falls back to the computed output size.
            encodeConfig.setVideoSize(config.videoWidth == 0 ? outputSize.width : config.videoWidth, config.videoHeight == 0 ? outputSize.height : config.videoHeight);
            compressEditor.save(destFilePath, encodeConfig, null, new OnSaveListener() {
                @Override
                public void onSaveStart(EnhanceVideoEditor videoEditor) {
                    listener.onCompressStart();
                }

                @Override
                public void onSaving(EnhanceVideoEditor videoEditor, int current,
                                     int max) {
                    listener.onProgress(current, max);
                }

                @Override
                public void onSavePost(EnhanceVideoEditor videoEditor, int state) {
                    // Released and cleared before the listener is told, so it may start another
                    // compression.
                    if (compressEditor != null) {
                        compressEditor.release();
                        compressEditor = null;
                    }
                    // On success the listener hears first and then the source file is deleted. On
                    // failure the partial output is deleted, and a cancel gives no error callback.
                    if (state >= 0) {
                        listener.onCompressComplete(destFilePath);
                        new File(sourcePath).delete();
                    } else {
                        new File(destFilePath).delete();
                        if (state != EnhanceVideoEditor.RESULT_SAVE_CANCEL) {
                            if (state == EnhanceVideoEditor.RESULT_CORE_ERROR_ENCODE_VIDEO && config.enableHWCode) {
                                listener.onCompressError(state);
                            } else {
                                listener.onCompressError(state);
                            }
                        }
                    }
                }
            }, ratio);

        } else {
            // The editor is created before the open attempt, so it is released here.
            // OPEN_VIDEO_FAILED is then reported.
            compressEditor.release();
            compressEditor = null;
            listener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }
    }

    /**
     * Does nothing when no compression is running. A cancelled save ends in onSavePost with the
     * cancel state, which reports no error.
     */
    public static void cancelCompress() {
        if (compressEditor != null) {
            compressEditor.cancelSave();
        }
    }

    /**
     * Settings for compressVideo. The only constructor sets every field except watermarkPath, so
     * the field defaults only show for that one.
     */
    public static class CompressConfig {
        /**
         * Megabits per second; -1 leaves the encoder default.
         */
        public double bitRate = 4;//设置码率
        public boolean enableWatermark = false;
        public String watermarkPath;//水印路径 内部资源设为null
        public boolean enableHWCode = true;
        /**
         * One of the four constants below. It is ignored when compressWatermarkRectF is set.
         */
        public int watermarkPosition = 0;//水印位置
        public final static int WATERMARK_LEFT_BOTTOM = 0;
        public final static int WATERMARK_LEFT_TOP = 1;
        public final static int WATERMARK_RIGHT_BOTTOM = 2;
        public final static int WATERMARK_RIGHT_TOP = 3;
        /**
         * 0 means use the size computed from the source.
         */
        public int videoWidth = 0;
        public int videoHeight = 0;
        /**
         * left and top place the watermark as fractions of the free space; right and bottom scale
         * its size.
         */
        public RectF compressWatermarkRectF = null;

        public CompressConfig(double bitRate, boolean enableWatermark, boolean enableHWCode, int watermarkPosition, int videoWidth, int videoHeight, RectF watermarkRectF) {
            this.bitRate = bitRate;
            this.enableWatermark = enableWatermark;
            this.enableHWCode = enableHWCode;
            this.watermarkPosition = watermarkPosition;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.compressWatermarkRectF = watermarkRectF;
        }

    }

    /**
     * Copies the named asset to the editor path when the file is missing or its length differs
     * from the asset. Returns null if the copy throws or the file still does not exist.
     */
    private static String getWatermarkPath(Context context, String name) {
        Resources resources = context.getResources();
        String sDstFile = EditorPaths.getPath("", name);
        try {
            File dst = new File(sDstFile);
            if (dst.exists()) {
                long assetLength = CoreUtils.getAssetResourceLen(resources.getAssets(), name);
                // Comparing lengths is the only check on whether an existing copy matches the
                // asset.
                if (assetLength != dst.length()) {
                    CoreUtils.assetRes2File(resources.getAssets(),
                            name, dst.getAbsolutePath());
                }
            } else
                CoreUtils.assetRes2File(resources.getAssets(), name, dst.getAbsolutePath());

            if (!dst.exists()) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return sDstFile;
    }

    /**
     * Trims the source, encodes in software to the given size and bitrate, and cancels if progress
     * stalls. Its editor is local, so cancelCompress cannot reach it. The source file is not
     * deleted.
     */
    public static void compressVideoWebp(Context context, String sourcePath, String outFile, VideoConfig videoConfig, float startTimeS, float endTimeS, final CompressVideoListener listener) {
        final EnhanceVideoEditor enhanceVideoEditor = new EnhanceVideoEditor(context);
        MediaObject mediaObject = EnhanceVideoEditor.createMediaObject(sourcePath);
        if (mediaObject != null) {
            // Start and end seconds become whole milliseconds, for example 1.5 to 4.0 gives 1500
            // to 4000.
            mediaObject.setTimeRange((int) (startTimeS * 1000), (int) (endTimeS * 1000));
            enhanceVideoEditor.addDataSource(mediaObject);
            float ratio = 0;
            if (videoConfig.getVideoHeight() != 0 && videoConfig.getVideoWidth() != 0) {
                ratio = videoConfig.getVideoWidth() / (float) videoConfig.getVideoHeight();
            }
            EnhanceVideoEditor.OutputSize outputSize = new EnhanceVideoEditor.OutputSize(0, 0);
            ArrayList<MediaObject> mediaObjects = new ArrayList<>();
            mediaObjects.add(mediaObject);
            EnhanceVideoEditor.getMediaObjectOutSize(mediaObjects, ratio, outputSize);
            VideoEncodeConfig encodeConfig = new VideoEncodeConfig();
            // This size is replaced a few lines below, where zero values fall back to the output
            // size.
            encodeConfig.setVideoSize(videoConfig.getVideoWidth(), videoConfig.getVideoHeight());
            if (videoConfig.getVideoEncodingBitRate() != -1) {
                encodeConfig.setVideoEncodingBitRate(videoConfig.getVideoEncodingBitRate());
            }
            // Both hardware encoding and hardware decoding are off on this path.
            encodeConfig.enableHWEncoder(false);
            encodeConfig.enableHWDecoder(false);
            encodeConfig.setVideoSize(videoConfig.getVideoWidth() == 0 ? outputSize.width : videoConfig.getVideoWidth(), videoConfig.getVideoHeight() == 0 ? outputSize.height : videoConfig.getVideoHeight());
            enhanceVideoEditor.save(outFile, encodeConfig, null, new OnSaveListener() {
                // Milliseconds of unchanged progress allowed before the save is cancelled.
                private final int acknowledge = 8 * 1000;
                private long lastProgressTime = 0;
                int progress = 0;

                @Override
                public void onSaveStart(EnhanceVideoEditor videoEditor) {
                    progress = 0;
                    lastProgressTime = System.currentTimeMillis();
                    listener.onCompressStart();
                }

                @Override
                public void onSaving(EnhanceVideoEditor videoEditor, int current,
                                     int max) {
                    // 进度长时间未推进时取消保存
                    if (current == progress && System.currentTimeMillis() - lastProgressTime > acknowledge) {
                        android.util.Log.e("EnhanceVideoEditor", "onSaving: " + current + "/" + max);
                        enhanceVideoEditor.cancelSave();
                    } else {
                        // The stall clock restarts only when current rises. For example, if
                        // current stays at 40 for more than 8000 ms, cancelSave is called and that
                        // progress is not forwarded.
                        if (current > progress) {
                            progress = current;
                            lastProgressTime = System.currentTimeMillis();
                        }
                        listener.onProgress(current, max);
                    }
                }

                @Override
                public void onSavePost(EnhanceVideoEditor videoEditor, int state) {
                    // On failure the output is deleted and onCompressError is called for every
                    // state, including a cancel, unlike compressVideo.
                    if (state >= 0) {
                        listener.onCompressComplete(outFile);
                    } else {
                        FileUtils.deleteAll(outFile);
                        if (state != EnhanceVideoEditor.RESULT_SAVE_CANCEL) {
                            if (state == EnhanceVideoEditor.RESULT_CORE_ERROR_ENCODE_VIDEO && videoConfig.isEnableHWEncoder()) {
                                listener.onCompressError(state);
                            } else {
                                listener.onCompressError(state);
                            }
                        } else {
                            listener.onCompressError(state);
                        }
                    }
                    // The local editor is released after the listener has been told.
                    if (enhanceVideoEditor != null) {
                        enhanceVideoEditor.release();
                    }
                }
            }, ratio);
        } else {
            // The editor exists before the open attempt, so it is released before
            // OPEN_VIDEO_FAILED is reported.
            enhanceVideoEditor.release();
            listener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }
    }

    /**
     * Other error codes are the editor's save states passed through unchanged.
     */
    public interface CompressVideoListener {
        int OPEN_VIDEO_FAILED = -1;

        void onCompressStart();

        void onProgress(int current, int total);

        void onCompressComplete(String path);

        void onCompressError(int code);
    }

}
