/*
 * Starts MsgPushService five seconds after the device finishes booting. onReceive builds a handler
 * on the receiving thread's looper whose messages start the service, and only the boot-completed
 * action posts such a message.
 */
package com.duowan.gamevision.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class BootupReceiver extends BroadcastReceiver {

	Context mContext;
	Handler mHandler;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		// handleMessage never reads msg.what, so any message sent here starts the service; the
		// value 2 below is not checked.
		mHandler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				Intent intent = new Intent(mContext, MsgPushService.class);
				mContext.startService(intent);
			};
		};
		
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			
			Message msgMessage=new Message();
			msgMessage.what = 2;
			mHandler.sendMessageDelayed(msgMessage, 5000);//延迟5秒
		}
	}

}
