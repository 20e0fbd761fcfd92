// Stand-in for the QQ SDK (com.tencent.tauth), which is not served here. The app only names this type:
// the sign-in result comes back through the activity's onActivityResult (see Tencent.login).
package com.tencent.tauth;

public interface IUiListener {
}
