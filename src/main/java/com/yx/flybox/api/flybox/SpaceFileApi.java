package com.yx.flybox.api.flybox;

import com.zalvatia.bean.Page;
import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.MethodParam;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractFlyBoxApi;
import com.yx.flybox.model.CloudFile;
import com.yx.flybox.model.DownloadInfo;
import com.yx.flybox.model.entity.PageList;

import java.net.URLEncoder;

/**
 * 空间文件接口
 */
@ClassName(value = "SpaceFile")
@RequestPath(RequestPathKey.defaul)
public class SpaceFileApi extends AbstractFlyBoxApi{

	/**
	 * 获取 父级文件夹下子文件列表
	 * @param parent 父级文件夹
	 * @return 文件列表
	 * @throws Exception 
	 */
	@MethodName(value = "PageData")
	public static PageList<CloudFile> findMinePage(CloudFile parent,Page page) throws Exception {
		// Only the personal listing sends getDirSetting=1; the corporate one leaves it out.
		String body = "getDirSetting=1&parentId=" +parent.id;
		// The page object supplies the paging fields, and toPageList maps each returned entry to
		// CloudFile.
		return impl.toPageList(impl.doRequestBodyPage(body,page),CloudFile.class);
	}

	/**
	 * 获取 父级文件夹下子文件列表
	 * @param parent 父级文件夹
	 * @return 文件列表
	 * @throws Exception 
	 */
	@MethodName(value = "PageData")
	@MethodParam(value = "$with-org=1")
	public static PageList<CloudFile> findCorporatePage(CloudFile parent, Page page) throws Exception {
		// Same call as findMinePage without getDirSetting; $with-org=1 comes from the annotation.
		String body = "parentId=" +parent.id;
		return impl.toPageList(impl.doRequestBodyPage(body,page),CloudFile.class);
	}

	/**
	 * 获取文件下载信息
	 * @param cloudfile 文件
	 * @return 下载信息
	 * @throws Exception 
	 */
	@MethodName(value = "GetDownloadUrl")
	public static DownloadInfo findDownloadInfo(CloudFile cloudfile) throws Exception{
		String body = "id=" + cloudfile.id;
		DownloadInfo info = impl.doRequestBody(body).to(DownloadInfo.class);
		String format = "http://%s:%s%s";
		info.url =String.format(format, config.ip,config.port,info.url);
		return info;
	}

	/**
	 * 删除个人文件
	 * @param cloudfile
	 * @throws Exception 
	 */
	@MethodName(value = "Delete")
	public static void delete(CloudFile cloudfile) throws Exception {
		// The key is "ids" even though a single id is sent.
		impl.doRequestBody("ids="+cloudfile.id).parser();
	}

	/**
	 * 删除文件 企业
	 * @param cloudfile 文件信息
	 * @throws Exception 
	 */
	@MethodName(value = "Delete")
	@MethodParam(value = "$with-org=1")
	public static void deleteCorporate(CloudFile cloudfile) throws Exception{
		impl.doRequestBody("ids="+cloudfile.id).parser();
	}

	/**
	 * 重命名
	 * @param name 名称
	 * @param cloudfile 文件信息
	 * @throws Exception 
	 */
	@MethodName(value = "Rename")
	public static void rename(CloudFile cloudfile,String name) throws Exception {
		// Rename also keys the file by "ids"; only the new name is URL-encoded.
		impl.doRequestBody("ids="+cloudfile.id+"&name="+URLEncoder.encode(name, "UTF-8")).parser();
	}

	/**
	 * 重命名 企业文件
	 * @param cloudfile 文件
	 * @param name 文件名
	 * @throws Exception 
	 */
	@MethodName(value = "Rename")
	@MethodParam(value = "$with-org=1")
	public static void renameCorporate(CloudFile cloudfile, String name) throws Exception {
		impl.doRequestBody("ids="+cloudfile.id+"&name="+URLEncoder.encode(name, "UTF-8")).parser();
	}

	/**
	 * 移动
	 * @param cloudfile 文件
	 * @param newPath 新父级文件夹
	 * @throws Exception 
	 */
	@MethodName(value = "Move")
	public static void move(CloudFile cloudfile,String newPath) throws Exception {
		// newPath is inserted without encoding, unlike the name in rename.
		String body = "ids=" + cloudfile.id+"&toDir="+newPath;
		impl.doRequestBody(body).parser();
	}

	/**
	 * 移动文件 企业
	 * @param cloudfile 文件
	 * @param newPath 文件夹
	 * @throws Exception 
	 */
	@MethodName(value = "Move")
	@MethodParam(value = "$with-org=1")
	public static void moveCorporate(CloudFile cloudfile, String newPath) throws Exception {
		String body = "ids=" + cloudfile.id+"&toDir="+newPath;
		impl.doRequestBody(body).parser();
	}


}
