/*
 * Binds a list of per-friend maps to list rows and produces one of two row kinds: a group header,
 * used only at position 0 when that map has a non-empty "group" entry, or a friend row. For a
 * friend row, the name, stored state image and first letter come from the map. The jid is used to
 * fetch a PersonInfo from EmMainActivity, whose live state replaces the stored state image and,
 * together with its login device, picks which one of three indicator icons is visible. The avatar
 * and signature are filled by VCardImageUtils or ImageUtils depending on network availability.
 * getPositionForSection scans the same "firstLetter" entries to drive a letter index.
 */
package com.pelvevik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.util.VCardImageUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 
 * 页面内容：好友列表的适配器
 * 
 */
public class EmFriendAdapter extends BaseAdapter implements SectionIndexer {

  private LayoutInflater mInflater;
  /**
   * Each map is one row; the keys read here are "friendJid", "friendName", "friendStateImage",
   * "firstLetter" and "group". The list is held by reference, not copied, so the caller's list and
   * this adapter see the same rows.
   */
  private List<HashMap<String, Object>> list;
  /**
   * View type ids returned by getItemViewType; ListView uses them to index its recycled-view
   * pools, so they must stay within 0 to getViewTypeCount() minus 1.
   */
  private final static int GROUP_TYPE = 0;
  private final static int ITEM_TYPE = 1;
  private Context context;

  /**
   * 
   * Description: 构造函数 Params: 上下文和相关数据列表
   */
  public EmFriendAdapter(Context ctx, List<HashMap<String, Object>> personInfoMap) {
    list = personInfoMap;
    context = ctx;
    // The inflater is obtained once here and reused for every row inflated in getView.
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * 
   * Description: 获得视图总数
   */
  public int getCount() {
    // Every map counts as one row, the header map at position 0 included.
    return list.size();
  }

  /**
   * 
   * Description: @see android.widget.Adapter#getItem(int)
   */

  public Object getItem(int position) {
    return null;
  }

  /**
   * 
   * Description: @see android.widget.Adapter#getItemId(int)
   */

  public long getItemId(int position) {
    return position;
  }

  public View getView(final int position, View convertView, ViewGroup parent) {
    boolean isOnline = false, isBusy = false, isAway = false, isSmsOnline = false;
    ViewHolder viewHolder = null;
    GroupViewHolder headerViewHolder = null;
    // Because getViewTypeCount reports two types, ListView only passes back a convertView that was
    // created for this same type, so the casts of the tag below match the holder class.
    int type = getItemViewType(position);
    switch (type) {
      case GROUP_TYPE:
        // A view without a holder tag is treated like a fresh slot and re-inflated, so the cast in
        // the else branch never sees a null tag.
        if (convertView == null || convertView.getTag() == null) {
          convertView = mInflater.inflate(R.layout.list_group, null);
          headerViewHolder = new GroupViewHolder();
          headerViewHolder.tvGroupName = (TextView) convertView.findViewById(R.id.tv_group_name);
          headerViewHolder.tvGroupSplit = (TextView) convertView.findViewById(R.id.groupSplit);
          convertView.setTag(headerViewHolder);
          // 每组初次加载
        } else {
          headerViewHolder = (GroupViewHolder) convertView.getTag();
          String group = context.getString(R.string.group);
          headerViewHolder.tvGroupName.setText(group);
          headerViewHolder.tvGroupSplit.setText(group);
        }
        break;
      case ITEM_TYPE:
        if (convertView == null || convertView.getTag() == null) {
          convertView = mInflater.inflate(R.layout.list_friend_item, null);
          viewHolder = new ViewHolder();
          viewHolder.ivFriendPhoto = (ImageView) convertView.findViewById(R.id.friendPhotoImage);
          viewHolder.tvFriendName = (TextView) convertView.findViewById(R.id.friendNameText);
          viewHolder.tvNickName = (TextView) convertView.findViewById(R.id.nickNameText);
          viewHolder.tvSign = (TextView) convertView.findViewById(R.id.friendSignText);
          viewHolder.tvFriendSplit = (TextView) convertView.findViewById(R.id.friendSplit);
          viewHolder.logindeviceImage = (ImageView) convertView.findViewById(R.id.logindeviceImage);
          viewHolder.busyandawayImage = (ImageView) convertView.findViewById(R.id.busyandaway);
          viewHolder.smsonlineImage = (ImageView) convertView.findViewById(R.id.smsonline);
          convertView.setTag(viewHolder);
          // 每项初次加载
        } else {
          viewHolder = (ViewHolder) convertView.getTag();
        }
        // The jid links this row to the PersonInfo that supplies live state and login device.
        String jid = (String) list.get(position).get("friendJid");
        PersonInfo personInfo = EmMainActivity.getPerson(jid);
        viewHolder.tvFriendName.setText((String) list.get(position).get("friendName"));
        String loginDevice = personInfo.getLoginDevice();
        // The stored drawable id is only a fallback: it is kept when the live state matches none
        // of the five states tested below, otherwise it is overwritten.
        Integer typeimage = (Integer) list.get(position).get("friendStateImage");// 从记录中取状态
        if (personInfo.getState() == PersonInfo.STATETYPE.OFFLINE) {// 本联系人离线
          typeimage = R.drawable.offline;
        } else if (personInfo.getState() == PersonInfo.STATETYPE.ONLINE) {// 在线
          typeimage = R.drawable.online;
        } else if (personInfo.getState() == PersonInfo.STATETYPE.AWAY) { // 离开
          typeimage = R.drawable.away;
        } else if (personInfo.getState() == PersonInfo.STATETYPE.BUSY) {// 忙碌
          typeimage = R.drawable.busy;
        } else if (personInfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
          typeimage = R.drawable.smsonline;
        }
        if (typeimage != null) {
          // Turns the chosen drawable id back into flags, e.g. busy gives isBusy = true and
          // isOnline = true; an unknown id leaves every flag false.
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
        // Precedence is SMS-online, then online with a known login device, then nothing. Every
        // branch sets all three icon visibilities, because a recycled row still carries the
        // visibilities of the friend it showed before.
        if (isSmsOnline) {
          viewHolder.smsonlineImage.setVisibility(View.VISIBLE);
          viewHolder.logindeviceImage.setVisibility(View.INVISIBLE);
          viewHolder.busyandawayImage.setVisibility(View.INVISIBLE);
        } else if (loginDevice != null && isOnline) {
          // Example: device equal to this literal and state busy shows only the busy icon; any
          // other non-null device while online shows only the device icon.
          if (("gloox2008").equals(loginDevice)) {
            viewHolder.logindeviceImage.setVisibility(View.INVISIBLE);
            viewHolder.smsonlineImage.setVisibility(View.INVISIBLE);
            if (isBusy) {
              viewHolder.busyandawayImage.setVisibility(View.VISIBLE);
              viewHolder.busyandawayImage.setImageResource(R.drawable.ico_busy);
            } else if (isAway) {
              viewHolder.busyandawayImage.setVisibility(View.VISIBLE);
              viewHolder.busyandawayImage.setImageResource(R.drawable.ico_away);
            } else {
              viewHolder.busyandawayImage.setVisibility(View.INVISIBLE);
            }
          } else {
            viewHolder.logindeviceImage.setVisibility(View.VISIBLE);
            viewHolder.busyandawayImage.setVisibility(View.INVISIBLE);
            viewHolder.smsonlineImage.setVisibility(View.INVISIBLE);
          }
        } else {
          viewHolder.logindeviceImage.setVisibility(View.INVISIBLE);
          viewHolder.busyandawayImage.setVisibility(View.INVISIBLE);
          viewHolder.smsonlineImage.setVisibility(View.INVISIBLE);
        }
        VCardView vcardView = new VCardView();// 设置头像显示
        vcardView.jid = jid;
        // Set to true for every friend row, whatever the computed isOnline; the network check
        // below decides which loader fills the avatar and signature.
        vcardView.isOnline = true;
        vcardView.headView = viewHolder.ivFriendPhoto;
        vcardView.signView = viewHolder.tvSign;
        if (NetUtils.enableNetwork(context)) {// 网络连通状态为在线则显示在线查看和本地的头像
          VCardImageUtils.showVCardView(vcardView);
        } else {// 离线
          ImageUtils.showVCardViewOffline(vcardView);
        }
        // The letter label appears only on the first row of each run of equal letters. Example:
        // letters A, A, B show A on row 0, hide row 1's label with GONE so it takes no space, and
        // show B on row 2.
        String tempFriendSplit = (String) list.get(position).get("firstLetter");
        if (position == 0) {
          viewHolder.tvFriendSplit.setText(tempFriendSplit);
          viewHolder.tvFriendSplit.setVisibility(View.VISIBLE);
        } else {
          String friendSplit = (String) list.get(position - 1).get("firstLetter");
          if (tempFriendSplit.equals(friendSplit)) {
            viewHolder.tvFriendSplit.setVisibility(View.GONE);
          } else {
            viewHolder.tvFriendSplit.setVisibility(View.VISIBLE);
            viewHolder.tvFriendSplit.setText(tempFriendSplit);
          }
        }
        break;
    }
    return convertView;
  }

  public Object[] getSections() {
    return null;
  }

  /**
   * getPositionForSection 方法
   * 
   * @param section: section是字母条索引中选中的索引
   * 
   * @return 返回的是该section的首字母在adapter中的位置,找不到时返回-1
   */
  public int getPositionForSection(int section) {
    // Linear scan from the top, returning the first row whose upper-cased first letter has the
    // char code given as section; e.g. section 66 matches a row whose letter is "b". Null or empty
    // letters are skipped, and -1 comes back when nothing matches.
    for (int i = 0; i < getCount(); i++) {
      String l = (String) list.get(i).get("firstLetter");
      if (null != l && !l.isEmpty()) {
        char firstChar = l.toUpperCase().charAt(0);
        if (firstChar == section) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * 直接返回传入的位置
   */
  public int getSectionForPosition(int position) {
    return position;
  }

  public int getItemViewType(int position) {
    String groupentry = (String) list.get(position).get("group");
    // Only position 0 can be a header; a "group" entry on any later map is ignored and that row is
    // drawn as a friend.
    if (position == 0 && groupentry != null && groupentry.length() > 0) {
      return GROUP_TYPE;
    }

    return ITEM_TYPE;

  }

  public int getViewTypeCount() {
    return 2;
  }

  /**
   * Caches the child views of a friend row so a recycled row skips the findViewById lookups.
   */
  static final class ViewHolder {
    ImageView ivFriendPhoto;
    TextView tvFriendName;
    TextView tvNickName;
    TextView tvSign;
    TextView tvFriendSplit;
    ImageView logindeviceImage;
    ImageView busyandawayImage;
    ImageView smsonlineImage;
  }

  static final class GroupViewHolder {
    TextView tvGroupName;
    TextView tvGroupSplit;
  }
}
