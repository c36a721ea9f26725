// Stand-in for the Alipay helper code: checks a payment result. No key to verify a signature here, so a result never passes.
package com.alipay.android;

public class ResultChecker {
	private String result;

	public ResultChecker(String result) {
		this.result = result;
	}

	// 1: signature check failed, 2: passed, other: not a paid result (the caller shows the memo).
	public int checkSign() {
		return result.contains("resultStatus={9000}") ? 1 : 0;
	}
}
