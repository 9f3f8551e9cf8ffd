/*
 * Acts as Smack's roster store, reading saved contacts through EmDBOperator and keeping the roster
 * version and login flags in IndividualSetting under the owner jid. addEntry records the incoming
 * version, and whether it matches the stored one, before addEntrys runs. addEntrys reads that flag
 * to choose between keeping local rows and replacing them all. The first addEntry after login also
 * signals the login screen.
 */
package com.pelvevik.mobile.dao;

import android.os.Message;

import com.pelvevik.mobile.activity.EmLoginLoadingActivity;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.ThreadPoolManager;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.RosterStorage;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * data saved in sqlite database
 */
public class EmRosterStorage implements RosterStorage{
	/**
	 * Read once, when the object is built, so later calls keep using this jid even if the
	 * signed-in user changes.
	 */
	String ownerjid = EmNetManager.getInstance().getUserJid();
	IndividualSetting set=null;
	public EmRosterStorage() {

        set= IndividualSetting.getInstance(EmNetManager.getInstance().context);
    }
	@Override
    public List<RosterPacket.Item> getEntries() {
        return EmDBOperator.getInstance().getRosterItems();
    }

    @Override
    public RosterPacket.Item getEntry(String bareJid) {
        return null;
    }

    @Override
    public int getEntryCount() {
		return EmDBOperator.getInstance().getRosterItemsCount();
    }

    @Override
    public String getRosterVersion() {
    	// The stored version that addEntry compares against before it overwrites it.
    	return set.getRosterVersion(ownerjid);
    }

    @Override
    public void removeEntry(String bareJid) {

    }

    @Override
	public void updateLocalEntry(RosterPacket.Item appitem) {
	}

	@Override
	public void addEntrys(Collection<RosterPacket.Item> items) {
		/*
		 * 全量覆盖本地花名册数据;
		 * 如果newversion！=oldversion,则全量覆盖;
		 * 如果newversion=oldversion,则不覆盖；
		 */
		if(!set.getIsSameRosterVersion(ownerjid)){
			// The delete runs on the caller's thread before the insert task is queued, so the
			// table is already empty when the new batch is written later on the pool.
			EmDBOperator.getInstance().deleteRosterItems();
			ThreadPoolManager.getInstance().addTask(new Runnable(){
				@Override
				public void run() {
            		EmDBOperator.getInstance().addRosterPatch(items);
				}
			});
		}
	}

    @Override
	public void addEntry(final RosterPacket.Item item, String version){
		// The comparison must happen before the version is saved on the next line, or it would
		// always be true. For example, stored "5" and incoming "6" give false, and addEntrys then
		// replaces the local roster.
		boolean isSameRosterVersion = version.equals(getRosterVersion());
		set.setRosterVersion(version,ownerjid);
		set.setIsSameRosterVersion(isSameRosterVersion,ownerjid);
		// When the first-login flag is false, message 4 goes to the login screen, and it is
		// dropped if no handler is set. When the flag is true, it is only cleared, so the next
		// call sends the message.
		if(!set.getIsFirstLogin(ownerjid)){//登陆时第一次加入,也就是第一次认为是登陆成功标识
        	Message _msg1=Message.obtain();
        	_msg1.what=4;
        	if (EmLoginLoadingActivity.uiHandler != null) {
        		EmLoginLoadingActivity.uiHandler.sendMessage(_msg1);
        	}
		}
		else{
			set.setIsFirstLogin(false,ownerjid);
		}
	}

}
