/*
 * Account operations on the user service: saving an account and changing a password, each sent as
 * a request body whose reply is only parsed, with nothing returned.
 */
package com.yx.flybox.api;

import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.entity.Account;

@ClassName(value = "user")
@RequestPath(RequestPathKey.defaul)
public class UserApi extends AbstractRequester {

	@MethodName(value = "SaveAccount")
	public static void saveAccount(Account account) throws Exception {
		impl.doRequestBody(account).parser();
	}

	@MethodName(value = "ResetPassword")
	public static void resetPassword(String uid,String oldPwd,String newPwd) throws Exception {
		// The new password is sent twice, as NewPwd and as RePwd.
		impl.doRequestBody("id",uid,"Pwd",oldPwd,"NewPwd",newPwd,"RePwd",newPwd).parser();
	}

}
