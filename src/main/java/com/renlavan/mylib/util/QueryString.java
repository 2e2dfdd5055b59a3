package com.renlavan.mylib.util;

/**
 * 一条查询记录（表queryrecord的一行）
 */
public class QueryString {
	/** 查询结果数 */
	public int queryRows;
	/** 关键词 */
	public String queryString;
	/** 查询时间 */
	public String queryTime;
	/** 检索字段 */
	public String field;
}
