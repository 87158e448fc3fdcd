/*
 * Finds element text in an XML string by plain substring search, without a parser, and escapes
 * text for use inside an element.
 */
package cfca.svs.api.util;

/**
 * XML报文解析工具类
 * 
 */
public class XmlUtil {
	
	/**
	 * 取得第一个名为name的元素的文本（XML实体已还原）；没有该元素时返回空串
	 */
	public static String getNodeText(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		int end = start < 0 ? -1 : xml.indexOf("</" + name + ">", start);
		if (end < 0) {
			return "";
		}
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return xml.substring(start + name.length() + 2, end).replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
	
	/**
	 * 转义值中的 &、<、>，使其可放入元素文本
	 */
	public static String escape(String text) {
		// "&" is escaped first, so the ampersands added by the later replacements are not escaped
		// again.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
