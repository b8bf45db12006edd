/*
 * Defines the messages of a binary protocol serialized with msgpack. The command and error enums
 * map each constant to a byte code by its declaration order, and generate turns a received number
 * back into a constant. Header carries the protocol version (PROTOCOL_VERSION is 0), a command
 * byte and a sequence number. The other classes are message bodies, such as login data and the
 * login reply with its heartbeat interval. Several bodies have no fields at all.
 */
package com.letv.lenet;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

public class LeProto {
	public static final byte PROTOCOL_VERSION = 0;

	public static enum CMD_TYPE {
		MSG_LOGIN, MSG_LOGIN_RESP, MSG_LOGOUT, MSG_IN, MSG_IN_RESP, MSG_OUT, MSG_KICKOFF, MSG_PING, MSG_PONG, MSG_HEARTBEAT, MSG_HEARTBEAT_ECHO, MSG_ONLINE, MSG_IM_OUT;
		
		private final int base = 0;

		/**
		 * The code is the ordinal, because base is 0. So MSG_LOGIN is 0, MSG_PING is 7 and
		 * MSG_IM_OUT is 12. Inserting or reordering constants changes every code after that point.
		 */
		byte get() {
			return (byte) (this.ordinal() + base);
		}

		/**
		 * Scans all constants in a linear pass. Any value with no match, such as 13 or -1, gives
		 * null, so callers must handle null.
		 */
		public static CMD_TYPE generate(int v) {
			CMD_TYPE ret = null;
			for (CMD_TYPE e : values()) {
				if (e.get() == v) {
					ret = e;
					break;
				}
			}
			return ret;
		}
	};

	public static enum ERR_NO {
		RESP_OK, RESP_AUTH_FAIL, RESP_CMD_NOT_SUPPORT, RESP_PROTOCOL_FORMAT_ERROR, RESP_VERSION_ERROR;
		
		private final int base = 0;

		byte get() {
			return (byte) (this.ordinal() + base);
		}

		/**
		 * Uses the same ordinal mapping as CMD_TYPE, from RESP_OK = 0 to RESP_VERSION_ERROR = 4.
		 * Any other value returns null.
		 */
		public static ERR_NO generate(int v) {
			ERR_NO ret = null;
			for (ERR_NO e : values()) {
				if (e.get() == v) {
					ret = e;
					break;
				}
			}
			return ret;
		}
	};

	@Message
	public static class Header {
		@Index(0)
		public byte Version;
		@Index(1)
		public byte Cmd;
		@Index(2)
		public int Seq;
	}

	@Message
	public static class InResponse {
		@Index(0)
		public byte Errno;
		@Index(1)
		public String ErrMsg;
	}

	@Message
	public static class LoginResponse {
		@Index(0)
		public byte Errno;
		@Index(1)
		public String ErrMsg;
		@Index(2)
		public int HeartBeatInterval;
	}

	@Message
	public static class Login {
		@Index(0)
		public String Appid;
		@Index(1)
		public String Token;
		@Index(2)
		public String Devid;
		@Index(3)
		public String User;
		@Index(4)
		public String UToken;
		@Index(5)
		public String UserData;
		@Index(6)
		public String DevRegions;
		@Index(7)
		public String DevPlatform;
		@Index(8)
		//序列化的数组：([,]*)
		public String ChildAppList;
	}

	@Message
	public static class Logout {
	}

	@Message
	public static class In {
		@Index(0)
		public String Rkey;
		@Index(1)
		//序列化的数组：([,]*)
		public String ChildApp;
	}

	@Message
	public static class Out {
	}

	@Message
	public static class KickOff {
		@Index(0)
		public String User;
		@Index(1)
		public String Devid;
		@Index(2)
		public String Reason;
	}

	@Message
	public static class Ping {
	}

	@Message
	public static class Pone {
	}

	@Message
	public static class HeartBeat {
	}

	@Message
	public static class HeartBeatEcho {
	}

	@Message
	public static class ImOut {
	};
}
