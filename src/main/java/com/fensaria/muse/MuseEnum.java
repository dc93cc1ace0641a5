/*
 * Groups login result, login type and register type enums with integer service error codes. The
 * codes are plain numbers such as 0 for OK and 2012 for a device session token timeout.
 */
package com.fensaria.muse;

public class MuseEnum {

	public enum LOGINRESULT {
		SUCCESS, FAIL, CANCEL
	}

	public static class SERVICE_ERRORCODE {
		public static int OK = 0;
		public static int MUSE_DEVICE_SESSION_TOKEN_TIMEOUT = 2012;
		public static int GLOBAL_EXCEPTION_ERROR = 1012;
		public static int SITE_IN_MAINTENANC = 1005;
		public static int EXCEPTION_ERROR_OCCURRED_IN_PARSE_MUSE_DEVICE_SESSION_TOKEN = 2013;
		public static int MUSE_DEVICE_SESSION_TOKEN_WRONG_FORMAT = 2014;
		public static int GUEST_LOGIN_DOESNT_SUPPORT = 2015;
		public static int NO_CORRESPONDING_ERROR_CODE = 1006;
	}

	static public enum LOGIN_TYPE {
		FACEBOOK, GAMETOWER
	}

	static public enum REGISTER_TYPE {
		GAMETOWER
	}
}
