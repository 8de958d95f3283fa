/*
 * Validates an OpenAPI source URL and turns it into the parts needed to build request URLs.
 * checkValidity decodes and regex-matches the URL, stores root path, resource path, query options
 * and page size, and rejects reserved parameters, out-of-range page sizes and bad auth parameters.
 * The URL builders then join rootPath, an entity's associate name and the stored query options, so
 * checkValidity should run first; otherwise the root path concatenates as "null". checkConnectable
 * probes the raw URL with a one-row page. Static helpers extract and strip query parameters.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.data.domain.source.api.constant.OpenAPIConstant;
import com.dornemex.bos.qing.data.domain.source.api.http.RESTfulHttp;
import com.dornemex.bos.qing.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.bos.qing.data.exception.api.OpenAPIAuthException;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.model.designtime.source.OpenAPISource;
import com.dornemex.bos.qing.data.model.designtime.source.authmodel.AbstractAuthModel;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 Coud报表 restful风格url相关
 */
public class RESTfulURLModel {

	/**
	 * 根路径：如https://qdata-host.example/123456QData, https://localhost:9443/QData
	 */
	private String rootPath;

	/**
	 * 表的资源路径
	 */
	private String resourcePath;
	/**
	 * 数据请求路径的后缀
	 */
	public static final String DATA = "/data";
	
	/**
	 * 用户自定义的查询条件
	 */
	private String queryOptions;
	
	/**
	 * 前端定义的分页大小
	 */
	private Integer pageSize;
	
	/**
	 * Group 1 is the root up to and including "QData" after a slash, digit or dot. Group 2 is an
	 * optional single word-character resource name. Group 3 is an optional "data" segment. Group 4
	 * is the query string from "?", or empty at the end of the URL.
	 */
	private static final String REGEX = "^(https?:\\/\\/.*[\\.\\/\\d]QData\\b)\\/?([\\w]*)\\/?(data)?(\\?.+|$)";
	/**
	 * For a URL ending in /QData/orders/data?x=1, group 2 is "orders", group 3 is "data" and group
	 * 4 is "?x=1". With no query, group 4 matches only the end and is "".
	 */
	private static final Pattern PATTERN = Pattern.compile(REGEX);
	/**
	 * Requires a trailing "&" after the value, which getPageSizeValueByParamStr supplies by
	 * appending one.
	 */
	private static final String PAGESIZE_REGEX = "(\\?|&){1}#{0,1}pageSize=[a-zA-Z0-9]*(&{1})";
	private static final Pattern PAGESIZE_PATTERN = Pattern.compile(PAGESIZE_REGEX);
	
	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}


	public String getResourcePath() {
		return resourcePath;
	}
	
	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}
	
	public String getQueryOptions() {
		// Null reads as "", so the URL builders append nothing.
		return queryOptions==null?"":queryOptions;
	}

	public void setQueryOptions(String queryOptions) {
		this.queryOptions = queryOptions;
	}
	
	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}
	
	public static RESTfulURLModel newInstance() {
		return new RESTfulURLModel();
	}

	public void checkValidity(AbstractSource source) throws OpenAPIException {
		// A source that is not an OpenAPISource fails here at run time.
		OpenAPISource openAPISource = (OpenAPISource) source;
		String url = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
		Matcher matcher = PATTERN.matcher(url);
		String paramsStr = null;
		if(!matcher.find()) {
			throw new OpenAPIException(2061100);
		}else {
			// Root and resource paths are stored before the parameter checks, so they stay set
			// even if a later check throws.
			setRootPath(matcher.group(1));
			setResourcePath(matcher.group(2));
			paramsStr = matcher.group(4);
		}
		if (paramsStr != null) {
			//检验系统参数：pageNo／selectedFields不能放在url中
			if (paramsStr.contains("pageNo") || paramsStr.contains("selectedFields")) {
				throw new OpenAPIException(2061104);
			}
			//分页参数检测：pageSize不能小于最小值，或大于最大值，并且给成员赋值
			if (paramsStr.contains("pageSize")) {
				// Searches the whole decoded URL. The pattern allows letters, so a value such as
				// abc, or an empty one, reaches parseInt and throws NumberFormatException.
				String pageSizeStr = getPageSizeValueByParamStr(url);
				if (pageSizeStr != null) {
					Integer pageSize = Integer.parseInt(pageSizeStr);
					if (pageSize.intValue() < OpenAPIConstant.MIN_PAGESIZE || pageSize.intValue() > OpenAPIConstant.MAX_PAGESIZE) {
						throw new OpenAPIException(2061103);
					}
					setPageSize(pageSize);
				}
				//移除掉问号/and后面的pageSize参数，url中pageSize更改为前端的分页条件
				paramsStr = removeParams(paramsStr, new String[] { "pageSize" });
			}
			setQueryOptions(paramsStr);
		}
		//检查鉴权参数是否有误
		AbstractAuthModel authModel = openAPISource.getAuthModel();
		if (authModel != null && authModel.isErrorParam()) {
			throw new OpenAPIAuthException(2061302);
		}
	}
	
	/**
	 * Sends pageNo 1, pageSize 1 and no selectedFields to the decoded URL. A blank result means
	 * success, "401" maps to 2061301, and any other text maps to 2061201 with that text.
	 */
	public void checkConnectable(AbstractSource source) throws OpenAPIException {
		OpenAPISource openAPISource = (OpenAPISource) source;
		String url = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
		Map<String, Object> systemParams = getSystemParams(null, 1, 1);
		Map<String, String> headsMap = null;
		AbstractAuthModel authModel = openAPISource.getAuthModel();
		if (authModel != null) {
			headsMap = authModel.createRequestHeads(url);
		}
		String errorStr = RESTfulHttp.checkConnectable(url, headsMap, systemParams);
		if (StringUtils.isNotBlank(errorStr)) {
			if ("401".equals(errorStr)) {
				throw new OpenAPIException(2061301);
			}
			throw new OpenAPIException(2061201, errorStr);
		}
	}


    /**
	 * 获取可用实体的url
	 */
	public String getUsableEntitiesURL() throws OpenAPIException {
		return getRootPath() + "/";
	}
	
	public String getDesigntimeDataObjectURL(String associateName) {
		return getRootPath() + "/" + associateName + "/";
	}
	
	public String getRowCountURL(RuntimeEntity runtimeEntity) throws OpenAPIException {
		// Query options keep the leading "?" from the URL, so rootPath R, name "orders" and
		// options "?a=1" give "R/orders/row_count?a=1".
		return getRootPath() + "/" + runtimeEntity.getAssociateName() + "/row_count" + getQueryOptions();
	}
	
	public String getPreviewDataUrl(RuntimeEntity runtimeEntity) throws OpenAPIException {
		return getRootPath() + "/" + runtimeEntity.getAssociateName() + DATA + getQueryOptions();
	}

	public String getExtractDataUrl(RuntimeEntity runtimeEntity) throws 	OpenAPIException {
		return getRootPath() + "/" + runtimeEntity.getAssociateName() + DATA + getQueryOptions();
	}
	
	/**
	 * 设置分页参数和选择字段参数
	 * @param selectedFields
	 * @param pageNo
	 * @param pageSize
	 */
	public static Map<String, Object> getSystemParams(String selectedFields, Integer pageNo, long pageSize) {
		// pageSize is boxed as a Long and pageNo as an Integer; a null selectedFields is stored as
		// a null value.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pageNo", pageNo);
		map.put("pageSize", pageSize);
		map.put("selectedFields", selectedFields);
		return map;
	}

	public static String getPageSizeValueByParamStr(String url) {
		// The appended "&" lets a final pageSize parameter still match: "...&pageSize=20" matches
		// "&pageSize=20&", which splits to "20&" and is trimmed to "20". Only the first match is
		// used.
		url += "&";
		Matcher m = PAGESIZE_PATTERN.matcher(url);
		String param;
		if (m.find()) {
			param = m.group(0).split("=")[1].replace("&", "");
		} else {
			param = null;
		}
		return param;
	}

	/**
	 * 在query中的参数字符串删除指定的参数 如: a=b&c=d 需要从中删除参数a.那么结果应是 c=d
	 * */
	public static String removeParams(String url, String[] params) {
		StringBuilder ps = new StringBuilder();
		ps.append("(?<=[\\?&])");
		ps.append('(');
		for (int i = 0; i < params.length; i++) {
			ps.append(params[i]).append('|');
		}
		ps.deleteCharAt(ps.length() - 1);
		ps.append(')');
		// The lookbehind needs "?" or "&" right before the name, so a name at the very start of a
		// string without "?" is not removed.
		ps.append("=[^&]*&?");
		url = url.replaceAll(ps.toString(), "");
		// Cleans up leftovers: "?pageSize=5" first becomes "?", which this step reduces to "".
		url = url.replaceAll("(\\?|&+)$", "");
		return url;
	}
}
