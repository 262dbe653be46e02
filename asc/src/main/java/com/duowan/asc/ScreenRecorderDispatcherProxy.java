/*
 * Binder proxy for a remote dispatcher: it wraps an IBinder and sends a controller's binder to it
 * in one transaction.
 */
package com.duowan.asc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class ScreenRecorderDispatcherProxy implements IScreenRecorderDispatcher {

	private IBinder remote;
	
	ScreenRecorderDispatcherProxy(IBinder binder){
		remote = binder;
	}
	
	/**
	 * A null binder gives null, which callers use to detect a missing dispatcher.
	 */
	static public IScreenRecorderDispatcher asInterface(IBinder binder) {
		return binder == null ? null : new ScreenRecorderDispatcherProxy(binder);
	}
	
	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void dispatch(IScreenRecorderController controller) throws RemoteException {
		
		// Both parcels are recycled in finally, even when transact or readException throws.
		Parcel request = Parcel.obtain();
		Parcel receipt = Parcel.obtain();
		
		try {
			
			request.writeInterfaceToken("com.duowan.asc.IScreenRecorderControllerDispatcher");
			request.writeStrongBinder(controller.asBinder());
			remote.transact(IBinder.FIRST_CALL_TRANSACTION, request, receipt, 0);
			// Throws again any exception the remote side wrote into the reply.
			receipt.readException();
			
		} finally {
			receipt.recycle();
			request.recycle();
		}
	}

	public String getInterfaceDescriptor() {
		return "com.duowan.asc.IScreenRecorderControllerDispatcher";
	}

}
