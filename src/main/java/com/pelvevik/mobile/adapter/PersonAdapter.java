/*
 * Builds one person row in a contact list and chooses among three layouts from the map's "first"
 * and "groupmember" flags. The view's EmContactAdapter.ITEMTAG records the item type and both
 * flags, and a recycled view keeps its layout only when all three still match. The drawable id
 * stored under "departmentstateImage" is shown and decoded into presence flags. These flags,
 * together with the PersonInfo login device fetched by jid, decide which indicator icon is
 * visible. Pressing the avatar shows a dark overlay, and a click opens EmVCardActivity for that
 * jid.
 */
package com.pelvevik.mobile.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.widget.EmImageView;

import java.util.HashMap;
import java.util.List;

public class PersonAdapter {
  public static View getView(LayoutInflater mInflater, View convertView,
      List<HashMap<String, Object>> list, int position, Integer type, ListView lv) {

    // Missing flags are defaulted to false just below, so the comparisons that follow never unbox
    // null.
    Boolean bfirst = (Boolean) list.get(position).get("first");
    Boolean groupmember = (Boolean) list.get(position).get("groupmember");
    if (bfirst == null) {
      bfirst = false;
    }
    if (groupmember == null) {
      groupmember = false;
    }
    EmContactAdapter.ITEMTAG tag = null;
    // A view is a reuse candidate only if it carries an ITEMTAG recorded for the same type;
    // otherwise a new layout and a new tag are created.
    if (convertView != null && convertView.getTag() != null
        && ((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype.intValue() == type.intValue()) {
      tag = (EmContactAdapter.ITEMTAG) convertView.getTag();
      Boolean brecordfirst = tag.itemfirst;
      Boolean recordgroupmember = tag.itemgroupmember;
      // Same type but a different "first" or "groupmember" flag means the old layout is the wrong
      // one, so the layout matching the current flags is inflated.
      if (brecordfirst.booleanValue() != bfirst.booleanValue()
          || groupmember.booleanValue() != recordgroupmember.booleanValue()) {
        // "first" wins, then groupmember picks the layout. Example: first = false and groupmember
        // = true inflates list_group_member_item.
        if ((bfirst != null && bfirst == true)) {
          convertView = mInflater.inflate(R.layout.list_seprate_member_item, null);
        } else if (groupmember == false) {
          convertView = mInflater.inflate(R.layout.list_department_member_item, null);
        } else {
          convertView = mInflater.inflate(R.layout.list_group_member_item, null);
        }
      }
    } else {
      if ((bfirst != null && bfirst == true)) {
        convertView = mInflater.inflate(R.layout.list_seprate_member_item, null);
      } else if (groupmember == false) {
        convertView = mInflater.inflate(R.layout.list_department_member_item, null);
      } else {
        convertView = mInflater.inflate(R.layout.list_group_member_item, null);
      }

      tag = new EmContactAdapter.ITEMTAG();
      convertView.setTag(tag);
    }
    boolean isOnline = false, isBusy = false, isAway = false, isSmsOnline = false;
    // The current flags are stored so the next reuse check compares against this row's layout.
    tag.itemfirst = bfirst;
    tag.itemgroupmember = groupmember;
    String jid = (String) list.get(position).get("personjid");
    PersonInfo pinfo = EmMainActivity.getPerson(jid);
    // Not every layout has this image, hence the null check before it is set.
    ImageView departmentstateImage = (ImageView) convertView.findViewById(R.id.departmentstateImage);
    Integer typeimage = (Integer) list.get(position).get("departmentstateImage");
    if (typeimage != null) {
      if (departmentstateImage != null) {
        departmentstateImage.setImageResource((int) typeimage);
      }
      // Maps the drawable id to presence flags, e.g. away gives isAway = true and isOnline = true;
      // unknown ids leave every flag false.
      switch (typeimage) {
        case R.drawable.away:
          isAway = true;
          isOnline = true;
          break;
        case R.drawable.busy:
          isBusy = true;
          isOnline = true;
          break;
        case R.drawable.offline:
          isOnline = false;
          break;
        case R.drawable.online:
          isOnline = true;
          break;
        case R.drawable.smsonline:
          isOnline = true;
          isSmsOnline = true;
          break;
        default:
          break;

      }
    }
    String loginDevice = pinfo.getLoginDevice();
    ImageView logindeviceImage = (ImageView) convertView.findViewById(R.id.logindeviceImage);
    ImageView busyandawayImage = (ImageView) convertView.findViewById(R.id.busyandaway);
    ImageView smsonlineImage = (ImageView) convertView.findViewById(R.id.smsonline);
    // Each branch sets all three icons, so a recycled row shows no stale indicator. SMS-online
    // wins first, and a device icon needs both isOnline and a non-null login device.
    if (isSmsOnline) {
      smsonlineImage.setVisibility(View.VISIBLE);
      logindeviceImage.setVisibility(View.INVISIBLE);
      busyandawayImage.setVisibility(View.INVISIBLE);
    } else if (loginDevice != null && isOnline) {
      if (("gloox2008").equals(loginDevice)) {
        logindeviceImage.setVisibility(View.INVISIBLE);
        smsonlineImage.setVisibility(View.INVISIBLE);
        if (isBusy) {
          busyandawayImage.setVisibility(View.VISIBLE);
          busyandawayImage.setImageResource(R.drawable.ico_busy);
        } else if (isAway) {
          busyandawayImage.setVisibility(View.VISIBLE);
          busyandawayImage.setImageResource(R.drawable.ico_away);
        } else {
          busyandawayImage.setVisibility(View.INVISIBLE);
        }
      } else {
        logindeviceImage.setVisibility(View.VISIBLE);
        busyandawayImage.setVisibility(View.INVISIBLE);
        smsonlineImage.setVisibility(View.INVISIBLE);
      }
    } else {
      logindeviceImage.setVisibility(View.INVISIBLE);
      busyandawayImage.setVisibility(View.INVISIBLE);
      smsonlineImage.setVisibility(View.INVISIBLE);
    }

    // 设置头像
    ImageView departmentphotoImage =
        (ImageView) convertView.findViewById(R.id.departmentphotoImage);
    // The plain tag holds the dark overlay view, which the touch listener reads. The keyed tag
    // holds the jid, which the click listener reads, so neither listener captures row variables.
    departmentphotoImage.setTag(convertView.findViewById(R.id.iv_photo_dark));
    departmentphotoImage.setTag(R.id.tag_second, jid);
    // Shows the overlay on press and hides it on release or cancel. Returning false lets the
    // view's own touch handling run, so the click listener still fires.
    departmentphotoImage.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        final ImageView ivDark = (ImageView) v.getTag();
        if (event.getAction() == MotionEvent.ACTION_UP) {
          ivDark.setVisibility(View.INVISIBLE);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
          ivDark.setVisibility(View.VISIBLE);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
          ivDark.setVisibility(View.INVISIBLE);
        }
        return false;
      }
    });
    departmentphotoImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // EmMainActivity.instance serves as the context for the intent and to start the activity.
        Intent intent = new Intent(EmMainActivity.instance, EmVCardActivity.class);
        intent.putExtra("jid", v.getTag(R.id.tag_second).toString());
        EmMainActivity.instance.startActivity(intent);
      }
    });
    TextView deparmentnum = (TextView) convertView.findViewById(R.id.departmentmembertagText);
    VCardView vcardView = new VCardView();
    vcardView.jid = jid;
    // Unlike the friend list, the computed presence is passed on here, so the loader sees the real
    // online state.
    vcardView.isOnline = isOnline;
    vcardView.headView = departmentphotoImage;
    vcardView.signView = deparmentnum;
    ImageUtils.showVCardViewOnline(vcardView);
    TextView deparmentname = (TextView) convertView.findViewById(R.id.departmentmemberNameText);
    if (deparmentname != null) {
      deparmentname.setText((String) list.get(position).get("deparmentname"));
    }
    EmImageView departmentnextImage =
        (EmImageView) convertView.findViewById(R.id.departmentnextImage);
    // The context jid from the map goes to the arrow image before the contact's jid is set below.
    if (groupmember != null && departmentnextImage != null) {
      departmentnextImage.setContextJid((String) list.get(position).get("contextjid"));
    }
    // 联系人头像
    if (departmentnextImage != null) {
      departmentnextImage.setVCardJID(jid, EmImageView.IMGTYPE.CONTACT);
      departmentnextImage.setScrollListener( lv );
    }
    // Records the type so that the next reuse check can match this view.
    tag.itemtype = new Integer(type);
    return convertView;
  }
}
