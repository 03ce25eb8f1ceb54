/*
 * Checks and uploads files on the upload path, each in a personal and a corporate form whose
 * bodies match and differ only in the "$with-org=1" method parameter. Checks go through impl's
 * usual parameter request. Uploads build the request by hand so the file bytes can be the body
 * while the upload info goes as parameters, and the server's reply is read as a numeric id.
 */
package com.yx.flybox.api.flybox.upload;

import com.andrestful.api.HttpMethod;
import com.andrestful.api.Response;
import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.MethodParam;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractFlyBoxApi;
import com.yx.flybox.model.UploadCheck;
import com.yx.flybox.model.entity.CheckInfo;
import com.yx.flybox.model.entity.UploadInfo;

import java.util.Map;

/**
 * FlyBox 上传 API
 */
@ClassName(value = "App_Uploader")
@RequestPath(RequestPathKey.upload)
public class UploaderApi extends AbstractFlyBoxApi {

	/**
	 * FlyBox 上传检测
	 * @param checker 检测 上传文件信息对象
	 * @return 上传检测服务返回对象
	 * @throws Exception 
	 */
	@MethodName(value = "Check")
	public static UploadCheck check(CheckInfo checker) throws Exception {
		// The checker's fields are sent as request parameters and the reply is mapped onto
		// UploadCheck.
		return impl.doRequestParam(checker).to(UploadCheck.class);
	}


	/**
	 * FlyBox 上传检测 （同上）
	 * @param checker
	 * @return
	 * @throws Exception 
	 */
	@MethodName(value = "Check")
	@MethodParam(value = "$with-org=1")
	public static UploadCheck checkCorporate(CheckInfo checker) throws Exception {
		return impl.doRequestParam(checker).to(UploadCheck.class);
	}

	/**
	 * FlyBox 上传
	 * @param info 上传文件信息对象
	 * @param data 上传数据
	 * @return 上传 成功后返回服务id
	 * @throws Exception 
	 */
	@MethodName(value = "Upload")
	public static long uploadFull(UploadInfo info,byte[] data) throws Exception{
		String[] clz_method = impl.getClassAndMethod(0);
		String path = impl.getRequestpath(0);
		Map<String, String> headers = impl.defaultHeader();
		// Starts from the class and method names, then adds the upload info's fields to the same
		// map.
		Map<String,Object> params = impl.paramMethod(clz_method);
		params = impl.paramObject(params,info);
		// Posts the raw bytes as the body directly through impl.handler, without the doRequest
		// helpers.
		Response response = impl.handler.doRequest(HttpMethod.POST,path,headers,data,params);
		// The body must be a plain number; anything else throws NumberFormatException.
		return Long.parseLong(response.getOrgbody());
	}

	/**
	 * FlyBox 上传  (同上)
	 * @param info
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	@MethodName(value = "Upload")
	@MethodParam(value = "$with-org=1")
	public static long uploadFullCorporate(UploadInfo info, byte[] data) throws Exception {
		String[] clz_method = impl.getClassAndMethod(0);
		String path = impl.getRequestpath(0);
		Map<String, String> headers = impl.defaultHeader();
		Map<String,Object> params = impl.paramMethod(clz_method);
		params = impl.paramObject(params,info);
		Response response = impl.handler.doRequest(HttpMethod.POST,path,headers,data,params);
		return Long.parseLong(response.getOrgbody());
	}
}
