/*
 * Checks that the member stored through UserManager survives a newly constructed UserManager on
 * the same context, and that logout clears both the stored member and the game-friend list of the
 * shared instance's link member manager.
 */
package com.duowan.gamevision.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.duowan.gamevision.pojo.Member;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

	@Test
	public void memberIsKeptAcrossRestartsUntilLogout() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UserManager.getInstance(context).setMember(Member.fromJson(new JSONObject("{\"memberId\":12,\"nickname\":\"阿飞\"}")));
		UserManager.get().getLinkMemberManager().addGameFriend("5");

		// A second instance built directly stands for a restart: it can know the member only by
		// reading what setMember persisted.
		UserManager restarted = new UserManager(context);
		assertTrue(restarted.isLogin());
		assertEquals(12, restarted.getMember().getMemberId());
		assertEquals("阿飞", restarted.getMember().getNickname());

		restarted.logout();
		// After logout through one instance, a fresh instance is signed out too; the shared
		// instance from get() is then logged out on its own, which empties its friend list that
		// held "5".
		assertFalse(new UserManager(context).isLogin());
		UserManager.get().logout();
		assertEquals(0, UserManager.get().getLinkMemberManager().getGameFriendlistenList().size());
	}
}
