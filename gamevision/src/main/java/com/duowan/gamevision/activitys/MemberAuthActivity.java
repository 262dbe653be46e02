package com.duowan.gamevision.activitys;

/**
 * The sign-in screen under the name the profile opens it by: the phone login (result 214 when signed in).
 */
public class MemberAuthActivity extends MemberAuthLoginActivity {
}
