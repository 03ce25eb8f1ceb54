package com.yx.flybox.api.flybox;

import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.MethodParam;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractFlyBoxApi;
import com.yx.flybox.model.CloudFile;

import java.net.URLEncoder;

/**
 * 文件夹接口
 */
@ClassName(value = "Folder")
@RequestPath(RequestPathKey.defaul)
public class FolderApi extends AbstractFlyBoxApi{

	/**
	 * 创建文件夹
	 * @param parent 父级文件夹
	 * @param name 新文件夹名称
	 * @return 创建的文件夹
	 * @throws Exception 
	 */
	@MethodName(value = "Create")
	public static CloudFile create(CloudFile parent, String name) throws Exception {
		// Only the name is URL-encoded; parent.id is inserted as it is.
		String body = "parentId=" +parent.id +"&name="+ URLEncoder.encode(name, "UTF-8");
		return impl.doRequestBody(body).to(CloudFile.class);
	}

	/**
	 * 创建子文件夹
	 * @param parent 父级 文件夹
	 * @param name 文件名称
	 * @return 文件夹
	 * @throws Exception 
	 */
	@MethodName(value = "Create")
	@MethodParam(value = "$with-org=1")
	public static CloudFile createCorporate(CloudFile parent, String name) throws Exception {
		// The body is identical to create; this call differs only by the $with-org=1 parameter
		// from @MethodParam.
		String body = "parentId=" +parent.id +"&name="+ URLEncoder.encode(name, "UTF-8");
		return impl.doRequestBody(body).to(CloudFile.class);
	}

}
