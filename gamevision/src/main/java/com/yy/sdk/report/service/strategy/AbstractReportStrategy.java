package com.yy.sdk.report.service.strategy;

import android.content.Context;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.common.EventPersistManager.Status;
import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.collector.InfocImpl;
import com.yy.sdk.report.database.CommonInfo;
import com.yy.sdk.report.debug.IDebugHandler;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.sender.SessionManager;
import com.yy.sdk.report.service.EventReportManager;
import com.yy.sdk.report.service.YYReportEngine;
import com.yy.sdk.report.service.event.FlushCallback;
import com.yy.sdk.report.service.event.HeartBeatEvent;
import com.yy.sdk.report.service.event.NetworkReportEvent;
import com.yy.sdk.report.service.event.ReportEvent;
import com.yy.sdk.report.service.listener.ImmediateReportListener;
import com.yy.sdk.report.service.listener.OnEngineExcutListener;
import com.yy.sdk.report.service.strategy.realize.StrategyFactory;
import com.yy.sdk.report.utils.GlobalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class AbstractReportStrategy implements IReportStrategy, OnEngineExcutListener{
	
	protected static long mBeginTime;
	protected Context mContext;
	protected YYReportEngine mYYReportEngine;
	protected EventReportManager mEventReportManager;
	protected StrategyEnum mStrategy;
	protected IDebugHandler mDebugHandler;
	protected boolean start;
	protected HeartBeatEvent mHeartBeatEvent;
	protected static final char RECODE_SPLIT = '\u0001';
	
	public AbstractReportStrategy(Context context) {
		mContext = context;
		mYYReportEngine = YYReportEngine.buildEngine(this);
		mBeginTime = System.currentTimeMillis();
		
		CommonInfo.loadConfiguration(mContext);
	}
	
	@Override
	public void onStartReport(final Context context) {
        resetSession(false);

        start = true;
        if (mYYReportEngine != null) // released by quit()
        mYYReportEngine.report(new ReportEvent("onStartReport()") {
            @Override
            public void report() {
                saveStartUpEvent(context);
                YmsdkLog.d("on saved end startup event.");
            }
        });

        flush();
	}
	
	@Override
	public void onEndReport(final Context context, final FlushCallback mFlushCallback) {
        start = false;
        if (mYYReportEngine != null) // released by quit()
        mYYReportEngine.report(new ReportEvent("onEndReport()") {
            @Override
            public void report() {
                saveEndEvent(context);
            }
        });

        flush(mFlushCallback);
	}
	
	@Override
	public void onEventBegin(Context context, String eventId) {
		InfocImpl.onEventBegin(context, eventId);
	}
	
	@Override
	public void onEventBegin(Context context, String eventId, String eveFlag) {
		InfocImpl.onEventBegin(context, eventId, eveFlag);
	}
	
	@Override
	public void onEvent(final Context context, final String eventId, final String eveDesc, final ExtraInfo... extra) {
        if (mYYReportEngine != null) // released by quit()
        mYYReportEngine.report(new ReportEvent("onEvent()") {
            @Override
            public void report() {
                InfocImpl.onEvent(context, eventId, eveDesc
                        , System.currentTimeMillis() - mBeginTime, transfer(extra));
                EventPersistManager.persistEvent(eventId, eveDesc, Status.SAVE, mStrategy, extra);
            }
        });
	}

	@Override
	public void onEventEnd(final Context context, final String eventId, final String eveDesc,
								   final ExtraInfo... extra) {
        if (mYYReportEngine != null) // released by quit()
        mYYReportEngine.report(new ReportEvent("onEventEnd(simple)") {
            @Override
            public void report() {
                InfocImpl.onEventEnd(context, eventId, eveDesc, transfer(extra));
                EventPersistManager.persistEvent(eventId, eveDesc, Status.SAVE, mStrategy, extra);
            }
        });
	}

	@Override
	public void onEventEnd(final Context context, final String eventId, final String eveDesc,
			final String eveFlag, final ExtraInfo... extra) {
        if (mYYReportEngine != null) // released by quit()
        mYYReportEngine.report(new ReportEvent("onEventEnd(complex)") {
            @Override
            public void report() {
                InfocImpl.onEventEnd(context, eventId, eveDesc, eveFlag, transfer(extra));
                EventPersistManager.persistEvent(eventId, eveDesc, Status.SAVE, mStrategy, extra);
            }
        });
	}
	
	protected void saveStartUpEvent(Context mContext) {
		InfocImpl.onEvent(mContext, "startup", null,
				System.currentTimeMillis() - mBeginTime, null);
		
		EventPersistManager.persistEvent("startup",
				null, Status.SAVE, mStrategy);
	}
	
	protected void saveEndEvent(Context mContext) {
		long btime = System.currentTimeMillis() - mBeginTime;
		ExtraInfo info = new ExtraInfo("dur", String.valueOf(btime));
		List<ExtraInfo> extras = transfer(info);
		InfocImpl.onEvent(mContext, "endup", null,
				System.currentTimeMillis() - mBeginTime, extras);
		EventPersistManager.persistEvent("endup",
				null, Status.SAVE, mStrategy, info);
	}
	
	protected List<ExtraInfo> transfer(ExtraInfo... infos) {
		List<ExtraInfo> extraInfos = new ArrayList<ExtraInfo>();

		if (infos != null) {
			extraInfos.addAll(Arrays.asList(infos));
		}

		return extraInfos;
	}
	
	@Override
	public void quit() {
		YmsdkLog.d("quit engine on parent.");
		
		if (mYYReportEngine != null) { 
    		mYYReportEngine.stop();
    	}
		
		if (mHeartBeatEvent != null) {
			mHeartBeatEvent.quit();
		}
		
		mHeartBeatEvent = null;
		mYYReportEngine = null;
		
		InfocImpl.release();
		StrategyFactory.release();
	}
	
	@Override
	public void flush() {
		flush(null);
	}
	
	@Override
	public void flush(final FlushCallback mFlushCallback) {
    	if (mYYReportEngine != null) {  
    		mYYReportEngine.report(new ReportEvent("flush()") {
                @Override
                public void report() {
                    while (mEventReportManager != null) {
                        boolean reportResult = mEventReportManager.reportEvent();
                        YmsdkLog.d("batch report result: %s", reportResult ? "true" : "false");

                        if (!reportResult) {
                            if (mFlushCallback != null) {
                                mFlushCallback.onFlushEnd();
                            }
                            break;
                        }
                    }
                }
            });
    	} else {
    		YmsdkLog.d("sdk has been released,not to report data.");
    	}
	}	
	
	public void reportImmediately(String eventName,
			boolean isSessionReport, ImmediateReportListener mImmediateReportListener,
			List<BasicNameValuePair> params) {
		NetworkReportEvent reportEvent = new NetworkReportEvent(mContext);
		reportEvent.setEventName(eventName);
		
		String content = GlobalUtils.encodeUrl(SessionManager.getNamedValueParams());

		if (params != null) {
			content += RECODE_SPLIT + GlobalUtils.encodeUrl(params);

			reportEvent.setContent(content);
			YmsdkLog.d("set report immediately content: %s ", content);
		} else {
			reportEvent.setContent(content);
			YmsdkLog.d("set report immediately content: %s ", content);
		}

		reportEvent.setReportListener(mImmediateReportListener);
		
		if (mYYReportEngine != null) {
			mYYReportEngine.report(reportEvent);
		}
	}
	
	public StrategyEnum getStrategy() {
		return mStrategy;
	}
	
	public static void resetTime() {
		mBeginTime = System.currentTimeMillis();
	}
	
	@Override
	public void reportSession() {}
	
	@Override
	public void resetSession(final boolean report) {
		SessionManager.createSession(mContext);
		
		if (report) {
			final List<BasicNameValuePair> content = SessionManager.getNamedValueParams();
			reportImmediately("reportSessionData()", true, new ImmediateReportListener() {
				
				@Override
				public void onReportSuccess() {
					String encodeUrl = GlobalUtils.encodeUrl(content);
					mDebugHandler.debug(mYYReportEngine, "/session_data", "session report", encodeUrl, Status.SUCCESS,
							"session datas report success.", StrategyEnum.STRATEGY_OF_IMMEDITALY);
				}
				
				@Override
				public void onReportFailed() {
					String encodeUrl = GlobalUtils.encodeUrl(content);
					mDebugHandler.debug(mYYReportEngine, "/session_data", "session report", encodeUrl, Status.DEBUG,
							"session datas report failed.", StrategyEnum.STRATEGY_OF_IMMEDITALY);
				}
			}, null);
		}
	}

	@Override
	public void onEngineExcuteFailed(final ReportEvent task) {
		//the engine failed to execute the task, so run it on a new thread instead.
		new Thread(new Runnable() {
			@Override
			public void run() {
				task.report();
			}
		}).start();
		
	}
}
