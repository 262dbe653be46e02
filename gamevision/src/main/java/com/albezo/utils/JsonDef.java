/*
 * Containers for the messages JsonBuild reads and writes. They are inner, not static, classes, so
 * each needs a JsonDef instance, as in def.new Data().
 */
package com.albezo.utils;

/**
 * Messages of the cloud storage.
 */
public class JsonDef {

	public class UploadInitAck {
		private String zone;
		private String uploadid;

		public String getZone() {
			return zone;
		}

		public void setZone(String zone) {
			this.zone = zone;
		}

		public String getUploadid() {
			return uploadid;
		}

		public void setUploadid(String uploadid) {
			this.uploadid = uploadid;
		}
	}

	public class UploadCompleteReq {
		/**
		 * Package-private so JsonBuild can read it without a getter.
		 */
		String partcount;

		public void setPartcount(String partcount) {
			this.partcount = partcount;
		}
	}

	public class VideoHandleResult {
		Data data;

		public Data getData() {
			return data;
		}
	}

	public class Data {
		String id;

		public String getId() {
			return id;
		}
	}
}
