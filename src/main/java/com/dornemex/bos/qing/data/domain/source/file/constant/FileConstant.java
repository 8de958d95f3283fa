package com.dornemex.bos.qing.data.domain.source.file.constant;

/**
 * 文件源所需常量
 */
public class FileConstant {

	/**
	 * 文件分隔符
	 */
	public static final String SEPARATE_SIGN = "/";

	/**
	 * 根元素问题 “The markup in the document following the root element must be
	 * well-formed.”
	 */
	public static final String ROOT_ELEMENT_ERROR = "The markup in the document following the root element must be well-formed";

	/**
	 * 文档放在所有实体之后的问题“XML document structures must start and end
	 * within the same entity.”
	 */
	public static final String SAME_ENTITY_ERROR = "XML document structures must start and end within the same entity";

	/**
	 * 编码问题 “Invalid byte 1 of 1-byte UTF-8 sequence”
	 */
	public static final String ENCODE_ERROR = "Invalid byte 1 of 1-byte UTF-8 sequence";

	/**
	 * 属性问题 “A pseudo attribute name is expected”
	 */
	public static final String ATTRIBUTE_ERROR = "A pseudo attribute name is expected";

	/**
	 * 标签问题 “The processing instruction must begin with the name of the target”
	 */
	public static final String BEGIN_NAME_ERROR = "The processing instruction must begin with the name of the target";

}
