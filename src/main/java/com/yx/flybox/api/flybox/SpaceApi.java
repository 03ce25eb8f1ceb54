/*
 * Reads space data from the space service with argument-free requests: either the current space,
 * or the personal and organization spaces together.
 */
package com.yx.flybox.api.flybox;

import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractFlyBoxApi;
import com.yx.flybox.model.Space;
import com.yx.flybox.model.SpaceOrganize;

/**
 * 空间（企业和个人）接口
 */
@ClassName(value = "space")
@RequestPath(RequestPathKey.defaul)
public class SpaceApi extends AbstractFlyBoxApi{


	/**
	 * 获取当前空间信息
	 * @return 当前空间
	 * @throws Exception 
	 */
	@MethodName(value = "GetCurrentSpace")
	public static Space getCurrentSpace() throws Exception {
		// No body or parameters are sent, and the reply is mapped straight onto Space.
		return impl.doRequest().to(Space.class);
	}

	/**
	 * 获取 个人空间和组织空间
	 * @return
	 * @throws Exception 
	 */
	@MethodName(value = "GetMySpaceAndOrgSpace")
	public static SpaceOrganize getMySpaceAndOrgSpace() throws Exception {
		// One call returns both kinds of space in a single SpaceOrganize.
		return impl.doRequest().to(SpaceOrganize.class);
	}

}
