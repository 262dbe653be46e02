package com.duowan.gamevision.custom;

/**
 * Told which entry of a CustomDialog was pressed.
 */
public interface CustomDialogClickListener {
	/** which: the index of the pressed entry in the dialog's string array. */
	void onButtonClick(int which);
}
