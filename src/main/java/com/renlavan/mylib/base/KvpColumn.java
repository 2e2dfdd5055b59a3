/*
 * Key names for a category key-value entry; RECORDID maps to "configId".
 */
package com.renlavan.mylib.base;

public interface KvpColumn {
	 String CATID="categoryId";
	 String SUBCATID="subCategoryId";
	 String KEYNAME="keyName";
	 String KEYID="keyId";
	 String RECORDID="configId";
	 String KEYVALUE="keyValue";
}
