/*
 * Callback receiving a VCard together with a photo usage state string.
 */
package com.pelvevik.mobile.inter;

import org.jivesoftware.smackx.packet.VCard;

public interface EmVCardInterface {
	public void HandleVCardInfo(VCard vCard, String usePhotoState);
}
