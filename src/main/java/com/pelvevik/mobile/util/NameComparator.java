/*
 * Orders maps by their "deparmentname" entry, using a Collator for the Chinese locale, so a list
 * of department maps can be sorted by name.
 */
package com.pelvevik.mobile.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class NameComparator implements Comparator<Object>
{  
    @SuppressWarnings("unchecked")
	@Override  
    public int compare(Object object1, Object object2) {  
        // Every element must be a HashMap, or the cast throws ClassCastException.
        HashMap<String,Object>  user1=(HashMap<String, Object>) object1;
        HashMap<String,Object>  user2=(HashMap<String, Object>) object2;
          
        String name1=(String) user1.get("deparmentname");
        String name2=(String) user2.get("deparmentname");  
          
        // A new Collator instance is fetched on every comparison.
        Comparator<Object> comp = Collator.getInstance(Locale.CHINA);  
          
        return comp.compare(name1, name2);  
    }  
  
}
