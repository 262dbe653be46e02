// Stand-in for the Tencent (QQ) open SDK's QQAuth: the app only names the type (a field nothing sets).
package com.tencent.connect.auth;

public class QQAuth {
}
