/*
 * Uploads a stream in numbered blocks and can resume a broken upload. A fresh upload POSTs an init
 * request, PUTs each block in order, then POSTs a completion request and, if asked, starts an M3U8
 * video task. When StateRecord holds a record for the file, the task instead restores the zone and
 * upload ID and asks the server whether the upload finished. If it did not, the task resumes after
 * the last stored block. currIndex and initAck are shared by every stage and are written by
 * saveFaileState on a failure or suspend, which a later run reads back. Each stage starts the next
 * from its HTTP callback, so the stages run in a fixed order.
 */
package com.albezo.task;

import android.content.Context;
import android.util.Log;

import com.albezo.interfacefile.FileAsyncHttpResponseHandler;
import com.albezo.interfacefile.IAsyncHttpResponse;
import com.albezo.interfacefile.ITypeEnum;
import com.albezo.model.BlockStreamWrapper;
import com.albezo.model.RequestInfo;
import com.albezo.model.RequestInfoWrapper;
import com.albezo.model.StateRecord;
import com.albezo.utils.CloudConstant;
import com.albezo.utils.ConverUtil;
import com.albezo.utils.HttpClientWrapper;
import com.albezo.utils.JsonBuild;
import com.albezo.utils.JsonDef;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

/**
 * 将上传状态分为:启动下上次记录继续，不启动下上次记录继续
 */
public class UploadTask implements ITask, ITypeEnum {
	private final static String LOG_TAG = "GameVision_CloudSdk_UploadRequestTask";
	private RequestInfo params;
	private JsonDef.UploadInitAck initAck;
	/**
	 * Index of the next block to send; starts at 0, advances after each accepted block and is
	 * reset from the server's reply on resume.
	 */
	private int currIndex = 0;
	private InputStream ins;

	/**
	 * Filled in by doUpload and then reused for every later block, so all blocks of one pass share
	 * the same Date value.
	 */
	private BasicHeader[] blockReqheaders = new BasicHeader[3];
	private BlockStreamWrapper streamWrapper;
	/**
	 * Both are volatile because suspend writes them from its own thread while upload callbacks
	 * read them.
	 */
	private volatile IAsyncHttpResponse httpResponse;
	private String url;
	private volatile Boolean isSuspend = false;
	private int blockTotal;
	private Context context;
	
	public UploadTask(String url, InputStream ins, RequestInfo params) {
		this.url = url;
		this.ins = ins;
		this.params = params;
		this.streamWrapper = new BlockStreamWrapper(ins);
		this.blockTotal = streamWrapper.getBlockCount();
		// The Context comes from a static field in ConverUtil, and StateRecord calls use it, so it
		// has to be set before the task is built.
		context = ConverUtil.context;
		if(context == null) {
			Log.d(LOG_TAG, "context is null, please inspect if to use setContext method");
		}
	}

	public void run(final IAsyncHttpResponse response) {
		startTask(url, response);
	}
	
	private void startTask(String url, final IAsyncHttpResponse response) {
		Log.d(LOG_TAG, "fileName: " + params.getFileName());
		// A stored record for this bucket and file sends the task down the resume path; onStart is
		// only reported for a fresh upload.
		boolean flag = StateRecord.getInstance().isReupload(context, params.getBuckerName(), params.getFileName());
		if (flag) {
			reUpload(response);
			Log.d(LOG_TAG, "reUpload :");
		} else {
			response.onStart();
			Log.d(LOG_TAG, "init :");
			
			init(url, ins, params, response);
		}
	}

	/**
	 * Only raises a flag: the request in flight is not cancelled, and the pause happens the next
	 * time uploadBlock is entered, before the next block is sent.
	 */
	public void suspend(final IAsyncHttpResponse response) {
        new Thread() {
            public void run() {
                    isSuspend = true;
                    httpResponse = response;
            }
        }.start();
	}

	private void init(String url, InputStream ins, RequestInfo params, final IAsyncHttpResponse response) {
		CloudConstant.GetInetAddress(params.getHost());
		BasicHeader[] headers = { new BasicHeader("Authorization", params.getPostAuthorization()),
				new BasicHeader("Date", ConverUtil.date2GMTString(new Date())),
				new BasicHeader("Host", params.getHost()),
				new BasicHeader("Content-Type", params.getContentType()) };
			HttpClientWrapper.post(null, url, headers,
				params.getRequestParam(), params.getContentType(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// The zone and upload ID come from this body, so an empty reply is reported as
					// a 400 failure instead of continuing.
					if((responseBody==null) || (responseBody.length==0)) {
						response.onFailure(400, "responseBody invalid".getBytes());
						return ;
					}
					initAck = JsonBuild.getUploadInitAck(new String(
							responseBody));
					// currIndex is 0 whenever init runs, so sending starts at the first block.
					doUpload(initAck.getZone(), initAck.getUploadid(), response);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Log.e(LOG_TAG, "init faild: " + statusCode);
					response.onFailure(statusCode, error.toString().getBytes());
				}
			});
	}

	public void reUpload(final IAsyncHttpResponse response) {
		// The keys read here, "zone" and "uploadId", are the ones saveFaileState writes.
		Map<String, String> state = StateRecord.getInstance().getState(context, params.getFileName());
		JsonDef jsonDef = new JsonDef();
		initAck = jsonDef.new UploadInitAck();
		initAck.setZone(state.get("zone"));
		initAck.setUploadid(state.get("uploadId"));
		// 需要检查上一次上传的服务器端状态
		FindUploadState(response);
	}
	
	private void doUpload(String zone, String uploadId, final IAsyncHttpResponse response) {
		// doUpload is the entry point for both a fresh and a resumed upload, so the wrapper is
		// reset to currIndex before the first entity is built.
		streamWrapper.reset(ins, currIndex);
		String url = RequestInfoWrapper.uploadUrl(zone, uploadId, params, currIndex);
		HttpEntity entity = RequestInfoWrapper.setBlockEntity(streamWrapper, currIndex);
		blockReqheaders[0] = new BasicHeader("Authorization", params.getPutAuthorization());
		blockReqheaders[1] = new BasicHeader("Date", ConverUtil.date2GMTString(new Date()));
		blockReqheaders[2] = new BasicHeader("Host", params.getHost());
		uploadBlock(url, blockReqheaders, entity, response);
	}

	private void uploadBlock(final String url,final Header[] blockReqheaders, final HttpEntity entity, final IAsyncHttpResponse response) {
		Log.d(LOG_TAG, "uploadBlock url:" + url);
		// A pending suspend is consumed here. The flag is cleared and the position is saved for a
		// later resume. The caller is told through the response given to suspend, not the one
		// driving the upload.
		if(isSuspend && httpResponse != null) {
			isSuspend = false;
			saveFaileState();
			httpResponse.onSuspend(200, "suspend file upload".getBytes());
		} else {
			HttpClientWrapper.put(null, url, blockReqheaders, entity, params.getContentType(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Progress uses values from the block wrapper for the block just sent; only
					// after that does currIndex move on.
					int length = (int) entity.getContentLength();
					int bytesSize = streamWrapper.getUploadedStream(currIndex, length);
					int totalSize = streamWrapper.getStreamSize();
					response.onProgress(bytesSize, totalSize);
					currIndex++;
					// Example with blockTotal 3: after block 0 succeeds, currIndex becomes 1 and
					// block 1 is sent. After block 2 succeeds, it becomes 3, no further block is
					// sent, and the completion request follows. Each block is sent only after the
					// previous one succeeds.
					if(currIndex < blockTotal) {
						String url = RequestInfoWrapper.uploadUrl(initAck.getZone(), initAck.getUploadid(), params, currIndex);
						HttpEntity entity = RequestInfoWrapper.setBlockEntity(streamWrapper, currIndex);
						uploadBlock(url, blockReqheaders, entity, response);
					} 
					if(currIndex == blockTotal){
					    // upload complete
						uploadComplete(response);
						Log.d(LOG_TAG, "block upload complete");
					}				
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// Saving the state makes a later run take the resume path instead of a fresh
					// init.
					saveFaileState();
					response.onFailure(statusCode, error.toString().getBytes());
					Log.e(LOG_TAG, String.format("uploadBlock onFailure  currIndex=%d--- total=%d----length=%d", currIndex, streamWrapper.getBlockCount(), (int) entity.getContentLength()));
				}
			});	
		}
	}

	private void uploadComplete(final IAsyncHttpResponse response) {
		JsonDef jsonDef = new JsonDef();
		JsonDef.UploadCompleteReq bean = jsonDef.new UploadCompleteReq();
		// The part count sent is blockTotal, the number of blocks computed when the task was
		// built.
		bean.setPartcount(Integer.toString(blockTotal));
		String req = JsonBuild.createCompleteReq(bean);
		String url = RequestInfoWrapper.completeUrl(initAck.getZone(), initAck.getUploadid(), params);
		String type = params.getContentType();
		InputStream ins = ConverUtil.string2inputStream(req);
		BasicHeader[] headers = {
				new BasicHeader("Authorization", params.getPostAuthorization()),
				new BasicHeader("Date", ConverUtil.date2GMTString(new Date())),
				new BasicHeader("Host", params.getHost()),
				new BasicHeader("Content-Type", params.getContentType()) };
		HttpClientWrapper.post(null, url, headers, ConverUtil.inputStream2HttpEntity(ins),type, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// Upload success is reported before the M3U8 step, whose outcome arrives
						// separately through onM3u8Success or onM3u8Failure. Nothing is left to resume.
						StateRecord.getInstance().removeState(context, params.getFileName());
						response.onSuccess(statusCode, responseBody);
						if(params.getSupportM3U8()) {
							createM3U8(response);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// A failed completion is saved too, so a later run checks the server,
						// which may then report the upload as already complete.
						saveFaileState();
						response.onFailure(statusCode, error.toString().getBytes());
					}
			});
	}
	
	
	private void createM3U8(final IAsyncHttpResponse response) {
		// From here on, every outcome is reported only through the onM3u8 callbacks, since upload
		// success was already sent.
		String videoTaskJson = JsonBuild.createVideoTask(params.getVideoHandle());
		InputStream ins = ConverUtil.string2inputStream(videoTaskJson);
		createVideoTask(params.getM3u8URL(), ConverUtil.inputStream2HttpEntity(ins), response);
	}
	
	private void createVideoTask(String url, HttpEntity entity, final IAsyncHttpResponse response) {
		HttpClientWrapper.post(null, url, entity, "application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A null body can't yield a task id, so it ends the M3U8 step as a failure.
				if(responseBody == null) {
					response.onM3u8Failure(statusCode, "responseBody is null".getBytes());
					return;
				}
				String str = new String(responseBody);
				JsonDef.VideoHandleResult handleResult = JsonBuild.getHandleResult(str);
				JsonDef.Data data = handleResult.getData();
				// The created task is fetched by appending its id; for example, id 42 gives the
				// M3U8 URL followed by "/42".
				String findUrl = params.getM3u8URL() + "/" + data.getId();

				findVideoTask(findUrl, response);
				Log.d(LOG_TAG, "createVideoTask  success");
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				response.onM3u8Failure(statusCode, error.getMessage().getBytes());
			}
		});
	}

	private void findVideoTask(String url, final IAsyncHttpResponse response) {
		HttpClientWrapper.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The body of this GET is the M3U8 result handed to the caller.
				response.onM3u8Success(statusCode, responseBody);
				Log.d(LOG_TAG, new String(responseBody));
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				response.onM3u8Failure(statusCode, error.getMessage().getBytes());
			}
		});		
	}

	private void FindLastBlockID(final IAsyncHttpResponse response) {
		final FindTask findTask = new FindTask(initAck.getZone(), params, ITypeEnum.FindType.FIND_LASTBLOCK_ID);
		findTask.findLastPartID(new FileAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, byte[] responseBody) {
				String lastPart = new String(responseBody);
				// A value of 0 from getlastPart clears the stored state and restarts with a fresh
				// init. Any other value is the last stored block, so sending resumes at the block
				// after it.
				currIndex = StateRecord.getInstance().getlastPart(lastPart);
				if(currIndex==0) {
					// 需要从头重新上传
					StateRecord.getInstance().clearState();
					init(url, ins, params, response);
				} else {
					// 断点续传
					currIndex++;
					// Example with blockTotal 5: a last part of 4 gives currIndex 5, so only the
					// completion request is left; a last part of 2 resumes at block 3.
					if(currIndex == blockTotal) {
						uploadComplete(response);
						Log.d(LOG_TAG, "block upload complete, process uploadcomplete task");
					} else {
						doUpload(initAck.getZone(), initAck.getUploadid(), response);
						Log.d(LOG_TAG, String.format("Begin upload block from currentIndex%d", currIndex));
					}
				}
			}

			@Override
			public void onFailure(int statusCode, byte[] responseBody) {
				response.onFailure(statusCode, responseBody);
			}
		});
	}
    
	private void FindUploadState(final IAsyncHttpResponse response) {
		// Runs only after reUpload has restored initAck, whose upload ID the status reply is
		// checked against.
		final FindTask findTask = new FindTask("storage.example", params, ITypeEnum.FindType.FIND_FILE_STATUS);
		findTask.findState(new FileAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, byte[] responseBody) {
				String stats = new String(responseBody);
				boolean isComplete = StateRecord.getInstance().isCompleteRequest(stats, initAck.getUploadid());
				if(isComplete) {
					// 服务器端记录指出已经完成,直接结束; as on a fresh upload, success comes before the M3U8 step
					StateRecord.getInstance().removeState(context, params.getFileName());
					response.onSuccess(200, "upload complete".getBytes());
					if(params.getSupportM3U8()) {
						createM3U8(response);
					}
				} else {
					FindLastBlockID(response);
				}
			}

			@Override
			public void onFailure(int statusCode, byte[] responseBody) {
				response.onFailure(statusCode, responseBody);
			}
		});
	}
	
	private void saveFaileState() {
		// The keys are the ones reUpload reads back. This relies on initAck having been set by
		// init or reUpload, and every caller here runs after one of them.
		Map<String, String> state = new HashMap<String, String>();
		state.put("filename", params.getFileName());
		state.put("offtime", String.valueOf(System.currentTimeMillis()));
		state.put("index", String.valueOf(currIndex));
		state.put("total", String.valueOf(streamWrapper.getBlockCount()));
		state.put("zone", initAck.getZone());
		state.put("uploadId", initAck.getUploadid());
		state.put("bucketName", params.getBuckerName());
		StateRecord.getInstance().putState(context, params.getFileName(), state);
	}
	
	/**
	 * 判断远程服务器是否已经存在这个数据
	 */
	private void checkExistLargeFileData(final String url, final InputStream ins, final RequestInfo params, final IAsyncHttpResponse response) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The SHA-1 is computed on a separate thread; the PUT then carries it in
					// x-bs2-copy-source-if-match together with the stream.
					final String sha1 = CloudConstant.getFileSha1(ins);
					BasicHeader[] headers = {
							new BasicHeader("Authorization", params.getPutAuthorization()),
							new BasicHeader("Date", ConverUtil.date2GMTString(new Date())),
							new BasicHeader("Host", params.getHost()),
							new BasicHeader("Content-Type", params.getContentType()),
							new BasicHeader("x-bs2-copy-source-if-match", sha1) };
					final String checkUrl = "http://" + params.getBuckerName() + ".storage.example" + "/" + params.getFileName();
					Log.d(LOG_TAG, "checkUrl: " + checkUrl);
					HttpClientWrapper.put(context, checkUrl, headers, ConverUtil.inputStream2HttpEntity(ins), params.getContentType(), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							Log.e(LOG_TAG, "checkExistLargeFileData onSuccess : " + statusCode);
							// Only a 200 counts as the file already existing; other success codes
							// give no callback.
							if(statusCode == HttpStatus.SC_OK){
								Log.e(LOG_TAG, "file exist : " + statusCode);
								response.onSuccess(HttpStatus.SC_OK, responseBody);
							}
						}
						
						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							Log.e(LOG_TAG, "checkExistLargeFileData not exist: " + statusCode);
							// Any failure is taken to mean the data isn't there, and the normal
							// upload path starts.
							startTask(url, response);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					// A hashing error ends the check with status 0 and no upload attempt.
					response.onFailure(0, "get sha1 faild".getBytes());
				} 
			}
		}).start();
	}
}
