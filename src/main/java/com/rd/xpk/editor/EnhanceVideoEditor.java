/*
 * Wraps a native video editing engine behind a Java API. It keeps a Java list of media items that
 * mirrors what is added to the native side, works out the output frame size from the items' aspect
 * ratios, and drives preview (prepare, start, pause, seek, snapshots) and export (save, convert,
 * reverse, fast join). Native code calls back through postEventFromNative using the weak reference
 * given to native_setup. Requests 300, 301 and 400 are answered at once with a decoded bitmap,
 * image bounds or a media config. Other events go onto EventHandler's looper and reach the
 * listeners through dispatchMessage. A save holds a wake lock, or failing that a screen-off
 * receiver, until the finish event arrives. release clears this state, and the media list is null
 * afterwards.
 */
package com.rd.xpk.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;

import com.rd.xpk.editor.modal.AacConfig;
import com.rd.xpk.editor.modal.AspectMediaObject;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.OutputRectangleApplier;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoEncodeConfig;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.utils.EditorLog;
import com.rd.xpk.editor.utils.EditorUtils;
import com.rd.xpk.editor.utils.NativeLibraryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * m_lNativeContext is only read in Java. While it is zero, release skips native_release and
 * EventHandler drops every event.
 */
public final class EnhanceVideoEditor implements com.rd.xpk.editor.EditorControl {
   /**
    * Result codes shared with the native engine; the class itself does not compare against them.
    */
   public static final int RESULT_SUCCESS = 0;
   public static final int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;
   public static final int RESULT_INVALID_PARAM = -4;
   public static final int RESULT_CORE_API_CALL_FAILED = -7;
   public static final int RESULT_SAVE_CANCEL = -8;
   public static final int RESULT_CORE_ERROR_LOW_DISK = -281;
   public static final int RESULT_CORE_ERROR_LOAD_VIDEO = -275;
   public static final int RESULT_CORE_ERROR_LOAD_IMAGE = -274;
   public static final int RESULT_CORE_ERROR_UNKNOWN = -257;
   public static final int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = -260;
   public static final int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = -261;
   public static final int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = -262;
   public static final int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = -263;
   public static final int RESULT_CORE_ERROR_ENCODE_VIDEO = -264;
   public static final int RESULT_CORE_ERROR_ENCODE_AUDIO = -265;
   public static final int RESULT_CORE_ERROR_DECODE_VIDEO = -266;
   public static final int RESULT_CORE_ERROR_DECODE_AUDIO = -267;
   /**
    * Info codes. For event 200, dispatchMessage forwards any arg1 outside 101–103 to
    * OnInfoListener.onInfo, where these values can be matched.
    */
   public static final int MEDIA_INFO_GET_VIDEO_HIGHTLIGHTS = 201;
   public static final int MEDIA_INFO_RESTART_WHILE_AUTO_REPEAT = 202;
   private static final String TAG = "EnhanceVideoEditor";

   /**
    * Held for the length of a save and released by the finish event (arg1 102) or by release. It
    * is null when acquire failed, and then screenOffReceiver is registered instead.
    */
   private PowerManager.WakeLock wakeLock;
   /**
    * The bitmap last decoded for a native request. Each new decode and release recycle it, so a
    * returned bitmap is valid only until the next decode.
    */
   private Bitmap bitmap;
   private EnhanceVideoEditor.OnPreparedListener preparedListener;
   /**
    * When set, prepare(configure = true) adds flag 2 to native_prepare.
    */
   private boolean snapshotExMode;
   /**
    * A single Rect reused by loadImageBounds; each call overwrites what the previous call
    * returned.
    */
   private Rect sampleRect;
   private EnhanceVideoEditor.OnVideoSizeChangedListener videoSizeListener;
   private long m_lNativeContext;
   private EnhanceVideoEditor.OnCompletionListener completionListener;
   private BitmapFactory.Options decodeOptions;
   /**
    * The aspect chosen by getMediaObjectOutSize, passed on to native_setSaveParam.
    */
   private double outputRatio;
   private OnSaveListener saveListener;
   private Rect decodePadding;
   private EnhanceVideoEditor.OnInfoListener infoListener;
   private EventHandler eventHandler;
   private EnhanceVideoEditor.OnErrorListener errorListener;
   /**
    * Output frame size. It is 640x360 until applyOutputSize runs, and it is also the size limit
    * for decode requests that arrive with non-positive bounds.
    */
   private int width = 640;
   private int height = 360;
   /**
    * True once native snapshot mode has been set up. getSnapshot sets it, and resetSnapshot clears
    * it.
    */
   private boolean snapshotReady = false;
   /**
    * Longer-side limit for the output size; setMaximumWH keeps it at 112 or more.
    */
   private int maximumWH = 640;
   private BroadcastReceiver screenOffReceiver = null;
   /**
    * Caches the last requested noise-suppression level; -1 until setAudioNsLevel is called.
    */
   private int audioNsLevel = -1;
   /**
    * Probe target reused by getMediaConfig, guarded by that method's lock.
    */
   private VideoEncodeConfig probeConfig = new VideoEncodeConfig();
   private Context context;
   private MediaObjectList mediaObjects;

   /**
    * The handler is built inside initEventHandler before native_setup runs. Events that arrive
    * with no handler are dropped in postEventFromNative.
    */
   public EnhanceVideoEditor(Context context) {
      if (context == null) {
         throw new IllegalArgumentException("Context is null");
      } else {
         this.mediaObjects = new MediaObjectList();
         this.context = context;
         this.initEventHandler();
      }
   }

   /**
    * Events are delivered on the constructing thread's looper, so listeners run on that thread. A
    * thread without a looper falls back to the main looper.
    */
   private void initEventHandler() {
      Looper looper = Looper.myLooper();
      if (looper != null) {
         this.eventHandler = new EventHandler(this, looper);
      } else {
         Looper mainLooper = Looper.getMainLooper();
         if (mainLooper == null) {
            this.eventHandler = null;
         } else {
            this.eventHandler = new EventHandler(this, mainLooper);
         }
      }

      // Only a weak reference reaches native code. Once the editor is collected,
      // postEventFromNative gets null and ignores the event.
      this.native_setup(new WeakReference<>(this), this.context.getAssets());
   }

   public static List<MediaObject> createDataSources() {
      return new MediaObjectList();
   }

   public static MediaObject createMediaObject(Context context, String path) {
      return createMediaObject(context, path, false);
   }

   /**
    * Picks the object type from the MIME type. Video is probed for size, duration and audio; with
    * audioOnly set and an audio track present, the result is an AudioObject instead. Audio becomes
    * an AudioObject with its duration. An image gets its bounds decoded and, for JPEG, its EXIF
    * angle. The method returns null for an empty path, any other MIME type, or an image whose
    * bounds cannot be read.
    */
   public static MediaObject createMediaObject(Context context, String path, boolean audioOnly) {
      if (!TextUtils.isEmpty(path)) {
         String mimeType = EditorUtils.getMimeType(path);
         if (mimeType.contains("video")) {
            VideoEncodeConfig videoConfig = new VideoEncodeConfig();
            int duration = getMediaInfo(path, videoConfig, null);
            // With audioOnly set but no audio track, this falls through and returns a VideoObject.
            if (audioOnly && videoConfig.hasAudio()) {
               return new AudioObject(path, duration);
            }
            return new VideoObject(path, duration, videoConfig.getVideoWidth(), videoConfig.getVideoHeight(), videoConfig.hasAudio());
         }

         if (mimeType.contains("audio")) {
            int duration = getMediaInfo(path, null, null);
            return new AudioObject(path, duration);
         }

         if (mimeType.contains("image")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the dimensions. If decoding fails, outWidth and outHeight are not
            // positive, and the size check below makes the method return null.
            options.inJustDecodeBounds = true;
            InputStream stream = null;

            try {
               stream = openStream(context, path);
               BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
               e.printStackTrace();
            } finally {
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (IOException e) {
                  }
               }
            }

            if (options.outWidth > 0 && options.outHeight > 0) {
               ImageObject imageObject = new ImageObject(path, 0, options.outWidth, options.outHeight);
               if (mimeType.contains("jpeg")) {
                  try {
                     int angle = 0;
                     // ROTATE_90 is stored as 270 and ROTATE_270 as 90, while 180 stays 180. Any
                     // other orientation value leaves 0. If the EXIF data cannot be read, setAngle
                     // is skipped.
                     switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                     case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                     case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 270;
                        break;
                     case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 90;
                        break;
                     }

                     imageObject.setAngle(angle);
                  } catch (IOException e) {
                  }
               }

               return imageObject;
            }
         }
      }

      return null;
   }

   public static MediaObject createMediaObject(String path) {
      return createMediaObject(null, path);
   }

   private static InputStream openStream(Context context, String path) throws IOException, FileNotFoundException {
      if (path.startsWith("asset://") && context != null) {
         String prefix = path.startsWith("asset:///") ? "asset:///" : "asset://";
         String assetName = path.replace(prefix, "");
         return context.getAssets().open(assetName);
      } else {
         return new FileInputStream(path);
      }
   }

   public static int getMediaInfo(String path, VideoEncodeConfig videoConfig, AacConfig audioConfig) {
      return getMediaInfo(path, videoConfig, audioConfig, false);
   }

   public static int getMediaInfo(String path, VideoEncodeConfig videoConfig, AacConfig audioConfig, boolean forceNative) {
      return getMediaInfo(path, videoConfig, audioConfig, null, forceNative);
   }

   /**
    * Tries MediaMetadataRetriever first unless forceNative is set. If that yields -1, the native
    * prober fills the configs, creating blank ones where the caller passed null. Returns the
    * duration, or 0 on any exception.
    */
   public static int getMediaInfo(String path, VideoEncodeConfig videoConfig, AacConfig audioConfig, String[] extras, boolean forceNative) {
      try {
         int duration = -1;
         if (!forceNative) {
            duration = readMediaDuration(path, videoConfig);
         }

         if (duration == -1) {
            if (videoConfig == null) {
               videoConfig = new VideoEncodeConfig();
            }

            if (audioConfig == null) {
               audioConfig = new AacConfig();
            }

            // Marking the audio config invalid first means isValid afterwards shows whether the
            // native probe found audio, and that becomes hasAudio.
            audioConfig.setInvalidConfig();
            duration = native_getMediaInfo(path, videoConfig.getConfiguration(), audioConfig.getConfiguration(), extras);
            videoConfig.setHasAudio(audioConfig.isValid());
         }

         if (videoConfig != null) {
            // Runs on the native path too, because videoConfig is non-null there by this point.
            videoConfig.calcMaxInputBufferSize(1200000);
         }

         return duration;
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Hands the key, the secret, "packageName-suffix", the package size info and the extra info to
    * native_init, then initializes ExSurfaceTexture's native side.
    */
   public static void initialize(Context context, String appKey, String packageSuffix, String appSecret, String extraInfo) {
      native_init(EditorUtils.getDebuggable(), EditorUtils.getFileLogPath(), new String[]{appKey, appSecret, context.getPackageName() + "-" + packageSuffix, EditorUtils.getFormatPackageSizeInfo(context), extraInfo}, context.getAssets());
      com.rd.xpk.editor.ExSurfaceTexture.native_init();
   }

   // Rounds value up to a multiple of alignment (a power of two).
   private static int alignUp(int value, int alignment) {
      // Because + binds tighter than &, this computes (value + mask) & ~mask. For example,
      // alignUp(360, 16) gives 375 & ~15 = 368.
      int mask = alignment - 1;
      return value + mask & ~mask;
   }

   public static boolean getSnapshot(String path, Bitmap bitmap, int position, boolean exMode) {
      // Any non-negative native result counts as success.
      return native_getSnapshot(path, bitmap, position, exMode) >= 0;
   }

   /**
    * Uses the path itself if it is an existing directory, otherwise its parent, and falls back to
    * external storage if that is missing. Four blocks are held back; 1000 free blocks of 4096
    * bytes give 996 × 4096 / 1048576 ≈ 3.89 MB.
    */
   private double availableMegabytes(String path) {
      File file = new File(path);
      if (!file.exists() || file.isFile()) {
         file = file.getParentFile();
      }

      if (!file.exists()) {
         file = Environment.getExternalStorageDirectory();
      }

      StatFs statFs = new StatFs(file.getAbsolutePath());
      long blockSize = EditorUtils.hasJellyBeanMR2() ? statFs.getBlockSizeLong() : (long) statFs.getBlockSize();
      long availableBlocks = EditorUtils.hasJellyBeanMR2() ? statFs.getAvailableBlocksLong() : (long) statFs.getAvailableBlocks();
      return (double) (availableBlocks - 4L) * blockSize / 1024.0D / 1024.0D;
   }

   /**
    * Static synchronized, so retriever probes are serialized across every editor. A missing
    * metadata key makes parseInt throw, which returns -1 and lets getMediaInfo fall back to the
    * native probe.
    */
   private static synchronized int readMediaDuration(String path, VideoEncodeConfig videoConfig) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(path);
         if (videoConfig != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
               // Below JELLY_BEAN_MR1 the rotation is not read, and whatever value the config
               // already held is kept.
               videoConfig.setVideoRotate(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
            }

            // For 90 or 270 degrees the width and height keys are swapped, so a 1920x1080 stream
            // rotated by 90 is stored as 1080x1920.
            boolean rotated = videoConfig.getVideoRotate() % 180 != 0;
            int videoWidth = Integer.parseInt(retriever.extractMetadata(rotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(retriever.extractMetadata(rotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            videoConfig.setHasAudio("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)));
            videoConfig.setVideoSize(videoWidth, videoHeight);
         }

         // Duration in milliseconds.
         return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      } catch (Exception e) {
         return -1;
      } finally {
         // release() declares IOException since API 29.
         try { retriever.release(); } catch (IOException e) { }
      }
   }

   private int saveInternal(String path, VideoEncodeConfig videoConfig, AacConfig audioConfig, OnSaveListener listener, float aspectRatio, SaveMode mode, String secondaryPath) {
      return this.saveInternal(path, videoConfig, audioConfig, listener, aspectRatio, true, mode, secondaryPath);
   }

   /**
    * aspectRatio -1 means use the config's own width/height ratio, and 0 means derive it from the
    * media list. The config's size only sets maximumWH and that ratio; the size actually used
    * comes from applyOutputSize. Returns the native_setSaveParam result when it is not positive,
    * otherwise native_save's result.
    */
   private int saveInternal(String path, VideoEncodeConfig videoConfig, AacConfig audioConfig, OnSaveListener listener, float aspectRatio, boolean balanceSquare, SaveMode mode, String secondaryPath) {
      if (videoConfig == null) {
         videoConfig = new VideoEncodeConfig();
      }

      // For example, a 1280x720 config sets maximumWH to 1280.
      this.setMaximumWH(Math.max(videoConfig.getVideoWidth(), videoConfig.getVideoHeight()));
      // balanceSquare only matters when the output ends up square. A square config keeps the full
      // size instead of shrinking to the 16:9-equivalent area.
      if (videoConfig.getVideoWidth() == videoConfig.getVideoHeight()) {
         balanceSquare = false;
      }

      if (aspectRatio == -1.0F) {
         aspectRatio = (float) videoConfig.getVideoWidth() / videoConfig.getVideoHeight();
      }

      this.applyOutputSize(aspectRatio, videoConfig.HWEncoderEnabled(), balanceSquare);
      // Overwrites the requested size with the computed one. For a 16:9 list and a 1280x720 config
      // this stays 1280x720.
      videoConfig.setVideoSize(this.width, this.height);
      int[] audioConfiguration = audioConfig != null ? audioConfig.getConfiguration() : null;
      if (mode == SaveMode.SAVE_MODE_REVERSE) {
         // The buffer size is recalculated after the resize, for reverse saves only.
         videoConfig.calcMaxInputBufferSize(1200000);
      }

      int result = this.native_setSaveParam(videoConfig.getConfiguration(), audioConfiguration, this.outputRatio, mode.ordinal());
      // Zero is returned here too, so only a positive native result goes on to save.
      if (result <= 0) {
         return result;
      } else {
         // The listener is set only once the parameters are accepted, so progress polling in
         // dispatchMessage is tied to this save.
         this.saveListener = listener;
         this.wakeLock = ((PowerManager) this.getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoEditorSave");

         try {
            this.wakeLock.acquire();
         } catch (Exception e) {
            this.wakeLock = null;
            // Without a wake lock, the save is cancelled once the screen turns off.
            if (this.screenOffReceiver == null) {
               this.screenOffReceiver = new BroadcastReceiver() {
                  @Override
                  public void onReceive(Context context, Intent intent) {
                     EnhanceVideoEditor.this.cancelSave();
                  }
               };
            }

            // Registered on every failed acquire. The receiver object is reused, and
            // unregisterScreenOffReceiver drops it after the finish event.
            this.getContext().registerReceiver(this.screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
         }

         return this.native_save(path, secondaryPath, this.availableMegabytes(path));
      }
   }

   /**
    * Answers native request 300 in two passes: a bounds-only decode, then a real decode at the
    * sample size EditorUtils picks for the limits. Non-positive limits mean the current output
    * size. The editor keeps ownership of the returned bitmap.
    */
   private synchronized Bitmap decodeScaledBitmap(int maxWidth, int maxHeight, String path) {
      // Frees the previous bitmap before decoding another, because decodeBitmap overwrites the
      // field.
      this.recycleBitmap();
      this.ensureDecodeObjects();
      if (maxWidth <= 0 || maxHeight <= 0) {
         maxWidth = this.width;
         maxHeight = this.height;
      }

      if (this.decodeBitmap(path, true)) {
         int sampleSize = EditorUtils.calculateInSampleSize(this.decodeOptions, maxWidth, maxHeight);
         this.decodeOptions.inJustDecodeBounds = false;
         this.decodeOptions.inSampleSize = sampleSize;
         if (this.decodeBitmap(path, false)) {
            return this.bitmap;
         }
      }

      return null;
   }

   /**
    * On the bounds pass decodeStream returns null, so this.bitmap becomes null and the pass still
    * reports true. The real pass succeeds only when a bitmap comes back.
    */
   private boolean decodeBitmap(String path, boolean inJustDecodeBounds) {
      InputStream stream = null;
      try {
         stream = openStream(this.context, path);
         this.decodeOptions.inJustDecodeBounds = inJustDecodeBounds;
         this.bitmap = BitmapFactory.decodeStream(stream, this.decodePadding, this.decodeOptions);
         if (inJustDecodeBounds) {
            return true;
         }

         return this.bitmap != null;
      } catch (IOException e) {
         EditorLog.e(TAG, "decodeBitmap while unable to decode stream: " + e);
         return false;
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }
      }
   }

   /**
    * what codes: 0 is ignored, 1 prepared, 2 completion, 5 size change, 100 error. For 200, arg1
    * 101–103 belong to the save flow and every other value is passed to the info listener.
    */
   private void dispatchMessage(Message message) {
      Handler target = message.getTarget();
      switch (message.what) {
      case 0:
         return;
      case 1:
         if (this.preparedListener != null) {
            this.preparedListener.onPrepared(this);
         }

         return;
      case 2:
         if (this.completionListener != null) {
            this.completionListener.onCompletion(this);
         }

         return;
      case 5:
         if (this.videoSizeListener != null) {
            this.videoSizeListener.onVideoSizeChanged(this, message.arg1, message.arg2);
         }

         return;
      case 100:
         EditorLog.e(TAG, "Error (" + message.arg1 + "," + message.arg2 + ")");
         if (this.errorListener != null) {
            this.errorListener.onError(this, message.arg1, message.arg2);
         }

         return;
      case 200:
         if (message.arg1 >= 101 && message.arg1 <= 103) {
            if (message.arg1 == 102) {
               // On finish, the wake lock is released if this save holds one; otherwise the
               // screen-off receiver registered in its place is removed. This happens even when
               // there is no save listener.
               if (this.wakeLock != null) {
                  this.wakeLock.release();
                  this.wakeLock = null;
               } else {
                  this.unregisterScreenOffReceiver();
               }
            }

            if (this.saveListener != null) {
               switch (message.arg1) {
               case 101:
                  this.saveListener.onSaveStart(this);
                  break;
               case 102:
                  this.saveListener.onSavePost(this, message.arg2);
                  // Removes every queued 200 message, which stops the progress poll and also
                  // discards info events still waiting in the queue.
                  target.removeMessages(200);
                  return;
               case 103:
                  // Progress is read from native at dispatch time, on a fixed scale of 1000.
                  this.saveListener.onSaving(this, this.native_getSavingProgress(), 1000);
                  break;
               default:
                  return;
               }

               // Poll the saving progress again shortly.
               target.sendMessageDelayed(target.obtainMessage(200, 103, 0), 100L);
            }
         } else if (this.infoListener != null) {
            this.infoListener.onInfo(this, message.arg1, message.arg2, message.obj);
         }

         return;
      default:
         EditorLog.e(TAG, "Unknown message type " + message.what);
      }
   }

   /**
    * Takes the weak reference passed to native_setup. Codes 300 and 301 are answered on the
    * calling thread, which is why the decode methods are synchronized, and any exception there
    * returns null. Code 400 returns a media config array. Everything else is queued to the looper
    * and returns null.
    */
   private static Object postEventFromNative(Object editorReference, int what, int arg1, int arg2, Object obj) {
      EnhanceVideoEditor editor = (EnhanceVideoEditor) ((WeakReference) editorReference).get();
      if (editor == null) {
         return null;
      } else if (what < 300 || what > 301) {
         if (400 == what) {
            return editor.getMediaConfig((String) obj);
         }

         if (editor.eventHandler != null) {
            Message message = editor.eventHandler.obtainMessage(what, arg1, arg2, obj);
            editor.eventHandler.sendMessage(message);
         }

         return null;
      } else {
         try {
            if (what == 300) {
               return editor.decodeScaledBitmap(arg1, arg2, (String) obj);
            } else {
               return editor.loadImageBounds((String) obj, arg1, arg2);
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   private synchronized void recycleBitmap() {
      if (this.bitmap != null) {
         this.bitmap.recycle();
         this.bitmap = null;
      }

   }

   // Returns the scaled size as (left, top) and the original size as (right, bottom).
   private synchronized Rect loadImageBounds(String path, int maxWidth, int maxHeight) {
      InputStream stream = null;
      try {
         this.ensureDecodeObjects();
         stream = openStream(this.getContext(), path);
         // Clears any sample size left by decodeScaledBitmap on the shared options.
         this.decodeOptions.inSampleSize = 0;
         this.decodeOptions.inJustDecodeBounds = true;
         BitmapFactory.decodeStream(stream, null, this.decodeOptions);
         if (this.decodeOptions.outWidth <= 0 || this.decodeOptions.outHeight <= 0) {
            return null;
         }

         if (maxWidth <= 0 || maxHeight <= 0) {
            maxWidth = this.width;
            maxHeight = this.height;
         }

         int sampleSize = EditorUtils.calculateInSampleSize(this.decodeOptions, maxWidth, maxHeight);
         // Integer division drops any remainder of the scaled size.
         int scaledWidth = this.decodeOptions.outWidth / sampleSize;
         int scaledHeight = this.decodeOptions.outHeight / sampleSize;
         this.sampleRect.set(scaledWidth, scaledHeight, this.decodeOptions.outWidth, this.decodeOptions.outHeight);
         return this.sampleRect;
      } catch (Exception e) {
         EditorLog.e(TAG, "loadImageBounds unable to decode stream: " + e);
         return null;
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }
      }
   }

   /**
    * Created lazily. release sets these to null, so a later decode creates them again.
    */
   private void ensureDecodeObjects() {
      if (this.decodeOptions == null) {
         this.decodeOptions = new BitmapFactory.Options();
      }

      if (this.sampleRect == null) {
         this.sampleRect = new Rect();
      }

      if (this.decodePadding == null) {
         this.decodePadding = new Rect();
      }

   }

   /**
    * Native bindings. The Java wrappers treat a non-negative int result as success.
    */
   private static final native void native_init(boolean debuggable, String logPath, String[] params, Object assets);

   private final native void native_setup(Object editorReference, Object assets);

   private final native void native_finalize();

   private native void native_reset();

   private native void native_release();

   private native void native_setRenderer(SurfaceRenderer renderer);

   private static native int native_getMediaInfo(String path, int[] videoConfiguration, int[] audioConfiguration, String[] extras);

   private native int native_save(String path, String secondaryPath, double availableMegabytes);

   private native int native_setSaveParam(int[] videoConfiguration, int[] audioConfiguration, double outputRatio, int saveMode);

   private native int native_getSavingProgress();

   private native int native_cancelSave();

   private native int native_setAudioNsLevel(int level);

   private native int native_addAudioSource(MediaObject audioObject, boolean flag);

   private native int native_addDataSource(MediaObject mediaObject);

   private native int native_updateDataSource(MediaObject oldObject, MediaObject newObject, boolean flag);

   private native void native_prepareAsync(int width, int height, int arg1, int arg2, boolean flag);

   private native int native_prepare(int width, int height, int renderMode, int flags);

   private native int native_setAutoRepeat(boolean autoRepeat);

   /**
    * Answers native request 400 using the retriever only, and returns null when it fails. Below
    * JELLY_BEAN_MR1 the rotation from the previous probe stays in probeConfig.
    */
   private synchronized int[] getMediaConfig(String path) {
      int duration = readMediaDuration(path, this.probeConfig);
      if (duration >= 0) {
         this.probeConfig.setDuration(duration);
         this.probeConfig.calcMaxInputBufferSize(1200000);
         return this.probeConfig.getConfiguration();
      } else {
         return null;
      }
   }

   private native int native_refresh();

   private native void native_start();

   private native void native_pause();

   private native void native_stop();

   private native int native_getDuration();

   private native int native_getCurrentPosition();

   private native void native_seekTo(int position);

   private native boolean native_isPlaying();

   private static native int native_getSnapshot(String path, Bitmap bitmap, int position, boolean exMode);

   private native int native_getSnapshot(int action, int position, Bitmap bitmap);

   private native int native_customFilter(int command, String filter);

   /**
    * Errors from unregistering are ignored. The field is cleared either way, so a later failed
    * acquire builds a new receiver.
    */
   private void unregisterScreenOffReceiver() {
      if (this.screenOffReceiver != null) {
         try {
            this.getContext().unregisterReceiver(this.screenOffReceiver);
         } catch (Exception e) {
         } finally {
            this.screenOffReceiver = null;
         }

      }
   }

   /**
    * Returns false to stop the scan. The first item sets the aspect. A square item, or one whose
    * orientation differs from the current aspect, collapses the result to square. Otherwise
    * sameAspect records only whether this item matches the first item's ratio. For example, 16:9
    * followed by 4:3 gives aspect 16:9 with sameAspect false; a further 16:9 item sets sameAspect
    * back to true.
    */
   private static boolean accumulateAspect(AspectMediaObject item, EnhanceVideoEditor.AspectState state, float aspectRatio) {
      ++state.count;
      // An item whose ratio is 0 leaves the state unset, so the next item is treated as the first.
      if (state.aspect == 0.0F) {
         state.aspect = item.getDisAspectRatio(aspectRatio);
         return true;
      } else {
         boolean same = false;
         if (state.aspect != 1.0F && item.getDisAspectRatio(aspectRatio) != 1.0F && (!(state.aspect > 1.0F) || !(item.getDisAspectRatio(aspectRatio) < 1.0F)) && (!(state.aspect < 1.0F) || !(item.getDisAspectRatio(aspectRatio) > 1.0F))) {
            if (state.aspect == item.getDisAspectRatio(aspectRatio)) {
               same = true;
            }

            state.sameAspect = same;
            return true;
         } else {
            // Square or mixed orientations fall back to a square output.
            state.aspect = 1.0F;
            state.sameAspect = false;
            return false;
         }
      }
   }

   /**
    * Stores the size and ratio, then pushes the new frame size to every item that applies an
    * output rectangle, so items match the frame. hwEncoder selects 16-pixel alignment.
    */
   private void applyOutputSize(float aspectRatio, boolean hwEncoder, boolean balanceSquare) {
      OutputSize outSize = new OutputSize(0, 0);
      this.outputRatio = getMediaObjectOutSize(this.mediaObjects, aspectRatio, this.getMaximumWH(), outSize, hwEncoder, balanceSquare);
      this.width = outSize.width;
      this.height = outSize.height;

      for (int i = 0; i < this.mediaObjects.size(); ++i) {
         if (this.mediaObjects.get(i) instanceof OutputRectangleApplier) {
            OutputRectangleApplier applier = (OutputRectangleApplier) this.mediaObjects.get(i);
            applier.applyOutputRectangle(this.width, this.height, this);
         }
      }

   }

   @Deprecated
   public static float getMediaObjectOutSize(List<MediaObject> list, float aspectRatio, int maxWH, OutputSize outSize, boolean alignTo16, boolean balanceSquare) {
      List<AspectMediaObject> aspectObjects = new ArrayList<>();

      try {
         for (MediaObject object : list) {
            if (object instanceof VideoObject || object instanceof ImageObject && !(object instanceof SubtitleEffectsObject)) {
               aspectObjects.add((AspectMediaObject) object);
            }
         }

         return getMediaObjectOutSize(aspectObjects, outSize, aspectRatio, maxWH, alignTo16, balanceSquare);
      } finally {
         aspectObjects.clear();
      }
   }

   @Deprecated
   public static float getMediaObjectOutSize(List<MediaObject> list, float aspectRatio, OutputSize outSize) {
      // Defaults: 640 long side, 16-pixel alignment, balanced square.
      return getMediaObjectOutSize(list, aspectRatio, 640, outSize, true, true);
   }

   /**
    * With aspectRatio ≤ 0 and a non-empty list, the aspect comes from the items. A positive
    * aspectRatio is used as given, and otherwise 16:9 is used. Landscape outputs use maxWH as the
    * width, portrait outputs use it as the height. Returns the chosen aspect, which can differ
    * slightly from width/height after alignment.
    */
   public static float getMediaObjectOutSize(List<AspectMediaObject> list, OutputSize outSize, float aspectRatio, int maxWH, boolean alignTo16, boolean balanceSquare) {
      EnhanceVideoEditor.AspectState state = new EnhanceVideoEditor.AspectState();
      if (aspectRatio <= 0.0F && list != null && list.size() > 0) {
         Iterator<AspectMediaObject> iterator = list.iterator();
         while (iterator.hasNext() && accumulateAspect(iterator.next(), state, aspectRatio)) {
         }

         // Differing ratios of the same orientation snap to 16:9 or 9:16.
         if (!state.sameAspect && state.count > 1 && state.aspect != 1.0F) {
            if (state.aspect > 1.0F) {
               state.aspect = 1.7777778F;
            } else {
               state.aspect = 0.5625F;
            }
         }
      } else {
         state.aspect = aspectRatio > 0.0F ? aspectRatio : 1.7777778F;
      }

      int alignment = alignTo16 ? 16 : 2;
      int outWidth;
      int outHeight;
      if (state.aspect >= 1.0F) {
         if (state.aspect == 1.0F) {
            if (balanceSquare) {
               // Square side with the same area as a 16:9 frame of the given width.
               outWidth = alignUp((int) Math.floor(Math.pow(maxWH * alignUp((int) (maxWH / 1.7777778F), 2), 0.5D)), alignment);
            } else {
               outWidth = alignUp(maxWH, alignment);
            }

            outHeight = outWidth;
         } else {
            outWidth = alignUp(maxWH, alignment);
            // With a 4:3 aspect and maxWH 640, the width is 640 and the height is alignUp(480, 2)
            // = 480.
            outHeight = alignUp((int) (outWidth / state.aspect), 2);
         }
      } else {
         outHeight = alignUp(maxWH, 2);
         // With 9:16 and maxWH 640 at 16-pixel alignment, the height is 640 and the width is
         // alignUp(360, 16) = 368.
         outWidth = alignUp((int) (outHeight * state.aspect), alignment);
      }

      if (outSize != null) {
         outSize.width = outWidth;
         outSize.height = outHeight;
      }

      return state.aspect;
   }

   /**
    * Only a MediaObjectList is sorted, by ascending sort weight; any other list is left as it is.
    */
   public static void sortDataSources(List<MediaObject> list) {
      if (list.size() > 1 && list instanceof MediaObjectList) {
         Collections.sort(list, (MediaObjectList) list);
      }

   }

   public void seekTo(int position) {
      // Clamps to [0, duration]. With a 5000 ms duration, 7000 becomes 5000 and -20 becomes 0.
      position = Math.max(Math.min(position, this.getDuration()), 0);
      this.native_seekTo(position);
   }

   public int getCurrentPostion() {
      return this.native_getCurrentPosition();
   }

   public void setOnPreparedListener(EnhanceVideoEditor.OnPreparedListener listener) {
      this.preparedListener = listener;
   }

   public void setOnCompletionListener(EnhanceVideoEditor.OnCompletionListener listener) {
      this.completionListener = listener;
   }

   public void setOnErrorListener(EnhanceVideoEditor.OnErrorListener listener) {
      this.errorListener = listener;
   }

   public void setOnInfoListener(EnhanceVideoEditor.OnInfoListener listener) {
      this.infoListener = listener;
   }

   public void setOnVideoSizeChangedListener(EnhanceVideoEditor.OnVideoSizeChangedListener listener) {
      this.videoSizeListener = listener;
   }

   @Deprecated
   public int save(String path, VideoEncodeConfig videoConfig, AacConfig audioConfig, OnSaveListener listener, float aspectRatio) {
      return this.saveInternal(path, videoConfig, audioConfig, listener, aspectRatio, SaveMode.SAVE_MODE_NORMAL, null);
   }

   public int save(String path, VideoEncodeConfig videoConfig, AacConfig audioConfig, boolean balanceSquare, OnSaveListener listener) {
      return this.save(path, null, videoConfig, audioConfig, balanceSquare, listener);
   }

   /**
    * Passes -1 as the aspect, so the config's own ratio decides the output shape.
    */
   public int save(String path, String secondaryPath, VideoEncodeConfig videoConfig, AacConfig audioConfig, boolean balanceSquare, OnSaveListener listener) {
      return this.saveInternal(path, videoConfig, audioConfig, listener, -1.0F, balanceSquare, SaveMode.SAVE_MODE_NORMAL, secondaryPath);
   }

   public int convert(String path, VideoEncodeConfig videoConfig, AacConfig audioConfig, OnSaveListener listener) {
      // Passes an aspect of 0, so the output shape comes from the media list.
      return this.saveInternal(path, videoConfig, audioConfig, listener, 0.0F, SaveMode.SAVE_MODE_CONVERT, null);
   }

   public int reverseSave(String path, VideoEncodeConfig videoConfig, AacConfig audioConfig, OnSaveListener listener, float aspectRatio) {
      return this.reverseSave(path, null, videoConfig, audioConfig, listener, aspectRatio);
   }

   public int reverseSave(String path, String secondaryPath, VideoEncodeConfig videoConfig, AacConfig audioConfig, OnSaveListener listener, float aspectRatio) {
      return this.saveInternal(path, videoConfig, audioConfig, listener, aspectRatio, SaveMode.SAVE_MODE_REVERSE, secondaryPath);
   }

   /**
    * With null configs, a default VideoEncodeConfig supplies maximumWH, and the media list
    * supplies the aspect.
    */
   public int fastSave(String path, OnSaveListener listener) {
      return this.saveInternal(path, null, null, listener, 0.0F, SaveMode.SAVE_MODE_FASTJOIN, null);
   }

   public int fastReverseSave(String path, OnSaveListener listener) {
      return this.saveInternal(path, null, null, listener, 0.0F, SaveMode.SAVE_MODE_FAST_REVERSE, null);
   }

   public boolean cancelSave() {
      return this.native_cancelSave() >= 0;
   }

   public boolean setAutoRepeat(boolean autoRepeat) {
      return this.native_setAutoRepeat(autoRepeat) >= 0;
   }

   @Override
   public boolean setAudioNsLevel(int level) {
      // The level is cached even when the native call rejects it.
      this.audioNsLevel = level;
      return this.native_setAudioNsLevel(level) >= 0;
   }

   @Override
   public int getAudioNsLevel() {
      return this.audioNsLevel;
   }

   @Override
   public boolean addAudioSource(AudioObject audioObject, boolean flag) {
      return this.native_addAudioSource(audioObject, flag) >= 0;
   }

   @Override
   public boolean addDataSource(MediaObject mediaObject) {
      if (mediaObject == null) {
         return false;
      } else if (this.mediaObjects.getById(mediaObject.getId()) != null) {
         return false;
      } else {
         return this.mediaObjects.addItem(mediaObject) && this.native_addDataSource(mediaObject) >= 0;
      }
   }

   boolean updateDataSource(MediaObject oldObject, MediaObject newObject, boolean flag) {
      // Gives the replacement item the current frame rectangle before native sees it, matching
      // what applyOutputSize did for the list.
      if (newObject != null && newObject instanceof OutputRectangleApplier) {
         OutputRectangleApplier applier = (OutputRectangleApplier) newObject;
         applier.applyOutputRectangle(this.width, this.height, this);
      }

      return this.native_updateDataSource(oldObject, newObject, flag) >= 0;
   }

   void prepareAsyncInternal(boolean flag, float aspectRatio, int arg1, int arg2, boolean hwEncoder, boolean balanceSquare) {
      // Recomputes the output size from the current list before native preparation starts.
      this.applyOutputSize(aspectRatio, hwEncoder, balanceSquare);
      this.native_prepareAsync(this.width, this.height, arg1, arg2, flag);
   }

   /**
    * With configure set, flag bit 1 is sent and save parameters are set with the chosen
    * hardware-decoder setting; snapshotExMode then adds bit 2. Without configure, the flags are 0
    * and snapshotExMode has no effect. The render mode comes from EnhancePlaybackView.
    */
   public boolean prepare(boolean configure, float aspectRatio, boolean hwDecoder, boolean hwEncoder, boolean balanceSquare) {
      int flags = 0;
      if (configure) {
         flags = 1;
      }

      this.applyOutputSize(aspectRatio, hwEncoder, balanceSquare);
      if (flags != 0) {
         VideoEncodeConfig videoConfig = new VideoEncodeConfig();
         videoConfig.enableHWDecoder(hwDecoder);
         this.native_setSaveParam(videoConfig.getConfiguration(), null, this.outputRatio, SaveMode.SAVE_MODE_NORMAL.ordinal());
         if (this.snapshotExMode) {
            flags |= 2;
         }
      }

      return this.native_prepare(this.width, this.height, com.rd.xpk.editor.EnhancePlaybackView.getRenderMode(), flags) >= 0;
   }

   public boolean prepare(boolean configure, float aspectRatio) {
      return this.prepare(configure, aspectRatio, false, false, false);
   }

   @Deprecated
   public boolean prepare(boolean configure) {
      // Aspect 0 derives the output shape from the media list.
      return this.prepare(configure, 0.0F, false, false, false);
   }

   public boolean prepare() {
      return this.prepare(false);
   }

   public void start() {
      this.native_start();
   }

   public void pause() {
      this.native_pause();
   }

   public boolean isPlaying() {
      return this.native_isPlaying();
   }

   public void stop() {
      this.native_stop();
   }

   public MediaObject getMediaObjectById(int id) {
      return this.mediaObjects.getById(id);
   }

   boolean refresh() {
      return this.native_refresh() >= 0;
   }

   /**
    * Action 2. snapshotReady is cleared only when native reports success.
    */
   public boolean resetSnapshot() {
      boolean reset = false;
      if (this.native_getSnapshot(2, 0, null) >= 0) {
         this.snapshotReady = false;
         reset = true;
      }

      return reset;
   }

   public boolean getSnapshot(int position, Bitmap bitmap) {
      return this.getSnapshot(position, bitmap, true);
   }

   /**
    * Snapshot mode is set up once, with action 4 when exMode is set and 0 otherwise. Later calls
    * skip setup until resetSnapshot, even if exMode changes. Action 1 then draws the frame at
    * position.
    */
   public boolean getSnapshot(int position, Bitmap bitmap, boolean exMode) {
      int action = 0;
      if (exMode) {
         action = 4;
      }

      if (!this.snapshotReady && this.native_getSnapshot(action, 0, null) >= 0) {
         this.snapshotReady = true;
      }

      if (this.snapshotReady) {
         (new Canvas(bitmap)).drawColor(Color.BLACK);
         return this.native_getSnapshot(1, position, bitmap) >= 0;
      } else {
         return false;
      }
   }

   public EnhanceVideoEditor setSnapshotExMode(boolean snapshotExMode) {
      this.snapshotExMode = snapshotExMode;
      return this;
   }

   public boolean isSnapshotExMode() {
      return this.snapshotExMode;
   }

   public int getDuration() {
      return this.native_getDuration();
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   /**
    * Negative values are rejected. Only image items that are not subtitle effects are changed, and
    * the method returns true even when there are none. No native call is made here.
    */
   public boolean setFilterType(int filterType) {
      if (filterType >= 0) {
         for (int i = 0; i < this.mediaObjects.size(); ++i) {
            MediaObject mediaObject = (MediaObject) this.mediaObjects.get(i);
            if (mediaObject instanceof ImageObject && !(mediaObject instanceof SubtitleEffectsObject)) {
               ((ImageObject) mediaObject).setFilterType(filterType);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Order matters: listeners and the handler queue are cleared before native release so no late
    * event reaches a released editor. A save's wake lock, which its dropped finish event would
    * have released, is released here. After this, reset and other calls that use the media list
    * throw a NullPointerException.
    */
   public void release() {
      if (this.mediaObjects != null) {
         this.mediaObjects.clear();
         this.mediaObjects = null;
      }

      this.unregisterScreenOffReceiver();
      if (this.wakeLock != null) {
         this.wakeLock.release();
         this.wakeLock = null;
      }
      this.completionListener = null;
      this.errorListener = null;
      this.infoListener = null;
      this.preparedListener = null;
      this.saveListener = null;
      this.videoSizeListener = null;
      this.context = null;
      if (this.eventHandler != null) {
         this.eventHandler.removeCallbacksAndMessages(null);
         this.eventHandler = null;
      }

      this.probeConfig = null;
      // Skipped when the native context is zero.
      if (this.m_lNativeContext != 0L) {
         this.native_release();
      }

      this.recycleBitmap();
      this.decodeOptions = null;
      this.decodePadding = null;
      this.sampleRect = null;
   }

   public void setDisplay(SurfaceRenderer renderer) {
      this.native_setRenderer(renderer);
   }

   @Override
   public void reset() {
      // Snapshot mode is torn down before the list and native state are cleared.
      if (this.snapshotReady) {
         this.resetSnapshot();
      }

      this.mediaObjects.clear();
      this.native_reset();
   }

   @Override
   public int registerCustomFilter(String filter) {
      return this.native_customFilter(0, filter);
   }

   public boolean unregisterCustomFilter(int filterId) {
      // Packs the id above the low byte; id 3 becomes (3 << 8) | 1 = 769.
      return this.native_customFilter(filterId << 8 | 1, null) >= 0;
   }

   public boolean unregisterAllCustomFilters() {
      // Command 2 removes every custom filter.
      return this.native_customFilter(2, null) >= 0;
   }

   public void setMaximumWH(int maximumWH) {
      // 100 becomes 112.
      this.maximumWH = Math.max(maximumWH, 112);
   }

   public int getMaximumWH() {
      return this.maximumWH;
   }

   protected Context getContext() {
      return this.context;
   }

   static {
      // Loads the native library when the class initializes, before any native method can run.
      NativeLibraryLoader.loadLibrary();
   }

   /**
    * An ArrayList with a parallel SparseArray keyed by item id, which is also the Comparator
    * sortDataSources uses. addItem rejects an id already present.
    */
   static class MediaObjectList extends ArrayList implements Comparator {
      private SparseArray<MediaObject> byId = new SparseArray<>();

      /**
       * Orders by ascending sort weight; a null argument compares as equal.
       */
      public int compareWeights(MediaObject first, MediaObject second) {
         if (first != null && second != null) {
            if (first.getSortWeight() < second.getSortWeight()) {
               return -1;
            }

            if (first.getSortWeight() > second.getSortWeight()) {
               return 1;
            }
         }

         return 0;
      }

      public MediaObject getById(int id) {
         return this.byId.get(id);
      }

      public void resetSortWeights() {
         Iterator iterator = this.iterator();

         while (iterator.hasNext()) {
            MediaObject mediaObject = (MediaObject) iterator.next();
            mediaObject.resetSortWeight();
         }

      }

      /**
       * Positional inserts are refused by throwing NoSuchMethodError, so items can only be
       * appended.
       */
      public void insert(int index, MediaObject mediaObject) {
         throw new NoSuchMethodError();
      }

      /**
       * A default-weight item gets the list size after adding it, so the first item gets weight 1
       * and the item added to a list of two gets 3.
       */
      public boolean addItem(MediaObject mediaObject) {
         if (this.byId.get(mediaObject.getId()) != null) {
            return false;
         } else if (super.add(mediaObject)) {
            this.byId.append(mediaObject.getId(), mediaObject);
            if (mediaObject.isDefaultSortWeight()) {
               mediaObject.setSortWeight(this.size());
            }

            return true;
         } else {
            return false;
         }
      }

      @Override
      public void add(int index, Object element) {
         this.insert(index, (MediaObject) element);
      }

      @Override
      public boolean add(Object element) {
         return this.addItem((MediaObject) element);
      }

      @Override
      public boolean addAll(int index, Collection collection) {
         throw new NoSuchMethodError();
      }

      /**
       * New ids are registered first. Default-weight items get size() + i before the list grows;
       * with two items already present, they get 2, 3 and so on.
       */
      @Override
      public boolean addAll(Collection collection) {
         ArrayList added = new ArrayList();

         for (MediaObject mediaObject : (Collection<MediaObject>) collection) {
            if (this.byId.get(mediaObject.getId()) == null) {
               added.add(mediaObject);
               this.byId.append(mediaObject.getId(), mediaObject);
            }
         }

         for (int i = 0; i < added.size(); ++i) {
            MediaObject mediaObject = (MediaObject) added.get(i);
            if (mediaObject.isDefaultSortWeight()) {
               mediaObject.setSortWeight(this.size() + i);
            }
         }

         return super.addAll(collection);
      }

      /**
       * Clears the id index together with the list.
       */
      @Override
      public void clear() {
         this.byId.clear();
         super.clear();
      }

      @Override
      public int compare(Object first, Object second) {
         return this.compareWeights((MediaObject) first, (MediaObject) second);
      }

      /**
       * Recycles every item; the list itself is left as it is.
       */
      public void release() {
         for (Object item : this) {
            ((MediaObject) item).recycle();
         }
      }

      /**
       * Removes the object passed in, then the instance stored under its id, which may be a
       * different object. Returns false when the id is not registered.
       */
      public boolean removeMediaObject(MediaObject mediaObject) {
         if (mediaObject != null) {
            super.remove(mediaObject);
            MediaObject stored = this.byId.get(mediaObject.getId());
            if (stored == null) {
               return false;
            } else {
               this.byId.remove(mediaObject.getId());
               super.remove(stored);
               return true;
            }
         } else {
            return false;
         }
      }
   }

   public interface OnVideoSizeChangedListener {
      void onVideoSizeChanged(EnhanceVideoEditor editor, int width, int height);
   }

   /**
    * dispatchMessage ignores the return value.
    */
   public interface OnErrorListener {
      boolean onError(EnhanceVideoEditor editor, int what, int extra);
   }

   /**
    * dispatchMessage ignores the return value.
    */
   public interface OnInfoListener {
      boolean onInfo(EnhanceVideoEditor editor, int what, int extra, Object obj);
   }

   public interface OnCompletionListener {
      void onCompletion(EnhanceVideoEditor editor);
   }

   public interface OnPreparedListener {
      void onPrepared(EnhanceVideoEditor editor);
   }

   /**
    * The ordinal is sent to native_setSaveParam, so reordering these constants changes the mode
    * native receives.
    */
   private enum SaveMode {
      SAVE_MODE_NORMAL,
      SAVE_MODE_FASTJOIN,
      SAVE_MODE_REVERSE,
      SAVE_MODE_FAST_REVERSE,
      SAVE_MODE_GIF,
      SAVE_MODE_WEBP,
      SAVE_MODE_CONVERT
   }

   public interface OnSaveListener {
      void onSaveStart(EnhanceVideoEditor editor);

      /**
       * progress runs on a fixed scale of max = 1000.
       */
      void onSaving(EnhanceVideoEditor editor, int progress, int max);

      void onSavePost(EnhanceVideoEditor editor, int result);
   }

   /**
    * Holds a strong reference to the editor and delivers messages only while its native context is
    * non-zero.
    */
   private static class EventHandler extends Handler {
      private EnhanceVideoEditor editor;

      public EventHandler(EnhanceVideoEditor editor, Looper looper) {
         super(looper);
         this.editor = editor;
      }

      @Override
      public void handleMessage(Message message) {
         if (this.editor != null && this.editor.m_lNativeContext != 0L) {
            this.editor.dispatchMessage(message);
         } else {
            EditorLog.w(TAG, "EnhanceVideoEditor went away with unhandled events");
         }
      }
   }

   /**
    * Scan state for accumulateAspect: items seen so far, the aspect chosen (0 until the first
    * item), and whether the last comparison matched.
    */
   private static class AspectState {
      public int count = 0;
      public float aspect = 0.0F;
      public boolean sameAspect = false;
   }

   /**
    * A mutable holder that getMediaObjectOutSize fills in.
    */
   public static class OutputSize {
      public int width;
      public int height;

      public OutputSize() {
      }

      public OutputSize(int width, int height) {
         this.width = width;
         this.height = height;
      }

      @Override
      public boolean equals(Object other) {
         if (!(other instanceof OutputSize)) {
            return false;
         } else {
            OutputSize size = (OutputSize) other;
            return this.width == size.width && this.height == size.height;
         }
      }

      @Override
      public int hashCode() {
         // Equal sizes hash alike; for example, 640x360 gives 640 × 32713 + 360.
         return this.width * 32713 + this.height;
      }
   }
}
