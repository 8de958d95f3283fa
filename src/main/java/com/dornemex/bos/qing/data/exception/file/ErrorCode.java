package com.dornemex.bos.qing.data.exception.file;

/**
 * 错误码的类名<br>
 */
public class ErrorCode {
    /** "文件没有找到" */
    public static final int FILE_NOT_FOUND = 100;
    /** "文件访问错误" */
    public static final int FILE_ACCESS = 200;
    /** "文件解析错误" */
    public static final int FILE_PARSE = 300;
    /** "编码解析错误" */
    public static final int ENCODING_PARSE = 400;
    /** "文件被加密" */
    public static final int ENCIPHERED = 500;
    /** "文件写入失败" */
    public static final int FILE_WRITE = 600;
    /** "无法找到工作表" */
    public static final int SHEET_NOT_FOUND = 700;
    
}
