/*
 * Holds a process-wide bitmap cache limited by total bytes and reports available device memory as
 * a readable size string; the memory helpers use EmApplication.mContext, which must be set first.
 */
package com.pelvevik.mobile.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.format.Formatter;

public class ConferenceCacheUtils {
  /**
   * 4 × 1024 × 1024 = 4,194,304 bytes, read when bitmapCache is built, so changing it later does
   * not resize the cache.
   */
  public static int                 cacheSize   = 4 * 1024 * 1024;
  public static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                                                       // Weighs each bitmap by its byte count, so least
                                                       // recently used entries are evicted once the summed
                                                       // bytes pass the budget.
                                                       protected int sizeOf(String key, Bitmap value) {
                                                         return value.getByteCount();
                                                       }
                                                     };

  /** 获取当前手机的可用内存大小 **/
  public static String getSystemAvaialbeMemorySize() {
    // 获得ActivityManager服务的对象
    ActivityManager mActivityManager = (ActivityManager) EmApplication.mContext.getSystemService(Context.ACTIVITY_SERVICE);
    // 获得MemoryInfo对象
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    // 获得系统可用内存，保存在MemoryInfo对象上
    mActivityManager.getMemoryInfo(memoryInfo);
    long memSize = memoryInfo.availMem;
    // 字符类型转换
    String availMemStr = formateFileSize(memSize);
    return availMemStr;
  }

  /** 格式化单位 **/
  public static String formateFileSize(long size) {
    return Formatter.formatFileSize(EmApplication.mContext, size);
  }
}
