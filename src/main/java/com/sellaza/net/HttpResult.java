package com.sellaza.net;

/**
 * Reply of one request: whether it succeeded, the url as requested and the reply text.
 */
public class HttpResult {
	public boolean success;
	public String url;
	public String result;
}
