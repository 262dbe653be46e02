package backend;

import org.json.JSONObject;

/**
 * Stands in for the account portal: the phone login, which starts the session the member's calls carry.
 */
public final class Accounts {

	public static void routes() {
		BackendServer.on("/login/loginByPhone.do", c -> {
			JSONObject member = BackendServer.find("members", "phone", c.param("phone"));
			if (member == null) {
				c.fail(199, "号码未注册");
			} else if (!member.getString("password").equals(c.param("password"))) {
				c.fail(198, "密码错误");
			} else {
				c.login(member);
				JSONObject answer = new JSONObject(member.toString());
				answer.remove("password");
				c.ok(answer);
			}
		});
	}
}
