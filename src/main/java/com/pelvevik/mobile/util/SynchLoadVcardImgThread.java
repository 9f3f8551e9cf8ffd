/*
 * Fills a VCardView's avatar: it shows the person's cached VCard image, or a blank one. If there
 * was no card or the head image is not yet updated, and EmMainActivity allows fetching, it fetches
 * a fresh card and shows it when the head view exists. Nothing happens when the view or the person
 * is null.
 */
package com.pelvevik.mobile.util;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardView;

import org.jivesoftware.smackx.packet.VCard;

//异步加载头像线程
	class SynchLoadVcardImgThread extends Thread {
		private VCardView vcardView;

		public SynchLoadVcardImgThread(VCardView vcardView) {
			this.vcardView = vcardView;
		}

		public void run() {
			if (vcardView != null) {
				PersonInfo pInfo = EmMainActivity.getPerson(vcardView.jid);
				if (pInfo != null) {
					VCard vcard = pInfo.getSmackVCard();
					vcardView.vcard = vcard;
					if (vcard != null) {
						ImageUtils.SetVCardView(vcardView);
					} else {
						ImageUtils.SetBlankView(vcardView);
					}
					if ((vcard == null || !pInfo.isHeadImageUpdated())
							&& EmMainActivity.isGetVCardImg()) {
						vcard = EmMainActivity.updatePersonVCard(vcardView.jid);
						if (vcard != null) {
							vcardView.vcard = vcard;
							if (vcardView.headView != null) {
								ImageUtils.SetVCardView(vcardView);
							}
						}
					}
				}
			}
		}
	}
