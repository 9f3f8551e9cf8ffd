/*
 * Callback for a list dialog, reporting the chosen item's name and position.
 */
package com.pelvevik.mobile.util;

public interface IFavoriteCharacterDialogListener
{
	public abstract void onListItemSelected(String characterName, int position);
}
