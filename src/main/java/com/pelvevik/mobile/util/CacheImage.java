/*
 * Pairs a jid string with a Bitmap in public mutable fields; equals and hashCode both use the two
 * fields, so two instances are equal when both jids and both bitmaps are equal, with null matching
 * only null.
 */
package com.pelvevik.mobile.util;

import android.graphics.Bitmap;

public class CacheImage {
  public String jid;
  public Bitmap  bitmap;

  public CacheImage() {
  }

  public CacheImage(String jid, Bitmap bitmap) {
    this.jid = jid;
    this.bitmap = bitmap;
  }

  /**
   * Changing either field after the object is stored in a hash-based collection changes this hash,
   * so the entry can no longer be found.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((bitmap == null) ? 0 : bitmap.hashCode());
    result = prime * result + ((jid == null) ? 0 : jid.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    CacheImage other = (CacheImage) obj;
    if (bitmap == null) {
      if (other.bitmap != null) return false;
    } else if (!bitmap.equals(other.bitmap)) return false;
    if (jid == null) {
      if (other.jid != null) return false;
    } else if (!jid.equals(other.jid)) return false;
    return true;
  }

}
