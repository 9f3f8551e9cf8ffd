/*
 * Orders maps by their "itemtop" value, higher numbers first, then by "deparmentname" using
 * Chinese-locale collation.
 */
package com.pelvevik.mobile.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class DepartmentNameComparator implements Comparator<Object> {

  @Override
  public int compare(Object lhs, Object rhs) {

    HashMap<String, Object> user1 = (HashMap<String, Object>) lhs;
    HashMap<String, Object> user2 = (HashMap<String, Object>) rhs;
    // Each map must hold "itemtop" as a decimal integer string; a missing or non-numeric value
    // throws NumberFormatException, and a non-String value throws ClassCastException.
    Integer top1 = new Integer((String) user1.get("itemtop"));
    Integer top2 = new Integer((String) user2.get("itemtop"));

    if (top2.compareTo(top1) != 0) {
      return top2.compareTo(top1);
    }

    String deparmentname1 = (String) user1.get("deparmentname");
    String deparmentname2 = (String) user2.get("deparmentname");
    Comparator cmp = Collator.getInstance(Locale.CHINA); // 表示按照字典顺序排序
    return cmp.compare(deparmentname1, deparmentname2);
  }

}
