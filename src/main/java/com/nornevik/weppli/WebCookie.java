package com.nornevik.weppli;

/**
 * A cookie of a request (Cookie header) or of a response (Set-Cookie header).
 * A max age below 0 means a session cookie.
 */
public class WebCookie {
	private String name = null;
	private String value = null;
	private String domain = null;
	private String path = null;
	private int max_age = -1;
	private boolean fg_secure = false;

	public WebCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getMaxAge() {
		return max_age;
	}
	public void setMaxAge(int max_age) {
		this.max_age = max_age;
	}
	public boolean isSecure() {
		return fg_secure;
	}
	public void setSecure(boolean fg_secure) {
		this.fg_secure = fg_secure;
	}
}
