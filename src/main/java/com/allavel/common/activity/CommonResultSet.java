/*
 * Holds one batch of rows and never a null list, because setResults swaps null for an empty one.
 */
package com.allavel.common.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表页面一次取得的数据
 */
public class CommonResultSet {

	private List results = new ArrayList();

	public void setResults(List results) {
		this.results = results == null ? new ArrayList() : results;
	}

	List getResults() {
		return results;
	}

	public int getSize() {
		return results.size();
	}
}
