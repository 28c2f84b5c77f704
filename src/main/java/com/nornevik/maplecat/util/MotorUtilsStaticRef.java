/*
 * Offers MotorUtils through the IMotorUtils interface as one shared instance, because static
 * methods cannot implement an interface. Each method passes its arguments unchanged to the
 * MotorUtils method of the same name. escapeSqlXss and filterXss are not exposed here.
 */
package com.nornevik.maplecat.util;

import com.nornevik.weppli.IMotorUtils;

import java.io.InputStream;

public class MotorUtilsStaticRef implements IMotorUtils {

	private static final MotorUtilsStaticRef staticRef = new MotorUtilsStaticRef();

	/**
	 * Returns the single instance created when the class loads. It is typed as Object, so callers
	 * need a cast to use it as IMotorUtils.
	 */
	public static Object getStaticRef() {
		return staticRef;
	}
	
	public MotorUtilsStaticRef() {
		super();
	}

	@Override
	public String escapeHtml(String param_str) {
		return MotorUtils.escapeHtml(param_str);
	}

	@Override
	public String escapeSql(String param_str) {
		return MotorUtils.escapeSql(param_str);
	}

	@Override
	public String escapeXss(String param_str) {
		return MotorUtils.escapeXss(param_str);
	}

	@Override
	public String filterNum(String param_str) {
		return MotorUtils.filterNum(param_str);
	}

	@Override
	public String formatHtmlBr(String param_str) {
		return MotorUtils.formatHtmlBr(param_str);
	}

	@Override
	public boolean isNum(String param_str) {
		return MotorUtils.isNum(param_str);
	}

	@Override
	public long parseDate(String param_str) {
		return MotorUtils.parseDate(param_str);
	}

	@Override
	public String replaceStr(String param_str
			, String param_sub_str, String param_replace_with_str) {
		return MotorUtils.replaceStr(param_str, param_sub_str, param_replace_with_str);
	}

	public String readStrFromInputStream(InputStream inputStream, String charset) {
		return MotorUtils.readStrFromInputStream(inputStream, charset);
	}
}
