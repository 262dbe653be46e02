package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

/**
 * Accounts (portal.example/login/): phone login, SMS codes (the code is printed, not sent), registration,
 * password reset and logout. Passwords are the MD5 hex the app sends; codes live in the "codes" table for
 * ten minutes and serve one registration or reset.
 */
final class Accounts {
	private static final long CODE_LIFE = 10 * 60 * 1000;
	private static final Random RANDOM = new Random();

	static void routes() {
		BackendServer.on("/login/loginByPhone.do", c -> {
			JSONObject m = BackendServer.find("members", "phone", c.param("phone"));
			if (m == null) {
				c.fail(199, "该手机号码尚未注册");
			} else if (!m.optString("password").equals(c.param("password"))) {
				c.fail(201, "密码错误");
			} else {
				c.login(m);
				c.ok(BackendServer.member(m));
			}
		});
		BackendServer.on("/login/sendValidateCode.do", c -> {
			String phone = c.param("phone");
			int type = c.intParam("type", 0);
			boolean known = BackendServer.find("members", "phone", phone) != null;
			codes();
			if (phone == null || !phone.matches("1\\d{10}")) {
				c.fail(205, "手机号码不正确");
			} else if (type == 0 && known) {
				c.fail(202, "该手机号码已注册");
			} else if (type == 1 && !known) {
				c.fail(204, "该手机号码尚未注册");
			} else {
				JSONObject code = new JSONObject().put("id", BackendServer.nextId("codes", "id")).put("phone", phone)
						.put("type", type).put("code", String.format("%06d", RANDOM.nextInt(1000000)))
						.put("time", System.currentTimeMillis());
				BackendServer.insert("codes", code);
				System.out.println("backend: SMS to " + phone + ": validate code " + code.getString("code"));
				c.ok(code.getInt("id"));
			}
		});
		BackendServer.on("/login/checkValidateCode.do", c -> {
			if (code(c, -1) != null) {
				c.ok(true);
			}
		});
		BackendServer.on("/login/registerByPhone.do", c -> {
			JSONObject code = code(c, 0);
			if (code == null) {
				return;
			}
			if (BackendServer.find("members", "phone", code.getString("phone")) != null) {
				c.fail(202, "该手机号码已注册");
				return;
			}
			String phone = code.getString("phone");
			JSONObject m = new JSONObject().put("memberId", BackendServer.nextId("members", "memberId")).put("phone", phone)
					.put("password", c.param("password")).put("nickname", "用户" + phone.substring(7)).put("photo", "")
					.put("location", c.param("location") == null ? "" : c.param("location")).put("isAnchor", 0);
			BackendServer.insert("members", m);
			BackendServer.remove("codes", code);
			c.login(m);
			c.ok(BackendServer.member(m));
		});
		BackendServer.on("/login/resetPassword.do", c -> {
			JSONObject code = code(c, 1);
			if (code == null) {
				return;
			}
			JSONObject m = BackendServer.find("members", "phone", code.getString("phone"));
			if (m == null) {
				c.fail(204, "该手机号码尚未注册");
				return;
			}
			m.put("password", c.param("password"));
			BackendServer.remove("codes", code);
			c.login(m);
			c.ok(BackendServer.member(m));
		});
		BackendServer.on("/login/loginOut.do", c -> {
			c.logout();
			c.ok(null);
		});
	}

	/**
	 * The unexpired code row matching validateCodeId, validateCode and phone (and type, unless -1); else
	 * answers the failure and gives null. Passwords must be given where the call sets one.
	 */
	private static JSONObject code(Call c, int type) throws Exception {
		codes();
		JSONObject code = BackendServer.find("codes", "id", c.param("validateCodeId"));
		if (code == null || !code.getString("code").equals(c.param("validateCode"))
				|| !code.getString("phone").equals(c.param("phone")) || (type != -1 && code.getInt("type") != type)
				|| System.currentTimeMillis() - code.getLong("time") > CODE_LIFE) {
			c.fail(203, "验证码错误或已过期");
			return null;
		}
		if (type != -1 && (c.param("password") == null || c.param("password").isEmpty())) {
			c.fail(206, "请设置密码");
			return null;
		}
		return code;
	}

	/** The codes table (not in the seed), made on first use. */
	private static void codes() throws Exception {
		if (BackendServer.table("codes") == null) {
			BackendServer.db.put("codes", new JSONArray());
		}
	}
}
